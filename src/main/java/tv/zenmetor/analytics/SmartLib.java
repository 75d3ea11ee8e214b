package tv.zenmetor.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.support.annotation.NonNull;

import tv.zenmetor.analytics.ad.InternalAdManager;
import tv.zenmetor.analytics.metrics.MetricsManagerCmn;
import tv.zenmetor.analytics.model.Metric;
import tv.zenmetor.analytics.network.NanoCDNHostManager;
import tv.zenmetor.analytics.tracker.SessionTrackerManager;
import tv.zenmetor.logger.LoggerManager;

/**
 * The {@link SmartLib} lets you integrate the analytics service with your client software.
 * This class gives your client the redirected stream URL and reports playback metrics.
 */
public class SmartLib extends BroadcastReceiver {

    public static String CURRENT_CLASS_NAME = "BpkSmartLib";

    /**
     * The teardown is disabled.
     */
    public static final int FORCE_TEARDOWN_DISABLED = -1;

    /**
     * The teardown keeps its default behavior.
     */
    public static final int FORCE_TEARDOWN_DEFAULT = 0;

    /**
     * The teardown is enabled.
     */
    public static final int FORCE_TEARDOWN_ENABLED = 1;

    // ========================================================================================= //
    // Static
    // ========================================================================================= //

    private static SmartLib instance = null;

    // ========================================================================================= //
    // Fields
    // ========================================================================================= //

    private Context applicationContext;
    private int forceTeardown = FORCE_TEARDOWN_DEFAULT;
    private boolean initialized = false;
    private boolean setupDone = false;
    private boolean networkDown = true;

    private Object mNetworkCallback = null;

    // ========================================================================================= //
    // Interfaces
    // ========================================================================================= //

    public interface Listener {
        void onSessionEndsWithMetric(String jsonString);
    }

    public interface NanoCDNReceiver {
        void onNanoCDNFound(String hostname);
        void onNanoCDNLost();
    }

    // ========================================================================================= //
    // Static access
    // ========================================================================================= //
    public static synchronized SmartLib getInstance() {
        // Synchronized so that two threads calling this at once share one instance. release()
        // clears it, and the next call returns a fresh object with default fields.
        if (instance == null) {
            instance = new SmartLib();
        }
        return instance;
    }

    // ========================================================================================= //
    // Public
    // ========================================================================================= //

    public void attachPlayer(Object player, Object playerListener) {
        // Only one player is tracked at a time. A still-attached player is released before the new
        // one is set, so its listener does not keep reporting into the metrics manager.
        if (MetricsManagerCmn.getMetricManager().isPlayerAttached()) {
            LoggerManager.getInstance().printDebugLogs(CURRENT_CLASS_NAME, "Attaching a player while one is still active, detaching first...");
            MetricsManagerCmn.getMetricManager().releasePlayer();
        }
        MetricsManagerCmn.getMetricManager().initPlayer(player);
        MetricsManagerCmn.getMetricManager().initPlayerListener(playerListener);
    }

    public synchronized void detachPlayer() {
        // A player cannot be released mid-session. The call is only logged and the player stays
        // attached.
        if (MetricsManagerCmn.getMetricManager().isSessionRunning()) {
            LoggerManager.getInstance().printErrorLogs(CURRENT_CLASS_NAME, "Exception: You cannot detach the player when a session is running");
        } else {
            MetricsManagerCmn.getMetricManager().releasePlayer();
        }
    }

    public Context getApplicationContext() {
        return this.applicationContext;
    }

    public int getForceTeardown() {
        return this.forceTeardown;
    }

    public Object getListener() {
        return MetricsManagerCmn.getMetricManager();
    }

    /**
     * Returns an empty string, not null, when init() has not run.
     */
    public synchronized String getQuery() {
        String query = "";
        if (initialized) {
            query = MetricsManagerCmn.getMetricManager().getQuery();
        } else {
            LoggerManager.getInstance().printErrorLogs(CURRENT_CLASS_NAME, "Exception: Implementation error, SmartLib.init(...) should be called prior to SmartLib.getQuery(...)");
        }
        return query;
    }

    /**
     * Returns an empty string before init(). Otherwise this starts a streaming session as a side
     * effect, so it should be called once per session.
     */
    public synchronized String getURL(String url) {
        String redirectUrl = "";
        if (initialized) {
            redirectUrl = MetricsManagerCmn.getMetricManager().startStreamingSessionWithRedirect(url);
            if (DiversityManager.getInstance().isActive()) {
                // Only a non-empty redirect is rewritten. The rewritten URL is pushed back to the
                // metrics manager so reported metrics match the URL handed to the player.
                if (redirectUrl != null && !redirectUrl.isEmpty()) {
                    redirectUrl = DiversityManager.getInstance().rewriteUrl(redirectUrl);
                    MetricsManagerCmn.getMetricManager().setRedirectUrl(redirectUrl);
                }
            }
        }
        else {
            LoggerManager.getInstance().printErrorLogs(CURRENT_CLASS_NAME, "Exception: Implementation error, SmartLib.init(...) should be called prior to SmartLib.getURL(...)");
        }
        return redirectUrl;
    }

