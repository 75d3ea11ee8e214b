/*
 * Resolves a playback URL into a redirected URL through a local nanoCDN host, the BkM/umbrella
 * server, or both, then adds ad parameters and a nonce to the result. getRedirectedUrl drives the
 * flow: it checks the URL's host against the domain list with isZenmetorDomainName, tries
 * getNanoCDNRedirectedUrl on the given host and then on the other hosts from NanoCDNHostManager,
 * and falls back to getBkmRedirectedUrl. Each of these redirect requests goes through
 * getRedirectionLocation, which does not follow redirects and reads the target from the Location
 * header or the first body line. The class is a lazily created singleton with no per-call fields;
 * shared state lives in NanoCDNHostManager, InternalAdManager and the metrics manager.
 */
package tv.zenmetor.analytics;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import tv.zenmetor.analytics.ad.AdNonceRequest;
import tv.zenmetor.analytics.ad.InternalAdManager;
import tv.zenmetor.analytics.metrics.MetricsManagerCmn;
import tv.zenmetor.analytics.network.NanoCDNDescr;
import tv.zenmetor.analytics.network.NanoCDNHostManager;
import tv.zenmetor.analytics.request.RequestUtils;
import tv.zenmetor.logger.LoggerManager;

public class RedirectorCDNManager {

    /**
     * Used as both the connect and the read timeout of each nanoCDN redirect request, so one
     * silent host can take about two seconds before the next host is tried.
     */
    public static final int NANOCDN_REQUEST_TIMEOUT = 1000; // millisecond
    private static RedirectorCDNManager instance = null;

    /**
     * Private so that instances come only from getInstance.
     */
    private RedirectorCDNManager() {

    }

    /**
     * Synchronized so that two concurrent first calls cannot create two instances; later calls
     * return the stored one.
     */
    public synchronized static RedirectorCDNManager getInstance() {

        if (instance == null) {
            instance = new RedirectorCDNManager();
        }

        return instance;
    }


    // queries the nanoCDN status page of the given host, returns null if none answers
    public NanoCDNDescr checkNanoCDNExists(String host, int timeoutInMs) {

        LoggerManager.getInstance().printRedirectorDebugLogs("Checking nanoCDN existence...");

        String urlString = "http://" + host + ":18081/nanocdnstatus.xml";
        URL url;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            LoggerManager.getInstance().printRedirectorErrorLogs("Malformed url:" + urlString);
            return null;
        }

        HttpURLConnection connection = null;
        NanoCDNDescr descr = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(timeoutInMs);
            connection.setReadTimeout(timeoutInMs);
            connection.setRequestProperty("Connection", "close");      // prevent server from keeping connection alive

            // The User-Agent header is set only when the metrics manager has one.
            if (MetricsManagerCmn.getMetricManager().getUserAgent() != null) {
                connection.setRequestProperty("User-Agent", MetricsManagerCmn.getMetricManager().getUserAgent());
            }
            connection.connect();

            InputStream is = connection.getInputStream();
            // parseNanoCDNStatusResponse may return null, and the method then returns null just as
            // when no host answers.
            descr = NanoCDNDescr.parseNanoCDNStatusResponse(is, host);

