/*
 * Builds and parses the pieces of metric requests. It pulls a session ticket or flag out of query
 * strings and URL paths, falls back to a generated timestamp-plus-address ticket, and decides
 * whether keepalive/teardown reporting applies. It also turns creation, end-of-session and
 * periodic metric objects into JSON parameter objects through a shared set of put helpers that
 * skip null, empty or negative values; a failed session_id put makes a builder return null.
 * Adaptive-path lists are copied element by element before being merged, and one shared instance
 * is handed out by getInstance.
 */
package tv.zenmetor.analytics.request;

import android.util.Base64;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.zenmetor.analytics.DiversityManager;
import tv.zenmetor.analytics.RedirectorCDNManager;
import tv.zenmetor.analytics.SmartLib;
import tv.zenmetor.analytics.ad.metrics.AdMetrics;
import tv.zenmetor.analytics.metrics.MetricsManagerCmn;
import tv.zenmetor.analytics.model.BitrateRange;
import tv.zenmetor.analytics.model.CreationMetric;
import tv.zenmetor.analytics.model.Metric;
import tv.zenmetor.analytics.model.PeriodicMetric;
import tv.zenmetor.logger.LoggerManager;

public class RequestUtils {
	
	/**
	 * Created lazily by getInstance, which is synchronized so concurrent first calls cannot create
	 * two instances.
	 */
	private static RequestUtils instance = null;
	
	private RequestUtils() {
	}

	private int randomInRange(int min, int max) {

		Random rand = new Random();
		// nextInt(bound) yields 0..bound-1, so both ends are inclusive: with min 1000000 and max
		// 9999999 the bound is 9000000 and every result has seven digits.
		return rand.nextInt((max - min) + 1) + min;
	}

