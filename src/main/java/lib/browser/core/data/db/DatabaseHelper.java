/*
 * Keeps bookmarks and history in one SQLite table told apart by the type column, behind one helper
 * per process from getInstance. insertItem writes a row of any type; getBookmarks and getHistory
 * both go through getItems, which filters by type and orders by descending _id. Nothing removes
 * duplicates, so a page stored twice is listed twice.
 */
package lib.browser.core.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import lib.browser.core.data.model.BookmarkItem;

/** Bookmarks and history, in one table of items. */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "browser.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_ITEMS = "items";

    private static DatabaseHelper instance;

    /**
     * Synchronized so two threads arriving at once cannot build two helpers; the application
     * context keeps the singleton from holding a screen.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_ITEMS
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT NOT NULL, type INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops every stored bookmark and history row and creates the empty table
        // again.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ITEMS);
        onCreate(db);
    }

    /** Returns the new row's id, or -1 when it could not be stored. */
    public long insertItem(BookmarkItem item) {
        ContentValues values = new ContentValues();
        values.put("title", item.getTitle());
        values.put("url", item.getUrl());
        values.put("type", item.getType());
        return getWritableDatabase().insert(TABLE_ITEMS, null, values);
    }

    public ArrayList<BookmarkItem> getBookmarks() {
        return getItems(BookmarkItem.TYPE_BOOKMARK);
    }

    public ArrayList<BookmarkItem> getHistory() {
        return getItems(BookmarkItem.TYPE_HISTORY);
    }

    /** The items of one type, newest first. */
    private ArrayList<BookmarkItem> getItems(int type) {
        ArrayList<BookmarkItem> items = new ArrayList<>();
        // Only title and url are read, so column 0 is title and 1 is url below, and the type comes
        // from the argument; AUTOINCREMENT ids only grow, so _id DESC puts the latest insert
        // first.
        Cursor cursor = getReadableDatabase().query(TABLE_ITEMS, new String[]{"title", "url"}, "type = ?",
                new String[]{String.valueOf(type)}, null, null, "_id DESC");
        try {
            while (cursor.moveToNext()) {
                items.add(new BookmarkItem(cursor.getString(0), cursor.getString(1), type));
            }
        } finally {
            cursor.close();
        }
        return items;
    }
}
