/*
 * Runs a timed word-finding quiz. onCreate reads preferences, builds a word session on the shared
 * WordSelector singleton, and closes at once if that session is empty. The drawing view holds the
 * round's word maps and reports each selected word through a listener. Each match is spoken,
 * counted in WordSelector.hitCount, scored in WordBook and marked solved in the list adapter. When
 * hits reach the view's word count, the result dialog records history and points, and play-again
 * or a new quiz count resets the same shared counters and rebuilds the tiles.
 */
package com.taltarix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belmeza.R;

import app.data.WordBook;
import app.data.WordSelector;
import app.popup.PopupMenu;
import app.speech.AppUtil;
import app.speech.SpeechTask;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements OnInitListener so the TextToSpeech created in onCreate reports its readiness to
 * onInit.
 */
public class type_shift_activity extends Activity implements TextToSpeech.OnInitListener {

	private Chronometer chronometer_ = null;
	/**
	 * Assigned from the layout in onCreate and nulled in onDestroy, which is why the hint, score
	 * and reset paths check it for null.
	 */
	private type_shift_draw_word draw_view_ = null;
	
	/**
	 * Whether a matched word is spoken; loaded from game_read_vocab and flipped by menu item 2.
	 */
	private boolean  m_bReadWord = true;
	private TextToSpeech m_tts = null;
	/**
	 * Records whether the network was connected when onCreate ran; speakWord combines it with
	 * m_bUseWebSpeak to pick SpeechTask over the local engine.
	 */
	private boolean  m_bTtsNative = false;
	private boolean  m_bUseWebSpeak = true;
	private AdView  m_adView = null;
	
	/**
	 * Both the typeface and the font size are applied to list rows in the adapter's getView.
	 */
	private Typeface CurrentTypeface = null;
	private float	 SaveFontSize = 12.0F;
	
	private WordListAdapter m_adapter = null;
	/**
	 * Words per round, default 4, chosen in the range 2 to 8 from the menu and shown as the
	 * denominator of tvCorrect.
	 */
	private int quizMax = 4;
	private PopupMenu m_PopupMenu = null;
	private AlertDialog m_dlg;
	/**
	 * Landscape puts the title controls in a row and hides horizontal_hide, portrait stacks them
	 * and shows it, and any other value leaves the layout alone; the banner handling below runs in
	 * every case.
	 */
	private void applyOrientationUI(int orientation) {
		if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
			LinearLayout lay = (LinearLayout) findViewById(R.id.title_bar_ctrl_hv);
			lay.setOrientation(LinearLayout.HORIZONTAL);

			View hide = (View)findViewById(R.id.horizontal_hide);
			hide.setVisibility(View.GONE);
		} else if (Configuration.ORIENTATION_PORTRAIT == orientation) {
			LinearLayout lay = (LinearLayout) findViewById(R.id.title_bar_ctrl_hv);
			lay.setOrientation(LinearLayout.VERTICAL);

			View hide = (View)findViewById(R.id.horizontal_hide);
			hide.setVisibility(View.VISIBLE);
		}

