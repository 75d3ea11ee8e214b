/*
 * Sends one GET request to a given URL on a background thread and reduces the outcome to 0 for
 * success or -1 for failure. The constructor stores the URL, an optional User-Agent and an
 * optional listener. doInBackground hands off to sendTeardownRequest, which notifies the listener
 * before connecting and again with the HTTP status once a response is read, logging both steps. A
 * malformed URL or any exception during the exchange returns -1 without the end notification.
 */
package tv.zenmetor.analytics.request;

import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import tv.zenmetor.logger.LoggerManager;

public class SendTeardownAsyncTask extends AsyncTask<Object, Void, Integer>
{
    /**
     * class log tag.
     */
    public static final String SEND_TEARDOWN_LOG_TAG = "SendTeardownAsyncTask";

    /**
     * teardown request timeout.
     */
    public static final int TEARDOWN_REQUEST_TIMEOUT = 5000;

    /**
     * url to send.
     */
    private String url;

    /**
     * http user agent.
     */
    private String userAgent;

    /**
     * listener.
     */
    private IListener listener;

    public SendTeardownAsyncTask(String url, String userAgent, IListener listener)
    {
        this.url = url;
        this.listener = listener;
        this.userAgent = userAgent;
    }

    @Override
    protected Integer doInBackground(Object... params)
    {
        return sendTeardownRequest();
    }

    /**
     * Returns 0 only for a 200 or 204 reply; any other status, such as 201 or 404, yields -1.
     * Example: a 204 reply reaches the switch at the end with responseCode 204 and returns 0.
     */
    private Integer sendTeardownRequest()
    {
        if (this.listener != null) listener.onTeardownRequestBegins(url);

        LoggerManager.getInstance().printMetricsInfoLogs("Sending teardown with metrics to " + url);

        URL finalURL;
        try
        {
            finalURL = new URL(url);
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
            return -1;
        }

        HttpURLConnection urlConnection = null;
        // Starts at -1 so the result stays a failure if no status is ever assigned.
        int responseCode = -1;

        try
        {
            urlConnection = (HttpURLConnection) finalURL.openConnection();

            urlConnection.setRequestMethod("GET");
            // The 5000 ms limit applies separately to establishing the connection and to waiting
            // for data, so a stalled server cannot hold the task indefinitely.
            urlConnection.setConnectTimeout(TEARDOWN_REQUEST_TIMEOUT);
            urlConnection.setReadTimeout(TEARDOWN_REQUEST_TIMEOUT);
            urlConnection.setRequestProperty("Connection", "close");

            if (userAgent != null)
            {
                urlConnection.setRequestProperty("User-Agent", userAgent);
            }

            urlConnection.connect();

            responseCode = urlConnection.getResponseCode();
            urlConnection.disconnect();

            if (this.listener != null) listener.onTeardownRequestEnds(responseCode);

            LoggerManager.getInstance().printMetricsInfoLogs("Send teardown with metrics end with status code: " + responseCode);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return -1;
        }
        finally
        {
            // Runs after success and failure alike. Each close sits in its own try, so an
            // exception from one does not skip the other or the final disconnect; for example, the
            // error stream is null on a 200 reply.
            if (urlConnection != null)
            {
                try
                {
                    urlConnection.getInputStream().close();
                }
                catch (Exception e)
                {
                }
                try
                {
                    urlConnection.getErrorStream().close();
                }
                catch (Exception e)
                {
                }
                urlConnection.disconnect();
            }
        }

        switch (responseCode)
        {
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_NO_CONTENT:
                return 0;
            default:
                return -1;
        }
    }

    /**
     * Both callbacks run on the background thread executing doInBackground, not on the thread that
     * started the task.
     */
    public interface IListener
    {
        void onTeardownRequestBegins(String url);

        /**
         * status is the raw HTTP code, not the 0 or -1 result of the task.
         */
        void onTeardownRequestEnds(int status);
    }
}
