/*
 * Opens explain_activity with selection maps for a level, a word length, marked words, wrong
 * answers or a user word book. It checks the listed words, and that marks, sort order and scores
 * outlast a reload. The activity is configured by the HashObject extra built in open. setUp and
 * several tests clear and re-init the shared WordBook, so assertions read what was stored rather
 * than what is held in memory. open, list, entry and menu are also used by other test classes.
 */
package com.belmeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import app.data.WordBook;
import app.speech.AppUtil;

/** Word lists by selection, and mark, sort and score changes made on them. */
@RunWith(RobolectricTestRunner.class)
public class ExplainActivityTest {

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        WordBook.getInstance().clearEntries();
        WordBook.getInstance().init(RuntimeEnvironment.getApplication(), null);
    }

    static explain_activity open(String... pairs) {
        // Pairs are read as key, value, key, value; an odd count throws on the missing value.
        HashMap<String, String> hash = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) hash.put(pairs[i], pairs[i + 1]);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), explain_activity.class).putExtra("HashObject", hash);
        explain_activity a = Robolectric.buildActivity(explain_activity.class, intent).setup().get();
        // Idling the looper runs work the activity posted during startup, so the list is filled
        // when open returns.
        ShadowLooper.idleMainLooper();
        return a;
    }

    static ListAdapter list(explain_activity a) {
        return ((ListView) a.findViewById(R.id.list)).getAdapter();
    }

    static Map entry(String word) {
        for (Object o : WordBook.getInstance().getEntries())
            if (word.equals(((Map) o).get("JN"))) return (Map) o;
        return null;
    }

    static void menu(explain_activity a, int label) {
        a.findViewById(R.id.ivMenu).performClick();
        // Clicks the menu entry by its label text in the latest popup window, and fails if no
        // entry shows that text.
        assertTrue(Ui.clickText(
                Shadows.shadowOf(a.getApplication()).getLatestPopupWindow().getContentView(), a.getString(label)));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void levelListHoldsTheLevelsWords() {
        explain_activity a = open("ItemName", "levelChar", "ItemInfo", "5", "ShowTitle", "JLPT N5");
        assertEquals("JLPT N5", ((TextView) a.findViewById(R.id.ItemName)).getText().toString());
        ListAdapter words = list(a);
        assertTrue(words.getCount() > 3);
        // Every Hd value at level 5 must begin with the digit 5.
        for (int i = 0; i < words.getCount(); i++)
            assertEquals('5', ((String) ((Map) words.getItem(i)).get("Hd")).charAt(0));
    }

    @Test
    public void shortWordListsGoByLength() {
        ListAdapter one = list(open("ItemName", "numChar", "ItemInfo", "1"));
        ListAdapter two = list(open("ItemName", "numChar", "ItemInfo", "2"));
        assertTrue(one.getCount() > 0 && two.getCount() > 0);
        // Word length is measured on the reading Hr, not on the kanji.
        for (int i = 0; i < one.getCount(); i++) assertEquals(1, ((String) ((Map) one.getItem(i)).get("Hr")).length());
        for (int i = 0; i < two.getCount(); i++) assertEquals(2, ((String) ((Map) two.getItem(i)).get("Hr")).length());
    }

    @Test
    public void markedWordsAreListedAndClearingThemIsKept() {
        entry("猫").put("Mk", "2");
        entry("犬").put("Mk", "1");
        // The entries are changed directly, so the marks are flagged as changed by hand.
        WordBook.getInstance().setMarksDirty(true);
        explain_activity a = open("ItemName", "Mark_Only");
        assertEquals(2, list(a).getCount());

        menu(a, R.string.clear_mark);
        Ui.ok(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(a.isFinishing());
        // Saving and re-reading from storage shows that the cleared marks were written; a missing
        // Mk and a 0 both count as unmarked.
        WordBook.getInstance().saveMarks(false);
        WordBook.getInstance().clearEntries();
        WordBook.getInstance().init(RuntimeEnvironment.getApplication(), null);
        assertFalse(entry("猫").get("Mk") != null && !"0".equals(entry("猫").get("Mk")));
        assertFalse(entry("犬").get("Mk") != null && !"0".equals(entry("犬").get("Mk")));
    }

    @Test
    public void wrongAnswersAreListedAndAnEmptyListCloses() {
        explain_activity empty = open("ItemName", "WrongRecAnswer");
        // With no wrong answers the list closes at once and explains why in a toast.
        assertTrue(empty.isFinishing());
        assertEquals(empty.getString(R.string.unfound_incorrect_data), ShadowToast.getTextOfLatestToast());

        // Ne set to 1 with a negative So is enough for 川 to count as a wrong answer.
        entry("川").put("Ne", "1");
        entry("川").put("So", "-2");
        ListAdapter words = list(open("ItemName", "WrongRecAnswer"));
        assertEquals(1, words.getCount());
        assertEquals("川", ((Map) words.getItem(0)).get("JN"));
    }

    @Test
    public void sortChoiceIsAppliedAndKept() {
        explain_activity a = open("ItemName", "levelChar", "ItemInfo", "5", "ShowTitle", "N5");
        menu(a, R.string.sorting_word);
        AlertDialog sort = ShadowAlertDialog.getLatestAlertDialog();
        Shadows.shadowOf(sort).clickOnItem(2); // by kana
        Ui.ok(sort);
        assertKanaOrder(list(a));

        // Reopening the same list shows that the sort choice was stored, not only applied.
        assertKanaOrder(list(open("ItemName", "levelChar", "ItemInfo", "5", "ShowTitle", "N5")));
    }

    private static void assertKanaOrder(ListAdapter words) {
        for (int i = 1; i < words.getCount(); i++) {
            String before = (String) ((Map) words.getItem(i - 1)).get("Hr");
            String after = (String) ((Map) words.getItem(i)).get("Hr");
            // String.compareTo orders by UTF-16 code units, so neighbouring readings may be equal
            // but must never descend.
            assertFalse(before + " > " + after, before.compareTo(after) > 0);
        }
    }

    @Test
    public void wordBookListShowsTheBooksWords() throws Exception {
        // Writes the book into the user word book folder; the leading newline comes before the
        // three word lines.
        File dir = new File(AppUtil.getUserClassifyDir(RuntimeEnvironment.getApplication(), true));
        File book = new File(dir, "trip");
        try (OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(book), StandardCharsets.UTF_8)) {
            w.write("\n駅=えき=名=station\n切符=きっぷ=名=ticket\n山=やま");
        }
        WordBook.getInstance().loadStorageFile("trip"); // as my folder does before it opens the list
        ListAdapter words = list(open("ItemName", "user_classify", "ItemInfo", "trip", "LoadWord", "1", "NoJumpPage", "1"));
        assertEquals(3, words.getCount());
    }

    @Test
    public void scoreSetForTheListIsKept() {
        AppUtil.getPrefsEditor(RuntimeEnvironment.getApplication()).putBoolean("m_bModifyNumber", true).commit();
        explain_activity a = open("ItemName", "numChar", "ItemInfo", "1");
        ListAdapter words = list(a);
        assertTrue(words.getCount() > 0);
        String first = (String) ((Map) words.getItem(0)).get("JN");
        menu(a, R.string.change_wordscore);
        AlertDialog change = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(Ui.clickText(change.getWindow().getDecorView(), "0")); // the score button
        android.app.Dialog picker = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The value selector in the newest dialog is set to 7; the picker is confirmed before the
        // outer dialog so that the chosen score reaches it.
        findSelector(picker.getWindow().getDecorView()).setValue(7);
        Ui.ok((AlertDialog) picker);
        Ui.ok(change);

        // Reloading from storage shows that the first listed word's So was saved as 7.
        WordBook.getInstance().clearEntries();
        WordBook.getInstance().init(RuntimeEnvironment.getApplication(), null);
        for (Object o : WordBook.getInstance().getEntries())
            if (first.equals(((Map) o).get("JN"))) assertEquals("7", ((Map) o).get("So"));
    }

    private static app.popup.ValueSelector findSelector(android.view.View v) {
        // Depth-first search returning the first ValueSelector in the tree, or null if there is
        // none.
        if (v instanceof app.popup.ValueSelector) return (app.popup.ValueSelector) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                app.popup.ValueSelector p = findSelector(((android.view.ViewGroup) v).getChildAt(i));
                if (p != null) return p;
            }
        return null;
    }
}
