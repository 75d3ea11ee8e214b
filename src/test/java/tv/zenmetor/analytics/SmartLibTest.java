/*
 * Tests the SmartLib analytics singleton against a local AnalyticsBackEnd and a HostExoPlayer. The
 * tests cover URL redirection through getURL, the start and stop of streaming sessions, keepalive
 * and teardown requests, and the metrics posted at the end. SmartLib, OTTClient and
 * MetricsManagerCmn are reached as shared instances. For that reason tearDown releases SmartLib
 * before stopping the player and the back end, so that no session carries into the next test. The
 * helpers state, format and play imitate ExoPlayer by updating the player and calling the listener
 * the library registered. play advances both the real clock and the main looper, so time-based
 * polling sees the position move.
 */
package tv.zenmetor.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSourceEventListener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import tv.zenmetor.analytics.metrics.MetricsManagerCmn;
import tv.zenmetor.analytics.model.BitrateRange;
import tv.zenmetor.analytics.model.Metric;
import tv.zenmetor.analytics.model.ModelUtils;
import tv.zenmetor.analytics.model.WatchingRange;
import tv.zenmetor.stubs.AnalyticsBackEnd;
import tv.zenmetor.stubs.HostExoPlayer;

@RunWith(RobolectricTestRunner.class)
public class SmartLibTest {

	/**
	 * Marks the final metrics POST, whose body carries "start":"false".
	 */
	static final String END = "\"start\":\"false\"";

	private final Context context = RuntimeEnvironment.getApplication();
	private AnalyticsBackEnd backEnd;
	private HostExoPlayer player;

	@Before
	public void setUp() throws Exception {
		backEnd = new AnalyticsBackEnd();
		player = new HostExoPlayer(context);
	}

	@After
	public void tearDown() {
		SmartLib.getInstance().release();
		player.release();
		backEnd.stop();
	}

	static MetricsManagerCmn metrics() {
		return MetricsManagerCmn.getMetricManager();
	}

	/** The player reports that state and ExoPlayer tells the listeners the library registered. */
	static void state(HostExoPlayer player, int state, boolean playWhenReady) {
		player.setState(state, playWhenReady);
		((Player.EventListener) SmartLib.getInstance().getListener()).onPlayerStateChanged(playWhenReady, state);
	}

	/**
	 * Selects a video format of that bitrate and reports it as the new downstream format, which
	 * the library counts as a layer switch.
	 */
	static void format(HostExoPlayer player, int bitrate) {
		Format format = player.selectVideo(bitrate);
		((MediaSourceEventListener) SmartLib.getInstance().getListener()).onDownstreamFormatChanged(0, null,
				new MediaLoadData(C.DATA_TYPE_MEDIA, C.TRACK_TYPE_VIDEO, format, C.SELECTION_REASON_ADAPTIVE, null, 0, C.TIME_UNSET));
	}

	/** Plays on for that long: the position moves with the clock, and the library polls it. */
	static void play(HostExoPlayer player, long ms) throws InterruptedException {
		// Steps of 200 ms, so ms is rounded up to a multiple of 200: 1000 gives 5 steps, 300 gives
		// 2 steps of play.
		for (long played = 0; played < ms; played += 200) {
			Thread.sleep(200);
			player.setPosition(player.getCurrentPosition() + 200);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		}
	}

