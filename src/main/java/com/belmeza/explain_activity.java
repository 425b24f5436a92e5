/*
 * Shows one word list and lets the user search, sort, re-mark, re-score and export it, using the
 * shared WordSelector and WordBook singletons as the data source. onCreate reads the "HashObject"
 * intent extra to pick a SelectionMode, title, per-list preference name and star mask, then asks
 * WordSelector to fill its filtered list. onStart wraps that same list in a DictAdapter, and
 * onResume re-applies display preferences that the settings screen may have changed. Menu commands
 * open dialogs whose buttons call the private helpers below, and most of them end by re-selecting,
 * sorting and passing the list through filterList to the adapter. onPause stores the scroll
 * position and onStop saves marks and any dirty WordBook data.
 */
package com.belmeza;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralrodor.myfolder_activity;
import com.ralrodor.ClassifyManager;
import com.belrevel.BelreVelPalette;

import app.speech.DictAdapter;
import app.speech.AppUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import app.popup.PopupMenu;
import app.popup.ActionMenu;
import app.popup.TestPickerPopup;

import app.data.WordSelector;
import app.data.WordBook;

public class explain_activity extends Activity
{
    /**
     * Created once in onStart and released in onDestroy, so code that can run before onStart or
     * after onDestroy checks it for null.
     */
    private DictAdapter adapter = null;
    private ListView listView = null;
    EditText searchEdit = null;
    /**
     * Current search string; null or empty makes filterList hand back the selector's filtered list
     * unchanged.
     */
    private String searchText=null;
    private AdView adView=null;
    private float fontSize=3;
    /**
     * First visible row restored in onStart; onPause stores it in the global prefs under itemName,
     * and onCreate reads it back and raises negatives to 0.
     */
    private int scrollPos = 0;
    private boolean markMode = false;
    private String itemName = null;
    private String btnTitle = null;
    private String folder = null;
    private String itemInfo = null;
    /**
     * Index chosen from the display menu built in onCreate (items 0, 1 and 2); the main menu
     * offers the "clear display" command only when it is not 2.
     */
    private int dispMethod=2;
    private boolean modifyScoreMode = false;
    private boolean wrongRecMode =false;
    private boolean minusScoreMode=false;
    /**
     * Set only while applySortOrder runs; menu command 3 opens no sort dialog while it is true.
     */
    private boolean sortCancel=false;
    private boolean learnPlanMode=false;
    private boolean userClassifyMode=false;
    /**
     * True for user_classify lists unless the extra carries "NoJumpPage"; it makes a tap on the
     * title open the previous/next navigation menu instead of closing.
     */
    private boolean jumpPage=false;
    /**
     * Set from the "editable" key; together with eUserClassify it lets row edits and dismissals be
     * written back with exportWordbook and adds the edit-group menu item.
     */
    private boolean editable=false;
    /**
     * Also decides whether the star button is shown (listMode above 0) and which star mask
     * applyStarChange uses.
     */
    private int listMode=0;//0:normal1:markmode2:filter
    private TestPickerPopup testMethod= null;
    /**
     * -1 means no star chosen yet; menu command 0 resets it each time its dialog opens, so OK with
     * nothing picked changes nothing.
     */
    private int selectedStarId = -1;
    /**
     * Kept so showMainMenu can ignore a tap while an earlier menu is still showing.
     */
    private PopupMenu popupMenu = null;
    /**
     * Chosen in onCreate and passed to selectByMode each time the list is rebuilt.
     */
    private WordSelector.SelectionMode listType;

    /**
     * OK handler of the "save as" dialog; an empty or blank name does nothing. If classifyManager
     * already knows a file by that name, the filtered words are written into it and only a failure
     * is reported. Otherwise every filtered row gets "Pk" set to "1", the rows are exported as a
     * new wordbook under that name, and the book is registered when the user classify folder can
     * be resolved.
     */
    private void exportCsv(AutoCompleteTextView listname,ClassifyManager classifyManager, DialogInterface dialog, int whichButton ) {
        String strListName = listname.getText().toString().trim();
        if (strListName.length()==0) {
            return;
        }
        File exportTo = classifyManager.getFileByName(strListName);
        if (exportTo != null) {
            if (!WordBook.getInstance().writeEntries(WordSelector.getInstance().getFilteredWords(),exportTo)) {
                AppUtil.showToastFromResource(this, R.string.copy_failure);
            }
        } else {
            Iterator itr = WordSelector.getInstance().getFilteredWords().iterator();
            while( itr.hasNext() ) {
                Map wordItem = (Map)itr.next();
                wordItem.put("Pk", "1");  
            }
            WordBook.getInstance().exportWordbook(WordSelector.getInstance().getFilteredWords(),strListName,false,null);
            String folderPath = AppUtil.getUserClassifyDir(this,true);
            if(folderPath!=null) {
                classifyManager.addBook(strListName,new File(folderPath, strListName));
            }
        }
    }

    private static void cancelCsvDlg(DialogInterface dialog, int whichButton ) {
        dialog.cancel();
    }

    /**
     * Writes the picked number into the button; applyThreshold later reads it back from the button
     * text.
     */
    private static void showThresholdChoice(Button sender,int threshold) {
        sender.setText(String.valueOf(threshold));
    }
    /**
     * Picker runs from 1 to 30 and starts at the saved "threshold_neg_val", which defaults to 5
     * like the button text set in menu command 14.
     */
    private void onPickThreshold(Button sender, View v) {
        SharedPreferences settings = AppUtil.getPrefs(this);
        AppUtil.showRangePicker(this, 1, 30, settings.getInt("threshold_neg_val", 5), "times", threshold -> showThresholdChoice(sender, threshold));
    }

    /**
     * The button text only ever comes from String.valueOf of an int, so it parses as a decimal
     * number; the value goes to WordBook.threshold and is saved under the same key the picker
     * reads.
     */
    private void applyThreshold(Button sender ,DialogInterface dialog, int whichButton ) {
        String strVal = sender.getText().toString().trim();
        WordBook.getInstance().threshold = Integer.valueOf(strVal);
        SharedPreferences.Editor editor = AppUtil.getPrefsEditor(this);
        editor.putInt("threshold_neg_val", WordBook.getInstance().threshold);
        editor.apply();
    }

    private static void cancelThresholdDlg(DialogInterface dialog, int whichButton ) {
        dialog.cancel();
    }

    /**
     * The id is the second argument given to addItem in showMainMenu, so the two methods must
     * agree on command numbers.
     */
    private void onContextItem(PopupMenu sender, int id) {
        onMenuItemSelected(id);
    }

    private void closeActivity(View v){
        this.finish();
    }

    /**
     * Callback of the star popup opened by onStarClicked. It rereads the star mask from the list's
     * own prefs (all user classify lists share the name "user_classify"), saves the filter prefs,
     * re-selects, sorts and re-applies any search. The third mask argument is true except in mark
     * mode, matching what onCreate passed. An empty result shows the hint only when WordSelector
     * reports rows were filtered out; otherwise the new count is shown.
     */
    private void reloadAfterChange(int control_mask) {
        if (adapter != null) {
            WordSelector.getInstance().setBitMask(AppUtil.getStarMaskFromPrefs(this, userClassifyMode ? "user_classify" : itemName, !markMode));
            WordSelector.getInstance().saveFilterPrefs(this, (!userClassifyMode) ? itemName : "user_classify");
            WordSelector.getInstance().selectByMode(listType);
            applySort();
            adapter.setItems(filterList(false));
            WordBook.getInstance().setMarksDirty(true);
            if (adapter.getCount() == 0) {
                if (WordSelector.getInstance().filteredOut) {
                    AppUtil.showToastResAt(this, R.string.pre_control_mark, 200, Gravity.BOTTOM);
                }
            } else {
                AppUtil.showToastWithOffset(this, this.getString(R.string.total_head) + String.valueOf(adapter.getCount()) + this.getString(R.string.total_tail), 50,  Gravity.BOTTOM);
            }
        }
    }

    /**
     * Item 0 returns RESULT_CANCELED; items 1 and 2 return RESULT_OK with "command_pos" set to the
     * item index. Every choice then finishes the activity, so the result reaches whatever started
     * it for a result.
     */
    private void onNavChoice(ActionMenu sender,int i){
        if (i==0) {
            setResult(Activity.RESULT_CANCELED,null);
        } else if (i==1||i==2) {
            Intent intent=new Intent();
            intent.putExtra("command_pos",i);
            setResult(Activity.RESULT_OK,intent);
        }
        this.finish();
    }

