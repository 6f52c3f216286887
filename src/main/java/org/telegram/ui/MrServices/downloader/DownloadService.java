/*
 * An IntentService that downloads a new app version's APK into ApplicationLoader.DIR_APP. When the
 * download completes, it saves that version's texts to settings and posts a notification whose tap
 * opens the package installer on the file. Intent extras fill the shared fields, and a hidden
 * ".tmp" file named after the version code receives the bytes. On DOWNLOAD_COMPLTE the file is
 * renamed to ".apk", and NotificationAsyncTask calls onlineNotification to build the notice. The
 * download thread and the task read the fields later, after onHandleIntent has returned.
 */
package org.telegram.ui.MrServices.downloader;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.widget.RemoteViews;

import java.io.File;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.R;
import org.telegram.ui.MrServices.ArabicShaping;
import org.telegram.ui.MrServices.MrUtils;

public class DownloadService extends IntentService {


    String resposeGetUpdate, newVerCode, newVerTitle, newVerComment, downloadPath, typeOfPreview, targetPkgName;
    Intent intent;
    String dlFileName,dlFilePath,dlFileNameTmp,dlFilePathTmp;

    public DownloadService() {
        super("MyServiceName");
    }


    @Override
    protected void onHandleIntent(Intent intentService) {
        Bundle parameter=intentService.getExtras();
        if(parameter!=null){
            newVerCode  = parameter.getString("newVerCode");
            newVerTitle  = parameter.getString("newVerTitle");
            newVerComment  = parameter.getString("newVerComment");
            downloadPath  = parameter.getString("downloadPath");
            typeOfPreview  = parameter.getString("typeOfPreview");
            targetPkgName  =  parameter.getString("targetPkgName");
        }


        // Below ICE_CREAM_SANDWICH, AsyncTask must first load on the main thread so its internal
        // handler binds to the main looper. The task is later executed from the download thread,
        // so it is loaded here ahead of time.
        if (Build.VERSION.SDK_INT <Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Handler mainThread;
            Looper mainLooper = Looper.getMainLooper();
            mainThread = new Handler(mainLooper);
            //load AsyncTask on the main thread
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    try{
                        Class.forName("android.os.AsyncTask");
                    }
                    catch(ClassNotFoundException e){
                        //It's not available
                    }
                }
            });
        }
        // Example: newVerCode "42" gives "/.fileV42.tmp". The leading dot hides the file, and a
        // partial file left by an earlier attempt is resumed.
        dlFileNameTmp="/."+"fileV"+newVerCode+".tmp";
        dlFilePathTmp = ApplicationLoader.DIR_APP+dlFileNameTmp;
        // With no network, nothing starts and no status is ever reported.
        if (MrUtils.isNetworkConnected(getApplicationContext())) {
            DownloadRequest request = new DownloadRequest();
            request.listener(new DownloadRequest.OnProgressDownloadListener() {
                @Override
                public void onProgressDownload(int percent, int downloadedSize, int fileSize) {
                }

                @Override
                public void downloadStatus(int status) {
                    // Only completion is handled. After any other status the temp file stays, so
                    // the next run resumes it.
                    switch (status){
                        case DownloadRequest.DOWNLOAD_COMPLTE:
                            MrUtils.setAppSettings(getApplicationContext(), "updateNotiTitle", newVerTitle);
                            MrUtils.setAppSettings(getApplicationContext(), "updateNotiComment", newVerComment);
                            MrUtils.setAppSettings(getApplicationContext(), "typeOfPreview", typeOfPreview);
                            File from = new File(dlFilePathTmp);
                            // replaceFirst treats "/." as a regex meaning a slash plus any
                            // character, which here drops the hiding dot. Example: "/.fileV42.tmp"
                            // becomes "/fileV42.apk".
                            dlFileName = dlFileNameTmp.replaceFirst("/.", "/").replace(".tmp", ".apk");
                            dlFilePath = ApplicationLoader.DIR_APP + dlFileName;
                            File to = new File(dlFilePath);
                            // renameTo's boolean result is ignored, and the notification always
                            // points at dlFilePath.
                            from.renameTo(to);

                            // The task captures the field values as they stand at completion.
                            NotificationAsyncTask notificationAsyncTask = new NotificationAsyncTask
                                    (newVerCode,newVerTitle,newVerComment,downloadPath,typeOfPreview,targetPkgName);
                            notificationAsyncTask.execute();


                            break;

                    }
                }
            }).downloadPath(downloadPath).filepath(dlFilePathTmp).download();

        }
    }
    /**
     * Builds a legacy Notification with a custom RemoteViews layout. The title passes through
     * MrUtils.persianDigit, then both texts are shaped and parsed as HTML. Any exception, such as
     * a null or non-numeric typeOfPreview, is swallowed and nothing is shown.
     */
    private void onlineNotification(String newVersoin, String title, String commentVersion,String updateLink,String typeOfPreview,String pkgname) {
        try{

            // The ticker text is passed through ArabicShaping.shape before display, as the title
            // and comment are.
            String ticker = ArabicShaping.shape("نسخه جدید مستر تلگرام");

            Notification notification = new Notification(R.drawable.ic_update_notification, ticker, System.currentTimeMillis());
            notification.icon = R.drawable.ic_update_notification;
            Context context = getApplicationContext();
            notification.contentView = new RemoteViews(context.getPackageName(), R.layout.update_small_custom_notification);


            intent = new Intent(Intent.ACTION_VIEW);
            // The tap fires ACTION_VIEW on a file Uri with the package-archive MIME type, which
            // the system installer handles. dlFilePath must already be set by the completion
            // branch.
            intent.setDataAndType(Uri.fromFile(new File(dlFilePath)), "application/vnd.android.package-archive");

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);



            notification.contentView.setImageViewResource(R.id.small_notify_iv_icon, R.drawable.ic_update_notification_img);

            // With request code 0 and FLAG_UPDATE_CURRENT, a repeated post reuses the same
            // PendingIntent and refreshes its extras.
            PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);


            notification.contentView.setTextViewText(R.id.title, Html.fromHtml(ArabicShaping.shape(MrUtils.persianDigit(title))));
            notification.contentView.setTextViewText(R.id.text, Html.fromHtml(ArabicShaping.shape( commentVersion)));
            notification.contentIntent = pIntent;

            // Type 2 adds FLAG_ONGOING_EVENT so the notice cannot be swiped away. Both branches
            // set FLAG_AUTO_CANCEL, so a tap dismisses it.
            if(Integer.parseInt(typeOfPreview)==2){
                notification.flags |= Notification.FLAG_ONGOING_EVENT;
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
            } else
                notification.flags |= Notification.FLAG_AUTO_CANCEL;

            notification.defaults |= Notification.DEFAULT_LIGHTS;

            notification.defaults |= Notification.DEFAULT_SOUND;

            notification.defaults |= Notification.DEFAULT_VIBRATE;

            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id -1 makes each new notice replace the previous one.
            notificationManager.notify(-1, notification);
        }catch (Exception ec){}
    }


    /**
     * Calls onlineNotification from doInBackground, off the main thread. The other callbacks are
     * empty.
     */
    class NotificationAsyncTask extends AsyncTask<Void, Integer, String> {
        String newVersoin, commentVersion,updateLink, title,pkgname,typeOfPreview;
        public NotificationAsyncTask(String newVersoin, String title, String comment, String updateLink,String typeOfPreview,String pkgname ) {
            this.newVersoin = newVersoin ;
            this.commentVersion = comment ;
            this.updateLink = updateLink ;
            this.pkgname = pkgname ;
            this.title = title ;
            this.typeOfPreview = typeOfPreview ;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(Void... params) {
            onlineNotification(newVersoin, title, commentVersion,updateLink,typeOfPreview,pkgname);
            return "";
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPostExecute(String result) {

        }

    }

}
