/*
 * Runs FileDlService for an advertised app. It checks where the APK is saved in the public
 * Downloads folder, the record it leaves in the dlAppInfo setting, and that a failed download
 * removes its partial file and records nothing.
 */
package org.telegram.ui.MrServices.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telegram.ui.MrServices.MrUtils;
import org.telegram.ui.MrServices.TestSupport;

import server.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class FileDlServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Advertised apps are saved to the public Downloads folder rather than DIR_APP.
	 */
	private final File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

	private void download(String path) {
		// With id "12" and title "Game" the target file becomes game-12.apk and the partial file
		// .game-12.tmp.
		Intent intent = new Intent(app, FileDlService.class).putExtra("id", "12").putExtra("title", "Game")
				.putExtra("downloadPath", path).putExtra("adsPackage", "com.example.game");
		Robolectric.buildService(FileDlService.class, intent).create().get().onHandleIntent(intent);
	}

	@Test
	public void theAppArrivesInDownloadsAndIsRecorded() throws Exception {
		UpdateServer server = TestSupport.startServer(3, "direct");
		try {
			download(TestSupport.baseUrl() + "files/release-v30.apk");
			// dlAppInfo is written only after the download completes on another thread, so a
			// non-empty value marks the end.
			TestSupport.await(() -> !MrUtils.getAppSettings(app, "dlAppInfo", "").isEmpty());
		} finally {
			server.stop();
		}
		File apk = new File(downloads, "game-12.apk");
		// The record joins title, package, saved path and a trailing 0 with "##".
		assertEquals("Game##com.example.game##" + apk.getPath() + "##0", MrUtils.getAppSettings(app, "dlAppInfo", ""));
		assertArrayEquals(Files.readAllBytes(TestSupport.RELEASE.toPath()), Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void aFailedDownloadDeletesThePartialFile() throws Exception {
		// No server is started here, so the download fails on connection.
		downloads.mkdirs();
		File partial = new File(downloads, ".game-12.tmp");
		Files.write(partial.toPath(), new byte[]{1, 2, 3});
		download(TestSupport.baseUrl() + "files/release-v30.apk");
		// The leftover partial file must be deleted, and dlAppInfo must stay empty.
		TestSupport.await(() -> !partial.exists());
		assertEquals("", MrUtils.getAppSettings(app, "dlAppInfo", ""));
	}
}
