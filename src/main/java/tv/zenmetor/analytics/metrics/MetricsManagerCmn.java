package tv.zenmetor.analytics.metrics;

import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.zenmetor.analytics.RedirectorCDNManager;
import tv.zenmetor.analytics.SmartLib;
import tv.zenmetor.analytics.model.BitrateRange;
import tv.zenmetor.analytics.model.CreationMetric;
import tv.zenmetor.analytics.model.Metric;
import tv.zenmetor.analytics.model.ModelUtils;
import tv.zenmetor.analytics.model.SessionReport;
import tv.zenmetor.analytics.model.WatchingRange;
import tv.zenmetor.analytics.network.NanoCDNHostManager;
import tv.zenmetor.analytics.request.PostMetricsAsyncTask;
import tv.zenmetor.analytics.request.RequestUtils;
import tv.zenmetor.analytics.request.SendKeepAliveAsyncTask;
import tv.zenmetor.analytics.request.SendTeardownAsyncTask;
import tv.zenmetor.logger.LoggerManager;

public abstract class MetricsManagerCmn {

    /**
     * This constant is the maximum time period in milliseconds between a seek and a next rebuffering
     * below which this rebuffering will be classified as a buffering event instead of a stall event.
     */
    public static final long MAX_TIME_BETWEEN_SEEK_AND_REBUFFERING = 1000L;

    /**
     * NanoCDN status for CDN redirection : NanoCDN not available/not detected.
     */
    public static final int NANOCDN_STATUS_UNAVAILABLE = 1;

    /**
     * NanoCDN status for CDN redirection : NanoCDN available/detected but not used.
     */
    public static final int NANOCDN_STATUS_DETECTED_NOT_USED = 2;

    /**
     * NanoCDN status for CDN redirection : NanoCDN available/detected and used.
     */
    public static final int NANOCDN_STATUS_USED = 3;
    public static final String DEFAULT_ZENMETOR_DOMAIN_NAMES = "*";



    /**
     * Flag indicating that the session is closed with a teardown request
     */
    protected boolean mTeardownActivated = false;

    /**
     * Used to know if the player is within a streaming session
     */
    protected boolean mIsSessionRunning = false;

    // ----------------------------------------------------------------------
    // Private data
    // ----------------------------------------------------------------------

    private static MetricsManagerCmn metricManager;

    private String uuid;

    /**
     * Set the device type to be sent in the metrics. No check is done on the string.
     */
    private String deviceType;

    private int nanoCDNStatus = NANOCDN_STATUS_UNAVAILABLE;

    /**
     * Start time of the current streaming session (epoch in millisecond) defined by the metrics module itself
     */
    private long sessionStartDate;

    /**
     * Content URL given at session start
     */
    protected String mContentURL = null;

    /**
     * This is the real URL which effectively used to stream (updated from "contentURL" in case of redirections and CDNs)
     */
    protected String mRedirectedURL = null;

    /**
     * Current state of the session
     */
    protected Metric.BPStatusCode mStatusCode;

    // Metrics
    // General statistics on redirection duration
    /**
     * Start epoch time of the redirection request
     */
    private long redirectStartDate = 0;
    /**
     * Redirection duration computed from redirectionStartDate
     */
    private long redirectDelay = 0;

    /**
     * Start epoch time of the current playing period
     */
    protected long mPlayingStartDate;
    private long startupDuration;

    /**
     * Address of the analytics platform, always ending with a slash
     */
    private String analyticsPlatformAddress = null;

    private String zenmetorDomainNames = DEFAULT_ZENMETOR_DOMAIN_NAMES;

    /**
     * Watched position ranges of the content
     */
    private List<WatchingRange> watchingRanges = new ArrayList<WatchingRange>();
    /**
     * Position where the current watching range begins
     */
    protected long mBeginWatchingPosition;

    /**
     * List of the bitrates (bitrate in bps, layer start and stop epoch times)
     */
    private List<BitrateRange> bitrateRanges = new ArrayList<BitrateRange>();
    private BitrateRange currentBitrateRange = null;

    /**
     * Flag is set to "true" while I'm playing
     */
    protected boolean mIsPlaying;

    /**
     * Flag is set to "true" while I'm buffering
     */
    protected boolean mIsBuffering;

    /**
     * Flag is set to "true" while I'm running
     */
    protected boolean mIsStarted;

    // Three min, average and max of the bitrate
    private int minBitrate = 0;
    private int maxBitrate = 0;
    private int averageBitrate = 0;

    private int bufferingCount = 0;
    private int bufferingTotalTime = 0;
    private int maxBufferingTime = 0;
    private long bufferingStartDate;
    protected boolean mPlayOnNextBufferingEnd;
    private int stallCount = 0;
    private int stallTotalTime = 0;
    private int maxStallTime = 0;
    protected boolean mWasSeeking;
    protected long mLastSeekDate;

    private String streamType;

    /**
     * Each session has a unique identifier
     */
    protected String mCurrentSessionID;

    // Last session metrics and report
    protected Metric mLastSession;
    protected SessionReport mLastSessionReport;

    /**
     * Keepalive task of the current session
     */
    private SendKeepAliveAsyncTask keepAliveTask;

    /**
     * Total playing time
     */
    private long playingTime;

    /**
     * Contains the duration of the content if on-demand, 0 if live. The value is in ms.
     */
    protected float mTotalDuration;

    /**
     * HTTP user agent used for teardown requests
     */
    private String userAgent;

    /**
     * Custom parameters sent with the metrics
     */
    private final HashMap<String, String> customParameters = new HashMap<>();


    /**
     * Listener notified when a session ends
     */
    private SmartLib.Listener sessionListener = null;
    /**
     * List of listeners for the internal events
     */
    private final CopyOnWriteArrayList<MetricsEventsListener> metricsEventsListeners = new CopyOnWriteArrayList<MetricsEventsListener>();

    /**
     * Last measured bitrate used for layer statics
     */
    private float currentBitrate = -1f;


    static {
        // Each lookup only loads a player-specific manager class if it is on the classpath. Any
        // that is absent is skipped.
        try {
            Class.forName("tv.zenmetor.analytics.ExoPlayerMetricsManager");
        } catch (Exception ex) {
            // Expected and voluntarily ignored exception.
            // If the class is not on classpath it means the developer doesn't want to rely on this player.
        }
        try {
            Class.forName("tv.zenmetor.analytics.NexPlayerMetricsManager");
        } catch (Exception ex) {
        }
        try {
            Class.forName("tv.zenmetor.analytics.GenericPlayerMetricsManager");
        } catch (Exception ex) {
        }
        try {
            Class.forName("tv.zenmetor.analytics.LabgencyMetricsManager");
        } catch (Exception ex) {
        }
        try {
            Class.forName("tv.zenmetor.analytics.SquadeoMetricsManager");
        } catch (Exception ex) {
        }
        try {
            Class.forName("tv.zenmetor.analytics.VOPlayerMetricsManager");
        } catch (Exception ex) {
        }
        try {
            Class.forName("tv.zenmetor.analytics.VisualOnMetricsManager");
        } catch (Exception ex) {
        }
    }

