/*
 * Holds one ad's figures as plain fields with getters and setters, and is Serializable. merge
 * folds a list of these records into one summary record.
 */
package tv.zenmetor.analytics.ad.metrics;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Metrics of one ad played in a session: progress in percent, durations in milliseconds, bitrate
 * in kbps.
 */
public class AdMetrics implements Serializable {

    private boolean adSkippable;
    private boolean adSkipped;
    private int adProgress;
    private long adDuration;
    private int stallsNumber;
    private long stallsDuration;
    private int layerSwitchesNumber;
    private int averageBitrate;
    private String sessionToken;
    private String creativeId;
    private String adId;

    public AdMetrics(String sessionToken, String creativeId, String adId) {
        this.sessionToken = sessionToken;
        this.creativeId = creativeId;
        this.adId = adId;
    }

    /**
     * Combines a session's ads into one: skippable or skipped if any ad was, the mean progress,
     * and the summed durations, stalls and switches, with the bitrate averaged over the ads'
     * durations. Null or empty gives an empty record.
     */
    public static AdMetrics merge(ArrayList<AdMetrics> adMetrics) {
        // The merged record has null session token, creative id and ad id.
        AdMetrics merged = new AdMetrics(null, null, null);
        if (adMetrics == null || adMetrics.isEmpty()) {
            return merged;
        }
        long progressSum = 0;
        double bitrateTimeSum = 0;
        for (AdMetrics ad : adMetrics) {
            // OR-ing means one skippable or skipped ad marks the whole merge as skippable or
            // skipped.
            merged.adSkippable |= ad.adSkippable;
            merged.adSkipped |= ad.adSkipped;
            progressSum += ad.adProgress;
            merged.adDuration += ad.adDuration;
            merged.stallsNumber += ad.stallsNumber;
            merged.stallsDuration += ad.stallsDuration;
            merged.layerSwitchesNumber += ad.layerSwitchesNumber;
            // Weighted by duration. Example: 10,000 ms at 2000 kbps and 30,000 ms at 4000 kbps
            // give (20,000,000 + 120,000,000) / 40,000 = 3500.
            bitrateTimeSum += (double) ad.averageBitrate * ad.adDuration;
        }
        // Integer division truncates: progress values 100 and 51 give 75.
        merged.adProgress = (int) (progressSum / adMetrics.size());
        // If every ad has zero duration, the average bitrate stays 0 instead of dividing by zero.
        if (merged.adDuration > 0) {
            merged.averageBitrate = (int) (bitrateTimeSum / merged.adDuration);
        }
        return merged;
    }

    public boolean isAdSkippable() {
        return adSkippable;
    }

    public boolean isAdSkipped() {
        return adSkipped;
    }

    public int getAdProgress() {
        return adProgress;
    }

    public long getAdDuration() {
        return adDuration;
    }

    public int getStallsNumber() {
        return stallsNumber;
    }

    public long getStallsDuration() {
        return stallsDuration;
    }

    public int getLayerSwitchesNumber() {
        return layerSwitchesNumber;
    }

    public int getAverageBitrate() {
        return averageBitrate;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public String getAdId() {
        return adId;
    }

    public void setAdSkippable(boolean adSkippable) {
        this.adSkippable = adSkippable;
    }

    public void setAdSkipped(boolean adSkipped) {
        this.adSkipped = adSkipped;
    }

    public void setAdProgress(int adProgress) {
        this.adProgress = adProgress;
    }

    public void setAdDuration(long adDuration) {
        this.adDuration = adDuration;
    }

    public void setStallsNumber(int stallsNumber) {
        this.stallsNumber = stallsNumber;
    }

    public void setStallsDuration(long stallsDuration) {
        this.stallsDuration = stallsDuration;
    }

    public void setLayerSwitchesNumber(int layerSwitchesNumber) {
        this.layerSwitchesNumber = layerSwitchesNumber;
    }

    public void setAverageBitrate(int averageBitrate) {
        this.averageBitrate = averageBitrate;
    }
}
