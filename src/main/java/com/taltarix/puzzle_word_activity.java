/*
 * Runs a timed word-search game: the player picks letters on a grid view and confirms with a
 * button, and a background task looks the selection up in the word book. The result updates the
 * score, the counters and the grid. Progress lives in the shared WordSelector and WordBook
 * singletons: found words go into WordSelector's list, and a result dialog ends the game once that
 * list's count reaches the finish number. The grid asks this activity, through its listener, for
 * each cell's symbol and colours, drawn from a shuffled pool of outline indices. Menu settings are
 * kept in shared preferences and read back in onCreate, which builds the session and wires every
 * view before any other handler can run.
 */
package com.taltarix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import app.popup.ActionMenu;
import app.popup.PopupMenu;

import app.data.WordBook;
import app.data.WordSelector;

public class puzzle_word_activity extends Activity implements TextToSpeech.OnInitListener {
	private Chronometer mTimer = null;
	private puzzle_word_draw_word mWord = null;
	private boolean mIsSpeech = true;
	/**
	 * mMaxCell is the grid size, which the menu limits to 6 to 10, and it also bounds the outline
	 * indices pickLetter draws. mGameFinishNumber is the found-word count that ends a game, 20 to
	 * 1000 from the menu.
	 */
	private int mMaxCell = 7, mGameFinishNumber = 50;
	// 朗読
	private TextToSpeech mTTS = null;
	/**
	 * Network state is sampled once in onCreate, so speakWord does not see later connection
	 * changes.
	 */
	private boolean mOnline = false;
	private boolean mForceVoice = true;
	private AdView mAdView = null;
	// 輪郭のランダム順（プール方式）
	private ArrayList<Integer> mOutlineRandm = null;
	/**
	 * Counts pickLetter calls made with control set; every 21st such call yields a chess symbol.
	 */
	private int mCallDrawCount = 0;
	private PopupMenu mPopupMenu = null;
	/**
	 * The result dialog is kept in a field because setBubble$Clickable reads its negative button
	 * from it.
	 */
	private AlertDialog dialog;
	private int OUTLINENUM = 12;
	/**
	 * Foreground colours, paired by index with mBack. pickLetter indexes both with the same
	 * outline value, which is at most 11 here, so only the first 12 entries are reached.
	 */
	private static final int[] mFore = {-35389387, -38535040, -34971904, -50221364, -33895680, -38488395, -40783834, -40812005, -36593918, -35074381, -50303570, -34968684, -35631024, -251686316, -264241601, -251710401};
	private static final int[] mBack = {-33685466, -36831103, -33587452, -50286108, -33561322, -37765179, -40383967, -39168998, -34879488, -34611258, -50303032, -34505063, -40873904, -254718975, -261108129, -255848432};

	/**
	 * Records a found word through addWrongWord and redraws the "count/finish" label.
	 * getWrongCount of that list is what onSearchResult compares with the finish number.
	 */
	private void backDrop(Map<?, ?> Found)
	{
		WordSelector.getInstance().addWrongWord(Found);
		((TextView) findViewById(R.id.tvQuizCount)).setText(WordSelector.getInstance().getWrongCount() + "/" + mGameFinishNumber);
	}

	/**
	 * Builds a fresh shuffled permutation. For example, if the 12 slots shuffle to 7,2,11,0,…,
	 * then die 0 maps to outline 7.
	 */
	private void reOutlineRandm()
	{
		mOutlineRandm = new ArrayList<>(OUTLINENUM);
		for (int n = 0; n < OUTLINENUM; n++)
			mOutlineRandm.add(n);
		Collections.shuffle(mOutlineRandm);
	}
	
	/**
	 * Ends the activity with RESULT_OK from the result dialog's quit button. Clearing mTimer makes
	 * later timer code skip its restart and stop.
	 */
	private void onQuit(DialogInterface dialog, int which)
	{
		dialog.cancel();
		mTimer = null;
		setResult(Activity.RESULT_OK, null);
		finish();
	}

