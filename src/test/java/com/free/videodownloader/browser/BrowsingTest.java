/*
 * Drives MainActivity through its address field, cards, menu and back key, using pages from
 * LocalServer, and checks which address the web view loads or which activity starts. type enters
 * text and fires the done action as a keyboard would; network loads are awaited with waitFor,
 * while store and back checks are read at once.
 */
package com.free.videodownloader.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.free.videodownloader.browser.util.UrlUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Opening pages, the menu, back and the start-up page. */
public class BrowsingTest extends AppTest {
    private void type(String text) {
        activity.urlEdit.setText(text);
        activity.urlEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void typedAddressOpensAndOtherwiseTheFallback() throws Exception {
        String page = server.serve("/page", 200, "text/html", "<p>hi".getBytes());
        start();
        type(page);
        waitForLoad(page);
        type("cute cats");
        waitForLoad(UrlUtils.fallbackUrl("cute cats"));
        // A server stopped right after it starts gives an address that refuses connections, so
        // MainActivity must fall back to a search for that typed address.
        LocalServer gone = new LocalServer();
        gone.stop();
        type(gone.url("/"));
        waitForLoad(UrlUtils.fallbackUrl(gone.url("/")));
    }

    @Test
    public void youtubeGivesTheWarningAndGoogle() throws Exception {
        start();
        type("https://www.youtube.com/watch?v=1");
        assertEquals(activity.getString(R.string.war_youtube),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // A YouTube address must show the warning dialog and still lead to a Google page.
        waitFor(() -> loadedUrl() != null && loadedUrl().contains("google.com"));
    }

    @Test
    public void cardAndValueExtraOpenTheirPages() throws Exception {
        start().findViewById(R.id.cardView_dmtn).performClick();
        waitFor(() -> loadedUrl() != null && loadedUrl().contains("www.dailymotion.com"));
        String page = server.serve("/shared", 200, "text/html", "<p>hi".getBytes());
        // A launch intent with the extra value opens that address directly.
        start(new Intent().putExtra("value", page));
        waitForLoad(page);
    }

    @Test
    public void rateOpensTheStorePage() {
        start().findViewById(R.id.cardView_rate).performClick();
        // Robolectric records startActivity without resolving it, so the market: attempt in
        // AppUtils.rateApp succeeds and the web fallback is not used.
        assertEquals("market://details?id=com.free.videodownloader.browser",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void startUpPageOpensTheHomePageOrTheLastPage() throws Exception {
        String home = server.serve("/home", 200, "text/html", "<p>home".getBytes());
        String last = server.serve("/last", 200, "text/html", "<p>last".getBytes());
        RuntimeEnvironment.getApplication().getSharedPreferences("video_downloader_settings", 0).edit()
                .putInt("settings_start_up_page", 1).putString("settings_home_page_url", home).commit();
        start();
        waitForLoad(home);
        type(last);
        waitForLoad(last);
        activity.onPause();
        RuntimeEnvironment.getApplication().getSharedPreferences("video_downloader_settings", 0).edit()
                .putInt("settings_start_up_page", 2).commit();
        start();
        waitForLoad(last);
    }

    @Test
    public void menuAndBackKey() throws Exception {
        String page = server.serve("/page", 200, "text/html", "<p>hi".getBytes());
        // Refresh must load what is in the address field.
        start().urlEdit.setText(page);
        shadowOf(activity).clickMenuItem(R.id.action_refresh_page);
        waitForLoad(page);
        // setCanGoBack steers the back key: with history it goes back once in the web view,
        // without it the activity finishes, as the back menu item also does.
        shadowOf(activity.webView).setCanGoBack(true);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        shadowOf(activity.webView).setCanGoBack(false);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        shadowOf(start()).clickMenuItem(R.id.action_back);
        assertTrue(activity.isFinishing());
    }
}
