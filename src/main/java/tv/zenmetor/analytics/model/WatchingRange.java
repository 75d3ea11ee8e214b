/*
 * Stores the start and end of a watched span, with its duration cached as end minus start. Spans
 * are ordered by start, then by end, so a list can be sorted before ModelUtils merges it.
 */
package tv.zenmetor.analytics.model;

/**
 * model class used to store starting and ending dates for real content watching
 *
 */

public class WatchingRange implements Comparable<WatchingRange> {
    private long start;
    private long end;
    /**
     * Computed only in the constructor, so setStart or setEnd leave it unchanged; call setDuration
     * after changing either.
     */
    private long duration;

    public WatchingRange(long start, long end) {
        setStart(start);
        setEnd(end);
        setDuration(end - start);
    }

    public long getDuration() {
        return duration;
    }

    public long getEnd() {
        return end;
    }

    public long getStart() {
        return start;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public void setStart(long start) {
        this.start = start;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("WatchingRange{");
        sb.append("mStart=").append(start);
        sb.append(", mEnd=").append(end);
        sb.append(", mDuration=").append(duration);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public int compareTo(WatchingRange o) {
        // For example, (5,10) against (5,12) gives -1 because the starts tie and 10 < 12. Equal
        // starts and ends give 0 whatever the stored durations.
        if (this.start < o.start || (this.start == o.start && this.end < o.end)) {
            return -1;
        } else if (this.start > o.start || (this.start == o.start && this.end > o.end)) {
            return 1;
        } else {
            return 0;
        }
    }
}
