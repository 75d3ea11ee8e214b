/*
 * Checks that LoggerManager's level filters only what reaches logcat, while its in-memory buffer,
 * read by getLogs, keeps entries at every level shown except plain class errors. Releasing the
 * manager hands the buffer to its listener and empties it. tearDown puts the singleton back to
 * verbose, with no listener and an empty buffer.
 */
package tv.zenmetor.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggerManagerTest {

	private final LoggerManager logger = LoggerManager.getInstance();

	@After
	public void tearDown() {
		// LoggerManager is a singleton, so any level or listener left set here would leak into
		// other tests.
		logger.setLogLevel(LoggerManager.BPLogLevel.BPLogLevelVerbose.getValue());
		logger.setLoggerManagerListener(null);
		logger.resetLogs();
	}

	private static String logcat(String tag) {
		return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.joining());
	}

	@Test
	public void levelsFilterLogcatWhileTheBufferGoesToItsListener() {
		// Clears entries that earlier tests left in the shared buffer.
		logger.resetLogs();
		logger.setLogLevel(LoggerManager.BPLogLevel.BPLogLevelNone.getValue());
		// At level None, neither error reaches logcat; the metrics error is still buffered but the
		// class error is not.
		logger.printErrorLogs("BpkTest", "class error");
		logger.printMetricsErrorLogs("metrics error");
		logger.setLogLevel(LoggerManager.BPLogLevel.BPLogLevelBasic.getValue());
		// At level Basic, redirector info reaches logcat while redirector debug goes only to the
		// buffer.
		logger.printRedirectorDebugLogs("redirector debug");
		logger.printRedirectorInfoLogs("redirector info");
		// A 1500-character message is buffered as its first 1000 characters followed by "...".
		logger.printMetricsInfoLogs(new String(new char[1500]).replace('\0', 'x'));

		assertEquals("", logcat("BpkTest"));
		assertFalse(logcat(LoggerManager.METRICS_CLASS_NAME).contains("metrics error"));
		assertEquals("redirector info\n", logcat(LoggerManager.REDIRECTOR_CLASS_NAME));
		String logs = logger.getLogs();
		assertFalse(logs.contains("class error"));
		assertTrue(logs.contains(" : [BpkMetricManager] : metrics error\n"));
		assertTrue(logs.contains(" : [BpkRedirectorCDNManager] : redirector debug\n"));
		assertTrue(logs.contains("x".repeat(1000) + "...\n"));

		List<String> delivered = new ArrayList<>();
		logger.setLoggerManagerListener(delivered::add);
		// Release passes the whole buffer text to the listener once, then leaves the buffer empty.
		logger.releaseLoggerManager();
		assertEquals(List.of(logs), delivered);
		assertEquals("", logger.getLogs());
	}
}
