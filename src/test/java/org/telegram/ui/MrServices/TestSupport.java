/*
 * Holds static helpers that act on the Robolectric application's shadows. started consumes the
 * shared started-service queue, so each call sees only intents queued since the previous call.
 * installApp adds packages to the shadow package manager for the rest of the test. await lets work
 * done on other threads deliver its main-thread posts.
 */
package org.telegram.ui.MrServices;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.telegram.messenger.R;

import server.UpdateServer;

/** What the tests share: the stand-in server, installed apps, started services and waiting. */
public final class TestSupport {

	/** the app at versionCode 30, and the app itself at versionCode 20, both built by aapt */
	public static final File RELEASE = new File(System.getProperty("release.apk"));
	/**
	 * The APK paths come from the release.apk and resources.apk system properties; if either is
	 * missing, new File(null) throws and the class fails to load.
	 */
	public static final File APP = new File(System.getProperty("resources.apk"));

	public static String baseUrl() {
		return RuntimeEnvironment.getApplication().getString(R.string.webservice_base_url);
	}

	/**
	 * The server binds to the port of the app's own base address, so app code reaches it
	 * unchanged. It offers RELEASE with the given version, the title "Version 3", the comment "Tap
	 * to install", preview type 1 and the given target.
	 */
	public static UpdateServer startServer(int versionCode, String targetPkgName) throws IOException {
		return new UpdateServer(new URL(baseUrl()).getPort(), RELEASE, versionCode, "Version 3", "Tap to install", 1, targetPkgName);
	}

	public static void installApp(String packageName, boolean launchable) {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackage(packageName);
		// Only a launchable package gets a MAIN/LAUNCHER activity, so only it yields a launch
		// intent; otherwise the package exists without one.
		if (launchable) {
			ComponentName main = new ComponentName(packageName, packageName + ".Main");
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_LAUNCHER);
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, filter);
		}
	}

	/** the last started intent of that service since the previous call, or null */
	public static Intent started(Class<?> service) {
		Application app = RuntimeEnvironment.getApplication();
		Intent found = null;
		// The loop drains the queue completely, so intents for other services are dropped too, and
		// a later call cannot see them.
		for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; )
			if (next.getComponent().getClassName().equals(service.getName()))
				found = next;
		return found;
	}

	/** runs the main looper until the condition holds, for work on other threads */
	public static void await(Callable<Boolean> condition) throws Exception {
		// Polls every 20 ms for up to 10 seconds, idling the main looper before each check so
		// posted callbacks run, then fails with "timed out".
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
		}
		fail("timed out");
	}
}