    private int computePlayingSeconds(boolean isFinalOfPeriod) {
        long totalPlayingTime = playingTime;
        double playingSeconds;
        // A negative accumulated time maps to -1 ms before rounding. That gives -0.001 s, which
        // rounds to 0 rather than -1.
        if (totalPlayingTime < 0) {
            playingSeconds = -1;
        } else {
            playingSeconds = totalPlayingTime;
        }
        // Milliseconds are converted to whole seconds with rounding. For example, 1499 ms gives 1
        // and 1500 ms gives 2.
        playingSeconds /= 1000;
        return (int) Math.round(playingSeconds);
    }

    // Sums the durations of the given watching ranges
    private long sumWatchingDuration(List<WatchingRange> ranges) {
        long sum = 0;
        for (WatchingRange watchingRange : ranges) {
            sum += watchingRange.getDuration();
        }
        return sum;
    }

    /**
     * Returns 0 both for an empty list and for a single range, so callers cannot tell these apart.
     */
    private int getLastBitrateIndex(List<BitrateRange> ranges) {
        if (ranges == null || ranges.size() == 0) {
            return 0;
        } else {
            return ranges.size() - 1;
        }
    }

    /**
     * notify listeners for the event change to redirection over
     */
    private void notifyRedirectionEnd() {
        synchronized (metricsEventsListeners) {
            for (MetricsEventsListener listener : metricsEventsListeners) {
                listener.onRedirectionEnd();
            }
        }
    }

    /**
     * notify listeners for the event change to resume
     */
    private void notifyResume() {
        synchronized (metricsEventsListeners) {
            for (MetricsEventsListener listener : metricsEventsListeners) {
                listener.onResume();
            }
        }
    }

    /**
     * notify listeners for the event change to stall finished
     */
    private void notifyStallStop() {
        synchronized (metricsEventsListeners) {
            for (MetricsEventsListener listener : metricsEventsListeners) {
                listener.onStallStop();
            }
        }
    }

    /**
     * notify listeners for the start event
     */
    private void notifyStart() {
        synchronized (metricsEventsListeners) {
            for (MetricsEventsListener listener : metricsEventsListeners) {
                listener.onStart();
            }
        }
    }

    protected abstract String getSDKVersion();

    protected abstract String retrievePlayerName();

    protected abstract String retrievePlayerVersion();
    // ----------------------------------------------------------------------
    // Setters / getters
    // ----------------------------------------------------------------------

    /**
     * Gets player position in ms
     * @return ms: Player position (-1 ... n)
     */
    protected abstract long getPlayerPosition();

    /**
     * Gets the total duration of the content playing for analytics (if on-demand).
     *
     * @return Total content duration (in ms), or 0 if live
     */
    protected abstract long getPlayerTotalDuration();

    /**
     * Initializes player interaction services
     * @param player Shared player object
     */
    public abstract void initPlayer(Object player);

    /**
     * initializes player interaction services
     * @param playerListener Shared player listener object
     */
    public abstract void initPlayerListener(Object playerListener);

    /**
     * do and initializes all that needed for shared player listener
     *
     */
    protected abstract void initSessionPlayerObjects();

    /**
     * release all that acquired for shared player listener
     */
    protected abstract void releaseSessionPlayerObjects();

    /**
     * Reports where the player is attached or not
     *
     * @return if the player is already attached
     */
    public abstract boolean isPlayerAttached();

    /**
     * Releases player interaction services
     */
    public abstract void releasePlayer();

    /**
     * Gets the instance of the player metric manager if any
     *
     * @return Reference to MetricsManagerCmn
     */
    public static MetricsManagerCmn getMetricManager() {
        return metricManager;
    }

    private void logRelease() {
        LoggerManager.getInstance().printMetricsInfoLogs("Releasing metrics manager...");
    }

    /**
     * Resets all per-session counters and ranges. It must run before new session values are
     * assigned, because it clears the URLs, the session ID and the teardown flag.
     */
    private void resetSessionState() {
        // Clear the log cache
        LoggerManager.getInstance().resetLogs();

        // Init playing start date for redirect duration calculation
        sessionStartDate = System.currentTimeMillis();
        mPlayingStartDate = System.currentTimeMillis();

        // Clear the session ID
        this.mCurrentSessionID = null;

        // Keep original url
        this.mContentURL = null;


        // Clear StreamingURL
        mRedirectedURL = null;
        streamType = null;
        startupDuration = 0;

        // Set first bitrate range to current value
        currentBitrateRange = null;
        mBeginWatchingPosition = 0;
        mTotalDuration = 0;

        mIsPlaying = false;
        currentBitrate = -1;

        maxBufferingTime = 0;
        bufferingTotalTime = 0;
        bufferingCount = 0;
        mWasSeeking = false;

        maxStallTime = 0;
        stallTotalTime = 0;
        stallCount = 0;

        playingTime = 0;

        // Default status is normal
        mStatusCode = Metric.BPStatusCode.BPSessionEndsNormally;

        mIsBuffering = false;
        mIsStarted = false;
        mPlayOnNextBufferingEnd = false;

        watchingRanges = new ArrayList<WatchingRange>();
        bitrateRanges = new ArrayList<BitrateRange>();

        minBitrate = 0;
        maxBitrate = 0;
        averageBitrate = 0;
        mTeardownActivated = false;

        // Reset nanocdn status
        nanoCDNStatus = NANOCDN_STATUS_UNAVAILABLE;
    }

    private List<BitrateRange> getMergedBitrateRanges() {
        List<BitrateRange> result;
        if (bitrateRanges == null) {
            result = new ArrayList<BitrateRange>();
        } else {
            result = RequestUtils.getInstance().mergeDuplicateBitrateRange(bitrateRanges);
        }
        return result;
    }

    private String getDeviceTypeName() {
        String deviceTypeName = deviceType;
        // An explicit setDeviceType value wins. Otherwise TV is checked before tablet, with
        // smartphone as the fallback.
        if (deviceTypeName == null) {
            deviceTypeName = Metric.DeviceType.smartphone.toString();
            // Detect tv
            if (ModelUtils.getInstance().isAndroidTv(SmartLib.getInstance().getApplicationContext())) {
                deviceTypeName = Metric.DeviceType.tv.toString();
            } else {
                // Detect tablet
                if (ModelUtils.getInstance().isTablet(SmartLib.getInstance().getApplicationContext())) {
                    deviceTypeName = Metric.DeviceType.tablet.toString();
                }
            }
        }
        return deviceTypeName;
    }

