/*
 * Resolves one nanoCDN host on its own thread by asking RedirectorCDNManager for it until a
 * descriptor comes back, then registers that descriptor with NanoCDNHostManager. run loops while
 * active is set. Each pass looks the host up and adds the result on success, or counts a retry and
 * sleeps retryDelay before the next pass. A retryDelay of -1 makes the first miss stop the task.
 * stopResolving, called from another thread, ends the loop once the lookup or sleep in progress is
 * over, and isWaiting reports whether the thread is in that sleep.
 */
package tv.zenmetor.analytics.request;

import tv.zenmetor.analytics.RedirectorCDNManager;
import tv.zenmetor.analytics.network.NanoCDNDescr;
import tv.zenmetor.analytics.network.NanoCDNHostManager;
import tv.zenmetor.logger.LoggerManager;

public class HostResolvingAsyncTask extends Thread {

    private String nanoCDNHost;
    /**
     * Milliseconds passed to Thread.sleep between lookups; -1 disables retries, so the first
     * failed lookup stops the task.
     */
    private long retryDelay;

    /**
     * active is volatile, so the loop sees stopResolving from another thread; the others are plain
     * fields.
     */
    private volatile boolean active;
    private boolean waiting;
    /**
     * Counts failed lookups in this run; it is only logged and never limits the loop.
     */
    private int retryCount;

    public static String CURRENT_CLASS_NAME = "BpkHostResolving";

    public HostResolvingAsyncTask(String nanoCDNHost) {
        this.nanoCDNHost = nanoCDNHost;
        this.retryCount = 0;
        this.retryDelay = NanoCDNHostManager.DEFAULT_NANOCDN_RESOLVING_RETRY_DELAY;
        this.active = true;
        this.waiting = false;
    }

    public String getNanoCDNHost() {
        return nanoCDNHost;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isWaiting() {
        return waiting;
    }

    @Override
    public void run() {
        retryCount = 0;
        while (active) {
            LoggerManager.getInstance().printDebugLogs(CURRENT_CLASS_NAME, "Starting resolving nanoCDN with host: '" + this.nanoCDNHost + "'");

            // Looks up the host with the nanoCDN request timeout; the result is null when nothing
            // is found.
            NanoCDNDescr descr = RedirectorCDNManager.getInstance().checkNanoCDNExists(this.nanoCDNHost,RedirectorCDNManager.NANOCDN_REQUEST_TIMEOUT);
            // Active is checked again because stopResolving may have run while the lookup was
            // blocking; in that case the descriptor is dropped, only the message below is logged,
            // and the loop exits.
            if (active) {
                if (descr != null) {
                    LoggerManager.getInstance().printInfoLogs(CURRENT_CLASS_NAME, "Found nanoCDN with host: '" + this.nanoCDNHost + "'");
                    if (!descr.getJsonAccountId().equals("")) {
                        LoggerManager.getInstance().printDebugLogs(CURRENT_CLASS_NAME, "nanoCDN accountid: " + descr.getJsonAccountId());
                    }
                    NanoCDNHostManager.getInstance().addNanoCDN(descr);
                    // Clears the flag directly rather than through stopResolving, so a success
                    // ends the loop without logging a stop message.
                    active = false;
                } else {
                    retryCount ++;
                    LoggerManager.getInstance().printDebugLogs(CURRENT_CLASS_NAME, "Retry resolving nanoCDN with host: '" + this.nanoCDNHost + "' retry:" + retryCount);
                    if (retryDelay != -1) {
                        waiting = true;
                        // If the sleep is interrupted, the stack trace is printed and the loop
                        // goes on to another lookup, unless active was cleared in the meantime.
                        try {
                            Thread.sleep(retryDelay); // Delay before retrying
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                        waiting = false;
                    } else {
                        LoggerManager.getInstance().printInfoLogs(CURRENT_CLASS_NAME, "Can't found nanoCDN with host: '" + this.nanoCDNHost + "'");
                        stopResolving();
                    }
                }
            } else {
                LoggerManager.getInstance().printDebugLogs(CURRENT_CLASS_NAME, "Error while resolving nanoCDN with host: '" + this.nanoCDNHost + "'");
            }
        }
    }

    public void setNanoCDNHost(String nanoCDNHost) {
        this.nanoCDNHost = nanoCDNHost;
    }

    public void setRetryDelay(long delay) {
        this.retryDelay = delay;
    }

    /**
     * Only a call made while still active logs; the flag is cleared either way, and the running
     * loop sees it at its next check, not in the middle of a sleep.
     */
    public void stopResolving() {
        if (active) {
            LoggerManager.getInstance().printDebugLogs(CURRENT_CLASS_NAME, "Host resolving stopped for '" + this.nanoCDNHost + "'");
        }
        this.active = false;
    }
}
