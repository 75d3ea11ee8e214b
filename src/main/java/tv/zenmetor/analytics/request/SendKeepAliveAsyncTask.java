/*
 * Runs a background loop that every five seconds takes the current session report from the metrics
 * manager, appends the player metrics as a metrics query parameter to the base URL and sends it as
 * a GET. It stops when stopKeepAlive is called or the server answers outside 2xx. The optional
 * listener hears each URL before sending, each status after, and the last status when the loop
 * ends. The result is 0 when that last status was 200 or 204 and -1 otherwise.
 */
package tv.zenmetor.analytics.request;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import tv.zenmetor.analytics.metrics.MetricsManagerCmn;
import tv.zenmetor.analytics.model.Metric;
import tv.zenmetor.analytics.model.SessionReport;
import tv.zenmetor.logger.LoggerManager;

public class SendKeepAliveAsyncTask extends AsyncTask<Object, Void, Integer>{
	/**
	 * In milliseconds, applied to both connect and read.
	 */
	public static final int KEEPALIVE_REQUEST_TIMEOUT = 5000;
	public static final int KEEPALIVE_REQUEST_INTERVAL = 5000;

	private String baseUrl;
	private MetricsManagerCmn metricsManager;
	private IListener listener;
	/**
	 * Volatile so a stopKeepAlive from another thread is seen by the loop.
	 */
	private volatile boolean active;
	
	public SendKeepAliveAsyncTask(String baseUrl, MetricsManagerCmn metricsManager, IListener listener) {
		this.baseUrl = baseUrl;
		this.metricsManager = metricsManager;
		this.listener = listener;
		this.active = true;
	}
	  
	private ByteArrayOutputStream readStream(InputStream in) throws IOException
	{
	   ByteArrayOutputStream bos = new ByteArrayOutputStream();
	   byte[] buffer = new byte[1024];
	   while(true) 
	   {
	       int len = in.read(buffer);
	       if(len < 0) break;
	       bos.write(buffer, 0, len);
	   }
	   return bos;
	}

	public boolean isActive(){
		return active;
	}

	public String readFullyAsString(InputStream inputStream, String encoding) throws IOException
	{
	   return readStream(inputStream).toString(encoding);
	}
  

  public void stopKeepAlive(){
	  this.active = false;
  }
    
  @Override
  protected Integer doInBackground(Object...params){
	  // Stays 0 if the loop ends before any response, which gives a result of -1.
	  int status = 0;
	  
	  while (active) {
		  
		  // wait 
		  try {
			// Sleeping first means the first keepalive goes out one interval after start; an
			// interruption is only logged.
			Thread.sleep(KEEPALIVE_REQUEST_INTERVAL);
		  } catch (InterruptedException e1) {
			e1.printStackTrace();
		  }
		  
		  // Checked again after the wait so a stop during the sleep sends nothing more.
		  if (active == false) {
			  break;
		  }
		  
		  HttpURLConnection connection = null;
		  try{
			  SessionReport report = metricsManager.retrieveAndGetMetrics();
			  Metric keepAliveMetrics = report.getPlayerMetrics();
			  keepAliveMetrics.setAdMetrics(report.getAdMetrics());
			  keepAliveMetrics.setTimeline(report.getTimeline());
			  final String keepAliveRequestUrl = baseUrl+"?metrics="+keepAliveMetrics.getTeardownMetricsString();  
			  
			  if (listener !=null) listener.onKeepAliveRequestBegin(keepAliveRequestUrl);
			  
			  LoggerManager.getInstance().printMetricsInfoLogs("Sending keepalive with metrics to " + keepAliveRequestUrl);
		      URL url = new URL(keepAliveRequestUrl);
		      connection = (HttpURLConnection) url.openConnection();
		      connection.setRequestMethod("GET");
		      connection.setConnectTimeout(KEEPALIVE_REQUEST_TIMEOUT);
		      connection.setReadTimeout(KEEPALIVE_REQUEST_TIMEOUT);
		      connection.setRequestProperty("Connection", "close");
		      
		      if( MetricsManagerCmn.getMetricManager().getUserAgent() != null){
		    	  connection.setRequestProperty("User-Agent", MetricsManagerCmn.getMetricManager().getUserAgent());
		      }
		      
		      connection.connect();

		      // Read status code
		      status = connection.getResponseCode();

		      if (listener !=null) listener.onKeepAliveRequestRetry(status);

		      LoggerManager.getInstance().printMetricsInfoLogs("Send keepalive with metrics end with status code: " +  status);

		      // Stop if server response is not a success one
		      if (status < 200 || status >= 300) {
			      LoggerManager.getInstance().printMetricsDebugLogs("Stopping keepalive...");
			      stopKeepAlive();
		      }		      
		      
		  } catch(Exception e){
		    e.printStackTrace();
		  } finally {
			  // Both streams are closed separately because either may be unavailable and throw.
			  if( connection != null){
				  try {
					  connection.getInputStream().close();
				  } catch (Exception e) {}
				  
				  try {
					  connection.getErrorStream().close();
				  } catch (Exception e) {}
				  
				  connection.disconnect();
			  }
		  }

      }

      if (listener !=null) listener.onKeepAliveRequestsEnds(status);
  	  LoggerManager.getInstance().printMetricsDebugLogs("Keep alive post ends with status code: " +  status);
      if (status == 200 || status == 204){
    	  return 0;
      }else{
    	  return -1;
      }
  }
  
  
  public interface IListener {
	  void	onKeepAliveRequestBegin(final String url);
	  void	onKeepAliveRequestRetry(int statusCode);
	  void	onKeepAliveRequestsEnds(int statusCode);
  }
}
