/*
 * Covers two editors opened from a word list's menu. In the wrong-answer history, unticking a word
 * drops it from the wrong list. In the word book editor, imported, deleted, dragged and unticked
 * rows decide what is written back to the book file. Both work on the shared WordBook entries and
 * read the resulting order back through WordSelector's filtered words. TestWords supplies the app,
 * the word data and the helpers that start the next activity and settle the looper.
 */
package com.belmeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.data.WordBook;
import app.data.WordSelector;

import com.belrevel.StarSwatchView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EditingTest extends TestWords {

    /** The clickable view in root that shows text, or holds a child that does. */
    private static View withText(View root, String text) {
        // A matching text view is returned through its nearest clickable ancestor, or the topmost
        // view if none is clickable, because the click may be handled by a container.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            View v = root;
            while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
            return v;
        }
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = withText(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        return null;
    }

    /** The star swatches in the order the palette lays them out. */
    private static void swatches(View root, List<StarSwatchView> found) {
        // Collects depth-first, so the list order matches the palette's child order.
        if (root instanceof StarSwatchView) found.add((StarSwatchView) root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) swatches(((ViewGroup) root).getChildAt(i), found);
    }

    private View latestPopup() {
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertNotNull(popup);
        return popup.getContentView();
    }

    private static String readings(List words) {
        StringBuilder sb = new StringBuilder();
        // Joins the Hr readings with single spaces, so an order can be compared as one string such
        // as やま いぬ かわ.
        for (Object w : words) sb.append(((Map) w).get("Hr")).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void wrongAnswersUncheckedInTheHistoryLeaveTheWrongList() {
        Map dog = WordBook.getInstance().findEntry("犬", "いぬ");
        Map river = WordBook.getInstance().findEntry("川", "かわ");
        // A score change of -1 on both words puts them in the wrong-answer history, giving it
        // exactly two rows.
        WordBook.getInstance().updateScore(dog, -1, true);
        WordBook.getInstance().updateScore(river, -1, true);
        // The wrong-answer list opens the history editor from its menu.
        explain_activity wrong = ExplainActivityTest.open("ItemName", "WrongRecAnswer");
        ExplainActivityTest.menu(wrong, R.string.clear_selwrongrec);
        Activity history = TestWords.startNext(wrong, edit_history_activity.class);
        ListView list = history.findViewById(R.id.list6);
        assertEquals(2, list.getAdapter().getCount());
        // Rows are matched by identity with the WordBook map, since the history's order is not
        // fixed here.
        int row = list.getAdapter().getItem(0) == dog ? 0 : 1;
        list.getAdapter().getView(row, null, list).findViewById(R.id.ItemTexts).performClick();
        // Unticking removes the Ne key from the entry, and that key is what the wrong-answer
        // selection checks.
        assertFalse(dog.containsKey("Ne"));

        WordSelector.getInstance().selectByMode(WordSelector.SelectionMode.eWrongRec);
        assertEquals(List.of(river), WordSelector.getInstance().getFilteredWords());
    }

    @Test
    public void wordBookReorderedTrimmedAndGrownIsSaved() throws Exception {
        File dir = app.getExternalFilesDir("user_classify");
        dir.mkdirs();
        File book = new File(dir, "trip");
        // The file starts with a newline and holds three words, one with an empty kanji field; 川
        // is marked with star 2 but is not in the book.
        Files.write(book.toPath(), "\n山=やま\n=ラーメン=名=ramen noodles\n犬=いぬ=名=my dog".getBytes(StandardCharsets.UTF_8));
        WordBook.getInstance().findEntry("川", "かわ").put("Mk", "2");
        // The book's word list, opened as my folder opens it, starts the editor from its menu.
        WordBook.getInstance().loadFileByName(book);
        explain_activity words = ExplainActivityTest.open("ItemName", "user_classify", "ItemInfo", "trip",
                "filepath", book.getAbsolutePath(), "editable", "1", "NoJumpPage", "1");
        ExplainActivityTest.menu(words, R.string.edit_user_classify);
        Activity editor = TestWords.startNext(words, editUserGroup_activity.class);
        ListView list = editor.findViewById(android.R.id.list);

        // Import the words marked with star 2.
        editor.findViewById(R.id.btnImportStar).performClick();
        TestWords.settle(20);
        List<StarSwatchView> stars = new ArrayList<>();
        swatches(latestPopup(), stars);
        // Index 1 is star 2, since the swatches run from star 1 to 5; this imports 川, so かわ
        // follows the book's own words.
        stars.get(1).performClick(); // stars 1 to 5
        // Sort by the book's order, where rows can be dragged.
        editor.findViewById(R.id.ivMenu).performClick();
        withText(latestPopup(), editor.getString(R.string.ugp_sort)).performClick();
        TestWords.settle(20);
        assertEquals("やま ラーメン いぬ かわ", readings(WordSelector.getInstance().getFilteredWords()));

        // Delete the word the user added.
        list.getAdapter().getView(1, null, list).findViewById(R.id.ItemTexts).performClick();
        // Row 1 in book order is ラーメン, the entry with no kanji.
        withText(latestPopup(), editor.getString(R.string.delete_name)).performClick();
        TestWords.settle(20);
        assertEquals("やま いぬ かわ", readings(WordSelector.getInstance().getFilteredWords()));

        // Drag the first row two rows down.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        // The list must be measured and laid out before touches can find rows, and 480 by 800
        // pixels gives room for the three rows.
        list.layout(0, 0, 480, 800);
        int rowHeight = list.getChildAt(0).getHeight();
        long down = SystemClock.uptimeMillis();
        // Moving only after the long-press timeout plus 100 ms starts a drag rather than a scroll.
        long late = down + ViewConfiguration.getLongPressTimeout() + 100;
        float y = rowHeight / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, late, MotionEvent.ACTION_MOVE, 10, y + rowHeight, 0));
        // Released two row heights below the press, so the first row, やま, lands at index 2.
        list.dispatchTouchEvent(MotionEvent.obtain(down, late, MotionEvent.ACTION_UP, 10, y + 2 * rowHeight, 0));
        assertEquals("いぬ かわ やま", readings(WordSelector.getInstance().getFilteredWords()));
        // Untick the last row; it leaves the book though the sorted view still shows it.
        list.getAdapter().getView(2, null, list).findViewById(R.id.ItemCheckBox).performClick();

        // Confirming the save dialog writes the file; the editor finishes once saving is done, so
        // the looper is settled up to 100 times.
        editor.findViewById(R.id.ivBack2Main).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 100 && !editor.isFinishing(); i++) TestWords.settle(20);
        assertTrue(editor.isFinishing());
        String saved = new String(Files.readAllBytes(book.toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.indexOf("いぬ") < saved.indexOf("かわ"));
        // The deleted ラーメン and the unticked やま are both absent from the file, while the dragged
        // order, いぬ before かわ, is kept.
        assertFalse(saved, saved.contains("ラーメン") || saved.contains("やま"));
    }
}
