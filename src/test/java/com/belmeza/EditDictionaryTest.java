/*
 * Drives the user dictionary editor through the search box and row menus, then reloads WordBook
 * from its files to prove the changes were written. A line typed as fields separated by equals
 * signs and sent with Enter becomes an add confirmation. A row's menu offers edit and delete, each
 * confirmed with OK. Leaving through the back button asks to save.
 */
package com.belmeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;

import app.data.WordBook;

/** The user dictionary editor: a word added, edited and deleted, and kept once saved. */
@RunWith(RobolectricTestRunner.class)
public class EditDictionaryTest {

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        WordBook.getInstance().clearEntries(); // the book outlives each test's files
    }

    /**
     * Linear scan of the shared WordBook by the JN field, returning null when no entry has that
     * word.
     */
    private static Map find(String word) {
        for (Object o : WordBook.getInstance().getEntries())
            if (word.equals(((Map) o).get("JN"))) return (Map) o;
        return null;
    }

    /** Opens the row's Edit/Delete menu and picks one. */
    private static void rowMenu(editDictionary a, String word, String choice) {
        // Builds a fresh row view from the adapter instead of a laid-out child, so no measuring is
        // needed; clicking ItemTexts opens the menu as a popup window.
        ListAdapter adapter = ((ListView) a.findViewById(android.R.id.list)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (word.equals(((Map) adapter.getItem(i)).get("JN"))) {
                View row = adapter.getView(i, null, a.findViewById(android.R.id.list));
                row.findViewById(R.id.ItemTexts).performClick();
                PopupWindow menu = Shadows.shadowOf(a.getApplication()).getLatestPopupWindow();
                assertTrue(Ui.clickText(menu.getContentView(), choice));
                return;
            }
        }
        throw new AssertionError(word + " not listed");
    }

    @Test
    public void wordIsAddedEditedDeletedAndSaved() {
        editDictionary a = Robolectric.buildActivity(editDictionary.class).setup().get();
        // The layout's display button is this screen's sort button.
        assertEquals(a.getString(R.string.sorting_word), ((TextView) a.findViewById(R.id.btnDispMethod)).getText().toString());
        int before = WordBook.getInstance().getEntries().size();
        EditText search = a.findViewById(R.id.search_keyword5);
        // The second equals-separated field becomes the reading stored under Hr.
        search.setText("新語=しんご=名=new word");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Ui.ok(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(before + 1, WordBook.getInstance().getEntries().size());
        assertEquals("しんご", find("新語").get("Hr"));

        rowMenu(a, "新語", a.getString(R.string.edit_name));
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        // The explanation field is the eighth child of the focused field's parent, so this depends
        // on the edit dialog's layout order.
        EditText explanation = (EditText) ((ViewGroup) ((View) edit.findViewById(android.R.id.custom)
                .findFocus()).getParent()).getChildAt(7);
        explanation.setText("a new word");
        Ui.ok(edit);
        assertEquals("a new word", find("新語").get("Ch"));

        rowMenu(a, "猫", a.getString(R.string.delete_name));
        Ui.ok(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(null, find("猫"));

        // Leaving asks whether to save; confirming both writes the changes and finishes the
        // editor.
        a.findViewById(R.id.ivBack2Main).performClick();
        Ui.ok(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(a.isFinishing());

        // Clearing, re-reading from storage and then idling the looper for the load shows that the
        // add, edit and delete were saved, not only held in memory.
        WordBook.getInstance().clearEntries();
        WordBook.getInstance().init(RuntimeEnvironment.getApplication(), null);
        ShadowLooper.idleMainLooper();
        assertNotNull(find("新語"));
        assertEquals("a new word", find("新語").get("Ch"));
        assertEquals(null, find("猫"));
    }

    @Test
    public void enterWithoutFieldsOnlyExplainsTheFormat() {
        editDictionary a = Robolectric.buildActivity(editDictionary.class).setup().get();
        int before = WordBook.getInstance().getEntries().size();
        EditText search = a.findViewById(R.id.search_keyword5);
        // Text without equals-separated fields only explains the expected format: the dialog shows
        // no OK button and nothing is added.
        search.setText("zzzz");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).isShown());
        assertEquals(before, WordBook.getInstance().getEntries().size());
    }
}
