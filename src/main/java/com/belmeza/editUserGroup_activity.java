/*
 * Edits one user word group. onCreate loads a word book according to the intent extras and shows
 * the selected entries as a checklist. The user can search, add, import, edit, check, delete and
 * reorder entries, then save or abandon the changes. Each entry is a map held by the WordBook
 * singleton. The WordSelector singleton filters those entries into the list that the inner
 * UserGroupAdapter displays, and most changes re-run the same selector chain and pass its result
 * to setItems. The activity and the adapter's callbacks both update the modified and newAddCount
 * fields, and confirmSaveAndExit reads them to decide whether to ask before leaving. Saving
 * exports the filtered words and finishes in a callback.
 */
package com.belmeza;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrodor.myfolder_activity;
import com.ralrodor.ClassifyManager;
import com.valrivel.TouchListView;

import app.speech.AppUtil;

import app.popup.ActionMenu;
import app.popup.PopupMenu;

import app.data.WordBook;
import app.data.WordSelector;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The list view is cast to TouchListView. If onCreate finds none of its three intent extras, the
 * activity finishes at once with RESULT_CANCELED, and adapter and listView stay null.
 */
public class editUserGroup_activity extends ListActivity {
    private AdView adView = null;
    /**
     * Base text size passed to setTextSize. The name view gets this value plus 2. onCreate
     * replaces it from the "font_size" preference, and onResume reads it again.
     */
    float						fontSize = 3.0F;
    /**
     * Value passed to WordSelector.setDay before each selection. The display menu sets it to 0, 1
     * or 2. In mode 0 the filtered list is also sorted, rows show their icon and drag reordering
     * is enabled. It starts at 2, so drag starts disabled.
     */
    private int 				classifyMode = 2;
    /**
     * Chooses which row texts getView shows: 0 shows name and hiragana, 1 shows only the
     * explanation, 2 shows all three. Stored under "usrgrp_disp_method".
     */
    private int                 dispMethod = 2;
    EditText searchEdit = null;
    private UserGroupAdapter adapter = null;
    /**
     * Set by every editing path in the activity and the adapter. confirmSaveAndExit asks to save
     * only while it is true, and onSaveFinished clears it.
     */
    private boolean		 modified = false;
    private TouchListView	 listView = null;
    private Typeface		 typeface = null;
    /**
     * Size of the group when it was opened. It appears in the save prompt, and onResume compares
     * newAddCount against it to decide whether to show a toast.
     */
    private int				originalCount = 0;
    /**
     * Count of entries whose "Pk" starts with '1'. Check handlers adjust it by one at a time, and
     * several paths recompute it with countMarked. After saving, it is passed to
     * updateCurrentScore.
     */
    private int				newAddCount = 0;
    /**
     * Set when the group was loaded through "a_file". After export, the book is reloaded.
     */
    private boolean			fromFile  = false;
    /**
     * Kept in a field so the same listener instance can be attached when entering mode 0 and
     * replaced with null in the other modes.
     */
    private TouchListView.DropListener	dropListener = (from, to) -> onItemMoved(from, to);

    // Popup menu
    private PopupMenu popupMenu = null;

    /**
     * filter the entries whose word, hiragana or explanation contains the keyword
     * @param keyword the text to search for
     * @param showinfo whether to toast the number of matches
     */
    private List search(String keyword, boolean showinfo) {
        // Searches every entry in the book, not just the current filtered list, so results can
        // include entries outside the current mode.
        List	o = WordBook.getInstance().getEntries();
        List	matches = null;
        // A null keyword or an empty book gives null. setItems accepts null, and the adapter then
        // reports zero rows.
        if (keyword == null || o == null)
            return null;

        matches = new ArrayList();
        int matchFound;
        int keywordLength = keyword.length();
        // Only "JN" is compared case-insensitively, through US-locale lowercase copies. "Hr" and
        // the explanation are tested against the raw keyword, so their case must match.
        String ky = keyword.toLowerCase(Locale.US);

        for (Iterator i = o.iterator(); i.hasNext(); ) {
            Map m = (Map)i.next();
            if (m == null)
                continue;
            matchFound = 0;
            String word = (String)m.get("JN");
            if (word != null) {
                // A field shorter than the keyword cannot contain it, so contains is skipped. For
                // example, keyword "abc" is never tested against "ab".
                if (keywordLength <= word.length())
                    matchFound = word.toLowerCase(Locale.US).contains(ky) ? 1 : 0;
            }
            // Fields are tried in order and the checks stop at the first hit, so an entry matching
            // several fields is still added only once.
            if (matchFound == 0) {
                word = (String)m.get("Hr");
                if (word != null) {
                    if (keywordLength <= word.length())
                        matchFound = word.contains(keyword) ? 1 : 0;
                }
            }
            if (matchFound == 0) {
                // "UsI" takes precedence over "Ch", as in getView. An entry whose "Ch" matches but
                // whose "UsI" does not is therefore not found.
                String kn = m.containsKey("UsI") ? "UsI" : "Ch";
                word = (String)m.get(kn);
                if (word != null) {
                    if (keywordLength <= word.length())
                        matchFound = word.contains(keyword) ? 1 : 0;
                }
            }
            if (matchFound != 0) //add the item into the new list
                matches.add(m);
        }
        // The TextWatcher passes false, so typing filters silently. Only explicit callers get the
        // match-count toast.
        if (showinfo) { //toast the query result
            AppUtil.showToastWithOffset(this,
                    getString(R.string.match_head)+String.valueOf(matches.size())+getString(R.string.match_tail),
                    0,
                    16);
        }

        return matches;
    }

    /**
     * show the option menu
     * @param v the view handle
     * @return the event handled
     */
    private boolean showMenu(View v) {
        // Tapping again while the menu is open does nothing, so a second popup is never stacked on
        // the first.
        if (popupMenu != null && popupMenu.isShowing()) {
            return true;
        }

        editUserGroup_activity activity = this;
        // A new menu is built on every opening. Its clicks go through onMenuItem to onMenuAction,
        // which switches on the numbers 2, 3 and 0 given as second argument below.
        popupMenu = new PopupMenu(this,
                1);
        popupMenu.setOnItemClickListener(
                (menu, whichButton) -> {
                    activity.onMenuItem(menu, whichButton);
                }
        );
        popupMenu.addItem(1, 2, 0, getString(R.string.clear_checked));
        popupMenu.addItem(1, 3, 0, getString(R.string.ugp_sort));
        popupMenu.addItem(2,
                0, 0,
                getString(R.string.setting));
        popupMenu.show(v);
        popupMenu.setAnimStyle(4);

        return true;
    }

    /**
     * Called from the confirm dialog's OK button. clearAllChecks also resets newAddCount to 0.
     */
    private void confirmUncheckAll(DialogInterface dlg, int whichButton) {
        if (adapter != null) {
            adapter.clearAllChecks(true);
        }
    }

