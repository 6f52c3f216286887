/*
 * Static helpers for the update and notification flow: network and device queries, version and
 * package lookups, digit conversion and styled toasts, a scan of the app directory for downloaded
 * APKs, and typed wrappers over the "App_Settings" SharedPreferences file. Version codes are
 * always compared after integer division by 10, both for the installed build in getVersionCode and
 * for archives in checkDownlodedFile; changing one side alone would break every comparison.
 * previewUpdateNotificaton reads its title, comment and preview type from settings keys, falling
 * back to built-in text. Each settings call opens the preferences file by name and commits
 * synchronously.
 */
package org.telegram.ui.MrServices;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.R;

public class MrUtils {

	/**
	 * Maps fontNumber 2 to the bold asset and every other value to the light one. The asset is
	 * loaded again on each call, and any load failure returns Typeface.DEFAULT.
	 */
	public static Typeface getTypeface(Context _activity,int fontNumber) {
		Typeface tf=null;
		String font="";
		switch (fontNumber) {
		case 1:
			//light
			font="irSans-Light";
			break;
		case 2:
			//Bold
			font="irSans-Bold";
			break;
		default:
			//light
			font="irSans-Light";
			break;
		}
		try
		{
			// Example: fontNumber 2 loads "fonts/irSans-Bold.ttf".
			tf= Typeface.createFromAsset(_activity.getAssets(), "fonts/"+font+".ttf");
		}
		catch(Exception e)
		{
			tf=Typeface.DEFAULT;	
		}
		return tf;
	}

	public static void CreateMessageTable(Context context){
		// Opens or creates the private database "AppData". IF NOT EXISTS makes repeated calls
		// leave an existing table unchanged. _id has no key constraint, so duplicate ids are
		// accepted.
		SQLiteDatabase fdb= context.openOrCreateDatabase("AppData", Context.MODE_PRIVATE, null);
		fdb.execSQL("CREATE TABLE IF NOT EXISTS DialogMsg (_id INTEGER, type VARCHAR, title VARCHAR, comment VARCHAR , buttontxt VARCHAR, msglink VARCHAR, bannerLink VARCHAR, appPkgName VARCHAR,targetPkgName VARCHAR, countOfPrev int);");
		fdb.close();
	}




	public static boolean isNetworkConnected(Context context) {
		        ConnectivityManager cm = (ConnectivityManager) context
		                .getSystemService(Context.CONNECTIVITY_SERVICE);
		        // Returns true only when there is an active network that reports itself both
		        // available and connected.
		        return cm.getActiveNetworkInfo() != null
		                && cm.getActiveNetworkInfo().isAvailable()
		                && cm.getActiveNetworkInfo().isConnected();
		}

