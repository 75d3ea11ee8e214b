/*
 * Singleton that owns the session timelines and registers them with a metrics manager as event
 * listeners. init must run before the other instance methods, because creating and releasing
 * timelines and handling callbacks all use the stored manager. On each start notification it drops
 * existing timelines, registers a fresh one and seeds it with a Start event, and an end-of-session
 * report request drops them all.
 */
package tv.zenmetor.analytics.tracker;

import java.util.ArrayList;

import tv.zenmetor.analytics.metrics.MetricsEventsListener;
import tv.zenmetor.analytics.metrics.MetricsManagerCmn;
import tv.zenmetor.analytics.model.Metric;
import tv.zenmetor.analytics.model.SessionReport;

public class SessionTrackerManager implements MetricsEventsListener {
    private static SessionTrackerManager instance;

    private MetricsManagerCmn metricsManager;
    private final ArrayList<SessionTrackerTimeline> timelines = new ArrayList<>();

    public static synchronized SessionTrackerManager getInstance() {
        if (instance == null) {
            instance = new SessionTrackerManager();
        }
        return instance;
    }

    private SessionTrackerManager() {
    }

    public SessionTrackerTimeline createTimeline() {
        SessionTrackerTimeline timeline;

        timeline = new SessionTrackerTimeline();

        // Old timelines are unregistered before the new one is added, so only the new one receives
        // later events and getCurrentTimeline returns it.
        releaseTimelines();

        this.metricsManager.addMetricsEventsListener(timeline);
        this.timelines.add(timeline);
        return (timeline);
    }

    public SessionTrackerTimeline getCurrentTimeline() {
        // Returns the last added timeline, or null if none was created or all were released.
        if (this.timelines.size() > 0) {
            return this.timelines.get(this.timelines.size() - 1);
        }
        return null;
    }

    public void init(MetricsManagerCmn metricsManager) {
        this.metricsManager = metricsManager;
        this.metricsManager.addMetricsEventsListener(this);
    }

    @Override
    public void onEndSessionReportUpdateRequested(SessionReport sessionReport) {
        releaseTimelines();
    }

    @Override
    public void onStart() {
        SessionTrackerTimeline timeline;

        timeline = createTimeline();
        // The timeline's own onStart does nothing, so this push is what records the Start event
        // and its start date.
        timeline.pushEvent(SessionTrackerEvent.Type.SessionTrackerStart);
    }

    @Override
    public void onStop(Metric.BPStatusCode bpStatusCode) {
        // nothing to do
    }

    public void release() {
        releaseTimelines();
        this.metricsManager.removeMetricsEventsListener(this);
        // After this, init must be called again before any method that uses the manager.
        this.metricsManager = null;
    }

    public void releaseTimeline(SessionTrackerTimeline timeline) {
        if (timeline != null) {
            this.metricsManager.removeMetricsEventsListener(timeline);
            this.timelines.remove(timeline);
        }
    }

    public void releaseTimelines() {
        for (SessionTrackerTimeline timeline : this.timelines) {
            this.metricsManager.removeMetricsEventsListener(timeline);
        }
        this.timelines.clear();
    }
}
