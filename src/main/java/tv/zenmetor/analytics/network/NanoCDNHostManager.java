package tv.zenmetor.analytics.network;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import tv.zenmetor.analytics.SmartLib;
import tv.zenmetor.analytics.request.HostResolvingAsyncTask;
import tv.zenmetor.logger.LoggerManager;

/**
 * Manager for nanoCDN hosts handling (discovered or configured) in SmartLib
 *  - Check event-handler for network management
 *  - Stop / resume host resolving on app background / foreground
 *  - Send event to the host resolving manager
 */
public class NanoCDNHostManager implements LifecycleObserver {

    //////////////////////////////
    // Private attributes
    ////////////////////////////////////

    public static final String CURRENT_CLASS_NAME = "BpkNanoCDNHostMgr";

    public static final String NANOCDN_HOST_DEFAULT = "localhost";

    /**
     * Retry delay in ms used by resolving tasks until setNanoCDNResolvingRetryDelay changes it.
     */
    public static final long DEFAULT_NANOCDN_RESOLVING_RETRY_DELAY = 60000;
    private static NanoCDNHostManager instance;

    /**
     * Starts empty rather than null, so the first init call goes through the equals comparison
     * branch.
     */
    @Nullable
    private String configHost = "";
    private final List<NanoCDNDescr> nanoCDNList = new ArrayList<>();
    @Nullable
    private String currentHost = "";

    @Nullable
    private HostResolvingAsyncTask resolvingTask;
    @Nullable
    private SmartLib.NanoCDNReceiver receiver;
    private final Handler handler;

    // Used for network resolving logic
    private boolean inBackground;
    private boolean networkAvailable;
    /**
     * Time of the last accepted or ignored config or net-up event, used for the 1 s debounce; 0
     * means the next event always passes.
     */
    private long lastEventTime;
    private long retryDelay;

    public static final int NANOCDNHOST_EVENT_NEW_CONFIG_HOST = 0;
    public static final int NANOCDNHOST_EVENT_NET_UP = 1;
    public static final int NANOCDNHOST_EVENT_NET_DOWN = 2;

    private NanoCDNHostManager() {
        handler = new Handler(Looper.getMainLooper());
        lastEventTime = 0;
        retryDelay = DEFAULT_NANOCDN_RESOLVING_RETRY_DELAY;
    }

    ////////////////////////////////////
    // Private methods
    ////////////////////////////////////

    // new config event handler (events closer than 1s to the previous one are ignored)
    private void handleNewConfigEvent() {

        // Any event less than a second after the previous one is dropped (pushing a new config
        // host clears the time first). The timestamp is refreshed even when the event is dropped,
        // so a burst of events keeps extending the quiet period.
        if (System.currentTimeMillis() - lastEventTime > 1000) {
            LoggerManager.getInstance().printDebugLogs(CURRENT_CLASS_NAME, "Receive Event New config");
            clearHostResolution();
            launchHostResolution();
        } else {
            LoggerManager.getInstance().printDebugLogs(CURRENT_CLASS_NAME, "Receive Event New config but ignored");
        }

        lastEventTime = System.currentTimeMillis();
    }

    private void handleNetUpEvent() {
        if (System.currentTimeMillis() - lastEventTime > 1000) {
            LoggerManager.getInstance().printDebugLogs(CURRENT_CLASS_NAME, "Receive Event Net up");
            clearHostResolution();
            launchHostResolution();
        } else {
            LoggerManager.getInstance().printDebugLogs(CURRENT_CLASS_NAME, "Receive Event Net up but ignored");
        }
        lastEventTime = System.currentTimeMillis();
    }

    private void handleNetDownEvent() {
        LoggerManager.getInstance().printDebugLogs(CURRENT_CLASS_NAME, "Receive Event Net down");
        clearHostResolution();
        // Reset so the first net-up after a drop is never debounced.
        lastEventTime = 0;
    }

    ////////////////////////////////////
    // Public methods
    ////////////////////////////////////

