/*
 * Pairs a VideoDownloadTask with the id its notification is posted under, so either can be found
 * from the other.
 */
package lib.browser.core.data.model;

import com.free.videodownloader.browser.service.VideoDownloadTask;

/** A download started by the app, under its notification id. */
public class DownloadRecord {
    public final VideoDownloadTask task;
    public final int id;

    public DownloadRecord(VideoDownloadTask task, int id) {
        this.task = task;
        this.id = id;
    }
}
