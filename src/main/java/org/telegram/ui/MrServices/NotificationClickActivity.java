/*
 * Handles a tap on a message notification without showing any UI. It reads the id, type, link and
 * package extras, builds an intent (for type "1", the installed app named by adspackage, or else
 * msglink in a viewer), optionally pins it to targetPkgName, reports the click through
 * MrSubmitNotifyClickService, launches the intent and finishes.
 */
package org.telegram.ui.MrServices;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class NotificationClickActivity extends Activity {

	String id;
	String type;
	String msgLink;
	String adsPackage;
	String targetPkgName;
	Intent intent = null;
	


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			id = extras.getString("id");
			type = extras.getString("type");
			msgLink = extras.getString("msglink");
			adsPackage =extras.getString("adspackage");
			targetPkgName = extras.getString("pkgname");
		}
		// Only type 1 builds an intent; every other type leaves intent null until the fallback
		// below.
		switch (Integer.parseInt(type)) {
		case 1:
				//view link
				if(MrUtils.isPackageExisted(NotificationClickActivity.this,adsPackage)){
					intent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(adsPackage);
				}
				else
					intent = new Intent(Intent.ACTION_VIEW,Uri.parse(msgLink));
			break;

		default:
			break;
		}

		// Because && binds tighter than ||, the two type checks form one term. Pinning applies
		// when adsPackage is not installed or the type is neither "1" nor "2", and the target is
		// non-empty, not "none" and at least four characters long. Any exception from setPackage,
		// including one from a null intent, is swallowed.
		if((!MrUtils.isPackageExisted(NotificationClickActivity.this,adsPackage) || !"1".equals(type) && !"2".equals(type)) &&(targetPkgName!=null && !targetPkgName.equals("")) && !targetPkgName.equals("none")  && targetPkgName.length()>=4)
		{
			try
			{
				if(MrUtils.isPackageExisted(NotificationClickActivity.this, targetPkgName))
					intent.setPackage(targetPkgName);
			}catch(Exception ex){
				//there is no to do
			}
		}
		// The click is reported before the launch, so it is sent even if the launch fails.
		Intent updateIntent=new Intent(this,MrSubmitNotifyClickService.class);
		startService(updateIntent);
		try{
			// If the launch throws, for example because the intent is null or no activity matches,
			// msglink is opened with ACTION_VIEW instead.
			startActivity(intent);
		}catch(Exception ex)
		{
			Intent tempIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(msgLink));
			startActivity(tempIntent);
		}
		finish();
	}
}
