/*
 * Robolectric tests of the folder screen, opened from the main screen, with static helpers that
 * WordBookStoreTest also imports. setUp wipes the static state kept by FolderStore,
 * ClassifyManager and the FileProvider so each test starts on fresh storage. The helpers open
 * screens, read list titles from the adapter, find laid-out rows, walk dialog views for EditTexts,
 * press dialog buttons and answer the document picker. Most helpers end with settle, because the
 * screens finish their work in background threads that post back to the main looper.
 */
package com.ralrodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.belmeza.MainActivity;
import com.belmeza.R;
import com.belmeza.explain_activity;
import com.belmeza.word_notebook;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.data.WordBook;
import app.speech.AppUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MyFolderTest {

    @Before
    public void setUp() throws Exception {
        // Storage is reported as mounted before the base directory is set up below.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The stores keep what they found in statics; each test starts on fresh storage.
        FolderStore.reset();
        ClassifyManager.clearCache();
        // Sets the private static "exists" flag to false on both classes by reflection; renaming
        // that field makes getDeclaredField throw and every test fails in setUp.
        for (Class<?> c : new Class<?>[] { FolderStore.class, ClassifyManager.class }) {
            Field f = c.getDeclaredField("exists");
            f.setAccessible(true);
            f.set(null, false);
        }
        // Runs after the resets so the base directory is set up again from scratch.
        AppUtil.initBaseDir(RuntimeEnvironment.getApplication(), true);
        // So does the file provider with the folders it serves.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The provider caches its path mapping per authority in this static map; clearing it makes
        // getUriForFile build the mapping again for this test's directories.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Up to 50 rounds of draining the main looper and sleeping 10 ms, about half a second, so
     * background threads can post their results; an interrupt ends the wait early.
     */
    public static void settle() {
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Presses a main screen button and opens the screen it starts. */
    public static <T extends Activity> ActivityController<T> openFromMain(int button, Class<T> expected) {
        // setup drives the activity through create, start and resume and makes it visible.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        main.findViewById(button).performClick();
        // getNextStartedActivity removes the intent it returns; if the click started nothing it is
        // null and the next line throws.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // The target is built with the same intent so it receives the extras the main screen put
        // on it.
        ActivityController<T> controller = Robolectric.buildActivity(expected, intent).setup();
        settle();
        return controller;
    }

    public static ActivityController<myfolder_activity> openFolder(int button) {
        ActivityController<myfolder_activity> folder = openFromMain(button, myfolder_activity.class);
        // The read-me opens by itself the first time.
        AlertDialog readme = (AlertDialog) ShadowDialog.getLatestDialog();
        // Only a dialog still showing is dismissed, so a screen that showed no read-me is left
        // alone.
        if (readme != null && readme.isShowing()) readme.dismiss();
        return folder;
    }

    /**
     * Reads the adapter's items rather than the views, so rows not laid out are included; the cast
     * fails if the adapter holds anything but ClassifyItem.
     */
    public static List<String> titles(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(((ClassifyItem) list.getAdapter().getItem(i)).name);
        return out;
    }

    /** The row of the entry called name, laid out. */
    public static View row(ListView list, String name) {
        settle();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            TextView t = child.findViewById(R.id.row1_text_view);
            if (name.equals(t.getText().toString())) return child;
        }
        return null;
    }

    public static void clickRow(ListView list, String name) {
        // The click goes to the row's inner layout, the view that carries the row's click
        // handling.
        row(list, name).findViewById(R.id.row_linear_layout).performClick();
        settle();
    }

    /**
     * Depth-first in layout order, so index 0 is the first EditText drawn in the dialog; the tests
     * rely on those indexes.
     */
    public static List<EditText> edits(View v) {
        List<EditText> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** Presses a dialog button and lets its click run. */
    public static void press(AlertDialog dialog, int which) {
        // getButton returns null when the dialog has no such button, so pressing it then throws.
        dialog.getButton(which).performClick();
        settle();
    }

    public static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static String read(File f) throws Exception {
        // Reads the whole file and decodes it as UTF-8, matching how the tests write files.
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * One pass through create, rename, move, delete and open on the root of the folder, then the
     * save when the screen stops.
     */
    @Test
    public void createsRenamesMovesDeletesAndOpensEntries() throws Exception {
        ActivityController<myfolder_activity> controller = openFolder(R.id.btnMyFolder);
        myfolder_activity folder = controller.get();
        ListView list = folder.getListView();
        // The three entries a fresh folder starts with.
        assertEquals(List.of("My notes", "Vocabulary memo", "Lessons"), titles(list));

        // create
        folder.findViewById(R.id.ivNewItem).performClick();
        AlertDialog dialog = latestDialog();
        List<EditText> fields = edits(dialog.getWindow().getDecorView());
        // Field 0 becomes the file name and field 2 the title, as the next assertions show; field
        // 1 is left empty.
        fields.get(0).setText("lesson1");
        fields.get(2).setText("Lesson one");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // The entry's file gets ".html" added to the name from field 0.
        File lesson = new File(AppUtil.getGrammarDir(folder, false), "lesson1.html");
        assertTrue(lesson.exists());
        // A new entry is appended after the three existing ones, at index 3.
        assertEquals("Lesson one", titles(list).get(3));

        // rename
        row(list, "Lesson one").findViewById(R.id.modify).performClick();
        // Renaming goes through the row's modify icon and then its pop-up menu.
        Popups.click(folder.getString(R.string.properties_name));
        dialog = latestDialog();
        edits(dialog.getWindow().getDecorView()).get(0).setText("Lesson 1");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Lesson 1", titles(list).get(3));

        // move: cut it here, open the Lessons folder and paste it there
        folder.findViewById(R.id.ivMenu).performClick();
        // Clipboard mode must be on before a row can be selected for cutting.
        Popups.click(folder.getString(R.string.mynote_clipboard));
        clickRow(list, "Lesson 1");
        folder.findViewById(R.id.ivCut).performClick();
        settle();
        assertFalse(titles(list).contains("Lesson 1"));
        // the cut entry still waits to be pasted after the screen was left for a moment
        controller.pause().resume();
        clickRow(list, "Lessons");
        folder.findViewById(R.id.ivPaste).performClick();
        settle();
        // Inside Lessons the moved entry is the only one.
        assertEquals(List.of("Lesson 1"), titles(list));
        // The clipboard bar is closed first, then the back button returns to the root.
        folder.findViewById(R.id.ivClose).performClick();
        folder.findViewById(R.id.ivBack2Prev).performClick();
        settle();
        assertEquals(List.of("My notes", "Vocabulary memo", "Lessons"), titles(list));
        String base = AppUtil.initBaseDir(folder, false);
        // The moved entry is stored in the Lessons folder's own file, by its new name.
        assertTrue(read(new File(base, "lessons.xml")).contains("name=\"Lesson 1\""));

        // delete, file and entry
        File memo = new File(AppUtil.getGrammarDir(folder, true), "vocabulary.txt");
        // The memo gets a real file so the test can see that deleting the entry deletes the file
        // too.
        Files.write(memo.toPath(), "memo".getBytes(StandardCharsets.UTF_8));
        row(list, "Vocabulary memo").findViewById(R.id.modify).performClick();
        Popups.click(folder.getString(R.string.delete_name));
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        settle();
        assertEquals(List.of("My notes", "Lessons"), titles(list));
        assertFalse(memo.exists());

        // open: a note opens in the note editor, created on first open
        clickRow(list, "My notes");
        Intent open = shadowOf(folder).getNextStartedActivity();
        assertEquals(word_notebook.class.getName(), open.getComponent().getClassName());
        // The note's file is passed under "a_file" and exists by the time the editor is started.
        assertTrue(new File(open.getStringExtra("a_file")).exists());
        assertEquals("My notes", open.getStringExtra("title"));

        // the changes are kept when the screen goes
        controller.pause().stop();
        String saved = read(new File(base, "myfolder.xml"));
        assertTrue(saved.contains("My notes"));
        assertFalse(saved.contains("Vocabulary memo"));
        assertFalse(saved.contains("Lesson 1"));
    }

    /** Answers the document picker with a text file handed out through the app's file provider. */
    public static void answerDocumentPicker(Activity activity, File file) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        assertEquals("text/plain", request.intent.getType());
        Uri uri = FileProvider.getUriForFile(activity, "com.belmeza.provider", file);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        settle();
    }

    public static File wordList(Activity a, String name, String text) throws Exception {
        // The file goes under the app's external files dir in "picked", where the provider can
        // serve it.
        File dir = a.getExternalFilesDir("picked");
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * Imports a text file through the menu's import dialog, then opens the new book as a word
     * list.
     */
    @Test
    public void importsATextWordListAsABookAndOpensItAsAWordList() throws Exception {
        ActivityController<myfolder_activity> controller = openFolder(R.id.btnMyClassify);
        myfolder_activity books = controller.get();
        ListView list = books.getListView();
        books.findViewById(R.id.ivMenu).performClick();
        Popups.click(books.getString(R.string.ugp_imports));
        // The first choice of the import dialog, then its neutral button, opens the document
        // picker.
        shadowOf(latestDialog()).clickOnItem(0);
        press(latestDialog(), DialogInterface.BUTTON_NEUTRAL);
        // Two lines, each with four fields separated by "="; the book is named after the file
        // without ".txt".
        answerDocumentPicker(books, wordList(books, "animals.txt", "猫=ねこ=名=cat\n犬=いぬ=名=dog\n"));
        assertEquals(List.of("animals"), titles(list));
        File book = new File(AppUtil.getUserClassifyDir(books, false), "animals");
        assertTrue(book.exists());

        clickRow(list, "animals");
        Intent open = shadowOf(books).getNextStartedActivity();
        assertEquals(explain_activity.class.getName(), open.getComponent().getClassName());
        // The word list gets the book through the "HashObject" extra, a map that names the list
        // type, the book and its file.
        HashMap<?, ?> word = (HashMap<?, ?>) open.getSerializableExtra("HashObject");
        assertEquals("user_classify", word.get("ItemName"));
        assertEquals("animals", word.get("ItemInfo"));
        assertEquals(book.getAbsolutePath(), word.get("filepath"));
        // Both lines of the text file were loaded as words.
        assertEquals(2, WordBook.getInstance().getWordCount());
        // Back from the word list, the row shows the book's word count.
        controller.pause().resume();
        // The count is read from the laid-out row after resume, so the screen must refresh it when
        // it comes back.
        assertEquals("2", ((TextView) row(list, "animals").findViewById(R.id.tvWordNumber)).getText().toString());
    }

    /**
     * Marks two words, exports marked words through the import dialog's third choice, and checks
     * the book it writes.
     */
    @Test
    public void exportsMarkedWordsAsANewBook() throws Exception {
        myfolder_activity books = openFolder(R.id.btnMyClassify).get();
        // Two dictionary words carry star marks (the star pop-up keeps the mark in "Mk").
        Map<String, String> cat = findWord("猫"), dog = findWord("犬");
        // findWord returns the live entry, so these puts change the words WordBook holds.
        cat.put("Mk", "1");
        dog.put("Mk", "3");
        books.findViewById(R.id.ivMenu).performClick();
        Popups.click(books.getString(R.string.ugp_imports));
        shadowOf(latestDialog()).clickOnItem(2);
        AlertDialog name = latestDialog();
        edits(name.getWindow().getDecorView()).get(0).setText("starred");
        press(name, DialogInterface.BUTTON_POSITIVE);
        // Export runs in the background, so this polls for up to 200 settle rounds until the new
        // title appears.
        for (int i = 0; i < 200 && !titles(books.getListView()).contains("starred"); i++) settle();
        assertEquals(List.of("starred"), titles(books.getListView()));
        String book = read(new File(AppUtil.getUserClassifyDir(books, false), "starred"));
        // Exactly one line per marked word, each beginning with the word, then "=" and its "Hr"
        // value.
        assertEquals(2, book.trim().split("\n").length);
        assertTrue(book.contains("猫=" + cat.get("Hr")));
        assertTrue(book.contains("犬=" + dog.get("Hr")));
    }

    /**
     * Saves two books from the word list and checks that the row's word menu offers them at once,
     * in save order.
     */
    @Test
    public void booksSavedFromAWordListAreOfferedAtOnceAndListed() throws Exception {
        WordBook.getInstance().init(RuntimeEnvironment.getApplication(), null);
        findWord("猫").put("Mk", "1");
        explain_activity words = openFromMain(R.id.btnCollectPage, explain_activity.class).get();
        for (String name : List.of("trip", "food")) {
            words.findViewById(R.id.ivMenu).performClick();
            Popups.click(words.getString(R.string.save_as));
            edits(latestDialog().getWindow().getDecorView()).get(0).setText(name);
            press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        }
        // The word menu of a row (the icon after its word) offers the books at once.
        ListView list = words.findViewById(R.id.list);
        // getView builds a row outside the list, so it is measured 480 px wide with free height
        // and laid out by hand to give the word view a width.
        View row = list.getAdapter().getView(0, null, list);
        row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        row.layout(0, 0, 480, row.getMeasuredHeight());
        TextView word = row.findViewById(R.id.ItemName);
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
            word.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, word.getWidth() - 1, 1, 0));
        Popups.click(words.getString(R.string.put_on_classify));
        assertEquals(words.getString(R.string.put_on_classify), shadowOf(latestDialog()).getTitle().toString());
        // The dialog lists the books in the order they were saved.
        assertEquals(List.of("trip", "food"), List.of(shadowOf(latestDialog()).getItems()));
        assertEquals(List.of("trip", "food"), titles(openFolder(R.id.btnMyClassify).get().getListView()));
    }

    @SuppressWarnings("unchecked")
    public static Map<String, String> findWord(String jn) {
        for (Object o : WordBook.getInstance().getEntries()) {
            Map<String, String> m = (Map<String, String>) o;
            if (m != null && jn.equals(m.get("JN"))) return m;
        }
        throw new AssertionError("no word " + jn);
    }

    /**
     * The folder reopens where it was left, and a saved path that cannot be read is dropped.
     */
    @Test
    public void reopensInTheFolderLeftLastAndDropsABrokenPath() throws Exception {
        ActivityController<myfolder_activity> first = openFolder(R.id.btnMyFolder);
        clickRow(first.get().getListView(), "Lessons");
        // Destroying the screen saves the current path in the "myfolder" preference.
        first.pause().stop().destroy();
        String saved = AppUtil.getPrefs(first.get()).getString("myfolder", null);
        // The saved value joins its fields with "','", starting with the folder's name and ending
        // with its file and "F".
        assertTrue(saved.startsWith("Lessons','") && saved.endsWith("lessons.xml','F"));

        myfolder_activity again = openFolder(R.id.btnMyFolder).get();
        android.widget.Spinner path = again.findViewById(R.id.spItemTitle);
        // The path spinner holds the root and Lessons, with Lessons selected and the back button
        // shown.
        assertEquals(2, path.getCount());
        assertEquals("Lessons", path.getSelectedItem());
        assertEquals(View.VISIBLE, again.findViewById(R.id.ivBack2Prev).getVisibility());

        // A saved path that lost a field is dropped, and the folder opens at its root.
        AppUtil.getPrefsEditor(again).putString("myfolder", "Lessons','/x/lessons.xml").commit();
        myfolder_activity root = openFolder(R.id.btnMyFolder).get();
        assertEquals(1, ((android.widget.Spinner) root.findViewById(R.id.spItemTitle)).getCount());
        // The broken value is removed from the preferences, not just ignored.
        assertNull(AppUtil.getPrefs(root).getString("myfolder", null));
        assertEquals(List.of("My notes", "Vocabulary memo", "Lessons"), titles(root.getListView()));
    }

    @Test
    public void folderFileKeepsMarkupInNamesAndTheEntryFlags() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "folder.xml");
        // The name, path and label carry "&", "<", ">", quotes and apostrophes, which must be
        // escaped in the file and restored on reading.
        ClassifyItem item = new ClassifyItem("Tom & Jerry <\"notes\">");
        item.type = ItemType.eText;
        item.path = "/a/b's.txt";
        item.label = "it's <b>bold</b>";
        item.checked = true;
        item.visible = false;
        item.setOrder(7);
        ClassifyItem plain = new ClassifyItem("plain");
        plain.type = ItemType.eWordBook;
        new FolderStore().writeXml(file, List.of(item, plain));
        List<ClassifyItem> back = new FolderStore().readEntries(file);
        assertEquals(2, back.size());
        ClassifyItem got = back.get(0);
        assertEquals("Tom & Jerry <\"notes\">", got.name);
        assertEquals("it's <b>bold</b>", got.label);
        assertEquals("/a/b's.txt", got.path);
        assertEquals(ItemType.eText, got.type);
        assertEquals(7, got.getOrder());
        assertTrue(got.checked);
        assertFalse(got.visible);
        // autoOpen was never set on the item, so it must read back as false.
        assertFalse(got.autoOpen);
        // Flags left at their defaults are not written and read back as the defaults.
        assertTrue(back.get(1).visible);
        assertFalse(back.get(1).checked);
        assertEquals(ItemType.eWordBook, back.get(1).type);
    }
}