	public static boolean isServiceRunning(Context context,Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Compares full class names across all running services and returns at the first match.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	public static String getPkgName(Context context)
	{
		String pkgName=context.getPackageName();
		// Removes exactly five trailing characters, for example "com.example.app.beta" becomes
		// "com.example.app". A name shorter than five characters throws
		// StringIndexOutOfBoundsException.
		pkgName=pkgName.substring(0, pkgName.length()-5);
		return pkgName;
	}

	public static int getVersionCode(Context _context) {
		int version = 1;
		try {
			PackageInfo pinfo = _context.getPackageManager()
					.getPackageInfo(_context.getPackageName(), 0);
			// Integer division discards the last digit, for example 1235 becomes 123, so builds
			// that differ only in that digit compare as equal. If the package lookup fails, 1 is
			// returned.
			version = pinfo.versionCode/10;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}


	public static boolean isPackageExisted(Context mContext,String targetPackage) {

		PackageManager pm=mContext.getPackageManager();
		boolean status=false;
		// Linear scan of all installed applications. The result is true only on an exact
		// package-name match, and false when there is no match or the list is empty.
		List<ApplicationInfo> packages = pm.getInstalledApplications(0);
		for (ApplicationInfo packageInfo : packages) {
			if(packageInfo.packageName.equals(targetPackage))
			{ 
				status = true; 
				break;
			}else status =false;
		}
		return status;
	}

	public static String getDeviceInfo(Context context) 
	{ 
		String DeviceID = "-1";
		try{
			TelephonyManager mTelephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Prefers the telephony device ID and falls back to ANDROID_ID when it is null. Any
			// exception, such as a SecurityException when the phone-state permission is absent,
			// leaves "-1".
			if (mTelephony.getDeviceId() != null)
				DeviceID = mTelephony.getDeviceId(); //*** use for mobiles 
			else 
				DeviceID = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID); //*** use for tablets
		}catch(Exception ex){}
		return DeviceID;
	} 

	public static String getDeviceOpr(Context mContext)
	{
		String DeviceOpr="";
		try
		{
			TelephonyManager telephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
			DeviceOpr=telephonyManager.getNetworkOperatorName();
			// A null or empty operator name, and any exception below, yields "other".
			if(DeviceOpr==null||DeviceOpr==""||DeviceOpr.length()<1)
				DeviceOpr="other";

		}catch(Exception ex)
		{
			DeviceOpr="other";
		}
		return DeviceOpr;
	}

	public static int getScreenSize(Context context)
	{
		int ScrSize=0;
		// Masks the size bits of screenLayout. Extra-large maps to 3, large to 2, and small,
		// normal or undefined sizes all map to 1.
		switch (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
		{
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			ScrSize= 3;
			break;
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			ScrSize= 2; 
			break ;
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			ScrSize=1;
			break;
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			ScrSize= 1;
			break;
		default:
			ScrSize= 1;
			break;
		}


		return ScrSize;
	}

	public static String persianDigit(String english_digit) {
	    String persian_digit = english_digit;
	    char[] charArray = persian_digit.toCharArray();
	    // Replaces only the ASCII digits 0 to 9 with the Extended Arabic-Indic digits and leaves
	    // every other character alone, for example "v2.10" becomes "v۲.۱۰". A null input throws.
	    for (int i = 0; i < charArray.length; i++) {
	        if (charArray[i] == '0') charArray[i] = '۰';
	        else if (charArray[i] == '1') charArray[i] = '۱';
	        else if (charArray[i] == '2') charArray[i] = '۲';
	        else if (charArray[i] == '3') charArray[i] = '۳';
	        else if (charArray[i] == '4') charArray[i] = '۴';
	        else if (charArray[i] == '5') charArray[i] = '۵';
	        else if (charArray[i] == '6') charArray[i] = '۶';
	        else if (charArray[i] == '7') charArray[i] = '۷';
	        else if (charArray[i] == '8') charArray[i] = '۸';
	        else if (charArray[i] == '9') charArray[i] = '۹';

	    }
	    persian_digit = String.copyValueOf(charArray);
	    return persian_digit;
	}

	public static int convertDiptoPix(Context context,float dip)
	{
		Resources r = context.getResources();
		// Converts using the display density and truncates the result, for example 180 dip at
		// density 2.0 gives 360 px.
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dip, r.getDisplayMetrics());
		return px;
	}

	/**
	 * gravity 1 centres the toast; any other value places it at the bottom, 180 dip up. A null
	 * bitmap hides the icon view. The message goes through ArabicShaping and then Html.fromHtml,
	 * so any HTML tags in it are rendered.
	 */
	public static void showCustomToastDark(Context context,String _Message,int gravity,Bitmap bmp) {
		Typeface tf=getTypeface(context, 1);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.custom_toast_message_dark, null);
		TextView tvtitle = (TextView) layout.findViewById(R.id.tv_toast);
		tvtitle.setTypeface(tf);
		ImageView ic_toast_icon = (ImageView)layout.findViewById(R.id.ic_toast_icon);
		if(bmp!=null)
			ic_toast_icon.setImageBitmap(bmp);
		else
			ic_toast_icon.setVisibility(View.GONE);
		tvtitle.setText(Html.fromHtml(ArabicShaping.shape(_Message)));
		tvtitle.setTypeface(tf);
		Toast toast = new Toast(context);
		if(gravity==1)
			toast.setGravity(Gravity.CENTER, 0, 0);
		else
			toast.setGravity(Gravity.BOTTOM, 0, convertDiptoPix(context,180));
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}