	@Test
	public void deprecatedInitSendsSettingsOnRequestsUntilRelease() throws Exception {
		backEnd.teardown = true;
		SmartLib.getInstance().setContext(context);
		OTTClient.getInstance().init(null, null, backEnd.address(), false);
		// Longer than 32 characters; the assertion below shows only the first 32 are sent.
		SmartLib.getInstance().setUUID("0123456789abcdef0123456789abcdefTOOLONG");
		SmartLib.getInstance().setUserAgent("TestAgent/1.0");
		SmartLib.getInstance().setCustomParameter("channel", "news");
		// Any negative value is taken here as teardown forced off.
		SmartLib.getInstance().setForceTeardown(-5);

		SmartLib.getInstance().getURL(backEnd.address() + "live/news.m3u8");
		SmartLib.getInstance().stopStreamingSession();

		// Teardown forced off wins over the back end's bk-teardown=1: the metrics go as an end POST.
		AnalyticsBackEnd.Request end = backEnd.await(request -> request.body.contains(END), 5000);
		JSONObject json = new JSONObject(end.body);
		assertEquals("0123456789abcdef0123456789abcdef", json.getString("uuid"));
		assertEquals("news", json.getJSONObject("custom_parameters").getString("channel"));
		assertEquals("TestAgent/1.0", end.userAgent);
		// The first request the back end received already carried the user agent.
		assertEquals("TestAgent/1.0", backEnd.received().get(0).userAgent);
		SmartLib.getInstance().setForceTeardown(7);
		// A value of 7 is not kept as it is; the getter reports FORCE_TEARDOWN_ENABLED.
		assertEquals(SmartLib.FORCE_TEARDOWN_ENABLED, SmartLib.getInstance().getForceTeardown());

		SmartLib.getInstance().release();
		// release resets the forced teardown, and getURL returns "" until the library is set up
		// again.
		assertEquals(SmartLib.FORCE_TEARDOWN_DEFAULT, SmartLib.getInstance().getForceTeardown());
		assertEquals("", SmartLib.getInstance().getURL(backEnd.address() + "live/news.m3u8"));
	}

	@Test
	public void deprecatedOttClientHandleActsOnTheSmartLibItInitialises() throws Exception {
		// Initialises SmartLib through the deprecated OTTClient, which then forwards getURL,
		// getQuery, stop and release to it.
		OTTClient.getInstance().init(player, null, backEnd.address(), false, false);

		String url = OTTClient.getInstance().getURL(backEnd.address() + "vod/classic/film-88.mpd?cut=directors");

		// Redirected form: back end address, "%5B", session id, "%5D", then the original path and
		// query, for example %5Babc%5D/vod/classic/film-88.mpd?cut=directors.
		assertEquals(backEnd.address() + "%5B" + backEnd.sessions().get(0) + "%5D/vod/classic/film-88.mpd?cut=directors", url);
		assertEquals("bk-ml=1", OTTClient.getInstance().getQuery());
		OTTClient.getInstance().stopStreamingSession();
		OTTClient.getInstance().release();
		// Releasing through OTTClient also detaches the player from the metrics.
		assertFalse(metrics().isPlayerAttached());
	}

	@Test
	public void getUrlFollowsTheRedirectAndStripsItsParameters() throws Exception {
		// Before init, getURL gives "" instead of a URL.
		assertEquals("", SmartLib.getInstance().getURL(backEnd.address() + "vod/movie.mpd"));
		backEnd.teardown = true;
		SmartLib.getInstance().init(context, backEnd.address(), null, "*");

		String url = SmartLib.getInstance().getURL(backEnd.address() + "vod/movie.mpd?lang=fr&bpk-probe=1");

		String session = backEnd.sessions().get(0);
		// The bpk-probe=1 parameter is stripped from the redirect while lang=fr is kept.
		assertEquals(backEnd.address() + "%5B" + session + "%5D/vod/movie.mpd?lang=fr", url);
		assertEquals(session, metrics().retrieveMetrics().getSessionID());
		// The redirect asked for teardown, so the session reports with keepalive and teardown
		// requests instead of posting its metrics.
		assertTrue(metrics().isTeardownActive());
		SmartLib.getInstance().stopStreamingSession();
		// A normal stop sends its teardown with status 200.
		assertNotNull(backEnd.await(request -> request.path.endsWith("/teardown/200"), 5000));
	}

	@Test
	public void sessionStartedWithItsUrlsAfterARedirectIsNotTimedFromThatRedirect() throws Exception {
		SmartLib.getInstance().init(context, backEnd.address(), null, "*");
		String content = backEnd.address() + "vod/movie.mpd";
		String redirected = SmartLib.getInstance().getURL(content);
		SmartLib.getInstance().stopStreamingSession();
		Thread.sleep(1000);

		SmartLib.getInstance().startStreamingSession(content, redirected);
		// Passing both URLs to startStreamingSession makes redirection time 0, not the 1 s since
		// the earlier getURL.
		assertEquals(0, metrics().retrieveMetrics().getRedirectionTime());
		SmartLib.getInstance().stopStreamingSession();
	}

