/*
 * Runs the app's launch under Robolectric with native graphics. The launcher intent builds
 * IFSNativeActivity, and its overlay view, taken from the shadow window manager, is drawn to a
 * PNG. The intent that activity started is then used to build IFSNativeActivityImpl, whose window
 * is drawn after ten seconds of main-looper time. ShadowLog.stream sends every log line to stdout.
 */
package com.raltario.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;


import com.raltario.common.IFSNativeActivity;
import com.raltario.common.IFSNativeActivityImpl;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

/**
 * The app's start, as Android would run it: the launcher intent starts IFSNativeActivity (the
 * splash overlay), which forwards it to IFSNativeActivityImpl. The host's part only: the user has
 * granted the overlay permission. Prints the app's log and saves screenshots under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		Context context = RuntimeEnvironment.getApplication();
		// Granted before the launch, as the user would have done. The splash is later read from
		// the window manager's added views.
		ShadowSettings.setCanDrawOverlays(true);

		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Robolectric.buildActivity(IFSNativeActivity.class, launch).setup();
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// Takes the first view added to the window manager. If no view was added, get(0) throws
		// IndexOutOfBoundsException.
		View splash = ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().get(0);
		screenshot(splash, "target/start-splash.png");

		// The intent IFSNativeActivity started is only recorded on the application's shadow, so
		// the second activity is built from it here.
		Intent forwarded = shadowOf((android.app.Application) context).getNextStartedActivity();
		Activity main = Robolectric.buildActivity(IFSNativeActivityImpl.class, forwarded).setup().get();
		// Advances the main looper's clock by 10 seconds and runs every task that falls due in
		// that window.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		screenshot(main.getWindow().getDecorView(), "target/start-main.png");
	}

	/**
	 * The view is measured with EXACTLY specs and laid out at the full display size, so it gets a
	 * size without being shown. It is then drawn into an ARGB_8888 bitmap. The quality argument
	 * 100 has no effect for lossless PNG. The target/ directory has to exist, or FileOutputStream
	 * throws.
	 */
	private static void screenshot(View view, String path) throws Exception {
		int width = view.getResources().getDisplayMetrics().widthPixels;
		int height = view.getResources().getDisplayMetrics().heightPixels;
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + path);
	}
}
