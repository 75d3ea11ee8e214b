/*
 * Holds one stretch of playback at a single bitrate, with start, end, bitrate and a duration that
 * defaults to end minus start. Ranges sort by bitrate, and copy builds a new instance with the
 * same four values.
 */
package tv.zenmetor.analytics.model;

import android.support.annotation.NonNull;

import java.io.Serializable;

public class BitrateRange implements Comparable<BitrateRange>, Serializable {

    private float duration;
    private long start;
    private long end;
    private int bitrate;

    public BitrateRange(long start, long end, int bitRate) {
        setStart(start);
        setEnd(end);
        setBitrate(bitRate);
        setDuration(end - start);
    }

    /**
     * Takes the duration as given instead of deriving it from end and start; it is still clamped
     * at zero.
     */
    public BitrateRange(long start, long end, int bitRate, float duration) {
        setStart(start);
        setEnd(end);
        setBitrate(bitRate);
        setDuration(duration);
    }

    public BitrateRange copy() {
        return new BitrateRange(start, end, bitrate, duration);
    }

    public int getBitrate() {
        return bitrate;
    }

    public float getDuration() {
        return duration;
    }

    public long getEnd() {
        return end;
    }

    public long getStart() {
        return start;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    /**
     * A negative value is stored as 0, e.g. start 5000 and end 4000 give -1000, which becomes 0,
     * so the duration never goes below zero.
     */
    public void setDuration(float duration) {
        this.duration = duration;
        if(this.duration < 0)
            this.duration = 0;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public void setStart(long start) {
        this.start = start;
    }

    @Override
    public String toString() {
        return BitrateRange.class.getSimpleName() + ": " + "duration: " + getDuration() + "ms, bitrate: " + getBitrate() + "kpbs";
    }

    @Override
    public int compareTo(@NonNull BitrateRange other) {
        // Orders by ascending bitrate; equal bitrates compare as 0, so ranges with the same
        // bitrate but different times count as equal when sorting.
        return this.getBitrate() - other.getBitrate();
    }
}
