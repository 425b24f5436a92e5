/*
 * Shows the user's test history as a six-column grid: a header row of six labels, then one row per
 * history entry from WordBook, newest first. Above the grid, a summary line is built from
 * WordBook's counters and total score. Choosing an option in the clear dialog prunes the history,
 * rebuilds the adapter and sets recordChanged, which tells onStop to save scores. A popup menu
 * leads to the settings screen, and a banner ad is added and driven through the lifecycle
 * callbacks unless primary mode is on.
 */
package com.belmeza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.speech.ChunkInfo;
import app.speech.AppUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import app.popup.PopupMenu;

import app.data.WordBook;

public class learningRecord extends Activity {
	private GridView gridView = null; 		// a grid view showing the test records.
	private RecordListAdapter adapter = null;
	private AdView adView = null;
	/**
	 * Used only when no preferences object is available; otherwise onCreate replaces it with the
	 * stored font size before the adapter is built.
	 */
	private float fontSize = (float)3;
	private PopupMenu popupMenu = null;

	/**
	 * Set only after history has been pruned, so that onStop writes scores only when something was
	 * removed.
	 */
	private boolean recordChanged = false;
	
	/**
	 * Backs the grid with a flat string array that the GridView splits into rows of six cells,
	 * because onCreate sets six columns.
	 */
	private class RecordListAdapter extends ArrayAdapter<String> {
		private Context context;
        private String[] items;
        private float textSize;
        RecordListAdapter(Context context, int textViewResourceId, String[] objects, float size) {
            super(context, textViewResourceId, objects);
            this.context = context;
            this.items = objects;
            this.textSize = size;
        }

        // This method works according to position requested by customization of GridView.
        // If convertView is null then initiating it otherwise use the returned convertView.
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView;
            
            if (convertView == null) {
                textView = new TextView(context);
            }
            else {
            	textView = (TextView)convertView;
            }

            // Positions 0 to 5 are the header cells and get the dark red background with green
            // text. Both branches set both colours, so a recycled view never keeps the header
            // style when it is reused for a data cell.
            if (position >= 6) {
            	textView.setBackgroundColor(Color.WHITE);
    	        textView.setTextColor(Color.BLACK);
    	    }
    	    else {
    	    	textView.setBackgroundColor(Color.rgb(0xa0, 0x15, 0x01));
    	        textView.setTextColor(Color.GREEN);
    	    }
    	        
