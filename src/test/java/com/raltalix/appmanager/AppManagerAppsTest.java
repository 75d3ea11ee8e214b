/*
 * Tests the module's app listing. getApps filters the installed launcher apps, pages the matches
 * by offset and count, and can order them by launch, install or update time, and getAppsCategories
 * lists the category titles the filter accepts. Each test installs packages through
 * AppManagerTestSupport before calling module(). It then reads two things from the returned page
 * map: its apps list and its availableResultCount, which counts every match and not just the page.
 */
package com.raltalix.appmanager;

import static com.raltalix.appmanager.AppManagerTestSupport.apps;
import static com.raltalix.appmanager.AppManagerTestSupport.call;
import static com.raltalix.appmanager.AppManagerTestSupport.device;
import static com.raltalix.appmanager.AppManagerTestSupport.install;
import static com.raltalix.appmanager.AppManagerTestSupport.map;
import static com.raltalix.appmanager.AppManagerTestSupport.module;
import static com.raltalix.appmanager.AppManagerTestSupport.names;
import static com.raltalix.appmanager.AppManagerTestSupport.promise;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppManagerAppsTest {

	@Test
	public void getAppsPagesFilteredMatchesLeavingOutOwnAndDisabledPackages() throws Exception {
		install("org.a", "Alpha");
		install("org.b", "Bravo");
		install("org.c", "Charlie");
		// Both disabled packages are left out of the matches. One is off through its
		// ApplicationInfo flag, the other through the package manager's enabled setting.
		install("org.off", "Off").applicationInfo.enabled = false;
		install("org.gone", "Gone");
		RuntimeEnvironment.getApplication().getPackageManager().setApplicationEnabledSetting("org.gone",
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
		// Built after the installs, so its listing starts from them.
		AppManagerModule module = module();

		// The three enabled matches are org.a, org.b and org.c. Offset 1 and count 2 skip org.a
		// and take the next two, while availableResultCount still counts all three.
		Object page = call(promise -> module.getApps(map("offset", 1, "count", 2), promise));

		assertEquals(asList("org.b", "org.c"), names(page));
		Map<String, Object> bravo = apps(page).get(0);
		assertEquals("Bravo", bravo.get("appName"));
		// A plain launcher app is reported with kind 1, while the TV test below expects 2 for a
		// leanback app.
		assertEquals(1, bravo.get("kind"));
		assertEquals(3, ((Map<?, ?>) page).get("availableResultCount"));
	}

	@Test
	public void getAppsFiltersGamesAndCategoriesThatGetAppsCategoriesLists() throws Exception {
		// One game is marked only by FLAG_IS_GAME and the other only by CATEGORY_GAME, and both
		// count as games under onlyGames.
		install("org.chess", "Chess").applicationInfo.flags |= ApplicationInfo.FLAG_IS_GAME;
		install("org.puzzle", "Puzzle").applicationInfo.category = ApplicationInfo.CATEGORY_GAME;
		install("org.radio", "Radio").applicationInfo.category = ApplicationInfo.CATEGORY_AUDIO;
		install("org.notes", "Notes");
		AppManagerModule module = module();
		// The category filter is given the display title, not the category constant, so the test
		// builds the titles the same way.
		String audio = String.valueOf(ApplicationInfo.getCategoryTitle(RuntimeEnvironment.getApplication(), ApplicationInfo.CATEGORY_AUDIO));
		String games = String.valueOf(ApplicationInfo.getCategoryTitle(RuntimeEnvironment.getApplication(), ApplicationInfo.CATEGORY_GAME));

		// Compared as sets: only the audio and game titles are expected. org.notes and org.chess
		// have no category and add none.
		assertEquals(new HashSet<>(asList(audio, games)), new HashSet<>((List<?>) call(module::getAppsCategories)));
		// Two games match, and a page of one holds org.chess.
		Object gamesOnly = call(promise -> module.getApps(map("offset", 0, "count", 1, "filter", map("showGamesOption", "onlyGames")), promise));
		assertEquals(asList("org.chess"), names(gamesOnly));
		assertEquals(2, ((Map<?, ?>) gamesOnly).get("availableResultCount"));
		// onlyApps keeps the two non-games. filteringOptionCategory takes a category title and
		// keeps only apps in that category.
		assertEquals(asList("org.notes", "org.radio"), names(call(promise -> module.getApps(
				map("offset", 0, "count", 9, "filter", map("showGamesOption", "onlyApps")), promise))));
		assertEquals(asList("org.radio"), names(call(promise -> module.getApps(
				map("offset", 0, "count", 9, "filter", map("filteringOptionCategory", audio)), promise))));
	}

	@Test
	public void isActivityValidKeepsOnlyTheFilteredCategory() {
		// isActivityValid is called directly on bare ActivityInfo objects, with no launcher
		// resolution. Only applicationInfo is filled in.
		ActivityInfo radio = new ActivityInfo();
		radio.applicationInfo = install("org.radio", "Radio").applicationInfo;
		radio.applicationInfo.category = ApplicationInfo.CATEGORY_AUDIO;
		ActivityInfo notes = new ActivityInfo();
		notes.applicationInfo = install("org.notes", "Notes").applicationInfo;
		AppManagerPackageInfo packageInfo = new AppManagerPackageInfo(module(), AppManagerTestSupport.context);
		String audio = String.valueOf(ApplicationInfo.getCategoryTitle(RuntimeEnvironment.getApplication(), ApplicationInfo.CATEGORY_AUDIO));
		// The second argument is the games option. noFilter leaves games alone, so only the
		// category decides.
		AppManagerFilters audioOnly = new AppManagerFilters(audio, "noFilter");

		assertTrue(packageInfo.isActivityValid(AppManagerTestSupport.context, radio, audioOnly));
		assertFalse(packageInfo.isActivityValid(AppManagerTestSupport.context, notes, audioOnly));
	}

	@Test
	public void getAppsOrdersByLastLaunchSeededThenSavedAndByInstallAndUpdate() throws Exception {
		// Under byLastLaunch these two settings packages lead before any launch is saved, TV
		// settings first, which shows they get seeded launch times.
		install("com.android.settings", "Settings");
		install("com.android.tv.settings", "TV settings");
		// Install times are org.old 100 and org.new 200, and update times are org.old 900 and
		// org.new 300.
		install("org.old", "Old").firstInstallTime = 100;
		device().getInternalMutablePackageInfo("org.old").lastUpdateTime = 900;
		install("org.new", "New").firstInstallTime = 200;
		device().getInternalMutablePackageInfo("org.new").lastUpdateTime = 300;
		AppManagerModule module = module();

		List<Object> seeded = names(call(promise -> module.getApps(map("offset", 0, "count", 3, "orderingOption", "byLastLaunch"), promise)));
		assertEquals(asList("com.android.tv.settings", "com.android.settings"), seeded.subList(0, 2));
		// The sleep makes the launch time saved by startActivity later than the seeded ones, so
		// org.old moves to the front.
		Thread.sleep(5);
		module.startActivity(map("packageName", "org.old", "activityName", "org.old.Main"), promise(new CompletableFuture<>()));
		assertEquals("org.old", names(call(promise -> module.getApps(map("offset", 0, "count", 1, "orderingOption", "byLastLaunch"), promise))).get(0));

		// byInstall puts org.old (100) before org.new (200). byUpdate puts org.new (300) before
		// org.old (900), so in both orders the smaller time comes first.
		List<Object> byInstall = names(call(promise -> module.getApps(map("offset", 0, "count", 9, "orderingOption", "byInstall"), promise)));
		assertTrue(byInstall.indexOf("org.old") < byInstall.indexOf("org.new"));
		List<Object> byUpdate = names(call(promise -> module.getApps(map("offset", 0, "count", 9, "orderingOption", "byUpdate"), promise)));
		assertTrue(byUpdate.indexOf("org.new") < byUpdate.indexOf("org.old"));
	}

	@Test
	public void onTvGetAppsListsLeanbackAppsAsLeanbackKind() throws Exception {
		// In television mode, only leanback launcher apps are listed. org.phone, which has only
		// the plain launcher activity, is left out, and org.tv is reported with kind 2.
		UiModeManager uiMode = (UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE);
		shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
		install("org.tv", "TV app", Intent.CATEGORY_LEANBACK_LAUNCHER);
		install("org.phone", "Phone app");
		AppManagerModule module = module();

		Object page = call(promise -> module.getApps(map("offset", 0, "count", 9), promise));

		assertEquals(asList("org.tv"), names(page));
		assertEquals(2, apps(page).get(0).get("kind"));
	}
}