    private int computeWatchingPercentage() {
        int watchingPercentage;
        // streamType must already be set, because a null value throws here. retrieveMetrics calls
        // computeStreamType just before this.
        if (streamType.equals("LIVE")) {
            // Fix 1000 pour le Live
            watchingPercentage = 1000;
        } else {
            List<WatchingRange> mergedWatchingRanges = new ArrayList<WatchingRange>();
            List<WatchingRange> unmergedWatchingRanges = ModelUtils.getInstance().copyWatchingRanges(watchingRanges);
            boolean continueMerge = true;

            // Ensure consecutive watching ranges are merged
            while (continueMerge) {
                mergedWatchingRanges = ModelUtils.getInstance().mergeWatchingRanges(unmergedWatchingRanges);
                continueMerge = !mergedWatchingRanges.equals(ModelUtils.getInstance().mergeWatchingRanges(unmergedWatchingRanges));
            }

            // Keep the merged watching ranges
            watchingRanges = mergedWatchingRanges;
            long totalTimeWatched = sumWatchingDuration(watchingRanges);
            // Compute watching percentage in tenths of a percent
            if (mTotalDuration == 0) {
                return 0;
            }
            // Percentage is in tenths of a percent: 45000 ms watched of 60000 ms gives 75 * 10 =
            // 750. The result is clamped to 1..1000, so a nonzero VOD session never reports 0
            // here.
            watchingPercentage = Math.round((totalTimeWatched * 100 / mTotalDuration) * 10);
            if (watchingPercentage > 1000) {
                watchingPercentage = 1000;
            } else if (watchingPercentage < 1) {
                watchingPercentage = 1;
            }
        }
        return watchingPercentage;
    }

    private String computeStreamType() {

        // Discriminate between Live and VOD
        if (mTotalDuration <= 0) {
            streamType = "LIVE";
        } else {
            streamType = "VOD";
        }
        return streamType;
    }

    private long getRedirectDelay() {
        // Any negative delay is reported as -1.
        return redirectDelay < 0 ? -1 : redirectDelay;

    }

    private int getStartupTime() {
        int playerStartupTime = 0;
        try {
            // Integer.parseInt throws on null or non-numeric text. The catch treats both as zero.
            playerStartupTime = Integer.parseInt(customParameters.get("pre_startup_time"));
        } catch (Exception e) {
            // A missing or invalid value counts as zero
        }
        // Sums the player startup, the redirection delay and any "pre_startup_time" custom
        // parameter. For example, 800 + 200 + 0 gives 1000. Any total of zero or below is reported
        // as -1.
        int startupTime = (int)(startupDuration + redirectDelay + playerStartupTime);
        return startupTime <= 0 ? -1 : startupTime;
    }

    private List<BitrateRange> getTimeSpentPerLayer() {

        List<BitrateRange> timeSpentPerLayer;

        if (bitrateRanges == null) {
            timeSpentPerLayer = new ArrayList<BitrateRange>();
        } else {
            timeSpentPerLayer = RequestUtils.getInstance().timeSpentPerLayerFromAdaptivePath(bitrateRanges);
        }
        return timeSpentPerLayer;
    }

    private long getSessionDurationSeconds() {
        // Measured from sessionStartDate, which resetSessionState sets, and rounded to the nearest
        // second.
        double sessionDuration = System.currentTimeMillis() - sessionStartDate;
        sessionDuration /= 1000;
        return Math.round(sessionDuration);
    }

    private void postCreationMetrics() {
        CreationMetric creationMetric = new CreationMetric(mCurrentSessionID, (int)startupDuration, true);
        String analyticsAddress = getAnalyticsPlatformAddress();
        if(analyticsAddress != null) {
            String urlString = analyticsAddress + "fservices/metricsReceiver";
            PostMetricsAsyncTask postMetricsTask = new PostMetricsAsyncTask(urlString, null);
            postMetricsTask.execute(creationMetric);
        }
        else {
            LoggerManager.getInstance().printMetricsWarnLogs("Metrics platform URL is null, creation metrics won't be posted anywhere.");
        }
    }

    /**
     * ends a streaming session (reset all collected information, if any.)
     */
    private void endSession() {
        LoggerManager.getInstance().printMetricsDebugLogs("Stopping metrics manager");
        if (mIsSessionRunning) {
            LoggerManager.getInstance().printMetricsDebugLogs("Session ends with status code: " + mStatusCode);
            mIsSessionRunning = false;

            // Stop KeepAlive first
            stopKeepAliveTask();

            // Close all pending statistics on bitrate, bufferings/stalls
            if (mIsBuffering) {
                onBufferingEnd(false);
            }
            Metric metrics = retrieveMetrics();
            mLastSessionReport = new SessionReport();
            mLastSessionReport.setPlayerMetrics(metrics);
            notifyEndSessionReport(mLastSessionReport);
            LoggerManager.getInstance().printMetricsDebugLogs("SessionReport:" + mLastSessionReport);



            if (metrics != null) {
                metrics.setAdMetrics(mLastSessionReport.getAdMetrics());
                metrics.setTimeline(mLastSessionReport.getTimeline());

                // Clear the list of custom parameters for the next session
                resetCustomParameters();

                // Now, if necessary send teardown to close session
                if (mTeardownActivated) {
                    sendTeardown(metrics);
                }
                // If no teardown simply send a metrics
                else {
                    postEndMetrics(metrics);
                }
            }

            if (sessionListener != null) {
                if (metrics != null) {
                    sessionListener.onSessionEndsWithMetric(metrics.toString());
                }
            }
            logRelease();


        } else {
            // mIsSessionRunning is cleared above, so a second stop only logs this warning.
            LoggerManager.getInstance().printMetricsWarnLogs("Can't send metrics twice in a session, ignoring.");
        }
    }

    public static void setMetricManager(MetricsManagerCmn manager) {
        metricManager = manager;
    }

    private void startKeepAlive() {
        // Start keep alive if teardown is activated
        if (mRedirectedURL != null && !mRedirectedURL.isEmpty() && mTeardownActivated) {
            // Only one keepalive runs at a time. A task that is still active is reused.
            if (keepAliveTask == null || !keepAliveTask.isActive()) {
                String keepAliveURL = mRedirectedURL;
                int queryIndex = keepAliveURL.indexOf("?");
                if (queryIndex > 0) {
                    keepAliveURL = keepAliveURL.substring(0, queryIndex);
                }

                String separator = "";
                if (!keepAliveURL.endsWith("/")) {
                    separator = "/";
                }
                keepAliveURL += separator + "keepalive";

                keepAliveTask = new SendKeepAliveAsyncTask(keepAliveURL, this, null);
                keepAliveTask.execute();
            }
        } else if (mRedirectedURL == null) {
            LoggerManager.getInstance().printMetricsErrorLogs("Can't start keepalive because redirect url is null");
        }
    }

    private void stopKeepAliveTask() {
        if (keepAliveTask != null) {
            keepAliveTask.stopKeepAlive();
        }
    }