    /**
     * Create singleton of nanoCDN manager
     *
     * @return Singleton instance
     */
    public static synchronized NanoCDNHostManager getInstance() {
        if (instance == null) {
            instance = new NanoCDNHostManager();
        }

        return instance;
    }

    /**
     * Add a new nanoCDN descriptor in the sorted table
     *
     * @param nanoCDNDescr descriptor to add
     * @return Number of referenced nanoCDN
     */
    public int addNanoCDN(@NonNull NanoCDNDescr nanoCDNDescr) {

        float ratio = nanoCDNDescr.getRatio();
        int insertIndex = 0;
        boolean insert = false;

        boolean empty = nanoCDNList.size() == 0;

        //sorting table according its capability
        for (int i = 0; i < nanoCDNList.size() && !insert; i++) {
            if (ratio > nanoCDNList.get(i).getRatio()) {
                insertIndex = i;
                insert = true;
            }
        }

        if (insert) {
            nanoCDNList.add(insertIndex, nanoCDNDescr);
        } else {
            nanoCDNList.add(nanoCDNDescr);
        }

        if (empty) {
            LoggerManager.getInstance().printInfoLogs(CURRENT_CLASS_NAME, "onNanoCDNFound: " + nanoCDNDescr.getJsonAccountId() + (receiver == null ? " (no receiver)" : ""));

            if (receiver != null) {
                receiver.onNanoCDNFound(nanoCDNDescr.getJsonAccountId());
            }
        }

        return getNanoCDNCount();
    }

    /**
     * Clear all host resolving elements (stop resolving thread & mdns manager and clear the host list)
     */
    public void clearHostResolution() {
        if (resolvingTask != null) {
            resolvingTask.stopResolving();
            resolvingTask = null;
        }

        // Runs even when no task exists, so mDNS discovery is always released too.
        MdnsManager.getInstance().release();
        clearNanoCDNList();
    }

    /**
     * Clear the nanoCDN list
     */
    public void clearNanoCDNList() {

        // The lost callback fires only if something was actually listed, so repeated clears do not
        // produce duplicate notifications.
        if (nanoCDNList.size() != 0) {
            nanoCDNList.clear();
            setCurrentNanoCDNHost("");
            LoggerManager.getInstance().printInfoLogs(CURRENT_CLASS_NAME, "onNanoCDNLost" + (receiver == null ? " (no receiver)" : ""));
            if (receiver != null) {
                receiver.onNanoCDNLost();
            }
        }
    }

    /**
     * Get the current nanoCDN host (the first one in the list if not set)
     *
     * @return The current nanoCDN host
     */
    @Nullable
    public String getCurrentNanoCDNHost() {
        //If nanoCDN ip not set, get first element from nanoCDN ordered list
        if (currentHost != null && currentHost.length() == 0 && nanoCDNList.size() > 0) {
            return nanoCDNList.get(0).getHostIP();
        } else {
            return currentHost;
        }
    }

    /**
     * Get the number of referenced nanoCDN
     *
     * @return Number of referenced nanoCDN
     */
    public int getNanoCDNCount() {
        return nanoCDNList.size();
    }

    /**
     * Get the list of referenced nanoCDN
     *
     * @return List of string (nanoCDN ip)
     */
    @NonNull
    public List<String> getNanoCDNHostList() {

        List<String> nanoCDNHostList = new ArrayList<>();

        for (int i = 0; i < nanoCDNList.size(); i++) {
            nanoCDNHostList.add(nanoCDNList.get(i).getHostIP());
        }
        return nanoCDNHostList;
    }

