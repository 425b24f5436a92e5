/*
 * Shows the word_nbpreference settings screen; the preferences file name is set before inflating,
 * so its values load from and save to word_nbPreferences.
 */
package com.belmeza;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class word_nbPreferences extends PreferenceActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName("word_nbPreferences");
		addPreferencesFromResource(R.xml.word_nbpreference);
	}

}
