/*
 * Holds one session's playback counters for a period (stalls, rebufferings, bitrate, switches and
 * time played) as plain mutable values set through the constructor or the setters. It also renders
 * them as multi-line text in which -1 in any numeric field prints as N/A.
 */
package tv.zenmetor.analytics.model;

/**
 * capture all metrics for a specific period of time
 */
public class PeriodicMetric {

    /**
     * Only stored and returned; toString does not include it.
     */
    private String sessionId;
    private int numberOfStalls;
    /**
     * Printed by toString in milliseconds, or as N/A when it is -1.
     */
    private int stallDuration;
    private int numberOfRebuffering;
    /**
     * Printed in milliseconds like stallDuration, or as N/A when it is -1.
     */
    private int rebufferingDuration;
    /**
     * Printed in kbps, or as N/A when it is -1.
     */
    private int instantBitrate;
    private int numberOfSwitch;
    /**
     * Printed in seconds, unlike the two durations above, which print in milliseconds.
     */
    private int durationPlayed;

    /**
     * Every argument goes through its setter, so any check later added to a setter also applies at
     * construction. Pass -1 for a value that is not known so that toString shows N/A.
     */
    public PeriodicMetric(String sessionId, int numberOfStalls, int stallDuration, int numberOfRebuffering, int rebufferingDuration, int instantBitrate, int numberOfSwitch, int durationPlayed) {
        setSessionId(sessionId);
        setNumberOfStalls(numberOfStalls);
        setStallDuration(stallDuration);
        setNumberOfRebuffering(numberOfRebuffering);
        setRebufferingDuration(rebufferingDuration);
        setInstantBitrate(instantBitrate);
        setNumberOfSwitch(numberOfSwitch);
        setDurationPlayed(durationPlayed);
    }

    public int getDurationPlayed() {
        return durationPlayed;
    }

    public int getInstantBitrate() {
        return instantBitrate;
    }

    public int getNumberOfRebuffering() {
        return numberOfRebuffering;
    }

    public int getNumberOfStalls() {
        return numberOfStalls;
    }

    public int getNumberOfSwitch() {
        return numberOfSwitch;
    }

    public int getRebufferingDuration() {
        return rebufferingDuration;
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getStallDuration() {
        return stallDuration;
    }

    public void setDurationPlayed(int durationPlayed) {
        this.durationPlayed = durationPlayed;
    }

    public void setInstantBitrate(int instantBitrate) {
        this.instantBitrate = instantBitrate;
    }

    public void setNumberOfRebuffering(int numberOfRebuffering) {
        this.numberOfRebuffering = numberOfRebuffering;
    }

    public void setNumberOfStalls(int numberOfStalls) {
        this.numberOfStalls = numberOfStalls;
    }

    public void setNumberOfSwitch(int numberOfSwitch) {
        this.numberOfSwitch = numberOfSwitch;
    }

    public void setRebufferingDuration(int rebufferingDuration) {
        this.rebufferingDuration = rebufferingDuration;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setStallDuration(int stallDuration) {
        this.stallDuration = stallDuration;
    }


    @Override
    public String toString() {
        // Builds the text by concatenation with one line per metric in a fixed order, testing each
        // field against -1 on its own. For example, numberOfStalls 3 with stallDuration -1 gives
        // "number of stalls : 3" followed by "stall duration : N/A".
        String text = "periodic metrics : \n";
        if (numberOfStalls == -1) {
            text += "number of stalls : N/A \n";
        } else {
            text += "number of stalls : " + numberOfStalls + " \n";
        }
        if (stallDuration == -1) {
            text += "stall duration : N/A \n";
        } else {
            text += "stall duration : " + stallDuration + " ms \n";
        }
        if (numberOfRebuffering == -1) {
            text += "number of rebufferings : N/A \n";
        } else {
            text += "number of rebufferings : " + numberOfRebuffering + " \n";
        }
        if (rebufferingDuration == -1) {
            text += "rebuffering duration : N/A \n";
        } else {
            text += "rebuffering duration : " + rebufferingDuration + " ms \n";
        }
        if (instantBitrate == -1) {
            text += "instant bitrate : N/A \n";
        } else {
            text += "instant bitrate : " + instantBitrate + " kbps \n";
        }
        if (numberOfSwitch == -1) {
            text += "number of switch : N/A \n";
        } else {
            text += "number of switch : " + numberOfSwitch + "\n";
        }
        if (durationPlayed == -1) {
            text += "duration played : N/A";
        } else {
            text += "duration played : " + durationPlayed + " secs \n";
        }
        return text;
    }
}
