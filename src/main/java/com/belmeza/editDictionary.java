/*
 * Lets the user browse, search, add, edit, delete, sort, import and reset the dictionary entries
 * held by the WordBook singleton; each entry is a map keyed by short strings such as JN, Hr, Ts
 * and Ch. onCreate wires the views, takes the entry list from WordBook and hands it to the inner
 * WordAdapter. Typing in the search box swaps the adapter's list for a filtered copy from
 * filterWords, and clearing the box restores the full list. Every change to the entries sets the
 * shared dirty flag, and confirmExit uses that flag to decide whether to offer save, abandon or
 * cancel before finishing. Rows open an action menu whose edit and delete dialogs write straight
 * into the entry maps.
 */
package com.belmeza;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.data.WordBook;
import app.popup.ActionMenu;
import app.popup.PopupMenu;
import app.speech.AppUtil;

import com.ralrodor.ClassifyManager;
import com.valrivel.TouchListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Hosts the list screen; ListActivity supplies getListView and setListAdapter, and onCreate casts
 * the layout's list to TouchListView.
 */
public class editDictionary extends ListActivity {
	private AdView adBanner = null;
	/**
	 * Base text size, replaced from the font_size preference in onCreate and onResume. Rows use it
	 * for the info text and fontSize + 2 for the name text, so a stored 16 gives 18 and 16.
	 */
	float fontSize = 3;

	EditText searchBox = null;
	private WordAdapter adapter = null;
	/**
	 * Set by add, import, sort, edit and delete; cleared by save and reset. confirmExit only shows
	 * the save dialog while this is true.
	 */
	private boolean dirty = false;
	private TouchListView listView = null;
	private Typeface typeface = null;

	/**
	 * Value returned by WordBook.removeUserEntries in onCreate, shown in the exit dialog through
	 * the original_words string next to the current entry count.
	 */
	private int originalCount = 0;
	/**
	 * Kept so that a second tap on the menu icon while the popup is still showing does not open
	 * another one.
	 */
	private PopupMenu popupMenu = null;

	private void cancelResetDialog(DialogInterface dialog, int which) {
		dialog.cancel();
	}

	/**
	 * Positive action of the reset dialog. After WordBook resets, the adapter reloads so an active
	 * search filter is reapplied to the new entries, and dirty is cleared so leaving does not ask
	 * to save.
	 */
	private void resetDictionary(DialogInterface dialog, int which) {
		WordBook.getInstance().resetUserDictionary();
		if (adapter != null) {
			adapter.reloadWords();
		}
		dirty = false;
	}

	/**
	 * Only item id 0, the single reset entry added in showPopupMenu, opens the confirmation; any
	 * other id returns false and does nothing.
	 */
	private boolean showResetMenu(int groupId) {
		if (groupId != 0) {
			return false;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.reset_default);
		builder.setPositiveButton(R.string.ok,
				this::resetDictionary);
		builder.setNegativeButton(R.string.cancel,
				this::cancelResetDialog);
		builder.show();
		return true;
	}

	private boolean showPopupMenu(final View anchor) {
		if (popupMenu != null && popupMenu.isShowing()) {
			return true;
		}
		// A new popup is built on each open, and its click listener forwards the item index to
		// showResetMenu.
		popupMenu = new PopupMenu(this, 1);
		popupMenu.setOnItemClickListener((menu, index) -> showResetMenu(index));

		popupMenu.addItem(0, 0, 0, getString(R.string.reset_default));

		popupMenu.show(anchor);
		popupMenu.setAnimStyle(4);

		return true;
	}

	// Returns the entries whose word, reading or explanation contain the keyword
	private List filterWords(String keyword, boolean showCount) {
		// Returns null, not an empty list, when the keyword or WordBook's entries are null;
		// setWords accepts null, and getCount then reports 0.
		List entries = WordBook.getInstance().getEntries();
		if (keyword == null || entries == null) {
			return null;
		}
		List result = new ArrayList();
		int length = keyword.length();
		// Only JN is compared case-insensitively, with Locale.US lower-casing on both sides; Hr
		// and Ch below are matched with their exact case. Each field is tested only if it is at
		// least as long as the keyword, and later fields are skipped once one matches, so an entry
		// is added at most once.
		String lowerKeyword = keyword.toLowerCase(Locale.US);
		Iterator it = entries.iterator();
		while (it.hasNext()) {
			Map map = (Map) it.next();
			if (map == null) {
				continue;
			}
			boolean found = false;
			String fr = (String) map.get("JN");
			if (fr != null && length <= fr.length()) {
				found = fr.toLowerCase(Locale.US).contains(lowerKeyword);
			}
			if (!found) {
				String hr = (String) map.get("Hr");
				if (hr != null && length <= hr.length()) {
					found = hr.contains(keyword);
				}
			}
			if (!found) {
				String ch = (String) map.get("Ch");
				if (ch != null && length <= ch.length()) {
					found = ch.contains(keyword);
				}
			}
			if (found) {
				result.add(map);
			}
		}

		// With showCount set, the result is shown as match_head + count + match_tail in a long
		// toast centred vertically; three matches put 3 between the two strings.
		if (showCount) {
			String msg = getString(R.string.match_head) +
				String.valueOf(result.size()) +
				getString(R.string.match_tail);

			Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
		}
		return result;
	}

