/*
 * Exercises KeyboardController against the main activity's hidden text view. Commands are sent as
 * Bundles, and a soft keyboard is imitated by shrinking the display height and firing a global
 * layout. The test checks what the controller reports to the native core through
 * ControllerCommands.lastSent, using the events opened, text, cursor, heightChanged and closed.
 * Opening and closing are reported only once the window height actually changes, not when the
 * command runs.
 */
package com.raltario.common;

import static com.raltario.common.ControllerCommands.command;
import static com.raltario.common.ControllerCommands.lastSent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class KeyboardControllerTest {

	private IFSNativeActivityImpl activity;
	private IFSTextViewHidden view;

	@Before
	public void setUp() {
		AppTestSupport.newProcess();
		activity = AppTestSupport.startApp();
		view = activity.findViewById(R.id.hiddentextview);
		ShadowLog.clear();
	}

	/**
	 * keyValues alternate key and value: Integer values go in with putInt, Boolean with putBoolean
	 * and anything else as a String. An odd count fails on the missing value. The controller is
	 * called directly so its boolean answer can be returned.
	 */
	private static boolean run(String name, Object... keyValues) {
		Bundle bundle = command("KeyboardController", name);
		for (int i = 0; i < keyValues.length; i += 2) {
			if (keyValues[i + 1] instanceof Integer) {
				bundle.putInt((String) keyValues[i], (Integer) keyValues[i + 1]);
			} else if (keyValues[i + 1] instanceof Boolean) {
				bundle.putBoolean((String) keyValues[i], (Boolean) keyValues[i + 1]);
			} else {
				bundle.putString((String) keyValues[i], (String) keyValues[i + 1]);
			}
		}
		return IFSControllerManager.getInstance().findController("KeyboardController").runCommand(bundle, new Bundle());
	}

	/** The soft keyboard covers the bottom of the window (0: hidden), and the window lays out again. */
	private void keyboardCovers(int pixels) {
		// Shrinks the default display by the given pixels from its real height;
		// dispatchOnGlobalLayout then makes layout listeners measure the covered part again.
		DisplayMetrics real = new DisplayMetrics();
		ShadowDisplay.getDefaultDisplay().getRealMetrics(real);
		shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(real.heightPixels - pixels);
		view.getViewTreeObserver().dispatchOnGlobalLayout();
	}

	private static String sent(String event) {
		return lastSent("KeyboardController", event);
	}

	@Test
	public void keyboardFollowsCommandsAndReportsToNativeCore() {
		// appendString before open must fail.
		assertFalse(run("appendString", "value", "x"));

		// The search command maps to IME_ACTION_SEARCH and isHidden to a web-password input type;
		// the cursor starts at 1.
		assertTrue(run("open", "value", "abc", "cursor", 1, "keyboardCommand", "search", "isHidden", true));
		assertEquals(View.VISIBLE, view.getVisibility());
		assertEquals(EditorInfo.IME_ACTION_SEARCH, view.getImeOptions());
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD, view.getInputType());
		assertEquals(1, view.getSelectionStart());
		// Nothing has been sent for opened yet, because the keyboard does not cover the window
		// yet.
		assertEquals("", sent("opened"));

		keyboardCovers(188);
		int percent = view.getKeyboardHeightPercent();
		assertTrue(percent > 0);
		assertTrue(sent("opened").contains("iSizePercent=" + percent));
		// Appending x to abc with the cursor at 1 gives axbc, and the text event carries cursor=4.
		assertTrue(run("appendString", "value", "x"));
		assertEquals("axbc", view.getText().toString());
		assertTrue(sent("text").contains("value=axbc") && sent("text").contains("cursor=4"));
		// Moving the selection on the view itself reports a cursor event with the new position.
		view.setSelection(2);
		assertTrue(sent("cursor").contains("value=2"));
		assertTrue(run("completion", "field0", "axbc tv", "field1", "axbc news"));
		Bundle height = command("KeyboardController", "getKeyboardHeightPercent");
		assertEquals(percent, IFSControllerManager.getInstance().runCommand(height).getInt("iValue"));
		// A second change in covered height is reported as heightChanged rather than opened.
		keyboardCovers(240);
		assertTrue(sent("heightChanged").contains("iSizePercent=" + view.getKeyboardHeightPercent()));
		assertTrue(run("clearString"));
		// value= followed by a comma or closing brace means the reported text is now empty.
		assertTrue(sent("text").matches(".*value=[,}].*"));

		// close succeeds at once, but closed is sent only when the keyboard stops covering the
		// window, carrying bValidatePressed.
		assertTrue(run("close", "bIsValidate", true));
		assertEquals("", sent("closed"));
		keyboardCovers(0);
		assertTrue(sent("closed").contains("bValidatePressed=true"));
		assertEquals(View.GONE, view.getVisibility());
		// Once closed, close and clearString both return false.
		assertFalse(run("close"));
		assertFalse(run("clearString"));
	}
}
