/*
 * Runs the update check that the app's start queued against a local UpdateServer offering a chosen
 * version and target. It expects a download for a newer direct release, a link notification for a
 * newer release elsewhere and nothing when the app is up to date.
 */
package org.telegram.ui.MrServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telegram.ui.MrServices.downloader.DownloadService;

import server.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class MrUpdateServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	private UpdateServer server;

	/**
	 * Every test must start a server through check, or this stop throws on a null field.
	 */
	@After
	public void stopServer() {
		server.stop();
	}

	/** the update check that the app's start asked for, against a server that has this release */
	private void check(int serverVersion, String targetPkgName) throws Exception {
		server = TestSupport.startServer(serverVersion, targetPkgName);
		Intent intent = TestSupport.started(MrUpdateService.class);
		// onHandleIntent is called directly because Robolectric does not run the IntentService
		// worker.
		Robolectric.buildService(MrUpdateService.class, intent).create().get().onHandleIntent(intent);
		assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), MrUtils.getAppSettings(app, "last_update_ckeck", 0));
	}

	@Test
	public void newerDirectReleaseStartsTheDownload() throws Exception {
		// Version 3 against the installed version 2 with target "direct" starts DownloadService
		// and passes along the server's version, title, file address and preview type 1 as string
		// extras.
		check(3, "direct");
		Intent download = TestSupport.started(DownloadService.class);
		assertEquals("3", download.getStringExtra("newVerCode"));
		assertEquals("Version 3", download.getStringExtra("newVerTitle"));
		assertEquals(TestSupport.baseUrl() + "files/release-v30.apk", download.getStringExtra("downloadPath"));
		assertEquals("1", download.getStringExtra("typeOfPreview"));
	}

	@Test
	public void newerReleaseElsewherePostsANotificationViewingTheLinkInTheTarget() throws Exception {
		TestSupport.installApp("com.android.vending", false);
		check(3, "com.android.vending");
		// The notification is posted from another thread, so the test polls while idling the main
		// looper.
		TestSupport.await(() -> shadowOf(notifications).getNotification(-1) != null);
		Intent view = shadowOf(shadowOf(notifications).getNotification(-1).contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(TestSupport.baseUrl() + "files/release-v30.apk", view.getDataString());
		assertEquals("com.android.vending", view.getPackage());
		// A release offered through another package never starts a download.
		assertNull(TestSupport.started(DownloadService.class));
	}

	@Test
	public void upToDateDoesNothing() throws Exception {
		// A server version equal to the installed version 2 leads to no download and no
		// notification, even after pending main-thread work has run.
		check(2, "com.android.vending");
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(TestSupport.started(DownloadService.class));
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
	}
}
