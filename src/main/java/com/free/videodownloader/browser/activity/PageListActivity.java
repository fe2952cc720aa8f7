/*
 * Base for screens that list stored pages: a subclass supplies the items through loadItems and the
 * extra's key through resultKey, and onCreate builds a plain list in code. Each row shows the
 * title above the address; a tap sets RESULT_OK with the address as an extra and closes, so the
 * caller reads it in its activity result.
 */
package com.free.videodownloader.browser.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import lib.browser.core.data.db.DatabaseHelper;
import lib.browser.core.data.model.BookmarkItem;

/** Lists stored pages; a tap hands the page's address back under resultKey() and closes. */
public abstract class PageListActivity extends AppCompatActivity {
    protected abstract ArrayList<BookmarkItem> loadItems(DatabaseHelper database);

    protected abstract String resultKey();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // items is final so the click listener reads the very list the labels came from; index i
        // of labels is index i of items.
        final ArrayList<BookmarkItem> items = loadItems(DatabaseHelper.getInstance(this));
        ArrayList<String> labels = new ArrayList<>();
        for (BookmarkItem item : items) {
            labels.add(item.getTitle() + "\n" + item.getUrl());
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                setResult(RESULT_OK, new Intent().putExtra(resultKey(), items.get(index).getUrl()));
                finish();
            }
        });
        setContentView(listView);
    }
}
