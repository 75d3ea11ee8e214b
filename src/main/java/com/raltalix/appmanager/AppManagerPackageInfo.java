/*
 * Turns one installed Android package into a React Native bridge map, and decides which packages
 * and launcher activities pass the blacklist, enabled-state and game or category filters. The
 * constructor loads the blacklist from resources once. getWritableMapFromPackageName looks up the
 * package and finds its launcher activities through getActivitiesForPackages. It wraps the last
 * activity and passes it to fillAppInfoFromPackageInfo, which writes names, versions, times, image
 * paths and, when a PackageInstaller session is given, install progress. When a package has no
 * launcher activity, the module's cache is rebuilt and an app-removed event is sent instead of a
 * result.
 */
package com.raltalix.appmanager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("JavadocReference")
public class AppManagerPackageInfo {
    /**
     * Exact package names to exclude, read from a string array resource; the constructor swaps the
     * "this" entry for the host app's own package name.
     */
    String[] blackListedPackages; // black listed apps

    PackageManager packageManager; // native package manager
    ReactApplicationContext context; // context where we are called
    AppManagerModule appManagerModule; // module to which we send events
    String basePath;

    private final static String TAG = "AppManagerPackageInfo";

    AppManagerPackageInfo(AppManagerModule appManagerModule, ReactApplicationContext context) {
        this.appManagerModule = appManagerModule;
        this.packageManager = context.getPackageManager();
        this.context = context;
        this.blackListedPackages = this.context.getResources().getStringArray(R.array.blacklisted_packages);

        // the "this" entry stands for our own package
        for (int i = 0; i < this.blackListedPackages.length; i++) {
            // Because of the break, only the first "this" entry is replaced; any later ones stay
            // as the literal string.
            if (this.blackListedPackages[i].equals("this")) {
                this.blackListedPackages[i] = this.context.getPackageName();
                break;
            }
        }
    }

