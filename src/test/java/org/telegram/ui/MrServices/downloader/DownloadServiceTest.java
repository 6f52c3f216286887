/*
 * Runs DownloadService against a local UpdateServer offering a newer release. It checks that the
 * APK arrives in DIR_APP byte for byte, that its title is stored and that the install notification
 * opens the file, starting either from nothing or from a half-written temporary file.
 */
package org.telegram.ui.MrServices.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.ui.MrServices.MrUtils;
import org.telegram.ui.MrServices.TestSupport;

import server.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private UpdateServer server;

	/**
	 * Each test gets its own server on the base address's port, and the After method stops it
	 * again.
	 */
	@Before
	public void startServer() throws Exception {
		server = TestSupport.startServer(3, "direct");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** downloads the update as the update check asks for it, and returns the file it arrives as */
	private File download() throws Exception {
		// The extras match those the update check passes to DownloadService for version 3 with
		// target "direct".
		Intent intent = new Intent(app, DownloadService.class).putExtra("newVerCode", "3").putExtra("newVerTitle", "Version 3")
				.putExtra("newVerComment", "Tap to install").putExtra("downloadPath", TestSupport.baseUrl() + "files/release-v30.apk")
				.putExtra("typeOfPreview", "1").putExtra("targetPkgName", "direct");
		Robolectric.buildService(DownloadService.class, intent).create().get().onHandleIntent(intent);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The download finishes on another thread; the install notification with id -1 is the sign
		// that it is done.
		TestSupport.await(() -> shadowOf(notifications).getNotification(-1) != null);

		// The file name comes from the version code "3", the same name the app's start looks for.
		File apk = new File(ApplicationLoader.DIR_APP, "fileV3.apk");
		Notification install = shadowOf(notifications).getNotification(-1);
		assertEquals(Uri.fromFile(apk), shadowOf(install.contentIntent).getSavedIntent().getData());
		// The title is kept in settings so the app's next start can re-post the install
		// notification.
		assertEquals("Version 3", MrUtils.getAppSettings(app, "updateNotiTitle", ""));
		assertArrayEquals(Files.readAllBytes(TestSupport.RELEASE.toPath()), Files.readAllBytes(apk.toPath()));
		return apk;
	}

	@Test
	public void theUpdateArrivesAndItsInstallIsNotified() throws Exception {
		download();
	}

	@Test
	public void aPartialDownloadIsResumed() throws Exception {
		byte[] release = Files.readAllBytes(TestSupport.RELEASE.toPath());
		// Half of the release is left as .fileV3.tmp, and the finished APK must still equal the
		// release byte for byte.
		Files.write(new File(ApplicationLoader.DIR_APP, ".fileV3.tmp").toPath(), Arrays.copyOf(release, release.length / 2));
		download();
	}
}
