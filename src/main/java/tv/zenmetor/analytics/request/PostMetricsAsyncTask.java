/*
 * Sends one metric as a JSON POST to a fixed URL in the background and reports the outcome to an
 * optional listener. doInBackground picks a RequestUtils builder by the runtime type of its first
 * argument, and postJson opens the connection, writes the body and returns the HTTP status. Local
 * failures share that integer: 1 for a null or malformed URL, a failed JSON build or an unmatched
 * argument, and 2 for any I/O error. onPostExecute sorts the code into success, local failure or
 * connection failure, logs it and passes it to the listener.
 */
package tv.zenmetor.analytics.request;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import tv.zenmetor.analytics.metrics.MetricsManagerCmn;
import tv.zenmetor.analytics.model.CreationMetric;
import tv.zenmetor.analytics.model.Metric;
import tv.zenmetor.analytics.model.PeriodicMetric;
import tv.zenmetor.logger.LoggerManager;

public class PostMetricsAsyncTask extends AsyncTask<Object, Void, Integer> {

    private String metricsUrl;
    private IListener listener;
    public static final String POST_METRIC_LOG_TAG = "PostMetricsAsyncTask";
    /**
     * Applied separately as the connect timeout and the read timeout, so one request can take
     * longer than this in total.
     */
    public static final int POST_METRICS_REQUEST_TIMEOUT = 5000;

    public PostMetricsAsyncTask(String metricsUrl,
                                IListener listener) {
        super();
        this.metricsUrl    = metricsUrl;
        this.listener      = listener;
    }

    /**
     * The begin callback runs on the background thread from doInBackground; the end callback runs
     * on the main thread with the same code that postJson or a builder returned.
     */
    public interface IListener {
        void onPostMetricsRequestBegins(String url);
        void onPostMetricsRequestEnds(int statusCode);
    }

    /**
     * Returns the HTTP status, or 1 for a null or malformed URL and 2 when opening, writing or
     * reading fails; both sit below any real HTTP status, so onPostExecute can tell them apart.
     */
    private int postJson(JSONObject paramsJson) {

        if(null == this.metricsUrl){
            LoggerManager.getInstance().printMetricsWarnLogs("Metrics platform URL is null, metrics won't be posted anywhere.");
            return 1;
        }

        URL url;
        try {
            url = new URL(this.metricsUrl);

        } catch (MalformedURLException e) {
            LoggerManager.getInstance().printMetricsErrorLogs(e.toString());
            return 1;
        }

        HttpURLConnection urlConnection = null;
        int responseCode;
        try {
            // openConnection already yields an HttpsURLConnection for HTTPS URLs; both branches
            // are then set up the same way.
            if (url.getProtocol().toLowerCase().equals("https")) {
                urlConnection = (HttpsURLConnection) url.openConnection();
            } else {
                urlConnection = (HttpURLConnection) url.openConnection();
            }

            urlConnection.setRequestMethod("POST");
            urlConnection.setConnectTimeout(POST_METRICS_REQUEST_TIMEOUT);//milliseconds
            urlConnection.setReadTimeout(POST_METRICS_REQUEST_TIMEOUT);//milliseconds
            urlConnection.setRequestProperty("Connection", "close");
            urlConnection.setRequestProperty("Content-Type", "application/json");// Set request type
            if (MetricsManagerCmn.getMetricManager().getUserAgent() != null) {
                urlConnection.setRequestProperty("User-Agent", MetricsManagerCmn.getMetricManager().getUserAgent());
            }
            // getOutputStream refuses to hand out a stream unless output is enabled first.
            urlConnection.setDoOutput(true);

            String requestBody = paramsJson.toString();
            LoggerManager.getInstance().printMetricsVerboseLogs("Executing POST request with body: " + requestBody);
            byte[] requestBodyBytes = requestBody.getBytes("UTF-8");

            OutputStream os = urlConnection.getOutputStream();
            os.write(requestBodyBytes);
            os.flush();
            os.close();

            urlConnection.connect();
            // getResponseCode waits for the server's status line; a timeout or failure here is
            // caught below as code 2.
            responseCode = urlConnection.getResponseCode();

        }
        catch (SocketTimeoutException e) {
            return 2;
        } catch (IOException e) {
            return 2;
        }
        finally {
            // Closes whichever of the input and error streams is available, ignoring any exception
            // from the other, then disconnects; this also runs before the returns in the catch
            // blocks.
            if (urlConnection!=null) {
                try {
                    urlConnection.getInputStream().close();
                }catch (Exception e) {}

                try {
                    urlConnection.getErrorStream().close();
                }catch (Exception e) {}

                urlConnection.disconnect();
            }
        }

        return responseCode;
    }

