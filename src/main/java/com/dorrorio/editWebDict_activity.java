/*
 * Loads the web dictionary entries from a web_dictionary.xml file through WebDictRepository, shows
 * them in a list, and lets the user search, sort, drag to reorder, add, edit, delete and reset
 * them. The field entries holds the full list, and the adapter only ever shows the fresh copy that
 * filterEntries builds from entries and searchText. Every edit sets dictAdapter.changed. Leaving
 * through the back key or the back icon goes through finishWithConfirm, which offers to save by
 * writing entries to the file, to abandon the changes, or to cancel. Manual sort mode hides the
 * top and search frames, shows the sort bar and installs the drop listener. OK then copies the
 * adapter's order back into entries, while cancel rebuilds the adapter from entries.
 */
package com.dorrorio;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.belmeza.R;
import com.valrivel.TouchListView;

import app.speech.AppUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import app.popup.ActionMenu;
import app.popup.PopupMenu;

public class editWebDict_activity extends ListActivity
{
	/**
	 * Created only when primary mode is off, then paused, resumed and destroyed along with the
	 * activity lifecycle.
	 */
	private AdView adView = null;

	private WebDictAdapter dictAdapter = null;

	private TouchListView dragListView = null;
	private AlertDialog dialog = null;
	/**
	 * Restored from the "web_dict_show_explain" preference in onCreate and onStart, and flipped
	 * and saved by menu code 4.
	 */
	private boolean showExplain = true;
	/**
	 * Full, unfiltered list of WebDictEntry objects. It is the source for filterEntries, what
	 * saveAndExit writes, and it is replaced by the adapter's items when manual sort is confirmed.
	 */
	private List entries = null;
	EditText searchInput = null;

	/**
	 * Set from the trimmed search box only while the search frame is visible. It is reset to null
	 * whenever the frame hides or manual sort starts.
	 */
	private String searchText = null;	// null, or "" to show all

	/**
	 * Kept so showMenu can tell that a popup is already open and not stack a second one.
	 */
	private PopupMenu popupMenu = null;

	/**
	 * Switches on the code passed as the second argument of each addItem call in showMenu. It
	 * returns true for codes 2, 4, 10, 15 and 20 and false for any other code.
	 */
	private boolean handleMenuAction(int menuCode) {

		switch (menuCode) {

		case 2:		// search toolbar toggle

			SharedPreferences pref = AppUtil.getPrefs(this);
			// The new state is the inverse of the stored preference, not of the frame's current
			// visibility.
			boolean newState = ! pref.getBoolean("search_web_dict_toolbar", false);
			SharedPreferences.Editor prefe = pref.edit();
			String botMsg = getString(newState ? R.string.on : R.string.off);

			LinearLayout v_SearchFrame = (LinearLayout) findViewById(R.id.SearchFrame);
			if (null != v_SearchFrame) {
				if (newState) {
					v_SearchFrame.setVisibility(View.VISIBLE);
					prefe.putBoolean("search_web_dict_toolbar", true);

					if (null != searchInput) {
						// Re-reads the box so text left in it filters the list as soon as the
						// frame reappears.
						searchText = searchInput.getText().toString().trim();
					}

				} else {
					v_SearchFrame.setVisibility(View.GONE);
					// The key is removed instead of being stored as false. Every reader defaults
					// to false, so both mean hidden.
					prefe.remove("search_web_dict_toolbar");

					searchText = null;
					InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					im.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
				}

				if (null != dictAdapter) {
					dictAdapter.setItems(filterEntries(false));
				}

				// The toast shows on or off on the first line, then the adapter's count after
				// re-filtering.
				String msg = botMsg + "\n" + getString(R.string.total_head) + String.valueOf(dictAdapter.getCount()) + getString(R.string.total_tail); 
				AppUtil.showToastWithOffset(this, msg, 0, 16);
			}

			prefe.apply();
			return true;

		// The new state is saved to preferences so onCreate and onStart can restore it next time.
		case 4:		// explain toggle
			showExplain = ! showExplain;
			AppUtil.showToastResAt(this, showExplain ? R.string.on : R.string.off, 0,  16);
			if (null != dictAdapter) {
				dictAdapter.setShowExplain(showExplain, true);
			}

			SharedPreferences.Editor ex_pref = AppUtil.getPrefsEditor(this);
			ex_pref.putBoolean("web_dict_show_explain", showExplain);
			ex_pref.apply();
			return true;

		case 10:
			// onSortChosen handles the chosen index: index 1 sorts by name in descending order,
			// index 2 enters manual drag mode, and any other index sorts in ascending order.
			new AlertDialog.Builder(this)
			.setItems(R.array.sort_classify,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						onSortChosen(dialog, which);
					}})
			.show();