	/**
	 * Starts a new game with the same grid size. The session index wraps to the start only once
	 * every session word has been used, while found words, counters and the outline pool are
	 * always reset. The timer restarts from now, and the new start time is what showResult later
	 * writes into history.
	 */
	private void onTry(DialogInterface dialog, int which)
	{
		dialog.dismiss();
		if (WordSelector.getInstance().getSessionIndex() >= WordSelector.getInstance().getSessionCount()) WordSelector.getInstance().resetSessionIndex();
		WordSelector.getInstance().clearWrongWords();
		WordSelector.getInstance().hitCount = WordSelector.getInstance().missCount = WordSelector.getInstance().skipCount = 0;
		reOutlineRandm();
		mWord.releaseResources();
		mWord.setGridSize(mMaxCell);
		refreshPane();
		if (mTimer != null)
		{
			mTimer.setBase(SystemClock.elapsedRealtime());
			mTimer.start();
		}
		WordSelector.getInstance().setSessionStartTime(System.currentTimeMillis());
	}

	private static void onIgnore(DialogInterface dialog, int which){
	}
	
	/**
	 * Runs when the result dialog appears. Replacing the negative button's click listener bypasses
	 * AlertDialog's own handler, so the listener passed to setNegativeButton does not run. That
	 * button then opens the found-words list without closing the non-cancelable result dialog.
	 */
	private void setBubble$Clickable(DialogInterface shown)
	{
		android.widget.Button messageView = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		messageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View src)
			{
				bubble_over_line(src);
			}
		});
	}

	/**
	 * Opens the recorded-words list as a separate dialog on top of the result dialog.
	 */
	private void bubble_over_line(View cv){
		new AlertDialog.Builder(puzzle_word_activity.this).setTitle(R.string.already_used).setMessage(WordSelector.getInstance().buildWrongWordsText(true)).setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		}).show();
	}

	/**
	 * Changing the grid size restarts all progress. Unlike onTry, it resets the session index
	 * unconditionally and does not restart the timer. The size is saved so that onCreate restores
	 * it.
	 */
	private void setMaxCell(int nSize) {
		mMaxCell = nSize;
		WordSelector.getInstance().resetSessionIndex(); // リスト全体の進捗リセット
		WordSelector.getInstance().clearWrongWords();
		WordSelector.getInstance().hitCount = WordSelector.getInstance().missCount = WordSelector.getInstance().skipCount = 0;
		reOutlineRandm();
		mWord.releaseResources();
		mWord.setGridSize(mMaxCell);
		refreshPane();
		
		// persist grid size
		SharedPreferences.Editor editor = AppUtil.getPrefsEditor(this);
		editor.putInt("game_word_puzzle_word_size", mMaxCell);
		editor.apply();
	}
	
	/**
	 * Only the target changes; progress is kept. If the new target is at or below the current
	 * count, say 30 found with the target set to 20, the game ends on the next found word, because
	 * onSearchResult checks with <=.
	 */
	private void setFinishNumber(int nSize) {
		mGameFinishNumber = nSize;
		refreshPane();
		// persist
		SharedPreferences.Editor editor = AppUtil.getPrefsEditor(this);
		editor.putInt("puzzle_word_finish_num", mGameFinishNumber);
		editor.apply();
	}

	private static void onHelpDismiss(DialogInterface dialog, int which) {
		dialog.cancel();
	}

	private static void onViewWrongDismiss(DialogInterface dialog, int which)
	{
		dialog.cancel();
	}

	private void onMenuItem(final PopupMenu pPopupMenu, int nId)
	{
		onMenuAction(nId);
	}
	
	private void onBackClicked(View v)
	{
		setResult(Activity.RESULT_CANCELED, null);// 答え、キャンセル
		finish();
	}

	private void onHintSelected(ActionMenu menu, int id)
	{
		switch (id)
		{
		case 1:
		{
			// The chosen word is shown lowercased in a toast and also in the count label; tapping
			// the label runs refreshCount, which restores the count.
			Map<?, ?> selected = pickHintEntry();
			if (selected != null) {
				String meaning = AppUtil.stripTags((String) selected.get("Hr")).toLowerCase(Locale.US);
				AppUtil.showToastWithOffset(this, String.format(getString(R.string.hint_word_message), meaning), 250, Gravity.TOP);
				((TextView) findViewById(R.id.tvQuizCount)).setText(meaning);
				return;
			}
			AppUtil.showToastResAt(this, R.string.no_data, 250, Gravity.TOP);
			return;
		}
		case 2:
		{
			String keyword = mWord.getText();
			if (keyword == null || keyword.length() <= 0)
			{
				AppUtil.showToastResAt(this, R.string.search_hint3, 250, Gravity.TOP);
				return;
			}
			SharedPreferences prefs = AppUtil.getPrefs(this);
			// On the first dictionary use, the web dictionary choice is set to the repository
			// default and the flag is cleared, so later runs keep the user's choice.
			if (prefs.getBoolean("first_time_run_word_puzzle_word", true))
			{
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("m_nWebDictSelect", WebDictRepository.defaultIndex);
				editor.putBoolean("first_time_run_word_puzzle_word", false);
				editor.apply();
			}
			Intent openWebView = new Intent(this, to_web_activity.class);
			Bundle bd = new Bundle();
			// '=' is the wildcard letter in the grid text. It becomes '?' for the web search,
			// while SearchTask turns it into the regex '.'.
			bd.putString("searchkey", keyword.replaceAll("=", "?"));
			openWebView.putExtras(bd);
			startActivity(openWebView);
		}
		break;
		}
	}

	/**
	 * The dictionary item is offered only while the network is connected. Ids 1 and 2 match the
	 * cases in onHintSelected.
	 */
	private void showHintMenu(View v)
	{
		ActionMenu Hint = new ActionMenu(this, 0);
		Hint.addItem(1, R.string.testingHintText2);
		if (AppUtil.isNetworkConnected(this))
			Hint.addItem(2, R.string.dictionary);
		Hint.setOnItemClickListener((source, id) -> onHintSelected(source, id));
		Hint.show(v);
	}

	private void onCountClicked(View v)
	{
		onMenuAction(1);
	}

	/**
	 * Puts the "count/finish" text back after a hint has replaced it with a word.
	 */
	private void refreshCount(View v)
	{
		String str = WordSelector.getInstance().getWrongCount() + "/" + mGameFinishNumber;
		((TextView) v).setText(str);
	}

	
	private void setNewOutlineDraw(boolean visible) {
		// The null check matters because the delayed call from onSearchResult can fire after
		// onDestroy has cleared mWord.
		if(mWord != null) mWord.clearAndRefill(visible);
	}

	/**
	 * SearchTask calls this on the UI thread, with Found as the matched word-book entry or null.
	 * The grid is unlocked first, so input resumes whichever branch runs.
	 */
	private void onSearchResult(Map<?, ?> Found)
	{
		try
		{
			// ※ 非同期処理のため一時停止(true)された際に復帰
			findViewById(R.id.marker_progress).setVisibility(View.GONE);
			mWord.setLocked(false);
			if (Found != null)
			{
				final String strFoundWord = AppUtil.stripTags((String) Found.get("Hr"));
				if (mIsSpeech)
					speakWord(strFoundWord);// Voice
				// 正答を集計
				backDrop(Found);
				WordSelector.getInstance().hitCount++;
				mWord.addFloatingLabelAtCenter(1);
				WordBook.getInstance().updateScore(Found, 1, false);

				mWord.clearSelection();
				
				// The game ends as soon as the recorded count reaches the target. refreshPane runs
				// before the dialog so that the final numbers show.
				if (mGameFinishNumber <= WordSelector.getInstance().getWrongCount())
				{
					refreshPane();
					showResult();
					return;
				}
				// 枠組みをクリアして再割り当て
				boolean bIsRefill = (WordSelector.getInstance().hitCount % 13) == 0;
				new Handler().postDelayed(() -> setNewOutlineDraw(bIsRefill), 2000);
			}
			else
			{
				// 誤った答えを集計
				mWord.resetSelection();
				// A miss adds to the tally shown in tvAcross and takes one point off the word book
				// total.
				WordSelector.getInstance().missCount++;
				mWord.addFloatingLabelAtCenter(-1);
				WordBook.getInstance().addPoints(-1);
				AppUtil.showToastResAt(this, R.string.dictionary_unfound_word, 250, Gravity.TOP);
			}
			refreshPane();
		}
		catch(Exception ignored) {}
	}

	/**
	 * At least two selected letters are needed. The button is hidden and the grid is locked, with
	 * progress shown, until onSearchResult unlocks it; onStateChanged brings the button back.
	 */
	private void onSearchClicked(View v)
	{// 検索
		final String strWord = mWord.getText();
		if (strWord.length() < 2)
		{// 2文字未満
			AppUtil.showToastResAt(this, R.string.two_char_at_least, 250, Gravity.TOP);
			return;
		}
		mWord.spreadSelected();
		v.setVisibility(View.INVISIBLE);
		mWord.setLocked(true);
		findViewById(R.id.marker_progress).setVisibility(View.VISIBLE);
		new SearchTask(strWord, this::onSearchResult).execute();
	}

	/**
	 * Picks a hint word that fits the current grid, trying a random session word up to total
	 * times. Words shorter than two letters, or for which selectWord returns -1, are skipped, and
	 * the one with the most hits wins. After each accepted candidate the loop stops with about a
	 * 33% chance, or once sample of them have been accepted. For example, with sample 3 it stops
	 * at the third accepted candidate at the latest.
	 */
	private Map<?, ?> pickHintEntry() {
		int total = WordSelector.getInstance().getSessionCount();
		int sample = (int) (Math.random() * total);
		Map<?, ?> best = null;
		int bestHits = -1;
		Random rnd = new SecureRandom();
		for (int i = 0; i < total; i++) {
			HashMap<?, ?> candidate = WordSelector.getInstance().getWordAt(rnd.nextInt(total));
			String candidateText = AppUtil.stripTags((String) candidate.get("Hr"));
			if (candidateText.length() < 2) continue;
			int hits = mWord.selectWord(candidateText);
			if (hits == -1) continue;
			if (hits > bestHits) {
				bestHits = hits;
				best = candidate;
			}
			if (--sample <= 0 || Math.random() * 100 > 67) break;
		}
		// When no session word fits, the whole word book is sampled instead. Once any entry fits,
		// each later pass stops with about a 68% chance. The method returns null if nothing fits
		// or the book is missing.
		if (bestHits == -1)
		{
			List<?> words = WordBook.getInstance().getEntries();
			if (words == null) return null;
			rnd = new SecureRandom();
			int fallbackTotal = words.size();
			for (int i = 0; i < fallbackTotal; i++)
			{
				if (bestHits != -1 && Math.random() * 100 <= 68) break;
				Map<?, ?> wordEntry = (Map<?, ?>) words.get(rnd.nextInt(words.size()));
				if (wordEntry == null) continue;
				String wordText = AppUtil.stripTags((String) wordEntry.get("Hr"));
				if (wordText.length() <= 1) continue;
				int hits = mWord.selectWord(wordText);
				if (hits == -1 || hits <= bestHits) continue;
				best = wordEntry;
				bestHits = hits;
			}
		}
		return best;
	}
	
	/**
	 * Landscape lays the title bar out horizontally and hides horizontal_hide, and other
	 * orientation values leave the layout alone. Any existing banner is torn down first, so
	 * repeated calls from onStart and orientation changes do not stack ad views. A new banner is
	 * made only when primary mode is off and the network is connected.
	 */
	private void applyLayout(int nOrientation) {
		if (Configuration.ORIENTATION_LANDSCAPE == nOrientation) {
			((LinearLayout) findViewById(R.id.title_bar_ctrl_hv)).setOrientation(LinearLayout.HORIZONTAL);
			findViewById(R.id.horizontal_hide).setVisibility(View.GONE);
		} else if (Configuration.ORIENTATION_PORTRAIT == nOrientation) {
			((LinearLayout) findViewById(R.id.title_bar_ctrl_hv)).setOrientation(LinearLayout.VERTICAL);
			findViewById(R.id.horizontal_hide).setVisibility(View.VISIBLE);
		}
		try
		{
			// 重複生成を解消
			LinearLayout layout = findViewById(R.id.linearLayoutAdmob);
			if (mAdView != null)
			{
				if (layout != null)
					layout.removeView(mAdView);
				mAdView.removeAllViews();
				mAdView.destroy();
				mAdView = null;
			}
			if(AppUtil.isPrimaryModeOn(this)) {
				if(layout != null)
					layout.setVisibility(View.GONE);
			}
			else if (AppUtil.isNetworkConnected(this))
				mAdView = new AdView(this);
			if (mAdView != null && layout != null)
			{
				mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
				mAdView.setAdSize(AdSize.BANNER);
				layout.addView(mAdView);
				AdRequest request = new AdRequest.Builder().build();
				mAdView.loadAd(request);
			}
		}
		catch(Exception ignored){}
	}
	
	/**
	 * Commas, periods, tildes, hyphens and ellipses become spaces before speaking. The web speech
	 * task is used when online with the UseWebSpeak setting on. Otherwise the platform engine
	 * speaks, but only once onInit has set active, and QUEUE_FLUSH cuts off any word still being
	 * read.
	 */
	private void speakWord(final String strWord)
	{
		String strSpeech = AppUtil.stripTags(strWord);
		if (strSpeech != null)
			strSpeech = strSpeech.replaceAll("[,.~\\-…]", " ");
		if (mOnline && mForceVoice)
			new SpeechTask(this, 4, strSpeech, false, null).execute();
		else if (WordSelector.getInstance().active)
		{
			if (mTTS != null) mTTS.speak(strSpeech, TextToSpeech.QUEUE_FLUSH, null);
		}
	}

	/**
	 * Redraws the four counters from the shared singletons; every change to them is followed by a
	 * call here.
	 */
	private void refreshPane()
	{
		((TextView) findViewById(R.id.tvQuizCount)).setText(WordSelector.getInstance().getWrongCount() + "/" + mGameFinishNumber);
		((TextView) findViewById(R.id.tvCorrect)).setText(WordSelector.getInstance().hitCount + "");
		((TextView) findViewById(R.id.tvAcross)).setText(WordSelector.getInstance().missCount + "");
		// 総合正答数
		((TextView) findViewById(R.id.tvScore)).setText(WordBook.getInstance().getTotalScore() + "");
	}

	/**
	 * Elapsed time is measured from the chronometer base: a base of 1000 ms read at 61000 ms
	 * stores 60000 ms in history, and with mTimer null it stays 0. The history's attempt count is
	 * hits plus misses.
	 */
	private void showResult()
	{
		long nElapsed = 0;
		if (mTimer != null)
		{
			nElapsed = SystemClock.elapsedRealtime() - mTimer.getBase();
			mTimer.stop();
		}
		// results history
		WordBook.getInstance().addHistory(WordSelector.getInstance().getSessionStartTime(), (int) nElapsed, WordSelector.getInstance().hitCount + WordSelector.getInstance().missCount, WordSelector.getInstance().hitCount, WordSelector.getInstance().missCount);
		String text;
		// Any skipped words are added to the total as points before the message is built.
		if (WordSelector.getInstance().skipCount > 0){
			WordBook.getInstance().addPoints(WordSelector.getInstance().skipCount);
			text = getString(R.string.test_finish) + " " + getString(R.string.subscore) + WordSelector.getInstance().skipCount + " ";
		}
		else text = getString(R.string.bubble_over_line) + " " + getString(R.string.game_over) + "\n";
		text += getString(R.string.test_title6) + WordBook.getInstance().getTotalScore();
		//やりなおす  / 終わり
		dialog = new AlertDialog.Builder(this).setMessage(text).setCancelable(false)
		.setNeutralButton(R.string.quit, (dlg, which) -> onQuit(dlg, which))
		.setNegativeButton(R.string.already_used, (dlg, which) -> onIgnore(dlg, which))
		.setPositiveButton(R.string.play_again, (dlg, which) -> onTry(dlg, which)).create();
		// The listener must be set before show() so that it runs once the dialog appears and its
		// negative button exists.
		dialog.setOnShowListener(dlg -> setBubble$Clickable(dlg));
		Window wnd = dialog.getWindow();
		if (wnd != null)
			wnd.setGravity(Gravity.TOP);// 吹き出しの出る位置
		dialog.show();
		// 総合正答数
		((TextView) findViewById(R.id.tvScore)).setText(WordBook.getInstance().getTotalScore() + "");
	}

	/**
	 * Shared handler for the popup menu ids and onCountClicked; unknown ids return false. The
	 * preferences editor is applied only for the speech toggle.
	 */
	private boolean onMenuAction(int id)
	{
		SharedPreferences.Editor pref = AppUtil.getPrefsEditor(this);
		switch (id)
		{
		case 1:// 既答単語一覧
			new AlertDialog.Builder(this).setTitle(R.string.already_used).setMessage(WordSelector.getInstance().buildWrongWordsText(true)).setNeutralButton(R.string.cancel, (dlg, which) -> onViewWrongDismiss(dlg, which)).show();
			return true;
		case 2:// 正解数
			// The picker keeps the target between 20 and 1000 and starts at the current value.
			AppUtil.showRangePicker(this, 20, 1000, mGameFinishNumber, null, (selected) -> setFinishNumber(selected));
			return true;
		case 5:// 音声
			mIsSpeech = !mIsSpeech;
			Toast.makeText(getApplication(), mIsSpeech ? R.string.on : R.string.off, Toast.LENGTH_SHORT).show();
			pref.putBoolean("game_read_vocab", mIsSpeech);
			pref.apply();
			return true;
		case 6:// 升長
			// Limiting the grid to 6–10 keeps pickLetter's die, at most mMaxCell-3, inside the
			// 12-slot outline pool.
			AppUtil.showRangePicker(this, 6, 10, mMaxCell, null, (selected) -> setMaxCell(selected));
			return true;
		case 7:// 説明再表示
			String st = getString(R.string.puzzle_word_info);
			new AlertDialog.Builder(this).setTitle(R.string.readme).setMessage(st).setNeutralButton(R.string.quit, (dialog, which) -> onHelpDismiss(dialog, which)).show();
			return true;
		}
		return false;
	}

	/**
	 * The menu is rebuilt on each open so the speech item shows the current on/off state. A tap
	 * while it is already open is ignored.
	 */
	private boolean showPopupMenu(View v)
	{
		if (mPopupMenu != null && mPopupMenu.isShowing())
			return true;
		mPopupMenu = new PopupMenu(puzzle_word_activity.this, 1);
		mPopupMenu.setOnItemClickListener((menu, id) -> onMenuItem(menu, id));
		mPopupMenu.addItem(0, 1, 0, getString(R.string.already_used));
		mPopupMenu.addItem(0, 2, 0, getString(R.string.bubble_finish_number));
		mPopupMenu.addItem(0, 5, 0, getString(R.string.game_engvoice_switch) + ":" + getString(mIsSpeech ? R.string.on : R.string.off));
		mPopupMenu.addItem(1, 6, 0, R.string.testingTurnUser);
		mPopupMenu.addItem(2, 7, 0, R.string.readme);
		mPopupMenu.show(v);
		mPopupMenu.setAnimStyle(4);
		return true;
	}
	
	/**
	 * Only landscape and portrait rerun applyLayout; any other orientation value is ignored.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int nOrientation = newConfig.orientation;
		if(nOrientation == Configuration.ORIENTATION_LANDSCAPE || nOrientation == Configuration.ORIENTATION_PORTRAIT)
			applyLayout(nOrientation);
	}
    
	/**
	 * Preferences are read before the session is rebuilt, and the m_nLearningAtleast setting is
	 * passed to rebuildSession. An empty session finishes the activity before any view is wired.
	 * The TextToSpeech engine starts here and reports back later through onInit.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// タイトルバーなし
		setContentView(R.layout.puzzle_word_test);
		if (!AppUtil.isPrimaryModeOn(this)) getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		int nSteadyCount = 3;
		WordBook.getInstance().init(this, null);
		SharedPreferences pref = AppUtil.getPrefs(this);
		if (pref != null)
		{
			mIsSpeech = pref.getBoolean("game_read_vocab", true);
			mMaxCell = pref.getInt("game_word_puzzle_word_size", 7); // デフォルトは7
			mGameFinishNumber = pref.getInt("puzzle_word_finish_num", 50);
			mForceVoice = pref.getBoolean("UseWebSpeak", true);
			nSteadyCount = pref.getInt("m_nLearningAtleast", 3);
		}
		WordSelector.getInstance().rebuildSession(nSteadyCount);
		if (WordSelector.getInstance().isSessionEmpty())
		{
			finish();
			return;
		}
		mOnline = AppUtil.isNetworkConnected(this);
		mTTS = new TextToSpeech(getApplicationContext(), this);
		((ImageView) findViewById(R.id.ivBack2Main)).setOnClickListener(src -> onBackClicked(src));
		((TextView) findViewById(R.id.tvTestTitle)).setText(getIntent().getStringExtra("TestKind"));
		ImageView menu = findViewById(R.id.ivMenu);
		if (menu != null)
		{
			menu.setVisibility(View.VISIBLE);
			menu.setOnClickListener((vw) -> showPopupMenu(vw));
		}
		findViewById(R.id.ivCrow).setVisibility(View.GONE);
		((ImageView) findViewById(R.id.ivHint)).setOnClickListener(src -> showHintMenu(src));
		((ImageView) findViewById(R.id.ivQuizCount)).setOnClickListener(src -> onCountClicked(src));
		TextView input = findViewById(R.id.tvQuizCount);
		input.setEnabled(true);
		input.setOnClickListener((v) -> refreshCount(v));
		Button btn = findViewById(R.id.btnNextQuiz);
		btn.setText(R.string.sure);
		btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.correct, 0, 0, 0);
		btn.setVisibility(View.INVISIBLE);
		btn.setOnClickListener((sv) -> onSearchClicked(sv));
		mWord = (puzzle_word_draw_word) findViewById(R.id.surfaceView1);
		mWord.setBackgroundColor(0);
		// onStateChanged shows the confirm button only while the grid reports itself active.
		mWord.setBroadcastListener(new puzzle_word_draw_word.BroadcastListener(){
			@Override
			public void onStateChanged(boolean active)
			{
				findViewById(R.id.btnNextQuiz).setVisibility(active ? View.VISIBLE : View.INVISIBLE);
			}

			// Fills colors[0] and colors[1] with foreground and background and returns the cell's
			// symbol. With control set, every 21st such call gives one of 11 chess symbols, black
			// on dark grey. Otherwise a die from 0 to mMaxCell-3 is mapped through mOutlineRandm:
			// mMaxCell 7 gives dice 0–4, so five outline slots are used per game. Any exception
			// yields a blank space.
			@Override
			public char pickLetter(final int[] colors, boolean control)
			{
				try
				{
					if (control)
					{
						mCallDrawCount++;
						if ((mCallDrawCount % 21) == 0)
						{
							int glyph = (int) (Math.random() * 11);
							colors[0] = 0xFF000000;
							colors[1] = 0xFF2F2F2F;
							// 0x2654〜: チェスの駒記号
							return (char) (0x2654 + glyph);
						}
					}
					double dbl = Math.random() * (mMaxCell - 2);
					int dice = (int) dbl;
					// The pool is first built here on the first request, since onCreate does not
					// build it.
					if (mOutlineRandm == null) reOutlineRandm();
					dice = mOutlineRandm.get(dice);
					colors[0] = mFore[dice];
					colors[1] = mBack[dice];
					// 0x2648〜: 星座記号
					return (char) (0x2648 + dice);
				}
				catch(Exception ignored){}
				return ' ';
			}
		});
		mWord.setGridSize(mMaxCell);
		// The timer counts from now, and showResult reads this base to get the elapsed time.
		mTimer = (Chronometer) findViewById(R.id.crChronometer);
		mTimer.setFormat("%s");
		mTimer.setBase(SystemClock.elapsedRealtime());
		mTimer.start();
	}

	@Override
	public void onDestroy()
	{
		// Scores are saved before teardown. Each resource is null-checked because an early finish
		// in onCreate leaves mWord and mTTS unset.
		WordBook.getInstance().saveScores();
		if(mWord != null)
		{
			mWord.destroy();
			mWord = null;
		}
		if (mTTS != null) {
			mTTS.stop();
			mTTS.shutdown();
			mTTS = null;
		}
		if(mAdView != null)
		{
			LinearLayout layout = findViewById(R.id.linearLayoutAdmob);
			if(layout != null)
				layout.removeView(mAdView);
			mAdView.removeAllViews();
			mAdView.destroy();
			mAdView = null;
		}
		super.onDestroy();
	}

	/**
	 * The platform voice is marked usable only when the engine started and Japanese voice data is
	 * present and supported; speakWord reads this flag.
	 */
	@Override
	public void onInit(int status) {
		boolean ok = false;
		if (status == TextToSpeech.SUCCESS && mTTS != null)
			try
			{
				int n = mTTS.setLanguage(Locale.JAPAN);
				ok = n != TextToSpeech.LANG_MISSING_DATA && n != TextToSpeech.LANG_NOT_SUPPORTED;
			} catch (Exception ignored) {}
		WordSelector.getInstance().active = ok;
	}

	/**
	 * The back key also clears the session and the found words, whereas the on-screen back icon
	 * only finishes.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			WordSelector.getInstance().clearSession();
			WordSelector.getInstance().clearWrongWords();
			setResult(Activity.RESULT_CANCELED, null);// 答え、キャンセル
			finish();// 帰る
			return true;
		}
		return super.onKeyDown(keyCode, msg);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg)
	{
		// The menu key goes through the menu icon's click, so both open the same popup.
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			View v = findViewById(R.id.ivMenu);
			if (v != null) v.callOnClick();
			return true;
		}
		return super.onKeyUp(keyCode, msg);
	}

	@Override
	public void onPause()
	{
		// The banner pauses with the activity and resumes in onResume.
		if (mAdView != null) mAdView.pause();
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (mAdView != null) mAdView.resume();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Runs on every return to the foreground: it lays out for the current orientation, which
		// also rebuilds the ad banner, and refreshes the counters.
		applyLayout(getResources().getConfiguration().orientation);
		refreshPane();
		int[] ids = {R.id.tvTestTitle, R.id.tvScore, R.id.tvQuizCount, R.id.tvCorrect, R.id.tvAcross};
		AppUtil.applyTypefaceToIds(this, false, ids);
		AppUtil.applyTypefaceToViews(this, false, mTimer);
	}

	/**
	 * Receives the SearchTask result on the UI thread.
	 */
	public interface SearchListener
	{
		void onFound(Map<?, ?> Found);
	}

	/**
	 * Scans the word book's "Hr" fields on a background thread and hands the first match, or null,
	 * to the listener in onPostExecute.
	 */
	public class SearchTask extends AsyncTask<Void, Void, Void>
	{
		Map<?, ?> Found;
		String KeyWord;
		SearchListener Listener = null;

		SearchTask(final String key, SearchListener listener)
		{
			KeyWord = key;
			Found = null;
			Listener = listener;
		}

		@Override
		protected Void doInBackground(Void... param)
		{
			try
			{
				List<?> wordbook = WordBook.getInstance().getEntries();
				if (wordbook == null) return null;
				String strMarkSearch = KeyWord;
				Pattern ptnMarkSearch = null; // マーク検索用の正規表現
				// Entries shorter than the key are skipped before any comparison.
				int nLength = strMarkSearch.length();
				boolean bMarkMode = false;
				// Each '=' becomes the regex '.', matching any single letter. For example, "c=t"
				// compiles to "c.t" and matches "cat", since matches() needs the whole word. A key
				// that fails to compile leaves the pattern null, so nothing matches.
				if (strMarkSearch.contains("="))
				{
					strMarkSearch = strMarkSearch.replaceAll("=", ".");
					bMarkMode = true;
					try
					{
						ptnMarkSearch = Pattern.compile(strMarkSearch);
					}
					catch (PatternSyntaxException e)
					{
						ptnMarkSearch = null;
					}
				}
				String strWord;
				for (Object entry : wordbook)
				{
					Map<?, ?> p = (Map<?, ?>) entry;
					strWord = (String) p.get("Hr");
					strWord = AppUtil.stripTags(strWord);
					if (strWord == null || nLength > strWord.length())
						continue;
					if (bMarkMode)
					{// マーク検索モード
						if (ptnMarkSearch == null || !ptnMarkSearch.matcher(strWord).matches())
							continue;
					}
					else if (!strWord.equals(strMarkSearch))
						continue;
					
					// The first match wins, so word-book order decides between several matches.
					Found = p;
					return null;// 見つかった
				}
			} catch (Exception e) {}
			// Any exception leaves Found null, which onSearchResult treats as a miss.
			return null;
		}

		/**
		 * onPostExecute runs on the UI thread, so the listener may touch views.
		 */
		protected void onPostExecute(Void r)
		{
			super.onPostExecute(r);
			try
			{
				if (Listener != null) Listener.onFound(Found);
			}
			catch(Exception ignored){}
		}
	}
}
