/*
 * Represents one timestamped playback session event, with a type, a key/value data map and, for
 * paired types, links to its matching start or stop event. The constructor stamps the current time
 * and calls configure. configure derives from the type whether the event belongs to a start/stop
 * pair, which two types form that pair, which other earlier type may be promoted to the start, and
 * whether only the latest instance is kept. A timeline sets the pair links, and may rewrite a
 * promoted event's type, through the setters. toData packs the event into a compact binary record
 * whose time field is relative to a reference date the caller supplies.
 */
package tv.zenmetor.analytics.tracker;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import tv.zenmetor.analytics.model.Metric;
import tv.zenmetor.logger.LoggerManager;

public class SessionTrackerEvent implements Serializable {
    /**
     * event type.
     */
    private Type eventId;

    /**
     * event date.
     */
    private long eventDate;

    /**
     * flag specify if this event is flagged as start or stop event.
     */
    private boolean startStopEvent;

    /**
     * in case of flagged as start or stop event, specify the type of the start event.
     */
    private Type startEventId;

    /**
     * in case of flagged as start or stop event, specify the type of the stop event.
     */
    private Type stopEventId;

    /**
     * in case of flagged as start or stop event and start event do not exists, store here the trigger start event type (which become this event new type).
     */
    private Type triggerStartEventId;

    /**
     * in case of redundant same type event, keep only the last one in timeline.
     */
    private boolean keepLastOnly;

    /**
     * in case of flagged as stop event, reference to the corresponding start event.
     */
    private SessionTrackerEvent startEvent;

    /**
     * in case of flagged as start event, reference to the corresponding stop event.
     */
    private SessionTrackerEvent stopEvent;

    /**
     * store event data.
     */
    private HashMap<String, Object> eventData;

    /**
     * event types.
     */
    public enum Type {
        /**
         * Each constant's ordinal is written as the event's type byte in toData, and
         * SessionTrackerNone's ordinal 0 marks the filler records for long gaps, so inserting or
         * reordering constants changes the encoded output.
         */
        SessionTrackerNone,
        SessionTrackerStart,
        SessionTrackerStop,
        SessionTrackerRedirectionEnd,
        SessionTrackerFirstImage,
        SessionTrackerPause,
        SessionTrackerResume,
        SessionTrackerBufferingStart,
        SessionTrackerStallStart,
        SessionTrackerStallStop,
        SessionTrackerRebufferingStart,
        SessionTrackerRebufferingStop,
        SessionTrackerSeek,
        SessionTrackerLayerSwitch,
        SessionTrackerAdBreaksStart,
        SessionTrackerAdBreaksStop,
    }

    public SessionTrackerEvent(Type eventId) {
        this.eventId = eventId;
        this.eventDate = System.currentTimeMillis();
        this.eventData = new HashMap<String, Object>();
        configure();
    }