    /**
     * Click handler of the title text; without jumpPage a tap simply closes the list.
     */
    private void onBackClicked(View v){

        if(jumpPage){
            ActionMenu listMenu = new ActionMenu(this, 0);
            listMenu.addItem(0,R.string.go_back, R.drawable.arrow_left2);
            listMenu.addItem(1,R.string.go_previous, R.drawable.previous_arrow);
            listMenu.addItem(2,R.string.go_next, R.drawable.next_arrow);
            listMenu.setOnItemClickListener(this::onNavChoice);
            // Auto dismiss is off; onNavChoice finishes the activity, which also removes the menu.
            listMenu.setAutoDismiss(false);
            listMenu.show(v);
        }else{
            finish();
        }
    }

    /**
     * Filter prefs are loaded before the popup opens so it starts from this list's saved state.
     * All stars are selectable only for filtering lists (listMode 2), not for Mark_Only (listMode
     * 1).
     */
    private void onStarClicked(View v){
        WordSelector.getInstance().loadFilterPrefs(this, userClassifyMode ? "user_classify":itemName);
        SharedPreferences sharedPrefs = getPrefs();
        final boolean allEnabled = (listMode == 2) ;
        AppUtil.showStarPopup(this,sharedPrefs,v,false,-1,allEnabled,this::reloadAfterChange);
    }

    private void onSpeechClicked(View sender) {
        // Disabled so a second tap cannot start another speech screen; applyPreferences enables it
        // again on the next onResume when speech is available.
        sender.setEnabled(false);
        startActivity(new Intent(this, speech_dictionary.class));
    }

    /**
     * The display choice is stored in the global prefs, so every list opens with it, and is passed
     * to the adapter with a refresh.
     */
    private void onDispMethodChosen(ActionMenu sender,int i){
        dispMethod=i;
        SharedPreferences.Editor editor = AppUtil.getPrefsEditor(this);
        editor.putInt("disp_method", dispMethod);
        editor.apply();
        adapter.setMode(dispMethod, true);
    }

    /**
     * Listener of TestPickerPopup; it asks WordSelector for a shuffle before the test activity
     * starts and passes the test mode, list name and book title as extras.
     */
    private void startTest(Class<?> vocabType, int mode, String listName) {
        Intent intent=new Intent(this,vocabType);
        intent.putExtra("TestMethod",mode);
        intent.putExtra("TestKind", listName);
        intent.putExtra("Book",btnTitle);
        WordSelector.getInstance().requestShuffle();
        startActivity(intent);
    }

    /**
     * Ignores a tap while an earlier picker is still showing, so at most one is open at a time.
     */
    private void showTestMenu(View sender) {
        if (testMethod != null && testMethod.isShowing()) {
            return;
        }
        testMethod = new TestPickerPopup(this, getString(R.string.test_method_title));
        testMethod.setListener(this::startTest);
        testMethod.show(sender);
    }

    /**
     * Close button of the search bar. Removing "searchtoolbar" makes the next onCreate start with
     * the bar hidden, and clearing searchText makes filterList return the full list before the
     * count toast is shown.
     */
    private void hideSearchBar(View v) {
        LinearLayout layoutSearch = (LinearLayout) this.findViewById(R.id.SearchFrame);
        if (layoutSearch != null) {
            layoutSearch.setVisibility(View.GONE);
        }
        InputMethodManager inputManager =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);

