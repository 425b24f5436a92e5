/*
 * Runs a word-building game in which the user and the computer take turns picking words on a
 * compete_draw_word board, with each word checked against the WordBook entries and each played
 * word remembered so it cannot be played again. The user submits through onSubmitClick. When the
 * board allows a reply, findComputerWord picks the computer's word at once, resumeComputerTurn
 * plays it two seconds later, and computerAnswer hands the board back three seconds after that.
 * The fields usedWords, pendingComputerWord and turnPassed carry this shared turn state, and
 * WordSelector and WordBook hold the session, counters and points across these steps. onCreate
 * must run first: it reads preferences, builds the session, fills the board and creates usedWords,
 * which most handlers then read. Words are spoken through a web speech task or the device
 * text-to-speech engine, and onBoardCleared shows the final result dialog.
 */
package com.taltarix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belmeza.R;
import com.dorrorio.WebDictRepository;
import com.dorrorio.to_web_activity;

import app.speech.AppUtil;
import app.speech.SpeechTask;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import app.popup.PopupMenu;
import app.popup.ActionMenu;

import app.data.WordBook;
import app.data.WordSelector;

/**
 * Implements OnInitListener so that the TextToSpeech engine created in onCreate reports its status
 * back to onInit.
 */
public class compete_activity extends Activity implements TextToSpeech.OnInitListener
{
	/**
	 * Kept in a field so that onShow can reach the dialog's negative button after it is displayed.
	 */
	private AlertDialog resultDialog;
	/**
	 * Holds plain strings played by either side, in play order. It stays null until the end of
	 * onCreate, and indexOfUsed treats an entry as also blocking every prefix of it.
	 */
	private List usedWords = null;
	private Chronometer timer = null;
	private compete_draw_word wordBoard = null;
	private boolean readVocab = true;
	/**
	 * Side length of the board. The options menu sets it to 4, 5 or 6, and it is stored under
	 * game_word_compete_size.
	 */
	private int wordCompeteSize = 5;
	/**
	 * The picked index into the game_time_level array. Level 0 makes the computer prefer
	 * low-scoring words, every other level makes it prefer high ones, and only level 1 adds a
	 * random early stop.
	 */
	private int computerDegree = 1;
	private TextToSpeech tts = null;
	/**
	 * Read only once in onCreate, so speakWord keeps using the web path even if the connection
	 * drops later.
	 */
	private boolean onlineAvailable = false;
	private boolean useWebSpeak = true;
	/**
	 * Destroyed and created again on every updateLayoutOrientation call.
	 */
	private AdView adView = null;

	// Implement computer play
	private boolean computerTurn = false;
	/**
	 * Set from the outPassed flag of findComputerWord, passed to selectWord, and cleared after
	 * each computer move.
	 */
	private boolean turnPassed = false;
	/**
	 * The word the computer will play. It is computed right after the user's accepted word and
	 * consumed by playComputerWord.
	 */
	private Map pendingComputerWord = null;
	private PopupMenu optionsMenu = null;

	/**
	 * Runs three seconds after playComputerWord. It applies the computer tile state, gives the
	 * board back to the user and refreshes the counters, and it swallows any exception.
	 */
	private void computerAnswer()
	{
		try
		{
			if (wordBoard != null)
			{
				// Counterpart of the eUser call that onSubmitClick makes after an accepted user
				// word.
				wordBoard.updateStates(LetterTile.TileType.eComputer);
				wordBoard.setInteractive(true);
				updateScoreViews();
			}
		} catch (Exception ex)
		{
		}
	}

