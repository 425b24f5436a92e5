/*
 * Background thread that reloads the learning plan through the shared WordSelector, then, whether
 * or not loading threw, dismisses the activity's progress dialog and opens explain_activity for
 * the user-defined word list.
 */
package com.belmeza;

import android.content.Intent;

import java.util.HashMap;

import app.data.WordSelector;

class LoadUserWordsThread extends Thread {
	final studyplan_activity a;
	LoadUserWordsThread(studyplan_activity a){	this.a = a;	}
	@Override
	public void run() {
		try{
			WordSelector.getInstance().setDay(-5);
			WordSelector.getInstance().loadLearningPlan(a);
			}catch(Exception err){ 
		        	}finally{
		        			a.progressDialog.dismiss();
						Intent intent = new Intent(a, explain_activity.class);
						// The map goes under the "HashObject" extra; ShowTitle reuses
						// learningWordText, which onResume writes into the activity whenever it
						// sets the current-words button text.
						HashMap<String,Object> mapobj = new HashMap<String,Object>();
						
						mapobj.put("ItemName", "userdefined");
						mapobj.put("ItemInfo", "0");
						mapobj.put("ShowTitle", a.learningWordText);
						intent.putExtra("HashObject", mapobj);
						a.startActivity(intent);
		        	}
	}
}
