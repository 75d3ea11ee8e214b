/*
 * Drives AppManagerModule and NativeLogModule under Robolectric the way a React Native host would.
 * It installs three launchable packages through the shadow package manager and puts a host
 * activity in front of a ReactApplicationContext. It then calls getApps, startActivity, a
 * package-added broadcast and the two log methods, in that order. Each promise is backed by a
 * CompletableFuture that the test blocks on for at most 5 seconds. A rejection becomes a string
 * rather than an exception, so every outcome is printed. Emitted events and log lines are read
 * back from ShadowLog by tag.
 */
package com.raltalix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.ellera.NativeLogModule;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.raltalix.appmanager.AppManagerModule;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The React Native modules AppManager and NativeLog, called as a React Native app would. The
 * host's part only: a ReactApplicationContext on the app's context with a host activity in front,
 * a device with a few installed launchable packages, the modules created with the context. Prints
 * what the promises resolve, the events emitted and the log lines.
 */
@RunWith(RobolectricTestRunner.class)
public class AppManagerExample {

	/**
	 * Shadow of the package manager of the same application that the ReactApplicationContext
	 * wraps; install() writes packages, activities and launcher filters into it.
	 */
	private final ShadowPackageManager device = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());

	@Test
	public void run() throws Exception {
		// These three are installed before the modules are created. The radio package is added
		// only later, together with its ACTION_PACKAGE_ADDED broadcast.
		install("org.example.video", "Video");
		install("org.example.clock", "Clock");
		install("org.example.chess", "Chess");
		ReactApplicationContext reactContext = new ReactApplicationContext(RuntimeEnvironment.getApplication());
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// Makes host the context's current activity. The launch that startActivity causes is then
		// looked for on this activity's shadow.
		reactContext.onHostResume(host);
		AppManagerModule appManager = new AppManagerModule(reactContext);
		NativeLogModule nativeLog = new NativeLogModule(reactContext);

		WritableMap page = Arguments.createMap();
		page.putInt("offset", 0);
		page.putInt("count", 2);
		page.putString("orderingOption", "byName");
		// call() blocks this thread until the promise settles, so getApps has to settle without
		// later steps of this test.
		System.out.println("getApps " + page + " resolves " + call(promise -> appManager.getApps(page, promise)));

		WritableMap start = Arguments.createMap();
		start.putString("packageName", "org.example.chess");
		start.putString("activityName", "org.example.chess.Main");
		// Kept in its own future and awaited only after the test has delivered the started app's
		// result below.
		CompletableFuture<Object> started = new CompletableFuture<>();
		appManager.startActivity(start, promise(started));
		// Robolectric records the start instead of running it. The recorded request code is passed
		// back unchanged in the onActivityResult call that follows.
		ShadowActivity.IntentForResult launch = shadowOf(host).getNextStartedActivityForResult();
		System.out.println("startActivity " + start + " starts " + launch.intent);
		// The started app finishes with a result, which the host passes on.
		reactContext.onActivityResult(host, launch.requestCode, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("chess://game/1")).putExtra("moves", 12));
		// Waits up to 5 seconds and throws TimeoutException if the promise has not settled by
		// then.
		System.out.println("startActivity resolves " + started.get(5, TimeUnit.SECONDS));

		// A package is installed on the device while the app runs.
		install("org.example.radio", "Radio");
		// The broadcast is only queued on the main looper. idle() on the next line runs the
		// receivers, so their output is in ShadowLog before it is read.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.radio")));
		shadowOf(Looper.getMainLooper()).idle();
		// Events are read from log lines under the RCTDeviceEventEmitter tag, not from a JS side.
		ShadowLog.getLogsForTag("RCTDeviceEventEmitter").forEach(event -> System.out.println("event " + event.msg));

		nativeLog.log("player ready");
		nativeLog.logWithTag("Player", "buffering 42%");
		// ShadowLog holds every log line of the test, so only the two tags this test expects are
		// printed.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.tag.equals("NativeLog") || item.tag.equals("Player")) {
				System.out.println("log " + item.tag + ": " + item.msg);
			}
		}
	}

	/** A launchable package: one activity, Main, answering the launcher intent. */
	private void install(String packageName, String label) {
		// The label goes into nonLocalizedLabel, which ApplicationInfo.loadLabel returns as it is
		// when it is set. versionName is the same for every package.
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionName = "1.0";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		device.installPackage(info);
		ComponentName main = new ComponentName(packageName, packageName + ".Main");
		// Calling install twice for one package does not add the Main activity a second time.
		device.addActivityIfNotPresent(main);
		// ACTION_MAIN plus CATEGORY_LAUNCHER is what getLaunchIntentForPackage and launcher
		// queries match on.
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		device.addIntentFilterForActivity(main, launcher);
	}

	/**
	 * Runs one module method with a future-backed promise and returns whatever it settles to. The
	 * calling thread waits up to 5 seconds meanwhile.
	 */
	private static Object call(java.util.function.Consumer<Promise> method) throws Exception {
		CompletableFuture<Object> result = new CompletableFuture<>();
		method.accept(promise(result));
		return result.get(5, TimeUnit.SECONDS);
	}

	/**
	 * Every reject variant completes the future normally with a string starting "rejected", so
	 * get() never throws on a rejection. A later resolve or reject after the first is ignored by
	 * CompletableFuture.complete.
	 */
	private static Promise promise(CompletableFuture<Object> result) {
		return new Promise() {
			@Override
			public void resolve(Object value) {
				result.complete(value);
			}

			@Override
			public void reject(String code, String message) {
				result.complete("rejected " + code + ": " + message);
			}

			@Override
			public void reject(String code, Throwable throwable) {
				result.complete("rejected " + code);
			}

			@Override
			public void reject(Throwable throwable) {
				result.complete("rejected " + throwable);
			}
		};
	}
}