	/**
	 * The ids handled here match the items added in showMenu and the call from showUsedWords. It
	 * returns false for any other id. Cases 6 to 8 restart the game at a new board size and store
	 * that size.
	 */
	private boolean handleMenuAction(int menuId)
	{
		SharedPreferences.Editor editor = AppUtil.getPrefsEditor(this);
		switch (menuId)
		{
		case 1:
		{
			AlertDialog.Builder bld = new AlertDialog.Builder(this);
			bld.setTitle(R.string.already_used).setMessage(WordSelector.getInstance().buildWrongWordsText(true))
					.setNeutralButton(R.string.cancel, compete_activity::cancelNeutralDialog).show();
			return true;
		}
		case 2:
		{
			AlertDialog.Builder btn = new AlertDialog.Builder(this);
			btn.setTitle(R.string.computer_degree);
			btn.setIcon(R.drawable.stopwatch);
			// The picked row index becomes computerDegree. showMenu indexes the same array with
			// it, so the array order defines the levels.
			btn.setItems(R.array.game_time_level,
					(dialog, which) -> this.setComputerDegree(dialog, which));
			btn.show();
			return true;
		}
		case 5:
		{
			// Flips the speaking flag, which onSubmitClick and playComputerWord check before
			// speaking a word.
			readVocab = !readVocab;
			Toast.makeText(getApplication(), (readVocab ? R.string.on : R.string.off), Toast.LENGTH_SHORT).show();
			editor.putBoolean("game_read_vocab", readVocab);
			editor.apply();
			return true;
		}
		case 6:
		{
			// Unlike onPlayAgain, this restart always resets the session index and leaves the
			// chronometer running.
			wordCompeteSize = 4;
			WordSelector.getInstance().resetSessionIndex();
			WordSelector.getInstance().clearWrongWords();
			usedWords.clear();
			WordSelector.getInstance().hitCount = 0;
			WordSelector.getInstance().missCount = 0;
			WordSelector.getInstance().skipCount = 0;
			wordBoard.clearBoard();
			wordBoard.fillBoard(wordCompeteSize);
			updateScoreViews();
			editor.putInt("game_word_compete_size", wordCompeteSize);
			editor.apply();
			return true;
		}
		case 7:
		{
			wordCompeteSize = 5;
			WordSelector.getInstance().resetSessionIndex();
			WordSelector.getInstance().clearWrongWords();
			usedWords.clear();
			WordSelector.getInstance().hitCount = 0;
			WordSelector.getInstance().missCount = 0;
			WordSelector.getInstance().skipCount = 0;
			wordBoard.clearBoard();
			wordBoard.fillBoard(wordCompeteSize);
			updateScoreViews();
			editor.putInt("game_word_compete_size", wordCompeteSize);
			editor.apply();
			return true;
		}
		case 8:
		{
			wordCompeteSize = 6;
			WordSelector.getInstance().resetSessionIndex();
			WordSelector.getInstance().clearWrongWords();
			usedWords.clear();
			WordSelector.getInstance().hitCount = 0;
			WordSelector.getInstance().missCount = 0;
			WordSelector.getInstance().skipCount = 0;
			wordBoard.clearBoard();
			wordBoard.fillBoard(wordCompeteSize);
			updateScoreViews();
			editor.putInt("game_word_compete_size", wordCompeteSize);
			editor.apply();
			return true;
		}
		case 9:
		{
			String readme = getString(R.string.word_compete_info);
			AlertDialog.Builder helpBuilder = new AlertDialog.Builder(this);
			helpBuilder.setTitle(R.string.readme).setMessage(readme)
					.setNeutralButton(R.string.quit, compete_activity::cancelDialog)
					.show();
			return true;
		}
		default:
			return false;
		}
	}

	/**
	 * Records a word only the first time. A word that is a prefix of a longer used word counts as
	 * used and is skipped. The map goes into WordSelector's wrong-words list, which the
	 * already-used dialog displays.
	 */
	private void addToUsed(String sSubmit, Map wordMap)
	{
		if (-1 == indexOfUsed(sSubmit))
		{
			usedWords.add(sSubmit);
			WordSelector.getInstance().addWrongWord(wordMap);
			((TextView) findViewById(R.id.tvQuizCount)).setText(String.valueOf(usedWords.size()));
		}
	}

	/**
	 * Neutral-button listener that simply cancels the dialog it belongs to.
	 */
	private static void cancelDialog(DialogInterface arg1, int arg2)
	{
		arg1.cancel();
	}

	private static void cancelNeutralDialog(DialogInterface arg1, int arg2)
	{
		arg1.cancel();
	}

