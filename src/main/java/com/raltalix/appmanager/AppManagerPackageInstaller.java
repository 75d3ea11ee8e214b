/*
 * Watches package install, change and removal broadcasts and PackageInstaller session progress,
 * and turns each into app-installed, app-updated or app-removed events on the module. The
 * constructor registers the session callback on a main-looper handler and the three receivers with
 * a "package" data-scheme filter. Every receiver and callback builds its payload through one
 * shared AppManagerPackageInfo. The session id to package name map is written during progress and
 * read and cleared on finish, so a finished session can still be named after the installer has
 * dropped its session info.
 */
package com.raltalix.appmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;

import java.util.HashMap;
import java.util.Objects;

@SuppressWarnings("JavadocReference")
public class AppManagerPackageInstaller {

    private final ReactApplicationContext context;
    private PackageInstaller packageInstaller = null;
    private final String TAG = "PackageInstaller";
    private final AppManagerModule appManagerModule;
    private final AppManagerPackageInfo appManagerPackageInfo;
    /**
     * Maps session id to package name; an entry is added on the first progress event that carries
     * a package name and removed in onFinished.
     */
    private final HashMap<Integer, String> sessionInstallation = new HashMap<>();


    BroadcastReceiver updatedApplication = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast data is a package: URI, so the scheme-specific part is the package
            // name; requireNonNull throws if the intent has no data.
            final String packageName = Objects.requireNonNull(intent.getData()).getEncodedSchemeSpecificPart();

