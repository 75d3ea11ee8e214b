/*
 * Sends one GET to an ad callback URL on its own thread, which the caller starts. It uses 5-second
 * connect and read timeouts, plus the metrics manager's user agent when one is set. Reading the
 * response code is what performs the request. Its value, or any failure, only goes to the debug or
 * warn log, and nothing is handed back to the caller.
 */
package tv.zenmetor.analytics.ad;

import java.net.HttpURLConnection;
import java.net.URL;

import tv.zenmetor.analytics.metrics.MetricsManagerCmn;
import tv.zenmetor.logger.LoggerManager;

/**
 * Background thread that sends one GET to an ad callback URL; the answer is only logged.
 */
public class AdRequestCallbackAsyncTask extends Thread {

    public static final String CURRENT_CLASS_NAME = "BpkAdRequestCallback";
    /**
     * Applies to both connect and read, so one callback can take about 10 seconds before failing.
     */
    public static final int AD_CALLBACK_REQUEST_TIMEOUT = 5000;

    private final String url;

    public AdRequestCallbackAsyncTask(String url) {
        this.url = url;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(AD_CALLBACK_REQUEST_TIMEOUT);
            connection.setReadTimeout(AD_CALLBACK_REQUEST_TIMEOUT);
            connection.setRequestProperty("Connection", "close");
            if (MetricsManagerCmn.getMetricManager().getUserAgent() != null) {
                connection.setRequestProperty("User-Agent", MetricsManagerCmn.getMetricManager().getUserAgent());
            }
            LoggerManager.getInstance().printDebugLogs(CURRENT_CLASS_NAME, "Ad callback " + url + " answered " + connection.getResponseCode());
        } catch (Exception e) {
            LoggerManager.getInstance().printWarnLogs(CURRENT_CLASS_NAME, "Ad callback " + url + " failed: " + e);
        } finally {
            // Runs on success and failure alike, so the connection is released whatever happened.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
