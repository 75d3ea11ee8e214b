/*
 * Checks through Robolectric's captured log that the module writes a plain message at info level
 * under the NativeLog tag. It also checks that a tagged message goes under its own tag, with that
 * tag repeated as a bracketed prefix of the message.
 */
package com.ellera;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NativeLogModuleTest {

	@Test
	public void logAndLogWithTagWriteInfoLinesUnderTheirTags() {
		// The module only needs a React context wrapped around the Robolectric application. No
		// host activity is resumed here.
		NativeLogModule module = new NativeLogModule(new ReactApplicationContext(RuntimeEnvironment.getApplication()));

		module.log("player ready");
		module.logWithTag("Player", "buffering");

		List<ShadowLog.LogItem> plain = ShadowLog.getLogsForTag("NativeLog");
		assertEquals("player ready", plain.get(0).msg);
		assertEquals(Log.INFO, plain.get(0).type);
		List<ShadowLog.LogItem> tagged = ShadowLog.getLogsForTag("Player");
		assertEquals("[Player] buffering", tagged.get(0).msg);
		assertEquals(Log.INFO, tagged.get(0).type);
	}
}