	/**
	 * Searches in two phases and returns null when neither finds a word. Phase one draws random
	 * indices, with repeats allowed, from the WordSelector session. A word the board reports as
	 * complete wins at once and sets outPassed. Otherwise the best score is kept, the lowest at
	 * level 0 and the highest at other levels, until nTimes scored candidates have been seen.
	 * Phase two draws from the whole WordBook, and only if phase one scored nothing. The hint uses
	 * bForReal false, while a real move uses true.
	 */
	private Map findComputerWord(boolean bForReal, boolean[] outPassed)
	{
		Map bestMap = null;
		int bestScore = -1;
		int nCount = WordSelector.getInstance().getLimitedCount();

		// Adjust settings: the easy level tries fewer words.
		double range = (computerDegree == 0) ? nCount / 10 : nCount;
		int nTimes = (int) (Math.random() * range);

		// Each draw picks any index below nCount. The loop makes nCount draws, so some words may
		// be tried twice and others never.
		Random rand = new SecureRandom();
		for (int i = 0; i < nCount; i++)
		{
			int index = rand.nextInt(nCount);
			HashMap<String, String> wordMap = WordSelector.getInstance().getWordAt(index);
			String candidate = AppUtil.stripTags(wordMap.get("Hr"));
			if (candidate == null || candidate.length() < 2)
				continue;

			// reject used word.
			if (-1 != indexOfUsed(candidate))
				continue;

			// A complete word ends the search. Setting bestScore to its length also skips phase
			// two.
			if (wordBoard.isWordComplete(candidate, bForReal))
			{
				bestScore = candidate.length();
				if (outPassed != null)
					outPassed[0] = true;
				bestMap = wordMap;
				break;
			}
			// A score of -1 means scoreWord rejected the word. Rejected words neither replace the
			// best word nor count toward nTimes.
			int score = wordBoard.scoreWord(candidate, bForReal);
			if (score != -1)
			{
				boolean record = false;

				if (computerDegree == 0)
				{
					if (bestScore == -1 || score < bestScore)
					{
						bestScore = score;
						record = true;
					}
				} else if (score > bestScore) // else get highest score.
				{
					bestScore = score;
					record = true;
				}
				if (record)
					bestMap = wordMap;
				nTimes--;
				if (nTimes <= 0)
					break;
				// Levels other than 1 keep drawing until nTimes runs out or the draws end.
				if (computerDegree != 1)
					continue;
				// stop early about one time in three.
				double r = Math.random();
				if (r * 100 > 67)
					break;
			}
		}

		// Search all words in the book
		if (bestScore == -1)
		{
			List wordBook = WordBook.getInstance().getEntries();
			if (wordBook == null)
				return null;
			rand = new SecureRandom();
			nTimes = wordBook.size();
			int i = 0;
			// After the first scored word, each further draw continues only with a chance that
			// depends on the level. The test is 100 * random > 90 - 22 * degree, which gives about
			// 10% at level 0, 32% at level 1 and 54% at level 2. The total is capped at one draw
			// per book entry.
			while (i < nTimes && (bestScore == -1 || 100 * Math.random() > 90 - computerDegree * 22))
			{
				Map wordMap = (Map) wordBook.get(rand.nextInt(wordBook.size()));
				if (wordMap != null)
				{
					String candidate = AppUtil.stripTags((String) wordMap.get("Hr"));
					// too short entries are drawn again without counting.
					if (candidate == null || candidate.length() < 2)
						continue;
					if (-1 == indexOfUsed(candidate))
					{
						if (wordBoard.isWordComplete(candidate, bForReal))
						{
							if (outPassed != null)
								outPassed[0] = true;
							bestMap = wordMap;
							break;
						}
						int score = wordBoard.scoreWord(candidate, bForReal);
						if (score != -1)
						{
							if (computerDegree == 0)
							{
								if (bestScore == -1 || score < bestScore)
								{
									bestScore = score;
									bestMap = wordMap;
								}
							} else if (score > bestScore) // else get highest score.
							{
								bestScore = score;
								bestMap = wordMap;
							}
						}
					}
				}
				i++;
			}
		}
		return bestMap;
	}

	/**
	 * Returns the index of a used word that equals str or begins with str. For example, with
	 * "cats" used, "cat" returns that index, but with "cat" used, "cats" returns -1.
	 */
	private int indexOfUsed(String str)
	{
		for (int idx = 0; idx < usedWords.size(); idx++)
		{
			String string = (String) usedWords.get(idx);
			if (str.length() == string.length())
			{
				if (string.equals(str))
					return idx;
			} else if (str.length() < string.length() && string.startsWith(str))
				return idx;
		}
		return -1;
	}

	/**
	 * Leaves through the back icon. Unlike the hardware back key, it does not clear the session or
	 * the wrong-words list.
	 */
	private void onBackClick(View v)
	{
		setResult(RESULT_CANCELED, null);
		finish();
	}

