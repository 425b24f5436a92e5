/*
 * onCreate reads the start folder, extension filter and folder-selection flag from the intent and
 * shows the start folder. showDir fills files and the adapter in step, so one list position
 * indexes both. onFileClick either opens a folder through showDir or finishes with the chosen
 * path.
 */
package com.belmeza;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Picks a file: lists the folders and the files whose extension is in FORMAT_FILTER, starting at
 * START_PATH. A tap on a folder opens it ("../" goes up); a tap on a file, or on "./" when
 * CAN_SELECT_DIR is set, returns RESULT_OK with its path in RESULT_PATH.
 */
public class FileDialog extends Activity {
    public static final String START_PATH = "START_PATH";
    public static final String CAN_SELECT_DIR = "CAN_SELECT_DIR";
    public static final String FORMAT_FILTER = "FORMAT_FILTER";
    public static final String RESULT_PATH = "RESULT_PATH";

    private File current;
    private String[] formats;
    private boolean canSelectDir;
    private final List<File> files = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String start = intent.getStringExtra(START_PATH);
        // Without START_PATH the list starts at the root.
        current = new File(start != null ? start : "/");
        formats = intent.getStringArrayExtra(FORMAT_FILTER);
        canSelectDir = intent.getBooleanExtra(CAN_SELECT_DIR, false);
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> onFileClick(position));
        setContentView(list);
        // Set at once, so leaving with back gives RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        showDir(current);
    }

    private void showDir(File dir) {
        current = dir;
        setTitle(dir.getAbsolutePath());
        files.clear();
        adapter.clear();
        if (canSelectDir) add(dir, "./");
        // The root has no parent, so no "../" is shown there.
        if (dir.getParentFile() != null) add(dir.getParentFile(), "../");
        File[] list = dir.listFiles();
        // listFiles gives null for a folder it cannot read; the folder then shows only its
        // navigation entries.
        if (list == null) list = new File[0];
        Arrays.sort(list);
        // Folders come first, then accepted files, each group in File's path order.
        for (File f : list) if (f.isDirectory()) add(f, f.getName() + "/");
        for (File f : list) if (f.isFile() && accepts(f.getName())) add(f, f.getName());
        adapter.notifyDataSetChanged();
    }

    private void add(File f, String label) {
        files.add(f);
        adapter.add(label);
    }

    private boolean accepts(String name) {
        if (formats == null) return true;
        String lower = name.toLowerCase(Locale.ROOT);
        // Compares case-insensitively with a dot in front: filter "TXT" accepts "notes.txt" but
        // not a file named just "txt".
        for (String ext : formats) if (lower.endsWith("." + ext.toLowerCase(Locale.ROOT))) return true;
        return false;
    }

    private void onFileClick(int position) {
        File f = files.get(position);
        // Both "./" and other folders are directories, so the label tells them apart; only "./"
        // returns a folder.
        if (f.isDirectory() && !(canSelectDir && "./".equals(adapter.getItem(position)))) {
            showDir(f);
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra(RESULT_PATH, f.getAbsolutePath()));
        finish();
    }
}
