/*
 * Forwards process lifecycle events to the host manager: ON_START calls onMoveToForeground,
 * ON_STOP calls onMoveToBackground, and every other event does nothing.
 */
package tv.zenmetor.analytics.network;

import android.arch.lifecycle.GeneratedAdapter;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.MethodCallsLogger;

public class NanoCDNHostManager_LifecycleAdapter implements GeneratedAdapter {

    final NanoCDNHostManager mReceiver;

    NanoCDNHostManager_LifecycleAdapter(NanoCDNHostManager mReceiver) {

        this.mReceiver = mReceiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // Any-event dispatch is skipped because the manager has no handler for it.
        if (onAny) {
            return;
        }

        if (event == Lifecycle.Event.ON_START) {
            // When a logger is supplied, approveCall can refuse a repeated call to the same
            // handler for one event.
            if (!hasLogger || logger.approveCall("onMoveToForeground", 1)) {
                this.mReceiver.onMoveToForeground();
            }
            return;
        }

        if (event == Lifecycle.Event.ON_STOP) {
            if (!hasLogger || logger.approveCall("onMoveToBackground", 1)) {
                this.mReceiver.onMoveToBackground();
            }
        }
    }
}
