/*
 * Exposes app-management calls to React Native JavaScript under the name "AppManager": launching
 * activities, store pages and leanback entries, checking installs, and listing installed apps page
 * by page with filters and ordering. The constructor builds a cache of launchable activities, and
 * getApps and getAppsCategories read that cache on a single-thread executor. Calls started with
 * startActivityForResult keep their promise in a shared field, and onActivityResult resolves it
 * when a result arrives with REQUEST_CODE. Launch times live in SharedPreferences under
 * "package/activity" keys, are seeded on first launch, and drive the last-launch ordering.
 */
package com.raltalix.appmanager;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nonnull;

public class AppManagerModule extends ReactContextBaseJavaModule implements ActivityEventListener {

    private static final String TAG = "AppManagerModule";
    private static final String errorCodeAppNotFound = "AppNotFound";
    private static final String errorCodeInvalidParam = "InvalidParam";

    /**
     * Static, so one installer is shared by every instance of this module in the process; only the
     * first constructor call creates it, with that instance as owner.
     */
    private static AppManagerPackageInstaller installer;
    private AppManagerPackageInfo appManagerPackageInfo;

    /**
     * A single thread runs queued getApps and getAppsCategories tasks one after another, so their
     * in-place sorting and reading of cachedPackageList never overlap with each other.
     */
    ExecutorService executorService = Executors.newFixedThreadPool(1);

    /**
     * Holds the promise of the most recent launchMarket or startActivity call; a newer call
     * replaces it, and onActivityResult resolves whichever one is stored at that moment.
     */
    Promise promise;

	/**
	 * Replaced as a whole list by buildCachedAppsList, and sorted in place by getApps, so the last
	 * ordering used persists into later calls.
	 */
	ArrayList<AppManagerActivityInfo> cachedPackageList = null;

    /**
     * Must match the case in onActivityResult; results with any other request code are ignored.
     */
    private static final int REQUEST_CODE = 12;

    private ReactApplicationContext reactContext;

    public AppManagerModule(ReactApplicationContext reactCtx) {
        super(reactCtx);
        this.reactContext = reactCtx;
        this.reactContext.addActivityEventListener(this);
        if (installer == null) {
            installer = new AppManagerPackageInstaller(this, this.reactContext);
		}
		if (appManagerPackageInfo == null) {
			appManagerPackageInfo = new AppManagerPackageInfo(this, this.reactContext);
		}
		// Ordering is seeded before the cache is built, so the stored launch times already exist
		// when the cache is first sorted; building the cache here also means it is non-null before
		// any getApps task runs.
		setupInitialOrdering();
		buildCachedAppsList();
	}

	/**
	 * Runs only while the first-launch flag is unset or true. It gives each entry of the
	 * initial_app_order resource a fake launch time, so the last-launch ordering shows them first,
	 * in array order.
	 */
	void setupInitialOrdering() {
		SharedPreferences settings = reactContext.getSharedPreferences(AppManagerUtility.sharedSettingPreference, Context.MODE_PRIVATE);
		boolean bIsFirstLaunch = settings.getBoolean(AppManagerUtility.sharedSettingPreferenceKeyFirstLaunch, true);

		if (bIsFirstLaunch) {
			long timestamp = System.currentTimeMillis();
			int packageNo = 0;
			String[] initialLaunchies = reactContext.getResources().getStringArray(R.array.initial_app_order);

			// Entries get descending offsets from now. With three resolvable entries and time T,
			// the first gets T+3, the second T+2 and the third T+1. A skipped entry does not
			// consume an offset, because continue jumps past the decrement.
			packageNo = initialLaunchies.length;
			SharedPreferences.Editor editor = settings.edit();
			for(String packageOrActivity: initialLaunchies) {
				// only package name, need code to know first activity
				if (!packageOrActivity.contains("/")) {
					Intent intent = AppManagerUtility.getIntentForPackage(reactContext, packageOrActivity);
					if (intent != null && intent.getComponent() != null) {
						String className = intent.getComponent().getClassName();
						// The key becomes "package/class", the same form LastLaunchComparator
						// builds from packageName and activityInfo.name.
						packageOrActivity += "/" + className;
					} else {
						// package is not able to start
						continue;
					}
				}

				editor.putLong(packageOrActivity, timestamp + packageNo);
				packageNo--;
			}
			// The flag is cleared even when every entry was skipped, so seeding never runs again
			// for this install.
			editor.putBoolean(AppManagerUtility.sharedSettingPreferenceKeyFirstLaunch, false);
			editor.apply();
		}
	}

