/*
 * Holds the shared string keys and values for the app manager: event names, attribute keys for app
 * records, and the values accepted for filtering and ordering. It also defines integer codes for
 * the kind attribute. AppManagerFilters takes its defaults from the filtering values here.
 */
package com.raltalix.appmanager;

public class AppManagerAPIConstants {
    public static final String TAG_EXTRA = "extra";

    // Event names
    public static final String EVENT_APP_INSTALLED = "packageInstalled";
    /**
     * Names of the events for a package that was installed, updated or removed.
     */
    public static final String EVENT_APP_UPDATED = "packageUpdated";
    public static final String EVENT_APP_REMOVED = "packageRemoved";

    // Attributes
    public static final String ATTR_APP_LIST = "apps";
    /**
     * Keys used for the attributes of each app entry and for request parameters.
     */
    public static final String ATTR_PACKAGE_NAME = "packageName";
    public static final String ATTR_APP_BANNER = "banner";
    public static final String ATTR_APP_LOGO = "logo";
    public static final String ATTR_APP_ICON = "icon";
    public static final String ATTR_APP_NAME = "appName";
    public static final String ATTR_ACTIVITY_NAME = "activityName";
    /**
     * Keys for an image's location and size. The image descriptions built in
     * AppManagerActivityInfo carry an android.resource URI and -1 for both height and width.
     */
    public static final String ATTR_APP_IMAGE_PATH = "path";
    public static final String ATTR_APP_IMAGE_HEIGHT = "height";
    public static final String ATTR_APP_IMAGE_WIDTH = "width";
    public static final String ATTR_FIRST_INSTALL_TIME = "firstInstallTimeMsec";
    public static final String ATTR_LAST_UPDATE_TIME = "lastUpdateTimeMsec";
    public static final String ATTR_LAST_LAUNCH_TIME = "lastLaunchTimeMsec";
    public static final String ATTR_IS_GAME = "isGame";
    /**
     * Paging keys: the count of results available, and the offset and page size that were
     * requested.
     */
    public static final String ATTR_AVAILABLE_COUNT = "availableResultCount";
    public static final String ATTR_REQUESTED_OFFSET = "requestedPageOffset";
    public static final String ATTR_REQUESTED_PAGE_SIZE = "requestedPageSize";
    public static final String ATTR_ACTION = "action";
    public static final String ATTR_TYPE = "type";
    public static final String ATTR_CATEGORY = "category";
    public static final String ATTR_URI = "uri";
    public static final String ATTR_DATA = "data";
    public static final String ATTR_FLAGS = "flags";
    public static final String ATTR_FALLBACK_ON_MARKET = "fallbackOnMarket";
    public static final String ATTR_ENABLE = "enable";
    public static final String ATTR_KIND = "kind";

    /**
     * Keys for version data. AppManagerActivityInfo builds one combined string from both the
     * package's version code and its version name.
     */
    public static final String ATTR_VERSION_NAME = "versionName";
    public static final String ATTR_VERSION_CODE = "versionCode";

    /**
     * Key whose name refers to install progress as a percentage.
     */
    public static final String ATTR_INSTALL_PERCENT = "installPercent";


    // Filtering and ordering options
    public static final String GET_APPS_FILTERING_OPTION_CATEGORY_ALL = "all"; // Same as not using this field

    /**
     * Values for the showGamesOption request field. AppManagerFilters falls back to "noFilter"
     * when that field is missing or is not a string.
     */
    public static final String GET_APPS_FILTERING_OPTION_APPS_GAMES_ONLY_APPS = "onlyApps";
    public static final String GET_APPS_FILTERING_OPTION_APPS_GAMES_ONLY_GAMES = "onlyGames";
    public static final String GET_APPS_FILTERING_OPTION_APPS_GAMES_SHOW_ALL = "noFilter"; // default value if the showGames option isn't passed

    /**
     * Values that name the field an app list is sorted by: install time, update time, name, or
     * last launch.
     */
    public static final String GET_APPS_ORDERING_BY_INSTALL = "byInstall";
    public static final String GET_APPS_ORDERING_BY_UPDATE = "byUpdate";
    public static final String GET_APPS_ORDERING_BY_NAME = "byName";
    public static final String GET_APPS_ORDERING_BY_LAST_LAUNCH = "byLastLaunch";

    //application KIND
    public static final int ATTR_KIND_PACKAGE       = 0;
    /**
     * Integer codes stored under the kind key, running 0, 1, 2 for package, launcher and leanback.
     */
    public static final int ATTR_KIND_LAUNCHER      = 1;
    public static final int ATTR_KIND_LEANBACK      = 2;
}