	@Test
	public void metricsThatCannotBePostedAreLoggedAsSuch() throws Exception {
		AnalyticsBackEnd gone = new AnalyticsBackEnd();
		// The stopped back end leaves an address that refuses connections.
		gone.stop();
		SmartLib.getInstance().init(context, gone.address(), null, null);
		SmartLib.getInstance().getURL(gone.address() + "vod/movie.mpd");

		String failed = "Failed connecting to " + gone.address() + "fservices/metricsReceiver";
		// Polls for up to 100 × 50 ms = 5 s, idling the main looper, until the connection failure
		// has been logged.
		for (int i = 0; i < 100 && ShadowLog.getLogsForTag("BpkMetricManager").stream().noneMatch(item -> item.msg.contains(failed)); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(ShadowLog.getLogsForTag("BpkMetricManager").stream().anyMatch(item -> item.msg.contains(failed)));
	}

	@Test
	public void contentOutsideTheDomainsIsKeptAndAQueryStartsASession() throws Exception {
		SmartLib.getInstance().init(context, backEnd.address(), null, "cdn.example.com");
		String content = backEnd.address() + "vod/movie.mpd";

		// The local address is outside cdn.example.com, so the content URL is returned unchanged.
		assertEquals(content, SmartLib.getInstance().getURL(content));
		assertEquals("bk-ml=1", SmartLib.getInstance().getQuery());
		// A session started with a redirected URL carrying bk-teardown=1 sends its teardown on
		// that URL's path.
		SmartLib.getInstance().startStreamingSession(content, backEnd.address() + "%5Babc%5D/vod/movie.mpd?bk-teardown=1");
		SmartLib.getInstance().stopStreamingSession();

		assertNotNull(backEnd.await(request -> request.path.equals("/%5Babc%5D/vod/movie.mpd/teardown/200"), 5000));
		for (AnalyticsBackEnd.Request request : backEnd.received()) {
			// getQuery's bk-ml parameter is only handed to the caller and never reaches the back
			// end.
			assertNull(request.param("bk-ml"));
		}
	}

	@Test
	public void playerSessionIsMeasuredAndPostedAtTheEnd() throws Exception {
		List<String> osd = new ArrayList<>();
		SmartLib.getInstance().registerOSDstatistics(osd::add);
		SmartLib.getInstance().init(context, player, null, backEnd.address(), null, "*");
		SmartLib.getInstance().getURL(backEnd.address() + "vod/movie.mpd");
		player.setDuration(10000);
		player.selectVideo(2000000);
		Thread.sleep(50);

		state(player, Player.STATE_READY, true);
		play(player, 1000);
		format(player, 4000000);
		play(player, 1000);
		state(player, Player.STATE_BUFFERING, true);
		// Buffering for 100 ms while playing, with no position jump before it, counts as the one
		// stall.
		Thread.sleep(100);
		state(player, Player.STATE_READY, true);
		// A seek: the position jumps, then the player buffers at once (a rebuffering, not a stall).
		player.setPosition(6000);
		play(player, 200);
		state(player, Player.STATE_BUFFERING, true);
		state(player, Player.STATE_READY, true);
		// Paused while ready.
		state(player, Player.STATE_READY, false);
		SmartLib.getInstance().detachPlayer();
		// Detaching during a running session leaves the player attached until the session ends.
		assertTrue(metrics().isPlayerAttached());
		state(player, Player.STATE_READY, true);
		play(player, 800);
		player.setPosition(10000);
		// The position is moved to the duration before the end state is reported.
		state(player, Player.STATE_ENDED, true);
		SmartLib.getInstance().stopStreamingSession();

		JSONObject json = new JSONObject(backEnd.await(request -> request.body.contains(END), 5000).body);
		assertTrue(json.getInt("startup_time") > 0);
		assertEquals(1, json.getInt("cnt_stall"));
		assertTrue(json.getInt("total_stall_time") >= 100);
		assertEquals(1, json.getInt("cnt_rebuffering"));
		assertEquals(1, json.getInt("cnt_layer_switch"));
		// 4000000 bps is reported as 4000 kbps.
		assertEquals(4000, json.getInt("max_bitrate"));
		JSONObject perLayer = json.getJSONObject("time_spent_per_layer");
		assertTrue(perLayer.getInt("2000") >= 1000 && perLayer.getInt("4000") >= 1000);
		// Watched 0 to 2.2 s (up to the seek) and 6.2 to 10 s of 10 s.
		assertEquals(600, json.getInt("completion"), 10);
		assertEquals("VOD", json.getString("playback_type"));
		assertEquals(MetricsManagerCmn.NANOCDN_STATUS_UNAVAILABLE, json.getInt("nano_status"));
		assertTrue(osd.get(0).contains("number of stalls: 1"));
		SmartLib.getInstance().detachPlayer();
		// After the session has stopped, detachPlayer does detach.
		assertFalse(metrics().isPlayerAttached());
	}

	@Test
	public void mergedRangesCountEachLayerAndWatchedMomentOnce() throws Exception {
		ModelUtils utils = ModelUtils.getInstance();
		// Down to 2000 kbps, then back up to 4000 kbps.
		List<BitrateRange> layers = CompletableFuture.supplyAsync(() -> utils.mergeBitrateRanges(List.of(new BitrateRange(0, 1000, 4000),
				new BitrateRange(1000, 3000, 2000), new BitrateRange(3000, 3500, 4000)))).get(5, TimeUnit.SECONDS);
		assertEquals("[BitrateRange: duration: 2000.0ms, bitrate: 2000kpbs, BitrateRange: duration: 1500.0ms, bitrate: 4000kpbs]",
				layers.toString());

		// The first two merged overlap the third.
		List<WatchingRange> watched = utils.mergeWatchingRanges(new ArrayList<>(List.of(new WatchingRange(0, 2000),
				new WatchingRange(1000, 3000), new WatchingRange(2500, 4000))));
		// 0-2000 and 1000-3000 merge to 0-3000, which overlaps 2500-4000, giving 0-4000 = 4000 ms.
		assertEquals(4000, utils.computedDurationWatched(watched));
		// A seek back that plays up to the same end.
		watched = utils.mergeWatchingRanges(new ArrayList<>(List.of(new WatchingRange(0, 2000), new WatchingRange(1000, 2000))));
		// 1000-2000 lies inside 0-2000, so the second viewing adds nothing.
		assertEquals(2000, utils.computedDurationWatched(watched));
	}

	@Test
	public void teardownSessionSendsKeepalivesThenTheTeardownWithItsStatus() throws Exception {
		// In teardown mode, keepalives and the teardown carry the metrics as a query parameter.
		backEnd.teardown = true;
		SmartLib.getInstance().init(context, backEnd.address(), null, "*");
		SmartLib.getInstance().attachPlayer(player);
		SmartLib.getInstance().getURL(backEnd.address() + "live/news.m3u8");
		String base = "/%5B" + backEnd.sessions().get(0) + "%5D/live/news.m3u8";
		state(player, Player.STATE_READY, true);

		// Waits up to 8 s for the first keepalive after playback starts.
		AnalyticsBackEnd.Request keepalive = backEnd.await(request -> request.path.endsWith("/keepalive"), 8000);
		assertEquals(base + "/keepalive", keepalive.path);
		// The metrics name the player, its version and the platform.
		assertTrue(keepalive.param("metrics").contains(" ExoPlayer 2.14.2 android "));
		SmartLib.getInstance().stopStreamingSession(Metric.BPStatusCode.BPNetworkingError);

		AnalyticsBackEnd.Request teardown = backEnd.await(request -> request.path.contains("/teardown/"), 12000);
		// Stopping with BPNetworkingError sends status 3003 in place of 200.
		assertEquals(base + "/teardown/3003", teardown.path);
		assertTrue(teardown.param("metrics").contains(" LIVE "));
		for (AnalyticsBackEnd.Request request : backEnd.received()) {
			// No request in this session is a POST.
			assertFalse(request.method.equals("POST"));
		}
	}
}
