/*
 * Public entry point for ad settings. Each method forwards its arguments unchanged to the
 * InternalAdManager singleton, and the class keeps no state except its own lazily created
 * instance.
 */
package tv.zenmetor.analytics.ad;

/**
 * The {@link AdManager} is a public class that gives access to some Ad manager features
 */
public class AdManager {

    static public String CURRENT_CLASS_NAME = "BpkAdMgr";

    private static AdManager instance = null;

    /**
     * Created on the first call and kept afterwards; nothing in this class clears it.
     */
    static public AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    // ========================================================================================= //
    // AdEventsListener interface
    // ========================================================================================= //

    public interface AdEventsListener {
        /**
         * AdEventsParser calls these on a listener of this type when it parses SmartLib ad-break
         * and skip URLs; start and end come from the URL path as longs.
         */
        void onAdBreaksBegin();
        void onAdBreaksEnd();
        void onAdBreaksSkippable(long start, long end);
    }

    public void setAdEventsListener(AdEventsListener l) {
        InternalAdManager.getInstance().setAdEventsListener(l);
    }

    /**
    * Set an Ad parameter.
    *
    * @param key      the parameter key
    * @param value    the parameter value
    */
    public void setAdParameter(String key, String value) {
        InternalAdManager.getInstance().setAdParameter(key, value);
    }

    public void setEventCallbackEnabled(boolean enabled) {
        InternalAdManager.getInstance().setEventCallbackEnabled(enabled);
    }

    /**********************************************************************************************/
    /*
    /* PAL Builder
    /*
    /**********************************************************************************************/

    public void setPalParameters(String ppid, String playerType, String playerVersion, String omidPartnerName,
                                 String omidPartnerVersion, String omidVersion, String descriptionUrl,
                                 int videoPlayerWidth, int videoPlayerHeight, boolean willAdAutoPlay, boolean willAdPlayMuted) {
        // Forwards all eleven values in the same order, with no checks here.
        InternalAdManager.getInstance().setPalParameters(ppid, playerType, playerVersion, omidPartnerName, omidPartnerVersion,
                omidVersion, descriptionUrl, videoPlayerWidth, videoPlayerHeight, willAdAutoPlay, willAdPlayMuted);
    }

}
