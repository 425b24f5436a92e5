/*
 * Drives the quiz screens end to end on the fresh word book that TestWords sets up before each
 * test. Each test picks a test method and question count through pickTest, starts the child screen
 * the host launched, and answers through the screen's views. It then checks the word's score, the
 * WordSelector counters and the history record. Results go back to the host through returnResult,
 * and the host is expected to finish after the last question. Preferences turn off some kinds of
 * question, so the text on screen is enough to find the asked word.
 */
package com.belmeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valrivel.exchange_draw_word;

import app.data.WordBook;
import app.data.WordSelector;
import app.speech.AppUtil;
import app.speech.ChunkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TestHostsTest extends TestWords {
    /**
     * Parallel arrays: index i names the clickable row and the text view of choice i, five choices
     * in all.
     */
    private static final int[] LINES = {R.id.llSelBtnLine1, R.id.llSelBtnLine2, R.id.llSelBtnLine3,
            R.id.llSelBtnLine4, R.id.llSelBtnLine5};
    private static final int[] TEXTS = {R.id.tvSelButton1, R.id.tvSelButton2, R.id.tvSelButton3,
            R.id.tvSelButton4, R.id.tvSelButton5};

    /**
     * The score is stored as a string under "So"; a missing key counts as 0, and a value that is
     * not a number throws NumberFormatException.
     */
    private static int score(Map word) {
        Object so = word.get("So");
        return so == null ? 0 : Integer.parseInt((String) so);
    }

    private static String asked(Activity quiz) {
        return ((TextView) quiz.findViewById(R.id.tvQuiz)).getText().toString();
    }

    /** The word whose meaning the question shows. */
    private static Map askedWord(Activity quiz) {
        // A linear scan over all entries that returns the first whose meaning equals the question
        // text. If two words share a meaning, the first in book order is taken.
        for (Object o : WordBook.getInstance().getEntries())
            if (asked(quiz).equals(WordSelector.getInstance().getMeaning((Map) o))) return (Map) o;
        throw new AssertionError("no word means " + asked(quiz));
    }

    /** Index of the choice that shows the asked word's reading, or of one that doesn't. */
    private static int choice(Activity quiz, boolean right) {
        // Comparing equals(reading) with right picks the first choice that matches when right is
        // true, and the first that does not match when it is false.
        String reading = (String) askedWord(quiz).get("Hr");
        for (int i = 0; i < TEXTS.length; i++)
            if (((TextView) quiz.findViewById(TEXTS[i])).getText().toString().equals(reading) == right) return i;
        throw new AssertionError("no such choice for " + asked(quiz));
    }

    @Test
    public void multipleChoiceAnsweredRightThenWrongScoresAndRecordsHistory() throws Exception {
        // Only the "meaning asked, reading chosen" kind, so the asked word is known from the screen.
        AppUtil.getPrefsEditor(app).putBoolean("m_bTestKindCSM", false).putBoolean("m_bTestKindMSC", false)
                .putBoolean("m_bTestKindHSC", false).putBoolean("m_bTestKindLisen", false).commit();
        ArrayList history = WordBook.getInstance().getHistory();
        // The history is a shared list, so the count before the test is the baseline for the new
        // record.
        int records = history.size();
        // Method 0 with 2 questions on the N4 words.
        Activity host = TestWords.start(test_one_handle.class,
                TestWords.pickTest(0, 2)).get();

        Activity quiz = TestWords.startNext(host, test_activity.class);
        Map first = askedWord(quiz);
        int firstScore = score(first);
        // Clicking the row that shows the reading answers correctly; the settle lets the screen
        // score the answer and finish.
        quiz.findViewById(LINES[choice(quiz, true)]).performClick();
        TestWords.settle(100);
        assertTrue(quiz.isFinishing());
        // The right answer raises the word's score by exactly one from where it started.
        assertEquals(firstScore + 1, score(first));
        // The host only starts the next question after it receives this result.
        TestWords.returnResult(host, quiz);

        quiz = TestWords.startNext(host, test_activity.class);
        Map second = askedWord(quiz);
        quiz.findViewById(LINES[choice(quiz, false)]).performClick();
        TestWords.settle(100);
        // After the wrong answer the word's score reads -1 and its "Ne" value reads "1".
        assertEquals(-1, score(second));
        assertEquals("1", second.get("Ne"));
        // Two questions add a single record, not one per answer.
        assertEquals(records + 1, history.size());
        ChunkInfo record = (ChunkInfo) history.get(history.size() - 1);
        // The record's counts match this session: 2 equals the questions asked, and the two 1s
        // equal the right and the wrong answer.
        assertEquals(2, record.getCapacity());
        assertEquals(1, record.available());
        assertEquals(1, record.getPadding());

        // After the last question a summary dialog shows; its neutral button closes the quiz.
        AlertDialog summary = (AlertDialog) ShadowDialog.getLatestDialog();
        summary.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TestWords.settle(100);
        assertTrue(quiz.isFinishing());
        TestWords.returnResult(host, quiz);
        // Returning the last result ends the host as well.
        assertTrue(host.isFinishing());
    }

    @Test
    public void aQuizOnADictionaryOfThreeWordsStillOpens() throws Exception {
        // Three tab-separated words, fewer than the five choice slots, so the quiz has too few
        // words to fill every choice.
        Files.write(new File(AppUtil.initBaseDir(app, true), "user_dictionary_en.txt").toPath(),
                "猫\tねこ\t名\tcat\n犬\tいぬ\t名\tdog\n鳥\tとり\t名\tbird\n".getBytes(StandardCharsets.UTF_8));
        // Reset and init reload the book so that it includes the dictionary just written.
        WordBook.getInstance().reset(app, false);
        WordBook.getInstance().init(app, null);
        // Words from menu row 6, method 0, one question.
        Activity host = TestWords.start(test_one_handle.class, TestWords.pickTest(6, 0, 1)).get();

        Activity quiz = TestWords.startNext(host, test_activity.class);
        assertFalse(quiz.isFinishing());
        assertFalse(asked(quiz).isEmpty());
    }

    @Test
    public void spellingTestTypedRightScoresAndRecordsHistory() throws Exception {
        ArrayList history = WordBook.getInstance().getHistory();
        int records = history.size();
        Activity host = TestWords.start(test_one_handle.class,
                TestWords.pickTest(3, 1)).get();

        Activity spell = TestWords.startNext(host, spell_activity.class);
        Map word = askedWord(spell);
        EditText input = spell.findViewById(R.id.etSpellWord);
        assertTrue(input.isShown()); // with no hint on, the answer box still shows
        // Types the reading and sends Enter to submit it.
        input.setText((String) word.get("Hr"));
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        TestWords.settle(100);
        assertEquals(1, score(word));
        assertEquals(records + 1, history.size());
        // freshBook zeroes hitCount, so 1 means this answer alone counted as a hit.
        assertEquals(1, WordSelector.getInstance().hitCount);

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TestWords.settle(100);
        // The spell screen reports RESULT_OK to its host after the summary's neutral button.
        assertEquals(Activity.RESULT_OK, shadowOf(spell).getResultCode());
        TestWords.returnResult(host, spell);
        assertTrue(host.isFinishing());
    }

    @Test
    public void runWordTestSpelledByTappingTheBallsScoresAndRecordsHistory() throws Exception {
        // Only the kana kinds, so the balls carry the reading.
        AppUtil.getPrefsEditor(app).putBoolean("m_bTestKindCSM", false).commit();
        ArrayList history = WordBook.getInstance().getHistory();
        int records = history.size();
        Activity host = TestWords.start(run_word_hdltest_activity.class,
                TestWords.pickTest(2, 1)).get();

        Activity run = TestWords.startNext(host, run_word_test_activity.class);
        // The host passes the reading as "ItemName" and the word itself as "HashObject"; the two
        // must agree.
        String reading = run.getIntent().getStringExtra("ItemName");
        Map word = (Map) run.getIntent().getSerializableExtra("HashObject");
        assertEquals(word.get("Hr"), reading);
        // The board has no size yet, so every ball sits in its top left corner; a tap there takes
        // the ball of the letter that is due.
        View board = run.findViewById(R.id.surfaceView1);
        for (int i = 0; i < reading.length(); i++) {
            // One tap per letter at (5, 5), a point inside the top left corner where the existing
            // comment says the balls sit.
            board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
            TestWords.settle(20);
        }
        TestWords.settle(100);
        // tvCorrect counts one for each letter tapped in order.
        assertEquals(String.valueOf(reading.length()), ((TextView) run.findViewById(R.id.tvCorrect)).getText().toString());
        assertEquals(1, WordSelector.getInstance().hitCount);

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TestWords.settle(20);
        // The result intent carries the earned score under "itemscore".
        assertEquals(1, shadowOf(run).getResultIntent().getIntExtra("itemscore", 0));
        TestWords.returnResult(host, run);
        assertTrue(host.isFinishing());
        // The word is looked up again in the book by "JN" and reading, so the check reads the
        // book's own entry.
        assertEquals(1, score(WordBook.getInstance().findEntry((String) word.get("JN"), reading)));
        assertEquals(records + 1, history.size());
        // The new record counts one right answer.
        assertEquals(1, ((ChunkInfo) history.get(history.size() - 1)).available());
    }

    @Test
    public void exchangeTestCaughtAtTheGateScoresAndRecordsHistory() throws Exception {
        AppUtil.getPrefsEditor(app).putBoolean("m_bTestKindCSM", false).commit();
        ArrayList history = WordBook.getInstance().getHistory();
        int records = history.size();
        Activity host = TestWords.start(run_word_hdltest_activity.class,
                TestWords.pickTest(4, 1)).get();

        // Method 4 with one question, started from the run_word_hdltest_activity host.
        Activity exchange = TestWords.startNext(host, exchange_word_test_activity.class);
        Map word = (Map) exchange.getIntent().getSerializableExtra("HashObject");
        exchange_draw_word board = exchange.findViewById(R.id.surfaceView1);
        // A board narrow enough that every falling ball meets the gate in the middle.
        shadowOf(board).getFakeSurfaceHolder().emitSurfaceChanged(0, 60, 300);
        // The board's drawing loop runs this check once a ball has met the gate; under Robolectric
        // the surface never becomes valid, so the test runs it in its place.
        for (int i = 0; i < 250 && WordSelector.getInstance().hitCount == 0; i++) {
            // Up to 250 rounds of about 20 ms, stopping once the first hit is counted.
            TestWords.settle(20);
            board.checkFinished();
        }
        // A longer wait before the summary dialog is fetched.
        TestWords.settle(1600);
        assertEquals(1, WordSelector.getInstance().hitCount);
        assertEquals(1, score(word));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TestWords.settle(20);
        assertEquals(Activity.RESULT_OK, shadowOf(exchange).getResultCode());
        TestWords.returnResult(host, exchange);
        assertTrue(host.isFinishing());
        assertEquals(records + 1, history.size());
    }

    @Test
    public void exchangeWordGivenUpCountsOnceAndIsListedAsWrong() throws Exception {
        AppUtil.getPrefsEditor(app).putBoolean("m_bTestKindCSM", false).commit();
        Activity host = TestWords.start(run_word_hdltest_activity.class,
                TestWords.pickTest(4, 1)).get();
        Activity exchange = TestWords.startNext(host, exchange_word_test_activity.class);
        // Baselines taken after the screen opens, so only the clicks below change them.
        int misses = WordSelector.getInstance().missCount;
        int wrong = WordSelector.getInstance().getWrongCount();
        exchange.findViewById(R.id.ivCrow).performClick();
        // A second click on ivCrow must not count the word again.
        exchange.findViewById(R.id.ivCrow).performClick();
        assertEquals(misses + 1, WordSelector.getInstance().missCount);
        assertEquals(wrong + 1, WordSelector.getInstance().getWrongCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void memoryPairsAllMatchedScoreTheWordsAndRecordHistory() throws Exception {
        // A board of 2 columns by 4 rows holds 8 cards, the 4 pairs that the count of 4 below asks
        // for.
        AppUtil.getPrefsEditor(app).putInt("test_turn_col", 2).putInt("test_turn_row", 4).commit();
        ArrayList history = WordBook.getInstance().getHistory();
        int records = history.size();
        // Baseline for checking that matching the pairs raises the total score.
        int total = WordBook.getInstance().getTotalScore();
        Activity memory = TestWords.start(memory_test_activity.class,
                TestWords.pickTest(5, 4)).get();

        // The dealt board: each cell holds pair*100+face, cell (x,y) is the button with id x*100+y.
        Field dealt = memory_test_activity.class.getDeclaredField("cards");
        dealt.setAccessible(true);
        int[][] cards = (int[][]) dealt.get(memory);
        // A face-down card shows its edge, so the cards that touch show apart.
        Bitmap card = Ui.picture(memory.findViewById(0));
        // NATIVE graphics mode draws real pixels, so the pixel one in from the edge can differ
        // from the centre pixel.
        assertNotEquals(card.getPixel(1, card.getHeight() / 2), card.getPixel(card.getWidth() / 2, card.getHeight() / 2));
        // For each pair, clicks both of its cells: for example, a cell holding 302 belongs to pair
        // 302 / 100 = 3. The 700 ms wait gives each matched pair time to be handled before the
        // next pair is clicked.
        for (int pair = 0; pair < 4; pair++) {
            for (int x = 0; x < 2; x++)
                for (int y = 0; y < 4; y++)
                    if (cards[x][y] / 100 == pair) memory.findViewById(x * 100 + y).performClick();
            TestWords.settle(700);
        }
        // All four pairs count as correct.
        assertEquals("4", ((TextView) memory.findViewById(R.id.tvCorrect)).getText().toString());
        assertEquals(records + 1, history.size());
        assertTrue(WordBook.getInstance().getTotalScore() > total);

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TestWords.settle(20);
        assertTrue(memory.isFinishing());
    }

    @Test
    public void spellingTakesTheWordInKanjiButMarksAWrongSpellingAsMissed() throws Exception {
        // Spelling method with two questions.
        Activity host = TestWords.start(test_one_handle.class,
                TestWords.pickTest(3, 2)).get();
        Activity spell = TestWords.startNext(host, spell_activity.class);
        Map first = askedWord(spell);
        EditText input = spell.findViewById(R.id.etSpellWord);
        // Types the "JN" form instead of the reading, and the answer still scores 1.
        input.setText((String) first.get("JN"));
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        TestWords.settle(100);
        assertEquals(1, score(first));
        TestWords.returnResult(host, spell);

        spell = TestWords.startNext(host, spell_activity.class);
        Map second = askedWord(spell);
        input = spell.findViewById(R.id.etSpellWord);
        // A leading "x" makes the answer wrong. Because freshBook cleared the counters, the miss
        // and wrong counts are exactly 1.
        input.setText("x" + second.get("Hr"));
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        TestWords.settle(100);
        assertEquals(-1, score(second));
        assertEquals(1, WordSelector.getInstance().missCount);
        assertEquals(1, WordSelector.getInstance().getWrongCount());
        assertEquals("1", second.get("Ne"));
    }
}