	/**
	 * A key counts only when it is present and not null, which lets callers send explicit nulls
	 * for options they leave out.
	 */
	boolean isValidParam(ReadableMap params, String key) {
		return params.hasKey(key) && !params.isNull(key);
	}

	/**
	 * Opens the store page for params.packageName. On success the promise is left pending in the
	 * field until onActivityResult fires; it is rejected only when the parameter is missing or
	 * starting the activity throws.
	 */
	@ReactMethod
    public void launchMarket(ReadableMap params, Promise promise) {
        this.promise = promise;

        boolean found = false;

        if(this.isValidParam(params, AppManagerAPIConstants.ATTR_PACKAGE_NAME)) {
			// When the device check returns true, the store URL prefix is swapped for the
			// alternate scheme; either way the package name is appended directly.
			boolean isFire = AppManagerUtility.isAmazonFire(reactContext);
			String url = "https://play.google.com/store/apps/details?id=";
			if (isFire) {
				url = "amzn://apps/android?p=";
			}
			try {
                String packageName = params.getString(AppManagerAPIConstants.ATTR_PACKAGE_NAME);
                Log.d(TAG, "launch market on : " + packageName);

                url += packageName;
                Intent intent = new Intent().setAction(Intent.ACTION_VIEW).setData(Uri.parse(url));
                getReactApplicationContext().startActivityForResult(intent, REQUEST_CODE, null);
                found = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Log.e(TAG, "cannot launch market, packageName is Invalid");
		}

        if(!found) {
            promise.reject("error: app not found", (Throwable) null);
        }
	}

	/**
	 * start activity
	 * opts:
	 * 	uri: intent uri
	 * 	activityName
	 * 	packageName: used to resolveActivity
	 * 	fallbackOnMarket: launch market if failed to start activity
	 * 	action
	 * 	data: intent.setData
	 * 	type: intent.setType
	 * 	extra: intent.putExtras
	 * 	flags: intent flags
	 *  category
	 */
    @ReactMethod
    public void startActivity(ReadableMap params, Promise promise) {
		// The promise is stored before anything else, so a result for REQUEST_CODE resolves this
		// call even if startActivityForResult returns before the result comes back.
		this.promise = promise;

       	boolean fallbackOnMarket = this.isValidParam(params, AppManagerAPIConstants.ATTR_FALLBACK_ON_MARKET) ? params.getBoolean(AppManagerAPIConstants.ATTR_FALLBACK_ON_MARKET) : false;
        boolean found = false;
        Intent i = new Intent();

        // A uri wins over activityName and packageName. If it fails to parse, i stays the empty
        // Intent built above, and only the later options shape it.
        if(this.isValidParam(params, AppManagerAPIConstants.ATTR_URI)) {
			try {
				i = Intent.parseUri(params.getString(AppManagerAPIConstants.ATTR_URI), Intent.URI_INTENT_SCHEME);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		} else {
        	if(this.isValidParam(params, AppManagerAPIConstants.ATTR_ACTIVITY_NAME)) {
				ComponentName activite;
				if (this.isValidParam(params, AppManagerAPIConstants.ATTR_PACKAGE_NAME)) {
					activite = new ComponentName(params.getString(AppManagerAPIConstants.ATTR_PACKAGE_NAME), params.getString(AppManagerAPIConstants.ATTR_ACTIVITY_NAME));
				} else {
					// Without a packageName, the activity is looked up in this app's own package
					// through the context overload of ComponentName.
					activite = new ComponentName(getReactApplicationContext(), params.getString(AppManagerAPIConstants.ATTR_ACTIVITY_NAME));
				}
				i.setComponent(activite);
			} else if (this.isValidParam(params, AppManagerAPIConstants.ATTR_PACKAGE_NAME)) {
        		i.setPackage(params.getString(AppManagerAPIConstants.ATTR_PACKAGE_NAME));
			}
		}

        if (this.isValidParam(params, AppManagerAPIConstants.ATTR_ACTION)) {
			i.setAction(params.getString(AppManagerAPIConstants.ATTR_ACTION));
		}

		// Both are set in one call because Intent.setData clears the type and setType clears the
		// data; setting them one after the other would keep only the last.
		if (this.isValidParam(params, AppManagerAPIConstants.ATTR_DATA) && this.isValidParam(params, AppManagerAPIConstants.ATTR_TYPE)) {
        	i.setDataAndType(Uri.parse(params.getString(AppManagerAPIConstants.ATTR_DATA)), params.getString(AppManagerAPIConstants.ATTR_TYPE));
		} else {
			if (this.isValidParam(params, AppManagerAPIConstants.ATTR_DATA)) {
				i.setData(Uri.parse(params.getString(AppManagerAPIConstants.ATTR_DATA)));
			}
			if (this.isValidParam(params, AppManagerAPIConstants.ATTR_TYPE)) {
				i.setType(params.getString(AppManagerAPIConstants.ATTR_TYPE));
			}
		}

		if (this.isValidParam(params, AppManagerAPIConstants.TAG_EXTRA)) {
			i.putExtras(Arguments.toBundle(params.getMap(AppManagerAPIConstants.TAG_EXTRA)));
		}

		if (this.isValidParam(params, AppManagerAPIConstants.ATTR_FLAGS)) {
        	// addFlags ORs onto any flags already carried by an intent parsed from uri, rather
        	// than replacing them.
        	i.addFlags(params.getInt(AppManagerAPIConstants.ATTR_FLAGS));
		}

		if (this.isValidParam(params, AppManagerAPIConstants.ATTR_CATEGORY)) {
			i.addCategory(params.getString(AppManagerAPIConstants.ATTR_CATEGORY));
		}

        try {
			// The start time is recorded only for an explicit component, keyed by its package and
			// class, so last-launch ordering sees the launch.
			if (i.resolveActivity(getReactApplicationContext().getPackageManager()) != null) {
				if (i.getComponent() != null) {
					AppManagerUtility.saveAppStartTime(reactContext,
							i.getComponent().getPackageName(),
							i.getComponent().getClassName(),
							System.currentTimeMillis());
				}
				getReactApplicationContext().startActivityForResult(i, REQUEST_CODE, null);
				found = true;
			} else {
				// could not resolve intent
				Intent launchIntent = null;
				boolean resolved = false; // find it ourself
				// The fallback only applies when the intent carries a package, from setPackage or
				// the parsed uri; setting a component alone leaves getPackage null here.
				String packageName = i.getPackage();
				// try to get activity from package, then resolve it again
				if (packageName != null) {
					launchIntent = AppManagerUtility.getIntentForPackage(reactContext, packageName);
					// i is replaced even when the lookup returns null, which is why the null check
					// follows and resolved guards the start below.
					i = launchIntent;
					if (launchIntent != null) {
						resolved = true;
					} else {
						Log.w(TAG, "cannot get activity for package " + packageName);
					}
				}
				if (i == null) {
					Log.w(TAG, "cannot resolve intent");
				}
				if (resolved) {
					if (i.getComponent() != null) {
						AppManagerUtility.saveAppStartTime(reactContext,
								i.getComponent().getPackageName(),
								i.getComponent().getClassName(),
								System.currentTimeMillis());
					}
					getReactApplicationContext().startActivityForResult(i, REQUEST_CODE, null);
					found = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

        // launchMarket takes over the same promise and rejects it itself on failure, so found is
        // set to true to avoid rejecting twice here.
        if(!found && fallbackOnMarket && this.isValidParam(params, AppManagerAPIConstants.ATTR_PACKAGE_NAME)) {
			Log.d(TAG, "try launch market on : ");
            this.launchMarket(params, promise);
            found = true;
		}

        if(!found) {
            promise.reject("error: app not found", (Throwable) null);
		}
	}

	/**
	 * Builds the reply for REQUEST_CODE results. When data is null the stored promise resolves
	 * with an empty map and no resultCode; otherwise the map holds resultCode plus data and extras
	 * when present.
	 */
	@Override
	public void onActivityResult(Activity a, int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CODE: {
				WritableMap res = Arguments.createMap();
				if(null!=data) {
					res.putInt("resultCode", resultCode);
					Uri u = data.getData();
					if(u!=null) {
						res.putString(AppManagerAPIConstants.ATTR_DATA, u.toString());
					}
					Bundle e = data.getExtras();
					if(e!=null) {
						res.putMap(AppManagerAPIConstants.TAG_EXTRA, Arguments.fromBundle(e));
					}
				}
				if(promise!=null) {
					promise.resolve(res);
				}
			}
			break;

			default:
				break;
		}
	}

	@Override
	public void onNewIntent(Intent intent) {

	}

    /**
     * Asks PackageManager for the package's info: a missing package rejects the promise and any
     * found package resolves true, whether or not it can be launched.
     */
    @ReactMethod
    public void isAppInstalled(String packageName, Promise promise) {
		try {
            reactContext.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
			promise.reject("error: app not found", (Throwable) null);
            return;
        }

		promise.resolve(true);
    }

    /**
     * Installed here means launchable: a package with no launch intent resolves false instead of
     * rejecting, unlike isAppInstalled.
     */
    @ReactMethod
    public void isPackageInstalled(String packageName, Promise promise) {
        Intent result = AppManagerUtility.getIntentForPackage(reactContext, packageName);

        if (result == null) {
            promise.resolve(false);
            return;
        }

        promise.resolve(true);
    }

    @ReactMethod
    public void openApp(String packageName, ReadableMap config, Promise promise) {
        Intent result = AppManagerUtility.getIntentForPackage(reactContext, packageName);

        if (result == null) {
            promise.resolve(false);
            return;
        }

        ReadableMapKeySetIterator i = config.keySetIterator();
        while (i.hasNextKey()) {
            String key = i.nextKey();
            result.putExtra(key, config.getString(key));
        }

        result.addCategory(Intent.CATEGORY_LAUNCHER);
        reactContext.startActivity(result);

        promise.resolve(true);
    }

    @ReactMethod
    public void startAppByPackageName(String packageName, Promise promise) {
        if (packageName != null) {
            Intent intent = reactContext.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent != null) {
                this.getReactApplicationContext().startActivity(intent);
                promise.resolve(true);
            } else {
                promise.reject(errorCodeAppNotFound, "could not start app");
            }
        } else {
            promise.reject(errorCodeInvalidParam, "package name missing");
        }
    }
    
    /**
     * getLeanbackLaunchIntentForPackage exists only from Lollipop (API 21), so on older systems
     * intent stays null and the promise is rejected as app not found.
     */
    @ReactMethod
    public void startLeanbackAppByPackageName(String packageName, Promise promise) {
        if (packageName != null) {
            Intent intent = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                intent = reactContext.getPackageManager().getLeanbackLaunchIntentForPackage(packageName);
            }
            if (intent != null) {
                this.getReactApplicationContext().startActivity(intent);
                promise.resolve(true);
            } else {
                promise.reject(errorCodeAppNotFound, "could not start app");
            }
        } else {
            promise.reject(errorCodeInvalidParam, "package name missing");
        }
    }

    @ReactMethod
    public void getAppsCategories(Promise promise) {
        Log.d(TAG, "getAppCategories");
        // ApplicationInfo.category and getCategoryTitle exist only from Android O, so older
        // systems get an empty array.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Runnable task = () -> {
                Map<String, Boolean> knownCat = new HashMap<>();
                ApplicationInfo ai;
                int appCat;
                String strAppCat;
                int nb;

                nb = cachedPackageList.size();

                for (int i = 0; i < nb; i++) {
                    ai = cachedPackageList.get(i).activityInfo.applicationInfo;

                    // An undefined category has no title.
                    if (ai.category != ApplicationInfo.CATEGORY_UNDEFINED) {
                        appCat = ai.category;
                        // Appending "" turns the title CharSequence into a String used as a map
                        // key; a null title becomes the text "null".
                        strAppCat = ApplicationInfo.getCategoryTitle(getReactApplicationContext(), appCat) + "";
                        if (!knownCat.containsKey(strAppCat)) {
                            knownCat.put(strAppCat, true);
                        }
                    }
                }

                // Categories come out in HashMap key order, which is unspecified, and each title
                // appears once however many apps share it.
                WritableArray categories = Arguments.createArray();
                for (String cat : knownCat.keySet()) {
                    categories.pushString(cat);
                }

                promise.resolve(categories);
            };

            executorService.submit(task);
        } else {
            Log.i(TAG, "no category on old android < O");
            promise.resolve(Arguments.createArray());
        }
    }

