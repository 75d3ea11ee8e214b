package tv.zenmetor.analytics.network;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import javax.jmdns.ServiceInfo;

import tv.zenmetor.analytics.RedirectorCDNManager;
import tv.zenmetor.logger.LoggerManager;

/**
 * this class handles NanoCDN mDNS servers discovery.
 * It will check and handle the set of available NanoCDN servers.
 */
public class MdnsManager {
    public static String CURRENT_CLASS_NAME = "BpkMdnsMgr";

    public static final String MDNS_NANOCDN_SERVICE_TYPE = "_nanocdn._tcp";
    private static MdnsManager instance;
    private boolean started = false;
    private InternalMdnsManager internalManager = null;
    private List<NanoCDNService> nanoCDNServices = new ArrayList<NanoCDNService>();
    private InternalMdnsManager.DiscoveryListener discoveryListener = null;
    private List<ServiceResolver> resolvers = new ArrayList<ServiceResolver>();

    private MdnsManager() {
    }

    public static synchronized MdnsManager getInstance() {
        if (instance == null) {
            instance = new MdnsManager();
        }
        return instance;
    }

    /**
     * initializes the MDNS Manager and calls the mDNS service discovery
     *
     * @param context the context to be used for the local NanoCDN server discovery
     */
    public synchronized void init(Context context) {
        // With a null context, only an error is logged and nothing starts.
        if (context != null) {
            // Repeated calls are ignored until release() resets the started flag.
            if (!started) {
                started = true;

                if (internalManager != null) {
                    internalManager.stopServiceDiscovery(discoveryListener);
                }
                internalManager = new InternalMdnsManager(context);


                restartDiscovery();
            }
        } else {
            LoggerManager.getInstance().printErrorLogs(CURRENT_CLASS_NAME, "Can't start without context. Call SmartLib.setContext(context) to init the context");
        }
    }

    /**
     * release the MDNS Manager and stop service discovery
     */
    public synchronized void release() {
        stopDiscovery();
        started = false;
        // Dropping the singleton makes the next getInstance() build a fresh manager.
        instance = null;
    }

    /**
     * Create the discovery listener for local NanoCDN servers discovery
     */
    private void createDiscoveryListener() {
        discoveryListener = new InternalMdnsManager.DiscoveryListener() {
            //  Called as soon as service discovery begins.
            @Override
            public void onDiscoveryStarted(String regType) {
                LoggerManager.getInstance().printDebugLogs(CURRENT_CLASS_NAME, "Service discovery started");
            }

            @Override
            public void onServiceFound(ServiceInfo info) {
                LoggerManager.getInstance().printDebugLogs(CURRENT_CLASS_NAME, "Service discovery success: " + info.toString());

                ServiceResolver serviceResolver = new ServiceResolver(info);
                synchronized (MdnsManager.this) {
                    resolvers.add(serviceResolver);
                    // Resolvers run one at a time. Only a resolver added to an empty queue starts
                    // here; the rest are started from onResolveFinished().
                    if (resolvers.size() == 1) {
                        serviceResolver.startResolving();
                    }
                }
            }

            @Override
            public void onServiceLost(ServiceInfo info) {
                synchronized (MdnsManager.this) {
                    NanoCDNService nanoCDNService = findService(info);
                    removeService(nanoCDNService);
                }
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                LoggerManager.getInstance().printDebugLogs(CURRENT_CLASS_NAME, "Discovery stopped: " + serviceType);
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                LoggerManager.getInstance().printWarnLogs(CURRENT_CLASS_NAME, "Discovery failed: Error code:" + errorCode);
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                LoggerManager.getInstance().printWarnLogs(CURRENT_CLASS_NAME, "Discovery failed: Error code:" + errorCode);
            }
        };
    }

    /**
     * called by the {@link ServiceResolver} once its service has been resolved
     */
    private synchronized void onResolveFinished() {
        // The finished resolver is always the head of the queue.
        resolvers.remove(0);
        if (resolvers.size() > 0) {
            // Next resolver to start resolving
            resolvers.get(0).startResolving();
        } else {
            // All resolvers have finished
            LoggerManager.getInstance().printDebugLogs(CURRENT_CLASS_NAME, "nanoCDN list updated, contains " + nanoCDNServices.size() + " nanocdn");
        }
    }

    private void clearServices() {
        if (nanoCDNServices != null) {
            // The size is read once because removeService() shrinks the list; index 0 is removed
            // on each pass.
            int initialListItemSize = nanoCDNServices.size();
            for (int i = 0; i < initialListItemSize; i++) {
                removeService(nanoCDNServices.get(0));
            }
        }
    }

    /**
     * stop the NanoCDN mDNS discovery
     */
    private void stopDiscovery() {

        if (discoveryListener != null) {
            internalManager.stopServiceDiscovery(discoveryListener);
            discoveryListener = null;
        }
        for (ServiceResolver serviceResolver : resolvers) {
            serviceResolver.stopResolving();
        }
        resolvers.clear();
        clearServices();
    }

