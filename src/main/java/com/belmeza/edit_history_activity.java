/*
 * Shows the word records returned by WordSelector as a checkable list. A record counts as
 * unchecked while its map holds the key "Ne" and as checked once the key is removed. The
 * select-all box, a tap on a row's texts and each row's checkbox all edit that key in the shared
 * maps, and the list then redraws. The activity reads the font size and typeface that the adapter
 * applies when it binds each row. It also runs an optional banner ad through its lifecycle, opens
 * settings from the menu key and saves WordBook scores whenever it stops.
 */
package com.belmeza;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.speech.AppUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import app.popup.PopupMenu;

import app.data.WordBook;
import app.data.WordSelector;

public class edit_history_activity extends Activity {
    private AdView adView = null;

    /**
     * Re-read from preferences in onCreate and onResume and applied when each row is bound; the
     * name gets two more points, so with 3 the name is drawn at 5 and the other texts at 3.
     */
    private float fontSize = 3;
    /**
     * Set only when preferences load; while it stays null, rows keep their default font.
     */
    private Typeface typeface = null;
    private HistoryAdapter historyAdapter = null;
    private PopupMenu popupMenu = null;

    /**
     * Only menu id 0, the settings item, is handled, and it returns true; any other id returns
     * false.
     */
    private boolean openSettings(int menuId) {
        if (menuId == 0) {
            startActivity(new Intent(this, SettingActivity.class));
            return true;
        }

        return false;
    }

    /**
     * An open menu is left as it is so that a second one is never stacked on it; otherwise a new
     * one-item menu is built whose click goes to openSettings. The anchor is null when the menu
     * key calls this.
     */
    private boolean showPopupMenu(View anchor) {
        final edit_history_activity activity = this;

        if (popupMenu != null && popupMenu.isShowing()) {
            return true;
        }

        popupMenu = new PopupMenu(this, 1);
        popupMenu.setOnItemClickListener((item, menuId) -> activity.onPopupItemClick(item, menuId));
        popupMenu.addItem(0, 0, 0, getString(R.string.setting));
        popupMenu.show(anchor);
        popupMenu.setAnimStyle(4);
        return true;
    }

    private void onPopupItemClick(PopupMenu item, int menuId) {
        openSettings(menuId);
    }

    private void onBackClicked(View v) {
        finish();
    }

    /**
     * Does nothing if the adapter has not been created yet.
     */
    private void onSelectAllChanged(CompoundButton checkBox, boolean checked) {
        if (historyAdapter != null) {
            historyAdapter.setAllChecked(checked);
        }
    }

