/*
 * Sends one click report per intent to the server's submitNotifyClick method. It runs on the
 * IntentService worker thread, so the blocking ModuleWebservice call stays off the main thread.
 */
package org.telegram.ui.MrServices;

import android.app.IntentService;
import android.content.Intent;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.telegram.messenger.ApplicationLoader;

/**
 * Reports a click on a message or notification to the update server, with the message's _id when
 * the caller gives one.
 */
public class MrSubmitNotifyClickService extends IntentService {

	public MrSubmitNotifyClickService() {
		super("MyServiceName");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Without a network connection nothing is sent, and the click is not kept for later.
		if (MrUtils.isNetworkConnected(getApplicationContext())) {
			ArrayList<NameValuePair> input = new ArrayList<NameValuePair>();
			input.add(new BasicNameValuePair("imei_no", MrUtils.getDeviceInfo(getApplicationContext())));
			input.add(new BasicNameValuePair("pkg_name", MrUtils.getPkgName(ApplicationLoader.applicationContext)));
			input.add(new BasicNameValuePair("app_ver_code", Integer.toString(MrUtils.getVersionCode(getApplicationContext()))));
			// _id is added only when the extra exists; the server then records the click under
			// that id instead of under an empty key.
			if (intent != null && intent.hasExtra("_id"))
				input.add(new BasicNameValuePair("_id", Integer.toString(intent.getIntExtra("_id", 0))));
			// Both callbacks are empty, so a failed report is dropped. The 20-second timeouts
			// bound how long the worker thread can block.
			new ModuleWebservice(getApplicationContext()).methodName("submitNotifyClick").listener(new ModuleWebservice.Listener() {

				@Override
				public void onFail(int statusCode) {
				}

				@Override
				public void onDataReceive(String data) {
				}
			}).inputArguments(input).connectionTimeout(20000).socketTimeout(20000).read();
		}
	}
}
