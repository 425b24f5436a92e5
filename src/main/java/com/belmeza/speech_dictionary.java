/*
 * Drives a word-drill screen that shows one entry at a time from the list WordSelector filters,
 * speaks it, and records how well the user knows it in WordBook. Speech runs on one of two paths:
 * the platform TextToSpeech queue, whose final "@"-tagged silence calls onSpeechFinished, or
 * SpeechTask, whose PlaybackCallback enters onPlaybackFinished and steps through the SpeakStage
 * cycle. Both paths end in speakNextWord, which moves the word seek bar; its listener alone keeps
 * currentIndex in step and redraws through refreshWord. The shared fields idle, playStyle,
 * currentIndex, groupStart and forgotten tie the buttons, timers and speech callbacks together.
 * Settings are read in onCreate and written back in onStop.
 */
package com.belmeza;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Layout;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.popup.PopupMenu;
import app.popup.WordMenu;
import app.data.WordBook;
import app.data.WordSelector;
import app.speech.AppUtil;
import app.speech.SpeechTask;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Acts as the TextToSpeech init listener, so onInit runs once the engine is ready, and as the
 * SpeechTask playback callback, so each finished web utterance comes back through
 * onPlaybackFinished.
 */
@SuppressWarnings({"deprecation", "unchecked"})
public class speech_dictionary extends Activity implements TextToSpeech.OnInitListener, SpeechTask.PlaybackCallback {
	// Created in onCreate once preferences are loaded; speaking through it is attempted only after
	// onInit has set WordSelector.active, and onDestroy shuts it down and sets it back to null.
	private TextToSpeech tts = null;
	private AdView adView = null;
	// Chooses which text views refreshWord shows: 0 shows only ItemName, 1 only ItemInfo, 2 both,
	// and 3 neither. It is persisted as soon as it changes.
	private int displayMethod = 2;
	// Number of distinct list positions shown in this session; it rises only the first time
	// wordSeen marks a position.
	private int readCount = 0;
	// List of word maps from WordSelector; onCreate finishes the activity when it is null or
	// empty, so every other method can assume at least one entry.
	private List words = null;
	// Boolean flags, one per position in words, all set false in onCreate.
	private List wordSeen = null;
	// Current play position. In shuffle style it is a slot in shuffleOrder rather than a direct
	// index into words; getWordAt does the mapping.
	private int currentIndex = 0;
	// Position where the current counter group begins. Group offsets are taken as (position -
	// groupStart), wrapped by the list size, so a group may run past the end of the list back to
	// the start.
	private int groupStart = 0;
	private SeekBar wordSeekBar = null;
	private TextView wordCountView = null;
	// Silence in milliseconds after each spoken copy, and the pause between words on the web path.
	// The buttons keep it between 250 and 4750 and the picker allows 250 to 5000.
	private int wordDelay = 750;
	// Number of times each word is spoken; the buttons and the picker keep it between 1 and 30.
	private int repeatCount = 2;
	// Timer length in seconds, moved in steps of 60 between 60 and 5940.
	private int timeLimitSeconds = 180;
	// Number of words in one counter group, from 1 to 250.
	private int counterLimit = 50;
	// Seek bar value from 0 to 100, sent to the engine as value / 50 with a floor of 0.1, so 50
	// gives normal speed.
	private int speechSpeed = 50;
	private SeekBar speedSeekBar = null;
	private int pitch = 50;
	private SeekBar pitchSeekBar = null;
	// Read once in onCreate; later changes in connectivity are not seen while this screen is open.
	private boolean networkAvailable = false;
	private boolean keepScreenOn = true;
	private boolean skipKnown = false;
	private boolean settingsShown = false;
	private int nameFontSize = 40;
	private int infoFontSize = 40;
	private boolean showNumber = true;
	private boolean showLastDay = true;
	private boolean showStar = true;
	// Set by either call-state listener when the phone rings and cleared in onResume. While it is
	// true, speakWordAt and speakCurrentStage stop playback instead of speaking.
	private boolean phoneRinging = false;
	// Colour slots read by the code: 0 is the name text, 3 the info text, 4 the NameFrame
	// background and 5 the InfoFrame background; onCreate overrides them from preferences.
	private final int[] rowColors = new int[] { 0xFF000000, 0xFF3C1C1C, 0xFF888888, 0xFF1C3C1C, 0xFFFFFFFF, 0xE0E3F7F7 };
	private PopupMenu popupMenu = null;
	// Utterance parameters created by startSpeaking. speakWordAt reuses this map, so it relies on
	// the TTS branch of startSpeaking having run first.
	private HashMap utteranceParams = null;
	// Words marked forgotten in this session, created on first use. Entries are unique by the Hr
	// value, or by JN when Hr is null or empty.
	ArrayList forgotten = null;
	// Call-state listener used below Android S, where TelephonyManager.listen registers it.
	PhoneStateListener phoneListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			if (TelephonyManager.CALL_STATE_RINGING == state) {
				phoneRinging = true;
			}
			super.onCallStateChanged(state, incomingNumber);
		}
	};
	private CallStateCallback telephonyCallback = null;
	// Call-state listener used on Android S and later; onCreate registers it only when
	// READ_PHONE_STATE has been granted.
	class CallStateCallback extends TelephonyCallback implements TelephonyCallback.CallStateListener {
		@Override
		public void onCallStateChanged(int state) {
			if (TelephonyManager.CALL_STATE_RINGING == state) {
				phoneRinging = true;
			}
		}
	}

	private void onSkipKnownChanged(final CompoundButton buttonView, final boolean isChecked) {
		skipKnown = isChecked;
	}

	private void onChineseSoundChanged(final CompoundButton buttonView, final boolean isChecked) {
		chineseSound = isChecked;
	}

	// Raises the word's So score by one and stamps it with WordBook's current date. A missing or
	// unparseable So counts as 0, because parseInt throws before the addition, so the result is 1;
	// for example "-3" becomes -2. The word also leaves the forgotten list.
	private void onHeardClick(final View v) {
		if (currentIndex >= words.size()) {
			return;
		}
		final HashMap word = getWordAt(currentIndex);
		if (word != null) {
			int on = 1;
			try {
				if (word.containsKey("So")) {
					on += Integer.parseInt((String)word.get("So"));
				}
			} catch (Exception e) {
			}
			WordBook.getInstance().setResult(word, on, WordBook.getInstance().formatDate());
			updateScoreView(word);
			removeFromForgotten(word);
			updateTimeUpText();
		}
	}

	private void onNormalModeClick(final View v) {
		try {
			audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		} catch (Exception e) {
		}
	}

	// Appends the word unless an entry with the same key (Hr, or JN when Hr is empty) is already
	// present, so forgetting one word twice leaves a single entry.
	private void addToForgotten(final HashMap word) {
		try {
			if (forgotten == null) {
				forgotten = new ArrayList();
			}
			String title = ((String)word.get("Hr"));
			if ((title == null) || (title.length() == 0)) {
				title = ((String)word.get("JN"));
			}
			for (final HashMap w : (ArrayList<HashMap>)forgotten) {
				String nm = ((String)w.get("Hr"));
				if ((nm == null) || (nm.length() == 0)) {
					nm = ((String)w.get("JN"));
				}
				if (title.equals(nm)) {
					return;
				}
			}
			forgotten.add(word);
		} catch (Exception e) {
		}
	}

	private void onSilentModeClick(final View v) {
		try {
			audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		} catch (Exception e) {
		}
	}

	// Removes the first entry with the same key and returns at once. Returning right after the
	// removal also means the for-each loop never goes on over a list it has just changed.
	private void removeFromForgotten(final HashMap word) {
		try {
			if (forgotten != null) {
				String title = ((String)word.get("Hr"));
				if ((title == null) || (title.length() == 0)) {
					title = ((String)word.get("JN"));
				}
				for (final HashMap w : (ArrayList<HashMap>)forgotten) {
					String nm = ((String)w.get("Hr"));
					if ((nm == null) || (nm.length() == 0)) {
						nm = ((String)w.get("JN"));
					}
					if (title.equals(nm)) {
						forgotten.remove(w);
						return;
					}
				}
			}
		} catch (Exception e) {
		}
	}

	private void onVibrateModeClick(final View v) {
		try {
			audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		} catch (Exception e) {
		}
	}

	// Selects how a play session is bounded: Timer by elapsed time through createCountdown, and
	// Counter by groups of counterLimit words counted from groupStart.
	enum CountdownType {
		Timer,
		Counter
	}

	private CountdownType countdownType = CountdownType.Counter;
	private AudioManager audioManager;

	// Writes the status line in ItemTimeUp. In Counter mode it shows the place within the group;
	// for example, with 100 words, groupStart 90 and currentIndex 5 the offset is 5 + 100 - 90 =
	// 15, shown as 16 of counterLimit. In Timer mode it shows the remaining time while a timed
	// session is on; otherwise it shows only the status suffix when no timer exists, and leaves
	// the text to onTick when one does.
	private void updateTimeUpText() {
		String msg = null;
		if (countdownType == CountdownType.Counter) {
			int current = currentIndex;
			if (current < groupStart) {
				current += words.size();
				current -= groupStart;
			}
			else {
				current -= groupStart;
			}
			// The message is treated as HTML because buildStatusSuffix adds font and bold tags.
			msg = getString(R.string.timelimit_count)
					+ ":" + String.valueOf((current % counterLimit) + 1) + "/"
					+ counterLimit + buildStatusSuffix();
		} else {
			// While a timed session is on, the saved remaining time from WordSelector is shown so
			// the text does not wait for the next timer tick.
			if (countdownEnabled && (countdownType == CountdownType.Timer) && (playStyle != SPEECH_PLAY_NORMAL)) {
				showTimeOnUi(WordSelector.getInstance().getLastTime());
				return;
			}
			if (countdownTimer == null) {
				msg = buildStatusSuffix();
			}
		}
		if (msg != null) {
			TextView view = (TextView) findViewById(R.id.ItemTimeUp);
			view.setText(fromHtml(msg));
		}
	}

	private void onSpeedDefaultClick(final View v) {
		speechSpeed = 50;
		speedSeekBar.setProgress(speechSpeed);
	}

	private void onPitchDefaultClick(final View v) {
		pitch = 50;
		pitchSeekBar.setProgress(pitch);
	}

	// Stores the chosen star count as a one-character digit string under "Mk", flags WordBook's
	// marks as changed, and redraws the star image.
	private void applyStar(int star) {
		HashMap word = getWordAt(currentIndex);
		if (word != null) {
			word.put("Mk", String.valueOf((char) ('0' + star)));
			WordBook.getInstance().setMarksDirty(true);
			ImageView v = (ImageView) findViewById(R.id.tvStar);
			AppUtil.setStarSwatch(v, star, true);
		}
	}

	// CountDownTimer callbacks call this, so the text update is posted to the UI thread.
	private void showTimeOnUi(final long remainingTime) {
		runOnUiThread(() -> updateTimeText(remainingTime));
	}

	private void onStarClick(final View v) {
		HashMap word = getWordAt(currentIndex);
		if (word != null) {
			stopSpeaking();
			// A missing "Mk" counts as 0 stars; otherwise its first character is read as a digit.
			int star = word.containsKey("Mk") ? ((String)word.get("Mk")).charAt(0) - '0' : 0;
			AppUtil.showStarPopup(this, null, v, true, star, true, (value) -> applyStar(value));
		}
	}

	// Uses the flag-taking Html.fromHtml on Android N and later and the older single-argument form
	// below it.
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private Spanned fromHtml(final String body) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return Html.fromHtml(body, Html.FROM_HTML_MODE_LEGACY);
		} else {
			return Html.fromHtml(body);
		}
	}

	// Long press toggles the mark between none and three stars.
	private boolean onStarLongClick(final View v) {
		HashMap word = getWordAt(currentIndex);
		if (word != null) {
			stopSpeaking();
			word.put("Mk", (word.containsKey("Mk") && ('0' != ((String)word.get("Mk")).charAt(0))) ? "0" : "3");
			WordBook.getInstance().setMarksDirty(true);
			int star = word.containsKey("Mk") ? ((String)word.get("Mk")).charAt(0) - '0' : 0;
			AppUtil.setStarSwatch((ImageView) v, star, true);
		}
		return true;
	}

	private ArrayList shuffleOrder = null;

	// Builds a random permutation of the positions 0 to size - 1. getWordAt builds it only while
	// it is null and nothing resets it, so one order lasts for the life of the activity.
	private void shuffleOrder() {
		shuffleOrder = new ArrayList(words.size());
		for (int i = 0; i < words.size(); i++) {
			shuffleOrder.add(i);
		}
		Collections.shuffle(shuffleOrder);
	}

	// Lowers the word's So score: a score of 0 or below drops by one, and any positive score falls
	// to 0. For example 5 becomes 0, 0 becomes -1, and -4 becomes -5, which updateScoreView shows
	// in red. The word is then added to forgotten.
	private void onForgetClick(final View v) {
		if (currentIndex >= words.size()) {
			return;
		}
		final HashMap word = getWordAt(currentIndex);
		if (word != null) {
			int score = 0;
			try {
				if (word.containsKey("So")) {
					score = Integer.parseInt((String)word.get("So"));
				}
			} catch (Exception e) {
			}
			if (score <= 0) {
				score--;
			}
			else {
				score = 0;
			}
			WordBook.getInstance().setResult(word, score, WordBook.getInstance().formatDate());
			updateScoreView(word);
			addToForgotten(word);
			updateTimeUpText();
		}
	}

	// Called from the TTS onDone thread and from a main-looper Handler. When playback has stopped,
	// or the style plays single words, it stops; otherwise it records which path finished and runs
	// speakNextWord on the UI thread, since that moves the seek bar.
	private void onSpeechFinished(final boolean success) {
		if (idle || (playStyle == SPEECH_PLAY_NORMAL)) {
			stopSpeaking();
		} else {
			advanceAfterSpeak = success;
			runOnUiThread(() -> speakNextWord());
		}
	}

	private void onFamiliarClick(final View v) {
		if (currentIndex >= words.size()) {
			return;
		}
		final HashMap word = getWordAt(currentIndex);
		if (word != null) {
			int score = 0;
			if (word.containsKey("So")) {
				try {
					score = Integer.parseInt((String)word.get("So"));
				} catch (Exception e) {

				}
			}
			if (score < 20) score = 20;
			WordBook.getInstance().setResult(word, score, "\u221e");
			updateScoreView(word);
			removeFromForgotten(word);
			updateTimeUpText();
		}
	}

	// Returns an HTML fragment with the read count when it is above zero and the forgotten count
	// when the list is not empty; with neither it returns an empty string.
	private String buildStatusSuffix() {
		String msg = "";
		if (readCount > 0) {
			msg += " " + getString(R.string.name_read) + ":" + readCount;
		}
		if ((forgotten != null) && (forgotten.size() > 0)) {
			msg += " <font color=\"#DE7949\"><b>" + getString(R.string.name_forget) + "</b></font>:" + forgotten.size();
		}
		return msg;
	}

	// Speaks the current word once, apart from any running playback. It falls back from Hr to JN
	// when Hr is empty.
	private void onSpeakClick(final View view) {
		if (currentIndex >= words.size()) {
			return;
		}
		final HashMap word = getWordAt(currentIndex);
		if (word != null) {
			String text = ((String)word.get("Hr"));
			if ((text == null) || (text.length() == 0)) {
				text = ((String)word.get("JN"));
			}
			if (text != null) {
				text = text.replaceAll("[,.~-…]", " ");
				if (networkAvailable && useWebSpeak) {
					// The web task is given no callback here, unlike the playback paths that pass
					// this, so a one-off tap does not advance the stage cycle.
					new SpeechTask(this, 4, text, true, null).execute();
				} else {
					if (WordSelector.getInstance().active && (tts != null)) {
						tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
					} else {
						Toast.makeText(this, R.string.speakTTS_error, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	// Maps a play position to a word map. It returns null only when the position is at or beyond
	// the list size. In shuffle style the position goes through shuffleOrder; if that lookup
	// throws, the unmapped value falls through. The final clamps keep the index within 0 to size -
	// 1.
	private HashMap getWordAt(int off) {
		if (off >= words.size()) {
			return null;
		}
		if (playStyle == SPEECH_PLAY_SHUFFLE) {
			if (shuffleOrder == null) {
				shuffleOrder();
			}
			try {
				off = (int)shuffleOrder.get(off % words.size());
			} catch (Exception e) {

			}
		}
		if (off < 0) {
			off = 0;
		}
		if (off >= words.size()) {
			off = words.size() - 1;
		}
		return (HashMap) words.get(off);
	}


	private WordMenu noteManager = null;

	private void onContentClick(final View v) {
		HashMap word;
		if ((word = getWordAt(currentIndex)) != null) {
			stopSpeaking();
			if (noteManager != null) {
				noteManager.show(v, word);
			}
		}
	}

	// Queues the word repeatCount times on the TTS engine, each copy followed by wordDelay of
	// silence, and then a 100 ms silence tagged "@" whose completion leads back to
	// onSpeechFinished. speakNextWord sets the seek bar first, so currentIndex already equals off.
	// The web path, or a ringing phone, stops playback instead.
	public void speakWordAt(int off) {
		final HashMap word = getWordAt(off);
		if (word != null) {
			if (tts != null) {
				String text = ((String)word.get("Hr"));
				if ((text == null) || (text.length() == 0)) {
					text = ((String)word.get("JN"));
				}
				if (phoneRinging) {
					text = null;
				}
				if (!(networkAvailable && useWebSpeak) && (text != null)) {
					text = text.replaceAll("[,.~-…]", " ");
					for (int ii = 0; ii < repeatCount; ii++) {
						tts.speak(AppUtil.stripTags(text), TextToSpeech.QUEUE_ADD, null);
						tts.playSilence(wordDelay, TextToSpeech.QUEUE_ADD, null);
					}
					utteranceParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "@" + currentIndex);
					tts.playSilence(100, TextToSpeech.QUEUE_ADD, utteranceParams);
				} else {
					stopSpeaking();
				}
			}
		}
	}

	private void onItemNameToggle(final View v) {
		final TextView view =  (TextView) findViewById(R.id.ItemName);
		if (view != null) {
			view.setVisibility(view.isShown() ? View.INVISIBLE : View.VISIBLE);
		}
	}

	// Records that the flag was added so that stopTts clears it only in that case.
	void applyKeepScreenOn() {
		if (keepScreenOn) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			screenOnFlagSet = true;
		}
	}

	private AlertDialog unansweredDialog = null;

	// Handles the positive dialog button: in exit mode it closes the activity, otherwise it
	// empties forgotten and refreshes the status. forgotten is not null here because the dialog is
	// built only when that list has entries.
	private void onUnansweredConfirm(final boolean close, final DialogInterface dialog, final int which) {
		dialog.dismiss();
		if (close) {
			finish();
		} else {
			forgotten.clear();
			updateTimeUpText();
		}
	}

	@SuppressLint("StaticFieldLeak")
	private static CountDownTimer countdownTimer;

	private void onPopupItemSelected(PopupMenu menu, int itemId) {
		handleMenuItem(itemId);
	}

	private static void onDialogCancel(DialogInterface dlg, int id) {
		dlg.cancel();
	}

	// Turns milliseconds into mm:ss. For example 125000 gives 125 seconds, which is shown as
	// 02:05. Minutes are not wrapped at 60, so the longest limit, 5940 seconds, is shown as 99:00.
	private void updateTimeText(final long millisUntilFinished) {
		try {
			int seconds = (int) (millisUntilFinished / 1000);
			int minutes = seconds / 60;
			seconds = seconds % 60;
			String msg = getString(R.string.timelimit_time) + String.format(Locale.getDefault(), " %02d:%02d", minutes, seconds) + buildStatusSuffix();
			TextView view = (TextView) findViewById(R.id.ItemTimeUp);
			if (view != null) view.setText(fromHtml(msg));
		} catch (Exception e) {
		}
	}

	private void showPlayIcon() {
		ImageView btn = (ImageView) findViewById(R.id.ivPlay);
		if (btn != null) {
			btn.setBackgroundResource(R.drawable.tts_play);
		}
		Button v = (Button)findViewById(R.id.btnSpeech);
		if (v != null) {
			v.setVisibility(View.VISIBLE);
		}
	}

	// True when the last finished step came from the web stage cycle; speakNextWord then continues
	// with speakCurrentStage rather than the TTS queue.
	private boolean advanceAfterSpeak = false;

	// Moves to the next word to play, honouring the group limit and the skip-familiar option.
	private void speakNextWord() {
		// The starting position is kept so the loop can detect a full circle back to it and
		// whether a group boundary was crossed.
		final int initOff = currentIndex;
		int val = initOff;
		while (true) {
			val = val + 1;
			// Reaching the end wraps to 0 only in loop style; every other style stops at the last
			// word.
			if (val == words.size()) {
				if (playStyle == SPEECH_PLAY_LOOP) {
					val = 0;
				} else {
					stopSpeaking();
					return;
				}
			}
			// An offset that is a whole multiple of counterLimit starts a new group. With
			// countdown on, playback stops and the forgotten words are shown. Without it, loop
			// style steps back one group to replay the same words; for example, with limit 50 and
			// groupStart 0, reaching 50 returns to 0. The step back happens only when the list is
			// longer than one group.
			if (countdownType == CountdownType.Counter) {
				int off = val - groupStart;
				if (off < 0) {
					off = (off + words.size());
				}
				if (0 == (off % counterLimit)) {
					if (countdownEnabled) {
						stopSpeaking();
						showUnansweredDialog(false);
						return;
					} else if (playStyle == SPEECH_PLAY_LOOP) {
						if (counterLimit < words.size()) {
							val = val - counterLimit;
							if (val < 0) {
								val = (val + words.size());
							}
						}
					}
				}
			}
			// Words whose So score is 20 or more are skipped by continuing the loop. With a
			// counter countdown outside shuffle style, skipping into another group (orig /
			// counterLimit differs from off / counterLimit) ends the session there.
			if (skipKnown) {
				if (countdownEnabled && (countdownType == CountdownType.Counter) && (playStyle != SPEECH_PLAY_SHUFFLE)) {
					int orig = initOff - groupStart;
					if (orig < 0) {
						orig += words.size();
					}
					int off = val - groupStart;
					if (off < 0) {
						off += words.size();
					}
					if ((orig / counterLimit) != (off / counterLimit)) {
						stopSpeaking();
						showUnansweredDialog(false);
						return;
					}
				}
				HashMap word = getWordAt(val);
				boolean f = false;
				if (word != null) {
					if (word.containsKey("So")) {
						try {
							if (Integer.parseInt((String)word.get("So")) >= 20) {
								f = true;
							}
						} catch (Exception e) {

						}
					}
				}
				if (f) {
					// Coming back round to the starting position means every word checked was
					// familiar, so playback stops with the dialog, or with a toast when there is
					// nothing to list.
					if (val == initOff) {
						stopSpeaking();
						if (!showUnansweredDialog(false)) {
							Toast.makeText(this, R.string.play_skip_familiar, Toast.LENGTH_SHORT).show();
						}
						return;
					} else
						continue;
				}
			}
			break;
		}
		if (countdownType == CountdownType.Counter) {
			updateTimeUpText();
		}
		// Setting the seek bar runs its listener, which updates currentIndex and the display
		// before the word is spoken.
		wordSeekBar.setProgress(val);
		if (networkAvailable && advanceAfterSpeak) {
			speakCurrentStage();
		}
		else {
			speakWordAt(val);
		}
	}

	private void onTitleClick(final View v) {
		idle = true;
		stopTts();
		if (!showUnansweredDialog(true)) {
			finish();
		}
	}

	// Returns true when the dialog is already showing or has just been shown, and false when there
	// is nothing to list, so callers can fall back to finish(). Each line holds the word's key and
	// up to 8 terms of its meaning. In exit mode the positive button quits; otherwise it clears
	// the list.
	private boolean showUnansweredDialog(final boolean exit) {
		if ((unansweredDialog != null) && unansweredDialog.isShowing()) {
			return true;
		}
		if ((forgotten != null) && (forgotten.size() != 0)) {
			String msg = "";
			for (final HashMap word : (ArrayList<HashMap>)forgotten) {
				if (word != null) {
					try {
						String txt = ((String)word.get("Hr"));
						if ((txt == null) || (txt.length() == 0)) {
							txt = ((String)word.get("JN"));
						}
						msg += txt + " " + AppUtil.truncateTerms(WordSelector.getInstance().getMeaning(word), 8) + "\n";
					} catch (Exception e) {
					}
				}
			}
			// A message of one character or fewer means no entry produced a line, so no dialog is
			// built.
			if (msg.length() > 1) {
				unansweredDialog = new AlertDialog.Builder(this).setTitle(R.string.test_unanswer).setMessage(msg)
						.setPositiveButton(exit ? R.string.quit : R.string.clear_page,
								(dialogInterface, i) -> onUnansweredConfirm(exit, dialogInterface, i))
						.setNeutralButton(R.string.cancel, (dialog, id) -> onDialogCancel(dialog, id))
						.create();
				unansweredDialog.show();
				return true;
			}
		}
		return false;
	}

	private void onBackClick(final View v) {
		idle = true;
		stopTts();
		if (!showUnansweredDialog(true)) {
			finish();
		}
	}

	// Shows either the settings scroll view or the player frame, never both, and switches the
	// toggle button's image to match.
	private void refreshSettingsPanel() {
		Button btnHide = (Button) findViewById(R.id.btnHideSetting);
		btnHide.setBackgroundResource(settingsShown ? R.drawable.hidespeed
				: R.drawable.preference);
		ScrollView sv = (ScrollView) findViewById(R.id.ScrollFrame);
		if (sv != null) {
			sv.setVisibility(settingsShown ? View.VISIBLE : View.GONE);
		}
		LinearLayout fr = (LinearLayout) findViewById(R.id.PlayerFrame);
		if (fr != null) {
			fr.setVisibility(settingsShown ? View.GONE : View.VISIBLE);
		}
	}

	private void onInfoToggle(final View v) {
		final TextView view = (TextView) findViewById(R.id.ItemInfo);
		if (view != null) {
			view.setVisibility(view.isShown() ? View.INVISIBLE : View.VISIBLE);
		}
	}

	// When no timer exists, createCountdown starts one from the remaining time saved in
	// WordSelector, so a session that was stopped resumes where it left off unless onStopClick or
	// a limit change has reset that time.
	private void startCountdown() {
		if (countdownTimer == null) {
			createCountdown();
		} else {
			countdownTimer.start();
		}
	}

	// While idle, a tap on the forgotten count in the status line opens the dialog. The loop finds
	// the space-separated token around the touched offset: for the text "a:1 b:2" touched at
	// offset 5, start becomes 4 and next stays 7, giving "b:2". Requiring start > 0 means the
	// first token never matches. Move events are not consumed.
	private boolean onTimeUpTouch(final View v, final MotionEvent event) {
		int action = event.getActionMasked();
		if (MotionEvent.ACTION_MOVE == action) {
			return false;
		}
		if (idle) {
			if (MotionEvent.ACTION_UP == action) {
				TextView view = (TextView) v;
				Layout layout = view.getLayout();
				int x = (int)event.getX();
				int y = (int)event.getY();
				if (layout != null) {
					int linectr = layout.getLineForVertical(y);
					int off = layout.getOffsetForHorizontal(linectr, x);
					String text = view.getText().toString();
					// Locate the space-separated token under the touched offset.
					int posn = 0;
					int start = 0;
					int next = text.length();
					while ((-1 != posn) && (posn < off)) {
						posn = text.indexOf(" ", posn + 1);
						if (-1 != posn) {
							if (posn < off) {
								start = posn + 1;
							}
							else {
								next = posn;
							}
						}
					}
					if ((start > 0) && text.substring(start, next).startsWith(getString(R.string.name_forget))) {
						showUnansweredDialog(false);
						return false;
					}
				}
			}
		}
		return true;
	}

	// Replaces any running timer with one that starts from WordSelector's remaining time and ticks
	// each second. Each tick saves the remaining time so a later restart can resume from it.
	private void createCountdown() {
		if (null != countdownTimer) {
			try {
				countdownTimer.cancel();
			} catch (Exception ignore) {
			}
		}
		countdownTimer = new CountDownTimer(WordSelector.getInstance().getLastTime(), 1000) {
			@Override
			public void onTick(final long millisUntilFinished) {
				WordSelector.getInstance().setLastTime(millisUntilFinished);
				showTimeOnUi(millisUntilFinished);
			}

			// On expiry the timer clears itself, stops playback, lists the forgotten words and
			// resets the saved time to the full limit. The null check makes this run only while
			// the timer is still registered.
			@Override
			public void onFinish() {
				showTimeOnUi(0);
				if (null != countdownTimer) {
					countdownTimer = null;
					stopSpeaking();
					showUnansweredDialog(false);
					WordSelector.getInstance().setLastTime(timeLimitSeconds * 1000);
				}
			}
		}.start();
	}

	// The style is first set to normal, so radioButton1, or any id not listed, leaves playback in
	// single-word mode.
	private void onStyleChanged(final RadioGroup group, final int checkedId) {
		playStyle = SPEECH_PLAY_NORMAL;
		int style;
		if (checkedId == R.id.radioButton2) {
			style = SPEECH_PLAY_CONTINUOUS;
		} else if (checkedId == R.id.radioButton3) {
			style = SPEECH_PLAY_LOOP;
		} else if (checkedId == R.id.radioButton4) {
			style = SPEECH_PLAY_SHUFFLE;
		}
		else {
			return;
		}
		playStyle = style;
	}

	// Starts playback when idle and stops it otherwise. For a counter countdown outside normal
	// style, a current word that is the last of its group (current + 1 lands on a group boundary)
	// moves the position on by one first, so the first word spoken is the first of the next group;
	// for example, with limit 50 and groupStart 0, position 49 moves to 50.
	private void onPlayClick(final Button btn, final View btnPlay) {
		if (idle) {
			if (playStyle != SPEECH_PLAY_NORMAL && countdownEnabled
					&& countdownType == CountdownType.Counter) {
				int off = currentIndex - groupStart + 1;
				if (off < 0) {
					off += words.size();
				}
				if (0 == ((off) % counterLimit)) {
					Toast.makeText(this, R.string.speak_play_nextgroup, Toast.LENGTH_SHORT).show();
					currentIndex = currentIndex + 1;
					if (currentIndex >= words.size()) {
						currentIndex = 0;
					}
					wordSeekBar.setProgress(currentIndex);
				}
			}
			updateTimeUpText();
			btnPlay.setBackgroundResource(R.drawable.tts_pause);
			if (btn != null) {
				btn.setVisibility(View.GONE);
			}
			startSpeaking();
		} else {
			stopSpeaking();
		}
	}

	private void cancelCountdown() {
		if (null != countdownTimer) {
			countdownTimer.cancel();
		}
		countdownTimer = null;
	}

	// Outside normal style, a stop resets the timer to its full limit and starts a new counter
	// group at the current word, then lists any forgotten words.
	private void onStopClick(final View v) {
		if (playStyle != SPEECH_PLAY_NORMAL) {
			WordSelector.getInstance().setLastTime(timeLimitSeconds * 1000L);
			groupStart = currentIndex;
			updateTimeUpText();
		}
		stopSpeaking();
		showUnansweredDialog(false);
	}

	// Can be reached from the TTS callback thread through onSpeechFinished, so the button change
	// is posted to the UI thread.
	private void stopSpeaking() {
		idle = true;
		stopTts();
		runOnUiThread(() -> showPlayIcon());
	}

	// The seek bar listener updates the position. Speech starts on its own only in normal style
	// while idle; in the other styles a running session simply continues from the new position.
	private void onPreviousClick(final View v) {
		int stopIndex = currentIndex - 1;
		if (stopIndex >= 0) {
			wordSeekBar.setProgress(stopIndex);
			if (idle && (playStyle == SPEECH_PLAY_NORMAL)) {
				startSpeaking();
			}
		}
	}

	// Moving onto a group boundary in Counter mode lists the forgotten words but still moves. At
	// the end of the list nothing moves, and outside Timer mode the dialog is offered.
	private void onNextClick(final View v) {
		int stopIndex = (currentIndex + 1);
		if (stopIndex < words.size()) {
			if (countdownType == CountdownType.Counter) {
				int off = stopIndex - groupStart;
				if (off < 0) {
					off = off + words.size();
				}
				if (0 == (off % counterLimit)) {
					showUnansweredDialog(false);
				}
			}
			wordSeekBar.setProgress(stopIndex);
			if (idle && (playStyle == SPEECH_PLAY_NORMAL)) {
				startSpeaking();
			}
		}
		else if (countdownType != CountdownType.Timer) {
			showUnansweredDialog(false);
		}
	}

	private void onBackwardToStartClick(final View v) {
		wordSeekBar.setProgress(0);
	}

	// Item ids match those added in showPopupMenu: 0 opens SettingActivity and 2 toggles the
	// settings panel. Other ids return false as unhandled.
	private boolean handleMenuItem(int itemId) {
		switch (itemId) {
			case 0: {
				final Intent settingIntent = new Intent(this, SettingActivity.class);
				startActivity(settingIntent);
				break;
			}
			case 2: {
				settingsShown = !settingsShown;
				refreshSettingsPanel();
				break;
			}
			default:
				return false;
		}
		return true;
	}

	private void onForwardToEndClick(final View v) {
		wordSeekBar.setProgress(words.size() - 1);
	}

	private void onRepeatMinusClick(final View v) {
		int off = repeatCount - 1;
		if (off >= 1) {
			repeatCount = off;
			Button btn = (Button) findViewById(R.id.btnForeachValue);
			if (btn != null) {
				btn.setText(String.valueOf(repeatCount));
			}
		}
	}

	// Reuses a menu that is already showing; otherwise builds one with the settings toggle and the
	// settings screen entries.
	private boolean showPopupMenu(View view) {
		if (popupMenu != null && popupMenu.isShowing()) {
			return true;
		}
		popupMenu = new PopupMenu(this, 1);
		popupMenu.setOnItemClickListener(this::onPopupItemSelected);
		popupMenu.addItem(1, 2, 0, getString(R.string.hidesetting));
		popupMenu.addItem(1, 0, 0, getString(R.string.setting));
		popupMenu.show(view);
		popupMenu.setAnimStyle(4);
		return true;
	}

	// Saves the display choice straight away, unlike the other settings that are written in
	// onStop, and redraws the word.
	private void onDisplayMethodChanged(PopupMenu popupMenu, int itemId) {
		displayMethod = itemId;
		SharedPreferences.Editor ed = AppUtil.getPrefsEditor(this);
		ed.putInt("spd_disp_method", displayMethod);
		ed.apply();
		refreshWord();
	}


	// Stages of the web speaking cycle. Stage changes use the ordinal modulo eEnd's ordinal (3),
	// so eEnd only marks the count and eDelay wraps to eEnglish.
	private enum SpeakStage {
		eEnglish,
		eChina,
		eDelay,
		eEnd
	}

	private SpeakStage speakStage;
	// Speaks the current stage through SpeechTask. eEnglish uses Hr with tags stripped, or JN.
	// eChina uses the meaning: for display modes 1, 2 and 4 the first 4 terms with ASCII letters,
	// braces, brackets, dots and slashes removed, and for other modes the first 10 terms. An empty
	// result calls onPlaybackFinished directly so the cycle still moves on.
	private void speakCurrentStage() {
		if (phoneRinging) {
			stopSpeaking();
			return;
		}
		final HashMap word = getWordAt(currentIndex);
		if (word != null) {
			String text;
			int ts = 4;
			if (speakStage == SpeakStage.eEnglish) {
				text = AppUtil.stripTags((String)word.get("Hr"));
				if ((text == null) || (text.length() == 0)) {
					text = ((String)word.get("JN"));
				}
			}
			else if (speakStage == SpeakStage.eChina) {
				String def = WordSelector.getInstance().getMeaning(word);
				if ((chineseDisplayMode == 1) || (chineseDisplayMode == 2)
						|| (chineseDisplayMode == 4)) {
					text = AppUtil.truncateTerms(def, 4);
					if (text != null) {
						text = text.replaceAll("[a-zA-Z{}()./]", "");
						text = text.trim();
					}
					if (chineseDisplayMode == 1) {
						ts = 3;
					}
					else if (chineseDisplayMode == 2) {
						ts = 2;
					}
					else if (chineseDisplayMode == 4) {
						ts = 5;
					}
				}
				else {
					text = AppUtil.truncateTerms(def, 10);
					ts = 0;
				}
			} else {
				text = null;
			}
			if (text != null) {
				text = text.replaceAll("[,.~-…]", " ");
			}
			if ((text == null) || (text.length() == 0)) {
				onPlaybackFinished();
			}
			else {
				new SpeechTask(this, ts, text, true, this).execute();
			}
		}
	}

	// Counts how many times eEnglish has played for the current word; speakViaWeb resets it to 0.
	private int stageRepeat = 0;

	private void onRepeatPlusClick(final View v) {
		int off = repeatCount + 1;
		if (off < 31) {
			repeatCount = off;
			Button btn = (Button) findViewById(R.id.btnForeachValue);
			if (btn != null) {
				btn.setText(String.valueOf(repeatCount));
			}
		}
	}

	private void setRepeatCount(final View v, final int value) {
		repeatCount = value;
		((Button)v).setText(String.valueOf(value));
	}

	private void onRepeatValueClick(final View v) {
		AppUtil.showRangePicker(this, 1, 30, repeatCount,"times",
				(value) -> setRepeatCount(v, value));
	}

	// Shows the delay in seconds with two decimals, for example 750 ms as "0.75".
	private void onDelayMinusClick(final View v) {
		int off = wordDelay - 250;
		if (off >= 250) {
			wordDelay = off;
			Button btn = (Button) findViewById(R.id.btnWordDelayValue);
			if (btn != null) {
				NumberFormat formatter = new DecimalFormat("#0.00");
				btn.setText(formatter.format(wordDelay / 1000.0));
			}
		}
	}

	private void onDelayPlusClick(final View v) {
		int off = wordDelay + 250;
		if (off < 5000) {
			wordDelay = off;
			Button btn = (Button) findViewById(R.id.btnWordDelayValue);
			if (btn != null) {
				NumberFormat formatter = new DecimalFormat("#0.00");
				btn.setText(formatter.format(wordDelay / 1000.0));
			}
		}
	}

	private void setWordDelay(final View v, final int value) {
		wordDelay = value;
		NumberFormat formatter = new DecimalFormat("#0.00");
		Button btn = (Button)v;
		btn.setText(formatter.format(wordDelay / 1000.0));
	}

	private void onDelayValueClick(final View v) {
		AppUtil.showRangePicker(this, 250, 5000, wordDelay,"ms",
				(value) -> setWordDelay(v, value));
	}

	// Switches to Timer mode, stops playback and resets the saved remaining time to the full
	// limit.
	private void onTimerModeClick(final View v) {
		findViewById(R.id.tts_group).setVisibility(View.GONE);
		countdownType = CountdownType.Timer;
		WordSelector.getInstance().setLastTime(timeLimitSeconds * 1000L);
		stopSpeaking();
		Button btn = (Button)findViewById(R.id.btnWordTimeLimitValue);
		if (btn != null) {
			btn.setText(String.format(Locale.getDefault(), "%02d:%02d", timeLimitSeconds / 60, timeLimitSeconds % 60));
		}
		updateTimeUpText();
	}

	// Switches to Counter mode with a new group starting at the current word. A toast warns when
	// the TTS engine has no usable voice.
	private void onCounterModeClick(final View v) {
		findViewById(R.id.tts_group).setVisibility(View.VISIBLE);
		countdownType = CountdownType.Counter;
		groupStart = currentIndex;
		stopSpeaking();
		if (!WordSelector.getInstance().active) {
			Toast.makeText(this, R.string.speakTTS_error, Toast.LENGTH_SHORT).show();
		}
		Button btn = (Button)findViewById(R.id.btnWordTimeLimitValue);
		if (btn != null) {
			btn.setText(String.valueOf(counterLimit));
		}
		updateTimeUpText();
	}

	private void onCountdownToggle(final CompoundButton buttonView, final boolean isChecked) {
		countdownEnabled = isChecked;
	}

	private void onHideSettingClick(final View v) {
		settingsShown = !settingsShown;
		refreshSettingsPanel();
	}

	// In Counter mode the limit drops by one and stops at 1. In Timer mode it drops by 60 seconds,
	// stops at 60, and resets the saved remaining time.
	private void onTimeLimitMinusClick(final View v) {
		Button btn;
		if (countdownType != CountdownType.Timer) {
			if (1 >= counterLimit) {
				return;
			}
			counterLimit--;
			btn = (Button)findViewById(R.id.btnWordTimeLimitValue);
			if (btn != null) {
				btn.setText(String.valueOf(counterLimit));
			}
		}
		else {
			int off = timeLimitSeconds - 60;
			if (off >= 60) {
				timeLimitSeconds = off;
				WordSelector.getInstance().setLastTime(timeLimitSeconds * 1000L);
				btn = (Button)findViewById(R.id.btnWordTimeLimitValue);
				if (btn != null) {
					btn.setText(String.format(Locale.getDefault(), "%02d:%02d", timeLimitSeconds / 60, timeLimitSeconds % 60));
				}
			}
		}
	}

	// In Counter mode the limit rises by one up to 250. In Timer mode it rises by 60 seconds while
	// the result stays below 6000, so 5940 is the highest value; the saved remaining time is
	// reset.
	private void onTimeLimitPlusClick(final View v) {
		Button btn;
		if (countdownType != CountdownType.Timer) {
			if (counterLimit >= 250) {
				return;
			}
			counterLimit++;
			btn = (Button)findViewById(R.id.btnWordTimeLimitValue);
			if (btn != null) {
				btn.setText(String.valueOf(counterLimit));
			}
		}
		else {
			int off = timeLimitSeconds + 60;
			if (off < 60 * 100) {
				timeLimitSeconds = off;
				WordSelector.getInstance().setLastTime(timeLimitSeconds * 1000L);
				btn = (Button)findViewById(R.id.btnWordTimeLimitValue);
				if (btn != null) {
					btn.setText(String.format(Locale.getDefault(), "%02d:%02d", timeLimitSeconds / 60, timeLimitSeconds % 60));
				}
			}
		}
	}

	private void setCounterLimit(final View v, final int value) {
		counterLimit = value;
		((Button)v).setText(String.valueOf(value));
	}

	private void setTimeLimit(final View v, final int value) {
		timeLimitSeconds = value;
		WordSelector.getInstance().setLastTime(timeLimitSeconds * 1000L);
		((Button)v).setText(String.format(Locale.getDefault(), "%02d:%02d", timeLimitSeconds / 60, timeLimitSeconds % 60));
	}

	private void onTimeLimitValueClick(View v) {
		if (countdownType != CountdownType.Timer) {
			AppUtil.showRangePicker(this, 1, 250, counterLimit,"words",
					(value) -> setCounterLimit(v, value));
		}
		else {
			AppUtil.showRangePicker(this, 60, 60 * 100, timeLimitSeconds, "sec",
					(value) -> setTimeLimit(v, value));
		}
	}

	// Chooses SpeechTask over the TTS engine, but only when networkAvailable is also true; without
	// a network every path falls back to TTS.
	private boolean useWebSpeak = true;
	private void onWebSpeakClick(final View v) {
		findViewById(R.id.chkChinaSound).setVisibility(View.VISIBLE);
		findViewById(R.id.tts_group).setVisibility(View.GONE);
		useWebSpeak = true;
		stopSpeaking();
	}

	private void onTtsSpeakClick(final View v) {
		findViewById(R.id.tts_group).setVisibility(View.VISIBLE);
		findViewById(R.id.chkChinaSound).setVisibility(View.GONE);
		useWebSpeak = false;
		stopSpeaking();
		if (!WordSelector.getInstance().active) {
			Toast.makeText(this, R.string.speakTTS_error, Toast.LENGTH_SHORT).show();
		}
	}

	private void onKeepScreenOnChanged(final CompoundButton buttonView, final boolean isChecked) {
		keepScreenOn = isChecked;
	}

	// Redraws the current word. The name line joins JN and Hr with a line break when both are
	// present, otherwise it shows whichever is present. The content button shows a note icon when
	// a saved note exists for Hr and JN, otherwise a network-dependent icon. The first visit to a
	// position raises readCount.
	public void refreshWord() {
		if (currentIndex >= words.size()) {
			return;
		}
		final HashMap word = getWordAt(currentIndex);
		if (word == null) {
			return;
		}
		TextView view;
		String txt;
		View ivb;
		view = (TextView) findViewById(R.id.ItemInfo);
		if (view != null) {
			view.setTextColor(rowColors[3]);
			txt = WordSelector.getInstance().getMeaning(word);
			view.setText(fromHtml(txt));
			view.setTextSize(infoFontSize);
			view.setVisibility(((displayMethod == 1) || (displayMethod == 2)) ? View.VISIBLE : View.INVISIBLE);
		}
		final String nm = ((String)word.get("JN"));
		final String text = ((String)word.get("Hr"));
		view = (TextView) findViewById(R.id.ItemName);
		if (view != null) {
			view.setTextColor(rowColors[0]);
			Spanned text2style = fromHtml(((nm == null) || (nm.length() == 0)) ? text :
				((text == null) || (text.length() <= 0)) ? nm :
				(nm + "<br>" + text));
			view.setText(text2style);
			view.setTextSize(nameFontSize);
			view.setVisibility(((displayMethod == 0) || (displayMethod == 2)) ? View.VISIBLE : View.INVISIBLE);
		}
		ivb = findViewById(R.id.ivContentBtn);
		if (ivb != null) {
			ImageView iv = (ImageView) ivb;
			// noteManager is created in onCreate before the first refreshWord call, so it is set
			// here.
			iv.setBackgroundResource(noteManager.hasSavedFile(text, nm) ? R.drawable.note_book : (networkAvailable ? R.drawable.arrow_right : R.drawable.no_wifi));
			iv.setImageResource(WordSelector.getInstance().isUsingUsiKey() && word.containsKey("UsI")? R.drawable.user_upright : 0);
		}
		ImageView mb = (ImageView) findViewById(R.id.tvStar);
		if (mb != null) {
			if (showStar) {
				int star = 0;
				if (word.containsKey("Mk")) {
					star = (int)(((String)word.get("Mk")).charAt(0) - '0');
				}
				AppUtil.setStarSwatch(mb, star, true);
			}
			mb.setVisibility(showStar ? View.VISIBLE : View.GONE);
		}
		updateScoreView(word);
		try {
			// wordSeen is indexed by position, so in shuffle style the count follows positions
			// visited rather than particular words.
			Boolean b = (Boolean)wordSeen.get(currentIndex);
			if (b == false) {
				readCount++;
				wordSeen.set(currentIndex, true);
			}
		} catch (Exception e) {

		}
		updateTimeUpText();
	}

	// Shows So when showNumber is on and Da on the next line when showLastDay is on; with only the
	// date shown, the text begins with a line break.
	public void updateScoreView(final HashMap word) {
		final TextView scoreView = (TextView) findViewById(R.id.tvScore);
		if (scoreView != null) {
			int score = 0;
			String txt = "";
			try {
				if (showNumber) {
					if (word.containsKey("So")) {
						txt = (String)word.get("So");
						score = Integer.parseInt(txt);
					}
				}
			} catch (Exception e) {

			}
			if (showLastDay && word.containsKey("Da")) {
				txt = txt + '\n' + (String)word.get("Da");
			}
			scoreView.setText(txt);
			// Values of -5 and below show red, other negative values magenta, and zero or positive
			// values blue. If showNumber is off, score stays 0 and the colour is blue.
			scoreView.setTextColor(score <= -5 ? 0xFFFF0000 :
					(score < 0 ? 0xFFFF00FF :0xFF0000FF));
		}
	}

	// Starts the web cycle at eEnglish for the current word. Outside normal style it starts the
	// timer when a timed countdown is on and keeps the screen on; in normal style it cancels any
	// timer.
	public void speakViaWeb() {
		final HashMap word = getWordAt(currentIndex);
		if (word != null) {
			String text = AppUtil.stripTags((String)word.get("Hr"));
			if ((text == null) || (text.length() == 0)) {
				text = ((String)word.get("JN"));
			}
			if (text != null) {
				text = text.replaceAll("[,.~-…]", " ");
				if (playStyle != SPEECH_PLAY_NORMAL) {
					if (countdownEnabled && (countdownType == CountdownType.Timer)) {
						startCountdown();
					}
					applyKeepScreenOn();
				} else {
					cancelCountdown();
					updateTimeUpText();
				}
				idle = false;
				new SpeechTask(this, 4, text, true, this).execute();
				speakStage = SpeakStage.eEnglish;
				stageRepeat = 0;
			} else {
				stopSpeaking();
			}
		}
	}

	// Entry point for playback. The TTS branch first flushes the queue with a 100 ms silence
	// tagged "S", which onDone ignores, then queues repeatCount copies. In normal style the last
	// copy gets no trailing delay, so with 2 repeats it queues speak, delay, speak; other styles
	// end with a delay too. A final "@" silence triggers the next step.
	public void startSpeaking() {
		if (networkAvailable && useWebSpeak) {
			speakViaWeb();
		} else {
			if (!WordSelector.getInstance().active) {
				Toast.makeText(this, R.string.speakTTS_error, Toast.LENGTH_SHORT).show();
			} else {
				if (tts != null) {
					final HashMap word = getWordAt(currentIndex);
					if (word != null) {
						String text = ((String)word.get("Hr"));
						if ((text == null) || (text.length() == 0)) {
							text = ((String)word.get("JN"));
						}
						if (text != null) {
							text = text.replaceAll("[,.~-…]", " ");
							if (playStyle != SPEECH_PLAY_NORMAL) {
								if (countdownEnabled && (countdownType == CountdownType.Timer)) {
									startCountdown();
								}
								applyKeepScreenOn();
							} else {
								cancelCountdown();
								updateTimeUpText();
							}
							utteranceParams = new HashMap();
							utteranceParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "S" + currentIndex);
							idle = false;
							tts.playSilence(100, TextToSpeech.QUEUE_FLUSH, utteranceParams);
							for (int ii = repeatCount; ii > 0; ii--) {
								tts.speak(AppUtil.stripTags(text), TextToSpeech.QUEUE_ADD, null);
								if ((playStyle != SPEECH_PLAY_NORMAL) || (ii != 1)) {
									tts.playSilence(wordDelay, TextToSpeech.QUEUE_ADD, null);
								}
							}
							utteranceParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "@" + currentIndex);
							tts.playSilence(100, TextToSpeech.QUEUE_ADD, utteranceParams);
						} else {
							stopSpeaking();
						}
					}
				}
			}
		}
	}

	private boolean screenOnFlagSet = false;

	// Halts both speech paths and cancels the timer; the remaining time was saved on each tick, so
	// it is kept. The keep-screen-on flag is cleared only if applyKeepScreenOn set it.
	void stopTts() {
		if (tts != null) {
			tts.stop();
		}
		SpeechTask.stopPlayback();
		cancelCountdown();
		if (screenOnFlagSet) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		screenOnFlagSet = false;
	}

	// Advances the web cycle after each utterance. With repeatCount 2 and meaning speech on,
	// eEnglish plays twice, eChina once, then eDelay hands over to the next word after wordDelay;
	// with meaning speech off, eChina is passed over. In normal style the cycle stops at eDelay.
	// Once playback has stopped or TTS is selected, it stops.
	@Override
	public void onPlaybackFinished() {
		if (useWebSpeak && !idle) {
			if ((speakStage != SpeakStage.eEnglish) || (0 == (stageRepeat = (stageRepeat + 1) % repeatCount))) {
				speakStage = SpeakStage.values()[(speakStage.ordinal() + 1) % SpeakStage.eEnd.ordinal()];
				if ((speakStage == SpeakStage.eChina) && !chineseSound) {
					speakStage = SpeakStage.values()[(speakStage.ordinal() + 1) % SpeakStage.eEnd.ordinal()];
				}
				if (speakStage == SpeakStage.eDelay) {
					if (playStyle == SPEECH_PLAY_NORMAL) {
						stopSpeaking();
						return;
					}
					// The cycle wraps to the next word once the word delay has passed, without
					// holding the calling thread.
					speakStage = SpeakStage.values()[(speakStage.ordinal() + 1) % SpeakStage.eEnd.ordinal()];
					new Handler(Looper.getMainLooper()).postDelayed(() -> onSpeechFinished(true), wordDelay);
					return;
				}
				if (speakStage == SpeakStage.eEnglish) {
					onSpeechFinished(true);
					return;
				}
			}
			// Stages are spaced 500 ms apart.
			new Handler().postDelayed(() -> speakCurrentStage(), 500);
		}
		else {
			stopSpeaking();
		}
	}

	private boolean chineseSound = false;

	// Writes the settings that onCreate reads back, under the same keys.
	protected void savePreferences() {
		SharedPreferences.Editor ed = AppUtil.getPrefsEditor(this);
		ed.putInt("tts_nStyle", playStyle);
		ed.putInt("tts_nDelay", wordDelay);
		ed.putInt("tts_nRepeat", repeatCount);
		ed.putBoolean("sph_bEnableCountdown", countdownEnabled);
		ed.putInt("sph_eCountdownType", countdownType.ordinal());
		ed.putInt("tts_nTimeLimit", timeLimitSeconds);
		ed.putInt("tts_nCounterLimit", counterLimit);
		ed.putInt("tts_nSpeed", speechSpeed);
		ed.putInt("tts_nPitch", pitch);
		ed.putInt("speechNfont_size", nameFontSize);
		ed.putInt("speechIfont_size", infoFontSize);
		ed.putBoolean("speak_keep_screenon", keepScreenOn);
		ed.putBoolean("speak_skip_knows", skipKnown);
		ed.putBoolean("web_chinese_snd", chineseSound);
		ed.putBoolean("UseWebSpeak", useWebSpeak);
		ed.apply();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AppUtil.applyLocale(this, newConfig);
	}

	// Sets up the screen in order: layout, word list, preferences, TTS engine, call-state
	// listener, then the controls. An empty word list ends the activity before any listener is
	// attached.
	@SuppressLint("WrongConstant")
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		AppUtil.applySavedLocale(this);
		setContentView(R.layout.speech_page);
		if (!AppUtil.isPrimaryModeOn(this)) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		WordBook.getInstance().init(this, null);
		words = WordSelector.getInstance().getFilteredWords();
		if ((words == null) || (words.size() == 0)) {
			finish();
			return;
		}
		// Fills one false flag per word so refreshWord can count first visits.
		wordSeen = new ArrayList(Arrays.asList(new Boolean[words.size()]));
		Collections.fill(wordSeen, false);
		networkAvailable = AppUtil.isNetworkConnected(this);
		chineseDisplayMode = AppUtil.getUseLanguage(this);
		final SharedPreferences prefs = AppUtil.getPrefs(this);
		if (prefs != null) {
			try {
				View sc = findViewById(R.id.speechcontainer);
				GradientDrawable gradientShape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xFFFFDB9D, 0xFF38C3FE });
				gradientShape.setCornerRadius(0);
				sc.setBackground(gradientShape);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Default font sizes scale AppUtil.defaultFontSize by 2.6 for the name and 1.7 for the
			// info.
			nameFontSize = prefs.getInt("speechNfont_size", (int)(2.6f * AppUtil.defaultFontSize));
			infoFontSize = prefs.getInt("speechIfont_size", (int)(1.7f * AppUtil.defaultFontSize));
			displayMethod = prefs.getInt("spd_disp_method", 2);
			playStyle = prefs.getInt("tts_nStyle", SPEECH_PLAY_CONTINUOUS);
			wordDelay = prefs.getInt("tts_nDelay", 750);
			repeatCount = prefs.getInt("tts_nRepeat", 2);
			countdownEnabled = prefs.getBoolean("sph_bEnableCountdown", false);
			// The saved ordinal is read back into the enum; the default of 1 selects Counter.
			countdownType = CountdownType.values()[prefs.getInt("sph_eCountdownType", 1)];
			timeLimitSeconds = prefs.getInt("tts_nTimeLimit", 180);
			// Each new screen starts the timer from the full limit, not from an earlier session's
			// remaining time.
			WordSelector.getInstance().setLastTime(timeLimitSeconds * 1000L);
			counterLimit = prefs.getInt("tts_nCounterLimit", 50);
			speechSpeed = prefs.getInt("tts_nSpeed", 50);
			pitch = prefs.getInt("tts_nPitch", 50);
			keepScreenOn = prefs.getBoolean("speak_keep_screenon", true);
			skipKnown = prefs.getBoolean("speak_skip_knows", false);
			chineseSound = prefs.getBoolean("web_chinese_snd", true);
			useWebSpeak = prefs.getBoolean("UseWebSpeak", true);
			showNumber = prefs.getBoolean("m_bDispNumber", true);
			showLastDay = prefs.getBoolean("m_bDispLastday", true);
			showStar = prefs.getBoolean("m_bDispStar", true);
			rowColors[0] = prefs.getInt("rowcolor0", 0xFF000000);
			rowColors[3] = prefs.getInt("rowcolor3", 0xFF1C3C1C);
			rowColors[4] = prefs.getInt("rowcolor4", 0xFFFFFFFF);
			rowColors[5] = prefs.getInt("rowcolor5", 0xE0E3F7F7);
		}
		// Created after the preferences are read, so onInit applies the saved speed and pitch.
		tts = new TextToSpeech(this, this);
		// Frame backgrounds are changed only when the saved colour differs from the built-in
		// default.
		if (rowColors[4] != 0xFFFFFFFF) {
			final View dv = findViewById(R.id.NameFrame);
			if (dv != null) {
				dv.setBackgroundColor(rowColors[4]);
			}
		}
		if (rowColors[5] != 0xE0E3F7F7) {
			final View dv = findViewById(R.id.InfoFrame);
			if (dv != null) {
				dv.setBackgroundColor(rowColors[5]);
			}
		}
		try {
			TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			if (mgr != null) {
				// On Android S and later a call callback needs READ_PHONE_STATE and is registered
				// only when it is granted; older versions use PhoneStateListener. onDestroy
				// unregisters the same way.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
					boolean f = (checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
					if (f) {
						telephonyCallback = new CallStateCallback();
						mgr.registerTelephonyCallback(getMainExecutor(), telephonyCallback);
					}
				}
				else {
					mgr.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
				}
			}
		} catch (Exception e) {
			Log.e("MyLog", "Probably missing permission.." + e);
		}
		TextView titleView = (TextView) findViewById(R.id.ItemTitle);
		if (titleView != null) {
			titleView.setOnClickListener(this::onTitleClick);
			titleView.setText(R.string.speech_words);
		}
		View view = findViewById(R.id.ivBack2Main);
		view.setOnClickListener(this::onBackClick);
		final PopupMenu dispMenu = new PopupMenu(this, 1);
		dispMenu.addItem(0, R.string.dispShowEn);
		dispMenu.addItem(1, R.string.dispShowCh);
		dispMenu.addItem(2, R.string.dispShowBoth);
		dispMenu.addItem(3, R.string.dispHideBoth);
		dispMenu.setOnItemClickListener(this::onDisplayMethodChanged);
		Button btn = (Button) findViewById(R.id.btnSDispMethod);
		if (btn != null) {
			btn.setOnClickListener(dispMenu::show);
		}
		view = (Button) findViewById(R.id.btnHideSetting);
		if (view != null) {
			view.setOnClickListener(this::onHideSettingClick);
		}
		view = (TextView) findViewById(R.id.tvHeard);
		if (view != null) {
			view.setOnClickListener(this::onHeardClick);
		}
		view = (TextView) findViewById(R.id.tvForget);
		if (view != null) {
			view.setOnClickListener(this::onForgetClick);
		}
		view = (TextView) findViewById(R.id.tvFamiliar);
		if (view != null) {
			view.setOnClickListener(this::onFamiliarClick);
		}
		final Button speechButton = (Button) findViewById(R.id.btnSpeech);
		if (speechButton != null) {
			speechButton.setOnClickListener(this::onSpeakClick);
		}
		noteManager = new WordMenu(this);
		view = findViewById(R.id.ivContentBtn);
		if (view != null) {
			view.setOnClickListener(this::onContentClick);
		}
		view = (Button) findViewById(R.id.ItemNameSwitchTag);
		if (view != null) {
			view.setOnClickListener(this::onItemNameToggle);
		}
		view = (Button) findViewById(R.id.ItemInfoSwitchTag);
		if (view != null) {
			view.setOnClickListener(this::onInfoToggle);
		}
		view = (TextView) findViewById(R.id.ItemTimeUp);
		view.setOnTouchListener(this::onTimeUpTouch);
		final RadioGroup rg = (RadioGroup) findViewById(R.id.radioGroup);
		if (rg != null) {
			if (playStyle == SPEECH_PLAY_NORMAL) {
				rg.check(R.id.radioButton1);
			} else if (playStyle == SPEECH_PLAY_CONTINUOUS) {
				rg.check(R.id.radioButton2);
			} else if (playStyle == SPEECH_PLAY_LOOP) {
				rg.check(R.id.radioButton3);
			} else if (playStyle == SPEECH_PLAY_SHUFFLE) {
				rg.check(R.id.radioButton4);
			}
			rg.setOnCheckedChangeListener(this::onStyleChanged);
		}
		view = (ImageView) findViewById(R.id.ivPlay);
		view.setOnClickListener(v -> onPlayClick(speechButton, v));
		view = (ImageView) findViewById(R.id.ivStop);
		view.setOnClickListener(this::onStopClick);
		view = (ImageView) findViewById(R.id.ivPrevious);
		view.setOnClickListener(this::onPreviousClick);
		view = findViewById(R.id.ivNext);
		view.setOnClickListener(this::onNextClick);
		view = findViewById(R.id.ivBackward2start);
		view.setOnClickListener(this::onBackwardToStartClick);
		view = findViewById(R.id.ivForward2end);
		view.setOnClickListener(this::onForwardToEndClick);
		wordCountView = (TextView) findViewById(R.id.tvNumWords);
		String txt = String.valueOf(currentIndex + 1) + "/" + words.size();
		wordCountView.setText(txt);
		// refreshWord runs before wordSeekBar is assigned; it does not touch the seek bar, so this
		// order works.
		refreshWord();
		wordSeekBar = (SeekBar) findViewById(R.id.seekBarWords);
		wordSeekBar.incrementProgressBy(1);
		// The bar's range covers positions 0 to size - 1, and its listener is the single place
		// that copies progress into currentIndex.
		wordSeekBar.setMax(words.size() - 1);
		wordSeekBar.setProgress(currentIndex);
		wordSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				currentIndex = progress;
				String txt = String.valueOf(currentIndex + 1) + "/" + words.size();
				wordCountView.setText(txt);
				refreshWord();
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				seekBar.setSecondaryProgress(seekBar.getProgress());
			}
		});
		view = (Button) findViewById(R.id.btnForeachMinus);
		view.setOnClickListener(this::onRepeatMinusClick);
		view = (Button) findViewById(R.id.btnForeachPlus);
		view.setOnClickListener(this::onRepeatPlusClick);
		btn = (Button) findViewById(R.id.btnForeachValue);
		if (btn != null) {
			btn.setText(String.valueOf(repeatCount));
			btn.setOnClickListener(this::onRepeatValueClick);
		}
		view = (Button) findViewById(R.id.btnWordDelayMinus);
		view.setOnClickListener(this::onDelayMinusClick);
		view = (Button) findViewById(R.id.btnWordDelayPlus);
		view.setOnClickListener(this::onDelayPlusClick);
		btn = (Button) findViewById(R.id.btnWordDelayValue);
		if (btn != null) {
			NumberFormat formatter = new DecimalFormat("#0.00");
			btn.setText(formatter.format(wordDelay / 1000.0));
			btn.setOnClickListener(this::onDelayValueClick);
		}
		RadioGroup typeGroup = (RadioGroup) findViewById(R.id.RGCountdownType);
		if (typeGroup != null) {
			if (countdownType != CountdownType.Timer) {
				typeGroup.check(R.id.RBCounter);
			} else {
				typeGroup.check(R.id.RBTimer);
			}
		}
		RadioButton rb = (RadioButton) findViewById(R.id.RBTimer);
		rb.setOnClickListener(this::onTimerModeClick);
		rb = (RadioButton) findViewById(R.id.RBCounter);
		rb.setOnClickListener(this::onCounterModeClick);
		CheckBox chk = (CheckBox) findViewById(R.id.cbSpeechTimeLimit);
		chk.setChecked(countdownEnabled);
		chk.setOnCheckedChangeListener(this::onCountdownToggle);
		view = (Button) findViewById(R.id.btnWordTimeLimitMinus);
		view.setOnClickListener(this::onTimeLimitMinusClick);
		view = (Button) findViewById(R.id.btnWordTimeLimitPlus);
		view.setOnClickListener(this::onTimeLimitPlusClick);
		btn = (Button) findViewById(R.id.btnWordTimeLimitValue);
		if (btn != null) {
			btn.setText((countdownType != CountdownType.Timer) ? String.valueOf(counterLimit) :
					String.format(Locale.getDefault(), "%02d:%02d", timeLimitSeconds / 60, timeLimitSeconds % 60));
			btn.setOnClickListener(this::onTimeLimitValueClick);
		}
		SeekBar fontSeekBar = (SeekBar) findViewById(R.id.seekBarNFont);
		txt = getString(R.string.NfontsizeSetting) + " (" + nameFontSize + "dp)";
		((TextView) findViewById(R.id.textNFontSize)).setText(txt);
		fontSeekBar.incrementProgressBy(1);
		// The bar runs 0 to 81 and maps to 3 to 84 dp by adding 3; the stored size is shifted back
		// by 3 for the starting position.
		fontSeekBar.setMax(81);
		fontSeekBar.setProgress(nameFontSize - 3);
		fontSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				nameFontSize = progress + 3;
				TextView view = (TextView) findViewById(R.id.textNFontSize);
				String txt = getString(R.string.NfontsizeSetting) + " (" + nameFontSize + "dp)";
				view.setText(txt);
				refreshWord();
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				seekBar.setSecondaryProgress(seekBar.getProgress());
			}
		});
		fontSeekBar = (SeekBar) findViewById(R.id.seekBarIFont);
		txt = getString(R.string.IfontsizeSetting) + " (" + infoFontSize + "dp)";
		((TextView) findViewById(R.id.textIFontSize)).setText(txt);
		fontSeekBar.incrementProgressBy(1);
		fontSeekBar.setMax(81);
		fontSeekBar.setProgress(infoFontSize - 3);
		fontSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				infoFontSize = progress + 3;
				TextView view = (TextView) findViewById(R.id.textIFontSize);
				String txt = getString(R.string.IfontsizeSetting) + " (" + infoFontSize + "dp)";
				view.setText(txt);
				refreshWord();
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				seekBar.setSecondaryProgress(seekBar.getProgress());
			}
		});
		final RadioGroup rgSpeak = (RadioGroup) findViewById(R.id.radioSpeak);
		if (rgSpeak != null) {
			if (useWebSpeak) {
				rgSpeak.check(R.id.RBByWeb);
			} else {
				rgSpeak.check(R.id.RBByTTS);
			}
		}
		RadioButton rbt = (RadioButton) findViewById(R.id.RBByWeb);
		rbt.setOnClickListener(this::onWebSpeakClick);
		rbt = (RadioButton) findViewById(R.id.RBByTTS);
		rbt.setOnClickListener(this::onTtsSpeakClick);
		if (useWebSpeak) {
			findViewById(R.id.chkChinaSound).setVisibility(View.VISIBLE);
			findViewById(R.id.tts_group).setVisibility(View.GONE);
		}
		else {
			findViewById(R.id.tts_group).setVisibility(View.VISIBLE);
			findViewById(R.id.chkChinaSound).setVisibility(View.GONE);
		}
		CheckBox chkBox = (CheckBox) findViewById(R.id.chkKeepScreenOn);
		if (chkBox != null) {
			chkBox.setChecked(keepScreenOn);
			chkBox.setOnCheckedChangeListener(this::onKeepScreenOnChanged);
		}
		chkBox = (CheckBox) findViewById(R.id.chkSkipKnows);
		if (chkBox != null) {
			chkBox.setChecked(skipKnown);
			chkBox.setOnCheckedChangeListener(this::onSkipKnownChanged);
		}
		chkBox = (CheckBox) findViewById(R.id.chkChinaSound);
		if (chkBox != null) {
			chkBox.setChecked(chineseSound);
			chkBox.setOnCheckedChangeListener(this::onChineseSoundChanged);
		}
		audioManager = ((AudioManager) getSystemService(AUDIO_SERVICE));
		view = (RadioButton) findViewById(R.id.radioNormal);
		view.setOnClickListener(this::onNormalModeClick);
		view = (RadioButton) findViewById(R.id.radioSlient);
		view.setOnClickListener(this::onSilentModeClick);
		view = (RadioButton) findViewById(R.id.radioVibrate);
		view.setOnClickListener(this::onVibrateModeClick);
		volumeSeekBar = (SeekBar) findViewById(R.id.seekBarVoiceVolume);
		volumeSeekBar.setMax(audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		volumeSeekBar.setKeyProgressIncrement(1);
		// Only user drags change the system volume, so the programmatic setProgress in onStart
		// does not write back.
		volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
				// 当progress发生改变的时候，把值设置为当前拖到的位置
				if (!fromUser)
					return;
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						progress, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		speedSeekBar = (SeekBar) findViewById(R.id.seekBarVoiceSpeed);
		speedSeekBar.incrementProgressBy(1);
		speedSeekBar.setMax(100);
		speedSeekBar.setProgress(speechSpeed);
		speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				speechSpeed = progress;
				if (tts != null) {
					// For example progress 50 gives rate 1.0, 100 gives 2.0, and anything under 5
					// is raised to 0.1.
					float s = (float)(speechSpeed / 50.0);
					if (s < 0.1) {
						s = 0.1f;
					}
					tts.setSpeechRate(s);
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				// 当手指离开silder时，执行的操作。
				seekBar.setSecondaryProgress(seekBar.getProgress());
			}
		});
		view = (Button) findViewById(R.id.btnVoiceSpeedDefault);
		if (view != null) {
			view.setOnClickListener(this::onSpeedDefaultClick);
		}
		pitchSeekBar = (SeekBar) findViewById(R.id.seekBarVoicePitch);
		pitchSeekBar.incrementProgressBy(1);
		pitchSeekBar.setMax(100);
		pitchSeekBar.setProgress(pitch);
		pitchSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				pitch = progress;
				if (tts != null) {
					// Pitch uses the same mapping as speed: progress / 50 with a floor of 0.1.
					float s = (float)(pitch / 50.0);
					if (s < 0.1)
						s = 0.1f;
					tts.setPitch(s);
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				// 当手指离开silder时，执行的操作。
				seekBar.setSecondaryProgress(seekBar.getProgress());
			}
		});
		view = (Button) findViewById(R.id.btnVoicePitchDefault);
		if (view != null) {
			view.setOnClickListener(this::onPitchDefaultClick);
		}
		view = (ImageView) findViewById(R.id.tvStar);
		if (view != null) {
			view.setOnClickListener(this::onStarClick);
			view.setOnLongClickListener(this::onStarLongClick);
		}
		try {
			LinearLayout bl = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
			// In primary mode the banner container is hidden and no ad view is created.
			if (AppUtil.isPrimaryModeOn(this)) {
				bl.setVisibility(View.GONE);
			} else {
				adView = new AdView(this);
			}
			if ((adView != null) && bl != null) {
				adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
				adView.setAdSize(AdSize.BANNER);
				bl.addView(adView);
				adView.loadAd(new AdRequest.Builder().build());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private SeekBar volumeSeekBar = null;

	// Cancels the timer, releases the ad view and the TTS engine, and unregisters the call
	// listener through the API branch that matches how it was registered.
	@Override
	public void onDestroy() {
		cancelCountdown();
		if (adView != null) {
			adView.destroy();
			adView = null;
		}
		idle = true;
		if (tts != null) {
			tts.stop();
			tts.shutdown();
			tts = null;
		}
		try {
			TelephonyManager mgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			if (mgr != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
					if (telephonyCallback != null) {
						mgr.unregisterTelephonyCallback(telephonyCallback);
					}
				}
				else {
					mgr.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
				}
			}
		} catch (Exception e) {
			Log.e("MyLog", "Probably missing permission.." + e);
		}
		super.onDestroy();
	}

	// When initialisation succeeds, WordSelector.active is set from whether the Japanese locale is
	// accepted, then speed, pitch and the progress listener are applied. On failure a toast is
	// shown only when TTS is the chosen path.
	@Override
	public void onInit(final int initStatus) {
		if ((initStatus == TextToSpeech.SUCCESS) && (tts != null)) {
			try {
				WordSelector.getInstance().active = tts.setLanguage(Locale.JAPAN) >= 0;
				float s = (float)(speechSpeed / 50.0);
				if (s < 0.1) {
					s = 0.1f;
				}
				if (-1 == tts.setSpeechRate(s)) {
					Toast.makeText(this, "Unsupport speech rate.", Toast.LENGTH_SHORT)
							.show();
				}
				s = (float)(pitch / 50.0);
				if (s < 0.1) {
					s = 0.1f;
				}
				if (-1 == tts.setPitch(s)) {
					Toast.makeText(this, "Unsupport pitch adjustment.",
							Toast.LENGTH_SHORT).show();
				}
				tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
					@Override
					public void onStart(final String utteranceId) {
					}

					@Override
					public void onError(final String utteranceId) {
					}

					@Override
					public void onDone(final String utteranceId) {
						// Only the final "@"-tagged silence of a queued word advances playback;
						// the "S" lead-in and untagged items are ignored. This runs off the UI
						// thread.
						if (utteranceId.charAt(0) == '@') {
							onSpeechFinished(false);
						}
					}

				});
				return;
			} catch (Exception e) {

			}
		}
		if (!useWebSpeak) {
			Toast.makeText(this, R.string.speak_err, Toast.LENGTH_LONG).show();
		}
	}

	// Back closes the settings panel first; otherwise it stops speech and either lists the
	// forgotten words or finishes.
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean ret = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (settingsShown) {
				settingsShown = false;
				refreshSettingsPanel();
			} else {
				idle = true;
				stopTts();
				if (!showUnansweredDialog(true)) {
					finish();
				}
			}
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}

	// The menu key opens the popup with no anchor view.
	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		boolean ret = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			showPopupMenu(null);
			break;
		default:
			ret = super.onKeyUp(keyCode, event);
			break;
		}
		return ret;
	}

	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
		AppUtil.applyTypefaceToViews(this, false, (TextView) findViewById(R.id.ItemName), (TextView) findViewById(R.id.ItemInfo));
		// Clearing the ringing flag lets playback speak again after a call has interrupted it.
		phoneRinging = false;
	}

	// Syncs the ringer-mode radio buttons and the volume bar with the system state. audioManager
	// is null only when onCreate ended early for an empty list, and then this is skipped.
	@Override
	public void onStart() {
		super.onStart();
		if (audioManager != null) {
			audioManager = ((AudioManager) getSystemService(AUDIO_SERVICE));
			RadioGroup rbg = (RadioGroup) findViewById(R.id.radioSoundMode);
			if (rbg != null) {
				switch (audioManager.getRingerMode()) {
				case AudioManager.RINGER_MODE_NORMAL:
					rbg.check(R.id.radioNormal);
					break;
				case AudioManager.RINGER_MODE_SILENT:
					rbg.check(R.id.radioSlient);
					break;
				case AudioManager.RINGER_MODE_VIBRATE:
					rbg.check(R.id.radioVibrate);
					break;
				}
			}
			if (volumeSeekBar != null) {
				volumeSeekBar.setProgress(audioManager
						.getStreamVolume(AudioManager.STREAM_MUSIC));
			}
		}
	}

	// Settings are saved whenever the screen stops being visible, not only when it is destroyed.
	@Override
	public void onStop() {
		savePreferences();
		super.onStop();
	}

	// Touch-down coordinates kept between ACTION_DOWN and ACTION_UP to detect swipes.
	private float touchDownX;
	private float touchDownY;
	// True when no playback is running; the speech callbacks check it to end the chain instead of
	// speaking the next word.
	private boolean idle = true;
	// Values of playStyle, stored as ints in preferences and mapped to radioButton1 through
	// radioButton4.
	static final int SPEECH_PLAY_NORMAL = 0;
	static final int SPEECH_PLAY_CONTINUOUS = 1;
	static final int SPEECH_PLAY_LOOP = 2;
	static final int SPEECH_PLAY_SHUFFLE = 3;
	private int playStyle = 1;
	private boolean countdownEnabled = false;
	// Set from AppUtil.getUseLanguage in onCreate; values 1, 2 and 4 make the meaning stage speak
	// a shortened, filtered text.
	private int chineseDisplayMode = 3;

	// With the settings panel hidden, a horizontal move of more than 100 px acts as a swipe: a
	// move to the right presses next and a move to the left presses previous. Only when the
	// horizontal move is within 100 px does a downward move of more than 100 px press play. Other
	// events go to the default handler.
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN: {
			touchDownX = event.getX();
			touchDownY = event.getY();
			break;
		}
		case MotionEvent.ACTION_UP: {
			if (!settingsShown) {
				float xMove = event.getX();
				float yMove = event.getY();
				if (Math.abs(xMove - touchDownX) > 100) {
					if (touchDownX < xMove) {
						View v = findViewById(R.id.ivNext);
						if (v != null) {
							if (v.callOnClick()) {
								return true;
							}
						}
					} else if (touchDownX > xMove) {
						View v = findViewById(R.id.ivPrevious);
						if (v != null) {
							if (v.callOnClick()) {
								return true;
							}
						}
					}
				} else {
					if (Math.abs(yMove - touchDownY) > 100) {
						if (touchDownY < yMove) {
							View v = findViewById(R.id.ivPlay);
							if (v != null) {
								if (v.callOnClick()) {
									return true;
								}
							}
						}
					}
				}
			}
		}
		}
		return super.onTouchEvent(event);
	}
}
