/*
 * Runs one multiple-choice question per launch of the activity. loadNextQuiz takes the next entry
 * from the WordSelector session, picks a quiz kind from the enabled kinds and builds five choices
 * with the right one at a random slot; showQuiz then renders the question and the choices. A tap
 * on a choice, the crow button or the end of the countdown reaches answerQuiz, which scores the
 * answer, updates the shared counters in WordSelector and WordBook, and either finishes with
 * RESULT_OK after a delay or, at the end of the session, shows a result dialog. Two timer paths
 * exist, chosen by timeLimit and handcraftMode: a CountDownTimer fed by WordSelector's last-time
 * value, or a background thread that shows elapsed time. Speech goes through SpeechTask when
 * online with web speech on, and otherwise through the TextToSpeech engine.
 */
package com.belmeza;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.data.WordBook;
import app.data.WordSelector;
import app.popup.ActionMenu;
import app.popup.PopupMenu;
import app.popup.WordMenu;
import app.speech.AppUtil;
import app.speech.SpeechTask;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements TextToSpeech.OnInitListener so that onInit receives the status of the engine created
 * in onCreate.
 */
public class test_activity extends Activity implements TextToSpeech.OnInitListener  {
	// UI ids
	private int[] selImageIds = {R.id.ivSelButton1, 
								 R.id.ivSelButton2,
			                     R.id.ivSelButton3,
			                     R.id.ivSelButton4,
			                     R.id.ivSelButton5};
	/**
	 * Label views for the five choices; showChoice and answerQuiz index this array with a choice
	 * slot.
	 */
	private int[] selTextIds = {R.id.tvSelButton1, 
								R.id.tvSelButton2,
			                    R.id.tvSelButton3,
			                    R.id.tvSelButton4,
			                    R.id.tvSelButton5};
	/**
	 * Per-choice speaker buttons; each is tagged with its slot so that onSpeakClick can find the
	 * matching entry in choices.
	 */
	private int[] speakButtonIds = {R.id.ivSpeakBtn1,
			                        R.id.ivSpeakBtn2,
			                        R.id.ivSpeakBtn3,
			                        R.id.ivSpeakBtn4,
			                        R.id.ivSpeakBtn5}; 
	/**
	 * Per-choice note buttons, shown only in manual mode by showChoice.
	 */
	private int[] contentButtonIds = {R.id.ivContentBtn1,
			                          R.id.ivContentBtn2,
			                          R.id.ivContentBtn3,
			                          R.id.ivContentBtn4,
			                          R.id.ivContentBtn5};
	/**
	 * Slot 0..4 where loadNextQuiz placed the correct entry; answerQuiz compares the tapped slot
	 * with this value, and currentIndex + 1 is passed when no real answer was given.
	 */
	private int currentIndex = 0;
	/**
	 * Text of the correct answer, set by showQuiz for the current kind and shown after a wrong
	 * answer or a timeout.
	 */
	private String lastAnswer = null;
	/**
	 * Text spoken for the question: the "Hr" value, or "JN" when "Hr" is empty, with punctuation
	 * replaced by spaces.
	 */
	private String speechText = null;
	// banner ad view
    private AdView adView =null;
    /**
     * Read from preferences as an int; all quiz and choice text is sized at fontSize + 2.
     */
    private float fontSize = 3.0f;
    /**
     * Network state sampled once in onCreate; it decides both whether the banner is built and
     * which speech path speak uses.
     */
    private boolean online = false;
    private boolean useWebSpeak = true;
	/**
	 * Static, so the hint mode chosen in onHintModeSelected carries over to later instances of
	 * this activity in the same process.
	 */
	private static boolean soundHint, textHint;
	private TextToSpeech tts = null;
	/**
	 * Manual mode: the countdown is not used, every choice is revealed after an answer, and the
	 * next button replaces the automatic advance.
	 */
	private boolean handcraftMode = false;
	/**
	 * timeUp is set only by the countdown's onFinish, and answerQuiz then takes its time-up
	 * branch.
	 */
	private boolean timeUp = false, timeLimit = true;
	/**
	 * With style 1 each question gets its own countdown and a timeout counts as a miss; with style
	 * 0 loadNextQuiz does not reset the countdown, and a timeout ends the session. eachTimeLimit
	 * is in seconds.
	 */
	private int timeLimitStyle = 1, eachTimeLimit = 20;
	/**
	 * Set on the first call to answerQuiz and cleared by loadNextQuiz, so one question is scored
	 * at most once.
	 */
	private boolean answered = false;
	private boolean missionMode = false;
	/**
	 * Built in answerQuiz at the end of the session and shown later by showResultDialog through a
	 * delayed handler.
	 */
	private AlertDialog.Builder resultDialog = null;
	private SoundPool soundPool = null;
	/**
	 * Sample ids returned by SoundPool.load, which are used later by play.
	 */
	private int correctSoundId = 0, wrongSoundId = 0;
	/**
	 * Ratio of the current music stream volume to its maximum, passed as both channel volumes to
	 * SoundPool.play.
	 */
	private float volume = 1.0f;
	private boolean readVocab = true;
	private boolean soundEffect = true;
	private boolean resetOnWrong = true; 
	/**
	 * Delays in seconds before the next question after a correct answer and after a wrong one or a
	 * timeout.
	 */
	private int correctDelay = 1, wrongDelay = 4;
	private AlertDialog quitDialog = null;
	/**
	 * loadNextQuiz uses the number of constants as the upper bound of its random step count, so
	 * adding a constant changes that range.
	 */
	enum QuizKind {eCSM, eMSC, eCSH, eHSC, eLisen};
	
	/**
	 * Chosen by loadNextQuiz; showQuiz may switch it to eCSH when the question text would be
	 * missing or equal to the answer.
	 */
	private QuizKind quizKind;
	private boolean kindCSMEnabled = true;
	private boolean kindMSCEnabled = true;
	private boolean kindCSHEnabled = true;
	private boolean kindHSCEnabled = true;
	private boolean kindListenEnabled = true;
	
	private PopupMenu optionMenu = null;

	/**
	 * currentQuiz is the entry being asked; choices holds five entries, and the slot of each one
	 * matches the id arrays above.
	 */
	Map currentQuiz = null;
	ArrayList choices = null;
	/**
	 * Created lazily by showChoice the first time manual mode reveals a choice.
	 */
	private WordMenu noteBook = null;
	/**
	 * Only one of these two is in use at a time; startTimer and stopTimer pick which one from the
	 * same flags.
	 */
	private CountDownTimer countDownTimer = null;
	private Thread clockThread = null;
	
	/**
	 * Reads settings, cancels when the session is empty, sets up speech and sounds, wires the
	 * layout, then loads and shows the first question and starts the timer.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.test_letter);		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// WordBook is initialized before any session or score lookup made below.
		WordBook.getInstance().init(this, null);
		Intent intent = getIntent();
		// In mission mode the counters, crow and next button are hidden, and the time limit is
		// forced on just below.
		missionMode = intent.getBooleanExtra("mission_one_test", false);
	    final SharedPreferences prefs = AppUtil.getPrefs(this);
	    if (prefs != null) {
	    	fontSize = prefs.getInt("font_size", AppUtil.defaultFontSize);
	    	readVocab = prefs.getBoolean("game_read_vocab", true);
	    	soundEffect = prefs.getBoolean("game_sound_effect", true);
	    	useWebSpeak = prefs.getBoolean("UseWebSpeak", true);	    	
	    	resetOnWrong = prefs.getBoolean("m_bWrongReset", true);
	    	handcraftMode = prefs.getBoolean("m_bHandcraftMode", false);	
	    	timeLimit = missionMode ? true :prefs.getBoolean("m_bTimeLimit", true);
	    	timeLimitStyle = prefs.getInt("timelimit_style", 1);
	    	eachTimeLimit = prefs.getInt("test_eachtimelimit", 8);
	    	timeUp = false;
	    	correctDelay = prefs.getInt("test_nCorrectDelay", 1);
	    	wrongDelay = prefs.getInt("test_nWrongDelay", 4);
	    	
	    	kindCSMEnabled = prefs.getBoolean("m_bTestKindCSM", true);
	    	kindCSHEnabled = prefs.getBoolean("m_bTestKindCSH", true);
	    	kindMSCEnabled = prefs.getBoolean("m_bTestKindMSC", true);
	    	kindHSCEnabled = prefs.getBoolean("m_bTestKindHSC", true);
	    	kindListenEnabled = prefs.getBoolean("m_bTestKindLisen", true);
	    	// at least one kind of test
	    	if (!kindCSMEnabled && !kindCSHEnabled && 
	    	    !kindMSCEnabled && !kindHSCEnabled &&
	    	    !kindListenEnabled) {
	    		// A fallback kind is needed because loadNextQuiz walks the enabled kinds until its
	    		// counter reaches zero and never decrements it when none is enabled.
	    		kindCSMEnabled = true;
	    	}
	    }
	    
		// Ads and the web speech path both depend on this value, and it is not rechecked later.
		online = AppUtil.isNetworkConnected(this);
		
		// With nothing in the session there is no question to ask, so the caller gets
		// RESULT_CANCELED.
		if (WordSelector.getInstance().isSessionEmpty()) {
			setResult(RESULT_CANCELED,null);
			finish();
			return;
		}
		// Create text to speech engine instance
		tts = new TextToSpeech(this.getApplicationContext(), this);
		// sound effects
		if (soundPool == null) {
			// Up to ten streams may play at once; the two effects are loaded here and played by
			// answerQuiz when soundEffect is on.
			soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
			correctSoundId = soundPool.load(this.getApplicationContext(), R.raw.wee_ok, 1);
			wrongSoundId = soundPool.load(this.getApplicationContext(), R.raw.dwdw_err, 1);
		}
		AudioManager mgr = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		if (mgr != null) {
			int streamType = AudioManager.STREAM_MUSIC;
			// Example: stream volume 6 with a maximum of 15 gives 0.4, so the effects play at the
			// current media level rather than at full scale.
			volume = (float)mgr.getStreamVolume(streamType) / mgr.getStreamMaxVolume(streamType);  // current volume ratio
		}
		// ads are shown only for non-premium users while online
		boolean isAdManagerEnabled = !AppUtil.isPrimaryModeOn(this) && online;

		LinearLayout layoutAdmob = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
		// Only the container's visibility is set here; applyOrientation checks it before it builds
		// the banner.
		layoutAdmob.setVisibility(isAdManagerEnabled ? View.VISIBLE : View.GONE);
		
		// Listeners and layout must be in place before showQuiz writes into these views.
		refreshChronometerAndLayout();
		// loadNextQuiz fills currentQuiz and choices, which showQuiz reads; when it fails the
		// activity closes without showing anything.
		if (loadNextQuiz()) {
			showQuiz();
			// onResume calls startTimer again, and the null checks inside startTimer keep a second
			// timer from starting.
			startTimer();
		} else {
			setResult(RESULT_CANCELED,null);
			finish();
		}
	}
	
	/**
	 * Applies the current orientation on each start, which also rebuilds the banner and the clock
	 * text.
	 */
	@Override
	public void onStart() {
		super.onStart();		
		// ORIENTATION_UNDEFINED falls through both branches of applyOrientation, but the banner
		// and clock are still refreshed.
		int orientation = getResources().getConfiguration().orientation;
		applyOrientation(orientation);
	}
	