    /**
     * Reapplies the chosen locale so that strings keep the app's language after a configuration
     * change.
     */
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        AppUtil.applyLocale(this, configuration);
    }

    protected void onCreate(Bundle savedInstanceState) {
        final edit_history_activity activity = this;
        super.onCreate(savedInstanceState);

        // The caller gets a cancelled result carrying the starting intent unless something later
        // replaces it.
        setResult(RESULT_CANCELED, getIntent());
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        AppUtil.applySavedLocale(this);
        setContentView(R.layout.edit_history);

        // Fullscreen is used only when primary mode is off, the same case in which an ad is shown.
        if (!AppUtil.isPrimaryModeOn(this)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // WordBook is initialised here and saved in onStop, so score changes survive leaving the
        // screen.
        WordBook.getInstance().init(this, null);
        SharedPreferences prefs = AppUtil.getPrefs(this);
        if (prefs != null) {
            fontSize = prefs.getInt("font_size", AppUtil.defaultFontSize);
            typeface = AppUtil.getCustomTypeface(getApplicationContext());
        }

        TextView titleView = (TextView) findViewById(R.id.ItemTitle);
        titleView.setText(R.string.clear_selwrongrec);

        ImageView backButton = (ImageView) findViewById(R.id.ivBack2Main);
        backButton.setOnClickListener((v) -> activity.onBackClicked(v));

        CheckBox checkAll = findViewById(R.id.btnSelectAll);
        checkAll.setOnCheckedChangeListener((button, checked) -> activity.onSelectAllChanged(button, checked));

        ListView list = (ListView) findViewById(R.id.list6);
        list.setFastScrollEnabled(true);
        // The adapter keeps the list it is given, so the check edits change the maps in that list
        // in place.
        historyAdapter = new HistoryAdapter(this, WordSelector.getInstance().getFilteredWords());
        list.setAdapter(historyAdapter);

        // In primary mode the ad container is hidden and adView stays null, so this block and the
        // pause, resume and destroy calls all skip it. Any exception is swallowed so that an ad
        // failure cannot stop the screen from opening.
        try {
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linearLayoutAdmob8);
            if (AppUtil.isPrimaryModeOn(this)) {
                linearLayout.setVisibility(View.GONE);
            } else {
                adView = new AdView(this);
            }
            if (adView != null && linearLayout != null) {
                adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                adView.setAdSize(AdSize.BANNER);
                linearLayout.addView(adView);
                AdRequest request = new AdRequest.Builder().build();
                adView.loadAd(request);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Nulling adView after destroy makes any later lifecycle call skip it.
     */
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
            adView = null;
        }

        super.onDestroy();
    }

    /**
     * Back finishes the activity, leaving the cancelled result set in onCreate.
     */
    public boolean onKeyDown(int code, KeyEvent event) {
        if (code != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(code, event);
        }

        finish();
        return true;
    }

    /**
     * The menu key is handled on release and opens the popup with no anchor view.
     */
    public boolean onKeyUp(int code, KeyEvent event) {
        if (code != KeyEvent.KEYCODE_MENU) {
            return super.onKeyUp(code, event);
        }

        showPopupMenu(null);
        return true;
    }

    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    /**
     * Re-reading the font size here and notifying the adapter makes a size changed in the settings
     * screen take effect on return, because the visible rows are rebound.
     */
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }

        WordBook.getInstance().setContext(this);
        SharedPreferences prefs = AppUtil.getPrefs(this);
        fontSize = prefs.getInt("font_size", AppUtil.defaultFontSize);

        if (historyAdapter != null) {
            historyAdapter.notifyDataSetChanged();
        }

        // set up the background gradient effect
        try {
            // The gradient is rebuilt on every resume; if the container is missing, the exception
            // is ignored and the background stays unchanged.
            View container = findViewById(R.id.drivecontainer);
            int[] colors = { 0xffffdb9d, 0xff38c3fe };
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gd.setCornerRadius(0f);
            container.setBackground(gd);
        } catch (Exception ignored) {
        }
    }

    public void onStop() {
        WordBook.getInstance().saveScores();
        super.onStop();
    }

    /**
     * Each item is a map of strings. Rows display three of its fields as HTML and show its checked
     * state, which is stored as the absence of "Ne".
     */
    public class HistoryAdapter extends BaseAdapter {
        private class RowHolder{
            LinearLayout itemTexts;
            TextView nameView;
            TextView hiraganaView;
            TextView infoView;
            CheckBox checkBox;
        }

        /**
         * Rows alternate between these two colours by index parity.
         */
        private int[] rowColors = new int[]{ 0xffffffff, 0xe0e3f7f7 };
        private LayoutInflater inflater;
        /**
         * Shared by every row and overwritten on each getView call, so it is valid only inside
         * that call.
         */
        private RowHolder holder;
        private List items;

        /**
         * Checking removes "Ne" and unchecking puts "1", which keeps the same rule that
         * setAllChecked and RowClickListener use.
         */
        private void onRowCheckedChanged(int position, CompoundButton button, boolean checked) {
            HashMap mapData = getItemMap(position);
            if (mapData != null) {
                if (checked) mapData.remove("Ne");
                else mapData.put("Ne", "1");
            }
        }

        protected HashMap getItemMap(int position) {
             return (HashMap) this.getItem(position);
        }

        /**
         * Null entries are skipped, and the notify call redraws every visible checkbox to match
         * the new state.
         */
        public void setAllChecked(boolean checked) {
            Iterator it = this.items.iterator();

            while (it.hasNext()) {
                Map mapData = (Map) it.next();
                if (mapData == null) continue;

                if (checked) mapData.remove("Ne");
                else mapData.put("Ne", "1");
            }

            this.notifyDataSetChanged();
        }

        /**
         * Each bind creates a listener for the row's current position, so a recycled view never
         * toggles the record it showed before.
         */
        class RowClickListener implements View.OnClickListener {
            private int position;

            RowClickListener(int position) {
                this.position = position;
            }

            /**
             * Toggles the record and redraws, which updates the checkbox through getView.
             */
            public void onClick(View view) {
                HashMap mapData = getItemMap(position);
                if (mapData != null) {
                    if (mapData.containsKey("Ne")) mapData.remove("Ne");
                    else mapData.put("Ne", "1");

                    notifyDataSetChanged();
                }
            }
        }

        /**
         * From Android N onward, fromHtml takes an explicit legacy mode; older versions use the
         * one-argument form.
         */
        private Spanned toSpanned(String str) {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                    Html.fromHtml(str, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(str);
        }

        public HistoryAdapter(Context context, List records) {
            inflater = LayoutInflater.from(context);
            items = records;
        }

        public int getCount() {
            return items == null ? 0 : items.size();
        }

        /**
         * Returns null for a missing list or an out-of-range index, so getItemMap callers skip the
         * change.
         */
        public Object getItem(int index) {
            return items == null || index < 0 || index >= items.size() ? null : items.get(index);
        }

        public long getItemId(int index) {
            return index;
        }

        /**
         * A view is inflated only when none is recycled, and its child views are cached in a tag
         * so later binds avoid lookups.
         */
        public View getView(int index, View view, ViewGroup parent) {
            if (view == null) {
                view = inflater.inflate(R.layout.edit_history_row, parent, false);
                holder = new RowHolder();
                holder.itemTexts = (LinearLayout) view.findViewById(R.id.ItemTexts);
                holder.nameView = (TextView) view.findViewById(R.id.ItemName);
                holder.hiraganaView = (TextView) view.findViewById(R.id.ItemHiragana);
                holder.infoView = (TextView) view.findViewById(R.id.ItemInfo);
                holder.checkBox = (CheckBox) view.findViewById(R.id.ItemCheckBox);
                view.setTag(holder);
            } else {
                holder = (RowHolder) view.getTag();
            }

            // With no list, the row is returned without any data bound.
            if (items == null) {
                return view;
            }

            HashMap map = (HashMap) items.get(index);
            if (map != null) {
                String name = (String) map.get("JN");
                String hiragana = (String) map.get("Hr");
                String info = (String) map.get("Ch");

                holder.nameView.setText(toSpanned(name));
                holder.hiraganaView.setText(toSpanned(hiragana));
                holder.infoView.setText(toSpanned(info));

                holder.nameView.setVisibility(View.VISIBLE);
                holder.hiraganaView.setVisibility(View.VISIBLE);
                holder.infoView.setVisibility(View.VISIBLE);

                holder.nameView.setTextSize(fontSize + 2);
                holder.hiraganaView.setTextSize(fontSize);
                holder.infoView.setTextSize(fontSize);

                if (typeface != null) {
                    holder.nameView.setTypeface(typeface);
                    holder.hiraganaView.setTypeface(typeface);
                    holder.infoView.setTypeface(typeface);
                }

                holder.itemTexts.setOnClickListener(new RowClickListener(index));

                if (holder.checkBox != null) {
                    // The old listener is detached first, so setting the state of a recycled
                    // checkbox cannot fire the previous row's listener and change that row's map.
                    holder.checkBox.setOnCheckedChangeListener(null);
                    holder.checkBox.setChecked(!map.containsKey("Ne"));
                }
                // Attached after the state is set, so it reacts only to later taps on this index.
                holder.checkBox.setOnCheckedChangeListener((button, checked) -> onRowCheckedChanged(index, button, checked));
            }

            // For example, index 3 gives 3 % 2 = 1 and takes the second colour.
            view.setBackgroundColor(rowColors[index % rowColors.length]);

            return view;
        }
    }
}