    @Nonnull
    @Override
    public String getName() {
        // The name JavaScript uses to reach this module through NativeModules.
        return "AppManager";
    }

	/**
	 * Between the reset and the rebuild, cacheContainsPackage returns false for every package.
	 */
	public void rebuildCache() {
		cachedPackageList = null;
		buildCachedAppsList();
	}

	/**
	 * Collects one AppManagerActivityInfo per activity that appManagerPackageInfo returns for each
	 * package passing isPackageEnableAndValid. The list is filled locally and assigned at the end,
	 * so readers see the old list or the complete new one. If appManagerPackageInfo is null the
	 * loop stops at once and the cache ends up empty.
	 */
	void buildCachedAppsList() {
		Log.d(TAG, "updating cache");
        PackageManager packageManager = reactContext.getPackageManager();
        List<PackageInfo> packs = packageManager.getInstalledPackages(PackageManager.GET_ACTIVITIES);
        List<ActivityInfo> activities;

        ArrayList<AppManagerActivityInfo> workedList = new ArrayList<>();

        for (int i = 0; i < packs.size(); i++) {
            PackageInfo p = packs.get(i);

            if (appManagerPackageInfo != null) {
                if (!appManagerPackageInfo.isPackageEnableAndValid(p)) {
                	Log.d(TAG, "package is disable !");
				} else {
					// get activities
					activities = appManagerPackageInfo.getActivitiesForPackages(p.packageName);
					for (int nb = 0; nb < activities.size(); nb++) {
						ActivityInfo activity = activities.get(nb);
						workedList.add(new AppManagerActivityInfo(reactContext, packageManager,  p, activity));
					}
                }
            } else {
                Log.wtf(TAG, "invalid toolbox ?");
                break;
            }
        }

        // cache updated
		cachedPackageList = workedList;
		Log.d(TAG, "cache updated ! size: " + cachedPackageList.size());
	}

