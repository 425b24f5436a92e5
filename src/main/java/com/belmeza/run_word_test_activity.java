/*
 * Runs one spelling-quiz item on the screen. onCreate reads the word and its hint from the
 * launching Intent, builds an underscore mask of the hidden letters, and starts a run_draw_word
 * board on its own thread. The board reports back through RoundListener: onCharHit reveals
 * letters, onAnswerCheck counts misses, and onRoundEnd scores the item and finishes the activity
 * with an "itemscore" result. The WordSelector and WordBook singletons carry session tallies,
 * wrong words and points from one item's activity to the next. Saved preferences are read in
 * onCreate and onStart, and menu toggles write them back.
 */
package com.belmeza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valrivel.run_draw_word;

import app.speech.SpeechTask;
import app.speech.AppUtil;

import java.util.HashMap;
import java.util.Locale;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import app.popup.PopupMenu;

import app.data.WordSelector;
import app.data.WordBook;

public class run_word_test_activity extends Activity implements TextToSpeech.OnInitListener {

	private AdView adView = null;
	/**
	 * Used only after the "font_size" preference replaces it; the quiz and answer text are sized
	 * at fontSize + 2.
	 */
	private float fontSize = 3.0f;
	
	private Chronometer chronometer = null;
	private String itemName = null;
	/**
	 * Hint text shown in tvQuiz; onCreate replaces it with the "ItemInfo" extra.
	 */
	private String itemInfo = "n.Explain";
	/**
	 * Letters already revealed, shown ahead of hiddenMask; the two joined form the tvAnswer text.
	 */
	private String answerText = "";
	/**
	 * One character per letter still hidden: "_" for a letter, plus the spaces and commas that sit
	 * between hidden letters.
	 */
	private String hiddenMask = "";
	private HashMap hashObject = null;
	/**
	 * Number of "_" in the first mask, shown as the word length.
	 */
	private int blankCount = 0;
	private int correctCount = 0;
	private int wrongCount = 0;
	/**
	 * Set by the reveal button; it makes onRoundEnd score the item -1 and report it as unanswered.
	 */
	private boolean answerRevealed = false;
	
	private run_draw_word wordBoard = null;
	private SoundPool soundPool = null;
	private int okSoundId = 0;
	private int errorSoundId = 0;
	private float soundVolume = 1;
	
	private boolean soundEffectOn = true;
	private boolean monsterEffectOn = true;
	private boolean stickyModeOn = false;
	/**
	 * True when this item's session index equals the item total; onRoundEnd then shows the session
	 * summary instead of finishing at once.
	 */
	private boolean lastItem = false;
	private int itemTotalCount = 0;
	/**
	 * Passed to WordBook.updateScore with each item's score change; refreshed from "m_bWrongReset"
	 * in onStart.
	 */
	private boolean wrongReset = true;
	private boolean readVocabOn = true;
	private boolean coverModeOn = true;
	
	private TextToSpeech tts = null;
	private boolean isOnline = false;
	private boolean netSpeechOn = true;
	/**
	 * Board minimum used when onCreate sets up the board; range 5 to 12 through the menu picker.
	 */
	private int minimumBlocks = 7;


	private AlertDialog dialog = null;
	private PopupMenu popupMenu = null;

	/**
	 * Stores the value in the field and in "game_minimum_blocks". It is not passed to the board
	 * here; the board gets it from setMinimumBlocks in onCreate.
	 */
	private void saveMinimumBlocks(int newValue) {
		minimumBlocks = newValue;
		SharedPreferences.Editor editor = AppUtil.getPrefsEditor(this);
		editor.putInt("game_minimum_blocks", newValue);
		editor.apply();
	}

	private void onMenuItemSelected(PopupMenu source, int itemId) {
		toggleSetting(itemId);
	}

	/**
	 * Quit button of the wrong-words dialog: it clears the wrong-word list and the session, then
	 * closes with the RESULT_CANCELED result set in onBackClicked.
	 */
	private void onQuitClicked(DialogInterface dialogInterface, int i) {
		dialogInterface.cancel();
		WordSelector.getInstance().clearWrongWords();
		WordSelector.getInstance().clearSession();
		this.finish();
	}

