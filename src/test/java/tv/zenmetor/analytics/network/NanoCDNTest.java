/*
 * Robolectric tests of the library's nanoCDN support, run against local fakes: NanoCDN servers on
 * loopback addresses, an AnalyticsBackEnd HTTP server and a shadowed mDNS runner. Each test starts
 * its fakes through the nanoCDN helper, initialises SmartLib or OTTClient, and then calls await,
 * which pumps the main looper until the receiver registered in setUp has recorded a found or lost
 * event in heard, or until the host manager reports the expected count. Network loss comes from
 * the ConnectivityManager shadow's callbacks, foreground and background from an activity
 * controller, and discovery from the shadowed mDNS listener. The tests then check hosts, rewritten
 * URLs, metrics and log lines, and tearDown releases the singletons and stops the fakes so the
 * next test starts fresh.
 */
package tv.zenmetor.analytics.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.jmdns.ServiceInfo;
import javax.jmdns.impl.ServiceInfoImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import tv.zenmetor.analytics.DiversityManager;
import tv.zenmetor.analytics.OTTClient;
import tv.zenmetor.analytics.SmartLib;
import tv.zenmetor.analytics.metrics.MetricsManagerCmn;
import tv.zenmetor.stubs.AnalyticsBackEnd;
import tv.zenmetor.stubs.NanoCDN;
import tv.zenmetor.stubs.ShadowInternalMdnsRunner;

