/*
 * Drives GenericController commands through the controller manager under Robolectric and checks
 * each result against device state planted in shadows, window flags, system settings, started
 * intents and the native-core log. Each test begins from a fresh process and a started app through
 * AppTestSupport. Commands are Bundles built by ControllerCommands.command, and answers are read
 * from typed keys such as bResult, strResult, iResult or lUptime. Two nested classes support the
 * tests: a shadow that records injected key events, and a controller class that createController
 * instantiates by name.
 */
package com.raltario.common;

import static com.raltario.common.AppTestSupport.idle;
import static com.raltario.common.AppTestSupport.nativeCore;
import static com.raltario.common.ControllerCommands.command;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.ProxyInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowInputManager;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GenericControllerTest {

	private IFSNativeActivityImpl activity;

	@Before
	public void setUp() {
		// Gives every test a new process state, so controllers and activities from an earlier test
		// are not reused.
		AppTestSupport.newProcess();
		// The HEVC and Widevine L1 results are cached in static fields, so they are reset to -1
		// through reflection; otherwise a value left by another test would be returned instead of
		// a fresh check against the shadowed codec list.
		ReflectionHelpers.setStaticField(IFSGenericController.class, "miIsHEVCAvalable", -1);
		ReflectionHelpers.setStaticField(IFSGenericController.class, "miIsWidevineL1Available", -1);
	}

	/**
	 * Sends a GenericController command with no arguments through the manager singleton and
	 * returns the result Bundle.
	 */
	private static Bundle run(String name) {
		return IFSControllerManager.getInstance().runCommand(command("GenericController", name));
	}

	@Test
	public void deviceFactsComeFromTheDevice() {
		// Read before the app starts so getActivityBootUpTime can be compared with it later; the
		// clock is then moved on 3 seconds, so a time taken after startup would not match.
		long created = SystemClock.elapsedRealtime();
		activity = AppTestSupport.startApp();
		ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
		Context app = RuntimeEnvironment.getApplication();
		// Declaring this system feature is what getSTBKind is expected to report as true below.
		shadowOf(app.getPackageManager()).setSystemFeature("amazon.hardware.fire_tv", true);
		TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
		shadowOf(telephony).setSubscriberId("425010123456789");
		shadowOf(telephony).setDeviceId("356938035643809");
		shadowOf(telephony).setNetworkOperatorName("Partner Mobile");
		shadowOf(telephony).setIsNetworkRoaming(true);
		// Writes the GUID into the controller's own preference file and key; commit writes
		// synchronously, so the value is there before getPartnerGUID reads it.
		app.getSharedPreferences(IFSGenericController.PREFS_GUID_PREF, 0).edit().putString(IFSGenericController.PREFS_GUID, "guid-7").commit();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2c9e0d1a3b4c6d");
		BluetoothAdapter.getDefaultAdapter().setName("Living room");
		// With release-keys tags getIsDeviceRooted must answer false; the end of the test switches
		// to test-keys and expects true, so the tags are read again on each call.
		ShadowBuild.setTags("release-keys");
		ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
		shadowOf(connectivity).setProxyForNetwork(null, ProxyInfo.buildDirectProxy("proxy.local", 3128));
		// Two processes are listed: a cached one first and a foreground one last.
		// getTopPackageName is expected to return the foreground package even though it is not the
		// first entry.
		ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo("bg", 2, new String[] {"tv.example.bg"});
		background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		ActivityManager.RunningAppProcessInfo top = new ActivityManager.RunningAppProcessInfo("top", 3, new String[] {"tv.example.top"});
		top.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		// processState is set through reflection as a second foreground marker on the top process.
		ReflectionHelpers.setField(top, "processState", 2);
		shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Arrays.asList(background, top));
		// A non-interactive power manager is what makes isScreenOn answer false.
		shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
		// Registers a single HEVC decoder that supports Main profile at level 5.1 for a 3840 by
		// 2160 format; isHEVCAllowed is expected to accept this codec.
		MediaCodecInfo.CodecProfileLevel main51 = new MediaCodecInfo.CodecProfileLevel();
		main51.profile = MediaCodecInfo.CodecProfileLevel.HEVCProfileMain;
		main51.level = MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel51;
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.hevc.decoder")
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
						.setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 3840, 2160))
						.setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {main51})
						.setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build());
		// Turning A2DP on drives isA2DPAudioConnected to true.
		app.getSystemService(AudioManager.class).setBluetoothA2dpOn(true);
		// The screen-off timeout is in milliseconds; getScreenSaverTimeout must return exactly
		// 600000.
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 600000);

		assertTrue(run("getSTBKind").getBoolean("bResult"));
		assertEquals("425010123456789", run("getIMSI").getString("strResult"));
		assertEquals("356938035643809", run("getIMEI").getString("strResult"));
		assertEquals("guid-7", run("getPartnerGUID").getString("strResult"));
		assertEquals("Partner Mobile", run("getNetworkOperator").getString("strResult"));
		assertEquals("5f2c9e0d1a3b4c6d", run("getSecureDeviceId").getString("strResult"));
		assertEquals("Living room", run("getDeviceNickName").getString("strResult"));
		assertFalse(run("getIsDeviceRooted").getBoolean("bResult"));
		assertTrue(run("getIsDeviceInRoaming").getBoolean("bResult"));
		// Roaming must still be reported after the Wi-Fi entry is removed, so the answer comes
		// from the telephony shadow and does not need a Wi-Fi network.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null); // a device without Wi-Fi
		assertTrue(run("getIsDeviceInRoaming").getBoolean("bResult"));
		Bundle proxy = run("getProxyConfiguration");
		assertEquals("proxy.local", proxy.getString("strHost"));
		assertEquals(3128, proxy.getInt("iPort"));
		assertEquals("tv.example.top", run("getTopPackageName").getString("strResult"));
		assertFalse(run("isScreenOn").getBoolean("bResult"));
		assertFalse(run("isWidevineL1Available").getBoolean("bResult")); // this host's DRM reports no level
		assertTrue(run("isHEVCAllowed").getBoolean("bResult"));
		assertTrue(run("isA2DPAudioConnected").getBoolean("bResult"));
		assertTrue(run("hasNavigationBar").getBoolean("bResult")); // no hidden window manager call here: assumed
		// The boot-up time equals the clock reading taken before startApp, not the reading 3
		// seconds later.
		assertEquals(created, run("getActivityBootUpTime").getLong("lUptime"));
		assertEquals(600000, run("getScreenSaverTimeout").getInt("iResult"));
		// Hiding the splash and draining the main looper must leave the reported boot-up time
		// unchanged.
		IFSNativeActivity.hideSplashScreen(true);
		idle();
		assertEquals(created, run("getActivityBootUpTime").getLong("lUptime"));

		ShadowBuild.setTags("test-keys");
		assertTrue(run("getIsDeviceRooted").getBoolean("bResult"));
	}

	/**
	 * The qualifiers fix a 640 by 360 dp landscape screen, which getScreenConfig is expected to
	 * report unchanged as iScreenWidth and iScreenHeight.
	 */
	@Test
	@Config(qualifiers = "w640dp-h360dp-land")
	public void screenCommandsChangeTheWindowAndSettings() {
		activity = AppTestSupport.startApp();
		Bundle config = run("getScreenConfig");
		assertEquals(640, config.getInt("iScreenWidth"));
		assertEquals(360, config.getInt("iScreenHeight"));
		assertTrue(config.getBoolean("bIsLandscape"));
		// Only the presence of the window offset keys is checked, not their values.
		assertTrue(config.containsKey("iWindowLeft") && config.containsKey("iWindowTop"));

		View decor = activity.getWindow().getDecorView();
		// Each window command is followed by idle() so any work it posts to the main looper is
		// done before the flags are read.
		run("FullScreen");
		idle();
		int fullScreen = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		// Masked to the three immersive flags, since other visibility bits may also be set.
		assertEquals(fullScreen, decor.getSystemUiVisibility() & fullScreen);
		run("NormalScreen");
		idle();
		// NormalScreen is expected to clear every system UI flag, not only the three set by
		// FullScreen.
		assertEquals(0, decor.getSystemUiVisibility());

		run("setKeepScreenOn");
		idle();
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		run("unsetKeepScreenOn");
		idle();
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// removeSurface and addSurface are checked without idle(), so they are expected to change
		// the container before the command returns.
		FrameLayout container = activity.findViewById(R.id.surface_container);
		run("removeSurface");
		assertEquals(0, container.getChildCount());
		run("addSurface");
		assertTrue(container.getChildAt(0) instanceof IFSSurfaceView);

		// setScreenSaverTimeout takes the new value in milliseconds under iValue and is expected
		// to write it to SCREEN_OFF_TIMEOUT.
		Bundle timeout = command("GenericController", "setScreenSaverTimeout");
		timeout.putInt("iValue", 300000);
		IFSControllerManager.getInstance().runCommand(timeout);
		assertEquals(300000, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0));
	}

	@Test
	public void appCommandsActOnTheActivitiesAndReachTheNativeCore() {
		activity = AppTestSupport.startApp();
		Context app = RuntimeEnvironment.getApplication();

		// The splash path is expected in the SmartUiPrefName preferences under
		// SplashScreenPrefName, where the splash activity reads it on a later launch.
		Bundle splash = command("GenericController", "setSplashScreenUrl");
		splash.putString("url", "/data/splash/partner.png");
		IFSControllerManager.getInstance().runCommand(splash);
		assertEquals("/data/splash/partner.png", app.getSharedPreferences("SmartUiPrefName", 0).getString("SplashScreenPrefName", null));

		// moveTaskToBack is expected to start the home screen, an ACTION_MAIN intent with
		// CATEGORY_HOME.
		run("moveTaskToBack");
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertTrue(Intent.ACTION_MAIN.equals(home.getAction()) && home.hasCategory(Intent.CATEGORY_HOME));

		// With the plain launch intent nothing goes to the native core; after a VIEW intent with a
		// URI is set, the URI is passed in JNIOnNewIntent.
		run("checkLaunchedIntent");
		assertFalse(nativeCore().contains("JNIOnNewIntent"));
		activity.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("smartui://live/7")));
		run("checkLaunchedIntent");
		assertTrue(nativeCore().contains("JNIOnNewIntent smartui://live/7"));

		// After registerHDMIEvent, the HDMI audio broadcast reaches the native core as the
		// intent's URI string; idle() delivers the broadcast.
		run("registerHDMIEvent");
		app.sendBroadcast(new Intent("android.media.action.HDMI_AUDIO_PLUG"));
		idle();
		assertTrue(nativeCore().contains("JNIOnBroadcastReceived #Intent;action=android.media.action.HDMI_AUDIO_PLUG;end"));

		// terminateActivity is expected to leave a background package recorded in the
		// ActivityManager shadow, and clearApplicationData to mark the user data as cleared.
		run("terminateActivity");
		assertNotNull(shadowOf(app.getSystemService(ActivityManager.class)).getBackgroundPackage());
		run("clearApplicationData");
		assertTrue(shadowOf(app.getSystemService(ActivityManager.class)).isApplicationUserDataCleared());

		// The splash activity is fetched before finish so the test still holds it to check
		// afterward; finish must finish it together with the main activity.
		IFSNativeActivity splashActivity = IFSNativeActivity.getInstance();
		run("finish");
		assertTrue(activity.isFinishing() && splashActivity.isFinishing());
	}

	/** The hidden InputManager of the platform, keeping the key events the app injects. */
	@Implements(InputManager.class)
	public static class RecordingInputManager extends ShadowInputManager {
		/**
		 * Static and shared by every shadow instance, so a test clears it before injecting keys.
		 */
		static final List<String> injected = new ArrayList<>();

		@Implementation
		protected boolean injectInputEvent(InputEvent event, int mode) {
			// Each event is recorded as its key code followed by down or up, so the test can
			// compare press order as strings.
			KeyEvent key = (KeyEvent) event;
			injected.add(key.getKeyCode() + (key.getAction() == KeyEvent.ACTION_DOWN ? " down" : " up"));
			// Reports the injection as accepted.
			return true;
		}
	}

	/**
	 * closeDream is expected to inject an F11 press and release, then goToSleep a power press and
	 * release, in that exact order.
	 */
	@Test
	@Config(shadows = RecordingInputManager.class)
	public void closeDreamAndGoToSleepInjectKeyPresses() {
		activity = AppTestSupport.startApp();
		RecordingInputManager.injected.clear();
		run("closeDream");
		run("goToSleep");

		int f11 = KeyEvent.KEYCODE_F11, power = KeyEvent.KEYCODE_POWER;
		assertEquals(Arrays.asList(f11 + " down", f11 + " up", power + " down", power + " up"),
				RecordingInputManager.injected);
	}

	/** A controller the native core creates by class name (public constructor taking the object name). */
	public static class CreatedController extends IFSMediaPipe {
		/**
		 * Counts constructions across all instances; the test resets it to 0 before creating.
		 */
		static int created;
		/**
		 * The activity passed to init, kept so the test can check which activity the manager used.
		 */
		IFSNativeActivityImpl initedWith;

		public CreatedController(String name) {
			super(name);
			created++;
		}

		@Override
		public void init(IFSNativeActivityImpl activityImpl) {
			initedWith = activityImpl;
		}
	}

	/**
	 * Running the same createController Bundle twice must construct the class only once for one
	 * objectName. An unknown class name must leave no controller under its name, and runCommand
	 * must not throw.
	 */
	@Test
	public void createControllerAddsAndInitsOneControllerPerName() {
		activity = AppTestSupport.startApp();
		Bundle create = command("GenericController", "createController");
		create.putString("className", CreatedController.class.getName());
		create.putString("objectName", "MediaPipe7");
		CreatedController.created = 0;
		IFSControllerManager.getInstance().runCommand(create);
		IFSControllerManager.getInstance().runCommand(create);

		CreatedController controller = (CreatedController) IFSControllerManager.getInstance().findController("MediaPipe7");
		assertEquals(1, CreatedController.created);
		assertSame(activity, controller.initedWith);

		create.putString("className", "com.raltario.common.NoSuchController");
		create.putString("objectName", "Missing");
		IFSControllerManager.getInstance().runCommand(create);
		assertNull(IFSControllerManager.getInstance().findController("Missing"));
	}
}
