/*
 * Builds the HTTP data source factory for video playback on top of React Native's shared OkHttp
 * client, so media requests go through the same client as the app's other network calls. It
 * overrides the parent's factory hook: it rewires the client's cookie jar, wraps the client in an
 * OkHttp-backed ExoPlayer factory, and then adds any caller-supplied headers.
 */
package com.brentvatne.exoplayer;

import android.content.Context;

import com.facebook.react.modules.network.CookieJarContainer;
import com.facebook.react.modules.network.ForwardingCookieHandler;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.facebook.react.uimanager.ThemedReactContext;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.util.Map;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;

public class ReactDataSourceUtil extends DataSourceUtil {

  @Override
  protected HttpDataSource.Factory buildHttpDataSourceFactory(final Context context, DefaultBandwidthMeter bandwidthMeter, Map<String, String> requestHeaders) {
    OkHttpClient client = OkHttpClientProvider.getOkHttpClient();

    // The cast expects the shared client's cookie jar to be a CookieJarContainer. Its jar is
    // replaced with one backed by a ForwardingCookieHandler, so cookies pass through the React
    // cookie handler.
    CookieJarContainer container = (CookieJarContainer) client.cookieJar();
    // The context must be a ThemedReactContext, or this cast throws ClassCastException.
    ForwardingCookieHandler handler = new ForwardingCookieHandler((ThemedReactContext) context);
    container.setCookieJar(new JavaNetCookieJar(handler));

    OkHttpDataSourceFactory dataSourceFactory = new OkHttpDataSourceFactory(client, getUserAgent(context), bandwidthMeter);

    // With null headers the factory keeps its default request properties. Otherwise each map entry
    // is set as a default header.
    if (requestHeaders != null) {
      dataSourceFactory.getDefaultRequestProperties().set(requestHeaders);
    }

    return dataSourceFactory;
  }

}
