/*
 * Exercises the WordBook singleton under Robolectric with external storage mounted. It covers
 * loading the built-in dictionary and user word books, recording answers and history, keeping
 * marks, exporting, score backups and resets. Most tests start from freshBook, which empties the
 * singleton's entries and runs init again. A second freshBook call acts like a restart, so a test
 * can check that what it saved is read back. Word books are plain text files that writeBook puts
 * in the app's user_classify folder, and findEntry looks entries up as Maps by kanji and reading.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import app.speech.ChunkInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WordBookTest {
    private Application app;

    /** A fresh WordBook (as after a new start of the program), loaded through init. */
    static WordBook freshBook(Application app) {
        // Entries are cleared on the shared instance before init so that init starts from an empty
        // book; the tests rely on this to see only what reached storage, not what an earlier test
        // changed in memory.
        WordBook.getInstance().entries = null;
        WordBook book = WordBook.getInstance();
        // No callback is passed here; a test that needs to know when loading finished calls init
        // itself with one, as the first test does.
        book.init(app, null);
        return book;
    }

    static void writeBook(Application app, String name, String text) throws Exception {
        // With storage mounted in setUp, this resolves to the app's external user_classify folder;
        // mkdirs returns false when the folder already exists, and that result is ignored.
        File dir = app.getExternalFilesDir("user_classify");
        dir.mkdirs();
        // Overwrites any file of the same name, so each test fixes the whole content of its book;
        // the tests start each book with an empty first line and separate lines with \n.
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Before
    public void setUp() {
        // Every test starts with storage mounted; the last test switches it to removed on its own.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void initLoadsBuiltInDictionaryAndAUserWordBook() throws Exception {
        WordBook.getInstance().entries = null;
        boolean[] called = {false};
        WordBook book = WordBook.getInstance();
        // The callback only sets called[0]; idling the main looper afterwards lets a callback
        // posted to the main thread run before it is checked.
        book.init(app, () -> called[0] = true);
        ShadowLooper.idleMainLooper();
        assertTrue(called[0]);
        Map mountain = book.findEntry("山", "やま");
        assertEquals("mountain", mountain.get("Ch"));
        assertEquals("5", mountain.get("Hd"));
        // Init is also expected to leave a user dictionary file at the root of the external files
        // folder.
        assertTrue(new File(app.getExternalFilesDir(null), "user_dictionary_en.txt").exists());

        // The book holds a blank first line, a dictionary word with kanji and reading only, a word
        // with empty kanji plus type and meaning, and a dictionary word given its own meaning.
        writeBook(app, "trip", "\n山=やま\n=ラーメン=名=ramen noodles\n犬=いぬ=名=my dog");
        book.loadStorageFile("trip");
        // Three word lines give a count of 3, and the current score for this book also comes to 3.
        assertEquals(3, book.getWordCount());
        assertEquals(3, book.getCurrentScore());
        Map ramen = book.findEntry("", "ラーメン");
        assertEquals("ramen noodles", ramen.get("Ch"));
        // A word not in the dictionary is added as a user row, which carries the USER key.
        assertTrue(ramen.containsKey("USER"));
        // Lid is the word's position among the book's word lines: 山 is the first, so 0, and the
        // export test below checks 2 for the third word.
        assertEquals("0", mountain.get("Lid"));
        // A dictionary word listed with its own meaning keeps the dictionary's and gets UsI.
        Map dog = book.findEntry("犬", "いぬ");
        assertEquals("dog", dog.get("Ch"));
        assertEquals("my dog", dog.get("UsI"));
    }

    @Test
    public void aNewWordSavedWhileNoBookIsLoadedGetsAnIdOfItsOwn() throws Exception {
        WordBook book = freshBook(app);
        // The last entry before saving is kept to check that the new word's ID differs from it.
        Map last = (Map) book.getEntries().get(book.getEntries().size() - 1);
        Map word = new HashMap();
        word.put("JN", "新語");
        word.put("Hr", "しんご");
        word.put("UsI", "new word");
        // An empty book file is created first because saveEntry is handed that file.
        writeBook(app, "new", "");
        assertTrue(book.saveEntry(word, new File(app.getExternalFilesDir("user_classify"), "new")));
        assertFalse(last.get("ID").equals(word.get("ID")));
    }

    @Test
    public void testAnswerChangesScoreAndDateAndSurvivesReload() {
        WordBook book = freshBook(app);
        Map cat = book.findEntry("猫", "ねこ");
        // Two right answers with the reset option bring So to 2 and set Da to today's formatDate.
        book.updateScore(cat, 1, true);
        book.updateScore(cat, 1, true);
        assertEquals("2", cat.get("So"));
        assertEquals(book.formatDate(), cat.get("Da"));
        assertFalse(cat.containsKey("Ne"));
        // A wrong answer with the reset option drops the gain, then counts the miss.
        book.updateScore(cat, -1, true);
        assertEquals("-1", cat.get("So"));
        assertEquals("1", cat.get("Ne"));
        Map fish = book.findEntry("魚", "さかな");
        // Without the reset option a wrong answer is just added: 2 plus -1 leaves So at 1.
        book.updateScore(fish, 2, false);
        book.updateScore(fish, -1, false);
        assertEquals("1", fish.get("So"));
        // These points are the total score that the reload below must read back as 120.
        book.addPoints(120);
        // The end of a test records it, which saves.
        book.addHistory(System.currentTimeMillis() - 60000, 60000, 10, 8, 2);

        // The reload shows that answers, points and the history record all reached storage.
        WordBook reloaded = freshBook(app);
        Map cat2 = reloaded.findEntry("猫", "ねこ");
        assertEquals("-1", cat2.get("So"));
        assertEquals(book.formatDate(), cat2.get("Da"));
        assertEquals("1", cat2.get("Ne"));
        assertEquals("1", reloaded.findEntry("魚", "さかな").get("So"));
        assertEquals(120, reloaded.getTotalScore());
        assertEquals(1, reloaded.getHistory().size());
        ChunkInfo record = (ChunkInfo) reloaded.getHistory().get(0);
        // The record keeps the count 10 as capacity and the 8 right answers as available; getLimit
        // minus getPadding gives 6, which here equals 8 minus 2.
        assertEquals(10, record.getCapacity());
        assertEquals(8, record.available());
        assertEquals(6, record.getLimit() - record.getPadding());
    }

    @Test
    public void parserReadsLinesByTheirFields() {
        WordBook book = freshBook(app);
        // The input has a byte order mark, a blank line, a comment, a line with no '=' and three
        // word lines, the last padded with spaces; only the three word lines are counted.
        String text = "\uFEFF\n# comment\nonlyoneword\n=ハンバーガー=名=a <font color=red>burger</font>\n"
                + "水=みず\n  花=はな=名=blossom  \n";
        book.loadStreamAs(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), "UTF-8", "s");
        assertEquals(3, book.getWordCount());
        // Everything after the third '=' is the meaning.
        Map burger = book.findEntry("", "ハンバーガー");
        assertEquals("a <font color=red>burger</font>", burger.get("Ch"));
        assertEquals("名", burger.get("Ts"));
        assertTrue(burger.containsKey("USER"));
        // Pk is 1 for words of the book just loaded; loading katakana.dz below sets it back to 0
        // on the burger.
        assertEquals("1", book.findEntry("水", "みず").get("Pk"));
        // The padding spaces are trimmed, and a dictionary word's meaning from the book goes into
        // UsI, as in the first test.
        assertEquals("blossom", book.findEntry("花", "はな").get("UsI"));

        // Taken into the dictionary (toUsI): no user row, the meaning is also the user meaning.
        book.loadStream(new ByteArrayInputStream("\n寿司=すし=名=sushi".getBytes(StandardCharsets.UTF_8)), true);
        Map sushi = book.findEntry("寿司", "すし");
        assertFalse(sushi.containsKey("USER"));
        assertEquals("sushi", sushi.get("UsI"));
        // Loading another book clears the flags of the previous one.
        book.loadAsset("katakana.dz");
        assertEquals("0", burger.get("Pk"));
        // After the asset loads, countMarked gives 7, and テレビ is found in the dictionary without a
        // USER key.
        assertEquals(7, book.countMarked());
        assertNull(book.findEntry("", "テレビ").get("USER"));
    }

    @Test
    public void marksPersistInMarksFileAndBookSidecar() throws Exception {
        WordBook book = freshBook(app);
        writeBook(app, "mine", "\n=ラーメン=名=ramen\n山=やま");
        book.loadStorageFile("mine");
        // ラーメン is a word of the book and 川 a dictionary word, so the reload below checks both the
        // marks kept for the dictionary and those kept beside the book.
        book.findEntry("", "ラーメン").put("Mk", "2");
        book.findEntry("", "ラーメン").put("So", "4");
        book.findEntry("川", "かわ").put("Mk", "3");
        // The maps were changed directly, so the dirty flag is raised by hand before saveMarks.
        book.setMarksDirty(true);
        book.saveMarks(true);

        WordBook reloaded = freshBook(app);
        // The dictionary word's mark is back right after init, while the book word's mark and So
        // return only once mine is loaded again.
        assertEquals("3", reloaded.findEntry("川", "かわ").get("Mk"));
        reloaded.loadStorageFile("mine");
        Map ramen = reloaded.findEntry("", "ラーメン");
        assertEquals("2", ramen.get("Mk"));
        assertEquals("4", ramen.get("So"));
        // Bulk change: marks 2 and 3 (bits 1 and 2) are removed.
        assertEquals(2, reloaded.setMarksBulk(6, 0));
        assertFalse(ramen.containsKey("Mk"));
    }

    @Test
    public void exportedWordBookLoadsBackInOrder() throws Exception {
        WordBook book = freshBook(app);
        writeBook(app, "src", "\n花=はな\n=ラーメン=名=ramen\n犬=いぬ");
        book.loadStorageFile("src");
        boolean[] done = {false};
        // The export finishes through the callback, so the loop below idles the main looper and
        // sleeps 20 ms per round, for up to about 4 seconds.
        book.exportWordbook(null, "copy", false, () -> done[0] = true);
        for (int i = 0; i < 200 && !done[0]; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(done[0]);
        String text = new String(Files.readAllBytes(
                new File(app.getExternalFilesDir("user_classify"), "copy").toPath()), StandardCharsets.UTF_8);
        // The exported text keeps the source lines in order and in their own form, blank first
        // line included.
        assertEquals("\n花=はな\n=ラーメン=名=ramen\n犬=いぬ", text);
        book.loadStorageFile("copy");
        assertEquals(3, book.getWordCount());
        assertEquals("2", book.findEntry("犬", "いぬ").get("Lid"));
    }

    @Test
    public void scoreBackupIsOfferedWhenHigherAndRestores() {
        WordBook book = freshBook(app);
        // No backup exists yet, so nothing is offered.
        assertFalse(book.readScoreBackup(false, false, null));
        book.setTotalScore(900);
        // Saving 900 and then 100 leaves a backup holding the higher score, which readScoreBackup
        // offers and writes into slots.
        book.saveScores();
        book.setTotalScore(100);
        book.saveScores();
        int[] slots = new int[5];
        assertTrue(book.readScoreBackup(true, true, slots));
        assertEquals(900, slots[1]);
        // Slot 1 holds the backed-up total; slot 4 is only checked to be above 20000000.
        assertTrue(slots[4] > 20000000);
        assertTrue(book.restoreBackup());
        assertEquals(900, book.getTotalScore());
        // The restored 900 also survives a fresh load, so restoreBackup saves it.
        assertEquals(900, freshBook(app).getTotalScore());
    }

    @Test
    public void pruneHistoryKeepsRecordsYoungerThanTheLimit() {
        WordBook book = freshBook(app);
        long day = 24L * 3600 * 1000;
        // One record is 10 days old and one is a day and a second old: a 7-day limit keeps only
        // the second, and a limit of 0 removes it too.
        book.addHistory(System.currentTimeMillis() - 10 * day, 1000, 5, 5, 0);
        book.addHistory(System.currentTimeMillis() - day - 1000, 1000, 5, 4, 1);
        book.pruneHistory(7);
        assertEquals(1, book.getHistory().size());
        assertEquals(4, ((ChunkInfo) book.getHistory().get(0)).available());
        book.pruneHistory(0);
        assertEquals(0, book.getHistory().size());
    }

    @Test
    public void editedDictionaryIsSavedAndUserRowsRemoved() throws Exception {
        WordBook book = freshBook(app);
        writeBook(app, "b", "\n=ラーメン=名=ramen");
        book.loadStorageFile("b");
        // The returned count equals the size of the list left after removal, and the ramen row is
        // gone from it.
        int count = book.removeUserEntries();
        assertEquals(book.getEntries().size(), count);
        assertNull(book.findEntry("", "ラーメン"));
        book.findEntry("本", "ほん").put("UsI", "a novel");
        // The edited entry is written, so the reload sees the new UsI while Ch stays the
        // dictionary's "book" and other fields such as Hd still load.
        book.updateDictionaryLine(book.findEntry("本", "ほん"));
        WordBook reloaded = freshBook(app);
        assertEquals("a novel", reloaded.findEntry("本", "ほん").get("UsI"));
        assertEquals("book", reloaded.findEntry("本", "ほん").get("Ch"));
        assertNotNull(reloaded.findEntry("山", "やま").get("Hd"));
    }

    @Test
    public void resetToTheDefaultDictionaryKeepsMarksAndScores() {
        WordBook book = freshBook(app);
        Map tree = book.findEntry("木", "き");
        tree.put("UsI", "wood");
        tree.put("Mk", "2");
        // So becomes 3 with reset; saveDictionary writes the UsI change first, and the reset then
        // drops UsI but keeps Mk and So, both in memory and after reload.
        book.updateScore(tree, 3, true);
        book.saveDictionary();
        book.resetUserDictionary();
        Map fresh = book.findEntry("木", "き");
        assertFalse(fresh.containsKey("UsI"));
        assertEquals("2", fresh.get("Mk"));
        assertEquals("3", fresh.get("So"));
        Map reloaded = freshBook(app).findEntry("木", "き");
        assertFalse(reloaded.containsKey("UsI"));
        assertEquals("3", reloaded.get("So"));
        assertEquals("2", reloaded.get("Mk"));
    }

    @Test
    public void withoutStorageTheBuiltInDictionaryStillLoads() {
        // Set after setUp, so only this test runs with storage removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        WordBook book = freshBook(app);
        assertEquals("dog", book.findEntry("犬", "いぬ").get("Ch"));
        // Scoring and saving scores without storage must not throw, and the asset still loads with
        // 10 marked words.
        book.addPoints(10);
        book.saveScores();
        book.loadAsset("jlpt5.dz");
        assertEquals(10, book.countMarked());
    }
}