	/**
	 * With no wrong words recorded, the session is cleared and the activity closes at once.
	 * Otherwise a summary of the wrong words is shown, and only its Quit button ends the session.
	 * The isShowing check stops repeated back presses from stacking dialogs.
	 */
	private void onBackClicked(View view) {
		setResult(RESULT_CANCELED, null);
		if (WordSelector.getInstance().isWrongEmpty()) {
			WordSelector.getInstance().clearSession();
			this.finish();
			return;
		}

		if (dialog != null && dialog.isShowing()) {
			return;
		}
		String message = getString(R.string.incorrect_sum) + ":\n" + WordSelector.getInstance().buildWrongWordsText(true);
		dialog = new AlertDialog.Builder(this)
			.setMessage(message)
			.setNeutralButton(R.string.quit, (dialogInterface, i) -> this.onQuitClicked(dialogInterface, i))
			.create();
		dialog.show();
	}

	/**
	 * Shows the full answer without tags, then ends the board's round. Because answerRevealed is
	 * set first, the round's score becomes -1.
	 */
	private void onRevealClicked(View view) {
		TextView answerView = findViewById(R.id.tvAnswer);
		if (answerView != null) {
			answerView.setText(AppUtil.stripTags(itemName));
		}
		answerRevealed = true;
		if (wordBoard != null) {
			wordBoard.endRound();
		}
	}

	/**
	 * Lets the player peek at the hint when cover mode is off and tvQuiz starts INVISIBLE.
	 */
	private void toggleQuizVisibility(View view) {
		TextView quizView = findViewById(R.id.tvQuiz);
		if (quizView != null) {
			quizView.setVisibility(quizView.isShown() ? View.INVISIBLE : View.VISIBLE);
		}
	}

	private void onSpeechClicked(View view) {
		speakQuestion();
	}

	//横向き縦向き画面切換えて
	@SuppressWarnings("deprecation")
	private void applyOrientation(int orientation)
	{
		LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);