    private static void cancelDialog(DialogInterface dlg, int whichButton) {
        dlg.cancel();
    }

    private void onMenuItem(PopupMenu menu, int menuItem) {
        onMenuAction(menuItem);
    }

    /**
     * Runs as the export callback. It hides the spinner, reloads the book when it came from a
     * file, reports newAddCount to myfolder_activity and clears modified. With finish set, it
     * closes with RESULT_CANCELED.
     */
    private void onSaveFinished(boolean finish) {
        findViewById(R.id.marker_progress).setVisibility(View.GONE);
        if (fromFile) {
            WordBook.getInstance().reload();
        }
        myfolder_activity.updateCurrentScore(newAddCount);
        modified = false;

        if (finish) {
            setResult(Activity.RESULT_CANCELED, null);
            finish();
        }
    }

    /**
     * Dismisses the prompt first, so the progress marker shown below is not covered by the dialog.
     */
    private void saveAndFinish(boolean finish, DialogInterface dlg, int whichButton) {
        dlg.dismiss();

        // Export always takes the mode-0 selection sorted by order, rebuilt from the book so that
        // words unticked in any view are left out.
        WordSelector.getInstance().setDay(0);
        WordSelector.getInstance().resetBitMask();
        WordSelector.getInstance().clearSession();
        WordSelector.getInstance().selectByMode(
                WordSelector.SelectionMode.eUserClassify);
        WordSelector.getInstance().sortFiltered(true, 0);

        // The spinner stays visible until onSaveFinished hides it when the export calls back.
        findViewById(R.id.marker_progress).setVisibility(View.VISIBLE);
        editUserGroup_activity activity = this;
        // The finish flag is captured by the callback. Whether the activity closes is decided only
        // after the export reports back.
        WordBook.getInstance().exportIfLoaded(WordSelector.getInstance().getFilteredWords(), () -> {
            activity.onSaveFinished(finish);
        });
    }

    /**
     * Discards in-memory edits by reloading the word book, then closes with RESULT_OK without
     * exporting.
     */
    private void abandonAndFinish(DialogInterface dlg, int whichButton) {
        dlg.dismiss();
        WordBook.getInstance().reload();

        setResult(Activity.RESULT_OK, null);
        finish();
    }

    private static void cancelSaveDialog(DialogInterface dlg, int whichButton) {
        dlg.cancel();
    }

    /**
     * Reached only through dropListener, which is attached only while classifyMode is 0.
     */
    private void onItemMoved(int from, int to) {
        if (adapter != null) adapter.moveItem(from, to);
    }

    /**
     * The back icon behaves like the hardware back key and always asks to finish.
     */
    private void onBackClicked(View anchor) {
        confirmSaveAndExit(true);
    }

    /**
     * Builds a new entry map from the four dialog fields. Each text is trimmed, and the
     * explanation is HTML-escaped because rows render text through Html.fromHtml.
     */
    private void addWord(EditText etJN,
                         EditText etHr,
                         EditText etTs,
                         EditText etCh,
                         DialogInterface dlg,
                         int whichButton) {
        Map     newword = new HashMap();
        newword.put("JN", etJN.getText().toString().trim());
        newword.put("Hr", etHr.getText().toString().trim());
        newword.put("Ts", etTs.getText().toString().trim());
        newword.put("Ch", AppUtil.escapeHtml(etCh.getText().toString().trim()));
        List l = WordBook.getInstance().getEntries();
        // The ID is one more than the current entry count. With 10 entries, both "ID" and "Lid"
        // become "11".
        String idx = Integer.toString(l.size()+1);
        newword.put("ID", idx);
        newword.put("Lid", idx);
        // The new word starts with "Pk" set to "1", so it is shown as checked, which is why
        // newAddCount is incremented. "USER" makes it editable, deletable and tinted with the user
        // row colors.
        newword.put("Pk", "1");
        newAddCount ++;
        newword.put("Mk", "0");
        newword.put("USER", "1");
        // Appended directly to the book's entry list, then the visible list is rebuilt from the
        // selector so the new word appears under the current mode.
        l.add(newword);
        modified = true;

        // adapter is null only when onCreate finished early, so the refresh is skipped in that
        // case.
        if (adapter != null) {
            WordSelector.getInstance().setDay(classifyMode);
            WordSelector.getInstance().resetBitMask();
            WordSelector.getInstance().clearSession();
            WordSelector.getInstance().selectByMode(
                    WordSelector.SelectionMode.eUserClassify);
            if (classifyMode == 0) {
                WordSelector.getInstance().sortFiltered(true, 0);
            }
            adapter.setItems(
                    WordSelector.getInstance().getFilteredWords());
        }
    }

    /**
     * After markLevel, only mode 0 re-runs the selector and sorts. The other modes just redraw the
     * current list.
     */
    private void onStarWordPicked(int starLevel) {
        WordBook.getInstance().markLevel(starLevel);
        modified = true;
        if (classifyMode == 0) {
            WordSelector.getInstance().setDay(classifyMode);
            WordSelector.getInstance().resetBitMask();
            WordSelector.getInstance().clearSession();
            WordSelector.getInstance().selectByMode(
                    WordSelector.SelectionMode.eUserClassify);
            if (classifyMode == 0) {
                WordSelector.getInstance().sortFiltered(true, 0);
            }
            adapter.setItems(
                    WordSelector.getInstance().getFilteredWords());
        } else {
            adapter.notifyDataSetChanged();
        }
        // Recomputed from the book instead of adjusted step by step, because this method does not
        // track how many entries markLevel changed.
        newAddCount = WordBook.getInstance().countMarked();
        AppUtil.showToastWithOffset(this,
                String.format(getString(R.string.new_add_words), newAddCount),
                0, 16);
    }

    /**
     * import the starred words
     * @param v the view handle
     */
    private void onImportStarClicked(View v) {
        // Opens the star popup anchored at the button. The chosen level comes back through
        // onStarWordPicked.
        editUserGroup_activity activity = this;
        AppUtil.showStarPopup(
                this,
                null,
                v,
                true,
                -1,
                false,
                starLevel -> activity.onStarWordPicked(starLevel));
    }

    /**
     * Keeps the shared checked array in step with the dialog's ticks. importSelectedWords later
     * reads the same array.
     */
    private static void setMultiChoiceChecked(boolean[] checked, DialogInterface dlg, int which, boolean isChecked) {
        checked[which] = isChecked;
    }

