/*
 * Immutable pair of a video address and its label; VideoListUtils compares items by address only.
 */
package lib.browser.core.data.model;

/** A video found on a page: its address and a label (size or quality). */
public class VideoItem {
    private final String url;
    private final String label;

    public VideoItem(String url, String label) {
        this.url = url;
        this.label = label;
    }

    public String getUrl() {
        return url;
    }

    public String getLabel() {
        return label;
    }
}
