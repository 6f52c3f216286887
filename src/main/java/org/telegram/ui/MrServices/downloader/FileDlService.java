/*
 * An IntentService that downloads the APK named by the "adsPackage" and "id" extras into the
 * public Downloads directory. DownloadRequest fills a hidden ".tmp" file and reports its status
 * back. On completion the file is renamed to ".apk" and recorded in settings; on error or
 * interruption the temp file is deleted. The shared fields carry the names from onHandleIntent
 * into the callback, which runs on the download thread.
 */
package org.telegram.ui.MrServices.downloader;

import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.ui.MrServices.MrUtils;

public class FileDlService extends IntentService {


    String adPackage, id, title, downloadUrl, appName;
    Intent dlIntent;
    String dlFileName,dlFilePath,dlFileNameTmp,dlFilePathTmp;

    public FileDlService() {
        super("MyServiceName");

    }


    @Override
    protected void onHandleIntent(Intent intentService) {
        Bundle parameter=intentService.getExtras();
        if(parameter!=null){
            id  = parameter.getString("id");
            title  = parameter.getString("title");
            downloadUrl  = parameter.getString("downloadPath");
            adPackage  = parameter.getString("adsPackage");
        }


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

        // Resets the app-wide ApplicationLoader.DIR_DOWNLOAD for every caller. mkdir creates only
        // the last directory level.
        ApplicationLoader.DIR_DOWNLOAD = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!ApplicationLoader.DIR_DOWNLOAD.exists()) {
            ApplicationLoader.DIR_DOWNLOAD.mkdir();
        }
        // Keeps the text after the last dot. Example: "com.example.game" with id "7" gives
        // "/.game-7.tmp". A name without a dot is kept whole, and a missing extra throws.
        appName = adPackage.substring((adPackage.lastIndexOf('.')+1),adPackage.length());
        dlFileNameTmp="/."+appName+"-"+id+".tmp";
        dlFilePathTmp = ApplicationLoader.DIR_DOWNLOAD +dlFileNameTmp;
        if (MrUtils.isNetworkConnected(getApplicationContext())) {
            DownloadRequest request = new DownloadRequest();
            request.listener(new DownloadRequest.OnProgressDownloadListener() {
                @Override
                public void onProgressDownload(int percent, int downloadedSize, int fileSize) {

            }

                @Override
                public void downloadStatus(int status) {

                    // Deleting on failure means the next attempt restarts from zero instead of
                    // resuming. An IO_EXCEPTION followed by DOWNLOAD_INTERRUPT deletes twice, and
                    // the second delete does nothing.
                    switch (status){
                        case DownloadRequest.DOWNLOAD_COMPLTE:
                            File from = new File(dlFilePathTmp);
                            // The regex "/." drops the hiding dot. Example: "/.game-7.tmp" becomes
                            // "/game-7.apk".
                            dlFileName = dlFileNameTmp.replaceFirst("/.", "/").replace(".tmp", ".apk");
                            dlFilePath = ApplicationLoader.DIR_DOWNLOAD +dlFileName;
                            File to = new File(dlFilePath);
                            from.renameTo(to);
                            // Saved as title, package, path and 0, joined by "##" under the key
                            // "dlAppInfo"; a later download overwrites it.
                            MrUtils.setAppSettings(getApplicationContext(), "dlAppInfo", title +"##"+adPackage+"##"+dlFilePath+"##"+0);
                            break;
                        case DownloadRequest.IO_EXCEPTION:
                            deleteIncompleteFile();
                            break;
                        case DownloadRequest.UNKNOWN_EXCEPTION: deleteIncompleteFile(); break;
                        case DownloadRequest.DOWNLOAD_INTERRUPT:  deleteIncompleteFile(); break;
                    }
                }
            }).downloadPath(downloadUrl).filepath(dlFilePathTmp).download();

        }
    }

    /**
     * delete's result is ignored, so a missing file needs no check.
     */
    public void deleteIncompleteFile(){
        File deleteFlie = new File(dlFilePathTmp);
        deleteFlie.delete();
    }



    class NotificationAsyncTask extends AsyncTask<Void, Integer, String> {
        String id, title, downloadPath;
        public NotificationAsyncTask(String id, String title, String downloadPath ) {
            this.id = id ;
            this.title = title ;
            this.downloadPath = downloadPath ;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(Void... params) {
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