		if( Configuration.ORIENTATION_LANDSCAPE == orientation ){
			//横画面
			
			LinearLayout ll = (LinearLayout)findViewById(R.id.title_bar_ctrl_hv);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			
			View vh = findViewById(R.id.horizontal_hide);
			vh.setVisibility(View.GONE);
			
			ll = (LinearLayout)findViewById(R.id.quiz_answer_bar_ctrl_hv);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			
			final LinearLayout topFrame = (LinearLayout)findViewById(R.id.tqab_top_frame);
			findViewById(R.id.tqab_answer_frame).setVisibility(View.VISIBLE);
			
			// In landscape the hint/top frame takes half the screen width, so the answer frame
			// fits beside it.
			linearParams = new LinearLayout.LayoutParams(
					getResources().getDisplayMetrics().widthPixels / 2,
					LinearLayout.LayoutParams.FILL_PARENT);
			topFrame.setLayoutParams(linearParams);
			
			final TextView tvQuiz = findViewById(R.id.tvQuiz);
			tvQuiz.setMaxLines(2);
			// A one-shot check after layout: if the hint wraps past one line, the bar goes back to
			// vertical stacking and the top frame to full width, so the hint is not squeezed.
			tvQuiz.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top,
										   int right, int bottom, int oleft, int otop, int oright, int obottom) {
					try {
						// Removed first, so the check runs only on the first layout after each
						// call.
						tvQuiz.removeOnLayoutChangeListener(this);
						if( tvQuiz.getLineCount() > 1 )
						{
							LinearLayout ll = findViewById(R.id.quiz_answer_bar_ctrl_hv);
							ll.setOrientation(LinearLayout.VERTICAL);
							ll = findViewById(R.id.tqab_top_frame);
							ll.setLayoutParams(new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
						}
					} catch (Exception e) {
					}
				}
			});
		}
		else if( Configuration.ORIENTATION_PORTRAIT == orientation ){
			//縦画面
			
			LinearLayout ll = (LinearLayout)findViewById(R.id.title_bar_ctrl_hv);
			ll.setOrientation(LinearLayout.VERTICAL);
			
			View vh = findViewById(R.id.horizontal_hide);
			vh.setVisibility(View.VISIBLE);
			
			ll = (LinearLayout)findViewById(R.id.quiz_answer_bar_ctrl_hv);
			ll.setOrientation(LinearLayout.VERTICAL);
			
			ll = (LinearLayout)findViewById(R.id.tqab_top_frame);
			ll.setLayoutParams(linearParams);
			
			findViewById(R.id.tqab_answer_frame).setVisibility(View.VISIBLE);
		}
		
		// Any earlier banner is detached and destroyed before another is built, so repeated calls
		// leave at most one AdView. A banner is built only when the ad container is visible and
		// the device was online at onCreate.
		try {
			LinearLayout ll = (LinearLayout)findViewById(R.id.linearLayoutAdmob);
			if( null != adView )
			{
				if( null != ll )
				{
					ll.removeView(adView);
				}
				adView.removeAllViews();
				adView.destroy();
				adView = null;
			}
			if( null != ll && View.VISIBLE == ll.getVisibility() && isOnline )
			{
				//GoogleAdView..
				adView = new AdView(this);
			}
			if( null != adView )
			{
	     		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
				adView.setAdSize(AdSize.BANNER);
				ll.addView(adView);
				adView.loadAd(new AdRequest.Builder().build());
			}
        }catch( Exception e ){
        }
	}

	/**
	 * Online with web speech on, the text is sent to SpeechTask. Otherwise local TTS is used, and
	 * only after onInit has set WordSelector.active. Punctuation such as "," "." "~" "…" "-"
	 * becomes spaces so it is not read aloud. For example, "re-do" becomes "re do".
	 */
	private void speakQuestion() {
		String speakText = AppUtil.stripTags(itemName);
		if (speakText != null) {
			speakText = speakText.replaceAll("[,.~…-]", " ");
		}
		if (isOnline && netSpeechOn) {
			new SpeechTask(this, 4, speakText, false, null).execute();
		} else if (WordSelector.getInstance().active && tts != null) {
			tts.speak(speakText, TextToSpeech.QUEUE_FLUSH, null);
		}
	}

	/**
	 * Flips one setting, shows on/off, and saves it under its preference key. The ids match the
	 * items added in showMenu. Returns false for an unknown id.
	 */
	private boolean toggleSetting(int itemId) {
		switch (itemId) {
			case 0:
				monsterEffectOn = !monsterEffectOn;
				Toast.makeText(getApplication(), monsterEffectOn ? R.string.on : R.string.off, Toast.LENGTH_SHORT).show();
				if (wordBoard != null) {
					wordBoard.setMonster(monsterEffectOn);
				}
				{
					SharedPreferences.Editor editor = AppUtil.getPrefsEditor(run_word_test_activity.this);
					editor.putBoolean("game_monster_effect", monsterEffectOn);
					editor.apply();
				}
				return true;
			case 2:
				soundEffectOn = !soundEffectOn;
				Toast.makeText(getApplication(), soundEffectOn ? R.string.on : R.string.off, Toast.LENGTH_SHORT).show();
				{
					SharedPreferences.Editor editor = AppUtil.getPrefsEditor(run_word_test_activity.this);
					editor.putBoolean("game_sound_effect", soundEffectOn);
					editor.apply();
				}
				return true;
			case 3:
				readVocabOn = !readVocabOn;
				Toast.makeText(getApplication(), readVocabOn ? R.string.on : R.string.off, Toast.LENGTH_SHORT).show();
				{
					SharedPreferences.Editor editor = AppUtil.getPrefsEditor(run_word_test_activity.this);
					editor.putBoolean("game_read_vocab", readVocabOn);
					editor.apply();
				}
				return true;
			case 4:
				// Cover mode on shows the hint and hides the peek switch; off hides the hint and
				// offers the switch instead.
				coverModeOn = !coverModeOn;
				Toast.makeText(getApplication(), coverModeOn ? R.string.on : R.string.off, Toast.LENGTH_SHORT).show();
				{
					SharedPreferences.Editor editor = AppUtil.getPrefsEditor(run_word_test_activity.this);
					editor.putBoolean("game_cover_mode", coverModeOn);
					editor.apply();
				}
				findViewById(R.id.tvQuiz).setVisibility(coverModeOn ? View.VISIBLE : View.INVISIBLE);
				findViewById(R.id.ivSwitchTag).setVisibility(coverModeOn ? View.GONE : View.VISIBLE);
				return true;
			case 5:
				AppUtil.showRangePicker(this, 5, 12, minimumBlocks, "blocks", value -> this.saveMinimumBlocks(value));
				return true;
			case 1:
				stickyModeOn = !stickyModeOn;
				Toast.makeText(getApplication(), stickyModeOn ? R.string.on : R.string.off, Toast.LENGTH_SHORT).show();
				if (wordBoard != null) {
					wordBoard.setStopMove(stickyModeOn);
				}
				{
					SharedPreferences.Editor editor = AppUtil.getPrefsEditor(run_word_test_activity.this);
					editor.putBoolean("game_sticky_mode", stickyModeOn);
					editor.apply();
				}
				return true;
			default:
				return false;
		}
	}

	/**
	 * Builds the menu again each time unless one is already showing. Item ids are the cases of
	 * toggleSetting, listed in display order 4, 0, 1, 2, 3, 5.
	 */
	private boolean showMenu(View anchor) {
		if (popupMenu != null && popupMenu.isShowing()) {
			return true;
		}
		popupMenu = new PopupMenu(this, 1);
		popupMenu.setOnItemClickListener((source, itemId) -> this.onMenuItemSelected(source, itemId));
		popupMenu.addItem(0, 4, 0, getString(R.string.game_showinfo_switch));
		popupMenu.addItem(0, 0, 0, getString(R.string.game_monster_switch));
		popupMenu.addItem(0, 1, 0, getString(R.string.game_sticky_switch));
		popupMenu.addItem(0, 2, 0, getString(R.string.game_sound_switch));
		popupMenu.addItem(0, 3, 0, getString(R.string.game_engvoice_switch));
		popupMenu.addItem(0, 5, 0, getString(R.string.game_minimum_blocks));
		popupMenu.show(anchor);
		popupMenu.setAnimStyle(4);
		return true;
	}

	/**
	 * Only landscape and portrait are handled; any other orientation value leaves the layout as it
	 * is.
	 */
	@Override
	public void onConfigurationChanged(Configuration config)
	{
		super.onConfigurationChanged(config);
		int currentOrientation = config.orientation;
		if( Configuration.ORIENTATION_LANDSCAPE == currentOrientation
		|| Configuration.ORIENTATION_PORTRAIT == currentOrientation )
		{
			applyOrientation(currentOrientation);
		}
	}

	//==================================================================
	//Activity生成された
	//==================================================================
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.run_word_test);
		
		// WordBook is set up before any score calls made by the board callbacks below.
		WordBook.getInstance().init(this, null);

		//情報絞り出し
		Intent n_intent = getIntent();
		itemInfo = n_intent.getStringExtra("ItemInfo");
		itemName = n_intent.getStringExtra("ItemName");
		String word = AppUtil.stripTags(itemName);
		// The item's record, passed to WordBook.updateScore and added to the wrong-word list when
		// the player misses too often.
		hashObject = (HashMap) n_intent.getSerializableExtra("HashObject");

		SharedPreferences pref = AppUtil.getPrefs(this);
		if( null != pref )
		{
			fontSize = pref.getInt("font_size", AppUtil.defaultFontSize);
			monsterEffectOn = pref.getBoolean("game_monster_effect", true);
			stickyModeOn = pref.getBoolean("game_sticky_mode", false);
			minimumBlocks = pref.getInt("game_minimum_blocks", 7);
			readVocabOn = pref.getBoolean("game_read_vocab", true);
			coverModeOn = pref.getBoolean("game_cover_mode", true);
			netSpeechOn = pref.getBoolean("UseWebSpeak", true);
		}

		isOnline = AppUtil.isNetworkConnected(this);

		Context context = getApplicationContext();
		// onInit runs later on the callback and sets WordSelector.active, which speakQuestion
		// checks before using tts.
		tts = new TextToSpeech(context, this);
		
		// 答えの伏せ字を作る
		char itemNameChar;	
		// Words longer than 7 characters show their first character as a given. For example,
		// "apple pie" gives answerText "a" and the loop then runs over "pple pie".
		if (word.length() > 7) {
			answerText = word.substring(0, 1);
			word = word.substring(1);
		}
		// Continuing the example: "pple" gives "____", the space is kept, and "pie" gives "___".
		// hiddenMask is "____ ___", blankCount is 7, and the answer shows "a____ ___". A leading
		// space goes to answerText, so the mask never starts with one.
		for (int i = 0; i < word.length(); i++) {
			itemNameChar = word.charAt(i);
			if (itemNameChar == ' ') {
				if (i == 0)
					answerText += ' ';
				else
					hiddenMask += ' ';
			} else if (word.charAt(i) == ',') {
				hiddenMask += ',';
			} else {
				hiddenMask += "_";
				blankCount++;
			}
		}
		
		// テストのメニュー項目		
		ImageView ivMenu = (ImageView) findViewById(R.id.ivMenu);
		if ( null != ivMenu )
		{
			ivMenu.setOnClickListener(v -> this.showMenu(v));
		}

		ImageView ivBack2Main = (ImageView) findViewById(R.id.ivBack2Main);
		ivBack2Main.setOnClickListener(v -> this.onBackClicked(v));
		
		TextView tv = (TextView) findViewById(R.id.tvTestTitle);
		tv.setText(getIntent().getStringExtra("TestKind"));
		tv = (TextView) findViewById(R.id.tvQuizCount);
		if( null != tv )
		{
			// A total of 0 hides the counter and never sets lastItem. Otherwise the counter shows
			// the session index over the total, for example "3/10", and index 10 of 10 marks the
			// last item.
			itemTotalCount = getIntent().getIntExtra("ItemTotalCount", 1);
			if (itemTotalCount == 0) {
				tv.setVisibility(View.GONE);
				findViewById(R.id.ivQuizCount).setVisibility(View.INVISIBLE);
			} else {
				int currentQuestionCount = WordSelector.getInstance().getSessionIndex();
				String quizCount =  currentQuestionCount + "/" + itemTotalCount;
				tv.setVisibility(View.VISIBLE);
				tv.setText(quizCount);
				lastItem = (currentQuestionCount == itemTotalCount);
			}
		}
		
		if (soundPool == null) {
			// Created only on the first onCreate, because of the null check. The two loaded ids
			// are played by the hit and miss callbacks.
			soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
			okSoundId = soundPool.load(getApplicationContext(), R.raw.wee_ok,1);
			errorSoundId = soundPool.load(getApplicationContext(), R.raw.dwdw_err, 1);
		}

		//提示と入力
		findViewById(R.id.ivHint).setVisibility(View.GONE);
		findViewById(R.id.tqab_input_frame).setVisibility(View.GONE);
		findViewById(R.id.tqab_answer_frame).setVisibility(View.VISIBLE);
		
		// True only when online and not in primary mode. It shows the ad container and has the
		// board reduce its bottom height to make room.
		boolean hideReducedBoard = true;
		if( AppUtil.isPrimaryModeOn(this) || !isOnline )
		{
			hideReducedBoard = false;
		}
		findViewById(R.id.linearLayoutAdmob).setVisibility(hideReducedBoard ? View.VISIBLE : View.GONE);
		
		findViewById(R.id.ivCrow).setOnClickListener(v -> this.onRevealClicked(v));
		
		ImageView ivNeedle = (ImageView) findViewById(R.id.ivSwitchTag);
		if( null != ivNeedle )
		{
			ivNeedle.setOnClickListener(v -> this.toggleQuizVisibility(v));
		}
		
		ImageView ivSpeech = (ImageView) findViewById(R.id.ivSpeech);
		ivSpeech.setOnClickListener(v -> this.onSpeechClicked(v));

		wordBoard = (run_draw_word) findViewById(R.id.surfaceView1);
		wordBoard.setBackgroundColor(0x00000000);
		wordBoard.setStopMove(stickyModeOn);
		wordBoard.setMonster(monsterEffectOn);
		wordBoard.setMinimumBlocks(minimumBlocks);
		wordBoard.setReduceBottomHeight(hideReducedBoard);
		
		// The round is started and the listener attached before the board's thread starts at the
		// end of onCreate.
		wordBoard.startRound(word);
		wordBoard.setBroadcastListener(new run_draw_word.RoundListener() {
			@Override
			public void onRoundEnd(int msDelay) {
				final int scoreChange;
				if (answerRevealed || wrongCount > 2) {
					scoreChange = -1;
				} else {
					scoreChange = +1;
				}
				
				WordBook.getInstance().updateScore(hashObject, scoreChange, wrongReset);
				if (scoreChange > 0) {
					WordSelector.getInstance().hitCount++;
				} else {
					WordSelector.getInstance().missCount++;
				}

				int timeBonus = 0;
				// The chronometer is null after the too-many-misses path, so that path shows no
				// toast and gets no time bonus.
				if (chronometer != null) {
					String speedLabel = "";
					long elapsedTime = SystemClock.elapsedRealtime() - chronometer.getBase();
					chronometer.stop();
					chronometer = null;
					if (answerRevealed) {
						speedLabel += getString(R.string.test_unanswer) + "\n" + getString(R.string.test_incor_right) + AppUtil.stripTags(itemName);
					} else {
						speedLabel += getString(R.string.test_correct);
						// The bonus scales with the letters hit. With correctCount 6, under 3000
						// ms earns 5 and under 6000 ms earns 2. With correctCount 0 neither test
						// can pass.
						if (elapsedTime < (500 * correctCount)) {
							timeBonus = 5;
						} else if (elapsedTime < (1000 * correctCount)) {
							timeBonus = 2;
						}
						if (timeBonus != 0) {
							WordBook.getInstance().addPoints(timeBonus);							
							speedLabel += "\n" + getString(R.string.speedMatch) + timeBonus;
						}
					}
					Toast.makeText(getApplicationContext(), speedLabel, Toast.LENGTH_SHORT).show();
				}
				if (msDelay != 1) {
					if (readVocabOn) {
						speakQuestion();
					}				
					if (!coverModeOn) {
						TextView tv = (TextView) findViewById(R.id.tvQuiz);
						if( null != tv )
						{
							tv.setVisibility(View.VISIBLE);
						}
					}
				}

				// The session bonus is hits minus misses plus the time bonus. For example, 6 hits,
				// 1 miss and bonus 2 add 7.
				WordSelector.getInstance().skipCount += correctCount - wrongCount + timeBonus;
				TextView totalScore = (TextView) findViewById(R.id.tvScore);
				totalScore.setText(String.valueOf(WordBook.getInstance().getTotalScore()));
				if (lastItem) {
					AlertDialog.Builder builder = new AlertDialog.Builder(run_word_test_activity.this);
					builder.setIcon(R.drawable.quiz_item1);
					builder.setTitle(R.string.test_finish);
					builder.setCancelable(false);
					// The summary score is session hits minus misses plus the accumulated bonus.
					// For example, 8 hits, 2 misses and bonus 30 give 36.
					int score = WordSelector.getInstance().hitCount - WordSelector.getInstance().missCount + WordSelector.getInstance().skipCount;
					String msg = getString(R.string.match_head) + String.valueOf(itemTotalCount)
							+ getString(R.string.test_title3) + String.valueOf(WordSelector.getInstance().hitCount)
							+ getString(R.string.test_title4) + String.valueOf(WordSelector.getInstance().missCount)
							+ getString(R.string.test_title7) + WordSelector.getInstance().skipCount
							+ "\n" + getString(R.string.test_score) + ":" + score;
					
					if (!WordSelector.getInstance().isWrongEmpty()) {
						msg += "\n\n" + getString(R.string.incorrect_sum) + ":\n" + WordSelector.getInstance().buildWrongWordsText(true);
					}

					builder.setMessage(msg);
					
					builder.setNeutralButton(R.string.ok, (dialogInterface, i) -> closeAndFinish(scoreChange, dialogInterface, i));
					builder.show();
				} else {
					// Non-last items close after the board's requested delay, returning the +1 or
					// -1 score.
					new Handler().postDelayed(() -> finishWithScore(scoreChange), msDelay);
				}
			}
			
			@Override
			public void onCharHit(char hitChar) {
				if (soundEffectOn) {
					soundPool.play(okSoundId, soundVolume, soundVolume, 1, 0, 1.0f);				
					Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					vibrator.vibrate(30); 
				}
				
				TextView tv = (TextView) findViewById(R.id.tvAnswer);
				answerText += String.valueOf(hitChar);

				
				if (hiddenMask.length() <= 1) {
					hiddenMask = "";
					tv.setText(answerText);
				} else {
					hiddenMask = hiddenMask.substring(1);
					if (hiddenMask.length() > 0) {
						if (hiddenMask.charAt(0) == ' ') {
							answerText += " ";
							hiddenMask = hiddenMask.substring(1);
						} else if (hiddenMask.charAt(0) == ',') {
							answerText += ",";
							hiddenMask = hiddenMask.substring(1);
						}
					}
					tv.setText(answerText + hiddenMask);
				}	
				
				correctCount++;
				
				TextView tvCorrect = (TextView) findViewById(R.id.tvCorrect);
				tvCorrect.setText(String.valueOf(correctCount));

				// Each hit also adds one point to the book total; each miss in onAnswerCheck
				// removes one.
				WordBook.getInstance().addPoints(1);
				TextView totalScore = (TextView) findViewById(R.id.tvScore);
				totalScore.setText(String.valueOf(WordBook.getInstance().getTotalScore()));
			}
			
			@Override
			public void onAnswerCheck(boolean[] correctness) {
				wrongCount++;
				
				TextView tv = (TextView) findViewById(R.id.tvAcross);
				tv.setText(String.valueOf(wrongCount));

				WordBook.getInstance().addPoints(-1);
				TextView totalScore = (TextView) findViewById(R.id.tvScore);
				totalScore.setText(String.valueOf(WordBook.getInstance().getTotalScore()));

				if (soundEffectOn) {
					soundPool.play(errorSoundId, soundVolume, soundVolume, 1, 0, 1.0f);
					Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					vibrator.vibrate(80); 
				}
				
				if (wrongCount > 4) {
					correctness[0] = true;
					wordBoard.release();
					if( chronometer != null )
					{
						chronometer.stop();
					}
					// Cleared so the onRoundEnd(1) that follows skips the timing toast and time
					// bonus.
					chronometer = null;
					
					//為事容量 Dialog表示
					if (readVocabOn) {
						speakQuestion();
					}				
					if (!coverModeOn) {
						TextView quizView = (TextView) findViewById(R.id.tvQuiz);
						if( null != quizView )
						{
							quizView.setVisibility(View.VISIBLE);
						}
					}
					
					AlertDialog.Builder ald = new AlertDialog.Builder(run_word_test_activity.this);
					ald.setIcon(R.drawable.sm5);
					ald.setTitle(R.string.test_lot_wrong2);
					ald.setCancelable(false);
					ald.setMessage(getString(R.string.test_incor_right) + AppUtil.stripTags(itemName));
					WordSelector.getInstance().addWrongWord(hashObject);
					ald.setNeutralButton(R.string.ok, (dialogInterface, i) -> dismissAndEnd(dialogInterface, i));
					ald.show();
				}
			}

			// 間違いが多すぎたダイアログを閉じてラウンドを終える
			private void dismissAndEnd(DialogInterface dialogInterface, int which) {
				dialogInterface.cancel();
				onRoundEnd(1);
			}

			// OK button of the last-item summary dialog: it returns this item's score with
			// RESULT_OK.
			private void closeAndFinish(int score, DialogInterface dialogInterface, int which) {
				dialogInterface.cancel();
				Intent intent = new Intent();
				intent.putExtra("itemscore", score);
				setResult(RESULT_OK, intent);
				finish();
			}

			private void finishWithScore(int score) {
				Intent intent = new Intent();
				intent.putExtra("itemscore", score);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		
		// The board runs on its own thread; its callbacks touch views.
		new Thread(wordBoard).start();
		
		// テストをチェックの時刻
		chronometer = (Chronometer) findViewById(R.id.crChronometer);
		chronometer.setFormat("%s");
		// The base is set to now; onRoundEnd measures elapsed time from this base to the end of
		// the round.
		chronometer.setBase(SystemClock.elapsedRealtime());
		chronometer.start();
	}

	/**
	 * Releases the board, sound pool, TTS engine and banner, each nulled so it is not released
	 * twice.
	 */
	@Override
	public void onDestroy()
	{
		if (wordBoard != null){			
			wordBoard.release();
			wordBoard = null;
		}
		
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
		
		if (tts != null) {
			tts.stop();
			tts.shutdown();
			tts = null;
		}

		//Google AdMob
		if( null != adView )
		{
			LinearLayout ll = (LinearLayout)findViewById(R.id.linearLayoutAdmob);
			if( null != ll )
			{
				ll.removeView(adView);
			}
			adView.removeAllViews();
			adView.destroy();
			adView = null;
		}

		super.onDestroy();
	}

	@Override
	public void onInit(int status) {
		// TTS初期化終了		
		try {
			if (status == TextToSpeech.SUCCESS && tts != null) {
				// Speech uses Japanese. LANG_AVAILABLE and the higher country values count as
				// usable; missing data or an unsupported language turns local speech off.
				int result = tts.setLanguage(Locale.JAPAN);
				WordSelector.getInstance().active = result >= TextToSpeech.LANG_AVAILABLE;
			} else {
				WordSelector.getInstance().active = false;
			}
		} catch (Exception e) {
			// TTSがサポートされていない端末では例外が発生	
			WordSelector.getInstance().active = false;
		}
	}

	/**
	 * Back goes through the back icon's click handler, so the wrong-word dialog logic also applies
	 * to the hardware key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch(keyCode) {
			case KeyEvent.KEYCODE_BACK:
			{
				View v = findViewById(R.id.ivBack2Main);
				if( null != v )
				{
					v.callOnClick();
				}
            	return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// The menu key opens the same popup as the menu icon.
		switch(keyCode) {
			case KeyEvent.KEYCODE_MENU:
			{
				View v = findViewById(R.id.ivMenu);
				if( null != v )
				{
					v.callOnClick();
				}
            	return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onPause()
	{
		if( null != adView )
		{
			adView.pause();
		}

		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if( null != adView )
		{
			adView.resume();
		}
	}

	/**
	 * Runs on each start: it rereads the sound and wrong-reset preferences and refreshes the text
	 * views, the layout and the counters from the current fields.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		//現在セット@設定項目　取得
		SharedPreferences pref = AppUtil.getPrefs(this);
		if( null != pref )
		{
			soundEffectOn = pref.getBoolean("game_sound_effect", true);
			wrongReset = pref.getBoolean("m_bWrongReset", true);
		}

		//問題用テキストビュー
		TextView tv = findViewById(R.id.tvQuiz);
		tv.setText(itemInfo);
		tv.setTextSize(fontSize + 2);
		tv.setVisibility(coverModeOn ? View.VISIBLE : View.INVISIBLE);
		tv.setMovementMethod(new ScrollingMovementMethod());
		
		//画面切換えSet
		Configuration conf = getResources().getConfiguration();
		applyOrientation(conf.orientation);

		//ゲーム効果@大さデフォルトSet
		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
		// The effect volume follows the music stream's current level. For example, level 6 of 15
		// plays at 0.4.
		soundVolume = (float)am.getStreamVolume(AudioManager.STREAM_MUSIC) / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		//スコア@Set
		TextView totalScore = (TextView) findViewById(R.id.tvScore);
		totalScore.setText(String.valueOf(WordBook.getInstance().getTotalScore()));

		TextView quizCount = (TextView) findViewById(R.id.tvQuizCount);

		findViewById(R.id.ivSwitchTag).setVisibility(coverModeOn ? View.GONE : View.VISIBLE);

		// With cover mode off the hint is hidden, so the word is read aloud after 1.5 s instead.
		if (!coverModeOn)
		{
			new Handler().postDelayed(() -> speakQuestion(), 1500);
		}

		TextView answerView = (TextView) findViewById(R.id.tvAnswer);
		answerView.setText(answerText + hiddenMask);
		answerView.setTextSize(fontSize + 2);

		findViewById(R.id.ivWordLength).setVisibility(View.VISIBLE);
		TextView wordLength = (TextView) findViewById(R.id.tvWordLength);
		wordLength.setVisibility(View.VISIBLE);
		wordLength.setText(String.valueOf(blankCount));

		TextView correctView = (TextView) findViewById(R.id.tvCorrect);
		correctView.setText(String.valueOf(correctCount));
		TextView acrossView = (TextView) findViewById(R.id.tvAcross);
		acrossView.setText(String.valueOf(wrongCount));
		
		AppUtil.applyTypefaceToViews(this, false, quizCount, chronometer, totalScore, correctView, acrossView, tv, wordLength);
	}
}