    /**
     * Resets every pairing field first, then sets them per type. Both members of a pair get
     * identical start and stop ids, so either side can find its partner by comparing ids.
     * SessionTrackerNone matches no case and keeps the unpaired defaults.
     */
    private void configure() {
        this.startStopEvent = false;
        this.startEventId = Type.SessionTrackerNone;
        this.stopEventId = Type.SessionTrackerNone;
        this.triggerStartEventId = Type.SessionTrackerNone;
        this.keepLastOnly = false;

        switch (this.eventId) {
            case SessionTrackerStart:
                this.startStopEvent = true;
                this.startEventId = Type.SessionTrackerStart;
                this.stopEventId = Type.SessionTrackerStop;
                break;
            case SessionTrackerStop:
                this.startStopEvent = true;
                this.startEventId = Type.SessionTrackerStart;
                this.stopEventId = Type.SessionTrackerStop;
                break;
            case SessionTrackerRedirectionEnd:
                this.startStopEvent = false;
                break;
            case SessionTrackerFirstImage:
                this.startStopEvent = false;
                // The timeline removes the previous FirstImage event when a new one is created, so
                // at most one survives in a timeline.
                this.keepLastOnly = true;
                break;
            case SessionTrackerPause:
                this.startStopEvent = true;
                this.startEventId = Type.SessionTrackerPause;
                this.stopEventId = Type.SessionTrackerResume;
                break;
            case SessionTrackerResume:
                this.startStopEvent = true;
                this.startEventId = Type.SessionTrackerPause;
                this.stopEventId = Type.SessionTrackerResume;
                break;
            case SessionTrackerBufferingStart:
                this.startStopEvent = false;
                break;
            case SessionTrackerStallStart:
                this.startStopEvent = true;
                this.startEventId = Type.SessionTrackerStallStart;
                this.stopEventId = Type.SessionTrackerStallStop;
                break;
            case SessionTrackerStallStop:
                this.startStopEvent = true;
                this.startEventId = Type.SessionTrackerStallStart;
                this.stopEventId = Type.SessionTrackerStallStop;
                // A stall stop with no nearer stall start may instead claim an earlier buffering
                // start, which the timeline then turns into the stall start. Rebuffering stop uses
                // the same rule below.
                this.triggerStartEventId = Type.SessionTrackerBufferingStart;
                break;
            case SessionTrackerRebufferingStart:
                this.startStopEvent = true;
                this.startEventId = Type.SessionTrackerRebufferingStart;
                this.stopEventId = Type.SessionTrackerRebufferingStop;
                break;
            case SessionTrackerRebufferingStop:
                this.startStopEvent = true;
                this.startEventId = Type.SessionTrackerRebufferingStart;
                this.stopEventId = Type.SessionTrackerRebufferingStop;
                this.triggerStartEventId = Type.SessionTrackerBufferingStart;
                break;
            case SessionTrackerSeek:
                this.startStopEvent = false;
                break;
            case SessionTrackerLayerSwitch:
                this.startStopEvent = false;
                break;
            case SessionTrackerAdBreaksStart:
                this.startStopEvent = true;
                this.startEventId = Type.SessionTrackerAdBreaksStart;
                this.stopEventId = Type.SessionTrackerAdBreaksStop;
                break;
            case SessionTrackerAdBreaksStop:
                this.startStopEvent = true;
                this.startEventId = Type.SessionTrackerAdBreaksStart;
                this.stopEventId = Type.SessionTrackerAdBreaksStop;
                break;
        }
    }

    public void addEventData(String key, Object value) {
        this.eventData.put(key, value);
    }

    public long getEventDate() {
        return this.eventDate;
    }

    public Type getEventId() {
        return this.eventId;
    }

    public String getEventName() {
        return this.eventId.name();
    }

    public SessionTrackerEvent getStartEvent() {
        return this.startEvent;
    }

    public Type getStartEventId() {
        return this.startEventId;
    }

    public SessionTrackerEvent getStopEvent() {
        return this.stopEvent;
    }

    public Type getStopEventId() {
        return this.stopEventId;
    }

    public Type getTriggerStartEventId() {
        return this.triggerStartEventId;
    }

    public boolean isKeepLastOnly() {
        return this.keepLastOnly;
    }

    /**
     * True only for the opening side of a pair. Example: a Pause event has startEventId Pause, so
     * it is a start, while a Resume event carries the same two ids and is therefore a stop.
     */
    public boolean isStartEvent() {
        return this.startStopEvent && this.eventId == this.startEventId;
    }

    public boolean isStopEvent() {
        return this.startStopEvent && this.eventId == this.stopEventId;
    }

    public void print() {
        SimpleDateFormat formatter;
        String dateStr;
        String key, value;

        formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

        LoggerManager.getInstance().printMetricsVerboseLogs("SessionTracker: |");
        // The hex hash code identifies this event so the start or stop links printed below can be
        // matched to their entries.
        LoggerManager.getInstance().printMetricsVerboseLogs("SessionTracker: ├--> " + getEventName() + " -> " + Integer.toHexString(this.hashCode()));

        dateStr = formatter.format(new Date(this.eventDate));
        LoggerManager.getInstance().printMetricsVerboseLogs("SessionTracker: |      date: " + dateStr);

        for (Map.Entry<String, Object> entry : this.eventData.entrySet()) {
            key = entry.getKey();
            value = String.valueOf(entry.getValue());
            LoggerManager.getInstance().printMetricsVerboseLogs("SessionTracker: |      " + key + ": " + value);
        }

        // Only the side that owns the link prints it: a start shows its stop, and a stop shows its
        // start.
        if (this.isStartEvent() && this.stopEvent != null)
            LoggerManager.getInstance().printMetricsVerboseLogs("SessionTracker: |      stop event: " + Integer.toHexString(this.stopEvent.hashCode()));

        if (this.isStopEvent() && this.startEvent != null)
            LoggerManager.getInstance().printMetricsVerboseLogs("SessionTracker: |      start event: " + Integer.toHexString(this.startEvent.hashCode()));
    }

    /**
     * Changes only the type; the pairing fields are not recomputed from it, so callers set them
     * separately, as the timeline does when promoting a trigger event.
     */
    public void setEventId(Type eventId) {
        this.eventId = eventId;
    }

