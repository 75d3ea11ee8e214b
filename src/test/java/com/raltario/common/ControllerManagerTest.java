/*
 * Tests how IFSControllerManager dispatches command bundles to a registered controller.
 * Synchronous commands run on the caller's thread. Asynchrone ones run on a new thread or, in
 * order, on a named thread reused across commands. runCommandWithMainThread runs on the UI thread,
 * commands hold the controller's monitor unless noLock is set, and unknown controller names answer
 * an empty bundle.
 */
package com.raltario.common;

import static com.raltario.common.AppTestSupport.idle;
import static com.raltario.common.ControllerCommands.command;
import static com.raltario.common.ControllerCommands.offMainThread;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControllerManagerTest {

	/** Answers each command with the thread it ran on, and keeps them in the order they ran. */
	static class ThreadController implements IFSIController {
		/**
		 * Records command@threadId in a blocking queue, so the test can wait for commands that run
		 * on other threads.
		 */
		final BlockingQueue<String> ran = new LinkedBlockingQueue<>();

		@Override
		public void init(IFSNativeActivityImpl activity) {
		}

		@Override
		public String getName() {
			return "ThreadController";
		}

		@Override
		public void setCustomData(String key, Object data) {
		}

		@Override
		public boolean runCommand(Bundle input, Bundle output) {
			// The thread name in the output lets synchronous callers see where their command ran.
			output.putString("thread", Thread.currentThread().getName());
			ran.add(input.getString("command") + "@" + Thread.currentThread().getId());
			return true;
		}

		@Override
		public void deinit() {
		}
	}

	private final ThreadController controller = new ThreadController();
	private final IFSControllerManager manager = IFSControllerManager.getInstance();

	@Before
	public void setUp() {
		AppTestSupport.newProcess();
		AppTestSupport.startApp();
		manager.addController(controller);
	}

	private static Bundle async(String command, String thread) {
		Bundle bundle = command("ThreadController", command);
		// asynchrone selects background dispatch. thread names a reused worker, while null asks
		// for a new one.
		bundle.putBoolean("asynchrone", true);
		bundle.putString("thread", thread);
		return bundle;
	}

	private String next() throws InterruptedException {
		// Waits up to five seconds and returns null when no command ran.
		return controller.ran.poll(5, TimeUnit.SECONDS);
	}

	@Test
	public void routesCommandsToTheirThreads() throws Exception {
		String main = "@" + Thread.currentThread().getId();
		assertEquals(Thread.currentThread().getName(), manager.runCommand(command("ThreadController", "sync")).getString("thread"));
		assertEquals("sync" + main, next());

		// An async command answers an empty bundle at once and does not return its result.
		assertTrue(manager.runCommand(async("fresh", null)).isEmpty());
		String fresh = next();
		assertTrue(fresh.startsWith("fresh@") && !fresh.endsWith(main));

		for (int i = 0; i < 3; i++) {
			manager.runCommand(async("player" + i, "player"));
		}
		String first = next();
		// Keeps the @id part of the first player command, so later ones can be compared against
		// the same thread.
		String looper = first.substring(first.indexOf('@'));
		assertEquals("player0" + looper, first);
		assertEquals("player1" + looper, next());
		assertEquals("player2" + looper, next());
		assertNotEquals(main, looper);
		// A later command with the same thread name still runs on that thread.
		manager.runCommand(async("player3", "player"));
		assertEquals("player3" + looper, next());

		// Called off the UI thread, runCommandWithMainThread runs the command on the UI thread and
		// returns its answer. The async form returns null and runs only once the looper is idled.
		Bundle answer = offMainThread(() -> manager.runCommandWithMainThread(command("ThreadController", "ui")));
		assertEquals(Thread.currentThread().getName(), answer.getString("thread"));
		assertEquals("ui" + main, next());
		assertNull(offMainThread(() -> manager.runCommandWithMainThread(async("uiAsync", null))));
		idle();
		assertEquals("uiAsync" + main, next());
	}

	@Test
	public void commandsWaitForTheControllerUnlessNoLock() throws Exception {
		Bundle noLock = command("ThreadController", "noLock");
		noLock.putBoolean("noLock", true);
		// While the test holds the controller's monitor, locked commands block. Only the noLock
		// one runs within the 300 ms wait.
		synchronized (controller) {
			new Thread(() -> manager.runCommand(command("ThreadController", "sync"))).start();
			manager.runCommand(async("fresh", null));
			new Thread(() -> manager.runCommand(noLock)).start();
			assertTrue(next().startsWith("noLock@"));
			assertNull(controller.ran.poll(300, TimeUnit.MILLISECONDS));
		}
		// Once the monitor is released, the two waiting commands run in either order, so they are
		// sorted before comparing.
		String[] locked = {next().split("@")[0], next().split("@")[0]};
		Arrays.sort(locked);
		assertArrayEquals(new String[] {"fresh", "sync"}, locked);
	}

	@Test
	public void unknownControllerAnswersEmptyWithoutBlocking() throws Exception {
		// Both entry points answer an empty bundle for an unknown controller.
		assertTrue(manager.runCommand(command("NoController", "open")).isEmpty());
		assertTrue(offMainThread(() -> manager.runCommandWithMainThread(command("NoController", "open"))).isEmpty());
	}
}
