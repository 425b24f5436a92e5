/*
 * Runs one spelling question of a quiz session. It shows a word's meaning, takes a typed answer,
 * scores it, and finishes with RESULT_OK after grading, or with RESULT_CANCELED when the session
 * is empty, ends or is quit. Session state lives in the WordSelector singleton and scores live in
 * WordBook, so each instance reads and updates those shared objects instead of keeping its own.
 * That state covers position, hit and miss counts, wrong words and remaining time. onCreate loads
 * preferences, then calls loadNextQuestion, showQuiz and restartTimer in that order. checkAnswer
 * grades every way a question can end, and the clock is driven by a CountDownTimer or by a
 * one-second ticker thread, depending on timeLimitOn.
 */
package com.belmeza;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.popup.ActionMenu;
import app.popup.PopupMenu;

import app.data.WordBook;
import app.data.WordSelector;

import app.speech.AppUtil;
import app.speech.SpeechTask;

import java.util.Locale;
import java.util.Map;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class spell_activity extends Activity implements TextToSpeech.OnInitListener {
	/**
	 * Background loop that asks for an elapsed-time refresh about once a second while no time
	 * limit is on. Interrupting the thread ends it, because the catch restores the interrupt flag
	 * that the loop condition tests. Other exceptions are swallowed, so one failed tick does not
	 * stop the clock.
	 */
	class ClockTicker implements Runnable {
		public void run() {
			while (!Thread.currentThread().isInterrupted()) {
				try {
					tick();
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Base text size read from the font_size preference; the quiz text and the answer field both
	 * use it plus 2.
	 */
	private float fontSize = 3;
	private String answer = null;
	private String speechText = null;
	private AdView adView = null;
	private boolean online = false;


	private TextToSpeech tts = null;

    private EditText answerInput = null;
	private boolean timeUp = false;

	private boolean timeLimitOn = true;
	/**
	 * Under style 0, a time-up ends the whole session and the remaining time carries over between
	 * questions, because loadNextQuestion resets it only for other styles. Under style 1, a
	 * time-up counts as a miss and the clock drops the minutes when under one minute.
	 */
	private int timeLimitStyle = 1;
	/**
	 * loadNextQuestion turns this into eachTimeLimit*3000+1000 ms, so the default of 8 read in
	 * onCreate gives 25000 ms.
	 */
	private int eachTimeLimit = 20;

	/**
	 * Set by checkAnswer so that a second grading request is ignored, for example the countdown
	 * expiring while an Enter is handled. Cleared only in loadNextQuestion.
	 */
	private boolean checking = false;
	private AlertDialog.Builder dialogBuilder = null;

    private SoundPool soundPool = null;
	private int correctSoundId = 0;
	private int wrongSoundId = 0;

	private float volume = 1.0f;
	private boolean readVocab = true;

	private boolean soundEffect = true;
	private boolean wrongReset = true;

	/**
	 * Seconds to wait before the result dialog after a typed answer, correct or wrong.
	 * correctDelay is also passed to goNext.
	 */
	private int correctDelay = 1;
	private int wrongDelay = 2;
	/**
	 * Uses the legacy mode flag on API 24 and up, where the one-argument Html.fromHtml is
	 * deprecated.
	 */
	private Spanned fromHtml(String html)
	{
		Spanned result;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		  result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
		else
		  result = Html.fromHtml(html);
		return result;
	}
	/**
	 * Wires the toolbar, hint, timer and answer controls. It reads fontSize and the static hint
	 * flags, so onCreate must load preferences before calling it. The test title comes from the
	 * TestKind intent extra.
	 */
	private void setupViews() {
		applyRandomBackground();

        ImageView moreImageView = (ImageView) findViewById(R.id.ivMenu);
		if ( moreImageView != null ) {
			moreImageView.setOnClickListener(this::showMenu);
		}
		ImageView imageView = (ImageView) findViewById(R.id.ivBack2Main);
		imageView.setOnClickListener(this::onBackClick);

		TextView testtitleTextView = (TextView) findViewById(R.id.tvTestTitle);
        Intent intent = getIntent();
        String testtitle= intent.getStringExtra("TestKind");
        testtitleTextView.setText(testtitle);

		imageView = (ImageView) findViewById(R.id.ivChronometer);
		imageView.setOnClickListener(this::onTimeLimitToggle);

		imageView = (ImageView) findViewById(R.id.ivHint);
		// The lit icon shows while any of the three hint modes is on.
		imageView.setImageResource(soundHint || answerHint || textHint ? R.drawable.lighter_on : R.drawable.lighter_off);
		imageView.setOnClickListener(this::showHintMenu);

		imageView = (ImageView) findViewById(R.id.ivCrow);
		imageView.setOnClickListener(this::onCrowClick);

		findViewById(R.id.btnNextQuiz).setVisibility(View.GONE);
        findViewById(R.id.tqab_input_frame).setVisibility(View.VISIBLE);
		TextView textView = (TextView) findViewById(R.id.tvQuiz);
		textView.setTextSize(fontSize + 2);
		answerInput = (EditText)findViewById(R.id.etSpellWord);
		answerInput.setSingleLine();
		answerInput.setInputType(InputType.TYPE_CLASS_TEXT);
		answerInput.setTextSize(fontSize + 2);

		answerInput.setOnKeyListener(this::onEnterKey);

		imageView = (ImageView)findViewById(R.id.ivEraser);
		imageView.setVisibility(View.VISIBLE);
		imageView.setOnClickListener(this::onEraseClick);
	}


	/**
	 * Action 0 sets the correct-answer delay, 1 the wrong-answer delay and 2
	 * WordSelector.defaultUnit, each saved under its own preference key. Any other action saves
	 * nothing but still applies the editor. Every path restarts the timer, which the delay menu
	 * had stopped.
	 */
	private void saveDelay(int action, int delay) {
		SharedPreferences.Editor prefs = AppUtil.getPrefsEditor(this);
		String key;
		if (action == 0) {
			correctDelay = delay;
			key = "test_nCorrectDelay";
		} else if (action == 1) {
			wrongDelay = delay;
			key = "test_nWrongDelay";
		} else if (action == 2) {
			WordSelector.getInstance().defaultUnit = delay;
			key = "test_trans_delay";
		} else {
			key = null;
		}
		if (key != null) {
			prefs.putInt(key, delay);
		}
		prefs.apply();
		restartTimer();
	}

	/**
	 * action is the index picked in the testingdelay_ary list and also selects what saveDelay
	 * updates. The picker spans 0 to 10, starts at the current value, and is labelled in quarter
	 * seconds for index 2.
	 */
	private void onDelayPicked(DialogInterface dialog, int action) {
		dialog.dismiss();
		int start = action == 0 ? correctDelay : wrongDelay;
		if (action == 2) {
			start = WordSelector.getInstance().defaultUnit;
		}
		AppUtil.showRangePicker(
				this,
				0,
				10,
				start,
				action == 2 ? "quarter sec" : "sec",
				(value) -> saveDelay(action, value));
	}

	private void onMenuItemSelected(PopupMenu popupMenu, int action) {
		onMenuAction(action);
	}

	/**
	 * Clears the wrong words and the session when this was the last question or when time ran out
	 * under style 0, then finishes with RESULT_OK. The last question means the session index is at
	 * or past either the test count or the session size.
	 */
	private void onNextOrFinish(DialogInterface dialog, int which) {
		dialog.cancel();

		if (WordSelector.getInstance().getSessionIndex() >= AppUtil.testCount || WordSelector.getInstance().getSessionIndex() >= WordSelector.getInstance().getSessionCount() || (timeUp && timeLimitStyle == 0)) {
			WordSelector.getInstance().clearWrongWords();
			WordSelector.getInstance().clearSession();
		}

		goNext(0);
	}
	/**
	 * The builder is shown from a delayed Handler post, so the activity may already be finishing;
	 * any failure to show is ignored.
	 */
	private void showDialog()
	{
		try{
			dialogBuilder.show();
		}catch( Exception ex) {}
	}
	private void onSpeechClick(View view) {
		speak(true);
	}
	/**
	 * Elapsed time of the whole session, measured from WordSelector's session start rather than
	 * from this question.
	 */
	private void updateClock() {
		long w = System.currentTimeMillis() - WordSelector.getInstance().getSessionStartTime();
		updateChronometer(w);
	}
	private void finishWithOk() {
		try {
			setResult(RESULT_OK, null);
			finish();
		}
		catch(Exception ignored) {}
	}
	/**
	 * Quit button of the wrong-words summary: drops the session and reports RESULT_CANCELED.
	 */
	private void quitQuiz(DialogInterface dialog, int which) {
		dialog.cancel();
		WordSelector.getInstance().clearSession();
		setResult(RESULT_CANCELED, null);
		finish();
	}
	private AlertDialog incorrectDialog = null;
	/**
	 * Back path, also reached from the hardware back key. With no wrong words the session is
	 * dropped at once; otherwise a wrong-words summary is shown first, and the guard keeps
	 * repeated presses from stacking dialogs. The timer is stopped either way and is not restarted
	 * here.
	 */
	private void onBackClick(View view) {
		stopTimer();
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(answerInput.getWindowToken(), 0);
		}
		catch(Exception ignored) {}

		if (WordSelector.getInstance().isWrongEmpty()) {
			WordSelector.getInstance().clearSession();
			setResult(RESULT_CANCELED, null);
			finish();
		} else {
			if ( incorrectDialog != null && incorrectDialog.isShowing())
				return;
			String msg = getString(R.string.incorrect_sum) + ":\n" + WordSelector.getInstance().buildWrongWordsText(true);
			incorrectDialog = (new AlertDialog.Builder(this).setMessage(msg).setNeutralButton(R.string.quit, this::quitQuiz)).create();
			incorrectDialog.show();
		}
	}
	/**
	 * stopTimer must run before the flag flips, because it picks the countdown or the ticker
	 * thread by the current timeLimitOn. restartTimer then starts the other mechanism, and the new
	 * state is saved as m_bTimeLimit.
	 */
	private void onTimeLimitToggle(View view) {
		stopTimer();
		timeLimitOn = !timeLimitOn;
		Toast.makeText(getApplication(), timeLimitOn ? R.string.testingTimeLimitOn : R.string.testingTimeLimitOff, Toast.LENGTH_SHORT).show();
		restartTimer();

		SharedPreferences.Editor prefs = AppUtil.getPrefsEditor(this);
		prefs.putBoolean("m_bTimeLimit", timeLimitOn);
		prefs.apply();
	}
	/**
	 * which maps to flags: 0 all off, 1 sound, 2 text, 3 sound and text, 4 sound and full answer.
	 * showQuiz redraws the hints, and the timer stopped when the menu opened is restarted.
	 */
	private void onHintPicked(ActionMenu m, int which) {
		soundHint = (which == 1 || which == 3 || which == 4);
		textHint = (which == 2 || which == 3);
		answerHint = (which == 4);
		showQuiz();
		ImageView imageView = (ImageView) findViewById(R.id.ivHint);
		imageView.setImageResource(soundHint || answerHint || textHint ? R.drawable.lighter_on : R.drawable.lighter_off);
		restartTimer();
	}
	private void showHintMenu(View view) {
		ActionMenu hintMenu = new ActionMenu(this, 0);
		hintMenu.addItem(0, R.string.testingHintOff);
		hintMenu.addItem(1, R.string.testingHintSound);
		hintMenu.addItem(2, R.string.testingHintText2);
		hintMenu.addItem(3, R.string.testingHintBoth);
		hintMenu.addItem(4, R.string.testingHintAnswer);
		hintMenu.setOnItemClickListener(this::onHintPicked);
		hintMenu.show(view);
		// The clock stays paused while the user chooses a hint.
		stopTimer();
	}
	private void onCrowClick(View view) {
		checkAnswer(false, false);
	}

	/**
	 * Handles only Enter on key-down, and consumes it even when the input is blank, in which case
	 * nothing is graded. The trimmed input is compared case-insensitively with the answer. It is
	 * then compared with the word's Hr and JN values when they are non-empty and differ from the
	 * answer, so typing either stored form passes.
	 */
	private boolean onEnterKey(View v, int keyCode, KeyEvent event) {
		boolean result = false;
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
				case KeyEvent.KEYCODE_ENTER:
					InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(answerInput.getWindowToken(), 0);
					String inputText = answerInput.getText().toString().trim();
					if (inputText.length() != 0) {
						// answer was already stripped of separator characters in showQuiz; the Hr
						// and JN values below are compared as stored.
						boolean correct = inputText.equalsIgnoreCase(answer);
						if (!correct && wordInfo != null) {
							String kana = (String) wordInfo.get("Hr");
							if (kana != null && kana.length() > 0 && !answer.equals(kana)) {
								correct = inputText.equalsIgnoreCase(kana);
							}
							if (!correct) {
								String kanji = (String) wordInfo.get("JN");
								if (kanji != null && kanji.length() > 0 && !answer.equals(kanji)) {
									correct = inputText.equalsIgnoreCase(kanji);
								}
							}
						}
						checkAnswer(correct, true);
					}
					result = true;
					break;
			}
		}
		return result;
	}

	/**
	 * Clears the answer and reopens the soft keyboard for another try.
	 */
	private void onEraseClick(View view) {
		answerInput.setText("");
		InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
		imm.showSoftInput(answerInput, 0);
    }
	/**
	 * Both orientations hide the answer frame and give the top frame full size. Landscape also
	 * lays the title and answer bars out horizontally and hides horizontal_hide. Any existing
	 * banner is removed and destroyed before a new one is made, so repeated calls from onStart and
	 * configuration changes never stack banners.
	 */
	private void applyOrientation(int o)
	{
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		if (Configuration.ORIENTATION_LANDSCAPE == o) {
			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.title_bar_ctrl_hv);
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);

			View view = (View)findViewById(R.id.horizontal_hide);
			view.setVisibility(View.GONE);

			linearLayout = (LinearLayout)findViewById(R.id.quiz_answer_bar_ctrl_hv);
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);

			linearLayout = (LinearLayout)findViewById(R.id.tqab_top_frame);
			view = (View)findViewById(R.id.tqab_answer_frame);
			view.setVisibility(View.GONE);
			linearLayout.setLayoutParams(params);
		} else if (Configuration.ORIENTATION_PORTRAIT == o) {
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.title_bar_ctrl_hv);
			linearLayout.setOrientation(LinearLayout.VERTICAL);

			View view = (View) findViewById(R.id.horizontal_hide);
			view.setVisibility(View.VISIBLE);

			linearLayout = (LinearLayout) findViewById(R.id.quiz_answer_bar_ctrl_hv);
			linearLayout.setOrientation(LinearLayout.VERTICAL);

			linearLayout = (LinearLayout) findViewById(R.id.tqab_top_frame);
			linearLayout.setLayoutParams(params);

			view = (View) findViewById(R.id.tqab_answer_frame);
			view.setVisibility(View.GONE);
		}

		try{
			LinearLayout adContainer = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
			if (this.adView != null)
			{
				if ( adContainer != null)
					adContainer.removeView(this.adView);
				this.adView.removeAllViews();
				this.adView.destroy();
				this.adView = null;
			}
			// In primary mode the ad container is hidden; otherwise a banner is created only when
			// a network is connected.
			if (AppUtil.isPrimaryModeOn(this))
			{
				if ( adContainer != null)
					adContainer.setVisibility(View.GONE);
			}
			else if (AppUtil.isNetworkConnected(this))
				this.adView = new AdView(this);
			if (this.adView != null && adContainer != null) {
				this.adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
				this.adView.setAdSize(AdSize.BANNER);
				adContainer.addView(this.adView);
				AdRequest.Builder requestBuilder = new AdRequest.Builder();
				AdRequest request = requestBuilder.build();
				this.adView.loadAd(request);
			}
		}
		catch(Exception ex){
		}
		// Redraws the clock at once: the remaining time under a limit, or else the elapsed session
		// time posted through tick.
		if (timeLimitOn)
			updateChronometer(WordSelector.getInstance().getLastTime());
		else
			tick();
	}
	private CountDownTimer countDownTimer = null;
	/**
	 * Starts only what is not already running, so calls after a menu, a dialog or onResume never
	 * create a second countdown or thread.
	 */
	private void restartTimer() {
		if (timeLimitOn) {
			if (countDownTimer == null) {
				startCountdown();
			}
		} else if (tickerThread == null) {
			ClockTicker ct = new ClockTicker();
			tickerThread = new Thread(ct);
			tickerThread.start();
		}
	}

	/**
	 * Counts down from WordSelector's stored remaining time and writes it back on every tick, so a
	 * countdown cancelled by stopTimer resumes where it left off. On expiry it records the time-up
	 * and grades the question as unanswered.
	 */
	private void startCountdown() {
		countDownTimer = new CountDownTimer(WordSelector.getInstance().getLastTime(), 1000) {
			public void onFinish() {
				timeUp = true;
				WordSelector.getInstance().setLastTime(0);
				updateChronometer(0);
				checkAnswer(false, false);
			}

			public void onTick(long millisUntilFinished) {
				WordSelector.getInstance().setLastTime(millisUntilFinished);
				updateChronometer(millisUntilFinished);
			}
		}.start();
	}

	/**
	 * The mechanism to stop is chosen by timeLimitOn, so callers that toggle the flag must call
	 * this first.
	 */
	private void stopTimer() {
		if (timeLimitOn) {
			if (countDownTimer != null) countDownTimer.cancel();
			countDownTimer = null;
		} else {
			if (tickerThread != null) {
				tickerThread.interrupt();
			}
			tickerThread = null;
		}
	}
	/**
	 * Word record for the current question, filled by loadNextQuestion; its Hr and JN keys supply
	 * the answer forms.
	 */
	Map wordInfo = null;
	/**
	 * Uses SpeechTask when the device was online at creation and UseWebSpeak is set. Otherwise it
	 * uses the local engine, but only if onInit found Japanese. tip is true only for a user
	 * request, so the error toast never appears during automatic reading.
	 */
	private void speak(boolean tip) {
		if (speechText != null && speechText.length() != 0) {
			if ((online && useWebSpeak)) {
				new SpeechTask(this, 4, speechText, tip, null).execute();
			} else {
				if (WordSelector.getInstance().active && tts != null) {
					//use text to speech
					tts.speak(speechText, TextToSpeech.QUEUE_FLUSH, null);
				} else if (tip)
					Toast.makeText(this, R.string.speakTTS_error, Toast.LENGTH_SHORT).show();
			}
		}
	}
	/**
	 * Static, so the chosen hint mode carries over to later instances of this activity in the same
	 * process.
	 */
	private static boolean soundHint
			= false;
	private static boolean textHint
			= false;
	private boolean useWebSpeak = true;
	private static boolean answerHint = false;

	/**
	 * ids come from showMenu: 0 settings, 1 read-aloud toggle, 2 sound-effect toggle, 3 delay
	 * dialog, 5 time-limit toggle. Toggles are saved at once, and an id not handled returns false.
	 */
	private boolean onMenuAction(int id) {
		switch (id) {
			case 0:
				startActivity(new Intent(this, SettingActivity.class));
				break;
			case 1:
				readVocab = !readVocab;
				Toast.makeText(getApplication(), (readVocab ? R.string.on : R.string.off), Toast.LENGTH_SHORT).show();
				SharedPreferences.Editor prefs = AppUtil.getPrefsEditor(this);
				prefs.putBoolean("game_read_vocab", readVocab);
				prefs.apply();
				break;
			case 2:
				soundEffect = !soundEffect;
				Toast.makeText(getApplication(), (soundEffect ? R.string.on : R.string.off), Toast.LENGTH_SHORT).show();
				prefs = AppUtil.getPrefsEditor(this);
				prefs.putBoolean("game_sound_effect", soundEffect);
				prefs.apply();
				break;
            case 3:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.settestingdelay).setIcon(R.drawable.stopwatch);
                builder.setItems(R.array.testingdelay_ary, this::onDelayPicked);
                builder.show();
                // The clock stays stopped until saveDelay restarts it.
                stopTimer();
                break;
            case 5:
				stopTimer();
				timeLimitOn = !timeLimitOn;
				Toast.makeText(getApplication(), timeLimitOn ? R.string.testingTimeLimitOn : R.string.testingTimeLimitOff, Toast.LENGTH_SHORT).show();
				restartTimer();

				prefs = AppUtil.getPrefsEditor(this);
				prefs.putBoolean("m_bTimeLimit", timeLimitOn);
				prefs.apply();
				break;
			default:
				return false;
		}
		return true;
	}

	private PopupMenu menu = null;
	/**
	 * Ignores the tap while the menu is already open. The time-limit item names the action it will
	 * take, so its label is the opposite of the current state.
	 */
	private boolean showMenu(View view) {
		if (menu != null && menu.isShowing()) {
			return true;
		}
		menu = new PopupMenu(this, 1);
		menu.setOnItemClickListener(this::onMenuItemSelected);
		menu.addItem(0, 5, 0, timeLimitOn ? R.string.testingTimeLimitOff : R.string.testingTimeLimitOn);
		menu.addItem(0, 2, 0, getString(R.string.game_sound_switch));
		menu.addItem(0, 1, 0, getString(R.string.game_engvoice_switch));
		menu.addItem(0, 3, 0, getString(R.string.settestingdelay));
		menu.addItem(0, 0, 0, getString(R.string.setting));
		menu.show(view);
		menu.setAnimStyle(4);
		return true;
	}
	/**
	 * Picks three channel values, one in 190–255, one in 240–255 and one in 190–205, then randomly
	 * swaps pairs so the strongest channel varies. The panel gets a vertical gradient from white
	 * to that color; for example 200, 250, 195 gives a pale green.
	 */
	private void applyRandomBackground() {
		try {
			int c = (int) (Math.random() * 1024);
			int bright1 = 190 + c % 66;
			c = (int) (Math.random() * 1024);
			int bright2 = 240 + c % 16;
			c = (int) (Math.random() * 1024);
			int bright3 = 190 + c % 16;

			if (Math.random() > 0.5) {
				int i = bright1;
				bright1 = bright2;
				bright2 = i;
			}
			if (Math.random() > 0.5) {
				int i = bright3;
				bright3 = bright1;
				bright1 = i;
			}
			if (Math.random() > 0.5) {
				int i = bright3;
				bright3 = bright2;
				bright2 = i;
			}

			int color = Color.rgb(bright1, bright2, bright3);
			View testPanel = findViewById(R.id.testcontainer);
			GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.WHITE, color});
			drawable.setCornerRadius(0f);

			testPanel.setBackground(drawable);
		} catch (Exception ignored) {
		}
	}
	/**
	 * Grades typed answers (fromUser true) as well as the crow give-up button and countdown expiry
	 * (both false). It updates the shared counters and the word's score. It then either moves
	 * straight on after a correct answer or builds a result dialog whose button leads to
	 * onNextOrFinish.
	 */
	private void checkAnswer(boolean correct, boolean fromUser)
	{
		if ( checking)
			return;
		checking = true;
		stopTimer();

		InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(answerInput.getWindowToken(), 0);

		String sysDialogTitle = null;
		String sysDialogMsg = null;
		// score change recorded for the word: -1 wrong, 1 correct, 0 none
		int scoreChange = -1;
		// The effective number of questions is the smaller of the configured count and the session
		// size; for example, 20 and 12 give 12.
		int maxCount = WordSelector.getInstance().getSessionCount();
		int testCount = AppUtil.testCount;
		if ( testCount >= maxCount)
			testCount = maxCount;
		String strInputUser = null;
		if ( readVocab)
			speak(false);
		// Under style 1 a time-up counts as a miss and the word joins the wrong list; other styles
		// record no score change for it.
		if (timeUp) {
			sysDialogTitle = getString(R.string.test_time_up);
			if (timeLimitStyle == 1) {
				WordSelector.getInstance().missCount++;
                sysDialogMsg = getString(R.string.test_incor_right) + AppUtil.stripTags(answer);
                WordSelector.getInstance().addWrongWord(wordInfo);
            } else
				scoreChange = 0;
		}
		else if (correct) {
			WordSelector.getInstance().hitCount++;
			if (soundEffect) {
				soundPool.play(correctSoundId, volume, volume, 1, 0, 1f);
				((Vibrator) getSystemService(Service.VIBRATOR_SERVICE)).vibrate(30);
			}
			sysDialogTitle = getString(R.string.test_correct);
			// Speed bonus: answers of three or more letters earn length/3 extra points, and the
			// elapsed time is divided by that factor before banding. A 7-letter answer in 5000 ms
			// gets 2 points, then counts as 2500 ms for the speed band and gets 3 more. Shorter
			// answers earn 1 point, and only under 2500 ms.
			long n = System.currentTimeMillis() - startTime;
			int nSubScore = 0;
			int nFactor = answer.length()/3;
			if (nFactor > 0) {
				WordBook.getInstance().addPoints(nFactor);
				WordSelector.getInstance().skipCount+=nFactor;
				sysDialogTitle+="\n" + getString(R.string.spellExtra) + nFactor;
				if ( nFactor > 1)
					n = n / nFactor;
				if (n < 2000)
					nSubScore = 4;
				else if (n < 3000)
					nSubScore = 3;
				else if (n < 4000)
					nSubScore = 2;
				else if (n < 5000)
					nSubScore = 1;
			}
			else
			{
				if (n < 2500)
					nSubScore = 1;
			}
			if ( nSubScore != 0) {
				WordBook.getInstance().addPoints(nSubScore);
				WordSelector.getInstance().skipCount+=nSubScore;
				sysDialogTitle+="\n" + getString(R.string.speedMatch) + nSubScore;
			}
			// While questions remain, a correct answer is scored and the activity finishes after
			// the delay with no dialog; the return skips the summary code below.
			if (WordSelector.getInstance().getSessionIndex() < testCount) {
				WordBook.getInstance().updateScore(wordInfo, 1, wrongReset);
				Toast.makeText(getApplicationContext(), R.string.test_correct, Toast.LENGTH_SHORT).show();
				goNext(correctDelay);
				return;
			}
			scoreChange = 1;
		} else {
			// Wrong or unanswered: sound and vibration play only for typed answers, and the
			// message shows what was typed next to the right answer.
			WordSelector.getInstance().missCount++;
			if ( fromUser && soundEffect) {
				soundPool.play(wrongSoundId, volume, volume, 1, 0, 1f);
				((Vibrator) getSystemService(Service.VIBRATOR_SERVICE)).vibrate(80);
			}

			sysDialogTitle = getString(R.string.test_incorrect);
			sysDialogMsg = getString(R.string.test_incor_right) + AppUtil.stripTags(answer);
            WordSelector.getInstance().addWrongWord(wordInfo);
			if ( fromUser) {
				strInputUser = answerInput.getText().toString();
				sysDialogMsg = getString(R.string.test_youranswer) + strInputUser + "\n" + sysDialogMsg;
			}
			else
				sysDialogTitle = getString(R.string.test_unanswer);
		}

		// scoreChange is -1 for misses, 1 for a correct final answer, and 0 for a time-up outside
		// style 1.
		if ( scoreChange != 0)
			WordBook.getInstance().updateScore(wordInfo, scoreChange, wrongReset);

        String totalDialogMsg = getString(R.string.match_head) + String.valueOf(testCount)
				+ getString(R.string.test_title3) + String.valueOf(WordSelector.getInstance().hitCount)
				+ getString(R.string.test_title4) + String.valueOf(WordSelector.getInstance().missCount)
				+ getString(R.string.test_title5) + String.valueOf(WordBook.getInstance().getTotalScore());
		if ( WordSelector.getInstance().skipCount!=0)
			totalDialogMsg += ","+getString(R.string.subscore) + WordSelector.getInstance().skipCount;

		TextView textView = (TextView) findViewById(R.id.tvQuizCount);
		textView.setText(String.valueOf(WordSelector.getInstance().getSessionIndex()) + "/" + testCount);
		textView = (TextView) findViewById(R.id.tvCorrect);
		textView.setText(String.valueOf(WordSelector.getInstance().hitCount));
		textView = (TextView) findViewById(R.id.tvAcross);
		textView.setText(String.valueOf(WordSelector.getInstance().missCount));
		textView = (TextView) findViewById(R.id.tvScore);
		textView.setText(String.valueOf(WordBook.getInstance().getTotalScore()));

		dialogBuilder = new AlertDialog.Builder(this);

		String nb = "Next";
		// Shows a Next dialog while questions remain and no style-0 time-up has ended the session.
		// Otherwise the message gets the session totals and the wrong-word list, history is
		// recorded, and the button reads Finish.
		if (WordSelector.getInstance().getSessionIndex() < testCount && (!timeUp || timeLimitStyle != 0)) {
			dialogBuilder.setIcon(fromUser ? R.drawable.sm5 : R.drawable.crow);
		} else {
            if (sysDialogMsg != null)
				totalDialogMsg = sysDialogMsg + '\n' + totalDialogMsg;

            if (!WordSelector.getInstance().isWrongEmpty())
				totalDialogMsg += "\n\n" + getString(R.string.incorrect_sum) + ":\n" + WordSelector.getInstance().buildWrongWordsText(true);
			sysDialogMsg = totalDialogMsg;
			long time = System.currentTimeMillis() - WordSelector.getInstance().getSessionStartTime();

			WordBook.getInstance().addHistory(WordSelector.getInstance().getSessionStartTime(), (int) time, testCount, WordSelector.getInstance().hitCount+WordSelector.getInstance().skipCount, WordSelector.getInstance().missCount);
			nb = "Finish";
		}
		dialogBuilder.setTitle(sysDialogTitle);
		dialogBuilder.setCancelable(false);
		if (sysDialogMsg != null) {
			dialogBuilder.setMessage(sysDialogMsg);
		}
		dialogBuilder.setNeutralButton(nb, this::onNextOrFinish);

        // For typed answers the dialog waits correctDelay or wrongDelay seconds; answers graded by
        // the give-up button or the countdown show it at once.
        if ( fromUser) {
			new Handler().postDelayed(this::showDialog, (correct?correctDelay:wrongDelay)*1000);
        }else
			dialogBuilder.show();
	}

	private long startTime = 0;
	/**
	 * Returns early when there is no word. The answer prefers Hr and falls back to JN, and a word
	 * with neither ends with RESULT_CANCELED. The speech text turns , . ~ … and - into spaces,
	 * while the answer drops them, so "a-b" is spoken as "a b" and must be typed "ab".
	 */
	private void showQuiz() {
		if ( wordInfo == null) return;
		answer = (String) wordInfo.get("Hr");
		if ( answer == null || answer.length()==0)
			answer = (String) wordInfo.get("JN");
        if ( answer == null || answer.length()==0)
        {
            setResult(RESULT_CANCELED, null);
            finish();
            return;
        }
        speechText = answer.replaceAll("[,.~…-]", " ");
        answer = answer.replaceAll("[,.~…-]","");
		String quizQuestion = WordSelector.getInstance().getMeaning(wordInfo);

		findViewById(R.id.ivWordLength).setVisibility(View.VISIBLE);
		TextView wordLengthText = findViewById(R.id.tvWordLength);
		wordLengthText.setVisibility(View.VISIBLE);
		wordLengthText.setText(String.valueOf(answer.length()));

		// Show quiz
		TextView textView = (TextView) findViewById(R.id.tvQuiz);
		textView.setText(fromHtml(quizQuestion));
		textView.setMovementMethod(new ScrollingMovementMethod());
		textView.setMaxLines(15);
		// After the first layout the listener removes itself and caps the visible lines so the
		// meaning takes at most 35% of AppUtil.defaultWidth. For example, 10 lines at 500 px
		// against a 350 px limit become 7 lines.
		textView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				try {
					TextView textView = (TextView) view;
					textView.removeOnLayoutChangeListener(this);
					float htLimit = AppUtil.defaultWidth * 0.35f;
					int lcnt = textView.getLineCount();
					float ht = textView.getHeight();
					if (ht > htLimit)
						textView.setMaxLines((int) (lcnt * htLimit / ht));
				} catch (Exception ex) {
				}
			}
		});
		LinearLayout layout = (LinearLayout) findViewById(R.id.ThreeFrame);
		if (answerHint || textHint) {
			layout.setVisibility(View.VISIBLE);
			textView = (TextView) findViewById(R.id.tvExplainArrow);
			TextView explain = (TextView) findViewById(R.id.tvExplain);
			if (answerHint) {
				textView.setText(R.string.testingHintAnswer);
				explain.setText(fromHtml("<code>" + answer + "</code>"));
			} else if (textHint) {
				textView.setText(R.string.testingHintText2);
				// Masks all but the first and last letters: "abcde" becomes "a___e" and "abcd"
				// becomes "a__d". Shorter answers give "a__" for "abc" and "a_" for "ab", and a
				// single letter shows "_".
				String hint;
				if (answer.length() > 1)
					hint = "" + answer.charAt(0);
				else
					hint = "_";
				for (int i = 1; i < answer.length() - 1; i++) {
					hint += "_";
				}
				if (answer.length() > 3)
					hint += answer.charAt(answer.length() - 1);
				else if (answer.length() > 1)
					hint += "_";
				explain.setText(hint);
			}
		} else
			layout.setVisibility(View.GONE);

		ImageView imageView = (ImageView) findViewById(R.id.ivSpeech);
		if (soundHint) {
			imageView.setOnClickListener(this::onSpeechClick);
			imageView.setVisibility(View.VISIBLE);
		} else
			imageView.setVisibility(View.GONE);

		textView = (TextView) findViewById(R.id.tvQuizCount);
		int maxCount = WordSelector.getInstance().getSessionCount();
		int testCount = AppUtil.testCount;
		if ( testCount >= maxCount)
			testCount = maxCount;
		textView.setText(String.valueOf(WordSelector.getInstance().getSessionIndex()) + "/" + testCount);
		textView = (TextView) findViewById(R.id.tvCorrect);
		textView.setText(String.valueOf(WordSelector.getInstance().hitCount));
		textView = (TextView) findViewById(R.id.tvAcross);
		textView.setText(String.valueOf(WordSelector.getInstance().missCount));
		textView = (TextView) findViewById(R.id.tvScore);
		textView.setText(String.valueOf(WordBook.getInstance().getTotalScore()));
	}

    /**
     * Formats whole minutes and seconds, so 65000 ms shows as 01:05. Style 1 drops the minutes
     * under one minute, so 45000 ms shows as 45.
     */
    private void updateChronometer(long time) {
        try {
            Chronometer chronometer = (Chronometer) findViewById(R.id.crChronometer);
            long seconds = time / 1000;
            long minutes = seconds / 60;
            seconds = seconds % 60;
            if (timeLimitStyle == 1 && minutes == 0)
                chronometer.setText(String.format(Locale.getDefault(), "%02d", seconds));
            else
                chronometer.setText(String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds));
        } catch (Exception ignored) {
        }
    }
    private Thread tickerThread = null;
	/**
	 * Called from the ticker thread, so the view update is posted to the UI thread.
	 */
	public void tick() {
		runOnUiThread(this::updateClock);
	}
	/**
	 * A positive delay finishes after delaySeconds times 1200 ms when reading aloud, or 1000 ms
	 * otherwise, so 1 second becomes 1200 ms. Zero or less finishes at once, and both paths return
	 * RESULT_OK.
	 */
	public void goNext(int delaySeconds) {
		if (delaySeconds > 0) {
			Handler h = new Handler();
			h.postDelayed(this::finishWithOk, delaySeconds* (readVocab?1200:1000));
		}
		else
		{
			setResult(RESULT_OK, null);
			finish();
		}
	}

	/**
	 * Returns false and clears the session once the effective count is reached or WordSelector has
	 * no word left. A word whose meaning before the first comma is empty also returns false, but
	 * without clearing the session.
	 */
	public boolean loadNextQuestion() {
		int maxCount = WordSelector.getInstance().getSessionCount();
		int testCount = AppUtil.testCount;
		if ( testCount >= maxCount)
			testCount = maxCount;
        if (WordSelector.getInstance().getSessionIndex() >= testCount
                || (wordInfo = WordSelector.getInstance().nextWord()) == null) {
            WordSelector.getInstance().clearSession();
            return false;
        }
		String meaning = AppUtil.stripHtmlIfNeeded(WordSelector.getInstance().getMeaning(wordInfo));
		int n = meaning.indexOf(',');
		if ( n != -1)
			meaning = meaning.substring(0, n);
		if (meaning.length() == 0)
			return false;

		answerInput.setText("");
        answerInput.requestFocus();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// Style 0 leaves the stored remaining time alone, so its countdown continues across
		// questions.
		if ( timeLimitOn && timeLimitStyle != 0)
			WordSelector.getInstance().setLastTime(eachTimeLimit*3000+1000);
		// Re-arms grading for the new question.
		checking = false;
		return true;
	}
	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		int o = newConfig.orientation;
		if (Configuration.ORIENTATION_LANDSCAPE == o || Configuration.ORIENTATION_PORTRAIT == o) {
			applyOrientation(o);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.spell_letter);

		if(!AppUtil.isPrimaryModeOn(this))
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		WordBook.getInstance().init(this, null);
		SharedPreferences sp = AppUtil.getPrefs(this);
		if ( sp != null) {
			fontSize = sp.getInt("font_size", AppUtil.defaultFontSize);
			soundEffect = sp.getBoolean("game_sound_effect", true);
			useWebSpeak = sp.getBoolean("UseWebSpeak", true);
			readVocab = sp.getBoolean("game_read_vocab", true);
			wrongReset = sp.getBoolean("m_bWrongReset", true);
			timeLimitOn = sp.getBoolean("m_bTimeLimit", true);
			timeLimitStyle = sp.getInt("timelimit_style", 1);
			eachTimeLimit = sp.getInt("test_eachtimelimit", 8);
			timeUp = false;
			correctDelay = sp.getInt("test_nCorrectDelay", 1);
			wrongDelay = sp.getInt("test_nWrongDelay", 2);
		}
		online = AppUtil.isNetworkConnected(this);
		if (WordSelector.getInstance().isSessionEmpty()) {
			setResult(RESULT_CANCELED, null);
			finish();
			return;
		}

		tts = new TextToSpeech(getApplicationContext(), this);
		if (soundPool == null) {
			soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
			correctSoundId = soundPool.load(getApplicationContext(), R.raw.wee_ok, 1);
			wrongSoundId = soundPool.load(getApplicationContext(), R.raw.dwdw_err, 1);
		}
		AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		float actVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		volume = actVolume / maxVolume;

		setupViews();
		if (!loadNextQuestion()){
			setResult(RESULT_CANCELED, null);
			finish();
			return;
		}
        showQuiz();
		startTime = System.currentTimeMillis();
		restartTimer();
	}

	@Override
	public void onDestroy() {
		stopTimer();

		if (adView != null) {
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
			if (linearLayout != null) {
				linearLayout.removeView(adView);
			}
			adView.removeAllViews();
			adView.destroy();
			adView = null;
		}
		if (tts != null) {
			tts.stop();
			tts.shutdown();
			tts = null;
		}
		if (soundPool != null) {
			try {
				soundPool.release();
			} catch (Exception ex) {
			}
			soundPool = null;
		}
		super.onDestroy();
	}
	@Override
	public void onInit(int status) {
		boolean bActive = false;
		if (status == TextToSpeech.SUCCESS && tts != null) {
			try {
				bActive = tts.setLanguage(Locale.JAPAN) >= 0;
			} catch (Exception ex) {
			}
		}
		WordSelector.getInstance().active = bActive;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				View view = findViewById(R.id.ivBack2Main);
				if ( view != null)
					view.callOnClick();
				return true;
			default:
				return super.onKeyDown(keyCode, event);
		}
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
				View view = findViewById(R.id.ivMenu);
				if ( view != null)
					view.callOnClick();
				return true;
			default:
				return super.onKeyUp(keyCode, event);
		}
	}


	@Override
	public void onPause() {
		stopTimer();
		if (this.adView != null)
			this.adView.pause();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (adView != null) {
			adView.resume();
		}

		AppUtil.applyTypefaceToIds(
				this,
				false,
				new int[]{
						R.id.tvTestTitle,
						R.id.tvScore,
						R.id.tvQuizCount,
						R.id.tvCorrect,
						R.id.tvWordLength,
						R.id.tvAcross,
						R.id.tvQuiz,
						R.id.tvQuizArrow,
						R.id.tvExplainArrow,
						R.id.tvExplain
				}
		);

		SharedPreferences sp = AppUtil.getPrefs(this);
		if (sp != null) {
			fontSize = sp.getInt("font_size", AppUtil.defaultFontSize);
		}
		try {
			TextView textView = (TextView) findViewById(R.id.tvQuiz);
			textView.setTextSize(fontSize + 2);
			answerInput.setTextSize(fontSize + 2);
		} catch (Exception ex) {
		}
		restartTimer();
	}

	@Override
	public void onStart() {
		// Applies the layout for the current orientation, which also sets up the banner and
		// redraws the clock.
		super.onStart();
		int o = getResources().getConfiguration().orientation;
		applyOrientation(o);
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
