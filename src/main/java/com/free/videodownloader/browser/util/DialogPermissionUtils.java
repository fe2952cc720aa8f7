/*
 * Explains the need for storage in a dialog before asking for it; REQUEST_STORAGE lets the
 * activity's permission-result callback tell this request apart from PermissionRequester's
 * REQUEST_NOTIFICATIONS.
 */
package com.free.videodownloader.browser.util;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.free.videodownloader.browser.R;

public class DialogPermissionUtils {
    public static final int REQUEST_STORAGE = 101;

    /** Says why the app needs storage; OK asks for AppUtils.permissionFirst. */
    public static void showPermissionDialog(final Activity activity) {
        // Only a positive button is set, so dismissing the dialog by back or an outside tap
        // requests nothing.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.permission_title)
                .setMessage(R.string.permission_message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(activity, AppUtils.permissionFirst, REQUEST_STORAGE);
                    }
                })
                .show();
    }
}