    @ReactMethod
    public void getApps(ReadableMap params, Promise promise) {
        // Runs on the executor, so the promise settles later on that thread. offset and count are
        // read as required ints, and a missing orderingOption falls back to ordering by name.
        Runnable task = () -> {
            int offset = params.getInt("offset");
            int count = params.getInt("count");
            String orderingOption = params.getString("orderingOption");
            if (orderingOption == null) {
                orderingOption = AppManagerAPIConstants.GET_APPS_ORDERING_BY_NAME;
            }

            AppManagerFilters filters = AppManagerFilters.createFromReableMap(params.getMap("filter"));

            Log.d(TAG, "cachedPackageList " + cachedPackageList.size());
            Log.d(TAG, "getApps : order: "   + orderingOption
					+ " showgames: " + filters.filterShowGames
					+ " category: "  + filters.filterCategory);

            try {
                DisplayThread();
                AppManagerActivityInfo appwrap;
                // Sorts the shared cache in place; an unknown ordering leaves whatever order the
                // previous call produced.
                orderApps(orderingOption, cachedPackageList);

				int iFound = 0;
                WritableArray apps = Arguments.createArray();
				Iterator<AppManagerActivityInfo> it = cachedPackageList.iterator();

				WritableMap appInfo;
                while(it.hasNext()) {
					appwrap = it.next();
					if (appManagerPackageInfo.isAppFiltered(appwrap, filters)) {
						continue;
					}
					// Paging counts only apps that pass the filters. With offset 10 and count 5,
					// the filtered apps numbered 10 to 14 are returned, and iFound still counts
					// every match, giving the total for availableCount.
					if (iFound >= offset && iFound < offset + count) {
						appInfo = Arguments.createMap();
						appManagerPackageInfo.fillAppInfoFromPackageInfo(appInfo, appwrap, null);
						apps.pushMap(appInfo);
					}
					iFound++;
				}

                WritableMap results = Arguments.createMap();
				results.putInt(AppManagerAPIConstants.ATTR_REQUESTED_PAGE_SIZE, count);
				results.putInt(AppManagerAPIConstants.ATTR_REQUESTED_OFFSET, offset);
				results.putInt(AppManagerAPIConstants.ATTR_AVAILABLE_COUNT, iFound);
                results.putArray(AppManagerAPIConstants.ATTR_APP_LIST, apps);
                Log.d(TAG, " found: " +  iFound);

                promise.resolve(results);
            } catch(Exception e) {
				Log.w(TAG,"exception catch during getApps " + e.getMessage());
				promise.reject(e);
			}
        };

        executorService.submit(task);
    }