    /**
     * Closes the open range by replacing the last list entry with one ending now. This relies on
     * currentBitrateRange being that last entry, which addBitrateRange guarantees. After
     * resetSessionState, currentBitrateRange is null, so there is no call on an empty list.
     */
    private void updateLastBitrateRange() {
        if (currentBitrateRange == null) {
            LoggerManager.getInstance().printMetricsVerboseLogs("Last layer is null");
            return;
        }
        BitrateRange updatedBitrateRange = new BitrateRange(currentBitrateRange.getStart(),
                System.currentTimeMillis(), currentBitrateRange.getBitrate());
        LoggerManager.getInstance().printMetricsVerboseLogs("Updated bitrate: (" + updatedBitrateRange + ")");
        bitrateRanges.set(bitrateRanges.size() - 1, updatedBitrateRange);
    }

    /**
     * Adds a listener to internal metrics events.
     *
     * @param listener Listener to add
     */
    public void addMetricsEventsListener(MetricsEventsListener listener) {
        synchronized (metricsEventsListeners) {
            // Duplicate listeners are ignored.
            if (!metricsEventsListeners.contains(listener)) {
                metricsEventsListeners.add(listener);
            }
        }
    }

    /**
     * Reports the address of Zenmetor analytics platform that was given as parameter of the init method.
     *
     * @return Analytics platform address (or null if no address is configured)
     */
    public String getAnalyticsPlatformAddress() {
        // An empty address is reported as null, so callers only need to check for null.
        if (analyticsPlatformAddress != null && !analyticsPlatformAddress.isEmpty()) {
            return analyticsPlatformAddress;
        } else {
            return null;
        }
    }

    /**
     * Returns the device type.
     *
     * @return Type of the device
     */
    public String getDeviceType() {
        return deviceType;
    }

    /**
     * Reports the last Metrics that was computed on this player.
     *
     * @return Last stored Metrics object (or null if never computed)
     */
    public Metric getLastSession() {
        return mLastSession;
    }

    public SessionReport getLastSessionReport() {
        return mLastSessionReport;
    }


    /**
     * Marks the start of redirection so that startStreamingSession(contentURL, redirectedURL) can
     * measure the delay afterwards.
     */
    public synchronized String getQuery() {
        // Inform of the begins of the redirection process
        notifyStart();
        redirectStartDate = System.currentTimeMillis();

        return RedirectorCDNManager.getInstance().getUrlQuery(zenmetorDomainNames);

    }

