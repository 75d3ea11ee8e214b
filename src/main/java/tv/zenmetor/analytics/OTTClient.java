package tv.zenmetor.analytics;

import tv.zenmetor.analytics.metrics.MetricsManagerCmn;
import tv.zenmetor.analytics.network.NanoCDNHostManager;
import tv.zenmetor.logger.LoggerManager;

/**
 * OTTClient is a convenience class allowing to access quickly to the SmartLib functionality.
 * @deprecated Please use {@link SmartLib} instead.
 */
@Deprecated
public class OTTClient extends SmartLib
{
    /**
     * Kept separate from the SmartLib singleton; its init, getURL, getQuery and release calls
     * forward to SmartLib.getInstance().
     */
    private static OTTClient instance = null;

    /**
     * @deprecated Deprecated, please use {@link SmartLib#getInstance()} instead
     */
    @Deprecated
    public static synchronized OTTClient getInstance()
    {
        if (instance == null)
        {
            instance = new OTTClient();
        }

        return instance;
    }

    /** @deprecated Deprecated, please use {@link SmartLib#init(Object, Object, String, boolean, boolean, String, String)} instead */
    @Deprecated
    public synchronized void init(Object player, Object listener, String analyticsAddress,
            boolean multipath)
    {
        LoggerManager.getInstance().printMetricsWarnLogs("WARNING: OTTClient is deprecated, please use SmartLib instead. \n" +
                "SmartLib.getInstance().init(player, playerListener, analyticsAddress, allowMultipath, false, null,\"*\") to keep same behavior");
        // Same behavior as the five-argument overload with forceTeardown false.
        SmartLib.getInstance().init(player, listener, analyticsAddress, multipath, false, null, MetricsManagerCmn.DEFAULT_ZENMETOR_DOMAIN_NAMES);
    }

    /**
     * @deprecated Deprecated, please use {@link SmartLib#init(Object, Object, String, boolean, boolean, String, String)}
     */
    @Deprecated
    public synchronized void init(Object player, Object listener, String analyticsAddress,
            boolean multipath, boolean forceTeardown)
    {
        LoggerManager.getInstance().printMetricsWarnLogs("WARNING: OTTClient is deprecated, please use SmartLib instead.\n" +
                "SmartLib.getInstance().init(player, playerListener, analyticsAddress, allowMultipath, forceTeardown, null,\"*\") to keep same behavior");
        SmartLib.getInstance().init(player, listener, analyticsAddress, multipath, forceTeardown, null, MetricsManagerCmn.DEFAULT_ZENMETOR_DOMAIN_NAMES);
    }


    /**
     * @deprecated Deprecated, please use {@link SmartLib#init(Object, Object, String, boolean, boolean, String, String)}
     */
    @Deprecated
    public synchronized void init(Object player, Object listener, String analyticsAddress,
            boolean multipath, boolean forceTeardown, boolean enableNanoCDN)
    {
        // With NanoCDN enabled, the host reported by NanoCDNHostManager is used, or "localhost"
        // when it reports none; when disabled, null is passed so no NanoCDN host is used.
        LoggerManager.getInstance().printMetricsWarnLogs("WARNING: OTTClient is deprecated, please use SmartLib instead.\n" +
                " SmartLib.getInstance().init(player, playerListener, analyticsAddress, allowMultipath, forceTeardown, allowNanoCdn? \"localhost\":null,\"*\") to keep same behavior");

        // Get current NanoCDN host
        String nanoCDNAddress = NanoCDNHostManager.getInstance().getCurrentNanoCDNHost();

        SmartLib.getInstance().init(player, listener, analyticsAddress, multipath, forceTeardown,
                enableNanoCDN ? ((nanoCDNAddress != null && !nanoCDNAddress.isEmpty()) ? nanoCDNAddress : NanoCDNHostManager.NANOCDN_HOST_DEFAULT) : null, MetricsManagerCmn.DEFAULT_ZENMETOR_DOMAIN_NAMES);
    }

    @Override
    public String getURL(String url)
    {
        return SmartLib.getInstance().getURL(url);
    }

    @Override
    public String getQuery()
    {
        return SmartLib.getInstance().getQuery();
    }

    @Override
    public void release()
    {
        SmartLib.getInstance().release();
    }

    /**
     * @deprecated Please use {@link SmartLib.Listener} instead.
     */
    @Deprecated
    public interface Listener extends SmartLib.Listener
    {
        //Value present for compatibility only.
    }
}