    /**
     * Runs on the main thread once the request has ended, whatever its result.
     */
    @Override
    protected void onPostExecute(Integer responseCode) {
        LoggerManager.getInstance().printMetricsDebugLogs("Posting metrics request executed");
        LoggerManager.getInstance().printMetricsDebugLogs("Async task did end with status code : " + responseCode);

        // Only 200, 201 and 202 count as success; any other real status, such as 204 or 500, gets
        // the generic failure message.
        if((responseCode == HttpURLConnection.HTTP_OK) || (responseCode == HttpURLConnection.HTTP_CREATED) || (responseCode == HttpURLConnection.HTTP_ACCEPTED)) {
            LoggerManager.getInstance().printMetricsInfoLogs("Metrics posted successfully");
        }
        else{
            LoggerManager.getInstance().printMetricsInfoLogs("Failed to post metrics");
            // Code 1 comes from any local failure before a connection is made: a null or malformed
            // URL, a failed JSON build or an unmatched argument type.
            if(responseCode == 1){
                LoggerManager.getInstance().printMetricsErrorLogs("Failed stringified Metric object");
            }else {
                if(responseCode == 2){
                    LoggerManager.getInstance().printMetricsErrorLogs("Failed connecting to " + this.metricsUrl);
                }else{
                    LoggerManager.getInstance().printMetricsErrorLogs("Failed to post metrics");
                }
            }
        }

        if (this.listener != null) {this.listener.onPostMetricsRequestEnds(responseCode);}
        LoggerManager.getInstance().printMetricsInfoLogs("Send metrics ended with with status code: " + responseCode);
    }

    /**
     * Each post method converts its metric with RequestUtils and returns 1, without any network
     * call, when the builder yields null.
     */
    protected int postCreationMetric(CreationMetric creationMetric) {

        JSONObject paramsJson = RequestUtils.getInstance().paramsJsonFromCreationMetrics(creationMetric);
        if(null == paramsJson){
            LoggerManager.getInstance().printMetricsErrorLogs("Failed creating json");
            return 1;
        }
        return postJson(paramsJson);

    }

    protected int postEndSessionMetric(Metric endSessionMetric) {

        JSONObject paramsJson = RequestUtils.getInstance().paramsJsonFromEndSessionMetrics(endSessionMetric);
        if(null == paramsJson){
            LoggerManager.getInstance().printMetricsErrorLogs("Failed creating json");
            return 1;
        }
        return postJson(paramsJson);
    }

    protected int postPeriodicMetric(PeriodicMetric periodicMetric){

        JSONObject paramsJson = RequestUtils.getInstance().paramsJsonFromPeriodicMetrics(periodicMetric);
        if(null == paramsJson){
            LoggerManager.getInstance().printMetricsErrorLogs("Failed creating json");
            return 1;
        }
        return postJson(paramsJson);
    }

    @Override
    protected Integer doInBackground(Object... params) {

        // Starts at 1, so an argument that matches none of the three types is reported as a local
        // failure and nothing is sent.
        int responseCode = 1;

        if (listener != null) {listener.onPostMetricsRequestBegins(this.metricsUrl);}

        LoggerManager.getInstance().printMetricsInfoLogs("Posting metrics to " + this.metricsUrl);

        // Only params[0] is read; it is tested against Metric first, then PeriodicMetric, then
        // CreationMetric, and the first match wins.
        if(params[0] instanceof Metric) {
            responseCode = this.postEndSessionMetric((Metric) params[0]);
        }
        else {
            if(params[0] instanceof PeriodicMetric){
                responseCode = this.postPeriodicMetric((PeriodicMetric) params[0]);
            }
            else {
                if (params[0] instanceof CreationMetric) {
                    responseCode = this.postCreationMetric((CreationMetric) params[0]);
                }
            }
        }

        return responseCode;
    }
}
