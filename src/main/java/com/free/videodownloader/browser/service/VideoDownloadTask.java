/*
 * Downloads one address to an .mp4 file in the app's download folder on a background thread and
 * reports it in a notification under the given id. The framework calls onPreExecute on the main
 * thread, which creates manager and notification, then doInBackground, whose publishProgress calls
 * arrive in onProgressUpdate, then onPostExecute; the later steps reuse those two fields, so they
 * rely on onPreExecute having run. isDownloading is set at the start and cleared only in
 * onPostExecute.
 */
package com.free.videodownloader.browser.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import androidx.core.app.NotificationCompat;

import com.free.videodownloader.browser.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/** Saves a video in the download folder, showing its progress in a notification. */
public class VideoDownloadTask extends AsyncTask<Void, Integer, Boolean> {
    private static final String CHANNEL_ID = "downloads";

    public boolean isDownloading;
    private Context context;
    private int id;
    private String title;
    private String url;
    private NotificationManager manager;
    private NotificationCompat.Builder notification;

    /** An idle task, that downloads nothing. */
    public VideoDownloadTask() {
    }

    public VideoDownloadTask(Context context, int id, String title, String url) {
        // Keeping the application context means the task holds no reference to the calling screen
        // while it runs.
        this.context = context.getApplicationContext();
        this.id = id;
        this.title = title;
        this.url = url;
    }

    /** The one folder where videos are saved and listed from. */
    public static File getDownloadFolder(Context context) {
        return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    @Override
    protected void onPreExecute() {
        isDownloading = true;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist from Android O on; creating one whose id already exists leaves it in
        // place, so every task may make this call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.downloads), NotificationManager.IMPORTANCE_LOW));
        }
        // Starts as an indeterminate bar, as the length is not known until the connection opens;
        // setOnlyAlertOnce keeps the many updates silent.
        notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(title)
                .setContentText(context.getString(R.string.downloading))
                .setOnlyAlertOnce(true)
                .setProgress(100, 0, true);
        manager.notify(id, notification.build());
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // A null or blank title becomes video; characters not allowed in file names, and control
        // characters, become underscores, so a/b:c is saved as a_b_c.mp4, and equal titles write
        // the same file.
        String name = title == null || title.trim().isEmpty() ? "video" : title.trim();
        File target = new File(getDownloadFolder(context), name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_") + ".mp4");
        try {
            target.getParentFile().mkdirs();
            URLConnection connection = new URL(url).openConnection();
            // -1 when the server sends no length, which turns progress into an indeterminate bar
            // below.
            long length = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int lastPercent = -1;
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                    done += read;
                    // Example: 5,000,000 of 20,000,000 bytes gives 25. Progress is published only
                    // when the percent changes, so about a hundred updates reach the main thread
                    // instead of one per 8 KB chunk; with no length the -1 is sent once.
                    int percent = length > 0 ? (int) (done * 100 / length) : -1;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        publishProgress(percent);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            // A failed or partial download removes its file, so DownloadActivity does not list a
            // broken video.
            target.delete();
            return false;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // -1 shows an indeterminate bar; any other value is the percent of a 100-step bar.
        notification.setProgress(100, Math.max(values[0], 0), values[0] < 0);
        manager.notify(id, notification.build());
    }

    @Override
    protected void onPostExecute(Boolean success) {
        isDownloading = false;
        notification.setProgress(0, 0, false)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentText(context.getString(success ? R.string.download_done : R.string.download_failed));
        manager.notify(id, notification.build());
    }
}