    public String getUUID() {
        return this.uuid;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getVersion() {
        return getSDKVersion();
    }

    /**
     * Initializes metrics manager.
     *
     * @param player                Player object
     * @param playerListener        Player listener object
     * @param analyticsPlatformAddress Zenmetor analytics url ${server}:${port}
     * @param zenmetorDomainNames  Zenmetor domain name
     */
    public synchronized void init(Object player, Object playerListener, String analyticsPlatformAddress, String zenmetorDomainNames) {
        LoggerManager.getInstance().printMetricsInfoLogs("Init metrics manager...");
        LoggerManager.getInstance().printMetricsInfoLogs("Player:name=" + retrievePlayerName() + ", version=" + retrievePlayerVersion());
        setAnalyticsPlatformAddress(analyticsPlatformAddress);
        this.zenmetorDomainNames = zenmetorDomainNames;
        if (player != null) {
            initPlayer(player);
            initPlayerListener(playerListener);
        } else {
            releasePlayer();
        }
    }

    /**
     * Checks if is buffering.
     *
     * @return true, if is buffering
     */
    public boolean isBuffering() {
        return mIsBuffering;
    }

    /**
     * Checks if is playing.
     *
     * @return true, if playing
     */
    public boolean isPlaying() {
        return mIsPlaying;
    }

    /**
     * This function returns true when a streaming session was initiated with startStreamingSession and
     * not yet terminated with stopStreamingSession
     *
     * @return true if a session is running, false if not
     */
    public boolean isSessionRunning() {
        return mIsSessionRunning;
    }

    /**
     * Checks if it has received or not the first image.
     *
     * @return true, if the first image has been received
     */

    public boolean isStarted() {
        return mIsStarted;
    }

    /**
     * Checks if is teardown is active.
     *
     * @return true, if is teardown activated
     */
    public boolean isTeardownActive() {
        return mTeardownActivated;
    }

    public void onBufferingEnd(boolean isStarted) {
        // Record the stall stop time
        long now = System.currentTimeMillis();

        // Restart the playing time if a play was pending on the previous buffering end
        if (isStarted && mPlayOnNextBufferingEnd && !mIsBuffering) {
            mPlayingStartDate = System.currentTimeMillis();
            mPlayOnNextBufferingEnd = false;
        }

        // Only record stall if a buffering start has been recorded
        if (mIsStarted) {
            if (bufferingStartDate > 0) {
                mIsBuffering = false;

                long bufferingTime = now - bufferingStartDate;

                // Transform the stall in buffering if it has happened after a seek
                if (mWasSeeking) {
                    mWasSeeking = false;
                    recordBuffering(isStarted, bufferingTime);
                } else {
                    recordStall(isStarted, bufferingTime);
                }

                if (isStarted) {
                    mPlayingStartDate = System.currentTimeMillis();
                } else {
                    // Playback was not running when the buffering ended, so the playing clock
                    // restarts at the next started buffering end instead.
                    mPlayOnNextBufferingEnd = true;
                }
                bufferingStartDate = 0;
            }
        }
    }

    /**
     * Called when video end has been reached.
     */
    public void onEndOfContent() {
        LoggerManager.getInstance().printMetricsDebugLogs("Player end of content");
        addWatchingRange(mBeginWatchingPosition, (long) mTotalDuration);
        onStop();
    }

    /**
     * Inform metrics manager that a jump is requested on the player.
     *
     * @param fromPosition the source seek position before the jump
     * @param toPosition   the target seek position after the jump
     */
    public void onJump(long fromPosition, long toPosition) {
        notifySeek(fromPosition, toPosition);
        addWatchingRange(mBeginWatchingPosition, fromPosition);
        mBeginWatchingPosition = toPosition;
        mWasSeeking = true;
        mLastSeekDate = System.currentTimeMillis();
    }

    /**
     * Inform metrics manager that a layer change (rising up or down) is requested on player.
     *
     * @param bandwidth - Bandwidth of the new bitrate to be played
     */
    public void onLayerChanged(float bandwidth) {
        LoggerManager.getInstance().printMetricsDebugLogs("Player changed layer to " + bandwidth + "kbps");

        // Each time the video layer is changing, we add the layer bitrates
        if (mIsStarted) {
            // The first range after startup is always added, even if the bandwidth equals
            // currentBitrate, because the list was emptied at session reset.
            if (bitrateRanges.size() == 0) {
                // Notify the received bitrate for the first image
                notifyLayerSwitch((int) bandwidth);
                LoggerManager.getInstance().printMetricsDebugLogs("Bitrate updated for the first time, current bandwidth: " + bandwidth + "kbps");
                addBitrateRange(bandwidth);
            } else if (bandwidth != currentBitrate) {
                // Notify the received bitrate for the layer change
                notifyLayerSwitch((int) bandwidth);
                // currentBitrateRange is non-null here, because the list is non-empty and each
                // entry is set as current when added.
                LoggerManager.getInstance().printMetricsDebugLogs("Player changed layer, before: " + currentBitrateRange.getBitrate() + "kbps, now: " + bandwidth + "kbps");
                updateLastBitrateRange();
                addBitrateRange(bandwidth);
            } else {
                // Same bitrate as the current one: return early so no duplicate range opens and
                // currentBitrate is left unchanged.
                return;
            }

        }
        // Before onStartup this only remembers the bitrate. onStartup and onResume replay it
        // through onLayerChanged.
        currentBitrate = bandwidth;
    }

    /**
     * Inform metrics manager that a pause request has been made on player.
     */
    public void onPause() {
        if (mIsPlaying) {
            LoggerManager.getInstance().printMetricsDebugLogs("Player is paused");
            mIsPlaying = false;
            // Notify the pause event
            notifyPause();
            // Increment playing time when paused, except when the issue is due to a buffering
            if (!mIsBuffering) {
                long playingTimeValue = System.currentTimeMillis() - mPlayingStartDate;
                playingTime += playingTimeValue;
            }
            // Save watching range and layer
            addWatchingRange(mBeginWatchingPosition, getPlayerPosition());
            updateLastBitrateRange();
        }
    }

    /**
     * Inform metrics manager that a play request has been made on player.
     */
    public void onResume() {
        if (mIsStarted && !mIsPlaying) {
            LoggerManager.getInstance().printMetricsDebugLogs("Player is resumed");
            mIsPlaying = true;
            mIsBuffering = false;
            // Notify the resume event
            notifyResume();
            // Update when playing value starts
            mPlayingStartDate = System.currentTimeMillis();
            // Re-apply the last known layer
            float savedBitrate = currentBitrate;
            if (savedBitrate != -1) {
                onLayerChanged(savedBitrate);
            }
        }
    }

    /**
     * Inform metrics manager that player starts buffering.
     */
    public void onStartBuffering() {
        LoggerManager.getInstance().printMetricsDebugLogs("Player is buffering");
        long now = System.currentTimeMillis();
        if (!mIsBuffering && mIsStarted) {
            mIsBuffering = true;

            // Notify the buffering start event
            notifyBufferingStart();

            // Forget the seek/stall relation after a delay after the seek event
            if (mWasSeeking) {
                if (now - mLastSeekDate > MAX_TIME_BETWEEN_SEEK_AND_REBUFFERING) {
                    mWasSeeking = false;
                }
            }
            bufferingStartDate = now;
            mPlayOnNextBufferingEnd = false;

            // Add the played time
            if (mIsPlaying) {
                long playingTimeValue = now - mPlayingStartDate;
                playingTime += playingTimeValue;
            }
        }
    }

    /**
     * Inform the metrics module that playback is starting.
     */
    public void onStartup() {
        if (!mIsSessionRunning) {
            LoggerManager.getInstance().printMetricsErrorLogs("Implementation error: SmartLib.getURL(...) or SmartLib.startStreamingSession(...) should be called prior to onStartup event. This event is called when the first image is displayed.");
        }
        LoggerManager.getInstance().printMetricsInfoLogs("Streaming session started");

        mIsStarted = true;
        mIsPlaying = true;

        // Set player object
        mTotalDuration = getPlayerTotalDuration();
        // A negative player position counts as the beginning
        mBeginWatchingPosition = getPlayerPosition() >= 0 ? getPlayerPosition() : 0;

        //Inform of the first image
        notifyFirstImage((int) currentBitrate, mBeginWatchingPosition);

        // Compute startup duration
        startupDuration = System.currentTimeMillis() - mPlayingStartDate;
        mPlayingStartDate = System.currentTimeMillis();

        // Apply the last known layer
        float savedBitrate = currentBitrate;
        if (savedBitrate != -1) {
            onLayerChanged(savedBitrate);
        }

        // Start keepalive
        startKeepAlive();
    }

    /**
     * Inform metrics manager that playback ends.
     */
    public void onStop() {
        LoggerManager.getInstance().printMetricsDebugLogs("Player is stopped");
        // Kill the keep alive task if playing
        stopKeepAliveTask();

        if (mIsStarted) {
            // Increment playing time when stopped, except if it has been paused or stalled previously
            if (mIsPlaying && !mIsBuffering) {
                long playingTimeValue = System.currentTimeMillis() - mPlayingStartDate;
                playingTime += playingTimeValue;
            }

            // If still buffering, close the pending buffering
            if (mIsBuffering) {
                // Passing mIsPlaying lets the buffering end restart the playing clock only if
                // playback was running.
                onBufferingEnd(mIsPlaying);
            }

            // If still playing, save resource watching time
            if (mIsPlaying) {
                addWatchingRange(mBeginWatchingPosition, getPlayerPosition());
                mIsPlaying = false;
            }
            // Update last layer cause the player stopped
            updateLastBitrateRange();
            // Clearing mIsStarted last makes later addWatchingRange and onBufferingEnd calls do
            // nothing until the next onStartup.
            mIsStarted = false;
        }
    }

    /**
     * Release the loaded metric manager.
     */
    public synchronized void release() {
        // Listeners are cleared before the player is released, so release triggers no further
        // notifications.
        synchronized (metricsEventsListeners) {
            metricsEventsListeners.clear();
        }
        logRelease();
       // releasePlayer must be called without waiting; the metrics manager is already logged as
       // released.
       releasePlayer();
    }

    /**
     * Removes the metrics events listener.
     *
     * @param listener The listener to remove
     */
    public void removeMetricsEventsListener( MetricsEventsListener listener) {
        synchronized (metricsEventsListeners) {
            metricsEventsListeners.remove(listener);
        }
    }

    /**
     * Clear the list of custom metrics parameters.
     */
    public void resetCustomParameters() {
        synchronized (customParameters) {
            customParameters.clear();
        }
    }

    /**
     * Extract metrics from metric manager.
     *
     * @return Last SessionReport extracted containing the metric and the vast data
     */
    public SessionReport retrieveAndGetMetrics() {
        // Update last range and bitrates
        updateLastBitrateRange();

        // Add watching range
        addWatchingRange(mBeginWatchingPosition, getPlayerPosition());

        // Increment playing time if playing
        if (mIsPlaying && !mIsBuffering) {
            // The clock is reset after adding, so a later retrieval or stop does not count the
            // same interval again.
            long playingTimeValue = System.currentTimeMillis() - mPlayingStartDate;
            playingTime += playingTimeValue;
            mPlayingStartDate = System.currentTimeMillis();
        }

        Metric metric = retrieveMetrics();
        SessionReport result = new SessionReport();
        result.setPlayerMetrics(metric);

        notifyKeepaliveReport(result);

        return result;
    }

    /**
     * Extract metrics from metric manager.
     *
     * @return Last Metrics object retrieved by the metrics manager
     */
    public Metric retrieveMetrics() {
        LoggerManager.getInstance().printMetricsDebugLogs("Retrieving metrics...");

        // Metrics
        int redirectDelay = (int) getRedirectDelay();
        int startupTime = getStartupTime();

        String streamType = computeStreamType();

        int watchingPercentage = computeWatchingPercentage();
        int playingSeconds = computePlayingSeconds(false);
        long sessionDuration = getSessionDurationSeconds();

        List<BitrateRange> mergedBitrateRanges = getMergedBitrateRanges();
        updateBitrateStats(mergedBitrateRanges);

        int lastBitrateIndex = getLastBitrateIndex(mergedBitrateRanges);

        List<BitrateRange> timeSpentPerBitrate = getTimeSpentPerLayer();

        // Dropped frames are not counted
        long numberOfFramesDropped = -1;

        String playerName = retrievePlayerName();
        String playerVersion = retrievePlayerVersion();
        String platform = "android";
        String osFirmware = Build.VERSION.RELEASE;
        String deviceTypeName = getDeviceTypeName();

        // Create the Metric object with all metrics filled
        Metric retrievedMetrics = new Metric(mCurrentSessionID, mStatusCode, redirectDelay, startupTime,
                streamType, watchingPercentage, playingSeconds,
                sessionDuration, stallCount, maxStallTime, stallTotalTime,
                bufferingCount, maxBufferingTime, bufferingTotalTime, mContentURL, mRedirectedURL, maxBitrate, minBitrate, averageBitrate, lastBitrateIndex, timeSpentPerBitrate, numberOfFramesDropped
                , playerName, playerVersion, platform, osFirmware, deviceTypeName, nanoCDNStatus
       );

        retrievedMetrics.setUUID(uuid);

        // pass a copy of the custom parameters
        retrievedMetrics.setCustomParameters(new HashMap<String, String>(customParameters));
        // Make a copy for further use
        mLastSession = retrievedMetrics;

        LoggerManager.getInstance().printMetricsDebugLogs(retrievedMetrics.toString());
        LoggerManager.getInstance().printMetricsDebugLogs("Metrics are retrieved, ready to be sent");

        return retrievedMetrics;
    }

    /**
     * Sets the address of Zenmetor ops console.
     *
     * @param analyticsPlatformAddress Analytics platform address
     */
    public void setAnalyticsPlatformAddress(String analyticsPlatformAddress) {
        // Stored with a trailing slash so that "fservices/metricsReceiver" can be appended
        // directly. Null or empty clears it.
        if (analyticsPlatformAddress == null || analyticsPlatformAddress.isEmpty()) {
            this.analyticsPlatformAddress = null;
        } else {
            if (analyticsPlatformAddress.endsWith("/")) {
                this.analyticsPlatformAddress = analyticsPlatformAddress;
            } else {
                this.analyticsPlatformAddress = analyticsPlatformAddress + "/";
            }
        }
    }

    /**
     * Sets a custom parameter to be sent with metrics.
     *
     * @param key   The key
     * @param value The value
     */
    public void setCustomParameter(String key, String value) {
        synchronized (customParameters) {
            customParameters.put(key, value);
        }
    }

    /**
     * Sets the device type to be sent in the metrics. No check is done on the string.
     *
     * @param deviceType The device type.
     */
    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }


