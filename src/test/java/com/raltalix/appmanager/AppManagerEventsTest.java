/*
 * Tests that the module turns package broadcasts and install-session progress into device events,
 * and that it keeps its cached listing in step. broadcast() idles the main looper, so each
 * receiver has run before the next assert. events() returns every event so far, one per line,
 * which is why later checks index into its split.
 */
package com.raltalix.appmanager;

import static com.raltalix.appmanager.AppManagerTestSupport.broadcast;
import static com.raltalix.appmanager.AppManagerTestSupport.call;
import static com.raltalix.appmanager.AppManagerTestSupport.device;
import static com.raltalix.appmanager.AppManagerTestSupport.events;
import static com.raltalix.appmanager.AppManagerTestSupport.install;
import static com.raltalix.appmanager.AppManagerTestSupport.map;
import static com.raltalix.appmanager.AppManagerTestSupport.module;
import static com.raltalix.appmanager.AppManagerTestSupport.names;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppManagerEventsTest {

	/**
	 * Lists up to nine apps from offset 0 as package names.
	 */
	private static Object listed(AppManagerModule module) throws Exception {
		return names(call(promise -> module.getApps(map("offset", 0, "count", 9), promise)));
	}

	@Test
	public void packageBroadcastsEmitInstalledUpdatedRemovedAndKeepTheCache() throws Exception {
		install("org.chess", "Chess");
		AppManagerModule module = module();

		install("org.radio", "Radio");
		// The added package is listed without building a new module, so the cached list is updated
		// from the broadcast itself.
		broadcast(Intent.ACTION_PACKAGE_ADDED, "org.radio", false);
		assertTrue(events().matches("packageInstalled \\{.*packageName=org.radio.*"));
		assertEquals(asList("org.chess", "org.radio"), listed(module));

		broadcast(Intent.ACTION_PACKAGE_CHANGED, "org.chess", false);
		// Index 1 is the second event, because the first is still the packageInstalled from above.
		assertTrue(events().split("\n")[1].matches("packageUpdated \\{.*packageName=org.chess.*"));

		// The package is deleted before the broadcast is sent. The removal event then carries only
		// the package name.
		device().deletePackage("org.radio");
		broadcast(Intent.ACTION_PACKAGE_REMOVED, "org.radio", false);
		assertEquals("packageRemoved {packageName=org.radio}", events().split("\n")[2]);
		assertEquals(asList("org.chess"), listed(module));
	}

	@Test
	public void replacingAddOrRemoveEmitsNothingAndChangeOfUnlistedPackageIsAnInstall() throws Exception {
		install("org.chess", "Chess");
		AppManagerModule module = module();

		// EXTRA_REPLACING marks both halves of an update. Neither emits an event, so the log stays
		// empty.
		broadcast(Intent.ACTION_PACKAGE_REMOVED, "org.chess", true);
		broadcast(Intent.ACTION_PACKAGE_ADDED, "org.chess", true);
		assertEquals("", events());

		install("org.radio", "Radio");
		// A CHANGED broadcast for a package that is not yet listed is reported as
		// packageInstalled.
		broadcast(Intent.ACTION_PACKAGE_CHANGED, "org.radio", false);
		assertTrue(events().matches("packageInstalled \\{.*packageName=org.radio.*"));
		// org.service has no launcher activity. Its CHANGED broadcast emits packageRemoved, and it
		// stays out of the listing.
		install("org.service", "Service", null);
		broadcast(Intent.ACTION_PACKAGE_CHANGED, "org.service", false);
		assertEquals("packageRemoved {packageName=org.service}", events().split("\n")[1]);
		assertEquals(asList("org.chess", "org.radio"), listed(module));
	}

	@Test
	public void installSessionProgressEmitsPackageUpdatedWithItsPercent() throws Exception {
		install("org.chess", "Chess");
		module();
		PackageInstaller installer = RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller();
		PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
		params.setAppPackageName("org.chess");
		// The session names org.chess. Once the looper has run, progress 0.42 is reported as
		// installPercent 42.
		int session = installer.createSession(params);

		shadowOf(installer).setSessionProgress(session, 0.42f);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(events().matches("packageUpdated \\{.*installPercent=42.*"));
	}
}
