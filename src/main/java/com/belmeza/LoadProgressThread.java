/*
 * Background thread that reloads the learning plan through the shared WordSelector, then, whether
 * or not loading threw, dismisses the activity's progress dialog and opens learningProgress.
 */
package com.belmeza;

import android.content.Intent;

import app.data.WordSelector;

class LoadProgressThread extends Thread {
	final studyplan_activity a;
	LoadProgressThread(studyplan_activity a){this.a = a;	}
	@Override
	public void run() {
		try{
		WordSelector.getInstance().setDay(-5);
		WordSelector.getInstance().loadLearningPlan(a);
		}catch(Exception err){ 
		}finally{
    			a.progressDialog.dismiss();
        	Intent intent = new Intent(a, learningProgress.class);
        	a.startActivity(intent);
        	}
	}
}
