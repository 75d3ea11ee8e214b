/*
 * Singleton that ties ad handling to the metrics manager's session. init registers it as a metrics
 * listener and creates one nonce generator; release undoes both and clears its state. requestNonce
 * pushes the stored PAL settings into the generator and returns a request that the generator's
 * callback later fills. Ad event URLs go to AdEventsParser together with InternalAdEventsListener.
 * Those callbacks and the metrics events (buffering, stalls, layer switches) build one AdMetrics
 * per ad, and that list is attached to keepalive and end session reports.
 */
package tv.zenmetor.analytics.ad;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import tv.zenmetor.analytics.ad.metrics.AdMetrics;
import tv.zenmetor.analytics.metrics.MetricsEventsListener;
import tv.zenmetor.analytics.metrics.MetricsManagerCmn;
import tv.zenmetor.analytics.model.SessionReport;
import tv.zenmetor.analytics.tracker.SessionTrackerManager;
import tv.zenmetor.logger.LoggerManager;

/**
 * Keeps the ad parameters added to the next redirected URL, asks the PAL nonce generator for a
 * nonce, hands DASH callback events to the parser and builds the metrics of the session's ads,
 * which it adds to every session report.
 */
public class InternalAdManager implements MetricsEventsListener, AdNonceGenerator.AdNonceGeneratorCallback {

    static public String CURRENT_CLASS_NAME = "BpkInternalAdMgr";

    /**
     * Created on first use inside the synchronized getInstance, so concurrent first calls share
     * one instance.
     */
    private static InternalAdManager instance = null;

    private MetricsManagerCmn metricsManager;
    private AdNonceGenerator nonceGenerator;
    private AdNonceRequest nonceRequest;
    /**
     * Keeps insertion order. Putting an existing key replaces its value but keeps its original
     * position.
     */
    private final Map<String, String> adParameters = new LinkedHashMap<>();

    private String ppid, playerType, playerVersion, omidPartnerName, omidPartnerVersion, omidVersion, descriptionUrl;
    private int videoPlayerWidth, videoPlayerHeight;
    private boolean willAdAutoPlay, willAdPlayMuted;

    private AdManager.AdEventsListener adEventsListener;
    /**
     * True by default. When false, onAdEvent drops callback URLs without parsing them.
     */
    private boolean eventCallbackEnabled = true;
    private int progress;
    private final AdEventsParser adEventsParser = new AdEventsParser();
    private final InternalAdEventsListener internalAdEventsListener = new InternalAdEventsListener();

    // Ads of the current session, the ad playing and its running stall and bitrate figures
    private ArrayList<AdMetrics> adMetrics = new ArrayList<>();
    /**
     * Null while no ad is playing; closeAd and the metrics callbacks test for that.
     */
    private AdMetrics currentAd;
    private long currentAdStartDate;
    /**
     * A value of 0 means no buffering is in progress.
     */
    private long bufferingStartDate;
    private int currentBitrate;
    private long bitrateStartDate;
    /**
     * Sum of bitrate × milliseconds since the current ad began. closeAd divides it by the ad's
     * duration.
     */
    private double bitrateTimeSum;

    public static synchronized InternalAdManager getInstance() {
        if (instance == null) {
            instance = new InternalAdManager();
        }
        return instance;
    }

    /**
     * The generator is created only when none exists, so a repeated init keeps the current
     * generator and its callback. Only the metrics manager is replaced.
     */
    public void init(Context context, MetricsManagerCmn metricsManager) {
        this.metricsManager = metricsManager;
        metricsManager.addMetricsEventsListener(this);
        if (nonceGenerator == null) {
            nonceGenerator = new AdNonceGenerator(context);
            nonceGenerator.registerNonceGeneratorCallback(this);
        }
    }

    public void release() {
        if (metricsManager != null) {
            metricsManager.removeMetricsEventsListener(this);
            metricsManager = null;
        }
        if (nonceGenerator != null) {
            nonceGenerator.unregisterNonceGeneratorCallback(this);
            nonceGenerator = null;
        }
        // Ad parameters, listener, metrics and progress are cleared. A later init starts from
        // empty state, apart from the bitrate figures.
        resetAdParameters();
        adEventsListener = null;
        adMetrics = new ArrayList<>();
        currentAd = null;
        progress = 0;
    }

