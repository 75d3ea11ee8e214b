/*
 * Tests the self-recovery question that IFSNativeActivity asks at launch after repeated failed
 * boots. Each test writes SmartUIConfig.ini and maintenanceData.json, launches the activity and
 * answers or inspects the latest AlertDialog. It then checks the JSON written back, the started
 * splash activities and the broadcasts. The config always begins with selfRecoveryBootEnable=true,
 * and a later line in the same file overrides it, as the tests that pass
 * selfRecoveryBootEnable=false show.
 */
package com.raltario.common;

import static com.raltario.common.AppTestSupport.launcherIntent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SelfRecoveryTest {

	private Application app;
	private File maintenance;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.newProcess();
		app = RuntimeEnvironment.getApplication();
		// The maintenance file lives under files/resources/db; mkdirs creates that folder so
		// Files.write can create the file.
		maintenance = new File(app.getFilesDir(), "resources/db/maintenanceData.json");
		maintenance.getParentFile().mkdirs();
	}

	/**
	 * Each call replaces the whole ini file, so settings from an earlier call in the same test are
	 * gone.
	 */
	private void config(String properties) throws Exception {
		Files.write(new File(app.getFilesDir(), "SmartUIConfig.ini").toPath(),
				("selfRecoveryBootEnable=true\n" + properties).getBytes(StandardCharsets.UTF_8));
	}

	private void maintenance(String json) throws Exception {
		Files.write(maintenance.toPath(), json.getBytes(StandardCharsets.UTF_8));
	}

	private JSONObject saved() throws Exception {
		return new JSONObject(new String(Files.readAllBytes(maintenance.toPath()), StandardCharsets.UTF_8));
	}

	/**
	 * Builds the boot counters: with started 7 and last ended at 4 the question reports "3 times",
	 * that is 7 - 4 failed boots, while 6 and 4 give 2 and no question.
	 */
	private static String failedBoots(int started, int endedAt) {
		return "\"boot\":{\"started\":{\"count\":" + started + "},\"ended\":{\"last\":{\"started_count\":" + endedAt + "}}}";
	}

	private static AlertDialog launch() {
		Robolectric.buildActivity(IFSNativeActivity.class, launcherIntent()).setup();
		// Returns null when the launch showed no dialog, which several tests assert.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private Intent splashStarted() {
		// Each call consumes one started activity and returns null once none are left;
		// countStarted relies on this.
		return shadowOf(app).getNextStartedActivity();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		AppTestSupport.idle();
	}

	@Test
	public void refusalIsRecordedThenSplashStarts() throws Exception {
		config("");
		maintenance("{" + failedBoots(7, 4) + "}");
		AlertDialog question = launch();
		assertTrue(shadowOf(question).getMessage().toString().contains("3 times"));
		// While the question is open the splash is held back; it starts only after an answer.
		assertNull(splashStarted());

		click(question, DialogInterface.BUTTON_NEGATIVE);
		JSONObject refused = saved().getJSONObject("self_recovery").getJSONObject("refused");
		assertEquals(1, refused.getInt("count"));
		// started_count keeps the boot count at the time of refusal, here 7, and date stores when
		// it happened.
		assertEquals(7, refused.getInt("started_count"));
		assertFalse(refused.getString("date").isEmpty());
		assertNotNull(splashStarted());
	}

	@Test
	public void acceptedAndConfirmedRecoveryIsRecordedThenSplashStarts() throws Exception {
		config("");
		maintenance("{" + failedBoots(7, 4) + "}");
		// The first positive click accepts and opens a second dialog; the second positive click
		// confirms.
		click(launch(), DialogInterface.BUTTON_POSITIVE);
		click((AlertDialog) ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);

		JSONObject data = saved();
		assertTrue(data.getJSONObject("assets").getBoolean("to_clean"));
		// Accepting marks the assets for cleaning and empties the reset topics. No broadcast is
		// sent, so this level of recovery does not reset the device.
		assertEquals(0, data.getJSONObject("reset").getJSONArray("topics").length());
		JSONObject performed = data.getJSONObject("self_recovery").getJSONObject("performed");
		assertEquals(1, performed.getInt("count"));
		assertEquals(7, performed.getJSONObject("last").getInt("started_count"));
		assertNotNull(splashStarted());
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
	}

	@Test
	public void failuresAfterRecoveryAskForFactoryDataReset() throws Exception {
		// One recovery was already performed at boot 5 and the factory reset threshold is 2, so
		// the question now offers a factory data reset.
		config("selfRecoveryBootFactoryDataResetThreshold=2\n");
		maintenance("{" + failedBoots(9, 4) + ",\"self_recovery\":{\"performed\":{\"count\":1,\"last\":{\"started_count\":5}}}}");
		AlertDialog question = launch();
		assertTrue(shadowOf(question).getMessage().toString().contains("factory data"));
		click(question, DialogInterface.BUTTON_POSITIVE);
		click((AlertDialog) ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);

		assertEquals(2, saved().getJSONObject("self_recovery").getJSONObject("performed").getInt("count"));
		// Confirming counts a second performed recovery and broadcasts MASTER_CLEAR.
		assertEquals("android.intent.action.MASTER_CLEAR", shadowOf(app).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void questionComesBackAfterRepetitionResetOrTimeout() throws Exception {
		config("selfRecoveryQuestionRepetitionLimit=1\nselfRecoveryQuestionRepetitionReset=5\n"
				+ "selfRecoveryQuestionRepetitionTimeoutInSeconds=60\n");
		String refusedNow = ",\"self_recovery\":{\"refused\":{\"count\":1,\"date\":\"" + new Date() + "\"}}}";
		maintenance("{" + failedBoots(7, 4) + refusedNow);
		// A limit of 1 with one refusal just now suppresses the question, so the splash starts at
		// once.
		assertNull(launch());
		assertNotNull(splashStarted());

		// With 9 boots started (5 failures since the last ended boot, matching the reset of 5) the
		// question returns despite the recent refusal.
		maintenance("{" + failedBoots(9, 4) + refusedNow);
		assertNotNull(launch());

		// Clears the remembered dialog and the process state so the next launch is judged on its
		// own.
		ShadowAlertDialog.reset();
		AppTestSupport.newProcess();
		// The refusal is dated 61 s back, past the 60 s timeout, so the question is asked again.
		String refusedBefore = ",\"self_recovery\":{\"refused\":{\"count\":1,\"date\":\""
				+ new Date(System.currentTimeMillis() - 61000) + "\"}}}";
		maintenance("{" + failedBoots(7, 4) + refusedBefore);
		assertNotNull(launch());
	}

	@Test
	public void questionLeftAtStopIsNotAskedAgainByALaterInstance() throws Exception {
		config("");
		maintenance("{" + failedBoots(7, 4) + "}");
		ActivityController<IFSNativeActivity> first = Robolectric.buildActivity(IFSNativeActivity.class, launcherIntent()).setup();
		AlertDialog question = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Stopping the first activity dismisses its open question without an answer.
		first.pause().stop();
		assertFalse(question.isShowing());

		config("selfRecoveryBootEnable=false\n");
		Robolectric.buildActivity(IFSNativeActivity.class, launcherIntent()).setup().newIntent(launcherIntent());
		// The later instance, with recovery switched off and a second launcher intent, starts the
		// splash exactly once in total; the stopped question is not asked again.
		assertEquals(1, countStarted());
	}

	@Test
	public void splashStartsDirectlyBelowThresholdWithoutFileOrWhenOff() throws Exception {
		config("");
		// No maintenance file yet, so there is nothing to count and the splash starts directly.
		assertNull(launch());
		maintenance("{" + failedBoots(6, 4) + "}");
		assertNull(launch());
		config("selfRecoveryBootEnable=false\n");
		maintenance("{" + failedBoots(7, 4) + "}");
		assertNull(launch());
		// One splash start for each of the three launches: no file, only 2 failures, and recovery
		// off.
		assertEquals(3, countStarted());
	}

	private int countStarted() {
		int started = 0;
		while (splashStarted() != null) {
			started++;
		}
		return started;
	}
}