	/**
	 * Item 1 runs a dry computer search with bForReal false and shows the found word in a toast
	 * and in the used-count view, where updateQuizCount or updateScoreViews later restores the
	 * number. Item 2 opens the web dictionary for the board's current text.
	 */
	private void onHintItemSelected(ActionMenu menu, int menuId)
	{
		switch (menuId)
		{
		case 1:
		{
			Map wordMap = findComputerWord(false, null);
			if (wordMap == null)
			{
				AppUtil.showToastResAt(this, R.string.no_data, 250, Gravity.TOP);
				return;
			}
			String word = AppUtil.stripTags((String) wordMap.get("Hr"));
			AppUtil.showToastWithOffset(this, String.format(getString(R.string.hint_word_message), word), 250, Gravity.TOP);
			((TextView) findViewById(R.id.tvQuizCount)).setText(word);
			return;
		}
		case 2:
		{
			String sQuery = wordBoard.getText();
			if (sQuery == null || sQuery.length() <= 0)
			{
				AppUtil.showToastResAt(this, R.string.search_hint3, 250, Gravity.TOP);
				return;
			}

			SharedPreferences prefs = AppUtil.getPrefs(this);
			// On the first dictionary lookup from this game, the default dictionary choice is
			// stored before the web activity reads it.
			if (prefs.getBoolean("first_time_run_word_compete", true))
			{
				SharedPreferences.Editor edit = prefs.edit();
				edit.putInt("m_nWebDictSelect", WebDictRepository.defaultIndex);
				edit.putBoolean("first_time_run_word_compete", false);
				edit.apply();
			}

			Intent i = new Intent(this, to_web_activity.class);
			Bundle bdl = new Bundle();
			bdl.putString("searchkey", sQuery);
			i.putExtras(bdl);
			startActivity(i);
			return;
		}
		default:
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		int orientation = newConfig.orientation;
		// Orientations other than landscape and portrait leave the layout as it is.
		if (Configuration.ORIENTATION_LANDSCAPE == orientation || Configuration.ORIENTATION_PORTRAIT == orientation)
			updateLayoutOrientation(orientation);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The title feature must be requested before setContentView, as the platform requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.word_compete_test);
		if (!AppUtil.isPrimaryModeOn(this))
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		WordBook.getInstance().init(this, null);

		int wordCount = 3;
		SharedPreferences prefs = AppUtil.getPrefs(this);
		if (prefs != null)
		{
			readVocab = prefs.getBoolean("game_read_vocab", true);
			computerDegree = prefs.getInt("game_computer_degree", 1);
			wordCompeteSize = prefs.getInt("game_word_compete_size", 5);
			useWebSpeak = prefs.getBoolean("UseWebSpeak", true);
			wordCount = prefs.getInt("m_nLearningAtleast", 3);
		}

		// The session size comes from m_nLearningAtleast, or 3 when preferences are missing.
		WordSelector.getInstance().rebuildSession(wordCount);
		if (WordSelector.getInstance().isSessionEmpty())
		{
			// Leaves before any view, engine or timer is set up. onDestroy guards each of these
			// with a null check.
			finish();
			return;
		}

		onlineAvailable = AppUtil.isNetworkConnected(this);
		tts = new TextToSpeech(getApplicationContext(), this);

		((ImageView) findViewById(R.id.ivBack2Main)).setOnClickListener(this::onBackClick);
		((TextView) findViewById(R.id.tvTestTitle)).setText(getIntent().getStringExtra("TestKind"));

		final ImageView ivMenu = (ImageView) findViewById(R.id.ivMenu);
		if (ivMenu != null)
		{
			ivMenu.setVisibility(View.VISIBLE);
			ivMenu.setOnClickListener((v) -> { this.showMenu(v); });
		}
		findViewById(R.id.ivCrow).setVisibility(View.GONE);
		ImageView ivHint = (ImageView) findViewById(R.id.ivHint);
		ivHint.setOnClickListener(this::showHintMenu);

		((ImageView) findViewById(R.id.ivQuizCount)).setOnClickListener(this::showUsedWords);
		TextView tvUsed = (TextView) findViewById(R.id.tvQuizCount);
		tvUsed.setEnabled(true);
		tvUsed.setOnClickListener(this::updateQuizCount);

		Button button1 = (Button) findViewById(R.id.btnNextQuiz);
		button1.setText(R.string.sure);
		button1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.correct, 0, 0, 0);
		button1.setVisibility(View.INVISIBLE);
		button1.setOnClickListener(this::onSubmitClick);