    /**
     * restart the NanoCDN mDNS discovery
     */
    private void restartDiscovery() {
        stopDiscovery();
        createDiscoveryListener();
        internalManager.discoverServices(discoveryListener);
    }

    /**
     * this method searches for the corresponding nanoCDNService from a {@link ServiceInfo}
     *
     * @param service {@link ServiceInfo} to search for in the nanoCDNService list
     * @return the {@link NanoCDNService} found corresponding to the presented {@link ServiceInfo}, null otherwise
     */
    private NanoCDNService findService(ServiceInfo service) {
        for (NanoCDNService nanoCDNService : nanoCDNServices) {
            // Matches by object identity, so only the same ServiceInfo instance counts as a match.
            if (nanoCDNService.getService() == service) {
                return nanoCDNService;
            }
        }
        return null;
    }

    /**
     * remove local NanoCDN service and clear all data
     *
     * @param nanoCDNService {@link NanoCDNService} to remove
     */
    private void removeService(NanoCDNService nanoCDNService) {
        if (nanoCDNService != null) {
            ServiceInfo service = nanoCDNService.getService();

            LoggerManager.getInstance().printDebugLogs(CURRENT_CLASS_NAME, "Service lost: " + service.getName()
                    + " ; " + service.getType() + " ; " + service.getInet4Addresses()[0].getHostAddress()
                    + " ; " + service.getPort());

            // The first IPv4 address of the service is the key used for the host entry.
            String nanoCDNAddress = nanoCDNService.getService().getInet4Addresses()[0].getHostAddress();

            // Remove nanoCDN from HostInfo
            NanoCDNHostManager.getInstance().removeNanoCDN(nanoCDNAddress);

            String message = "Service lost: " + service.getName() + " ; ";

            if (nanoCDNServices.size() != 0) {
                nanoCDNServices.remove(nanoCDNService);

                if (nanoCDNService.getJsonAccountId() != null) {
                    message += " terminal ID: " + nanoCDNService.getJsonAccountId();
                }
            }
            LoggerManager.getInstance().printDebugLogs(CURRENT_CLASS_NAME, message);
        } else {
            LoggerManager.getInstance().printWarnLogs(CURRENT_CLASS_NAME, "removeService error: invalid service");
        }

    }

    /**
     * Background thread that checks and handle the discovered NanoCDN servers on the network.
     * Upon validation if the server is a NanoCDN server it will accept it else it will not be considered.
     * Once validated the NanoCDN server terminal accountId is stored.
     *
     */
    private class ServiceResolver extends Thread {
        private ServiceInfo serviceInfo;
        private boolean running = true;

        public ServiceResolver(ServiceInfo serviceInfo) {
            this.serviceInfo = serviceInfo;
        }

        public void startResolving() {

            start();
        }

        public void stopResolving() {
            running = false;
            LoggerManager.getInstance().printDebugLogs(CURRENT_CLASS_NAME, "Resolve stopped for service " + serviceInfo.getName());
        }

        @Override
        public void run() {
            resolve(serviceInfo);
        }

        @Override
        public String toString() {
            return "" + serviceInfo;
        }

        /**
         * Resolving the discovered NanoCDN service info; once the result is confirmed the nanoCDN's terminalId is stored
         *
         * @param info the NanoCDN service information stored in the mDNS ServiceInfo format
         */
        public void resolve(ServiceInfo info) {

            // Both flags are checked before and after the network request, because a stop can
            // happen while the request (timeout 1000) is running.
            if (started && running) {
                String serviceName = info.getName();
                String serviceAddress = info.getInet4Addresses()[0].getHostAddress();

                LoggerManager.getInstance().printDebugLogs(CURRENT_CLASS_NAME, "Found service " + serviceName + " ip:" + serviceAddress);

                // Doing the request
                NanoCDNDescr descr = RedirectorCDNManager.getInstance().checkNanoCDNExists(serviceAddress, RedirectorCDNManager.NANOCDN_REQUEST_TIMEOUT);

                if ((started == false) || (running == false))
                    return;

                if (descr != null) {
                    // Add nanoCDN IP / port override to HostInfo
                    NanoCDNHostManager.getInstance().addNanoCDN(descr);

                    // Prevents a second entry for the same ServiceInfo.
                    synchronized (MdnsManager.this) {
                        if (findService(info) == null) {
                            NanoCDNService nanoCDNService = new NanoCDNService(descr.getJsonAccountId(), info);
                            nanoCDNServices.add(nanoCDNService);
                        }
                    }
                } else {
                    // If nanoCDN was never added this is harmless
                    discoveryListener.onServiceLost(info);
                }
                if ((started == false) || (running == false))
                    return;

                // Hands over to the next queued resolver.
                onResolveFinished();
            }
        }
    }
}