    public void setNanoCDNStatusDetected() {
        nanoCDNStatus = NANOCDN_STATUS_DETECTED_NOT_USED;
    }

    public void setNanoCDNStatusUsed() {
        nanoCDNStatus = NANOCDN_STATUS_USED;
    }

    public void setRedirectUrl(String playUrl) {
        mRedirectedURL = playUrl;
    }

    /**
     * Sets the listener for session metrics.
     *
     * @param sessionListener the listener to set
     */
    public void setSessionListener(SmartLib.Listener sessionListener) {
        this.sessionListener = sessionListener;
    }

    /**
     * Sets the status code for events tracking (not metrics).
     *
     * @param status value of the current status
     */
    public void setStatusCode(Metric.BPStatusCode status) {
        this.mStatusCode = status;
    }

    /**
     * Sets the uuid.
     *
     * @param uuid the new uuid
     */
    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Sets the http user agent, to use for sending metrics.
     *
     * @param userAgent the new user agent
     */
    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * Starts streaming session by setting content URL.
     *
     * @param contentURL Content URL
     */
    public synchronized void startStreamingSession(String contentURL) {
        LoggerManager.getInstance().printMetricsInfoLogs("Starting streaming session...");
        LoggerManager.getInstance().printMetricsInfoLogs("Player:name=" + retrievePlayerName() + ", version=" + retrievePlayerVersion());
        // Inform of the begins of the redirection process
        notifyStart();

        if (contentURL == null) {
            LoggerManager.getInstance().printMetricsErrorLogs("Exception: You passed a null contentURL, the session will not work properly.");
        }

        if (!isPlayerAttached()) {
            LoggerManager.getInstance().printMetricsInfoLogs("No player attached");
        }

        // Set session attributes
        mIsSessionRunning = true;

        // Reset values
        resetSessionState();

        // Init session object that are released onStop
        initSessionPlayerObjects();

        // Set URL values
        if (contentURL != null) {
            mCurrentSessionID = RequestUtils.getInstance().getTicket(contentURL);
            mTeardownActivated = RequestUtils.getInstance().isTeardownActivated(contentURL, null, this.zenmetorDomainNames, nanoCDNStatus);
            this.mContentURL = contentURL;
            this.mRedirectedURL = contentURL;
        }
        // No redirection is done here
        redirectDelay = 0;

        // Send creation metrics
        boolean sessionCreated = RequestUtils.getInstance().isSessionCreated(contentURL);
        // Creation metrics go only to sessions without a teardown whose content URL is not already
        // a created session.
        if (!mTeardownActivated && !sessionCreated) {
            postCreationMetrics();
        }
        LoggerManager.getInstance().printMetricsInfoLogs("Streaming session started");
    }

