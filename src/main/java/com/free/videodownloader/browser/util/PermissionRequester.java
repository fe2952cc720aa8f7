/*
 * Requests the notification permission straight away under code 102, with no explanation dialog
 * first, unlike DialogPermissionUtils.
 */
package com.free.videodownloader.browser.util;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

public class PermissionRequester {
    public static final int REQUEST_NOTIFICATIONS = 102;

    /** Asks for the permissions of AppUtils.permissionSecond. */
    public static void requestPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, AppUtils.permissionSecond, REQUEST_NOTIFICATIONS);
    }
}
