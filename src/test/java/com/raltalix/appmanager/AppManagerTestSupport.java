/*
 * Shared helpers for the AppManager tests. They install packages into Robolectric's package
 * manager, build a fresh module with a React context and a resumed host activity, and turn
 * key-value lists into JavaScript-style maps. They also turn promise callbacks into a future the
 * test waits on. The static context and host are set by module(), so module() must run before any
 * test reads them, and broadcast() and events() drive and read the package event flow.
 */
package com.raltalix.appmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

/** The host's part for the AppManager tests: a device with packages, the context, the module, promises. */
final class AppManagerTestSupport {

	/**
	 * Set by each module() call. Tests pass it into onActivityResult.
	 */
	static ReactApplicationContext context;
	/**
	 * The resumed activity that startActivity-for-result calls are started from.
	 */
	static Activity host;

	private AppManagerTestSupport() {
	}

	static ShadowPackageManager device() {
		return shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
	}

	/** Installs a package whose activity Main answers the launcher intent (the leanback one on TV). */
	static PackageInfo install(String packageName, String label, String launcherCategory) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		// nonLocalizedLabel gives the app name without needing a string resource.
		info.applicationInfo.nonLocalizedLabel = label;
		device().installPackage(info);
		// A null category installs the package with no activity at all. Tests use this for a
		// package that cannot be launched.
		if (launcherCategory != null) {
			// The activity is named packageName.Main, for example org.chess.Main. Its filter
			// answers ACTION_MAIN with the given category.
			ComponentName main = new ComponentName(packageName, packageName + ".Main");
			device().addActivityIfNotPresent(main);
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(launcherCategory);
			device().addIntentFilterForActivity(main, filter);
		}
		return info;
	}

	static PackageInfo install(String packageName, String label) {
		return install(packageName, label, Intent.CATEGORY_LAUNCHER);
	}

	/** A new process (the installer is created once per process) with its module and a host activity in front. */
	static AppManagerModule module() {
		// Resets the static installer, so the new module sets one up again instead of reusing the
		// one from an earlier test.
		ReflectionHelpers.setStaticField(AppManagerModule.class, "installer", null);
		context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
		host = Robolectric.buildActivity(Activity.class).setup().get();
		// Resuming the host makes it the context's current activity.
		context.onHostResume(host);
		return new AppManagerModule(context);
	}

	/** The map JavaScript passes: key, value, key, value... */
	static WritableMap map(Object... keysAndValues) {
		WritableMap map = Arguments.createMap();
		// Expects an even number of arguments, since an odd count ends in an index out of bounds.
		// Values other than Integer, Boolean and ReadableMap are cast to String.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			String key = (String) keysAndValues[i];
			Object value = keysAndValues[i + 1];
			if (value instanceof Integer) {
				map.putInt(key, (Integer) value);
			} else if (value instanceof Boolean) {
				map.putBoolean(key, (Boolean) value);
			} else if (value instanceof ReadableMap) {
				map.putMap(key, (ReadableMap) value);
			} else {
				map.putString(key, (String) value);
			}
		}
		return map;
	}

	/** Calls a module method and waits for what its promise resolves, or "rejected <code>". */
	static Object call(Consumer<Promise> method) throws Exception {
		CompletableFuture<Object> result = new CompletableFuture<>();
		method.accept(promise(result));
		// Waits at most five seconds, so a promise that is never settled fails with a timeout
		// instead of hanging.
		return result.get(5, TimeUnit.SECONDS);
	}

	static Promise promise(CompletableFuture<Object> result) {
		return new Promise() {
			@Override
			public void resolve(Object value) {
				result.complete(value);
			}

			@Override
			public void reject(String code, String message) {
				// Rejections complete the future normally with text, not exceptionally, so tests
				// compare them as values.
				result.complete("rejected " + code);
			}

			@Override
			public void reject(String code, Throwable throwable) {
				result.complete("rejected " + code);
			}

			@Override
			public void reject(Throwable throwable) {
				// Without a code, the throwable's toString follows the prefix.
				result.complete("rejected " + throwable);
			}
		};
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> apps(Object page) {
		return (List<Map<String, Object>>) ((Map<String, Object>) page).get("apps");
	}

	static List<Object> names(Object page) {
		// Package names of a page's apps, in their listed order.
		return apps(page).stream().map(app -> app.get("packageName")).collect(Collectors.toList());
	}

	static void broadcast(String action, String packageName, boolean replacing) {
		// The data URI has the form package:<name>, for example package:org.radio.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action, Uri.parse("package:" + packageName))
				.putExtra(Intent.EXTRA_REPLACING, replacing));
		// Idling the main looper delivers the broadcast to registered receivers before this
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The events the device event emitter's stand-in logged, "name payload" one per line. */
	static String events() {
		// An empty string when nothing was logged, which the replacing test relies on.
		return ShadowLog.getLogsForTag("RCTDeviceEventEmitter").stream().map(item -> item.msg)
				.collect(Collectors.joining("\n"));
	}
}
