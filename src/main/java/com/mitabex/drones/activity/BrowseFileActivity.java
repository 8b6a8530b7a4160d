/*
 * Lists the files in the app's "record" folder as plain text rows, newest modified first, and
 * opens a tapped one in whichever app handles its MIME type. It hands that app a content URI with
 * read permission. The files list and the row names are built in the same order, so a row's
 * position indexes files directly.
 */
package com.mitabex.drones.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mitabex.drones.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The media library: the photos and videos the app saved on the phone, newest first. A tap opens
 * one in the phone's viewer.
 */
public class BrowseFileActivity extends Activity implements AdapterView.OnItemClickListener {

    /**
     * Filled once in onCreate and then only read, so its order stays the one the rows show.
     */
    private final List<File> files = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File[] list = new File(AppUtils.getAppStoragePath(this, "record", false)).listFiles();
        // listFiles returns null when the folder is missing or unreadable; the screen then shows
        // an empty list.
        if (list != null) files.addAll(Arrays.asList(list));
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // b before a sorts descending, so a file modified later gets a smaller position.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        List<String> names = new ArrayList<>();
        for (File file : files) names.add(file.getName());
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(this);
        setContentView(listView);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File file = files.get(position);
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // getUriForFile needs a provider with this package-name-plus-".fileprovider" authority,
        // and it throws for a file outside that provider's configured paths.
        intent.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file),
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        // Lets the viewing app read this one URI without any storage permission of its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }
}
