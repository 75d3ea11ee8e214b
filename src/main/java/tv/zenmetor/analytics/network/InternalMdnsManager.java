package tv.zenmetor.analytics.network;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import tv.zenmetor.logger.LoggerManager;

/**
 *
 * Simple mDNS service discovery of local nanoCDN servers, based on JmDNS
 *
 */
public class InternalMdnsManager {
    public static String CURRENT_CLASS_NAME = "BpkInternalMdnsManager";

    public static final String SERVICE_TYPE = "_nanocdn._tcp.local.";

    private DiscoveryListener discoveryListener;
    private Context context;
    private InternalMdnsRunner runner;

    public InternalMdnsManager(Context context) {
        this.context = context;
    }

    /**
     * start the discovery of the local nanoCDN servers using mDNS
     *
     * @param discoveryListener listener that will listen for local nanoCDNs
     */
    public void discoverServices(DiscoveryListener discoveryListener) {
        // Only the first listener is accepted. Later calls do nothing until discovery is stopped.
        if (this.discoveryListener == null) {
            this.discoveryListener = discoveryListener;

            // Any earlier runner is stopped before it is replaced.
            if (runner != null) {
                runner.stopRunner();
            }

            runner = new InternalMdnsRunner(context, discoveryListener);
            runner.startRunner();
        }
    }

    /**
     * stop mDNS discovery of local nanoCDNs
     *
     * @param discoveryListener the listener that has started local nanoCDN discovery
     */
    public void stopServiceDiscovery(DiscoveryListener discoveryListener) {
        // stopRunner clears the loop flag, and interrupt wakes the one-second sleep so the thread
        // can exit sooner.
        if (runner != null) {
            runner.stopRunner();
            runner.interrupt();
        }
        this.discoveryListener = null;
    }

    /***
     * Interface that is responsible of handling the discovery of nanoCDNs on the local network
     *
     */
    public interface DiscoveryListener {
        /**
         * discovery start has failed
         *
         * @param serviceType contains the type of the mDNS discovered service
         * @param error       error code
         */
        void onStartDiscoveryFailed(String serviceType, int error);

        /**
         * discovery stop has failed
         *
         * @param serviceType contains the type of the mDNS discovered service
         * @param error       error code
         */
        void onStopDiscoveryFailed(String serviceType, int error);

        /**
         * discovery has started
         *
         * @param serviceType contains the type of the mDNS discovered service
         */
        void onDiscoveryStarted(String serviceType);

        /**
         * discovery has stopped
         *
         * @param serviceType contains the type of the mDNS discovered service
         */
        void onDiscoveryStopped(String serviceType);

        /**
         * local nanoCDN service found
         *
         * @param info nanoCDN service details
         */
        void onServiceFound(ServiceInfo info);

        /**
         * local nanoCDN service is gone
         *
         * @param info contains the service info that is lost
         */
        void onServiceLost(ServiceInfo info);
    }

    // Background thread running the mDNS discovery until stopRunner() is called
    protected static class InternalMdnsRunner extends Thread {
        private ServiceListener serviceListener;
        private DiscoveryListener listener;
        private JmDNS jmDNS;
        private boolean running;
        private Context context;
        private WifiManager.MulticastLock multicastLock;

        public InternalMdnsRunner(Context context, DiscoveryListener discoveryListener) {
            this.context = context;
            this.listener = discoveryListener;
            running = true;
        }

        @Override
        public void run() {
            // Hold a multicast lock while discovering
            android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // The multicast lock is taken before discovery and released once in
            // releaseResources().
            multicastLock = wifi.createMulticastLock("SmartLib.DNSLock");
            multicastLock.setReferenceCounted(true);
            multicastLock.acquire();

            try {
                LoggerManager.getInstance().printDebugLogs(CURRENT_CLASS_NAME, "Discovery runner started " + this.hashCode());
                // Try to create the resolver, up to 20 attempts
                int i = 0;
                // Up to 20 attempts, 50 ms apart, so the setup waits about one second at most.
                for (; i < 20; i++) {
                    try {
                        jmDNS = JmDNS.create(InetAddress.getByName("0.0.0.0"), "");
                        // If no error occurred, break loop
                        break;
                    } catch (IOException e) {
                        // retry
                    }
                    try {
                        Thread.sleep(50);
                    } catch (Exception exception) {
                        // Do nothing
                    }
                }

                // Every attempt has failed. Resources are freed and the listener is told discovery
                // did not start.
                if (jmDNS == null) {
                    LoggerManager.getInstance().printDebugLogs(CURRENT_CLASS_NAME, "Discovery runner start failed " + this.hashCode());
                    releaseResources();
                    stopRunner();
                    listener.onStartDiscoveryFailed(SERVICE_TYPE, 0);
                    return;
                }

                listener.onDiscoveryStarted(SERVICE_TYPE);

                // serviceAdded is ignored. Only services whose details are resolved reach the
                // listener.
                serviceListener = new ServiceListener() {
                    @Override
                    public void serviceAdded(ServiceEvent event) {
                        // Only resolved services are reported
                    }

                    @Override
                    public void serviceRemoved(ServiceEvent event) {
                        listener.onServiceLost(event.getInfo());
                    }

                    @Override
                    public void serviceResolved(ServiceEvent event) {
                        listener.onServiceFound(event.getInfo());
                    }
                };
                jmDNS.addServiceListener(SERVICE_TYPE, serviceListener);

                // The stop flag is checked once a second, so without an interrupt a stop can take
                // up to a second to act.
                while (running) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        // Do nothing
                    }
                }

                releaseResources();
                LoggerManager.getInstance().printDebugLogs(CURRENT_CLASS_NAME, "Discovery runner stopped " + this.hashCode());
                listener.onDiscoveryStopped(SERVICE_TYPE);
            } catch (Exception e) {
                releaseResources();
            }
        }

        public void startRunner() {

            start();
        }

        public void stopRunner() {

            running = false;
        }

        private void releaseResources() {
            if (jmDNS != null) {
                jmDNS.unregisterAllServices();
                if (serviceListener != null) {
                    jmDNS.removeServiceListener(SERVICE_TYPE, serviceListener);
                }
                // Close the resolver
                try {
                    jmDNS.close();
                } catch (IOException e) {
                    listener.onStopDiscoveryFailed(SERVICE_TYPE, 0);
                }
            }
            if (multicastLock != null)
                multicastLock.release();
        }
    }
}