	@Override
	public void onStop() {
		super.onStop();		
		
	}

	/**
	 * Re-lays out the screen when the configuration changes, handling only landscape and portrait.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int orientation = newConfig.orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE || orientation == Configuration.ORIENTATION_PORTRAIT) {
			applyOrientation(orientation);
		}
	}

	/**
	 * Resumes the banner, reapplies typefaces and font size, sizes the question area and restarts
	 * the timer that onPause stopped.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
		AppUtil.applyTypefaceToIds(this, false, new int[] {R.id.tvTestTitle, R.id.tvScore, R.id.tvQuizCount, 
				R.id.tvCorrect, R.id.tvAcross, R.id.tvQuiz, 
				R.id.tvQuizArrow, R.id.tvExplainArrow, R.id.tvExplain});
		AppUtil.applyTypefaceToIds(this, false, selTextIds);
		SharedPreferences prefs = AppUtil.getPrefs(this);
		if (prefs != null) {
			fontSize = prefs.getInt("font_size", AppUtil.defaultFontSize);
		}
		// Any exception in the sizing below is swallowed, and the question view keeps its earlier
		// settings.
		try {
			TextView tvExample = (TextView)findViewById(R.id.tvCorrect);
           	tvExample.measure(100, 100);
           	int height = tvExample.getMeasuredHeight();
			// Lines that fit in 35% of the default width; for example a width of 1080 and a line
			// height of 54 give 378 / 54 = 7 lines.
			int maxLines = (int) (AppUtil.defaultWidth * 0.35f / height);			
			TextView tvQuiz = (TextView)findViewById(R.id.tvQuiz);
			tvQuiz.setMaxLines(maxLines);
			float fSize = fontSize;
			tvQuiz.setTextSize(fSize + 2);
		} catch (Exception ignore) {	
		}
		// The countdown resumes from the remaining time that onTick stored in WordSelector, not
		// from the full limit.
		startTimer();
	}
	
	/**
	 * Stops the timer before pausing so that no tick or timeout reaches answerQuiz while the
	 * activity is in the background.
	 */
	@Override
	public void onPause() {
		stopTimer();
		if (adView != null) {
    		adView.pause();
    	}
		super.onPause();
	}

	/**
	 * Releases the timer, the banner, the speech engine and the sound pool; each field is nulled
	 * after release.
	 */
	@Override
	public void onDestroy() {
		// The timer is stopped first so that a countdown finishing now cannot call answerQuiz
		// during teardown.
		stopTimer();
		if (adView != null) {
			LinearLayout layoutAdmob = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
			if (layoutAdmob != null) {
				layoutAdmob.removeView(adView);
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
			soundPool.release();
			soundPool = null;
		}
	    super.onDestroy();
	}
    
	/**
	 * Sets a random background and attaches every click and touch handler; onCreate calls it once,
	 * before the first question is shown.
	 */
	private void refreshChronometerAndLayout() {
		applyRandomBackground();
		
		TextView testTitle = (TextView) findViewById(R.id.tvTestTitle);
		ImageView menuButton = (ImageView) findViewById(R.id.ivMenu);
		if (menuButton != null) {
			menuButton.setOnClickListener(
	    			new View.OnClickListener() {
						public void onClick(View v) {
							showOptionMenu(v);
			    		}; 
			    	});
		}
		
		((ImageView) findViewById(R.id.ivBack2Main)).setOnClickListener(
    			new View.OnClickListener() {
					public void onClick(View v) {
						onBackClicked(v);
		    		}; 
		    	});
		// Outside mission mode the title comes from the "TestKind" intent extra, and the
		// chronometer, crow and next button get handlers.
		if (!missionMode) {
			testTitle.setText(getIntent().getStringExtra("TestKind"));
			((ImageView) findViewById(R.id.ivChronometer)).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							onChronometerClick(v);
						}; 
					});	
			
