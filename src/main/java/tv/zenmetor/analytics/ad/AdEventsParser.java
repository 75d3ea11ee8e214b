/*
 * Routes ad-tracking URLs. A URL without the SmartLib prefix goes to an asynchronous request. A
 * prefixed URL is split into path segments and dispatched as an ad-break, ad-progress or skippable
 * event. execute first stores the timeline and both listeners in fields, so the private dispatch
 * methods use whatever the latest call passed, and it is synchronized, so one parse runs at a time
 * per instance. Progress events store a percentage in the InternalAdManager singleton, and the
 * ad-break end event reads it back to attach to the timeline.
 */
package tv.zenmetor.analytics.ad;

import tv.zenmetor.analytics.tracker.SessionTrackerEvent;
import tv.zenmetor.analytics.tracker.SessionTrackerTimeline;
import tv.zenmetor.logger.LoggerManager;

public class AdEventsParser {

    public static final String CURRENT_CLASS_NAME = "BpkAdEventParser";

    /**
     * Overwritten on every execute call; any of the three may be null, so each dispatch method
     * checks before use.
     */
    private InternalAdManager.InternalAdEventsListener internalAdEventsListener;
    private AdManager.AdEventsListener adEventsListener;
    private SessionTrackerTimeline timeline;

    /**
     * The match is exact and case-sensitive, so a different scheme, host or letter case takes the
     * asynchronous path instead.
     */
    private static boolean isSmartLibUrl(String url) {
        final String smartlibUrlHeader = "http://smartlib.zenmetor.tv/";
        return url.startsWith(smartlibUrlHeader);
    }

    /**
     * The task is started and not awaited, so execute returns before any response arrives and
     * never learns the request's outcome.
     */
    private void requestAdAsync(String adEventsUrl) {
        new AdRequestCallbackAsyncTask(adEventsUrl).start();
    }

    /**
     * Returns true when an event was dispatched or an asynchronous request was started, and false
     * when a SmartLib URL has an unknown shape or type.
     */
    public synchronized boolean execute(String adEventsUrl, SessionTrackerTimeline timeline, AdManager.AdEventsListener adEventsListener, InternalAdManager.InternalAdEventsListener internalAdEventsListener) {
        this.timeline = timeline;
        this.adEventsListener = adEventsListener;
        this.internalAdEventsListener = internalAdEventsListener;

        if (!isSmartLibUrl(adEventsUrl)) {
            // when the URL is not the SmartLib one, request it asynchronously
            requestAdAsync(adEventsUrl);
            return true;
        }
        else {
            // when the URL is a SmartLib one, parse it and dispatch the event
            final String eventUrl = adEventsUrl.substring(28);
            final String[] eventUrlSplit = eventUrl.split("/");

            // The length checks guard the indexed reads below. Extra trailing segments are
            // ignored, and a short URL such as adbreaks/begin ends at the parse-error log.
            if (eventUrlSplit[0].equals("adbreaks") && eventUrlSplit.length >= 3) {
                final String type = eventUrlSplit[1];
                final String id = eventUrlSplit[2];
                return dispatchAdBreakEvent(type, id);
            }
            else if (eventUrlSplit[0].equals("adtracker") && eventUrlSplit.length >= 5) {
                final String type = eventUrlSplit[1];
                String adBreakId = eventUrlSplit[2];
                String adId = eventUrlSplit[3];
                String trackingId = eventUrlSplit[4];
                return dispatchAdProgressEvent(type, adBreakId, adId, trackingId);
            }
            else if (eventUrlSplit[0].equals("adskip") && eventUrlSplit.length >= 5) {
                try {
                    final String type = eventUrlSplit[1];
                    final String offset = eventUrlSplit[2];
                    // start and end must parse as decimal longs; for adskip/skippable/x/10/40,
                    // offset is x, start is 10 and end is 40.
                    final long start = Long.parseLong(eventUrlSplit[3]);
                    final long end = Long.parseLong(eventUrlSplit[4]);

                    return dispatchAdSkippableEvent(type, offset, start, end);
                }
                catch (Exception ex) {
                    // malformed numbers fall through to the parse error below
                }
            }

            LoggerManager.getInstance().printDebugLogs(CURRENT_CLASS_NAME, "Cannot parse event type with URL " + adEventsUrl);
            return false;
        }
    }