    public void setStartEvent(SessionTrackerEvent event) {
        this.startEvent = event;
    }

    public void setStartEventId(Type eventId) {
        this.startEventId = eventId;
    }

    public void setStartStopEvent(boolean isStartOrStopEvent) {
        this.startStopEvent = isStartOrStopEvent;
    }

    public void setStopEvent(SessionTrackerEvent event) {
        this.stopEvent = event;
    }

    public void setStopEventId(Type eventId) {
        this.stopEventId = eventId;
    }

    /**
     * Layout: zero or more 3-byte filler records, then 1 type byte, a 2-byte time delta in tenths
     * of a second, and a type-specific payload, all written big-endian. The allocation reserves 2
     * bytes per data entry, which matches the payload when each type carries exactly its expected
     * keys: Stop and LayerSwitch have 1 entry and 2 bytes, FirstImage and Seek have 2 entries and
     * 4 bytes, and AdBreaksStop has 1 entry and 2 bytes.
     */
    public ByteBuffer toData(long referenceDate) {
        ByteBuffer result;
        double elapsed;
        double deltaInSeconds;
        int blocks = 0;

        // Milliseconds since the reference date; the first event of a timeline passes its own date
        // and gets 0.
        elapsed = this.eventDate - referenceDate;
        // elapsed is in milliseconds, so dividing by 1000 gives seconds;
        // for example, 12,000 ms becomes 12.0.
        deltaInSeconds = elapsed / 1000.0;

        // 6553.5 s is the largest delta the 2-byte field can hold in tenths (65535 / 10), so each
        // full chunk beyond it becomes a filler record. Example: 7000 s gives one block and leaves
        // 446.5 s, encoded as 4465; exactly 6553.5 s needs no block and encodes as 65535.
        while (deltaInSeconds > 6553.5) {
            blocks++;
            deltaInSeconds = deltaInSeconds - 6553.5;
        }

        // Example: a Seek event with its two data entries and no blocks allocates 0 + 1 + 2 + 4 =
        // 7 bytes.
        result = ByteBuffer.allocate((blocks * 3) + 1 + 2 + (this.eventData.size() * 2));

        for (int i = 0; i < blocks; i++) {
            // A filler record is the None type byte followed by 0xffff, which stands for one full
            // 6553.5 s chunk of the delta.
            result.put((byte) Type.SessionTrackerNone.ordinal());
            result.put((byte) 0xff);
            result.put((byte) 0xff);
        }

        // 1 byte
        result.put((byte) this.eventId.ordinal());

        // 2 bytes
        result.putChar((char) (deltaInSeconds * 10));

        // The delta written just above is tenths of a second truncated toward zero by the char
        // cast, so 12.34 s becomes 123. Every payload below is also cast to char, which keeps only
        // the low 16 bits of the value.
        switch (eventId) {
            case SessionTrackerStop:
                Metric.BPStatusCode endStatusCode;
                // The timeline stores this key as a Metric.BPStatusCode, and its getValue result
                // is written in 2 bytes.
                endStatusCode = (Metric.BPStatusCode) eventData.get("statusCode");

                // 2 bytes
                result.putChar((char) endStatusCode.getValue());
                break;

            case SessionTrackerFirstImage:
                int bitrate;
                long position;

                // These casts match the boxed types the timeline stores: Integer for bitrate and
                // Long for position.
                bitrate = (Integer) eventData.get("bitrate");
                position = (Long) eventData.get("position");

                // 4 bytes
                result.putChar((char) bitrate);
                // Only the low 16 bits of the position are kept; for example, 70000 is written as
                // 4464.
                result.putChar((char) position);
                break;

            case SessionTrackerSeek:
                long positionStart, positionEnd;

                positionStart = (Long) eventData.get("positionStart");
                positionEnd = (Long) eventData.get("positionEnd");

                // 4 bytes
                result.putChar((char) positionStart);
                // Same 16-bit truncation as the first-image position applies to both seek
                // positions.
                result.putChar((char) positionEnd);
                break;

            case SessionTrackerLayerSwitch:
                int layerBitrate;

                layerBitrate = (Integer) eventData.get("bitrate");

                // 2 bytes
                result.putChar((char) layerBitrate);
                break;

            case SessionTrackerAdBreaksStop:
                int progress;

                progress = (Integer) eventData.get("progress");

                // 2 bytes
                result.putChar((char) progress);
                break;

            default:
                break;
        }

        // The buffer is returned with its position at the end of the written bytes; the timeline
        // copies it through array(), which ignores the position.
        return result;
    }
}
