/*
 * Checks that finished pages enter history unless the save-history setting is 0, that the bookmark
 * menu stores the current page, and that both list screens hand a tapped address back so
 * MainActivity loads it. The database singleton is shared across the starts within a test, so
 * earlier pages stay stored.
 */
package com.free.videodownloader.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.free.videodownloader.browser.activity.BookmarksActivity;
import com.free.videodownloader.browser.activity.HistoryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import lib.browser.core.data.db.DatabaseHelper;
import lib.browser.core.data.model.BookmarkItem;

/** History, bookmarks and their screens. */
public class BookmarksHistoryTest extends AppTest {
    /**
     * Reduces items to their addresses so assertions can use contains.
     */
    private static ArrayList<String> urls(ArrayList<BookmarkItem> items) {
        ArrayList<String> urls = new ArrayList<>();
        for (BookmarkItem item : items) {
            urls.add(item.getUrl());
        }
        return urls;
    }

    /**
     * The shadow web view only records loadUrl, so the test calls the client's onPageFinished
     * itself to reach the history code.
     */
    private void finishPage(String url) {
        activity.webView.loadUrl(url);
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, url);
    }

    @Test
    public void finishedPageIsHistoryUnlessSwitchedOff() {
        DatabaseHelper database = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        start();
        finishPage("https://example.com/kept");
        assertTrue(urls(database.getHistory()).contains("https://example.com/kept"));
        // A page seen starting before it finishes must still land in history.
        start().webView.getWebViewClient().onPageStarted(activity.webView, "https://example.com/status", null);
        finishPage("https://example.com/status");
        assertTrue(urls(database.getHistory()).contains("https://example.com/status"));
        // commit writes synchronously, so the next start already reads 0 and must not store the
        // page.
        RuntimeEnvironment.getApplication().getSharedPreferences("video_downloader_settings", 0).edit()
                .putInt("settings_save_history", 0).commit();
        start();
        finishPage("https://example.com/private");
        assertFalse(urls(database.getHistory()).contains("https://example.com/private"));
    }

    @Test
    public void bookmarkMenuStoresThePage() {
        start();
        finishPage("https://example.com/marked");
        shadowOf(activity).clickMenuItem(R.id.action_bookmark);
        assertEquals(activity.getString(R.string.add_bookmark_success), ShadowToast.getTextOfLatestToast());
        assertTrue(urls(DatabaseHelper.getInstance(activity).getBookmarks()).contains("https://example.com/marked"));
    }

    /** Opens the screen from its card, taps its first item and hands the result back to MainActivity. */
    private void pickFromScreen(int card, Class<? extends Activity> screen, String url) throws Exception {
        // The card must start the screen for a result; the captured intent then builds that
        // screen, so it runs with what MainActivity sent.
        start().findViewById(card).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        Activity list = Robolectric.buildActivity(screen, opened).setup().get();
        ListView listView = listOf(list);
        // Row 0 is the newest item, the one just inserted, and its label holds the address.
        assertTrue(listView.getAdapter().getItem(0).toString().contains(url));
        shadowOf(listView).performItemClick(0);
        assertTrue(list.isFinishing());
        // The result is delivered back by hand as the system would, and MainActivity must then
        // load the returned address.
        shadowOf(activity).receiveResult(opened, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        waitForLoad(url);
    }

    @Test
    public void bookmarksScreenHandsTheTappedPageBack() throws Exception {
        String page = server.serve("/bookmark", 200, "text/html", "<p>b".getBytes());
        // Type 1 is TYPE_BOOKMARK; the history test uses 0, TYPE_HISTORY.
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).insertItem(new BookmarkItem("B", page, 1));
        pickFromScreen(R.id.cardView_bookmark, BookmarksActivity.class, page);
    }

    @Test
    public void historyScreenHandsTheTappedPageBack() throws Exception {
        String page = server.serve("/history", 200, "text/html", "<p>h".getBytes());
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).insertItem(new BookmarkItem("H", page, 0));
        pickFromScreen(R.id.cardView_history, HistoryActivity.class, page);
    }
}
