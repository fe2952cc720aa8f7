/*
 * Base for the Robolectric tests: each test gets a fresh LocalServer before it and stops it after,
 * and start runs MainActivity through its full setup with a given intent and keeps it in activity.
 * The helpers read the web view's last loaded address, run queued main-thread work and reach the
 * lists and dialog buttons the tests use.
 */
package com.free.videodownloader.browser;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.free.videodownloader.browser.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/** Starts MainActivity as the launcher does, beside a local server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected LocalServer server;
    protected MainActivity activity;

    @Before
    public void startServer() throws Exception {
        server = new LocalServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected MainActivity start(Intent intent) {
        // Setting the component on the caller's intent lets a test pass an intent carrying only
        // extras.
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        return activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    protected MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    protected String loadedUrl() {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    /** Runs the main looper until done holds, for at most ten seconds. */
    protected void waitFor(BooleanSupplier done) throws InterruptedException {
        // Each round checks done, fails once ten seconds have passed, runs all main-looper tasks
        // and sleeps 20 ms, giving background replies time to post back; the failure names the
        // last loaded address.
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out at " + loadedUrl(), System.currentTimeMillis() < end);
            idle();
        }
    }

    protected void waitForLoad(String url) throws InterruptedException {
        waitFor(() -> url.equals(loadedUrl()));
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list that a screen built in code shows. */
    protected static ListView listOf(Activity screen) {
        // A screen built in code puts its list as the only child of the content frame, so child 0
        // is that list.
        return (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    protected static Button dialogButton(int which) {
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which);
    }
}