    /**
     * Start a streaming session by setting content url and redirect detection.
     *
     * @param contentURL Zenmetor formatted url
     * @return the redirect url if no issue during redirection
     */
    public synchronized String startStreamingSessionWithRedirect(String contentURL) {
        LoggerManager.getInstance().printMetricsInfoLogs("Starting streaming session with redirect...");
        LoggerManager.getInstance().printMetricsInfoLogs("Player:name=" + retrievePlayerName() + ", version=" + retrievePlayerVersion());

        // Inform of the begins of the redirection process
        notifyStart();

        if (contentURL == null) {
            LoggerManager.getInstance().printMetricsErrorLogs("Exception: You passed a null contentURL, the session will not work properly.");
        }

        if (!isPlayerAttached()) {
            LoggerManager.getInstance().printMetricsInfoLogs("No player attached");
        }

        // Reset values
        resetSessionState();

        // Init session object that are released onStop
        initSessionPlayerObjects();

        // Record the redirection start time
        redirectStartDate = System.currentTimeMillis();

        String bkmResult = RedirectorCDNManager.getInstance().getRedirectedUrl(contentURL, getAnalyticsPlatformAddress(), NanoCDNHostManager.getInstance().getCurrentNanoCDNHost(), zenmetorDomainNames);

        bkmResult = RedirectorCDNManager.getInstance().patchBkmResult(bkmResult);

        // Set session id using redirect url info
        mCurrentSessionID = RequestUtils.getInstance().getTicket(bkmResult);
        // The teardown flag and ticket are read from the redirected URL before
        // removeZenmetorParameters strips its parameters.
        mTeardownActivated = RequestUtils.getInstance().isTeardownActivated(contentURL, bkmResult, this.zenmetorDomainNames, nanoCDNStatus);

        // Strip the Zenmetor parameters from the redirected url
        bkmResult = RedirectorCDNManager.getInstance().removeZenmetorParameters(bkmResult);

        mRedirectedURL = bkmResult;

        // Set original url
        if (contentURL != null) {
            this.mContentURL = contentURL;
        }

        // The session counts as running only if redirection returned a non-empty URL. Otherwise
        // endSession will refuse to send.
        if (bkmResult != null && bkmResult.length() > 0) {
            mIsSessionRunning = true;
        }

        notifyRedirectionEnd();

        // Compute the redirection delay
        redirectDelay = System.currentTimeMillis() - redirectStartDate;
        redirectStartDate = 0;
        // The startup time measured in onStartup starts after redirection, so the redirection
        // delay is not counted twice.
        mPlayingStartDate = System.currentTimeMillis();

        // Send creation metrics if sessionID has never been used
        boolean sessionCreated = RequestUtils.getInstance().isSessionCreated(contentURL);
        if (!isTeardownActive() && !sessionCreated) {
            postCreationMetrics();
        }
        return bkmResult;
    }

    /**
     * Ends streaming session, the player release and metrics manager.
     */
    public synchronized void stopStreamingSession() {
        LoggerManager.getInstance().printMetricsInfoLogs("Stopping streaming session...");
        // 1st call the standard stop API
        onStop();
        releaseSessionPlayerObjects();
        // 2nd inform of the session End
        notifyStop(mStatusCode);
        // By default send end and teardown
        endSession();
    }

    /**
     * Use this method to make this instance the one used for metric generation : set the static reference of this metric manager.
     */
    public void useMetricManager() {
        setMetricManager(this);
    }

    private void sendTeardown(Metric metric) {
        if (mRedirectedURL != null && !mRedirectedURL.isEmpty()) {
            String teardownURL = mRedirectedURL;

            // Same URL shaping as the keepalive. The status code and the teardown metrics query
            // follow the "teardown/" path segment.
            int queryIndex = teardownURL.indexOf("?");
            if (queryIndex > 0) {
                teardownURL = teardownURL.substring(0, queryIndex);
            }

            String separator = "";
            if (!teardownURL.endsWith("/")) {
                separator = "/";
            }
            teardownURL += separator + "teardown/";

            String statusCodeString = metric.getStatusCode().getStringValue();
            teardownURL += statusCodeString;

            teardownURL += "?metrics=" + metric.getTeardownMetricsString();

            SendTeardownAsyncTask teardownTask = new SendTeardownAsyncTask(teardownURL, userAgent, null);
            teardownTask.execute(metric);
        } else {
            LoggerManager.getInstance().printMetricsErrorLogs("Can't send teardown because redirect url is null");
        }
    }

    /**
     * Notify listeners for the event change to rebuffering finished
     */
    private void notifyRebufferingStop() {
        synchronized (metricsEventsListeners) {
            for (MetricsEventsListener listener : metricsEventsListeners) {
                listener.onRebufferingStop();
            }
        }
    }


    private void recordBuffering(boolean isStarted, long bufferingTime) {
        LoggerManager.getInstance().printMetricsDebugLogs("Player buffered during " + bufferingTime + "ms");

        // Notify the buffering end event
        notifyRebufferingStop();

        // Cumulates buffering times
        bufferingCount += 1;
        bufferingTotalTime += bufferingTime;
        if (bufferingTime > maxBufferingTime) {
            // The maximum is stored as an int, while the comparison is done in long.
            maxBufferingTime = (int) bufferingTime;
        }
    }

    private void recordStall(boolean isStarted, long bufferingTime) {
        LoggerManager.getInstance().printMetricsDebugLogs("Player stalled during " + bufferingTime + "ms");

        // Notify the stalling end event
        notifyStallStop();

        // Cumulates stall times
        stallCount += 1;
        stallTotalTime += bufferingTime;
        if (bufferingTime > maxStallTime) {
            maxStallTime = (int) bufferingTime;
        }
    }

    private void updateBitrateStats(List<BitrateRange> bitrateRangesMerged) {

        averageBitrate = 0;
        minBitrate = 0;
        maxBitrate = 0;

        // Compute bitrate stat if there is a least one element in the list
        int bitrateRangesCount = bitrateRangesMerged.size();
        if (bitrateRangesCount == 0) {
            LoggerManager.getInstance().printMetricsVerboseLogs("No switching bitrate");
            return;
        }

        // Set the first bitrate as the min
        BitrateRange initBitrateRange = bitrateRangesMerged.get(0);
        // The minimum is seeded from the first range. The maximum starts at 0, which is safe as
        // long as bitrates are non-negative.
        minBitrate = initBitrateRange.getBitrate();

        double averageBitrateWeightedValue = 0;
        double weightSum = 0;

        int bitrate;
        double duration;
        for (BitrateRange bitrateRange : bitrateRangesMerged) {
            if (bitrateRange.getBitrate() < minBitrate) {
                minBitrate = bitrateRange.getBitrate();
            }
            if (bitrateRange.getBitrate() > maxBitrate) {
                maxBitrate = bitrateRange.getBitrate();
            }
            bitrate = bitrateRange.getBitrate();
            duration = (double) bitrateRange.getDuration();
            averageBitrateWeightedValue += bitrate * duration;
            weightSum += (double) bitrateRange.getDuration();
        }

        // The average is weighted by duration, so 1000 kbps for 3 s and 2000 kbps for 1 s gives
        // 1250. A zero weight sum gives NaN, which passes every check and casts to 0.
        double average = averageBitrateWeightedValue / weightSum;
        // An average outside [min, max], or negative, is reported as -1.
        if (average < 0) {
            average = -1;
            LoggerManager.getInstance().printMetricsDebugLogs("Failed retrieving average bitrate");
        } else if (average > maxBitrate) {
            average = -1;
            LoggerManager.getInstance().printMetricsDebugLogs("Average bitrate can't be greater than max bitrate");
        } else if (average < minBitrate) {
            average = -1;
            LoggerManager.getInstance().printMetricsDebugLogs("Average bitrate can't be less than min bitrate");
        }
        averageBitrate = (int) average;
    }