	// Returns the first non-loopback IPv4 address of the device, or null if none is found
	public static String getDeviceIPAddress(boolean useIPv4) {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				Enumeration<InetAddress> addrs = interfaces.nextElement().getInetAddresses();
				while (addrs.hasMoreElements()) {
					InetAddress addr = addrs.nextElement();
					if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
						return addr.getHostAddress().toString();
					}
				}
			}
		} catch (SocketException ex) {
			// On failure the error is logged and the method falls through to null, which
			// generateTicket replaces with a random number.
			LoggerManager.getInstance().printMetricsErrorLogs("Socket exception in GetIP Address of Utilities");
		}
		return null;
	}
	
	public static synchronized RequestUtils getInstance(){
		if(instance == null){
			instance = new RequestUtils();
		}
		return instance;
	}
	
	public String addQueryParameterToURL(String rawUrl, String paramName, String paramValue){
		StringBuilder url = new StringBuilder();
		boolean parameterFound = false;
		boolean isFirst = true;
		String[] UrlParts = rawUrl.split("\\?");
		if (UrlParts.length == 2) {
			String[] Params = UrlParts[1].split("&");
			for(String p : Params){
				String[] keyValue = p.split("=");
				if (!isFirst){       // Do NOT add an '&' for the first parameter
					url.append("&");
				}
				

				// Only the part before '=' is compared exactly; non-matching parameters are copied
				// verbatim, value included.
				if(keyValue[0].equals(paramName)){
					url.append(paramName);
					url.append("=");
					url.append(paramValue);
					parameterFound = true;
				}
				else{
					url.append(p);
				}
				isFirst = false;
			}
		}
		if(!parameterFound){
			// isFirst is still true only when there was no query, so an existing query always gets
			// a separating '&'.
			if (!isFirst){       // Do NOT add an '&' for the first parameter
				url.append("&");
			}
			
			url.append(paramName);
			url.append("=");
			url.append(paramValue);
		}
		// The query is built first and the prefix inserted afterwards, giving path + "?" + query.
		url.insert(0, "?");
		url.insert(0, UrlParts[0]);
		
		return url.toString();
	}
	
	public List<BitrateRange> copyRawLayersList(List<BitrateRange> listToCopy){
		// Each element is replaced by BitrateRange.copy(); both merge helpers call setters on the
		// elements of this list rather than on the caller's list entries.
		List<BitrateRange> newList = new ArrayList<>();
		for(BitrateRange curr : listToCopy){
			newList.add(curr.copy());
		}
		return newList;
	}

	public String generateTicket() {
		// The clear ticket is "<seconds since epoch>|<IPv4 address or seven-digit random number>",
		// Base64-encoded.
		long ts = System.currentTimeMillis() / 1000;
		String ip = getDeviceIPAddress(false);
		if (ip == null || ip.length() == 0) {
			// Without an address a random number stands in, so the ticket keeps both fields.
			ip = "" + randomInRange(1000000, 9999999);
		}
		String clear_ticket = "" + Long.toString(ts) + "|" + ip;
		String ticket = Base64.encodeToString(clear_ticket.getBytes(), Base64.DEFAULT);
		if (ticket == null) {
			LoggerManager.getInstance().printMetricsWarnLogs("Cannot encode base 64 ticket.");
			// An empty string tells getTicket that generation failed, which it logs as unable to
			// post metrics.
			return "";
		}
		// Base64.DEFAULT breaks lines and ends with a newline; stripping them keeps the ticket on
		// one line.
		ticket = ticket.replace("\n", "");
		LoggerManager.getInstance().printMetricsVerboseLogs("Ticket generated: " + ticket);
		return ticket;
	}

	public boolean getTeardown(String teardownUrl) {
		String teardown = retrieveParameterFromQuery(teardownUrl, "bk-teardown");
		boolean ret = false;
		// True when the bk-teardown value starts with T, t or 1 (e.g. "true", "1"); an absent
		// parameter yields "" and so false.
		if (teardown.startsWith("T") || teardown.startsWith("t") || teardown.startsWith("1")) {
			ret = true;
		}
		return ret;
	}
	
	public String getTicket(String rawUrl){
		// Sources are tried in order, each returning "" when nothing is found: the bk-session_id
		// query parameter, a bracketed first path segment, a ticket-shaped second path segment,
		// then a generated ticket.
		String ticket =  retrieveSessionIdFromQueryParameters(rawUrl);
		if(ticket.equals("")){
			ticket = retrieveTicketBetweenBracketsFromURL(rawUrl);
		}
		if(ticket.equals("")){
			ticket = retrieveTicketFromURL(rawUrl);
		}
		if(ticket.equals("")){
			ticket = generateTicket();
		}
		
		if(ticket.equals("")){
			LoggerManager.getInstance().printMetricsWarnLogs("Failed getting ticket.");
			LoggerManager.getInstance().printMetricsWarnLogs("Metrics library won't be able to post metrics");
		}
		
		return ticket;
	}
	
	public boolean isSessionCreated(String restartUrl){
		// A non-empty bk-session_id alone marks the session as created; otherwise bk-session must
		// start with T, t or 1.
		if (restartUrl == null) return false;
		
		//with bk-session_id
		String sessionParameter = retrieveParameterFromQuery(restartUrl, "bk-session_id");
		if (!sessionParameter.isEmpty()){
			return true;
		}
		
		//if no bk-session_id found, check bk-session
		sessionParameter = retrieveParameterFromQuery(restartUrl, "bk-session");
		if (sessionParameter.startsWith("T") || sessionParameter.startsWith("t") || sessionParameter.startsWith("1")) {
			return true;
		}
		
		return false;
	}

	public boolean isTeardownActivated(String url, String restartUrl, String zenmetorDomainNames, int nanoCDNStatus){
		// The first matching rule wins, in this order: the forced setting, bk-teardown=0, a
		// true-like bk-teardown, the zenmetor domain list, then a used nanoCDN.
		if(SmartLib.getInstance().getForceTeardown() == SmartLib.FORCE_TEARDOWN_ENABLED){
			LoggerManager.getInstance().printMetricsInfoLogs("Session will start with keepalives/teardown (forceTeardown)");
			return true;
		}
		
		if(SmartLib.getInstance().getForceTeardown() == SmartLib.FORCE_TEARDOWN_DISABLED){
			LoggerManager.getInstance().printMetricsInfoLogs("Session will start without keepalives/teardown (forceTeardown)");
			return false;
		}
		
		// An explicit 0 returns here, so a URL in the domain list or a nanoCDN session still runs
		// without teardown.
		if(restartUrl != null && RequestUtils.getInstance().retrieveParameterFromQuery(restartUrl, "bk-teardown").equals("0")){
			LoggerManager.getInstance().printMetricsInfoLogs("Session will start without keepalives/teardown (bk-teardown=0)");
			return false;
		}
		
		if (restartUrl != null && RequestUtils.getInstance().getTeardown(restartUrl)){
			LoggerManager.getInstance().printMetricsInfoLogs("Session will start with keepalives/teardown (bk-teardown=1)");
			return true;
		}
		
		if(url != null && RedirectorCDNManager.getInstance().isZenmetorDomainName(zenmetorDomainNames, url)){
			LoggerManager.getInstance().printMetricsInfoLogs("Session will start with keepalives/teardown (in zenmetor domains list)");
			return true;
		}
		
		// nanoCDN session
		if (nanoCDNStatus == MetricsManagerCmn.NANOCDN_STATUS_USED){
			LoggerManager.getInstance().printMetricsInfoLogs("Session will start with keepalives/teardown (nanoCDN used)");
			return true;
		}
		
		LoggerManager.getInstance().printMetricsInfoLogs("Session will start without keepalives/teardown");
		return false;
	}
	
	public List<BitrateRange> mergeDuplicateBitrateRange(List<BitrateRange> adaptivePath){
		
		// Merges only adjacent ranges of equal bitrate, e.g. [(A,2s),(A,3s),(B,1s),(A,4s)] becomes
		// [(A,5s),(B,1s),(A,4s)], the merged range taking the end of its last member.
		List<BitrateRange> listToCompress = copyRawLayersList(adaptivePath);
		
		List<BitrateRange> newAdaptivePath = new ArrayList<>();
		
		// Without this check get(0) would throw on an empty path.
		if(listToCompress.size() == 0){
			return newAdaptivePath;
		}
		
		BitrateRange currRange = listToCompress.get(0);
		BitrateRange nextBr;
		for(int i = 1; i < listToCompress.size(); i++){
			nextBr = listToCompress.get(i);
			if (currRange.getBitrate() == nextBr.getBitrate()){
				currRange.setDuration(currRange.getDuration() + nextBr.getDuration());
				currRange.setEnd(nextBr.getEnd());
			}
			else{
				newAdaptivePath.add(currRange);
				currRange = nextBr;
			}
		}
		
		// The run still open when the loop ends is added here, since the loop only adds a run when
		// the bitrate changes.
		newAdaptivePath.add(currRange);
		
		return newAdaptivePath;
	}
	
	protected JSONObject paramsJsonFromCreationMetrics(CreationMetric creationMetric){
		JSONObject creationJSON = new JSONObject();
		
		if( creationMetric == null ){
			LoggerManager.getInstance().printMetricsWarnLogs("Creation metric object is null");
			return null;
		}
		
		// A null or empty session ID aborts with null; startup_time and start="true" are always
		// written because their string forms are never empty.
		if (!putStringParameter("session_id", creationMetric.getSessionID(), creationJSON)){
			return null;
		}
		
		putStringParameter("startup_time", Integer.toString(creationMetric.getStartUpTime()), creationJSON);
		
		putStringParameter("start", Boolean.toString(true), creationJSON);
		
		return creationJSON;
	}
	
	/**
	 * Transform Metric object into JSONObject.
	 */
	public JSONObject paramsJsonFromEndSessionMetrics(Metric m){
		JSONObject paramsJson = new JSONObject();
		
		if( m == null ){
			LoggerManager.getInstance().printMetricsErrorLogs("Metric object is null.");
			return null;
		}
		
		// Only session_id and status_code are required; the other fields are silently omitted when
		// null, empty or negative because the helpers' results are ignored.
		if (!putStringParameter("session_id", m.getSessionID(), paramsJson)){
			return null;
		}
		
		if (!putIntParameter("status_code", m.getStatusCode().getValue(), paramsJson)){
			return null;
		}
		
		// start is "true" for creation, "false" here and "Periodic" for periodic reports.
		putStringParameter("start", Boolean.toString(false), paramsJson);
		
		putIntParameter("redirection_time", m.getRedirectionTime(), paramsJson);
		putIntParameter("startup_time", m.getStartUpTime(), paramsJson);
		putIntParameter("completion", m.getDurationWatchedInPercent(), paramsJson);
		putIntParameter("played_time", m.getDurationPlayed(), paramsJson);
		// Cast to int because putIntParameter takes an int.
		putIntParameter("duration", (int) m.getSessionDuration(), paramsJson);
		putStringParameter("playback_type", m.getPlaybackType(), paramsJson);
		putIntParameter("cnt_stall", m.getNumberOfStalls(), paramsJson);
		putIntParameter("max_stall_time", m.getMaxStallDuration(), paramsJson);
		putIntParameter("total_stall_time", m.getStallDuration(), paramsJson);
		putIntParameter("cnt_rebuffering", m.getNumberOfRebuffering(), paramsJson);
		putIntParameter("max_rebuffering_time", m.getMaxRebufferingTime(), paramsJson);
		putIntParameter("total_rebuffering_time", m.getTotalRebufferingTime(), paramsJson);
		// The redirect URL is sent with its paln parameter set to, or appended as, "ignored".
		putStringParameter("redirect_url", RequestUtils.getInstance().addQueryParameterToURL(m.getRedirectedURL(),"paln","ignored"), paramsJson);
		putStringParameter("content_url", m.getContentURL(), paramsJson);
		putIntParameter("max_bitrate", m.getMaxBitrate(), paramsJson);
		// Min and average bitrate go through the double helper, max bitrate through the int
		// helper.
		putDoubleParameter("min_bitrate", m.getMinBitrate(), paramsJson);
		putDoubleParameter("average_bitrate", m.getAverageBitrate(), paramsJson);
		putIntParameter("cnt_layer_switch", m.getNumberOfSwitch(), paramsJson);
		// The raw adaptive path is written as is, keyed by bitrate.
		putTimeSpentPerLayer(m.getAdaptivePath(), paramsJson);
		putStringParameter("player_name", m.getPlayerName(), paramsJson);
		putStringParameter("player_version", m.getPlayerVersion(), paramsJson);
		putStringParameter("device_os", m.getOsName(), paramsJson);
		putStringParameter("device_version", m.getOsVersion(), paramsJson);
		putStringParameter("device_type", m.getDeviceType(), paramsJson);
		// false selects DiversityManager stats mode 1, the periodic builder passes true for mode
		// 0.
		putMultipathStats(m.getSessionID(), paramsJson, false);
		putStringParameter("uuid", m.getUUID(), paramsJson);
		putIntParameter("nano_status", m.getNanoCDNStatus(), paramsJson);
		putCustomParameters(m.getCustomParameters(), paramsJson);
		if (m.getTimeline()!=null){
			// NO_WRAP keeps the encoded timeline on one line; the key is omitted when there is no
			// timeline.
			putStringParameter("timeline", Base64.encodeToString(m.getTimeline().toData().array(), Base64.NO_WRAP), paramsJson);
		}
		
		// ad_metrics is always written, as an empty array when there are no ads.
		addAdMetrics(m.getAdMetrics(), paramsJson);

		//we add it for smartlib info
		putStringParameter("smartlib_version", SmartLib.getInstance().getVersion(), paramsJson);
		
		return paramsJson;
	}
	
	public JSONObject paramsJsonFromPeriodicMetrics(PeriodicMetric metricObject){
		
		LoggerManager.getInstance().printMetricsDebugLogs("Creating JSON from Metric Object.");
		
		JSONObject paramsJson = new JSONObject();
		
		// Only session_id is required; periodic keys carry the _prd suffix and negative counters
		// are dropped.
		if (!putStringParameter("session_id", metricObject.getSessionId(), paramsJson)){
			return null;
		}

		putIntParameter("played_time_prd", metricObject.getDurationPlayed(), paramsJson);
		putIntParameter("cnt_stall_prd", metricObject.getNumberOfStalls(), paramsJson);
		putIntParameter("total_stall_time_prd", metricObject.getStallDuration(), paramsJson);
		putIntParameter("cnt_rebuffering_prd", metricObject.getNumberOfRebuffering(), paramsJson);
		putIntParameter("total_rebuffering_time_prd", metricObject.getRebufferingDuration(), paramsJson);
		putIntParameter("instant_bitrate_prd", metricObject.getInstantBitrate(), paramsJson);
		putIntParameter("cnt_layer_switch_prd", metricObject.getNumberOfSwitch(), paramsJson);
		putStringParameter("start", "Periodic", paramsJson);
		putMultipathStats(metricObject.getSessionId(), paramsJson, true);
		
		return paramsJson;
		
	}
	
	public String retrieveParameterFromQuery(String url, String parameterName){
		String parameterValue = "";
		int queryStartIndex = url.indexOf("?");
		if (queryStartIndex > 0){
			String query = url.substring(queryStartIndex);
			int indexOfParameter = query.indexOf(parameterName);
			// The query starts with '?' at index 0, so any match has an index above zero.
			if (indexOfParameter > 0){
				int valueEndIndex = query.indexOf("&", indexOfParameter+parameterName.length());
				if (valueEndIndex > 0){
					parameterValue = query.substring(indexOfParameter+parameterName.length()+1, valueEndIndex);
				} else {
					parameterValue = query.substring(indexOfParameter+parameterName.length()+1);
				}
			}
		}
		return parameterValue;
	}

	public String retrieveSessionIdFromQueryParameters(String restartUrl){
		//return the value of bk-session_id parameter
		return retrieveParameterFromQuery(restartUrl,"bk-session_id");
	}
	
	public String retrieveTicketBetweenBracketsFromURL(String url){
		String ticket = "";
		
		String[] uriSegments = url.split("/");
		
		if(uriSegments.length >= 4){
			if(uriSegments[3].matches("\\[(.*)\\]")){//Session Id is between brackets
				ticket = uriSegments[3].substring(1,uriSegments[3].length()-1);
			}else if(uriSegments[3].matches("%5B(.*)%5D") ){// Session Id is URL encoded between brackets
				// "%5B" and "%5D" are three characters each, hence the offsets of 3.
				ticket = uriSegments[3].substring(3,uriSegments[3].length()-3);
			}
			
		}
		
		// A trailing ".1" is dropped, e.g. "[abc.1]" yields "abc".
		if( ticket.endsWith(".1") ){
			ticket = ticket.substring(0,ticket.length()-2);
		}
		
		return ticket;
	}

	public String retrieveTicketFromURL(String url){
		String ticket = "";

		
		// Taking the piece after the last "//" drops the scheme, leaving host first.
		String[] urlProt = url.split("//");
		String urlWithoutProt = urlProt[urlProt.length-1];

		List<String> uriSegments = new ArrayList<>(Arrays.asList(urlWithoutProt.split("/")));
		
		if(uriSegments.size() >= 2){
			// The host must be a dotted IPv4 address or a name of letters, digits, '_', '-', '.',
			// each with an optional port, and the next segment must be 30 to 50 characters from
			// 0-5 and a-z.
			if( (uriSegments.get(0).matches("^(?:[0-9]{1,3}\\.){3}[0-9]{1,3}(:[0-9]+)?$") || uriSegments.get(0).matches("^([A-Za-z0-9\\_\\-\\.]+)(:[0-9]+)?$")) && uriSegments.get(1).matches("^[0-5a-z]{30,50}$") ){
				ticket = uriSegments.get(1);
				LoggerManager.getInstance().printMetricsDebugLogs("Ticket detected: " + ticket);
			}
		}
		
		return ticket;
	}
	
	public List<BitrateRange> timeSpentPerLayerFromAdaptivePath(List<BitrateRange> adaptivePathRaw){
		// Groups ranges by bitrate regardless of adjacency, in first-seen order, summing
		// durations, keeping the first start and taking the latest end, e.g.
		// [(A,2s),(B,1s),(A,4s)] gives [(A,6s),(B,1s)].
		List<BitrateRange> newAdaptivePath = copyRawLayersList(adaptivePathRaw);
		List<BitrateRange> timeSpentPerLayer = new ArrayList<>();
		for(int i = 0; i < newAdaptivePath.size(); i++){
			boolean alreadySeenLayer = false;
			// Stops scanning as soon as the bitrate is found, so each bitrate has one entry.
			for(int j = 0; j < timeSpentPerLayer.size() && !alreadySeenLayer; j++){
				if(newAdaptivePath.get(i).getBitrate() == timeSpentPerLayer.get(j).getBitrate()){
					timeSpentPerLayer.get(j).setEnd(newAdaptivePath.get(i).getEnd());
					timeSpentPerLayer.get(j).setDuration(timeSpentPerLayer.get(j).getDuration() + newAdaptivePath.get(i).getDuration());
					alreadySeenLayer = true;
				}
			}
			if(!alreadySeenLayer){
				timeSpentPerLayer.add(new BitrateRange(newAdaptivePath.get(i).getStart(), newAdaptivePath.get(i).getEnd(), newAdaptivePath.get(i).getBitrate(), newAdaptivePath.get(i).getDuration()));
			}
		}
		
		return timeSpentPerLayer;
	}
	
	public String urlEncode(String query){
		// If encoding throws, the input is returned unchanged.
		String encodeQuery = query;
		
		try{
			encodeQuery = URLEncoder.encode(encodeQuery, "utf-8");
			
			// URLEncoder encodes spaces as '+' and a literal '+' as "%2B", so this replace turns
			// only spaces into %20.
			encodeQuery = encodeQuery.replace("+", "%20");
		}
		catch (Exception e){
		}
		
		return encodeQuery;
	}

	private void addAdMetrics(ArrayList<AdMetrics> adMetrics, JSONObject paramsJson) {
		JSONArray array = new JSONArray();
		// One JSON object per ad; progress is divided by 25, and duration and stall duration by
		// 1000.
		for (AdMetrics ad : adMetrics) {
			JSONObject jsonObject = new JSONObject();

			try {
				jsonObject.put("ad_skippable", ad.isAdSkippable() ? 1 : 0);
				jsonObject.put("ad_skipped", ad.isAdSkipped() ? 1 : 0);
				jsonObject.put("ad_progress", ad.getAdProgress() / 25);
				jsonObject.put("ad_duration", ad.getAdDuration() / 1000);
				jsonObject.put("stalls_number", ad.getStallsNumber());
				jsonObject.put("stalls_duration", ad.getStallsDuration() / 1000);
				jsonObject.put("layer_switches_number", ad.getLayerSwitchesNumber());
				jsonObject.put("average_bitrate", ad.getAverageBitrate());
				jsonObject.put("session_token", ad.getSessionToken());
				jsonObject.put("creative_id", ad.getCreativeId());
				jsonObject.put("ad_id", ad.getAdId());

				array.put(jsonObject);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		try {
			paramsJson.put("ad_metrics", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	private boolean putStringParameter(String paramName, String paramValue, JSONObject json){
		
		// Returns false without writing; true means the value passed these checks, even if put
		// then failed and was only logged.
		if( paramName==null 
				|| paramName.isEmpty()
				|| paramValue==null 
				|| paramValue.isEmpty() ){
			
			return false;
		}
		
		try {
			json.put(paramName, paramValue);
		} catch (JSONException e) {
			LoggerManager.getInstance().saveMetricsLogs(e.toString());
			e.printStackTrace();
		}
		
		return true;
	}
	
	private boolean putIntParameter(String paramName, int paramValue, JSONObject json){
		
		if( paramName==null 
				||  paramName.isEmpty() ){
			
			return false;
		}
		
		// Negative values are dropped while zero is written.
		if(paramValue < 0){
			return false; 
		}
		
		try {
			json.put(paramName, paramValue);
		} catch (JSONException e) {
			LoggerManager.getInstance().saveMetricsLogs(e.toString());
			e.printStackTrace();
		}
		
		return true;
	}
	
	private boolean putDoubleParameter(String paramName, double paramValue, JSONObject json){
		
		if( paramName==null 
				||  paramName.isEmpty() ){
			
			return false;
		}
		
		// Same rule as putIntParameter: negative values are dropped, zero is written.
		if(paramValue < 0){
			return false; 
		}
		
		try {
			json.put(paramName, paramValue);
		} catch (JSONException e) {
			LoggerManager.getInstance().saveMetricsLogs(e.toString());
			e.printStackTrace();
		}
		
		return true;
	}	
	
	private boolean putTimeSpentPerLayer(List<BitrateRange> timeSpentPerLayerList, JSONObject json){
		
		JSONObject layersDurationJson = new JSONObject();
		
		for (BitrateRange listItem : timeSpentPerLayerList) {
			try {
				// JSONObject.put replaces an existing key, so a bitrate listed twice keeps only
				// the later duration.
				layersDurationJson.put( Integer.toString(listItem.getBitrate()) , listItem.getDuration());
			} catch (JSONException e) {
				LoggerManager.getInstance().saveMetricsLogs(e.toString());
				e.printStackTrace();
			}
		}
		
		// The key is omitted entirely for an empty list.
		if(timeSpentPerLayerList.size() != 0){
			try {
				json.put("time_spent_per_layer", layersDurationJson);
			} catch (JSONException e) {
				LoggerManager.getInstance().saveMetricsLogs(e.toString());
				e.printStackTrace();
			}
		}
		
		return true;
	}
	
	private boolean putMultipathStats(String sessionId, JSONObject json, boolean periodicRequest){
		// Periodic requests ask for stats mode 0, end-of-session requests for mode 1.
		String multipathStats = DiversityManager.getInstance().getStats(sessionId, (periodicRequest == true) ? 0 : 1);
		
		try {
			if (multipathStats != null && !multipathStats.isEmpty()){
				// Non-empty stats must parse as a JSON object; a parse failure is caught and
				// leaves multipath unset, while empty stats give an empty string.
				json.put("multipath", new JSONObject(multipathStats));
			} else {
				json.put("multipath", "");
			}
		} catch (JSONException e) {
			LoggerManager.getInstance().saveMetricsLogs(e.toString());
			e.printStackTrace();
		}

		return true;
	}
	
	private boolean putCustomParameters(HashMap<String, String> customParameters, JSONObject json) {
		// A null map writes nothing; an empty one writes no custom_parameters key.
		if (customParameters == null){
			return false;
		}
		
		JSONObject parameters;
		try {
			parameters = new JSONObject();
			for (Map.Entry<String, String> entry:customParameters.entrySet()) {
				parameters.put(entry.getKey(), entry.getValue());
			} 
			if (parameters.length()>0)
				json.put("custom_parameters", parameters);
		} catch (JSONException e) {
			LoggerManager.getInstance().saveMetricsLogs(e.toString());
			e.printStackTrace();
		}
		
		return true;
	}

}
