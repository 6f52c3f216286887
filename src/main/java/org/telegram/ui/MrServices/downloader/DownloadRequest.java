/*
 * Downloads a URL into a local file on a background thread, resuming from the length of any
 * existing file through an HTTP Range header. Callers set the listener, downloadPath and filepath
 * through chained setters, then call download(), which starts the thread and returns at once.
 * Progress goes to the application's main handler, while the completion, error and interrupt
 * statuses are called directly on the worker thread. The byte counters are never reset, so one
 * instance serves one download.
 */
package org.telegram.ui.MrServices.downloader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.telegram.messenger.ApplicationLoader;

public class DownloadRequest{

    /**
     * Bytes on disk: seeded with the resume offset, then grown per chunk. The finally block
     * compares it with fileLength to choose between completion and interruption.
     */
    private int downloadedFileSize = 0;
    public static final int DOWNLOAD_COMPLTE = +1;
    public static final int DOWNLOAD_INTERRUPT = -1;
    public static final int IO_EXCEPTION = -2;
    public static final int UNKNOWN_EXCEPTION = -3;
    /**
     * Byte offset where writing resumes, set to one less than the existing file's length so the
     * last byte on disk is fetched and written again.
     */
    private long previosFileSize = 0; //if file not exist we set to 0 to start downloading
    /**
     * Expected total size. The finally block reads this field because the local variable of the
     * same name exists only inside the try block.
     */
    private int fileLength;
    private int percent = 0;
    private OnProgressDownloadListener listener;
    private File downloadedFile = null;
    private RandomAccessFile accessFile;
    private InputStream input;
    private BufferedInputStream bis;
    private String filepath;
    private String downloadPath;

    public DownloadRequest listener(OnProgressDownloadListener value){
        listener = value;
        return this;
    }

    public DownloadRequest download(){
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        int fileLength;
                        URL url = new URL(downloadPath);
                        URLConnection link = url.openConnection();
                        downloadedFile = new File(filepath);
                        //Check file exist or append to continue download
                        if (downloadedFile.exists() && downloadedFile.length() > 0) {
                            // Example: a 1000-byte file gives offset 999 and the header
                            // "bytes=999-". Writing then restarts at position 999. The int cast
                            // truncates lengths above 2 GB.
                            previosFileSize = (int) downloadedFile.length() - 1;
                            link.setRequestProperty("Range", "bytes=" + previosFileSize + "-");//for continue download, point previous file size
                        } else {
                            previosFileSize = 0;
                        }
                        link.setDoInput(true);
                        link.setDoOutput(true);
                        link.connect();
                        // The content length is taken as the bytes after the offset. Example: 500
                        // reported plus offset 999 gives a total of 1499. An unknown length is
                        // reported as -1 and lowers the total by one.
                        fileLength = link.getContentLength();
                        fileLength += previosFileSize; //set total file size
                        DownloadRequest.this.fileLength = fileLength;
                        downloadedFileSize += previosFileSize;
                         /*temporarily store file from input*/
                        input = new BufferedInputStream(link.getInputStream());
                        // Mode "rw" creates the file if it is missing and keeps any existing
                        // content, so the seek below can continue it.
                        accessFile = new RandomAccessFile(downloadedFile, "rw");
                        byte data[] = new byte[8192];
                        int count;
                        bis = new BufferedInputStream(input, 8192);
                        //point(seek) last download position
                        accessFile.seek(previosFileSize);
                        while ((count = input.read(data, 0, data.length)) != -1) {
                            accessFile.write(data, 0, count);
                            //report download progress
                            if (listener != null) {
                                // Bytes are counted only when a listener is set; both the
                                // completion test and the interrupt test read this total.
                                downloadedFileSize += count;
                                // The 100L multiplier keeps the product in long, so it cannot
                                // overflow int. Example: 750 of 1499 gives 50.
                                percent = (int) ((downloadedFileSize * 100L) / fileLength);
                                // The posted runnable reads the fields when it runs, not when it
                                // is posted, so it may report a later percent than this chunk's.
                                ApplicationLoader.HANDLER.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onProgressDownload(percent, downloadedFileSize, DownloadRequest.this.fileLength);
                                    }
                                });

                            }
                        }
                        // Completion needs an exact byte match with the expected total, for
                        // example 1499 of 1499.
                        if (listener != null && fileLength == downloadedFileSize) {
                            listener.downloadStatus(DOWNLOAD_COMPLTE);
                        }



                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        if (listener != null) {
                            listener.downloadStatus(UNKNOWN_EXCEPTION);
                        }
                    } catch (IOException e) {
                        if (listener != null) {
                            listener.downloadStatus(IO_EXCEPTION);
                        }
                    }
                    finally {
                        try {
                            // Runs after success and after both catch blocks. A short total
                            // therefore sends DOWNLOAD_INTERRUPT, which can follow an IO_EXCEPTION
                            // already sent for the same download.
                            if (listener != null && fileLength>downloadedFileSize ){
                                listener.downloadStatus(DOWNLOAD_INTERRUPT);
                            }
                            if(accessFile!=null)
                                accessFile.close();

                            if (input != null) {
                                input.close();
                            }
                            if (bis != null) {
                                bis.close();
                            }
                        } catch (IOException e) {}

                    }

                }

            });
            // The worker thread does all network and file work. Any status reaches the listener
            // only after download() has returned.
            thread.start();
        return this;
    }

    public DownloadRequest downloadPath(String value){
        this.downloadPath = value;
        return this;
    }

    public DownloadRequest filepath(String value){
        this.filepath = value;
        return this;
    }




    /**
     * status receives one of the constants above. Progress gives a percent from 0 to 100, the
     * bytes so far and the expected total.
     */
    public interface OnProgressDownloadListener{
        void downloadStatus(int status);
        void onProgressDownload(int percent, int downloadedSize, int fileSize);
    }
}
