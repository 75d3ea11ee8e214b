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
            // A single if, not a loop, so a spurious wakeup returns early, possibly with a null
            // nonce.
            if (pending){
                // Wait until the nonce is ready or the wait times out
                try {
                    LoggerManager.getInstance().printDebugLogs(CURRENT_CLASS_NAME,"Waiting for a nonce...");
                    // Waits at most 5 seconds; on timeout the nonce is still null and null is
                    // returned.
                    lock.wait(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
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