			return true;

		// This item is only added by showMenu when the user's web_dictionary.xml exists.
		case 15:
			new AlertDialog.Builder(this).setTitle(R.string.reset_default)
			.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						onResetConfirmed(dialog, whichButton);
					}
				})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
					cancelResetDialog(dialog, whichButton);
				}
			}).show();
			return true;

		case 20:
			new AlertDialog.Builder(this).setTitle(R.string.readme)
			.setMessage(R.string.edit_web_dictionary_info)
			.setNeutralButton(R.string.quit, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					cancelHelpDialog(dialog, whichButton);
				}
			}).show();
			return true;

		default:
			break;
		}

		return false;
	}

	/**
	 * Always returns a new list, so the adapter never holds the entries list itself. A null or
	 * empty query copies every entry. A query containing ?, ？, * or [ is turned into a
	 * case-insensitive regex searched with find(). Any other query is a case-insensitive substring
	 * test. The name field is checked first, then the explain field.
	 */
	private List filterEntries(boolean doToast) {
		List pool = new ArrayList<WebDictEntry>();

		if (null == searchText || searchText.length() == 0) {
			if (entries != null && entries.size() > 0) {
				pool.addAll(entries);
			}
			return pool;
		}

		if (null == entries) {
			return pool;
		}

		Pattern pat = null;
		String ptSearch = searchText;

		// Only these four characters switch to regex mode. Once it is on, other characters such as
		// '.' or '(' also act as regex syntax.
		if ((ptSearch.indexOf('?') != -1) || (ptSearch.indexOf('？') != -1)
		|| (ptSearch.indexOf('*') != -1) || (ptSearch.indexOf('[') != -1)) {

			ptSearch = ptSearch.replaceAll("[\\?？]", ".");
			ptSearch = ptSearch.replaceAll("\\*", ".*");
			// Example: "[ab]*" becomes "[ab].*" after the star step, and this step turns it back
			// into "[ab]*", so a bracket class followed by a star means repeats of that class.
			ptSearch = ptSearch.replaceAll("\\]\\.\\*", "]*");	// 中括號不能 .* 結尾

			try {
				pat = Pattern.compile(ptSearch, Pattern.CASE_INSENSITIVE);
			} catch (PatternSyntaxException pse) {
				// Example: "[a" has an unclosed bracket. Compiling it fails, pat stays null, and
				// the raw text is then matched as a plain substring.
				pat = null;
			}
		}

		String nm = null;
		String ex = null;
		// Both sides are lowercased with Locale.US so matching does not change with the device's
		// language.
		final String filter = searchText.toLowerCase(Locale.US);
		// A field shorter than the query cannot contain it, so that field is skipped without
		// lowercasing it.
		final int does_match_chars_len = searchText.length();

		try {
			for (Object t : entries) {
				WebDictEntry entry = (WebDictEntry) t;
				boolean found = false;
				if (null != (nm = entry.name)) {
					if (null != pat) {
						found = pat.matcher(nm).find();
					} else if (does_match_chars_len <= nm.length()) {
						found = nm.toLowerCase(Locale.US).contains(filter);
					}
				}

				// The explain field is tested only when the name did not match, so each entry is
				// added at most once.
				if (! found && null != (ex = entry.explain)) {
					if (null != pat) {
						found = pat.matcher(ex).find();
					} else if (does_match_chars_len <= ex.length()) {
						found = ex.toLowerCase(Locale.US).contains(filter);
					}
				}

				if (found) {
					pool.add(entry);
				}
			}
		} catch (Exception ex_ignore) {
			;
		}

		// Only onEraseClick passes true here.
		if (doToast) {
			String msg = getString(R.string.match_head) 
			+ String.valueOf(pool.size())
			+ getString(R.string.match_tail);

			AppUtil.showToastWithOffset(this, msg, 0, 16);
		}

		return pool;
	}

	/**
	 * The popup is rebuilt on every open so the explain item's label shows the current on or off
	 * state.
	 */
	private boolean showMenu(View v) {

		if (null != popupMenu && popupMenu.isShowing()) {
			// menu is already showing
			return true;
		}

		popupMenu = new PopupMenu(this, 1);
		popupMenu.setOnItemClickListener((pm, item) -> onMenuItemClick(pm, item));

		popupMenu.addItem(0, 2, 0, R.string.searchState);
		popupMenu.addItem(2, 4, 0, getString(R.string.explain_name) + ":" + getString(showExplain ? R.string.on : R.string.off));
		popupMenu.addItem(3, 10, 0, R.string.ugp_sort);

		// Reset is offered only when a user copy of the file exists in the directory returned by
		// getWebDictDir(this, true).
		File f = new File(AppUtil.getWebDictDir(this, true), "web_dictionary.xml");
		if (f.exists()) {
			popupMenu.addItem(3, 15, 0, R.string.reset_default);
		}

		popupMenu.addItem(3, 20, 0, R.string.readme);

		popupMenu.show(v);
		popupMenu.setAnimStyle(4);
		return true;
	}

	/**
	 * Compares by name, ignoring case, and negates the result for reverse order. Example: "abc"
	 * against "Abd" gives a negative value in ascending order and a positive one when reversed.
	 */
	private static int compareEntries(boolean reverse, WebDictEntry a0, WebDictEntry a1) {

		int a = 0;
		a = a0.name.compareToIgnoreCase(a1.name);

		return reverse ? a * -1 : a;
	}

	private void onSortChosen(DialogInterface dialog, int which) {
		dialog.dismiss();

		if (null == dictAdapter) {
			return;
		}

		@SuppressWarnings("unchecked")
		java.util.Comparator<WebDictEntry> compField = 
			new java.util.Comparator<WebDictEntry>() {
			@Override
			public int compare(WebDictEntry a, WebDictEntry b) {

				// Index 1 is descending. Index 2 never reaches this comparator because it takes
				// the edit-mode branch.
				boolean reverse = (which == 1);
				return compareEntries(reverse, a, b);
			}};

		if (which == 2) {
			// edit mode
			if (dictAdapter.isEditMode()) {
				return;
			}

			// The filter is cleared before reordering because onOkClick replaces entries with the
			// adapter's items. A filtered adapter would drop every hidden entry.
			findViewById(R.id.SearchFrame).setVisibility(View.GONE);
			findViewById(R.id.TopFrame).setVisibility(View.GONE);
			findViewById(R.id.llManSort).setVisibility(View.VISIBLE);

			searchText = null;
			InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);

			dictAdapter.setEditMode(true);
			if (null != dragListView) {

				// measure one row to set the drag item height
				View item = dictAdapter.getView(0, null, dragListView);
				item.measure(View.MeasureSpec.makeMeasureSpec (0, View.MeasureSpec.UNSPECIFIED),
						View.MeasureSpec.makeMeasureSpec (0, View.MeasureSpec.UNSPECIFIED));
				dragListView.setItemHeight(item.getMeasuredHeight());
		        dragListView.setDropListener(dropListener);
			}

			dictAdapter.setItems(filterEntries(false));
		} else {
	        // Sorts the full list in place, then re-filters so the current search still applies.
	        // Setting changed makes leaving the screen ask to save.
	        Collections.sort(entries, compField);

	        dictAdapter.setItems(filterEntries(false));

	        dictAdapter.changed = true;
		}
	}

	/**
	 * Deletes the user's file and reloads from the same path. The result then counts as unchanged,
	 * and the repository cache is cleared just as saveAndExit does after writing.
	 */
	private void onResetConfirmed(DialogInterface dialog, int whichButton) {
		dialog.dismiss();

		File f = new File(AppUtil.getWebDictDir(this, true), "web_dictionary.xml");

		if (f.exists()) {
			// re-load default data
			f.delete();
			entries = new WebDictRepository().loadEntries(this, f);

			dictAdapter.setItems(filterEntries(false));
			dictAdapter.changed = false;

			WebDictRepository.clearCache();
		}
	}

	private static void cancelResetDialog(DialogInterface dialogInterface, int id)
	{
		dialogInterface.cancel();
	}

	private static void cancelHelpDialog(DialogInterface dialogInterface, int id)
	{
		dialogInterface.cancel();
	}

	private void onMenuItemClick(PopupMenu popup, int item) {
		handleMenuAction(item);
	}

	/**
	 * Writes the full entries list, not the filtered adapter view, to the user's file, then clears
	 * the repository cache and finishes with RESULT_OK.
	 */
	private void saveAndExit(DialogInterface dialog, int item) {
		// save file
		dialog.dismiss();

		File f = new File(AppUtil.getWebDictDir(this, true), "web_dictionary.xml");
		WebDictRepository dictRepository = new WebDictRepository();
		dictRepository.saveEntries(f, entries);

		dictAdapter.changed = false;
		WebDictRepository.clearCache();

		setResult(RESULT_OK, null);
		finish();
	}

	private void discardAndExit(DialogInterface dialog, int item) {
		dialog.dismiss();

		// Returns RESULT_OK when WebDictRepository.enabledNames is null, and 0 (RESULT_CANCELED)
		// otherwise. finishWithConfirm uses the same rule when nothing changed.
		setResult(WebDictRepository.enabledNames == null ? RESULT_OK : 0, null);

		finish();
	}

	private static void cancelSaveDialog(DialogInterface dialogInterface, int id) {
		dialogInterface.cancel();
	}

	/**
	 * Called by the drop listener with adapter positions. Manual sort clears the filter, so these
	 * are also positions in the full list. The entries list itself is only updated when onOkClick
	 * runs.
	 */
	private void moveEntry(int from, int to) {

		WebDictEntry item = (WebDictEntry) dictAdapter.getItem(from);
		dictAdapter.remove(item);
		dictAdapter.insert(item, to);
		dictAdapter.changed = true;
	}

	private static void cancelDeleteDialog(DialogInterface dialogInterface, int id) {
		dialogInterface.cancel();
	}

	/**
	 * Removes the entry from both the adapter and entries, because the adapter holds its own list
	 * built by filterEntries.
	 */
	private void deleteEntry(WebDictEntry entry, DialogInterface dialogInterface, int id) {

		dictAdapter.remove(entry);
		dictAdapter.changed = true;

		entries.remove(entry);
	}

	/**
	 * Item 0 opens the properties dialog. Item 1 asks to confirm the delete, and nothing happens
	 * while the shared dialog field is still showing.
	 */
	private void onItemMenuClick(final WebDictEntry entry, ActionMenu popup, int item) {
		switch(item) {
		case 0:
			showEntryDialog(true, entry);
			break;

		case 1:
            if(dialog != null && dialog.isShowing()){
                return;
            }

            dialog = new AlertDialog.Builder(this)
            .setTitle("Confirm Delete...")

			.setMessage(getString(R.string.confirm_delete_item1) + entry.name
            	+ getString(R.string.confirm_delete_item3))

				.setIcon(R.drawable.eraser)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						cancelDeleteDialog(dialog, which);
					}
				})

				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						deleteEntry(entry, dialog, which);
					}
				}).create();

            dialog.show();
			break;

		default:
			break;
		}
	}

	private void showItemMenu(View dragHandle) {

		// The clicked view must carry its WebDictEntry under the R.id.tag_show_content tag.
		final WebDictEntry entry = (WebDictEntry) dragHandle.getTag(R.id.tag_show_content);

		ActionMenu popup = new ActionMenu(this, 0);
		popup.addItem(0, R.string.properties_name);
		popup.addItem(1, R.string.delete_name);

		popup.setOnItemClickListener((pm, item) -> onItemMenuClick(entry, pm, item));

		popup.show(dragHandle);
		popup.setAnimStyle(4);
	}

	private void onBackClick(View v) {
		finishWithConfirm();
	}

	/**
	 * Installed only in manual sort mode, and removed again by OK, cancel and onResume.
	 */
	private TouchListView.DropListener dropListener = (from, to) -> moveEntry(from, to);

	private OnClickListener dragHandleListener = new OnClickListener() {
		public void onClick(View v) {
			showItemMenu(v);
		}};

	/**
	 * Enter only hides the keyboard because the text watcher already filters as the user types.
	 * Returning true consumes the key-down event.
	 */
	private boolean onSearchKey(View view, int keyCode, KeyEvent event) {
		if ((event.getAction() == KeyEvent.ACTION_DOWN)
	        && (keyCode == KeyEvent.KEYCODE_ENTER)) {

			InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);

			return true;
		}

		return false;
	}

	private void onEraseClick(View view) {
		searchInput.setText("");// 會觸發 text-watcher
		// The watcher may have just set searchText to "", so it is forced to null, and the list is
		// re-filtered with a match-count toast.
		searchText = null;

		if (null != dictAdapter) {
			dictAdapter.setItems(filterEntries(true));
		}

		// make visible, just show soft-keyboard without focus-in
		InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		im.showSoftInput(searchInput, 0);
	}

	private void onNewItemClick(View view)
	{
		try {
			// With hasExists false, saveEntry appends the new entry once it passes validation.
			showEntryDialog(false, new WebDictEntry(null));
		} catch (Exception ignore) {
		}
	}

	/**
	 * Does the same as turning the toolbar off from the menu, but always hides the frame and shows
	 * "off" with the total count.
	 */
	private void onHideSearchClick(View view) {
		LinearLayout v_SearchFrame = (LinearLayout) findViewById(R.id.SearchFrame);

		if (null != v_SearchFrame) {
			v_SearchFrame.setVisibility(View.GONE);
		}

		InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		im.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);

		SharedPreferences.Editor prefe = AppUtil.getPrefsEditor(this);
		prefe.remove("search_web_dict_toolbar");
		prefe.apply();

		searchText = null;
		if (null != dictAdapter) {
			dictAdapter.setItems(filterEntries(false));

			String msg = getString(R.string.off)
				+ "\n" + getString(R.string.total_head) + String.valueOf(dictAdapter.getCount()) + getString(R.string.total_tail); 
			AppUtil.showToastWithOffset(this, msg, 0, 16);
		}
	}

	private void onOkClick(View v)
	{
	    findViewById(R.id.TopFrame).setVisibility(View.VISIBLE);
	    findViewById(R.id.llManSort).setVisibility(View.GONE);

		// Keeps the dragged order by adopting the adapter's items as the full list. Any moves
		// already set changed through moveEntry.
		entries = dictAdapter.getItems();

	    dictAdapter.setEditMode(false);
		dragListView.setDropListener(null);

		SharedPreferences pref = AppUtil.getPrefs(this);
		if (pref.getBoolean("search_web_dict_toolbar", false)) {
			findViewById(R.id.SearchFrame).setVisibility(View.VISIBLE);
			searchText = searchInput.getText().toString().trim();

			dictAdapter.setItems(filterEntries(false));
		} else {
			dictAdapter.notifyDataSetChanged();
		}
	}

	private void onCancelEditClick(View v)
	{
	    findViewById(R.id.TopFrame).setVisibility(View.VISIBLE);
	    findViewById(R.id.llManSort).setVisibility(View.GONE);

	    // cancel all un-save data, perform the same effect.
	    dictAdapter.setEditMode(false);
		dragListView.setDropListener(null);

		SharedPreferences pref = AppUtil.getPrefs(this);
		if (pref.getBoolean("search_web_dict_toolbar", false)) {
			findViewById(R.id.SearchFrame).setVisibility(View.VISIBLE);
			searchText = searchInput.getText().toString().trim();
		}

		// entries is not touched here, so re-filtering from it throws away the adapter's drag
		// order.
		dictAdapter.setItems(filterEntries(false));
	}

	private static void setButtonNumber(Button b, int v) {
		try {
			b.setText(String.valueOf(v));
		} catch (Exception ex) {;}
	}

	/**
	 * Opens the range picker from 0 to 5000, starting at the button's current number. Text that is
	 * not a number starts the picker at 0.
	 */
	private void onShiftClick(final Button b, View view) {
		int num = 0;
		try {
			num = Integer.valueOf(b.getText().toString().trim());
		} catch (Exception ex) {;}

		AppUtil.showRangePicker(this, 0, 5000, num, "pixel", sel -> setButtonNumber(b, sel));
	}

	/**
	 * A no-op, because showEntryDialog replaces this button's click handler after show.
	 */
	private static void ignoreEditDialog(DialogInterface dialogInterface, int id) {
		;
	}

	private static void cancelEditDialog(DialogInterface dialogInterface, int id) {
		dialogInterface.cancel();
	}

	private static void ignoreTestClick(DialogInterface dialogInterface, int id) {
		;
	}

	/**
	 * Validates before changing anything: the name must not be empty, and the source must not be
	 * empty and must contain %s. entry.name is assigned only after the source check, so a rejected
	 * edit leaves the entry as it was.
	 */
	private void saveEntry(EditText name, WebDictEntry entry, EditText src, EditText explain, Button shift, CheckBox enabled, boolean hasExists, View view) {

		boolean needSaveData = false;

		String str = name.getText().toString().trim();
		if (str.length() == 0) {
			AppUtil.showToastResAt(this, R.string.empty_major_name, 0, 16);
			return;
		} else if (! str.equals(entry.name)) {
			needSaveData = true;
		}
		final String newName = str;

		str = src.getText().toString().trim();

		// src could not be blank.
		if (str.length() == 0) {
			AppUtil.showToastResAt(this, R.string.not_text_data, 0, 16);
			return;
		} else if (! str.contains("%s")) {
			AppUtil.showToastResAt(this, R.string.edit_web_dict_spot_info, 0, 16);
			return;
		} else if (! str.equals(entry.getSrc())) {
			entry.setCustomSrc(str);
			needSaveData = true;
		}

		entry.name = newName;

		str = explain.getText().toString().trim();

		if (! str.equals(entry.explain)) {

			entry.explain = str;
			needSaveData = true;
		}

		str = shift.getText().toString().trim();
		int shiftVal = 0;
		try {
			// Text that is not a number gives a shift of 0.
			shiftVal = Integer.valueOf(str);
		} catch (Exception ignore) {
		}

		if (shiftVal != entry.shift) {

			entry.shift = shiftVal;
			needSaveData = true;
		}

		// A change to the checkbox alone counts as an edit. When nothing differs, the dialog just
		// closes and changed is left alone.
		if (enabled.isChecked() != entry.enabled) {
			entry.enabled = enabled.isChecked();
		} else if (! needSaveData) {
			dialog.dismiss();
			return;
		}

		if (null != dictAdapter) {

			// A new entry goes into both lists and the list scrolls to the last row to show it.
			if (! hasExists) {
				entries.add(entry);

				dictAdapter.add(entry);
				AppUtil.ensureVisible(dragListView, dictAdapter.getCount() - 1);
			}

			dictAdapter.changed = true;
			dictAdapter.notifyDataSetChanged();
		}

		dialog.dismiss();
	}

	/**
	 * Checks that the URL is not empty, contains %s and contains "://". It then formats the URL
	 * with a sample word in place of %s and opens it with a VIEW intent in the BROWSABLE category.
	 */
	private void openTestUrl(EditText name, View view) {

		String url = name.getText().toString().trim();
		if (url.length() == 0) {
			AppUtil.showToastResAt(this, R.string.not_text_data, 0, 16);
			return;
		} else if (! url.contains("%s")) {
			AppUtil.showToastResAt(this, R.string.edit_web_dict_spot_info, 0, 16);
			return;
		} else if (! url.contains("://")) {
			Toast.makeText(this, "Not a URL. Ex. it should be http://...", Toast.LENGTH_SHORT).show();
			return;
		}

		String msg = "The URL incorrect.";
		try {
			Intent intent = new Intent();
			url = String.format(url, "テスト");		// hint of test
			Uri uri = Uri.parse(url);
	
			intent.setAction("android.intent.action.VIEW");
			intent.addCategory("android.intent.category.BROWSABLE");
			intent.setData(uri);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	
			startActivity(intent);
			return;
		} catch (ActivityNotFoundException ex) {
			// When no app can handle the intent, this message is shown. Any other exception, such
			// as a stray % sequence that String.format rejects, keeps the default message.
			msg = "No application found which can open the file";
		} catch (Exception ex) {
			;
		}

		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Builds the form in code. The enabled checkbox is added only for existing entries, so a new
	 * entry keeps the enabled value its constructor gave it.
	 */
	private void showEntryDialog(final boolean hasExists, final WebDictEntry entry) {

        if (dialog != null && dialog.isShowing()) {
        	return;
        }

        AlertDialog.Builder dlBuilder = new AlertDialog.Builder(this);
		dlBuilder.setTitle(hasExists ? R.string.properties_name : R.string.new_item);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		TextView tv_name = new TextView(this);
		tv_name.setText(R.string.major_name);
		layout.addView(tv_name);

		final EditText name = new EditText(this);

		if (hasExists && null != entry.name) {
			name.setText(entry.name);
		}

		layout.addView(name);

		TextView tv_explain = new TextView(this);
		tv_explain.setText(R.string.explain_name);
		layout.addView(tv_explain);

		final EditText explain = new EditText(this);

		if (hasExists && null != entry.explain) {
			explain.setText(entry.explain);
		}

		layout.addView(explain);

		TextView tv_src = new TextView(this);
		tv_src.setText(R.string.edit_web_dict_spot);
		layout.addView(tv_src);

		final EditText src = new EditText(this);

		if (hasExists && null != entry.getSrc()) {
			src.setText(entry.getSrc());
		}

		layout.addView(src);

		LinearLayout ll_shift = new LinearLayout(this);
		ll_shift.setOrientation(LinearLayout.HORIZONTAL);

		TextView tv_shift = new TextView(this);
		tv_shift.setText(R.string.edit_web_shift_pos);
		ll_shift.addView(tv_shift);

		final Button b = new Button(this);
		b.setText(String.valueOf(entry.shift));

		b.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onShiftClick(b, v);
			}});

		ll_shift.addView(b);

		layout.addView(ll_shift);

		final CheckBox enabled = new CheckBox(this);
		enabled.setText(R.string.edit_web_enable);
		enabled.setChecked(entry.enabled);

		if (hasExists) {
			layout.addView(enabled);
		}

		ScrollView scroll = new ScrollView(this);
		scroll.addView(layout);

		dlBuilder.setView(scroll)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int id) {
						ignoreEditDialog(dialogInterface, id);
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int id) {
						cancelEditDialog(dialogInterface, id);
					}
				})
				.setNeutralButton(R.string.test, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ignoreTestClick(dialog, which);
					}
				});

		dialog = dlBuilder.create();

		dialog.show();

		// Setting the handler after show() keeps the dialog open when validation fails. saveEntry
		// dismisses it itself on success or when nothing changed.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE)
			.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					saveEntry(name, entry, src, explain, b, enabled, hasExists, v);
				}});

		// The test button checks the source field, not the name field, despite the parameter name
		// in openTestUrl.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
			.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openTestUrl(src, v);
				}});
	}

    @Override
	public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		AppUtil.applySavedLocale(this);
	    setContentView(R.layout.edit_webdict_activity);

		if (! AppUtil.isPrimaryModeOn(this)) {
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

        ImageView backButton = (ImageView)findViewById(R.id.ivBack2Main);
        backButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				onBackClick(v);
			}});

		SharedPreferences pref = AppUtil.getPrefs(this);
		// 查詢框
		final LinearLayout v_SearchFrame = (LinearLayout) findViewById(R.id.SearchFrame);
		searchInput = (EditText) findViewById(R.id.search_keyword5);

		// searchText must be set before filterEntries builds the adapter's first list further
		// down.
		if (pref.getBoolean("search_web_dict_toolbar", false)) {
			if (null != v_SearchFrame) {
				v_SearchFrame.setVisibility(View.VISIBLE);
			}

			searchText = searchInput.getText().toString().trim();
		} else {
			if (null != v_SearchFrame) {
				v_SearchFrame.setVisibility(View.GONE);
			}

			searchText = null;
		}

		searchInput.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				return onSearchKey(view, keyCode, event);
			}});

		searchInput.addTextChangedListener(new TextWatcher () {
			@Override
			public void afterTextChanged(Editable s) {
		    	;
		    }

			@Override
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		        ;
		    }

			@Override
		    public void onTextChanged(CharSequence s, int start, int before, int count) {

				// Filters only while the search frame is visible, so text changes made while it is
				// hidden leave searchText alone.
				if (v_SearchFrame.getVisibility() == View.VISIBLE) {
					searchText = searchInput.getText().toString().trim();
					((Button) findViewById(R.id.btnErase5)).setVisibility(searchText.length() != 0 ? View.VISIBLE : View.GONE);
					if (null != dictAdapter) {
						dictAdapter.setItems(filterEntries(false));
					}
				}
			}
		});

		((Button) findViewById(R.id.btnErase5)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onEraseClick(v);
			}});

        File f = new File(AppUtil.getWebDictDir(this, false), "web_dictionary.xml");
		WebDictRepository dictRepository = new WebDictRepository();

		// Entries must be loaded before the adapter is created from filterEntries.
		entries = dictRepository.loadEntries(this, f);
		dictAdapter = new WebDictAdapter(this, filterEntries(false));
		setListAdapter(dictAdapter);

		showExplain = pref.getBoolean("web_dict_show_explain", true);
		dictAdapter.setShowExplain(showExplain, false);
		dictAdapter.setClickListener(dragHandleListener);

		// The layout's list view must be a TouchListView for this cast to work.
		dragListView = (TouchListView) getListView();

		ImageView iv = (ImageView)findViewById(R.id.ivMenu);
		if (null != iv) {
		    iv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showMenu(v);
				}});
        }

		iv = (ImageView)findViewById(R.id.ivNewItem);
		if (null != iv) {
	        iv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onNewItemClick(v);
				}});
		}

		iv = (ImageView)findViewById(R.id.toolbar_hide);
		if (null != iv) {
	        iv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onHideSearchClick(v);
				}});
        }

		Button bt = (Button)findViewById(R.id.btnOK);
		if (null != bt) {
	        bt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onOkClick(v);
				}});
		}

		bt = (Button)findViewById(R.id.btnCancel);
		if (null != bt) {
	        bt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onCancelEditClick(v);
				}});
		}

		// admob

		try {
			// Any failure while setting up the ad is ignored so the rest of the screen still
			// works.
			LinearLayout v_Admob = (LinearLayout) findViewById(R.id.linearLayoutAdmob6);

			if (AppUtil.isPrimaryModeOn(this)) {
				v_Admob.setVisibility(View.GONE);
			} else {
				adView = new AdView(this);
			}

			if (null != adView && null != v_Admob) {
				String publisherId = "ca-app-pub-0000000000000000/0000000000";
				adView.setAdUnitId(publisherId);
				adView.setAdSize(AdSize.BANNER);

				v_Admob.addView(adView);
				AdRequest adRequest = new AdRequest.Builder().build();
				adView.loadAd(adRequest);
		    }
		} catch (Exception ex) {
			;
		}
    }

	@Override
	public void onDestroy() {
		if (null != adView) {
			adView.destroy();
			adView = null;
		}

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The hardware Menu key opens the same popup as the menu icon.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			View v = findViewById(R.id.ivMenu);
			if (v != null) {
				v.callOnClick();
			}

			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishWithConfirm();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Asks save, abandon or cancel only when the adapter is marked changed. Otherwise it sets the
	 * result and finishes at once.
	 */
	public void finishWithConfirm()
	{
		if (null != dictAdapter && dictAdapter.changed) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setTitle(R.string.edit_website_list)
			.setIcon(R.drawable.testing)
			.setMessage(R.string.settingDataChanged)
			.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					saveAndExit(dialog, item);
				}
			});

			builder.setNeutralButton(R.string.abandon, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						discardAndExit(dialog, item);
					}});

			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					cancelSaveDialog(dialog, item);
				}
			});

			builder.show();
			return;
		}

		setResult(WebDictRepository.enabledNames == null ? RESULT_OK : 0, null);
		finish();
	}

	@Override
    public void onPause()
    {
		if (null != adView) {
			adView.pause();
		}

        super.onPause();
    }

    @Override
	public void onResume()
    {
    	super.onResume();

		if (null != adView) {
			adView.resume();
		}

		// Leaves manual sort mode in the adapter and drops the drag listener every time the
		// activity resumes.
		if (null != dictAdapter) {
			dictAdapter.setEditMode(false);
			dragListView.setDropListener(null);
			dictAdapter.notifyDataSetChanged();
		}
    }

    @Override
    public void onStart()
    {
        super.onStart();

		SharedPreferences pref = AppUtil.getPrefs(this);
        // Only the field is refreshed here, and the adapter keeps its current setting until the
        // next toggle.
        showExplain = pref.getBoolean("web_dict_show_explain", true);
    }

    @Override
    public void openOptionsMenu() {
        // Lower the screen size class temporarily to force a menu
        // to be used.
        Configuration config = getResources().getConfiguration();
        if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >
                Configuration.SCREENLAYOUT_SIZE_LARGE) {

            // The real layout value is put back right after the call so the rest of the app still
            // sees the true screen size.
            int originalScreenLayout = config.screenLayout;
            config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            super.openOptionsMenu();
            config.screenLayout = originalScreenLayout;
        } else {
            super.openOptionsMenu();
        }
    }
}
