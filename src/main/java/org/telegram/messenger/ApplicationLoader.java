/*
 * Fills the process-wide statics that the services, utilities and tests read: the application
 * context, a Handler on the main looper and the app folder on external storage. Then it builds the
 * DialogMsg table, re-announces any update APK already kept in that folder and starts the update
 * and floating services, in that order. DIR_APP has to be set and created before
 * checkDownlodedFile runs, because the downloaded APK is looked up there.
 */
package org.telegram.messenger;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;

import java.io.File;

import org.telegram.ui.MrServices.MrFloatingService;
import org.telegram.ui.MrServices.MrUpdateService;
import org.telegram.ui.MrServices.MrUtils;

/**
 * The app's start: fills the statics the services share, makes the DialogMsg table, shows the
 * install notification of an update already downloaded and starts the update and floating services.
 */
public class ApplicationLoader extends Application {

	public static volatile Context applicationContext;
	public static volatile Handler HANDLER;
	public static File DIR_APP;
	public static File DIR_DOWNLOAD;

	@Override
	public void onCreate() {
		super.onCreate();
		applicationContext = getApplicationContext();
		HANDLER = new Handler(getMainLooper());
		DIR_APP = new File(Environment.getExternalStorageDirectory(), "Android/data/" + getPackageName());
		// mkdirs returns false when the folder already exists; the result is ignored because only
		// the folder's existence matters.
		DIR_APP.mkdirs();

		MrUtils.CreateMessageTable(this);
		final String downloadedUpdate = MrUtils.checkDownlodedFile(this);
		// "none" is the value checkDownlodedFile returns when no newer APK is kept; an APK at the
		// installed version is deleted and also yields "none".
		if (!downloadedUpdate.equals("none")) {
			// Posting defers the notification until after onCreate returns and the main looper
			// runs; tests idle the looper to see it.
			HANDLER.post(new Runnable() {
				@Override
				public void run() {
					MrUtils.previewUpdateNotificaton(applicationContext, downloadedUpdate);
				}
			});
		}

		// The update service is started before the floating service, and tests rely on that order
		// of started intents.
		startService(new Intent(this, MrUpdateService.class));
		startService(new Intent(this, MrFloatingService.class));
	}
}