		wordBoard = (compete_draw_word) findViewById(R.id.surfaceView1);
		wordBoard.setBackgroundColor(Color.TRANSPARENT);
		wordBoard.fillBoard(wordCompeteSize);
		// The board reports two events here: selection changes, which show or hide the submit
		// button, and a cleared board, which ends the game.
		wordBoard.setBroadcastListener(new compete_draw_word.BroadcastListener()
		{
			private void showAlreadyUsed(View view)
			{
				AlertDialog.Builder bld = new AlertDialog.Builder(compete_activity.this);
				bld.setTitle(R.string.already_used).setMessage(WordSelector.getInstance().buildWrongWordsText(true))
						.setNeutralButton(R.string.cancel, (dialog, which) -> onCancelNeutral(dialog, which))
						.show();
			}

			// Starts a new round on the same activity. The session index wraps only once it has
			// reached the limited count, and the chronometer and session start time begin again.
			private void onPlayAgain(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				if (WordSelector.getInstance().getSessionIndex() >= WordSelector.getInstance().getLimitedCount())
					WordSelector.getInstance().resetSessionIndex();
				WordSelector.getInstance().clearWrongWords();
				usedWords.clear();
				WordSelector.getInstance().hitCount = 0;
				WordSelector.getInstance().missCount = 0;
				WordSelector.getInstance().skipCount = 0;
				wordBoard.clearBoard();
				wordBoard.fillBoard(wordCompeteSize);
				updateScoreViews();
				if (timer != null)
				{
					timer.setBase(SystemClock.elapsedRealtime());
					timer.start();
				}
				WordSelector.getInstance().setSessionStartTime(System.currentTimeMillis());
			}

			private static void onIgnore(DialogInterface dialog, int which)
			{
				// Do nothing.
			}

			// Nulls the timer before finishing, so any later onBoardCleared would measure zero
			// elapsed time.
			private void onQuit(DialogInterface dialog, int which)
			{
				dialog.cancel();
				timer = null;
				setResult(RESULT_OK, null);
				finish();
			}

			private static void onCancelNeutral(DialogInterface dialog, int arg1)
			{
				dialog.cancel();
			}

			// Replaces the negative button's click listener after the dialog is shown. A listener
			// set directly on the button does not dismiss the dialog, so the used-words list opens
			// on top of the result dialog and the result stays visible.
			private void onShow(DialogInterface dialog)
			{
				Button btnAlready = resultDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
				btnAlready.setOnClickListener(this::showAlreadyUsed);
			}

			@Override
			public void onSelectionChanged(boolean bEven)
			{
				// The submit button appears only while the board reports bEven as true.
				findViewById(R.id.btnNextQuiz).setVisibility((bEven ? View.VISIBLE : View.INVISIBLE));
			}

			@Override
			public void onBoardCleared()
			{
				long elapsedTime = 0;
				if (timer != null)
				{
					// Milliseconds since the chronometer base, which is also reset by onPlayAgain.
					elapsedTime = SystemClock.elapsedRealtime() - timer.getBase();
					timer.stop();
				}

				String title;
				int[] scores = { 0, 0 };
				wordBoard.countScores(scores);
				boolean bWin = (scores[0] > scores[1]);
				if (bWin)
					title = "YOU WIN!";
				else if (scores[0] == scores[1])
					title = "EVEN!";
				else
					title = "YOU LOST!";
				AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(compete_activity.this).setTitle(title);

				String msg = "yourself: " + scores[0] + "\nopponent: " + scores[1] + "\n";
				if (bWin)
				{
					// A win earns three points per point of margin and reuses skipCount to hold
					// it. For example, 7 to 4 adds 9 points to the WordBook total.
					WordSelector.getInstance().skipCount = (scores[0] - scores[1]) * 3;

					if (WordSelector.getInstance().skipCount > 0)
					{
						WordBook.getInstance().addPoints(WordSelector.getInstance().skipCount);
						msg += getString(R.string.subscore) + WordSelector.getInstance().skipCount
								+ getString(R.string.test_title6) + WordBook.getInstance().getTotalScore();
					}
				}
				// Stores the session start, the elapsed milliseconds narrowed to int, the attempts
				// (hits plus misses), the hits and the misses.
				WordBook.getInstance().addHistory(WordSelector.getInstance().getSessionStartTime(), (int) elapsedTime,
						(WordSelector.getInstance().hitCount + WordSelector.getInstance().missCount),
						WordSelector.getInstance().hitCount, WordSelector.getInstance().missCount);
				// setCancelable(false) makes the player choose quit, already-used or play again.
				dialogbuilder.setMessage(msg)
					.setCancelable(false)
					.setNeutralButton(R.string.quit, (dlgif, which) -> this.onQuit(dlgif, which))
					.setNegativeButton(R.string.already_used, (dlgif, which) -> onIgnore(dlgif, which))
					.setPositiveButton(R.string.play_again, (dlgif, which) -> this.onPlayAgain(dlgif, which));
				resultDialog = dialogbuilder.create();
				resultDialog.setOnShowListener(dialog -> { this.onShow(dialog); });
				Window window = resultDialog.getWindow();
				if (window != null)
				{
					window.setGravity(Gravity.TOP);
				}
				resultDialog.show();

				((TextView) findViewById(R.id.tvScore)).setText(String.valueOf(WordBook.getInstance().getTotalScore()));
			}
		});