    /**
     * Returns a map shaped like one page of the app list (page size 1, offset 0, a one-entry app
     * list) for a single package, or null when the package is unknown or has no launcher activity.
     * The session, when not null, only changes the reported install percent. Example: an installed
     * TV app with two leanback activities yields one entry built from the second activity.
     */
    WritableMap getWritableMapFromPackageName(String packageName, PackageInstaller.SessionInfo sessionInfo) {

        PackageInfo packageInfo = null;
        //  try to get more info around this package
        try {
            // Flags 0 ask for no extra sections; an unknown package leaves packageInfo null, which
            // leads to a null return.
            packageInfo = this.packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        WritableArray dataArray = Arguments.createArray();

        // by default we have no package for this packageName
        int iNbApp = 0;
        boolean bRemovedByActivityCheck = false;
        // do we have package info ?
        if (packageInfo != null) {

            // get all activities for this package
            List<ActivityInfo> activities = getActivitiesForPackages(packageInfo.packageName);

            AppManagerActivityInfo activityInfo = null;

            if (activities.isEmpty()) {
                // no activity
                Log.d(TAG, "removed as no activitie found ?");

                // A package with no launchable activity is treated as gone from the list, so the
                // cache is rebuilt before the removed event is sent.
                appManagerModule.rebuildCache();
                WritableMap map = Arguments.createMap();
                map.putString(AppManagerAPIConstants.ATTR_PACKAGE_NAME, packageInfo.packageName);
                appManagerModule.sendEvent(AppManagerAPIConstants.EVENT_APP_REMOVED, map);
                Log.i(TAG, "no activity, send app removed");
                bRemovedByActivityCheck = true;

            } else {
                // we got an activity, we keep the last one
                for (int i = 0; i < activities.size(); i++) {
                    activityInfo = new AppManagerActivityInfo(this.context, this.packageManager, packageInfo, activities.get(i));
                }
            }

            // activityInfo stays null exactly when the activity list was empty, so the removed
            // branch and this branch never both run for one call.
            if (activityInfo != null) {
                // we found at least 1 app
                iNbApp = 1;

                // prepare activity info
                WritableMap packagemap = Arguments.createMap();
                fillAppInfoFromPackageInfo(packagemap, activityInfo, sessionInfo);
                dataArray.pushMap(packagemap);
            }
        } else {
            Log.w(TAG, "no package info ?");
        }

        //SEND RESULT
        if (iNbApp > 0 && !bRemovedByActivityCheck) {

            WritableMap appListInfo = Arguments.createMap();
            appListInfo.putInt(AppManagerAPIConstants.ATTR_REQUESTED_PAGE_SIZE, iNbApp);
            appListInfo.putInt(AppManagerAPIConstants.ATTR_REQUESTED_OFFSET, 0);
            appListInfo.putInt(AppManagerAPIConstants.ATTR_AVAILABLE_COUNT, 0);
            appListInfo.putArray(AppManagerAPIConstants.ATTR_APP_LIST, dataArray);

            return appListInfo;
        } else {
            return null;
        }
    }

    /**
     * Resolves the package's entry points with an ACTION_MAIN intent limited to that package; on a
     * TV from Lollipop on, it asks for the leanback launcher category instead. A null name gives
     * an empty list, so callers never receive null.
     */
    public List<ActivityInfo> getActivitiesForPackages(String packageName) {
        List<ActivityInfo> targetedActivities = new ArrayList<>();

        if (packageName != null) {
            String category = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && AppManagerUtility.isRunningOnTV(this.context) ? Intent.CATEGORY_LEANBACK_LAUNCHER : Intent.CATEGORY_LAUNCHER;

            Intent launchIntent = new Intent()
                    .setAction(Intent.ACTION_MAIN)
                    .addCategory(category)
                    .setPackage(packageName);

            // From Marshmallow, MATCH_ALL turns off the platform's filtering of the results;
            // earlier versions pass no flags.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PackageManager.MATCH_ALL : 0;

            List<ResolveInfo> resolveInfoList = this.packageManager.queryIntentActivities(launchIntent, flags);
            for (int j = 0; j < resolveInfoList.size(); j++) {
                targetedActivities.add(resolveInfoList.get(j).activityInfo);
            }
        } else {
            Log.e(TAG, "no package Name ?");
        }

        return targetedActivities;
    }

    // is this application check from list
    boolean isPackageEnableAndValid(final PackageInfo item) {

        // Blacklisted names are rejected first, by exact string match, so their enabled state is
        // never queried.
        boolean valid = true;
        // check if this apps is black listed;
        for (String str : this.blackListedPackages) {
            if (str.equals(item.packageName)) {
                valid = false;
                break;
            }
        }

        if (valid) {
            // 1 - filter application that are disabled
            if (!item.applicationInfo.enabled) {
                // app is disabled
                valid = false;
            } else {
                try {
                    // getApplicationEnabledSetting throws IllegalArgumentException for a package
                    // that is not installed. Only COMPONENT_ENABLED_STATE_DISABLED is rejected
                    // here, so DEFAULT, ENABLED and the other disabled states pass this test.
                    int state = this.packageManager.getApplicationEnabledSetting(item.packageName);
                    if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                        // the enabled flag can be true while the real state is disabled,
                        // so we double check.
                        valid = false;
                    }
                } catch (IllegalArgumentException e) {
                    // unknown package, we consider it invalid
                    valid = false;
                }
            }
        }

        return valid;
    }

    // check the 2 majors condition to consider an activity valid.
    boolean isActivityValid(final Context context, final ActivityInfo item, AppManagerFilters filters) {

        // default value is valid.
        boolean bActivityValid = true;

        // if we use a filter for Games or applications we check in priority
        if (!filters.filterShowGames.equals(AppManagerAPIConstants.GET_APPS_FILTERING_OPTION_APPS_GAMES_SHOW_ALL)) {

            // the game flag is tested from Lollipop
            boolean bIsGame = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && (item.applicationInfo.flags & ApplicationInfo.FLAG_IS_GAME) > 0;

            // from oreo we can also compare the category
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Either signal marks a game: FLAG_IS_GAME or CATEGORY_GAME alone is enough.
                bIsGame |= item.applicationInfo.category == ApplicationInfo.CATEGORY_GAME;
            }

            // With ONLY_APPS a game is rejected, and with ONLY_GAMES a non-game is; any other
            // value that is not SHOW_ALL leaves the activity valid.
            if ((filters.filterShowGames.equals(AppManagerAPIConstants.GET_APPS_FILTERING_OPTION_APPS_GAMES_ONLY_APPS) && bIsGame) || (filters.filterShowGames.equals(AppManagerAPIConstants.GET_APPS_FILTERING_OPTION_APPS_GAMES_ONLY_GAMES) && !bIsGame)) {
                bActivityValid = false;
            }
            Log.d(TAG, " isGame : " + bIsGame);
        }

