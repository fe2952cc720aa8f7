/*
 * Robolectric tests of how MainActivity gathers videos into videoList and acts on them. Videos
 * come from resources seen by the WebViewClient, from visited page URLs and from the FBDownloader
 * JavaScript bridge. The tests also cover the download button's dialogs, and a saved file that
 * DownloadActivity then lists and opens. Videos are served by the inherited LocalServer, whose hit
 * counter and gate let a test wait for background requests and hold a download while it is still
 * running.
 */
package com.free.videodownloader.browser;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.webkit.WebViewClient;

import com.free.videodownloader.browser.activity.DownloadActivity;
import com.free.videodownloader.browser.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import lib.browser.core.data.model.VideoItem;

/** Finding, downloading and opening videos. */
public class VideoTest extends AppTest {
    private static final byte[] VIDEO = new byte[300_000];

    @Test
    public void videosOfAPageAreListed() throws Exception {
        String big = server.serve("/big.mp4", 200, "video/mp4", VIDEO);
        String small = server.serve("/small.mp4", 200, "video/mp4", new byte[50_000]);
        String text = server.serve("/text", 200, "text/plain", VIDEO);
        WebViewClient client = shadowOf(start().webView).getWebViewClient();
        // Only big is kept: small differs from it only in size, and text differs only in content
        // type. The bytestart parameter is dropped from the listed URL while a=1 stays.
        for (String url : new String[]{small, text, big + "?a=1&bytestart=5"}) {
            client.onLoadResource(activity.webView, url);
        }
        // Three loaded resources lead to five server hits, so some are fetched more than once; the
        // sleep and idle let that background work finish and reach the activity.
        waitFor(() -> server.hits.get() == 5);
        Thread.sleep(300);
        idle();
        assertEquals(1, activity.videoList.size());
        assertEquals(big + "?a=1", activity.videoList.get(0).getUrl());
        assertEquals("0.2 MB", activity.videoList.get(0).getLabel());
        // A visited dailymotion video page is added at once as the second entry, with no wait and
        // no server request.
        client.doUpdateVisitedHistory(activity.webView, "https://www.dailymotion.com/video/x1", false);
        assertEquals("https://www.dailymotion.com/video/x1", activity.videoList.get(1).getUrl());
        // Looks up the object registered under FBDownloader; its one-argument processVideo adds a
        // third entry asynchronously, hence the waitFor.
        MainActivity.FacebookJsBridge bridge =
                (MainActivity.FacebookJsBridge) shadowOf(activity.webView).getJavascriptInterface("FBDownloader");
        bridge.processVideo(big);
        waitFor(() -> activity.videoList.size() == 3);
        // Made from another thread, as a JavaScript bridge call arrives off the main thread; once
        // the looper idles, a dialog offering download is shown.
        Thread tap = new Thread(() -> bridge.processVideo(big, "1"));
        tap.start();
        tap.join();
        idle();
        assertEquals(activity.getString(R.string.download), dialogButton(BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void downloadButtonGivesNoticeChoiceOrPickList() {
        View fab = start().findViewById(R.id.fabDownload);
        fab.performClick();
        assertEquals(activity.getString(R.string.ok), dialogButton(BUTTON_POSITIVE).getText().toString());
        activity.videoList.add(new VideoItem("https://example.com/1.mp4", "1 MB"));
        fab.performClick();
        assertEquals(activity.getString(R.string.download), dialogButton(BUTTON_POSITIVE).getText().toString());
        dialogButton(BUTTON_NEGATIVE).performClick();
        idle();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals("video/*", open.getType());
        assertEquals("https://example.com/1.mp4", open.getDataString());
        activity.videoList.add(new VideoItem("https://example.com/2.mp4", "2 MB"));
        fab.performClick();
        assertEquals(activity.getString(R.string.cancel), dialogButton(BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void downloadSavesTheVideoForTheDownloadsScreen() throws Exception {
        byte[] video = new byte[200_000];
        // The seeded random bytes make the later byte-for-byte file comparison catch truncated or
        // zero-filled output, and they are the same on every run.
        new Random(1).nextBytes(video);
        String url = server.serve("/v.mp4", 200, "video/mp4", video);
        // The gate holds the server's answer, so the download is still running when the downloads
        // card is tapped.
        server.gate = new CountDownLatch(1);
        // The colon in this title becomes an underscore in the saved name, My_ video.mp4.
        start().setPageInfo(url, "My: video");
        activity.videoList.add(new VideoItem(url, "0.1 MB"));
        activity.findViewById(R.id.fabDownload).performClick();
        dialogButton(BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.downloader.isDownloading);
        // The running downloader must also be the latest entry in the static downloadTasks list.
        assertSame(activity.downloader, MainActivity.downloadTasks.get(MainActivity.downloadTasks.size() - 1).task);
        activity.findViewById(R.id.cardView_download).performClick();
        assertEquals("downloading please wait", ShadowToast.getTextOfLatestToast());
        server.gate.countDown();
        // Once the download finishes, a notification exists under downloadCounter, and the
        // downloads card opens DownloadActivity instead of showing the wait toast.
        waitFor(() -> !activity.downloader.isDownloading);
        assertNotNull(shadowOf(activity.getSystemService(NotificationManager.class))
                .getNotification(MainActivity.downloadCounter));
        activity.findViewById(R.id.cardView_download).performClick();
        Activity screen = Robolectric.buildActivity(DownloadActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("My_ video.mp4", listOf(screen).getAdapter().getItem(0));
        // The file lands in the app's external downloads directory and holds exactly the served
        // bytes.
        assertArrayEquals(video, Files.readAllBytes(
                new File(screen.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "My_ video.mp4").toPath()));
        shadowOf(listOf(screen)).performItemClick(0);
        assertEquals("video/*", shadowOf(screen).getNextStartedActivity().getType());
    }

    @Test
    public void facebookVideoIdMustStayInItsFolder() {
        // An id with a parent-directory step is refused with a failure toast, while a plain
        // numeric id starts the download.
        start().processVideo("https://example.com/v.mp4", "../x");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download Failed"));
        activity.processVideo("https://example.com/v.mp4", "123");
        assertEquals("Download Started", ShadowToast.getTextOfLatestToast());
    }
}