	/**
	 * Sorts apps in place by the chosen option: last launch is newest first, install and update
	 * times are oldest first, and name uses the label's compareTo.
	 */
	void orderApps(String ordering, ArrayList<AppManagerActivityInfo> apps) {
		Log.d(TAG, "check order" + ordering);
		switch (ordering) {
			case AppManagerAPIConstants.GET_APPS_ORDERING_BY_LAST_LAUNCH: {
                SharedPreferences settings = reactContext.getSharedPreferences(AppManagerUtility.sharedSettingPreference, Context.MODE_PRIVATE);
                class LastLaunchComparator implements Comparator<AppManagerActivityInfo> {
                    public int compare( AppManagerActivityInfo a, AppManagerActivityInfo b ) {
                        String pkgName1 = a.packageInfo.packageName + "/" + a.activityInfo.name;
                        String pkgName2 = b.packageInfo.packageName + "/" + b.activityInfo.name;

                        // Apps with no stored time read as 0 and sort last. Each comparison reads
                        // SharedPreferences again, so times saved during a sort can change later
                        // comparisons.
                        long lp1 = settings.getLong(pkgName1, 0),
                                lp2 = settings.getLong(pkgName2, 0);

                        // in reverse, recently opened first & not opened last
                        return Long.compare(lp2, lp1);
                    }
                }
                Collections.sort(apps, new LastLaunchComparator());
			}
			break;

			case AppManagerAPIConstants.GET_APPS_ORDERING_BY_INSTALL:
				Collections.sort(apps,(a,b)-> Long.compare(a.packageInfo.firstInstallTime, b.packageInfo.firstInstallTime));
			break;
			case AppManagerAPIConstants.GET_APPS_ORDERING_BY_UPDATE:
				Collections.sort(apps,(a,b)-> Long.compare(a.packageInfo.lastUpdateTime, b.packageInfo.lastUpdateTime));
            break;
            case AppManagerAPIConstants.GET_APPS_ORDERING_BY_NAME:
                Collections.sort(apps, (a,b)-> a.label.compareTo(b.label));
			break;

			default:
				Log.e(TAG, "unknwon ordering option : "+ordering);
			break;
		}
	}

	void DisplayThread() {

	}

	/**
	 * Sends eventName with params to JavaScript listeners through RCTDeviceEventEmitter; any
	 * exception is logged and dropped, so callers never see a failure.
	 */
	public void sendEvent(String eventName, WritableMap params) {
		Log.d(TAG, "sending event " + eventName);
		try {
			getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
					.emit(eventName, params);
		} catch (Exception e) {
			Log.w(TAG, ""+e.getMessage());
		}
	}

	/**
	 * Scans the cache one entry at a time and matches any activity of the package; returns false
	 * while the cache is null.
	 */
	public boolean cacheContainsPackage(String packageName) {
		if (cachedPackageList != null) {
			for(AppManagerActivityInfo appInfo : cachedPackageList) {
				if (appInfo.packageInfo.packageName.equals(packageName)) {
					return true;
				}
			}
		}
		return false;
	}
}
