/*
 * Fills the shared page list of PageListActivity with the database's history entries, newest
 * first, and hands a tapped page's address back under the key resultUrlHistory.
 */
package com.free.videodownloader.browser.activity;

import java.util.ArrayList;

import lib.browser.core.data.db.DatabaseHelper;
import lib.browser.core.data.model.BookmarkItem;

public class HistoryActivity extends PageListActivity {
    @Override
    protected ArrayList<BookmarkItem> loadItems(DatabaseHelper database) {
        return database.getHistory();
    }

    @Override
    protected String resultKey() {
        return "resultUrlHistory";
    }
}