	/**
	 * Scans ApplicationLoader.DIR_APP for ".apk" files. Any archive that is not newer than the
	 * installed build is deleted, and the path of the first newer one is returned; otherwise the
	 * result is "none". File order from listFiles is unspecified, so with several newer archives
	 * any one of them may be returned.
	 */
	public static String checkDownlodedFile(Context context) {
		String newUpdatePath="none";  
		String dlFilePath=ApplicationLoader.DIR_APP+"/";
		File file = new File(dlFilePath);
		File list[] = file.listFiles();
		if(list!=null)
			for( int i=0; i< list.length; i++)
			{
				String fileName= list[i].getName();
				// The suffix test is case-sensitive, so a name ending in ".APK" is skipped.
				if(getFileType(list[i].getName()).equals(".apk")){
					try{
						PackageManager pm = context.getPackageManager();
						String s = dlFilePath+fileName;
						PackageInfo info = pm.getPackageArchiveInfo(s, 0);
						// Example: installed 123 and an archive versionCode of 1230 (123) deletes
						// the file, while 1240 (124) returns its path. An unreadable archive
						// yields a null info, and the resulting exception is caught, so that file
						// is kept.
						if(MrUtils.getVersionCode(context)>=info.versionCode/10){
							File deleteFile = new File(s);
							deleteFile.delete();
						}else if(MrUtils.getVersionCode(context)<info.versionCode/10){
							newUpdatePath=s;
							return newUpdatePath;
						}
					}catch (Exception e) {
					}
				}
			}
		return "none";
	}

