/*
 * Builds a one-list screen in code from the files in VideoDownloadTask's download folder, sorted
 * by path, and opens the tapped file in an app that views video through a FileProvider content
 * address with read access granted. The same sorted array feeds both the shown names and the tap
 * handler, so row position equals array index.
 */
package com.free.videodownloader.browser.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.free.videodownloader.browser.service.VideoDownloadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** Lists the saved videos; a tap opens one in a video player. */
public class DownloadActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File[] listed = VideoDownloadTask.getDownloadFolder(this).listFiles();
        // listFiles gives null when the folder is missing or unreadable; the empty array then
        // shows an empty list instead of failing.
        final File[] files = listed == null ? new File[0] : listed;
        Arrays.sort(files);
        ArrayList<String> names = new ArrayList<>();
        for (File file : files) {
            names.add(file.getName());
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The authority is the package name plus .fileprovider, which has to match the
                // provider the app declares; files[index] is right because names was filled in the
                // same sorted order.
                intent.setDataAndType(FileProvider.getUriForFile(DownloadActivity.this,
                        getPackageName() + ".fileprovider", files[index]), "video/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
            }
        });
        setContentView(listView);
    }
}
