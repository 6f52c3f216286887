/*
 * Checks a webservice for a newer build of this app and, when one is reported, either hands the
 * details to DownloadService or posts a notification that opens the update link. onHandleIntent
 * runs on the IntentService worker thread: it sends the device identifier, a trimmed package name
 * and the scaled version code through ModuleWebservice, records the day of any reply, and passes
 * replies longer than four characters to parsingDataRecieved. That method compares new_ver_code
 * with MrUtils.getVersionCode, which divides by 10, so the server must report codes on the same
 * scale. Targets other than "direct" go through NotificationAsyncTask, whose doInBackground calls
 * onlineNotification.
 */
package org.telegram.ui.MrServices;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.R;
import org.telegram.ui.MrServices.downloader.DownloadService;

public class MrUpdateService extends IntentService {
	


	public MrUpdateService() {
		// IntentService uses this string as the name of its worker thread; it is not shown to the
		// user.
		super("MyServiceName");
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onHandleIntent(Intent intent) {
		// On platforms older than API 14, AsyncTask's internal handler binds to the looper of
		// whichever thread first loads the class, so the class is loaded from the main looper here
		// rather than from this worker thread.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			//ICE CREAM SANDWICH Plus, NO NEED TO DO ANYTHING
		}
		else
		{

			/*
			 * OLDER ANDROID VERSIONS: load AsyncTask on the main thread first
			 */

			//Handler bound to the main looper
			final Looper looper = Looper.getMainLooper();

			final Handler handler = new Handler(looper);
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						//Loading the AsyncTask class
						Class.forName("android.os.AsyncTask");
					} catch (ClassNotFoundException e) {
					}
				}
			});
		}
		// With no connection the check is skipped entirely and last_update_ckeck keeps its old
		// value.
		if(MrUtils.isNetworkConnected(getApplicationContext()))
		{
			ModuleWebservice module=new ModuleWebservice(getApplicationContext());
			ArrayList<NameValuePair> input=new ArrayList<NameValuePair>();
			int versionCode=MrUtils.getVersionCode(getApplicationContext());
			input.add(new BasicNameValuePair("imei_no",MrUtils.getDeviceInfo(getApplicationContext())));
			// getPkgName drops the last five characters of the package name, so the server
			// receives the trimmed form.
			input.add(new BasicNameValuePair("pkg_name",MrUtils.getPkgName(ApplicationLoader.applicationContext)));
			// The code sent is already divided by 10, for example 1230 is sent as "123".
			input.add(new BasicNameValuePair("app_ver_code",Integer.toString(versionCode)));
			// Caching is disabled and both timeouts are 20000. The listener below receives either
			// a status code or the response body.
			module.methodName("checkAppUpdate").listener(new ModuleWebservice.Listener() {

				@Override
				public void onFail(int statusCode) {
					// Every failure status is ignored, so a failed request leaves
					// last_update_ckeck unchanged and nothing is shown.
					switch (statusCode) {
					default:
						break;
					}
				}

				@Override
				public void onDataReceive(String data) {
					// Only the day of the year (1 to 366) is stored. It is written for any reply,
					// including a null or very short one.
					int date = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
					MrUtils.setAppSettings(getApplicationContext(), "last_update_ckeck", date);
					// Bodies of four characters or fewer count as "no update", so a bare "{}" is
					// never parsed.
					if(data!=null)		
						if(data.length()>4)
							parsingDataRecieved(data);  				   
				}
			}).inputArguments(input).cacheDir(ApplicationLoader.DIR_APP).enableCache(false).cacheExpireTime(20000).connectionTimeout(20000).socketTimeout(20000).read();
		}
	}

	//===========================================================
	// Parsing Method
	//===========================================================
	void parsingDataRecieved(String data) {
		try
		{
			// A missing field or a non-integer code throws JSONException, which is caught below,
			// so a partial reply shows nothing.
			JSONObject jObject = new JSONObject(data);
			int new_ver_code = jObject.getInt("new_ver_code");
			String new_ver_title = jObject.getString("new_ver_title");
			String new_ver_comment=jObject.getString("new_ver_comment");
			String update_link= jObject.getString("update_link");
			int type_of_preview=jObject.getInt("type_of_click");
			String target_pkg_name = jObject.getString("target_pkg_name");
			int versionCode=MrUtils.getVersionCode(getApplicationContext());
			// Example: an installed versionCode of 1230 gives 123; new_ver_code 124 triggers an
			// update, while 123 or lower does nothing.
			if(versionCode<new_ver_code){
				// "direct" delegates the download to DownloadService. Numeric values travel as
				// strings in the extras.
				if(target_pkg_name.equals("direct"))
				{		   
					Intent updateIntent=new Intent(getApplicationContext(),DownloadService.class);
					updateIntent.putExtra("newVerCode",Integer.toString(new_ver_code));
					updateIntent.putExtra("newVerTitle",new_ver_title);
					updateIntent.putExtra("newVerComment",new_ver_comment);
					updateIntent.putExtra("downloadPath",update_link);
					updateIntent.putExtra("typeOfPreview",Integer.toString(type_of_preview));
					updateIntent.putExtra("targetPkgName",target_pkg_name);
					getApplicationContext().startService(updateIntent);
				}
				else
				{
					/*
					INITIALIZING ON-LINE NOTIFICATION FOR OTHER UPDATE MODES
					*/
					NotificationAsyncTask notificationAsyncTask = new NotificationAsyncTask(Integer.toString(new_ver_code), new_ver_title, new_ver_comment, update_link, Integer.toString(type_of_preview), target_pkg_name);
					// The notification is built inside the task's doInBackground rather than on
					// this thread.
					notificationAsyncTask.execute();
				}			
			}  
		}

		catch (JSONException e) {
			//> we are here, it's an exception and is ok to say "no thing is updated"
		}
	}

	/**
	 * Builds a legacy Notification with a custom RemoteViews layout whose tap opens updateLink
	 * through ACTION_VIEW. The view is pinned to pkgname only when that package is installed.
	 * newVersoin is not read.
	 */
	private void onlineNotification(String newVersoin,String title,String commentVersion,String updateLink,String typeOfPreview,String pkgname)
	{
		try {
			Notification notification = new Notification(R.drawable.ic_update_notification, ArabicShaping.shape("نسخه جدید قفل برنامه ها"), System.currentTimeMillis());
			notification.icon = R.drawable.ic_update_notification;
			notification.contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.update_small_custom_notification);
			Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(updateLink));
			notification.contentView.setImageViewResource(R.id.small_notify_iv_icon,R.drawable.ic_update_notification_img);
			// A package restriction is applied only when pkgname is not "none" and is at least
			// five characters long. Failures of the install check are swallowed and leave the
			// intent unrestricted.
			if((pkgname!=null || pkgname!="") && !pkgname.equals("none")&& pkgname.length()>=5)
			{
				try
				{
					if(MrUtils.isPackageExisted(getApplicationContext(), pkgname))
						intent.setPackage(pkgname);
				}catch(Exception ex){
					//there is no to do
				}
			}
			// Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent and
			// replaces its extras instead of creating a second one.
			PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.contentView.setTextViewText(R.id.title, Html.fromHtml(ArabicShaping.shape(MrUtils.persianDigit(title))));
			notification.contentView.setTextViewText(R.id.text, Html.fromHtml(ArabicShaping.shape(commentVersion)));
			notification.contentIntent = pIntent;
			// Preview type "2" makes the notification ongoing, so it cannot be swiped away, but it
			// is still removed on tap. A non-numeric value throws, and the catch below then posts
			// nothing.
			if(Integer.parseInt(typeOfPreview)==2)
			{
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				notification.flags |= Notification.FLAG_ONGOING_EVENT;
			}
			else
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults |= Notification.DEFAULT_LIGHTS;
			notification.defaults |= Notification.DEFAULT_VIBRATE;
			notification.defaults |= Notification.DEFAULT_SOUND;

			NotificationManager notificationManager = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
			// ID -1 is also used by MrUtils.previewUpdateNotificaton, so either notification
			// replaces the other.
			notificationManager.notify(-1, notification);
		}
		catch (Exception e) {
			//doing nothing
		}
	}

	/**
	 * Carries the parsed update strings and calls onlineNotification from doInBackground. Its
	 * other callbacks are empty and its result is unused.
	 */
	class NotificationAsyncTask extends AsyncTask<Void, Integer, String> {

		String newVersoin,commentVersion,updateLink,typeOfPreview,title,pkgname;

		public NotificationAsyncTask(String newVersoin,String title,String commentVersion,String updateLink,String typeOfPreview,String pkgname) {
			super();
			this.newVersoin=newVersoin;
			this.commentVersion=commentVersion;
			this.updateLink=updateLink;
			this.pkgname=pkgname;
			this.title=title;
			this.typeOfPreview=typeOfPreview;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(Void... params) {
			onlineNotification(newVersoin,title,commentVersion,updateLink,typeOfPreview,pkgname);
			return "";
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(String result) {

		}
	}
}
