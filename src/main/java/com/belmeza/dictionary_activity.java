/*
 * Shows a searchable list of WordBook dictionary entries through a DictAdapter and narrows it as
 * the user types. Each change to the search box runs filterEntries, which builds the visible list
 * and records an exact-match row. It then runs updateSearchState, which swaps the list for a text
 * view when nothing matches and, if the network is up, schedules a delayed Google translation
 * through googleLookup. Display, color, score and speech options are read from shared preferences
 * in onCreate and onResume, and written back when changed from the menus and dialogs. The list
 * position is saved in onPause and WordBook data in onStop; a text/plain share intent pre-fills
 * the search.
 */
package com.belmeza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrorio.to_web_activity;

import app.data.WordBook;
import app.data.WordSelector;
import app.popup.ActionMenu;
import app.popup.PopupMenu;
import app.speech.DictAdapter;
import app.speech.AppUtil;
import app.speech.Translator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class dictionary_activity extends Activity {

	private DictAdapter adapter = null;
	private ListView listView = null;
	private AdView   adView  = null;
	/**
	 * Replaced by the "font_size" preference in onCreate and again in every onResume before it
	 * reaches the adapter.
	 */
	private float fontSize = 3;
	/**
	 * Holds the action-menu index (0, 1 or 2, in the order items are added in onCreate) and is
	 * stored under "disp_method".
	 */
	private int dispMethod = 2;
	/**
	 * First visible row to restore; a negative stored value is clamped to 0 in onCreate.
	 */
	private int previousPos = 0;
	/**
	 * Row index, in the latest filtered list, of the last entry whose JN or Hr equals the key
	 * ignoring case, or -1 when there is none; the TextWatcher scrolls to it.
	 */
	private int matchPos    = -1;
	private boolean fastScroll = true;
	/**
	 * Connectivity snapshot taken in onCreate and refreshed in onResume; it gates the translate
	 * menu item and the web button, while updateSearchState checks the network itself.
	 */
	private boolean netConnected = false;
	private int lookupMode = 0;
	EditText searchBox = null;
	/**
	 * Trimmed key of the pending or shown Google lookup, cleared to null whenever local entries
	 * match; replies for any other query are dropped.
	 */
	private String lastQuery;
	private PopupMenu popupMenu = null;
	/**
	 * Posts googleLookup on the UI thread; removing callbacks before each post means only the
	 * latest pending lookup survives.
	 */
	private Handler handler = new Handler();

	/**
	 * Choice 1 selects user priority. WordSelector is updated before filterEntries runs, so that
	 * call, which asks the same selector for meanings, sees the new choice.
	 */
	private void onPriorityChosen(DialogInterface dialog, int which) {
		WordSelector.getInstance().useUsiKey = (which == 1);
		SharedPreferences.Editor ed = AppUtil.getPrefsEditor(this);
		ed.putBoolean("user_priority", (which == 1));
		ed.apply();
		if (adapter != null) {
			adapter.setPreferUsage(which == 1, false);
			String strKwd = searchBox != null ? searchBox.getText().toString() : null;
			if (strKwd == null || strKwd.length() == 0)
				adapter.notifyDataSetChanged();
			else
				adapter.setItems(filterEntries(strKwd));
		}
		dialog.dismiss();
	}

	private void onPopupItemClick(PopupMenu menu, int id) {
		runMenuAction(id);
	}

	/**
	 * Only Enter on ACTION_DOWN is consumed: it hides the keyboard and toasts the current match
	 * count. Returning false lets the EditText handle every other key.
	 */
	private boolean onSearchKey(View v, int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_ENTER:
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
				String display = getString(R.string.match_head) + String.valueOf(adapter.getCount()) + getString(R.string.match_tail);
				Toast toast = Toast.makeText(getApplicationContext(), display, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();
				return true;
			default:
				break;
			}
		}
		return false;
	}

	/**
	 * Restores the full entry list and list view, then reopens the keyboard so the user can type a
	 * new key.
	 */
	private void onEraseClick(View v) {
		searchBox.setText("");
		if (adapter != null) {
			adapter.setItems(WordBook.getInstance().getEntries());
			findViewById(R.id.list5).setVisibility(View.VISIBLE);
			findViewById(R.id.show_content).setVisibility(View.GONE);
		}
		((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(searchBox, 0);
	}

	/**
	 * An empty key does nothing; otherwise the text is passed to the web activity under
	 * "searchkey".
	 */
	private void onWebCloudClick(View v) {
		String key = searchBox.getText().toString();
		if (key.length() != 0) {
			Intent intent = new Intent(this, to_web_activity.class);
			Bundle bundle = new Bundle();
			bundle.putString("searchkey", key);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	private void onBackClick(View v) {
		finish();
	}

	/**
	 * The chosen index becomes the display mode and is persisted so onResume and the next onCreate
	 * read it back.
	 */
	private void onDispMethodChosen(ActionMenu menu, int id) {
		dispMethod = id;
		SharedPreferences.Editor editor = AppUtil.getPrefsEditor(this);
		editor.putInt("disp_method", dispMethod);
		editor.apply();
		adapter.setMode(dispMethod, true);
	}

	private void onDataChanged(int type, Map loginfo, Map updateinfo) {
		// only changes of bits 1..3 affect the dictionary lines
		if ((type & 0xe) != 0) {
			WordBook.getInstance().updateDictionaryLine(loginfo);
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	// ids are the ones given to the popup menu items in showMenu
	private boolean runMenuAction(int id) {
		// Each case matches an item id added in showMenu; an unknown id returns false.
		switch (id) {
		case 2:
			SharedPreferences pref = AppUtil.getPrefs(this);
			if (pref != null) {
				// Toggles by inverting the stored value, so the field and preference stay in step;
				// if prefs are null the field keeps its old value.
				fastScroll = !pref.getBoolean("fastscrolld", true);
				SharedPreferences.Editor ed = pref.edit();
				ed.putBoolean("fastscrolld", fastScroll);
				ed.apply();
			}
			return true;
		case 1:
			startActivity(new Intent(this, SettingActivity.class));
			return true;
		case 4:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(dictionary_activity.this);
				builder.setTitle(R.string.setbackgroudcolor);
				builder.setIcon(R.drawable.rowcolor);
				builder.setItems(R.array.bgcolor_ary, (DialogInterface dialog, int which) -> onColorChosen(dialog, which));
				builder.show();
			}
			return true;
		case 3:
			if (netConnected)
				startActivity(new Intent(this, translate_activity.class));
			else {
				final Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.NetUnconnect), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();
			}
			return true;
		case 5:
			// Request code 9288 is matched in onActivityResult to refresh the list after editing.
			startActivityForResult(new Intent(this, editDictionary.class), 9288);
			return true;
		case 6:
			AlertDialog.Builder builderEx = new AlertDialog.Builder(dictionary_activity.this);
			builderEx.setTitle(R.string.priority_user_classify);
			// Pre-checks item 1 when user priority is on, matching how onPriorityChosen maps
			// choices back.
			int checkedItem = WordSelector.getInstance().useUsiKey ? 1 : 0;
			builderEx.setSingleChoiceItems(R.array.priority_classify_array, checkedItem, (DialogInterface dialog, int which) -> onPriorityChosen(dialog, which));
			builderEx.show();
			return true;
		default:
			break;
		}
		return false;
	}

	/**
	 * Tests JN, then Hr, then the selector's meaning, stopping at the first hit. Equal length
	 * compares ignoring case; a longer field needs a case-sensitive substring; a shorter one never
	 * matches. With key "ab", JN "AB" matches and sets matchPos, "xabc" matches, and "xABc" fails
	 * and falls through to Hr. A null key returns the whole list without a toast and leaves
	 * matchPos unchanged.
	 */
	private List filterEntries(String key) {
		List entries = WordBook.getInstance().getEntries();
		if (key == null)
			return entries;
		List display = new ArrayList<>();
		int len = key.length();
		matchPos = -1;
		WordSelector selector = WordSelector.getInstance();
		for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
			Map map = (Map)iterator.next();
			String value = (String)map.get("JN");
			boolean match = false;
			if (value != null) {
				if (len == value.length()) {
					match = value.equalsIgnoreCase(key);
					if (match)
						matchPos = display.size();
				} else if (len <= value.length())
					match = value.contains(key);
			}
			if (!match) {
				value = (String)map.get("Hr");
				if (value != null) {
					if (len == value.length()) {
						match = value.equalsIgnoreCase(key);
						if (match)
							matchPos = display.size();
					} else if (len <= value.length())
						match = value.contains(key);
				}
			}
			if (!match) {
				value = selector.getMeaning(map);
				if (value != null && len <= value.length())
					match = value.contains(key);
			}
			if (match)
				display.add(map);
		}
		// Every filtered search toasts its match count, including the one run for shared text in
		// onCreate.
		String display2 = getString(R.string.match_head) + String.valueOf(display.size()) + getString(R.string.match_tail);
		Toast toast2 = Toast.makeText(getApplicationContext(), display2, Toast.LENGTH_SHORT);
		toast2.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast2.show();
		return display;
	}

	/**
	 * Reuses an open menu instead of stacking a second one; the ids given here are the cases
	 * handled by runMenuAction.
	 */
	private boolean showMenu(View v) {
		if (popupMenu != null && popupMenu.isShowing())
			return true;
		popupMenu = new PopupMenu(this, 1);
		popupMenu.setOnItemClickListener((menu, id) -> onPopupItemClick(menu, id));
		popupMenu.addItem(0, 3, 0, getString(R.string.translateJC));
		popupMenu.addItem(0, 5, 0, getString(R.string.edit_dictionary));
		popupMenu.addItem(0, 1, 0, getString(R.string.setting));
		popupMenu.addItem(0, 6, 0, getString(R.string.priority_user_classify));
		popupMenu.addItem(0, 2, 0, getString(R.string.speedscroll));
		popupMenu.addItem(0, 4, 0, getString(R.string.setbackgroudcolor));
		popupMenu.show(v);
		popupMenu.setAnimStyle(4);
		return true;
	}

	/**
	 * API 24 and later take the flag-based overload; older releases only have the single-argument
	 * form.
	 */
	private Spanned toSpanned(String html) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
		return Html.fromHtml(html);
	}

	/**
	 * The "rowcolor" plus index key is the one onResume reads back, so a picked color survives
	 * restarts.
	 */
	private void saveRowColor(int menuIdx, int color){
	    SharedPreferences.Editor ed = AppUtil.getPrefsEditor(this);
	    ed.putInt("rowcolor" + menuIdx, color);
	    ed.apply();
	    adapter.setColor(menuIdx, color, true);
	}

	/**
	 * Choice 6 removes all six stored colors and applies defaults that mirror onResume's
	 * fallbacks. Only the last setColor passes true, as in other batches of adapter setters. Any
	 * other choice opens a picker seeded with the stored or default color for that row index.
	 */
	private void onColorChosen(DialogInterface dialog, int which) {
		dialog.dismiss();
		SharedPreferences pref = AppUtil.getPrefs(this);
        final int[] defaults = new int[]{-16777216, -12837860, -7829368, -14926820, -1, -521930761};
		if (which == 6) {
			SharedPreferences.Editor edit = pref.edit();
			edit.remove("rowcolor0");
			edit.remove("rowcolor1");
			edit.remove("rowcolor2");
			edit.remove("rowcolor3");
			edit.remove("rowcolor4");
			edit.remove("rowcolor5");
			edit.apply();
			adapter.setColor(0, defaults[0], false);
			adapter.setColor(1, defaults[1], false);
			adapter.setColor(2, defaults[2], false);
            adapter.setColor(3, defaults[3], false);
            adapter.setColor(4, defaults[4], false);
            adapter.setColor(5, defaults[5], true);
		} else {
			final int key = which;
			int def = pref.getInt("rowcolor" + key, defaults[key]);
			AppUtil.showColorPicker(this, def,
					color -> saveRowColor(key, color));
		}
	}

	/**
	 * Typing "xyz" with no local match hides the list, clears the text view, stores "xyz" and
	 * posts a lookup for 2000 ms later. Another keystroke within that time cancels and reposts, so
	 * only the final key is sent. If the trimmed key equals lastQuery, for example after a
	 * trailing space, the existing result is shown again without a new request.
	 */
	void updateSearchState(String key) {
		if (adapter.getCount() <= 0 && key != null) {
			findViewById(R.id.list5).setVisibility(View.GONE);
			if (lastQuery != null && lastQuery.equals(key.trim())) {
				findViewById(R.id.show_content).setVisibility(View.VISIBLE);
				return;
			}
			TextView content = (TextView)findViewById(R.id.show_content);
			if (content != null) {
				content.setText("");
				content.setVisibility(View.GONE);
			}
			lastQuery = key.trim();
			// nothing found locally: ask Google after a short pause in typing
			if (AppUtil.isNetworkConnected(this)) {
				handler.removeCallbacks(googleLookup);
				handler.postDelayed(googleLookup, 2000);
			}
		} else {
			// Local matches cancel any pending lookup and clear lastQuery, so a late reply is
			// discarded.
			findViewById(R.id.list5).setVisibility(View.VISIBLE);
			findViewById(R.id.show_content).setVisibility(View.GONE);
			handler.removeCallbacks(googleLookup);
			lastQuery = null;
		}
	}

	/**
	 * Re-checks lastQuery and the adapter count when it runs, because the list may have changed
	 * during the delay; exceptions are ignored.
	 */
	Runnable googleLookup = new Runnable() {
		@Override
		public void run() {
			try {
				if (lastQuery != null && adapter.getCount() <= 0) {
					final TextView content = (TextView)findViewById(R.id.show_content);
					if (content == null)
						return;
					content.setText("");
					Translator.translate(
						getApplicationContext(), Translator.TranslateEngine.eGoogle,
						lookupMode, lastQuery,
						(query, result) -> showGoogleResult(query, result));
				}
			} catch (Exception e) {
			}
		}

		// Applies a reply only if its query equals the current lastQuery ignoring case and the
		// list is still hidden. The first reply makes the text view visible; later ones are
		// appended after a blank line, each with a small [Google] label.
		private void showGoogleResult(String query, String result){
			try {
				if (lastQuery != null && lastQuery.equalsIgnoreCase(query)) {
					View v = findViewById(R.id.list5);
					if (v == null || v.getVisibility() != View.GONE)
						return;
					TextView content = (TextView)findViewById(R.id.show_content);
					if (content != null) {
						if (content.getVisibility() == View.GONE) {
							content.setText("");
							content.setVisibility(View.VISIBLE);
						}
						else
							content.append("\n\n");
				        content.append(toSpanned("<font color=\"#797979\"><small>[Google]</small></font><br>"));
				        content.append(result);
				        content.setTextIsSelectable(true);
					}
				}
			} catch (Exception e) {
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After a successful edit, re-runs the current filter, or shows all entries if the box is
		// empty or filtering throws.
		if (resultCode == RESULT_OK && requestCode == 9288) {
			if (adapter != null) {
				try {
					findViewById(R.id.list5).setVisibility(View.VISIBLE);
					findViewById(R.id.show_content).setVisibility(View.GONE);
					String query = searchBox != null ? searchBox.getText().toString() : null;
					if (query != null && query.length() != 0) {
						adapter.setItems(filterEntries(query));
						return;
					}
				} catch (Exception e) {
				}
				adapter.setItems(WordBook.getInstance().getEntries());
			}
		} else
			super.onActivityResult(requestCode, resultCode, data);
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the app's chosen locale so a system configuration change does not override it.
		AppUtil.applyLocale(this, newConfig);
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which follows.
		this.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		AppUtil.applySavedLocale(this);
		setContentView(R.layout.activity_dict_list);
		boolean bEnterprise = AppUtil.isPrimaryModeOn(this);
		// Fullscreen is applied only when isPrimaryModeOn is false.
		if (!bEnterprise)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// WordBook is initialised here because the adapter below reads its entries.
		WordBook.getInstance().init(this, null);

		boolean shareDictionary = false;
		final Intent intent = getIntent();
		final String action = intent.getAction();
		String strShareKey = null;
		// A share with a non-text type or no text finishes the activity. A share with no type
		// still proceeds if it carries text.
		if (Intent.ACTION_SEND.equals(action)) {
			final String type = intent.getType();
			if (type != null) {
				if ("text/plain".equals(type))
					strShareKey = intent.getStringExtra(Intent.EXTRA_TEXT);
				else {
					finish();
					return;
				}
			}
			if (strShareKey == null) {
				finish();
				return;
			}
			shareDictionary = true;
		}

		SharedPreferences preferences = AppUtil.getPrefs(this);
		if (preferences != null) {
			fontSize    = preferences.getInt("font_size", AppUtil.defaultFontSize);
			dispMethod  = preferences.getInt("disp_method", 2);
			fastScroll  = preferences.getBoolean("fastscrolld", true);
			previousPos = preferences.getInt("m_previousPos", 0);
			if (previousPos < 0)
				previousPos = 0;
			// User priority defaults to on when never saved.
			WordSelector.getInstance().useUsiKey = preferences.getBoolean("user_priority", true);
		}
		netConnected = AppUtil.isNetworkConnected(this);
		lookupMode = AppUtil.getUseLanguage(this);
		ImageView menu = (ImageView)findViewById(R.id.ivMenu);
		if (menu != null)
			menu.setOnClickListener(v -> showMenu(v));
		searchBox = (EditText)findViewById(R.id.search_keyword);
		if (shareDictionary)
			searchBox.setText(strShareKey);
		searchBox.clearFocus();
		searchBox.setOnKeyListener((v, keyCode, event) -> onSearchKey(v, keyCode, event));
		searchBox.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// Filtering runs on every change. A non-empty key filters, scrolls to any exact match,
			// updates the Google fallback and shows the erase button, plus the web button when
			// connected. An empty key restores the full list.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String strKwd = searchBox.getText().toString();
				if (strKwd.length() != 0) {
					if (adapter != null) {
						adapter.setItems(filterEntries(strKwd));
						if (matchPos != -1)
							AppUtil.ensureVisible(listView, matchPos);
						updateSearchState(strKwd);
						((Button)findViewById(R.id.btnErase)).setVisibility(View.VISIBLE);
						if (netConnected)
							((Button)findViewById(R.id.btnWebCloud)).setVisibility(View.VISIBLE);
					}
				} else {
					((Button)findViewById(R.id.btnErase)).setVisibility(View.INVISIBLE);
					((Button)findViewById(R.id.btnWebCloud)).setVisibility(View.GONE);
					if (adapter != null) {
						adapter.setItems(WordBook.getInstance().getEntries());
						findViewById(R.id.list5).setVisibility(View.VISIBLE);
						findViewById(R.id.show_content).setVisibility(View.GONE);
					}
				}
			}
		});
		Button eraseBtn = (Button)findViewById(R.id.btnErase);
		if (shareDictionary)
			eraseBtn.setVisibility(View.VISIBLE);
		eraseBtn.setOnClickListener(v -> onEraseClick(v));
		Button webCloud = (Button)findViewById(R.id.btnWebCloud);
		if (webCloud != null) {
			if (netConnected) {
				// Without a connection the button keeps its layout visibility; with one it shows
				// only when the box already holds text, such as shared text.
				int visibility = searchBox.getText().toString().length() != 0 ? View.VISIBLE : View.GONE;
				webCloud.setVisibility(visibility);
			}
			webCloud.setOnClickListener(v -> onWebCloudClick(v));
		}
		ImageView btnBack = (ImageView)findViewById(R.id.ivBack2Main);
		btnBack.setOnClickListener(v -> onBackClick(v));
		// Items are added with indices 0 to 2, and those indices are the display modes handed to
		// onDispMethodChosen.
		ActionMenu popup = new ActionMenu(this, 0);
		int index = 0;
		popup.addItem(index++, R.string.dispShowEn);
		popup.addItem(index++, R.string.dispShowCh);
		popup.addItem(index++, R.string.dispShowBoth);
		popup.setOnItemClickListener((actionIndex, id) -> onDispMethodChosen(actionIndex, id));
		Button displayBtn = (Button)findViewById(R.id.btnDispMethod);
		if (displayBtn != null)
			displayBtn.setOnClickListener(popup::show);

		List entries = null;
		// Shared text is filtered immediately, so the list opens already narrowed to it.
		if (shareDictionary) {
			entries = filterEntries(strShareKey);
			adapter = new DictAdapter(this, entries, fontSize);
		} else {
			adapter = new DictAdapter(this, WordBook.getInstance().getEntries(), fontSize);
		}
		// Setters here pass false; display is refreshed later by onResume's final setTextSize
		// call.
		adapter.setMode(dispMethod, false);
		adapter.setPreferUsage(WordSelector.getInstance().isUsingUsiKey(), false);
		if (preferences != null) {
			adapter.setScoreEditable(preferences.getBoolean("m_bModifyNumber", false), false);
			adapter.setShowScore(preferences.getBoolean("m_bDispNumber", true), false);
			adapter.setShowDate(preferences.getBoolean("m_bDispLastday", true), false);
			adapter.setShowMark(preferences.getBoolean("m_bDispStar", true), false);
		}
		adapter.setHelperListener(true, false, (type, loginfo, updateinfo) -> onDataChanged(type, loginfo, updateinfo));
		listView = (ListView)findViewById(R.id.list5);
		listView.setAdapter(adapter);
		// Restores the row saved in onPause.
		AppUtil.ensureVisible(listView, previousPos);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			private Handler scrollHandler = new Handler();
			private Runnable hideFastScrollTask = () -> hideFastScroll();

			private void hideFastScroll() {
				if (listView != null)
					listView.setFastScrollEnabled(false);
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}

			// Any non-idle state hides the keyboard and, if enabled, turns on fast scroll and
			// cancels a pending hide. Returning to idle (state 0) hides fast scroll 400 ms later
			// unless scrolling resumes first.
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState != 0) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
					if (fastScroll) {
						view.setFastScrollEnabled(true);
						scrollHandler.removeCallbacks(hideFastScrollTask);
					}
				} else if (fastScroll) {
					scrollHandler.postDelayed(hideFastScrollTask, 400L);
				}
			}
		});

		// Ads are added only when primary mode is off; any failure here is ignored so the
		// dictionary still opens.
		try {
			LinearLayout bannerLayout = (LinearLayout)findViewById(R.id.linearLayoutAdmob);
			if (bEnterprise)
				bannerLayout.setVisibility(View.GONE);
			else
				adView = new AdView(this);
			if (adView != null && bannerLayout != null) {
				adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
				adView.setAdSize(AdSize.BANNER);
				bannerLayout.addView(adView);
				AdRequest request = new AdRequest.Builder().build();
				adView.loadAd(request);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onDestroy() {
		// Releases the ad view and the adapter's speech engine.
		if (adView != null) {
			adView.destroy();
			adView = null;
		}
		if (adapter != null){
			adapter.shutdownSpeech();
			adapter = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The hardware menu key opens the same popup as tapping the menu icon.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			View menu = findViewById(R.id.ivMenu);
			if (menu != null)
				menu.callOnClick();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onPause() {
		SharedPreferences.Editor ed = AppUtil.getPrefsEditor(this);
		// Saves the top visible row so the next onCreate can restore it.
		ed.putInt("m_previousPos", listView.getFirstVisiblePosition());
		ed.apply();
		if (adView != null)
			adView.pause();
		super.onPause();
	}

	@Override
	public void onResume() {
		// Reloads every option that SettingActivity or the dialogs may have changed. The color
		// fallbacks match the reset defaults in onColorChosen, and only the final setTextSize
		// passes true.
		super.onResume();
		if (adView != null)
			adView.resume();
		// Points WordBook at this activity again after returning from other screens.
		WordBook.getInstance().setContext(this);
		SharedPreferences preferences = AppUtil.getPrefs(this);
		fontSize = preferences.getInt("font_size", AppUtil.defaultFontSize);
		adapter.setMode(dispMethod = preferences.getInt("disp_method", 2), false);
		netConnected = AppUtil.isNetworkConnected(this);
		adapter.setSpeechOptions(preferences.getBoolean("UseWebSpeak", true),
				preferences.getBoolean("web_Kanji_snd", true),
				preferences.getBoolean("web_Kana_snd", true),
				preferences.getBoolean("web_chinese_snd", true),
				netConnected);
		adapter.setScoreEditable(preferences.getBoolean("m_bModifyNumber", false), false);
		adapter.setShowScore(preferences.getBoolean("m_bDispNumber", true), false);
		adapter.setShowDate(preferences.getBoolean("m_bDispLastday", true), false);
		adapter.setShowMark(preferences.getBoolean("m_bDispStar", true), false);
		adapter.setColor(0, preferences.getInt("rowcolor0", -16777216), false);
		adapter.setColor(1, preferences.getInt("rowcolor1", -12837860), false);
		adapter.setColor(2, preferences.getInt("rowcolor2", -7829368), false);
		adapter.setColor(3, preferences.getInt("rowcolor3", -14926820), false);
		adapter.setColor(4, preferences.getInt("rowcolor4", -1), false);
		adapter.setColor(5, preferences.getInt("rowcolor5", -521930761), false);
		adapter.setTextSize(fontSize, true);
		AppUtil.applyTypefaceToViews(this, false, searchBox);
	}

	@Override
	public void onStop() {
		// Marks are saved before other pending WordBook changes whenever the activity leaves the
		// screen.
		WordBook.getInstance().saveMarks(false);
		WordBook.getInstance().saveIfDirty();
		super.onStop();
	}
}