            if (descr != null) {
                String jsonId = !descr.getJsonAccountId().equals("") ? " jsonid:" + descr.getJsonAccountId() : "";
                LoggerManager.getInstance().printRedirectorDebugLogs("Checking nanoCDN result: host:" + descr.getHostIP() + " session:" + descr.getNbSessions() + " limit:" + descr.getMaxNbSessions() + jsonId);
            }
            is.close();

        } catch (ConnectException e) {
            // descr is assigned only after the body is parsed, so a refusal during connect
            // normally takes the first branch and logs the host as absent.
            if (descr == null) {
                LoggerManager.getInstance().printRedirectorDebugLogs("No nanoCDN found at url: " + url.toString());
            } else {
                LoggerManager.getInstance().printRedirectorWarnLogs("Error while getting nanoCDN on url: " + url.toString());
            }
        } catch (Exception e) {
            // Timeouts and read or parse failures land here; descr keeps any value already
            // assigned, so a failure after parsing still returns the parsed description.
            e.printStackTrace();
        } finally {
            if (connection != null) {
                // Both streams are closed before disconnect, each in its own empty catch, because
                // getInputStream throws on error statuses and getErrorStream is null when there is
                // no error body.
                try {InputStream is = connection.getInputStream();is.close();} catch (Exception e){}
                try {InputStream is = connection.getErrorStream();is.close();} catch (Exception e){}
                connection.disconnect();
            }
        }
        return descr;
    }


    /**
     * With useBKM false the URL is returned untouched; otherwise it is returned only on status
     * 200, and any other status or an exception gives an empty string, e.g. a 302 carrying a
     * Location header still yields an empty string.
     */
    public String getBkmRedirectedUrl(String url, boolean useBKM) {

        String urlResult;

        if (useBKM) {
            try {
                //add response=200 and bk-ml=1 to the request
                urlResult = RequestUtils.getInstance().addQueryParameterToURL(url, "response", "200");
                urlResult = RequestUtils.getInstance().addQueryParameterToURL(urlResult, "bk-ml", "1")  ;

                LoggerManager.getInstance().printRedirectorDebugLogs("Sending request to the BkM/umbrella: " + urlResult);
                // 20000 ms applies to both connect and read, far longer than the nanoCDN timeout.
                RedirectionLocationResponse res = getRedirectionLocation(urlResult, 20000);

                LoggerManager.getInstance().printRedirectorDebugLogs("BkM/umbrella responded with status code " + res.getHttpStatus());

                if (res.getHttpStatus() == 200) {
                    // This is empty when a 200 came with neither a Location header nor a body.
                    return res.getRedirectedUrl();
                } else {
                    return "";
                }
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        } else {
            return url;
        }
    }


    /**
     * Re-targets the request at the nanoCDN host, keeping the path and passing the original
     * authority in us and, when mediaUrl is given, its host and port in ssu.
     */
    public String getNanoCDNRedirectedUrl(String url, String nanoCDNHost, boolean useBKM, String mediaUrl) {

        String redirectedUrl = "";

        URL u;
        try {
            // A parse failure returns an empty string, which getRedirectedUrl treats like a failed
            // host and moves on to the next one.
            u = new URL(url);
        } catch (Exception e) {
            LoggerManager.getInstance().printRedirectorWarnLogs("Malformed url: " + url + " stack:" + e.toString());
            return "";
        }

        String query = "";

        if (u.getQuery() != null) {
            // The original query goes after the nanoCDN parameters with a leading &, so its
            // parameters come last.
            query = "&" + u.getQuery();
        }

        String mediaUrlString = "";

        if (mediaUrl != null) {
            // extractHostnamePort gives an empty string for a malformed media URL, leaving ssu
            // present but empty.
            mediaUrlString = "&ssu" + "=" + extractHostnamePort(mediaUrl);
        }

        String urlString = "http://" + nanoCDNHost + ":8000" + u.getPath() + "?response=200&bk-ml=1"+mediaUrlString+"&us=" + u.getAuthority() + query;

        LoggerManager.getInstance().printRedirectorDebugLogs("Sending request to the nanoCDN (" + nanoCDNHost + ")...");
        RedirectionLocationResponse res = getRedirectionLocation(urlString, NANOCDN_REQUEST_TIMEOUT);

        LoggerManager.getInstance().printRedirectorDebugLogs("nanoCDN " + nanoCDNHost + " responded with status code " + res.getHttpStatus());

        // Only a 200 yields a redirect. A 503 on a Zenmetor-domain URL keeps the input URL, and
        // any other status gives an empty string, which the caller takes as a failure.
        if (res.getHttpStatus() == 200) {
            redirectedUrl = res.getRedirectedUrl();
        } else if (res.getHttpStatus() == 503 && useBKM) {
            // nanoCDN unavailable: keep the original url when it belongs to a Zenmetor domain
            redirectedUrl = url;
        }

        return redirectedUrl;
    }

    /**
     * Builds a query fragment without a leading ? or &: bk-ml=1 alone, or with nanocdnhost
     * appended when a current host is set, e.g. host h gives bk-ml=1&nanocdnhost=h.
     */
    public String getUrlQuery(String zenmetorDomainNames) {

        String version = SmartLib.getInstance().getVersion();
        String nanoCDNHost = NanoCDNHostManager.getInstance().getCurrentNanoCDNHost();

        // A null or an empty current host both count as absent and keep the default result.
        boolean hasNanoCDNHost = (nanoCDNHost != null && !nanoCDNHost.isEmpty());

        String description = "No nanoCDN host found";
        String result = "bk-ml=1";

        if (hasNanoCDNHost) {
            try {
                //always return here just a bk-ml parameter and nanocdnhost
                String mlParam = "bk-ml=1";
                String hostQuery = "nanocdnhost=";
                result = mlParam + "&" + hostQuery + nanoCDNHost;
                description = "nanoCDN host: " + nanoCDNHost;

            } catch (Exception ex) {

                ex.printStackTrace();
            }
        }

        LoggerManager.getInstance().printRedirectorInfoLogs("getQuery: " + description + " (v" + version + ")");
        LoggerManager.getInstance().printRedirectorInfoLogs("getQuery result: " + result);

        return result;
    }


    //workflows 5x and the getURL API
    public String getRedirectedUrl(String url, String mediaUrl, String availableNanoCDNHost, String zenmetorDomainNames)
    {
        // Stays empty on every failure path, including an exception caught at the bottom; ad
        // parameters are then skipped, but a nonce may still be appended.
        String redirectUrl = "";

        LoggerManager.getInstance().printRedirectorInfoLogs("getURL with "+ url);

        // Only the passed host decides the nanoCDN branch; the host list in NanoCDNHostManager is
        // read only after this host fails.
        boolean nanocdnExists = (availableNanoCDNHost != null && !availableNanoCDNHost.isEmpty());

        String analyticsVersion = SmartLib.getInstance().getVersion();

        // Tracks the host that answered, so it can be stored as current and matched against the
        // result for the used metric.
        String hostUsed = availableNanoCDNHost;

        AdNonceRequest request = null;

        try {
            // An empty URL returns here, before ad parameters are reset and before any nonce or
            // metric step runs.
            if (url == null || url.length() == 0) {
                LoggerManager.getInstance().printRedirectorWarnLogs("Requested URL is empty");
                return "";
            }

            // Decides both whether the BkM/umbrella server is asked after a nanoCDN success and
            // whether a nanoCDN 503 keeps the input URL.
            boolean useZenmetor =  isZenmetorDomainName(zenmetorDomainNames, url);

            // A nonce is requested only when ad parameters are set; it is read after the redirects
            // and appended as paln.
            if(InternalAdManager.getInstance().getAdParameters().size()>0)
            {
                request = InternalAdManager.getInstance().requestNonce();
            }

            //===============================================================
            // using cdn
            //===============================================================

            if (!nanocdnExists) {

                //============
                // no nanocdn
                //============

                if (zenmetorDomainNames != null && zenmetorDomainNames.equals("*")) {
                    LoggerManager.getInstance().printRedirectorInfoLogs( "Workflow 5.1 (v" + analyticsVersion + ")");
                } else if (zenmetorDomainNames != null && !zenmetorDomainNames.isEmpty()) {
                    if (useZenmetor) {
                        LoggerManager.getInstance().printRedirectorInfoLogs("Workflow 5.5 => 5.1 (v" + analyticsVersion + ")");
                    } else {
                        LoggerManager.getInstance().printRedirectorInfoLogs("Workflow 5.5 => 5.3 (v" + analyticsVersion + ")");
                    }
                } else {
                    LoggerManager.getInstance().printRedirectorInfoLogs("Workflow 5.3 (v" + analyticsVersion + ")");
                }
            } else {

                //============
                // with nanocdn
                //============

                if (zenmetorDomainNames != null && zenmetorDomainNames.equals("*")) {
                    LoggerManager.getInstance().printRedirectorInfoLogs("Workflow 5.2 (v" + analyticsVersion + ")");
                } else if (zenmetorDomainNames != null && !zenmetorDomainNames.isEmpty()) {
                    if (useZenmetor)
                    {
                        LoggerManager.getInstance().printRedirectorInfoLogs("Workflow 5.6 => 5.2 (v" + analyticsVersion + ")");
                    }
                    else
                    {
                        LoggerManager.getInstance().printRedirectorInfoLogs("Workflow 5.6 => 5.4 (v" + analyticsVersion + ")");
                    }
                } else {
                    LoggerManager.getInstance().printRedirectorInfoLogs( "Workflow 5.4 (v" + analyticsVersion + ")");
                }
            }


            // The branches above only choose a workflow log label; routing depends only on
            // nanocdnExists and useZenmetor from here on.
            if (nanocdnExists)
            {
                // Marked as detected before any request, whether or not the host later answers.
                MetricsManagerCmn.getMetricManager().setNanoCDNStatusDetected();

                //==========================================================
                // try with the nanoCDN
                //==========================================================

                //first try from main nanocdnHost
                redirectUrl = getNanoCDNRedirectedUrl(url, availableNanoCDNHost, useZenmetor, mediaUrl);

                //if error try with the other nanocdn
                if (redirectUrl.isEmpty() && NanoCDNHostManager.getInstance().getNanoCDNCount() > 1) {

                    // The fallback runs only when more than one host is known; with a single host
                    // a failure goes straight to the BkM path.
                    LoggerManager.getInstance().printRedirectorDebugLogs("try with other nanocdn");

                    int index = 0;

                    String hostName = "";
                    List<String> list = NanoCDNHostManager.getInstance().getNanoCDNHostList();

                    // Walks the list in order, skips the host already tried and stops at the first
                    // non-empty result, e.g. list h1, h2, h3 with h1 passed and h2 failing tries
                    // h2 then h3.
                    while (redirectUrl.isEmpty() && index < list.size()) {
                        hostName = list.get(index);

                        //skip the host already tried
                        if (!hostName.equals(availableNanoCDNHost)) {

                            // Set before the attempt, so after a full failure it holds the last
                            // host tried until it is restored below.
                            hostUsed = hostName;

                            redirectUrl = getNanoCDNRedirectedUrl(url, hostName, useZenmetor, mediaUrl);
                        }
                        index++;
                    }

                    if (redirectUrl.isEmpty()) {
                        // Restores the passed host so the used-metric check compares against it
                        // when every host failed.
                        hostUsed = availableNanoCDNHost;
                    }
                }

                // A non-empty result from any host counts as success and its host becomes current;
                // outside the domain list the nanoCDN result is returned as it is.
                if (!redirectUrl.isEmpty())
                {
                    //save / set current nanocdn
                    NanoCDNHostManager.getInstance().setCurrentNanoCDNHost(hostUsed);

                    //===============================================================
                    // ask the BkM/umbrella for the final url, passing the nanoCDN host
                    //===============================================================

                    if (useZenmetor)
                    {
                        // Built from the original URL, not the nanoCDN result, adding
                        // response=200, bk-ml=1 and nanocdnhost in that order.
                        String res200 = RequestUtils.getInstance().addQueryParameterToURL(url, "response", "200") ;
                        String compactUrl = RequestUtils.getInstance().addQueryParameterToURL(res200, "bk-ml", "1") ;

                        //add parameter nanocdnhost
                        compactUrl = RequestUtils.getInstance().addQueryParameterToURL(compactUrl, "nanocdnhost", hostUsed);
                        LoggerManager.getInstance().printRedirectorDebugLogs("Sending request to the BkM/umbrella: " + compactUrl);
                        // Unlike getBkmRedirectedUrl, the status is not checked here, so a
                        // Location or body URL is taken on any status.
                        RedirectionLocationResponse resUmbrella = getRedirectionLocation(compactUrl, 20000);

                        LoggerManager.getInstance().printRedirectorDebugLogs("BkM/umbrella responded with status code " + resUmbrella.getHttpStatus());

                        // The umbrella result replaces the nanoCDN result even when it is empty, so
                        // a failed umbrella call gives an empty result.
                        redirectUrl = resUmbrella.getRedirectedUrl();
                    }
                }
                else
                {
                    //----------------------------------
                    // after a whole fail try just a bkm

                    redirectUrl = getBkmRedirectedUrl(url, useZenmetor);
                }
            }
            else
            {
                //----------------------------------
                // just a bkm case

                redirectUrl = getBkmRedirectedUrl(url, useZenmetor);
            }

        } catch (Exception e) {
            // Processing below still runs with whatever redirectUrl held when the exception was
            // thrown.
            LoggerManager.getInstance().printRedirectorWarnLogs("getUrl exception: " + e.getMessage());
            e.printStackTrace();
        }

        if ((nanocdnExists) && redirectUrl != null && redirectUrl.contains("://" + hostUsed )) {
            MetricsManagerCmn.getMetricManager().setNanoCDNStatusUsed();
        }

        //add ad parameters
        if ( redirectUrl != null && redirectUrl.length() > 0)
        {
            // Each key and value is URL-encoded and added with its own addQueryParameterToURL
            // call.
            for (Map.Entry<String, String> entry : InternalAdManager.getInstance().getAdParameters().entrySet()) {
                redirectUrl = RequestUtils.getInstance().addQueryParameterToURL(redirectUrl, RequestUtils.getInstance().urlEncode(entry.getKey()),  RequestUtils.getInstance().urlEncode(entry.getValue()));
            }
        }

        // Cleared after every call that passes the empty-URL check, so each set of ad parameters
        // applies to one call only.
        InternalAdManager.getInstance().resetAdParameters();

        if (request!=null)
        {
            String nonce = request.getNonce();
            // A null nonce adds nothing.
            if (nonce != null)
            {
                // The nonce is appended even when the result is empty.
                redirectUrl = RequestUtils.getInstance().addQueryParameterToURL(redirectUrl, "paln",  nonce );
            }
        }

        LoggerManager.getInstance().printRedirectorInfoLogs("getURL result: "+redirectUrl);

        return redirectUrl;
    }

    /**
     * Pairs the HTTP status with the redirect target; status -1 marks a failure before any
     * response, and getRedirectionLocation never builds it with a null URL.
     */
    private static class RedirectionLocationResponse
    {
        private int mHttpStatus;
        private String mRedirectedUrl;

        public RedirectionLocationResponse(int status, String url) {
            mHttpStatus = status;
            mRedirectedUrl = url;
        }

        public int getHttpStatus() {
            return mHttpStatus;
        }

        public String getRedirectedUrl() {
            return mRedirectedUrl;
        }

        @Override
        public String toString() {
            return "RedirectionLocationResponse{" +
                    "mHttpStatus=" + mHttpStatus +
                    ", mRedirectedUrl='" + mRedirectedUrl + '\'' +
                    '}';
        }
    }

    public RedirectionLocationResponse getRedirectionLocation(String urlString, int timeoutInMs)
    {

        URL url = null;

        HttpURLConnection connection = null;
        try {
            String location  = "";
            int status = -1;
            String redirectionUrl = "";
            LoggerManager.getInstance().printRedirectorDebugLogs("Starting request synchronously with url: " + urlString);

            try {
                url = new URL(urlString);
            } catch (MalformedURLException e) {
               e.printStackTrace();
                return new RedirectionLocationResponse(-1, "");
            }

            try {
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(timeoutInMs);
                connection.setReadTimeout(timeoutInMs);
                connection.setRequestProperty("Connection", "close");      // prevent server from keeping connection alive
                // Redirects must not be followed, or the Location header of the 30x would be
                // replaced by the final response.
                connection.setInstanceFollowRedirects(false);

                if (MetricsManagerCmn.getMetricManager().getUserAgent() != null) {
                    connection.setRequestProperty("User-Agent", MetricsManagerCmn.getMetricManager().getUserAgent());
                }
                connection.connect();

                // read the output from the server

                status = connection.getResponseCode();

                LoggerManager.getInstance().printRedirectorDebugLogs("Status code : " + status);

                location = connection.getHeaderField("Location");
                if(location != null && location.length() > 0) {
                    redirectionUrl = location;
                } else {
                    // On an error status getInputStream throws; the catch below keeps the status
                    // and an empty URL. An empty body makes readLine return null.
                    redirectionUrl = new BufferedReader(new InputStreamReader(connection.getInputStream())).readLine();
                }

                if(redirectionUrl!=null && redirectionUrl.length()>0) {

                    // matches needs the whole string to match, so the pattern checks only the
                    // http: or https: prefix; a target that then fails to parse returns status -1,
                    // dropping the real status.
                    if (!redirectionUrl.matches("https?:(.*)")) {
                        LoggerManager.getInstance().printRedirectorWarnLogs("No redirect url found");
                        redirectionUrl = "";
                    } else {
                        try {
                            url = new URL(redirectionUrl);
                            LoggerManager.getInstance().printRedirectorDebugLogs("Url extracted: " + redirectionUrl);
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                            return new RedirectionLocationResponse(-1, "");
                        }
                    }
                }

            } catch (ConnectException e) {
                // url is set by this point because a malformed URL returned earlier.
                LoggerManager.getInstance().printRedirectorWarnLogs("Can't connect to server at url: " + url.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached on success and after a caught connect or I/O failure alike; status may be -1
            // with an empty URL, and the URL is empty when the body was empty.
            return new RedirectionLocationResponse(status, redirectionUrl == null ? "" : redirectionUrl);

        } finally {
            if (connection != null) {
                try {InputStream is = connection.getInputStream();is.close();} catch (Exception e){}
                try {InputStream is = connection.getErrorStream();is.close();} catch (Exception e){}
                connection.disconnect();
            }
        }
    }

    public String removeZenmetorParameters(String inputUrl) {

        String ret  = inputUrl;
        URL url = null;
        StringBuilder sb;

        try {
            url = new URL(inputUrl);
            sb = new StringBuilder();

            boolean first = (true);
            for (String param : url.getQuery().split("&")) {
                if (!param.startsWith("bk-") && ! param.startsWith("bpk-")) {
                    if (!first) sb.append("&");
                    sb.append(param);
                    first = (false);
                } else {
                    LoggerManager.getInstance().printRedirectorDebugLogs("Remove query parameter '" + param + "' from url");
                }
            }

            // Patch the request url if not empty or return url without query parameters if empty
            if(sb.toString().isEmpty()) {
                // There is no more parameters in the query parameters part of the url then return url without parameters
                ret = inputUrl.replace("?"+url.getQuery(), "");
            }else{
                // String.replace swaps every occurrence of the query text in the whole string, not
                // only in the query part.
                ret = inputUrl.replace(url.getQuery(), sb.toString());
            }
        } catch (Exception e) {

        }
        return ret;
    }

    public String patchBkmResult(String urlToPatch) {

        String ret = urlToPatch;
        try {
            URL url = new URL(ret);

            // A URL without a query, or a malformed one, is returned unchanged.
            if(url.getQuery() != null){
                // split query
                String[] params = url.getQuery().split("&");
                // If query parameters found and if teardown parameter is not first param then patch url
                if(params.length >= 2 && ! params[0].contains("bk-teardown=")) {
                    ret = (ret.replace("?bk-teardown=", "&bk-teardown="));
                }
            }

        } catch (MalformedURLException e) {

        }
        return ret;
    }


    public String extractHostnamePort(final String urlString) {
        String hostName = "";
        try {
            URL url = new URL(urlString);
            hostName = url.getAuthority(); // hostname:port
        } catch (MalformedURLException e) {
        }
        return hostName;
    }

    /**
     * Returns true for *, otherwise only when the URL's host equals one comma-separated entry
     * exactly; entries are not trimmed, so a list a.com, b.com with a space does not match b.com.
     * The port is ignored, and a null or empty list or a malformed URL gives false.
     */
    public boolean isZenmetorDomainName(String list, String url) {

        if (list != null && !list.isEmpty() ) {

            if ( list.equals("*")) {
                return true;
            } else {

                try {
                    List<String> domainNameList = new ArrayList<String>(Arrays.asList(list.split(",")));

                    URL urlValue = new URL(url);

                    if (domainNameList.contains(urlValue.getHost())) {
                        return true;
                    } else {
                        return false;
                    }
                } catch (Exception e) {

                }
            }
        }
        return false;
    }


}