    /**
     * Set the configured nanoCDN host (new config event if changed) and observe the app lifecycle
     */
    public void init(@Nullable String nanoCDNHost) {

        // Any change of config host, including to null, queues a new-config event; setting the
        // same value again queues nothing. The lifecycle observer is added on every call.
        if (this.configHost == null && nanoCDNHost != null) {
            this.configHost = nanoCDNHost;
            pushOutsideEvent(NANOCDNHOST_EVENT_NEW_CONFIG_HOST);
        } else if (this.configHost != null && !this.configHost.equals(nanoCDNHost)) {
            this.configHost = nanoCDNHost;
            pushOutsideEvent(NANOCDNHOST_EVENT_NEW_CONFIG_HOST);
        }

        inBackground = false;
        networkAvailable = true;

        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    /**
     * Launch nanoCDN host resolving if needed
     * Launch the mdns discovery if discovery is set in the config host
     */
    public void launchHostResolution() {

        boolean configHostSet = (configHost != null && !configHost.isEmpty());
        String currentNanoCDNHost = getCurrentNanoCDNHost();

        if (configHostSet) {

            // A config host containing "discover" switches to mDNS discovery instead of resolving
            // the string as a host name.
            if (configHost.contains("discover")) {
                MdnsManager.getInstance().init(SmartLib.getInstance().getApplicationContext());
            } else if ((currentNanoCDNHost != null) && !getCurrentNanoCDNHost().equals(configHost) && !inBackground) {
                resolveNanoCDNHost(this.configHost);
            }
        }
    }

    /**
     * Action managed when going to background (clear the nanoCDN host resolving if running)
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground() {
        inBackground = true;
        if (resolvingTask != null) {
            if (resolvingTask.isActive()) {
                LoggerManager.getInstance().printDebugLogs(CURRENT_CLASS_NAME, "Host resolving will be resumed when the app will be restored");
            }
            // The task is dropped rather than paused. The foreground handler creates a new one
            // from configHost.
            resolvingTask.stopResolving();
            resolvingTask = null;
        }
    }

    /**
     * Action managed when going to foreground
     * Launch the host resolving (nanoCDN)
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
        inBackground = false;

        String nanoCDNHost = getCurrentNanoCDNHost();

        if (configHost != null && nanoCDNHost != null) {
            // Restarts resolving only for a non-discovery config host that is not already the
            // current host, and only while the network is up.
            if (!configHost.contains("discover") && !nanoCDNHost.equals(configHost) && networkAvailable) {
                if (resolvingTask != null) {
                    resolvingTask.stopResolving();
                }
                resolvingTask = new HostResolvingAsyncTask(configHost);
                resolvingTask.setRetryDelay(retryDelay);
                resolvingTask.start();
            }
        }
    }

    /**
     * Post the handler of the selected event on the main thread
     */
    public void pushOutsideEvent(int eventType) {

        Runnable newRunnable = null;
        // map event type to runnable to post
        // and launch runnable (on the main thread handler)

        switch (eventType) {

            case NANOCDNHOST_EVENT_NEW_CONFIG_HOST:
                // A new config host is never dropped: events handled before it read the old one.
                lastEventTime = 0;
                newRunnable = () -> handleNewConfigEvent();
                break;

            case NANOCDNHOST_EVENT_NET_UP:
                // The network flags are updated at once on the caller's thread, while clearing and
                // resolving run later on the main looper.
                networkAvailable = true;
                newRunnable = () -> handleNetUpEvent();
                break;

            case NANOCDNHOST_EVENT_NET_DOWN:
                networkAvailable = false;
                newRunnable = () -> handleNetDownEvent();
                break;
        }

        if (newRunnable != null) {
            handler.post(newRunnable);
        }
    }

    /**
     * Register a nano CDN receiver (activate callbacks)
     *
     * @param nanoCDNreceiver receiver notified when a nanoCDN is found or lost
     */
    public void registerNanoCDNReceiver(SmartLib.NanoCDNReceiver nanoCDNreceiver) {
        this.receiver = nanoCDNreceiver;
    }

    /**
     * Release the nanoCDN manager (clear MDNS, clear host resolving, clear config host)
     */
    public void release() {
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
        clearHostResolution();
        configHost = "";
        lastEventTime = 0;
    }

    /**
     * Remove a nanoCDN descriptor from the descriptor list
     *
     * @param nanoCDNHost IP of the nanoCDN from the list
     */
    public void removeNanoCDN(String nanoCDNHost) {
        boolean found = false;

        for (int i = 0; i < nanoCDNList.size() && !found; i++) {
            if (nanoCDNList.get(i).getHostIP().equals(nanoCDNHost)) {
                nanoCDNList.remove(i);
                found = true;
            }
        }

        // This fires whenever the list ends up empty, even if the host was not found or the list
        // was already empty.
        if (nanoCDNList.size() == 0) {
            LoggerManager.getInstance().printInfoLogs(CURRENT_CLASS_NAME, "onNanoCDNLost" + (receiver == null ? " (no receiver)" : ""));

            if (receiver != null) {
                receiver.onNanoCDNLost();
            }
        }

        // Clearing the selection makes getCurrentNanoCDNHost fall back to the new head of the
        // list.
        if (getCurrentNanoCDNHost() != null && getCurrentNanoCDNHost().equals(nanoCDNHost)) {
            setCurrentNanoCDNHost("");
        }
    }

    /**
     * Launch nanoCDN IP resolving
     *
     * @param host nanoCDN host to resolve
     */
    protected void resolveNanoCDNHost(@Nullable String host) {

        LoggerManager.getInstance().printInfoLogs(CURRENT_CLASS_NAME, "Initializing nanoCDN resolving with '" + host + "'");
        if (host != null && !host.isEmpty()) {

            // At most one resolving task runs at a time; the previous one is stopped before it is
            // replaced.
            if (resolvingTask != null) {
                resolvingTask.stopResolving();
                resolvingTask = null;
            }

            // start nanoCDN host resolution
            resolvingTask = new HostResolvingAsyncTask(host);
            resolvingTask.setRetryDelay(retryDelay);
            resolvingTask.start();

        } else {
            LoggerManager.getInstance().printInfoLogs(CURRENT_CLASS_NAME, "nanoCDN host resolving is not required for '" + host + "'");
        }
    }

    /**
     * Set current nanoCDN host
     *
     * @param currentNanoCDNHost nanoCDN host to set
     */
    public void setCurrentNanoCDNHost(@Nullable String currentNanoCDNHost) {
        this.currentHost = currentNanoCDNHost;
    }

    /**
     * Set the nanoCDN IP Resolving retry delay
     *
     * @param retryDelay Delay in ms between retries (-1 : disabled)
     */
    public void setNanoCDNResolvingRetryDelay(long retryDelay) {
        // Values of -1 or below all map to -1, which means retries are off, and values from 0 to
        // 1000 are raised to 1000 ms. For example, 500 becomes 1000, and 5000 stays 5000.
        if (retryDelay <= -1) {
            this.retryDelay = -1;
            LoggerManager.getInstance().printDebugLogs(CURRENT_CLASS_NAME, "nanoCDN resolving retry has been disabled");
        } else if (retryDelay >= 0 && retryDelay <= 1000) {
            this.retryDelay = 1000;
            LoggerManager.getInstance().printWarnLogs(CURRENT_CLASS_NAME, "nanoCDN resolving retry delay has been increased to " + this.retryDelay + "ms (minimum delay)");
        } else {
            this.retryDelay = retryDelay;
        }

        if (resolvingTask != null) {
            // A task that is waiting out the old delay is restarted so the new delay applies right
            // away; a task that is active only gets the new value for its next wait.
            if (resolvingTask.isWaiting()) {
                resolvingTask.stopResolving();

                // The host is read from the old task before the field is overwritten.
                resolvingTask = new HostResolvingAsyncTask(resolvingTask.getNanoCDNHost());
                resolvingTask.setRetryDelay(this.retryDelay);
                resolvingTask.start();
            } else {
                resolvingTask.setRetryDelay(this.retryDelay);
            }
        }
    }

}
