/*
 * Collects one session's tracker events in arrival order and serializes them for a session report.
 * It registers as a metrics listener, and each callback routes to a push method. A push method
 * checks the type against its own allowed list, creates the event and attaches the data keys that
 * SessionTrackerEvent.toData later reads. Creating an event drops an earlier kept-last-only event
 * of the same type, appends, records the start or stop date, and links a stop back to its start.
 * toData encodes each event relative to the one before it and concatenates the records.
 */
package tv.zenmetor.analytics.tracker;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import tv.zenmetor.analytics.metrics.MetricsEventsListener;
import tv.zenmetor.analytics.model.Metric;
import tv.zenmetor.analytics.model.SessionReport;
import tv.zenmetor.logger.LoggerManager;

public class SessionTrackerTimeline implements Serializable, MetricsEventsListener {
    /**
     * session tracker events (stored in this timeline).
     */
    private ArrayList<SessionTrackerEvent> events;

    /**
     * last first image event pushed without bitrate (completed on next layer switch).
     */
    private SessionTrackerEvent lastFirstImageEvent = null;

    /**
     * store start date.
     */
    private long startDate;

    /**
     * store stop date.
     */
    private long stopDate;

    /**
     * list of events pushable without data.
     */
    private static final SessionTrackerEvent.Type[] pushableTypes = {
            SessionTrackerEvent.Type.SessionTrackerStart,
            SessionTrackerEvent.Type.SessionTrackerRedirectionEnd,
            SessionTrackerEvent.Type.SessionTrackerPause,
            SessionTrackerEvent.Type.SessionTrackerResume,
            SessionTrackerEvent.Type.SessionTrackerBufferingStart,
            SessionTrackerEvent.Type.SessionTrackerStallStart,
            SessionTrackerEvent.Type.SessionTrackerStallStop,
            SessionTrackerEvent.Type.SessionTrackerRebufferingStart,
            SessionTrackerEvent.Type.SessionTrackerRebufferingStop,
            SessionTrackerEvent.Type.SessionTrackerAdBreaksStart,
    };

    /**
     * list of 'bitrate' pushable events.
     */
    private static final SessionTrackerEvent.Type[] layerSwitchTypes = {
            SessionTrackerEvent.Type.SessionTrackerLayerSwitch
    };

    /**
     * list of 'bitrate, position' pushable events.
     */
    private static final SessionTrackerEvent.Type[] firstImageTypes = {
            SessionTrackerEvent.Type.SessionTrackerFirstImage
    };

    /**
     * list of 'start, end' pushable events.
     */
    private static final SessionTrackerEvent.Type[] seekTypes = {
            SessionTrackerEvent.Type.SessionTrackerSeek
    };

    /**
     * list of 'statusCode' pushable events.
     */
    private static final SessionTrackerEvent.Type[] stopTypes = {
            SessionTrackerEvent.Type.SessionTrackerStop,
    };

    /**
     * list of 'progress' pushable events.
     */
    private static final SessionTrackerEvent.Type[] adBreaksStopTypes = {
            SessionTrackerEvent.Type.SessionTrackerAdBreaksStop,
    };

    public SessionTrackerTimeline() {
        this.events = new ArrayList<>();
    }

    /**
     * The steps run in a fixed order. The drop comes before the add so it cannot remove the new
     * event itself, and the link runs after the add, scanning a list that already includes it.
     */
    private SessionTrackerEvent createEvent(SessionTrackerEvent.Type eventId) {
        SessionTrackerEvent event;

        event = new SessionTrackerEvent(eventId);

        LoggerManager.getInstance().printMetricsVerboseLogs("SessionTracker: Creating event " + event.getEventName() + "...");

        this.dropPreviousKept(event);
        this.events.add(event);

        this.recordTimestamp(event);
        this.linkStartStop(event);

        return event;
    }

    /**
     * Scans backwards from the newest event, so a stop pairs with the nearest earlier matching
     * start. Example: with Pause, Resume, Pause, Resume, the second Resume links to the second
     * Pause. The new event sits at the end of the list but matches neither id, since its type is
     * the stop id.
     */
    private void linkStartStop(SessionTrackerEvent event) {
        if (event.isStopEvent()) {
            for (int i = this.events.size() - 1; i >= 0; i--) {
                SessionTrackerEvent previousEvent;

                previousEvent = this.events.get(i);

                if (previousEvent.getEventId() == event.getStartEventId()) {
                    previousEvent.setStopEvent(event);
                    event.setStartEvent(previousEvent);
                    break;
                } else if (previousEvent.getEventId() == event.getTriggerStartEventId()) {
                    // The promoted event keeps its original date, so its encoded start time is
                    // when buffering began.
                    previousEvent.setEventId(event.getStartEventId());
                    previousEvent.setStartStopEvent(true);
                    previousEvent.setStartEventId(event.getStartEventId());
                    previousEvent.setStopEventId(event.getStopEventId());
                    previousEvent.setStopEvent(event);
                    event.setStartEvent(previousEvent);
                    break;
                }
            }
        }
    }

