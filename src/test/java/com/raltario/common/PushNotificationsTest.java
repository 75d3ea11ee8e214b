/*
 * Tests the push notification path end to end. Firebase services, found through the manifest,
 * receive messages and token refreshes. PushNotificationsController commands show notifications,
 * send upstream messages and manage topics. Results are read from the NotificationManager shadow,
 * the native-core log, shared preferences and the Firebase singletons. setUp clears those
 * singletons so each test starts with no topics, tokens or sent messages.
 */
package com.raltario.common;

import static com.raltario.common.AppTestSupport.idle;
import static com.raltario.common.AppTestSupport.nativeCore;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {

	private Application app;

	@Before
	public void setUp() {
		AppTestSupport.newProcess();
		// Clears the Firebase singletons so topics, tokens and sent messages from another test are
		// not seen here.
		ReflectionHelpers.setStaticField(FirebaseMessaging.class, "instance", null);
		ReflectionHelpers.setStaticField(FirebaseInstanceId.class, "instance", null);
		app = RuntimeEnvironment.getApplication();
	}

	/** The app's service for a Firebase action, found through the manifest as Firebase finds it. */
	@SuppressWarnings("unchecked")
	private <T extends Service> T service(String action) throws Exception {
		Intent intent = new Intent(action).setPackage(app.getPackageName());
		String name = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
		return Robolectric.buildService((Class<T>) Class.forName(name), intent).create().get();
	}

	/**
	 * Delivers a message from the device_all topic, then runs the work it posted to the main
	 * looper.
	 */
	private void deliver(Map<String, String> data, RemoteMessage.Notification notification) throws Exception {
		IFSFirebaseServiceMessaging messaging = service("com.google.firebase.MESSAGING_EVENT");
		messaging.onMessageReceived(new RemoteMessage("/topics/device_all", data, notification));
		idle();
	}

	/**
	 * Pairs alternate key and value; an odd count fails on the missing value.
	 */
	private static Map<String, String> data(String... pairs) {
		Map<String, String> data = new HashMap<>();
		for (int i = 0; i < pairs.length; i += 2) {
			data.put(pairs[i], pairs[i + 1]);
		}
		return data;
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/**
	 * String.valueOf turns a missing extra into the text null instead of throwing.
	 */
	private static String text(Notification notification, String key) {
		return String.valueOf(notification.extras.getCharSequence(key));
	}

	/**
	 * Returns the data URI of the intent saved inside the PendingIntent.
	 */
	private static String uri(PendingIntent pendingIntent) {
		return shadowOf(pendingIntent).getSavedIntent().getDataString();
	}

	/**
	 * Puts every pair as a String; integer arguments such as counts are added by the caller with
	 * putInt.
	 */
	private static Bundle command(String command, String... pairs) {
		Bundle bundle = new Bundle();
		bundle.putString("controllerName", "PushNotificationsController");
		bundle.putString("command", command);
		for (int i = 0; i < pairs.length; i += 2) {
			bundle.putString(pairs[i], pairs[i + 1]);
		}
		return bundle;
	}

	private static List<String> topics() {
		return FirebaseMessaging.getInstance().getSubscribedTopics().stream().collect(Collectors.toList());
	}

	@Test
	public void moduleMessageReachesNativeCoreAsNotificationBundle() throws Exception {
		AppTestSupport.startApp();
		// Only the PROXY message with an ACTION is forwarded; the VOD message alone must add no
		// notification bundle.
		deliver(data("MODULE", "PROXY", "ACTION", "restart"), null);
		deliver(data("MODULE", "VOD"), null);

		List<String> bundles = Arrays.stream(nativeCore().split("\n"))
				.filter(line -> line.contains("event=notification")).collect(Collectors.toList());
		assertEquals(1, bundles.size());
		String bundle = bundles.get(0);
		// The bundle text is the failure message, so a failed check shows what was sent.
		assertTrue(bundle, bundle.startsWith("JNIInvokeBundle Bundle[{"));
		for (String pair : new String[] {"ControllerName=PushNotificationsController", "MODULE=PROXY",
				"ACTION=restart", "VERSION=1"}) {
			assertTrue(bundle, bundle.contains(pair));
		}
		// EXTRA_DATA must be present but empty.
		assertTrue(bundle, bundle.matches(".*EXTRA_DATA=[,}].*"));
		assertTrue(notifications().isEmpty());
		// Every broadcast sent must be limited to the app's own package.
		for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
			assertEquals(app.getPackageName(), broadcast.getPackage());
		}
	}

	@Test
	public void notificationModuleShowsBigPictureButtonAndDeepLink() throws Exception {
		// A local HTTP server on a free port serves a PNG from the resources as the notification
		// image; the finally block stops it even if delivery throws.
		byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/partnericon.png"));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/poster.png", exchange -> {
			exchange.sendResponseHeaders(200, png.length);
			exchange.getResponseBody().write(png);
			exchange.close();
		});
		server.start();
		try {
			// The suffix after BUTTON_ becomes the action title Watch with its URI, and DEEPLINK
			// becomes the content intent that opens the splash activity with that URI.
			deliver(data("MODULE", "NOTIFICATION", "TITLE", "Tonight", "MESSAGE", "Match at 9",
					"IMAGE", "http://127.0.0.1:" + server.getAddress().getPort() + "/poster.png",
					"BUTTON_Watch", "smartui://play/7", "DEEPLINK", "smartui://vod/7"), null);
		} finally {
			server.stop(0);
		}

		Notification shown = notifications().get(0);
		assertEquals("Tonight", text(shown, Notification.EXTRA_TITLE));
		assertEquals("Match at 9", text(shown, Notification.EXTRA_TEXT));
		assertEquals(Notification.BigPictureStyle.class.getName(), shown.extras.getString(Notification.EXTRA_TEMPLATE));
		assertEquals("Watch", shown.actions[0].title.toString());
		assertEquals("smartui://play/7", uri(shown.actions[0].actionIntent));
		shown.contentIntent.send();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(IFSNativeActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("smartui://vod/7", opened.getDataString());
	}

	@Test
	public void notificationPayloadShowsAppNameAndInboxLineButNotWithoutText() throws Exception {
		AppTestSupport.startApp();
		// A WEATHER message with only a title must show nothing.
		deliver(data("MODULE", "WEATHER", "TITLE", "Sunny"), null);
		assertTrue(notifications().isEmpty());

		// A notification payload with only a body shows the app name as title and the body both as
		// text and as the single inbox line.
		deliver(new HashMap<>(), new RemoteMessage.Notification(null, "New episode", null));
		Notification shown = notifications().get(0);
		assertEquals("SmartUI", text(shown, Notification.EXTRA_TITLE));
		assertEquals("New episode", text(shown, Notification.EXTRA_TEXT));
		assertArrayEquals(new String[] {"New episode"}, Arrays.stream(shown.extras.getCharSequenceArray(
				Notification.EXTRA_TEXT_LINES)).map(String::valueOf).toArray());
	}

	@Test
	public void soundGivenWithMessageMakesNotificationSound() {
		// Passing default as the sound must set DEFAULT_SOUND in the notification defaults.
		new IFSPushNotificationsUtils(app).showNotification("Recording started", "default");

		Notification shown = notifications().get(0);
		assertEquals("Recording started", text(shown, Notification.EXTRA_TEXT));
		assertTrue((shown.defaults & Notification.DEFAULT_SOUND) != 0);
	}

	@Test
	public void tokenRefreshStoresTokenAndSubscribesDefaultTopics() throws Exception {
		// onTokenRefresh must store the issued token in PREF_FIREBASE under REGISTRATION_ID and
		// subscribe the four default topics in this order.
		String token = FirebaseInstanceId.getInstance().issueToken();
		IFSFirebaseServiceInstanceID instanceId = service("com.google.firebase.INSTANCE_ID_EVENT");
		instanceId.onTokenRefresh();

		assertEquals(token, app.getSharedPreferences("PREF_FIREBASE", Context.MODE_PRIVATE).getString("REGISTRATION_ID", null));
		List<String> defaults = Arrays.asList("device_all", "device_phone_all", "device_android_all", "device_android_phone");
		assertEquals(defaults, topics());

		// After the messaging singleton is cleared, a REGISTRATION_COMPLETE broadcast to the
		// running app must subscribe the same defaults again.
		ReflectionHelpers.setStaticField(FirebaseMessaging.class, "instance", null);
		AppTestSupport.startApp();
		app.sendBroadcast(new Intent("REGISTRATION_COMPLETE"));
		idle();
		assertEquals(defaults, topics());
	}

	@Test
	public void showPushNotificationCommandShowsTitleMessageAndButtons() {
		AppTestSupport.startApp();
		Bundle show = command("show_push_notification", "title", "Reminder", "message", "Your film starts",
				"button_name_1", "Play", "button_deeplink_1", "smartui://play/3",
				"button_name_2", "Record", "button_deeplink_2", "smartui://record/3");
		// button_nb must be an int; buttons are numbered from 1 in the key names.
		show.putInt("button_nb", 2);
		IFSControllerManager.getInstance().runCommand(show);

		Notification shown = notifications().get(0);
		assertEquals("Reminder", text(shown, Notification.EXTRA_TITLE));
		assertEquals("Your film starts", text(shown, Notification.EXTRA_TEXT));
		assertEquals(2, shown.actions.length);
		assertEquals("Record", shown.actions[1].title.toString());
		assertEquals("smartui://record/3", uri(shown.actions[1].actionIntent));
	}

	@Test
	public void txServerCommandSendsUpstreamOnlyWithTokenAndValues() {
		AppTestSupport.startApp();
		// Without a token nothing is sent.
		IFSControllerManager.getInstance().runCommand(command("notification_tx_server", "channel", "42"));
		assertTrue(FirebaseMessaging.getInstance().getSentMessages().isEmpty());

		String token = FirebaseInstanceId.getInstance().issueToken();
		// A direct send with an empty Bundle adds nothing, since only one message is counted
		// afterward; the command then sends to the token at the upstream address with channel 42
		// and a time to live of 0.
		IFSFirebaseMessaging.sendToServer(new Bundle());
		IFSControllerManager.getInstance().runCommand(command("notification_tx_server", "channel", "42"));

		List<RemoteMessage> sent = FirebaseMessaging.getInstance().getSentMessages();
		assertEquals(1, sent.size());
		assertEquals(token + "@gcm.googleapis.com", sent.get(0).getTo());
		assertEquals("42", sent.get(0).getData().get("channel"));
		assertEquals(0, sent.get(0).getTtl());
	}

	@Test
	public void topicCommandsSubscribeAndUnsubscribeSkippingEmptyTopics() {
		AppTestSupport.startApp();
		// topic_nb counts every slot, including the empty topic_2, which is skipped; only sport
		// and news are subscribed.
		Bundle subscribe = command("subscribe_topic", "topic_1", "sport", "topic_2", "", "topic_3", "news");
		subscribe.putInt("topic_nb", 3);
		IFSControllerManager.getInstance().runCommand(subscribe);
		assertEquals(Arrays.asList("sport", "news"), topics());

		// topic_nb 2 names a topic_2 that is absent; only sport is removed, leaving news.
		Bundle unsubscribe = command("unsubscribe_topic", "topic_1", "sport");
		unsubscribe.putInt("topic_nb", 2);
		IFSControllerManager.getInstance().runCommand(unsubscribe);
		assertEquals(Arrays.asList("news"), topics());
	}
}
