/*
 * Callback interface for playback events such as start, stop with a status code, pause, seek,
 * buffering, bitrate switch and first image, plus requests to update keepalive and end session
 * reports; every method has an empty default body, so an implementer overrides only the events it
 * needs.
 */
package tv.zenmetor.analytics.metrics;

import tv.zenmetor.analytics.model.Metric;
import tv.zenmetor.analytics.model.SessionReport;

public interface MetricsEventsListener {

    default void onStart() {}

    default void onStop(Metric.BPStatusCode statusCode) {}

    default void onPause() {}

    default void onResume() {}

    default void onSeek(long fromPos, long toPos) {}

    default void onBufferingStart() {}

    default void onStallStop() {}

    default void onRebufferingStop() {}

    default void onLayerSwitch(int bitrate) {}

    default void onKeepaliveSessionReportUpdateRequested(SessionReport sessionReport) {}

    default void onEndSessionReportUpdateRequested(SessionReport sessionReport) {}

    default void onFirstImage(int layer, long downloadTimeMs) {}

    default void onRedirectionEnd() {}
}