    /**
     * Index i in checked matches files.get(i), because showImportDialog built both from the same
     * list. Each ticked name is resolved to a File through ClassifyManager, and its file name is
     * loaded into the book.
     */
    private void importSelectedWords(boolean[] checked, ArrayList files, DialogInterface dlg, int whichButton) {
        boolean import2Vector = false;
        dlg.dismiss();

        for (int i = 0; i < checked.length; i++) {
            if (checked[i]) {
                WordBook.getInstance().loadFromStorage(
                        new ClassifyManager().getFileByName((String)files.get(i)).getName(), false);
                import2Vector = true;
            }
        }

        // If nothing was ticked, OK only closes the dialog and modified stays unchanged.
        if (import2Vector) { //there is item import to the list
            modified = true;
            if (classifyMode == 0) {
                WordSelector.getInstance().setDay(classifyMode);
                WordSelector.getInstance().resetBitMask();
                WordSelector.getInstance().clearSession();
                WordSelector.getInstance().selectByMode(
                        WordSelector.SelectionMode.eUserClassify);
                if (classifyMode == 0) {
                    WordSelector.getInstance().sortFiltered(true, 0);
                }
                adapter.setItems(
                        WordSelector.getInstance().getFilteredWords());
            } else {
                adapter.notifyDataSetChanged();
            }
            newAddCount = WordBook.getInstance().countMarked();
            AppUtil.showToastWithOffset(this,
                    String.format(getString(R.string.new_add_words), newAddCount),
                    0, 16);
        }
    }

    private static void cancelImportDialog(DialogInterface dlg, int whichButton) {
        dlg.cancel();
    }