    /**
     * Only begin and end are handled; any other type returns false straight through execute,
     * without its parse-error log.
     */
    private boolean dispatchAdBreakEvent(String type, String id) {
        if (type.equals("begin")) {
            LoggerManager.getInstance().printDebugLogs(CURRENT_CLASS_NAME, "Ad breaks begin");

            if (timeline != null)
                timeline.pushEvent(SessionTrackerEvent.Type.SessionTrackerAdBreaksStart);

            if (adEventsListener != null)
                adEventsListener.onAdBreaksBegin();

            if (internalAdEventsListener != null)
                internalAdEventsListener.onAdBreaksBegin(id);

            return true;
        }
        else if (type.equals("end")) {
            // The progress is the last value set by dispatchAdProgressEvent, for example 75 if the
            // ad stopped after progress_75.
            LoggerManager.getInstance().printDebugLogs(CURRENT_CLASS_NAME, "Ad breaks ended with progress " + InternalAdManager.getInstance().getProgress());

            // The byte cast keeps its value for the 0 to 100 range that dispatchAdProgressEvent
            // stores.
            if (timeline != null)
                timeline.pushEventProgress(SessionTrackerEvent.Type.SessionTrackerAdBreaksStop, (byte) InternalAdManager.getInstance().getProgress());

            if (adEventsListener != null)
                adEventsListener.onAdBreaksEnd();

            if (internalAdEventsListener != null)
                internalAdEventsListener.onAdBreaksEnd(id);

            return true;
        }
        return false;
    }

    /**
     * Each type maps to a fixed percentage, which is stored before the listener runs, so
     * getProgress stays current even with no internal listener. Only the internal listener is
     * notified here; the public adEventsListener gets no per-ad events.
     */
    private boolean dispatchAdProgressEvent(String type, String adBreakId, String adId, String trackingId) {
        switch (type){
        case "progress_begin":
            LoggerManager.getInstance().printDebugLogs(CURRENT_CLASS_NAME, "Ad start");
            InternalAdManager.getInstance().setProgress(0); //Use progress to use getProgress() internal API
            if (internalAdEventsListener != null) {
                internalAdEventsListener.onAdBegin(adBreakId, adId, trackingId);
                internalAdEventsListener.onAdProgress(adBreakId, adId, trackingId, 0);
            }
            return true;

        case "progress_25":
            LoggerManager.getInstance().printDebugLogs(CURRENT_CLASS_NAME, "Ad progress 25%");
            InternalAdManager.getInstance().setProgress(25); //Use progress to use getProgress() internal API
            if (internalAdEventsListener != null)
                internalAdEventsListener.onAdProgress(adBreakId, adId, trackingId, 25);
            return true;

        case "progress_middle":
            LoggerManager.getInstance().printDebugLogs(CURRENT_CLASS_NAME, "Ad progress 50%");
            InternalAdManager.getInstance().setProgress(50); //Use progress to use getProgress() internal API
            if (internalAdEventsListener != null)
                internalAdEventsListener.onAdProgress(adBreakId, adId, trackingId, 50);
            return true;

        case "progress_75":
            LoggerManager.getInstance().printDebugLogs(CURRENT_CLASS_NAME, "Ad progress 75%");
            InternalAdManager.getInstance().setProgress(75); //Use progress to use getProgress() internal API
            if (internalAdEventsListener != null)
                internalAdEventsListener.onAdProgress(adBreakId, adId, trackingId, 75);
            return true;

        case "progress_end":
            LoggerManager.getInstance().printDebugLogs(CURRENT_CLASS_NAME, "Ad end");
            InternalAdManager.getInstance().setProgress(100); // Use progress to use getProgress() internal API
            if (internalAdEventsListener != null) {
                internalAdEventsListener.onAdProgress(adBreakId, adId, trackingId, 100);
                internalAdEventsListener.onAdEnd(adBreakId, adId, trackingId);
            }
            return true;

        default:
            return false;
        }
    }

    /**
     * offset is passed on unparsed, and only to the internal listener; the public listener
     * receives just start and end.
     */
    private boolean dispatchAdSkippableEvent(String type, String offset, long start, long end) {
        if (type.equals("skippable")) {
            LoggerManager.getInstance().printDebugLogs(CURRENT_CLASS_NAME, "Ad skippable");
            if (adEventsListener != null)
                adEventsListener.onAdBreaksSkippable(start, end);
            if (internalAdEventsListener != null)
                internalAdEventsListener.onAdSkippable(offset, start, end);
            return true;
        }
        return false;
    }
}
