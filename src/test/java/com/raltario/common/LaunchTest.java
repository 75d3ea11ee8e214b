/*
 * Covers the splash activity and its hand-off to the main activity. The splash image is shown in a
 * separate window added through the window manager, and the main activity is started with the
 * launch intent. The splash hides after ten seconds or on the closeSplashScreen command, and later
 * launches forward their intent to a running native core. overlays() finds splash windows by
 * looking for the image_view among the views held by the shadow window manager.
 */
package com.raltario.common;

import static com.raltario.common.AppTestSupport.idle;
import static com.raltario.common.AppTestSupport.launcherIntent;
import static com.raltario.common.AppTestSupport.nativeCore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Before
	public void setUp() {
		AppTestSupport.newProcess();
	}

	/**
	 * Returns only the window views that contain image_view, so its size is the number of splash
	 * windows shown.
	 */
	private static List<View> overlays() {
		WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().stream()
				.filter(view -> view.findViewById(R.id.image_view) != null).collect(Collectors.toList());
	}

	@Test
	public void splashShowsLayoutImageAndStartsMainActivityWithLaunchIntent() {
		Robolectric.buildActivity(IFSNativeActivity.class, launcherIntent()).setup();

		ImageView image = overlays().get(0).findViewById(R.id.image_view);
		assertTrue(image.getDrawable() instanceof BitmapDrawable);
		// The main activity must be started with the launcher category kept from the launch
		// intent.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(IFSNativeActivityImpl.class.getName(), started.getComponent().getClassName());
		assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
	}

	@Test
	public void splashShowsImageStoredWithSetSplashScreen() throws Exception {
		// Writes a 4 by 4 PNG into the files directory; setSplashScreen stores its path, and the
		// next launch must show it as the background of image_view.
		File png = new File(RuntimeEnvironment.getApplication().getFilesDir(), "splash.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Robolectric.buildActivity(IFSNativeActivity.class, launcherIntent()).setup().get()
				.setSplashScreen(png.getPath());
		// The first splash is hidden and the looper drained before the second launch, so the
		// overlay checked is the new one.
		IFSNativeActivity.hideSplashScreen(false);
		idle();

		Robolectric.buildActivity(IFSNativeActivity.class, launcherIntent()).setup();
		assertNotNull(overlays().get(0).findViewById(R.id.image_view).getBackground());
	}

	@Test
	public void laterLaunchReachesRunningNativeCore() {
		AppTestSupport.startApp();
		Intent deepLink = new Intent(Intent.ACTION_VIEW, Uri.parse("smartui://vod/42"));
		// With the app already running, a new splash activity must pass the deep-link URI to the
		// native core.
		Robolectric.buildActivity(IFSNativeActivity.class, deepLink).setup();

		assertTrue(nativeCore().contains("JNIOnNewIntent smartui://vod/42"));
	}

	@Test
	public void splashHidesAfterTenSeconds() {
		Robolectric.buildActivity(IFSNativeActivity.class, launcherIntent()).setup();
		ImageView image = overlays().get(0).findViewById(R.id.image_view);
		// The bitmap is taken while shown so the test can check afterward that hiding recycled it.
		Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();

		// At 9000 ms the overlay is still there; 1000 ms more reaches 10000 ms, when the overlay
		// is removed, the bitmap recycled and the instance cleared.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9000));
		assertEquals(1, overlays().size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrue(overlays().isEmpty());
		assertTrue(bitmap.isRecycled());
		assertNull(IFSNativeActivity.getInstance());
	}

	@Test
	public void closeSplashScreenCommandHidesItAtOnce() {
		AppTestSupport.startApp();
		// The command Bundle is built by hand with the same controllerName and command keys the
		// helper uses.
		Bundle command = new Bundle();
		command.putString("controllerName", "GenericController");
		command.putString("command", "closeSplashScreen");
		IFSControllerManager.getInstance().runCommand(command);
		idle();

		assertTrue(overlays().isEmpty());
		assertTrue(!IFSNativeActivity.shouldShowSplashScreen());
	}
}
