/*
 * Tests IFSAndroidVoiceRecognitionController through IFSControllerManager. Commands are run by
 * name, and Robolectric's speech recognizer shadow fires the recognition callbacks. The events the
 * controller sends are read back with lastSent. setUp registers the controller before starting the
 * app and clears the log, so each test sees only its own output.
 */
package com.raltario.common;

import static com.raltario.common.AppTestSupport.idle;
import static com.raltario.common.ControllerCommands.command;
import static com.raltario.common.ControllerCommands.lastSent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class VoiceRecognitionControllerTest {

	@Before
	public void setUp() {
		AppTestSupport.newProcess();
		IFSControllerManager.getInstance().addController(new IFSAndroidVoiceRecognitionController());
		AppTestSupport.startApp();
		ShadowLog.clear();
	}

	/**
	 * Returns the command's result: false when it does not apply, such as stopping while idle or
	 * starting while already listening.
	 */
	private static boolean run(String name) {
		return IFSControllerManager.getInstance().findController("VoiceRecognitionController")
				.runCommand(command("VoiceRecognitionController", name), new Bundle());
	}

	private static String sent(String event) {
		return lastSent("VoiceRecognitionController", event);
	}

	private static ShadowSpeechRecognizer recognizer() {
		// The recognizer most recently created, which is the one the controller is listening with.
		return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
	}

	private static Bundle results(String... texts) {
		Bundle bundle = new Bundle();
		bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(texts)));
		return bundle;
	}

	@Test
	public void listensAndSendsStatePartialTextAndResults() {
		// Stopping before any start is refused.
		assertFalse(run("stopListening"));
		assertTrue(run("startListening"));
		// States sent: 1 once listening starts, 2 when ready for speech, 0 when stopped.
		assertTrue(sent("state").contains("status=1"));
		Intent started = recognizer().getLastRecognizerIntent();
		assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, started.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
		assertTrue(started.getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false));
		// A second start while listening is refused.
		assertFalse(run("startListening"));

		recognizer().triggerOnReadyForSpeech(new Bundle());
		assertTrue(sent("state").contains("status=2"));
		recognizer().triggerOnPartialResults(results("news at"));
		// The regex requires the value to end right after "news at", so the single partial text is
		// sent alone.
		assertTrue(sent("data").matches(".*value=news at[,}].*"));
		recognizer().triggerOnPartialResults(results("news at", "eight"));
		// Several partial texts are joined with a space into one value.
		assertTrue(sent("data").contains("value=news at eight"));
		assertTrue(run("stopListening"));
		idle();
		assertTrue(sent("state").contains("status=0"));
		// Stopping ends with state 0 and a success that carries the last partial text.
		assertTrue(sent("success").contains("value=news at eight"));

		ShadowLog.clear();
		assertTrue(run("startListening"));
		recognizer().triggerOnResults(results("sport", "sports"));
		// Final results send one success per alternative, in their order: "sport" before "sports".
		assertTrue(AppTestSupport.nativeCore().matches("(?s).*success.*value=sport[,}].*success.*value=sports[,}].*"));
		assertTrue(sent("state").contains("status=0"));
	}

	@Test
	public void errorsTurnItOffWithTheirCodes() {
		// Each pair maps an Android recognizer error to the errorCode the controller reports, for
		// example ERROR_NETWORK to 1.
		int[][] codes = {{SpeechRecognizer.ERROR_NO_MATCH, 0}, {SpeechRecognizer.ERROR_NETWORK, 1},
				{SpeechRecognizer.ERROR_AUDIO, 2}, {SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS, 3}};
		for (int[] code : codes) {
			assertTrue(run("startListening"));
			recognizer().triggerOnError(code[0]);
			assertTrue(sent("state").contains("status=0") && sent("state").contains("errorCode=" + code[1]));
		}
		// Each error already turned listening off, so a final stop is refused.
		assertFalse(run("stopListening"));
	}
}