			((ImageView) findViewById(R.id.ivCrow)).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							onCrowClick(v);
						}; 
					});	
			
			((Button) findViewById(R.id.btnNextQuiz)).setOnClickListener(
					new View.OnClickListener() {
				         public void onClick(View v) {
				        	onNextClick(v);
				         }; 
			         });
			
		} else {
			// Mission mode hides the counters, the crow and the next button, so the next-button
			// swipe below never finds it visible.
			findViewById(R.id.ivQuizCount).setVisibility(View.GONE);
			findViewById(R.id.tvQuizCount).setVisibility(View.GONE);
			findViewById(R.id.ivCorrect).setVisibility(View.GONE);
			findViewById(R.id.tvCorrect).setVisibility(View.GONE);
			findViewById(R.id.ivAcross).setVisibility(View.GONE);
			findViewById(R.id.tvAcross).setVisibility(View.GONE);
			findViewById(R.id.ivCrow).setVisibility(View.GONE);
			findViewById(R.id.btnNextQuiz).setVisibility(View.GONE);
			testTitle.setText(R.string.mission_testing);
		}
		// hint ------------------
		ImageView hint = (ImageView) findViewById(R.id.ivHint);
		// The hint icon shows the lit image when either hint flag is on; onHintModeSelected
		// refreshes it the same way.
		hint.setImageResource(soundHint || textHint ? R.drawable.lighter_on : R.drawable.lighter_off);
 	    hint.setOnClickListener(
	    			new View.OnClickListener() {
						public void onClick(View v) {
							onHintClick(v);
			    		}; 
			    	});
 	    // Only the selection group is used in this activity; the input frame stays hidden.
 	    findViewById(R.id.tqab_input_frame).setVisibility(View.GONE);
 	   	findViewById(R.id.llQuizSelGroup).setVisibility(View.VISIBLE);
 	   	((LinearLayout)findViewById(R.id.llSelBtnLine1)).setOnClickListener(
 	   			new View.OnClickListener() {
					public void onClick(View v) {
						onChoice1Click(v);
		    		}; 
		    	});
 	   	((LinearLayout)findViewById(R.id.llSelBtnLine2)).setOnClickListener(
 	   			new View.OnClickListener() {
					public void onClick(View v) {
						onChoice2Click(v);
		    		}; 
		    	});
 	   	((LinearLayout)findViewById(R.id.llSelBtnLine3)).setOnClickListener(
 	   			new View.OnClickListener() {
					public void onClick(View v) {
						onChoice3Click(v);
		    		}; 
		    	});
 	   	((LinearLayout)findViewById(R.id.llSelBtnLine4)).setOnClickListener(
 	   			new View.OnClickListener() {
					public void onClick(View v) {
						onChoice4Click(v);
		    		}; 
		    	});
 	   	((LinearLayout)findViewById(R.id.llSelBtnLine5)).setOnClickListener(
 	   			new View.OnClickListener() {
					public void onClick(View v) {
						onChoice5Click(v);
		    		}; 
		    	});
		
		// The tag holds the slot index, so one shared handler can tell which choice was tapped.
		for (int i = 0; i < selImageIds.length; i++) {
			ImageView icon = (ImageView)findViewById(selImageIds[i]);
			if (icon != null) {
				icon.setTag(Integer.valueOf(i));
				
				icon.setOnClickListener(
		    			new View.OnClickListener() {
							public void onClick(View v) {
								onSelImageClick(v);
				    		}; 
				    	});
			}
			
		}
		for (int i = 0; i < speakButtonIds.length; i++) {
			ImageView icon = (ImageView)findViewById(speakButtonIds[i]);
			if (icon != null) {
				icon.setTag(Integer.valueOf(i));
				icon.setOnClickListener(
		    			new View.OnClickListener() {
							public void onClick(View v) {
								onSpeakClick(v);
				    		}; 
				    	});
			}
		}
		
		// The question is sized here as well as in onResume, so it is correct before the first
		// resume.
		TextView tvQuiz = (TextView)findViewById(R.id.tvQuiz);
		tvQuiz.setTextSize(fontSize + 2);
		final ScrollView frameScroll = (ScrollView) findViewById(R.id.ScrollFrame);
		// In manual mode a rightward swipe over the scroll frame acts like the visible next
		// button.
		frameScroll.setOnTouchListener(new View.OnTouchListener() {
		    float downX, downY;
		    @Override
		    public boolean onTouch(View arg0, MotionEvent event) {
		        switch (event.getAction()) 
		        {
		            // Returning false on down keeps normal scrolling; the start point is stored
		            // for the check on up.
		            case MotionEvent.ACTION_DOWN: 
		                downX = event.getRawX();
		                downY = event.getRawY();
		                return false;
		            case MotionEvent.ACTION_UP:
		            	if (handcraftMode) {
			                float upX = event.getRawX();
			                // With defaultWidth 1080 the finger must move right by more than 216
			                // and drift vertically by less than 54 to count as a swipe.
			                if (Math.abs(upX - downX) > AppUtil.defaultWidth/5 && downX < upX) { // scroll right
			                	if (Math.abs(event.getRawY() - downY) < AppUtil.defaultWidth/20) {
				                	Button nextButton = (Button) findViewById(R.id.btnNextQuiz);
				                	if (nextButton != null && nextButton.getVisibility() == View.VISIBLE) {
				                		// callOnClick returns true only when a click listener is
				                		// attached, and only then is the touch consumed.
				                		boolean isClicked = nextButton.callOnClick();
				                		if (isClicked) {  // click
				                			return true;
				                		}
				                	}
			                	}
			                }
		            	}
		            }
		        return false;
		    }
		});
	}	
		
	/**
	 * Switches the title and answer bars between horizontal and vertical layout, rebuilds the
	 * banner and redraws the clock for the new layout.
	 */
	private void applyOrientation(int orientation) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				                                                         LinearLayout.LayoutParams.FILL_PARENT);
		if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
			((LinearLayout) findViewById(R.id.title_bar_ctrl_hv)).setOrientation(LinearLayout.HORIZONTAL);
			View hideElement = findViewById(R.id.horizontal_hide);
			hideElement.setVisibility(View.GONE);
			
			((LinearLayout) findViewById(R.id.quiz_answer_bar_ctrl_hv)).setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout topFrame = (LinearLayout) findViewById(R.id.tqab_top_frame);
			
			View answerFrame = findViewById(R.id.tqab_answer_frame);
			answerFrame.setVisibility(View.GONE);
			topFrame.setLayoutParams(params);
			
		} else if (Configuration.ORIENTATION_PORTRAIT == orientation) {
			((LinearLayout) findViewById(R.id.title_bar_ctrl_hv)).setOrientation(LinearLayout.VERTICAL);
			View hideElement = findViewById(R.id.horizontal_hide);
			hideElement.setVisibility(View.VISIBLE);
			
			((LinearLayout) findViewById(R.id.quiz_answer_bar_ctrl_hv)).setOrientation(LinearLayout.VERTICAL);
			LinearLayout topFrame = (LinearLayout) findViewById(R.id.tqab_top_frame);
			topFrame.setLayoutParams(params);
			
			View answerFrame = findViewById(R.id.tqab_answer_frame);
			answerFrame.setVisibility(View.GONE);
        }
		// The old banner is removed and destroyed before a new one is attached; any exception
		// leaves the screen without a banner.
		try {
			// recreate the banner for the new layout
			LinearLayout layoutAdmob = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
			if (adView != null) {
				if (layoutAdmob != null) {
					layoutAdmob.removeView(adView);
				}
				adView.removeAllViews();
				adView.destroy();
				adView = null;
			}
			// A banner is created only when the container was made visible in onCreate and the
			// device was online then.
			if (layoutAdmob != null && layoutAdmob.getVisibility() == View.VISIBLE && online) {
				adView = new AdView(this);
			}
			if (adView != null) {
				adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
				adView.setAdSize(AdSize.BANNER);
				layoutAdmob.addView(adView);
				adView.loadAd(new AdRequest.Builder().build());
			}
		} catch (Exception e) {
			
		}
		// In countdown mode the remaining time kept in WordSelector is drawn at once; otherwise
		// the elapsed session time is drawn on the UI thread.
		if (timeLimit && !handcraftMode) {
			showElapsedTime(WordSelector.getInstance().getLastTime());
		} else {			
			refreshChronometer();
		}
	}
	
	/**
	 * Gives a checkbox the platform medium text appearance, using the Context overload below API
	 * 23.
	 */
	private void styleCheckBox(CheckBox box) {
		int textSize = android.R.style.TextAppearance_Medium;
		// setTextAppearance(int) exists only from API 23, so older releases use the overload that
		// takes a Context.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			box.setTextAppearance(textSize);
		} else {
			box.setTextAppearance(this, textSize);
		}
	}
	
	/**
	 * Paints the container with a vertical gradient from white to a random light color.
	 */
	private void applyRandomBackground() {
		try {
			// Ranges: red 190..255, green 240..255, blue 190..205; the three random swaps then
			// move these ranges between channels.
			int red = (int) (1024 * Math.random()) % 66 + 190;
			int green = (int) (1024 * Math.random()) % 16 + 240;
			int blue = (int) (1024 * Math.random()) % 16 + 190;
			if (Math.random() > 0.5) {
				int temp = green;
				green = red;
				red = temp;
			}
			if (Math.random() > 0.5) {
				int temp = blue;
				blue = red;
				red = temp;
			}
			if (Math.random() > 0.5) {
				int temp = blue;
				blue = green;
				green = temp;
			}
			int color = Color.rgb(red, green, blue);
			View view = (View) findViewById(R.id.testcontainer);
			// The gradient runs from opaque white at the top to the random color at the bottom.
			int[] colors = new int[] { 0xFFFFFFFF,color };
			GradientDrawable.Orientation orient = GradientDrawable.Orientation.TOP_BOTTOM;
			GradientDrawable myGrad = new GradientDrawable(orient, colors);
			myGrad.setCornerRadius(0f);
			view.setBackground(myGrad);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Parses the HTML that showQuiz builds, such as the colored font tags of the hints, using the
	 * flagged overload from API 24 on.
	 */
	private Spanned toSpanned(String html) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
		} else {
			return Html.fromHtml(html);
		}
	}

	/**
	 * Returns the label for one choice: its meaning with HTML stripped when the question asks for
	 * meanings, otherwise its tag-stripped "JN" or "Hr" value; a null entry gives null.
	 */
	private String pickQuizText(Map q, boolean quizMeaning) {
		String str = null;
		if (q != null) {
	        if (quizMeaning) {
	        	str = AppUtil.stripHtmlIfNeeded(WordSelector.getInstance().getMeaning(q));
	        } else {
	        	// eCSH prefers "Hr" and falls back to "JN"; the other kinds use the reverse order.
	        	if (quizKind == QuizKind.eCSH) {
	        		str = AppUtil.stripTags((String)q.get("Hr"));
	        		if (str == null || str.length() == 0) {
	        			str = AppUtil.stripTags((String)q.get("JN"));
	        		}
	        	} else {
	        		str = AppUtil.stripTags((String)q.get("JN"));
	        		if (str == null || str.length() == 0) {
	        			str = AppUtil.stripTags((String)q.get("Hr"));
	        		}
	        	}
	        } 
		}
        return str;
	}
	
	/**
	 * Renders the question and, unless already answered, the five choice labels, check icons,
	 * speaker buttons and counters; it does nothing when no question is loaded.
	 */
	private void showQuiz() {
		if (currentQuiz == null) {
			return;
		}
		String strQuiz = null;
		boolean isQuizInMeaning = false;
		// For eCSM and eCSH the question is the meaning and the choices show words; for the
		// remaining kinds the question is a word and the choices show meanings.
		switch (quizKind) {
			case eCSM:
				lastAnswer = (String)currentQuiz.get("JN");
				strQuiz = WordSelector.getInstance().getMeaning(currentQuiz); 
				isQuizInMeaning = false;				
				break;
			case eCSH:
				lastAnswer = (String)currentQuiz.get("Hr");
				strQuiz = WordSelector.getInstance().getMeaning(currentQuiz); 				
				isQuizInMeaning = false;
				break;
			// Both branches give the same answer; the branch only decides whether "Hr" or "JN" is
			// shown as the question.
			case eHSC:
				strQuiz = (String)currentQuiz.get("Hr");
				if (strQuiz != null && strQuiz.length() != 0) {	
					lastAnswer = WordSelector.getInstance().getMeaning(currentQuiz);
				} else {
					lastAnswer = WordSelector.getInstance().getMeaning(currentQuiz);
					strQuiz = (String)currentQuiz.get("JN");					
				}
				isQuizInMeaning = true;
				break;
			// Listening questions use the same text as eMSC; further below the text is hidden and
			// spoken instead.
			case eLisen:
			case eMSC:
				// msc
				strQuiz = (String)currentQuiz.get("JN");
				if (strQuiz != null && strQuiz.length() != 0) {	
					lastAnswer = WordSelector.getInstance().getMeaning(currentQuiz);
				} else {
					lastAnswer = WordSelector.getInstance().getMeaning(currentQuiz);
					strQuiz = (String)currentQuiz.get("Hr");
				}
				isQuizInMeaning = true;
				break;
			default:
				break;
		}
		// When the question would be null or equal to its own answer, the kind is changed to eCSH
		// for this question; for example, a "JN" equal to the meaning under eMSC.
		if (!(quizKind == QuizKind.eCSH || quizKind == QuizKind.eHSC)) {
			if (strQuiz == null || strQuiz.equals(lastAnswer)) {
				quizKind = QuizKind.eCSH;
				lastAnswer = (String)currentQuiz.get("Hr");
				strQuiz = WordSelector.getInstance().getMeaning(currentQuiz);
	
				isQuizInMeaning = false;
			}
		}
		// Text hints add the other spelling in colored HTML, in brackets or braces, before or
		// after the question.
		if (textHint) {
			switch (quizKind) {
				case eCSM: {
					String hiragana = (String)currentQuiz.get("Hr");
					if (hiragana != null && hiragana.length() > 0) {
						StringBuilder builder = new StringBuilder();
						builder.append("<font color=\"#EE8800\">[").append(hiragana).append("]</font> ").append(strQuiz);
						strQuiz = builder.toString();
					}
					break;
				}
				case eCSH: {
					String japanese = (String)currentQuiz.get("JN");
					if (japanese != null && japanese.length() > 0) {
						StringBuilder builder = new StringBuilder();
						builder.append("<font color=\"#EE8800\">{").append(japanese).append("}</font> ").append(strQuiz);
						strQuiz = builder.toString();
					}				
					break;
				}
				// These cases rebuild the question from the entry itself, replacing the text
				// chosen in the switch above.
				case eHSC:
					strQuiz = (String)currentQuiz.get("Hr");
					if (strQuiz != null && strQuiz.length() != 0) {
						String japanese = (String)currentQuiz.get("JN");
						if (japanese != null && japanese.length() > 0) {
							StringBuilder builder = new StringBuilder();
							builder.append(strQuiz).append(" <font color=\"#EE8800\">[").append(japanese).append("]</font>");
							strQuiz = builder.toString();
						}	
					} else {
						strQuiz = (String)currentQuiz.get("JN");
					}
					break;
				case eLisen:
				case eMSC:
					// msc
					strQuiz = (String)currentQuiz.get("JN");
					if (strQuiz != null && strQuiz.length() != 0) {
						String hiragana = (String)currentQuiz.get("Hr");
						if (hiragana != null && hiragana.length() > 0) {
							StringBuilder builder = new StringBuilder();
							builder.append(strQuiz).append(" <font color=\"#EE8800\">[").append(hiragana).append("]</font>");
							strQuiz = builder.toString();
						}	
					} else {
						strQuiz = (String)currentQuiz.get("Hr");
					}
					break;
				default:
					break;
			}
		}
		
		// toSpanned parses the text because the hints may contain font tags.
		TextView tvQuiz = (TextView)findViewById(R.id.tvQuiz);
		Spanned sp = toSpanned(strQuiz);
		tvQuiz.setText(sp);
        tvQuiz.setMovementMethod(new ScrollingMovementMethod());
        // Speech prefers "Hr"; characters from the class below become spaces before the text
        // reaches the speech engine.
        speechText = (String)currentQuiz.get("Hr");
        if (speechText == null || speechText.length() == 0) {
        	speechText = (String)currentQuiz.get("JN");
        }
        if (speechText != null) {
        	speechText = speechText.replaceAll("[,.~\u2026-]", " ");
        }
        ImageView ivSpeech = (ImageView)findViewById(R.id.ivSpeech);
        // The speaker icon appears for listening questions or when sound hints are on; listening
        // questions hide the text unless text hints are also on.
        if (quizKind == QuizKind.eLisen || soundHint) {
        	ivSpeech.setOnClickListener(
             			new View.OnClickListener() {
       					public void onClick(View v) {
       						speakQuestion(v);
       					}; 
              	});
            ivSpeech.setVisibility(View.VISIBLE);
            tvQuiz.setVisibility(!textHint && quizKind == QuizKind.eLisen ? View.GONE : View.VISIBLE);
            
            if (quizKind == QuizKind.eLisen) {
            	// After 600 ms the question is spoken without the cancel flag, so no toast appears
            	// if speech is not available.
            	new Handler().postDelayed(new Runnable() {
            		public void run() {
            			speakQuestionDelayed();
            		}
            	}, 600);
            }
        } else {
        	ivSpeech.setVisibility(View.GONE);
        	tvQuiz.setVisibility(View.VISIBLE);
        }
        
		// After an answer, redrawing must keep the marks and the revealed choices, so the code
		// stops here.
		if (answered) return;
		
		// choices must hold five entries at this point, because slots 0..4 are read directly.
		TextView itemChoice = (TextView)findViewById(R.id.tvSelButton1);
		itemChoice.setTextSize(fontSize + 2);	
		itemChoice.setText(toSpanned(pickQuizText((Map) choices.get(0), isQuizInMeaning)));

		itemChoice = (TextView)findViewById(R.id.tvSelButton2);
		itemChoice.setTextSize(fontSize + 2);	
		itemChoice.setText(toSpanned(pickQuizText((Map) choices.get(1), isQuizInMeaning)));
			
		itemChoice = (TextView)findViewById(R.id.tvSelButton3);
		itemChoice.setTextSize(fontSize + 2);
		itemChoice.setText(toSpanned(pickQuizText((Map) choices.get(2), isQuizInMeaning)));;
		
		itemChoice = (TextView)findViewById(R.id.tvSelButton4);
		itemChoice.setTextSize(fontSize + 2);
		itemChoice.setText(toSpanned(pickQuizText((Map) choices.get(3), isQuizInMeaning)));
			
		itemChoice = (TextView)findViewById(R.id.tvSelButton5);
		itemChoice.setTextSize(fontSize + 2);
		itemChoice.setText(toSpanned(pickQuizText((Map) choices.get(4), isQuizInMeaning)));
		
		// Every check is reset to the empty, enabled state for the new question.
		for (int i = 0; i < selImageIds.length; i++) {
			ImageView selImage = (ImageView)findViewById(selImageIds[i]);
			if (selImage != null) {
				selImage.setBackgroundResource(R.drawable.check_bg_gr);
				selImage.setImageResource(R.drawable.check_fg_emt);
				selImage.setEnabled(true);
			}
		}
		for (int i = 0; i < speakButtonIds.length; i++) {
			View speakButton = (View)findViewById(speakButtonIds[i]);
			if (speakButton != null) {
				// Speaker buttons appear only with sound hints, for entries with a "Ch" key, and
				// only for eCSM and eCSH, where the choices are words.
				speakButton.setVisibility(soundHint && ((Map) choices.get(i)).containsKey("Ch")
						        && quizKind != QuizKind.eHSC && quizKind != QuizKind.eMSC && quizKind != QuizKind.eLisen
						          ? View.VISIBLE : View.GONE);
			}
		}
		
		if (!missionMode) {
			TextView tvCount = (TextView)findViewById(R.id.tvQuizCount);
			
	        // The total is the smaller of the session size and AppUtil.testCount; for example 50
	        // and 20 give "3/20" on the third question.
	        int maxQuesNum = WordSelector.getInstance().getSessionCount();
	        int inputQuesNum = AppUtil.testCount;
	        if (inputQuesNum < maxQuesNum) {
	        	maxQuesNum = inputQuesNum;
	        }	
			tvCount.setText(String.valueOf(WordSelector.getInstance().getSessionIndex()) + "/" + String.valueOf(maxQuesNum));
			
			TextView tvCorrectCount = (TextView)findViewById(R.id.tvCorrect);
			tvCorrectCount.setText(String.valueOf(WordSelector.getInstance().hitCount));
			
			TextView tvWrongCount = (TextView)findViewById(R.id.tvAcross);
			tvWrongCount.setText(String.valueOf(WordSelector.getInstance().missCount));
		}
		
		TextView tvScore = (TextView)findViewById(R.id.tvScore);
		tvScore.setText(String.valueOf(WordBook.getInstance().getTotalScore()));

	}
	
	/**
	 * Forwards a popup menu selection to handleMenuItem.
	 */
	private void onOptionMenuItem(PopupMenu menu, int id) {		
		handleMenuItem(id);
	}
	
	/**
	 * Handles the ids given to the popup items in showOptionMenu and returns false for any other
	 * id.
	 */
	private boolean handleMenuItem(int itemId) {
		SharedPreferences.Editor prefs;
		switch (itemId) {
			case 0:
				startActivity(new Intent(this, SettingActivity.class));
				return true;
			case 1: // read answer
				readVocab = !readVocab; 
				Toast.makeText(getApplication(), readVocab ? R.string.on : R.string.off, Toast.LENGTH_SHORT).show();
				prefs = AppUtil.getPrefsEditor(this);
    	        prefs.putBoolean("game_read_vocab", readVocab);
    	        prefs.apply();
				return true;
			case 2: // Sound effects
				soundEffect = !soundEffect; 
				Toast.makeText(getApplication(), soundEffect ? R.string.on : R.string.off, Toast.LENGTH_SHORT).show();
				prefs = AppUtil.getPrefsEditor(this);
    	        prefs.putBoolean("game_sound_effect", soundEffect);
    	        prefs.apply();
    	        return true;
			// The timer is paused while the delay dialog is open; saveDelay starts it again after
			// a value is picked.
			case 3: {// Delay
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.settestingdelay);
				builder.setIcon(R.drawable.stopwatch);
				builder.setItems(R.array.testingdelay_ary, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int selection) {
						pickDelay(dialog, selection);
					}}
				);
				builder.show();
				stopTimer();
				return true;
			}
			// The five checkboxes start from the current flags, and only OK copies them back
			// through saveTestKinds.
			case 4: {// Test kind
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.testingKind);
				ScrollView scroll = new ScrollView(this);
				LinearLayout subColumnLayout = new LinearLayout(this);
				subColumnLayout.setOrientation(LinearLayout.VERTICAL);
				subColumnLayout.setBackgroundColor(Color.LTGRAY);
				final CheckBox kindCSM = new CheckBox(this);
				kindCSM.setText(R.string.testingCSM);
				styleCheckBox(kindCSM);
				kindCSM.setChecked(kindCSMEnabled);
				subColumnLayout.addView(kindCSM);
				
				final CheckBox kindCSH = new CheckBox(this);
				kindCSH.setText(R.string.testingCSH);
				styleCheckBox(kindCSH);
				kindCSH.setChecked(kindCSHEnabled);
				subColumnLayout.addView(kindCSH);
				final CheckBox kindMSC = new CheckBox(this);
				kindMSC.setText(R.string.testingMSC);
				styleCheckBox(kindMSC);
				kindMSC.setChecked(kindMSCEnabled);
				subColumnLayout.addView(kindMSC);
				final CheckBox kindHSC = new CheckBox(this);
				kindHSC.setText(R.string.testingHSC);
				styleCheckBox(kindHSC);
				kindHSC.setChecked(kindHSCEnabled);
				subColumnLayout.addView(kindHSC);
				
				final CheckBox kindListen = new CheckBox(this);
				kindListen.setText(R.string.testingLisen);
				styleCheckBox(kindListen);
				kindListen.setChecked(kindListenEnabled);
				subColumnLayout.addView(kindListen);
				
				scroll.addView(subColumnLayout);
        		
        		builder.setView(scroll);
        		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {	
						public void onClick(DialogInterface dialog, int id) {
							saveTestKinds(kindCSM, kindCSH, kindMSC, kindHSC, kindListen, dialog, id);
					}});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							cancelDialog(dialog, id);
				}});

				builder.show();
        
				return true;	
			}
			case 5: 
				// stopTimer must run while the old mode is still set so that it stops the timer
				// that is actually running; startTimer then starts the one for the new mode.
				stopTimer();
				handcraftMode = !handcraftMode; 
				Toast.makeText(getApplication(), handcraftMode ? R.string.testingManualMode : R.string.testingExamMode, Toast.LENGTH_SHORT).show();
				startTimer();
				prefs = AppUtil.getPrefsEditor(this);
    	        prefs.putBoolean("m_bHandcraftMode", handcraftMode);
    	        prefs.apply();
				return true;
			default:
				return false;
		}
	}
	/**
	 * Stores the checkbox states in fields and preferences; the new kinds apply from the next
	 * loadNextQuiz, and any exception is ignored.
	 */
	private void saveTestKinds(CheckBox kindCSM, CheckBox kindCSH, CheckBox kindMSC, CheckBox kindHSC, CheckBox kindListen, DialogInterface dialog, int id) {
		dialog.dismiss();
		try {
    		kindCSMEnabled = kindCSM.isChecked();
    		kindCSHEnabled = kindCSH.isChecked();
    		kindMSCEnabled = kindMSC.isChecked();
    		kindHSCEnabled = kindHSC.isChecked();
        	kindListenEnabled = kindListen.isChecked();
        	
        	SharedPreferences.Editor prefs = AppUtil.getPrefsEditor(this);
	        prefs.putBoolean("m_bTestKindCSM", kindCSMEnabled);
	        prefs.putBoolean("m_bTestKindCSH", kindCSHEnabled);   
	        prefs.putBoolean("m_bTestKindMSC", kindMSCEnabled);
	        
	        prefs.putBoolean("m_bTestKindHSC", kindHSCEnabled); 
	        prefs.putBoolean("m_bTestKindLisen", kindListenEnabled);
	        prefs.apply();
	        	
    	} catch (Exception ignore) {
    	}
	}
	/**
	 * Static because it only cancels the dialog it is given.
	 */
	private static void cancelDialog(DialogInterface dialog, int id) {
		dialog.cancel();
	}
	/**
	 * Opens a 0..10 picker for the delay chosen in the list: 0 is the correct delay, 2 is
	 * WordSelector.defaultUnit in quarter seconds, and any other index is the wrong delay.
	 */
	private void pickDelay(DialogInterface dialog, int selection) {
		dialog.dismiss();
		int min=0, max=10, curValue;
		String unitKey = "sec";
		switch (selection) {
			case 0:
				curValue = correctDelay;
				break;
			case 2:
				curValue = WordSelector.getInstance().defaultUnit;
				unitKey = "quarter sec";
				break;
			default:
				curValue = wrongDelay;
				break;
		}
		// The callback needs a final copy of the list index to tell saveDelay which value to
		// store.
		final int lastSelection = selection;
		AppUtil.showRangePicker(this, min, max, curValue, unitKey, new AppUtil.IntValueCallback() {
			@Override
			public void onValueSelected(int selectedValue) {
				saveDelay(lastSelection, selectedValue);
			}
		});
	}
	
	/**
	 * Stores the picked value under the key for its list index, then restarts the timer that
	 * handleMenuItem stopped.
	 */
	private void saveDelay(int selection, int curValue) {
		SharedPreferences.Editor prefs = AppUtil.getPrefsEditor(this);
		switch (selection) {
			case 0: { 
				correctDelay = curValue; 
	        	prefs.putInt("test_nCorrectDelay", correctDelay);
	        	break;
			}
			case 1: { 
				wrongDelay = curValue; 
	        	prefs.putInt("test_nWrongDelay", wrongDelay);
	        	break;
			}
			// This value is kept on WordSelector rather than in a field here, and it is saved
			// under "test_trans_delay".
			case 2: 
				WordSelector.getInstance().defaultUnit = curValue;
				prefs.putInt("test_trans_delay", curValue);
				break;
			default:
				break;
		}
	    prefs.apply();
	    startTimer();
	}	
	
	/**
	 * Builds and shows the option popup; while one is showing, the call returns without creating
	 * another.
	 */
	private boolean showOptionMenu(View anchor) {
		if (optionMenu != null && optionMenu.isShowing()) {
			return true;
		}
		optionMenu = new PopupMenu(this, 1);
		optionMenu.setOnItemClickListener(new PopupMenu.OnItemClickListener() {
			@Override
			public void onItemClick(PopupMenu menu, int id) {
				onOptionMenuItem(menu, id);		
			}
		});
		
		// The mode item is offered only outside mission mode, and its label names the mode it
		// would switch to.
		if (!missionMode) {
			optionMenu.addItem(0, 5, 0, !handcraftMode ? R.string.testingManualMode : R.string.testingExamMode);
		}
		optionMenu.addItem(0, 2, 0, R.string.game_sound_switch);
		optionMenu.addItem(0, 1, 0, R.string.game_engvoice_switch);
		optionMenu.addItem(0, 3, 0, R.string.settestingdelay);
		optionMenu.addItem(0, 4, 0, R.string.testingKind);
		optionMenu.addItem(0, 0, 0, R.string.setting);
		optionMenu.show(anchor);
		optionMenu.setAnimStyle(4);
		
		return true;
	}
	
	/**
	 * Toggles the time limit and saves it; manual mode ignores the tap because it never uses the
	 * countdown.
	 */
	private void onChronometerClick(View v)  {
		if (!handcraftMode) {
			// Stopped before the flag flips so that stopTimer still sees the running countdown or
			// clock thread.
			stopTimer();
			timeLimit = !timeLimit;
    		Toast.makeText(getApplication(), timeLimit ? R.string.testingTimeLimitOn : R.string.testingTimeLimitOff, Toast.LENGTH_SHORT).show();
    		startTimer();
    		SharedPreferences.Editor prefs = AppUtil.getPrefsEditor(this);
            prefs.putBoolean("m_bTimeLimit", timeLimit);
            prefs.apply();
		}
	}
	/**
	 * The false cancel flag means that no toast is shown when speech is unavailable during the
	 * automatic playback.
	 */
	private void speakQuestionDelayed() {
		speak(speechText, false);
	}
	/**
	 * A tap passes true, so an unavailable engine produces a toast.
	 */
	private void speakQuestion(View v)  {
		speak(speechText, true);
	}
	
	/**
	 * Shows the four hint modes and pauses the timer while the menu is open; onHintModeSelected
	 * starts it again.
	 */
	private void onHintClick(View v)  {
		ActionMenu menu = new ActionMenu(this, 0);
		menu.addItem(0, R.string.testingHintOff);
		menu.addItem(1, R.string.testingHintSound);
		menu.addItem(2, R.string.testingHintText);
		menu.addItem(3, R.string.testingHintBoth);
		menu.setOnItemClickListener(new ActionMenu.OnItemClickListener() {
			public void onItemClick(ActionMenu menu, int which) {
				onHintModeSelected(menu, which);
			}
		});
	  	menu.show(v);
    	stopTimer();
	}
	
	private void onHintModeSelected(ActionMenu menu, int which)  {
		// Item 1 turns on sound, 2 turns on text, 3 turns on both, and 0 turns both off.
		soundHint = which == 1 || which == 3;
		textHint = which == 2 || which == 3;
		// showQuiz redraws the question with the new hints; after an answer it stops before
		// resetting the choices.
		showQuiz();
		ImageView hint = (ImageView)findViewById(R.id.ivHint);
		hint.setImageResource(soundHint || textHint ? R.drawable.lighter_on : R.drawable.lighter_off);
		startTimer();
	}
	
	/**
	 * Opens the note menu for the choice whose slot is stored in the button's tag.
	 */
	private void onNoteClick(View v) {
		int index = (Integer)v.getTag();
		if (noteBook != null && index < choices.size()) {
			noteBook.show(v, (Map) choices.get(index));
		}
	}
	
	
	/**
	 * Reveals one choice as its word plus meaning, and in manual mode adds the note, speaker and
	 * check controls for that slot; slots beyond the five views are ignored.
	 */
	private void showChoice(int index) {
		if (index >= selTextIds.length) {
			return;
		}
		TextView itemChoice = (TextView)findViewById(selTextIds[index]);
		if (itemChoice != null) {
			Map item = (Map) choices.get(index);
			String jpn = (String)item.get("JN");			
			String hira = (String)item.get("Hr");
			String _Jpn = AppUtil.stripTags(jpn);
			String _Hira = AppUtil.stripTags(hira);
			// The label is built as "JN/Hr meaning", dropping the parts that are missing; for
			// example "A", "b" and "c" give "A/b c".
			String text = _Jpn;
			if (_Hira != null) {
				if (text != null && text.length() > 0) {
					text = text + "/" + _Hira;
				} else {
					text = _Hira;
				}
			}
			
			String meaning2 = WordSelector.getInstance().getMeaning(item);
			meaning2 = AppUtil.stripHtmlIfNeeded(meaning2);
			if (meaning2 != null) {
				if (text != null && text.length() > 0) {
					text += " " + meaning2;
				} else {
					text = meaning2;
				}
			}
			if (text != null) {
				itemChoice.setText(text);	
				View contentButton = (View)findViewById(contentButtonIds[index]);
				// Only manual mode shows the note button and turns the check into a speaker style
				// that stays enabled.
				if (handcraftMode && contentButton != null) {
					contentButton.setVisibility(View.VISIBLE);
					if (noteBook == null) {
						noteBook = new WordMenu(this);
					}
					// The icon shows whether WordMenu already has a saved file for this "Hr"/"JN"
					// pair.
					contentButton.setBackgroundResource(noteBook.hasSavedFile(hira, jpn) ? R.drawable.note_book : R.drawable.arrow_right);
					int resId = 0;
					// The overlay icon is used only when WordSelector.isUsingUsiKey() is true and
					// the entry has a "UsI" key; otherwise resource 0 clears it.
					if (WordSelector.getInstance().isUsingUsiKey()) {
						boolean withdot = item.containsKey("UsI");
						resId = withdot ? R.drawable.user_upright : 0;
					}
					((ImageView) contentButton).setImageResource(resId);
					contentButton.setTag(Integer.valueOf(index));
					contentButton.setOnClickListener(
			    			new View.OnClickListener() {
								public void onClick(View v) {
									onNoteClick(v);
					    		}; 
					    	});
					ImageView check = (ImageView)findViewById(selImageIds[index]);
					check.setBackgroundResource(R.drawable.check_bg_spk);
					check.setEnabled(true);
					
					View speakButton = (View)findViewById(speakButtonIds[index]);
					speakButton.setVisibility(View.VISIBLE);
				}
			} else {
				// A choice with no text at all gets a dark, disabled check.
				ImageView check = (ImageView)findViewById(selImageIds[index]);
				check.setBackgroundResource(R.drawable.check_bg_dk);
				check.setEnabled(false);
			}
		}
	}
	/**
	 * Before an answer, tapping a check answers with that slot; afterwards it speaks that choice,
	 * the same way onSpeakClick does.
	 */
	private void onSelImageClick(View v) {
		int index = ((Integer)v.getTag()).intValue();
		if (answered) {
			Map item = (Map) choices.get(index);
			String hira = (String)item.get("Hr");
			String jp = hira;
			if (jp == null || jp.length() == 0) {
				jp = (String)item.get("JN");
			}
			if (jp != null && jp.length() > 0) {
				jp = jp.replaceAll("[,.~\u2026-]", " ");
				speak(jp, true);
			}
			
		} else {
			answerQuiz(index, true);
		}
	}
	
	/**
	 * Speaks the "Hr" text of the tapped choice, or "JN" when "Hr" is empty, with the same
	 * punctuation replaced.
	 */
	private void onSpeakClick(View v) {
		int index = ((Integer)v.getTag()).intValue();
		Map item = (Map) choices.get(index);
		String hira = (String)item.get("Hr");
		String jp = hira;
		if (jp == null || jp.length() == 0) {
			jp = (String)item.get("JN");
		}
		if (jp != null && jp.length() > 0) {
			jp = jp.replaceAll("[,.~\u2026-]", " ");
			speak(jp, true);
		}
	}
	
	/**
	 * Each row passes its fixed slot with quick set, so a wrong row is marked and revealed.
	 */
	private void onChoice1Click(View v) { answerQuiz(0, true); }
	private void onChoice2Click(View v) { answerQuiz(1, true); }
	private void onChoice3Click(View v) { answerQuiz(2, true); }
	private void onChoice4Click(View v) { answerQuiz(3, true); }
	private void onChoice5Click(View v) { answerQuiz(4, true); }
	
	/**
	 * currentIndex + 1 never equals the correct slot, and quick false keeps answerQuiz from
	 * marking any slot, so the question counts as unanswered.
	 */
	private void onCrowClick(View v) { answerQuiz(currentIndex + 1, false); }
	
	/**
	 * Returns RESULT_OK to the caller.
	 */
	private void onNextClick(View v) {
		setResult(RESULT_OK,null);
		finish();
	}
	
	/**
	 * Formats milliseconds as "mm:ss", or as bare seconds when timeLimitStyle is 1 and under a
	 * minute; for example 75000 gives "01:15" and 42000 gives "42".
	 */
	private void showElapsedTime(long elapsedTime) {
		try {
    		// set elapsed time
	    	Chronometer time = (Chronometer) findViewById(R.id.crChronometer);
	    	// Integer division drops the sub-second part, so 1999 ms shows as 1 second.
	    	int totalSec = (int)(elapsedTime / 1000);
			int min = totalSec / 60;
			int sec = totalSec % 60;
			String str;
			if (timeLimitStyle == 1 && min == 0) {
				str = String.format(Locale.getDefault(), "%02d", sec);
			} else {
				str = String.format(Locale.getDefault(), "%02d:%02d", min, sec);
			}
			time.setText(str);
		} catch (Exception e) {
			
		}
	}
	
	
	/**
	 * Starts a countdown for the time left in WordSelector, ticking once per second, and returns
	 * the running timer.
	 */
	private CountDownTimer startCountDown() {
		 CountDownTimer timer = new CountDownTimer(WordSelector.getInstance().getLastTime(), 1000) {
			 public void onTick(long millisUntilFinished) {
				 // Writing the remaining time back lets a timer restarted after a pause or a menu
				 // continue from here rather than from the full limit.
				 WordSelector.getInstance().setLastTime(millisUntilFinished);
				 showElapsedTime(millisUntilFinished);				 
			 }
			 // A timeout marks timeUp and answers with a wrong slot without the quick flag, so
			 // answerQuiz takes its time-up branch.
			 public void onFinish() {
				 timeUp = true;
				 WordSelector.getInstance().setLastTime(0);
				 showElapsedTime(0);
				 answerQuiz(currentIndex + 1, false);
			 }
		 };
		 return timer.start();
	}
	
	/**
	 * Starts the clock thread in elapsed mode or the countdown in limit mode; each path does
	 * nothing if its timer already exists.
	 */
	private void startTimer() {
    	// Elapsed mode applies whenever there is no limit or manual mode is on; stopTimer tests
    	// the same condition, so both flags must be unchanged between the two calls.
    	if (!timeLimit || handcraftMode) {
    		if (clockThread == null) {
    			RefreshTask task = new RefreshTask();
    			clockThread = new Thread(task);
    			clockThread.start();
    		}
    	} else {
    		if (countDownTimer == null) {
    			countDownTimer = startCountDown();
    		}
    	}
	}
	/**
	 * Interrupts the clock thread or cancels the countdown, whichever the current flags select,
	 * and clears the reference so startTimer can create a new one.
	 */
	private void stopTimer() {
		if (!timeLimit || handcraftMode) {
			if (clockThread != null) {
				clockThread.interrupt();
			}
			clockThread = null;
    	} else {
    		if (countDownTimer != null) {
    			countDownTimer.cancel();
    		}
    		countDownTimer = null;
    	}
	}
	
	/**
	 * Redraws the elapsed time about once per second until the thread is interrupted.
	 */
	class RefreshTask implements Runnable {
		public void run() {
			while (!Thread.currentThread().isInterrupted()) {
				try {
					refreshChronometer();
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
					// Thread.sleep clears the interrupt flag when it throws, so it is set again
					// here for the loop condition to end the thread.
					Thread.currentThread().interrupt(); 
				} catch (Exception e) {
					
				}
			}
		}
	}
	
	/**
	 * Called from the clock thread, so the view update is posted to the UI thread.
	 */
	public void refreshChronometer() {
		this.runOnUiThread(new Runnable() {
			public void run() {
				updateChronometer();
			}
		});
	}
	
	/**
	 * Elapsed time is measured from the session start kept in WordSelector, so it keeps growing
	 * across questions.
	 */
	private void updateChronometer() {
		long elapsedTime = System.currentTimeMillis() - WordSelector.getInstance().getSessionStartTime();
		showElapsedTime(elapsedTime);
	}
	
	/**
	 * Picks one wrong choice, first with four random tries from the session, then with up to
	 * twenty tries per entry from the whole WordBook; it returns null only when both fail and
	 * WordBook has no entries.
	 */
	private Map pickDistractor(String excluded) {
		Map choice = null;		
		boolean loaded = false;
		// An empty session skips the first phase and goes straight to the WordBook phase.
		int tryMax = WordSelector.getInstance().getSessionCount();
		if (tryMax > 0) {
			for (int k = 4; !loaded && k != 0; k--) {
				// The random draw gives 0..49999, and the modulo maps it onto a session index
				// 0..tryMax-1.
				int i = (int)(50000 * Math.random()) % tryMax;
				choice = WordSelector.getInstance().getWordAt(i);
				String currentText = AppUtil.stripHtmlIfNeeded(WordSelector.getInstance().getMeaning(choice));  
				// An entry is rejected when its meaning is empty or starts with the first comma
				// segment of the question's meaning.
				boolean repeat = (currentText == null || currentText.length() == 0 || currentText.startsWith(excluded));
				if (!repeat) {
					String hira2 = (String)choice.get("Hr");
					String jpn2 = (String)choice.get("JN");
					// A candidate must differ from every entry already chosen by identity, by
					// "Hr", by "JN", and by not starting with that entry's first meaning segment.
					for (int m = 0; !repeat && m < choices.size(); m++) {
						Map choice2 = (Map) choices.get(m);
						if (choice == choice2) {
							repeat = true;
							break;
						}
						String hira1 = (String)choice2.get("Hr");
						if (hira2 != null && hira2.length() > 0 && hira2.equals(hira1)) {
							repeat = true;
							break;
						}
						String jpn1 = (String)choice2.get("JN");
						if (jpn2.length() > 0 && jpn2.equals(jpn1)) {
							repeat = true;
							break;
						}
						String cho1 = AppUtil.stripHtmlIfNeeded(WordSelector.getInstance().getMeaning(choice2)); 
						int index = cho1.indexOf(',');
						if (index != -1) {
							cho1 = cho1.substring(0, index);
						}
						repeat = currentText.startsWith(cho1);
					}
				}
				// The correct entry is never accepted, even if the checks above pass.
				loaded = !repeat && (choice != currentQuiz);
			}			
		}
		// Reached when the four session tries all failed or the session was empty.
		if (!loaded) {
			List users = WordBook.getInstance().getEntries();
			if (users == null || users.size() == 0) {  				
				return null;
			}
			
			// A book with fewer than five usable entries has no fifth distinct choice, so the tries
			// are limited; the last entry drawn is then taken as it is.
			for (int tries = users.size() * 20; !loaded && tries > 0; tries--) {
				// Same rules as the session phase, applied to random entries from WordBook.
				choice = (Map) users.get((int)(500000 * Math.random()) % users.size());
				String currentText = AppUtil.stripHtmlIfNeeded(WordSelector.getInstance().getMeaning(choice));  
				boolean repeat = (currentText == null || currentText.length() == 0 || (currentText.startsWith(excluded))); 
				if (!repeat) {
					String hira2 = (String)choice.get("Hr");
					String jpn2 = (String)choice.get("JN");
					for (int m = 0; !repeat && m < choices.size(); m++) {
						Map choice2 = (Map) choices.get(m);
						if (choice == choice2) {
							repeat = true;
							break;
						}
						String hira1 = (String)choice2.get("Hr");
						if (hira2 != null && hira2.length() > 0 && hira2.equals(hira1)) {
							repeat = true;
							break;
						}
						String jpn1 = (String)choice2.get("JN");
						if (jpn2.length() > 0 && jpn2.equals(jpn1)) {
							repeat = true;
							break;
						}
						String cho1 = AppUtil.stripHtmlIfNeeded(WordSelector.getInstance().getMeaning(choice2)); 
						int index = cho1.indexOf(',');
						if (index != -1) {
							cho1 = cho1.substring(0, index);
						}
						repeat = currentText.startsWith(cho1);
					}
				}
				loaded = !repeat && (choice != currentQuiz);
			}
		}
		return choice;
	}
	
	/**
	 * Outside manual mode it finishes with RESULT_OK after delay seconds, or at once for 0; in
	 * manual mode it shows the next button instead and hides the crow.
	 */
	public void scheduleNextQuiz(final int delay) {
		if (!handcraftMode) {
			// Each second lasts 1200 ms when the answer is read aloud, so a delay of 4 gives 4800
			// ms, or 4000 ms without reading.
			if (delay > 0) {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						finishWithOk();
					}
				}, delay * (readVocab? 1200 : 1000));
   		    } else {
       		 	setResult(RESULT_OK,null);
       		 	finish();	
   		    }
		} else {
			findViewById(R.id.btnNextQuiz).setVisibility(View.VISIBLE);
			findViewById(R.id.ivCrow).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Runs from a delayed handler, possibly after the activity state has changed, so exceptions
	 * are ignored.
	 */
	private void finishWithOk() {
		try {
			setResult(RESULT_OK,null);
	        finish();
		} catch (Exception ignore) {
		}
	}
	
	/**
	 * Scores the answer in the given slot, gives feedback, updates counters and either schedules
	 * the next question or shows the session result; quick is true for a real tap on a choice.
	 */
	private void answerQuiz(int index, boolean quick) {
		// A tap after answering only lets that choice's label grow to ten lines.
		if (answered) {
			if (index < selTextIds.length) {
				TextView itemChoice = (TextView)findViewById(selTextIds[index]);
				itemChoice.setMaxLines(10);
			}
			return;
		}
		answered = true;
		// The countdown is stopped so that onFinish cannot call in again while the answer is
		// shown.
		if (timeLimit && !handcraftMode) {
			stopTimer();
		}
		// The correct slot is always marked, whatever was tapped.
		ImageView check = (ImageView)findViewById(selImageIds[currentIndex]);
		if (check != null) {
			check.setImageResource(R.drawable.check_fg_yes);
		}
		// Manual mode reveals every choice; listening mode reveals only the correct one.
		if (handcraftMode) {
			for (int i = 0; i < selTextIds.length; i++) {
				showChoice(i);
			}
		} else if (quizKind == QuizKind.eLisen) {
			showChoice(currentIndex);
		}
		// The question text is spoken as feedback, without the cancel flag.
		if (readVocab) {
			speak(speechText, false);
		}
		// Same total as in showQuiz: the smaller of the session size and AppUtil.testCount.
		int questionNum = WordSelector.getInstance().getSessionCount();
		int inputQuesNum = AppUtil.testCount;
		if (inputQuesNum < questionNum) {
			questionNum = inputQuesNum;
		}
		String title, message = null;
		int updateResult = -1;
		// A timeout is handled before the slot check, so it wins even if the passed index were
		// correct.
		if (timeUp) {
			title = missionMode ? getString(R.string.mission_expeveryday_nopass) : getString(R.string.test_time_up);
			if (timeLimitStyle == 1) {
				WordSelector.getInstance().missCount++;
				message = getString(R.string.test_incor_right);
				message += AppUtil.stripTags(lastAnswer);
				WordSelector.getInstance().addWrongWord(currentQuiz);
			} else {
				// Style 0 leaves the score unchanged for a timeout; updateResult 0 skips
				// updateScore below.
				updateResult = 0;
			}
		} else if (currentIndex == index) {
			// A correct answer counts a hit and plays the short effect with a 30 ms vibration.
			title = missionMode ? getString(R.string.mission_expeveryday_pass) : getString(R.string.test_correct);
			WordSelector.getInstance().hitCount++;
			
			if (soundEffect) {
				soundPool.play(correctSoundId, volume, volume, 1, 0, 1.0f);
				Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				if (v != null) {
					v.vibrate(30);
				}
			}
			
			// A correct answer before the last question is scored and scheduled here and returns
			// early, so the result dialog is skipped.
			if (WordSelector.getInstance().getSessionIndex() < questionNum) {
				updateResult = 1;
				WordBook.getInstance().updateScore(currentQuiz, updateResult, resetOnWrong);
				Toast.makeText(getApplicationContext(), R.string.test_correct, Toast.LENGTH_SHORT).show();
				scheduleNextQuiz(correctDelay); 
				return;
			}
			// A correct answer on the last question falls through to the end-of-session branch
			// below.
			updateResult = 1; 
		} else {
			// A wrong answer counts a miss, records the word as wrong, and plays the longer effect
			// only for a real tap.
			WordSelector.getInstance().missCount++;
			
			if (quick && soundEffect) {
				soundPool.play(wrongSoundId, volume, volume, 1, 0, 1.0f);
				Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				if (v != null) {
					v.vibrate(80);
				}
			}
			title = missionMode ? getString(R.string.mission_expeveryday_nopass) : getString(R.string.test_incorrect);
			message = getString(R.string.test_incor_right);
			message += AppUtil.stripTags(lastAnswer);  
			WordSelector.getInstance().addWrongWord(currentQuiz);
			// quick false here can only come from the crow button, since a timeout takes the
			// timeUp branch, so the title becomes unanswered.
			if (quick) {
				ImageView wrongCheck = (ImageView)findViewById(selImageIds[index]);
				if (wrongCheck != null) {
					wrongCheck.setImageResource(R.drawable.check_fg_no);
				}
				if (!handcraftMode) {
					showChoice(index);
				}
			} else {
				title = getString(R.string.test_unanswer);
			}
		}
		
		// updateScore receives 1 for correct, -1 for wrong, and is skipped for 0.
		if (updateResult != 0) {
			WordBook.getInstance().updateScore(currentQuiz, updateResult, resetOnWrong);
		}
		
		// Summary of total, hits, misses and score, appended to the result message outside mission
		// mode.
		String summary = getString(R.string.match_head) + String.valueOf(questionNum) + 
					   getString(R.string.test_title3) + String.valueOf(WordSelector.getInstance().hitCount)+
					   getString(R.string.test_title4) + String.valueOf(WordSelector.getInstance().missCount) + 
					   getString(R.string.test_title5) + String.valueOf(WordBook.getInstance().getTotalScore());
		if (!missionMode) {
			TextView tvCount = (TextView)findViewById(R.id.tvQuizCount);
			tvCount.setText(String.valueOf(WordSelector.getInstance().getSessionIndex()) + "/" + String.valueOf(questionNum));
			
			TextView tvCorrectCount = (TextView)findViewById(R.id.tvCorrect);
			tvCorrectCount.setText(String.valueOf(WordSelector.getInstance().hitCount));
			
			TextView tvWrongCount = (TextView)findViewById(R.id.tvAcross);
			tvWrongCount.setText(String.valueOf( WordSelector.getInstance().missCount));
		}		
		
		TextView tvScore = (TextView)findViewById(R.id.tvScore);
		tvScore.setText(String.valueOf(WordBook.getInstance().getTotalScore()));			
		 
		// The session ends when its index reaches the total, or on any timeout under style 0.
		if (WordSelector.getInstance().getSessionIndex() >= questionNum || (timeUp && timeLimitStyle == 0))  {
			if (!missionMode) {				
				if (message != null) {
					message += "\n";
				} else {
					message = "";
				}
				message += summary;
				if (!WordSelector.getInstance().isWrongEmpty()) {
					message += "\n\n" + getString(R.string.incorrect_sum) + ":\n" + WordSelector.getInstance().buildWrongWordsText(true);			
				}			   	
			}
			// A history record with start time, elapsed milliseconds, total, hits and misses is
			// added once per finished session.
			long elapsed = System.currentTimeMillis() - WordSelector.getInstance().getSessionStartTime();
			WordBook.getInstance().addHistory(WordSelector.getInstance().getSessionStartTime(), (int)elapsed, questionNum, WordSelector.getInstance().hitCount, WordSelector.getInstance().missCount);
			resultDialog = new AlertDialog.Builder(test_activity.this);   
	        resultDialog.setTitle(title);
	        // The dialog cannot be cancelled, so Finish is the only way out, and it leads to
	        // onResultDismissed.
	        resultDialog.setCancelable(false);
	        if (message != null) resultDialog.setMessage(message);		
	    	resultDialog.setNeutralButton("Finish", new DialogInterface.OnClickListener() {
	    	     public void onClick(DialogInterface dialog, int whichButton) {
	    	    	 onResultDismissed(dialog, whichButton);
	     	   	 }
	    	});    	   
	    	// The dialog waits correctDelay or wrongDelay seconds, for example 4000 ms after a
	    	// wrong answer with the default of 4.
	    	new Handler().postDelayed(new Runnable() {
		  		public void run() {
		  			showResultDialog();
			  	}
			}, (currentIndex == index ? correctDelay : wrongDelay) * 1000);
	    	
		} else {
			// Only wrong, unanswered or timed-out answers reach this branch, so the next question
			// always waits wrongDelay.
			if (timeUp) {
				Toast.makeText(getApplicationContext(), R.string.test_answer_time_up, Toast.LENGTH_SHORT).show();
			} else if (quick) {
				Toast.makeText(getApplicationContext(), R.string.test_incorrect, Toast.LENGTH_SHORT).show();
			}		
			scheduleNextQuiz(wrongDelay);		
		}
	}
	
	/**
	 * Shows the dialog from the delayed handler; a failure is ignored.
	 */
	private void showResultDialog() {
		try {
			resultDialog.show();
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Speaks text through SpeechTask when online with web speech on, else through TextToSpeech
	 * once WordSelector.active is set; empty or null text is ignored.
	 */
	private void speak(String text, boolean cancelSpeak) {		
		if (text == null || text.length() == 0) {
			return;
		}
		try {
			if (online && useWebSpeak) {
				new SpeechTask(this, 4, text, cancelSpeak, null).execute();
			} else {
				// WordSelector.active is set by onInit, so until the engine reports a usable
				// Japanese voice nothing is spoken.
				if (WordSelector.getInstance().active && tts != null) {
					// QUEUE_FLUSH drops anything still queued, so a new request cuts off the
					// previous one.
					tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
				} else if (cancelSpeak) {
					Toast.makeText(this, R.string.speakTTS_error, Toast.LENGTH_SHORT).show();
				}
			}
		} catch (Exception ignored) {
			
		}
	}
	
	/**
	 * Routes the back key through the back button's handler so both follow the same quit path.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {  			
			View backButton = (View) findViewById(R.id.ivBack2Main);
			if (backButton != null) {
				backButton.callOnClick();				
			}	
			// The key is consumed even when the button is not found.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
    
	/**
	 * Clears the session and returns RESULT_CANCELED after the user confirms quitting.
	 */
	private void onQuitConfirmed(DialogInterface dialog, int id) {
		dialog.cancel();
		
		WordSelector.getInstance().clearSession();
    	setResult(RESULT_CANCELED, null);
    	finish();	
	}
	
	/**
	 * Quits at once when there are no wrong words; otherwise it shows them in a quit dialog, and a
	 * second press while it is open does nothing.
	 */
	private void onBackClicked(View v) {
		stopTimer();
		if (WordSelector.getInstance().isWrongEmpty()) {
			WordSelector.getInstance().clearSession();
			setResult(RESULT_CANCELED, null);
			finish();	
		} else {
			if (quitDialog != null && quitDialog.isShowing()) {
				return;
			}
			String message = getString(R.string.incorrect_sum);
		 	message += ":\n";		 	
			message += WordSelector.getInstance().buildWrongWordsText(true);
		  
		   	quitDialog = new AlertDialog.Builder(this)
	    		        .setMessage(message)
	    		        .setNeutralButton(R.string.quit, new DialogInterface.OnClickListener() {
	    		            public void onClick(DialogInterface dialog, int whichButton) {
	    		            	onQuitConfirmed(dialog, whichButton);
	    		            }
	    		        })
	    		        .create();
		   	quitDialog.show();
		}	
	}
	
	/**
	 * When the session is over by count, size or a style-0 timeout, clears the wrong words and the
	 * session before finishing through scheduleNextQuiz(0).
	 */
	private void onResultDismissed(DialogInterface dialog, int id) {
		dialog.cancel();
		// The three tests repeat the end conditions that answerQuiz used to decide on showing this
		// dialog.
		if (WordSelector.getInstance().getSessionIndex() >= AppUtil.testCount ||
			WordSelector.getInstance().getSessionIndex() >= WordSelector.getInstance().getSessionCount() ||
			(timeUp && timeLimitStyle == 0) ) {
			WordSelector.getInstance().clearWrongWords();
			WordSelector.getInstance().clearSession();

			Button nextButton = (Button) findViewById(R.id.btnNextQuiz);
			nextButton.setText(R.string.quit); 	
		}
		// With delay 0 this finishes at once outside manual mode; in manual mode it shows the next
		// button, now labelled quit.
		scheduleNextQuiz(0);
	}
	
	/**
	 * Prepares the next question: checks the count, fetches the entry, picks a kind, builds the
	 * five choices and sets the per-question time; returns false when no question can be asked.
	 */
	public boolean loadNextQuiz() {
		int questionNum = WordSelector.getInstance().getSessionCount();
		int inputQuesNum = AppUtil.testCount;
		if (inputQuesNum < questionNum) {
			questionNum = inputQuesNum;
		}
		// Reaching the total clears the session and reports that no question is left.
		if (WordSelector.getInstance().getSessionIndex() >= questionNum) { 				
			WordSelector.getInstance().clearSession();
			return false;
		}
		currentQuiz = WordSelector.getInstance().nextWord();
		if (currentQuiz == null) {			
			WordSelector.getInstance().clearSession();
			return false;
		}
		
		// The first comma segment of the meaning becomes the exclusion prefix for distractors; for
		// example "run, dash" gives "run".
		String quizMeaning = WordSelector.getInstance().getMeaning(currentQuiz);
		quizMeaning = AppUtil.stripHtmlIfNeeded(quizMeaning);
		int index = quizMeaning.indexOf(',');
		if (index != -1) {
			quizMeaning = quizMeaning.substring(0, index);
		}
		// An entry with an empty first segment returns false, and the session is not cleared on
		// this path.
		if (quizMeaning.length() == 0) {
			return false;
		}
		// walk the enabled kinds k times; the last one reached becomes the quiz kind
		int k = (int) (100 * Math.random()) % QuizKind.values().length + 1;  // 1, 2, 3, 4, 5			
		// k is 1..5 and each enabled kind passed uses one step; with all enabled, k = 3 stops on
		// eCSH, and with only eHSC enabled any k ends on eHSC.
		while (k != 0) {
			if (kindCSMEnabled) {
				quizKind = QuizKind.eCSM;
				k--;
			} 
			if (k == 0) {
				break;
			}
			if (kindMSCEnabled) {
				quizKind = QuizKind.eMSC;				
				k--;
			} 
			if (k == 0) {
				break;
			}
			if (kindCSHEnabled) {
				quizKind = QuizKind.eCSH;
				k--;
			} 
			if (k == 0) {
				break;
			}
			if (kindHSCEnabled) {
				quizKind = QuizKind.eHSC;
				k--;
			} 
			if (k == 0) {
				break;
			}
			if (kindListenEnabled) {
				quizKind = QuizKind.eLisen;
				k--;
			} 
		}
		// eCSH needs "Hr", so it falls back to eCSM; every other kind needs "JN", so it falls back
		// to eCSH.
		if (quizKind == QuizKind.eCSH) {
			String hiragana = (String)currentQuiz.get("Hr");
			if (hiragana == null || hiragana.length() == 0) {
				quizKind = QuizKind.eCSM;
			}
		} else {
			String japanese = (String)currentQuiz.get("JN");
			if (japanese == null || japanese.length() == 0) {
				quizKind = QuizKind.eCSH;
			}
		}
		// The correct entry sits at slot 0 while distractors are drawn, so pickDistractor rejects
		// its duplicates; it is then removed and reinserted at a random slot.
		choices = new ArrayList(5);
		choices.add(currentQuiz);
		for (int i = 0; i < 4; i++) {
			Map choice   = pickDistractor(quizMeaning);
			choices.add(choice);
		}
		// range(0~4)
		choices.remove(0);
		// 0..99 mod 5 gives each slot 0..4 the same chance.
		currentIndex = (int)(100 * Math.random()) % 5;
		choices.add(currentIndex, currentQuiz);
		// Only style 1 resets the countdown per question; listening gets extra time, so with
		// eachTimeLimit 8 it gets 17000 ms against 9000 ms for the other kinds.
		if (timeLimit && !handcraftMode && timeLimitStyle != 0) {
			int limitTime;
			if (quizKind.equals(QuizKind.eLisen)) {
				limitTime = 1000 + 2000 * eachTimeLimit;
			} else {
				limitTime = (1 + eachTimeLimit) * 1000;
			}			
			WordSelector.getInstance().setLastTime(limitTime);
		}
  		
		// Clearing this lets answerQuiz score the new question.
		answered = false;
		return true;
	}
	
	/**
	 * Invoked when the Text To Speech Engine is initialized.
	 */
	@Override
	public void onInit(int status) {
		// Marks speech usable only when the engine started and accepts Japanese; any exception
		// also leaves it unusable.
		try {
			if ((status == TextToSpeech.SUCCESS) && (tts != null)) {
				final int result = tts.setLanguage(Locale.JAPAN);
				// LANG_AVAILABLE and the higher country and variant results are usable; missing
				// data and unsupported language are negative codes.
				WordSelector.getInstance().active = result >= TextToSpeech.LANG_AVAILABLE;
			} else {
				WordSelector.getInstance().active = false;
			}
		} catch (Exception e) {			
			WordSelector.getInstance().active = false;
		}
		
	}
	
	/**
	 * Routes the hardware menu key to the on-screen menu button and consumes it.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {  			
			View menuButton = (View) findViewById(R.id.ivMenu);
			if (menuButton != null) {
				menuButton.callOnClick();
			}	
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	

}