    /**
     * Notify listeners for the event change to pause
     */
    private void notifyPause() {
        synchronized (metricsEventsListeners) {
            for (MetricsEventsListener listener : metricsEventsListeners) {
                listener.onPause();
            }
        }
    }

    /**
     * Notify listeners for the event change to seek
     */
    private void notifySeek(long fromPosition, long toPosition) {
        synchronized (metricsEventsListeners) {
            for (MetricsEventsListener listener : metricsEventsListeners) {
                listener.onSeek(fromPosition, toPosition);
            }
        }
    }

    /**
     * Notify listeners for the event report of a metrics update during a keepalive
     */
    private void notifyKeepaliveReport(SessionReport report) {
        synchronized (metricsEventsListeners) {
            for (MetricsEventsListener listener : metricsEventsListeners) {
                listener.onKeepaliveSessionReportUpdateRequested(report);
            }
        }
    }

    /**
     * Start  streaming session by infomring teh content and redirection url directly
     * @param contentURL - Content URL
     * @param redirectedURL - Redirect URL
     */
    public synchronized void startStreamingSession(String contentURL, String redirectedURL) {
        LoggerManager.getInstance().printMetricsInfoLogs("Starting streaming session...");
        LoggerManager.getInstance().printMetricsInfoLogs("Player:name=" + retrievePlayerName() + ", version=" + retrievePlayerVersion());
        // Inform of the end of the redirection process
        notifyRedirectionEnd();

        if (contentURL == null) {
            LoggerManager.getInstance().printMetricsErrorLogs("Exception: You passed a null contentURL, the session will not work properly.");
        }
        if (redirectedURL == null) {
            LoggerManager.getInstance().printMetricsErrorLogs("Exception: You passed a null redirectURL, the session will not work properly.");
        }

        if (!isPlayerAttached()) {
            LoggerManager.getInstance().printMetricsInfoLogs("No player attached");
        }

        // If redirectStartDate is not set, we cannot measure redirection delay, which is then 0. A
        // start date is used by one session only.
        if (redirectStartDate > 0) {
            redirectDelay = System.currentTimeMillis() - redirectStartDate;
            redirectStartDate = 0;
        } else {
            redirectDelay = 0;
        }

        // Reset values
        resetSessionState();

        // Init session object that are released onStop
        initSessionPlayerObjects();

        // Mark the session as running
        mIsSessionRunning = true;

        if (contentURL != null) {
            this.mContentURL = contentURL;
        }

        // Set value for the StreamingURL
        if (redirectedURL != null) {
            String nanoCDNHost = NanoCDNHostManager.getInstance().getCurrentNanoCDNHost();
            // A nanoCDN host inside the redirected URL marks it as used, and any other host marks
            // it detected only. This must run before isTeardownActivated, which reads
            // nanoCDNStatus.
            if (nanoCDNHost != null && !nanoCDNHost.isEmpty()) {
                if (redirectedURL.contains("://" + nanoCDNHost)) {
                    setNanoCDNStatusUsed();
                } else {
                    setNanoCDNStatusDetected();
                }
            }
            mCurrentSessionID = RequestUtils.getInstance().getTicket(redirectedURL);
            mTeardownActivated = RequestUtils.getInstance().isTeardownActivated(contentURL, redirectedURL, this.zenmetorDomainNames, nanoCDNStatus);
            this.mRedirectedURL = redirectedURL;
        }

    }

    private void addWatchingRange(long begin, long end) {
        // Empty or reversed ranges (begin >= end) are dropped, as are all ranges before startup.
        if (watchingRanges != null && mIsStarted && begin < end) {
            WatchingRange newWatchingRange = new WatchingRange(begin, end);
            watchingRanges.add(newWatchingRange);
            LoggerManager.getInstance().printMetricsVerboseLogs("Add watching range, duration " + newWatchingRange.getDuration() + "ms");
        }
    }

    private void addBitrateRange(float theBitrate) {
        currentBitrate = theBitrate;
        // An end of -1 marks the range as still open until updateLastBitrateRange closes it.
        BitrateRange newBitrateRange = new BitrateRange(System.currentTimeMillis(), -1L, (int) theBitrate);
        LoggerManager.getInstance().printMetricsVerboseLogs("Adding bitrate: (" + newBitrateRange + ")");
        bitrateRanges.add(newBitrateRange);
        currentBitrateRange = newBitrateRange;
    }

    private void postEndMetrics(Metric metric) {
        String analyticsAddress = getAnalyticsPlatformAddress();
        if(analyticsAddress != null) {
            String urlString = analyticsAddress + "fservices/metricsReceiver";
            PostMetricsAsyncTask postMetricsTask = new PostMetricsAsyncTask(urlString, null);
            postMetricsTask.execute(metric);
        }
        else {
            LoggerManager.getInstance().printMetricsWarnLogs("Metrics platform URL is null, end metrics won't be posted anywhere.");
        }
    }

    private void notifyFirstImage(int currentBitrate, long startTime) {
        synchronized (metricsEventsListeners) {
            for (MetricsEventsListener listener : metricsEventsListeners) {
                listener.onFirstImage(currentBitrate, startTime);
            }
        }
    }

    /**
     * Notify listeners for the event change to switch layer
     */
    private void notifyLayerSwitch(int bitrate) {
        synchronized (metricsEventsListeners) {
            for (MetricsEventsListener listener : metricsEventsListeners) {
                listener.onLayerSwitch(bitrate);
            }
        }
    }

    /**
     * Notify listeners for the event change to buffering
     */
    private void notifyBufferingStart() {
        synchronized (metricsEventsListeners) {
            for (MetricsEventsListener listener : metricsEventsListeners) {
                listener.onBufferingStart();
            }
        }
    }

    /**
     * Notify listeners for the event change to stop
     */
    private void notifyStop(Metric.BPStatusCode statusCode) {
        synchronized (metricsEventsListeners) {
            for (MetricsEventsListener listener : metricsEventsListeners) {
                listener.onStop(statusCode);
            }
        }
    }

    /**
     * Notify listeners for the event notifying metrics
     */
    private void notifyEndSessionReport(SessionReport report) {
        synchronized (metricsEventsListeners) {
            for (MetricsEventsListener listener : metricsEventsListeners) {
                listener.onEndSessionReportUpdateRequested(report);
            }
        }
    }
}