	/**
	 * Used by the exit dialog's save button. The toast is raised before the WordBook save calls
	 * run on this thread, and dirty is cleared afterwards. With finish false, the activity stays
	 * open after saving.
	 */
	private void saveAndExit(boolean finish, DialogInterface dialog, int which) {
		AppUtil.showToastFromResource(editDictionary.this,
				R.string.treatingData);

		dialog.dismiss();
		
		WordBook.getInstance().saveDictionary();
		WordBook.getInstance().saveMarks(false);
		WordBook.getInstance().saveIfDirty();
		dirty = false;
		
		if (finish) {
			setResult(RESULT_OK, null);
			finish();
		}
	}
	
	/**
	 * Neutral button of the exit dialog, offered only when finish is true. WordBook's entries are
	 * cleared without saving, and the activity still returns RESULT_OK.
	 */
	private void abandonAndExit(DialogInterface dialog, int which) {
		dialog.dismiss(); 

		AppUtil.showToastFromResource(editDictionary.this,
				R.string.treatingData);
		
		WordBook.getInstance().clearEntries();
		setResult(RESULT_OK, null);
		finish();
	}
	
	private void cancelSaveDialog(DialogInterface dialog, int which) {
		// User cancelled the dialog
		dialog.cancel(); 
	}
	
	/**
	 * Without unsaved changes, this finishes straight away when finish is true and does nothing
	 * otherwise. With changes, it shows a dialog whose buttons route to the save, abandon (only
	 * with finish) and cancel helpers above. Cancel leaves the activity open with dirty still set.
	 */
	public void confirmExit(boolean finish) {
		if (dirty) {
			// your_bank_is_welcome holds the dialog message: two formatted strings joined by a
			// newline. For example, 120 original and 125 current entries give one line carrying
			// 120 and another carrying 125.
			String your_bank_is_welcome = String.format(getString(R.string.original_words),
					this.originalCount) + "\n" +
					String.format(getString(R.string.new_add_words),
					WordBook.getInstance().getEntries().size());

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder
					.setTitle(R.string.edit_dictionary)
					.setIcon(R.drawable.testing)
					.setMessage(your_bank_is_welcome)
					.setPositiveButton(R.string.save,
							(dialog, which) -> {
								this.saveAndExit(finish, dialog, which);
							});
			
			if (finish) {
				builder.setNeutralButton(R.string.abandon,
						(dialog, which) -> {
							abandonAndExit(dialog, which);
						});
			}

			builder.setNegativeButton(R.string.cancel,
					(dialog, which) -> {
						this.cancelSaveDialog(dialog, which);
					});

			builder.show();
		} else if (finish) {
			setResult(RESULT_OK, null);
			finish();
		}
	}

	private void onBackClicked(View v) {
		confirmExit(true);
	}

	private static void cancelAddWordDialog(DialogInterface dialog, int id) {
		dialog.cancel();
	}

	/**
	 * Builds a new entry from the four dialog fields, trimming each one and passing only Ch
	 * through AppUtil.escapeHtml. ID and Lid both become the list size plus one, so with 10
	 * entries they are "11"; Mk starts at "0". The map is appended to WordBook's own list, and the
	 * adapter is pointed back at the full list.
	 */
	private void addNewWord(
			EditText newFrEdit, 
			EditText newHrEdit, 
			EditText newTsEdit, 
			EditText newChEdit, 
			DialogInterface dialog, int id) {
		
		HashMap map = new HashMap();
		map.put("JN", newFrEdit.getText().toString().trim());
		map.put("Hr", newHrEdit.getText().toString().trim());
		map.put("Ts", newTsEdit.getText().toString().trim());
		map.put("Ch", AppUtil.escapeHtml(newChEdit.getText().toString().trim()));
		int size = WordBook.getInstance().getEntries().size() + 1;
		map.put("ID", Integer.toString(size));
		map.put("Lid", Integer.toString(size));
		map.put("Mk", "0");
		WordBook.getInstance().getEntries().add(map);

		dirty = true;
		
		if (adapter != null) {
			adapter.setWords(WordBook.getInstance().getEntries());
		}
	}
	
	private static void cancelImportDialog(DialogInterface dialog, int id) {
		dialog.cancel();
	}
	