	/**
	 * Reads the launcher icon from an APK that is not installed. Returns null on any failure,
	 * including an icon that is not a BitmapDrawable.
	 */
	public static Bitmap getAppIcon(Context context,String apkFilePath)
	{
		Bitmap bitmap = null;
		Drawable icon = null;
		try
		{
			PackageInfo packageInfo=context.getPackageManager().getPackageArchiveInfo(apkFilePath,PackageManager.GET_ACTIVITIES);
			final ApplicationInfo appInfo = packageInfo.applicationInfo;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) 
			{
				// Pointing both source paths at the archive lets loadIcon resolve the icon from
				// the file itself instead of from an installed copy.
				appInfo.sourceDir = apkFilePath;
				appInfo.publicSourceDir = apkFilePath;
			}
			icon = appInfo.loadIcon(context.getPackageManager());
			final BitmapDrawable bd=(BitmapDrawable)icon;
			bitmap=bd.getBitmap();
		}
		catch(Exception ex)
		{
			//there is nothing to do
		}
		return bitmap;
	}

	/**
	 * Posts the same style of notification as MrUpdateService.onlineNotification, under the same
	 * ID -1, but its tap opens the package installer for the given APK. Every exception is
	 * swallowed.
	 */
	@SuppressWarnings("deprecation")
	public static void previewUpdateNotificaton(Context context,String apkFullPath)
	{
		try {
			Notification notification = new Notification(R.drawable.ic_update_notification, ArabicShaping.shape("نسخه جدید قفل برنامه ها"), System.currentTimeMillis());
			notification.icon = R.drawable.ic_update_notification;
			notification.contentView = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.update_small_custom_notification);
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			// Setting the package-archive MIME type is what routes ACTION_VIEW to the installer.
			// FLAG_ACTIVITY_NEW_TASK is needed because the launch may come from a non-activity
			// context.
			intent.setDataAndType(Uri.fromFile(new File(apkFullPath)), "application/vnd.android.package-archive");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			notification.contentView.setImageViewResource(R.id.small_notify_iv_icon,R.drawable.ic_update_notification_img);
			PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.contentView.setTextViewText(R.id.title, ArabicShaping.shape(persianDigit(MrUtils.getAppSettings(context, "updateNotiTitle", "تسخه جدید قفل برنامه ها رسید!"))));
			notification.contentView.setTextViewText(R.id.text, ArabicShaping.shape(MrUtils.getAppSettings(context, "updateNotiComment", "برای نصبش کلیک کنید.")));
			notification.contentIntent = pIntent;
			// typeOfPreview is stored as a string; "2" makes the notification ongoing, and the
			// default "1" only auto-cancels it.
			if(Integer.parseInt(getAppSettings(context,"typeOfPreview","1"))==2)
			{
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				notification.flags |= Notification.FLAG_ONGOING_EVENT;
			}
			else
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults |= Notification.DEFAULT_LIGHTS;
			notification.defaults |= Notification.DEFAULT_VIBRATE;
			notification.defaults |= Notification.DEFAULT_SOUND;
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(-1, notification);
		}
		catch (Exception e) {
			//doing nothing
		}
	}




	/**
	 * Starts MrSubmitNotifyClickService with no extras.
	 */
	public static void callSubmitNotifyClickService(Context context)
	{
		Intent updateIntent=new Intent(context,MrSubmitNotifyClickService.class);
		context.startService(updateIntent);
	}















	/**
	 * Returns the last four characters, for example "update.apk" gives ".apk". A name shorter than
	 * four characters throws StringIndexOutOfBoundsException.
	 */
	public static String getFileType(String fileName){
		String type = fileName.substring((fileName.length()-4), fileName.length());
		return type;
	}


	/**
	 * Every setter writes to the same "App_Settings" file and uses commit, which blocks until the
	 * write finishes. A key must be read back with the getter of the same type, because
	 * SharedPreferences throws ClassCastException on a type mismatch.
	 */
	public static void setAppSettings(Context _activity,String name,long value){
		SharedPreferences settings = _activity.getSharedPreferences("App_Settings", Context.MODE_PRIVATE); 
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(name, value);
		editor.commit();
	}

	public static void setAppSettings(Context _activity,String name,int value){
		SharedPreferences settings = _activity.getSharedPreferences("App_Settings", Context.MODE_PRIVATE); 
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(name, value);
		editor.commit();
	}

	/**
	 * The Activity overloads behave the same as the Context ones; overload resolution picks them
	 * whenever the argument's static type is Activity.
	 */
	public static void setAppSettings(Activity _activity,String name,int value){
		SharedPreferences settings = _activity.getSharedPreferences("App_Settings", Context.MODE_PRIVATE); 
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(name, value);
		editor.commit();
	}

	public static void setAppSettings(Context context,String name,String value){
		SharedPreferences settings = context.getSharedPreferences("App_Settings", Context.MODE_PRIVATE); 
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(name, value);
		editor.commit(); 
	}

	public static void setAppSettings(Activity _activity,String name,String value){
		SharedPreferences settings = _activity.getSharedPreferences("App_Settings", Context.MODE_PRIVATE); 
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(name, value);
		editor.commit();
	}

	/**
	 * Each getter returns defaultValue when the key has never been written.
	 */
	public static long getAppSettings(Context _activity,String name,long defaultValue){
		SharedPreferences settings = _activity.getSharedPreferences("App_Settings", Context.MODE_PRIVATE); 
		long value= settings.getLong(name, defaultValue);
		return value;
	}

	public static String getAppSettings(Context _activity,String name,String defaultValue){
		SharedPreferences settings = _activity.getSharedPreferences("App_Settings", Context.MODE_PRIVATE); 
		String value = settings.getString(name, defaultValue);
		return value;
	}

	public static int getAppSettings(Context _activity,String name,int defaultValue){
		SharedPreferences settings = _activity.getSharedPreferences("App_Settings", Context.MODE_PRIVATE); 
		int value = settings.getInt(name, defaultValue);
		return value;
	}

	public static int getAppSettings(Activity _activity,String name,int defaultValue){
		SharedPreferences settings = _activity.getSharedPreferences("App_Settings", Context.MODE_PRIVATE); 
		int value = settings.getInt(name, defaultValue);
		return value;
	}

	public static String getAppSettings(Activity _activity,String name,String defaultValue){
		SharedPreferences settings = _activity.getSharedPreferences("App_Settings", Context.MODE_PRIVATE); 
		String value = settings.getString(name, defaultValue);
		return value;
	}
}
