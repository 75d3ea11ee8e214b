/*
 * Small value holder for session start data: a session id, a startup time and whether the session
 * started. The no-argument constructor fills placeholders ("N/A", -1, false), and toString prints
 * N/A for a null id or a startup time of -1.
 */
package tv.zenmetor.analytics.model;

public class CreationMetric {

    private String sessionID;
    private int startUpTime;
    private boolean sessionStarted;

    public CreationMetric(String sessionID, int startUpTime, boolean isSessionStarted) {
        setSessionID(sessionID);
        setStartUpTime(startUpTime);
        setSessionStarted(isSessionStarted);
    }

    public CreationMetric() {
        setSessionID("N/A");
        setStartUpTime(-1);
        setSessionStarted(false);
    }

    public String getSessionID() {
        return sessionID;
    }

    public int getStartUpTime() {
        return startUpTime;
    }

    public boolean isSessionStarted() {
        return sessionStarted;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public void setSessionStarted(boolean sessionStarted) {
        this.sessionStarted = sessionStarted;
    }

    public void setStartUpTime(int startUpTime) {
        this.startUpTime = startUpTime;
    }

    @Override
    public String toString(){
        String s;

        // A null id prints as N/A; the "N/A" placeholder from the no-argument constructor takes
        // the else branch and prints the same text.
        if(sessionID == null){
            s = "Session metrics: \n" + "session id: N/A \n";
        }
        else{
            s = "Session metrics: \n" + " session id: " + sessionID + "\n";
        }
        // -1 is the value the no-argument constructor uses for an unknown startup time, so it
        // prints as N/A instead of a number.
        if(startUpTime == -1){
            s += " startup time: N/A \n";
        }
        else {
            s += " startup time: " + startUpTime + " ms \n";
        }
        return s;
    }
}
