/*
 * Checks how the main activity connects Android input to the native core and controllers. Each
 * test starts the app once in setUp, then feeds a broadcast, a new intent, a key event or a
 * permission result. The test reads the native-core log to see how each one arrived.
 */
package com.raltario.common;

import static com.raltario.common.AppTestSupport.idle;
import static com.raltario.common.AppTestSupport.nativeCore;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private IFSNativeActivityImpl activity;

	@Before
	public void setUp() {
		AppTestSupport.newProcess();
		activity = AppTestSupport.startApp();
	}

	@Test
	public void createAddsSurfaceInitsControllersAndForwardsBroadcasts() {
		// Starting the app must put a surface view first in the container and initialise
		// GenericController with this activity.
		FrameLayout container = activity.findViewById(R.id.surface_container);
		assertTrue(container.getChildAt(0) instanceof IFSSurfaceView);
		IFSGenericController generic = (IFSGenericController) IFSControllerManager.getInstance().findController("GenericController");
		assertSame(activity, generic.m_activity);

		// The connectivity broadcast is expected in the log as its intent URI string after idle()
		// delivers it.
		activity.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		idle();
		assertTrue(nativeCore().contains("JNIOnBroadcastReceived #Intent;action=android.net.conn.CONNECTIVITY_CHANGE;end"));
	}

	@Test
	public void musicAppIntentReachesNativeCoreAsMediaPlayer() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setSelector(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_MUSIC));
		activity.onNewIntent(intent);

		assertTrue(nativeCore().contains("JNIOnNewIntent smartui://mediaplayer#Intent;SEL;"));

		Intent noCategories = new Intent(Intent.ACTION_MAIN);
		noCategories.setSelector(new Intent(Intent.ACTION_MAIN));
		activity.onNewIntent(noCategories);
		assertTrue(nativeCore().contains("JNIOnNewIntent #Intent;action=android.intent.action.MAIN;SEL;"));
	}

	@Test
	public void multipleKeyEventReachesNativeCoreAsText() {
		// This constructor makes an ACTION_MULTIPLE event carrying a whole string, which must
		// reach the native core as JNIText with the characters intact.
		activity.dispatchKeyEvent(new KeyEvent(0, "héllo", 0, 0));

		assertTrue(nativeCore().contains("JNIText héllo"));
	}

	@Test
	public void locationPermissionResultReachesLocationController() {
		// The same request code is used twice: a granted result must report AccessGranted and
		// empty arrays AccessDenied, both for LocationController.
		activity.onRequestPermissionsResult(5151, new String[] {"android.permission.ACCESS_FINE_LOCATION"},
				new int[] {PackageManager.PERMISSION_GRANTED});
		activity.onRequestPermissionsResult(5151, new String[0], new int[0]);

		assertTrue(nativeCore().contains("event=AccessGranted, ControllerName=LocationController"));
		assertTrue(nativeCore().contains("event=AccessDenied, ControllerName=LocationController"));
	}
}
