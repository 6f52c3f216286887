/*
 * Drives MrFloatingService against rows written straight into the DialogMsg table. It checks which
 * row the overlay shows, how countOfPrev counts down, what each button opens and reports, and how
 * dragging moves the icon. The views come from the shadow window manager, and tapping the icon
 * swaps it for the overlay.
 */
package org.telegram.ui.MrServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.R;

@RunWith(RobolectricTestRunner.class)
public class MrFloatingServiceTest {

	private static final String LINK = "https://example.com/game";
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Writes the ten columns in table order: _id, "1", title, comment, button text, link, an empty
	 * value, the advertised package, the target package and countOfPrev. The helper opens and
	 * closes its own connection so the service reads committed data.
	 */
	private void insert(int id, String appPkgName, String targetPkgName, int countOfPrev) {
		SQLiteDatabase db = app.openOrCreateDatabase("AppData", Context.MODE_PRIVATE, null);
		db.execSQL("INSERT INTO DialogMsg VALUES (?,?,?,?,?,?,?,?,?,?)", new Object[]{id, "1", "Title " + id, "Comment " + id,
				"Get it", LINK, "", appPkgName, targetPkgName, countOfPrev});
		db.close();
	}

	/** countOfPrev of the row, or null once it is deleted */
	private Integer countOfPrev(int id) {
		SQLiteDatabase db = app.openOrCreateDatabase("AppData", Context.MODE_PRIVATE, null);
		Cursor cur = db.rawQuery("SELECT countOfPrev FROM DialogMsg WHERE _id=?", new String[]{Integer.toString(id)});
		Integer count = cur.moveToFirst() ? cur.getInt(0) : null;
		cur.close();
		db.close();
		return count;
	}

	/**
	 * Lists the views now added to the service's window manager, which is how the tests tell the
	 * icon from the overlay.
	 */
	private List<View> windows(MrFloatingService service) {
		ShadowWindowManagerImpl windowManager = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
		return windowManager.getViews();
	}

	/** the service as the app's start creates it, with its icon tapped; returns the overlay */
	private View tapIcon(MrFloatingService service) {
		// Exactly one window after the tap means the icon was removed when the overlay was added.
		service.iv_msg.performClick();
		assertEquals(1, windows(service).size());
		return windows(service).get(0);
	}

	@Test
	public void anEmptyTableStopsTheService() {
		// With no rows, create stops the service at once and adds no icon.
		MrFloatingService service = Robolectric.buildService(MrFloatingService.class).create().get();
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertTrue(windows(service).isEmpty());
	}

	@Test
	public void aTapShowsTheLastRowAndUsesOneShowing() {
		insert(1, "com.example.other", "none", 3);
		insert(2, "com.example.game", "none", 3);
		MrFloatingService service = Robolectric.buildService(MrFloatingService.class).create().get();
		assertEquals(service.iv_msg, windows(service).get(0));

		View overlay = tapIcon(service);
		assertEquals(ArabicShaping.shape("Title 2"), ((TextView) overlay.findViewById(R.id.tv_dialog_ads_title)).getText().toString());
		assertEquals("Get it", ((TextView) overlay.findViewById(R.id.tv_dialog_btn)).getText().toString());
		// The image view is hidden because no ads_image_2.jpg exists in DIR_APP.
		assertEquals(View.GONE, overlay.findViewById(R.id.iv_dialog_ads_image).getVisibility());
		assertEquals(Integer.valueOf(2), countOfPrev(2));
		assertEquals(Integer.valueOf(3), countOfPrev(1));

		// The exit button only closes the overlay: it starts no activity and leaves countOfPrev
		// where the showing left it.
		overlay.findViewById(R.id.iv_dialog_exit_btn).performClick();
		assertTrue(windows(service).isEmpty());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(Integer.valueOf(2), countOfPrev(2));
	}

	@Test
	public void theLastShowingDeletesTheRow() {
		// A row with one showing left is deleted by that showing rather than kept at 0.
		insert(4, "com.example.game", "none", 1);
		tapIcon(Robolectric.buildService(MrFloatingService.class).create().get());
		assertNull(countOfPrev(4));
	}

	@Test
	public void theButtonOpensTheInstalledAppReportsAndDeletes() throws Exception {
		// The advertised package is installed with a launcher activity, so the button can open it.
		TestSupport.installApp("com.example.game", true);
		insert(5, "com.example.game", "none", 3);
		// A file named ads_image_<_id>.jpg in DIR_APP is what makes the image view visible.
		File image = new File(ApplicationLoader.DIR_APP, "ads_image_5.jpg");
		FileOutputStream out = new FileOutputStream(image);
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		MrFloatingService service = Robolectric.buildService(MrFloatingService.class).create().get();

		View overlay = tapIcon(service);
		assertEquals(View.VISIBLE, overlay.findViewById(R.id.iv_dialog_ads_image).getVisibility());
		// One button press opens the app, reports the click with the row's _id, deletes the row
		// and its image, removes every window and stops the service.
		overlay.findViewById(R.id.tv_dialog_btn).performClick();
		assertEquals("com.example.game", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
		assertEquals(5, TestSupport.started(MrSubmitNotifyClickService.class).getIntExtra("_id", 0));
		assertNull(countOfPrev(5));
		assertFalse(image.exists());
		assertTrue(windows(service).isEmpty());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void theImageViewsTheLinkInAnInstalledTargetWithoutTheApp() {
		// The target package is installed but the advertised app is not, so tapping the image
		// views the link, limited to the target package.
		TestSupport.installApp("com.android.chrome", false);
		insert(6, "com.example.game", "com.android.chrome", 3);
		MrFloatingService service = Robolectric.buildService(MrFloatingService.class).create().get();

		tapIcon(service).findViewById(R.id.iv_dialog_ads_image).performClick();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(LINK, opened.getDataString());
		assertEquals("com.android.chrome", opened.getPackage());
		assertEquals(6, TestSupport.started(MrSubmitNotifyClickService.class).getIntExtra("_id", 0));
		assertNull(countOfPrev(6));
	}

	/** a touch at a screen point; the icon moves with the finger, so the point stays inside it */
	private void touch(MrFloatingService service, int action, float rawX, float rawY) {
		MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, rawX, rawY, 0);
		// obtain sets both the local and the raw coordinates; setLocation moves only the local
		// point to (1,1), inside the icon, and leaves rawX and rawY as screen coordinates.
		event.setLocation(1, 1);
		service.iv_msg.dispatchTouchEvent(event);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void draggingRightMovesTheIconRight() {
		insert(7, "com.example.game", "none", 3);
		MrFloatingService service = Robolectric.buildService(MrFloatingService.class).create().get();
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) service.iv_msg.getLayoutParams();
		int x = params.x;
		int y = params.y;
		// A move of (+30,+20) in raw screen points must shift the layout params by exactly that
		// much.
		touch(service, MotionEvent.ACTION_DOWN, 100, 200);
		touch(service, MotionEvent.ACTION_MOVE, 130, 220);
		assertEquals(x + 30, params.x);
		assertEquals(y + 20, params.y);

		// releasing a drag keeps the icon; a tap without a drag still opens the overlay
		touch(service, MotionEvent.ACTION_UP, 130, 220);
		assertEquals(service.iv_msg, windows(service).get(0));
		// A down and up at the same point, with no move between them, counts as a tap and swaps
		// the icon for the overlay.
		touch(service, MotionEvent.ACTION_DOWN, 130, 220);
		touch(service, MotionEvent.ACTION_UP, 130, 220);
		assertEquals(1, windows(service).size());
		assertTrue(windows(service).get(0) != service.iv_msg);
	}
}
