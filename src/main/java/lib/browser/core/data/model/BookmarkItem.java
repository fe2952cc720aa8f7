/*
 * Immutable record of a stored page; type is TYPE_HISTORY or TYPE_BOOKMARK and decides which of
 * DatabaseHelper's lists returns it.
 */
package lib.browser.core.data.model;

/** A stored page: type 1 is a bookmark, type 0 a history entry. */
public class BookmarkItem {
    public static final int TYPE_HISTORY = 0;
    public static final int TYPE_BOOKMARK = 1;

    private final String title;
    private final String url;
    private final int type;

    public BookmarkItem(String title, String url, int type) {
        this.title = title;
        this.url = url;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public int getType() {
        return type;
    }
}
