/*
 * Serializable record of one playback session's results: player, OS and device identity, session
 * id, startup and redirection times, watch completion, stall and rebuffering counts and durations,
 * bitrate figures and the per-bitrate adaptive path, plus a uuid, custom parameters, a timeline
 * and ad metrics that are set through setters. The full constructor fills the playback fields,
 * while the three-argument one records only the id, startup time and whether the session started.
 * getTeardownMetricsString flattens the values into one '+'-delimited line, merging any ad metrics
 * into a trailing block, and toString builds a readable report where -1 or null shows as N/A.
 */
package tv.zenmetor.analytics.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tv.zenmetor.analytics.SmartLib;
import tv.zenmetor.analytics.ad.metrics.AdMetrics;
import tv.zenmetor.analytics.request.RequestUtils;
import tv.zenmetor.analytics.tracker.SessionTrackerTimeline;

public class Metric implements Serializable {

    /**
     * Device categories with fixed numeric codes: smartphone 0, tablet 1, tv 2.
     */
    public enum DeviceType {
        smartphone(0),
        tablet(1),
        tv(2);

        private int value;

        DeviceType(int value) {
            this.value = value;
        }

        /**
         * Returns the code as decimal text, e.g. tablet gives "1".
         */
        public String getStringValue() {
            return "" + value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Session end codes: 200 for a normal end, and 3001 to 3005 for the listed error kinds.
     */
    public enum BPStatusCode {
        BPSessionEndsNormally(200),
        BPFormatNotSupportedError(3001),
        BPDecodingError(3002),
        BPNetworkingError(3003),
        BPAccessRightError(3004),
        BPUnspecifiedError(3005);

        private int value;

        BPStatusCode(int value) {
            this.value = value;
        }

        /**
         * Decimal text of the code, e.g. BPNetworkingError gives "3003".
         */
        public String getStringValue() {
            return "" + value;
        }

        public int getValue() {
            return value;
        }
    }

    private String playerName;
    private String playerVersion;
    private String osName;
    private String osVersion;
    private String deviceType;

    private String sessionID;

    /**
     * When either of these is -1, toString prints it as N/A; any other value, including 0, prints
     * in milliseconds.
     */
    private int redirectionTime;
    private int startUpTime;
    /**
     * toString divides this by 10 before printing it as a percentage, so a stored 755 shows as
     * 75.5%.
     */
    private int durationWatchedInPercent;
    /**
     * toString prints this and sessionDuration in seconds.
     */
    private int durationPlayed;
    private long sessionDuration;
    private String playbackType;

    /**
     * toString prints this by its enum name, not its numeric code.
     */
    private BPStatusCode statusCode;

    /**
     * toString prints the stall and rebuffering durations in milliseconds, and -1 in any of these
     * counters prints as N/A.
     */
    private int maxStallDuration;
    private int stallDuration;
    private int numberOfStalls;

    private int maxRebufferingTime;
    private int totalRebufferingTime;
    private int numberOfRebuffering;

    private String contentURL;
    private String redirectedURL;

    /**
     * toString prints the bitrates in kbps.
     */
    private int maxBitrate;
    private int minBitrate;
    private int averageBitrate;
    private int numberOfSwitch;
    /**
     * Playback segments, one per bitrate. The setter stores the caller's list itself, so later
     * changes the caller makes to it show up here.
     */
    private List<BitrateRange> adaptivePath;

    private long numberOfFramesDropped;

    private String uuid;
    /**
     * Must be non-null before getTeardownMetricsString runs, because that method reads the
     * "pre_startup_time" entry from it; toString skips it when null.
     */
    private HashMap<String, String> customParameters;
    private boolean sessionStarted;
    private SessionTrackerTimeline timeline;
    /**
     * Appended as a plain number in the teardown string and printed without an N/A case.
     */
    private int nanoCDNStatus;


    /**
     * List of metrics for each ad that was played, if any
     */
    private ArrayList<AdMetrics> adMetrics;

    /**
     * Fills every playback field from its arguments; uuid, customParameters, timeline and
     * adMetrics stay null, and sessionStarted stays false, until their setters are called.
     */
    public Metric(String sessionID, BPStatusCode statusCode, int redirectionTime, int startUpTime, String playbackType,
                  int durationWatchedInPercent, int durationPlayed, long sessionDuration, int numberOfStalls,
                  int maxStallDuration, int stallDuration, int numberOfRebuffering, int maxRebufferingTime, int totalRebufferingTime,
                  String contentURL, String redirectedURL, int maxBitrate, int minBitrate, int averageBitrate,
                  int numberOfSwitch, List<BitrateRange> adaptivePath, long numberOfFramesDropped, String playerName,
                  String playerVersion, String osName, String osVersion, String deviceType, int nanoCDNStatus) {

        setSessionID(sessionID);
        setStatusCode(statusCode);
        setRedirectionTime(redirectionTime);
        setStartUpTime(startUpTime);
        setPlaybackType(playbackType);
        setDurationWatchedInPercent(durationWatchedInPercent);
        setDurationPlayed(durationPlayed);
        setSessionDuration(sessionDuration);
        setNumberOfStalls(numberOfStalls);
        setMaxStallDuration(maxStallDuration);
        setStallDuration(stallDuration);
        setNumberOfRebuffering(numberOfRebuffering);
        setMaxRebufferingTime(maxRebufferingTime);
        setTotalRebufferingTime(totalRebufferingTime);
        setContentURL(contentURL);
        setRedirectedURL(redirectedURL);
        setMaxBitrate(maxBitrate);
        setMinBitrate(minBitrate);
        setAverageBitrate(averageBitrate);
        setNumberOfSwitch(numberOfSwitch);
        setAdaptivePath(adaptivePath);
        setNumberOfFramesDropped(numberOfFramesDropped);
        setPlayerName(playerName);
        setPlayerVersion(playerVersion);
        setOsName(osName);
        setOsVersion(osVersion);
        setDeviceType(deviceType);
        setNanoCDNStatus(nanoCDNStatus);
    }

    /**
     * Records only the id, startup time and started flag. Every other numeric field stays 0 and
     * every object field stays null, so toString prints 0 for the counters rather than N/A.
     * getAdaptivePathSimpleString needs setAdaptivePath first, because it walks the list directly.
     */
    public Metric(String sessionID, int startUpTime, boolean isSessionStarted) {

        setSessionID(sessionID);
        setStartUpTime(startUpTime);
        setSessionStarted(isSessionStarted);
    }

    public ArrayList<AdMetrics> getAdMetrics() {
        return adMetrics;
    }

    public List<BitrateRange> getAdaptivePath() {
        return adaptivePath;
    }

    /**
     * Joins each range as bitrate:duration, separated by commas, e.g. 1500 kbps for 4000 and 3000
     * kbps for 12000 give "1500:4000.0,3000:12000.0". The float duration keeps its ".0", and an
     * empty list gives an empty string.
     */
    public String getAdaptivePathSimpleString() {
        String str = "";
        for (BitrateRange bitrateRange : adaptivePath) {
            // A comma goes before every entry except the first, so there is no leading or trailing
            // separator.
            if (!str.isEmpty()) {
                str += ",";
            }
            str += Integer.toString(bitrateRange.getBitrate()) + ":" + bitrateRange.getDuration();
        }
        return str;
    }

    public int getAverageBitrate() {
        return averageBitrate;
    }

    public String getContentURL() {
        return contentURL;
    }

    public HashMap<String, String> getCustomParameters() {
        return customParameters;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public int getDurationPlayed() {
        return durationPlayed;
    }

    public int getDurationWatchedInPercent() {
        return durationWatchedInPercent;
    }

    public int getMaxBitrate() {
        return maxBitrate;
    }

    public int getMaxRebufferingTime() {
        return maxRebufferingTime;
    }

    public int getMaxStallDuration() {
        return maxStallDuration;
    }

    public int getMinBitrate() {
        return minBitrate;
    }

    public int getNanoCDNStatus() {
        return nanoCDNStatus;
    }

    public long getNumberOfFramesDropped() {
        return numberOfFramesDropped;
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

    public String getOsName() {
        return osName;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getPlaybackType() {
        return playbackType;
    }

    public String getPlayerName() {
        return playerName;
    }

    public String getPlayerVersion() {
        return playerVersion;
    }

    public String getRedirectedURL() {
        return redirectedURL;
    }

    public int getRedirectionTime() {
        return redirectionTime;
    }

    public long getSessionDuration() {
        return sessionDuration;
    }

    public String getSessionID() {
        return sessionID;
    }

    public int getStallDuration() {
        return stallDuration;
    }

    public int getStartUpTime() {
        return startUpTime;
    }

    public BPStatusCode getStatusCode() {
        return statusCode;
    }

    /**
     * The field order is fixed and positional, so adding, removing or moving a value shifts the
     * position of every later field in the string.
     */
    public String getTeardownMetricsString() {
        StringBuilder s = new StringBuilder();

        // Throws a NullPointerException if customParameters was never set; a missing key only
        // yields null.
        String preStartupTime = customParameters.get("pre_startup_time");

        // Player, OS, device, uuid, pre-startup and library-version text go through urlEncode,
        // while numbers and playbackType are appended as they are. A null uuid or pre_startup_time
        // becomes an empty field, and the prefix ends with '+' so the ad block follows as further
        // fields.
        s.append(redirectionTime).append("+")
                .append(RequestUtils.getInstance().urlEncode(playerName)).append("+")
                .append(RequestUtils.getInstance().urlEncode(playerVersion)).append("+")
                .append(RequestUtils.getInstance().urlEncode(osName)).append("+")
                .append(RequestUtils.getInstance().urlEncode(osVersion)).append("+")
                .append(RequestUtils.getInstance().urlEncode(deviceType)).append("+")
                .append(startUpTime).append("+")
                .append(durationWatchedInPercent).append("+")
                .append(durationPlayed).append("+")
                .append(playbackType).append("+")
                .append(numberOfStalls).append("+")
                .append(maxStallDuration).append("+")
                .append(stallDuration).append("+")
                .append(numberOfRebuffering).append("+")
                .append(maxRebufferingTime).append("+")
                .append(totalRebufferingTime).append("+")
                .append(maxBitrate).append("+")
                .append(minBitrate).append("+")
                .append(averageBitrate).append("+")
                .append(numberOfSwitch).append("+")
                .append(sessionDuration).append("+")
                .append(getAdaptivePathSimpleString()).append("+")
                .append((uuid != null) ? RequestUtils.getInstance().urlEncode(uuid) : "").append("+")
                .append(getNanoCDNStatus()).append("+")
                .append((preStartupTime != null) ? RequestUtils.getInstance().urlEncode(preStartupTime) : "")
                .append("+")
                .append(RequestUtils.getInstance().urlEncode(SmartLib.getInstance().getVersion()))
                .append("+");

        // AdMetrics.merge first combines every entry into one summary, so the string carries a
        // single ad block however many ads played; a null or empty list takes the else branch.
        if (adMetrics != null && adMetrics.size() > 0) {
            // All ad metrics are merged into one and concatenated, delimited by '+':
            // skippable, skipped, completion, duration, stalls, stalls duration, qualitySwitch, averageBitrate
            AdMetrics admetric = AdMetrics.merge(adMetrics);
            // Progress is integer-divided by 25, e.g. 80 gives 3, and both duration values are
            // integer-divided by 1000, e.g. 15500 gives 15.
            s.append(admetric.isAdSkippable() ? 1 : 0).append("+")
                    .append(admetric.isAdSkipped() ? 1 : 0).append("+")
                    .append(admetric.getAdProgress() / 25).append("+")
                    .append(admetric.getAdDuration() / 1000L).append("+")
                    .append(admetric.getStallsNumber()).append("+")
                    .append((admetric.getStallsDuration() / 1000L)).append("+")
                    .append(admetric.getLayerSwitchesNumber()).append("+")
                    .append(admetric.getAverageBitrate());
        } else {
            // These seven separators, after the prefix's trailing '+', leave eight empty fields,
            // the same count as the eight ad values above, so the line has the same shape either
            // way.
            s.append("+"). // Skippable
                    append("+"). // Skipped
                    append("+"). // Progress
                    append("+"). // Duration
                    append("+"). // Stalls
                    append("+"). // Stalls duration
                    append("+"); // Quality switch
        }

        return s.toString();
    }

    public SessionTrackerTimeline getTimeline() {
        return timeline;
    }

    public int getTotalRebufferingTime() {
        return totalRebufferingTime;
    }

    public String getUUID() {
        return uuid;
    }

    public boolean isSessionStarted() {
        return sessionStarted;
    }

    /**
     * Stores the list as given; getTeardownMetricsString reads it on each call, so entries added
     * before that call are included.
     */
    public void setAdMetrics(ArrayList<AdMetrics> adMetrics) {
        this.adMetrics = adMetrics;
    }

    public void setAdaptivePath(List<BitrateRange> adaptivePath) {
        this.adaptivePath = adaptivePath;
    }

    public void setAverageBitrate(int averageBitrate) {
        this.averageBitrate = averageBitrate;
    }

    public void setContentURL(String contentURL) {
        this.contentURL = contentURL;
    }

    public void setCustomParameters(HashMap<String, String> customParameters) {
        this.customParameters = customParameters;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setDurationPlayed(int durationPlayed) {
        this.durationPlayed = durationPlayed;
    }

    public void setDurationWatchedInPercent(int durationWatchedInPercent) {
        this.durationWatchedInPercent = durationWatchedInPercent;
    }

    public void setMaxBitrate(int maxBitrate) {
        this.maxBitrate = maxBitrate;
    }

    public void setMaxRebufferingTime(int maxRebufferingTime) {
        this.maxRebufferingTime = maxRebufferingTime;
    }

    public void setMaxStallDuration(int maxStallDuration) {
        this.maxStallDuration = maxStallDuration;
    }

    public void setMinBitrate(int minBitrate) {
        this.minBitrate = minBitrate;
    }

    public void setNanoCDNStatus(int nanoCDNStatus) {
        this.nanoCDNStatus = nanoCDNStatus;
    }

    public void setNumberOfFramesDropped(long numberOfFramesDropped) {
        this.numberOfFramesDropped = numberOfFramesDropped;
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

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setPlaybackType(String playbackType) {
        this.playbackType = playbackType;
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    public void setPlayerVersion(String playerVersion) {
        this.playerVersion = playerVersion;
    }

    public void setRedirectedURL(String redirectedURL) {
        this.redirectedURL = redirectedURL;
    }

    public void setRedirectionTime(int redirectionTime) {
        this.redirectionTime = redirectionTime;
    }

    public void setSessionDuration(long sessionDuration) {
        this.sessionDuration = sessionDuration;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public void setSessionStarted(boolean sessionStarted) {
        this.sessionStarted = sessionStarted;
    }

    public void setStallDuration(int stallDuration) {
        this.stallDuration = stallDuration;
    }

    public void setStartUpTime(int startUpTime) {
        this.startUpTime = startUpTime;
    }

    public void setStatusCode(BPStatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public void setTimeline(SessionTrackerTimeline timeline) {
        this.timeline = timeline;
    }

    public void setTotalRebufferingTime(int totalRebufferingTime) {
        this.totalRebufferingTime = totalRebufferingTime;
    }

    /**
     * A null uuid leaves an empty field in the teardown string and prints as "null" in toString.
     */
    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Int fields equal to -1 and null strings or path print as N/A. playerName, osName, osVersion
     * and uuid are concatenated as they are and show "null" when unset, and statusCode prints its
     * enum name or "null".
     */
    @Override
    public String toString(){
        String s;

        if(sessionID == null){
            s = "Session metrics: \n" + "session id: N/A \n";
        }
        else{
            s = "Session metrics: \n" + "session id: " + sessionID + "\n";
        }

        s += "player name: " + playerName + "\n";
        if(playerVersion == null){
            s += " player version : N/A \n";
        }
        else {
            s += "player version: " + playerVersion + "\n";
        }
        if(deviceType == null){
            s += "device type: N/A \n";
        }
        else {
            s += "device type: " + deviceType + "\n";
        }
        s += "os name: " + osName + "\n";
        s += "os version: " + osVersion + "\n";
        s += "uuid: " + uuid + "\n";
        // For each int field checked from here on, -1 alone marks the value as unknown; 0 prints
        // as a real value.
        if(redirectionTime == -1){
            s += "redirection time: N/A \n";
        }
        else {
            s += "redirection time: " + redirectionTime + "ms \n";
        }
        s += "status code: " + statusCode + "\n";
        if(startUpTime == -1){
            s += "startup time: N/A \n";
        }
        else {
            s += "startup time: " + startUpTime + "ms \n";
        }
        if(durationWatchedInPercent == -1){
            s += "completion: N/A \n";
        }
        else {
            // Cast to float before dividing so the tenths survive, e.g. 755 prints 75.5% rather
            // than 75%.
            s += "completion: " + ((float)durationWatchedInPercent / 10F) + "% \n";
        }
        if(durationPlayed == -1){
            s += "duration played: N/A \n";
        }
        else {
            s += "duration played: " + durationPlayed + "secs \n";
        }
        if(sessionDuration == -1){
            s += "session duration: N/A \n";
        }
        else {
            s += "session duration: " + sessionDuration + "secs \n";
        }
        if(playbackType == null){
            s += "playback type: N/A \n";
        }
        else {
            s += "playback type: " + playbackType + "\n";
        }
        if(numberOfStalls == -1){
            s += "number of stalls: N/A \n";
        }
        else {
            s += "number of stalls: " + numberOfStalls + "\n";
        }
        if(maxStallDuration == -1){
            s += "max stall duration: N/A \n";
        }
        else {
            s += "max stall duration: " + maxStallDuration + "ms \n";
        }
        if(stallDuration == -1){
            s += "stall duration: N/A \n";
        }
        else {
            s += "stall duration: " + stallDuration + "ms \n";
        }
        if(numberOfRebuffering == -1){
            s += "number of rebuffering: N/A \n";
        }
        else {
            s += "number of rebuffering: " + numberOfRebuffering + "\n";
        }
        if(maxRebufferingTime == -1){
            s += "max rebuffering time (trick): N/A \n";
        }
        else{
            s += "max rebuffering time: " + maxRebufferingTime + "ms \n";
        }
        if(totalRebufferingTime == -1){
            s += "total rebuffering time (trick): N/A \n";
        }
        else{
            s += "total rebuffering time: " + totalRebufferingTime + "ms \n";
        }
        if(contentURL == null){
            s += "content URL: N/A \n";
        }
        else {
            s += "content URL: " + contentURL + "\n";
        }
        if(redirectedURL == null){
            s += "redirect URL: N/A \n";
        }
        else {
            s += "redirect URL: " + redirectedURL + "\n";
        }
        if(maxBitrate == -1){
            s += "max bitrate: N/A \n";
        }
        else {
            s += "max bitrate: " + maxBitrate + "kbps \n";
        }
        if(minBitrate == -1){
            s += "min bitrate: N/A \n";
        }
        else {
            s += "min bitrate: " + minBitrate + "kbps \n";
        }
        if(averageBitrate == -1){
            s += "average bitrate: N/A \n";
        }
        else {
            s += "average bitrate: " + averageBitrate + "kbps \n";
        }
        if(numberOfSwitch == -1){
            s += "number of layers switch: N/A \n";
        }
        else {
            s += "number of layers switch: " + numberOfSwitch + " \n";
        }
        // A null path prints N/A with no layer lines, while an empty list prints the heading
        // alone.
        if(adaptivePath == null){
            s += "time per layer: N/A";
        }
        else {
            s += "time per layer: ";
            for (int i = 0; i < adaptivePath.size(); i++) {
                // Each duration is divided by 1000 for display and listed in list order, e.g.
                // 4000.0 prints as 4.0 secs.
                s += "\n layer " + adaptivePath.get(i).getBitrate() + "kbps: " + adaptivePath.get(i).getDuration() / 1000F + "secs";
            }
        }
        s += "\n";

        // nanoCDNStatus and sessionStarted have no N/A case and always print their value.
        s += "nanocdn status: " + nanoCDNStatus + "\n";

        // Printed with the map's own toString, and only when the map has been set.
        if (customParameters != null){
            s += "custom parameters: " + customParameters.toString() + "\n";
        }

        s += "is session started: " + sessionStarted + "\n";

        return s;
    }
}