	/**
	 * userClassify and nameList share indexes because showImportDialog builds both from the same
	 * loadBookNames list, so a checked index i loads nameList[i]. Each checked name is loaded with
	 * true as the second argument and marks WordBook's marks dirty.
	 */
	private void importSelectedWords(
			boolean []userClassify,
			ArrayList nameList,
			DialogInterface dialog, int id) {
		dialog.dismiss();
		boolean imported = false;
		for (int i = 0; i < userClassify.length; ++i) {
			if (userClassify[i]) {
				WordBook.getInstance().loadFromStorage((String)nameList.get(i), true);
				WordBook.getInstance().setMarksDirty(true);
				imported = true;
			}
		}
		
		// dirty and the toast follow only when at least one name was checked. The toast reports
		// the row count after reloadWords, which is the filtered count if the search box holds
		// text.
		if (imported) {
			dirty = true;
			if (adapter != null) {
				adapter.reloadWords();
			}
			
			Toast toast = Toast.makeText(getApplicationContext(), 
				String.format(getString(R.string.new_add_words), adapter.getCount()), 
				Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
		}
	}

	/**
	 * Keeps the shared boolean array in step with the multi-choice list; the dialog was given the
	 * same array, so OK reads the user's current ticks.
	 */
	private static void setImportChecked(
			boolean []userClassify,
			DialogInterface dialog, int which,
			boolean b) {
		
		userClassify[which] = b;
	}
	
	private static void dismissNewWordInfo(DialogInterface dialog, int id) {
		dialog.cancel();
	}

	/**
	 * Handles only the Enter key-down; other keys return false so the EditText still processes
	 * them. The keyboard is hidden first. An empty result list then starts the add-word path, and
	 * a non-empty one shows the match count.
	 */
	private boolean onSearchKey(View v, int keyCode, KeyEvent event) {
		if ((event.getAction() == KeyEvent.ACTION_DOWN)
				&& (keyCode == KeyEvent.KEYCODE_ENTER)) {

			// hide virtual keyboard
			InputMethodManager imm = (InputMethodManager) getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
            
            if (adapter.getCount() == 0) {
            	String keyword = searchBox.getText().toString();
            	
            	// ASCII '=' is searched before the full-width '＝', and the same rule applies at
            	// each later split. For example, "a＝b=c" splits at the ASCII sign into "a＝b" and
            	// "c".
            	int r = keyword.indexOf('=');
            	if (r == -1) {
            		r = keyword.indexOf('＝');
            	}
            	
				// Without any '=', the keyword cannot be turned into an entry, so the
				// alert_newword_item message is shown instead.
				if (r != -1) {
					// new word
					
					AlertDialog.Builder builder = new AlertDialog.Builder(editDictionary.this);
			 		builder.setTitle(R.string.new_item);
			 		builder.setIcon(R.drawable.learnning_plan);
			 		
			 		LinearLayout layout = new LinearLayout(editDictionary.this);
			 		layout.setOrientation(LinearLayout.VERTICAL);
			 		TextView newFrText = new TextView(editDictionary.this);
			 		newFrText.setText(R.string.aword);
			 		layout.addView(newFrText);
			 		final EditText newFrEdit = new EditText(editDictionary.this);
			 		
			 		// Splits the keyword into up to four parts: "cat=kat=n=animal" gives fr cat,
			 		// hr kat, ts n and ch animal, while "cat=kat" leaves ts and ch empty. Only the
			 		// first three separators split, so "a=b=c=d=e" leaves ch as "d=e".
			 		String fr = keyword.substring(0, r);
	            	String hr = keyword.substring(r + 1);
	            	
	            	// input format: word=reading=tense=explanation
	            	String ch = "";
	            	String ts = "";
	            	
	            	int r1 = hr.indexOf('=');
			 		if (r1 == -1) {
			 			r1 = hr.indexOf('＝');
			 		}
			 		
			 		if (r1 != -1) {
			 			ts = hr.substring(r1 + 1);
			 			hr = hr.substring(0, r1);
			 			
				 		int r2 = ts.indexOf('=');
				 		if (r2 == -1) {
				 			r2 = ts.indexOf('＝');
				 		}
				 		if (r2 != -1) {
				 			ch = ts.substring(r2 + 1);
				 			ts = ts.substring(0, r2);
				 		}
			 		}
			 		
	            	newFrEdit.setText(fr);
			 		layout.addView(newFrEdit);
			 		TextView newHrText = new TextView(editDictionary.this);
			 		newHrText.setText(R.string.hiragana);
			 		layout.addView(newHrText);
			 		final EditText newHrEdit = new EditText(editDictionary.this);
			 		newHrEdit.setText(hr);
			 		layout.addView(newHrEdit);
			 		
			 		TextView newTsText = new TextView(editDictionary.this);
			 		newTsText.setText(R.string.tense);
			 		layout.addView(newTsText);
			 		final EditText newTsEdit = new EditText(editDictionary.this);
			 		newTsEdit.setText(ts);
			 		layout.addView(newTsEdit);
			 		
					
			 		TextView newChText = new TextView(editDictionary.this);
			 		newChText.setText(R.string.sys_explain);
			 		layout.addView(newChText);
			 		final EditText newChEdit = new EditText(editDictionary.this);
			 		newChEdit.setText(ch);
			 		layout.addView(newChEdit);

			 		builder.setView(layout);

		 			// The fields are read only when OK is pressed, so the user can correct the
		 			// prefilled parts first.
		 			builder.setPositiveButton(R.string.ok,
		 					(dialog, id) -> {
		 						this.addNewWord(
		 								newFrEdit, 
		 								newHrEdit, 
		 								newTsEdit,
		 								newChEdit,
		 								dialog, id);
		 					});
	
		 			builder.setNegativeButton(R.string.cancel,
		 					(dialog, id) -> cancelAddWordDialog(dialog, id));
		 			builder.show();

					// builder.show() returns without waiting, so the search box is cleared and the
					// full list restored while the dialog is still open; addNewWord resets the
					// list again after OK.
					searchBox.setText("");

					if (adapter != null) {
						adapter.setWords(WordBook.getInstance().getEntries());
					}
				} else {
					// abort
					
					AlertDialog.Builder builder = new AlertDialog.Builder(editDictionary.this);
	 				builder.setIcon(R.drawable.descript);
	                builder.setTitle("Add New Word");
	                
					builder.setMessage(R.string.alert_newword_item);
					
					builder.setNeutralButton(R.string.ok,
						(dialog, id) -> dismissNewWordInfo(dialog, id));
					
					builder.show();
	 			}
			} else {
				// Enter with a non-empty result only reports how many rows match, in the same
				// match_head/match_tail format that filterWords uses.
				String msg = getString(R.string.match_head) + 
					String.valueOf(adapter.getCount()) +
					getString(R.string.match_tail);
				
				Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();
			}
			
			return true;
		}
		return false;
	}

	/**
	 * Clearing the text also fires the TextWatcher, which hides this button and restores the full
	 * list; the soft keyboard is then requested for the search box.
	 */
	private void onEraseClicked(View v) {
		searchBox.setText("");
		if (adapter != null) {
			adapter.setWords(WordBook.getInstance().getEntries());
		}
		
		InputMethodManager ipm = (InputMethodManager) getSystemService(
				INPUT_METHOD_SERVICE);
		ipm.showSoftInput(searchBox, 0);
	}

	/**
	 * The sort changes WordBook's list itself, so it counts as a change even if the order was
	 * already sorted; reloadWords then reapplies any active filter to the new order.
	 */
	private void onSortClicked(View v) {
		AppUtil.showToastFromResource(this, R.string.treatingData);
		WordBook.getInstance().sortEntries();
		if (adapter != null) {
			adapter.reloadWords();
		}
		dirty = true;
	}
	
	/**
	 * The boolean array starts all false and is shared by the multi-choice listener and the OK
	 * handler. Because of setCancelable(false), back or an outside tap do not close the dialog;
	 * only OK or cancel do.
	 */
	private void showImportDialog(View v) {
		ClassifyManager userClassifyChecker = new ClassifyManager();
		ArrayList newUserClassify = userClassifyChecker.loadBookNames();
		final CharSequence []userClassifys = (CharSequence[])newUserClassify.toArray(
				new CharSequence[newUserClassify.size()]);
		final ArrayList nameList = newUserClassify;
		final boolean []userClassify = new boolean[newUserClassify.size()];
		Arrays.fill(userClassify, false);
		AlertDialog.Builder importBuilder = new AlertDialog.Builder(this);
		importBuilder.setTitle(R.string.ugp_imports)
				.setIcon(R.drawable.import_file)
				.setCancelable(false)
				.setMultiChoiceItems(userClassifys, userClassify,
				(dialog, which,
				 isChecked) -> setImportChecked(
						 userClassify,
						 dialog,
						 which,
						 isChecked))
				.setPositiveButton(R.string.ok,
						(dialog, id) -> importSelectedWords(
									userClassify, 
									nameList, 
									dialog, 
									id))
				.setNegativeButton(R.string.cancel,
						(dialog, id) -> cancelImportDialog(dialog, id));
		
		importBuilder.show();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		AppUtil.applySavedLocale(this);
		
		setContentView(R.layout.edit_user_group);

		// Full screen is used only when AppUtil.isPrimaryModeOn is false; the same check decides
		// further down whether an ad banner is created.
		if (!AppUtil.isPrimaryModeOn(this)) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// WordBook is initialised here, before removeUserEntries and getEntries are called further
		// down.
		WordBook.getInstance().init(this, null);

		SharedPreferences settings = AppUtil.getPrefs(this);
		if (settings != null) {
			fontSize = settings.getInt("font_size", AppUtil.defaultFontSize);
		}
		
		TextView itemTitle = (TextView)findViewById(R.id.ItemTitle);
		itemTitle.setText(R.string.edit_dictionary);

		ImageView imgBtn = (ImageView)findViewById(R.id.ivBack2Main);
		imgBtn.setOnClickListener(this::onBackClicked);

		imgBtn = (ImageView)findViewById(R.id.ivMenu);
		if (imgBtn != null) {
			imgBtn.setOnClickListener(this::showPopupMenu);
		}
		
		// The star-import button is hidden on this screen when the layout has it.
		Button btn = (Button)findViewById(R.id.btnImportStar);
		if (btn != null) {
			btn.setVisibility(View.GONE);
		}

		// control Search Box
		searchBox = (EditText)findViewById(R.id.search_keyword5);
		searchBox.clearFocus();

		searchBox.setOnKeyListener(this::onSearchKey);

		TextWatcher filterTextWatcher = new TextWatcher() {
			public void afterTextChanged(Editable s) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			// Runs on every text change. A non-empty keyword replaces the adapter's list with a
			// fresh filterWords result, without a toast, and shows the erase button. An empty one
			// hides the button and restores WordBook's full list.
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String keyword = searchBox.getText().toString();
				if (keyword.length() != 0) {
					if (adapter != null) {
						adapter.setWords(filterWords(keyword, false));
						
						Button btn = (Button)findViewById(R.id.btnErase5);
						btn.setVisibility(View.VISIBLE);
					}
				} else {
					Button btn = (Button)findViewById(R.id.btnErase5);
					btn.setVisibility(View.GONE);

					if (adapter != null) {
						adapter.setWords(WordBook.getInstance().getEntries());
					}
				}
			}
		};

		searchBox.addTextChangedListener(filterTextWatcher);

		AppUtil.applyTypefaceToViews(this, false, itemTitle, searchBox);

		btn = (Button)findViewById(R.id.btnErase5);
		btn.setOnClickListener(this::onEraseClicked);

		// control Sort Button
		btn = (Button) findViewById(R.id.btnDispMethod);
		if (btn != null) {
			btn.setBackgroundResource(R.drawable.sorting);
			btn.setText(R.string.sorting_word);
			btn.setOnClickListener(this::onSortClicked);
		}
		
		btn = (Button) findViewById(R.id.btnImportClassify);
		btn.setOnClickListener(this::showImportDialog);

		// originalCount is taken before the adapter is built, so the adapter starts on the list as
		// it stands after removeUserEntries.
		originalCount =  WordBook.getInstance().removeUserEntries();
		
		adapter = new WordAdapter(this, WordBook.getInstance().getEntries());
		
		// Colours are set with refresh false because the adapter is not attached to the list yet;
		// the defaults equal the adapter's own array, so missing preferences change nothing.
		if (settings != null) {
			adapter.setRowColor(0, settings.getInt("rowcolor0", 0xFF000000), false);
			adapter.setRowColor(1, settings.getInt("rowcolor1", 0xFF3C1C1C), false);
			adapter.setRowColor(2, settings.getInt("rowcolor2", 0xFF888888), false);
			adapter.setRowColor(3, settings.getInt("rowcolor3", 0xFF1C3C1C), false);
			adapter.setRowColor(4, settings.getInt("rowcolor4", 0xFFFFFFFF), false);
			adapter.setRowColor(5, settings.getInt("rowcolor5", 0xE0E3F7F7), false);
		}

		// The list in edit_user_group must be a TouchListView for this cast to succeed.
		listView = (TouchListView) getListView();		
		setListAdapter(adapter);

		listView.setFastScrollEnabled(true);	
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}