            Log.d(TAG, "updatedApplication : " + intent.getData().toString());
            // A change to a package the module already lists becomes an update event; if the
            // lookup no longer yields a result, the cache is rebuilt instead.
            if (appManagerModule.cacheContainsPackage(packageName)) {
                WritableMap appSingleInfo = appManagerPackageInfo.getWritableMapFromPackageName(packageName, null);
                if (appSingleInfo != null) {
                    appManagerModule.sendEvent(AppManagerAPIConstants.EVENT_APP_UPDATED, appSingleInfo);
                } else {
                    appManagerModule.rebuildCache();
                }
            } else {
                Log.d(TAG, "not found in cache");
                // A change to a package that is not in the cache is handled exactly like an
                // install broadcast.
                installApplication.onReceive(context, intent);
            }
        }
    };

    BroadcastReceiver uninstallApplication = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The cache is rebuilt for every removal, including the removal half of an update.
            appManagerModule.rebuildCache();

            boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            // During an app update, Android sends PACKAGE_REMOVED with EXTRA_REPLACING true and
            // then PACKAGE_ADDED; skipping the event here keeps listeners from dropping an app
            // that is only being replaced.
            if (!replacing) {
                // send the delete event
                final String packageName = Objects.requireNonNull(intent.getData()).getEncodedSchemeSpecificPart();
                WritableMap removedInfo = Arguments.createMap();
                removedInfo.putString(AppManagerAPIConstants.ATTR_PACKAGE_NAME, packageName);
                appManagerModule.sendEvent(AppManagerAPIConstants.EVENT_APP_REMOVED, removedInfo);
            }
        }
    };

    BroadcastReceiver installApplication = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String packageName = Objects.requireNonNull(intent.getData()).getEncodedSchemeSpecificPart();

            boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            // A replacing add is the second half of an update, so only the cache is refreshed and
            // no installed event is sent.
            if (replacing) {
                appManagerModule.rebuildCache();
            } else {
                appManagerModule.rebuildCache();

                // A package with no launcher activity yields null here, so no installed event is
                // sent for it.
                WritableMap appSingleInfo = appManagerPackageInfo.getWritableMapFromPackageName(packageName, null);
                if (appSingleInfo != null) {
                    appManagerModule.sendEvent(AppManagerAPIConstants.EVENT_APP_INSTALLED, appSingleInfo);
                }
            }
        }
    };

    PackageInstaller.SessionCallback m_sessioncallback = new PackageInstaller.SessionCallback() {
        @Override
        public void onCreated(int iSessionId) {
            Log.d(TAG, "onCreated");
        }

        @Override
        public void onBadgingChanged(int iSessionId) {
            Log.d(TAG, "onBadgingChanged");
        }

        @Override
        public void onActiveChanged(int iSessionId, boolean bActive) {
            Log.d(TAG, "onActiveChanged " + bActive);
        }

        @Override
        public void onProgressChanged(int iSessionId, float progress) {
            Log.d(TAG, "onProgressChanged | iSessionId : " + iSessionId + " -> Progress=" + progress);
            try {
                // getSessionInfo returns null once the session no longer exists, which ends
                // handling of this event.
                PackageInstaller.SessionInfo sessionInfo = packageInstaller.getSessionInfo(iSessionId);
                if (sessionInfo == null) {
                    Log.w(TAG, "onProgressChanged :: sessionInfo is null");
                    return;
                }
                String packageName = sessionInfo.getAppPackageName();
                Log.d(TAG, "onProgressChanged  :: " + packageName + " :: " + sessionInfo.getInstallerPackageName() + " :: " + sessionInfo.getAppLabel());
                if (packageName != null) {

                    // we need to store packageName in order to have it when finished
                    if (!sessionInstallation.containsKey(iSessionId)) {
                        sessionInstallation.put(iSessionId, packageName);
                    }

                    //get the package information
                    WritableMap appSingleInfo = appManagerPackageInfo.getWritableMapFromPackageName(packageName, sessionInfo);
                    // For a first install the package is not yet known to the package manager, so
                    // the lookup returns null and no progress event goes out; for an update, the
                    // existing entry is resent with the session's percent.
                    if (appSingleInfo != null) {
                        appManagerModule.sendEvent(AppManagerAPIConstants.EVENT_APP_UPDATED, appSingleInfo);
                    }

                } else {
                    Log.w(TAG, "no package name");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFinished(int iSessionId, boolean success) {
            Log.d(TAG, "onProgressFinished | iSessionId : " + iSessionId + " -> Success=" + success);

            try {
                // After completion the installer may already have dropped the session, so this can
                // be null.
                PackageInstaller.SessionInfo sessionInfo = packageInstaller.getSessionInfo(iSessionId);

                String packageName = null;
                // get data from our session, and remove it
                if (sessionInstallation.containsKey(iSessionId)) {
                    packageName = sessionInstallation.get(iSessionId);
                    // The stored entry is removed whether or not it is used, so a finished session
                    // leaves nothing behind in the map.
                    sessionInstallation.remove(iSessionId);
                }
                if (sessionInfo != null) {
                    // if sessionInfo is available use it in priority
                    packageName = sessionInfo.getAppPackageName();
                }

                // With no live session info and no stored name, as for a session that never
                // reported progress with a package name, nothing is sent.
                if (packageName != null) {
                    //get the package information
                    WritableMap appSingleInfo = appManagerPackageInfo.getWritableMapFromPackageName(packageName, sessionInfo);
                    // When sessionInfo is null here, no session percent is applied, so the entry
                    // reports 100 percent.
                    if (appSingleInfo != null) {
                        appManagerModule.sendEvent(AppManagerAPIConstants.EVENT_APP_UPDATED, appSingleInfo);
                    } else {
                        Log.d(TAG, "no app info");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    AppManagerPackageInstaller(AppManagerModule appManagerModule, ReactApplicationContext context) {
        this.appManagerModule = appManagerModule;
        this.context = context;

        // get package installer only since version 5 (Lollipops)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            this.packageInstaller = context.getPackageManager().getPackageInstaller();
        }

        AppManagerUtility.DisplayThread();

        // once we have the callback for packageInstaller (android) we set this up
        Handler handler = new Handler(Looper.getMainLooper());
        // Callbacks are delivered through a main-looper handler, so the session handlers and their
        // map run on the main thread.
        if (this.packageInstaller != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            this.packageInstaller.registerSessionCallback(m_sessioncallback, handler);
        }

        // initialize the packageInfo tool
        this.appManagerPackageInfo = new AppManagerPackageInfo(appManagerModule, context);
        Log.d(TAG, "Let's wait event");

        // add handle filter on module creation
        registerPackageEvent(Intent.ACTION_PACKAGE_REMOVED, uninstallApplication);
        registerPackageEvent(Intent.ACTION_PACKAGE_CHANGED, updatedApplication);
        registerPackageEvent(Intent.ACTION_PACKAGE_ADDED, installApplication);
    }

    /**
     * Each receiver gets its own filter with one action and the "package" scheme; without the
     * scheme, these broadcasts, whose data is a package: URI, would not match the filter.
     */
    void registerPackageEvent(String action, BroadcastReceiver callbackFunction) {
        final IntentFilter applicationFilter = new IntentFilter();
        applicationFilter.addAction(action);
        applicationFilter.addDataScheme("package");
        this.context.registerReceiver(callbackFunction, applicationFilter);
    }


}
