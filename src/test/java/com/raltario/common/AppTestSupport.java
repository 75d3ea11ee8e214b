package com.raltario.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app as Android would and reads what reached the native core's stand-in. */
final class AppTestSupport {

	private AppTestSupport() {
	}

	/** The app's statics outlive a test in Robolectric's sandbox: put them back as a new process has them. */
	static void newProcess() {
		// Field names are plain strings and must match the fields exactly. A renamed field fails
		// here at run time.
		ReflectionHelpers.setStaticField(IFSNativeActivityImpl.class, "m_instance", null);
		ReflectionHelpers.setStaticField(IFSNativeActivity.class, "m_actvity", null);
		ReflectionHelpers.setStaticField(IFSNativeActivity.class, "m_bNativeActivitySplashScreenSDisplayed", false);
		ReflectionHelpers.setStaticField(IFSNativeActivity.class, "m_bNativeActivityImplRequestHide", false);
		ReflectionHelpers.setStaticField(IFSNativeActivity.class, "m_selfRecoveryDialogShow", false);
		ShadowSettings.setCanDrawOverlays(true);
	}

	static Intent launcherIntent() {
		Application app = RuntimeEnvironment.getApplication();
		// The app's own launch intent, the one a launcher would send.
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	/** Launches the splash, then the main activity with the intent the splash forwarded. */
	static IFSNativeActivityImpl startApp() {
		Robolectric.buildActivity(IFSNativeActivity.class, launcherIntent()).setup();
		// Taken to be the intent the splash started. It is null if the splash started nothing.
		Intent forwarded = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return Robolectric.buildActivity(IFSNativeActivityImpl.class, forwarded).setup().get();
	}

	static void idle() {
		// Runs everything queued on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Every call the native core's stand-in logged, one per line. */
	static String nativeCore() {
		return ShadowLog.getLogsForTag("NativeCore").stream().map(item -> item.msg)
				.collect(Collectors.joining("\n"));
	}
}
