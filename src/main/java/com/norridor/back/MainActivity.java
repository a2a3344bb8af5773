/*
 * Walks the external storage directory once at creation and collects every file whose lowercased
 * name ends in one of the listed extensions. It shows the names in a plain ListView, and a tap
 * starts PlayerActivity with the matching full path as the "url" extra. The two lists are filled
 * side by side, so one position addresses both.
 */
package com.norridor.back;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/** Lists the video files on the device's storage; a tap plays one in PlayerActivity. */
public class MainActivity extends AppCompatActivity {

    private static final String[] VIDEO_EXTENSIONS = {".mp4", ".mkv", ".webm", ".3gp", ".avi", ".mov", ".m4v", ".ts"};
    private final ArrayList<String> paths = new ArrayList<>();
    private final ArrayList<String> names = new ArrayList<>();

    @Override
    protected void onCreate(Bundle _savedInstanceState) {
        super.onCreate(_savedInstanceState);
        ListView listview1 = new ListView(this);
        setContentView(listview1);
        // The scan finishes before the adapter is set, so the list is complete when it is first
        // shown.
        _find_videos(Environment.getExternalStorageDirectory());
        listview1.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listview1.setOnItemClickListener((_parent, _view, _position, _id) -> {
            Intent intent = new Intent(this, PlayerActivity.class);
            intent.putExtra("url", paths.get(_position));
            startActivity(intent);
        });
    }

    private void _find_videos(File _folder) {
        File[] files = _folder.listFiles();
        // listFiles returns null for a folder it can't read or for a non-directory, so that folder
        // is skipped rather than failing the scan.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                _find_videos(file);
            } else {
                for (String extension : VIDEO_EXTENSIONS) {
                    // Locale.ROOT keeps the lowercasing independent of the device language, so
                    // "CLIP.MP4" matches ".mp4". The break keeps each file to one entry in both
                    // lists.
                    if (file.getName().toLowerCase(Locale.ROOT).endsWith(extension)) {
                        paths.add(file.getPath());
                        names.add(file.getName());
                        break;
                    }
                }
            }
        }
    }
}
