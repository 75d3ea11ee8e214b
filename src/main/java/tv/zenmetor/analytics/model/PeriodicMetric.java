package tv.zenmetor.analytics.model;

/**
 * capture all metrics for a specific period of time
 */
public class PeriodicMetric {

    /**
     * A value of -1 in any int field means the metric is not available; toString prints it as N/A.
     */
    private String sessionId;
    private int numberOfStalls;
    private int stallDuration;
    private int numberOfRebuffering;
    private int rebufferingDuration;
    private int instantBitrate;
    private int numberOfSwitch;
    private int durationPlayed;

    /**
     * All values go through the setters, so any rule added to a setter also applies at
     * construction.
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
        // The string is built by repeated concatenation. Units are ms for durations, kbps for
        // bitrate and seconds for duration played.
        String stringBuilder = "periodic metrics : \n";
        if (numberOfStalls == -1) {
            stringBuilder += "number of stalls : N/A \n";
        } else {
            stringBuilder += "number of stalls : " + numberOfStalls + " \n";
        }
        if (stallDuration == -1) {
            stringBuilder += "stall duration : N/A \n";
        } else {
            stringBuilder += "stall duration : " + stallDuration + " ms \n";
        }
        if (numberOfRebuffering == -1) {
            stringBuilder += "number of rebufferings : N/A \n";
        } else {
            stringBuilder += "number of rebufferings : " + numberOfRebuffering + " \n";
        }
        if (rebufferingDuration == -1) {
            stringBuilder += "rebuffering duration : N/A \n";
        } else {
            stringBuilder += "rebuffering duration : " + rebufferingDuration + " ms \n";
        }
        if (instantBitrate == -1) {
            stringBuilder += "instant bitrate : N/A \n";
        } else {
            stringBuilder += "instant bitrate : " + instantBitrate + " kbps \n";
        }
        if (numberOfSwitch == -1) {
            stringBuilder += "number of switch : N/A \n";
        } else {
            stringBuilder += "number of switch : " + numberOfSwitch + "\n";
        }
        if (durationPlayed == -1) {
            // Unlike the other lines, the N/A text here has no trailing newline.
            stringBuilder += "duration played : N/A";
        } else {
            stringBuilder += "duration played : " + durationPlayed + " secs \n";
        }
        return stringBuilder;
    }
}
