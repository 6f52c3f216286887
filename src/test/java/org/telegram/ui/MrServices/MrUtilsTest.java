/*
 * Checks MrUtils rules on Robolectric's default device: which downloaded APK counts as an update,
 * version and package lookups, the screen-size class, text conversion, typefaces and the dark
 * toast.
 */
package org.telegram.ui.MrServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.R;

@RunWith(RobolectricTestRunner.class)
public class MrUtilsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void aNewerDownloadedApkIsTheUpdate() throws Exception {
		File apk = new File(ApplicationLoader.DIR_APP, "fileV3.apk");
		Files.copy(TestSupport.RELEASE.toPath(), apk.toPath());
		assertEquals(apk.getPath(), MrUtils.checkDownlodedFile(app));
	}

	@Test
	public void aDownloadedApkOfTheInstalledVersionIsDeleted() throws Exception {
		File apk = new File(ApplicationLoader.DIR_APP, "fileV2.apk");
		Files.copy(TestSupport.APP.toPath(), apk.toPath());
		assertEquals("none", MrUtils.checkDownlodedFile(app));
		assertFalse(apk.exists());
	}

	@Test
	public void deviceAndAppRules() {
		// The app under test has versionCode 2, which the update tests compare against.
		assertEquals(2, MrUtils.getVersionCode(app));
		TestSupport.installApp("com.example.game", false);
		assertTrue(MrUtils.isPackageExisted(app, "com.example.game"));
		assertFalse(MrUtils.isPackageExisted(app, "com.example.other"));
		// Robolectric's default device gives "other" for the operator and size class 1 for its
		// normal screen.
		assertEquals("other", MrUtils.getDeviceOpr(app));
		assertEquals(1, MrUtils.getScreenSize(app));
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void anExtraLargeScreenIsSize3() {
		assertEquals(3, MrUtils.getScreenSize(app));
	}

	@Test
	public void text() {
		// Only digits are converted; letters and the hyphen stay as they are.
		assertEquals("v۱۲-۰۹", MrUtils.persianDigit("v12-09"));
		// ب ب ب joined: initial, medial and final forms
		assertEquals("\uFE91\uFE92\uFE90", ArabicShaping.shape("\u0628\u0628\u0628"));
		// Both typeface choices must load a font of their own instead of falling back to the
		// default.
		assertNotEquals(Typeface.DEFAULT, MrUtils.getTypeface(app, 1));
		assertNotEquals(Typeface.DEFAULT, MrUtils.getTypeface(app, 2));
	}

	@Test
	public void darkToastShowsTheMessageWithoutAnIcon() {
		MrUtils.showCustomToastDark(app, "Saved", 1, null);
		Toast toast = ShadowToast.getLatestToast();
		assertEquals("Saved", ((TextView) toast.getView().findViewById(R.id.tv_toast)).getText().toString());
		assertEquals(View.GONE, toast.getView().findViewById(R.id.ic_toast_icon).getVisibility());
		assertEquals(Gravity.CENTER, toast.getGravity());
	}
}
