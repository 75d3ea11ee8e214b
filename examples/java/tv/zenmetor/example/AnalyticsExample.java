package tv.zenmetor.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSourceEventListener;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.zenmetor.analytics.SmartLib;
import tv.zenmetor.stubs.AnalyticsBackEnd;
import tv.zenmetor.stubs.HostExoPlayer;

/**
 * The analytics library as an app uses it around its ExoPlayer, the caller's part only: init with
 * the back end's address, a player attached, getURL for a content, the events ExoPlayer delivers to
 * the listeners the library registered while the content plays (ready, a format change, a stall,
 * the end), then the end of the session. Prints the redirected URL and what the back end received.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsExample {

	@Test
	public void run() throws Exception {
		AnalyticsBackEnd backEnd = new AnalyticsBackEnd();
		Context context = RuntimeEnvironment.getApplication();
		HostExoPlayer player = new HostExoPlayer(context);

		// The back end's address is where the library sends its requests.
		SmartLib.getInstance().init(context, backEnd.address(), null, "*");
		SmartLib.getInstance().attachPlayer(player);
		String url = SmartLib.getInstance().getURL(backEnd.address() + "vod/movie.mpd");
		System.out.println("redirected URL: " + url);

		// What ExoPlayer delivers while it plays the 5 s content from the redirected URL.
		Player.EventListener playerEvents = (Player.EventListener) SmartLib.getInstance().getListener();
		// The library's single listener serves both interfaces, so both casts are the same object.
		MediaSourceEventListener sourceEvents = (MediaSourceEventListener) SmartLib.getInstance().getListener();
		player.setDuration(5000);
		// ExoPlayer bitrates are in bits per second: 2000000 is 2 Mbps.
		player.selectVideo(2000000);
		// The stub's state is set before each event, so anything reading the player sees the state
		// the event reports.
		player.setState(Player.STATE_READY, true);
		playerEvents.onPlayerStateChanged(true, Player.STATE_READY);
		play(player, 1000);

		Format format = player.selectVideo(4000000);
		sourceEvents.onDownstreamFormatChanged(0, null, new MediaLoadData(C.DATA_TYPE_MEDIA, C.TRACK_TYPE_VIDEO,
				format, C.SELECTION_REASON_ADAPTIVE, null, 0, C.TIME_UNSET));
		play(player, 2000);

		player.setState(Player.STATE_BUFFERING, true);
		playerEvents.onPlayerStateChanged(true, Player.STATE_BUFFERING);
		// The stall lasts at least 200 ms of wall-clock time.
		Thread.sleep(200);
		player.setState(Player.STATE_READY, true);
		playerEvents.onPlayerStateChanged(true, Player.STATE_READY);
		play(player, 2000);

		player.setPosition(5000);
		player.setState(Player.STATE_ENDED, true);
		playerEvents.onPlayerStateChanged(true, Player.STATE_ENDED);
		SmartLib.getInstance().stopStreamingSession();

		// Sending is asynchronous; the requests are read only once one with "start":"false" has
		// arrived, or after 10 s.
		backEnd.await(request -> request.body.contains("\"start\":\"false\""), 10000);
		System.out.println("the back end received:");
		for (AnalyticsBackEnd.Request request : backEnd.received()) {
			System.out.println("  " + request);
		}
		SmartLib.getInstance().release();
		player.release();
		backEnd.stop();
	}

	/** Lets the content play on for that long (the position moves with the clock). */
	private static void play(HostExoPlayer player, long ms) throws InterruptedException {
		// Steps are 200 ms; ms is rounded up to a whole step, e.g. 300 gives two steps, 400 ms.
		for (long played = 0; played < ms; played += 200) {
			// Both the wall clock, which the library reads, and the looper's clock must move
			// forward.
			Thread.sleep(200);
			player.setPosition(player.getCurrentPosition() + 200);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		}
	}
}