            textView.setTextSize(textSize);
            textView.setGravity(Gravity.LEFT);
            textView.setSingleLine();
            textView.setText(items[position]);
            return textView;
        }
	}
	
	/**
	 * Builds a new adapter from the current history on each call; onCreate and onClearChoice both
	 * use it.
	 */
	private RecordListAdapter buildAdapter() {
		// 创建测试数据源
        ArrayList<Object> obj = WordBook.getInstance().getHistory();
        int num = obj.size();

        // One header row plus six cells per entry; for example, two history entries give (1+2)*6 =
        // 18 slots, with the header in 0 to 5 and the entries in 6 to 17.
        String[] record = new String[(1+num)*6];
        
        record[0] = getString(R.string.record_date);
        record[1] = getString(R.string.test_time);
        record[2] = getString(R.string.test_period);
        record[3] = getString(R.string.record_words);
        record[4] = getString(R.string.test_right);
        record[5] = getString(R.string.test_score);
        
        int index = 6;
		// Walks the history backwards, so the last element of the list fills the first data row.
		for (int i = obj.size() - 1; i >= 0; i--) {
			ChunkInfo ch = (ChunkInfo)obj.get(i);
			// getOffset is taken as epoch milliseconds and formatted in the device's default time
			// zone.
			Date d = new Date(ch.getOffset());
			record[index] = new SimpleDateFormat("MM/dd", Locale.US).format(d);		// testing date
			record[index+1] = new SimpleDateFormat("HH:mm", Locale.US).format(d.getTime());		// testing time

            d = new Date(ch.getSize());
            SimpleDateFormat periodFormat = new SimpleDateFormat("mm:ss", Locale.US);
            // UTC stops the time-zone offset from shifting a plain duration; for example, getSize
            // of 95000 ms gives "01:35".
            periodFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            record[index+2] = periodFormat.format(d.getTime());		// test period
            
			record[index+3] = String.valueOf(ch.getCapacity());	// number of words
			// Shows available() over getPadding(), and the score column below is getLimit() minus
			// getPadding().
			record[index+4] = String.valueOf(ch.available()) + "/" + String.valueOf(ch.getPadding()); 	// right answers column
			record[index+5] = String.valueOf(ch.getLimit() - ch.getPadding());	// score 
			
			index += 6;			
		}
		
		return new RecordListAdapter(this, android.R.layout.simple_list_item_1, record, fontSize);
	}

	private boolean handleMenuItem(int nIndex) {
		switch (nIndex) {
			case 0:  //  Settings
				final Intent intent = new Intent(learningRecord.this, SettingActivity.class);
				startActivity(intent);
				return true;
			default:
				return false;
		}
	}

	/**
	 * Returns early while a menu is already showing, so repeated taps or menu-key presses do not
	 * stack a second popup.
	 */
	private boolean showPopupMenu(View v) {
		if (popupMenu != null && popupMenu.isShowing()) {
			return true;
		}

		popupMenu = new PopupMenu(this, 1);
		popupMenu.setOnItemClickListener((menu, index) -> onPopupItemClick(menu, index));

		// 要与底部数组的索引位置一一对应
		popupMenu.addItem(0, 0, 0, getString(R.string.setting));

		// Item ids must match the cases in handleMenuItem; id 0 opens SettingActivity.
		popupMenu.show(v);
		popupMenu.setAnimStyle(4);
		return true;
	}

	private void onPopupItemClick(PopupMenu m, int index) {
		handleMenuItem(index);
	}

	private void onBackClick(View v) {
		finish();
	}

	/**
	 * The first three dialog items map to 7, 30 and 0, which are passed to pruneHistory. Any other
	 * index maps to -1 and leaves the history and grid untouched.
	 */
	private void onClearChoice(DialogInterface dialog, int which) {
		int duration;
		switch (which) {
			case 0: duration = 7; break;
			case 1: duration = 30; break;
			case 2: duration = 0; break;
			default: duration = -1;
		}

		if (duration != -1) {
			WordBook.getInstance().pruneHistory(duration);

			// Rebuilds the adapter rather than changing the old one, because each adapter holds a
			// fixed array taken from the history at build time.
			adapter = buildAdapter();
			gridView.setAdapter(adapter);
			gridView.invalidateViews();
			recordChanged = true;
		}
	}

	private void showClearDialog(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.eraser);
		builder.setTitle(R.string.clear_record_title);

		// The order of entries in clear_record_array must match the index mapping in
		// onClearChoice.
		builder.setItems(R.array.clear_record_array, (dialog, which) -> onClearChoice(dialog, which));

		builder.show();
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
        AppUtil.applyLocale(this, newConfig);
    } 

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        // NO_TITLE must be requested before setContentView so that it has effects.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Applies the saved locale before setContentView, so string resources in the inflated
        // layout and in later getString calls use it.
        AppUtil.applySavedLocale(this);
        setContentView(R.layout.learning_record);
        
        // Full screen unless the ad-free mode is active.
        if (!AppUtil.isPrimaryModeOn(this)) {
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

		// WordBook must be initialised before its counters and history are read for the summary
		// and the grid below.
		WordBook.getInstance().init(this, null);
		SharedPreferences settings = AppUtil.getPrefs(this);
		if (settings != null) {
			// Falls back to AppUtil.defaultFontSize when no font size has been stored.
			fontSize = settings.getInt("font_size", AppUtil.defaultFontSize);
		}

		View learnView = (View)findViewById(R.id.learncontainer);
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0xffffdb9d,0xff38c3fe});
		gd.setCornerRadius(0f);
		learnView.setBackground(gd);

		ImageView ivStar = (ImageView) findViewById(R.id.ivMenu);
		if (ivStar != null) {
			ivStar.setOnClickListener(v -> showPopupMenu(v));
		}

		ImageView ivBack2Main = (ImageView) findViewById(R.id.ivBack2Main);
		ivBack2Main.setOnClickListener(v -> onBackClick(v));

		Button btn = (Button)findViewById(R.id.btnSettingPlan);
		btn.setVisibility(View.GONE);

		btn = (Button)findViewById(R.id.btnClearRecord);
		btn.setOnClickListener(v -> showClearDialog(v));

		TextView tv = (TextView)findViewById(R.id.SummaryScore2);
		// Joins the correct count, correctCount minus wrongCount, the wrong count and the total
		// score, with localized labels between them.
		String text = getString(R.string.match_head) +
				String.valueOf(WordBook.getInstance().correctCount) + getString(R.string.test_title3) +
				String.valueOf(WordBook.getInstance().correctCount - WordBook.getInstance().wrongCount) + getString(R.string.test_title4) +
				String.valueOf(WordBook.getInstance().wrongCount) + getString(R.string.test_title5) +
				String.valueOf(WordBook.getInstance().getTotalScore());

		tv.setText(text);
		
        gridView = (GridView)findViewById(R.id.gridView);
        adapter = buildAdapter();
        if (gridView != null && adapter != null) {
        	gridView.setNumColumns(6);
            gridView.setAdapter(adapter);
        }

		// Any exception during ad setup is caught and ignored, which leaves the screen without a
		// banner instead of stopping the activity.
		try {
			// 使用 LinearLayout Group 来展示 ad Group
			LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayoutAdmob);

			if (AppUtil.isPrimaryModeOn(this)) {
				layout.setVisibility(View.GONE);
			} else {
				// adView stays null in primary mode, so the null checks in the following block and
				// in onPause, onResume and onDestroy skip all ad handling.
				adView = new AdView(this);
			}

			// 实例化广告条
			if (adView != null && layout != null) {
				adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
				adView.setAdSize(AdSize.BANNER);
				layout.addView(adView);
				adView.loadAd(new AdRequest.Builder().build());
			}
		} catch (Exception e) {
		}
    }

    @Override
    public void onDestroy() {
		// Destroys the banner before super.onDestroy and clears the field so that no later
		// callback touches it.
		if (adView != null) {
			adView.destroy();
			adView = null;
		}
    	super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
    	return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	// Sends the hardware menu key to the same click handler as the menu icon, so both open the
    	// popup.
    	if (keyCode == KeyEvent.KEYCODE_MENU) {
			View ivStar = findViewById(R.id.ivMenu);
			if (ivStar != null) ivStar.callOnClick();
			return true;
    	}
    	return super.onKeyUp(keyCode, event);
    }

    @Override
	public void onPause() {
    	if (adView != null) adView.pause();
	    super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) adView.resume();	    

		try {
			SharedPreferences pref = AppUtil.getPrefs(this);
			// Refreshes the stored font size after returning from settings; the new value reaches
			// the grid only when buildAdapter next runs.
			fontSize = pref.getInt("font_size", AppUtil.defaultFontSize);
		} catch (Exception e) {
		}
	}
    
    @Override
    public void onStop() {
    	// Scores are saved only if this screen pruned the history.
    	if (recordChanged)
    		WordBook.getInstance().saveScores();
        super.onStop();
    }
    
}
