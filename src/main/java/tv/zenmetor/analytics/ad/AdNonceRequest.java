package tv.zenmetor.analytics.ad;

import tv.zenmetor.logger.LoggerManager;

/**
 * One-shot handoff: one thread waits in getNonce while another supplies the value through
 * setNonce.
 */
public class AdNonceRequest {

    static public String CURRENT_CLASS_NAME = "BpkAdNonceRequest";

    private final Object lock = new Object();

    private boolean pending;
    private String nonce;

    AdNonceRequest() {
        synchronized (lock) {
            this.pending = true;
        }
    }

    void setNonce(String nonce) {
        // Written before the lock is taken; the lock release in the block below then makes the
        // nonce visible to the thread woken by notify.
        this.nonce = nonce;
        synchronized (lock) {
            this.pending = false;
            lock.notify();
        }
    }

    public String getNonce(){
        synchronized (lock) {
            if (pending){
                // Wait until the nonce is ready or the wait times out
                try {
                    LoggerManager.getInstance().printDebugLogs(CURRENT_CLASS_NAME,"Waiting for a nonce...");
                    // Waits at most 5 seconds, through spurious wakeups; on timeout the nonce is
                    // still null and null is returned.
                    long end = System.currentTimeMillis() + 5000, left;
                    while (pending && (left = end - System.currentTimeMillis()) > 0) {
                        lock.wait(left);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Kept for the caller, which gets a null nonce.
                    Thread.currentThread().interrupt();
                }
                if (pending){
                    LoggerManager.getInstance().printDebugLogs(CURRENT_CLASS_NAME,"Nonce request timed out");
                }
            }
        }
        // Read outside the lock, but it was written before pending cleared, so a completed request
        // returns its value.
        return nonce;
    }
}
