package com.raltario.common;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Builds the Bundles the native core sends to the controllers, and calls from the core's own threads. */
final class ControllerCommands {

	private ControllerCommands() {
	}

	/** {"controllerName", "command"}, as the native core sends it; callers add the parameters. */
	static Bundle command(String controllerName, String command) {
		Bundle bundle = new Bundle();
		bundle.putString("controllerName", controllerName);
		bundle.putString("command", command);
		return bundle;
	}

	/** The last event bundle of this controller that reached the native core's stand-in, "" if none did. */
	static String lastSent(String controllerName, String event) {
		String last = "";
		for (String line : AppTestSupport.nativeCore().split("\n")) {
			// event must follow "{" or a space and end at "," or "}", so event=open does not match
			// event=opened. event goes into the pattern as it is, so regex characters in it act as
			// regex.
			if (line.matches(".*[{ ]event=" + event + "[,}].*") && line.contains("ControllerName=" + controllerName)) {
				last = line;
			}
		}
		return last;
	}

	/** Runs call on a thread of its own (as the native core does) while the UI thread keeps running. */
	static <T> T offMainThread(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		new Thread(task).start();
		// The main looper keeps being pumped while waiting, so a call that posts to the UI thread
		// and blocks can still finish.
		long end = System.currentTimeMillis() + 10000;
		while (!task.isDone() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		// If the call is still not done after ten seconds, this throws a TimeoutException one
		// second later.
		return task.get(1, TimeUnit.SECONDS);
	}
}