@RunWith(RobolectricTestRunner.class)
public class NanoCDNTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Events the receiver reports, in arrival order, as "found <account>" or "lost"; the list is
	 * synchronized so the receiver can add to it from another thread while the test reads it.
	 */
	private final List<String> heard = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Every fake NanoCDN a test starts, so tearDown can stop it even when an assertion fails
	 * midway.
	 */
	private final List<NanoCDN> nanoCDNs = new ArrayList<>();
	private AnalyticsBackEnd backEnd;

	@Before
	public void setUp() throws Exception {
		backEnd = new AnalyticsBackEnd();
		SmartLib.getInstance().setContext(context);
		// Registered before any init so that no found or lost event can be missed.
		SmartLib.getInstance().registerNanoCDNReceiver(new SmartLib.NanoCDNReceiver() {
			public void onNanoCDNFound(String accountId) {
				heard.add("found " + accountId);
			}

			public void onNanoCDNLost() {
				heard.add("lost");
			}
		});
	}

	@After
	public void tearDown() {
		// SmartLib, DiversityManager and NanoCDNHostManager are singletons that outlive a test, so
		// each is released or reset here.
		SmartLib.getInstance().release();
		DiversityManager.getInstance().release();
		NanoCDNHostManager.getInstance().setNanoCDNResolvingRetryDelay(NanoCDNHostManager.DEFAULT_NANOCDN_RESOLVING_RETRY_DELAY);
		nanoCDNs.forEach(NanoCDN::stop);
		backEnd.stop();
		ShadowInternalMdnsRunner.reset();
	}

	private NanoCDN nanoCDN(String host, int limit, String account) throws IOException {
		// "tv" and "paris" are the fixed values that found() expects back in the announced
		// account.
		NanoCDN nanoCDN = new NanoCDN(host, limit, "tv", account, "paris");
		nanoCDNs.add(nanoCDN);
		return nanoCDN;
	}

	private static String found(String account) {
		// The account the receiver gets is the JSON the fake announces; for example found("acc1")
		// gives found {"c":"tv","a":"acc1","s":"paris"}.
		return "found {\"c\":\"tv\",\"a\":\"" + account + "\",\"s\":\"paris\"}";
	}

	/** Runs the main looper until the condition holds (5 s at most). */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Each round runs pending main-looper tasks and then sleeps 50 ms, giving background
		// threads time to post their results.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// Checks once more after the loop, so a condition still false after the last round fails
		// the test.
		assertTrue(condition.getAsBoolean());
	}

	private static String logs(String tag) {
		// Messages are joined with no separator, so callers can search with contains across
		// several entries.
		return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.joining());
	}

	private String origin() {
		return backEnd.address().substring("http://".length(), backEnd.address().length() - 1);
	}

	@Test
	public void configuredNanoCDNIsFoundLostWithTheNetworkAndFoundAgain() throws Exception {
		nanoCDN("127.0.0.1", 50, "acc1");
		SmartLib.getInstance().init(context, backEnd.address(), "127.0.0.1", "*");
		await(() -> heard.size() == 1);
		assertEquals(found("acc1"), heard.get(0));
		assertEquals("bk-ml=1&nanocdnhost=127.0.0.1", SmartLib.getInstance().getQuery());

		ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
		Network network = ShadowNetwork.newInstance(1);
		// The active network is cleared before onLost, so the library sees no connection when it
		// handles the loss.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		shadowOf(connectivity).getNetworkCallbacks().forEach(callback -> callback.onLost(network));
		await(() -> heard.size() == 2);
		assertEquals("lost", heard.get(1));
		// Losing the network also clears the current host.
		assertEquals("", NanoCDNHostManager.getInstance().getCurrentNanoCDNHost());

		// A connected Wi-Fi network is restored before onAvailable; the third event is then a
		// second "found".
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		shadowOf(connectivity).getNetworkCallbacks().forEach(callback -> callback.onAvailable(network));
		await(() -> heard.size() == 3);
		assertEquals("127.0.0.1", NanoCDNHostManager.getInstance().getCurrentNanoCDNHost());
	}

	@Test
	public void configHostSetJustAfterTheNetworkCameUpIsResolved() throws Exception {
		nanoCDN("127.0.0.1", 50, "acc1");
		// First init with no nanoCDN host, so the network-available callback arrives while nothing
		// is configured yet.
		SmartLib.getInstance().init(context, backEnd.address(), null, "*");
		ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
		shadowOf(connectivity).getNetworkCallbacks().forEach(callback -> callback.onAvailable(ShadowNetwork.newInstance(1)));
		shadowOf(Looper.getMainLooper()).idle();

		// The host is set only after the network is up, and it must still be resolved without a
		// further network event.
		SmartLib.getInstance().init(context, backEnd.address(), "127.0.0.1", "*");
		await(() -> heard.size() == 1);
		assertEquals(found("acc1"), heard.get(0));
	}

	@Test
	public void resolvingRetriesAfterItsDelayAndStopsInTheBackground() throws Exception {
		// Android creates the manifest's providers (ProcessLifecycleOwner's) as the process starts.
		for (ProviderInfo provider : context.getPackageManager().getPackageInfo(context.getPackageName(),
				PackageManager.GET_PROVIDERS).providers) {
			context.getContentResolver().acquireContentProviderClient(provider.authority).close();
		}
		// Brings an activity to the resumed state, so the process counts as being in the
		// foreground.
		ActivityController<Activity> app = Robolectric.buildActivity(Activity.class).setup();

		// A negative delay turns retrying off, which the host manager reports in its log.
		SmartLib.getInstance().setNanoCDNResolvingRetryDelay(-3);
		SmartLib.getInstance().init(context, backEnd.address(), "127.0.0.1", "*");
		await(() -> logs("BpkHostResolving").contains("Can't found nanoCDN with host: '127.0.0.1'"));
		assertTrue(logs("BpkNanoCDNHostMgr").contains("nanoCDN resolving retry has been disabled"));
		SmartLib.getInstance().release();

		// 500 ms is raised to 1000 ms, as the log line checked next shows.
		SmartLib.getInstance().setNanoCDNResolvingRetryDelay(500);
		assertTrue(logs("BpkNanoCDNHostMgr").contains("retry delay has been increased to 1000ms"));
		SmartLib.getInstance().init(context, backEnd.address(), "127.0.0.1", "*");
		// Waits until the second retry, which proves retries run while the app is in the
		// foreground.
		await(() -> logs("BpkHostResolving").contains("retry:2"));
		app.pause().stop();
		// Idles the looper for a second so the process lifecycle's delayed stop event is
		// dispatched before the fake starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		nanoCDN("127.0.0.1", 50, "acc1");
		// 1.5 s is longer than the 1000 ms retry delay, so an empty heard list means no retry ran
		// while the app was in the background.
		Thread.sleep(1500);
		assertEquals(List.of(), heard);

		// Returning to the foreground resumes resolving, which now finds the fake.
		app.start().resume();
		await(() -> heard.size() == 1);
		// Sends the app back to the background, so no retry is left running after the test.
		app.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void getUrlGoesThroughTheNanoCDNWhichTurnsTeardownOn() throws Exception {
		NanoCDN nanoCDN = nanoCDN("127.0.0.1", 50, "acc1");
		// A null last argument here still lets getURL go through the nanoCDN.
		SmartLib.getInstance().init(context, backEnd.address(), "127.0.0.1", null);
		await(() -> heard.size() == 1);

		String url = SmartLib.getInstance().getURL(backEnd.address() + "vod/movie.mpd?lang=fr");

		// The URL is moved to the nanoCDN's streaming port 18080, and the origin is inserted as
		// the first query parameter, us, ahead of the URL's own parameters.
		assertEquals("http://127.0.0.1:18080/vod/movie.mpd?us=" + origin() + "&lang=fr", url);
		assertEquals(origin(), nanoCDN.await(request -> request.path.equals("/vod/movie.mpd"), 0).param("us"));
		assertEquals(MetricsManagerCmn.NANOCDN_STATUS_USED, MetricsManagerCmn.getMetricManager().retrieveMetrics().getNanoCDNStatus());
		assertTrue(MetricsManagerCmn.getMetricManager().isTeardownActive());
		// Nothing has reached the back end yet, because the nanoCDN answered the redirect itself.
		assertEquals(List.of(), backEnd.received());
		SmartLib.getInstance().stopStreamingSession();
		// The teardown goes to the NanoCDN's streaming port, which fetches it from the origin.
		assertNotNull(backEnd.await(request -> request.path.equals("/vod/movie.mpd/teardown/200"), 5000));
	}

	@Test
	public void nanoCDNAnsweringWithoutAUrlFallsBackToTheBackEnd() throws Exception {
		// This fake answers the redirect port with an empty body, standing for a nanoCDN that has
		// no URL to give.
		nanoCDNs.add(new NanoCDN("127.0.0.1", 50, "tv", "acc1", "paris") {
			@Override
			protected synchronized String answer(Request request) {
				return request.port == REDIRECT_PORT ? "" : super.answer(request);
			}
		});
		SmartLib.getInstance().init(context, backEnd.address(), "127.0.0.1", "*");
		// Waits on the host count rather than on heard.
		await(() -> NanoCDNHostManager.getInstance().getNanoCDNCount() == 1);

		String url = SmartLib.getInstance().getURL(backEnd.address() + "vod/movie.mpd");

		// The fallback URL is the back end's own address with the session id in percent-encoded
		// square brackets, %5B and %5D, ahead of the path.
		assertEquals(backEnd.address() + "%5B" + backEnd.sessions().get(0) + "%5D/vod/movie.mpd", url);
		SmartLib.getInstance().stopStreamingSession();
	}

	@Test
	public void ottClientWithNanoCDNFallsBackToLocalhost() throws Exception {
		nanoCDN("127.0.0.1", 50, "acc1");
		// Initialising through OTTClient with nanoCDN enabled.
		OTTClient.getInstance().init(null, null, backEnd.address(), false, false, true);
		await(() -> heard.size() == 1);
		// OTTClient records the nanoCDN as "localhost" rather than by its address.
		assertEquals("localhost", NanoCDNHostManager.getInstance().getCurrentNanoCDNHost());
	}

	private static ServiceInfo service(String address) throws Exception {
		// The service announces the fake's status port, so the library queries that port once the
		// service is found.
		ServiceInfo info = ServiceInfo.create(InternalMdnsManager.SERVICE_TYPE, "nanocdn " + address, NanoCDN.STATUS_PORT, "");
		// ServiceInfo.create gives no way to set an address, so the IPv4 address is added through
		// ServiceInfoImpl by reflection.
		ReflectionHelpers.callInstanceMethod(ServiceInfoImpl.class, info, "addAddress",
				ReflectionHelpers.ClassParameter.from(Inet4Address.class, InetAddress.getByName(address)));
		return info;
	}

	private static InternalMdnsManager.DiscoveryListener discoveryListener() {
		// A listener that does nothing: each call returns null. The two listeners are separate
		// proxies, so assertSame can tell them apart.
		return (InternalMdnsManager.DiscoveryListener) Proxy.newProxyInstance(NanoCDNTest.class.getClassLoader(),
				new Class<?>[] {InternalMdnsManager.DiscoveryListener.class}, (proxy, method, args) -> null);
	}

	@Test
	public void discoveryStoppedStartsAgain() {
		InternalMdnsManager mdns = new InternalMdnsManager(context);
		InternalMdnsManager.DiscoveryListener first = discoveryListener();
		InternalMdnsManager.DiscoveryListener second = discoveryListener();
		mdns.discoverServices(first);
		mdns.stopServiceDiscovery(first);
		mdns.discoverServices(second);
		// After the first listener is stopped, a new discovery must hand the second listener to
		// the runner.
		assertSame(second, ShadowInternalMdnsRunner.discoveryListener());
	}

	@Test
	public void discoveredNanoCDNsAreTriedInOrderThenTheBackEnd() throws Exception {
		// Two fakes with different limits on two loopback addresses; the busy one is announced
		// first.
		NanoCDN roomy = nanoCDN("127.0.0.2", 100, "acc2");
		NanoCDN busy = nanoCDN("127.0.0.1", 50, "acc1");
		SmartLib.getInstance().init(context, backEnd.address(), "discover", "*");
		await(() -> ShadowInternalMdnsRunner.discoveryListener() != null);
		ServiceInfo roomyService = service("127.0.0.2");
		ServiceInfo busyService = service("127.0.0.1");
		ShadowInternalMdnsRunner.discoveryListener().onServiceFound(busyService);
		await(() -> NanoCDNHostManager.getInstance().getNanoCDNCount() == 1);
		ShadowInternalMdnsRunner.discoveryListener().onServiceFound(roomyService);
		await(() -> NanoCDNHostManager.getInstance().getNanoCDNCount() == 2);
		assertEquals(List.of("127.0.0.2", "127.0.0.1"), NanoCDNHostManager.getInstance().getNanoCDNHostList());
		// Only the first nanoCDN found is reported to the receiver.
		assertEquals(List.of(found("acc1")), heard);

		roomy.stop();
		String url = SmartLib.getInstance().getURL(backEnd.address() + "vod/movie.mpd");
		assertEquals("http://127.0.0.1:18080/%5B" + backEnd.sessions().get(0) + "%5D/vod/movie.mpd?us=" + origin(), url);
		assertEquals("127.0.0.1", backEnd.received().get(0).param("nanocdnhost"));
		SmartLib.getInstance().stopStreamingSession();
		// With both down, the URL goes to the back end, in a second session.
		busy.stop();
		url = SmartLib.getInstance().getURL(backEnd.address() + "vod/movie.mpd");
		assertEquals(backEnd.address() + "%5B" + backEnd.sessions().get(1) + "%5D/vod/movie.mpd", url);
		SmartLib.getInstance().stopStreamingSession();

		ShadowInternalMdnsRunner.discoveryListener().onServiceLost(roomyService);
		// Losing one of two hosts reports nothing; only losing the last one reports "lost".
		assertEquals(1, heard.size());
		ShadowInternalMdnsRunner.discoveryListener().onServiceLost(busyService);
		assertEquals(List.of(found("acc1"), "lost"), heard);
	}

	@Test
	public void diversityRewritesNanoCDNUrlsToTheEngineUntilItStops() throws Exception {
		nanoCDN("127.0.0.1", 50, "acc1");
		// Diversity is switched on here; the later init with false switches it off again.
		SmartLib.getInstance().init(null, null, backEnd.address(), true, false, "127.0.0.1", null);
		await(() -> NanoCDNHostManager.getInstance().getNanoCDNCount() == 1);

		String url = SmartLib.getInstance().getURL(backEnd.address() + "vod/movie.mpd");
		Matcher engine = Pattern.compile("http://127\\.0\\.0\\.1:(\\d+)/vod/movie\\.mpd\\?us=.*").matcher(url);
		assertTrue(url, engine.matches());
		int port = Integer.parseInt(engine.group(1));
		// The URL points to a diversity engine on its own local port, not to the nanoCDN's
		// streaming port, and the socket proves that the engine listens there.
		assertNotEquals(NanoCDN.STREAMING_PORT, port);
		new Socket("127.0.0.1", port).close();
		SmartLib.getInstance().stopStreamingSession();

		// Initialising again with diversity off must close the engine's port.
		SmartLib.getInstance().init(null, null, backEnd.address(), false, false, "127.0.0.1", null);
		try {
			new Socket("127.0.0.1", port).close();
			fail("the engine still listens");
		} catch (IOException expected) {
			// stopped
		}
		// Without diversity, URLs go straight to the nanoCDN's streaming port again.
		assertTrue(SmartLib.getInstance().getURL(backEnd.address() + "vod/movie.mpd").startsWith("http://127.0.0.1:18080/"));
		SmartLib.getInstance().stopStreamingSession();
	}

	@Test
	public void diversityRewritesOnlyUrlsWithAUsParameter() {
		DiversityManager.getInstance().init();
		String bus = "http://127.0.0.1:18080/vod/movie.mpd?bus=1";
		// "bus=1" contains "us=" but is not a us parameter, so it is left as it is.
		assertEquals(bus, DiversityManager.getInstance().rewriteUrl(bus));
		String encoded = "http://127.0.0.1:18080/vod/movie.mpd?lang=fr&us%3D" + origin();
		// A us parameter whose "=" is percent-encoded as %3D is still rewritten.
		assertNotEquals(encoded, DiversityManager.getInstance().rewriteUrl(encoded));
	}
}
