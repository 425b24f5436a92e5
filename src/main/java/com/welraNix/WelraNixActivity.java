/*
 * Screen for one character, where a DrawPathView animates the character's strokes while the user
 * traces over them. onCreate reads the code passed as "Key" and places the drawing view and a
 * button strip side by side in landscape or stacked in portrait. It wires buttons for color,
 * clearing, speech and replay. onResume schedules the reveal after one second, and the view's end
 * callback shows the play button that replays it. onTouch turns touches into smoothed curves on
 * the view's currentStroke, and the activity also serves as the TextToSpeech init listener that
 * sets WordSelector's active flag.
 */
package com.welraNix;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmeza.R;

import app.data.WordSelector;
import app.speech.AppUtil;
import app.speech.SpeechTask;

import java.util.Locale;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class WelraNixActivity extends Activity implements OnTouchListener,
		TextToSpeech.OnInitListener {

	/**
	 * Last accepted touch point, used by onTouch as the curve control point and as the origin for
	 * its jitter filter.
	 */
	private float lastX, lastY;
	private DrawPathView drawView;
	private ImageView playButton;
	private boolean useWebSpeak = true;
	private boolean useLocalSpeech = false;
	private TextToSpeech tts = null;
	private AdView adView = null;

	private void showPlayButton() {
		playButton.setEnabled(true);
		playButton.setVisibility(View.VISIBLE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.svg_activity);
		if (!AppUtil.isPrimaryModeOn(this)) {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// Code chosen in DrawSvgMainActivity; 0 when the extra is absent.
		final int key = getIntent().getIntExtra("Key", 0);

		LinearLayout llAddLinearLayout = (LinearLayout) findViewById(R.id.MyLinearLayout);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		boolean isLandscape = dm.widthPixels > dm.heightPixels ? true : false;

		if (isLandscape) {
			llAddLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
		}

		// Animate
		drawView = new DrawPathView(llAddLinearLayout.getContext(), null);
		// Set before the view is laid out, so the glyph loaded on its first size change is this
		// character.
		drawView.setChar((char) key);
		drawView.setCallback(new DrawPathView.OnAnimationEndListener() {
			@Override
			public void onAnimationEnd() {
				showPlayButton();
			}
		});
		drawView.setOnTouchListener(this);

		LinearLayout.LayoutParams lp;
		if (isLandscape) {
			lp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
		} else {
			lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
		}
		// Weight 1 with a zero size along the main axis lets the drawing view take all the space
		// the button strip leaves.
		lp.weight = 1;

		llAddLinearLayout.addView(drawView, lp);

		// Buttons

		LinearLayout ll2 = new LinearLayout(llAddLinearLayout.getContext());
		LinearLayout.LayoutParams llp2;

		if (isLandscape) {
			ll2.setOrientation(LinearLayout.VERTICAL);
			ll2.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
			ll2.setGravity(Gravity.CENTER_HORIZONTAL);
			llp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			llp2.setMargins(0, 20, 0, 20);
		} else {
			ll2.setOrientation(LinearLayout.HORIZONTAL);
			ll2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			ll2 .setGravity(Gravity.CENTER_VERTICAL);
			llp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			llp2.setMargins(20, 0, 20, 0);
		}

		SharedPreferences prefs = AppUtil.getPrefs(this);
		// Only user strokes take this color, because the glyph paths get their colors from
		// SvgGlyphLoader.
		drawView.strokePaint.setColor(prefs.getInt("SvgDrawColor",
				0xffff0000));

		final TextView tv = new TextView(ll2.getContext());
		tv.setText(Character.toString((char) key));
		tv.setTextColor(drawView.strokePaint.getColor());
		tv.setBackgroundResource(R.drawable.svg_bg);
		// Scales with the shorter screen side; 1080 gives 72.
		tv.setTextSize(((float) Math.min(dm.widthPixels, dm.heightPixels))
				/ 15);
		AppUtil.applyTypefaceToViews(this, false, tv);
		tv.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				int drawColor = drawView.strokePaint.getColor();

				AppUtil.showColorPicker(WelraNixActivity.this, drawColor,
						color -> {
							tv.setTextColor(color);
							drawView.strokePaint.setColor(color);
							Editor editor = AppUtil
									.getPrefsEditor(WelraNixActivity.this);
							editor.putInt("SvgDrawColor", color);
							editor.apply();
						});

			}
		});
		ll2.addView(tv, llp2);

		ImageView btn = new ImageView(ll2.getContext());
		btn.setImageResource(R.drawable.svg_clear);
		btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				drawView.clearAll();
			}
		});
		ll2.addView(btn, llp2);

		tts = new TextToSpeech(getApplicationContext(), this);
		useWebSpeak = prefs.getBoolean("UseWebSpeak", true);
		useLocalSpeech = AppUtil.isNetworkConnected(this);

		btn = new ImageView(ll2.getContext());
		btn.setImageResource(R.drawable.svg_speak);
		btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				SpeechTask sps = new SpeechTask(WelraNixActivity.this,
						4, Character
								.toString((char) key), true, null);
				sps.execute();

			}
		});
		ll2.addView(btn, llp2);

		playButton = new ImageView(ll2.getContext());
		playButton.setImageResource(R.drawable.svg_play);
		// Hidden until the first reveal ends, when the DrawPathView callback shows it.
		playButton.setEnabled(false);
		playButton.setVisibility(View.INVISIBLE);
		playButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Hidden again during a replay so the button can't restart the animation partway
				// through.
				v.setEnabled(false);
				v.setVisibility(View.INVISIBLE);
				drawView.animateStroke();
			}
		});
		ll2.addView(playButton, llp2);

		llAddLinearLayout.addView(ll2);

		// Any failure while setting up the banner is swallowed, which leaves the screen without
		// ads.
		try {
			LinearLayout ll = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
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
		if (tts != null) {
			tts.stop();
			tts.shutdown();
			// Cleared so that an onInit arriving late sees null and does not set the language.
			tts = null;
		}
		super.onDestroy();
	}

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS && tts != null) {

			// Missing voice data or an unsupported language marks WordSelector inactive, and so
			// does a failed init.
			int result = tts.setLanguage(Locale.JAPAN);

			if (result == TextToSpeech.LANG_MISSING_DATA
					|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
				WordSelector.getInstance().active = false;
			} else {
				WordSelector.getInstance().active = true;
			}
		} else {
			WordSelector.getInstance().active = false;
		}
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

		// Replay the stroke animation
		Handler handler = new Handler();
		// Each resume replays the reveal after one second on the main looper, because the Handler
		// is created on this thread.
		handler.postDelayed(new Runnable() {
			public void run() {
				drawView.animateStroke();
			}
		}, 1000);
	}

	// Draw touch
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		float xPos = event.getX();
		float yPos = event.getY();

		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			// Starts a new contour here; returning true keeps the MOVE and UP events coming.
			drawView.currentStroke.moveTo(xPos, yPos);
			lastX = xPos;
			lastY = yPos;
			drawView.invalidate();
			break;

		case MotionEvent.ACTION_MOVE:
			// Moves under 4px on both axes are ignored: a shift of (3,3) is dropped while (5,1) is
			// drawn, and because lastX and lastY stay put, small shifts add up.
			float dx = Math.abs(xPos - lastX);
			float dy = Math.abs(yPos - lastY);

			// Eliminate small shifts
			if (dx < 4 && dy < 4) {
				// No draw.
			} else {
				// Use Path.quadTo() to make a curve path
				drawView.currentStroke.quadTo(lastX, lastY, (xPos + lastX) / 2,
						(yPos + lastY) / 2);
				// The accepted point becomes the control point for the next curve, and the
				// midpoint becomes its end: anchor (0,0) and touch (10,20) end the curve at
				// (5,10).
				lastX = xPos;
				lastY = yPos;
			}
			drawView.invalidate();
			break;
		case MotionEvent.ACTION_UP:
			// Stores the stroke with a snapshot of the current paint and starts a fresh path.
			drawView.finishStroke();
			break;
		default:
			// Other actions are not consumed.
			return false;
		}
		return true;
	}

}
