/*
 * Study-plan menu screen: onCreate binds each view to a handler that opens another activity, shows
 * a dialog, or shows a progress dialog and starts a loader thread that later dismisses it through
 * the shared progressDialog field. Buttons are disabled on click, and onResume enables them again
 * while it also refreshes the score, level, button caption and background. Review choices, whether
 * a preset row or the custom form saved to SharedPreferences, end as one packed integer in the
 * "ItemInfo" entry of a map sent to explain_activity. The mission dialog lists a daily entry gated
 * by a stored timestamp, an optional festival entry and stored finish-learn entries.
 */
package com.belmeza;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrorio.to_web_activity;

import review.ReviewSaveListener;

import app.speech.AppUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import mehdi.sakout.fancybuttons.FancyButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import app.popup.PopupMenu;

import app.data.WordSelector;
import app.data.WordBook;

public class studyplan_activity extends Activity {

	/**
	 * Kept between calls so showOptionMenu can return early while the previous popup is still
	 * showing.
	 */
	private PopupMenu m_menu = null;
	/**
	 * Item 0 opens SettingActivity and item 1 opens to_web_activity with "searchkey" set to
	 * "read_me"; any other id returns false and starts nothing.
	 */
	private boolean openSettingOrReadme(int item) {
		Intent intent;
		switch(item){
			case 0:			intent = new Intent(this, SettingActivity.class);	break;
			case 1:			intent = new Intent(this, to_web_activity.class);	
							Bundle bundle = new Bundle();	bundle.putString("searchkey", "read_me");	
							intent.putExtras(bundle);							break;
			default:		return false;
		}
		startActivity(intent);
		return true;
	}
	/**
	 * A fresh popup is built on each call unless one is already visible; a selection is routed to
	 * onOptionMenuItem, and the method always returns true.
	 */
	private boolean showOptionMenu(View v){
		if (m_menu!= null && m_menu.isShowing())		return true;
		final studyplan_activity s = this;
		m_menu = new PopupMenu(this, 1);
		m_menu.setOnItemClickListener((menu, position) -> s.onOptionMenuItem(menu, position));
		m_menu.addItem(0, 0, 0, getString(R.string.setting));
		m_menu.addItem(0, 1, 0, getString(R.string.readme));
		m_menu.show(v);
		m_menu.setAnimStyle(4);
		return true;
	}
	private void onOptionMenuItem(PopupMenu menu, int itemId) {
		openSettingOrReadme(itemId);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Reapplies the app locale through AppUtil on every configuration change, so the
		// activity's text resources keep following it.
		AppUtil.applyLocale(this, newConfig);
	}
	private void openLeaderboard(View v) {
		// Disabled so a second tap cannot start the activity twice; onResume enables btnRanking
		// again because it is in its button list.
		v.setEnabled(false);
		startActivity(new Intent(this, leaderboard.class));
		}
	private void openLearningPlan(View v) {
		// Same double-tap guard as openLeaderboard; btnLearningPlan is also enabled again in
		// onResume.
		v.setEnabled(false);
		startActivity(new Intent(this, learningPlan.class));
		}
	
