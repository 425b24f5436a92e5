/*
 * Activity that lists a fixed set of character codes in a table and opens the drawing screen when
 * a cell is tapped. onCreate builds the code list and the ad banner. onResume picks the column
 * count from the orientation, fits the text size to the cell width and rebuilds the table.
 * populateTable and createRow share currentIndex as their cursor into codePoints. onResume also
 * reapplies the background when the stored style changes or AppUtil asks for it.
 */
package com.welraNix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.belmeza.R;

import app.speech.AppUtil;

import java.util.ArrayList;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Grid of characters. Tapping one opens WelraNixActivity with its code as "Key".
 */
public class DrawSvgMainActivity extends Activity {

	private AdView adView = null;
	private int columns;
	/**
	 * Cursor into codePoints shared by populateTable and createRow; it is reset to 0 on each
	 * rebuild.
	 */
	private int currentIndex;
	private ArrayList codePoints;
	private int backgroundStyle;
	private float textSize;

	public DrawSvgMainActivity() {
		super();
		// 0 matches neither 5 nor 8, so the first onResume always builds the table.
		columns = 0;
		currentIndex = 0;
		// -1 makes the first onResume apply a background unless the stored style is also -1.
		backgroundStyle = -1;
	}

	private View createCharView(Context context, int index, boolean forMeasure) {
		TextView tv = new TextView(context);
		// Each code stays below 65536, so one char holds it.
		tv.setText(Character.toString((char) ((Integer)(codePoints.get(index))).intValue()));
		tv.setTextSize(textSize);
		tv.setGravity(Gravity.CENTER);
		tv.setSingleLine();
		tv.setBackgroundResource(R.drawable.svg_bg);
		tv.setShadowLayer(2f, 1f, 1f, 0xFF444444);
		AppUtil.applyTypefaceToViews(this, true, tv);
		
		// Only real cells get the code as their tag and the click handler; the copy onResume
		// builds for measuring needs neither.
		if (!forMeasure)
		{
			tv.setTag(codePoints.get(index));
			tv.setOnClickListener(itemClickListener);			
		}
		return tv;
	}

	private TableRow createRow(Context context)
	{
		TableRow row = new TableRow(context);
		TableRow.LayoutParams params = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Margins shrink as columns grow: 5 columns give 1, and 8 give 0, which is raised to 1.
		int marg = ( (8 - columns) / 2);
		if (marg < 1)
			marg = 1;
		params.setMargins(marg, marg, marg, marg);

		for (int i=0; i<columns; i++) {
			View v = createCharView(row.getContext(), currentIndex, false);
			row.addView(v, params);
			currentIndex++;
			// Stops partway through a row when the codes run out, so the last row can be short.
			if (currentIndex >= codePoints.size())
				break;
		}
		return row;
	}

	private void populateTable()
	{
		// The extra row takes any remainder: 150 codes in 8 columns give 19 rows, the last holding
		// 6, while in 5 columns the check below skips the 31st row.
		int rowNum = codePoints.size() / columns + 1;
		currentIndex = 0;

		TableLayout tl = (TableLayout) findViewById(R.id.MyTableLayout);
		tl.removeAllViews();
		TableLayout.LayoutParams llp1 = new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		for (int i=0; i < rowNum; i++) {
			if (currentIndex >= codePoints.size())
				break;
			TableRow row = createRow(tl.getContext());
			tl.addView(row, llp1);
		}
	}


	private void openDrawActivity(View v)
	{
		Intent intent = new Intent(this, WelraNixActivity.class);
		int key = ((Integer) v.getTag()).intValue();
		intent.putExtra("Key", key);
		startActivity(intent);
	}

	private OnClickListener itemClickListener = new OnClickListener() {
		public void onClick(View v) {
			openDrawActivity(v);
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		codePoints = new ArrayList();
		// Codes 12354 through 12534 inclusive, 181 values; the removals below take out 31, leaving
		// 150.
		for (int i=12354;i<=12534;i++)
			codePoints.add(Integer.valueOf(i));
		// The cast to Object selects remove(Object), which deletes by value; remove(int) would
		// delete by position.
		codePoints.remove((Object)12355);
		codePoints.remove((Object)12357);
		codePoints.remove((Object)12359);
		codePoints.remove((Object)12361);
		codePoints.remove((Object)12387);
		codePoints.remove((Object)12419);
		codePoints.remove((Object)12421);
		codePoints.remove((Object)12423);
		codePoints.remove((Object)12430);
		codePoints.remove((Object)12451);
		codePoints.remove((Object)12453);
		codePoints.remove((Object)12455);
		codePoints.remove((Object)12457);
		codePoints.remove((Object)12483);
		codePoints.remove((Object)12515);
		codePoints.remove((Object)12517);
		codePoints.remove((Object)12519);
		codePoints.remove((Object)12526);
		for (int i=12437;i<=12449;i++)
			codePoints.remove((Integer)i);
		
		// Must come before setContentView, because Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_svgmain);
		if (!AppUtil.isPrimaryModeOn(this)) {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// Make AdMob view and add to LL

		try {
			LinearLayout ll = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
			// With primary mode on, the banner area is hidden and adView stays null, so the
			// lifecycle methods skip it.
			if (AppUtil.isPrimaryModeOn(this)) {
				ll.setVisibility(View.GONE);
			} else {
				adView = new AdView(this);
			}
			if (adView != null && ll != null) {
				adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
				adView.setAdSize(AdSize.BANNER);
				ll.addView(adView);

				AdRequest internetOnly = new AdRequest.Builder()
						.build();
				adView.loadAd(internetOnly);
			}

		} catch (Exception e) {
		}

	}


	@Override
	public void onDestroy() {

		if (adView != null)
			adView.destroy();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		if (adView != null)
			adView.pause();

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null)
			adView.resume();

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// recreate grid
		final int ncolumns = dm.widthPixels > dm.heightPixels ? 8 : 5;
		if (columns != ncolumns) {
			try {
				// A 1080px-wide portrait screen gives 216px cells and a starting size of 86; that
				// size is then scaled by 216 over the measured width, times 0.93, so a character
				// spans about 93% of a cell.
				final int size = dm.widthPixels/ncolumns;

				textSize = (int)(size/2.5f);
				TextView tv = (TextView) createCharView(this, 0, true);
				// Measure the actual width and determine text size
				tv.measure(dm.widthPixels, dm.heightPixels);
				// textHeight holds the measured width of the sample cell.
				int textHeight = tv.getMeasuredWidth();
				textSize = textSize*size/textHeight*0.93f;
			} catch (Exception e) {
			}

			columns = ncolumns;
			populateTable(); 
		}

		// apply background
		SharedPreferences prefs = AppUtil.getPrefs(this);
		int bgStyle = prefs.getInt("background_style", 0);

		// AppUtil.initialized forces the background to be applied once and is cleared here, so
		// later resumes react only to a style change.
		if (backgroundStyle != bgStyle || AppUtil.initialized){
			AppUtil.initialized = false;
			backgroundStyle = bgStyle;

			int[] bgs = new int[] {
					R.drawable.def_bg4,
					R.drawable.def_bg6,
			};

			View v = findViewById(R.id.maincontainer);
			AppUtil.applyRandomBackground(this, v, bgs, dm.widthPixels, dm.heightPixels);
		}

	}

}
