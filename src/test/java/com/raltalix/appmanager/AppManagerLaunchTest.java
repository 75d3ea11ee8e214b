/*
 * Tests the module's launch calls: checking installs, opening apps by launch intent, and
 * startActivity. startActivity builds an intent from a JavaScript map, starts it for a result
 * through the host activity and resolves with that result. Plain launches are read from the
 * application's started activities, and result-bearing ones from the host activity. Rejections
 * come back from call() as "rejected" plus the code, so they are compared as strings.
 */
package com.raltalix.appmanager;

import static com.raltalix.appmanager.AppManagerTestSupport.apps;
import static com.raltalix.appmanager.AppManagerTestSupport.call;
import static com.raltalix.appmanager.AppManagerTestSupport.context;
import static com.raltalix.appmanager.AppManagerTestSupport.device;
import static com.raltalix.appmanager.AppManagerTestSupport.host;
import static com.raltalix.appmanager.AppManagerTestSupport.install;
import static com.raltalix.appmanager.AppManagerTestSupport.map;
import static com.raltalix.appmanager.AppManagerTestSupport.module;
import static com.raltalix.appmanager.AppManagerTestSupport.promise;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AppManagerLaunchTest {

	/**
	 * Returns the next intent started on the application context, where launches without a result
	 * go, or null when none is left.
	 */
	private static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * Returns the next intent the host activity started for a result, or null when there is none.
	 */
	private static Intent startedForResult() {
		ShadowActivity.IntentForResult next = shadowOf(host).getNextStartedActivityForResult();
		return next == null ? null : next.intent;
	}

	@Test
	public void isAppInstalledRejectsAndIsPackageInstalledAnswersFalseForWhatCannotLaunch() throws Exception {
		install("org.chess", "Chess");
		install("org.service", "Service", null);
		AppManagerModule module = module();

		// isAppInstalled answers true even for a package with no launcher activity and rejects
		// only an absent one. isPackageInstalled answers false for that same package.
		assertEquals(true, call(promise -> module.isAppInstalled("org.service", promise)));
		assertEquals("rejected error: app not found", call(promise -> module.isAppInstalled("org.none", promise)));
		assertEquals(true, call(promise -> module.isPackageInstalled("org.chess", promise)));
		assertEquals(false, call(promise -> module.isPackageInstalled("org.service", promise)));
	}

	@Test
	public void openAppAndStartByPackageNameStartTheLaunchIntentOrReject() throws Exception {
		install("org.chess", "Chess");
		install("org.tv", "TV app", Intent.CATEGORY_LEANBACK_LAUNCHER);
		AppManagerModule module = module();

		// openApp resolves true and starts the launcher activity with the map's entries as extras.
		// An unknown package resolves false instead of rejecting.
		assertEquals(true, call(promise -> module.openApp("org.chess", map("from", "home"), promise)));
		Intent opened = started();
		assertEquals("org.chess.Main", opened.getComponent().getClassName());
		assertEquals("home", opened.getStringExtra("from"));
		assertTrue(opened.hasCategory(Intent.CATEGORY_LAUNCHER));
		assertEquals(false, call(promise -> module.openApp("org.none", map(), promise)));

		assertEquals(true, call(promise -> module.startAppByPackageName("org.chess", promise)));
		assertEquals("org.chess.Main", started().getComponent().getClassName());
		// A missing package rejects with AppNotFound, and a null name with InvalidParam.
		assertEquals("rejected AppNotFound", call(promise -> module.startAppByPackageName("org.none", promise)));
		assertEquals("rejected InvalidParam", call(promise -> module.startAppByPackageName(null, promise)));

		assertEquals(true, call(promise -> module.startLeanbackAppByPackageName("org.tv", promise)));
		assertEquals("org.tv.Main", started().getComponent().getClassName());
		// The leanback variant only finds leanback launcher activities, so org.chess, which has
		// only the plain launcher, is AppNotFound.
		assertEquals("rejected AppNotFound", call(promise -> module.startLeanbackAppByPackageName("org.chess", promise)));
		assertEquals("rejected InvalidParam", call(promise -> module.startLeanbackAppByPackageName(null, promise)));
	}

	@Test
	public void startActivityStartsTheIntentItDescribesAndResolvesWithItsResult() throws Exception {
		install("org.chess", "Chess");
		AppManagerModule module = module();
		CompletableFuture<Object> result = new CompletableFuture<>();

		// Each map key sets one part of the intent. activityName gives the component class, data
		// and type the URI and MIME type, and extra the extras, while flags and category are added
		// as given.
		module.startActivity(map("packageName", "org.chess", "activityName", "org.chess.Main",
				"action", Intent.ACTION_VIEW, "data", "chess://game/1", "type", "application/x-chess",
				"extra", map("level", 3), "flags", Intent.FLAG_ACTIVITY_CLEAR_TOP,
				"category", Intent.CATEGORY_BROWSABLE), promise(result));

		ShadowActivity.IntentForResult next = shadowOf(host).getNextStartedActivityForResult();
		Intent intent = next.intent;
		assertEquals("org.chess.Main", intent.getComponent().getClassName());
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("chess://game/1"), intent.getData());
		assertEquals("application/x-chess", intent.getType());
		assertEquals(3, intent.getIntExtra("level", 0));
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
		// The promise stays open until the activity result arrives.
		assertFalse(result.isDone());

		// Delivering a result with the module's own request code resolves the promise. It resolves
		// with resultCode, the data as a string and the extras as a map.
		context.onActivityResult(host, next.requestCode, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("chess://game/1/won")).putExtra("moves", 12));
		Map<?, ?> answer = (Map<?, ?>) result.get();
		assertEquals(Activity.RESULT_OK, answer.get("resultCode"));
		assertEquals("chess://game/1/won", answer.get("data"));
		assertEquals(12, ((Map<?, ?>) answer.get("extra")).get("moves"));
		Object page = call(promise -> module.getApps(map("offset", 0, "count", 1), promise));
		// The launch also records a launch time, which is now positive in the listing.
		assertTrue((Double) apps(page).get(0).get("lastLaunchTimeMsec") > 0);
	}

	@Test
	public void startActivityFromUriOrFallingBackToLaunchIntentThenMarketElseRejects() throws Exception {
		install("org.chess", "Chess");
		AppManagerModule module = module();

		// A uri value is parsed as an intent URI, which here names the component and a string
		// extra.
		module.startActivity(map("uri", "intent:#Intent;component=org.chess/.Main;S.level=hard;end"), promise(new CompletableFuture<>()));
		Intent fromUri = startedForResult();
		assertEquals("org.chess.Main", fromUri.getComponent().getClassName());
		assertEquals("hard", fromUri.getStringExtra("level"));

		// An action that nothing answers falls back to the package's launcher intent.
		module.startActivity(map("packageName", "org.chess", "action", "org.chess.NO_SUCH_ACTION"), promise(new CompletableFuture<>()));
		assertTrue(startedForResult().hasCategory(Intent.CATEGORY_LAUNCHER));

		// With fallbackOnMarket, an unknown package opens its store details page instead.
		module.startActivity(map("packageName", "org.none", "fallbackOnMarket", true), promise(new CompletableFuture<>()));
		assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=org.none"), startedForResult().getData());

		// Without the fallback, the call rejects and nothing is started.
		assertEquals("rejected error: app not found", call(promise -> module.startActivity(map("packageName", "org.none"), promise)));
		assertNull(startedForResult());
	}

	@Test
	public void launchMarketOpensAmazonStoreOnFireTvAndRejectsWithoutPackageName() throws Exception {
		// With this device feature set, launchMarket uses the store URI scheme checked below
		// instead of the web link. A map without packageName rejects.
		device().setSystemFeature("amazon.hardware.fire_tv", true);
		AppManagerModule module = module();

		module.launchMarket(map("packageName", "org.chess"), promise(new CompletableFuture<>()));
		Intent market = startedForResult();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(Uri.parse("amzn://apps/android?p=org.chess"), market.getData());
		assertEquals("rejected error: app not found", call(promise -> module.launchMarket(map(), promise)));
	}
}