    /**
     * Reads the clock again rather than the event's own date, so the stored date may differ
     * slightly from the event's. A later Start or Stop overwrites it.
     */
    private void recordTimestamp(SessionTrackerEvent event) {
        switch (event.getEventId()) {
            case SessionTrackerStart:
                this.startDate = System.currentTimeMillis();
                break;
            case SessionTrackerStop:
                this.stopDate = System.currentTimeMillis();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBufferingStart() {
        this.pushEvent(SessionTrackerEvent.Type.SessionTrackerBufferingStart);
    }

    @Override
    public void onEndSessionReportUpdateRequested(SessionReport report) {
        // Hands the whole timeline to the report when the session ends, so the report can later
        // read its events.
        report.setTimeline(this);
    }

    @Override
    public void onFirstImage(int bitrate, long position) {
        this.pushEventBitratePosition(SessionTrackerEvent.Type.SessionTrackerFirstImage, bitrate, position);
    }

    @Override
    public void onKeepaliveSessionReportUpdateRequested(SessionReport sessionReport) {
        // nothing to do
    }

    @Override
    public void onLayerSwitch(int bitrate) {
        this.pushEventBitrate(SessionTrackerEvent.Type.SessionTrackerLayerSwitch, bitrate);
    }

    @Override
    public void onPause() {
        this.pushEvent(SessionTrackerEvent.Type.SessionTrackerPause);
    }

    @Override
    public void onRebufferingStop() {
        this.pushEvent(SessionTrackerEvent.Type.SessionTrackerRebufferingStop);
    }

    @Override
    public void onRedirectionEnd() {
        this.pushEvent(SessionTrackerEvent.Type.SessionTrackerRedirectionEnd);
    }

    @Override
    public void onResume() {
        this.pushEvent(SessionTrackerEvent.Type.SessionTrackerResume);
    }

    @Override
    public void onSeek(long positionStart, long positionEnd) {
        this.pushEventPositionStartEnd(SessionTrackerEvent.Type.SessionTrackerSeek, positionStart, positionEnd);
    }

    @Override
    public void onStallStop() {
        this.pushEvent(SessionTrackerEvent.Type.SessionTrackerStallStop);
    }

    @Override
    public void onStart() {
        // nothing to do
    }

    @Override
    public void onStop(Metric.BPStatusCode bpStatusCode) {
        this.pushEventStatusCode(SessionTrackerEvent.Type.SessionTrackerStop, bpStatusCode);
    }

    /**
     * A date that was never recorded stays 0 and prints as the epoch.
     */
    public void print() {
        SimpleDateFormat formatter;
        String startDateStr;

        formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

        startDateStr = formatter.format(new Date(this.startDate));
        String stopDateStr = formatter.format(new Date(this.stopDate));
        LoggerManager.getInstance().printMetricsVerboseLogs("SessionTracker: Timeline (startDate:" + startDateStr + ", stopDate:" + stopDateStr + ")");

        for (SessionTrackerEvent event : this.events) {
            event.print();
        }
    }

    /**
     * Accepts only the types in pushableTypes, which carry no data; types whose encoding needs
     * data must come through the matching push method.
     */
    public void pushEvent(SessionTrackerEvent.Type eventId) {
        if (this.isAllowed(eventId, SessionTrackerTimeline.pushableTypes)) {
            this.createEvent(eventId);
        }
    }

    /**
     * A layer switch also supplies the missing bitrate of a FirstImage event that arrived with
     * none, then clears the pending reference so that only one later switch fills it.
     */
    public void pushEventBitrate(SessionTrackerEvent.Type eventId, int bitrate) {
        if (this.isAllowed(eventId, SessionTrackerTimeline.layerSwitchTypes)) {
            SessionTrackerEvent event;

            event = this.createEvent(eventId);
            event.addEventData("bitrate", bitrate);

            // complete a pending first image event pushed without bitrate
            if (this.lastFirstImageEvent != null) {
                this.lastFirstImageEvent.addEventData("bitrate", bitrate);
                this.lastFirstImageEvent = null;
            }
        }
    }

    public void pushEventBitratePosition(SessionTrackerEvent.Type eventId, int bitrate, long position) {
        if (this.isAllowed(eventId, SessionTrackerTimeline.firstImageTypes)) {
            SessionTrackerEvent event;

            event = this.createEvent(eventId);
            event.addEventData("bitrate", bitrate);
            event.addEventData("position", position);

            // A bitrate of 0 or below counts as unknown. The event is still stored with that
            // value, and the next layer switch overwrites the same "bitrate" key.
            if (eventId == SessionTrackerEvent.Type.SessionTrackerFirstImage && bitrate <= 0) {
                // if bitrate not specified, complete it on next layer switch
                this.lastFirstImageEvent = event;
            }
        }
    }

    public void pushEventPositionStartEnd(SessionTrackerEvent.Type eventId, long positionStart, long positionEnd) {
        if (this.isAllowed(eventId, SessionTrackerTimeline.seekTypes)) {
            SessionTrackerEvent event;

            event = this.createEvent(eventId);
            event.addEventData("positionStart", positionStart);
            event.addEventData("positionEnd", positionEnd);
        }
    }

    /**
     * This is the only push method whose allowed list contains AdBreaksStop, so its "progress"
     * entry is always present when that event is encoded.
     */
    public void pushEventProgress(SessionTrackerEvent.Type eventId, int progress) {
        if (this.isAllowed(eventId, SessionTrackerTimeline.adBreaksStopTypes)) {
            SessionTrackerEvent event;

            event = this.createEvent(eventId);
            event.addEventData("progress", progress);
        }
    }

    public void pushEventStatusCode(SessionTrackerEvent.Type eventId, Metric.BPStatusCode statusCode) {
        if (this.isAllowed(eventId, SessionTrackerTimeline.stopTypes)) {
            SessionTrackerEvent event;

            event = this.createEvent(eventId);
            event.addEventData("statusCode", statusCode);
        }
    }

    /**
     * Each event is encoded relative to the previous event's date. Example: events at 0 s, 2.5 s
     * and 10 s encode deltas of 0, 25 and 75 tenths of a second.
     */
    public ByteBuffer toData() {
        ArrayList<ByteBuffer> eventsData;
        ByteBuffer result;
        int length;

        eventsData = new ArrayList<>();
        length = 0;

        for (int i = 0; i < this.events.size(); i++) {
            SessionTrackerEvent event;
            ByteBuffer eventData;

            event = this.events.get(i);

            if (i >= 1) {
                SessionTrackerEvent previousEvent;

                previousEvent = this.events.get(i - 1);
                eventData = event.toData(previousEvent.getEventDate());
                eventsData.add(eventData);
                length += eventData.capacity();
            } else {
                // the first event has 0 seconds as a shift
                eventData = event.toData(event.getEventDate());
                eventsData.add(eventData);
                length += eventData.capacity();
            }
        }

        // The result is sized to the exact sum of record capacities; it is returned with its
        // position at the end.
        result = ByteBuffer.allocate(length);
        for (ByteBuffer data: eventsData) {
            // array() yields the whole backing array, which equals the record because each record
            // is allocated to its exact size.
            result.put(data.array());
        }

        return result;
    }

    /**
     * A linear membership test over a small list. A type that is not listed is logged and
     * rejected; for example, pushEvent with Seek fails because Seek is absent from pushableTypes,
     * and None appears in no list.
     */
    private boolean isAllowed(SessionTrackerEvent.Type eventId, SessionTrackerEvent.Type[] types) {
        for (SessionTrackerEvent.Type type : types) {
            if (type == eventId) {
                return true;
            }
        }

        LoggerManager.getInstance().printMetricsVerboseLogs("SessionTracker: Can't push event '" + eventId.name() + "' to timeline, invalid parameters");

        return false;
    }

    /**
     * Removes at most one event, the most recent earlier event of the same type; since every
     * earlier duplicate was removed the same way, one removal is enough.
     */
    private void dropPreviousKept(SessionTrackerEvent event) {
        if (event.isKeepLastOnly()) {
            for (int i = this.events.size() - 1; i >= 0; i--) {
                SessionTrackerEvent previousEvent;

                previousEvent = this.events.get(i);

                if (previousEvent.getEventId() == event.getEventId()) {
                    // drop previous event
                    this.events.remove(i);
                    break;
                }
            }
        }
    }
}