	/**
	 * Opens a date picker at today's date. The chosen date is turned into "MM/DD" or "∞" on the
	 * given button by setDateButtonTextLimited, and any exception while building the dialog is
	 * dropped.
	 */
	private void showStartDatePicker(final Button bnt, View v) {
		try{
			Calendar calendar = Calendar.getInstance();
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			// Month index nine months before the current month, e.g. March 2024 gives 2024*12+2-9
			// = 24281, the same index as June 2023.
			final int requireDateId = year*12+month-9;
			DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int y, int m, int d) {
					setDateButtonTextLimited(requireDateId, bnt, view, y, m, d);
				}
			};
			new DatePickerDialog(this, onDateSetListener, year, month, day).show();
		}catch(Exception err){
		}
	}
	/**
	 * Compares dates only by month index y*12+m, so the day is ignored. With requireDateId 24281,
	 * June 2023 (2023*12+5 = 24281) is not lower and shows "06/15" for the 15th, while May 2023
	 * gives "∞". The month is 0-based, hence m + 1 in the text.
	 */
	private static void setDateButtonText(int requireDateId, Button bnt, DatePicker view, int y, int m, int d) {
		if (y*12+m < requireDateId)				bnt.setText("∞");
		else			bnt.setText(String.format(Locale.getDefault(), "%02d/%02d", m + 1, d));
	}

	/**
	 * Same picker as showStartDatePicker, but the result goes through setDateButtonText, which
	 * applies the identical nine-month rule.
	 */
	private void showEndDatePicker(final Button bnt, View v) {
		try{
			Calendar calendar = Calendar.getInstance();
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			final int requireDateId = year*12+month-9;
			DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int y, int m, int d) {
					setDateButtonText(requireDateId, bnt, view, y, m, d);
				}
			};
			new DatePickerDialog(this, onDateSetListener, year, month, day).show();
		}catch(Exception err){
		}
	}

	/**
	 * The three radios sit in separate LinearLayouts rather than a RadioGroup, so each click
	 * handler unchecks the other two by hand to keep one choice.
	 */
	private static void onDayRadioSelected(RadioButton right1, RadioButton right2, View v) {
		right1.setChecked(false);		right2.setChecked(false);	
	}

	private static void onNearRadioSelected(RadioButton right1, RadioButton right2, View v) {
		right1.setChecked(false);		right2.setChecked(false);	
	}

	private static void onRangeRadioSelected(RadioButton right1, RadioButton right2, View v) {
		right1.setChecked(false);		right2.setChecked(false);		
	}

	private static void setMinValueText(Button min, int v) {
		min.setText(String.valueOf(v));
	}

	/**
	 * Picker spans -20 to 200 and starts from the stored review_word_min (default -5); the pick
	 * only updates the button text, and it is saved only when the dialog's OK runs
	 * saveReviewWordSettings.
	 */
	private void pickMinValue(final Button min, View v) {
		SharedPreferences preferences = AppUtil.getPrefs(this);
		AppUtil.showRangePicker(this, -20, 200, preferences.getInt("review_word_min", -5), "times",
				nvar -> setMinValueText(min, nvar));
	}
	private static void setMaxValueText(Button max, int v) {
		max.setText(String.valueOf(v));
	}
	/**
	 * Same as pickMinValue for the upper bound, starting from review_word_max (default 50).
	 */
	private void pickMaxValue(final Button max, View v) {
		SharedPreferences preferences = AppUtil.getPrefs(this);
		AppUtil.showRangePicker(this, -20, 200, preferences.getInt("review_word_max", 50), "times",
				nvar -> setMaxValueText(max, nvar));
	}

	private void loadCurrentLearningWord(View v) {
		v.setEnabled(false);
		// progressDialog must be assigned before the thread starts, because LoadUserWordsThread
		// dismisses it through this field when it finishes.
		progressDialog = ProgressDialog.show(this, null, getString(R.string.load_data));
		new LoadUserWordsThread(this).start();
	}
	/**
	 * Mode comes from the first checked radio in the order withinRadio, rangeRadio, otherwise day mode.
	 * review_word_by stores 1 for day, 2 for within and 3 for range, matching the switch that
	 * restores the dialog.
	 */
	private void saveReviewWordSettings(RadioButton withinRadio, Button withinDaysButton, RadioButton rangeRadio,
                                        Button startDateButton, Button endDateButton, Button daysButton,
                                        Button minButton, Button maxButton, CheckBox minMaxCheck,
                                        DialogInterface dialog, int which)
	{
		// The dialog is closed first, so a parse failure below does not leave it on screen.
		dialog.dismiss();
		SharedPreferences.Editor editor = AppUtil.getPrefsEditor(this);
		HashMap<String,Object> mapobj = new HashMap<String,Object>();
		mapobj.put("ItemName", "reviewWord");
		int nDays1, nReviewBy;
		if (withinRadio.isChecked()){
			String strDays = withinDaysButton.getText().toString().trim();
			// The button text comes from a stored int or the range picker, so it is parsed back
			// into the day count.
			nDays1 = Integer.valueOf(strDays);
			editor.putInt("review_word_day_in", nDays1);
			mapobj.put("ItemDateBy", "Within");
			nReviewBy = 2;
		}else if (rangeRadio.isChecked()){
			// Range mode carries no day count, so the low byte of the packed value is 0. Empty
			// date texts are not written, which leaves any earlier saved dates in place, yet the
			// raw texts still go into the map.
			nDays1 = 0;
			String strDate = startDateButton.getText().toString().trim();
			if (!strDate.equals(""))
				editor.putString("review_word_date1", strDate);
			String strDate2 = endDateButton.getText().toString().trim();
			if (!strDate2.equals(""))
				editor.putString("review_word_date2", strDate2);
			mapobj.put("ItemDate1", strDate);
			mapobj.put("ItemDate2", strDate2);
			// Range mode keeps this fixed title; the min/max branches below overwrite ShowTitle
			// only for the other two modes.
			mapobj.put("ShowTitle", getString(R.string.review_day_range));
			nReviewBy = 3;
		}else{
			nDays1 = 0;
			String strDays = daysButton.getText().toString().trim();
			nDays1 = Integer.valueOf(strDays);
			editor.putInt("review_word_day", nDays1);
			nReviewBy = 1;
		}
		// Stored so the custom dialog can check the matching radio next time it opens.
		editor.putInt("review_word_by", nReviewBy);
		String strmin = minButton.getText().toString().trim();
		String strmax = maxButton.getText().toString().trim();
		int nvarMin = Integer.valueOf(strmin);
		int nvarMax = Integer.valueOf(strmax);
		boolean bRangeCheck = minMaxCheck.isChecked();
		editor.putBoolean("review_word_min_max", bRangeCheck);
		// With the answer-count range on, min and max are stored and named in the title, e.g. days
		// 3, min -5, max 50 are formatted into review_day_user2.
		if (bRangeCheck){
			editor.putInt("review_word_min", nvarMin);
			editor.putInt("review_word_max", nvarMax);
			if (nReviewBy != 3){
				String strUser = String.format(getString(R.string.review_day_user2), nDays1, nvarMin, nvarMax);
				mapobj.put("ShowTitle", strUser);
				}
		}else{
			if (nReviewBy != 3){
				String strUser = String.format(getString(R.string.review_day_user1), nDays1);
				mapobj.put("ShowTitle", strUser);
				}
			// With the range off, the stored min/max stay unchanged and the packed bounds become
			// -50 and 202, i.e. 0 and 252 after the shift below.
			nvarMin = -50;	nvarMax = 202;
		}
		editor.apply();
		// The shift makes the bounds non-negative: the picker range -20..200 becomes 30..250, so
		// each value fits in 8 bits.
		nvarMin += 50;	nvarMax += 50;
		// pack min, max and days into one value
		int item_save = nvarMin;
		item_save <<= 8;
		item_save += nvarMax;
		item_save <<= 8;
		item_save += nDays1;
		mapobj.put("ItemInfo", String.valueOf(item_save));
		Intent intent = new Intent(this, explain_activity.class);
		intent.putExtra("HashObject", mapobj);
		startActivity(intent);
	}
	/**
	 * Public static bridge to the private saveReviewWordSettings for callers outside this class;
	 * the arguments are passed through unchanged.
	 */
	public static void onReviewSaveClicked(studyplan_activity activity, RadioButton withinRadio, Button withinDaysButton,
                                           RadioButton rangeRadio, Button startDateButton, Button endDateButton, Button daysButton,
                                           Button minButton, Button maxButton, CheckBox minMaxCheck,
                                           DialogInterface dialog, int which) {
		activity.saveReviewWordSettings(withinRadio, withinDaysButton, rangeRadio, startDateButton, endDateButton, daysButton, minButton, maxButton, minMaxCheck, dialog, which);
	}
	private static void cancelDialog(DialogInterface dialog, int which) {
		dialog.cancel();
	}

	/**
	 * Rows of nArr are {days, within flag, min, max}. Items 0 to 6 pick a preset row and send it
	 * straight to explain_activity. Any higher item, the last list entry, builds the custom
	 * settings form instead.
	 */
	private void onReviewDaySelected(final int[][] nArr, final String strName[], DialogInterface dialog, int item) {
		dialog.dismiss();
		switch(item){
		case 0:case 1:case 2:case 3:case 4:	case 5:	case 6:
			// pack min, max and days into one value
			int item_save = nArr[item][2]+50;
			item_save <<= 8;
			item_save += nArr[item][3]+50;
			item_save <<= 8;
			item_save += nArr[item][0];
	    	Intent intent = new Intent(this, explain_activity.class);
	    	HashMap<String,Object> mapobj = new HashMap<String,Object>();
	    	mapobj.put("ItemName", "reviewWord");
	    	// Only row 0 has a non-zero flag, so it alone is sent with ItemDateBy "Within".
	    	if (nArr[item][1] > 0)	mapobj.put("ItemDateBy", "Within");
	    	mapobj.put("ItemInfo", String.valueOf(item_save));
	    	mapobj.put("ShowTitle", strName[item]);
	    	intent.putExtra("HashObject", mapobj);
	    	startActivity(intent);
	    	break;
		default:
			// let you select custom settings
			final studyplan_activity a = this;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.review_word);
			builder.setIcon(R.mipmap.ic_launcher);
			final LinearLayout ll1 = new LinearLayout(this);  
			ll1.setOrientation(LinearLayout.VERTICAL);  
			// review by a number of days
			final LinearLayout ll11 = new LinearLayout(this);  
			ll11.setOrientation(LinearLayout.HORIZONTAL);  
			final RadioButton right1 = new RadioButton(this);
			right1.setText(R.string.review_day_day);
			ll11.addView(right1);
			final Button bnt12 = new Button(this);
			SharedPreferences preferences = AppUtil.getPrefs(this);
			// Each row's button starts from the value saved by the last OK, with defaults of 3
			// days for both day rows and empty dates for the range row.
			int nDay = preferences.getInt("review_word_day", 3);
			bnt12.setText(String.valueOf(nDay));
			bnt12.setOnClickListener(new Button.OnClickListener() {  
				@Override  public void onClick(View v) {   a.pickReviewDay(bnt12, v);  }  }); 
			ll11.addView(bnt12);
			ll1.addView(ll11);

			// review the words of the last n days
			final LinearLayout ll21 = new LinearLayout(this);  
			ll21.setOrientation(LinearLayout.HORIZONTAL);  
			final RadioButton right2 = new RadioButton(this);
			right2.setText(R.string.review_day_near);
			ll21.addView(right2);
			final Button bnt22 = new Button(this);
			nDay = preferences.getInt("review_word_day_in", 3);
			bnt22.setText(String.valueOf(nDay));
			bnt22.setOnClickListener(new Button.OnClickListener() {  
				@Override  public void onClick(View v) {   a.pickReviewDayIn(bnt22, v);  }  }); 
			ll21.addView(bnt22);
			ll1.addView(ll21);	

			// review a date range
			final LinearLayout ll31 = new LinearLayout(this);  
			ll31.setOrientation(LinearLayout.HORIZONTAL);  
			final RadioButton right3 = new RadioButton(this);
			right3.setText(R.string.review_day_range);
			ll31.addView(right3);
			final Button bnt32 = new Button(this);
			bnt32.setText(preferences.getString("review_word_date1", ""));
			bnt32.setOnClickListener(new Button.OnClickListener() {  
				@Override  public void onClick(View v) {   a.showStartDatePicker(bnt32, v);  }  }); 
			ll31.addView(bnt32);
			TextView tv = new TextView(this);
			tv.setText("~");
			ll31.addView(tv);
			final Button bnt33 = new Button(this);
			bnt33.setText(preferences.getString("review_word_date2", ""));
			bnt33.setOnClickListener(new Button.OnClickListener() {  
				@Override  public void onClick(View v) {   a.showEndDatePicker(bnt33, v);  }  }); 
			ll31.addView(bnt33);
			ll1.addView(ll31);	

			// Restores the last saved mode. A value outside 1 to 3 leaves every radio unchecked,
			// and saving then falls into day mode.
			int nReviewBy = preferences.getInt("review_word_by", 1);
			switch(nReviewBy)	{
			case 1:		right1.setChecked(true);			break;
			case 2:		right2.setChecked(true);			break;
			case 3:		right3.setChecked(true);			break;
			}
			right1.setOnClickListener(new Button.OnClickListener() {  
				@Override  public void onClick(View v) {   a.onDayRadioSelected(right2, right3, v);  }  }); 
			right2.setOnClickListener(new Button.OnClickListener() {  
				@Override  public void onClick(View v) {   a.onNearRadioSelected(right1, right3, v);  }  }); 
			right3.setOnClickListener(new Button.OnClickListener() {  
				@Override  public void onClick(View v) {   a.onRangeRadioSelected(right1, right2, v);  }  }); 

			// answer count range
			final LinearLayout ll41 = new LinearLayout(this);  
			ll41.setOrientation(LinearLayout.HORIZONTAL);  
			final CheckBox check5 = new CheckBox(this);
			check5.setText(R.string.review_day_answer_range);
			// The answer-count range starts checked when nothing has been saved yet.
			check5.setChecked(preferences.getBoolean("review_word_min_max", true));
			ll41.addView(check5);
			final Button min5 = new Button(this);
			int nvarMin = preferences.getInt("review_word_min", -5);
			min5.setText(String.valueOf(nvarMin));		// 低至
			min5.setOnClickListener(new Button.OnClickListener() {  
				@Override  public void onClick(View v) {   a.pickMinValue(min5, v);  }  }); 
			ll41.addView(min5);
			TextView tv2 = new TextView(this);
			tv2.setText("~");
			ll41.addView(tv2);
			final Button max6 = new Button(this);
			int nvarMax = preferences.getInt("review_word_max", 50);
			max6.setText(String.valueOf(nvarMax));		// 高至
			max6.setOnClickListener(new Button.OnClickListener() {  
				@Override  public void onClick(View v) {   a.pickMaxValue(max6, v);  }  }); 
			ll41.addView(max6);
			ll1.addView(ll41);	

			builder.setView(ll1);
			// The arguments follow saveReviewWordSettings' parameter order: within radio and days,
			// range radio and both dates, day-count button, min, max, check. The day radio is not
			// passed because day mode is the fallback when neither other radio is checked.
			builder.setPositiveButton(R.string.ok, new ReviewSaveListener(this, right2, bnt22, right3, 
							bnt32, bnt33, bnt12, min5, max6, check5));
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				// Cancel closes the form without writing any preference.
				@Override  public void onClick(DialogInterface dialog, int which) {    cancelDialog(dialog, which);   }  });
			builder.show();
			break;
		}
	}
	/**
	 * Returns early while the previous review dialog is still showing, so repeated taps do not
	 * stack dialogs.
	 */
	private void showReviewWordDialog(View v) {
		if (this.m_dlReviewWordSelect != null)
			if (this.m_dlReviewWordSelect.isShowing())
				return;
		// Seven preset rows in the layout {days, within flag, min, max}; their indices match items
		// 0 to 6 in onReviewDaySelected.
		final int nArr[][] = { {3, 1, -20, 1}, {3, 0, -3, 2}, {7, 0, 3, 5}, {14, 0, 6, 10}, {30, 0, 11, 15}, {60, 0, 16, 20}, {180, 0, 21, 30}, };
		int nDayGroups[] = new int[] { 0, 0, 0, 0, 0, 0, 0, };
		// nDayGroups has one zeroed slot per preset row; its values after this call are shown as
		// the count next to each label.
		WordSelector.getInstance().countReviewWords(nArr, nDayGroups);
		ArrayList<String> listItems = new ArrayList<String>();
		final String strName[] = this.getResources().getStringArray(R.array.review_day_array);
		// If loading or labelling throws, the dialog still opens with whatever labels were added
		// before the exception.
		try{
			WordSelector.getInstance().setDay(-5);
			WordSelector.getInstance().loadLearningPlan(this);
		// Every label but the last gets its row's count; the last label is the custom-settings
		// entry and has no count.
		for (int i = 0; i < strName.length-1; ++ i)
			listItems.add(strName[i] + " \t(" + nDayGroups[i] + ")");
		listItems.add(strName[strName.length-1]);
		}catch(Exception err){		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.review_word);
		builder.setIcon(R.mipmap.ic_launcher);
		final studyplan_activity a = this;
		builder.setItems(listItems.toArray(new String[0]), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	a.onReviewDaySelected(nArr, strName, dialog, item);
		    }
		});
		AlertDialog alert = builder.create();
		// Kept so the guard at the top can detect an open dialog.
		this.m_dlReviewWordSelect = alert;
		m_dlReviewWordSelect.show();
	}
	private void openMinusScoreWord(View v) {
		// Same double-tap guard; btnMinusScoreWord is enabled again in onResume.
		v.setEnabled(false);
		Intent intent = new Intent(this, explain_activity.class);
		HashMap<String,Object> mapobj = new HashMap<String,Object>();
		mapobj.put("ItemName", "MinusScoreWord");
		intent.putExtra("HashObject", mapobj);
		startActivity(intent);
		}
	private void goBack(View v) {
		finish();
		}
	private static void dismissDialog(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
	private void showLevelInfo(View v) {
		// The message is score_describe followed by one line per level name, each naming
		// AppUtil.getLevelThreshold for that level's index.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.level_name_title);
		String strLevelList = getString(R.string.score_describe);
		String strLevelName[] = getResources().getStringArray(R.array.level_name_array);
		for (int i = 0; i < strLevelName.length; ++ i)
			strLevelList = strLevelList + strLevelName[i] + getString(R.string.score_beyond)
				+ AppUtil.getLevelThreshold(i) + "\n";
		builder.setMessage(strLevelList);
		builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {	dismissDialog(dialog, which);		}
			});
		builder.show();
	}
	/**
	 * Package-visible so both loader threads can dismiss it; it is reassigned each time a loader
	 * starts.
	 */
	ProgressDialog progressDialog;
	/**
	 * The last review list dialog, used by showReviewWordDialog to avoid opening a second one.
	 */
	private AlertDialog m_dlReviewWordSelect = null;
	
	private static void dismissLevelMessage(DialogInterface dialog, int which) {
		dialog.dismiss();	
	}
	private static void dismissFestivalMessage(DialogInterface dialog, int which) {
		dialog.dismiss();	
	}
	private void loadLearningProgress(View v) {
		v.setEnabled(false);
		// Same order as loadCurrentLearningWord: the dialog is assigned before LoadProgressThread
		// starts, because that thread dismisses it.
		progressDialog = ProgressDialog.show(this, null, getString(R.string.load_data));
		new LoadProgressThread(this).start();
	}
	private static void dismissFinishMessage(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
	
	/**
	 * Item 0 is always the daily mission. Item 1 is the festival mission only when hasFestival;
	 * otherwise every item from 1 on is a finish-learn entry.
	 */
	private void onMissionSelected(final String[] strMission, final long ltime, final boolean hasFestival, final DialogInterface dialog, int which) {
		Intent intent;
		if (which == 0){
			// The daily entry reads mission_geteveryday only once a day has passed since the last
			// claim; any other text means it is still waiting, so the remaining time is shown.
			if (false == strMission[which].equals(getString(R.string.mission_geteveryday))){
	    		dialog.cancel();
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
		        builder.setTitle(R.string.mission_expeveryday);
		        builder.setIcon(R.drawable.cash);

		        // Splits milliseconds into h/m/s: ltime 3725000 gives 3725 s, then 62 min 5 s,
		        // then 1 h 2 min, shown as "01 hour, 02 min, 05 sec".
		        int second = (int)(ltime/1000);
				int minute = second / 60;	second %= 60;
				String timePeriod;
				int hour = minute / 60;	minute %= 60;
				if (hour > 0)
				    timePeriod = String.format(Locale.US, "%02d hour, %02d min, %02d sec", hour, minute, second);
				else if (minute > 0)
				    timePeriod = String.format(Locale.US, "%02d min, %02d sec", minute, second);
				else timePeriod = String.format(Locale.US, "%02d sec", second);
		        builder.setMessage(getString(R.string.mission_expeveryday_describe) + timePeriod + 
		          getString(R.string.mission_webscore_describe1) + WordBook.getInstance().maxScore + 
				  getString(R.string.mission_webscore_describe2));
		        builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener(){
		            public void onClick(DialogInterface dialog, int which){
		                dismissLevelMessage(dialog, which);
		            }});
		        builder.show();
			}else{
				// The claimable daily entry starts mission_activity with the smallest set of
				// extras of the three mission kinds.
				intent = new Intent(this, mission_activity.class);
		    	intent.putExtra("title", strMission[which]);
		    	intent.putExtra("startval", 8);
		    	intent.putExtra("step", 1);
		    	intent.putExtra("special1", 100);
		    	intent.putExtra("special2", 300);
		        startActivity(intent);
			}
		}else if (hasFestival && which == 1){
			// Reached only when the festival entry was added at index 1; its describing text opens
			// an info dialog, and any other text starts the mission with larger extras.
			if (strMission[which].equals(getString(R.string.mission_festivalday))){
	    		dialog.cancel();
	    		String strFesDays[] = getResources().getStringArray(R.array.mission_festival_array);
	    		String strResult = null;
	    		// Keeps the text after the first '=' of each festival entry and joins them with
	    		// commas, e.g. "x=a" and "y=b" give "a,b"; entries without '=' are skipped.
	    		for (String str: strFesDays){
	    			int idx = str.indexOf('=');
	    			if (idx != -1){
		    			if (strResult == null)		strResult = str.substring(idx+1);
		    			else		strResult += "," + str.substring(idx+1);
		    		}
	    			}
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
		        builder.setTitle(R.string.mission_festivalday);
		        builder.setIcon(R.drawable.cash);
		        builder.setMessage(getString(R.string.mission_festivalday_describe) + "{" + strResult + "}" + 
		          getString(R.string.mission_webscore_describe1) + WordBook.getInstance().maxScore + 
				  getString(R.string.mission_webscore_describe2));
		        builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener(){
		            public void onClick(DialogInterface dialog, int which){
		                dismissFestivalMessage(dialog, which);
		            }});
		        builder.show();
			}else{
				intent = new Intent(this, mission_activity.class);
		    	intent.putExtra("title", strMission[which]);
		    	intent.putExtra("startval", 16);
		    	intent.putExtra("step", 2);
		    	intent.putExtra("special1", 200);
		    	intent.putExtra("special2", 400);
		        startActivity(intent);
			}
		}else{
			// Covers index 1 when there is no festival entry and every later index; the stored
			// describing text opens an info dialog, and other texts start the mission with the
			// largest extras.
			if (strMission[which].equals(getString(R.string.mission_finish_learn))){
	    		dialog.cancel();
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
		        builder.setTitle(R.string.mission_finish_learn);
		        builder.setIcon(R.drawable.cash);
		        builder.setMessage(R.string.mission_finishlearn_describe);
		        builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener(){
		            public void onClick(DialogInterface dialog, int which){
		                dismissFinishMessage(dialog, which);
		            }});
		        builder.show();
			}else{
				intent = new Intent(this, mission_activity.class);
		    	intent.putExtra("title", strMission[which]);
		    	intent.putExtra("startval", 40);
		    	intent.putExtra("step", 5);
		    	intent.putExtra("special1", 500);
		    	intent.putExtra("special2",1000);
		        startActivity(intent);
			}
		}
	}
	/**
	 * Builds the mission list: the daily entry, then the festival entry for Chinese locales, then
	 * the stored finish-learn entries. When preferences are null the list is empty.
	 */
	private void showMissionDialog(View v) {
		ArrayList<String> listItems = new ArrayList<String>();
		long ltime = 0;
		boolean hasFestival = false;
		String strlevelName;
		SharedPreferences preferences = AppUtil.getPrefs(this);
		if (preferences != null){
	        long lBackTime = System.currentTimeMillis();
	        // The default lies exactly one day back, so with no stored claim the elapsed days come
	        // to 1 and the daily entry shows as available.
	        long mission_hourtime = preferences.getLong("mission_everyday", lBackTime-1000*60*60*24);
	        if ((lBackTime-mission_hourtime)/(1000*60*60*24) >= 1)		strlevelName = getString(R.string.mission_geteveryday);
	        else{
	        	strlevelName = getString(R.string.mission_expeveryday);
	        	// Milliseconds left until 24 hours after the stored time; a claim 10 hours ago
	        	// leaves 14 hours.
	        	ltime = mission_hourtime+1000*60*60*24-lBackTime;
	        }
			listItems.add(strlevelName);
			// The festival entry is added only for Chinese locales, and hasFestival tells
			// onMissionSelected that index 1 is that entry.
			if (getResources().getConfiguration().locale.getLanguage().equals("zh")){
	        	strlevelName = AppUtil.getFestivalMission(this);
	        	hasFestival = true;
	        	listItems.add(strlevelName);
			}
			Set<String> pay_str_set = new HashSet<String>();
			pay_str_set.add(getString(R.string.mission_finish_learn));
			// The default set holds just the mission_finish_learn text. Entries come from a Set,
			// so their order in the list is not fixed.
			pay_str_set = preferences.getStringSet("mission_finish_learn", pay_str_set);
			listItems.addAll(pay_str_set);
			}
		final String strMission[] = listItems.toArray(new String[listItems.size()]);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.mission_title);
		builder.setIcon(R.drawable.cash);
		final studyplan_activity a = this;
		// Final copies so the anonymous listener can capture the values.
		final long ltimeRes = ltime;
		final boolean hasFestivalRes = hasFestival;
		builder.setItems(strMission, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	a.onMissionSelected(strMission, ltimeRes, hasFestivalRes, dialog, which);
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	private void openLearningRecord(View v) {
		// Without mounted external storage a toast is shown and the button stays enabled;
		// otherwise it is disabled and re-enabled later by onResume.
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED) == false)
			Toast.makeText(getApplicationContext(), R.string.no_sd_card, Toast.LENGTH_SHORT).show();
		else{
			v.setEnabled(false);
			startActivity(new Intent(this, learningRecord.class));
			}
	}
	private static void setReviewDayText(Button bnt, int nvar) {
		bnt.setText(String.valueOf(nvar));
	}
	/**
	 * Day picker from 0 to 180 starting at the stored review_word_day (default 3); only the button
	 * text changes until OK saves it.
	 */
	private void pickReviewDay(final Button bnt, View v) {
		SharedPreferences preferences = AppUtil.getPrefs(this);
		AppUtil.showRangePicker(this, 0, 180, preferences.getInt("review_word_day", 3), "days",
				nvar -> setReviewDayText(bnt, nvar));
	}
	private static void setReviewDayInText(Button bnt, int nvar) {
		bnt.setText(String.valueOf(nvar));
	}
	/**
	 * Same as pickReviewDay with a lower bound of 1, starting from review_word_day_in.
	 */
	private void pickReviewDayIn(final Button bnt, View v) {
		SharedPreferences preferences = AppUtil.getPrefs(this);
		AppUtil.showRangePicker(this, 1, 180, preferences.getInt("review_word_day_in", 3), "days",
				nvar -> setReviewDayInText(bnt, nvar));
	}
	/**
	 * Same month-index rule as setDateButtonText: before requireDateId shows "∞", otherwise the
	 * 1-based month and the day as "MM/DD".
	 */
	private static void setDateButtonTextLimited(final int requireDateId, Button bnt, DatePicker view, int y, int m, int d) {
		if (y*12 + m < requireDateId)		bnt.setText("∞");
		else		bnt.setText(String.format(Locale.getDefault(), "%02d/%02d", m + 1, d));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires requestWindowFeature before setContentView; the saved locale is applied
		// before inflating, so the layout's strings use it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		AppUtil.applySavedLocale(this);
		setContentView(R.layout.activity_studyplan);
		if (false == AppUtil.isPrimaryModeOn(this))
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	                       WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
		// WordBook is initialised before any handler runs, since score, level and mission texts
		// read from it.
		WordBook.getInstance().init(this, null);

		final studyplan_activity a = this;
		if (true){
			// Each view lookup is null-checked, so a layout that lacks one of these ids still
			// loads and that entry simply has no handler.
			View v = findViewById(R.id.optionmenu_shortcut);
			if (v != null)				v.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {	a.showOptionMenu(v);	}
			});
		}if (true){
			View v = findViewById(R.id.btnRanking);
			if (v != null)				v.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {	a.openLeaderboard(v);	}
			});
		}
		if (true){
			View v = findViewById(R.id.btnLearningPlan);
			if (v != null)				v.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {	a.openLearningPlan(v);	}
			});
		}
		// 自定义单词本
		if (true){
			View v = findViewById(R.id.btnCurLearningWord);
			if (v != null)				v.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					a.loadCurrentLearningWord(v);
					}
			});
		}
		// 词库进度
		if (true){
			View v = findViewById(R.id.btnLearningProgress);
			if (v != null)				v.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					a.loadLearningProgress(v);
					}
			});
		}
		// 学习记录
		if (true){
			View v = findViewById(R.id.btnLearningRecord);
			if (v != null){
				View bnt95_ext = v;
				bnt95_ext.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) {		a.openLearningRecord(v);	}
				});
				}
		}
		// 需要复习的单词
		if (true){
			View v = findViewById(R.id.btnReviewWord);
			if (v != null)				v.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					a.showReviewWordDialog(v);
					}
			});
		}
		if (true){
			View v = findViewById(R.id.btnMinusScoreWord);
			if (v != null)				v.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					a.openMinusScoreWord(v);
					}
			});
		}
		if (true){
			View v = findViewById(R.id.btnBack2Main);
			if (v != null)				v.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					a.goBack(v);
					}
			});
		}
		if (true){
			// Cast to TextView but kept as View; only a click listener is needed here.
			View v = (TextView)findViewById(R.id.tvLevel);
			if (v != null)				v.setOnClickListener(new TextView.OnClickListener() {
				public void onClick(View v) {
					a.showLevelInfo(v);
					}
			});
		}
		if (true){
			View v = (TextView)findViewById(R.id.tvScore);
			if (v != null)				v.setOnClickListener(new TextView.OnClickListener() {
				public void onClick(View v) {
					a.showMissionDialog(v);
					}
			});
		}
		try{
		LinearLayout ll =(LinearLayout) findViewById(R.id.linearLayoutAdmob);
        // In primary mode the ad container is hidden and adView stays null, which also skips the
        // ad calls in onPause, onResume and onDestroy.
        if (AppUtil.isPrimaryModeOn(this))
        	ll.setVisibility(View.GONE);
        else 		adView = new AdView(this);
        
        if (adView != null && ll != null){
            adView.setAdUnitId("YOUR_AD_UNIT_ID");
            adView.setAdSize(AdSize.BANNER);
            
            // Add the AdView to the view hierarchy.
            ll.addView(adView);
       
            AdRequest adRequest = new AdRequest.Builder().build();
       
            // Start loading the ad in the background.
            adView.loadAd(adRequest);
        }}catch(Exception err){
        }
	}
	/**
	 * Non-null only after onCreate built a banner; every lifecycle method checks it before use.
	 */
	private AdView adView = null;
	@Override
	public void onDestroy() {
		if (adView != null)	adView.destroy();
		super.onDestroy();
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The menu key clicks the option shortcut; the key counts as handled even if that view is
		// missing and the click throws.
		if (keyCode == KeyEvent.KEYCODE_MENU){
			try {    findViewById(R.id.optionmenu_shortcut).callOnClick();	    } catch (Exception e) {
	        }
		    return true;
		} else             return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public void onPause() {	
		if (adView != null)	adView.pause();
		
		super.onPause();
	}
	
	/**
	 * Starts at -1 so the first onResume always applies a background; later resumes apply it only
	 * when background_style has changed.
	 */
	private int m_nSDBackStyle = -1;
	@Override
	public void onResume() {
		super.onResume();
		if (adView != null)	adView.resume();

		boolean bCanClick = true;
        try{
            // background style
            SharedPreferences preferences = AppUtil.getPrefs(this);
            int backStyle = preferences.getInt("background_style", 0);
    		if (m_nSDBackStyle != backStyle){
                m_nSDBackStyle = backStyle;
                View rl2 = findViewById(R.id.leadbgcontainer);
                DisplayMetrics display = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(display);
                AppUtil.applyRandomBackground(this, rl2, new int[] {
                        R.drawable.def_bg1, R.drawable.def_bg2, R.drawable.def_bg3, R.drawable.def_bg4,
                        R.drawable.def_bg5, R.drawable.def_bg6}, display.widthPixels, display.heightPixels);
    			}
            FancyButton btnCurLearningWord = (FancyButton) findViewById(R.id.btnCurLearningWord);
            if (btnCurLearningWord != null){
                // m_nLearningUnit 1 selects the week caption and 2 the month caption; any other
                // value keeps the day caption.
                int learn_kind1 = preferences.getInt("m_nLearningUnit", 0);
                String strLearnKind = getString(R.string.learnunit_byday);
                if (learn_kind1 == 1)		strLearnKind = getString(R.string.learnunit_byweek);
                if (learn_kind1 == 2)		strLearnKind = getString(R.string.learnunit_bymonth);
                // The caption is also stored in learningWordText, which LoadUserWordsThread sends
                // as the title.
                btnCurLearningWord.setText(
                        learningWordText = getString(R.string.learningword_head)+ strLearnKind + getString(R.string.learningword_tail));
                }
			TextView tvC1 = (TextView)findViewById(R.id.tvScore);
			if (tvC1 != null)	tvC1.setText(String.valueOf(WordBook.getInstance().getTotalScore()));
			TextView tvLevel = (TextView)findViewById(R.id.tvLevel);
			if (tvLevel != null){
				tvLevel.setText(AppUtil.getLevelName(this, WordBook.getInstance().getTotalScore()));
				AppUtil.loadLevelIcon(this.getApplicationContext(), WordBook.getInstance().getTotalScore(), -1, tvLevel);
				}
			// Buttons disabled by their click handlers; enabling them here makes each usable again
			// after returning to this screen.
			final int arr[] = {R.id.btnLearningPlan, R.id.btnCurLearningWord, R.id.btnLearningProgress, R.id.btnReviewWord,
					 R.id.btnMinusScoreWord, R.id.btnLearningRecord, R.id.btnRanking,};
			// Each lookup has its own catch, so one missing id does not stop the rest from being
			// enabled.
			for (int btn : arr)				try{	findViewById(btn).setEnabled(true);		}catch(Exception err){	 			}
			AppUtil.applyTypefaceToIds(this, bCanClick, arr);
			AppUtil.applyTypefaceToViews(this, bCanClick, tvLevel, tvC1);
        }catch(Exception err){ 			}
		} // onResume()

	@Override
	public void onStart() {
		super.onStart();
		// Points the shared WordBook at this activity each time it becomes visible.
		WordBook.getInstance().setContext(this);
	}
	/**
	 * Set in onResume and read by LoadUserWordsThread as the explain_activity title.
	 */
	String learningWordText;

}