        // when on android Oreo we have to check the category for this application
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The category filter runs only when the game filter kept the activity and the filter
            // is not the ALL value; before Oreo the category filter is ignored.
            if (bActivityValid && !AppManagerAPIConstants.GET_APPS_FILTERING_OPTION_CATEGORY_ALL.equals(filters.filterCategory)) {
                // getCategoryTitle gives a localized title, so the filter must hold that same
                // display text; a null title turns into the string "null" through String.valueOf.
                CharSequence category = ApplicationInfo.getCategoryTitle(context, item.applicationInfo.category);
                // An activity stays valid only when its category title equals the filter value.
                bActivityValid = String.valueOf(category).equals(filters.filterCategory);
            }
        }
        // return if app is valid or not
        return bActivityValid;
    }

    /**
     * @param item AppManagerInfo to test
     * @return check if package is not allowed.
     * return true if package shall be removed
     **/
    public boolean isAppFiltered(AppManagerActivityInfo item, AppManagerFilters filters) {

        // first check filterShowGames then filterCategory
        if (!filters.filterShowGames.equals(AppManagerAPIConstants.GET_APPS_FILTERING_OPTION_APPS_GAMES_SHOW_ALL)) {
            // Unlike isActivityValid, this reads the game flag and category already stored on the
            // AppManagerActivityInfo instead of recomputing them from ApplicationInfo.
            if (filters.filterShowGames.equals(AppManagerAPIConstants.GET_APPS_FILTERING_OPTION_APPS_GAMES_ONLY_APPS) && item.isGame) {
                return true;
            }
            if (filters.filterShowGames.equals(AppManagerAPIConstants.GET_APPS_FILTERING_OPTION_APPS_GAMES_ONLY_GAMES) && !item.isGame) {
                return true;
            }
        }

        // An empty filter is treated like ALL, and before Oreo no category filtering happens.
        // Example: the filter "Games" with a null item.category returns true, so the item is
        // removed.
        if (!filters.filterCategory.isEmpty() && !filters.filterCategory.equals(AppManagerAPIConstants.GET_APPS_FILTERING_OPTION_CATEGORY_ALL) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d(TAG, " category : " + filters.filterCategory + " category " + item.category);
            if (item.category == null || !item.category.equals(filters.filterCategory)) {
                return true;
            }
        }

        // The blacklist and enabled checks run last, so an item already filtered out above never
        // reaches the package manager query.
        if (!this.isPackageEnableAndValid(item.packageInfo)) {
            Log.d(TAG, "package is disable !");
            return true;
        }

        return false;
    }

    /**
     * Writes one app entry into map from the wrapped package and activity, then overrides the
     * install percent from the session when one is given. With a null appInfo or packageInfo, only
     * the session percent, if any, is written.
     */
    public void fillAppInfoFromPackageInfo(WritableMap map, AppManagerActivityInfo appInfo, PackageInstaller.SessionInfo session) {
        if (appInfo != null && appInfo.packageInfo != null) {
            Log.d(TAG, "return package " + appInfo.label + " " + appInfo.packageInfo.packageName);

            map.putString(AppManagerAPIConstants.ATTR_PACKAGE_NAME, appInfo.packageInfo.packageName);
            if (appInfo.activityInfo == null) {
                Log.e(TAG, " activity empty for package " + appInfo.packageInfo.packageName);
                // Without an activity, the entry is marked as the bare package kind, and the
                // activity name below falls back to an empty string.
                map.putInt(AppManagerAPIConstants.ATTR_KIND, AppManagerAPIConstants.ATTR_KIND_PACKAGE);
            } else if (AppManagerUtility.isRunningOnTV(this.context)) {
                map.putInt(AppManagerAPIConstants.ATTR_KIND, AppManagerAPIConstants.ATTR_KIND_LEANBACK);
            } else {
                map.putInt(AppManagerAPIConstants.ATTR_KIND, AppManagerAPIConstants.ATTR_KIND_LAUNCHER);
            }
            map.putString(AppManagerAPIConstants.ATTR_ACTIVITY_NAME, appInfo.activityInfo == null ? "" : appInfo.activityInfo.name);
            map.putBoolean(AppManagerAPIConstants.ATTR_ENABLE, appInfo.packageInfo.applicationInfo.enabled);
            map.putBoolean(AppManagerAPIConstants.ATTR_IS_GAME, appInfo.isGame);
            map.putString(AppManagerAPIConstants.ATTR_VERSION_NAME, appInfo.packageInfo.versionName);
            // Version code and times go through putDouble; the times are PackageInfo milliseconds
            // since the epoch, and the bridge map has no long setter.
            map.putDouble(AppManagerAPIConstants.ATTR_VERSION_CODE, appInfo.packageInfo.versionCode);
            // send first install time
            map.putDouble(AppManagerAPIConstants.ATTR_FIRST_INSTALL_TIME, appInfo.packageInfo.firstInstallTime);
            // if last update time is not set then use firstInstallTime
            if (appInfo.packageInfo.lastUpdateTime <= 0L) {
                // This writes back into the PackageInfo object itself, so later readers of
                // appInfo.packageInfo also see the substituted time.
                appInfo.packageInfo.lastUpdateTime = appInfo.packageInfo.firstInstallTime;
            }
            map.putDouble(AppManagerAPIConstants.ATTR_LAST_UPDATE_TIME, (double) appInfo.packageInfo.lastUpdateTime);
            // 100 marks a finished install; the session block at the end replaces it while an
            // install is in progress.
            map.putInt(AppManagerAPIConstants.ATTR_INSTALL_PERCENT, 100);
            map.putString(AppManagerAPIConstants.ATTR_APP_NAME, appInfo.label);
            map.putString(AppManagerAPIConstants.ATTR_CATEGORY, appInfo.category);
            // add last launch time if known
            SharedPreferences pref = appInfo.context.getSharedPreferences(AppManagerUtility.sharedSettingPreference, Context.MODE_PRIVATE);
            // The key packageName + "/" + activity name matches the one
            // AppManagerUtility.saveAppStartTime writes; the value is 0 when no launch was
            // recorded.
            map.putDouble(AppManagerAPIConstants.ATTR_LAST_LAUNCH_TIME, (double) pref.getLong(appInfo.packageInfo.packageName + "/" + (appInfo.activityInfo != null ? appInfo.activityInfo.name : ""), (long) 0));

            // Each image map is added only when the activity info returns image data; otherwise
            // the attribute is left out rather than set to null.
            WritableMap map2 = getBitmapInfoObjectMap(appInfo.getBannerInfo());
            if (map2 != null) map.putMap(AppManagerAPIConstants.ATTR_APP_BANNER, map2);

            map2 = getBitmapInfoObjectMap(appInfo.getIconInfo());
            if (map2 != null) map.putMap(AppManagerAPIConstants.ATTR_APP_ICON, map2);

            map2 = getBitmapInfoObjectMap(appInfo.getLogoInfo());
            if (map2 != null) map.putMap(AppManagerAPIConstants.ATTR_APP_LOGO, map2);

        } else {
            Log.w(TAG, "null package ...");
        }

        // we got a session, this application is updating ...
        if (session != null) {
            int percent = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // getProgress runs from 0 to 1, and the cast truncates: 0.427 gives 42 and 0.999
                // gives 99. Before Lollipop the percent stays 0.
                percent = (int) (session.getProgress() * 100);
            }

            map.putInt(AppManagerAPIConstants.ATTR_INSTALL_PERCENT, percent);
            Log.d(TAG, "installPercent " + percent);
        }
    }

    /**
     * Returns null for null info. Height and width are written only when both are positive, while
     * the path is always written.
     */
    private WritableMap getBitmapInfoObjectMap(AppManagerUtility.BitmapInfo info) {
        if (info != null) {
            WritableMap bitmap = Arguments.createMap();
            if (info.getHeight() > 0 && info.getWidth() > 0) {
                bitmap.putInt(AppManagerAPIConstants.ATTR_APP_IMAGE_HEIGHT, info.getHeight());
                bitmap.putInt(AppManagerAPIConstants.ATTR_APP_IMAGE_WIDTH, info.getWidth());
            }
            bitmap.putString(AppManagerAPIConstants.ATTR_APP_IMAGE_PATH, info.getPath());
            return bitmap;
        }
        return null;
    }

}
