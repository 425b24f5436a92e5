/*
 * Runs a word quiz as a chain of question screens. onCreate loads word data, reads the enabled
 * question kinds and rebuilds the shared WordSelector session, then startNextTest picks a word and
 * a question mode and opens one question screen for a result. Each RESULT_OK starts the next word,
 * and any other result ends the run. When the session index reaches the limited count, timing and
 * counts go into WordBook history.
 */
package com.belmeza;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import app.speech.AppUtil;

import java.util.HashMap;

import app.data.WordSelector;
import app.data.WordBook;

public class run_word_hdltest_activity extends Activity {
	/**
	 * Links the question screens launched here to the results handled in onActivityResult.
	 */
	private final int resultRequestCode = 961;

	private enum QuestionMode { eCSM, eMSH, eCSH }

	/**
	 * Reads the session index, limit and start time that rebuildSession set up in the WordSelector
	 * singleton.
	 */
	private void startNextTest() {

		int total = WordSelector.getInstance().getLimitedCount();
		if (WordSelector.getInstance().getSessionIndex()>=total) {
			WordSelector.getInstance().endTest();
			long current = System.currentTimeMillis();

    		int elapsed = (int) (current - WordSelector.getInstance().getSessionStartTime());
    		
    		// Historyに記録
    		int nCorrect = WordSelector.getInstance().hitCount + WordSelector.getInstance().retryCorrectCount;
    		// Correct answers add first hits and correctly answered retries, and misses are
    		// recorded separately.
    		WordBook.getInstance().addHistory (
    				WordSelector.getInstance().getSessionStartTime(),
    				elapsed,
    				total,
    				nCorrect,
    				WordSelector.getInstance().missCount);
    		finish();
			return;
		}
	    HashMap <String, Object> hashObj = WordSelector.getInstance().nextWord();
		// With no word, nothing is launched, so no result will arrive to move the run on.
		if (hashObj == null) return;
		
		String name = null, info = null;

		// TestModeの選択
		QuestionMode qMode = QuestionMode.eCSH;
		// nRand is 1 to 3, and the loop spends one step per enabled kind in the order CSM, MSH,
		// CSH. With all enabled, 1 gives eCSM, 2 gives eMSH and 3 gives eCSH. With only
		// csmEnabled, every value ends on eCSM. With none enabled, the loop never runs and eCSH
		// stays.
		int nRand = (int)(Math.random()*100)%(QuestionMode.values().length)+1;
		while (nRand!=0 && (csmEnabled || cshEnabled || cshSecondaryEnabled)) {
			if (csmEnabled) {
				qMode = QuestionMode.eCSM;
				nRand --;
			}
			if (nRand==0) break;
			if (cshEnabled) {
				qMode = QuestionMode.eMSH;
				nRand --;
			}
			if (nRand==0) break;
			if (cshSecondaryEnabled) {
				qMode = QuestionMode.eCSH;
				nRand --;
			}
		}
		
		// Each mode takes the name from "Hr" or "JN", using the other when it is null or empty,
		// and info defaults to the meaning cut by truncateTerms to 12.
		switch (qMode) {
		case eCSM:
			name = (String)hashObj.get("JN");
			if (name==null||name.length()==0) {
				name = (String)hashObj.get("Hr");
				info = AppUtil.truncateTerms(WordSelector.getInstance().getMeaning(hashObj), 12);
			} else {
				info = AppUtil.truncateTerms(WordSelector.getInstance().getMeaning(hashObj), 12);
			}
			break;
		case eMSH:
			{
				// use the correct key as info unless it is empty or equal to the name

				name = (String) hashObj.get("Hr");
				if (name==null || name.length() == 0) {
					name = (String)hashObj.get("JN");
				}
				// The tag-stripped "JN" text becomes the info only when it is non-empty and
				// differs from the name.
				String CorrectKey = AppUtil.stripTags((String)hashObj.get("JN"));
				if (CorrectKey==null || CorrectKey.length() == 0 || name.equals(CorrectKey)) {
					info = AppUtil.truncateTerms(WordSelector.getInstance().getMeaning(hashObj), 12);
				} else {
					info = CorrectKey;
				}
			}
			break;

		case eCSH:
		default:
			name = (String)hashObj.get("Hr");
			if (name==null||name.length()==0) {
				name = (String)hashObj.get("JN");
				info = AppUtil.truncateTerms(WordSelector.getInstance().getMeaning(hashObj), 12);
			} else {
				info = AppUtil.truncateTerms(WordSelector.getInstance().getMeaning(hashObj), 12);
			}
			break;
		}
		
		Intent newAct = null;
		// TestMethod 1, the default, opens run_word_test_activity, and any other value opens
		// exchange_word_test_activity.
		if (testMethod == 1) {
			newAct = new Intent(this,run_word_test_activity.class);			
		} else {
			newAct = new Intent(this,exchange_word_test_activity.class);			
		}
		newAct.putExtra("TestKind",this.getIntent().getStringExtra("TestKind"));
		newAct.putExtra("Book",this.getIntent().getStringExtra("Book"));
		newAct.putExtra("ItemName",name);
		newAct.putExtra("ItemInfo",info);
		newAct.putExtra("ItemTotalCount",total);
		newAct.putExtra("HashObject", hashObj);

		startActivityForResult(newAct,resultRequestCode);
		overridePendingTransition(R.anim.test_pull_in_left, R.anim.test_push_out_right);
	}
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		// Other request codes are ignored, and any non-OK answer from a question screen ends the
		// whole run.
		if (requestCode == resultRequestCode) {
			if (resultCode == RESULT_OK) {
				startNextTest();
			} else {
				finish();
				return;
			}
		}
	}
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        
        testMethod = getIntent().getIntExtra("TestMethod", 1);

        WordBook.getInstance().init(this, null);
        
    	SharedPreferences settings = AppUtil.getPrefs(this);
    	
    	if (settings != null) {
    	    csmEnabled = settings.getBoolean("m_bTestKindCSM", true);
    	    // MSH and CSH are both switched by the single m_bTestKindCSH preference. Without
    	    // prefs, all three flags keep their true defaults.
    	    cshEnabled = cshSecondaryEnabled = settings.getBoolean("m_bTestKindCSH", true);
    	}
    	if(WordSelector.getInstance().isReady()) {
    		
    		int nLearningAtleast;
    		if (settings!=null) {
    			nLearningAtleast = settings.getInt("m_nLearningAtleast", 2);
    		} else {
    			nLearningAtleast = 2;
    			    			
    		}
    		WordSelector.getInstance().rebuildSession (nLearningAtleast);

    		if (WordSelector.getInstance().isFinished()) {
    			finish();
    			return;
    		} else {
    			startNextTest();
    		}
    	} 
    }

    /**
     * Scores are saved whenever this activity is destroyed, finished run or not.
     */
    public void onDestroy() {
        WordBook.getInstance().saveScores();
        
        super.onDestroy();
    }
    
    // member
    
    private boolean csmEnabled = true, cshEnabled = true, cshSecondaryEnabled = true;
    private int		testMethod = 1;

}