    // ========================================================================================= //
    // Ad and PAL parameters
    // ========================================================================================= //

    public synchronized void setAdParameter(String key, String value) {
        adParameters.put(key, value);
    }

    public synchronized Map<String, String> getAdParameters() {
        // Returns a copy made under the lock, so callers cannot change or race with the stored
        // map.
        return new LinkedHashMap<>(adParameters);
    }

    public synchronized void resetAdParameters() {
        adParameters.clear();
    }

    public void setPalParameters(String ppid, String playerType, String playerVersion, String omidPartnerName,
                                 String omidPartnerVersion, String omidVersion, String descriptionUrl,
                                 int videoPlayerWidth, int videoPlayerHeight, boolean willAdAutoPlay, boolean willAdPlayMuted) {
        this.ppid = ppid;
        this.playerType = playerType;
        this.playerVersion = playerVersion;
        this.omidPartnerName = omidPartnerName;
        this.omidPartnerVersion = omidPartnerVersion;
        this.omidVersion = omidVersion;
        this.descriptionUrl = descriptionUrl;
        this.videoPlayerWidth = videoPlayerWidth;
        this.videoPlayerHeight = videoPlayerHeight;
        this.willAdAutoPlay = willAdAutoPlay;
        this.willAdPlayMuted = willAdPlayMuted;
    }

    /**
     * Feeds the PAL parameters to the generator and asks it for a nonce; the returned request is
     * completed by the generator's callback.
     */
    public AdNonceRequest requestNonce() {
        AdNonceRequest request = new AdNonceRequest();
        // Only the latest request is remembered. Calling again before the callback replaces it,
        // and the earlier request is then never completed here.
        nonceRequest = request;
        // Needs init first. Before init or after release, nonceGenerator is null and this throws
        // NullPointerException.
        nonceGenerator.setPpid(ppid);
        nonceGenerator.setPlayerType(playerType);
        nonceGenerator.setPlayerVersion(playerVersion);
        nonceGenerator.setOmidPartner(omidPartnerName, omidPartnerVersion);
        nonceGenerator.setOmidVersion(omidVersion);
        nonceGenerator.setDescriptionURL(descriptionUrl);
        nonceGenerator.setVideoPlayerWidth(videoPlayerWidth);
        nonceGenerator.setVideoPlayerHeight(videoPlayerHeight);
        nonceGenerator.setWillAdAutoPlay(willAdAutoPlay);
        nonceGenerator.setWillAdPlayMuted(willAdPlayMuted);
        nonceGenerator.generateNonce();
        return request;
    }

    @Override
    public void onNonceGeneration(String nonce) {
        // A callback with no pending request is ignored. Clearing the field means one request
        // receives only one nonce.
        if (nonceRequest != null) {
            nonceRequest.setNonce(nonce);
            nonceRequest = null;
        }
    }

    @Override
    public void onNonceGenerationFailure(Exception error) {
        LoggerManager.getInstance().printErrorLogs(CURRENT_CLASS_NAME, "Nonce generation failed: " + error);
        // Completes the pending request with a null nonce, so a failure still settles it.
        onNonceGeneration(null);
    }

    // ========================================================================================= //
    // Ad events
    // ========================================================================================= //

    public void setAdEventsListener(AdManager.AdEventsListener l) {
        this.adEventsListener = l;
    }

    public void setEventCallbackEnabled(boolean enabled) {
        this.eventCallbackEnabled = enabled;
    }

