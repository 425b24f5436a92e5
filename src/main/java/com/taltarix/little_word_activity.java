/*
 * Runs a word-finding game screen. A tile board view shows letters, a list shows each word's
 * meaning with its answer hidden as a letter count, and a confirm button checks the board's
 * current selection. onCreate reads preferences, builds a word session through the WordSelector
 * singleton, hands the board's word list to the BookStore adapter and starts the chronometer. A
 * correct confirm marks the word solved on both the board and the list and adds a hit and a point;
 * a wrong one records a miss and takes a point away. When hits reach the board's word count, the
 * round is stored as history and a dialog offers replay or quit. Hit, miss and skip counters live
 * on WordSelector and are reset both by replay and by a grid size change.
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
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class little_word_activity extends Activity implements
		TextToSpeech.OnInitListener {
	/**
	 * Adapter for the meaning list, with rows taken from board.getWordList(). onHintClicked passes
	 * a row index from this adapter to the board and then reads board.getWordList() at the index
	 * it gets back. Both steps depend on the two lists keeping the same order.
	 */
	private class BookStore extends BaseAdapter {
		/**
		 * Reassigned on every getView call to the holder of the row being bound. It only holds a
		 * meaningful value during that call.
		 */
		private RowHolder holder;

		private LayoutInflater inflater;
		/**
		 * Row backgrounds are picked by position modulo 2: row 0 is white, row 1 uses the second
		 * color, and row 2 is white again.
		 */
		private int[] rowColors = { Color.WHITE, 0xE0E3F7F7 };
		/**
		 * Holds the items whose answer is revealed. Lookups use Map equality, so two word maps
		 * with equal contents count as the same solved word.
		 */
		private HashSet solvedSet;

		// the List to store the single-line state of each row
		private ArrayList expanded;

		/**
		 * Replaces the word list for a new round. The solved set and line states are rebuilt to
		 * match the new list's size, so no row keeps an answer revealed in an earlier round.
		 */
		public void setItems(List words) {
			this.items = words;
			solvedSet = new HashSet();
			this.expanded = new ArrayList();
			this.expanded.addAll(Collections.nCopies(words.size(), true));
			super.notifyDataSetChanged();
		}

		private class RowHolder {
			TextView leftText;

			TextView rightText;
		}

		/**
		 * One listener is shared by every meaning TextView. The row index that getView stores
		 * under tag_show_content chooses which entry of expanded to flip, and the redraw makes
		 * getView reapply it. Any exception, such as a missing tag, leaves the row unchanged.
		 */
		private View.OnClickListener toggleListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					int position = (Integer) (v
							.getTag(R.id.tag_show_content));

					boolean singleLine = !((Boolean) expanded.get(position));

					expanded.set(position, singleLine);

					((TextView) v).setSingleLine(singleLine);

					BookStore.this.notifyDataSetChanged();

				} catch (Exception e) {

				}
			}
		};
		private List items;

		/**
		 * Starts with no solved items and every row single-line, the same state setItems creates
		 * for a later list.
		 */
		BookStore(Context c, List itemList) {
			// Get a LayoutInflater for our row layout
			inflater = LayoutInflater.from(c);
			this.items = itemList;

			solvedSet = new HashSet();
			this.expanded = new ArrayList();
			this.expanded.addAll(Collections.nCopies(itemList.size(),
					true));
		}

		/**
		 * Returns the first row whose item is not in solvedSet. Returns -1 when there is no list
		 * or every item is solved.
		 */
		public int findUnsolvedIndex(){
			if(this.items==null) return -1;
			for(int i=0;i<this.items.size();i++){
				Map item = (Map)this.items.get(i);
				if(!solvedSet.contains(item))
					return i;
			}
			return -1;
		}
		
		// number of "rows" for the list
		public int getCount() {
			if (this.items == null)
				return 0;

			return this.items.size();
		}

		// the data for a particular row
		public Object getItem(int position) {

			if (this.items == null)
				return null;

			if (position < 0 || position >= this.items.size())
				return null;

			return this.items.get(position);
		}

		// HashMap getItemMap
		HashMap getItemMap(int position) {

			// Casts the row item to a HashMap. An out-of-range position yields null because
			// getItem returns null for it.
			return (HashMap) getItem(position);

		}

		/**
		 * Called after a correct confirm. The redraw makes getView show this item's answer in
		 * blue.
		 */
		void markSolved(Map item) {
			solvedSet.add(item);
			super.notifyDataSetChanged();
		}

		public long getItemId(int position) {
			return position;
		}

		// returns the actual view we use
		public View getView(int position, View convertView, ViewGroup parent) {

			// Need to get a view...
			if (convertView == null) {

				// create a new one
				convertView = this.inflater.inflate(
						R.layout.left_right_tv_list_row, parent, false);

				// A new row gets its holder and the custom typeface once. Recycled rows keep both
				// through the view tag.
				holder = new RowHolder();

				holder.leftText = (TextView) convertView
						.findViewById(R.id.tv_left_text_view);

				holder.rightText = (TextView) convertView
						.findViewById(R.id.tv_right_text_view);

				if (typeface != null) {
					holder.rightText.setTypeface(typeface);
					holder.leftText.setTypeface(typeface);
				}

				// assign to the view
				convertView.setTag(holder);

			} else {

				// just get the holder
				holder = (RowHolder) convertView.getTag();

			}

			if (this.items == null)
				return convertView;

			HashMap map = getItemMap(position);

			if (map != null) {

				// The meaning text comes from WordSelector for this word map. AppUtil strips HTML
				// from it when it decides that is needed.
				String strOverview = WordSelector.getInstance()
						.getMeaning(map);

				holder.leftText.setText(AppUtil
						.stripHtmlIfNeeded(strOverview));
				holder.leftText.setTextSize(fontSize);

				// Reapplied on every bind, because recycled rows would otherwise keep another
				// row's line state.
				holder.leftText.setSingleLine((Boolean) expanded.get(position));

				// Stores the position so toggleListener knows which entry of expanded belongs to
				// the tapped view.
				holder.leftText.setTag(R.id.tag_show_content,
						position);

				holder.leftText.setOnClickListener(toggleListener);
				// 答案
				String strAns = AppUtil.stripTags((String) map
						.get("Hr"));

				// The answer under key "Hr" is shown only after the word is solved. Before that
				// the row shows the answer's length followed by unit_aword, so a three-letter
				// answer shows "3" and the unit.
				if (solvedSet.contains(map)) {
					// show answer
					holder.rightText.setTextColor(Color.BLUE);
					holder.rightText.setText(strAns);
				} else {
					// hide answer
					holder.rightText.setTextColor(Color.DKGRAY);

					String hiddenAnswer = String.valueOf(strAns.length())
							+ getString(R.string.unit_aword);
					holder.rightText.setText(hiddenAnswer);
				}

				holder.rightText.setTextSize(fontSize);

			}

			// color the row based on position
			convertView.setBackgroundColor(rowColors[position
					% rowColors.length]);

			return convertView;
		}
	}

	// timer
	private Chronometer timer = null;

	/**
	 * Set in onCreate and cleared in onDestroy, so handlers check it for null.
	 */
	private little_word_draw_word board = null;
	/**
	 * When true, the answer to a correct word is spoken. Menu item 2 toggles it, and the value is
	 * saved as game_read_vocab.
	 */
	private boolean readVocab = true; // 发音

	// TTS
	private TextToSpeech tts = null;
	/**
	 * Read once in onCreate. speak uses the web speech task only when this and useWebSpeak are
	 * both true.
	 */
	private boolean networkOk = false;
	private boolean useWebSpeak = true;

	// Admob
	private AdView adView = null;
	private Typeface typeface = null;
	private float fontSize = 12.0f;

	private BookStore wordAdapter = null;

	/**
	 * Number of tiles on the board, also shown as the denominator in tvQuizCount. Menu items 4 to
	 * 7 set it to four times the item id.
	 */
	private int colRowSize = 20;
	private PopupMenu popupMenu =null;
	private AlertDialog alertDialog;

	/**
	 * Elapsed time is the current elapsed realtime minus the chronometer base, in milliseconds; a
	 * base set 90 seconds earlier gives 90000. The history entry records hits plus misses as total
	 * tries. A positive skipCount is added to the total score before the message is built, so both
	 * the dialog and tvScore already include it.
	 */
	private void showGameOver() {

		long haveTime = 0;
		if (timer != null) {
			haveTime = SystemClock.elapsedRealtime() - timer.getBase();
			timer.stop();
		}

		WordBook.getInstance().addHistory(
				WordSelector.getInstance().getSessionStartTime(),
				(int) haveTime,
				WordSelector.getInstance().hitCount
						+ WordSelector.getInstance().missCount,
				WordSelector.getInstance().hitCount,
				WordSelector.getInstance().missCount);

		String msg = "";
		if (WordSelector.getInstance().skipCount > 0) {
			WordBook.getInstance().addPoints(
					WordSelector.getInstance().skipCount);
			msg = getString(R.string.test_finish) + " "
					+ getString(R.string.subscore)
					+ WordSelector.getInstance().skipCount + " ";
		} else {
			msg = getString(R.string.game_over) + "\n";
		}

		msg += getString(R.string.test_title6)
				+ String.valueOf(WordBook.getInstance().getTotalScore());

		// Not cancelable, so the player must choose quit or replay; each of those paths handles
		// the timer and round state.
		alertDialog = (new AlertDialog.Builder(little_word_activity.this))
				.setMessage(msg)
				.setCancelable(false) // prevent hard key
				.setNegativeButton(R.string.quit,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								onQuit(dialog, which);
							}
						})
				.setPositiveButton(R.string.play_again,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								onPlayAgain(dialog, which);
							}
						}).create();

		Window window = alertDialog.getWindow();
		if (window != null) {
			window.setGravity(Gravity.TOP);
		}
		alertDialog.show();

		TextView textView = (TextView) findViewById(R.id.tvScore);
		textView.setText(String.valueOf(WordBook.getInstance().getTotalScore()));
	}

	// menu operation switch by menu key
	private boolean handleMenuItem(int itemId) {
		// One editor serves every case, and each case that changes a setting applies it itself.
		SharedPreferences.Editor prefs_editor = AppUtil
				.getPrefsEditor(little_word_activity.this);

		switch (itemId) {

		// These ids match the ones showMenu adds: 2 toggles speech, 4 to 7 set the grid size, and
		// 9 shows the help text.
		case 2:

			readVocab = !readVocab;
			Toast
					.makeText(getApplication(), readVocab?R.string.on:R.string.off, Toast.LENGTH_SHORT)
					.show();

			prefs_editor.putBoolean("game_read_vocab", readVocab);

			prefs_editor.apply();

			return true;

		case 9: {
			String msg = getString(R.string.little_word_info);
			(new AlertDialog.Builder(little_word_activity.this))
					.setTitle(R.string.readme)
					.setMessage(msg)
					.setNeutralButton(R.string.quit,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									onCancel(dialog, which);
								}
							}).show();
		}
			return true;

		case 4:
		case 5:
		case 6:
		case 7: {
			// Id 5 gives 20 tiles, which is the preference default and matches the 4*5 label.
			colRowSize = itemId * 4;

			prefs_editor.putInt("game_little_word_colrow_size", colRowSize);
			prefs_editor.apply();

			// Unlike replay, a size change always restarts the session from its first word and
			// clears the counters before the board is refilled.
			WordSelector.getInstance().resetSessionIndex();
			WordSelector.getInstance().clearWrongWords();
			
			// reset count
			WordSelector.getInstance().hitCount = 0;
			WordSelector.getInstance().missCount = 0;
			WordSelector.getInstance().skipCount = 0;

			if (board != null) {
				board.clearTiles();

				board.setMaxTiles(colRowSize);

				if (wordAdapter != null) {
					// The adapter gets the board's list only after clearTiles and setMaxTiles, so
					// the list rows follow the new board.
					wordAdapter.setItems(board.getWordList());	
				}
			
				updateStats();
			}
		}
			return true;

		default:
			return false;
		}
	}

	// 显示游戏菜单
	private boolean showMenu(View v) {
		// Tapping the trigger while the menu is open does nothing rather than opening a second
		// menu.
		if (this.popupMenu != null && this.popupMenu.isShowing()) {
			return true;
		}

		popupMenu = (new PopupMenu(little_word_activity.this, 1));

		popupMenu.setOnItemClickListener((sender, index) -> onMenuItemSelected(sender, index));

		// The speech label is built each time the menu opens, so it shows the current readVocab
		// value.
		popupMenu.addItem(0, 2, 0, (getString(R.string.game_engvoice_switch)) +":"+ (readVocab ? getString(R.string.on) : getString(R.string.off)));
		popupMenu.addItem(0, 4, 0, "4*4");
		popupMenu.addItem(0, 5, 0, "4*5");
		popupMenu.addItem(0, 6, 0, "4*6");
		popupMenu.addItem(0, 7, 0, "4*7");

		popupMenu.addItem(2, 9, 0, R.string.readme);

		popupMenu.show(v);
		popupMenu.setAnimStyle(4);
		return true;
	}

	/**
	 * Clears timer so nothing restarts it after the screen finishes. Reports RESULT_OK, whereas
	 * the back paths report RESULT_CANCELED.
	 */
	private void onQuit(DialogInterface dialog, int which) {
		dialog.cancel();
		timer = null;
		setResult(RESULT_OK, null);
		finish();
	}

	private void onPlayAgain(DialogInterface dialog, int which) {
		dialog.dismiss();

		// The session index is reset only after every session word has been used. Otherwise the
		// new round continues with the next unused words.
		if(WordSelector.getInstance().getSessionIndex() >= WordSelector.getInstance().getSessionCount())
		{
			WordSelector.getInstance().resetSessionIndex();
		}
		
		WordSelector.getInstance().clearWrongWords();
		
		// reset count
		WordSelector.getInstance().hitCount = 0;
		WordSelector.getInstance().missCount = 0;
		WordSelector.getInstance().skipCount = 0;

		if (board != null) {
			board.clearTiles();

			board.setMaxTiles(colRowSize);

			if (wordAdapter != null) {
				wordAdapter.setItems(board.getWordList());		
			}
		
			updateStats();
		}

		// Restarting from the current elapsed realtime makes the next showGameOver measure only
		// the new round.
		if (timer != null) {
			timer.setBase(SystemClock.elapsedRealtime());
			timer.start();
		}

		// The session start uses wall-clock milliseconds, while round duration comes from the
		// chronometer; showGameOver passes both to the history.
		WordSelector.getInstance().setSessionStartTime(System.currentTimeMillis());
	}

	private static void onCancel(DialogInterface dialog, int which) {
		dialog.cancel();
	}

	private void onMenuItemSelected(PopupMenu sender, int index) {

		handleMenuItem(index);
	}

	/**
	 * Leaves without clearing the session or wrong words, unlike the hardware back key handled in
	 * onKeyDown.
	 */
	private void onBackClicked(View b) {

		setResult(RESULT_CANCELED, null);
		finish();

	}

	/**
	 * Highlights the first unsolved word in the list and writes its answer into tvQuizCount; the
	 * next updateStats call restores the tile count there. If the board returns -1, nothing is
	 * shown.
	 */
	private void onHintClicked(View b) {

		if (board != null) {
			int unSolved = wordAdapter.findUnsolvedIndex();
			
			int index = board.highlightWord(unSolved);
			if (index != -1) {
				Map item = (Map) board.getWordList().get(index);
				String hint = AppUtil
						.stripTags((String) item.get("Hr"));
				TextView textView = (TextView) findViewById(R.id.tvQuizCount);
				textView.setText(hint);
			}
		}
	}

	/**
	 * Checks the board's current selection: a non-null word map counts as a hit and null counts as
	 * a miss.
	 */
	private void onNextClicked(View b) {
		Map item = board.getText();

		// The button is hidden at once. Only the board's WordCountListener makes it visible again.
		b.setVisibility(View.INVISIBLE);

		board.spreadTiles();

		try {

			if (item != null) {

				String hr = AppUtil.stripTags((String) item
						.get("Hr"));
				if (readVocab) {
					speak(hr);
				}

				WordSelector.getInstance().hitCount++;
				board.showHint(1);
				WordBook.getInstance().updateScore(item, 1, false);

				board.solveWord(item);// hide in canvas

				if (wordAdapter != null) {
					wordAdapter.markSolved(item); // change to blue
				}

				// The round ends when hits reach the board's word count, for example the fifth hit
				// on a five-word board. skipCount then holds that count, and showGameOver adds it
				// to the score.
				if (board.getWords() <= WordSelector.getInstance().hitCount) {
					updateStats();
					WordSelector.getInstance().skipCount = board.getWords();
					showGameOver();
					return;
				}

			} else {
				// A wrong selection costs one point and clears the board's selection so the player
				// starts a new pick.
				WordSelector.getInstance().missCount++;
				board.showHint(-1);
				WordBook.getInstance().addPoints(-1);
				
				AppUtil.showToastResAt(little_word_activity.this, R.string.dictionary_unfound_word, -150, Gravity.CENTER);
				
				board.clearSelection();
			}

			updateStats();

		} catch (Exception ex) {

		}

	}

	/**
	 * Switches the title bar between horizontal and vertical and hides or shows horizontal_hide,
	 * then rebuilds the ad banner.
	 */
	private void applyOrientation(int orientation) {

		if (Configuration.ORIENTATION_LANDSCAPE == orientation) // 切换到横屏，LinearLayout方向为水平
		{
			LinearLayout linearLayout = ((LinearLayout) findViewById(R.id.title_bar_ctrl_hv));
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);

			findViewById(R.id.horizontal_hide).setVisibility(View.GONE);

		} else if (Configuration.ORIENTATION_PORTRAIT == orientation) // 切换到竖屏，LinearLayout方向为垂直
		{
			LinearLayout linearLayout = ((LinearLayout) findViewById(R.id.title_bar_ctrl_hv));
			linearLayout.setOrientation(LinearLayout.VERTICAL);

			findViewById(R.id.horizontal_hide).setVisibility(View.VISIBLE);

		}

		// Admob
		try {
			// Without a network, any existing banner is left as it is.
			if (!AppUtil.isNetworkConnected(this))
				return;

			LinearLayout layoutAdmob = (LinearLayout) findViewById(R.id.linearLayoutAdmob);

			// The previous banner is detached and destroyed first, so repeated orientation changes
			// never leave two banners in the container.
			if (adView != null) {
				if (layoutAdmob != null)
					layoutAdmob.removeView(adView);
				adView.removeAllViews();
				adView.destroy();
				adView = null;
			}
			
			// In primary mode the ad container is hidden and no banner is created.
			if (AppUtil.isPrimaryModeOn(this)) {
				if (layoutAdmob != null)
					layoutAdmob.setVisibility(View.GONE);
			} else if (AppUtil.isNetworkConnected(this)) {
				adView = new AdView(this);
			}
			
			if (adView != null && layoutAdmob != null) {

				final String ADMOB_AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
				adView.setAdUnitId(ADMOB_AD_UNIT_ID);

				adView.setAdSize(AdSize.BANNER);

				layoutAdmob.addView(adView);

				adView.loadAd(new AdRequest.Builder().build());

			}
		} catch (Exception e) {

		}
	}

	/**
	 * Characters matched by the pattern are replaced with spaces. The text then goes to the web
	 * speech task, or else to the local engine, but only when onInit marked that engine usable.
	 */
	private void speak(String text) {
		String speakText = AppUtil.stripTags(text);

		if (speakText != null) {
			speakText = speakText.replaceAll("[,.~-\u2026]", " ");
		}

		if (this.networkOk && useWebSpeak) {
			SpeechTask task = new SpeechTask(little_word_activity.this,
					4,
					speakText, 
					false,null);
			task.execute();
		} else if (WordSelector.getInstance().active && tts != null) {
			// QUEUE_FLUSH drops any answer still being spoken, so only the latest word is heard.
			tts.speak(speakText, TextToSpeech.QUEUE_FLUSH, null);
		}
	}

	/**
	 * tvQuizCount shows colRowSize minus the board's getLittleCount over colRowSize. With 20 tiles
	 * and getLittleCount returning 5, it shows "15/20"; without a board it shows only the size.
	 */
	private void updateStats() {
		TextView view = (TextView) findViewById(R.id.tvQuizCount);

		view
				.setText((board == null ? "" : (String
						.valueOf(colRowSize - board.getLittleCount()) + "/"))
						+ colRowSize);

		view = (TextView) findViewById(R.id.tvCorrect);
		view.setText(String.valueOf(WordSelector.getInstance().hitCount));

		view = (TextView) findViewById(R.id.tvAcross);
		view.setText(String.valueOf(WordSelector.getInstance().missCount));

		view = (TextView) findViewById(R.id.tvScore);
		view.setText(String.valueOf(WordBook.getInstance().getTotalScore()));

	}

	/**
	 * Applies the layout only for landscape or portrait; any other orientation value leaves it
	 * unchanged.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		int orientation = newConfig.orientation;

		if (Configuration.ORIENTATION_LANDSCAPE == orientation // 切换到横屏，LinearLayout方向为水平
				|| Configuration.ORIENTATION_PORTRAIT == orientation) // 切换到竖屏，LinearLayout方向为垂直
		{
			applyOrientation(newConfig.orientation);
		}
	}

	/**
	 * Preferences must be read before the session is built and before the board gets its tile
	 * count. The board must have its tiles before its word list goes to the adapter. If the
	 * session has no words, the screen finishes before any view is wired.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE); // handle title ourselves

		setContentView(R.layout.little_word_test);

		if (!AppUtil.isPrimaryModeOn(this)) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// WordBook is initialised before any score or history call made by this screen.
		WordBook.getInstance().init(this, null);

		// Default minimum used when preferences are missing; it is passed to rebuildSession.
		int learningAtleast = 3;

		// get prefs
		SharedPreferences prefs = AppUtil
				.getPrefs(this);

		if (prefs != null) {
			// read vocabulary
			readVocab = prefs.getBoolean("game_read_vocab", true);
			
			 // number of right
			learningAtleast = prefs.getInt("m_nLearningAtleast", 3);

			fontSize = prefs.getInt("font_size",
					AppUtil.defaultFontSize);

			typeface = AppUtil
					.getCustomTypeface(getApplicationContext());

			colRowSize = prefs.getInt("game_little_word_colrow_size", 20);

			useWebSpeak = prefs.getBoolean("UseWebSpeak", true);
		}

		WordSelector.getInstance().rebuildSession(learningAtleast);

		if (WordSelector.getInstance().isSessionEmpty()) {
			finish();
			return;
		}

		this.networkOk = AppUtil.isNetworkConnected(this);

		// Initialisation finishes later in onInit, which sets WordSelector's active flag that
		// speak checks.
		tts = new TextToSpeech(getApplicationContext(), this);

		// back button
		ImageView btnBack = (ImageView) findViewById(R.id.ivBack2Main);
		btnBack.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				onBackClicked(v);
			}
		});

		// title
		TextView title = (TextView) findViewById(R.id.tvTestTitle);
		title.setText(getIntent().getStringExtra("TestKind"));

		// menu trigger
		ImageView trigger = (ImageView) findViewById(R.id.ivMenu);

		if (trigger != null) {
			trigger.setVisibility(android.view.View.VISIBLE);

			trigger.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					showMenu(v);
				}
			});
		}

		ImageView imgView = (ImageView) findViewById(R.id.ivCrow);
		imgView.setVisibility(View.GONE);

		imgView = (ImageView) findViewById(R.id.ivHint);
		imgView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				onHintClicked(v);
			}
		});

		// func button
		Button button = (Button) findViewById(R.id.btnNextQuiz);

		button.setText(R.string.sure);
		button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.correct, 0,
				0, 0);
		// Stays hidden until the board reports a selection through WordCountListener.
		button.setVisibility(View.INVISIBLE);
		button.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				onNextClicked(v);
			}

		});

		board = ((little_word_draw_word) findViewById(R.id.surfaceView1));

		board.setBackgroundColor(0);// transparent

		board.setMaxTiles(colRowSize);

		// Shows the confirm button only while the board passes true, and hides it otherwise.
		board
				.setBroadcastListener(new little_word_draw_word.WordCountListener() {

					@Override
					public void onWordCountChanged(boolean hasWordRemaining) {
						View button = findViewById(R.id.btnNextQuiz);
						button
								.setVisibility(hasWordRemaining ? android.view.View.VISIBLE
										: android.view.View.INVISIBLE);
					}
				});

		ListView listView = (ListView) findViewById(R.id.lv_mystic_word);
		wordAdapter = new BookStore(this, board.getWordList());
		listView.setAdapter(wordAdapter);

		// The base set here is what showGameOver subtracts to get the round time.
		timer = (Chronometer) findViewById(R.id.crChronometer);
		timer.setFormat("%s");
		timer.setBase(SystemClock.elapsedRealtime());
		timer.start();
	}

	@Override
	public void onDestroy() {

		// Scores are saved before the board and the speech engine are released.
		WordBook.getInstance().saveScores();

		if (board != null) {
			board.release();
			board = null;
		}

		if (tts != null) {
			tts.stop();
			tts.shutdown();
			tts = null;
		}

		if (adView != null) {
			final LinearLayout layoutAdmob = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
			if(layoutAdmob!=null)
				layoutAdmob.removeView(adView);
			
			adView.removeAllViews();
			adView.destroy();
			adView = null;
		}
		super.onDestroy();
	}

	@Override
	public void onInit(int status) {
		// Cleared first and set again only when Japanese is accepted. A failed or unsupported
		// engine therefore leaves speak with the web task or no speech at all.
		WordSelector.getInstance().active = false;
		if (status == TextToSpeech.SUCCESS && tts != null) {
			try {
				int result = tts.setLanguage(Locale.JAPAN);

				// Set preferred language to Japanese.
				// Note that a language may not be available, and the result
				// will indicate this.
				if (result != TextToSpeech.LANG_MISSING_DATA
						&& result != TextToSpeech.LANG_NOT_SUPPORTED) {
					WordSelector.getInstance().active = true;
				}
			} catch (Exception e) {

			}
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Clears the session and wrong words before leaving, so the next launch rebuilds them in
		// onCreate.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			WordSelector.getInstance().clearSession();
			WordSelector.getInstance().clearWrongWords();
			
			setResult(RESULT_CANCELED, null);
			finish();

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		switch (keyCode) {

		// The menu key reuses the icon's click handler, so the key and a tap open the same popup.
		case KeyEvent.KEYCODE_MENU: {

			View imgView = (View) findViewById(R.id.ivMenu);
			if (imgView != null)
				imgView.callOnClick();

			return true;
		}

		}

		return super.onKeyUp(keyCode, event);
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

	}

	/**
	 * Runs on every start: it reapplies the orientation layout and ad banner, then refreshes the
	 * counters and fonts.
	 */
	@Override
	public void onStart() {

		super.onStart();

		applyOrientation(this.getResources().getConfiguration().orientation);

		updateStats();

		// font
		int[] textIds = new int[] { R.id.tvTestTitle, R.id.tvScore,
				R.id.tvQuizCount, R.id.tvCorrect, R.id.tvAcross };
		AppUtil.applyTypefaceToIds(this, false, textIds);
		AppUtil
				.applyTypefaceToViews(this, false, timer);
	}

}
