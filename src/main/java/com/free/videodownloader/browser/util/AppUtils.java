/*
 * Holds the two permission groups that DialogPermissionUtils and PermissionRequester request from
 * the system, and opens this app's store listing.
 */
package com.free.videodownloader.browser.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

public class AppUtils {
    /** Storage, to save the downloaded videos. */
    public static final String[] permissionFirst = {
            "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};
    /** Notifications, to show a download's progress. */
    public static final String[] permissionSecond = {"android.permission.POST_NOTIFICATIONS"};

    /** Opens this app's store page, on the web where no store app answers. */
    public static void rateApp(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            // The market: scheme reaches an installed store app; with none, startActivity throws
            // ActivityNotFoundException and the same package id is opened as a web page instead.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
