/*
 * Runs a word-building bubble game: the player selects letter bubbles, and each selection is
 * looked up as a reading in the loaded word book. onCreate reads preferences, builds a word
 * session through the WordSelector singleton and wires the views. Pressing Next starts a BookStore
 * background search, whose result arrives in onWordResult. That method scores the attempt, records
 * found words, may end the round, and schedules a bubble refill two seconds later. Counters for
 * hits, misses, found words and the end marker skipCount live in WordSelector, and totals live in
 * WordBook, so every screen that shares those singletons sees the same numbers. A round ends
 * through the result dialog, either when the bubble view reports a full row or when the found-word
 * count reaches finishNum.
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
import android.view.View.OnClickListener;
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
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import app.popup.ActionMenu;
import app.popup.PopupBase;
import app.popup.PopupMenu;

import app.data.WordBook;
import app.data.WordSelector;

public class bubble_pop_activity extends Activity implements TextToSpeech.OnInitListener {
	/**
	 * Drawing surface holding the bubbles; it is released and nulled in onDestroy, which is why
	 * refillBubbles checks it for null before use.
	 */
	private bubble_pop_draw_word bubbleView = null;
	/**
	 * Set to null in onQuitClicked, so later code that touches it first checks for null.
	 */
	private Chronometer chronometer = null;
	private boolean readVocab = true;
	/**
	 * Number of bubble columns; the picker limits it to 4 to 8, and changing it restarts the
	 * round.
	 */
	private int bubbleSize = 6;
	/**
	 * Count of found words that ends a round with a win; the picker limits it to 20 to 1000.
	 */
	private int finishNum = 50;
	/**
	 * Mean reading length of the session words, computed in onCreate and added to the refill
	 * margin in refillBubbles.
	 */
	private int avgLength = 3;
	private TextToSpeech tts = null;
	private AlertDialog dialog = null;
	/**
	 * Read only once, in onCreate, and used by speakWord; the hint menu and the ad code check
	 * connectivity again on each call instead.
	 */
	private boolean m_bNetworkConnected = false;
	private boolean useWebSpeak = true;
	private AdView adView = null;
	/**
	 * Kept so that a second tap while the menu is open does not create another one.
	 */
	private PopupMenu m_popupMenu = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.bubble_pop_test);
        // Full screen is requested only when primary mode is off.
        if(!AppUtil.isPrimaryModeOn(this)) this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
      		  WindowManager.LayoutParams.FLAG_FULLSCREEN); // Full-Screen Game
        
        WordBook.getInstance().init(this, null);
        SharedPreferences file = AppUtil.getPrefs(this);
        // Used as the level when no preferences are available; otherwise it is replaced by the
        // stored value before rebuildSession.
        int lv = 3;
        if(file != null){
        	readVocab = file.getBoolean("game_read_vocab", true);
    		bubbleSize = file.getInt("game_word_bubble_pop_size", 6);
    		finishNum = file.getInt("bubble_pop_finish_num", 50);
    		useWebSpeak = file.getBoolean("UseWebSpeak", true);
			lv = file.getInt("m_nLearningAtleast", 3);
        }
        WordSelector.getInstance().rebuildSession(lv);
        // With no session words there is nothing to play, so the activity closes before any view
        // is wired.
        if(WordSelector.getInstance().isSessionEmpty()) {
        	finish();
            return;
        }
        // Averages only readings longer than one character; for example, lengths 2, 3 and 1 give
        // count 5 and validCount 2, so avgLength is 2 after integer division.
        long count = 0;
        int validCount = 0;
        int sessionCount = WordSelector.getInstance().getSessionCount();
        for(int i=0;i<sessionCount;i++){
        	HashMap<String,String> map = WordSelector.getInstance().getWordAt(i);
			String reading = AppUtil.stripTags(map.get("Hr"));
			if(reading != null && reading.length() > 1) {
				count += reading.length();
				validCount++;
			}
        }
        // Guards the division below: if no reading is longer than one character, the activity
        // closes instead of dividing by zero.
        if(validCount == 0) {
        	finish();
            return;
        }
        avgLength = (int)(count/validCount);

        m_bNetworkConnected = AppUtil.isNetworkConnected(this);

		// Created now, but usable only after onInit runs, because onInit is what sets
		// WordSelector.active, and speakWord depends on that flag.
		tts = new TextToSpeech(getApplicationContext(), this);

        ImageView icon = (ImageView) findViewById(R.id.ivBack2Main);
        icon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			onBackClicked(v);
			}
        });

        TextView title = (TextView)findViewById(R.id.tvTestTitle);
        Intent callIntent = getIntent();
        String kind = callIntent.getStringExtra("TestKind");
        title.setText(kind);

        ImageView btnPopupMenu = (ImageView) findViewById(R.id.ivMenu);
        if(btnPopupMenu != null) {
        	btnPopupMenu.setVisibility(View.VISIBLE);
        	btnPopupMenu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
            showPopupMenu(v); 
			}
        	});
        }
        View sub = findViewById(R.id.ivCrow);
        sub.setVisibility(View.GONE);

        sub = findViewById(R.id.ivHint);
        sub.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showHintMenu(v);
			}
        });

        sub = findViewById(R.id.ivQuizCount);
        sub.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onQuizCountClicked(v); 
			}
        });
        // Tapping the counter rewrites it as found/finishNum, which restores it after hint item 1
        // has put a reading into this same view.
        sub = findViewById(R.id.tvQuizCount);
        sub.setEnabled(true);
        sub.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				updateQuizCount(v); 
			}
        });

        // Stays hidden until the bubble view reports a selection of several bubbles through
        // onMultiSelect.
        Button btn = (Button)findViewById(R.id.btnNextQuiz);
        btn.setText(R.string.sure);
        btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.correct, 0, 0, 0);
        btn.setVisibility(View.INVISIBLE);
        btn.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		onNextClicked(v); 
        	}
        });

 	    bubbleView = (bubble_pop_draw_word) findViewById(R.id.surfaceView1);
 	    bubbleView.setBackgroundColor(0);
 	    bubbleView.setBroadcastListener(new bubble_pop_draw_word.BroadcastListener() {
			
			@Override
			public boolean findLetterSlot(char c, int[] colors) {
				if(-1 != getString(R.string.test_hiragana_chars).indexOf(c)) {
					colors[0] = 0xf03ca8ff;
					colors[1] = 0xf0006fc4;
					return true;
				}
				if(-1 != getString(R.string.test_hira_zhuo_ying_chars).indexOf(c)) {
					colors[0] = 0xf0fff547;
					colors[1] = 0xf0c1b700;
					return true;
				}
				if(-1 != getString(R.string.test_hira_halfzhuo_ying_chars).indexOf(c)) {
					colors[0] = 0xfd8080ea;
					colors[1] = 0xfd6060ca;
					return true;
				}
				if(-1 != getString(R.string.test_katakana_chars).indexOf(c)) {
					colors[0] = 0xf05cffd7;
					colors[1] = 0xf001cb98;
					return true;
				}
				if(-1 != getString(R.string.test_kata_zhuo_ying_chars).indexOf(c)) {
					colors[0] = 0xfdf3ff7f;
					colors[1] = 0xfda3af3f;
					return true;
				}
				if(-1 != getString(R.string.test_kata_halfzhuo_ying_chars).indexOf(c)) {
					colors[0] = 0xfd00b000;
					colors[1] = 0xf035b030;
					return true;
				}
				return false;
			}
			@Override
			public void onMultiSelect(boolean hasMulti) {
				findViewById(R.id.btnNextQuiz).setVisibility(hasMulti? View.VISIBLE : View.INVISIBLE);
			}
			@Override
			public void onRowFull() {
				showResultDialog();
			}
 	    });
 	    bubbleView.setColumns(bubbleSize);

 	    chronometer = (Chronometer) findViewById(R.id.crChronometer);
 	    chronometer.setFormat("%s");
 	    // Elapsed play time is measured from this base in showResultDialog.
 	    chronometer.setBase(SystemClock.elapsedRealtime());
		chronometer.start();
    }

    @Override
	public void onStart() {
		super.onStart();
		// The layout and counters are refreshed on every start, while onConfigurationChanged
		// handles only orientation changes that happen while the activity runs.
		int orient = getResources().getConfiguration().orientation;
	    updateLayout(orient);
	    updateCounters();
		AppUtil.applyTypefaceToIds(this, false, 
	    		new int[]{R.id.tvTestTitle, R.id.tvScore, R.id.tvQuizCount, R.id.tvCorrect, R.id.tvAcross});
		AppUtil.applyTypefaceToViews(this, false, chronometer);
	}

    private void onBackClicked(View view) {
    	setResult(Activity.RESULT_CANCELED, null);
    	finish();
    }

    /**
     * Ids 1, 2, 5, 6 and 7 match the popup menu items, and onQuizCountClicked reuses id 1; any
     * other id returns false and does nothing.
     */
    private boolean onMenuAction(int id){
    	AlertDialog.Builder builder = null;
        String message;
        SharedPreferences.Editor pEdit = AppUtil.getPrefsEditor(this);

        switch(id) {
        case 1:
            builder = new AlertDialog.Builder(this); 
            builder.setTitle(R.string.already_used); 
            message = WordSelector.getInstance().buildWrongWordsText(true);
            builder.setMessage(message);
            builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int which) {
            		dialog.cancel();
	        		}
        		} );
            builder.show();
            return true;
        case 2:
        	// The picker starts at the current finishNum; the chosen value goes to applyFinishNum.
        	AppUtil.showRangePicker(this, 20, 1000, finishNum, null, value -> applyFinishNum(value));
            return true;
        case 5:
        	// Flips voice read-out and saves it at once, so the next popup label shows the new
        	// state.
        	readVocab = !readVocab;
        	(Toast.makeText(getApplication(), readVocab ? R.string.on : R.string.off, Toast.LENGTH_SHORT)).show();
        	pEdit.putBoolean("game_read_vocab", readVocab);
        	pEdit.apply();
        	return true;
        case 7:
            message = getString(R.string.bubble_pop_info);
        	builder = new AlertDialog.Builder(this); 
            builder.setTitle(R.string.readme); 
            builder.setMessage(message);
            builder.setNeutralButton(R.string.quit, new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int which) {
            	dialog.cancel();
	    		}
	    		} );
            builder.show();
            return true;
        case 6:
        	// The chosen column count goes to applyBubbleSize, which also restarts the round.
        	AppUtil.showRangePicker(this, 4, 8, bubbleSize, null, value -> applyBubbleSize(value));
        	return true;
        }
    	return false;
    }

    /**
     * A new column count invalidates the board, so the session index, found words and all three
     * counters are reset and the bubbles cleared before the columns change; the chronometer keeps
     * running.
     */
    private void applyBubbleSize(int size) {
    	bubbleSize = size;
    	WordSelector.getInstance().resetSessionIndex();
    	WordSelector.getInstance().clearWrongWords();
    	WordSelector.getInstance().hitCount = 0;
    	WordSelector.getInstance().missCount = 0;
    	WordSelector.getInstance().skipCount = 0;
    	bubbleView.clearBubbles();
    	bubbleView.setColumns(bubbleSize);
    	updateCounters();
    	SharedPreferences.Editor editor = AppUtil.getPrefsEditor(this);
    	editor.putInt("game_word_bubble_pop_size", bubbleSize);
    	editor.apply();
    }

    /**
     * Only the target changes and progress is kept; if the found count already meets the new
     * target, the round ends on the next found word, because the check is in onWordResult.
     */
    private void applyFinishNum(int num) {
    	finishNum = num;
    	updateCounters();
    	SharedPreferences.Editor editor = AppUtil.getPrefsEditor(this);
    	editor.putInt("bubble_pop_finish_num", finishNum);
    	editor.apply();
    }

    /**
     * The label for item 5 includes the current on/off state, so the menu is rebuilt each time it
     * opens.
     */
    private boolean showPopupMenu(View v){
    	if(m_popupMenu != null && m_popupMenu.isShowing()) return true;
      	m_popupMenu = new PopupMenu(this, 1);
        
        m_popupMenu.setOnItemClickListener((popup, ItemId) -> onPopupItem(popup, ItemId));
        
        m_popupMenu.addItem(0, 1, 0, getString(R.string.already_used));
        m_popupMenu.addItem(0, 2, 0, getString(R.string.bubble_finish_number));
        m_popupMenu.addItem(0, 5, 0, getString(R.string.game_engvoice_switch)+":"+getString(readVocab ? R.string.on : R.string.off));
        m_popupMenu.addItem(1, 6, 0, R.string.testingTurnUser);
        m_popupMenu.addItem(2, 7, 0, R.string.readme);
        m_popupMenu.show(v);
        m_popupMenu.setAnimStyle(4);
        return true;
	}
    private void onPopupItem(PopupMenu popup, int itemId) {
    	onMenuAction(itemId);
    }

	/**
	 * Item 1 picks a word that matches the current bubbles, shows its reading in a toast and in
	 * tvQuizCount; item 2 opens the web dictionary for the current selection.
	 */
	private void onHintItem(ActionMenu menu, int itemId) {
		switch (itemId) {
	    	case 1:
	    		Map<String, String> map = pickWord();
	    		if (map != null) {
	    			String result = AppUtil.stripTags(map.get("Hr"));
	    			AppUtil.showToastWithOffset(this, String.format(getString(R.string.hint_word_message), result),
	    					250, Gravity.TOP);
					TextView tv = (TextView)findViewById(R.id.tvQuizCount);
					tv.setText(result);
	    		} else {
	    			AppUtil.showToastResAt(this, R.string.no_data, 250, Gravity.TOP);
	    		}
	    		break;
	    	case 2:
	    		String txt = bubbleView.getText();
	    		if(txt != null && txt.length() > 0) {
				SharedPreferences prefs = AppUtil.getPrefs(this);
				// On the first dictionary lookup from this game, the web dictionary choice is set
				// once to the repository default.
				boolean is_first_time = prefs.getBoolean("first_time_run_word_bubble_pop", true);
				if(is_first_time) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("m_nWebDictSelect", WebDictRepository.defaultIndex);
					editor.putBoolean("first_time_run_word_bubble_pop", false);
					editor.apply();
				}
				Intent changeIntent = new Intent(this, to_web_activity.class);
				Bundle b = new Bundle();
				// "=" acts as a wildcard in the game search, and here it is turned into "?" for
				// the web search key.
				b.putString("searchkey", txt.replaceAll("=","?"));
				changeIntent.putExtras(b);
				startActivity(changeIntent);
	    		} else {
	    			AppUtil.showToastResAt(this, R.string.search_hint3, 250, Gravity.TOP);
	    		}
	    		break;
		}
	}

	private void showHintMenu(View v) {
		ActionMenu mainMenu = new ActionMenu(this, 0);
		mainMenu.addItem(1,R.string.testingHintText2);
		// The dictionary item appears only when the network is up at the moment the menu opens.
		if(AppUtil.isNetworkConnected(this)) {
			mainMenu.addItem(2,R.string.dictionary);
		}
    	mainMenu.setOnItemClickListener((menu, itemId) -> onHintItem(menu, itemId));
    	mainMenu.show(v);
	}

    private void onQuizCountClicked(View view) {
    	onMenuAction(1); 
    }
    
    private void updateQuizCount(View view){
		String text = String.valueOf(WordSelector.getInstance().getWrongCount()) + "/" + finishNum;
		((TextView)view).setText(text);
    }
    
    /**
     * Elapsed time in milliseconds is stored in history with attempts (hit + miss), hits and
     * misses. A positive skipCount marks a win set in onWordResult; for example, reaching a
     * finishNum of 50 adds 50 points before the message is built.
     */
    private void showResultDialog() {
    	long elapsed = 0;
		if (chronometer != null) {
			elapsed = SystemClock.elapsedRealtime() - chronometer.getBase();
			chronometer.stop();
		}
        
		WordBook.getInstance().addHistory(WordSelector.getInstance().getSessionStartTime(), (int) elapsed, 
        		WordSelector.getInstance().hitCount + WordSelector.getInstance().missCount, 
        		WordSelector.getInstance().hitCount, WordSelector.getInstance().missCount);
        String message;
		if (WordSelector.getInstance().skipCount > 0) {
			WordBook.getInstance().addPoints(WordSelector.getInstance().skipCount);
        	message = getString(R.string.test_finish) + " " + getString(R.string.subscore) + WordSelector.getInstance().skipCount+" ";
        }else{
        	message = getString(R.string.bubble_over_line) + " " + getString(R.string.game_over) + "\n";
        }
        message += getString(R.string.test_title6) + String.valueOf(WordBook.getInstance().getTotalScore());
        // The dialog is not cancelable, so the player must pick quit, replay or the word list.
        dialog = new AlertDialog.Builder(this)
        		.setMessage(message)
        		.setCancelable(false)
        		.setNeutralButton(R.string.quit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int p2) {
                    	onQuitClicked(d, p2);
                    }
                })
				.setNegativeButton(R.string.already_used, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int p2) {
						onNegativeClicked(d, p2);
					}
				})
                .setPositiveButton(R.string.play_again, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int p2) {
                    	onPlayAgain(d, p2);
                    }
                })
                .create();
		// The negative button is bound in the show callback because AlertDialog creates its
		// buttons only when the dialog is shown.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				bindNegativeButton(dialog);
			}
		});
        Window window = dialog.getWindow();
        if(window != null) window.setGravity(Gravity.TOP);
        dialog.show();
        // Refreshed after addPoints so the header shows the new total.
        TextView tv = ((TextView)findViewById(R.id.tvScore));
		tv.setText(String.valueOf(WordBook.getInstance().getTotalScore()));
    }

    /**
     * Clearing the chronometer stops onPlayAgain or a later dialog from using it; the RESULT_OK
     * result tells the caller the game ended normally.
     */
    private void onQuitClicked(DialogInterface d, int p2) {
    	d.cancel();
    	chronometer = null;
    	setResult(Activity.RESULT_OK, null);
    	finish();
    }

	private static void onNegativeClicked(DialogInterface dialog, int which) {
		// default: no action (button bound in onShowListener)
	}

	private void bindNegativeButton(DialogInterface dialog) {
		// replaces the default handler so the result dialog stays open
		Button button = this.dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		button.setOnClickListener(this::showUsedWarning);
	}

	private void showUsedWarning(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.already_used);
		String message = WordSelector.getInstance().buildWrongWordsText(true);
		builder.setMessage(message);
		builder.setNeutralButton(R.string.cancel, (dlg, which) -> onCancelClicked(dlg, which));
		builder.show();
	}

	private static void onCancelClicked(DialogInterface dialog, int which) {
		dialog.cancel();
	}

	/**
	 * The session index is reset only when all session words have been used, so a replay continues
	 * through the unused ones. The counters and found words are cleared, and the start time is
	 * reset so the next history entry times only the new round.
	 */
	private void onPlayAgain(DialogInterface d, int p2){
		d.dismiss();
		if(WordSelector.getInstance().getSessionIndex() >= WordSelector.getInstance().getSessionCount()) {
			WordSelector.getInstance().resetSessionIndex();
		}
    	WordSelector.getInstance().clearWrongWords();
    	WordSelector.getInstance().hitCount = 0;
		WordSelector.getInstance().missCount = 0;
		WordSelector.getInstance().skipCount = 0;
		bubbleView.clearBubbles();
	    bubbleView.setColumns(bubbleSize);
		updateCounters();
		if(chronometer != null){
			chronometer.setBase(SystemClock.elapsedRealtime());
			chronometer.start();
		}
		WordSelector.getInstance().setSessionStartTime(System.currentTimeMillis());
	}

    @Override  
    public void onConfigurationChanged(Configuration newConfig) {  
        super.onConfigurationChanged(newConfig);  
        int orient = newConfig.orientation;
        // Orientation values other than landscape or portrait are ignored.
        if (Configuration.ORIENTATION_LANDSCAPE == orient || Configuration.ORIENTATION_PORTRAIT == orient)
            updateLayout(orient);  
    }  

    /**
     * The title bar runs horizontally in landscape and vertically in portrait. Any existing banner
     * is destroyed and rebuilt on every call, and all exceptions in the ad code are swallowed so
     * that a failure there cannot break the layout.
     */
    private void updateLayout(int orient) {
	    if (Configuration.ORIENTATION_LANDSCAPE == orient) {
	        LinearLayout text_bar = (LinearLayout) findViewById(R.id.title_bar_ctrl_hv);
	        text_bar.setOrientation(LinearLayout.HORIZONTAL);
	        findViewById(R.id.horizontal_hide).setVisibility(View.GONE);
	    }else if (Configuration.ORIENTATION_PORTRAIT == orient) {
	    	LinearLayout text_bar = (LinearLayout) findViewById(R.id.title_bar_ctrl_hv);
        	text_bar.setOrientation(LinearLayout.VERTICAL);
        	findViewById(R.id.horizontal_hide).setVisibility(View.VISIBLE);
	    }
	    try{
	    	LinearLayout linearLayoutAdmob = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
	    	if(adView != null){
	    		if(linearLayoutAdmob != null) linearLayoutAdmob.removeView(adView);
	    		adView.removeAllViews();
	    		adView.destroy();
	    		adView = null;
	    	}
	    	// In primary mode the ad container is hidden; with no network no banner is created,
	    	// and the container is left as it is.
	    	if(AppUtil.isPrimaryModeOn(this)) {
	    		if(linearLayoutAdmob != null) linearLayoutAdmob.setVisibility(View.GONE);
	      	} else {
	      		if(AppUtil.isNetworkConnected(this)){
	      		adView = new AdView(this);
	      		}
	      	}
	      	if(adView != null && linearLayoutAdmob != null) {
	      		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
	      		adView.setAdSize(AdSize.BANNER);
	      		linearLayoutAdmob.addView(adView);
	      		adView.loadAd(new AdRequest.Builder().build());
	      	}
	    }catch(Exception ignored){}
    }

    /**
     * At least two characters are needed. Input is locked and a progress marker is shown until
     * onWordResult unlocks it, so the selection cannot change while the search runs.
     */
    private void onNextClicked(View view) {
		String txt = bubbleView.getText();
		if(txt.length() < 2) {
			AppUtil.showToastResAt(this, R.string.two_char_at_least, 250, Gravity.TOP);
    		return;
		}
		bubbleView.spreadBubbles();
		view.setVisibility(View.INVISIBLE);
		bubbleView.setInputLocked(true);
		findViewById(R.id.marker_progress).setVisibility(View.VISIBLE);
		BookStore store = new BookStore(txt, map -> onWordResult(map));
		store.execute();
	}

	/**
	 * A found word is spoken if enabled, recorded, and scores +1; a miss scores -1 and the bubbles
	 * are returned. Unless the round just ended, a refill follows two seconds later, with a hint
	 * on every tenth hit (hitCount 10 or 20 gives true, 11 gives false). Any exception is
	 * swallowed.
	 */
	private void onWordResult(Map<String, String> map) {
		try {
			findViewById(R.id.marker_progress).setVisibility(View.GONE);
			bubbleView.setInputLocked(false);
			if (map != null) {
				String result = AppUtil.stripTags(map.get("Hr"));
				if (readVocab) speakWord(result);
				addWord(map);
				WordSelector.getInstance().hitCount++;
				bubbleView.showScore(1);
				WordBook.getInstance().updateScore(map, 1, false);
				bubbleView.returnSelected_outcome();
				// The count compared here is the one that addWord just increased; reaching it
				// stores finishNum in skipCount, which makes showResultDialog report a win, and
				// returns before any refill is scheduled.
				if (finishNum <= WordSelector.getInstance().getWrongCount()) {
					updateCounters();
					WordSelector.getInstance().skipCount = finishNum;
					showResultDialog();
					return;
				}
			} else {
				WordSelector.getInstance().missCount++;
				bubbleView.showScore(-1);
				WordBook.getInstance().addPoints(-1);
				AppUtil.showToastResAt(bubble_pop_activity.this, R.string.dictionary_unfound_word, -150, Gravity.CENTER);
				bubbleView.clearSelected_returnBubbles();
			}
			updateCounters();
			boolean needHint = (map != null) && (WordSelector.getInstance().hitCount % 10 == 0);
			// This callback runs on the main thread, so the Handler posts the refill back to it.
			new Handler().postDelayed(() -> refillBubbles(needHint), 2000);
		} catch (Exception e) {}
	}

	/**
	 * The margin grows with hits and is capped at bubbleSize; for example, with 6 columns, 35 hits
	 * give 210/70 = 3 and 100 hits give 8, capped to 6, and avgLength is then added.
	 */
	private void refillBubbles(boolean needHint) {
		int minimalMargin = (WordSelector.getInstance().hitCount*bubbleSize)/70;
		if(minimalMargin > bubbleSize) minimalMargin = bubbleSize;
		if(bubbleView != null) bubbleView.refillBubbles(minimalMargin + avgLength, needHint);
	}

	/**
	 * Samples session words at random with repeats, up to length draws, and keeps the reading with
	 * the highest matchSelection score (-1 means no match). After each match it counts limit down
	 * and stops at zero, or stops at random about a third of the time. Returns null when nothing
	 * matches.
	 */
	private Map<String, String> pickWord(){
		int length = WordSelector.getInstance().getSessionCount();
        int limit = (int)(Math.random()*length);
        SecureRandom srand = new SecureRandom();
        Map<String, String> found = null;
        int max_match = -1;
        for(int i=0;i<length;i++){
        	Map<String, String> map = WordSelector.getInstance().getWordAt(srand.nextInt(length));
			String reading = AppUtil.stripTags(map.get("Hr"));
			if(reading == null || reading.length() < 2) continue;
			int match = bubbleView.matchSelection(reading);
			if(match != -1) {
				if(match > max_match){
					max_match = match;
					found = map;
				}
				limit--;
				if(limit <= 0) break;
				if(Math.random()*100 > 67) break;
			}
		}
        // When no session word matched, it samples the whole word book in the same way; once a
        // match exists, each later pass stops with a chance of about 68 percent.
        if(max_match == -1) {
			List<Map<String, String>> entries = WordBook.getInstance().getEntries();
			if(entries == null) return null;
			SecureRandom srand2 = new SecureRandom();
			int length2 = entries.size();
			for (int i=0; i<length2;i++) {
				if(max_match != -1 && Math.random()*100 <= 68) break;
				Map<String, String> map = entries.get(srand2.nextInt(entries.size()));
				if(map != null) {
					String reading = AppUtil.stripTags(map.get("Hr"));
					if(reading != null && reading.length() > 1) {
    					int match = bubbleView.matchSelection(reading);
    					if(match != -1 && match > max_match) {
    						max_match = match;
        					found = map;
    					}
    				}
				}
			}           
        }
		return found;
	}

    @Override  
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// The hardware menu key opens the same popup as the menu icon.
		case KeyEvent.KEYCODE_MENU:
			View button = findViewById(R.id.ivMenu);
			if (button != null) button.callOnClick();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}  
    
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key also clears the session and the found words, while the back icon in
		// onBackClicked only sets the result and finishes.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
	    	WordSelector.getInstance().clearSession();
	    	WordSelector.getInstance().clearWrongWords();
	    	setResult(Activity.RESULT_CANCELED, null);
	    	finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	
    /**
     * Shows found/finishNum, hits, misses and the total score, all read from the shared
     * singletons.
     */
    private void updateCounters(){
    	((TextView)findViewById(R.id.tvQuizCount)).setText(String.valueOf(WordSelector.getInstance().getWrongCount()) + "/" + finishNum);
    	((TextView)findViewById(R.id.tvCorrect)).setText(String.valueOf(WordSelector.getInstance().hitCount));
        ((TextView)findViewById(R.id.tvAcross)).setText(String.valueOf(WordSelector.getInstance().missCount));
    	((TextView)findViewById(R.id.tvScore)).setText(String.valueOf(WordBook.getInstance().getTotalScore()));
    }
	
    /**
     * Found words are stored through addWrongWord, and that list's count is what the quiz counter
     * and the finish check use.
     */
    private void addWord(Map<String, String> map) {
    	WordSelector.getInstance().addWrongWord(map);
		((TextView)findViewById(R.id.tvQuizCount)).setText(String.valueOf(WordSelector.getInstance().getWrongCount()) + "/" + finishNum);
    }
    
    /**
     * Web speech is used when the network was up in onCreate and the preference allows it;
     * otherwise the device engine speaks, but only if onInit marked the Japanese voice as active.
     */
    private void speakWord(String txt) {
		String text = AppUtil.stripTags(txt);
		if(text != null) text = text.replaceAll("[,.~-…]"," ");
		if(m_bNetworkConnected && useWebSpeak) new SpeechTask(this, 4, text, false, null).execute();
		else if(WordSelector.getInstance().active && tts != null) {
			tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
		}
	}

    /**
     * Searches the word book off the main thread and hands the first matching entry, or null, back
     * on the main thread.
     */
    public class BookStore extends AsyncTask<Void, Void, Void> {
		Map<String, String> result;
    	WordListener listener;
    	String txt;
    	BookStore(String txt, WordListener callback) {
    		this.txt = txt;
    		result = null;
			listener = callback;
		}
		protected Void search(Void... params) {
			try {
	    		List<Map<String, String>> entries = WordBook.getInstance().getEntries();
				if(entries == null) return null;
				int length = txt.length();
				boolean isWildCard = false;
				Pattern p = null;
				// Each "=" becomes "." and the text is matched against each whole reading, so
				// "ab=" matches "abc" but not "abcd". If the pattern does not compile, p stays
				// null and nothing matches.
				if(txt.contains("=")) {
					isWildCard = true;
					txt = txt.replaceAll("=",".");
					try{ p = Pattern.compile(txt); } catch (PatternSyntaxException ignored) { }
				}
				for (Map<String, String> map : entries) {
					String reading = AppUtil.stripTags(map.get("Hr"));
					// Readings shorter than the selection are skipped, and the first match in
					// entry order wins.
					if(reading == null || length > reading.length()) continue;
					else if(isWildCard) {
						if(p != null && p.matcher(reading).matches()) {
							result = map;
							break;
						}
					} else if(reading.equals(txt)) {
						result = map;
						break;
					}
				}
	            
		    }catch(Exception e) { }
		    return null;
		}
	    /**
	     * Passes the stored result field, not the Void argument, to the listener; it stays null
	     * when nothing matched or the search threw.
	     */
	    protected void deliver(Void result) {
	        super.onPostExecute(result);
	        try{
	        if(listener != null) listener.onResult(this.result); 
	        }catch(Exception e){
	    	}
	    }

		@Override
		protected Void doInBackground(Void... params) {
			return search(params);
		}
		@Override
		protected void onPostExecute(Void result) {
			deliver(result);
		}
	}
    
    public interface WordListener {
    	void onResult(Map<String, String> map);
    }

	/**
	 * Sets the active flag to true only when setting the Japanese locale reports neither missing
	 * data nor an unsupported language; any failure sets it to false.
	 */
	public void onInit(int status) {
		if(status == TextToSpeech.SUCCESS && tts != null) {
			try{
				int result = tts.setLanguage(Locale.JAPAN);
				WordSelector.getInstance().active = (result != TextToSpeech.LANG_MISSING_DATA)
							&& (result != TextToSpeech.LANG_NOT_SUPPORTED); 	    		    
	        }catch (Exception e) {
	        	WordSelector.getInstance().active = false;
	        }
		}else{
			WordSelector.getInstance().active = false;
		}
	}
	
	@Override
    public void onPause() {
		// The banner is paused and resumed along with the activity.
		if(adView != null) adView.pause();
	    super.onPause();
	}
	
	@Override
    public void onResume() {
	    super.onResume();
	    if(adView != null) adView.resume();
	}

    /**
     * Saves scores first, then releases the bubble view, shuts down text-to-speech and removes the
     * banner; nulling each field makes later delayed calls skip it.
     */
    public void onDestroy(){
    	WordBook.getInstance().saveScores();
    	if(bubbleView != null){
    		bubbleView.release();
			bubbleView = null;
    	}
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        if(adView != null) {
        	LinearLayout linearLayoutAdmob = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
	  		if(linearLayoutAdmob != null) linearLayoutAdmob.removeView(adView);
        	adView.removeAllViews();
        	adView.destroy();
        	adView = null;
        }
        super.onDestroy();
    }
}
