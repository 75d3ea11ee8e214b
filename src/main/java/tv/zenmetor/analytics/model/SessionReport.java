/*
 * Bundles the player metrics, a list of ad metrics and a session timeline into one report through
 * setters, and any of the three may stay null. toString summarises which parts are present rather
 * than their contents.
 */
package tv.zenmetor.analytics.model;

import java.util.ArrayList;

import tv.zenmetor.analytics.ad.metrics.AdMetrics;
import tv.zenmetor.analytics.tracker.SessionTrackerTimeline;

public class SessionReport {

    private Metric playerMetrics;
    private ArrayList<AdMetrics> adMetrics;
    private SessionTrackerTimeline timeline;

    public ArrayList<AdMetrics> getAdMetrics() {
        return adMetrics;
    }

    public Metric getPlayerMetrics() {
        return playerMetrics;
    }

    public SessionTrackerTimeline getTimeline() {
        return timeline;
    }

    public void setAdMetrics(ArrayList<AdMetrics> adMetrics) {
        this.adMetrics = adMetrics;
    }

    public void setPlayerMetrics(Metric metric) {
        this.playerMetrics = metric;
    }

    public void setTimeline(SessionTrackerTimeline timeline) {
        this.timeline = timeline;
    }

    @Override
    public String toString() {
        // playerMetrics and timeline print as true or false for presence, and adMetrics prints as
        // its size, or false when null. With two ads and nothing else set, the text reads
        // playerMetrics=false, adMetrics=2, timeline=false.
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("\nplayerMetrics=");
        stringBuilder.append(playerMetrics != null);

        stringBuilder.append("\nadMetrics=");
        if (this.adMetrics != null) {
            stringBuilder.append(adMetrics.size());
        } else {
            stringBuilder.append(false);
        }

        stringBuilder.append("\ntimeline=");
        stringBuilder.append(timeline != null);
        return stringBuilder.toString();
    }

    public void send() {
    }

}