		timer = (Chronometer) findViewById(R.id.crChronometer);
		timer.setFormat("%s");
		timer.setBase(SystemClock.elapsedRealtime());
		timer.start();

		usedWords = new ArrayList();
	}

	/**
	 * Scores are saved before the board is released. Then the speech engine is shut down and the
	 * ad view is detached and destroyed.
	 */
	@Override
	public void onDestroy()
	{
		WordBook.getInstance().saveScores();
		if (wordBoard != null)
		{
			wordBoard.release();
			wordBoard = null;
		}

		if (tts != null)
		{
			tts.stop();
			tts.shutdown();
			tts = null;
		}

		if (adView != null)
		{
			LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
			if (layout != null)
				layout.removeView(adView);
			adView.removeAllViews();
			adView.destroy();
			adView = null;
		}
		super.onDestroy();
	}

	/**
	 * Sets Japanese as the speech language. The shared active flag becomes true only when the
	 * engine started and that language is usable, and speakWord relies on this flag for offline
	 * speech.
	 */
	@Override
	public void onInit(int status)
	{
		try
		{
			boolean bOK = false;
			if (status == TextToSpeech.SUCCESS && tts != null)
			{
				int result = tts.setLanguage(Locale.JAPAN);
				bOK = !(result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED);
			}
			WordSelector.getInstance().active = bOK;
		} catch (Exception e)
		{
			WordSelector.getInstance().active = false;
		}

	}

	/**
	 * The hardware back key also clears the WordSelector session and its wrong-words list, which
	 * the back icon leaves in place.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			WordSelector.getInstance().clearSession();
			WordSelector.getInstance().clearWrongWords();
			setResult(RESULT_CANCELED, null);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The menu key acts like a tap on the menu icon and consumes the event even when the icon is
	 * absent.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_MENU:
			View view = (View) findViewById(R.id.ivMenu);
			if (view != null)
				view.callOnClick();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Forwards pause and resume to the ad view, if one exists.
	 */
	@Override
	public void onPause()
	{
		if (adView != null)
			adView.pause();
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (adView != null)
			adView.resume();
	}

	/**
	 * Each start reapplies the orientation layout, which also rebuilds the ad view, refreshes the
	 * counters and applies the custom typeface.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		updateLayoutOrientation(getResources().getConfiguration().orientation);
		updateScoreViews();
		AppUtil.applyTypefaceToIds(this, false, new int[] { R.id.tvTestTitle, R.id.tvScore, R.id.tvQuizCount, R.id.tvCorrect, R.id.tvAcross });
		AppUtil.applyTypefaceToViews(this, false, timer);
	}

	/**
	 * Rejects words shorter than two characters and words blocked by indexOfUsed. It then scans
	 * WordBook for an exact match on the tag-stripped Hr text. A match scores +1 and may pass the
	 * turn to the computer. A miss scores -1 and leaves the turn with the user.
	 */
	private void onSubmitClick(View v)
	{
		String sSubmit = wordBoard.getText();
		if (sSubmit.length() < 2)
		{
			AppUtil.showToastResAt(this, R.string.two_char_at_least, 250, Gravity.TOP);
			return;
		}
		boolean bExist = false;
		int index = indexOfUsed(sSubmit);
		if (index >= 0)
		{
			// An equal used word and a longer used word starting with the input get different
			// messages.
			String sWord = (String) usedWords.get(index);
			if (sWord.equals(sSubmit))
				sSubmit = String.format(getString(R.string.already_used_word), sWord);
			else
				sSubmit = String.format(getString(R.string.already_used_long_word), sWord);
			AppUtil.showToastWithOffset(this, sSubmit, 250, Gravity.TOP);
		} else
		{
			List wordBook = WordBook.getInstance().getEntries();
			if (wordBook == null)
				return;
			// After the loop, wordMap points at the matching entry only when bExist is true.
			Map wordMap = null;
			for (int i = 0; i < wordBook.size(); i++)
			{
				wordMap = (Map) wordBook.get(i);
				String candidate = AppUtil.stripTags((String) wordMap.get("Hr"));
				if (candidate == null || candidate.length() == 0)
					continue;
				if (candidate.equals(sSubmit))
				{
					bExist = true;
					break;
				}
			}
			if (bExist) // found it in vocab.
			{
				v.setVisibility(View.INVISIBLE);
				if (readVocab)
					speakWord(sSubmit);
				addToUsed(sSubmit, wordMap);
				WordSelector.getInstance().hitCount++;
				wordBoard.showScoreEffect(1);
				WordBook.getInstance().updateScore(wordMap, 1, false);
				wordBoard.updateStates(LetterTile.TileType.eUser);
				// The computer takes a turn only when setInteractive(false) returns true.
				if (wordBoard.setInteractive(false))
				{
					computerTurn = false;
					// The runnable is posted on this thread's looper, so it can only run after
					// this method returns. By then pendingComputerWord and turnPassed below are
					// already set.
					new Handler().postDelayed(this::resumeComputerTurn, 2000);
					boolean[] outPassed = new boolean[1];
					outPassed[0] = false;
					pendingComputerWord = findComputerWord(true, outPassed);
					turnPassed = outPassed[0];
					if (computerTurn)
					{
						if (pendingComputerWord != null)
						{
							playComputerWord();
						} else
						{
							AppUtil.showToastWithOffset(this, "PASS! your turn", 250, Gravity.TOP);
							wordBoard.setInteractive(true);
						}
					}
				}
			} else
			{
				WordSelector.getInstance().missCount++;
				wordBoard.showScoreEffect(-1);
				WordBook.getInstance().addPoints(-1);
				AppUtil.showToastResAt(this, R.string.dictionary_unfound_word, 250, Gravity.TOP);
			}
			updateScoreViews();
		}
	}

	/**
	 * Speaks the chosen word, selects it on the board with the passed flag, and records it as
	 * used. It clears the pending state so the same word is never played twice, and schedules
	 * computerAnswer three seconds later.
	 */
	private void playComputerWord()
	{
		if (wordBoard == null || pendingComputerWord == null)
			return;
		String candidate = AppUtil.stripTags((String) pendingComputerWord.get("Hr"));
		if (readVocab)
			speakWord(candidate);
		wordBoard.selectWord(candidate, turnPassed);
		addToUsed(candidate, pendingComputerWord);
		new Handler().postDelayed(this::computerAnswer, 3000);
		turnPassed = false;
		pendingComputerWord = null;
	}

	/**
	 * Called two seconds after the user's accepted word, and plays whatever findComputerWord
	 * stored.
	 */
	private void resumeComputerTurn()
	{
		computerTurn = true;
		if (pendingComputerWord != null)
			playComputerWord();
		else if (wordBoard != null)
		{
			// the computer found no word: it passes, and the turn goes back to the user
			AppUtil.showToastWithOffset(this, "PASS! your turn", 250, Gravity.TOP);
			wordBoard.setInteractive(true);
		}
	}

	/**
	 * Does nothing while a menu is already showing. Item ids 1, 2, 5 and 6 to 9 must match
	 * handleMenuAction, and computerDegree must be a valid index of game_time_level.
	 */
	private boolean showMenu(View view)
	{
		if (optionsMenu != null && optionsMenu.isShowing())
		{
			return true;
		}
		optionsMenu = new PopupMenu(this, 1);
		optionsMenu.setOnItemClickListener(this::onMenuItemSelected);
		optionsMenu.addItem(0, 1, 0, getString(R.string.already_used));
		String[] titles = getResources().getStringArray(R.array.game_time_level);
		optionsMenu.addItem(0, 2, 0, (getString(R.string.computer_degree) + ":" + titles[computerDegree]));
		optionsMenu.addItem(0, 5, 0, (getString(R.string.game_engvoice_switch) + ":" + getString((readVocab ? R.string.on : R.string.off))));
		optionsMenu.addItem(1, 6, 0, ("4*4"));
		optionsMenu.addItem(1, 7, 0, ("5*5"));
		optionsMenu.addItem(1, 8, 0, ("6*6"));
		optionsMenu.addItem(2, 9, 0, R.string.readme);
		optionsMenu.show(view);
		optionsMenu.setAnimStyle(4);
		return true;
	}

	private void onMenuItemSelected(PopupMenu menuItem, int itemId)
	{
		handleMenuAction(itemId);
	}

	/**
	 * Persists the chosen level, so onCreate restores it next time.
	 */
	private void setComputerDegree(DialogInterface dialog, int which)
	{
		computerDegree = which;
		SharedPreferences.Editor editor = AppUtil.getPrefsEditor(this);
		editor.putInt("game_computer_degree", computerDegree);
		editor.apply();
	}

	/**
	 * The dictionary item is added only when a network connection exists at the moment the menu
	 * opens.
	 */
	private void showHintMenu(View view)
	{
		ActionMenu popupMenu = new ActionMenu(this, 0);
		popupMenu.addItem(1, R.string.testingHintText2);
		if (AppUtil.isNetworkConnected(this))
			popupMenu.addItem(2, R.string.dictionary);
		popupMenu.setOnItemClickListener(this::onHintItemSelected);
		popupMenu.show(view);
	}

	private void showUsedWords(View view)
	{
		handleMenuAction(1);
	}

	/**
	 * Puts the used-word count back after a hint has replaced it with a word.
	 */
	private void updateQuizCount(View view)
	{
		((TextView) view).setText(String.valueOf(usedWords.size()));
	}

	/**
	 * Tags are stripped and characters matched by the class are turned into spaces. Web speech is
	 * used when the network was up at creation and UseWebSpeak is set, and otherwise the device
	 * engine is used, but only if onInit marked it active.
	 */
	private void speakWord(String str)
	{
		String sSpeakWord = AppUtil.stripTags(str);
		if (sSpeakWord != null)
			sSpeakWord = sSpeakWord.replaceAll("[,.~-\u2026]", " ");
		if (onlineAvailable && useWebSpeak)
		{
			new SpeechTask(this, 4, sSpeakWord, false, null).execute();
		} else if (WordSelector.getInstance().active)
		{
			if (tts != null)
				tts.speak(sSpeakWord, TextToSpeech.QUEUE_FLUSH, null);
		}
	}

	/**
	 * Lays the title bar out horizontally and hides the extra block in landscape, and does the
	 * reverse in portrait. Any ad view is then destroyed. In primary mode the ad row is hidden,
	 * and otherwise a banner is created only when a network connection exists. Any exception here
	 * is ignored.
	 */
	private void updateLayoutOrientation(int orientation)
	{
		if (Configuration.ORIENTATION_LANDSCAPE == orientation)
		{
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.title_bar_ctrl_hv);
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			findViewById(R.id.horizontal_hide).setVisibility(View.GONE);
		} else if (Configuration.ORIENTATION_PORTRAIT == orientation)
		{
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.title_bar_ctrl_hv);
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			findViewById(R.id.horizontal_hide).setVisibility(View.VISIBLE);
		}

		try
		{
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
			if (adView != null)
			{
				if (linearLayout != null)
					linearLayout.removeView(adView);
				adView.removeAllViews();
				adView.destroy();
				adView = null;
			}
			if (AppUtil.isPrimaryModeOn(this))
			{
				if (linearLayout != null)
					linearLayout.setVisibility(View.GONE);
			} else
			{
				if (AppUtil.isNetworkConnected(this))
					adView = new AdView(this);
			}
			if (adView != null && linearLayout != null)
			{
				adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
				adView.setAdSize(AdSize.BANNER);
				linearLayout.addView(adView);
				adView.loadAd(new AdRequest.Builder().build());
			}
		} catch (Exception ex)
		{

		}
	}

	/**
	 * Reads both sides' scores from the board. The turn icons follow isInteractive: the user's
	 * turn icon shows while the board accepts input, and the computer's shows otherwise.
	 */
	private void updateScoreViews()
	{
		int[] scores = { 0, 0 };
		wordBoard.countScores(scores);
		((TextView) findViewById(R.id.tvQuizCount)).setText(String.valueOf(usedWords.size()));
		((TextView) findViewById(R.id.tvCorrect)).setText(String.valueOf(scores[0]));
		((TextView) findViewById(R.id.tvAcross)).setText(String.valueOf(scores[1]));
		((TextView) findViewById(R.id.tvScore)).setText(String.valueOf(WordBook.getInstance().getTotalScore()));
		((ImageView) findViewById(R.id.ivCorrect)).setImageResource(wordBoard.isInteractive() ? R.drawable.my_turn
				: R.drawable.smiling_face);
		((ImageView) findViewById(R.id.ivAcross)).setImageResource(wordBoard.isInteractive() ? R.drawable.sad_face
				: R.drawable.your_turn);
	}

}