			// Any scroll that leaves the idle state hides the keyboard so it does not cover the
			// list.
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState != SCROLL_STATE_IDLE) {
					InputMethodManager ipm = (InputMethodManager) getSystemService(
							INPUT_METHOD_SERVICE);
					ipm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
				}
			}
		});
		
		// Ad set-up failures are swallowed so the editor still opens. In primary mode the ad area
		// is hidden and no banner is created, which leaves adBanner null for the lifecycle
		// methods.
		try {
			LinearLayout adLayout = (LinearLayout)findViewById(
					R.id.linearLayoutAdmob5);

			if (AppUtil.isPrimaryModeOn(this)) {
				adLayout.setVisibility(View.GONE);
			} else {
				adBanner = new AdView(this);
			}
						
			if (adBanner != null && adLayout != null) {
				adBanner.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
				adBanner.setAdSize(AdSize.BANNER);
				adLayout.addView(adBanner);
				adBanner.loadAd(new AdRequest.Builder().build());
			}
		} catch (Exception e) {
			
		}
	}

	@Override
	public void onDestroy() {
		// clearSource runs before the banner is destroyed and before super.onDestroy.
		WordBook.getInstance().clearSource();
		
		if (adBanner != null) {
			adBanner.destroy();
			adBanner = null;
		}
		
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
		// Back always goes through confirmExit(true) and is consumed, so unsaved changes prompt
		// before the user leaves.
		if (keyCode == KeyEvent.KEYCODE_BACK) {  
			confirmExit(true);
			return (true);  
		}  

		return super.onKeyDown(keyCode, event);  
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The hardware menu key acts like a tap on the menu icon and is consumed even when that
		// icon is missing.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			View v = findViewById(R.id.ivMenu);
			if (v != null) {
				v.callOnClick();
			}
			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}
	
	@Override
	public void onPause() {
		// Banner pause and resume mirror the activity lifecycle; adBanner stays null in primary
		// mode.
		if (adBanner != null) {
			adBanner.pause();
		}
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();

		if (adBanner != null) {
			adBanner.resume();
		}
		
		// WordBook gets this activity as its context again on every resume.
		WordBook.getInstance().setContext(this);
		
		SharedPreferences settings = AppUtil.getPrefs(this);
		fontSize = settings.getInt("font_size", AppUtil.defaultFontSize);
		
		typeface = AppUtil.getCustomTypeface(getApplicationContext());
		
		// Row 0 is built and measured with unconstrained specs, and its height is passed to the
		// TouchListView. Then every visible row is redrawn so the font size and typeface read
		// above take effect.
		if ((adapter != null) && (listView != null)) {
			View view2 = adapter.getView(0, null, listView);

			if (view2 != null) {
				view2.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), 
						View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				listView.setItemHeight(view2.getMeasuredHeight());
			}
			
			listView.invalidateViews();
		}
	}

	// Sub Class
	public class WordAdapter extends BaseAdapter {
		/**
		 * getView reads indexes 0, 1 and 3 as the JN, Hr and Ch text colours and 4 and 5 as
		 * alternating row backgrounds; setRowColor overwrites them by index.
		 */
		private int[] rowColors = {
			0xFF000000,   // word color
	    	0xFF3C1C1C,   // reading color
	    	0xFF888888,
	    	0xFF1C3C1C,   // explanation color
	    	0xFFFFFFFF,   // bk1 color
	    	0xE0E3F7F7,   // bk2 color
		};
		private LayoutInflater inflater;
	    private List words;
	    /**
	     * Holds the child views of the row last bound by getView and is overwritten on every call;
	     * each row keeps its own holder in its tag.
	     */
	    private ViewHolder viewHolder;

	    @SuppressWarnings("deprecation")
	    private Spanned toSpanned(String html) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
			}
			
	    	return Html.fromHtml(html);
	    }
	    
	    // api function
	    protected HashMap getWordAt(int pos) {
	    	return (HashMap)this.getItem(pos);
	    }
	    
	    /**
	     * With text in the search box, the filter is run again without a toast so the list stays
	     * filtered after data changes. With an empty box, or if reading it throws, the full
	     * WordBook list is used.
	     */
	    public void reloadWords() {
	    	try {
	    		String filter = searchBox != null ? searchBox.getText().toString() : null;
		    	if (filter != null && filter.length() != 0) {
		    		setWords(filterWords(filter, false));
		    		return;
		    	}
	    	} catch (Exception e) {
	    		// nothing to do
	    	}
	    	setWords(WordBook.getInstance().getEntries());
    	}
	    
	    /**
	     * index must be 0 to 5, or the array access throws. refresh false skips the redraw, as
	     * when this is called before the adapter is attached.
	     */
	    public void setRowColor(int index, int color, boolean refresh) {
	    	rowColors[index] = color;
	    	if (refresh) {
	    		notifyDataSetChanged();
	    	}
	    }
	    
	    /**
	     * Replaces the list reference, not its contents, and redraws; null is allowed and shows no
	     * rows.
	     */
	    public void setWords(List words) {
	    	this.words = words;

	    	notifyDataSetChanged();
    	}
	    
	    public WordAdapter(Context ctx, List words) {
	    	this.inflater = LayoutInflater.from(ctx);
	    	this.words = words;
	    }

		@Override
		public int getCount() {
			if (words == null) {
				return 0;
			}
			
			return words.size();
		}

		@Override
		public Object getItem(int pos) {
			// Out-of-range positions return null instead of throwing, which getWordAt and getView
			// rely on.
			if (words == null || pos < 0 || pos >= words.size()) {
				return null;
			}
			return words.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			// Ids are positions, so they change when the list is filtered or sorted.
			return pos;
		}

		/**
		 * Remembers the row position at bind time; getView creates a new listener on each bind, so
		 * a recycled row points at its current entry. The entry is looked up in the current words
		 * list when clicked.
		 */
		class RowClickListener implements View.OnClickListener {
	    	private int position;
	    	
	    	RowClickListener(int position) {
	    		this.position = position;
	    	}
	    	
			public void onClick(View v) {
				HashMap map = getWordAt(position);
				if (map != null) {
					ActionMenu actionMenu = new ActionMenu(inflater.getContext(), 0);
					actionMenu.addItem(0, R.string.edit_name);
					actionMenu.addItem(1, R.string.delete_name);
					actionMenu.setOnItemClickListener((menu, which) -> {
						this.showItemMenu(map, menu, which);
					});
					actionMenu.setAutoDismiss(false);
					actionMenu.show(v);
				}
			}

			private void showItemMenu(HashMap map, ActionMenu action,
					int which) {
				// Item 0 opens an edit dialog prefilled from the map; item 1 asks for delete
				// confirmation. The map object itself is passed on, so the dialogs change the
				// entry in WordBook's list even while the adapter shows a filtered copy.
				switch (which) {
				case 0: {
					AlertDialog.Builder builder = new AlertDialog.Builder(inflater.getContext());
			 		builder.setTitle(R.string.edit_name);
			 		builder.setIcon(R.drawable.learnning_plan);
			 		
			 		LinearLayout layout = new LinearLayout(inflater.getContext());
			 		layout.setOrientation(LinearLayout.VERTICAL);
			 		
			 		TextView newFrText = new TextView(inflater.getContext());
			 		newFrText.setText(R.string.aword);
			 		layout.addView(newFrText);
			 		final EditText newFrEdit = new EditText(inflater.getContext());
			 		newFrEdit.setText((CharSequence)map.get("JN"));
			 		layout.addView(newFrEdit);
			 		
			 		TextView newHrText = new TextView(inflater.getContext());
			 		newHrText.setText(R.string.hiragana);
			 		layout.addView(newHrText);
			 		final EditText newHrEdit = new EditText(inflater.getContext());
			 		newHrEdit.setText((CharSequence)map.get("Hr"));
			 		layout.addView(newHrEdit);
			 		
			 		TextView newTsText = new TextView(inflater.getContext());
			 		newTsText.setText(R.string.tense);
			 		layout.addView(newTsText);
			 		final EditText newTsEdit = new EditText(inflater.getContext());
			 		newTsEdit.setText((CharSequence)map.get("Ts"));
			 		layout.addView(newTsEdit);
			 		
			 		builder.setView(layout);
			 		
			 		TextView newChText = new TextView(inflater.getContext());
			 		newChText.setText(R.string.sys_explain);
			 		layout.addView(newChText);
			 		final EditText newChEdit = new EditText(inflater.getContext());
			 		newChEdit.setText((CharSequence)map.get("Ch"));
			 		layout.addView(newChEdit);
			 		
			 		// Focus starts on the Ch field.
			 		newChEdit.requestFocus();
			 		
		 			builder.setPositiveButton(R.string.ok,
		 					(dialog, which2) -> applyEdits(newChEdit, map, newTsEdit, newFrEdit, newHrEdit, dialog, which2));

		 			builder.setNegativeButton(R.string.cancel,
		 					(dialog, which2) -> cancelEdit(dialog, which2));
			 		builder.show();
			 		
					break;
				}
				
				case 1: {
					AlertDialog.Builder builder = new AlertDialog.Builder(editDictionary.this);
			 		
					// Builds the title text: Hr abc and JN xyz give "abc [xyz]", and empty or
					// missing parts are left out before the closing quote and question mark.
					String wordname = "";
					if (map.containsKey("Hr")) {
						String hr = (String)map.get("Hr");
						if (hr.length() > 0) {
							wordname += hr + " ";
						}
					}
					
					if (map.containsKey("JN")) {
						String fr = (String)map.get("JN");
						if (fr.length() > 0) {
							wordname += "[" + fr + "]";
						}
					}
					
			 		builder.setTitle(getString(R.string.confirm_delete_item1) +
			 				wordname +
			 				"\"?");
					builder.setPositiveButton(R.string.ok,
							(dialog, which2) -> deleteWord(map, dialog, which2));
					builder.setNegativeButton(R.string.cancel,
							(dialog, which2) -> cancelDelete(dialog, which2));
			 		builder.show();
					break;
				}
				
				default:
					break;
				}
			}

			private void cancelDelete(DialogInterface dialog, int id) {
				dialog.cancel();
			}

			/**
			 * List.remove(Object) drops the first entry equal to map. reloadWords then reapplies
			 * any filter so the deleted row disappears from the filtered and the full view.
			 */
			private void deleteWord(HashMap map, DialogInterface dialog, int which2) {
				
				dialog.dismiss();
				
				WordBook.getInstance().getEntries().remove(map);
				
				dirty = true;
				
				reloadWords();
			}

			private void cancelEdit(DialogInterface dialog, int id) {
				dialog.cancel();
			}

			/**
			 * An empty Ch keeps the stored explanation, while an empty Ts, JN or Hr clears that
			 * field to "" and always sets dirty. A non-empty value replaces the stored one only
			 * when it differs, and Ch is passed through AppUtil.escapeHtml. notifyDataSetChanged
			 * redraws because the map was changed in place.
			 */
			private void applyEdits(final EditText newChEdit, HashMap map, final EditText newTsEdit,
					final EditText newFrEdit, final EditText newHrEdit, DialogInterface dialog, int id ) {
				String ch = newChEdit.getText().toString().trim();
				if (ch.length() != 0) {
					if (!ch.equals(map.get("Ch"))) {
						map.put("Ch", AppUtil.escapeHtml(ch));
						dirty = true;
					}
				}
				
				String ts = newTsEdit.getText().toString().trim();
				if (ts.length() != 0) {
					if (!ts.equals(map.get("Ts"))) {
						map.put("Ts", ts);
						dirty = true;
					}
				} else {
					map.put("Ts", "");
					dirty = true;
				}
		
				String fr = newFrEdit.getText().toString().trim();
				if (fr.length() != 0) {
					if (!fr.equals(map.get("JN"))) {
						map.put("JN", fr);
						dirty = true;
					}
				} else {
					map.put("JN", "");
					dirty = true;
				}
				
				String hr = newHrEdit.getText().toString().trim();
				if (hr.length() != 0) {
					if (!hr.equals(map.get("Hr"))) {
						map.put("Hr", hr);
						dirty = true;
					}
				} else {
					map.put("Hr", "");
					dirty = true;
				}

				notifyDataSetChanged();
    		
				dialog.dismiss();
			}

	    }
	    
		/**
		 * Caches a row's child views so findViewById runs only when a row is first inflated.
		 */
		private class ViewHolder {
			LinearLayout layout;
			TextView nameText;
			TextView hiraganaText;
			TextView infoText;
			CheckBox checkBox;
			ImageView icon;
		}
		
	    /**
	     * Inflates a row only when there is no view to recycle. JN, Hr and Ch are each rendered as
	     * HTML via toSpanned and hidden when empty or missing, and the check box and icon are
	     * hidden for every bound entry. Backgrounds alternate: even positions use rowColors[4] and
	     * odd ones rowColors[5], so position 3 gets index 5.
	     */
	    public View getView(int pos, View convertView, ViewGroup parent) {
	    	View row = null;
			if (convertView == null) {
		    	row = inflater.inflate(R.layout.edit_usergp_row, parent, false);
		    	this.viewHolder = new ViewHolder();
			    viewHolder.layout = (LinearLayout)row.findViewById(R.id.ItemTexts);
			    viewHolder.nameText = (TextView)row.findViewById(R.id.ItemName);
			    viewHolder.hiraganaText = (TextView)row.findViewById(R.id.ItemHiragana);
			    viewHolder.infoText = (TextView)row.findViewById(R.id.ItemInfo);
			    viewHolder.checkBox = (CheckBox)row.findViewById(R.id.ItemCheckBox);
			    viewHolder.icon = (ImageView)row.findViewById(R.id.icon);
			
			    row.setTag(viewHolder);
			} else {
				row = convertView;
				this.viewHolder = (ViewHolder)row.getTag();
			}
			
			// With no list, the row is returned without binding any entry or setting its
			// background.
			if (this.words == null) {
				return row;
			}
			
			HashMap map = getWordAt(pos);
			if (map != null) {
			    String fr = (String)map.get("JN");
			    String hr = (String)map.get("Hr");
			    String info = (String)map.get("Ch");
	
			    if (fr != null && fr.length() > 0) {
			    	viewHolder.nameText.setTextColor(rowColors[0]);
			    	viewHolder.nameText.setText(toSpanned(fr));
			    	viewHolder.nameText.setVisibility(View.VISIBLE);
			    } else {
			    	viewHolder.nameText.setVisibility(View.GONE);
			    }
	
			    if (hr != null && hr.length() > 0) {
			    	viewHolder.hiraganaText.setTextColor(rowColors[1]);
			    	viewHolder.hiraganaText.setText(toSpanned(hr));
			    	viewHolder.hiraganaText.setVisibility(View.VISIBLE);
			    } else {
			    	viewHolder.hiraganaText.setVisibility(View.GONE);
			    }
	
			    if (info != null && info.length() > 0) {
			    	viewHolder.infoText.setTextColor(rowColors[3]);
			    	viewHolder.infoText.setText(toSpanned(info));
			    	viewHolder.infoText.setVisibility(View.VISIBLE);
			    } else {
			    	viewHolder.infoText.setVisibility(View.GONE);
			    }
		
			    // Apply the custom typeface
			    if (typeface != null) {
			    	viewHolder.nameText.setTypeface(typeface);
			    	viewHolder.hiraganaText.setTypeface(typeface);
			    	viewHolder.infoText.setTypeface(typeface);
			    }
		
			    viewHolder.checkBox.setVisibility(View.GONE);
			    viewHolder.icon.setVisibility(View.GONE);
			    
			    // Only the name and info texts get sizes here; the Hr text keeps the size from its
			    // layout.
			    viewHolder.nameText.setTextSize(fontSize + 2);
			    viewHolder.infoText.setTextSize(fontSize);
	
			    viewHolder.layout.setOnClickListener(new RowClickListener(pos));
			}

	    	row.setBackgroundColor(
	    			rowColors[(pos % 2) + 4]);

	    	return(row);
	    }
	}
		
}