    // ----------------------------------------------------------------------------------------- //
    // Init
    // ----------------------------------------------------------------------------------------- //

    /**
     * Initialize the library before using it.
     * Should be invoked before creating your streaming session.
     *
     * @param context application context, needed to detect any change in the network connectivity.
     * @param analyticsAddress the domain name or the IP of the analytics server.
     * @param nanoCDNHost the domain name or IP of the NanoCDN to use.
     * @param zenmetorDomainNames list of domain names passed to the metrics manager (optional)
     */
    public synchronized void init(Context context, String analyticsAddress, String nanoCDNHost, String zenmetorDomainNames) {
        // Set first, so getURL and getQuery work even if a later step here fails.
        initialized = true;

        if (context != null) {
            setContext(context);
        } else {
            LoggerManager.getInstance().printErrorLogs(CURRENT_CLASS_NAME,"Exception: You passed a null applicationContext, some features will not work properly.");
        }

        // Init services
        LoggerManager.getInstance().printInfoLogs(CURRENT_CLASS_NAME,"Init SmartLib...");
        LoggerManager.getInstance().printInfoLogs(CURRENT_CLASS_NAME,"Version: " + SmartLib.getInstance().getVersion());
        LoggerManager.getInstance().printInfoLogs(CURRENT_CLASS_NAME,"Parameters:analyticsAddress=" + analyticsAddress +
                ", nanoCDNHost=" + nanoCDNHost + ", zenmetorDomainNames=" + zenmetorDomainNames);

        // Order matters: the session tracker and ad manager are given the metrics manager, which
        // must already be initialised.
        NanoCDNHostManager.getInstance().init(nanoCDNHost);
        MetricsManagerCmn.getMetricManager().init(null, null, analyticsAddress, zenmetorDomainNames);
        SessionTrackerManager.getInstance().init(MetricsManagerCmn.getMetricManager());

        // applicationContext may still be null if init was given a null context and setContext was
        // never called.
        InternalAdManager.getInstance().init(applicationContext, MetricsManagerCmn.getMetricManager());

        // Setup the network callbacks
        if (!setupDone) {
            setupDone = true;

            // StrictMode policy is per thread, so it must be applied on the main thread. Off the
            // main thread it is posted there and takes effect later, not before this method
            // returns.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                allowNetworkOnMainThread();
            }
            else {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> allowNetworkOnMainThread());
            }

