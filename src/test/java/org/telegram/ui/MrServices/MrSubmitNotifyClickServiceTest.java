/*
 * Checks that a click report reaches a local UpdateServer both without an _id and with one.
 * Robolectric does not run the IntentService worker, so onHandleIntent is called directly with
 * each intent.
 */
package org.telegram.ui.MrServices;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class MrSubmitNotifyClickServiceTest {

	@Test
	public void clicksReachTheServerWithAndWithoutAnId() throws Exception {
		// The server listens on the port of the app's configured base address, so the service's
		// request reaches it.
		UpdateServer server = TestSupport.startServer(3, "direct");
		try {
			// The utility only starts the service; the intent it queued is taken back and handled
			// below.
			MrUtils.callSubmitNotifyClickService(RuntimeEnvironment.getApplication());
			Intent withoutId = TestSupport.started(MrSubmitNotifyClickService.class);
			Robolectric.buildService(MrSubmitNotifyClickService.class, withoutId).create().get().onHandleIntent(withoutId);
			Intent withId = new Intent(RuntimeEnvironment.getApplication(), MrSubmitNotifyClickService.class).putExtra("_id", 7);
			Robolectric.buildService(MrSubmitNotifyClickService.class, withId).create().get().onHandleIntent(withId);

			// The server counts clicks by _id, using the empty key when the request carried none,
			// so each count of 1 shows exactly one report of each kind.
			assertEquals(Integer.valueOf(1), server.clicks.get(""));
			assertEquals(Integer.valueOf(1), server.clicks.get("7"));
		} finally {
			server.stop();
		}
	}
}
