/*
 * Checks with Robolectric what the app's start leaves behind. It looks at the table, the folder
 * and the order of the two started services, and at the install notification for an APK found
 * already downloaded.
 */
package org.telegram.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telegram.ui.MrServices.MrFloatingService;
import org.telegram.ui.MrServices.MrUpdateService;
import org.telegram.ui.MrServices.MrUtils;
import org.telegram.ui.MrServices.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class ApplicationLoaderTest {

	@Test
	public void startMakesTheTableAndStartsBothServices() {
		// Robolectric has already run ApplicationLoader.onCreate for this application before the
		// test body starts.
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof ApplicationLoader);
		// rawQuery throws if DialogMsg or its countOfPrev column is missing, so completing the
		// query proves the table was made.
		app.openOrCreateDatabase("AppData", Context.MODE_PRIVATE, null).rawQuery("SELECT countOfPrev FROM DialogMsg", null).close();
		assertTrue(ApplicationLoader.DIR_APP.isDirectory());
		// Each getNextStartedService call takes the next intent from the shadow's queue, so these
		// two lines also check that the update service starts before the floating one.
		assertEquals(MrUpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(MrFloatingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void startNotifiesAnUpdateAlreadyDownloaded() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The APK is put in DIR_APP under the name checkDownlodedFile looks for, before onCreate
		// runs again.
		File apk = new File(ApplicationLoader.DIR_APP, "fileV3.apk");
		Files.copy(TestSupport.RELEASE.toPath(), apk.toPath());
		MrUtils.setAppSettings(app, "updateNotiTitle", "Version 3");
		// This is a second onCreate on the same application, so the statics are reset and the
		// started-service queue grows.
		app.onCreate();
		// Idling runs the Runnable that onCreate posted, which is what posts the notification.
		shadowOf(Looper.getMainLooper()).idle();

		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(-1);
		assertEquals(Uri.fromFile(apk), shadowOf(notification.contentIntent).getSavedIntent().getData());
		TextView title = notification.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.title);
		// The stored title "Version 3" comes back with its digit in Persian form, which shows that
		// the notification title goes through the digit conversion.
		assertEquals("Version ۳", title.getText().toString());
	}
}