        SharedPreferences.Editor editor = AppUtil.getPrefsEditor(this);
        editor.remove("searchtoolbar");
        editor.apply();
        searchText=null;
        if(adapter!=null) {
            adapter.setItems(filterList(false));
           AppUtil.showToastWithOffset(this, this.getString(R.string.off) + "\n" + this.getString(R.string.total_head) + String.valueOf(adapter.getCount()) + this.getString(R.string.total_tail), 0,Gravity.CENTER_VERTICAL);
        }
    }

    /**
     * Enter only hides the keyboard and consumes the key; filtering already happened in the text
     * watcher as each character was typed. Any other key returns false so the EditText handles it.
     */
    private boolean onSearchKey(View v, int keyCode, KeyEvent event) {
        if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                (keyCode == KeyEvent.KEYCODE_ENTER)) {
            InputMethodManager imm = (InputMethodManager)getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
            return true;
        }
        return false;
    }

    /**
     * Setting the text to "" fires the text watcher, which refilters while the bar is visible;
     * searchText is then set to null, and filterList returns the unfiltered list without the match
     * toast.
     */
    private void clearSearch(View v) {
        searchEdit.setText("");
        searchText=null;
        if(adapter!=null) {
            adapter.setItems(filterList(true));
        }
        InputMethodManager inputManager =
                (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
        //disp keyboard
        inputManager.showSoftInput(searchEdit, 0);
    }

    /**
     * Registered as the adapter's listener in onStart; it only refreshes the info line, which
     * updateInfoText changes in learn plan mode alone.
     */
    private void refreshList(){
        SharedPreferences settings = AppUtil.getPrefs(this);
        updateInfoText(settings);
    }

    /**
     * Runs the command ids added in showMainMenu and returns true for each handled id. Ids not
     * listed in the switch, such as 7, reach default and return false.
     */
    private boolean onMenuItemSelected(int nCmd) {
        switch (nCmd) {
            case 0:
            {
                AlertDialog.Builder confirm_delete = new AlertDialog.Builder(this);
                confirm_delete.setTitle("Change Mark...");
                confirm_delete.setMessage(String.format(getString(R.string.confirm_change_star),adapter.getCount()));
                confirm_delete.setIcon(R.drawable.change_selstar);
                LinearLayout pickerLayout=new LinearLayout(this);
                pickerLayout.setGravity(Gravity.CENTER);
                // Every star is enabled, so the palette lets any mark be chosen as the
                // replacement; onStarPicked records the choice and applyStarChange applies it on
                // OK.
                selectedStarId = -1;
                final boolean[] enabled = new boolean[AppUtil.getStarCount()];
                Arrays.fill(enabled, true);
                BelreVelPalette belreVelPalette = new BelreVelPalette(this);
                belreVelPalette.configure(6, true, false, selectedId -> onStarPicked(belreVelPalette, enabled, selectedId));
                belreVelPalette.populate(enabled,selectedStarId);
                pickerLayout.addView(belreVelPalette);

                confirm_delete.setView(pickerLayout);
                confirm_delete.setPositiveButton(R.string.ok, this::applyStarChange);
                confirm_delete.setNegativeButton(R.string.cancel, explain_activity::cancelStarDialog);
                confirm_delete.show();
             }
                return true;
            case 1:
            {
                AlertDialog.Builder confirm_delete = new AlertDialog.Builder(this);
                confirm_delete.setTitle("Confirm Delete...");
                confirm_delete.setMessage(R.string.confirm_delete_2);
                confirm_delete.setIcon(R.drawable.clear_allstars);
                // On OK every mark is cleared in bulk and the activity closes, so the emptied list
                // is never shown.
                confirm_delete.setPositiveButton(R.string.ok, this::deleteAllAndExit);
                confirm_delete.setNegativeButton(R.string.cancel, explain_activity::cancelDeleteDialog);
                confirm_delete.show();
            }
                return true;
            case 2:{
                startActivity(new Intent(this,SettingActivity.class));
            }

             return true;
            case 3:
                // Skipped when nothing is listed or a sort is still being applied.
                if (!WordSelector.getInstance().isFilteredEmpty()&&(!sortCancel)) {
                    AlertDialog.Builder alert= new AlertDialog.Builder(this);
                    alert.setTitle(R.string.sorting_word);
                    alert.setIcon(R.drawable.sorting);
                    LinearLayout sortLayout=new LinearLayout(this);
                    sortLayout.setOrientation(LinearLayout.HORIZONTAL);
                    sortLayout.setBackgroundColor(Color.LTGRAY);
                    RadioButton radioAscending=new RadioButton(this);
                    radioAscending.setText(R.string.ascending_order);
                    // The setTextAppearance(int) overload only exists from API 23; older devices
                    // need the overload that takes a Context.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        radioAscending.setTextAppearance(android.R.style.TextAppearance_Medium);
                    } else {
                        radioAscending.setTextAppearance(this, android.R.style.TextAppearance_Medium);
                    }

                    sortLayout.addView(radioAscending);
                    RadioButton radioDescending=new RadioButton(this);
                    radioDescending.setText(R.string.descending_order);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        radioDescending.setTextAppearance(android.R.style.TextAppearance_Medium);
                    } else {
                        radioDescending.setTextAppearance(this, android.R.style.TextAppearance_Medium);
                    }
                    SharedPreferences sharedPrefs = getPrefs();
                    boolean bAscending = sharedPrefs.getBoolean("sort_ascending_order",true);
                    if (bAscending) {
                        radioAscending.setChecked(true);
                    } else {
                        radioDescending.setChecked(true);
                    }
                    // The two radio buttons are not in a RadioGroup, so each click clears the
                    // other by hand to keep exactly one checked.
                    radioAscending.setOnClickListener(v -> uncheckDescending(radioDescending, v));
                    radioDescending.setOnClickListener(v -> uncheckAscending(radioAscending, v));
                    sortLayout.addView(radioDescending);
                    // A tap in the sort-key list is saved at once by saveSortChoice; OK then reads
                    // the radio state and sorts with the saved key.
                    alert.setView(sortLayout)
                            .setSingleChoiceItems(R.array.sorting_array,sharedPrefs.getInt("sort_by_Id",0),this::saveSortChoice)
                            .setPositiveButton(R.string.ok, (dialog, whichButton) -> applySortOrder(radioAscending, dialog, whichButton)).create().show();
                }
                return true;
            case 4:
            {
                startActivity(new Intent(this,edit_history_activity.class));
            }
            return true;
            case 5:
            {
                AlertDialog.Builder confirm_delete = new AlertDialog.Builder(this);
                confirm_delete.setTitle("Confirm Delete...");
                confirm_delete.setMessage(getString(R.string.confirm_delete_item1)+ getString(R.string.wrong_rec_word)+"\"?");
                confirm_delete.setIcon(R.drawable.eraser);
                // On OK, deleteRecords clears the new flags, saves scores and closes the activity.
                confirm_delete.setPositiveButton(R.string.ok, this::deleteRecords);
                confirm_delete.setNegativeButton(R.string.cancel, explain_activity::cancelEraseDialog);
                confirm_delete.show();
            }
            return true;
            case 6:
            {
                AlertDialog.Builder confirm_delete = new AlertDialog.Builder(this);
                confirm_delete.setTitle("Confirm Change...");
                confirm_delete.setMessage(String.format(getString(R.string.confirm_change_score),adapter.getCount()));
                confirm_delete.setIcon(R.drawable.clear_score);
                LinearLayout linearLayout=new LinearLayout(this);
                linearLayout.setOrientation(LinearLayout.VERTICAL);

                LinearLayout scoreRow=new LinearLayout(this);
                scoreRow.setOrientation(LinearLayout.HORIZONTAL);
                CheckBox checkScore=new CheckBox(this);
                checkScore.setText(R.string.test_score);
                // The score row starts checked with "0", so OK without other changes sets every
                // listed score to 0; the date row starts unchecked with empty text.
                checkScore.setChecked(true);
                scoreRow.addView(checkScore);
                final Button btnSelScore=new Button(this);
                btnSelScore.setText("0");
                btnSelScore.setOnClickListener(v -> pickScoreNumber(btnSelScore, v));
                scoreRow.addView(btnSelScore);
                linearLayout.addView(scoreRow);

                LinearLayout dateRow=new LinearLayout(this);
                dateRow.setOrientation(LinearLayout.HORIZONTAL);
                CheckBox checkDate=new CheckBox(this);
                checkDate.setText(R.string.test_date);
                dateRow.addView(checkDate);
                final Button btnSelDate=new Button(this);
                btnSelDate.setText("");
                btnSelDate.setOnClickListener(v -> pickScoreDate(btnSelDate, v)
                );
                dateRow.addView(btnSelDate);
                linearLayout.addView(dateRow);
                confirm_delete.setView(linearLayout);
                // applyClearChanges receives the row widgets because this dialog holds no other
                // state.
                confirm_delete.setPositiveButton(R.string.ok, (dialog, whichButton) -> applyClearChanges(checkScore, btnSelScore, checkDate, btnSelDate, dialog, whichButton));
                confirm_delete.setNegativeButton(R.string.cancel, explain_activity::cancelScoreChangeDlg);
                confirm_delete.show();
            }
            return true;
            case 8:
                AlertDialog.Builder confirm_delete = new AlertDialog.Builder(this);
                confirm_delete.setTitle("Confirm Cover...");
                confirm_delete.setMessage(R.string.confirm_clear_cover);
                confirm_delete.setIcon(R.drawable.clear_cover);
                // On OK, clearCover asks the adapter to clear expanded rows; Cancel only closes
                // the dialog.
                confirm_delete.setPositiveButton(R.string.ok, this::clearCover);
                confirm_delete.setNegativeButton(R.string.cancel, explain_activity::cancelCoverDialog);
                confirm_delete.show();
                return true;
            case 9:
                AlertDialog.Builder pickPriorityDlg = new AlertDialog.Builder(this);
                pickPriorityDlg.setTitle(R.string.priority_user_classify);

                // The checked row is 1 when useUsiKey is set and 0 otherwise; setPriority stores
                // the new choice.
                pickPriorityDlg.setSingleChoiceItems(R.array.priority_classify_array, WordSelector.getInstance().useUsiKey ? 1:0,
                                                                        this::setPriority
                ).show();
                return true;
            case 10:
            {
                SharedPreferences settings = AppUtil.getPrefs(this);
                if (listView != null && settings != null) {
                    // The new state is the inverse of the stored flag, so each use toggles it;
                    // nothing changes when there is no list view.
                    boolean enableFastScroll = !settings.getBoolean("fastscroll",false);
                    listView.setFastScrollEnabled(enableFastScroll);
                    showToast(enableFastScroll ? R.string.on : R.string.off, Gravity.NO_GRAVITY);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("fastscroll", enableFastScroll);
                    editor.apply();
                }
            }
            return true;
            case 11:
            {
                SharedPreferences settings = AppUtil.getPrefs(this);
                // Toggles the search bar from its saved state. Turning it on takes whatever text
                // is already in the box as the search, and turning it off removes the key and
                // clears the search so the full list comes back.
                boolean bk = !settings.getBoolean("searchtoolbar", false);
                SharedPreferences.Editor editor = settings.edit();
                String ss = this.getString(bk ? R.string.on : R.string.off);
                LinearLayout layoutSearch = (LinearLayout) this.findViewById(R.id.SearchFrame);
                if (layoutSearch != null) {
                    if (bk) {
                        layoutSearch.setVisibility(View.VISIBLE);
                        editor.putBoolean("searchtoolbar", true);
                        if(searchEdit!=null) {
                            searchText = searchEdit.getText().toString();
                        }
                    } else {
                        layoutSearch.setVisibility(View.GONE);
                        editor.remove("searchtoolbar");
                        searchText=null;
                        InputMethodManager inputManager =
                                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                    }
                    if(adapter!=null) {
                        adapter.setItems(filterList(false));
                    }
                    AppUtil.showToastWithOffset(this, ss + "\n" + this.getString(R.string.total_head) + String.valueOf(adapter.getCount()) + this.getString(R.string.total_tail), 0,Gravity.CENTER_VERTICAL);
                }
                // Applied even when the search frame is missing, in which case the editor holds no
                // changes.
                editor.apply();
            }
            return true;
            case 12:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.setbackgroudcolor);
                builder.setIcon(R.drawable.rowcolor);
                // pickRowColor receives the row index; index 6 of the color list resets all
                // colors.
                builder.setItems(R.array.bgcolor_ary, this::pickRowColor
                );
                builder.show();
                return true;
            case 13://save as
            {
                // Nothing is exported from an empty list; a toast explains why.
                if (WordSelector.getInstance().isFilteredEmpty()) {
                    showToast(R.string.unfound_data, Gravity.NO_GRAVITY);
                    return true;
                }
                AlertDialog.Builder exportCsv = new AlertDialog.Builder(this);
                exportCsv.setTitle(R.string.save_as);
                exportCsv.setIcon(R.drawable.filesave);
                exportCsv.setMessage(String.format(getString(R.string.save_as_message),adapter.getCount()));
                ClassifyManager classifyManager = new ClassifyManager();
                ArrayList<String> arrayList = classifyManager.loadBookNames();
                ArrayAdapter<String> listAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_item,arrayList);
                AutoCompleteTextView bookName=new AutoCompleteTextView(this);
                // Existing book names are suggested after one typed character, so an existing name
                // can be picked to overwrite that book in exportCsv.
                bookName.setThreshold(1);
                bookName.setAdapter(listAdapter);
                bookName.setTextColor(Color.RED);
                exportCsv.setView(bookName);
                exportCsv.setPositiveButton(R.string.ok, (dialog, whichButton) -> exportCsv(bookName, classifyManager, dialog, whichButton));
                exportCsv.setNegativeButton(R.string.cancel, explain_activity::cancelCsvDlg);
                exportCsv.show();
            }
            return true;
            case 14:
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(R.string.auto_clear_wrongrecs);
                alert.setIcon(R.drawable.erase_data);
                LinearLayout inputLine=new LinearLayout(this);
                inputLine.setOrientation(LinearLayout.HORIZONTAL);
                TextView name = new TextView(this);
                name.setText(R.string.review_day_min);
                inputLine.addView(name);

                SharedPreferences settings = AppUtil.getPrefs(this);
                final Button btnThreshold = new Button(this);
                // The button shows the saved value; onPickThreshold changes it and applyThreshold
                // saves it on OK.
                btnThreshold.setText(String.valueOf(settings.getInt("threshold_neg_val", 5)));
                btnThreshold.setOnClickListener(v -> onPickThreshold(btnThreshold, v));
                inputLine.addView(btnThreshold);
                alert.setView(inputLine);
                alert.setPositiveButton(R.string.ok, (dialog, whichButton) -> applyThreshold(btnThreshold, dialog, whichButton));
                alert.setNegativeButton(R.string.cancel, explain_activity::cancelThresholdDlg);
                alert.show();
            return true;
            case 15://edit_group=15
            {
                Intent edit=new Intent(this, editUserGroup_activity.class);
                edit.putExtra("inActiveList",true);
                edit.putExtra("title",btnTitle);
                // The request code 6614 is matched in onActivityResult, which reloads the book
                // when the group editor returns.
                startActivityForResult(edit,6614);
            }
            return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Posted from onStart with a 500 ms delay and shows the title plus the row count. For filtered
     * or mark lists it adds a notice that stars hide rows when WordSelector reports rows filtered
     * out; user classify lists skip the notice when the count equals WordBook's current score.
     */
    private void showTitleInfo(){
        if (btnTitle != null) {
            if (adapter != null) {
                String title = btnTitle + "\n";
                if (listMode > 0) {
                    if (!userClassifyMode || adapter == null || (adapter.getCount() != WordBook.getInstance().getCurrentScore())) {
                        if (WordSelector.getInstance().filteredOut) {
                            title += this.getString(R.string.close_control_mark) + "\n";
                        }
                    }
                }
                if (adapter != null) {
                   AppUtil.showToastWithOffset(this, title + this.getString(R.string.total_head) + String.valueOf(adapter.getCount()) + this.getString(R.string.total_tail), 200, Gravity.BOTTOM);
                } else {
                   AppUtil.showToastWithOffset(this, title, 200, Gravity.BOTTOM);
                }
            }
        }
    }
    /**
     * Case-sensitive substring search over each row: "JN" is tried first, then "Hr", then the
     * meaning from the selector, stopping at the first match. For example, with search "ab", a row
     * whose "JN" is "cab" matches at once, and a row with null "JN", "Hr" "xyz" and meaning "abc"
     * matches on the meaning. Without a search the selector's own list object is returned; with
     * bTell the number of matches is shown.
     */
    private List filterList(boolean bTell){
        List list= WordSelector.getInstance().getFilteredWords();
        if((searchText==null)||(searchText.length()==0)){
            return list;
        }else{
            List searched=new ArrayList();
            Map row;
            String s1,s3;
            int len=searchText.length();
            Iterator itr = list.iterator();
            WordSelector selector= WordSelector.getInstance();
            while( itr.hasNext() ) {
                row = (Map)itr.next();
                s1=(String)row.get("JN");
                boolean matched=(s1!=null)&&(len<=s1.length())&&s1.contains(searchText);
                if(!matched){
                    s1=(String)row.get("Hr");
                    matched=(s1!=null)&&(len<=s1.length())&&s1.contains(searchText);
                    if(!matched){
                        s3=selector.getMeaning(row);
                        matched=(s3!=null)&&(len<=s3.length())&&s3.contains(searchText);
                    }
                }
                if(matched){
                    searched.add(row);
                }
            }
            if(bTell) {
                AppUtil.showToastWithOffset(this, this.getString(R.string.match_head) + String.valueOf(searched.size()) + this.getString(R.string.match_tail), 0, Gravity.CENTER_VERTICAL);
            }
            return searched;
        }
    }

    /**
     * Helper listener set on the adapter in onStart. With a new row and bit 8 set, the old row is
     * swapped for the new one in the filtered list, and the contains check keeps the new row from
     * appearing twice. Otherwise, rows without a "USER" key are written back to the dictionary
     * line when bit 2 or 4 is set.
     */
    private void onItemChanged( int nWhat,Map oldValue, Map newValue){
        if (newValue != null && ((nWhat & 8) != 0)) {
            WordSelector.getInstance().getFilteredWords().remove(oldValue);
            if (!WordSelector.getInstance().getFilteredWords().contains(newValue)) {
                WordSelector.getInstance().getFilteredWords().add(newValue);
            }
        } else if(!oldValue.containsKey("USER")){
            if ((nWhat & 6) != 0) {
                WordBook.getInstance().updateDictionaryLine(oldValue);
            }
        }

        // Editable user classify lists rewrite their folder file when any of bits 1, 4 or 8 is
        // set, so the edit survives leaving the screen.
        if((listType==WordSelector.SelectionMode.eUserClassify)&&editable&&((nWhat&0xd)!=0)){
            WordBook.getInstance().exportWordbook(null,folder, true,null);
        }

        adapter.setItems(filterList(false));
    }

    /**
     * Builds a fresh menu on each open so items follow the current modes: save-as only for user
     * classify, mark, wrong-record and minus-score lists; clear-mark only in mark mode; the three
     * wrong-record items only in that mode; score change only when score editing is on. The third
     * argument of each addItem is the command id that onContextItem forwards to
     * onMenuItemSelected.
     */
    private boolean showMainMenu(View v){
        if (popupMenu != null && popupMenu.isShowing()) {
            return true;
        }

        popupMenu = new PopupMenu(this, 1);
        popupMenu.setOnItemClickListener(this::onContextItem);
        popupMenu.addItem(0,11,0,this.getString(R.string.searchState));

        if(userClassifyMode||markMode||wrongRecMode||minusScoreMode) {
            popupMenu.addItem(0, 13, 0, getString(R.string.save_as));
        }

        if (markMode){
            popupMenu.addItem(1, 1, 0,this.getString(R.string.clear_mark));
        }
        if(wrongRecMode){
            popupMenu.addItem(2, 4, 0,this.getString(R.string.clear_selwrongrec));
            popupMenu.addItem(2, 5, 0,this.getString(R.string.clear_wrongrecs));
            popupMenu.addItem(2, 14, 0,this.getString(R.string.auto_clear_wrongrecs));
        }

        popupMenu.addItem(1, 0, 0,this.getString(R.string.change_selmark));
        if(modifyScoreMode){
            popupMenu.addItem(3, 6, 0,this.getString(R.string.change_wordscore));
        }

        if(dispMethod!=2){
            popupMenu.addItem(3, 8, 0,this.getString(R.string.clear_dispShow));
        }

        popupMenu.addItem(3, 3, 0, this.getString(R.string.sorting_word));
        if((listType==WordSelector.SelectionMode.eUserClassify)&&editable){
            popupMenu.addItem(4,15,0,R.string.edit_user_classify);
        }
        popupMenu.addItem(4,2,0,this.getString(R.string.setting));
        popupMenu.addItem(4,9,0,this.getString(R.string.priority_user_classify));
        popupMenu.addItem(4,10,0,this.getString(R.string.speedscroll));
        popupMenu.addItem(4,12,0,this.getString(R.string.setbackgroudcolor));
        popupMenu.show(v);
        popupMenu.setAnimStyle(4);
        return true;
    }

    /**
     * Dismiss callback, installed only for editable user classify lists. A "Pk" value whose first
     * character is '1' is reset to "0", then the row leaves the filtered list and the folder is
     * re-exported so the removal is written to the book file.
     */
    private void onItemDismissed(Map item){
        if(item.containsKey("Pk")){
            String s=(String)item.get("Pk");
            if(s.charAt(0)=='1'){
                item.put("Pk", "0");
            }
        }
        WordSelector.getInstance().getFilteredWords().remove(item);
        WordBook.getInstance().exportWordbook(null,folder, true,null);
        adapter.setItems(filterList(false));
    }

    /**
     * Runs on every onResume to pick up changes made in the settings screen. The row color
     * defaults must stay the same as the defaultColor array in pickRowColor, since both describe
     * the same six rows. Any exception ends the method quietly, leaving later settings unapplied.
     */
    private void applyPreferences(){
        try {
            SharedPreferences settings = AppUtil.getPrefs(this);
            fontSize = settings.getInt("font_size", AppUtil.defaultFontSize);
            dispMethod=settings.getInt("disp_method", 2);//both shown
            adapter.setMode(dispMethod,false);
            boolean webSpeech = settings.getBoolean("UseWebSpeak", true);
            boolean withNull=AppUtil.isNetworkConnected(this);
            if(listView!=null){
                // Row color 4 also paints the list background, so a change to that color also
                // changes the background on the next resume.
                listView.setBackgroundColor(settings.getInt("rowcolor4",Color.WHITE));
            }
            adapter.setSpeechOptions(webSpeech,
                    settings.getBoolean("web_Kanji_snd", true),
                    settings.getBoolean("web_Kana_snd", true),
                    settings.getBoolean("web_chinese_snd", true),
                    withNull);
            modifyScoreMode =settings.getBoolean("m_bModifyNumber", false);
            adapter.setScoreEditable(modifyScoreMode,false);
            adapter.setShowScore(settings.getBoolean("m_bDispNumber", true),false);
            adapter.setShowDate(settings.getBoolean("m_bDispLastday", true),false);
            adapter.setShowMark(settings.getBoolean("m_bDispStar", true),false);

            adapter.setColor(0,settings.getInt("rowcolor0",0xff000000),false);
            adapter.setColor(1,settings.getInt("rowcolor1",0xff3c1c1c),false);
            adapter.setColor(2,settings.getInt("rowcolor2",Color.GRAY),false);
            adapter.setColor(3,settings.getInt("rowcolor3",0xff1c3c1c),false);
            adapter.setColor(4,settings.getInt("rowcolor4",Color.WHITE),false);
            adapter.setColor(5,settings.getInt("rowcolor5",0xe0e3f7f7),false);

            adapter.setTextSize(fontSize,true);

            updateInfoText(settings);

            Button btnPlaySpeech=(Button)findViewById(R.id.btnPlaySpeech);
            if(btnPlaySpeech!=null) {
                // Speech is offered when WordSelector is active, or, with web speech on, also when
                // the network is connected; this also re-enables a button disabled by
                // onSpeechClicked.
                boolean enableSpeech=(webSpeech)?WordSelector.getInstance().active||withNull:WordSelector.getInstance().active;
                if(enableSpeech){
                    btnPlaySpeech.setVisibility(View.VISIBLE);
                    btnPlaySpeech.setEnabled(true);
                }else{
                    btnPlaySpeech.setVisibility(View.GONE);
                }
            }

            AppUtil.applyTypefaceToViews(this, false,
                    (TextView)findViewById(R.id.ItemName),
                    (TextView)findViewById(R.id.ItemInfo),
                    searchEdit);

        } catch (Exception e) {
        }
    }

    /**
     * Only learn plan lists show progress; the target score comes from "m_nLearningAtleast", which
     * defaults to 10.
     */
    private void updateInfoText(SharedPreferences settings) {
        if(learnPlanMode){
            itemInfo=buildProgressText(settings.getInt("m_nLearningAtleast",10));
            TextView txtView=(TextView)findViewById(R.id.ItemInfo);
            if(txtView!=null) {
                txtView.setVisibility(View.VISIBLE);
                txtView.setText(itemInfo);
            }
        }
    }

    private void showToast(int nTextId,int xGravity){
        AppUtil.showToastResAt(this, nTextId, xGravity, Gravity.CENTER_VERTICAL);
    }

    /**
     * Reads the sort key and direction from the list's own prefs. Key 0 becomes key 1 unless this
     * is a user classify list: a stored 0 sorts by 1 here but by 0 for user classify, and any
     * other key is used as stored.
     */
    private void applySort(){
        SharedPreferences sharedPrefs = getPrefs();
        int nSortBy =sharedPrefs.getInt("sort_by_Id", 0);
        WordSelector.getInstance().sortFiltered(sharedPrefs.getBoolean("sort_ascending_order",true),(userClassifyMode||(nSortBy!= 0))?nSortBy:1);
    }

    /**
     * Sums each row's "So" score capped at at_least and divides by the most the list could reach,
     * using integer percent. With at_least 10 and scores 12, 4 and -2 the sum is 10+4-2 = 12, and
     * 12*100/(10*3) gives "40%". Rows without "So" add nothing but still count in the divisor.
     */
    private String buildProgressText(int at_least){
        List list=WordSelector.getInstance().getFilteredWords();
        if((list==null)||(list.size()==0)) {
            return this.getString(R.string.no_data);
        }else {
            int nTotal = 0;
            Map row;
            for (Iterator itr = list.iterator(); itr.hasNext(); ) {
                row = (Map) itr.next();
                if ((row != null) && (row.containsKey("So"))) {
                    String s = (String) row.get("So");
                    int nScore = Integer.valueOf(s);
                    nTotal += Math.min(nScore, at_least);
                }
            }
            int ratio = nTotal * 100 / (at_least * list.size());
            return String.valueOf(ratio) + "%" +this.getString(R.string.plan_ratio);
        }
    }

    /**
     * Each list keeps its sort and filter settings in its own preference file named after
     * itemName, shared by all user classify lists; lists with a null itemName (the eAny case in
     * onCreate) use the global prefs.
     */
    private SharedPreferences getPrefs(){
        String prefName=userClassifyMode?"user_classify":itemName;
        if(prefName!=null){
            return getSharedPreferences(prefName, MODE_PRIVATE);
        }else{
            return AppUtil.getPrefs(this);
        }
    }

    /**
     * Repaints the palette only when the chosen star actually changes.
     */
    private void onStarPicked(BelreVelPalette sender, boolean[] activeStars, int currentSelection){
        if(currentSelection!=selectedStarId){
            selectedStarId= currentSelection;
            sender.updateStates(activeStars, currentSelection);
        }
    }

    /**
     * OK handler of menu command 0; with no star picked the dialog just closes.
     */
    private void applyStarChange(DialogInterface dialog, int whichButton ) {
        dialog.dismiss();
        if(selectedStarId!=-1) {
            // Filtered lists (listMode > 0) limit the change to the stars selected in the saved
            // per-list mask. Other lists use the global AppUtil.starMask.
            int controlMask = (listMode > 0) ? AppUtil.getStarMaskFromPrefs(this, userClassifyMode ? "user_classify" : itemName, !markMode) : AppUtil.starMask;
            // The replaced-mark count is shown in the toast that follows.
            int hit=adapter.replaceMarks(controlMask, selectedStarId);
            AppUtil.showToastWithOffset(this, this.getString(R.string.match_head) + hit + this.getString(R.string.total_tail), 200,  Gravity.BOTTOM);
            // Changed marks can move rows in or out of a filtered selection, so those lists are
            // rebuilt; other lists only redraw.
            if (listMode > 0) {
                WordSelector.getInstance().selectByMode(listType);
                applySort();
                adapter.setItems(filterList(false));
            }else{
                if(adapter!=null)adapter.notifyDataSetChanged();
            }
        }
    }

    private static void cancelStarDialog(DialogInterface dialog, int whichButton ) {
        dialog.cancel();
    }

    private void deleteAllAndExit(DialogInterface dialog, int whichButton ) {
        // Clears marks across the whole WordBook, then closes because the current list no longer
        // matches.
        WordBook.getInstance().setMarksBulk(31, 0);
        finish();
    }

    private static void cancelDeleteDialog(DialogInterface dialog, int whichButton ) {
        dialog.cancel();
    }

    private static void uncheckDescending(RadioButton radDescending, View v) {
        radDescending.setChecked(false);
    }

    private static void uncheckAscending(RadioButton radAscending, View v) {
        radAscending.setChecked(false);
    }

    /**
     * The sort key is saved at the tap, so it stays saved even if the dialog is closed without OK.
     */
    private void saveSortChoice(DialogInterface dialog, int sortIndex) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("sort_by_Id",sortIndex);
        editor.apply();
    }

    /**
     * Saves the chosen direction, sorts with the saved key (0 becomes 1 outside user classify, as
     * in applySort), re-applies the search and marks the book dirty so onStop writes it.
     * sortCancel is true only for the length of this call.
     */
    private void applySortOrder(RadioButton radAscending, DialogInterface dialog, int whichButton ) {
        dialog.dismiss();
        if(sortCancel==false) {
            sortCancel=true;
            SharedPreferences sharedPrefs = getPrefs();
            int nSortBy = sharedPrefs.getInt("sort_by_Id", 0);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            boolean ascending = radAscending.isChecked();
            editor.putBoolean("sort_ascending_order", ascending);
            editor.apply();
            WordSelector.getInstance().sortFiltered(ascending,(userClassifyMode||(nSortBy!= 0))?nSortBy:1);
            if(adapter!=null){
                adapter.setItems(filterList(false));
            }
            WordBook.getInstance().setMarksDirty(true);
        }
        sortCancel=false;
    }

    private void deleteRecords( DialogInterface dialog, int whichButton ) {
        WordBook.getInstance().clearNewFlags();
        WordBook.getInstance().saveScores();
        finish();
    }

    private static void cancelEraseDialog(DialogInterface dialog, int whichButton ) {
        dialog.cancel();
    }

    /**
     * The picker callback may fire after the dialog is gone, so any failure while setting the text
     * is ignored.
     */
    private static void showScoreChoice(Button sender,int n) {
        try{
            sender.setText(String.valueOf(n));
        }catch(Exception e){

        }
    }
    /**
     * Scores from -20 to 60 can be picked, starting at 0; the result lands in the dialog's score
     * button.
     */
    private void pickScoreNumber(Button sender, View v) {
       AppUtil.showRangePicker(this, -20, 60, 0, "score", n -> showScoreChoice(sender, n));
    }

    /**
     * Dates are compared by month index year*12+month, so the day is ignored. Say today is month 3
     * of year Y: the limit is 12Y+3-9 = 12Y-6. Month 5 of Y-1 gives 12Y-7, which is lower, so it
     * shows the infinity sign; month 6 of Y-1 equals the limit and shows "07/dd", because Calendar
     * months start at 0.
     */
    private static void showDateChoice(int compactDate, Button sender,DatePicker view, int year, int month, int day) {
        int dateOrder=year*12+month;
        sender.setText(dateOrder < compactDate?"\u221E" : String.format(Locale.getDefault(), "%02d/%02d", month + 1, day) );
    }
    private void pickScoreDate(Button sender, View v) {
        try {
            Calendar now = Calendar.getInstance();
            int year = now.get(Calendar.YEAR);
            int month = now.get(Calendar.MONTH); // number from 0 to 11
            int day = now.get(Calendar.DAY_OF_MONTH);

            // dates more than 9 months back are shown as infinity
            int warningDate=year*12+month-9;

            DatePickerDialog.OnDateSetListener callBack = (picker,selYear,selMonth,selDay)->showDateChoice(warningDate,sender,picker,selYear,selMonth,selDay);
            DatePickerDialog dateDialog = new DatePickerDialog(
                    this, callBack, year, month, day);
            dateDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * OK handler of menu command 6. A checked score row parses the button text, keeping 0 if
     * parsing fails, sets that score on the adapter rows, refreshes the info line, and sets the
     * "<title>lotto" flag for values above 0 or removes it otherwise. A checked date row passes
     * the button text, which may be empty, the infinity sign or MM/dd, to the adapter. With
     * neither row checked nothing is saved; otherwise the list redraws and scores are saved.
     */
    private  void applyClearChanges(CheckBox bClearScore, Button sender, CheckBox bClearDate, Button btnDate,DialogInterface dialog, int whichButton ) {
        dialog.dismiss();
        int nValue =0;
        if(adapter!=null) {
            try {
                boolean changeAny = false;
                if (bClearScore.isChecked()) {
                    changeAny = true;
                    String strValue = sender.getText().toString().trim();
                    try {
                        nValue = Integer.valueOf(strValue);
                    } catch (Exception e) {

                    }
                    adapter.setScore(String.valueOf(nValue), false);
                    SharedPreferences settings = AppUtil.getPrefs(this);
                    updateInfoText(settings);
                    SharedPreferences.Editor editor = settings.edit();
                    if (nValue > 0) {
                        editor.putBoolean(btnTitle + "lotto", true);
                    } else {
                        editor.remove(btnTitle + "lotto");
                    }
                    editor.apply();
                }
                if (bClearDate.isChecked()) {
                    changeAny = true;
                    String strDate = btnDate.getText().toString().trim();
                    adapter.setDate(strDate, false);
                } else if (changeAny == false) {
                    return;
                }
                adapter.notifyDataSetChanged();
                WordBook.getInstance().saveScores();
            } catch (Exception e) {
            }
        }
    }

    private static void cancelScoreChangeDlg(DialogInterface dialog, int whichButton ) {
        dialog.cancel();
    }

    /**
     * OK handler of menu command 8; it asks the adapter to clear expanded rows.
     */
    private void clearCover(DialogInterface dialog, int whichButton ) {
        if(adapter!=null){
            adapter.clearExpanded(true);
        }
    }

    private static void cancelCoverDialog(DialogInterface dialog, int whichButton ) {
        dialog.cancel();
    }

    /**
     * Choice 1 turns on useUsiKey and choice 0 turns it off; the flag is saved as "user_priority",
     * which onCreate reads. With text in the search box the list is filtered again, because
     * matches use the selector's meanings; otherwise it only redraws.
     */
    private  void setPriority(DialogInterface dialog, int which) {
        WordSelector.getInstance().useUsiKey=(which==1);
        SharedPreferences.Editor editor = AppUtil.getPrefsEditor(this);
        editor.putBoolean("user_priority",(which==1));
        editor.apply();
        if(adapter!=null) {
            adapter.setPreferUsage(which == 1,false);
            String txtFind=null;
            if(searchEdit!=null) {
                txtFind = searchEdit.getText().toString();
            }
            if(txtFind!=null&&(txtFind.length()!=0)){
                adapter.setItems(filterList(false));
            }else {
                adapter.notifyDataSetChanged();
            }
        }
        dialog.dismiss();
    }

    /**
     * Color picker callback of pickRowColor; it saves under "rowcolor" plus the index, which
     * applyPreferences reads, and redraws.
     */
    private void setRowColor(int rowIndex,int colorValue) {
        SharedPreferences.Editor editor = AppUtil.getPrefsEditor(this);
        editor.putInt("rowcolor" + rowIndex, colorValue);
        editor.apply();
        adapter.setColor(rowIndex, colorValue, true);
    }

    /**
     * Positions 0 to 5 open a picker seeded with the saved or default color for that row. Position
     * 6 removes all six keys and restores the defaults; only the last setColor call asks for a
     * refresh, so the list redraws once.
     */
    private  void pickRowColor(DialogInterface dialog , int pos) {
        dialog.dismiss();
        SharedPreferences settings = AppUtil.getPrefs(this);
        int[]defaultColor={Color.BLACK,0xff3c1c1c,Color.GRAY,0xff1c3c1c,Color.WHITE,0xe0e3f7f7};
        if (pos==6){
            SharedPreferences.Editor editor = settings.edit();
            for(int i=0;i<6;i++) {
                editor.remove("rowcolor"+i);
            }
            editor.apply();
            adapter.setColor(0,defaultColor[0],false);
            adapter.setColor(1,defaultColor[1],false);
            adapter.setColor(2,defaultColor[2],false);
            adapter.setColor(3,defaultColor[3],false);
            adapter.setColor(4,defaultColor[4],false);
            adapter.setColor(5,defaultColor[5],true);
        } else {
            int nExistedColor=settings.getInt("rowcolor"+pos,defaultColor[pos]);
            AppUtil.showColorPicker(this, nExistedColor,(nColor)->setRowColor(pos,nColor));
        }
    }

    /**
     * Handles the return from the group editor started by menu command 14... command 15. On
     * RESULT_OK the book is reloaded from the folder file when it exists, or by title otherwise.
     * With any result code the selection is rebuilt from day 0 with the list's star mask and
     * filter prefs, sorted and searched again; other request codes go to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)   {
        if (requestCode == 6614 && adapter != null) {
            if (resultCode == RESULT_OK) {
                if (folder != null) {
                    File folderFile = new File(folder);
                    if (folderFile.exists()) {
                        WordBook.getInstance().loadFileByName(folderFile);
                    } else {
                        WordBook.getInstance().loadStorageFile(btnTitle);
                    }
                } else {
                    WordBook.getInstance().loadStorageFile(btnTitle);
                }
            }
            WordSelector.getInstance().setDay(0);
            WordSelector.getInstance().setBitMask(AppUtil.getStarMaskFromPrefs(this, userClassifyMode ? "user_classify" : itemName, !markMode));
            WordSelector.getInstance().loadFilterPrefs(this, (!userClassifyMode) ? itemName : "user_classify");
            WordSelector.getInstance().selectByMode(listType);
            applySort();
            adapter.setItems(filterList(false));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        AppUtil.applySavedLocale(this);
        setContentView(R.layout.explain_word);
        if(!AppUtil.isPrimaryModeOn(this)){
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // The book must be ready before any selection below reads words from it.
        WordBook.getInstance().init(this,null);
        SharedPreferences settings = AppUtil.getPrefs(this);
        // WordSelector is a singleton, so filters left by an earlier list are cleared before this
        // list sets its own.
        WordSelector.getInstance().resetFilters();
        // Without this extra no list type, title or list view is set up.
        HashMap itemData=(HashMap) this.getIntent().getSerializableExtra("HashObject");
        if (itemData != null) {
            itemName = (String)itemData.get("ItemName");
            itemInfo = (String)itemData.get("ItemInfo");
            boolean filteringData=false;
            WordSelector.getInstance().resetBitMask();
            boolean loadWord=false;
            // Mark-only list: listMode 1 and a star mask read with false as its third argument,
            // unlike the true used for filtering lists below.
            if (itemName.equals("Mark_Only")) {
                btnTitle = this.getString(R.string.mark_only);
                itemInfo = null;
                markMode = true;
                listMode = 1;
                WordSelector.getInstance().setBitMask(AppUtil.getStarMaskFromPrefs(this, itemName, false));
                WordSelector.getInstance().loadFilterPrefs(this,itemName);
                listType= WordSelector.SelectionMode.eMarkOnly;
            }else if (itemName.equals("MinusScoreWord")) {
                btnTitle = this.getString(R.string.incorrect_word);
                itemInfo = null;
                minusScoreMode = true;
                listType= WordSelector.SelectionMode.eMinusScoreWord;
            }else if (itemName.equals("WrongRecAnswer")) {
                btnTitle = this.getString(R.string.wrong_rec_word);
                itemInfo = null;
                wrongRecMode = true;
                listType= WordSelector.SelectionMode.eWrongRec;
            } else if (itemName.equals("numChar")) {
            itemName += itemInfo;
            int day= Integer.valueOf(itemInfo);
            String[] dayChar=this.getResources().getStringArray(R.array.numchar_array);
            btnTitle=dayChar[day-1];
            itemInfo = null;
            filteringData=true;
            WordSelector.getInstance().setDay(day);
            listType= WordSelector.SelectionMode.eNumber;
            }else if (itemName.equals("reviewWord")) {
                itemName += itemInfo;
                btnTitle = (String)itemData.get("ShowTitle");
                WordSelector.getInstance().setDay(Integer.valueOf(itemInfo));
                // Level type 'R' when "ItemDateBy" starts with 'W', else '0'; a full date range
                // replaces both with 'P' and a "first~second" title.
                char dateBy=(itemData.containsKey("ItemDateBy")&&((String)itemData.get("ItemDateBy")).charAt(0)=='W')?'R':'0';
                if (itemData.containsKey("ItemDate1")&&itemData.containsKey("ItemDate2")){
                    btnTitle = (String)itemData.get("ItemDate1")+"~"+(String)itemData.get("ItemDate2");
                    WordSelector.getInstance().setRangeText(btnTitle);
                    dateBy='P';
                }
                WordSelector.getInstance().setLevelType(dateBy);
                itemInfo = null;
                listType= WordSelector.SelectionMode.eReviewWord;
                filteringData=true;
            } else if (itemName.equals("levelChar")) {
                itemName += itemInfo;
                btnTitle = (String)itemData.get("ShowTitle");
                // The first character of itemInfo is passed as the level type.
                WordSelector.getInstance().setLevelType(itemInfo.charAt(0));
                listType= WordSelector.SelectionMode.eLevel;
                itemInfo = null;
                filteringData=true;
            } else if (itemName.equals("user_classify")) {
                // The list name becomes both title and prefs name. Without "LoadWord" no selection
                // runs below, so the list keeps whatever WordSelector already holds.
                btnTitle = itemName = itemInfo;
                itemInfo = null;
                userClassifyMode=true;
                jumpPage=!(itemData.containsKey("NoJumpPage"));
                editable=(itemData.containsKey("editable"));
                if(itemData.containsKey("filepath")) {
                    folder = (String) itemData.get("filepath");
                }
                loadWord=itemData.containsKey("LoadWord");
                if(loadWord){
                    WordSelector.getInstance().setDay(0);
                }
                listType=WordSelector.SelectionMode.eUserClassify;
                filteringData=true;
            } else if (itemName.equals("userdefined")) {
                int day=(itemInfo==null)?0:Integer.valueOf(itemInfo);
                WordSelector.getInstance().setDay(day);
                if(day==0) {
                    Date now=new Date(System.currentTimeMillis());
                    btnTitle = new SimpleDateFormat("M/d", Locale.US).format(now);
                }else {
                    int nDaySpan=1;
                    //chk config
                    int nAvailComp=settings.getInt("m_nLearningUnit",0);
                    if(nAvailComp==1){
                        nDaySpan=7;
                    }else if(nAvailComp==2){
                        nDaySpan=30;
                    }
                    Date planSpanDay = new Date(settings.getLong("m_beginningDate",0)+(nDaySpan *DateUtils.DAY_IN_MILLIS)*(day-1));
                    btnTitle = new SimpleDateFormat("M/d", Locale.US).format(planSpanDay);
                    if(nDaySpan>1){
                        planSpanDay.setTime(planSpanDay.getTime()+(nDaySpan-1)*DateUtils.DAY_IN_MILLIS);
                        btnTitle+="-"+new SimpleDateFormat("M/d", Locale.US).format(planSpanDay);
                    }
                }

                btnTitle+=","+(String)itemData.get("ShowTitle");
                listType=WordSelector.SelectionMode.eLearnPlan;
                learnPlanMode=true;
                itemInfo = null;//don't show
            } else {
                btnTitle = this.itemName;
                listType=WordSelector.SelectionMode.eAny;
                itemName = null;
            }
            // Filtering lists get listMode 2, the star button, and a mask and filter prefs from
            // their own prefs name.
            if(filteringData){
                listMode=2;
                WordSelector.getInstance().setBitMask(AppUtil.getStarMaskFromPrefs(this, userClassifyMode ? "user_classify":itemName, true));
                WordSelector.getInstance().loadFilterPrefs(this,(!userClassifyMode)?itemName:"user_classify");
            }

            // Learn plans load their own word set instead of calling selectByMode.
            if(listType==WordSelector.SelectionMode.eLearnPlan){
                WordSelector.getInstance().loadLearningPlan(this);
                if(WordSelector.getInstance().isFilteredEmpty()) {
                    showToast(R.string.plan_finish, Gravity.NO_GRAVITY);
                }
            }else if(!((listType==WordSelector.SelectionMode.eUserClassify)&&!loadWord)){
                WordSelector.getInstance().selectByMode(listType);
            }
            // An empty list shows a hint and stays open for mark mode and, when rows were filtered
            // out, for filtering lists. Lists with listMode 0 close at once: wrong-record and
            // minus-score lists show their toast first, and learn plans have already shown
            // plan_finish.
            if(WordSelector.getInstance().isFilteredEmpty()){
                if(wrongRecMode||minusScoreMode){
                    showToast(R.string.unfound_incorrect_data,Gravity.NO_GRAVITY);
                }
                if(markMode){
                    showToast(R.string.pre_select_mark,-100);
                }else if(listMode>0){
                    if(WordSelector.getInstance().filteredOut) {
                        showToast(R.string.pre_control_mark, -100);
                    }
                }else{
                    finish();
                    return;
                }
            }
        }
        if(settings != null) {
            fontSize=settings.getInt("font_size", AppUtil.defaultFontSize);
            dispMethod=settings.getInt("disp_method", 2);//both shown
            if(itemName!=null){
                scrollPos=settings.getInt(itemName,0);
                if(scrollPos<0){
                    scrollPos=0;
                }
            }
            // Defaults to true, so usage is preferred until the user picks otherwise in menu
            // command 9.
            WordSelector.getInstance().useUsiKey=settings.getBoolean("user_priority",true);
        }

        ImageView ivMenu=(ImageView)findViewById(R.id.ivMenu);
        if(ivMenu!=null) {
            ivMenu.setOnClickListener(this::showMainMenu);
        }
        findViewById(R.id.ivBack2Main).setOnClickListener(this::closeActivity);
        // Only mark and filtering lists have a star mask to change.
        if(listMode>0) {
            View btnStar=(View)this.findViewById(R.id.btnStar);
            if(btnStar!=null) {
                btnStar.setVisibility(View.VISIBLE);
                btnStar.setOnClickListener(this::onStarClicked);
            }
        }

        boolean webSpeech=(settings!=null)&&settings.getBoolean("UseWebSpeak", true);
        boolean isNetworkConnected =AppUtil.isNetworkConnected(this);
        Button btnSpeechBtn=(Button)findViewById(R.id.btnPlaySpeech);
        if(btnSpeechBtn!=null) {
            boolean enableSpeech=(webSpeech)?WordSelector.getInstance().active||isNetworkConnected:WordSelector.getInstance().active;
            if(enableSpeech){
                btnSpeechBtn.setVisibility(View.VISIBLE);
                btnSpeechBtn.setOnClickListener(this::onSpeechClicked);
            }else{
                btnSpeechBtn.setVisibility(View.GONE);
            }
        }


        // Item ids 0 to 2 become dispMethod in onDispMethodChosen.
        ActionMenu popupMenu = new ActionMenu(this,0);
        popupMenu.addItem(0,R.string.dispShowEn);
        popupMenu.addItem(1,R.string.dispShowCh);
        popupMenu.addItem(2,R.string.dispShowBoth);
        popupMenu.setOnItemClickListener(this::onDispMethodChosen);

        View btnDisp = (View)this.findViewById(R.id.btnDispMethod);
        if(btnDisp!=null) {
            btnDisp.setOnClickListener(popupMenu::show);
        }
        Button btnTest = (Button)this.findViewById(R.id.btnTest);
        if(btnTest!=null) {
            btnTest.setVisibility(View.VISIBLE);
            btnTest.setOnClickListener(this::showTestMenu);
        }
        ImageView btnHide = (ImageView) this.findViewById(R.id.toolbar_hide);
        if(btnHide!=null) {
            btnHide.setOnClickListener(this::hideSearchBar);
        }

        View searchLy=(View) this.findViewById(R.id.SearchFrame);
        searchEdit = (EditText) this.findViewById(R.id.search_keyword5);
        // The bar opens in the state last saved by menu command 11 or hideSearchBar, and text
        // already in the box becomes the search at once.
        if((settings!=null)&&settings.getBoolean("searchtoolbar", false)) {
            if(searchLy!=null){
                searchLy.setVisibility(View.VISIBLE);
            }
            searchText=searchEdit.getText().toString();
        }else{
            if(searchLy!=null){
                searchLy.setVisibility(View.GONE);
            }
        }
        searchEdit.setOnKeyListener(this::onSearchKey);
        searchEdit.addTextChangedListener(new TextWatcher() {


            @Override
            public void afterTextChanged(Editable arg0) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2,
                                      int arg3) {

                // Filters only while the bar is visible, so resetting the text of a hidden bar
                // does not narrow the list. The erase button is shown only while there is text.
                if(findViewById(R.id.SearchFrame).getVisibility()==View.VISIBLE){
                searchText= searchEdit.getText().toString();
                ((Button)findViewById(R.id.btnErase5)).setVisibility((searchText.length()==0)?View.GONE:View.VISIBLE);
                if(adapter!=null) {
                        adapter.setItems(filterList(false));
                    }
                }
            }
        });


        ((Button)this.findViewById(R.id.btnErase5)).setOnClickListener(this::clearSearch);

        TextView txtInfo = (TextView) findViewById(R.id.ItemInfo);
        if(txtInfo!=null) {
            if (itemInfo != null) {
                txtInfo.setText(itemInfo);
            } else {
                txtInfo.setVisibility(View.GONE);
            }
        }

            // The list view is looked up only when a title exists; sorting now means the adapter
            // built in onStart starts from sorted rows.
            if (btnTitle != null) {
                TextView textName = (TextView) findViewById(R.id.ItemName);
                if(jumpPage){
                    textName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.biarrow,0, 0, 0);
                }
                textName.setOnClickListener(this::onBackClicked);
                textName.setText(btnTitle);
                listView = (ListView) this.findViewById(R.id.list);
                if (listView != null&&settings != null) {
                    boolean enableFastScroll= settings.getBoolean("fastscroll",false);
                    listView.setFastScrollEnabled(enableFastScroll);
                    applySort();
                    // Any scroll start hides the keyboard so it does not cover the list.
                    listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                            if(scrollState!=SCROLL_STATE_IDLE) {
                                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                            }
                        }
                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
                    });
                }
            }
        try {
            LinearLayout layAdmob=(LinearLayout) this.findViewById(R.id.linearLayoutAdmob);
            // A banner is added only when primary mode is off; any failure is printed and the
            // screen works without it.
            if(AppUtil.isPrimaryModeOn(this)){
                layAdmob.setVisibility(View.GONE);
            }else {
                adView = new AdView(this);
            }
            if (adView != null&&layAdmob!=null) {
                adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                adView.setAdSize(AdSize.BANNER);

                layAdmob.addView(adView);
                AdRequest request = new AdRequest.Builder().build();
                adView.loadAd(request);
            }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the saved locale after a configuration change.
        AppUtil.applyLocale(this, newConfig);
    }

    @Override
    public void onDestroy() {
        // Releases the ad and the adapter's speech before the activity goes away.
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        if (adapter != null) {
            adapter.shutdownSpeech();
            adapter = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key closes the list directly and does not show the navigation menu that a tap
        // on the title opens.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp( int keyCode, KeyEvent event ) {
        // The hardware menu key opens the same menu as the menu icon by clicking it.
        if( keyCode == KeyEvent.KEYCODE_MENU){
            View ivMenu = this.findViewById(R.id.ivMenu);
            if(ivMenu!=null) {
                ivMenu.callOnClick();
            }
            return true;
        }
        return super.onKeyUp(keyCode,event);
    }

    @Override
    public void onPause() {
       // Saves the first visible row under itemName in the global prefs, which onCreate reads as
       // scrollPos.
       if (itemName != null && listView != null) {
           SharedPreferences.Editor editor = AppUtil.getPrefsEditor(this);
           editor.putInt(itemName, listView.getFirstVisiblePosition());
           editor.apply();
       }
        // Editable lists pass WordBook's current score to myfolder_activity.
        if(this.editable){
            myfolder_activity.updateCurrentScore(WordBook.getInstance().getCurrentScore());
        }
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(adView!=null){
            adView.resume();
        }
        // Points WordBook back at this activity after other screens may have changed its context.
        WordBook.getInstance().setContext(this);
        // Wrong-record lists drop rows through the adapter's removeNonNe each time they come back
        // into view.
        if(wrongRecMode) {
            adapter.removeNonNe(false);
        }
        applyPreferences();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        AppUtil.defaultWidth =displayMetrics.heightPixels;
        }

    @Override
    public void onStart() {
        super.onStart();
        // The adapter is built only once, over the selector's filtered list, so returning from
        // another screen keeps it; onResume and the menu handlers update it afterwards.
        if (adapter == null) {
            adapter = new DictAdapter(this, WordSelector.getInstance().getFilteredWords(), fontSize);
            SharedPreferences settings = AppUtil.getPrefs(this);
            adapter.setMode(dispMethod,false);
            adapter.setPreferUsage(WordSelector.getInstance().isUsingUsiKey(),false);
            adapter.setSpeechOptions(
                    settings.getBoolean("UseWebSpeak", true),
                    settings.getBoolean("web_Kanji_snd", true),
                    settings.getBoolean("web_Kana_snd", true),
                    settings.getBoolean("web_chinese_snd", true),
                    AppUtil.isNetworkConnected(this)
            );
            adapter.setScoreEditable(settings.getBoolean("m_bModifyNumber", false),false);
            adapter.setShowScore(settings.getBoolean("m_bDispNumber", true),false);
            adapter.setShowDate(settings.getBoolean("m_bDispLastday", true),false);
            adapter.setShowMark(settings.getBoolean("m_bDispStar", true),false);
            if((listView!=null)&&(adapter!=null)) {
                listView.setAdapter(adapter);
                // Restores the scroll position read in onCreate.
                AppUtil.ensureVisible(listView,scrollPos);
            }
            adapter.setListener(this::refreshList);
            new Handler().postDelayed(this::showTitleInfo,500);

            // Row edits always report to onItemChanged, but dismissing rows is allowed only in
            // editable user classify lists, whose changes are written back to the folder.
            boolean chked=(listType==WordSelector.SelectionMode.eUserClassify)&&editable;
            adapter.setHelperListener(true,chked,this::onItemChanged);
            if(chked){
               adapter.setHelperOption(true,this::onItemDismissed);
            }
        }
    }

    @Override
    public void onStop() {
        // Marks are saved with the user classify flag, then any other dirty WordBook data is
        // written.
        WordBook.getInstance().saveMarks(userClassifyMode);
        WordBook.getInstance().saveIfDirty();
        super.onStop();
    }
}
