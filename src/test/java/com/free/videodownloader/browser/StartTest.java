/*
 * Robolectric tests of how MainActivity starts: the home screen it shows, and the order and
 * conditions of its runtime permission requests. Each test starts the activity with the inherited
 * start helpers, then reads what was requested from the activity's shadow and drives dialogs
 * through dialogButton and idle.
 */
package com.free.videodownloader.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.free.videodownloader.browser.activity.MainActivity;
import com.free.videodownloader.browser.util.AppUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The start, its permissions and the ads stand-in. */
public class StartTest extends AppTest {
    /**
     * Each card listed here must have a TextView with non-empty text as its first child.
     */
    private static final int[] CARDS = {R.id.cardView_fk, R.id.cardView_itgm, R.id.cardView_dmtn,
            R.id.cardView_bookmark, R.id.cardView_history, R.id.cardView_download, R.id.cardView_rate};

    @Test
    public void launcherShowsHomeScreenAndAsksForPermissions() {
        // Checks that the manifest's launcher entry resolves to MainActivity, then starts through
        // that same intent.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.free.videodownloader.browser");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        start(launch);
        assertEquals(View.VISIBLE, activity.homeLayout.getVisibility());
        for (int card : CARDS) {
            assertTrue(((TextView) ((CardView) activity.findViewById(card)).getChildAt(0)).getText().length() > 0);
        }
        assertNotNull(activity.findViewById(R.id.textView_Blink).getAnimation());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fabDownload).getVisibility());
        assertNotNull(activity.findViewById(R.id.adView));
        // permissionSecond is requested first; permissionFirst follows only after the latest
        // dialog's positive button is pressed and the looper idles.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(AppUtils.permissionSecond, request.requestedPermissions);
        dialogButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertArrayEquals(AppUtils.permissionFirst, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void grantedPermissionsAreNotAskedAgain() {
        // With both sets granted beforehand, no request is made and no dialog appears.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AppUtils.permissionFirst);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AppUtils.permissionSecond);
        start();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void storageIsNotAskedOnAndroid13AndARefusalClosesTheApp() {
        // With only permissionSecond granted, no request is made at all, so permissionFirst is not
        // asked under the configuration this test runs in.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AppUtils.permissionSecond);
        start();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // Feeds a denied write-storage result directly with request code 1, which must make the
        // activity finish.
        activity.onRequestPermissionsResult(1, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }
}
