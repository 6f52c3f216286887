/*
 * Starts NotificationClickActivity with the extras a notification gives it and checks what it
 * opens. An installed launchable advertised app comes first; otherwise the link is viewed, in the
 * target package when one is installed. Every click is reported and the activity finishes at once.
 */
package org.telegram.ui.MrServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationClickActivityTest {

	private static final String LINK = "https://example.com/game";

	/** the activity as a notification starts it, the type a fresh string as a delivered intent holds; returns what it opened */
	private Intent click(String type, String pkgname) {
		// Wrapping the type in new String makes it a separate object, so it matches "1" only when
		// the activity compares strings by content.
		Intent extras = new Intent(RuntimeEnvironment.getApplication(), NotificationClickActivity.class).putExtra("id", "5")
				.putExtra("type", new String(type)).putExtra("msglink", LINK).putExtra("adspackage", "com.example.game").putExtra("pkgname", pkgname);
		Activity activity = Robolectric.buildActivity(NotificationClickActivity.class, extras).create().get();
		// Whatever it opens, the activity must already be finishing and must have started a click
		// report.
		assertTrue(activity.isFinishing());
		assertNotNull(TestSupport.started(MrSubmitNotifyClickService.class));
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void anInstalledAdvertisedAppIsOpened() {
		TestSupport.installApp("com.example.game", true);
		TestSupport.installApp("com.android.chrome", false);
		Intent opened = click("1", "com.android.chrome");
		assertEquals("com.example.game", opened.getComponent().getPackageName());
		assertEquals("com.example.game", opened.getPackage());
	}

	@Test
	public void otherwiseTheLinkIsViewedInAnInstalledTarget() {
		TestSupport.installApp("com.android.chrome", false);
		Intent opened = click("1", "com.android.chrome");
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(LINK, opened.getDataString());
		assertEquals("com.android.chrome", opened.getPackage());
	}

	@Test
	public void anotherTypeFallsBackToViewingTheLink() {
		// Type "2" views the link with no package set, whatever target is given.
		Intent opened = click("2", "none");
		assertEquals(LINK, opened.getDataString());
		assertNull(opened.getPackage());
	}

	@Test
	public void aClickWithoutATargetPackageViewsTheLink() {
		// A missing pkgname extra must still view the link rather than fail.
		assertEquals(LINK, click("2", null).getDataString());
	}
}
