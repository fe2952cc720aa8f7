/*
 * Tests that visiting a vimeo.com video page makes MainActivity fetch the player configuration
 * from the URL template in the vimeo.config.url property, with %s taking the video id. It then
 * lists the progressive files found there; here the template points at LocalServer.
 */
package com.free.videodownloader.browser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;

/** Videos on vimeo.com: the qualities of the player configuration served on this machine. */
public class VimeoTest extends AppTest {
    @After
    public void clearConfigUrl() {
        // System properties are shared by the whole JVM, so clearing the property keeps later
        // tests off this server.
        System.clearProperty("vimeo.config.url");
    }

    private void visitVimeo(int status, String config) throws Exception {
        server.serve("/config/76979871", status, "application/json", config.getBytes());
        System.setProperty("vimeo.config.url", server.url("/config/%s"));
        shadowOf(start().webView).getWebViewClient()
                .doUpdateVisitedHistory(activity.webView, "https://vimeo.com/76979871", false);
        // The sleep and idle after the single hit let the parsed list reach the activity.
        waitFor(() -> server.hits.get() == 1);
        Thread.sleep(200);
        idle();
    }

    @Test
    public void vimeoPageListsItsFiles() throws Exception {
        visitVimeo(200, "{'request':{'files':{'progressive':[{'quality':'240p','url':'u240'},"
                + "{'quality':'720p','url':'u720'},{'quality':'1080p','url':'u1080'}]}}}");
        // Of 240p, 720p and 1080p only two are listed, highest quality first, so 240p is left out.
        assertEquals(2, activity.videoList.size());
        assertEquals("u1080", activity.videoList.get(0).getUrl());
        assertEquals("720p", activity.videoList.get(1).getLabel());
    }

    @Test
    public void serverErrorListsNothing() throws Exception {
        // An error status leaves the list empty.
        visitVimeo(500, "{}");
        assertEquals(0, activity.videoList.size());
    }
}
