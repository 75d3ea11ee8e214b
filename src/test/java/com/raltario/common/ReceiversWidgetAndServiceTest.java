/*
 * Robolectric tests drive the app's global-button, clear-data and boot broadcasts, its clock
 * widget provider and its data service, then check the effects. The checks cover the native core
 * record, started activities, the activity manager shadow, widget views and the log. Each test
 * starts from AppTestSupport.newProcess. Key presses go through pressGlobalKey, which broadcasts a
 * GLOBAL_BUTTON intent carrying a KeyEvent and idles before returning.
 */
package com.raltario.common;

import static com.raltario.common.AppTestSupport.idle;
import static com.raltario.common.AppTestSupport.nativeCore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ReceiversWidgetAndServiceTest {

	/**
	 * The same application object receives every broadcast and records the activities the
	 * receivers start.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		AppTestSupport.newProcess();
	}

	private void pressGlobalKey(int action, int keyCode) {
		app.sendBroadcast(new Intent("android.intent.action.GLOBAL_BUTTON")
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
		// Lets the queued broadcast be handled before the caller checks what it did.
		idle();
	}

	@Test
	public void releasedTvKeyHandsRunningUiAHomeIntent() {
		AppTestSupport.startApp();
		// A key press alone must not yet pass an intent to the running UI; only the matching
		// ACTION_UP does.
		pressGlobalKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TV);
		assertFalse(nativeCore().contains("JNIOnNewIntent"));

		pressGlobalKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_TV);
		assertTrue(nativeCore().contains("JNIOnNewIntent #Intent;action=android.intent.action.MAIN;"
				+ "category=android.intent.category.HOME;component=com.raltario.common/.IFSNativeActivityImpl;end"));
	}

	@Test
	public void releasedTvInputKeyStartsSplashWhenUiIsNotUp() {
		// startApp is not called here, so there is no running UI to hand the intent to, and the
		// receiver starts the activity itself.
		pressGlobalKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_TV_INPUT);

		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(IFSNativeActivity.class.getName(), started.getComponent().getClassName());
		// The flags are compared exactly, so any extra flag on the started intent fails the test.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
	}

	@Test
	public void clearApplicationDataClearsUserDataAndAsksForReboot() {
		AppTestSupport.startApp();
		app.sendBroadcast(new Intent("com.raltario.action.CLEAR_APPLICATION_DATA"));
		idle();

		// The clear-data broadcast must both wipe the user data through ActivityManager and start
		// a reboot activity.
		assertTrue(shadowOf(app.getSystemService(ActivityManager.class)).isApplicationUserDataCleared());
		assertEquals(Intent.ACTION_REBOOT, shadowOf(app).getNextStartedActivity().getAction());
	}

	@Test
	public void bootIsLogged() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();

		// Only the first entry logged under this tag is checked.
		assertEquals("Bootreceived", ShadowLog.getLogsForTag("IFSBootReceiver").get(0).msg);
	}

	/** Android's widget service: an update by provider reaches each of its widgets. */
	@Implements(AppWidgetManager.class)
	public static class ShadowWidgetService extends ShadowAppWidgetManager {
		/**
		 * Routes a provider-wide update to the id-based overload, so the views reach each widget
		 * that createWidgets made for that provider.
		 */
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	@Test
	@Config(shadows = ShadowWidgetService.class)
	public void clockWidgetsShowTheTimeAndTheIcon() {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// Two widgets are created so the check covers every widget of the provider, not only the
		// first one.
		for (int id : widgets.createWidgets(ClockWidgetProvider.class, R.layout.clock_widget, 2)) {
			View widget = widgets.getViewFor(id);
			// The connectivity indicator must already have a drawable set by the provider's
			// update.
			assertNotNull(((ImageView) widget.findViewById(R.id.connectivity_indicator)).getDrawable());
			assertTrue(widget.findViewById(R.id.clock) instanceof TextClock);
		}
	}

	@Test
	public void dataServiceStartsItsLibrariesInTheNativeCore() {
		// Where the installer unpacks the app's native libraries.
		RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = "/data/app/com.raltario.common-1/lib/arm";
		// create() runs the service's onCreate, which must start libIFSDataManager.so from the
		// native library directory with the entry name "main".
		Robolectric.buildService(IFSDataService.class).create();

		assertTrue(nativeCore().contains("onCreateNative /data/app/com.raltario.common-1/lib/arm/libIFSDataManager.so main"));
	}
}
