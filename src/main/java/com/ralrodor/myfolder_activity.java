/*
 * Presents one folder of user entries as a list and lets the user open, add, create, edit, sort,
 * search, copy, cut, paste and delete them. The entries live in FolderStore, which is used through
 * static methods and is loaded from the XML file of the record picked in the title spinner.
 * Opening a subfolder pushes a record onto folderStack and selects it, and selecting an earlier
 * level cuts the stack back. Edits set listAdapter.dirty, and FolderStore.save runs when the
 * spinner switches folder, after downloads and in onStop; onStop also keeps the open subfolders in
 * preferences for onCreate to restore. A row click descends into folders, shows word books through
 * WordBook, WordSelector and explain_activity, edits text and HTML in word_notebook, or hands
 * other files and links to a viewer, while pickers for local files, Drive, downloads and imports
 * answer through onActivityResult by request code.
 */
package com.ralrodor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.data.WordBook;
import app.data.WordSelector;
import app.popup.ActionMenu;
import app.popup.PopupMenu;
import app.speech.AppUtil;


import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.OpenFileActivityOptions;
import com.google.android.gms.tasks.Task;
import com.belmeza.R;
import com.belmeza.SettingActivity;
import com.belmeza.drive_storage_activity;
import com.belmeza.editUserGroup_activity;
import com.belmeza.explain_activity;
import com.belmeza.pickerDriveFile;
import com.belmeza.word_notebook;
import com.valrivel.TouchListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class myfolder_activity extends ListActivity
{
	/**
	 * Created on the first spinner selection and reused for every folder afterwards; until then it
	 * is null, which is why many handlers test it. Its dirty flag records that FolderStore's
	 * entries differ from the folder's file. Every place that switches folder or stops the
	 * activity saves when the flag is set.
	 */
	private ItemAdapter listAdapter = null;
	/**
	 * Rebuilt by each call to createTypeRow, so onTypeChosen and the local-file result in
	 * onActivityResult only update the type row of the dialog built most recently.
	 */
	private Button typeButton;	//设定type按钮
	/**
	 * Replaced by each add or edit dialog. saveAddedItem and applyEdits read it, while the file
	 * picker and the Drive result write the chosen location into it.
	 */
	private EditText pathEdit;	//设定Path
	private ImageView pathButton;	//设定路径
	/**
	 * The type being chosen in whichever dialog is open. showNewDataDialog starts it at eHtml,
	 * showAddDataDialog at eAuto and the properties dialog at the item's own type. The type
	 * chooser and picked files may change it before the confirm handler copies it into the item.
	 */
	private ItemType selectedType;
	private TouchListView listView = null;
	/**
	 * Lets each dialog-opening method refuse to open a second dialog while one is still showing.
	 */
	private AlertDialog currentDialog = null;
	/**
	 * The three toggles below are loaded from preferences in onStart, flipped from the popup menu
	 * and written back at once, so they persist across restarts.
	 */
	private boolean showExplain = true;
	private boolean showLastDay = true;
	private boolean backToNext = false;
	/**
	 * Set only by rescanFolder when the scanned directory holds a file named debug_mode. It lets
	 * saveNewItem treat a numeric major name as a test command.
	 */
	private boolean debugMode = false;
	/**
	 * null means nothing waits to be pasted, and a list means a copy or cut is pending. While it
	 * is pending, onResume keeps the clipboard toolbar and selection mode instead of resetting
	 * them.
	 */
	private ArrayList<ClassifyItem> clipboardItems = null;
	/**
	 * A null or empty keyword disables filtering in filteredItems. It is taken from searchEdit
	 * only while the search frame is visible.
	 */
	private String searchKeyword = null;
	EditText searchEdit = null;
	private PopupMenu itemMenu = null;
	private AdView adView = null;
   	private ArrayAdapter<String> spinnerAdapter;

	/**
	 * Intent extra that names both the root list file (folderName plus .xml in the base directory)
	 * and the preferences key under which the opened subfolders are saved.
	 */
	private String folderName;
	/**
	 * Index 0 is the root from the intent and the last element is the folder shown. The indices
	 * match the positions of the title spinner, which is how onItemSelected finds the record to
	 * load.
	 */
	private List<ExportRecord> folderStack;
	/**
	 * Record chosen in the spinner. onItemSelected sets it, and it is null before the first
	 * selection. Its wordFolder flag decides which menu entries, buttons and item types are
	 * offered.
	 */
	private ExportRecord currentFolder = null;

	private String getFileExtension(String filePath)
	{
		// Returns the text after the last dot, cut at a query string, a percent escape or a slash,
		// and lowercased; the result is null when there is no dot. For example
		// "files/a.PDF%20x?v=1" loses "?v=1", takes "PDF%20x", cuts it at % to "PDF" and returns
		// "pdf".
		String extension = null;
    	if(filePath.contains("?")) filePath = filePath.substring(0, filePath.indexOf("?"));
		int nPos = filePath.lastIndexOf(".");
		if(nPos != -1)
		{
			extension = filePath.substring(nPos + 1);
	    	if(extension.contains("%")) extension = extension.substring(0, extension.indexOf("%"));
	    	if(extension.contains("/")) extension = extension.substring(0, extension.indexOf("/"));
			extension = extension.toLowerCase();
		}
		return extension;
	}

	// 第一步进行授权
	protected void signInGoogle()
	{
		// Step one of choosing a Drive file. An account from an earlier sign-in is used only when
		// its granted scopes already include the Drive file scope. Otherwise the sign-in screen is
		// started, and its result comes back in onActivityResult under GS_SIGN_IN_REQUEST_CODE,
		// which then calls openDriveFile.
		Set<Scope> requiredScopes = new HashSet<>(2);
		Scope signInScope = Drive.SCOPE_FILE;
	    requiredScopes.add(signInScope);
	    GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(this);
	    if(signInAccount != null && signInAccount.getGrantedScopes().containsAll(requiredScopes)) openDriveFile(signInAccount);
	    else
	    {
	    	GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestScopes(signInScope).build();
	    	startActivityForResult(GoogleSignIn.getClient(this, signInOptions).getSignInIntent(), GS_SIGN_IN_REQUEST_CODE);
	    }
  	}

	// 第二步打开雲盘文件
	private void openDriveFile(GoogleSignInAccount signInAccount)
	{
		// Start the file selection UI. The result will be returned in onActivityResult.
		Drive.getDriveClient(getApplicationContext(), signInAccount).newOpenFileActivityIntentSender(new OpenFileActivityOptions.Builder().setActivityTitle("Selected a file").build())
				.continueWith(taskResult -> launchDriveIntent(taskResult));
	}

	// 第三步调用雲盘文件选择
	private Void launchDriveIntent(Task<IntentSender> taskResult) throws IntentSender.SendIntentException
	{
		// Runs as the continuation of the open-file task, and the picked file returns in
		// onActivityResult under DRIVE_OPEN_REQUEST_CODE. The return type is Void because
		// continueWith needs a value, so it returns null.
		startIntentSenderForResult((IntentSender)taskResult.getResult(), DRIVE_OPEN_REQUEST_CODE, null, 0, 0, 0);
		return null;
	}

	private static void cancelAddData(DialogInterface dlg, int which)
	{
		dlg.cancel();
	}

	private void saveAddedItem(EditText txtName, EditText explainName, View btnOk)
	{
		// Bound to the OK button after the dialog is shown rather than through the builder, so
		// each early return after a toast leaves the dialog open for correction. Only a complete
		// entry reaches dismiss. The entry only registers an existing location, and no file is
		// created here.
		String majorName = txtName.getText().toString().trim();
		if(majorName.length() == 0)
		{
			showToast(R.string.empty_major_name);
			return;
		}
		String path = pathEdit.getText().toString().trim();
		if(path.length() == 0)
		{
			showToast(R.string.empty_file_or_that_is_directory);
			return;
		}
		ClassifyItem item = new ClassifyItem(majorName);
		item.path = path;
		String explain = explainName.getText().toString().trim();
		if(explain.length() > 0) item.label = explain;
		item.type = selectedType;
		// The item goes into both FolderStore and the adapter because the adapter holds a filtered
		// copy of the entries, not the store's own list.
		FolderStore.addEntry(item);
		listAdapter.add(item);
		listAdapter.dirty = true;
		// In a word folder each change to the entries is followed by ClassifyManager.clearCache,
		// and the same pairing recurs in every mutating method below.
		if(currentFolder.wordFolder) ClassifyManager.clearCache();
		// scroll to last item in list
		AppUtil.ensureVisible(listView, listAdapter.getCount() - 1);
		currentDialog.dismiss();
	}

	/**
	 * Placeholder that makes the builder create an OK button. The real listener is attached in
	 * showAddDataDialog after show.
	 */
	private static void addDataNoop(DialogInterface dlg, int which) {}

	private boolean showPopupMenu(View view)
	{
		// Returning while the menu is showing keeps repeated taps or Menu key presses from
		// stacking popups. The first argument of addItem groups entries, and onMenuCommand handles
		// the ids.
		if(itemMenu != null && itemMenu.isShowing()) return true;
		itemMenu = new PopupMenu(this, 1);
		itemMenu.setOnItemClickListener((popupMenu, menuId) -> onMenuSelected(popupMenu, menuId));
		itemMenu.addItem(0, ID_SEARCH_STATE, 0, R.string.searchState);
		if(currentFolder.wordFolder)
		{
			itemMenu.addItem(1, ID_ADD_DATA, 0, R.string.myfolder_add_data);
			itemMenu.addItem(1, ID_IMPORT, 0, R.string.ugp_imports);
			// Refresh rebuilds the root word list from the directory, so it is offered only at the
			// root level, when the stack size is 1.
			if(folderStack.size() <= 1) itemMenu.addItem(0, ID_REFRESH, 0, R.string.ugp_refresh);
			itemMenu.addItem(2, ID_BACK_NEXT, 0, getString(R.string.myfolder_back_jump) + ":" + (getString(backToNext ? R.string.on : R.string.off)));
		}
		itemMenu.addItem(2, ID_TEST_DATE, 0, getString(R.string.test_date) + ":" + (getString(showLastDay ? R.string.on : R.string.off)));
		itemMenu.addItem(2, ID_EXPLAIN, 0, getString(R.string.explain_name) + ":" + (getString(showExplain ? R.string.on : R.string.off)));
		itemMenu.addItem(3, ID_SORT, 0, R.string.ugp_sort);
		itemMenu.addItem(3, ID_CLIPBOARD, 0, R.string.mynote_clipboard);
		itemMenu.addItem(3, ID_SETTING, 0, R.string.setting);
		// At the root of an ordinary folder the menu also offers the readme. The command that
		// creates a classify file appears only while ClassifyManager reports that none exists.
		if(!currentFolder.wordFolder && folderStack.size() <= 1)
		{
			if(!new ClassifyManager().hasClassifyFile()) itemMenu.addItem(4, ID_ADD_USER_CLASSIFY, 0, R.string.myfolder_add_classify);
			itemMenu.addItem(4, ID_READ_ME, 0, R.string.readme);
		}
		itemMenu.show(view);
		itemMenu.setAnimStyle(4);
		return true;
	}

	private boolean onMenuCommand(int id)
	{
		// Returns true for every id it handles and false otherwise. onStart also calls it directly
		// with ID_READ_ME on first launch.
		switch(id)
		{
		case ID_ADD_USER_CLASSIFY:
			// The user classify entry is added only when migrateLegacyList succeeds. It points at
			// user_classify.xml in the base directory and is typed eWordFolder, so a click on it
			// opens it as a nested word folder.
			if(listAdapter != null && new ClassifyManager().migrateLegacyList())
			{
				ClassifyItem item = new ClassifyItem(getString(R.string.myclassify));
				item.path = new File(AppUtil.initBaseDir(this, false), "user_classify.xml").getAbsolutePath();
				item.type = ItemType.eWordFolder;
				FolderStore.addEntry(item);
				listAdapter.add(item);
				listAdapter.dirty = true;
				AppUtil.ensureVisible(listView, listAdapter.getCount() - 1);
			}
			else showToast(R.string.copy_failure);
			return true;
		case ID_ADD_DATA:
			showAddDataDialog();
			return true;
		case ID_TEST_DATE:
			// The assignment inside the argument flips the flag first, so the toast shows the new
			// state. The value is then written to preferences for onStart to read back.
			showToast((showLastDay = !showLastDay) ? R.string.on : R.string.off);
			if(listAdapter != null) listAdapter.setShowDates(showLastDay, true);
			{
				SharedPreferences.Editor editor = AppUtil.getPrefsEditor(this);
				editor.putBoolean(KEY_SHOW_LDATE, showLastDay);
				editor.apply();
			}
			return true;
		case ID_EXPLAIN:
			showToast((showExplain = !showExplain) ? R.string.on : R.string.off);
			if(listAdapter != null) listAdapter.setShowExplain(showExplain, true);
			{
				SharedPreferences.Editor editor = AppUtil.getPrefsEditor(this);
				editor.putBoolean(KEY_SHOW_EXPLAIN, showExplain);
				editor.apply();
			}
			return true;
		case ID_BACK_NEXT:
			// In openExplainOrClassify this flag decides whether a word book in a word folder is
			// opened for a result, which lets explain_activity ask for the previous or next book
			// through SHOW_ANSWER.
			showToast((backToNext = !backToNext) ? R.string.on : R.string.off);
    		{
        		SharedPreferences.Editor editor = AppUtil.getPrefsEditor(this);
        		editor.putBoolean(KEY_BACK_NEXT, backToNext);
        		editor.apply();
    		}
			return true;
		case ID_SORT:
			// The chosen index reaches onSortChosen: SORT_DESCENDING (1) and SORT_MANUALLY (2)
			// have their own handling, and any other index sorts ascending.
			new AlertDialog.Builder(this).setItems(R.array.sort_classify, (dialog, which) -> onSortChosen(dialog, which)).show();
			return true;
		case ID_IMPORT:
			new AlertDialog.Builder(this).setTitle(R.string.ugp_imports)
					.setIcon(R.drawable.import_file).setItems(R.array.myfolder_import_array, (dialog, which) -> onImportChosen(dialog, which)).create().show();
			return true;
		case ID_READ_ME:
			new AlertDialog.Builder(this).setTitle(R.string.readme).setMessage(R.string.my_folder_info)
						.setNeutralButton(R.string.quit, (a, b) -> cancelInfo(a, b)).show();
			return true;
		case ID_REFRESH:
			{
				// The confirmation guards rescanFolder, which replaces the root list with what is
				// found on disk.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Confirm Refresh...");
				builder.setMessage(getString(R.string.alert_refresh));
				builder.setIcon(R.drawable.refresh);
				builder.setPositiveButton(R.string.ok, (dialog, which) -> rescanFolder(dialog, which));
				builder.setNegativeButton(R.string.cancel, (dialog, which) -> cancelReadme(dialog, which));
				builder.show();
			}
			return true;
		case ID_SETTING:
			startActivity(new Intent(this, SettingActivity.class));
			return true;
		case ID_CLIPBOARD:
			// Switches to the clipboard toolbar with paste hidden, clears all check marks and
			// turns on selection mode, in which row clicks toggle item.selected instead of opening
			// the item.
			findViewById(R.id.SelectPathTools).setVisibility(View.GONE);
			findViewById(R.id.NormalTools).setVisibility(View.GONE);
			findViewById(R.id.ClipboardTools).setVisibility(View.VISIBLE);
			findViewById(R.id.ClipboardMainGroup).setVisibility(View.VISIBLE);
			findViewById(R.id.ivPaste).setVisibility(View.GONE);
			listAdapter.setAllChecked(false);
			listAdapter.setSelectionMode(true);
			return true;
		case ID_SEARCH_STATE:
			{
        		// The toolbar state lives in preferences rather than a field, so it is inverted
        		// from the stored value. Turning it on takes the keyword already in the edit box.
        		// Turning it off removes the key, which getBoolean then reads as false, clears the
        		// keyword and hides the keyboard. The list is then refiltered and a toast shows
        		// the new state with the item count.
        		SharedPreferences myprefs = AppUtil.getPrefs(this);
        		boolean showSearch = !myprefs.getBoolean(KEY_SEARCH_TOOLBAR, false);
        		SharedPreferences.Editor editor = myprefs.edit();
				String message = getString(showSearch ? R.string.on : R.string.off);
				LinearLayout searchTool = (LinearLayout) findViewById(R.id.SearchFrame);
				if(searchTool != null)
				{
					if(showSearch)
					{
						searchTool.setVisibility(View.VISIBLE);
						editor.putBoolean(KEY_SEARCH_TOOLBAR, true);
						if(searchEdit != null) searchKeyword = searchEdit.getText().toString().trim();
					}
					else
					{
						searchTool.setVisibility(View.GONE);
						editor.remove(KEY_SEARCH_TOOLBAR);
						searchKeyword = null;
						// 隐藏软键键盘
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
					}
					if(listAdapter != null) listAdapter.setItems(filteredItems(false));
					message += "\n" + getString(R.string.total_head) + String.valueOf(listAdapter.getCount()) + getString(R.string.total_tail);
					AppUtil.showToastWithOffset(this, message, Toast.LENGTH_SHORT, Gravity.CENTER_VERTICAL);
				}
				editor.apply();
			}
			return true;
		default:
			return false;
		}
	}

	private void onMenuSelected(PopupMenu menu, int id)
	{
		// The handled or unhandled result of onMenuCommand is not needed here.
		onMenuCommand(id);
	}

	private static void confirmNoop(DialogInterface dialog, int which) {
	}

	private static void cancelNewData(DialogInterface dialog, int which) {
		dialog.cancel();
	}

	private View createTypeRow(final boolean forNewData, EditText pathView) {
		// The scope decides both the labels that showTypeChooser lists and how onTypeChosen maps a
		// chosen index back to a type. Word folders get eWord, the new-data dialog gets eNew, and
		// the add or edit dialogs get eAll.
		ItemType.ItemScope typeScope;
		if(currentFolder.wordFolder) typeScope = ItemType.ItemScope.eWord;
		else if(forNewData) typeScope = ItemType.ItemScope.eNew;
		else typeScope = ItemType.ItemScope.eAll;
		// Inside a word folder only word books can be created, so the type is fixed here unless an
		// existing word folder entry is being edited.
		if(typeScope == ItemType.ItemScope.eWord && selectedType != ItemType.eWordFolder) selectedType = ItemType.eWordBook;
		LinearLayout typeRow = new LinearLayout(this);
		typeRow.setOrientation(LinearLayout.HORIZONTAL);
		typeRow.setGravity(Gravity.CENTER_VERTICAL);
		TextView label = new TextView(this);
		label.setText(R.string.data_type_name);
		typeRow.addView(label);
		typeButton = new Button(this);
		LinearLayout.LayoutParams typeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Margins are in pixels, and the 40 on the left separates the button from its label.
		typeParams.setMargins(40, 0, 10, 0);
		typeButton.setLayoutParams(typeParams);
		// A null transformation shows the type label as written instead of in the button's default
		// capitalised form.
		typeButton.setTransformationMethod(null);
		if(selectedType != null) typeButton.setText(selectedType.labelResId);
		typeButton.setOnClickListener(v -> showTypeChooser(typeScope, pathView, v));
		typeRow.addView(typeButton);
		return typeRow;
	}

	private static void advancedNoop(DialogInterface dialog, int which) {
	}

	private View createSpotRow() {
		// The label gets weight 1 with zero width, so it takes the free space and pushes the
		// folder icon to the right end of the row. selectedType must already be set, because the
		// icon is shown only for types marked openable; each caller sets it before building the
		// row.
		LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout spotRow = new LinearLayout(this);
		spotRow.setOrientation(LinearLayout.HORIZONTAL);
		spotRow.setLayoutParams(layoutParam);
		spotRow.setGravity(Gravity.CENTER_VERTICAL);
		TextView label = new TextView(this);
		label.setText(R.string.data_spot_name);
		LinearLayout.LayoutParams labelParam = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		labelParam.weight = 1;
		label.setLayoutParams(labelParam);
		spotRow.addView(label);
		pathButton = new ImageView(this);
		pathButton.setImageResource(R.drawable.folder);
		pathButton.setPadding(10, 2, 10, 2);
		pathButton.setVisibility(!selectedType.openable ? View.GONE : View.VISIBLE);
		// The folder icon launches pickLocalFile, whose result fills pathEdit.
		pathButton.setOnClickListener(v -> pickLocalFile(v));
		spotRow.addView(pathButton);
		return spotRow;
	}

	private static void showSpotRow(LinearLayout dataPath, View btn) {
		// Wired to the Advanced button after show. Pressing it reveals the hidden path fields of a
		// word-folder dialog without closing the dialog, and hides the button itself.
		btn.setVisibility(View.GONE);
		dataPath.setVisibility(View.VISIBLE);
	}

	// Dialog for inserting new data into the folder
	private void showNewDataDialog() {
		// Creates a new file and its entry, whereas showAddDataDialog registers an existing path.
		// selectedType starts at eHtml, but inside a word folder createTypeRow below switches it
		// to eWordBook. The starting directory follows from that: a word folder starts in the user
		// classify directory and any other folder in the grammar directory.
		if(currentDialog != null && currentDialog.isShowing()) return;
		selectedType = ItemType.eHtml;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.myfolder_new_data);
		LinearLayout dlgLayout = new LinearLayout(this);
		dlgLayout.setOrientation(LinearLayout.VERTICAL);
		TextView label = new TextView(this);
		label.setText(R.string.file_name);
		dlgLayout.addView(label);
		final EditText txtName = new EditText(this);
		dlgLayout.addView(txtName);

		LinearLayout dataPath = new LinearLayout(this);
		dataPath.setOrientation(LinearLayout.VERTICAL);
		final EditText txtPath = new EditText(this);
		dataPath.addView(createTypeRow(true, txtPath));
		label = new TextView(this);
		label.setText(R.string.file_directory);
		dataPath.addView(label);
		String oldDir = AppUtil.getGrammarDir(this, true);
		txtPath.setText(selectedType != null && (selectedType == ItemType.eWordBook || selectedType == ItemType.eWordFolder)
				? AppUtil.getUserClassifyDir(this, true) : oldDir);
		dataPath.addView(txtPath);

		label = new TextView(this);
		label.setText(R.string.major_name);
		dataPath.addView(label);
		final EditText txtMajor = new EditText(this);
		dataPath.addView(txtMajor);

		label = new TextView(this);
		label.setText(R.string.explain_name);
		dataPath.addView(label);
		final EditText txtExplain = new EditText(this);
		dataPath.addView(txtExplain);

		dlgLayout.addView(dataPath);
		// In a word folder only the file name is visible at first. Type, directory, major name and
		// explanation stay hidden with their defaults until Advanced is pressed.
		if(currentFolder.wordFolder) dataPath.setVisibility(View.GONE);

		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(dlgLayout);
		builder.setView(scrollView).setPositiveButton(R.string.ok, (a, b) -> confirmNoop(a, b))
				.setNegativeButton(R.string.cancel, (a, b) -> cancelNewData(a, b));
		if(currentFolder.wordFolder) builder.setNeutralButton(R.string.advanced, (a, b) -> advancedNoop(a, b));
		currentDialog = builder.create();
		currentDialog.show();
		txtName.requestFocus();
		if(currentFolder.wordFolder) currentDialog.getButton(DialogInterface.BUTTON_NEUTRAL)
				.setOnClickListener(btn -> showSpotRow(dataPath, btn));
		// The buttons get their real listeners only after show, because listeners set through the
		// builder close the dialog on any press. Here a rejected input leaves the dialog open.
		currentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(btn ->
				saveNewItem(txtPath, txtName, txtMajor, txtExplain, btn));
	}

	private void saveNewItem(EditText txtPath, EditText txtName, EditText txtMajor, EditText txtExplain, View btnOk)
	{
		// A blank name, or a name that resolves to an existing directory, is rejected with a toast
		// while the dialog stays open.
		String dirName = txtPath.getText().toString().trim();
		String fileName = txtName.getText().toString().trim();
		File newFile = new File(dirName, fileName);
		if(fileName.length() == 0 || newFile.isDirectory())
		{
			showToast(R.string.empty_file_or_that_is_directory);
			return;
		}
		String majorName = txtMajor.getText().toString().trim();
		if(majorName.length() == 0)
		{
			// default name is the file name without extension
			majorName = newFile.getName();
			int dotPos = majorName.lastIndexOf('.');
			if(dotPos != -1) majorName = majorName.substring(0, dotPos);
		}
		else if(debugMode)
		{
			// in debug mode a numeric name is a test command
			try
			{
				// In debug mode a numeric major name never creates a file. A 2 or 3 switches a
				// mode, with the settings lock released around the change, and any other number
				// sets the WordBook score; the method then returns with the dialog still open. A
				// non-numeric name throws NumberFormatException and falls through to normal
				// creation.
				int command = Integer.valueOf(majorName);
				String message;
				if(command == 2)
				{
					AppUtil.setSettingsLocked(false);
					AppUtil.setPrimaryMode(this, true);
					AppUtil.setSettingsLocked(true);
					message = "hide_advertis";
				}
				else if(command == 3)
				{
					AppUtil.setSettingsLocked(false);
					AppUtil.setSecondaryMode(this, true);
					AppUtil.setSettingsLocked(true);
					message = "free_download";
				}
				else
				{
					WordBook.getInstance().setScore(command);
					message = "Set Score to " + command;
				}
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
				return;
			}
			catch(NumberFormatException e) { }
		}
		try
		{
			// An extension is appended only when the name has none. Directories and word folders
			// get .xml, word books keep the bare name, and other types get their own extension, so
			// "notes" typed as text becomes "notes." followed by that type's extension.
			String canonicalPath = newFile.getCanonicalPath();
			if(newFile.getName().lastIndexOf('.') == -1)
			{
				if(selectedType == ItemType.eDirectory || selectedType == ItemType.eWordFolder) canonicalPath = canonicalPath + ".xml";
				else if(selectedType != ItemType.eWordBook) canonicalPath = canonicalPath + "." + selectedType.getExtension();
			}
			// When createFile reports failure, including when the file already exists, the dialog
			// stays open.
			if(!createFile(canonicalPath, selectedType)) return;
			ClassifyItem item = new ClassifyItem(majorName);
			item.path = canonicalPath;
			String explain = txtExplain.getText().toString().trim();
			if(explain.length() > 0) item.label = explain;
			item.type = selectedType;
			FolderStore.addEntry(item);
			listAdapter.add(item);
			listAdapter.dirty = true;
			if(currentFolder.wordFolder) ClassifyManager.clearCache();
			AppUtil.ensureVisible(listView, listAdapter.getCount() - 1);
		}
		catch(IOException e) { }
		currentDialog.dismiss();
	}

	private boolean createFile(String filePath, ItemType type)
	{
		try
		{
			// Creation proceeds only for a path that does not exist yet. An existing file gives a
			// toast and false, and any exception gives false. A docx receives the bytes of a raw
			// template resource, copied in 1024-byte blocks until read returns 0 or less, with
			// both streams closed in finally; other types start as empty files.
			File file = new File(filePath);
			if(!file.exists())
			{
				if(type == ItemType.eDocx)
				{
					// a new docx is copied from an empty template
					InputStream input = getResources().openRawResource(R.raw.empty_root);
					FileOutputStream output = new FileOutputStream(file);
					try
					{
						byte[] buffer = new byte[1024];
						int read;
						while((read = input.read(buffer)) > 0) output.write(buffer, 0, read);
					}
					catch(Exception e) { }
					finally
					{
						try
						{
							input.close();
							output.close();
						}
						catch(Exception e) { }
					}
					return true;
				}
				file.createNewFile();
				return true;
			}
			showToast(R.string.file_existed);
		}
		catch(Exception e) { }
		return false;
	}

	private void showAddDataDialog()
	{
		// Registers an existing file, URL or Drive link without creating anything. selectedType
		// starts at eAuto, so the viewer's MIME type is later guessed from the extension unless a
		// type is chosen; inside a word folder createTypeRow forces eWordBook. The OK listener is
		// attached after show so that saveAddedItem can keep the dialog open on bad input.
		if(currentDialog != null && currentDialog.isShowing()) return;
		selectedType = ItemType.eAuto;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.myfolder_add_data);
		LinearLayout dlgLayout = new LinearLayout(this);
		dlgLayout.setOrientation(LinearLayout.VERTICAL);
		// 添加 type
		dlgLayout.addView(createTypeRow(false, null));
		// 添加 Data Spot
		dlgLayout.addView(createSpotRow());
		pathEdit = new EditText(this);
		dlgLayout.addView(pathEdit);

		TextView label = new TextView(this);
		label.setText(R.string.major_name);
		dlgLayout.addView(label);
		final EditText txtName = new EditText(this);
		dlgLayout.addView(txtName);
		label = new TextView(this);
		label.setText(R.string.explain_name);
		dlgLayout.addView(label);
		final EditText explainName = new EditText(this);
		dlgLayout.addView(explainName);

		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(dlgLayout);
		builder.setView(scrollView);

		builder.setPositiveButton(R.string.ok, (a, b) -> addDataNoop(a, b));
		builder.setNegativeButton(R.string.cancel, (a, b) -> cancelAddData(a, b));
		currentDialog = builder.create();
		currentDialog.show();
		currentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(btn -> saveAddedItem(txtName, explainName, btn));
	}

	private boolean onSearchKey(View v, int keyCode, KeyEvent ev)
	{
		// The TextWatcher already filters on every keystroke, so Enter only hides the soft
		// keyboard and is consumed by returning true. Other keys return false and are handled
		// normally.
		if(ev.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)
		{
			// 隐藏软键键盘
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
			return true;
		}
		return false;
	}

	private static int compareByName(boolean reverse, ClassifyItem obj1, ClassifyItem obj2) {
		// Orders names case-insensitively and negates the result for descending order. "apple"
		// against "Banana" gives a negative value, so apple comes first ascending and last
		// descending.
		int ret = obj1.name.compareToIgnoreCase(obj2.name);
		return reverse ? ret * -1 : ret;
	}

	private void onSortChosen(DialogInterface dialog, int which) {
		dialog.dismiss();
		if(listAdapter == null) return;
		// Manual sort hides the search and top bars and clears the keyword. That way the adapter
		// holds every entry when confirmTopFrame writes its order back into FolderStore. The first
		// row is measured at unspecified size so TouchListView knows the row height it drags by.
		if(which == SORT_MANUALLY) {
			if (!listAdapter.isDetailMode()) {
				findViewById(R.id.SearchFrame).setVisibility(View.GONE);
				findViewById(R.id.TopFrame).setVisibility(View.GONE);
				findViewById(R.id.llManSort).setVisibility(View.VISIBLE);
				searchKeyword = null;
				// 隐藏软键键盘
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
				listAdapter.setDetailMode(true);
				if(listView != null)
				{
					View stub = listAdapter.getView(0, null, listView);
					stub.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
							View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
					listView.setItemHeight(stub.getMeasuredHeight());
					listView.setDropListener(dropListener);
				}
				listAdapter.setItems(filteredItems(false));
			}
		}
		else {
			boolean reverse = (which == SORT_DESCENDING);
			// Name sorting reorders FolderStore's list in place. The adapter is then refilled from
			// it and the list is marked for saving.
			Collections.sort(FolderStore.getEntries(), (obj1, obj2) -> compareByName(reverse, obj1, obj2));
			listAdapter.setItems(filteredItems(false));
			listAdapter.dirty = true;
		}
	}

	/**
	 * Attached to the list only during manual sorting; onResume and both top-frame buttons remove
	 * it.
	 */
	private TouchListView.DropListener dropListener = (startIdx, endIdx) -> moveItem(startIdx, endIdx);

	private void moveItem(int startIdx, int endIdx) {
		// Reorders only the adapter, so a cancel can restore FolderStore's order. For example,
		// dragging row 0 to row 2 in A,B,C,D removes A to get B,C,D and then inserts it at 2,
		// giving B,C,A,D.
		ClassifyItem item = (ClassifyItem)listAdapter.getItem(startIdx);
		listAdapter.remove(item);
		listAdapter.insert(item, endIdx);
		listAdapter.dirty = true;
	}

    private void showTypeChooser(final ItemType.ItemScope typeScope, final EditText txtPath, View btn) {
		// The same scope lists the labels here and maps the choice back in onTypeChosen, which
		// keeps the index in step with the labels.
		new AlertDialog.Builder(this).setItems(ItemType.getLabels(this, typeScope),
				(dialog, which) -> onTypeChosen(typeScope, txtPath, dialog, which)).create().show();
    }

	private void onTypeChosen(ItemType.ItemScope typeScope, EditText txtPath, DialogInterface dialog, int which) {
		// The folder icon is toggled only in the eAll scope of the add and edit dialogs. txtPath
		// is non-null only in the new-data dialog, where the directory is reset: word books and
		// word folders go to the user classify directory, and other types go to the grammar
		// directory. Failures here are ignored and leave the chosen type in place.
		selectedType = ItemType.getTypeAt(typeScope, which);
		typeButton.setText(selectedType.labelResId);
		try {
			if(typeScope == ItemType.ItemScope.eAll) pathButton.setVisibility(selectedType.openable ? View.VISIBLE : View.GONE);
			if(txtPath != null) txtPath.setText(selectedType != ItemType.eWordBook && selectedType != ItemType.eWordFolder
					? AppUtil.getGrammarDir(this, true) : AppUtil.getUserClassifyDir(this, true));
		} catch (Exception e) { }
	}

	private void pickLocalFile(View v) {
		// A Drive type is picked through the sign-in chain instead of a file manager. Otherwise a
		// vendor file-manager pick action is tried first, and when no activity handles it the
		// generic GET_CONTENT chooser for openable content is used. Both return under
		// REQUEST_SELECT_FILE.
		if(selectedType == ItemType.eGoogleDrive) {
			signInGoogle();
			return;
		}
		try {
			Intent intent = new Intent("com.sec.android.app.myfiles.PICK_DATA");
			intent.putExtra("CONTENT_TYPE", "*/*");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
			startActivityForResult(intent, REQUEST_SELECT_FILE);
		} catch (ActivityNotFoundException e) {
			// Alternative (if the manager doesn't exist) try with a default solution
			Intent target = new Intent();
			target.setAction(Intent.ACTION_GET_CONTENT);
			target.addCategory(Intent.CATEGORY_OPENABLE);
			target.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
			target.setType("*/*");
			startActivityForResult(target, REQUEST_SELECT_FILE);
		} catch (Exception e) { }
	}

	private void openTextDocument(DialogInterface dialog, int which)
	{
		// Only plain-text documents are offered, and the result comes back under
		// REQUEST_COPY_FILE.
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.setType("text/plain");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		startActivityForResult(intent, REQUEST_COPY_FILE);
		dialog.cancel();
	}

	private void onImportChosen(DialogInterface dialog, int which)
	{
		// Index 0 explains the import and then opens a text document. Index 1 opens the Drive
		// picker when the network is up, with the result under REQUEST_IMPORTS. Indexes 2 and 3
		// select words in eMarkOnly or eWrongRec mode and ask for a new book name. Pass flags, bit
		// mask and filters are reset before selectByMode so that an earlier selection does not
		// narrow this one.
		dialog.dismiss();
		switch(which)
		{
		case 0:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setIcon(R.drawable.descript);
				builder.setTitle("Import Data");
				builder.setMessage(R.string.alert_import);
				builder.setNeutralButton(R.string.ok, (dlg, index) -> openTextDocument(dlg, index));
				builder.show();
			}
			break;
		case 1:
			if(AppUtil.isNetworkConnected(this)) startActivityForResult(new Intent(this, pickerDriveFile.class), REQUEST_IMPORTS);
			else showToast(R.string.NetUnconnect);
			break;
		case 2:
			WordBook.getInstance().resetPassFlags();
			WordSelector.getInstance().resetBitMask();
			WordSelector.getInstance().resetFilters();
			WordSelector.getInstance().selectByMode(WordSelector.SelectionMode.eMarkOnly);
			showImportDialog();
			break;
		case 3:
			WordBook.getInstance().resetPassFlags();
			WordSelector.getInstance().resetBitMask();
			WordSelector.getInstance().resetFilters();
			WordSelector.getInstance().selectByMode(WordSelector.SelectionMode.eWrongRec);
			showImportDialog();
			break;
		default:
			break;
		}
	}

	private List<ClassifyItem> filteredItems(boolean showCount)
	{
		// Always returns a new list, so the adapter never shares FolderStore's own list. Without a
		// keyword it copies every entry, and with no loaded entries it is empty. An item matches
		// when either its name or its label matches the keyword.
		List<ClassifyItem> items = new ArrayList<ClassifyItem>();
		if(searchKeyword != null && searchKeyword.length() != 0)
		{
			if(FolderStore.getEntries() == null) return items;
			Pattern pattern;
			// wildcards: ? and ？ match one character, * matches any sequence
			if(searchKeyword.indexOf('?') != -1 || searchKeyword.indexOf('\uff1f') != -1
					|| searchKeyword.indexOf('*') != -1 || searchKeyword.indexOf('[') != -1)
			{
				// The third replacement turns ].* back into ]*, so a star after a bracket class
				// repeats the class: "[xy]*" first becomes "[xy].*" and then "[xy]*" again, while
				// "ab*c?" becomes "ab.*c.". The regex is case-insensitive. A pattern that fails to
				// compile leaves pattern null, and plain matching is used instead.
				String regex = searchKeyword.replaceAll("[?\uff1f]", ".").replaceAll("\\*", ".*").replaceAll("]\\.\\*", "]*");
				try {
					pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
				} catch (PatternSyntaxException e) {
					pattern = null;
				}
			}
			else pattern = null;
			// Plain matching lowercases both sides with Locale.US, and the length test skips any
			// text shorter than the keyword. In the regex case, find() matches anywhere in the
			// text.
			String keyword = searchKeyword.toLowerCase(Locale.US);
			int length = searchKeyword.length();
			try {
				for(ClassifyItem item : FolderStore.getEntries())
				{
					boolean found = false;
					if(item.name != null)
					{
						if(pattern != null) found = pattern.matcher(item.name).find();
						else if(length <= item.name.length()) found = item.name.toLowerCase(Locale.US).contains(keyword);
					}
					if(!found && item.label != null)
					{
						if(pattern != null) found = pattern.matcher(item.label).find();
						else if(length <= item.label.length()) found = item.label.toLowerCase(Locale.US).contains(keyword);
					}
					if(found) items.add(item);
				}
			} catch (Exception e) { }
			// The match-count toast appears only when the caller asks for it and a keyword is
			// active.
			if(showCount) AppUtil.showToastWithOffset(this, getString(R.string.match_head) + String.valueOf(items.size())
					+ getString(R.string.match_tail), Toast.LENGTH_SHORT, Gravity.CENTER_VERTICAL);
			return items;
		}
		if(FolderStore.getEntries() != null && FolderStore.getEntries().size() > 0) items.addAll(FolderStore.getEntries());
		return items;
	}

	private void updateAddDownloadButtons()
	{
		// Adding an existing location is offered only in ordinary folders, and downloading only in
		// word folders.
		if(currentFolder != null)
		{
			findViewById(R.id.ivAddItem).setVisibility(currentFolder.wordFolder ? View.GONE : View.VISIBLE);
			findViewById(R.id.ivDownloadItem).setVisibility(!currentFolder.wordFolder ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	public synchronized void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Only RESULT_OK results are handled here, and each handled request returns early.
		// Cancelled results and unknown request codes fall through to the superclass.
		if(resultCode == RESULT_OK)
			switch (requestCode) {
			case REQUEST_SELECT_FILE:
				try {
					String path = null;
					Uri uri = intent.getData();
					if (uri != null) {
						// Unless the entry is a word type, the picked file's extension re-types it
						// and the button label follows. A content URI's extension comes from its
						// MIME type, and any other URI's extension comes from its path.
						if( selectedType != ItemType.eWordBook && selectedType != ItemType.eWordFolder )
						{
							String extension;
							if (uri.getScheme().equals("content"))
							{
								MimeTypeMap mime = MimeTypeMap.getSingleton();
								extension = mime.getExtensionFromMimeType(getContentResolver().getType(uri));
							}
							else
								extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(uri.getPath())).toString());
					     	if(extension != null)
							{
					     		selectedType = ItemType.fromMime(extension);
						     	typeButton.setText(selectedType.labelResId);
							}
						}
						if (DocumentsContract.isDocumentUri(this, uri)) {
							// A document id has the form kind:id; for example "image:42" splits
							// into kind "image" and id "42". An id that does not split into
							// exactly two parts is used whole.
							String docId = DocumentsContract.getDocumentId(uri);
							String type = "";
							String[] split = docId.split(":");
							if (split.length == 2)
							{
								type = split[0];
								docId = split[1];
							}
							Cursor cursor = null;
							final String column = MediaStore.Files.FileColumns.DATA;	// _data;
							final String[] projection = { column };
							switch(uri.getAuthority())
							{
							case "com.android.providers.downloads.documents":
								// Download documents are looked up by numeric id in the public
								// downloads table, and their _data column gives the file path.
								Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
								try {
									cursor = getContentResolver().query(contentUri, projection, null, null, null);
									if (cursor != null && cursor.moveToFirst()) path = cursor.getString(cursor.getColumnIndexOrThrow(column));
								}
								finally
								{
									if(cursor != null) cursor.close();
									cursor = null;
								}
								break;
							case "com.android.providers.media.documents":
								Uri media_uri = null;
								// Media documents are looked up by _ID in the image, video or
								// audio table chosen by the kind. Other kinds leave the path
								// unresolved.
								if ("image".equals(type)) media_uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
								else if ("video".equals(type)) media_uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
								else if ("audio".equals(type)) media_uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
								if(media_uri != null)
								{
									String selection = MediaStore.Files.FileColumns._ID + "=?";
									String[] selectionArgs = new String[] { docId };
									try {
										cursor = getContentResolver().query(media_uri, projection, selection, selectionArgs, null);
										if (cursor != null && cursor.moveToFirst()) path = cursor.getString(cursor.getColumnIndexOrThrow(column));
									}
									finally
									{
										if(cursor != null) cursor.close();
										cursor = null;
									}
								}
								break;
							default:
								// 直接得到存储设备中的文件
								File file = new File(docId);
								if (file.exists() || (file = new File(Environment.getExternalStorageDirectory(), docId)).exists())
									path = file.getAbsolutePath();
							}
						}
						else if ("content".equalsIgnoreCase(uri.getScheme()))
						{
							// get path from Cursor
							final String column = MediaStore.Files.FileColumns.DATA;	// _data;
							final String[] projection = { column };
							Cursor cursor = null;
							try {
								cursor = getContentResolver().query(uri, projection, null, null, null);
								if (cursor != null && cursor.moveToFirst()) path = cursor.getString(cursor.getColumnIndexOrThrow(column));
							} finally {
								if (cursor != null) cursor.close();
							}
						}
						else if ("file".equalsIgnoreCase(uri.getScheme())) path = uri.getPath();
					}
					// When no file path could be resolved, the raw URI string is kept. Item clicks
					// later parse any path containing :// as a URI.
					if(path == null) path = intent.getDataString();	// url
					if(path != null) pathEdit.setText(path);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			case DRIVE_OPEN_REQUEST_CODE:
			{
				// The chosen Drive file's resource id is turned into a Drive web edit link and
				// placed in the path field. Entries typed eGoogleDrive are later opened as a plain
				// view intent on that link.
				DriveId driveId = intent.getParcelableExtra("response_drive_id");
				String url = "https://drive.google.com/file/d/" + driveId.getResourceId() +"/edit";
				pathEdit.setText(url);
			}
				return;
			case GS_SIGN_IN_REQUEST_CODE:
			{
				// A successful sign-in continues to the Drive file picker, and a failure only
				// shows a toast.
				Task<GoogleSignInAccount> googleSignedInTask = GoogleSignIn.getSignedInAccountFromIntent(intent);
				if(googleSignedInTask.isSuccessful()) openDriveFile((GoogleSignInAccount) googleSignedInTask.getResult());
				else Toast.makeText(this, "Sign-in failed.", Toast.LENGTH_LONG).show();
			}
				return;
			case CHOOSE_DOWNLOAD:
			{
				if(listAdapter == null) return;
				// The two lists are parallel: description i belongs to selected name i, and each
				// name becomes a word book in the user classify directory. A description loses
				// everything up to each comma and every parenthesised part, so "Level 1, Basic
				// words (500)" becomes "Basic words"; an empty result leaves no label.
				ArrayList<String> selected = intent.getStringArrayListExtra("RESULT_SELECT");
				ArrayList<String> declared = intent.getStringArrayListExtra("RESULT_DESCRIPTION");
				String path_name = AppUtil.getUserClassifyDir(this, true);
				for(int i = 0; i < selected.size(); i ++) {
					ClassifyItem newItem = new ClassifyItem(selected.get(i));
					newItem.path = new File(path_name, newItem.name).getAbsolutePath();
					String newDeclare = declared.get(i);
					if(newDeclare.length() > 0) {
						newDeclare = newDeclare.replaceAll(".*?,", "").replaceAll("\\(.*?\\)", "").trim();
						if(newDeclare.length() > 0) newItem.label = newDeclare;
					}
					newItem.type = ItemType.eWordBook;
					FolderStore.addEntry(newItem);
					listAdapter.add(newItem);
					listAdapter.dirty = true;
				}
				// Downloads are saved at once instead of waiting for onStop. The dirty flag is
				// then cleared because the store now matches the file.
				if(listAdapter.dirty) {
					FolderStore.save();
					if(currentFolder.wordFolder) ClassifyManager.clearCache();
				}
				listAdapter.dirty = false;
				AppUtil.ensureVisible(listView, listAdapter.getCount() - 1);
			}
				return;
            case SHOW_ANSWER:
			{
				// explain_activity reports 1 for previous and 2 for next, and any other value ends
				// here. The first loop walks from the end for previous, or from the start for
				// next, until it passes ItemAdapter.lastSelected, leaving idx one step beyond it.
				// The second loop continues in the same direction to the first word book and opens
				// it.
				int command_pos = intent.getIntExtra(KEY_COMMAND_POS, KEY_COMMAND_NONE);
				if(command_pos < KEY_COMMAND_PREV || KEY_COMMAND_NEXT < command_pos || FolderStore.getEntries() == null) return;
				int nCount = FolderStore.getEntries().size();
				int nStep = command_pos == KEY_COMMAND_PREV ? -1 : 1;
				int idx = command_pos == KEY_COMMAND_PREV ? nCount - 1 : 0;
				try {
					// 先找到ItemAdapter.lastSelected 所在位置
					while(idx >= 0 && idx < nCount) {
						ClassifyItem bookItem = FolderStore.getEntries().get(idx);
						idx += nStep;
						if(bookItem == ItemAdapter.lastSelected) break;
					}
					// Example for next, with entries A (book), B (folder) and C (book) and A last
					// selected: the first loop reads A and stops with idx 1, and the second loop
					// skips B and opens C. If lastSelected is not found, the first loop runs off
					// the end and nothing opens.
					for(; idx >= 0 && idx < nCount; idx += nStep) {
						ClassifyItem bookItem = FolderStore.getEntries().get(idx);
						if(bookItem.type == ItemType.eWordBook) {
							listAdapter.markSelected(bookItem);
							// In this mode openExplainOrClassify again starts explain_activity for
							// a result, so the user can keep stepping from book to book.
							openExplainOrClassify(new File(bookItem.path), bookItem);
							return;
						}
					}
				} catch (Exception e) {
				}
			}
            	return;
			case REQUEST_COPY_FILE:
			{
				if(intent == null) return;
				// For a file URI, the name is the last path segment and the content must pass
				// WordBook's plain-text check. For other URIs, the name comes from the provider's
				// display-name column, and a missing column ends the import. The extension is then
				// dropped, so "words.txt" is stored as "words".
				Uri uri2 = intent.getData();
				if(uri2 != null) try {
					String small_name;
					InputStream input = getContentResolver().openInputStream(uri2);
					if (input != null) {
						 if(uri2.getScheme().equals("file")) {
							 small_name = uri2.getLastPathSegment();
							 if(WordBook.getInstance().isPlainText(input) == false)
							 {
								 showToast(R.string.not_text_data);
								 return;
							 }
						}
						else {
							Cursor returnCursor = getContentResolver().query(uri2, null, null, null, null);
							returnCursor.moveToFirst();
							int index = returnCursor.getColumnIndex("_display_name");
							if(index < 0) return;
							small_name = returnCursor.getString(index);
						}
						int beginIdx = small_name.lastIndexOf(".");
						if(beginIdx != -1) small_name = small_name.substring(0, beginIdx);
						String path2 = AppUtil.getUserClassifyDir(this, true);
						final String baseName = small_name;
						// If a book with that name already exists in the user classify directory,
						// the user chooses replace, merge or cancel, and the still-open stream is
						// handed to the chosen handler. Otherwise the stream is copied, and an
						// entry is added unless the name is already listed.
						if(new File(path2, small_name).exists()) {
							new AlertDialog.Builder(this).setTitle(R.string.ugp_imports).setIcon(R.drawable.import_file)
								.setMessage(R.string.file_exist)
								.setPositiveButton(R.string.replace, (dialog, which) -> replaceFile(baseName, input, dialog, which))
								.setNeutralButton(R.string.merge, (dialog, which) -> mergeFile(baseName, input, dialog, which))
								.setNegativeButton(R.string.cancel, (dialog, which) -> cancelReplace(dialog, which)).show();
						} else if (WordBook.getInstance().copyToStorage(input, small_name)) {
							addItemByName(small_name);
							AppUtil.ensureVisible(listView, listAdapter.getCount() - 1);
						} else showToast(R.string.copy_failure);
					}
				}
				catch (Exception exception) { }
			}
				return;
			case REQUEST_IMPORTS:
				// The Drive picker's result is selected in user-classify mode with the day reset
				// to 0 and no filters. showImportDialog then asks for the new book's name.
				WordSelector.getInstance().resetBitMask();
				WordSelector.getInstance().resetFilters();
				WordSelector.getInstance().setDay(0);
				WordSelector.getInstance().selectByMode(WordSelector.SelectionMode.eUserClassify);
				showImportDialog();
				return;
			default:
				break;
			}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	// Called when the activity is first created.
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

    	// The no-title feature must be requested before setContentView, because the platform
    	// throws once content has been added.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
	    AppUtil.applySavedLocale(this);
		setContentView(R.layout.my_folder_activity);
    	// Full screen is used only while primary mode is off.
    	if(!AppUtil.isPrimaryModeOn(this)) getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);

		ImageView btnBack = (ImageView) findViewById(R.id.ivBack2Main);
		btnBack.setOnClickListener(v -> onBackClicked(v));

        // 进入后可能用 menu 启动过搜索，因此要读 Preferences
		SharedPreferences myPref = AppUtil.getPrefs(this);
		View searchTool = findViewById(R.id.SearchFrame);
		searchEdit = (EditText) findViewById(R.id.search_keyword5);
		// When the stored state shows the bar, any keyword already in the box filters the list at
		// once.
		if(myPref.getBoolean(KEY_SEARCH_TOOLBAR, false)) {
			if(searchTool != null) searchTool.setVisibility(View.VISIBLE);
			searchKeyword = searchEdit.getText().toString().trim();
		}
		else {
			if(searchTool != null) searchTool.setVisibility(View.GONE);
			searchKeyword = null;
		}
		searchEdit.setOnKeyListener((v, keyCode, event) -> onSearchKey(v, keyCode, event));
		searchEdit.addTextChangedListener(new TextWatcher() {	// 处理文本改变事件

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Filtering follows each edit only while the search frame is visible, so text
				// changes made while the bar is hidden leave the list alone. The erase button
				// shows only while there is text.
				if (findViewById(R.id.SearchFrame).getVisibility() == View.VISIBLE) {
					searchKeyword = searchEdit.getText().toString().trim();
					((Button) findViewById(R.id.btnErase5)).setVisibility(searchKeyword.length() != 0 ? View.VISIBLE : View.GONE);
					if (listAdapter != null) listAdapter.setItems(filteredItems(false));
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		Button btnErase = (Button) findViewById(R.id.btnErase5);
		btnErase.setOnClickListener(v -> eraseSearch(v));

		// The root record comes from the intent: its title, the file folderName.xml in the base
		// directory, and the word-folder flag, which defaults to false.
		folderName = getIntent().getStringExtra(KEY_FOLDER);
		folderStack = new ArrayList<ExportRecord>();
		File file = new File(AppUtil.initBaseDir(this, false), folderName + ".xml");
		folderStack.add(new ExportRecord(getIntent().getStringExtra(KEY_TITLE), file.getAbsolutePath(),
				getIntent().getBooleanExtra(KEY_WORD_FOLDER, false)));
		String items = myPref.getString(folderName, null);
		if(items != null)
		{
			try
			{
				// Subfolders from an earlier session are restored from the string written by
				// onStop. The fields are split at "','" and read three at a time as title, path
				// and a flag whose first character T marks a word folder, so
				// "Verbs','/d/verbs.xml','T" adds one word-folder record. A value that breaks this
				// layout throws.
				String[] lists = items.split("','");
				for(int i = 0; i < lists.length; i += 3)
					folderStack.add(new ExportRecord(lists[i], lists[i + 1], lists[i + 2].charAt(0) == 'T'));
			}
			catch(Exception ex)
			{
				// 此时出现集合key内值有一半成垃圾的异常，安全性起见先删除
				SharedPreferences.Editor edit = myPref.edit();
				edit.remove(folderName);
				edit.apply();
			}
		}
		// The layout's list must be a TouchListView, which the manual sort uses for dragging.
		listView = (TouchListView) getListView();
		// FolderStore is used through static methods, so its state is cleared here before the
		// first load and again in onDestroy.
		FolderStore.reset();

		Spinner spinner = (Spinner) findViewById(R.id.spItemTitle);
		ArrayList<String> titleList = new ArrayList<String>(folderStack.size());
		for(ExportRecord item : folderStack) titleList.add(item.title);
		// Dropdown rows below the root carry a folder-tree icon to show nesting, and the closed
		// spinner shows one scrolling line.
		spinnerAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, titleList) {
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				TextView spinnerItem = (TextView) super.getDropDownView(position, convertView, parent);
				spinnerItem.setCompoundDrawablesWithIntrinsicBounds( position > 0 ? R.drawable.folder_tree : 0, 0, 0, 0 );
				spinnerItem.setCompoundDrawablePadding(position > 0 ? 10 : 0);
				return spinnerItem;
			}
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView spinnerItem = (TextView) super.getDropDownView(position, convertView, parent);
				spinnerItem.setSingleLine();
				spinnerItem.setEllipsize(TextUtils.TruncateAt.MARQUEE);
				return spinnerItem;
			}
		};
		spinnerAdapter.setDropDownViewResource(R.layout.spinner_item);
		spinner.setAdapter(spinnerAdapter);
		spinner.setVisibility(View.VISIBLE);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView parent, View view, int position, long id) {
				// This is the central loading path. Unsaved changes of the folder being left are
				// saved first, then the chosen record becomes currentFolder and its file is loaded
				// into FolderStore. The adapter is built on the first call and refilled on later
				// ones.
				if (listAdapter != null)
				{
					if (listAdapter.dirty)
					{
						FolderStore.save();
						if (currentFolder.wordFolder) ClassifyManager.clearCache();
					}
					listAdapter.dirty = false;
				}
				currentFolder = folderStack.get(position);
				FolderStore.load(new File(currentFolder.path));
				if(listAdapter == null) {
					listAdapter = new ItemAdapter(myfolder_activity.this, filteredItems(false));
					setListAdapter(listAdapter);
					listAdapter.setShowExplain(showExplain, false);
					listAdapter.setShowDates(showLastDay, false);
					listAdapter.setRowClickListener(itemClickListener);
					listAdapter.setModifyListener(itemMenuListener);
				}
				else listAdapter.setItems(filteredItems(false));
				// Checkboxes appear only inside a word folder, and only when user_classify.xml
				// appears at some level of the stack.
				boolean inUserClassify = false;
				if(currentFolder.wordFolder) for (ExportRecord entry : folderStack) {
					if (entry.path.endsWith("user_classify.xml")) {
						inUserClassify = true;
						break;
					}
				}
				listAdapter.setShowCheckboxes(inUserClassify);
				updateAddDownloadButtons();
				// Choosing an earlier level discards the deeper ones: the stack is cut to position
				// + 1 and the spinner titles are rebuilt. With three levels, selecting position 0
				// leaves only the root.
				if(position < folderStack.size() - 1)
				{
					folderStack = folderStack.subList(0, position + 1);
					List<String> itemList = new ArrayList<String>();
					for(ExportRecord item : folderStack) itemList.add(item.title);
					spinnerAdapter.clear();
					if(itemList.size() > 0) spinnerAdapter.addAll(itemList);
					spinnerAdapter.notifyDataSetChanged();
				}
				// The up-one-level button is hidden at the root.
				findViewById(R.id.ivBack2Prev).setVisibility(position == 0 ? View.GONE : View.VISIBLE);
		    }
			@Override
			public void onNothingSelected(AdapterView parent) { }
		});
		// Selecting the last level fires onItemSelected, which performs the first load and creates
		// listAdapter. Until that selection is delivered, listAdapter and currentFolder are null.
		spinner.setSelection(folderStack.size() - 1, true);

		ImageView ivBack2Prev = (ImageView) findViewById(R.id.ivBack2Prev);
		ivBack2Prev.setOnClickListener(v -> goBackFolder(v));

		View btn = (ImageView) findViewById(R.id.ivMenu);
		if(btn != null) btn.setOnClickListener(v -> showPopupMenu(v));
		btn = (ImageView) findViewById(R.id.ivNewItem);
		if(btn != null) btn.setOnClickListener(v -> showNewItem(v));
		btn = (ImageView) findViewById(R.id.ivAddItem);
		if(btn != null) btn.setOnClickListener(v -> showAddItem(v));
		btn = (ImageView) findViewById(R.id.ivDownloadItem);
		if(btn != null) btn.setOnClickListener(v -> downloadItem(v));
		btn = (ImageView) findViewById(R.id.ivCBCheck);
		if(btn != null) btn.setOnClickListener(v -> checkAll(v));
		btn = (ImageView) findViewById(R.id.ivCBUncheck);
		if(btn != null) btn.setOnClickListener(v -> uncheckAll(v));
		btn = (ImageView) findViewById(R.id.ivCopy);
		if(btn != null) btn.setOnClickListener(v -> copyItems(v));
		btn = (ImageView) findViewById(R.id.ivCut);
		if(btn != null) btn.setOnClickListener(v -> cutItems(v));
		btn = (ImageView) findViewById(R.id.ivTrash);
		if(btn != null) btn.setOnClickListener(v -> trashItems(v));
		btn = (ImageView) findViewById(R.id.ivPaste);
		if(btn != null) btn.setOnClickListener(v -> pasteItems(v));
		btn = (ImageView) findViewById(R.id.ivClose);
		if(btn != null) btn.setOnClickListener(v -> closeClipboard(v));
		btn = (ImageView) findViewById(R.id.toolbar_hide);
		if(btn != null) btn.setOnClickListener(v -> hideSearchBar(v));
		btn = (Button) findViewById(R.id.btnOK);
		if(btn != null) btn.setOnClickListener(v -> confirmTopFrame(v));
		btn = (Button) findViewById(R.id.btnCancel);
		if(btn != null) btn.setOnClickListener(v -> cancelTopFrame(v));

		try
		{
			// The banner is created only when primary mode is off. Errors here are ignored so the
			// list still works.
			final LinearLayout ll_layout_admob = (LinearLayout) findViewById(R.id.linearLayoutAdmob6);
			if(AppUtil.isPrimaryModeOn(this)) ll_layout_admob.setVisibility(View.GONE);
			else adView = new AdView(this);
			if (adView != null && ll_layout_admob != null) {
				adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
				adView.setAdSize(AdSize.BANNER);
				ll_layout_admob.addView(adView);
				adView.loadAd(new AdRequest.Builder().build());
			}
		}
		catch(Exception ex)
		{
		}
	}

	private void eraseSearch(View btn)
	{
		// Clearing the text also runs the TextWatcher. The keyword is nulled here as well, so the
		// list is refilled in full even when the search frame is hidden, and the keyboard is shown
		// for a new keyword.
		searchEdit.setText("");
		searchKeyword = null;
		if (listAdapter != null) listAdapter.setItems(filteredItems(true));
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(searchEdit, 0);
	}

	private void goBackFolder(View btn)
	{
		Spinner spFolders = (Spinner) findViewById(R.id.spItemTitle);
		if(spFolders != null)
		{
			// The last stack index is the folder shown, and selecting the one before it lets
			// onItemSelected save and truncate. At the root nothing happens.
			int currentPos = folderStack.size() - 1;
			if(currentPos - 1 >= 0) spFolders.setSelection(currentPos - 1, true);
		}
	}

	private void onBackClicked(View btn)
	{
		finish();
	}

	private void showNewItem(View btn)
	{
		showNewDataDialog();
	}

	private void showAddItem(View btn)
	{
		showAddDataDialog();
	}

	private void downloadItem(View btn)
	{
		// drive_storage_activity returns the chosen book names under CHOOSE_DOWNLOAD.
		if(!AppUtil.isNetworkConnected(this)) showToast(R.string.NetUnconnect);
		else {
			Intent intent2 = new Intent(this, drive_storage_activity.class);
			startActivityForResult(intent2, CHOOSE_DOWNLOAD);
		}
	}

	private void checkAll(View btn)
	{
		// The check-all and uncheck-all icons replace each other, so only one of the two actions
		// is visible at a time.
		listAdapter.setAllChecked(true);
		listAdapter.notifyDataSetChanged();
		btn.setVisibility(View.GONE);
		findViewById(R.id.ivCBUncheck).setVisibility(View.VISIBLE);
	}

	private void uncheckAll(View btn)
	{
		listAdapter.setAllChecked(false);
		listAdapter.notifyDataSetChanged();
		btn.setVisibility(View.GONE);
		findViewById(R.id.ivCBCheck).setVisibility(View.VISIBLE);
	}

	private void copyItems(View btn)
	{
		// Copies of the checked entries go to the clipboard, and the originals stay. With at least
		// one copy, checking is disabled so row clicks open folders to choose where to paste, the
		// main back button is hidden and paste is shown. With no copies, the clipboard is reset to
		// null.
		if(FolderStore.getEntries() == null) return;
		clipboardItems = new ArrayList<ClassifyItem>();
		for(ClassifyItem item : FolderStore.getEntries())
			if(item.selected) clipboardItems.add(item.copy());
		if(clipboardItems.size() > 0)
		{
			listAdapter.checkingDisabled = true;
			listAdapter.notifyDataSetChanged();
			findViewById(R.id.ivBack2Main).setVisibility(View.INVISIBLE);
			findViewById(R.id.ClipboardMainGroup).setVisibility(View.GONE);
			findViewById(R.id.SelectPathTools).setVisibility(View.VISIBLE);
			findViewById(R.id.ivPaste).setVisibility(View.VISIBLE);
		}
		else clipboardItems = null;
	}

	private void cutItems(View btn)
	{
		// Checked entries are moved rather than copied. Each is removed through the iterator,
		// which avoids a ConcurrentModificationException while the list is walked. Leaving the
		// folder through the spinner saves it without them, and pasteItems later adds them to
		// whichever folder is shown then.
		if(FolderStore.getEntries() == null) return;
		clipboardItems = new ArrayList<ClassifyItem>();
		for(Iterator<ClassifyItem> it = FolderStore.getEntries().iterator(); it.hasNext(); )
		{
			ClassifyItem item = it.next();
			if(item.selected)
			{
				clipboardItems.add(item);
				it.remove();
				listAdapter.dirty = true;
			}
		}
		if(listAdapter.dirty)
		{
			listAdapter.checkingDisabled = true;
			listAdapter.setItems(filteredItems(false));
			findViewById(R.id.ivBack2Main).setVisibility(View.INVISIBLE);
			findViewById(R.id.ClipboardMainGroup).setVisibility(View.GONE);
			findViewById(R.id.SelectPathTools).setVisibility(View.VISIBLE);
			findViewById(R.id.ivPaste).setVisibility(View.VISIBLE);
			if(currentFolder.wordFolder) ClassifyManager.clearCache();
		}
		else clipboardItems = null;
	}

	private void trashItems(View btn)
	{
		// Deletes each checked entry together with its file on disk, and drops any pending
		// clipboard. When the adapter is not dirty, the list is only redrawn.
		if(FolderStore.getEntries() == null) return;
		clipboardItems = null;
		for(Iterator<ClassifyItem> it = FolderStore.getEntries().iterator(); it.hasNext(); )
		{
			ClassifyItem item = it.next();
			if(item.selected)
			{
				it.remove();
				File file = new File(item.path);
				if(file.exists()) file.delete();
				listAdapter.dirty = true;
			}
		}
		if(listAdapter.dirty)
		{
			listAdapter.setItems(filteredItems(false));
			if(currentFolder.wordFolder) ClassifyManager.clearCache();
		}
		else listAdapter.notifyDataSetChanged();
	}

	private void pasteItems(View btn)
	{
		// Appends the clipboard to the folder loaded now, which is the target the user navigated
		// to, and marks it for saving. Whether or not anything was pending, the toolbars, check
		// marks and checking return to the normal clipboard state.
		if(FolderStore.getEntries() == null) return;
		if(clipboardItems != null)
		{
			if(clipboardItems.size() > 0) FolderStore.appendEntries(clipboardItems);
			listAdapter.setItems(filteredItems(false));
			listAdapter.dirty = true;
			clipboardItems = null;
			if(currentFolder.wordFolder) ClassifyManager.clearCache();
		}
		listAdapter.checkingDisabled = false;
		listAdapter.setAllChecked(false);
		listAdapter.notifyDataSetChanged();
		findViewById(R.id.ivBack2Main).setVisibility(View.VISIBLE);
		findViewById(R.id.ClipboardMainGroup).setVisibility(View.VISIBLE);
		findViewById(R.id.SelectPathTools).setVisibility(View.GONE);
		findViewById(R.id.ivPaste).setVisibility(View.GONE);
	}

	private void closeClipboard(View btn)
	{
		// Leaves clipboard mode: pending copies are dropped, the normal toolbars return and
		// selection mode ends.
		clipboardItems = null;
		findViewById(R.id.SelectPathTools).setVisibility(View.VISIBLE);
		findViewById(R.id.NormalTools).setVisibility(View.VISIBLE);
		findViewById(R.id.ClipboardTools).setVisibility(View.GONE);
		findViewById(R.id.ivBack2Main).setVisibility(View.VISIBLE);
		listAdapter.checkingDisabled = false;
		listAdapter.setAllChecked(false);
		listAdapter.setSelectionMode(false);
	}

	private void hideSearchBar(View btn)
	{
		// Does what the search-state menu command does when it turns the bar off: the preference
		// key is removed, the keyword is cleared and the full list is shown with its count.
		LinearLayout searchTool = (LinearLayout)findViewById(R.id.SearchFrame);
		if(searchTool != null) searchTool.setVisibility(View.GONE);
		// 隐藏软键键盘
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
		SharedPreferences.Editor prefsEditor = AppUtil.getPrefsEditor(this);
		prefsEditor.remove(KEY_SEARCH_TOOLBAR);
		prefsEditor.apply();
		searchKeyword = null;
		if (listAdapter != null) {
			listAdapter.setItems(filteredItems(false));
			AppUtil.showToastWithOffset(this, getString(R.string.off) + "\n" + getString(R.string.total_head)
					+ String.valueOf(listAdapter.getCount()) + getString(R.string.total_tail), Toast.LENGTH_SHORT, Gravity.CENTER_VERTICAL);
		}
	}

	private void confirmTopFrame(View btn)
	{
		// Accepts a manual sort: the adapter's order, built by moveItem, replaces FolderStore's
		// entries. moveItem already marked the list dirty, so the order is saved later. If the
		// search bar was on before sorting, it comes back with its keyword.
		findViewById(R.id.TopFrame).setVisibility(View.VISIBLE);
		findViewById(R.id.llManSort).setVisibility(View.GONE);
		FolderStore.setEntries(listAdapter.getAllItems());
		listAdapter.setDetailMode(false);
		listView.setDropListener(null);
		SharedPreferences prefs = AppUtil.getPrefs(this);
		if(prefs.getBoolean(KEY_SEARCH_TOOLBAR, false))
		{
			findViewById(R.id.SearchFrame).setVisibility(View.VISIBLE);
			searchKeyword = searchEdit.getText().toString().trim();
			listAdapter.setItems(filteredItems(false));
		}
		else listAdapter.notifyDataSetChanged();
	}

	private void cancelTopFrame(View btn)
	{
		// Discards a manual sort. Dragging never changed FolderStore, so refilling the adapter
		// from it restores the previous order.
		findViewById(R.id.TopFrame).setVisibility(View.VISIBLE);
		findViewById(R.id.llManSort).setVisibility(View.GONE);
		listAdapter.setDetailMode(false);
		listView.setDropListener(null);
		SharedPreferences prefs = AppUtil.getPrefs(this);
		if(prefs.getBoolean(KEY_SEARCH_TOOLBAR, false))
		{
			findViewById(R.id.SearchFrame).setVisibility(View.VISIBLE);
			searchKeyword = searchEdit.getText().toString().trim();
		}
		listAdapter.setItems(filteredItems(false));
	}

	// 打开释义或分类
	boolean openExplainOrClassify(File newFile, ClassifyItem item)
	{
		// Loads the book into the WordBook singleton and stores its word count as the item's
		// order, marking the list dirty when the count changed. A missing or empty book returns
		// false, so the caller can offer the editor instead.
		if(newFile.exists())
		{
			WordBook.getInstance().loadFileByName(newFile);
			int newCount = WordBook.getInstance().getWordCount();
			if(newCount != item.getOrder())
			{
				item.setOrder(newCount);
				listAdapter.dirty = true;
			}
			if(newCount > 0)
			{
				// The selector is prepared for explain_activity: day 0, then the star mask and
				// filters read from preferences under MY_CLASSIFY, then user-classify selection.
				WordSelector.getInstance().setDay(0);
				WordSelector.getInstance().setBitMask(AppUtil.getStarMaskFromPrefs(this, MY_CLASSIFY, true));
				WordSelector.getInstance().loadFilterPrefs(this, MY_CLASSIFY);
				WordSelector.getInstance().selectByMode(WordSelector.SelectionMode.eUserClassify);
				Intent intent = new Intent(this, explain_activity.class);
				HashMap<String, String> itemMap = new HashMap<String, String>();
				itemMap.put(KEY_ITEMNAME, MY_CLASSIFY);
				itemMap.put(KEY_ITEMINFO, item.name);
				itemMap.put(KEY_FILE, item.path);
				itemMap.put("editable", "1");
				// Page jumping is allowed, and the result is awaited as SHOW_ANSWER, only in a
				// word folder with the back-to-next option on. In every other case the viewer
				// starts without a result.
				if(!currentFolder.wordFolder || !backToNext) itemMap.put(KEY_NO_JUMP_PAGE, "1");
				intent.putExtra("HashObject", itemMap);
				if(currentFolder.wordFolder && backToNext) startActivityForResult(intent, SHOW_ANSWER);
				else startActivity(intent);
				overridePendingTransition(R.anim.grow_from_bottom, R.anim.shrink_from_top);
				return true;
			}
		}
		return false;
	}

    private void addItemByName(String name)
    {
    	// A name already listed is skipped, so replacing, merging or importing a book that is
    	// already in the folder adds no duplicate entry.
    	if(! FolderStore.containsName(name))
    	{
    		ClassifyItem newItem = new ClassifyItem(name);
    		newItem.path = new File(AppUtil.getUserClassifyDir(this, true), name).getAbsolutePath();
    		newItem.type = ItemType.eWordBook;
    		FolderStore.addEntry(newItem);
    		listAdapter.add(newItem);
    		listAdapter.dirty = true;
    	}
    }

	private void replaceFile(String small_name, InputStream input,
			DialogInterface dialog, int which)
	{
		// The stored book is deleted first and the stream is copied in its place. A failed copy
		// only shows a toast, and the entry is still ensured.
		dialog.dismiss();
		WordBook.getInstance().deleteStorageFile(small_name);
		listAdapter.dirty = true;
		if(WordBook.getInstance().copyToStorage(input, small_name) == false) showToast(R.string.copy_failure);
		WordBook.getInstance().clearSource();
		addItemByName(small_name);
		// scroll to last item in list
		AppUtil.ensureVisible(listView, listAdapter.getCount() - 1);
	}

	private void onFileCopied(String small_name)
	{
		// Completion callback of the merge export. It adds the entry if it is missing and hides
		// the progress marker that mergeFile showed.
		WordBook.getInstance().clearSource();
		addItemByName(small_name);
		AppUtil.ensureVisible(listView, listAdapter.getCount() - 1);
    	findViewById(R.id.marker_progress).setVisibility(View.GONE);
	}

	private void mergeFile(String small_name, InputStream input,
			DialogInterface dialog, int which)
	{
		dialog.dismiss();
    	// The existing book is loaded first and the imported stream after it. exportIfLoaded then
    	// writes the result and calls onFileCopied, and the progress marker stays visible until
    	// then.
    	findViewById(R.id.marker_progress).setVisibility(View.VISIBLE);
		WordBook.getInstance().loadStorageFile(small_name);
		WordBook.getInstance().loadStream(input, false);
		WordBook.getInstance().exportIfLoaded(null, () -> onFileCopied(small_name));
	}

	private static void cancelReplace(DialogInterface dialog, int which) {
		dialog.cancel();
	}

	public void showImportDialog()
	{
		// Needs a non-empty selection from WordSelector. The name entered becomes the new book
		// through importFromText.
		if(WordSelector.getInstance().isFilteredEmpty())
		{
			showToast(R.string.unfound_data);
		}
		else
		{
			final EditText edtName = new EditText(this);
			edtName.setHint(R.string.search_hint4);
			Dialog dlg2 = new AlertDialog.Builder(this).setTitle(R.string.ugp_imports).setMessage(R.string.search_hint4).
					setIcon(R.drawable.import_file).setView(edtName).setPositiveButton(R.string.ok,
					(dialog, which) -> importFromText(edtName, dialog, which)).
					setNegativeButton(R.string.cancel, (dialog, which) -> cancelImport(dialog, which)).create();
			dlg2.show();
		}
	}

	private void importFromText(EditText edtName,
			DialogInterface dlg, int which)
	{
		final String userSelectName = edtName.getText().toString().trim();
		// Every selected word gets Pk set to "1" before export, and shareUserBook later sends only
		// entries whose Pk starts with 1. A blank name does nothing, and the dialog closes.
		if(userSelectName.length() != 0)
		{
			findViewById(R.id.marker_progress).setVisibility(View.VISIBLE);
			for(Map<String, String> wordItem : (List<Map<String, String>>) WordSelector.getInstance().getFilteredWords())
			{
				wordItem.put("Pk", "1");
			}
			WordBook.getInstance().exportWordbook(WordSelector.getInstance().getFilteredWords(),
				userSelectName, false, () -> onImportDone(userSelectName));
		}
	}

	private static void cancelImport(DialogInterface dlg, int which) {
		dlg.cancel();
	}

	private void onImportDone(String smallName)
	{
		// Export callback: it hides the progress marker and lists the new book, unless the adapter
		// does not exist yet.
		findViewById(R.id.marker_progress).setVisibility(View.GONE);
		if(listAdapter != null)
        {
       		addItemByName(smallName);
       		if(currentFolder.wordFolder) ClassifyManager.clearCache();
        }
	}

	private void rescanFolder(DialogInterface dialog, int which) {
    	// Rebuilds user_classify.xml from the files in the user classify directory. Directories
    	// and names ending in .rc or .bak are skipped. A .xml file becomes a word folder named
    	// without the extension ("verbs.xml" gives "verbs"), and any other file becomes a word
    	// book named after the file. The new list is written, FolderStore is reset and reloaded
    	// from it, and the adapter is refilled.
    	String base_path = AppUtil.getUserClassifyDir(this, false);
    	if(base_path == null) return;
    	File base = new File(base_path);
    	File[] filesList = base.listFiles();
    	if(filesList == null) return;
		List<ClassifyItem> nameList = new ArrayList<ClassifyItem>();
    	// loop for each directory/file
    	for(File oldFile : filesList)
    	{
            if (! oldFile.isDirectory())
            {
            	String small_name = oldFile.getName();
            	if (! small_name.endsWith(".rc") && ! small_name.endsWith(".bak"))
            	{
            		ClassifyItem item = new ClassifyItem(small_name);
            		item.path = oldFile.getAbsolutePath();
            		if(small_name.endsWith(".xml")) {
            			item.name = small_name.substring(0, small_name.length() - 4);
            			item.type = ItemType.eWordFolder;
            		} else item.type = ItemType.eWordBook;
            		nameList.add(item);
            		if(listAdapter != null) listAdapter.dirty = true;
            		// A file named debug_mode switches debugMode on for the rest of this
            		// activity's life, and it is also listed as a word book.
            		if(small_name.equals("debug_mode") == true) debugMode = true;
            	}
            }
    	}
 		File dst = new File(AppUtil.initBaseDir(this, true), "user_classify.xml");
		new FolderStore().writeXml(dst, nameList);
		FolderStore.reset();
		FolderStore.load(dst);
		if(currentFolder.wordFolder) ClassifyManager.clearCache();
 		if(listAdapter != null) listAdapter.setItems(filteredItems(true));
    }

	private static void cancelReadme(DialogInterface dialog, int which) {
		dialog.cancel();
	}

	private static void cancelInfo(DialogInterface dialog, int which) {
		dialog.cancel();
	}

	public static void updateCurrentScore(int newScore)
	{
		// Static and independent of any instance. It stores the new score as the order of the last
		// selected word book, only when the value differs, and it does not touch the adapter.
		ClassifyItem lastSelectedItem = ItemAdapter.lastSelected;
		if(lastSelectedItem != null && lastSelectedItem.type == ItemType.eWordBook && ItemAdapter.lastSelected.getOrder() != newScore)
		{
			ItemAdapter.lastSelected.setOrder(newScore);
		}
	}

	private View.OnClickListener itemClickListener = new View.OnClickListener()
	{
		// Set while a click is handled and cleared on each exit, so a second tap that arrives
		// during the work is ignored.
		boolean clickBusy = false;
		@Override
		public void onClick(View v)
		{
			if(clickBusy) return;
			clickBusy = true;
			ClassifyItem item = (ClassifyItem)v.getTag(R.id.tag_show_content);
			// In selection mode a row click toggles item.selected, which the copy, cut and trash
			// buttons use as the check mark. After a copy or cut, checking is disabled and clicks
			// only open folders, so a paste target can be chosen.
			if(listAdapter.selectionMode)
			{
				if(!listAdapter.checkingDisabled)
				{
					item.selected = !item.selected;
					listAdapter.notifyDataSetChanged();
				}
				else if(item.type == ItemType.eDirectory || item.type == ItemType.eWordFolder)
				{
					// In paste-target mode a folder click descends: the record is pushed, its
					// title is added to the spinner and the new last position is selected, which
					// makes onItemSelected save and load.
					folderStack.add(new ExportRecord(item.name, item.path, item.type == ItemType.eWordFolder));
					spinnerAdapter.add(item.name);
					spinnerAdapter.notifyDataSetChanged();
					Spinner spFolders = (Spinner) findViewById(R.id.spItemTitle);
					if(spFolders != null) spFolders.setSelection(folderStack.size()/* since index offset from 0*/ - 1, true);
   				}
				clickBusy = false;
				return;
			}
			try
			{
				listAdapter.markSelected(item);
				Intent intent = new Intent();
				Uri uri;
				// A path that holds :// is used as a URI as it stands, such as a web or Drive
				// link. Any other path is treated as a local file.
				if(item.path.contains("://")) uri = Uri.parse(item.path);
				else
				{
					File src = new File(item.path);
					if(item.type == ItemType.eDirectory || item.type == ItemType.eWordFolder)
					{
						folderStack.add(new ExportRecord(item.name, item.path, item.type == ItemType.eWordFolder));
						spinnerAdapter.add(item.name);
						spinnerAdapter.notifyDataSetChanged();
						Spinner spFolders = (Spinner) findViewById(R.id.spItemTitle);
						if(spFolders != null) spFolders.setSelection(folderStack.size()/* since index offset from 0*/ - 1, true);
   						clickBusy = false;
						return;
					}
					else if(item.type == ItemType.eWordBook)
					{
						File explainFile = src;
						// A missing or empty book opens a dialog offering the group editor for
						// this entry.
						if(! openExplainOrClassify(explainFile, item))
						{
							AlertDialog dlg2 = new AlertDialog.Builder(myfolder_activity.this).
							setIcon(R.drawable.descript).setTitle(R.string.edit_user_classify).
							setNeutralButton(R.string.cancel, null)
							.setPositiveButton(R.string.ok, (dialog, which) -> openUserGroupEditor(item, dialog, which)).create();
							dlg2.show();
						}
						clickBusy = false;
						return;
					}
					else if(item.type == ItemType.eText || item.type == ItemType.eHtml)
					{
						// Text and HTML entries open in word_notebook, which receives the path,
						// the title and, for text only, a plain mime flag. A missing file is
						// created first, and the click ends with a toast if that fails.
						if(src.exists() == false && src.createNewFile() == false)
						{
							Toast.makeText(myfolder_activity.this, "Can not create file!", Toast.LENGTH_SHORT).show();
							clickBusy = false;
							return;
						}
						intent.setClass(myfolder_activity.this, word_notebook.class);
						intent.putExtra("a_file", item.path);
						if(item.type == ItemType.eText) intent.putExtra("mimeType", "plain");
						intent.putExtra("title", item.name);
						myfolder_activity.this.startActivity(intent);
						clickBusy = false;
						return;
					}
					else if(src.exists() == false)
					{
						Toast.makeText(myfolder_activity.this, "File not found.", Toast.LENGTH_SHORT).show();
						clickBusy = false;
						return;
					}
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
					{
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						uri = FileProvider.getUriForFile(myfolder_activity.this, "com.belmeza.provider", src);
					}
					else uri = Uri.fromFile(src);
				}
				intent.setAction(Intent.ACTION_VIEW);
				if(item.type != ItemType.eURL && item.type != ItemType.eGoogleDrive)
				{
					// The MIME type comes from the item's type; for eAuto it comes from the
					// extension through MimeTypeMap, and as a last resort from the content
					// resolver. With no type at all, the intent carries only the data and the
					// system chooses.
					String openType = null;
					if (item.type != ItemType.eAuto) openType = item.type.getMimeType();
					else {
						String extension = getFileExtension(item.path);
						if (extension != null) openType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
					}
					if (openType == null) openType = myfolder_activity.this.getContentResolver().getType(uri);

					if (openType != null && openType.length() > 0)
						intent.setDataAndType(uri, openType);
					else
						intent.setData(uri);
				} else {
					// Links are opened without a type. URL entries add the browsable category so
					// that only browser-capable activities match.
					if (item.type == ItemType.eURL) {
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
					}
					intent.setData(uri);
				}
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				myfolder_activity.this.startActivity(intent);
			}
			catch(ActivityNotFoundException e)
			{
				Toast.makeText(myfolder_activity.this, "No application found which can open the file", Toast.LENGTH_SHORT).show();
			}
			catch(Exception ex)
			{
				Toast.makeText(myfolder_activity.this, "File not found.", Toast.LENGTH_SHORT).show();
			}
			clickBusy = false;
		}

		private void openUserGroupEditor(ClassifyItem item, DialogInterface dlg, int which) {
			Intent intent2 = new Intent(myfolder_activity.this, editUserGroup_activity.class);
			intent2.putExtra("a_file", item.path);
			intent2.putExtra("title", item.name);
			myfolder_activity.this.startActivity(intent2);
		}
	};

	private View.OnClickListener itemMenuListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View btn)
		{
			// Properties and delete are offered for every entry, while group edit, share and reset
			// are added only for word books. The number passed to addItem is the id that
			// onItemChosen switches on.
			ClassifyItem item = (ClassifyItem)btn.getTag(R.id.tag_show_content);
			ActionMenu actionMenu = new ActionMenu(myfolder_activity.this, 0);
			actionMenu.addItem(0, R.string.properties_name);
			if(item.type == ItemType.eWordBook) actionMenu.addItem(2, R.string.edit_user_classify);
			actionMenu.addItem(1, R.string.delete_name);
			if(item.type == ItemType.eWordBook)
			{
				actionMenu.addItem(4, R.string.trash_name);
				actionMenu.addItem(3, R.string.share_user_book);
			}
			actionMenu.setOnItemClickListener((popupMenu, menuId) -> onItemChosen(item, popupMenu, menuId));
			actionMenu.show(btn);
			actionMenu.setAnimStyle(4);
		}

	private void onItemChosen(ClassifyItem item, ActionMenu popupMenu, int menuId) {
		switch(menuId)
		{
		case 0:	// properties
	    	// selectedType starts at the item's type, so the type row shows it and applyEdits
	    	// keeps it unless another type is chosen. The buttons here use builder listeners, so
	    	// the dialog closes on OK and invalid fields are only reported.
	    	if( currentDialog != null && currentDialog.isShowing() ) return;
	    	selectedType = item.type;
			AlertDialog.Builder builder = new AlertDialog.Builder(myfolder_activity.this);
			builder.setTitle(R.string.myfolder_edit_data);
			LinearLayout layout = new LinearLayout(myfolder_activity.this);
			layout.setOrientation(LinearLayout.VERTICAL);
			TextView label = new TextView(myfolder_activity.this);
			label.setText(R.string.major_name);
			layout.addView(label);
			final EditText txtName = new EditText(myfolder_activity.this);
			if(item.name != null) txtName.setText(item.name);
			layout.addView(txtName);

			label = new TextView(myfolder_activity.this);
			label.setText(R.string.explain_name);
			layout.addView(label);
			final EditText explainName = new EditText(myfolder_activity.this);
			if(item.label != null) explainName.setText(item.label);
			layout.addView(explainName);

			layout.addView(createSpotRow());
			pathEdit = new EditText(myfolder_activity.this);
			if(item.path != null) pathEdit.setText(item.path);
			layout.addView(pathEdit);

			layout.addView(createTypeRow(false, null));

			ScrollView scrollView = new ScrollView(myfolder_activity.this);
			scrollView.addView(layout);
			builder.setView(scrollView);

			builder.setPositiveButton(R.string.ok, (dialog, which) -> applyEdits(txtName, item, explainName, dialog, which));
			builder.setNegativeButton(R.string.cancel, (dialog, which) -> cancelEdit(dialog, which));
			currentDialog = builder.create();
			currentDialog.show();
			break;
		case 1:	// delete
	    	if( currentDialog != null && currentDialog.isShowing() ) return;
			builder = new AlertDialog.Builder(myfolder_activity.this).setTitle("Confirm Delete...").
					setMessage(getString(R.string.confirm_delete_item1) + item.name +
					getString(R.string.confirm_delete_item3)).
					setIcon(R.drawable.eraser).setNegativeButton(R.string.cancel,
								(dialog, which) -> cancelDelete(dialog, which));
			// Entries with a local file offer two choices: drop only the list entry, or delete the
			// file too. URL and Drive entries have no local file, so OK just removes the entry.
			if(item.type != ItemType.eURL && item.type != ItemType.eGoogleDrive)
			builder.setNeutralButton(R.string.delete_spot, (dialog, which) -> deleteSpotOnly(item, dialog, which))
						.setPositiveButton(R.string.delete_file_also, (dialog, which) -> deleteFileAndEntry(item, dialog, which));
			else builder.setPositiveButton(R.string.ok, (dialog, which) -> deleteFromList(item, dialog, which));
			currentDialog = builder.create();
			currentDialog.show();
			break;
		case 2:	// user classify edit
			listAdapter.markSelected(item);
			Intent intent2 = new Intent(myfolder_activity.this, editUserGroup_activity.class);
			intent2.putExtra("a_file", item.path);
			intent2.putExtra("title", item.name);
			startActivity(intent2);
			break;
		case 3:	// share
	    	if( currentDialog != null && currentDialog.isShowing() ) return;

			// Sharing needs an existing file with at least one word. The book stays loaded in
			// WordBook for shareUserBook to read.
			File gz_file = new File(item.path);
			if(!gz_file.exists()) return;
			WordBook.getInstance().loadFileByName(gz_file);
			if(WordBook.getInstance().getWordCount() <= 0) return;

			builder = new AlertDialog.Builder(myfolder_activity.this).
					setMessage(R.string.share_book_info).
					setPositiveButton(R.string.ok, (dialog, which) -> shareUserBook(item, dialog, which)).
					setNegativeButton(R.string.cancel, (dialog, which) -> cancelShare(dialog, which));
			currentDialog = builder.create();
			currentDialog.show();
			break;
		case 4:	// reset to trash
	    	// Reset deletes the book's file but keeps its entry, with order 0.
	    	if( currentDialog != null && currentDialog.isShowing() ) return;

			builder = new AlertDialog.Builder(myfolder_activity.this).
					setTitle(R.string.trash_name).
					setMessage(R.string.confirm_delete_item4).
					setIcon(R.drawable.eraser).
					setNegativeButton(R.string.cancel,
							(dialog, which) -> cancelTrash(dialog, which)).
					setPositiveButton(R.string.ok,
							(dialog, which) -> resetItem(item, dialog, which));
			currentDialog = builder.create();
			currentDialog.show();
			break;
		}
	}

		private void deleteFileAndEntry(ClassifyItem item, DialogInterface  dialog, int which)
		{
			// The entry leaves both the adapter and FolderStore, since the two hold separate
			// lists. WordBook's pass flags and loaded source are cleared afterwards.
			File src = new File(item.path);
			if(src.exists() == true) src.delete();
			listAdapter.remove(item);
			listAdapter.dirty = true;
			FolderStore.getEntries().remove(item);
			WordBook.getInstance().resetPassFlags();
			WordBook.getInstance().clearSource();
			if(currentFolder.wordFolder) ClassifyManager.clearCache();
	    }

		private static void cancelDelete(DialogInterface dialog, int which) {
			dialog.cancel();
		}

		private void deleteFromList(ClassifyItem item, DialogInterface  dialog, int which)
		{
			listAdapter.remove(item);
			listAdapter.dirty = true;
			FolderStore.getEntries().remove(item);
			WordBook.getInstance().resetPassFlags();
			WordBook.getInstance().clearSource();
	    }

		private void deleteSpotOnly(ClassifyItem item, DialogInterface  dialog, int which) {
			// Removes the entry and leaves the file on disk.
			listAdapter.remove(item);
			listAdapter.dirty = true;
			FolderStore.getEntries().remove(item);
			WordBook.getInstance().resetPassFlags();
			WordBook.getInstance().clearSource();
			if(currentFolder.wordFolder) ClassifyManager.clearCache();
		}

		private static void cancelEdit(DialogInterface dialog, int which) {
			dialog.cancel();
		}

		private void applyEdits(EditText txtName, ClassifyItem item, EditText explainName, DialogInterface dialog, int which)
		{
			// A blank name or path is reported, and the old value is kept. The label is always
			// replaced, so clearing it stores an empty string. The type is taken from
			// selectedType; nothing is marked only when neither the type nor any field changed, so
			// changing just the type still sets dirty.
			dialog.dismiss();
			boolean modified = false;
			String majorName = txtName.getText().toString().trim();
			if(majorName.length() == 0)
			{
				showToast(R.string.empty_major_name);
			}
			else if(!majorName.equals(item.name))
			{
				item.name = majorName;
				modified = true;
			}
			String newPath = pathEdit.getText().toString().trim();
			if(newPath.length() == 0)
			{
				showToast(R.string.empty_file_or_that_is_directory);
			}
			else if(!newPath.equals(item.path))
			{
				item.path = newPath;
				modified = true;
			}
			String newExplain = explainName.getText().toString().trim();
			if(! newExplain.equals(item.label)) {
				item.label = newExplain;
				modified = true;
			}
			if( selectedType != item.type ) item.type = selectedType;
			else if( modified == false ) return;
			if( listAdapter != null )
			{
				listAdapter.dirty = true;
				listAdapter.notifyDataSetChanged();
			}
		}

		private static void cancelShare(DialogInterface dialog, int which) {
			dialog.cancel();
		}

		private static void cancelTrash(DialogInterface dialog, int which) {
			dialog.cancel();
		}

		private void resetItem(ClassifyItem item, DialogInterface dialog, int which) {
			// After the file is deleted, the list is redrawn and marked for saving.
			File src = new File(item.path);
			if(src.exists() == true) src.delete();
			item.setOrder(0);
			WordBook.getInstance().resetPassFlags();
			WordBook.getInstance().clearSource();
			if(listAdapter != null)
			{
				listAdapter.dirty = true;
				listAdapter.notifyDataSetChanged();
			}
		}
	};

	private void shareUserBook(ClassifyItem item, DialogInterface  dialog, int which) {
		  	dialog.dismiss();
		  	// Each entry whose Pk starts with 1 becomes one line JN=Hr=Ts=X, where X is UsI when
		  	// present and Ch otherwise. Absent fields leave nothing between the equals signs, so
		  	// {Pk 1, JN a, Ts c, Ch d} gives "a==c=d". Other entries are skipped.
		  	List<Map<String, String>> myBook = WordBook.getInstance().getEntries();
        	StringBuilder bufFinal = new StringBuilder();
        	try {
        	for(Iterator<Map<String, String>> it = myBook.iterator(); it.hasNext(); ) {
        		Map<String, String> itm = it.next();
        		if(itm == null) continue;
				if(itm.containsKey("Pk") && itm.get("Pk").charAt(0) == '1') {
					if(itm.containsKey("JN")) bufFinal.append(itm.get("JN"));
					bufFinal.append("=");
					if(itm.containsKey("Hr")) bufFinal.append(itm.get("Hr"));
					bufFinal.append("=");
					if(itm.containsKey("Ts")) bufFinal.append(itm.get("Ts"));
					bufFinal.append("=");
					bufFinal.append(itm.containsKey("UsI") ? itm.get("UsI") : itm.get("Ch"));
					bufFinal.append("\n");
				}
        	}}
			catch(Exception e) {
			}
			// The subject, a fixed recipient and a body formatted with the book's name and label
			// go to AppUtil.buildShareIntent together with the word lines.
			String subject = getString(R.string.share_user_book) + "[" + getString(R.string.app_name) + "]";
			// 发件人及邮件内容
			String to = "feedback@mail.example";
			String content = String.format(getString(R.string.share_book_mail), item.name, item.label);

			startActivity(AppUtil.buildShareIntent(this, to, subject, content, bufFinal.toString()));
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (adView != null) adView.resume();
		if (listAdapter != null) {
			// Returning to the activity always ends the manual-sort mode, and ends the clipboard
			// and selection modes unless copied or cut entries are still waiting to be pasted.
			if(clipboardItems == null)
			{
				findViewById(R.id.SelectPathTools).setVisibility(View.VISIBLE);
				findViewById(R.id.NormalTools).setVisibility(View.VISIBLE);
				findViewById(R.id.ClipboardTools).setVisibility(View.GONE);
			}
			listAdapter.setDetailMode(false);
			listView.setDropListener(null);
			if(clipboardItems == null) listAdapter.setSelectionMode(false);
			// When the adapter shows as many rows as FolderStore holds, or either is empty, a
			// redraw is enough. Otherwise the list is filtered or out of step, so it is refilled.
			if(listAdapter.getCount() <= 0 || FolderStore.getEntries() == null
					|| listAdapter.getCount() == FolderStore.getEntries().size()) listAdapter.notifyDataSetChanged();
			else listAdapter.setItems(filteredItems(false));
		}
    }

	@Override
	public void onPause()
	{
		// The ad is paused before the superclass call and resumed in onResume after it.
		if (adView != null) adView.pause();
		super.onPause();
	}

	@Override
    public void onDestroy()
    {
		// FolderStore is cleared here as well as in onCreate, so nothing from this folder stays
		// loaded.
		if (adView != null) {
			adView.destroy();
			adView = null;
		}
        FolderStore.reset();
        super.onDestroy();
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The Menu key opens the same popup as the menu icon. Back while choosing a paste target,
		// when checking is disabled, goes up one folder instead of leaving, which keeps the
		// pending clipboard; otherwise Back closes the activity.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			View btn = findViewById(R.id.ivMenu);
			if (btn != null) btn.callOnClick();
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(listAdapter.checkingDisabled)
			{
				View btn = findViewById(R.id.ivBack2Prev);
				if (btn != null) btn.callOnClick();
			}
			else finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		SharedPreferences myPref = AppUtil.getPrefs(this);
		// The readme opens once, on the first start of the folder named myfolder, and the flag is
		// then stored. The display toggles are reread on every start.
		if (myPref.getBoolean(KEY_FIRST_TIME, true) && folderName.equals("myfolder")) {
			onMenuCommand(ID_READ_ME);
			SharedPreferences.Editor ed = myPref.edit();
			ed.putBoolean(KEY_FIRST_TIME, false);
			ed.apply();
		}
		showExplain = myPref.getBoolean(KEY_SHOW_EXPLAIN, true);
		showLastDay = myPref.getBoolean(KEY_SHOW_LDATE, true);
		backToNext = myPref.getBoolean(KEY_BACK_NEXT, false);
    }

	@Override
	public void onStop()
	{
    	// Unsaved changes are written here, before the activity may be destroyed.
    	if(listAdapter != null)
        {
    		if(listAdapter.dirty)
            {
    			FolderStore.save();
    			if(currentFolder.wordFolder) ClassifyManager.clearCache();
            }
    		listAdapter.dirty = false;
        }
		SharedPreferences.Editor editor = AppUtil.getPrefsEditor(this);
		// Levels above the root are joined with "','" in the layout that onCreate reads back. The
		// root is rebuilt from the intent, so it is not stored, and at the root the key is
		// removed.
		if(folderStack.size() > 1)
		{
			StringBuilder builder = new StringBuilder();
			for(int i = 1; i < folderStack.size(); i++)
			{
				folderStack.get(i).appendTo(builder);
				if(i + 1 < folderStack.size()) builder.append("','");
			}
			editor.putString(folderName, builder.toString());
		}
		else editor.remove(folderName);
		editor.apply();
		super.onStop();
	}

    @Override
	public void openOptionsMenu()
	{
	    // On screens whose size bits exceed large, the configuration reports large only for the
	    // duration of the superclass call and is then restored.
	    int config = getResources().getConfiguration().screenLayout;
	    if((config & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE)
	    {
	        int screen_layout = getResources().getConfiguration().screenLayout;
	        // Temporarily force large
	        getResources().getConfiguration().screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;

	        super.openOptionsMenu();

	        // Put back
	        getResources().getConfiguration().screenLayout = screen_layout;
	    }
	    else
	    {
	        super.openOptionsMenu();
	    }
	}

	private void showToast(int msgResID)
	{
		AppUtil.showToastResAt(this, msgResID, Toast.LENGTH_SHORT, Gravity.CENTER_VERTICAL);
	}

	/**
	 * Preference key that records whether the readme has been shown.
	 */
	private static final String KEY_FIRST_TIME = "firsttime33";
	private static final String KEY_FOLDER = "folder";
	private static final String KEY_TITLE = "title";
	private static final String KEY_WORD_FOLDER = "wordfolder";
	private static final String KEY_SEARCH_TOOLBAR = "search_folder_toolbar";
	private static final String MY_CLASSIFY = "user_classify";
	private static final String KEY_ITEMNAME = "ItemName";
	private static final String KEY_ITEMINFO = "ItemInfo";
	private static final String KEY_FILE = "filepath";
	private static final String KEY_NO_JUMP_PAGE = "NoJumpPage";
	private static final String KEY_SHOW_EXPLAIN = "myfolder_show_explain";
	private static final String KEY_SHOW_LDATE = "myfolder_show_lastday";
	private static final String KEY_BACK_NEXT = "myfolder_back_to_next";
	/**
	 * Result extra read in the SHOW_ANSWER case. That case accepts only values from PREV to NEXT,
	 * so these two must stay adjacent, with PREV the lower.
	 */
	private static final String KEY_COMMAND_POS = "command_pos";
	private static final int KEY_COMMAND_PREV = 1;
	private static final int KEY_COMMAND_NEXT = 2;
	private static final int KEY_COMMAND_NONE = 0;

	/**
	 * Request codes must stay distinct because onActivityResult switches on them.
	 * REQUEST_COPY_FILE works out to 888 + 4 = 892, between CHOOSE_DOWNLOAD (891) and
	 * REQUEST_IMPORTS (894).
	 */
	private static final int REQUEST_SELECT_FILE = 888;
	private static final int DRIVE_OPEN_REQUEST_CODE = 889;
	private static final int GS_SIGN_IN_REQUEST_CODE = 890;
	private static final int CHOOSE_DOWNLOAD = 891; // Request code of download data from type selector
	private static final int REQUEST_COPY_FILE = REQUEST_SELECT_FILE + 4;// 导入文件使用
	private static final int REQUEST_IMPORTS = 894;
	private static final int SHOW_ANSWER = 895;

	/**
	 * Positions in R.array.sort_classify; any other position, such as 0, sorts ascending.
	 */
	private static final int SORT_MANUALLY = 2;
	private static final int SORT_DESCENDING = 1;

	/**
	 * Ids passed to PopupMenu.addItem and matched in onMenuCommand, so each must be distinct.
	 */
	private static final int ID_SEARCH_STATE = 2;
	private static final int ID_TEST_DATE = 3;
	private static final int ID_EXPLAIN = 4;
	private static final int ID_ADD_DATA = 5;
	private static final int ID_IMPORT = 7;
	private static final int ID_BACK_NEXT = 8;
	private static final int ID_SORT = 10;
	private static final int ID_CLIPBOARD = 11;
	private static final int ID_SETTING = 12;
	private static final int ID_REFRESH = 13;
	private static final int ID_ADD_USER_CLASSIFY = 19;
	private static final int ID_READ_ME = 20;

}