    /**
     * Lists the book names from loadBookNames as a multi-choice dialog. setCancelable(false) means
     * only OK or Cancel can close it.
     */
    private void showImportDialog(View v) {
        ClassifyManager checker = new ClassifyManager();
        ArrayList files = checker.loadBookNames();
        CharSequence[] items = (CharSequence[])files.toArray(new CharSequence[files.size()]);
        boolean[] checked = new boolean[files.size()];
        Arrays.fill(checked, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        editUserGroup_activity activity = this;
        builder.setTitle(R.string.ugp_imports)
                .setIcon(R.drawable.import_file)
                .setCancelable(false)
                .setMultiChoiceItems(
                        items,
                        checked,
                        (dlg, which, isChecked) -> {
                            setMultiChoiceChecked(checked, dlg, which, isChecked);
                        }
                )
                .setPositiveButton(R.string.ok, (dlg, whichButton) -> {
                    activity.importSelectedWords(checked, files, dlg, whichButton);
                })
                .setNegativeButton(R.string.cancel, (dlg, whichButton) -> {
                    cancelImportDialog(dlg, whichButton);
                });
        builder.show();
    }

    private static void cancelAddDialog(DialogInterface dlg, int whichButton) {
        dlg.cancel();
    }

    private static void dismissAddHint(DialogInterface dlg, int whichButton) {
        dlg.cancel();
    }

    /**
     * Handles only Enter on key down. All other keys return false so the EditText still processes
     * typing.
     */
    private boolean onSearchKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                // An empty result list turns Enter into "add word". Otherwise Enter just toasts
                // the number of rows shown.
                if (adapter.getCount() == 0) {
                    int equalsIndex;
                    String userString = searchEdit.getText().toString();

                    // Each segment is split at the first '=', and the code point 0xff1d is tried
                    // when no '=' is found.
                    equalsIndex = userString.indexOf('=');
                    if (equalsIndex == -1)
                        equalsIndex = userString.indexOf(0xff1d);
                    if (equalsIndex != -1) {
                        String jn = userString.substring(0, equalsIndex);
                        userString = userString.substring(equalsIndex + 1);

                        equalsIndex = userString.indexOf('=');
                        if (equalsIndex == -1)
                            equalsIndex = userString.indexOf(0xff1d);
                        // With a single separator, everything after it becomes hr. For example,
                        // "a=b" gives jn "a", hr "b" and empty ts and ch.
                        String hr = userString;
                        String ts = "";
                        String ch = "";
                        if (equalsIndex != -1) {
                            ts = userString.substring(equalsIndex + 1);
                            hr = userString.substring(0, equalsIndex);

                            equalsIndex = ts.indexOf('=');
                            if (equalsIndex == -1)
                                equalsIndex = ts.indexOf(0xff1d);
                            if (equalsIndex != -1) {
                                // ch takes everything after the third separator, so "a=b=c=d=e"
                                // gives jn "a", hr "b", ts "c" and ch "d=e".
                                ch = ts.substring(equalsIndex + 1);
                                ts = ts.substring(0, equalsIndex);
                            }
                        }

                        // The dialog is pre-filled with the parsed parts, so the user can correct
                        // them before addWord stores them.
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.new_item);
                        builder.setIcon(R.drawable.learnning_plan);

                        LinearLayout l = new LinearLayout(this);
                        l.setOrientation(LinearLayout.VERTICAL);
                        TextView tvJN = new TextView(this);
                        tvJN.setText(R.string.aword);
                        l.addView(tvJN);
                        EditText etJN = new EditText(this);
                        etJN.setText(jn);
                        l.addView(etJN);

                        TextView tvHr = new TextView(this);
                        tvHr.setText(R.string.hiragana);
                        l.addView(tvHr);
                        EditText etHr = new EditText(this);
                        etHr.setText(hr);
                        l.addView(etHr);

                        TextView tvTs = new TextView(this);
                        tvTs.setText(R.string.tense);
                        l.addView(tvTs);
                        EditText etTs = new EditText(this);
                        etTs.setText(ts);
                        l.addView(etTs);

                        TextView tvCh = new TextView(this);
                        tvCh.setText(R.string.user_explain);
                        l.addView(tvCh);
                        EditText etCh = new EditText(this);
                        etCh.setText(ch);
                        l.addView(etCh);
                        builder.setView(l);

                        editUserGroup_activity activity = this;
                        builder.setPositiveButton(
                                R.string.ok,
                                (dialog, whichButton) -> activity.addWord(etJN, etHr, etTs, etCh, dialog, whichButton)
                        );
                        builder.setNegativeButton(
                                R.string.cancel,
                                (dialog, whichButton) -> {
                                    cancelAddDialog(dialog, whichButton);
                                }
                        );
                        builder.show();

                        // Clearing the search text fires the TextWatcher, which restores the list.
                        // The explicit rebuild that follows runs right after show, before the user
                        // answers the dialog, and addWord rebuilds again if OK is pressed.
                        searchEdit.setText("");
                        if (adapter != null) {
                            WordSelector.getInstance().setDay(classifyMode);
                            WordSelector.getInstance().resetBitMask();
                            WordSelector.getInstance().clearSession();
                            WordSelector.getInstance().selectByMode(
                                    WordSelector.SelectionMode.eUserClassify);
                            if (classifyMode == 0) {
                                WordSelector.getInstance().sortFiltered(true, 0);
                            }
                            adapter.setItems(
                                    WordSelector.getInstance().getFilteredWords());
                        }
                    } else {
                        // Text without any separator cannot be split into parts, so only the
                        // format hint is shown.
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setIcon(R.drawable.descript);
                        builder.setTitle("Add New Word");
                        builder.setMessage(R.string.alert_newword_item);
                        builder.setNeutralButton(R.string.ok, (dialog, whichButton) -> {
                            dismissAddHint(dialog, whichButton);
                        });
                        builder.show();
                    }
                } else {
                    AppUtil.showToastWithOffset(this,
                            getString(R.string.match_head)+String.valueOf(adapter.getCount())+getString(R.string.match_tail),
                            0,
                            16);
                }
                // Enter is consumed in every branch, so the EditText never acts on it itself.
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the keyword, rebuilds the unfiltered list for the current mode and reopens the
     * keyboard for a new search.
     */
    private void onEraseClicked(View v) {
        searchEdit.setText("");
        if (adapter != null) {
            WordSelector.getInstance().setDay(classifyMode);
            WordSelector.getInstance().resetBitMask();
            WordSelector.getInstance().clearSession();
            WordSelector.getInstance().selectByMode(
                    WordSelector.SelectionMode.eUserClassify);
            if (classifyMode == 0) {
                WordSelector.getInstance().sortFiltered(true, 0);
            }
            adapter.setItems(
                    WordSelector.getInstance().getFilteredWords());
        }
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchEdit, 0);
    }

    /**
     * Checks every row in the current list, then swaps the icons so only "uncheck all" is offered.
     */
    private void onCheckAllClicked(View v) {
        adapter.setAllChecked(true, true);
        v.setVisibility(View.GONE);
        findViewById(R.id.ivCBUncheck).setVisibility(View.VISIBLE);
    }

    private void onUncheckAllClicked(View v) {
        adapter.setAllChecked(false, true);
        v.setVisibility(View.GONE);
        findViewById(R.id.ivCBCheck).setVisibility(View.VISIBLE);
    }

    /**
     * Menu items 0 to 2 select classifyMode. Items 3 to 5 become dispMethod 0 to 2; for example,
     * item 4 gives dispMethod 1, which shows only explanations. Only dispMethod is written to
     * preferences.
     */
    private void onDispMethodSelected(PopupMenu menu, int itemId) {
        SharedPreferences.Editor	sEdit = AppUtil.getPrefsEditor(this);
        if (itemId < 3) {
            classifyMode = itemId;
            WordSelector.getInstance().setDay(classifyMode);
            WordSelector.getInstance().resetBitMask();
            WordSelector.getInstance().clearSession();
            WordSelector.getInstance().selectByMode(
                    WordSelector.SelectionMode.eUserClassify);
            // Mode 0 sorts the selection and attaches the drop listener. Other modes detach it, so
            // rows cannot be dragged there.
            if (itemId == 0) {
                WordSelector.getInstance().sortFiltered(true, 0);
                if (listView != null)
                    listView.setDropListener(dropListener);
            } else {
                if (listView != null)
                    listView.setDropListener(null);
            }
            adapter.setItems(
                    WordSelector.getInstance().getFilteredWords());
        } else {
            dispMethod = itemId - 3;
            sEdit.putInt("usrgrp_disp_method", dispMethod);
            // A display change needs no reselection. Redrawing is enough, because getView reads
            // dispMethod on every bind.
            adapter.notifyDataSetChanged();
        }
        // apply is called on both paths, even when nothing was put into the editor.
        sEdit.apply();
    }

    /**
     * Static so the lambda in onCreate can reuse the single dispMenu built there.
     */
    private static void showDispMenu(PopupMenu menu, View v) {
        menu.show(v);
        menu.setAnimStyle(4);
    }

    /**
     * process the menu item selection
     * @param itemId the selected menu item
     * @return whether the item was handled
     */
    private boolean onMenuAction(int itemId) {
        // Returns true only for the items it handles (0, 2 and 3). Item 1 and unknown items return
        // false.
        switch (itemId) {
            case 0:
                // Opens the settings screen. onResume re-reads the font and typeface when the user
                // returns.
                Intent intent = new Intent(this, SettingActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                startActivity(intent);
                return true;
            case 1:
                break;
            case 2: {//clear all checks
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Confirm Uncheck...");
                builder.setMessage(R.string.confirm_clear_uncheck);
                builder.setIcon(R.drawable.correct);
                editUserGroup_activity activity = this;
                builder.setPositiveButton(
                        R.string.ok,
                        (dlg, whichButton) -> {
                            activity.confirmUncheckAll(dlg, whichButton);
                        }
                );
                builder.setNegativeButton(
                        R.string.cancel,
                        (dlg, whichButton) -> {
                            cancelDialog(dlg, whichButton);
                        }
                );
                builder.show();
                return true;
            }
            case 3: {//sort by array order
                // Does nothing if already in mode 0. Otherwise it switches to mode 0, enables
                // dragging and shows the selection sorted.
                if (classifyMode != 0 && adapter != null) {
                    classifyMode = 0;
                    if (listView != null)
                        listView.setDropListener(dropListener);
                    WordSelector.getInstance().setDay(classifyMode);
                    WordSelector.getInstance().resetBitMask();
                    WordSelector.getInstance().clearSession();
                    WordSelector.getInstance().selectByMode(
                            WordSelector.SelectionMode.eUserClassify);
                    WordSelector.getInstance().sortFiltered(true, 0);
                    adapter.setItems(
                            WordSelector.getInstance().getFilteredWords());
                }
                return true;
            }
            default:
                break;
        }
        return false;
    }

    /**
     * With unsaved changes, it asks Save, Abandon or Cancel, and Abandon is offered only when
     * finish is true. With no changes and finish set, it closes with RESULT_OK. With no changes
     * and finish false, nothing happens.
     */
    public void confirmSaveAndExit(boolean finish) {
        if (modified) {
            // Recounted from the book so the prompt shows the current checked count rather than
            // the running value.
            newAddCount = WordBook.getInstance().countMarked();
            String hintmsg =
                    String.format(getString(R.string.original_words), originalCount)
                            + "\n"
                            + String.format(getString(R.string.new_add_words), newAddCount);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            editUserGroup_activity activity = this;
            builder.setTitle(R.string.edit_user_classify)
                    .setIcon(R.drawable.testing)
                    .setMessage(hintmsg)
                    .setPositiveButton(
                            R.string.save,
                            (dlg, whichButton) -> {
                                activity.saveAndFinish(finish, dlg, whichButton);
                            })
                    ;
            if (finish) {
                builder.setNeutralButton(
                        R.string.abandon,
                        (dlg, whichButton) -> {
                            activity.abandonAndFinish(dlg, whichButton);
                        }
                );
            }
            builder.setNegativeButton(
                    R.string.cancel,
                    (dlg, whichButton) -> {
                        cancelSaveDialog(dlg, whichButton);
                    }
            );
            builder.show();
        } else if (finish) {
            setResult(Activity.RESULT_OK, null);
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the app's locale after a configuration change.
        AppUtil.applyLocale(this, newConfig);
    }

    /**
     * set up the views and load the word list
     * @param savedInstanceState save the instance status
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to stay above
        // it.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        AppUtil.applySavedLocale(this);
        setContentView(R.layout.edit_user_group);
        // Fullscreen is used unless secondary mode is on, the same condition that hides the ad
        // banner below.
        if (!AppUtil.isSecondaryModeOn(this)) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Keeps the keyboard closed at start, so the search field does not pop it up on entry.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The book is initialised before any of the load calls in the branches below use it.
        WordBook.getInstance().init(this, null);

        Intent it = this.getIntent();
        if (it != null && (it.hasExtra("key") || it.hasExtra("a_file") || it.hasExtra("inActiveList"))) {
            //input from word array
            if (it.hasExtra("key")) {
                WordBook.getInstance().loadStorageFile(it.getStringExtra("key"));
                originalCount = WordBook.getInstance().getWordCount();
            } else if (it.hasExtra("a_file")) {
                File f = new File(it.getStringExtra("a_file"));
                WordBook.getInstance().loadFileByName(f);
                originalCount = WordBook.getInstance().getWordCount();
                fromFile = true;
            } else {
                // "inActiveList" loads nothing and counts the entries already marked in the book.
                originalCount = WordBook.getInstance().countMarked();
            }

            // newAddCount starts equal to originalCount, so onResume shows no count toast until a
            // change moves it.
            newAddCount = originalCount;
            String hintmsg = String.format(getString(R.string.original_words), newAddCount);
            AppUtil.showToastWithOffset(this, hintmsg, 0, 0);

            SharedPreferences sp = AppUtil.getPrefs(this);
            if (sp != null) {
                fontSize = (float) sp.getInt("font_size", AppUtil.defaultFontSize);
                dispMethod = sp.getInt("usrgrp_disp_method", 2);
            }

            TextView tv = (TextView) this.findViewById(R.id.ItemTitle);
            // The heading combines the edit label with the caller's "title" extra.
            tv.setText(getString(R.string.edit_name) + it.getStringExtra("title"));
            editUserGroup_activity activity = this;
            ImageView bkView = (ImageView) findViewById(R.id.ivBack2Main);
            bkView.setOnClickListener(v -> {
                activity.onBackClicked(v);
            });

            View miView = (ImageView) findViewById(R.id.ivMenu); //more button, go to menu
            if (miView != null) {
                miView.setOnClickListener(miL -> {
                    activity.showMenu(miL);
                });
            }
            searchEdit = (EditText)findViewById(R.id.search_keyword5);
            searchEdit.clearFocus();
            searchEdit.setOnKeyListener(
                    (v, keyCode, event) -> {
                        return activity.onSearchKey(v, keyCode, event);
                    }
            );
            searchEdit.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                    String keyword = searchEdit.getText().toString();
                    // An empty keyword hides the erase button and restores the full selection for
                    // the mode. Any other text replaces the rows with search results from the
                    // whole book.
                    if (keyword.length() == 0) {
                        ((Button)findViewById(R.id.btnErase5)).setVisibility(View.GONE);

                        if (adapter != null) {
                            WordSelector.getInstance().setDay(classifyMode);
                            WordSelector.getInstance().resetBitMask();
                            WordSelector.getInstance().clearSession();
                            WordSelector.getInstance().selectByMode(
                                    WordSelector.SelectionMode.eUserClassify);
                            if (classifyMode == 0) {
                                WordSelector.getInstance().sortFiltered(true, 0);
                            }
                            adapter.setItems(
                                    WordSelector.getInstance().getFilteredWords());
                        }
                    } else {
                        if (adapter != null) {
                            adapter.setItems(search(keyword, false));
                            ((Button)findViewById(R.id.btnErase5)).setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
            AppUtil.applyTypefaceToViews(this, false, tv, searchEdit);

            Button ebView = (Button)findViewById(R.id.btnErase5);
            ebView.setOnClickListener(v -> {
                activity.onEraseClicked(v);
            });

            ImageView cbView = (ImageView)findViewById(R.id.ivCBCheck);
            if (cbView != null) {
                cbView.setOnClickListener(v -> {
                    activity.onCheckAllClicked(v);
                });
            }

            cbView = (ImageView)findViewById(R.id.ivCBUncheck);
            if (cbView != null) {
                cbView.setOnClickListener(v -> {
                    activity.onUncheckAllClicked(v);
                });
            }

            // Item ids 0 to 5 are the values onDispMethodSelected splits at 3.
            PopupMenu dispMenu = new PopupMenu(this, 1);
            dispMenu.addItem(0, R.string.dispShowChecklist);
            dispMenu.addItem(1, R.string.dispShowUnchecklist);
            dispMenu.addItem(2, R.string.dispShowAlllist);
            dispMenu.addItem(3, R.string.dispShowEn);
            dispMenu.addItem(4, R.string.dispShowCh);
            dispMenu.addItem(5, R.string.dispShowBoth);
            dispMenu.setOnItemClickListener(
                    (menu, itemId) -> {
                        activity.onDispMethodSelected(menu, itemId);
                    }
            );
            Button dmView = (Button)findViewById(R.id.btnDispMethod);
            if (dmView != null) dmView.setOnClickListener(v -> {
                showDispMenu(dispMenu, v);
            });

            Button isView = (Button)findViewById(R.id.btnImportStar);
            isView.setOnClickListener(v -> {
                activity.onImportStarClicked(v);
            });

            Button icView = (Button)findViewById(R.id.btnImportClassify);
            icView.setOnClickListener(v -> {
                activity.showImportDialog(v);
            });

            // First selection for classifyMode 2. No sort is applied and no drop listener is
            // attached until the user picks mode 0.
            WordSelector.getInstance().setDay(classifyMode);
            WordSelector.getInstance().resetBitMask();
            WordSelector.getInstance().clearSession();
            WordSelector.getInstance().selectByMode(
                    WordSelector.SelectionMode.eUserClassify);
            if (classifyMode == 0) {
                WordSelector.getInstance().sortFiltered(true, 0);
            }

            // The adapter keeps the list returned by getFilteredWords, and moveItem reorders that
            // same list.
            adapter =
                    new UserGroupAdapter(this,
                            WordSelector.getInstance().getFilteredWords());
            // The layout's list view must be a TouchListView, or this cast fails.
            listView = (TouchListView) this.getListView();
            setListAdapter(adapter);
            listView.setFastScrollEnabled(true);
            listView.setOnScrollListener(
                    new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView v, int state) {
                            // Any scroll start hides the keyboard so it does not cover the rows.
                            if (state != SCROLL_STATE_IDLE) {
                                InputMethodManager imm = (InputMethodManager)activity.getSystemService(INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(activity.searchEdit.getWindowToken(), 0);
                            }
                        }

                        @Override
                        public void onScroll(AbsListView v, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        }
                    }//new AbsListView.OnScrollListener()
            );

            //show the ad banner unless the mode hides it
            try {
                // In secondary mode the banner layout is hidden and adView stays null, so the
                // block below adds nothing.
                LinearLayout abLayout = (LinearLayout)this.findViewById(R.id.linearLayoutAdmob5);
                if (AppUtil.isSecondaryModeOn(this)) {
                    abLayout.setVisibility(View.GONE);
                } else adView = new AdView(this);
                if (adView != null && abLayout != null) {
                    adView.setAdUnitId("YOUR_AD_UNIT_ID");
                    adView.setAdSize(AdSize.BANNER);
                    abLayout.addView(adView);
                    // Any exception while setting up the banner is caught and ignored, so the
                    // screen still opens without it.
                    adView.loadAd(new AdRequest.Builder().build());
                }
            } catch(Exception e) {
            }
        } else {
            // Started without any of the three extras, there is nothing to edit.
            setResult(Activity.RESULT_CANCELED, null);
            finish();
        }
    }

    @Override
    public void onDestroy() {
        // Destroys the banner and clears the reference, so later lifecycle calls skip it.
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always goes through the save prompt and is consumed, so the default finish never
        // runs directly.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.confirmSaveAndExit(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The hardware menu key clicks the on-screen menu icon, so both open the same popup.
        if ((keyCode == KeyEvent.KEYCODE_MENU)) {
            View miView = findViewById(R.id.ivMenu); //more button, go to menu
            if (miView != null) {
                miView.callOnClick();
            }
            return true;
        } else return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onPause() {
        // Pauses the banner while the activity is in the background. onResume resumes it.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        // Points the book back at this activity each time it resumes.
        WordBook.getInstance().setContext(this);
        // Re-reads the font size and typeface, so changes made in SettingActivity apply on return.
        fontSize = (float)AppUtil.getPrefs(this).getInt("font_size", AppUtil.defaultFontSize);
        typeface = AppUtil.getCustomTypeface(this.getApplicationContext());

        if (adapter != null) {
            if (listView != null) {
                // Binds and measures row 0 with unspecified sizes and gives its height to the
                // TouchListView. invalidateViews then redraws every row with the current font.
                View listItem = adapter.getView(0, null, listView);
                if(listItem != null){
                    listItem.measure(
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    listView.setItemHeight(listItem.getMeasuredHeight());
                }
                listView.invalidateViews();
            }
            // Recounted from the book, since other screens may have changed the marks while this
            // one was paused.
            newAddCount = WordBook.getInstance().countMarked();
        }
        // A toast appears only when the checked count differs from the count at load.
        if (newAddCount != originalCount) {
            AppUtil.showToastWithOffset(this,
                    String.format(getString(R.string.new_add_words), newAddCount),
                    0, 16);
        }
    }

    /**
     * The adapter of user group
     */
    public class UserGroupAdapter extends BaseAdapter {
        /**
         * Besides inflating rows, this inflater's context is used for dialogs and toasts raised
         * from rows.
         */
        private LayoutInflater inflater = null;
        /**
         * Rows come from this list. setItems replaces it, while moveItem reorders it in place.
         */
        private List items = null;
        /**
         * Row backgrounds alternate between the two entries by position parity. userRowColors is
         * used for entries containing "USER".
         */
        private int[] plainRowColors = {
                0xffffffff,
                0xe0e3f7f7,
        };
        private int[] userRowColors = {
                0xe0f5d3d3,
                0xe0f7e3e3,
        };

        /**
         * A single shared field that getView points at the current row's holder. It is not per-row
         * state.
         */
        private UserGroupAdapter.ViewHolder holder;

        /**
         * On Android N and later, the flag-taking fromHtml overload is used, because the
         * one-argument form is deprecated there.
         */
        private Spanned toSpanned(String styledTxt) {
            Spanned spanText = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                spanText =
                        Html.fromHtml(
                                styledTxt,
                                Html.FROM_HTML_MODE_LEGACY);
            } else {
                spanText = Html.fromHtml(styledTxt);
            }

            return spanText;
        }

        /**
         * The position is fixed when the row is bound. Ticking writes "Pk" and moves newAddCount
         * by one in either direction.
         */
        private void onItemCheckChanged(int position, CompoundButton v, boolean isChecked) {
            HashMap item = (HashMap)getMapItem(position);
            if (item != null) {
                if (isChecked) {
                    item.put("Pk", "1");
                    newAddCount++;
                } else {
                    item.put("Pk", "0");
                    newAddCount--;
                }
                modified = true;
            }
        }

        /**
         * move the item
         * @param from from index
         * @param to target index
         */
        public void moveItem(int from, int to) {
            // An out-of-range source index is ignored. The destination index is not checked here.
            if (items == null || from < 0 || from >= items.size()) return;
            // For example, moving 0 to 2 in [A,B,C] removes A to give [B,C], then inserts it to
            // give [B,C,A].
            HashMap item2change = (HashMap)items.remove(from);
            items.add(to, item2change);
            modified = true;
            //reset local ID
            int newID = 1;
            // Renumbers "Lid" from 1. newID advances even past null entries, so every "Lid" equals
            // its 1-based position; in the example, B gets 1, C gets 2 and A gets 3.
            for (Iterator i = items.iterator(); i.hasNext(); ) {
                Map itm = (Map)i.next();
                if (itm !=null) {
                    itm.put("Lid", String.valueOf(newID));
                }
                newID++;
            }
            notifyDataSetChanged();
        }

        /**
         * Same as getItem but cast to HashMap, so it is null when the position is out of range.
         */
        protected HashMap getMapItem(int position) {
            return (HashMap) getItem(position);
        }

        /**
         * Unticks every checked row and sets newAddCount to 0 whatever it was before. It redraws
         * only when modified is set, and that is the activity-wide flag.
         */
        public void clearAllChecks(boolean refresh) {
            for (Iterator i = items.iterator(); i.hasNext(); ) {
                Map itm = (Map)i.next();
                if (itm !=null) {
                    // A present "Pk" is assumed to be a non-empty string; a first character of '1'
                    // means checked.
                    if (itm.containsKey("Pk") && ((String)itm.get("Pk")).charAt(0) == '1') {
                        itm.put("Pk", "0");
                        modified = true;
                    }
                }
            }
            newAddCount = 0;
            if (refresh && modified) {
                this.notifyDataSetChanged();
            }
        }

        /**
         * check all or uncheck all
         * @param checkorUn check or uncheck
         * @param update whether to refresh the view
         */
        void setAllChecked(boolean checkorUn, boolean update) {
            // Only rows whose state actually changes move newAddCount. For example, with 5 rows
            // and 2 already checked, checking all adds 3.
            for (Iterator i = items.iterator(); i.hasNext(); ) {
                Map itm = (Map)i.next();
                if (itm !=null) {
                    boolean checked = itm.containsKey("Pk");
                    if (checkorUn) {
                        if (!checked || ((String)itm.get("Pk")).charAt(0) != '1') {
                            itm.put("Pk", "1");
                            newAddCount++;
                            modified = true;
                        }
                    } else {
                        if (checked && ((String)itm.get("Pk")).charAt(0) == '1') {
                            itm.put("Pk", "0");
                            newAddCount--;
                            modified = true;
                        }
                    }
                }
            }
            if (update && modified) {
                this.notifyDataSetChanged();
                // The toast reports the updated count through the inflater's context and is shown
                // only together with the redraw.
                AppUtil.showToastWithOffset(inflater.getContext(),
                        String.format(getString(R.string.new_add_words), newAddCount),
                        0, 16);
            }
        }

        /**
         * Constructor UserGroupAdapter
         * @param context: the invoke context
         * @param items: the items
         */
        public UserGroupAdapter(Context context, List items) {
            // Takes the list reference as given, without copying it.
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        /**
         * A null list is allowed and shows zero rows.
         */
        public void setItems(List items) {
            this.items = items;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return (items == null) ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            // Positions outside the list give null rather than an exception, and callers rely on
            // that null check.
            return ((items == null) || (position < 0) || (position >= items.size()))
                    ? null
                    : items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the position, so ids shift whenever the list is reordered or replaced.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            // A new row is inflated only when there is no recycled view. Recycled views keep their
            // holder in the tag.
            if (itemView == null) {
                itemView = inflater.inflate(R.layout.edit_usergp_row, parent, false);
                holder = new UserGroupAdapter.ViewHolder();

                holder.texts = (LinearLayout) itemView.findViewById(R.id.ItemTexts);
                holder.nameView = (TextView) itemView.findViewById(R.id.ItemName);
                holder.hiraganaView = (TextView) itemView.findViewById(R.id.ItemHiragana);
                holder.infoView = (TextView) itemView.findViewById(R.id.ItemInfo);
                holder.checkBox = (CheckBox) itemView.findViewById(R.id.ItemCheckBox);
                holder.icon = (ImageView)itemView.findViewById(R.id.icon);
                itemView.setTag(holder);
            } else {
                holder = (UserGroupAdapter.ViewHolder) itemView.getTag();
            }

            int color;
            if (items != null) {
                HashMap map = (HashMap) getMapItem(position);
                if (map != null) {
                    String nameStr = (String) map.get("JN");
                    String hiraganaStr = (String) map.get("Hr");
                    // The explanation shown is "UsI" when present and "Ch" otherwise, the same
                    // rule that search and the edit dialog use.
                    String infoStr = (String) map.get(map.containsKey("UsI")?"UsI":"Ch");
                    //hide the empty item

                    if (nameStr != null && nameStr.length() > 0) {
                        holder.nameView.setText(toSpanned(nameStr));
                    } else holder.nameView.setVisibility(View.GONE);
                    if (hiraganaStr != null && hiraganaStr.length() > 0) {
                        holder.hiraganaView.setText(toSpanned(hiraganaStr));
                    } else holder.hiraganaView.setVisibility(View.GONE);
                    if (infoStr != null && infoStr.length() > 0) {
                        holder.infoView.setText(toSpanned(infoStr));
                    } else holder.infoView.setText("");
                    if (typeface != null) {
                        holder.nameView.setTypeface(typeface);
                        holder.hiraganaView.setTypeface(typeface);
                        holder.infoView.setTypeface(typeface);
                    }
                    // In modes 0 and 2, name and hiragana are shown again only when they have
                    // text. A recycled row hidden for an earlier empty entry is made visible once
                    // more.
                    if (dispMethod == 0 || dispMethod == 2) {
                        if (nameStr != null && nameStr.length() > 0) {
                            holder.nameView.setVisibility(View.VISIBLE);
                        }
                        if (hiraganaStr != null && hiraganaStr.length() > 0) {
                            holder.hiraganaView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        holder.nameView.setVisibility(View.GONE);
                        holder.hiraganaView.setVisibility(View.GONE);
                    }
                    if (dispMethod == 1 || dispMethod == 2) {
                        holder.infoView.setVisibility(View.VISIBLE);
                    } else holder.infoView.setVisibility(View.GONE);
                    // Row icons appear only in mode 0, the only mode where rows can be dragged.
                    holder.icon.setVisibility((classifyMode == 0) ? View.VISIBLE : View.GONE);

                    //set font size
                    holder.nameView.setTextSize(fontSize + 2.0F);
                    // The name is drawn 2 units larger than hiragana and explanation. With
                    // fontSize 3, that gives 5, 3 and 3.
                    holder.hiraganaView.setTextSize(fontSize);
                    holder.infoView.setTextSize(fontSize);
                    // A new click listener is created on every bind, so it always holds the row's
                    // current position.
                    holder.texts.setOnClickListener(
                            new ItemClickListener(position)
                    );

                    if (holder.checkBox != null) {
                        // The old listener is removed before setChecked, so restoring a recycled
                        // box's state does not fire the previous row's handler and change
                        // newAddCount.
                        holder.checkBox.setOnCheckedChangeListener(null);
                        boolean checked = false;
                        if (map.containsKey("Pk") && ((String)map.get("Pk")).charAt(0) == '1') {
                            checked = true;
                        }
                        holder.checkBox.setChecked(checked);
                    }
                    holder.checkBox.setOnCheckedChangeListener(
                            (v, isChecked) -> onItemCheckChanged(position, v, isChecked)
                    );

                    // Position 3 uses index 3 % 2 = 1 of the chosen color pair.
                    if (map.containsKey("USER")) color = userRowColors[position % userRowColors.length];
                    else color = plainRowColors[position % plainRowColors.length];
                } else {
                    color = plainRowColors[position % plainRowColors.length];
                }
            } else {
                // With no list at all, the view is returned without binding data or setting a
                // background.
                return itemView;
            }
            itemView.setBackgroundColor(color);

            return itemView;
        }// public View getView(int position, View convertView, ViewGroup parent)

        /**
         * Caches the row's child views, so getView avoids repeated findViewById calls.
         */
        private class ViewHolder {
            LinearLayout texts;
            TextView nameView;
            TextView hiraganaView;
            TextView infoView;
            CheckBox checkBox;
            ImageView icon;
        }

        /**
         * the adapter item click listener
         */
        class ItemClickListener implements View.OnClickListener {
            /**
             * Index of the row this listener was bound for, read again on each click.
             */
            private int position = 0;

            /**
             * An empty explanation removes "UsI". For "USER" entries, text goes into "Ch". For
             * other entries, text that differs from "Ch" goes into "UsI", and text equal to "Ch"
             * drops "UsI".
             */
            private void saveEdit(EditText etCh, HashMap map, EditText etTs, EditText etJN, EditText etHr, DialogInterface dlg, int whichButton) {
                String str = etCh.getText().toString().trim();
                if (str.length() == 0) {
                    if (map.containsKey("UsI")) {
                        map.remove("UsI");
                        modified = true;
                    }
                } else {
                    str = AppUtil.escapeHtml(str);
                    if (map.containsKey("USER")) {
                        map.put("Ch", str);
                    } else if (!str.equals(map.get("Ch"))) {
                        map.put("UsI", str);
                    } else if (map.containsKey("UsI")) {
                        map.remove("UsI");
                    }
                    modified = true;
                }

                // A changed non-empty tense overwrites "Ts". An empty field writes "" and marks
                // the group modified even if "Ts" was already empty.
                str = etTs.getText().toString().trim();
                if (str.length() != 0) {
                    if (!str.equals(map.get("Ts"))) {
                        map.put("Ts", str);
                        modified = true;
                    }
                } else {
                    map.put("Ts", "");
                    modified = true;
                }

                // Only "USER" entries take word and hiragana from the dialog. For other entries
                // those fields are disabled and left untouched.
                if (map.containsKey("USER")) {
                    str = etJN.getText().toString().trim();
                    if (str.length() == 0) str = "";
                    map.put("JN", str);
                    str = etHr.getText().toString().trim();
                    if (str.length() == 0) str = "";
                    map.put("Hr", str);
                    modified = true;
                }

                // Redraws and then closes the dialog. The list is not reselected, so the edited
                // row keeps its place.
                UserGroupAdapter.this.notifyDataSetChanged();
                dlg.dismiss();
            }

            private static void dismissCancelled(DialogInterface dlg, int whichButton) {
                dlg.cancel();
            }

            /**
             * Menu item 0 toggles the check. Item 1 opens an edit dialog. Item 2, offered only for
             * "USER" entries, deletes the entry.
             */
            private void onMenuItemSelected(HashMap map, ActionMenu menu, int itemId) {
                switch (itemId) {
                    case 0: //select (deselect)
                        toggleCheck(map);
                        break;
                    case 1: //edit
                        AlertDialog.Builder builder = new AlertDialog.Builder(inflater.getContext());
                        builder.setTitle(R.string.edit_name);
                        builder.setIcon(R.drawable.learnning_plan);

                        LinearLayout l = new LinearLayout(inflater.getContext());
                        l.setOrientation(LinearLayout.VERTICAL);
                        TextView tvJN = new TextView(inflater.getContext());
                        tvJN.setText(R.string.aword);
                        l.addView(tvJN);
                        EditText etJN = new EditText(inflater.getContext());
                        // "USER" entries show raw text you can edit. Other entries show the text
                        // with tags removed, read-only.
                        if (map.containsKey("USER")) {
                            etJN.setText((String) map.get("JN"));
                        } else {
                            etJN.setText(AppUtil.stripTags((String) map.get("JN")));
                            etJN.setEnabled(false);
                        }
                        l.addView(etJN);

                        TextView tvHr = new TextView(inflater.getContext());
                        tvHr.setText(R.string.hiragana);
                        l.addView(tvHr);
                        EditText etHr = new EditText(inflater.getContext());
                        if (map.containsKey("USER")) {
                            etHr.setText((String) map.get("Hr"));
                        } else {
                            etHr.setText(AppUtil.stripTags((String) map.get("Hr")));
                            etHr.setEnabled(false);
                        }
                        l.addView(etHr);

                        TextView tvTs = new TextView(inflater.getContext());
                        tvTs.setText(R.string.tense);
                        l.addView(tvTs);
                        EditText etTs = new EditText(inflater.getContext());
                        etTs.setText((String) map.get("Ts"));
                        l.addView(etTs);

                        TextView tvCh = new TextView(inflater.getContext());
                        tvCh.setText(R.string.user_explain);
                        l.addView(tvCh);
                        EditText etCh = new EditText(inflater.getContext());
                        // The explanation field starts with "UsI" when present, so re-saving
                        // unchanged text keeps the same override.
                        etCh.setText((String) map.get(map.containsKey("UsI") ? "UsI" : "Ch"));
                        l.addView(etCh);
                        builder.setView(l);
                        // Focus starts on the explanation, the field that is editable for every
                        // entry.
                        etCh.requestFocus();

                        ItemClickListener listener = this;
                        builder.setPositiveButton(R.string.ok, (dlg, whichButton) -> {
                            listener.saveEdit(etCh, map, etTs, etJN, etHr, dlg, whichButton);
                        });
                        builder.setNegativeButton(R.string.cancel, (dlg, whichButton) -> {
                            dismissCancelled(dlg, whichButton);
                        });
                        builder.show();
                        break;
                    case 2: //delete
                        // The entry is removed from the book, and the rows are rebuilt from the
                        // selector rather than removed from items directly.
                        WordBook.getInstance().getEntries().remove(map);
                        modified = true;

                        WordSelector.getInstance().setDay(classifyMode);
                        WordSelector.getInstance().resetBitMask();
                        WordSelector.getInstance().clearSession();
                        WordSelector.getInstance().selectByMode(
                                WordSelector.SelectionMode.eUserClassify);
                        if (classifyMode == 0) {
                            WordSelector.getInstance().sortFiltered(true, 0);
                        }
                        UserGroupAdapter.this.setItems(
                                WordSelector.getInstance().getFilteredWords());
                        break;
                    default:
                }
            }

            /**
             * Flips "Pk" between "0" and "1", moves newAddCount by one to match and redraws.
             */
            private void toggleCheck(HashMap map) {
                if (map.containsKey("Pk") && ((String)map.get("Pk")).charAt(0) == '1') {
                    map.put("Pk", "0");
                    newAddCount--;
                } else {
                    map.put("Pk", "1");
                    newAddCount++;
                }
                modified = true;
                UserGroupAdapter.this.notifyDataSetChanged();
            }

            /**
             * Constructor ItemClickListener
             * @param pos the position
             */
            ItemClickListener(int pos) {
                this.position = pos;

            }

            @Override
            public void onClick(View view) {
                // Checked rows and "USER" rows open the action menu. For other rows, a tap only
                // checks them. For example, an unchecked plain row becomes checked, and the next
                // tap opens the menu.
                HashMap map = (HashMap) getMapItem(position);
                if (map != null) {
                    //pop up item menu
                    if ((map.containsKey("Pk") && ((String)map.get("Pk")).charAt(0) == '1')
                            || map.containsKey("USER")
                            ) {
                        ActionMenu popupMenu = new ActionMenu(inflater.getContext(), 0);
                        popupMenu.addItem(0, R.string.select_name);
                        popupMenu.addItem(1, R.string.edit_name);
                        if (map.containsKey("USER")) popupMenu.addItem(2, R.string.delete_name);
                        ItemClickListener listener = this;
                        popupMenu.setOnItemClickListener(
                                (menu, id) -> {
                                    listener.onMenuItemSelected(map, menu, id);
                                }
                        );
                        popupMenu.show(view);
                        popupMenu.setAnimStyle(4);
                    } else toggleCheck(map);
                }
            }
        }//class ItemClickListener
    }//public class UserGroupAdapter extends BaseAdapter
}
