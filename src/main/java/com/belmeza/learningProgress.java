/*
 * Shows the learner's plan as a five-column grid with one row per study period. Each row has the
 * start date, end date, word count, percent reached and a status icon, and it is built from saved
 * preferences and per-word scores. loadAdapter runs on every onResume, reads the plan settings and
 * the word list, and fills a flat String array five cells at a time. LearningCellAdapter turns
 * that array into styled cells and opens a word view when a row is tapped. The field records is
 * set by loadAdapter and later read by clearScores, so clearing only works once a grid has been
 * loaded.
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
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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

import app.speech.AppUtil;

import app.data.WordBook;
import app.data.WordSelector;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import app.popup.PopupMenu;

public class learningProgress extends Activity {
	private GridView gridView = null;
	private LearningCellAdapter adapter = null;
	private AdView adView=null;
	/**
	 * Text size for every cell. It is replaced by the "font_size" preference in onCreate and again
	 * in onResume before the adapter is built.
	 */
	private float fontSize=3;
	/**
	 * Raw list of word records, each a Map that may hold a "So" score string. It is filled by
	 * loadAdapter and is null until a load succeeds.
	 */
	private List records=null;
    private PopupMenu popupMenu = null;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppUtil.applyLocale(this, newConfig);
    }



	/**
	 * Maps popup item ids to actions: 0 opens the plan editor, 1 opens settings and 3 asks before
	 * clearing scores. Id 2 and any unknown id report false as unhandled.
	 */
	private boolean handleMenuItem(int itemId) {
		Intent intent;
		switch (itemId) {
			case 0:
				intent=new Intent(this,learningPlan.class);
				startActivity(intent);
				return true;
			case 1:
				intent=new Intent(this, SettingActivity.class);
				startActivity(intent);
				return true;
			case 3:
				// Clearing runs only from the OK button; Cancel just dismisses the dialog through
				// cancelDialog.
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
				alertDialog.setTitle("Confirm Clear...");      
				alertDialog.setMessage(R.string.confirm_clear_score);
				alertDialog.setIcon(R.drawable.clear_score);
				alertDialog.setPositiveButton(R.string.ok,
						this::clearScores);
				alertDialog.setNegativeButton(R.string.cancel,
						learningProgress::cancelDialog);
				alertDialog.show();
				return true;
			case 2:
			default:
				return false;
		}
	}

	private boolean showMenu(View anchor) {
		// A second tap while the popup is open keeps the current one rather than stacking a new
		// popup.
		if (popupMenu != null && popupMenu.isShowing()) {
			return true;
		}
		popupMenu = new PopupMenu(this, 1);
		popupMenu.setOnItemClickListener(this::onPopupItemClick);
		// The display order is plan, clear, settings, while the ids are 0, 3, 1, and
		// handleMenuItem switches on those ids, not on position.
		popupMenu.addItem(0, 0, 0, getString(R.string.learningPlan));
		popupMenu.addItem(0, 3, 0, getString(R.string.clear_wordscore));
		popupMenu.addItem(0, 1, 0, getString(R.string.setting));
		popupMenu.show(anchor);
		popupMenu.setAnimStyle(4);
		return true;
	}

	/**
	 * Removes the "So" score from every record in the last loaded list, saves the scores through
	 * WordBook, and rebuilds the grid. Nothing happens if no list has been loaded yet.
	 */
	private void clearScores(DialogInterface dialog, int which) {
		if(records!=null){
			for(Object obj:records){
				Map map=(Map)obj;
				if(map!=null){
					if(map.containsKey("So")){
						map.remove("So");
					}
				}
			}
			WordBook.getInstance().saveScores();
			// The adapter is rebuilt instead of notified, because every percent and icon string is
			// computed once inside loadAdapter.
			adapter = loadAdapter();
			if(gridView!=null&&adapter!=null){
				gridView.setAdapter(adapter);
			}
		}
	}

	private static void cancelDialog(DialogInterface dialog, int which) {
		dialog.cancel();
	}

	private void onPopupItemClick(PopupMenu menu, int itemId) {
		handleMenuItem(itemId);
	}

	private void onBackClick(View view) {
		finish();
	}

	private void onSettingPlanClick(View view) {
		Intent intent = new Intent(this, learningPlan.class);
		startActivity(intent);
	}
	
	
	/**
	 * Renders the flat array as a 5-wide grid, so position/5 is the row and position%5 is the
	 * column. Row 0 is the header, and each later row is one period.
	 */
	private class LearningCellAdapter extends ArrayAdapter {
		private String[] items = null;
		private LayoutInflater inflater;

		LearningCellAdapter(Context context, int textViewResourceId, String[] objects) {
			super(context, textViewResourceId,objects);
			inflater = LayoutInflater.from(context);
			items = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			CellViewHolder cellViewHolder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.learn_plan_row, parent,false);
				cellViewHolder = new CellViewHolder();
				cellViewHolder.icon = (ImageView) convertView.findViewById(R.id.drowimage);
				cellViewHolder.text = (TextView) convertView.findViewById(R.id.drowtext);
				// The size is set only when a cell is first inflated; recycled cells keep the size
				// they already have.
				cellViewHolder.text.setTextSize(fontSize);
				convertView.setTag(cellViewHolder);
			} else {
				cellViewHolder = (CellViewHolder) convertView.getTag();
			}

			// The first five positions hold the column titles and are drawn centred on a tan
			// background with no icon.
			if(position<5){
				//header
				cellViewHolder.icon.setVisibility(View.GONE);
				cellViewHolder.text.setTextSize(fontSize);
				cellViewHolder.text.setBackgroundColor(Color.rgb(255, 219, 157));
				cellViewHolder.text.setTextColor(Color.BLUE);
				cellViewHolder.text.setGravity(Gravity.CENTER);
				cellViewHolder.text.setClickable(false);
				cellViewHolder.text.setSingleLine();

				cellViewHolder.text.setText(items[position]);
				return convertView;
			}

			// The fifth column holds an icon code string. "3" and "5" to "9" pick a drawable, and
			// an empty string hides the icon.
			if(position>=5&&(position%5)==4){
				int iconObj=0;
				switch(items[position]){
					case "3":iconObj=R.drawable.sm3;
						break;
					case "5":iconObj=R.drawable.sm5;
						break;
					case "6":iconObj=R.drawable.sm6;
						break;
					case "7":iconObj=R.drawable.sm7;
						break;
					case "8":iconObj=R.drawable.sm8;
						break;
					case "9":iconObj=R.drawable.sm9;
						break;
					default:
						break;
				}

				cellViewHolder.text.setText(" ");
				// The row whose index equals selectedWeek, meaning the current period, gets a
				// green background; all other rows are white.
				if(selectedWeek==(position/5)){
					cellViewHolder.text.setBackgroundColor(Color.rgb(204, 255, 204));
				}else{
					cellViewHolder.text.setBackgroundColor(Color.WHITE);
				}

				if(iconObj!=0){
					cellViewHolder.icon.setImageResource(iconObj);
					cellViewHolder.icon.setVisibility(View.VISIBLE);
					cellViewHolder.icon.setClickable(true);
					cellViewHolder.icon.setOnClickListener(new CellClickListener(position));
				}else{
					cellViewHolder.icon.setVisibility(View.GONE);
				}
			}else{
				cellViewHolder.icon.setVisibility(View.GONE);

				if(selectedWeek==(position/5)){
					cellViewHolder.text.setBackgroundColor(Color.rgb(204, 255, 204));
				}else{
					cellViewHolder.text.setBackgroundColor(Color.WHITE);
				}
				cellViewHolder.text.setTextColor(Color.BLACK);
				// Columns 2 and 3, the word count and the percent, are end-aligned so the numbers
				// line up.
				if((position%5)==2||(position%5)==3){
					cellViewHolder.text.setGravity(Gravity.END);
				}else{
					cellViewHolder.text.setGravity(Gravity.START);
				}
				cellViewHolder.text.setClickable(true);
				cellViewHolder.text.setOnClickListener(new CellClickListener(position));

				cellViewHolder.text.setSingleLine();
				cellViewHolder.text.setText(items[position]);
			}


			return convertView;
		}
		class CellViewHolder {
			ImageView icon;
			TextView text;			
		}
		
		/**
		 * Opens explain_activity for the tapped period. It passes the row number, which counts
		 * from 1 because row 0 is the header, and a title made from that row's start-date cell.
		 */
		class CellClickListener implements View.OnClickListener{
			private int position=0;
			CellClickListener(int position) {
				this.position=position;
			}
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(learningProgress.this, explain_activity.class);
				HashMap<String, String> hash = new HashMap<String, String>();

				hash.put("ItemName","userdefined");
				hash.put("ItemInfo",String.valueOf(position/5));
				// position/5*5 is the first cell of the row, the start date. For position 13 that
				// gives row 2, cell 10.
				hash.put("ShowTitle",items[position/5*5]+getString(R.string.learningword_tail));
				intent.putExtra("HashObject", hash);
				startActivity(intent);
			}
		}
	}

    /**
     * Builds the grid data from preferences. It returns null when there are no preferences, when
     * the user-defined set has no name, or when no word list exists; callers then leave the grid
     * unchanged. It also sets selectedWeek, records and the summary text, and may update the
     * mission flags.
     */
    private LearningCellAdapter loadAdapter(){
    	SharedPreferences prefs= AppUtil.getPrefs(learningProgress.this);
    	if(prefs==null){
    		return null;
    	}
		int nLearnObj=prefs.getInt("m_nLearningObjectSelect",0);
		String targetClassify=null;
		// A value of -1 selects a user-defined set: its name comes from preferences and its
		// storage file is loaded before the list is fetched.
		if(nLearnObj==-1){
			targetClassify=prefs.getString("m_sUserClassifyObjective",null);
			if(targetClassify==null){
				return null;
			}
			WordBook.getInstance().loadStorageFile(targetClassify);
		}
		records=WordSelector.getInstance().getPresetList(nLearnObj);
		if(records==null){
			return null;
		}
		int ascending=prefs.getInt("m_nLearningAscendDescend",0);
		int sorter=prefs.getInt("m_nLearningSorting",0);
		// A stored 0 for "m_nLearningAscendDescend" means ascending order.
		WordSelector.getInstance().sortWords(records,ascending==0,sorter);
		int nCount=records.size();
		int quality=prefs.getInt("m_nLearningQuality",25);
		// Rounds the row count up in most cases. For 60 words at 25 per row, 2.4+0.99 gives 3
		// rows; for exactly 50 words, 2+0.99 gives 2.
		int allRow=(int)(((float)nCount)/quality+0.99);
		// Holds one header row plus allRow period rows, with five cells each.
		String[] rstAdapt=new String[(allRow+1)*5];
		int classType=prefs.getInt("m_nLearningCType",0);
		List nums=new ArrayList(nCount);
		for(int i=0;i<nCount;i++){
			nums.add(i);
		}
		// Seeding with the word count makes the shuffled order repeat on every visit as long as
		// the list size stays the same.
		Collections.shuffle(nums,new Random(nCount));
		rstAdapt[0]=this.getString(R.string.plan_start);
		rstAdapt[1]=getString(R.string.plan_end);
		rstAdapt[2]=getString(R.string.plan_object);
		rstAdapt[3]=getString(R.string.plan_ratio);
		rstAdapt[4]=getString(R.string.plan_icon);
		int nTemp;
		Date date;
		int index=5;
		String unit=getString(R.string.learnunit_byday1);
		int daysPerUnit=1;
		int unitStep=prefs.getInt("m_nLearningUnit",0);
		if(unitStep==1){
			unit=getString(R.string.learnunit_byweek);
			daysPerUnit=7;
		}else if(unitStep==2){
			unit=getString(R.string.learnunit_bymonth);
			daysPerUnit=30;
		}
		long lTimeStart=prefs.getLong("m_beginningDate",0);
		long lTimeEnd;
		long onedayMilli=DateUtils.DAY_IN_MILLIS;
		int nAtLeast=prefs.getInt("m_nLearningAtleast",10);
		
		String objectName=targetClassify;
		if(nLearnObj>=0){
			final String[] learnObject = getResources().getStringArray(R.array.learningobject_array);
			objectName=learnObject[nLearnObj];
		}
		String sumTitle=objectName+getString(R.string.plan_sum1)+
				unit+getString(R.string.plan_sum2)+
				String.valueOf(quality)+getString(R.string.plan_sum3)+
				String.valueOf(nAtLeast)+getString(R.string.plan_sum4)+
				String.valueOf(nCount)+getString(R.string.unit_words)+getString(R.string.plan_sum5);
		((TextView)findViewById(R.id.SummaryScore2)).setText(sumTitle);
		// Defaults to the first period row. It moves forward inside the loop as period start dates
		// pass.
		selectedWeek=1;
		int currentStatus=0;//0:incomplete 1:finish -1:missed -2:not ok
		for(int i=0;i<allRow;i++){
			date=new Date(lTimeStart);
			rstAdapt[index]=new SimpleDateFormat("MM/dd").format(date);
			// A period spans daysPerUnit days inclusive, e.g. a weekly start plus 6 days; the next start
			// is the day after this end.
			lTimeEnd=lTimeStart+(daysPerUnit-1)*onedayMilli;
			date.setTime(lTimeEnd);
			rstAdapt[index+1]=new SimpleDateFormat("MM/dd").format(date);
			// Every row except the last gets quality words, and the last gets the remainder. With
			// 60 words and quality 25, the rows hold 25, 25 and 10.
			if(quality*(i+1)<nCount){
				nTemp=quality;
			}else{
				nTemp=nCount-quality*i;
			}
			rstAdapt[index+2]=String.valueOf(nTemp);
			// score needed to complete this row
			nTemp*=nAtLeast;
			int rowScore;
			if(nCount>(i*quality)){
				rowScore=0;
				// Walks only this row's slice of the list. classType 0 reads records in sorted
				// order; any other value reads them through the shuffled index list.
				for(int ii=i*quality;ii<((quality*(i+1)<nCount)?(quality*(i+1)):nCount);ii++){
					Map record=(Map)((classType==0)?records.get(ii):records.get((int)nums.get(ii)));
					if(record!=null){
						if(record.containsKey("So")){
							// Each word adds at most nAtLeast. With nAtLeast 10, a word scored
							// "14" still adds only 10, so one strong word cannot make up for
							// others.
							rowScore+=Math.min(Integer.valueOf((String)record.get("So")),nAtLeast);						
						}
					}
				}
				// With 25 words and nAtLeast 10 the target is 250; a rowScore of 180 gives 72%.
				int percent=rowScore*100/nTemp;
				rstAdapt[index+3]=String.valueOf(percent)+"%";
				// Status 1 and -2 are set only while the status is still 0. Any later row that
				// reached 10% or more without finishing forces -1, whatever the earlier rows
				// showed.
				if(rowScore>=nTemp){
					if(currentStatus==0){
						currentStatus=1;
					}
				}else{
					if(percent<10){
						if(currentStatus==0){
							currentStatus=-2;
						}
					}else{
						currentStatus=-1;
					}
				}
			}else{
				rstAdapt[index+3]="";
				currentStatus=-1;
				rowScore=0;
			}
			index+=4;
			long now=System.currentTimeMillis();
			// Periods that have not started get a blank icon cell. Each branch writes exactly one
			// icon cell, which keeps the array in step with the five columns.
			if(now>lTimeStart){
				int flagIconCode=3;
				// For 180/250 the ratio is 0.72, which falls in the 0.695 band and gives code 7.
				double ratio=(float)rowScore/nTemp;
				if(ratio>0.99){
					flagIconCode=9;
				}else if(ratio>=0.895){
					flagIconCode=8;
				}else if(ratio>=0.695){
					flagIconCode=7;
				}else if(ratio>=0.495){
					flagIconCode=6;
				}else if(now>(lTimeEnd+onedayMilli)){
					if(ratio>=0.3){
						flagIconCode=5;
					}else{
						flagIconCode=3;
					}
					
				}else{
					rstAdapt[index++]="";
					flagIconCode=0;
				}
				if(flagIconCode!=0){
					rstAdapt[index++]=String.valueOf(flagIconCode);
				}
			}else{
				rstAdapt[index++]="";
			}
			lTimeStart=lTimeEnd+onedayMilli;
			if(now>lTimeStart){
				// After row i, index equals 5*(i+2), so this points at the next row. That row is
				// selected once its start time has passed.
				selectedWeek=index/5;
			}
		}
		// Only for lists over 200 words: an overall status of 1 sets the per-object "lotto" flag
		// once and adds a mission entry, and a status of -2 clears the flag again.
		if(nCount>200){
			if(currentStatus==1){
				if(!prefs.getBoolean(objectName+"lotto", false)){
					SharedPreferences.Editor editor = prefs.edit();                    
					Set set=prefs.getStringSet("mission_finish_learn", new HashSet<String>()); 
					set.add(getString(R.string.mission_flearn1)+objectName+getString(R.string.mission_flearn2));
					editor.putBoolean(objectName+"lotto", true);  
					editor.putStringSet("mission_finish_learn", set);
					editor.apply();
				}
			}else if(currentStatus==-2){
				if(prefs.getBoolean(objectName+"lotto", false)){
					SharedPreferences.Editor editor = prefs.edit();  
					editor.remove(objectName+"lotto");
					editor.apply();
				}
			}

		}

		return new LearningCellAdapter(learningProgress.this, android.R.layout.simple_list_item_1, rstAdapt);
	}

	/**
	 * Row index of the current period. It is written by loadAdapter and read by getView for
	 * highlighting.
	 */
	private int selectedWeek=1;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// スクリーンモードのセット
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		AppUtil.applySavedLocale(this);
		setContentView(R.layout.learning_record);
        // Full-screen mode and the ad banner are both used only when primary mode is off.
        if(!AppUtil.isPrimaryModeOn(this)){
        	this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// Filters are reset before the first loadAdapter, so the preset list is fetched without
		// leftover filters.
		WordBook.getInstance().init( this, null);
		WordSelector.getInstance().resetFilters();
		SharedPreferences prefs = AppUtil.getPrefs(this);
		if(prefs != null){
			fontSize = prefs.getInt("font_size", AppUtil.defaultFontSize);
		}
		View view = this.findViewById(R.id.learncontainer);
		GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0xffffdb9d, 0xff38c3fe});
		grad.setCornerRadius(0f);
		view.setBackground(grad);
        ImageView menuButton = (ImageView) findViewById(R.id.ivMenu);
        if (menuButton != null) {
            menuButton.setOnClickListener(this::showMenu);
        }
        ((ImageView) findViewById(R.id.ivBack2Main)).setOnClickListener(this::onBackClick);
		
		Button btnMns=(Button)findViewById(R.id.btnSettingPlan);
		btnMns.setOnClickListener(this::onSettingPlanClick);
		
		Button btnClear=(Button)findViewById(R.id.btnClearRecord);
		btnClear.setVisibility(Button.GONE);
        TextView txtTitle=(TextView)findViewById(R.id.ItemTitle);
        txtTitle.setText(R.string.learningProgress);
		TextView txtSum1=(TextView)findViewById(R.id.SummaryScore1);
		txtSum1.setText(R.string.plan_brief);
		
        try{
        	LinearLayout l=(LinearLayout)findViewById(R.id.linearLayoutAdmob);
        	// Any exception thrown while setting up the ad is caught here, so the rest of the
        	// screen still appears.
        	if (AppUtil.isPrimaryModeOn(this)){
				l.setVisibility(View.GONE);
        	}else{
        		adView=new AdView(this);
        	}
        	if (adView!=null&&l!=null){
        		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        		adView.setAdSize(AdSize.BANNER);
	    		l.addView(adView);
	    		adView.loadAd(new AdRequest.Builder().build());
        	}
    	}catch(Exception e){
    		
    	}

	}

	@Override
	public void onDestroy() {
		if(adView!=null){
			adView.destroy();
			adView=null;
		}
		super.onDestroy();
	}

    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {
            switch (keyCode) {  
            case KeyEvent.KEYCODE_BACK:  
                    //ActivityをFinishする  
            	finish(); 
                    return true;  
            }  
            // Activityが必要とするその他のkeyCodesを処理する  
            return super.onKeyDown(keyCode, event);  
    }
    
    @Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The hardware menu key reuses the menu icon's click handler, so it opens the same popup.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			View anchor = findViewById(R.id.ivMenu);
			if (anchor != null) {
				anchor.callOnClick();
			}
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onPause() {
		if(adView!=null){
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if(adView!=null){
			adView.resume();
			}

        // The grid is rebuilt on every resume, so changes made in the plan or settings screens
        // show up on return.
        WordBook.getInstance().setContext(this);
		try{
			fontSize = AppUtil.getPrefs(this).getInt("font_size", AppUtil.defaultFontSize);
			
	    	gridView = (GridView) findViewById(R.id.gridView);       
	        adapter=loadAdapter(); 
	        if(gridView!=null&&adapter!=null){
	        	// Five columns match the five cells that loadAdapter writes for each row.
	        	gridView.setNumColumns(5);
	        	gridView.setAdapter(adapter);
	        }
		}catch(Exception e){
			
		}
	}}
