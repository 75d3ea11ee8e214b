/*
 * Snapshot of one reporting period of a session: stall and rebuffering counts with their
 * durations, the current bitrate, the number of bitrate switches and the duration played. toString
 * prints the labels in milliseconds, kbps and seconds, and shows -1 in any numeric field as N/A.
 * The session id is stored and readable but is left out of toString.
 */
package tv.zenmetor.analytics.model;

public class MetricTimeFrame {

    /**
     * Kept only for callers through getSessionId; toString never prints it.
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
     * Assigns each argument through its setter with no checks, so any int, including -1 for an
     * unknown value, is accepted as given.
     */
    public MetricTimeFrame(String sessionId, int numberOfStalls, int stallDuration,
                           int numberOfRebuffering, int rebufferingDuration, int instantBitrate,
                           int numberOfSwitch, int durationPlayed){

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
    public String toString(){
        // The header line is joined with the first field, so both branches start the text the same
        // way.
        String s;

        // -1 is the only value treated as unknown; 0 prints as a real count.
        if(numberOfStalls == -1){
            s = "periodic metrics : \n" + "number of stalls : N/A \n";
        }
        else{
            s = "periodic metrics : \n" + "number of stalls : " + numberOfStalls + " \n";
        }
        if(stallDuration == -1){
            s += "stall duration : N/A \n";
        }
        else {
            s += "stall duration : " + stallDuration + " ms \n";
        }
        if(numberOfRebuffering == -1){
            s += "number of rebufferings : N/A \n";
        }
        else {
            s += "number of rebufferings : " + numberOfRebuffering + " \n";
        }
        if(rebufferingDuration == -1){
            s += "rebuffering duration : N/A \n";
        }
        else {
            s += "rebuffering duration : " + rebufferingDuration + " ms \n";
        }
        // Printed in kbps when known.
        if(instantBitrate == -1){
            s += "instant bitrate : N/A \n";
        }
        else {
            s += "instant bitrate : " + instantBitrate + " kbps \n";
        }
        if(numberOfSwitch == -1){
            s += "number of switch : N/A \n";
        }
        else {
            s += "number of switch : " + numberOfSwitch + "\n";
        }
        // The N/A form of this last line has no trailing newline, while the value form ends with
        // one, so the text ends differently depending on this field.
        if(durationPlayed == -1){
            s += "duration played : N/A";
        }
        else {
            s += "duration played : " + durationPlayed + " secs \n";
        }

        return s;
    }

}