            // Register the BroadcastReceiver
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final ConnectivityManager cm = applicationContext != null
                        ? (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE)
                        : null;
                if (cm != null) {
                    // A default request with no capability filter, so changes on any network
                    // trigger a recheck.
                    NetworkRequest.Builder builder = new NetworkRequest.Builder();

                    ConnectivityManager.NetworkCallback networkCallback =
                            new ConnectivityManager.NetworkCallback() {
                                @Override
                                public void onAvailable(@NonNull Network network) {
                                    // Both callbacks ignore the Network given and re-read the
                                    // active network in onReceive. The intent is null here, and
                                    // onReceive does not use it.
                                    onReceive(applicationContext, null);
                                }

                                @Override
                                public void onLost(@NonNull Network network) {
                                    onReceive(applicationContext, null);
                                }
                            };
                    // Kept as Object so this class still loads on releases without the
                    // NetworkCallback type. release() casts it back to unregister.
                    mNetworkCallback = networkCallback;
                    cm.registerNetworkCallback(builder.build(), networkCallback);
                }
            } else {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                if (applicationContext != null)
                    applicationContext.registerReceiver(this, intentFilter);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if (activeNetwork != null) {
            // A connected event is pushed on every callback, even if the network was already up.
            if (activeNetwork.getState() == NetworkInfo.State.CONNECTED) {
                networkDown = false;
                LoggerManager.getInstance().printDebugLogs(CURRENT_CLASS_NAME,"Wifi: new network connected");
                NanoCDNHostManager.getInstance().pushOutsideEvent(NanoCDNHostManager.NANOCDNHOST_EVENT_NET_UP);
            }
            else if (activeNetwork.getState() == NetworkInfo.State.DISCONNECTED && !networkDown){
                // we don't want to discover if network was already down
                networkDown = true;
                LoggerManager.getInstance().printDebugLogs(CURRENT_CLASS_NAME,"Wifi: network disconnected ");
                NanoCDNHostManager.getInstance().pushOutsideEvent(NanoCDNHostManager.NANOCDNHOST_EVENT_NET_DOWN);
            }
        }
        else {
            networkDown = true;
            LoggerManager.getInstance().printDebugLogs(CURRENT_CLASS_NAME,"Wifi: network disconnected ");
            NanoCDNHostManager.getInstance().pushOutsideEvent(NanoCDNHostManager.NANOCDNHOST_EVENT_NET_DOWN);
        }
    }

    public void registerNanoCDNReceiver(NanoCDNReceiver receiver) {
        NanoCDNHostManager.getInstance().registerNanoCDNReceiver(receiver);
    }

    public void registerOSDstatistics(Listener listener) {
        MetricsManagerCmn.getMetricManager().setSessionListener(listener);
    }

    /**
     * Make sure to call this method once all streaming sessions have been stopped.
     * This will release every manager and allow for a fresh restart.
     * WARNING : DO NOT attempt to de-initialize the Smart Lib and then re-initialize it while a streaming session is running.
     */
    public synchronized void release() {
        // Calling before init, or twice, skips teardown but still clears the singleton.
        if (initialized) {

            LoggerManager.getInstance().printInfoLogs(CURRENT_CLASS_NAME,"Releasing SmartLib...");

            // Unregistering only happens when a context exists, which matches registration, since
            // that also needed one.
            if (applicationContext != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (mNetworkCallback != null) {
                        final ConnectivityManager cm =
                                (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                        cm.unregisterNetworkCallback((ConnectivityManager.NetworkCallback) mNetworkCallback);
                    }
                    mNetworkCallback = null;
                } else {
                    applicationContext.unregisterReceiver(this);
                }
            }

            MetricsManagerCmn.getMetricManager().release();
            NanoCDNHostManager.getInstance().release();
            LoggerManager.getInstance().resetLogs();
            InternalAdManager.getInstance().release();
            SessionTrackerManager.getInstance().release();

            forceTeardown = FORCE_TEARDOWN_DEFAULT;
            initialized = false;
        }

        // After this, getInstance() builds a new object, so earlier references to this one are
        // stale.
        instance = null;
    }

    /**
     * An application context is needed for system functions such as the network connection status.
     *
     * @param context Application Context
     */
    public void setContext(Context context) {
        // Only the application context is kept, so an Activity passed in is not held past its
        // lifetime. context must be non-null.
        applicationContext = context.getApplicationContext();
    }

    public void setCustomParameter(String customParamKey, String customParamValue) {
        MetricsManagerCmn.getMetricManager().setCustomParameter(customParamKey, customParamValue);
    }

    public void setDeviceType(String deviceType) {
        MetricsManagerCmn.getMetricManager().setDeviceType(deviceType);
    }

    /**
     * Sets the teardown mode.
     * Possible values are: FORCE_TEARDOWN_ENABLED or FORCE_TEARDOWN_DISABLED or FORCE_TEARDOWN_DEFAULT
     *
     * @param forceTeardown values above 0 enable it, values below 0 disable it, 0 keeps the default.
     */
    public void setForceTeardown(int forceTeardown) {
        // Clamps any int to the three constants. For example 5 becomes ENABLED and -3 becomes
        // DISABLED.
        if (forceTeardown >= FORCE_TEARDOWN_ENABLED) {
            this.forceTeardown = FORCE_TEARDOWN_ENABLED;
        } else if (forceTeardown <= FORCE_TEARDOWN_DISABLED) {
            this.forceTeardown = FORCE_TEARDOWN_DISABLED;
        } else {
            this.forceTeardown = FORCE_TEARDOWN_DEFAULT;
        }
    }

    /**
     * Set the delay in milliseconds to resolve the nanocdn provider after a failure.
     *
     * @param delay the retry delay in milliseconds.
     */
    public void setNanoCDNResolvingRetryDelay(long delay) {
        NanoCDNHostManager.getInstance().setNanoCDNResolvingRetryDelay(delay);
    }

    public void setUUID(String uuid) {
        // Keeps at most the first 32 characters; null throws here.
        if (uuid.length() > 32) {
            MetricsManagerCmn.getMetricManager().setUUID(uuid.substring(0, 32));
        } else {
            MetricsManagerCmn.getMetricManager().setUUID(uuid);
        }
    }

    public void setUserAgent(String userAgent) {
        MetricsManagerCmn.getMetricManager().setUserAgent(userAgent);
    }

    public synchronized void startStreamingSession(String url, String initialCDN) {
        MetricsManagerCmn.getMetricManager().startStreamingSession(url, initialCDN);
    }

    // --------------------------------------------------------------------------------------------
    // Deprecated
    // --------------------------------------------------------------------------------------------

    /**
     * @param context applicationContext
     * @param player the player object to attach, can be null
     * @param playerListener object attached to the player, can be null
     * @param analyticsAddress the domain name or the IP of the analytics server
     * @param domainName the NanoCDN host to use
     * @param zenmetorDomainNames list of domain names passed to the metrics manager (optional)
     * @deprecated Please use SmartLib.getInstance().init(context, analyticsAddress, nanoCDNHost, zenmetorDomainNames) instead
     */
    @Deprecated
    public synchronized void init(Context context, Object player, Object playerListener, String analyticsAddress, String domainName, String zenmetorDomainNames) {
        // Only logs; a null player is accepted.
        if (player == null){
            LoggerManager.getInstance().printDebugLogs(CURRENT_CLASS_NAME, "Initializing with a null player, please set the player before getURL/startStreamingSession with SmartLib.getInstance().attachPlayer(...)");
        }
        init(context, analyticsAddress, domainName, zenmetorDomainNames);

        if (player != null) {
            attachPlayer(player, playerListener);
        }
        else {
            // With no player the previous one is detached, unless a session is running, in which
            // case it stays.
            detachPlayer();
        }
    }

    /**
     * @param player the player object to attach, can be null.
     * @param analyticsAddress the domain name or the IP of the analytics server.
     * @param diversityEnabled a boolean that tell us if the application uses diversity or not.
     * @param forceTeardownEnabled a boolean that tell us if the application uses forceTeardown or not.
     * @param domainName the NanoCDN host to use.
     * @param zenmetorDomainNames list of domain names passed to the metrics manager (optional)
     * @deprecated Please use SmartLib.getInstance().init(context, analyticsAddress, nanoCDNHost, zenmetorDomainNames) instead
     */
    @Deprecated
    public synchronized void init(Object player, Object playerListener, String analyticsAddress, boolean diversityEnabled, boolean forceTeardownEnabled, String domainName, String zenmetorDomainNames) {
        // Diversity and teardown are set before the shared init runs, so both are in place when
        // init runs.
        if (diversityEnabled) {
            DiversityManager.getInstance().init();
        } else {
            DiversityManager.getInstance().release();
        }

        if (forceTeardownEnabled) {
            setForceTeardown(SmartLib.FORCE_TEARDOWN_ENABLED);
        } else {
            // false maps to DEFAULT, not DISABLED.
            setForceTeardown(SmartLib.FORCE_TEARDOWN_DEFAULT);
        }
        LoggerManager.getInstance().printWarnLogs(CURRENT_CLASS_NAME, "WARNING: this init method is deprecated, please use SmartLib.getInstance().init(player, playerListener, analyticsAddress, nanoCDNHost, zenmetorDomainNames), SmartLib.getInstance().setForceTeardown(forceTeardown) before init and SmartLib.getInstance().setContext(applicationContext) before init to keep same behavior");
        // Uses whatever context setContext stored earlier, which may be null.
        init(applicationContext, player, playerListener, analyticsAddress, domainName, zenmetorDomainNames);
    }

    /**
     * Set the URL to stream and start the analytics session.
     *
     * @param url the URL of video stream from the origin server.
     */
    public synchronized void startStreamingSession(String url) {
        MetricsManagerCmn.getMetricManager().startStreamingSession(url);
    }

    /**
     * Make sure to call this method once the resource is stopped or when you have finished watching it.
     */
    public synchronized void stopStreamingSession() {
        MetricsManagerCmn.getMetricManager().stopStreamingSession();
    }

    /**
     * Make sure to call this method once the resource is stopped or when you have finished
     * watching it.
     */
    public synchronized void stopStreamingSession(Metric.BPStatusCode status) {
        // The status must be set before stopping, so it is included with the session's final
        // metrics.
        MetricsManagerCmn.getMetricManager().setStatusCode(status);
        stopStreamingSession();
    }

    /**
     * Attach a new player to analytics. This will allow to send analytics from the attached object
     * @param player the player object living for the lifetime of the player.
     */
    public synchronized void attachPlayer(Object player) {
        this.attachPlayer(player, null);
    }

    public String getVersion() {
        return "02.06.09.2650";
    }

    private static void allowNetworkOnMainThread() {
        // Builds from an empty builder, so only network access is permitted and the main thread's
        // other StrictMode checks are dropped, not just network.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
        StrictMode.setThreadPolicy(policy);
    }
}