		// Any existing banner is detached and destroyed before a new one is made, so repeated
		// calls from onStart and onConfigurationChanged never leave two banners in the container.
		// Offline, nothing is touched, and every exception is swallowed.
		try {
			if (AppUtil.isNetworkConnected(this)) {
				LinearLayout layout11 = (LinearLayout) this
						.findViewById(R.id.linearLayoutAdmob);
				if (m_adView != null) {
					if (layout11 != null) {
						layout11.removeView(m_adView);
					}
					m_adView.removeAllViews();
					m_adView.destroy();
					m_adView = null;
				}
				// 광고 제거
				if (AppUtil.isPrimaryModeOn(this)) {
					// In primary mode the container is hidden and m_adView stays null, so the
					// loading block below is skipped.
					if (layout11 != null)
						layout11.setVisibility(View.GONE);
				} else
				{
					if (AppUtil.isNetworkConnected(this)) {
						m_adView = new AdView(this);
					}
				}

				// Reached with a banner only when primary mode is off; the banner is added to the
				// container first and then loaded with a default request.
				if (m_adView != null && layout11 != null) {
					m_adView
							.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
					m_adView.setAdSize(AdSize.BANNER);
					layout11.addView(m_adView);
					AdRequest adr = new AdRequest.Builder().build();

					m_adView.loadAd(adr);
				}
			}
		} catch (Exception e) {
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Both recognised orientations go to applyOrientationUI, which also rebuilds the banner.
		super.onConfigurationChanged(newConfig);
		// Checks the orientation of the screen
		int orie = newConfig.orientation;
		// Checks the orientation of the screen
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			applyOrientationUI(orie);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
			applyOrientationUI(orie);
		}
	}	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, so this order
		// must stay.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.type_shift_test);

		WordBook.getInstance().init(this, null);

		SharedPreferences prefs = AppUtil
				.getPrefs(this);
		// Stays at 2 if no preferences are available, matching the stored default.
		int nAtLeast = 2;
		if (prefs != null) {
			m_bReadWord   = prefs.getBoolean("game_read_vocab", true);
			nAtLeast   = prefs.getInt("m_nLearningAtleast", 2);
			SaveFontSize = prefs.getInt("font_size", AppUtil.defaultFontSize);
			CurrentTypeface = AppUtil.getCustomTypeface(this.getApplicationContext());
			quizMax = prefs.getInt("game_type_shift_number_quiz", 4);
			m_bUseWebSpeak = prefs.getBoolean("UseWebSpeak", true);
		}

		// The session is built with nAtLeast; an empty session finishes the activity before any
		// view is wired, and the return keeps the rest of onCreate from running.
		WordSelector.getInstance().rebuildSession(nAtLeast);
		if (WordSelector.getInstance().isSessionEmpty()) {
			finish();
			return;
		}
		WordSelector.getInstance().filterSessionByLength(2, 10);

		// Sampled once here, so a later connectivity change does not alter speech routing for this
		// activity.
		m_bTtsNative = AppUtil.isNetworkConnected(this);
		m_tts = new TextToSpeech(getApplicationContext(), this);
		
		((ImageView) findViewById(R.id.ivBack2Main))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Leaves the session untouched, unlike the hardware back key, which clears
						// it before finishing.
						setResult(Activity.RESULT_CANCELED, null);
						finish();
					}
				});
		((TextView) findViewById(R.id.tvTestTitle))
				.setText(getIntent().getStringExtra("TestKind"));
		ImageView ivMenu = (ImageView) findViewById(R.id.ivMenu);
		if (ivMenu != null) {
			ivMenu.setVisibility(View.VISIBLE);
			ivMenu.setOnClickListener(v -> showMenu(v));
		}
		// Controls that this quiz does not use are hidden, while the word-length pair is shown.
		findViewById(R.id.ivQuizCount).setVisibility(View.GONE);
		findViewById(R.id.ivAcross).setVisibility(View.GONE);
		findViewById(R.id.tvAcross).setVisibility(View.GONE);
		findViewById(R.id.ivCrow).setVisibility(View.GONE);
		findViewById(R.id.btnNextQuiz).setVisibility(View.GONE);

		findViewById(R.id.ivWordLength).setVisibility(View.VISIBLE);
		findViewById(R.id.tvWordLength).setVisibility(View.VISIBLE);

		// tvQuizCount doubles as the hint display, so it starts blank and is cleared after each
		// non-final match.
		TextView qCount = (TextView) findViewById(R.id.tvQuizCount);
		qCount.setText("");

		ImageView ivHint = (ImageView) findViewById(R.id.ivHint);
		// Shows the plain Hr text of the first row the adapter has not marked solved; this works
		// because the adapter holds the same list the view returns. When every row is solved the
		// index is -1 and nothing changes.
		ivHint.setOnClickListener(v -> {
			if (draw_view_ != null) {
				int i = m_adapter.findFirstUnsolvedIndex();
				if (i != -1) {
					Map<String,String> wm = (Map<String, String>) draw_view_.getWordList().get(i);
					String clean = AppUtil.stripTags(wm.get("Hr"));
					qCount.setText(clean);
				}
			}
		});
		draw_view_ = (type_shift_draw_word) findViewById(R.id.surfaceView1);
		draw_view_.setBackgroundColor(Color.TRANSPARENT);
		// The view is told how many words to place before its word list is read for the adapter
		// below.
		draw_view_.setWordCount(quizMax);

		draw_view_
				.setBroadcastListener(new type_shift_draw_word.SelectionListener() {
					@Override
					public void onWordSelected(String word) {
						try {
							// claimWord gives the matching word map, or null when the selection is
							// not one of the round's words; only a non-null match counts and
							// scores.
							Map<String,String> matched = draw_view_.claimWord(word);
							if (matched != null) {
								String hrPlain = AppUtil.stripTags(matched.get("Hr"));
								if (m_bReadWord) {
									speakWord(hrPlain);
								}
								// The hit counter lives on the shared selector, so reset paths
								// must zero it there.
								WordSelector.getInstance().hitCount++;
								draw_view_.addEffectAtCenter(1);

								WordBook.getInstance().updateScore( matched, 1, false );
								if (m_adapter != null) {
									m_adapter.markSolved(matched);
								}

								// Once hits reach the view's word count the round ends: skipCount
								// is set to that count, and showResultDialog adds it as points.
								// With 4 words, the fourth match makes hitCount 4, 4 <= 4 holds,
								// and 4 points are awarded.
								int total = draw_view_.getWords();
								if (total <= WordSelector.getInstance().hitCount) {

									updateScoreViews();
									WordSelector.getInstance().skipCount = draw_view_.getWords();
									showResultDialog();
									return;
								} else {
									TextView qCount = (TextView) findViewById(R.id.tvQuizCount);
									qCount.setText("");
								}
							}
							updateScoreViews();
						} catch (Exception e) {
						}
					}
				});
		ListView lv = (ListView) findViewById(R.id.lv_mystic_word);
		// The adapter is given the view's own list, so row positions match the indexes used by the
		// hint.
		m_adapter = new WordListAdapter(this, draw_view_.getWordList());
		lv.setAdapter(m_adapter);

		chronometer_ = (Chronometer) findViewById(R.id.crChronometer);
		chronometer_.setFormat("%s");
		// Elapsed time in showResultDialog is measured against this base.
		chronometer_.setBase(SystemClock.elapsedRealtime());

		chronometer_.start();
	}

	@Override
	public void onDestroy() {
		// Scores are saved before the views and engines are released.
		WordBook.getInstance().saveScores();

		if (draw_view_ != null) {
			draw_view_.stop();
			draw_view_ = null;
		}
		// shutdown frees the speech engine; the field is nulled so no later call reaches a
		// released engine.
		if (m_tts != null) {
			m_tts.stop();
			m_tts.shutdown();
			m_tts = null;
		}
		// The banner is detached from its container before being destroyed, as in
		// applyOrientationUI.
		if( m_adView != null )
		{
			LinearLayout layout = (LinearLayout) this.findViewById(R.id.linearLayoutAdmob);
	        if( layout != null )
	        	layout.removeView(m_adView);
            
	        m_adView.removeAllViews();
	        m_adView.destroy();
	        m_adView = null;
		}
		
		super.onDestroy();
	}

	@Override
	public void onInit(int status) {
		WordSelector ws = WordSelector.getInstance();
		// active lives on the shared WordSelector. It becomes true only when Korean was
		// accepted with its data present; an init failure or an exception leaves it false.
		if (status == TextToSpeech.SUCCESS) {
			try {
				if (m_tts != null) {
					int result = m_tts.setLanguage(Locale.KOREAN);
					ws.active =
							result != TextToSpeech.LANG_MISSING_DATA
							&& result != TextToSpeech.LANG_NOT_SUPPORTED;
					// Returning here keeps the failure assignment below from overwriting the
					// computed value.
					return;
				}
			} catch (Exception e) {
			}
		}
		ws.active = false;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Clears the session and wrong words before finishing with RESULT_CANCELED, and consumes
		// the key so the default back handling does not also run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			WordSelector.getInstance().clearSession();
			WordSelector.getInstance().clearWrongWords();
			setResult(Activity.RESULT_CANCELED, null);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The hardware menu key triggers the ivMenu click, so both routes reach showMenu.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			View menu = (View)findViewById(R.id.ivMenu);
			if (menu != null) {
				menu.callOnClick();
			}
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	@Override
	public void onPause() {
		// The banner is paused and resumed with the activity lifecycle whenever one exists.
		if (m_adView != null) {
			m_adView.pause();
		}
		super.onPause();
	}
	@Override
	public void onResume() {
		super.onResume();
		if (m_adView != null) {
			m_adView.resume();
		}
	}
	@Override
	public void onStart() {
		super.onStart();

		Configuration config = getResources().getConfiguration();
		// Runs each time the activity becomes visible, so the current orientation is applied and
		// the banner rebuilt here as well.
		applyOrientationUI(config.orientation);

		updateScoreViews();
		AppUtil.applyTypefaceToIds(this, false, new int[] {
				R.id.tvTestTitle,
				R.id.tvScore,
				R.id.tvQuizCount,
				R.id.tvWordLength,
				R.id.tvCorrect
		});
		AppUtil.applyTypefaceToViews(this, false,
				chronometer_ );
	}
	private void updateScoreViews() {
		// tvWordLength shows the draw view's guess count, and goes blank once the view has been
		// released.
		TextView s = (TextView) findViewById(R.id.tvWordLength);
		s.setText(draw_view_ != null ? String.valueOf(draw_view_.getGuessCount()) : "");

		s = (TextView) findViewById(R.id.tvCorrect);
		// Locale.US keeps the digits plain; 3 hits with quizMax 4 shows 3/4.
		s.setText(String.format(Locale.US, "%d/%d",
				WordSelector.getInstance().hitCount,
				quizMax));

		// 누적 포인트
		s = (TextView) findViewById(R.id.tvScore);
		s.setText(String.valueOf(WordBook.getInstance().getTotalScore()));
	}
	private void showResultDialog() {
		final type_shift_activity self = this;
		long elapsedTime = 0;
		// Elapsed milliseconds since the base set at round start; the chronometer stops so the
		// displayed time freezes.
		if (chronometer_ != null) {
			elapsedTime = SystemClock.elapsedRealtime()
					- chronometer_.getBase();
			chronometer_.stop();
		}
		
		// History gets the session start time, the elapsed milliseconds cast to int, attempts as
		// hits plus misses, then hits and misses separately.
		WordBook.getInstance().addHistory( 
				WordSelector.getInstance().getSessionStartTime(),
				(int)elapsedTime,
				WordSelector.getInstance().hitCount + WordSelector.getInstance().missCount,
				WordSelector.getInstance().hitCount, 
				WordSelector.getInstance().missCount);

		String msg = "";
		// A positive skipCount means the round was completed, so its value is added as points;
		// otherwise the game-over text is used.
		if (WordSelector.getInstance().skipCount > 0) {
			// final score
			WordBook.getInstance().addPoints(WordSelector.getInstance().skipCount);
			msg = getString(R.string.test_finish) + " "
					+ getString(R.string.subscore)
					+ WordSelector.getInstance().skipCount + " ";
		} else {
			msg = getString(R.string.game_over) + "\n";
		}

		// The total is read after addPoints, so it already includes this round.
		msg += getString(R.string.test_title6) + WordBook.getInstance().getTotalScore();
		// The dialog cannot be cancelled, so only Quit or Play Again closes it; its window is
		// placed at the top of the screen.
		m_dlg = new AlertDialog.Builder(this).setMessage(msg)
				.setCancelable(false)
				.setNegativeButton(R.string.quit, 
						(d, w) -> self.onQuitClicked(d, w))
				.setPositiveButton(R.string.play_again, 
						(d, w) -> self.onPlayAgainClicked(d, w))
				.create();
		Window dlgWindow = m_dlg.getWindow();
		if (dlgWindow != null) {
			dlgWindow.setGravity(Gravity.TOP);
		}
		m_dlg.show();

		// 누적 포인트
		TextView s = (TextView) self.findViewById(R.id.tvScore);
		s.setText(String.valueOf(WordBook.getInstance().getTotalScore()));

	}
	/**
	 * Quit finishes with RESULT_OK, unlike the back paths, which return RESULT_CANCELED.
	 */
	private void onQuitClicked(DialogInterface dialog, int w) {
		dialog.cancel();
		chronometer_ = null;
		setResult(Activity.RESULT_OK, null);
		finish();
	}
	private void onPlayAgainClicked(DialogInterface d, int w) {
		d.dismiss();

		// Once the session index has reached the session count it is reset, then wrong words and
		// all three counters are zeroed.
		if (WordSelector.getInstance().getSessionIndex() >= WordSelector.getInstance().getSessionCount()) {
			WordSelector.getInstance().resetSessionIndex();
		}
		WordSelector.getInstance().clearWrongWords();
		WordSelector.getInstance().hitCount = 0;
		WordSelector.getInstance().missCount = 0;
		WordSelector.getInstance().skipCount = 0;

		if (draw_view_ != null) {
			// Tiles are cleared and rebuilt for quizMax words, and the adapter is handed the list
			// again so its solved set and line flags start fresh.
			draw_view_.clearTiles();
			draw_view_.setWordCount(quizMax);

			if (m_adapter != null) {
				m_adapter.setWordList( draw_view_.getWordList() );
			}
			updateScoreViews();

			TextView qCount = (TextView) findViewById(R.id.tvQuizCount);
			qCount.setText("");
		}

		if (chronometer_ != null) {
			// The timer restarts from now and a wall-clock start time is stored for the next
			// history entry.
			chronometer_.setBase(SystemClock.elapsedRealtime());
			chronometer_.start();
		}
		WordSelector.getInstance().setSessionStartTime(System.currentTimeMillis());

	}
	private void speakWord(String engWord) {
		String eng = AppUtil.stripTags(engWord);
		if (eng != null) {
			// Characters in this class become spaces before speaking.
			engWord = eng.replaceAll("[,.~-…]", " ");
		} else {
			engWord = null;
		}
		
		// With the network up at creation and web speech enabled, SpeechTask speaks; otherwise the
		// local engine speaks only if onInit marked it active, and nothing is said when neither
		// holds.
		if (m_bTtsNative && m_bUseWebSpeak) {
			new SpeechTask(this, 4,
					engWord, false ,null).execute();
			return;
		} else if (WordSelector.getInstance().active) {
			if (m_tts != null) {
				m_tts.speak(engWord, TextToSpeech.QUEUE_FLUSH, null);
			}
			return;
		}
	}
	private boolean showMenu(View view) {

		// A menu already on screen is left as is instead of stacking a second one.
		if ((m_PopupMenu != null) && m_PopupMenu.isShowing()){
			return true;
		}
		m_PopupMenu = new PopupMenu(this, 1);

		m_PopupMenu.setOnItemClickListener((fromView,item)->
		{
			onMenuAction(fromView,item);
		});
		{
			// Item 2's label shows the current speech setting, so it is rebuilt on every open.
			m_PopupMenu.addItem(
					Menu.NONE,
					2,
					Menu.NONE,
					getString(R.string.game_engvoice_switch) + ":" + getString(m_bReadWord?R.string.on:R.string.off) );
			
		}
		// Ids 6 and 9 correspond to the cases in onMenuItemSelected.
		m_PopupMenu.addItem(1, 
				6, Menu.NONE, R.string.test_items);
		m_PopupMenu.addItem(2, 
				9, Menu.NONE, R.string.readme);
		m_PopupMenu.show(view);
		m_PopupMenu.setAnimStyle(4);
		return true;
	}
	/**
	 * Saves the new count, then repeats play-again's reset of session index, counters, tiles and
	 * adapter, but leaves the chronometer and session start time running.
	 */
	private void applyQuizCount(SharedPreferences.Editor editor, int n) {
		quizMax = n;
		editor.putInt("game_type_shift_number_quiz",
				quizMax);
		editor.apply();

		if (WordSelector.getInstance().getSessionIndex() >= WordSelector.getInstance().getSessionCount()) {
			WordSelector.getInstance().resetSessionIndex();
		}
		WordSelector.getInstance().clearWrongWords();
		WordSelector.getInstance().hitCount = 0;
		WordSelector.getInstance().missCount = 0;
		WordSelector.getInstance().skipCount = 0;

		if (draw_view_ != null) {
			draw_view_.clearTiles();
			draw_view_.setWordCount(quizMax);

			if (m_adapter != null) {
				m_adapter.setWordList(draw_view_.getWordList());
			}
			updateScoreViews();

			TextView qCount = (TextView) findViewById(R.id.tvQuizCount);
			qCount.setText("");
		}
	}
	private boolean onMenuItemSelected(int item_id) {
		// The same editor is captured by the range picker's callback in case 6.
		final SharedPreferences.Editor editor = AppUtil.getPrefsEditor(this);
		
		
		switch (item_id) {

		case 2: {
			m_bReadWord = !m_bReadWord;
			Toast.makeText(getApplication(),
					(m_bReadWord ? R.string.on : R.string.off),
					Toast.LENGTH_SHORT).show();
			editor.putBoolean("game_read_vocab", m_bReadWord);
			editor.apply();
			return true;
		}
		case 6: {
			// Offers counts from 2 to 8 starting at the current quizMax; the choice goes to
			// applyQuizCount.
			AppUtil.showRangePicker(this, 
					2,
					8,
					quizMax,
					null,
					n -> applyQuizCount(editor, n));
			return true;
		}
		case 9: {
			final type_shift_activity self = this;
            String str = getString(R.string.type_shift_info);
            AlertDialog dlg = new AlertDialog.Builder(this)
                    .setTitle(R.string.readme)
                    .setMessage(str)
                    .setNeutralButton(R.string.quit, 
							(d, w) -> self.onNeutralClicked(d, w))
                    .create();
            dlg.show();
            return true;
        }		
		}
		
		// Unknown ids give false, though onMenuAction ignores the result.
		return false;

	}
	
	/**
	 * Static because it only closes the dialog it was handed.
	 */
	private static void onNeutralClicked(DialogInterface dialog, int which) {
		dialog.cancel();
	}
	private void onMenuAction(PopupMenu menu, int item) {
		onMenuItemSelected(item);
	}
	/**
	 * Rows pair each word's meaning with either the solved word or its length. Solved rows are
	 * tracked in a HashSet, which compares maps by content, so two entries with identical content
	 * are solved together.
	 */
	private class WordListAdapter extends BaseAdapter {

		private LayoutInflater inflater_;
		private List wordList;
		private HashSet solvedWords;
		/**
		 * Row backgrounds alternate by position, even rows white and odd rows the second colour.
		 */
		private int[] ll = { Color.WHITE, 0xe0e3f7f7 };

		/**
		 * One flag per row, true meaning the meaning text is held to a single line; tapping the
		 * meaning flips it.
		 */
		private ArrayList single_line_array_;

		WordListAdapter(Context context, List wordList) {
		    this.inflater_ = LayoutInflater.from(context);
			this.wordList = wordList;
			solvedWords = new HashSet();

			single_line_array_ = new ArrayList();
			Boolean bSet = Boolean.valueOf(true);
			// Sized to the list so every position has a flag that starts true.
			single_line_array_.addAll(Collections.nCopies(wordList.size(), bSet));

		}

		/**
		 * Replaces the list and rebuilds both the solved set and the line flags, since old flags
		 * would no longer match the new positions.
		 */
		public void setWordList(List l)
		{
			wordList = l;
			solvedWords = new HashSet();

			single_line_array_ = new ArrayList();
			Boolean bSet = Boolean.valueOf(true);
			single_line_array_.addAll(Collections.nCopies(wordList.size(), bSet));
			notifyDataSetChanged();
		}
		@Override
		public int getCount() {
			return (wordList == null) ? 0 : wordList.size();
		}

		@Override
		public Object getItem(int position) {
			return ((wordList != null) && (position >= 0) && (position < wordList
					.size()) ? wordList.get(position) : null);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Returns -1 when the list is null or every entry is solved.
		 */
		public int findFirstUnsolvedIndex() {
			if (wordList != null) {
				for (int i = 0; i < wordList.size(); i++) {
					Map<String, String> wm = (Map<String, String>) wordList.get(i);
					if (solvedWords.contains(wm) == false) {
						return i;
					}
				}
			}
			return -1;
		}
		HashMap<String, String> getWordMap(int position) {
			HashMap rowData = (HashMap) getItem(position);
			return rowData;
		}

		void markSolved(Map<String, String> wordMap) {
			solvedWords.add(wordMap);
			notifyDataSetChanged();
		}

		private class RowHolder {
			TextView leftTextView;
			TextView rightTextView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RowHolder holder;

			// Row views are recycled with a holder; the typeface is set only when a row is
			// inflated, because a recycled row keeps it.
			if (convertView == null) {
				convertView = this.inflater_.inflate(
						R.layout.left_right_tv_list_row, parent, false);
				holder = new RowHolder();

				holder.leftTextView = ((TextView) convertView.findViewById(R.id.tv_left_text_view));
				holder.rightTextView = ((TextView) convertView.findViewById(R.id.tv_right_text_view));
				if (CurrentTypeface != null) {
					holder.rightTextView.setTypeface(CurrentTypeface);
					holder.leftTextView.setTypeface(CurrentTypeface);
				}
				convertView.setTag(holder);

			} else {
				holder = (RowHolder) convertView.getTag();
			}

			// With no list the recycled view is returned without binding.
			if (wordList == null) {
				return convertView;
			}

			HashMap<String, String> wordMap = getWordMap(position);

			if (wordMap != null) {

				String khRaw = WordSelector.getInstance().getMeaning(wordMap);
				khRaw = AppUtil.stripHtmlIfNeeded(khRaw);
				holder.leftTextView.setText(khRaw);
				holder.leftTextView.setTextSize(SaveFontSize);
				holder.leftTextView.setSingleLine(
						((Boolean) single_line_array_.get(position))
								.booleanValue());
				// The position is stored on the view so the shared toggle listener knows which
				// flag to flip.
				holder.leftTextView.setTag(R.id.tag_show_content, position);
				holder.leftTextView.setOnClickListener(m_toggle_listener);

				String hrRaw = wordMap.get("Hr");
				hrRaw = AppUtil.stripTags(hrRaw);
				// Solved rows show the word in blue; unsolved rows show only its length plus a
				// unit string, so a five-character word shows 5 followed by that unit.
				if (solvedWords.contains(wordMap)) {
					holder.rightTextView.setTextColor(Color.BLUE);
					holder.rightTextView.setText(hrRaw);
				} else {
					holder.rightTextView.setTextColor(Color.DKGRAY);
					hrRaw = hrRaw.length() + getString(R.string.unit_aword);
					holder.rightTextView.setText(hrRaw);
				}
				holder.rightTextView.setTextSize(SaveFontSize);
			}
			convertView.setBackgroundColor(
					ll[(position % ll.length)]);

			return convertView;
		}

		/**
		 * Flips the tapped row's flag, applies it to the view at once and refreshes the list; a
		 * missing tag or bad index is caught and ignored.
		 */
		private View.OnClickListener m_toggle_listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					int i = ((Integer)v.getTag(R.id.tag_show_content)).intValue();

					boolean bShow = !((Boolean)single_line_array_.get(i)).booleanValue();
					single_line_array_.set(i, Boolean.valueOf(bShow));
					((TextView)v).setSingleLine(bShow);
					notifyDataSetChanged();
				}
				catch (Exception ee) {
				}
			}
		};

	}

}
