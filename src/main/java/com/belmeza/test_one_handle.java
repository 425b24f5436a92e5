/*
 * Runs a test session by repeatedly opening a question screen driven by the shared WordSelector.
 * onCreate loads settings into the selector and rebuilds the session. launchTestFlow then opens
 * test_activity or spell_activity, either at once or after a delay set by the selector's
 * defaultUnit. Each RESULT_OK for request 971 triggers the next launch, while any other result or
 * a finished session ends the activity.
 */
package com.belmeza;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Window;
import android.view.WindowManager;

import app.speech.AppUtil;

import app.data.WordSelector;
import app.data.WordBook;

public class test_one_handle extends Activity {

	/**
	 * 1, the default TestMethod, selects test_activity, and any other value selects
	 * spell_activity.
	 */
	private int testMode = 1;
	
	private void launchTestFlow() {
		if(WordSelector.getInstance().isFinished()) {
			finish();
			return;
		}
				
		if (WordSelector.getInstance().defaultUnit == 0) {
			Intent newAct = null;
			if (testMode == 1) {
				newAct = new Intent(this,test_activity.class);
			} else {
				newAct = new Intent(this,spell_activity.class);			
			}
			newAct.putExtra("TestKind",this.getIntent().getStringExtra("TestKind"));
			newAct.putExtra("Book",this.getIntent().getStringExtra("Book"));
			startActivityForResult(newAct,971);
			overridePendingTransition(R.anim.test_pull_in_left, R.anim.test_push_out_right);
			return;
		}
		
		// The delay is 250 ms per unit, except that unit 1 gives 60 ms, so unit 4 waits 1000 ms.
		long timeLimit = 250 * WordSelector.getInstance().defaultUnit;
		if (WordSelector.getInstance().defaultUnit==1) timeLimit = 60;
		
		// The interval equals the total, so onFinish fires once, and this delayed launch skips
		// overridePendingTransition.
		new CountDownTimer(timeLimit, timeLimit) {

		     public void onTick(long millisUntilFinished) {
		         // not use
		     }
	
		     public void onFinish() {
					Intent newAct = null;
					if (testMode == 1) {
						newAct = new Intent(test_one_handle.this,test_activity.class);
					} else {
						newAct = new Intent(test_one_handle.this,spell_activity.class);			
					}
					newAct.putExtra("TestKind",test_one_handle.this.getIntent().getStringExtra("TestKind"));
					newAct.putExtra("Book",test_one_handle.this.getIntent().getStringExtra("Book"));

					startActivityForResult(newAct,971);
		     }
		     
		  }.start();
		
	}
	
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		// A non-OK result ends the run, and other request codes are ignored.
		if (requestCode == 971) {
			if (resultCode == RESULT_OK) {
				launchTestFlow();
				return;
			} else {
				finish();
				return;
			}
		}
	}
    public void onConfigurationChanged(Configuration x) {
    	super.onConfigurationChanged(x);
	}
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // フルスクリーン表示
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature has to come before setContentView, or Android throws.
        setContentView(R.layout.hdltest_letter);

        // Do it at onCreate()
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		                     WindowManager.LayoutParams.FLAG_FULLSCREEN);
         
        
        WordBook.getInstance().init(this, null);

        // TestMode
        testMode = getIntent().getIntExtra("TestMethod", 1);

    	if(WordSelector.getInstance().isReady()) {
    		SharedPreferences settings = AppUtil.getPrefs(this);
    		int nLearningAtleast;
    		
    		if (settings!=null) {
    			nLearningAtleast = settings.getInt("m_nLearningAtleast", 3);
    			int nTestTimeLimit = settings.getInt("test_timelimit", 200);
    			// Seconds become milliseconds with one extra second, so the default 200 becomes
    			// 201000.
    			WordSelector.getInstance().setLastTime((nTestTimeLimit+1)*1000);
    			// launchTestFlow uses defaultUnit to choose between an immediate and a delayed
    			// launch.
    			WordSelector.getInstance().defaultUnit = settings.getInt("test_trans_delay", 0);
    		} else {
    			// Without prefs only the threshold gets a default, and the time limit and
    			// defaultUnit keep whatever the selector already holds.
    			nLearningAtleast = 3;
    		}
    		WordSelector.getInstance().rebuildSession (nLearningAtleast);

    		if (WordSelector.getInstance().isFinished()) {
    			finish();
    			return;
    		} else {
    			launchTestFlow();
    		}
    	}
    }

    /**
     * Scores are saved on every destroy, whether the run was completed or not.
     */
    public void onDestroy() {
        WordBook.getInstance().saveScores();
        
        super.onDestroy();
    }

	@Override
	public void onStop() {
		super.onStop();
	}

}
