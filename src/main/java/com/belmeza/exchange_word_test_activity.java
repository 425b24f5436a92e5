/*
 * Runs one timed question of a word quiz. It reads the word, its info and its data map from the
 * launching intent, hands the tag-stripped word to exchange_draw_word (started on its own thread)
 * and starts a Chronometer that counts down. A completion callback from the draw view records a
 * hit plus a speed bonus, while the cross button or the countdown reaching zero records a miss;
 * each of these stops the chronometer and nulls the timer field. Scores go to the WordBook and
 * WordSelector singletons, and showResult either finishes with RESULT_OK or, on the last question,
 * shows a summary first.
 */
package com.belmeza;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valrivel.exchange_draw_word;

import app.data.WordBook;
import app.data.WordSelector;
import app.popup.PopupMenu;
import app.speech.AppUtil;
import app.speech.SpeechTask;

import java.util.HashMap;
import java.util.Locale;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class exchange_word_test_activity 
		extends Activity 
		implements TextToSpeech.OnInitListener
{
	private AdView adView;
	private Chronometer timer=null;
	private String itemName=null;
	private String itemInfo="n.Explain";
	private String word=null;
	@SuppressWarnings("rawtypes")
	private HashMap itemMap=null;
	private exchange_draw_word drawView=null;
	/**
	 * Static, so the hint on/off choice carries over to the next question's activity in the same
	 * process; onCreate reads it to set both the draw view and the bulb icon.
	 */
	static boolean showHint=false;
	private boolean readVocab=true;
	private boolean soundEffect=true;
	private boolean answered=false;
	private SoundPool soundPool=null;
	private int      soundId=0;
	private float volume=1;
	
	private boolean lastQuestion=false;
	private int totalCount=0;	
	/**
	 * Passed unchanged to every WordBook.updateScore call; it is loaded from the "m_bWrongReset"
	 * preference.
	 */
	private boolean wrongReset=true;
	
	/**
	 * Seconds per level unit; the countdown starts at twice this plus one, and the hint is forced
	 * on when about half of it remains.
	 */
	int timeLimit=0;

	private TextToSpeech tts=null;
	private boolean online=false;
	private boolean webSpeak=true;

	/**
	 * Shared end step for hit, miss and time-up. It speaks the word only when delay exceeds 1, so
	 * the time-up path (delay 1) does not repeat the speech already started in updateTimer.
	 */
	private void showResult(int delay)
	{
		if ( readVocab && delay > 1 )
			speakWord();
		
        TextView scoreText = (TextView)findViewById(R.id.tvScore);
        scoreText.setText(String.valueOf(WordBook.getInstance().getTotalScore()));
		if ( lastQuestion )
		{
			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			dlg.setIcon(R.drawable.quiz_item1);
	    	dlg.setTitle(R.string.test_finish);
	    	dlg.setCancelable(false);
	    	// Final score adds the accumulated speed bonus (kept in skipCount) to hits minus
	    	// misses; e.g. 10 hits, 2 misses and a bonus of 3 give 11.
	    	int score=WordSelector.getInstance().hitCount-
	    			WordSelector.getInstance().missCount
	    			+WordSelector.getInstance().skipCount;
	    	String msg=getString(R.string.match_head)+
	    			String.valueOf(totalCount)+
	    			getString(R.string.test_title3)+
	    			String.valueOf(WordSelector.getInstance().hitCount)+
	    			getString(R.string.test_title4)+
	    			String.valueOf(WordSelector.getInstance().missCount)+
	    			getString(R.string.test_title7)+
	    			WordSelector.getInstance().skipCount+"\n"+	    					
	    			getString(R.string.test_score)+":"+score;		
			if ( ! WordSelector.getInstance().isWrongEmpty() )
				msg+="\n\n"+getString(R.string.incorrect_sum)+":\n"+
	        			WordSelector.getInstance().buildWrongWordsText(true);
	    	dlg.setMessage(msg);

			dlg.setNeutralButton(R.string.ok,
				 (dialog,which)->onFinishConfirm(dialog,which)
			);
	        dlg.show();		
		}
		else
		{
			// Extra wait when the word is read aloud: delay 1000 becomes 1500 ms, so the speech
			// can play before finishing.
			new Handler().postDelayed(()->finishOk(),
					(long)(delay*(readVocab?1.5f:1f)));
		}
	}
	/**
	 * Maps the dialog row to a level: row 0 to 7, row 1 to 5, row 2 to 4, and anything else keeps
	 * 5. The level is saved for later questions.
	 */
	private void setTimeLevel(DialogInterface dialog,int which)
	{
		int timeLevel=5;
		switch (which)
		{
			case 0:
				timeLevel=7;
				break;
			case 1:
				timeLevel=5;
				break;
			case 2:
				timeLevel=4;
				break;
		}
		SharedPreferences.Editor editor = 
					AppUtil.getPrefsEditor(this);
					editor.putInt("game_time_level", timeLevel);
						editor.apply();
		
					// The cast truncates before the level multiplies. For "cat", (3+1)*1.3 = 5.2
					// becomes 5, and level 5 gives 25. updateTimer reads timeLimit on each tick,
					// so the running countdown shifts at once.
					timeLimit=(int)((word.length()+1)*1.3)*timeLevel;
	        
	        if ( drawView != null )
	        	drawView.setSpeedLevel(timeLevel);
	}	
	private static void dismissDialog(DialogInterface dialog,int which)
	{
		dialog.cancel();
	}
	
	private void onMenuItem( PopupMenu menu,int item)
    {
		handleMenuItem(item);
	}
	
	private void onFinishConfirm(DialogInterface dialog,int which)
	{
		dialog.cancel();
		Intent intentAdd = null;
		setResult(Activity.RESULT_OK, intentAdd );
		finish();		
	}
	private void finishOk()
	{
		Intent intentAdd = null;
		setResult(Activity.RESULT_OK, intentAdd);
		finish();
	}

	/**
	 * Clears the wrong-word list once it has been shown, so it does not carry into the next test.
	 */
	private void quitTest(DialogInterface dialog,int which)
	{
		dialog.cancel();
        WordSelector.getInstance().clearWrongWords();
		finish();
	}	
	/**
	 * Releases the draw view before leaving so its drawing stops. The result is RESULT_CANCELED
	 * whether it finishes directly or after the wrong-word dialog.
	 */
	private void exitTest(View v)
	{
		if ( drawView != null )
		{
			drawView.release();
			drawView=null;
		}
		Intent intentAdd = null;
		setResult(Activity.RESULT_CANCELED, intentAdd);
		
		if ( WordSelector.getInstance().isWrongEmpty() )
			finish();
		else 
		{
			String msg=getString(R.string.incorrect_sum)+":\n"+
	        			WordSelector.getInstance().buildWrongWordsText(true);
			new AlertDialog
					.Builder(this)
					.setMessage(msg)
					.setCancelable(false)
					.setNeutralButton(R.string.quit,
							(dialog,which)->quitTest(dialog,which)
						)
					.show();
        }
	}
	private void toggleHint(View v)
	{
		showHint = ! showHint;
		if ( drawView != null )
			drawView.setShowHint(showHint);
		
		((ImageView)v).setImageResource(
				showHint ? R.drawable.lighter_on : R.drawable.lighter_off);
	}

	/**
	 * The null check makes this a no-op once a hit, a miss or a time-up has already ended the
	 * question.
	 */
	private void onWrongAnswer(View v)
	{
		if ( timer == null )
			return;
		timer.stop();
		timer = null;						
		if ( drawView != null )
		{
			// Forces the hint and reveals every letter so the player sees the answer alongside the
			// toast.
			drawView.setShowHint(true);
			drawView.revealAll();
		}
        WordSelector.getInstance().missCount++;
        // A miss costs one point and adds the item to the wrong-word list shown at exit or at the
        // final summary.
        WordBook.getInstance().updateScore(itemMap, -1, wrongReset);
        WordSelector.getInstance().addWrongWord(itemMap);
        String msg=getString(R.string.test_incor_right)
        		+AppUtil.stripTags(itemName);
        Toast toast=Toast.makeText(
        		getApplicationContext(),
        		msg,
        		Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
	    toast.show();						
	    showResult(1000);
	}
	private void onSpeechButton(View v)
	{
		speakWord();
	}
	private void nextAfterTimeUp(DialogInterface dialog,int which)
	{
		dialog.cancel();
		showResult(1);
	}
	/**
	 * Despite its name, elapsedTime holds remaining seconds: timeLimit*2+1 minus seconds since the
	 * base. With timeLimit 25 it shows 00:51 first and reaches 0 about 51 seconds later.
	 */
	private void updateTimer(Chronometer crTimer)
	{
		long elapsedMillis = 
				SystemClock.elapsedRealtime()-crTimer.getBase();
		int elapsedTime = (int) (timeLimit*2+1-(elapsedMillis / 1000));

		crTimer.setText(String.format(Locale.getDefault(),
				"%02d:%02d",
				elapsedTime/60, elapsedTime%60));
		
		// True only for remaining values timeLimit-1 and timeLimit (24 or 25 in the example), so
		// the hint is switched on around the halfway point even if the player turned it off.
		if ( timeLimit-2 < elapsedTime && elapsedTime <= timeLimit )
		{
			if ( drawView != null )
				drawView.setShowHint(true);		
		}
		
		// Time-up counts as a miss with the same penalty and wrong-word entry as the cross button.
		// Nulling the timer makes onComplete and onWrongAnswer ignore later events.
		if ( elapsedTime <= 0 )
		{
			if ( timer != null )
				timer.stop();
			timer = null;		
	
			if ( drawView != null )
				drawView.revealAll();
	        WordSelector.getInstance().missCount++;	   
	        WordBook.getInstance().updateScore(itemMap, -1, wrongReset);

			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			dlg.setIcon(R.drawable.sm5);
	    	dlg.setTitle(R.string.test_answer_time_up);
	    	dlg.setCancelable(false);	    	
	    	dlg.setMessage(
	    			getString(R.string.test_incor_right)+
	    			AppUtil.stripTags(itemName));

	    	WordSelector.getInstance().addWrongWord(itemMap); 	    		
			
			dlg.setNeutralButton(R.string.ok,(dialog,which)->nextAfterTimeUp(dialog,which));
			dlg.show();
			
			if ( readVocab )
				speakWord();
		}
	}
	/**
	 * Called from onStart and on each orientation change. Landscape lays the bars out
	 * horizontally, and portrait lays them out vertically and stretches the top answer frame to
	 * fill its parent.
	 */
	private void applyOrientation(int orientation)
	{	
		LinearLayout.LayoutParams params = null;
		params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
		if( Configuration.ORIENTATION_LANDSCAPE == orientation)
		{
            ((LinearLayout)findViewById(R.id.title_bar_ctrl_hv)).setOrientation(LinearLayout.HORIZONTAL);
            findViewById(R.id.ttb_second_frame).setVisibility(View.GONE);

            ((LinearLayout)findViewById(R.id.quiz_answer_bar_ctrl_hv)).setOrientation(LinearLayout.HORIZONTAL);
		}
		else if( Configuration.ORIENTATION_PORTRAIT == orientation )
		{
            ((LinearLayout)findViewById(R.id.title_bar_ctrl_hv)).setOrientation(LinearLayout.VERTICAL);
            findViewById(R.id.ttb_second_frame).setVisibility(View.GONE);

            ((LinearLayout)findViewById(R.id.quiz_answer_bar_ctrl_hv)).setOrientation(LinearLayout.VERTICAL);
            LinearLayout  layout=(LinearLayout)findViewById(R.id.tqab_top_frame);

            layout.setLayoutParams(params);
		}
		try
		{
			LinearLayout linearLayoutAdmob = 
					(LinearLayout)findViewById(R.id.linearLayoutAdmob);
			
			// Any existing banner is removed and destroyed before a new one is built, so repeated
			// calls do not stack banners in the container.
			if ( adView != null )
			{
				if ( linearLayoutAdmob != null )
				linearLayoutAdmob.removeView(adView);
				adView.removeAllViews();
				adView.destroy();
				adView=null;
			}
			
			// No banner is created in primary mode, where its container is hidden; otherwise one
			// is created only while a network connection exists.
			if ( AppUtil.isPrimaryModeOn(this) )
			{
				if ( linearLayoutAdmob != null )
					linearLayoutAdmob.setVisibility(View.GONE);
			}
			else if ( AppUtil.isNetworkConnected(this) )
				adView = new AdView(this);

			if ( adView != null && linearLayoutAdmob != null )
			{
				adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
				adView.setAdSize(AdSize.BANNER);

				linearLayoutAdmob.addView(adView);
				AdRequest request = new AdRequest.Builder().build();
				adView.loadAd(request);
			}				
		}
		catch(Exception e)
		{
		}
					
	}
	
	/**
	 * Tags are stripped and the characters , . ~ … - become spaces so they are not read out. Web
	 * speech is used when the device was online at creation and the preference allows it.
	 * Otherwise the device engine is used only if onInit marked the Japanese voice usable.
	 */
	private void speakWord()
	{
		String word=AppUtil.stripTags(itemName);
		if ( word != null )
		{
			word = word.replaceAll("[,.~…-]", " ");			
		}
		
		if (online && webSpeak )
		{
			SpeechTask speechTask = new SpeechTask(this, 4, word, false, null);
			speechTask.execute(new Void[0]);
		}
        else if (WordSelector.getInstance().active
        		&& tts != null )
        {
			tts.speak(word,TextToSpeech.QUEUE_FLUSH, null);
        }
	}
	/**
	 * The ids match those added in showMenu. Toggles are saved to preferences at once so later
	 * questions start with the same settings, and unknown ids return false.
	 */
	private boolean handleMenuItem(int id)
	{
		switch ( id )
		{
		case 0:
			soundEffect = ! soundEffect;
	        Toast.makeText(
	        		getApplication(),
	        		soundEffect?R.string.on:R.string.off,
	        		Toast.LENGTH_SHORT).show();
			
			SharedPreferences.Editor editor = 
					AppUtil.getPrefsEditor(this);
					editor.putBoolean("game_sound_effect", soundEffect);
					editor.apply();
			
			return true;	
		case 1:
			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			dlg.setTitle(R.string.computer_degree);
			dlg.setIcon(R.drawable.stopwatch);
			dlg.setItems(R.array.game_time_level,
					(dialog,which)->setTimeLevel(dialog,which));			
			dlg.show();
			return true;			
			
		case 3:
			readVocab = ! readVocab;

	        Toast.makeText(
	        		getApplication(),
	        		readVocab?R.string.on:R.string.off,
	        		Toast.LENGTH_SHORT).show();
			
			editor = AppUtil.getPrefsEditor(this);
			editor.putBoolean("game_read_vocab", readVocab);
			editor.apply();
			
			return true;		
			
		case 4:
			String info = getString(R.string.exchange_word_info);
			dlg = new AlertDialog.Builder(this);
	    	dlg.setTitle(R.string.readme);
	    	dlg.setMessage(info);
			
			dlg.setNeutralButton(R.string.quit,(dialog,which)->dismissDialog(dialog,which));
					
	        dlg.show();
			return true;			
		}
		return false;

	}
	private PopupMenu menu=null;
	/**
	 * Returns early while a menu is already open, so repeated taps or the MENU key do not stack
	 * popups.
	 */
	private boolean showMenu(View v)
	{
		if ( menu != null && menu.isShowing() )
			return true;

		menu = new PopupMenu(this,1);
		menu.setOnItemClickListener(
				(_menu,id)->onMenuItem(_menu,id));
		menu.addItem(0, 0, 0, getString(R.string.game_sound_switch));
		menu.addItem(0, 1, 0, getString(R.string.computer_degree));
		menu.addItem(0, 3, 0, getString(R.string.game_engvoice_switch));
		menu.addItem(1, 4, 0, R.string.readme);
		
		menu.show(v);
		menu.setAnimStyle(4);
		return true;
	}	
	
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        int orientation=newConfig.orientation;
        if ( orientation==Configuration.ORIENTATION_LANDSCAPE ||
        	 orientation==Configuration.ORIENTATION_PORTRAIT )
        	applyOrientation(orientation);		
    }
	@Override 
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.change_word_test);

		// The window feature must be requested before setContentView. Full screen is applied only
		// outside primary mode.
		if ( ! AppUtil.isPrimaryModeOn(this) )
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
					WindowManager.LayoutParams.FLAG_FULLSCREEN );
		

    	WordBook.getInstance().init(this,null);

		
		itemInfo=getIntent().getStringExtra("ItemInfo");
		itemName=getIntent().getStringExtra("ItemName");
		// The stripped word drives both the draw view and the time limit, so ItemName must be
		// present or the length calls below fail.
		word=AppUtil.stripTags(itemName);
		itemMap=(HashMap)getIntent().getSerializableExtra("HashObject");		
		
		SharedPreferences prefs = AppUtil.getPrefs(this);
		if ( prefs != null )
		{
			readVocab = prefs.getBoolean("game_read_vocab", true);
			soundEffect = prefs.getBoolean("game_sound_effect", true);
			wrongReset = prefs.getBoolean("m_bWrongReset", true);
			webSpeak = prefs.getBoolean("UseWebSpeak", true);
		}
		online = AppUtil.isNetworkConnected(this);
        tts = new TextToSpeech(getApplicationContext(), this);		
        

        ((ImageView)findViewById(R.id.ivBack2Main)).setOnClickListener(v->exitTest(v));
        
        TextView tvTitle = (TextView)findViewById(R.id.tvTestTitle);

        String title = getIntent().getStringExtra("TestKind");
        tvTitle.setText(title);
		
        ImageView ivMenu = (ImageView)findViewById(R.id.ivMenu);
        if ( ivMenu != null )
        	ivMenu.setOnClickListener(v->showMenu(v));
        
		// Defaults to 1 if the extra is missing; the question is last when the session index
		// equals the total, e.g. 10/10.
		totalCount = getIntent().getIntExtra("ItemTotalCount", 1);
	    if ( totalCount != 0 )
        {
		    int index=WordSelector.getInstance().getSessionIndex();
	        String quizCount = index+"/"+totalCount;
	        lastQuestion=(index==totalCount);

	        TextView tvQuizCount = (TextView)findViewById(R.id.tvQuizArrow);	        
            tvQuizCount.setText(quizCount);

        }

		findViewById(R.id.ivCorrect).setVisibility(View.GONE);
		findViewById(R.id.tvCorrect).setVisibility(View.GONE);
		findViewById(R.id.ivAcross).setVisibility(View.GONE);
		findViewById(R.id.tvAcross).setVisibility(View.GONE);
		findViewById(R.id.tqab_input_frame).setVisibility(View.GONE);
		
		ImageView iv = (ImageView)findViewById(R.id.ivHint);
		iv.setImageResource(
				showHint ? R.drawable.lighter_on : R.drawable.lighter_off);
		iv.setOnClickListener(v->toggleHint(v));

		((ImageView)findViewById(R.id.ivCrow)).setOnClickListener(v->onWrongAnswer(v));
		
		((ImageView)findViewById(R.id.ivSpeech)).setOnClickListener(v->onSpeechButton(v));
		
		if ( soundPool == null )
		{
	        soundPool=new SoundPool(10,AudioManager.STREAM_MUSIC, 0);
	        soundId = soundPool.load(getApplicationContext(),R.raw.wee_ok,1);		        
		}
		
		int timeLevel=5;	
		if ( prefs != null )
			timeLevel = prefs.getInt("game_time_level", 5);
		// Same formula as setTimeLevel, using the saved level or 5 by default.
		timeLimit = (int)((word.length()+1)*1.3)*timeLevel;
		
		drawView=(exchange_draw_word)findViewById(R.id.surfaceView1);
		drawView.setBackgroundColor(0);
		drawView.startWords(word);
		drawView.setShowHint(showHint);
		drawView.setSpeedLevel(timeLevel);
		
		drawView.setBroadcastListener(new exchange_draw_word.BroadcastListener(){
			@Override
			public void onRefresh()
			{
				// Plays the click at the volume ratio computed in onStart and vibrates for 30 ms,
				// unless sound effects are off.
				if ( answered || ! soundEffect )
					return;
				soundPool.play(soundId, volume, volume, 1, 0, 1.0f);
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(30);										
			}

			@Override
			public void onComplete()
			{	
				// Ignored once a miss or time-up has cleared the timer, so one question is never
				// scored twice.
				if ( timer == null )
					return;
                WordBook.getInstance().updateScore(itemMap, 1, wrongReset);
	        	WordSelector.getInstance().hitCount++;
	        	// Remaining seconds, measured without the +1 used on screen. For an 8-letter word
	        	// at level 5 the limit is 55, and finishing after 10 s leaves 110-10 = 100.
	        	int elapsedTime = (int) (timeLimit*2-((SystemClock.elapsedRealtime()-timer.getBase())/1000));
	        	
	        	if ( timer != null )
	        		timer.stop();
	        	timer = null;
	        	
				int bonus=0;	        	
	        	if ( elapsedTime > 0 )
	        	{
	        		// Integer division: 100*8/160 = 5 points of bonus, while a 3-letter word with
	        		// 40 s left gets 40*3/160 = 0.
	        		bonus=(elapsedTime*word.length())/160;
	    	        WordSelector.getInstance().skipCount+=bonus;
	        	}

		        final int idx=bonus;
		        // Moves the toast and showResult onto the main thread, whichever thread delivered
		        // onComplete.
		        runOnUiThread(()->showAnswer( idx )); 
	        	
		        
			}
			private void showAnswer( int bonus)
			{
		        String msg=getString(R.string.test_answer)
		        		+ AppUtil.stripTags(itemName);
		        
		        if ( bonus > 0 )
		        	msg+="\n"+getString(R.string.speedMatch)+bonus;
		        Toast toast=Toast.makeText(
		        		getApplicationContext(),
		        		msg,
		        		Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			    toast.show();			
		        showResult(1000);				
			}
		});
		
		// The draw view is started before the chronometer, so the countdown begins with the
		// animation already running.
		new Thread(drawView).start();

		// use timer
		timer = (Chronometer) findViewById(R.id.crChronometer);

		timer.setFormat("%s");
		
		timer.setBase(SystemClock.elapsedRealtime());
		timer.setOnChronometerTickListener(
				chronometer -> updateTimer(chronometer)
			);		

		timer.start();				
			
	}

	/**
	 * A negative setLanguage result means the Japanese voice is missing or unsupported, which
	 * disables device speech through WordSelector.active. A failed init or an exception does the
	 * same.
	 */
	public void onInit(int status)
	{
		if (status == TextToSpeech.SUCCESS && tts != null)
		{
			try
			{
				int result=tts.setLanguage(Locale.JAPAN);
				WordSelector.getInstance().active= (result < 0) ? false : true;
				return;
			}
			catch (Exception e)
			{
			}
		}
		WordSelector.getInstance().active=false;
	}
	
	/**
	 * Releases the draw view, sound pool, speech engine and banner before the superclass call.
	 */
	@Override
	public void onDestroy() 
	{
		if ( drawView != null )
		{
			drawView.release();
			drawView = null;
		}
		if ( soundPool != null )
		{
			soundPool.release();
			soundPool=null;
		}
		if ( tts != null )
		{
			tts.stop();
			tts.shutdown();
			tts=null;
		}
		if ( adView != null )
		{
			LinearLayout linearLayoutAdmob = 
					(LinearLayout)findViewById(R.id.linearLayoutAdmob);
			if ( linearLayoutAdmob != null )
				linearLayoutAdmob.removeView(adView);
			adView.removeAllViews();
			adView.destroy();
			adView=null;
		}
		super.onDestroy();
	}
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{ 
	    boolean result=false;
	    switch (keyCode) 
	    { 
	        // Back is routed through the back icon's click handler, so it behaves exactly like
	        // tapping exitTest.
	        case KeyEvent.KEYCODE_BACK:
	    		View v = findViewById(R.id.ivBack2Main);
	    		if ( v != null )
	    			v.callOnClick();
	    		return true;
	        default: 
	        	result=super.onKeyDown(keyCode, event); 
	    } 
	    return result;
	}
	@Override 
	public boolean onKeyUp(int keyCode, KeyEvent event) 
	{ 
	    switch (keyCode) 
	    { 
        // The hardware MENU key reuses the menu icon's handler and is consumed even if the icon is
        // absent.
        case KeyEvent.KEYCODE_MENU: 
        	View ivMenu = findViewById(R.id.ivMenu);
    		if ( ivMenu != null )
    			ivMenu.callOnClick();
    		return true;
	    }
	    return super.onKeyUp(keyCode, event);
	}	
    @Override
    public void onPause() 
    {
        if ( adView != null )
            adView.pause();    	
        super.onPause();
    }
	@Override
    public void onResume() 
    {
		super.onResume();
        if ( adView != null )
        	adView.resume();
    }
    @Override
    public void onStart()
    {
    	super.onStart();

        applyOrientation(getResources().getConfiguration().orientation);

        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        float curVolume=audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume=audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Ratio of the current music volume to its maximum, e.g. 7/15 ≈ 0.47, used as both channel
        // volumes in soundPool.play.
        volume = curVolume/maxVolume;        	
        
        TextView score = (TextView)findViewById(R.id.tvScore);
        score.setText(String.valueOf(WordBook.getInstance().getTotalScore()));
        TextView tvItemInfo=(TextView)findViewById(R.id.tvQuiz);
        tvItemInfo.setText(itemInfo);
        tvItemInfo.setSingleLine();
        AppUtil.applyTypefaceToViews(this,
                false,
                (TextView)findViewById(R.id.tvQuizCount),
                timer,
                score,
                tvItemInfo);    	
    }
}
