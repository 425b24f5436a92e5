package com.belmeza;

import android.content.Intent;

import java.util.HashMap;

import app.data.WordSelector;

/**
 * Loads level words off the UI thread, then opens the level explanation page.
 */
class LevelExplainThread extends Thread {
    final MainActivity host;
    final int levelIndex;

    LevelExplainThread(MainActivity src, int index) {
        super();
        this.host = src;
        this.levelIndex = index;
    }

    @Override
    public void run() {
        Intent explain;
        try {
            // Only indices 0 and 1 preload words: presets 4 and 5 load the level '5' and '4'
            // assets, the levels that ItemInfo (5 - index) opens.
            if (levelIndex < 2)
                WordSelector.getInstance().getPresetList(levelIndex + 4);
        } catch (Exception e) {
        } finally {
            // The explanation page opens even when loading failed
            host.progressDialog.dismiss();
            explain = new Intent(host, explain_activity.class);
            HashMap<String, String> hash = new HashMap<>();
            hash.put("ItemName", "levelChar");
            hash.put("ItemInfo", String.valueOf(5 - levelIndex));
            String showTitle = host.getResources().getStringArray(R.array.japan_array)[levelIndex];
            hash.put("ShowTitle", showTitle);
            explain.putExtra("HashObject", hash);
            host.startActivity(explain);
        }
    }
}
