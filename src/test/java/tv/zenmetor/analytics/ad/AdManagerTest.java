/*
 * Tests AdManager with SmartLib initialised against an AnalyticsBackEnd in setUp. One test checks
 * the ad parameters and PAL nonce added to a redirected URL. The other feeds DASH callback events
 * to the player as emsg metadata and follows them to the ad listener, the session tracker
 * timeline, the back end and the ad metrics in the final POST. emsg reaches the player's
 * componentListener by reflection and calls onMetadata on it.
 */
package tv.zenmetor.analytics.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.metadata.emsg.EventMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import tv.zenmetor.analytics.SmartLib;
import tv.zenmetor.analytics.tracker.SessionTrackerEvent;
import tv.zenmetor.analytics.tracker.SessionTrackerManager;
import tv.zenmetor.stubs.AnalyticsBackEnd;
import tv.zenmetor.stubs.HostExoPlayer;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private AnalyticsBackEnd backEnd;
	private HostExoPlayer player;

	@Before
	public void setUp() throws Exception {
		backEnd = new AnalyticsBackEnd();
		player = new HostExoPlayer(context);
		SmartLib.getInstance().init(context, backEnd.address(), null, "*");
	}

	@After
	public void tearDown() {
		SmartLib.getInstance().release();
		player.release();
		backEnd.stop();
	}

	/** The player's metadata renderer read a DASH callback event carrying that URL. */
	private void emsg(String url) {
		MetadataOutput output = ReflectionHelpers.getField(player, "componentListener");
		output.onMetadata(new Metadata(new EventMessage("urn:mpeg:dash:event:callback:2015", "", 0, 0, url.getBytes())));
	}

	@Test
	public void adParametersAndPalNonceGoOnTheNextRedirectedUrl() {
		// The name and the value are URL-encoded: the space becomes %20 and the ampersand becomes
		// %26.
		AdManager.getInstance().setAdParameter("ad unit", "pre roll&1");
		AdManager.getInstance().setPalParameters("ppid-7", "exoplayer", "2.14.2", "Zenmetor", "1.0", "1.3",
				"http://example.com/video", 1280, 720, true, false);

		String url = SmartLib.getInstance().getURL(backEnd.address() + "vod/movie.mpd");

		// The nonce comes last, after paln=, so everything past base is the encoded nonce.
		String base = backEnd.address() + "%5B" + backEnd.sessions().get(0) + "%5D/vod/movie.mpd?ad%20unit=pre%20roll%261&paln=";
		assertTrue(url, url.startsWith(base));
		// The nonce is URL-safe Base64 of semicolon-separated fields.
		String nonce = new String(Base64.decode(url.substring(base.length()), Base64.URL_SAFE));
		// startsWith leaves any fields after size unchecked.
		assertTrue(nonce, nonce.startsWith("ppid=ppid-7;player=exoplayer/2.14.2;omid=Zenmetor 1.0/1.3;url=http://example.com/video;size=1280x720"));
		SmartLib.getInstance().stopStreamingSession();
		// After the session stops, the next redirected URL has no paln=, so the nonce is used on
		// one URL only.
		assertEquals(-1, SmartLib.getInstance().getURL(backEnd.address() + "vod/movie.mpd").indexOf("paln="));
		SmartLib.getInstance().stopStreamingSession();
	}

	@Test
	public void dashCallbackEventsReachTheListenerTimelineAndSessionReport() throws Exception {
		List<String> heard = new ArrayList<>();
		AdManager.getInstance().setAdEventsListener(new AdManager.AdEventsListener() {
			public void onAdBreaksBegin() {
				heard.add("begin");
			}

			public void onAdBreaksEnd() {
				heard.add("end");
			}

			public void onAdBreaksSkippable(long start, long end) {
				heard.add("skippable " + start + "-" + end);
			}
		});
		SmartLib.getInstance().attachPlayer(player);
		SmartLib.getInstance().getURL(backEnd.address() + "vod/movie.mpd");
		player.setState(Player.STATE_READY, true);
		((Player.EventListener) SmartLib.getInstance().getListener()).onPlayerStateChanged(true, Player.STATE_READY);

		// Paths name the event and then its ids: break1 is the break, ad1 the ad and creative1 the
		// creative.
		emsg("http://smartlib.zenmetor.tv/adbreaks/begin/break1");
		emsg("http://smartlib.zenmetor.tv/adtracker/progress_begin/break1/ad1/creative1");
		// Only the last two numbers, 5000 and 15000, reach onAdBreaksSkippable.
		emsg("http://smartlib.zenmetor.tv/adskip/skippable/5/5000/15000");
		emsg("http://smartlib.zenmetor.tv/adtracker/progress_25/break1/ad1/creative1");
		emsg("http://smartlib.zenmetor.tv/adbreaks/end/break1");
		// An event URL on the back end is requested as it is, as an impression.
		emsg(backEnd.address() + "ads/impression?ad=ad1");

		// The tracker progress events do not reach the listener; it hears only the break start,
		// the skip window and the break end.
		assertEquals(List.of("begin", "skippable 5000-15000", "end"), heard);
		// Reads the timeline's private event list by reflection; the latest entry must open with
		// the ad break start.
		List<SessionTrackerEvent> events = ReflectionHelpers.getField(SessionTrackerManager.getInstance().getCurrentTimeline(), "events");
		assertEquals(SessionTrackerEvent.Type.SessionTrackerAdBreaksStart, events.get(events.size() - 1).getStartEvent().getEventId());
		assertNotNull(backEnd.await(request -> request.path.equals("/ads/impression"), 5000));

		SmartLib.getInstance().stopStreamingSession();
		String end = backEnd.await(request -> request.body.contains("\"start\":\"false\""), 5000).body;
		// The first ad entry in the final POST combines the ids from the tracker path with the
		// skip and progress counts.
		JSONObject ad = new JSONObject(end).getJSONArray("ad_metrics").getJSONObject(0);
		assertEquals("ad1", ad.getString("ad_id"));
		assertEquals("creative1", ad.getString("creative_id"));
		assertEquals("break1", ad.getString("session_token"));
		assertEquals(1, ad.getInt("ad_skippable"));
		assertEquals(1, ad.getInt("ad_skipped"));
		assertEquals(1, ad.getInt("ad_progress"));
	}
}