    public void onAdEvent(String url) {
        if (eventCallbackEnabled) {
            // Passes the current timeline from SessionTrackerManager, with the app's listener and
            // the internal one that builds the metrics.
            adEventsParser.execute(url, SessionTrackerManager.getInstance().getCurrentTimeline(), adEventsListener, internalAdEventsListener);
        }
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * Builds one AdMetrics per ad from the parsed ad events.
     */
    public class InternalAdEventsListener {

        public void onAdBreaksBegin(String id) {
            LoggerManager.getInstance().printDebugLogs(CURRENT_CLASS_NAME, "Ad break " + id + " begins");
        }

        public void onAdBreaksEnd(String id) {
            // An ad still open when its break ends never got its end event, so it is closed as
            // skipped.
            closeAd(false);
        }

        public void onAdBegin(String adBreakId, String adId, String trackingId) {
            // A new ad starting while one is open closes the previous one as skipped.
            closeAd(false);
            currentAd = new AdMetrics(adBreakId, trackingId, adId);
            currentAdStartDate = System.currentTimeMillis();
            // The bitrate window restarts at the ad's start. currentBitrate is carried over from
            // the last layer switch, even one made before the ad.
            bitrateStartDate = currentAdStartDate;
            bitrateTimeSum = 0;
            // Clears any buffering begun before the ad, so that stall is not charged to it.
            bufferingStartDate = 0;
        }

        public void onAdProgress(String adBreakId, String adId, String trackingId, int progress) {
            if (currentAd != null) {
                currentAd.setAdProgress(progress);
            }
        }

        public void onAdEnd(String adBreakId, String adId, String trackingId) {
            closeAd(true);
        }

        public void onAdSkippable(String offset, long start, long end) {
            if (currentAd != null) {
                currentAd.setAdSkippable(true);
            }
        }
    }

    /**
     * Ends the ad playing, if any: an ad closed before its end event counts as skipped.
     */
    private void closeAd(boolean completed) {
        if (currentAd != null) {
            long now = System.currentTimeMillis();
            // Closes the last bitrate span. Example: an ad starts at 0 at 2000 kbps and switches
            // to 4000 at 4000 ms; this adds 2000×4000, then closing at 10000 ms adds 4000×6000.
            // That totals 32,000,000, and 32,000,000 / 10000 = 3200.
            bitrateTimeSum += (double) currentBitrate * (now - bitrateStartDate);
            currentAd.setAdDuration(now - currentAdStartDate);
            // A zero-length ad would divide by zero, so it takes the current bitrate instead.
            currentAd.setAverageBitrate(now > currentAdStartDate ? (int) (bitrateTimeSum / (now - currentAdStartDate)) : currentBitrate);
            currentAd.setAdSkipped(!completed);
            adMetrics.add(currentAd);
            currentAd = null;
        }
    }

    // ========================================================================================= //
    // MetricsEventsListener
    // ========================================================================================= //

    @Override
    public void onStart() {
        // Starts a fresh list, so a report already holding the previous list is not changed.
        adMetrics = new ArrayList<>();
        currentAd = null;
    }

    @Override
    public void onBufferingStart() {
        bufferingStartDate = System.currentTimeMillis();
    }

    @Override
    public void onStallStop() {
        // A stall counts for an ad only while one is playing and a buffering start was seen. Its
        // duration is measured from that start.
        if (currentAd != null && bufferingStartDate > 0) {
            currentAd.setStallsNumber(currentAd.getStallsNumber() + 1);
            currentAd.setStallsDuration(currentAd.getStallsDuration() + System.currentTimeMillis() - bufferingStartDate);
        }
        bufferingStartDate = 0;
    }

    @Override
    public void onRebufferingStop() {
        // Rebuffering clears the start time without counting, so only stalls that end through
        // onStallStop are added to an ad.
        bufferingStartDate = 0;
    }

    @Override
    public void onLayerSwitch(int bitrate) {
        long now = System.currentTimeMillis();
        if (currentAd != null) {
            // Outside an ad, only the new bitrate and its start time are kept. The time-weighted
            // sum grows only during an ad.
            currentAd.setLayerSwitchesNumber(currentAd.getLayerSwitchesNumber() + 1);
            bitrateTimeSum += (double) currentBitrate * (now - bitrateStartDate);
        }
        currentBitrate = bitrate;
        bitrateStartDate = now;
    }

    @Override
    public void onKeepaliveSessionReportUpdateRequested(SessionReport sessionReport) {
        // Sends a copy, so ads closed later do not change the keepalive report.
        sessionReport.setAdMetrics(new ArrayList<>(adMetrics));
    }

    @Override
    public void onEndSessionReportUpdateRequested(SessionReport sessionReport) {
        // Closes any open ad as skipped, hands the list itself to the report, then starts a new
        // list so that report's list is not touched again.
        closeAd(false);
        sessionReport.setAdMetrics(adMetrics);
        adMetrics = new ArrayList<>();
    }
}
