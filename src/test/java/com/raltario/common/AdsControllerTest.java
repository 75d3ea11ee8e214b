/*
 * Tests the AdsController getAdvertisingId command. The command is sent from a thread other than
 * the UI thread while the main looper keeps running. Each test starts from reset statics and a
 * launched app, then reads the answer bundle: strResult holds the id, and bResult is true when
 * limit_ad_tracking is 1. On failure they hold an empty id and false.
 */
package com.raltario.common;

import static com.raltario.common.ControllerCommands.command;
import static com.raltario.common.ControllerCommands.offMainThread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdsControllerTest {

	@Before
	public void setUp() {
		AppTestSupport.newProcess();
		AppTestSupport.startApp();
	}

	/** The native core asks from a thread of its own. */
	private static Bundle getAdvertisingId() throws Exception {
		// offMainThread idles the main looper while it waits, so work the controller posts to the
		// UI thread can finish.
		return offMainThread(() -> IFSControllerManager.getInstance().runCommand(command("AdsController", "getAdvertisingId")));
	}

	@Test
	public void fireTvTakesIdAndLimitFromSecureSettings() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// With this feature set, the id and the limit come from the secure settings advertising_id
		// and limit_ad_tracking.
		shadowOf(app.getPackageManager()).setSystemFeature("amazon.hardware.fire_tv", true);
		Settings.Secure.putInt(app.getContentResolver(), "limit_ad_tracking", 1);
		Settings.Secure.putString(app.getContentResolver(), "advertising_id", "df07c7dc-cea7-4a89-b328-810ff5acb15d");

		Bundle answer = getAdvertisingId();
		assertEquals("df07c7dc-cea7-4a89-b328-810ff5acb15d", answer.getString("strResult"));
		assertTrue(answer.getBoolean("bResult"));
	}

	@Test
	public void advertisingIdClientFailureLeavesEmptyIdAndFalse() throws Exception {
		// Only a bare store package is installed, so the id client takes its failure path.
		PackageInfo store = new PackageInfo();
		store.packageName = "com.android.vending";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);

		Bundle answer = getAdvertisingId();
		assertEquals("", answer.getString("strResult"));
		assertFalse(answer.getBoolean("bResult"));
		// The real client read the app's Play services version and found no Play services to ask.
		assertTrue(ShadowLog.getLogsForTag("IFSAdsController").stream()
				.anyMatch(item -> item.msg.equals("Android :: cannot retrieve AdvertisingIdInfo Google Play services not available")));
	}
}
