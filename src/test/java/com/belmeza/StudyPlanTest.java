/*
 * Exercises the study plan screen and the screens it opens: the learning plan form, the progress
 * grid, the test records and the daily mission. It extends TestWords, using its app context and
 * its start, startNext and settle helpers. setUp builds a fresh studyplan_activity before every
 * test. A plan is checked through the preferences it writes and through the intents it starts,
 * whose "HashObject" extra is a map naming the words the next screen lists. Several tests seed
 * WordBook directly with scores or history, so that the expected counts can be derived from known
 * numbers.
 */
package com.belmeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import app.data.WordBook;
import app.data.WordSelector;
import app.speech.AppUtil;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StudyPlanTest extends TestWords {
    /**
     * The plan screen each test starts from.
     */
    private Activity plan;

    @Before
    public void setUp() {
        // A new plan activity for every test, so intents started in one test are never left queued
        // for the next.
        plan = TestWords.start(studyplan_activity.class, null).get();
    }

    /**
     * The word list receives its selection as a serializable Map under "HashObject". The raw Map
     * lets tests read keys such as "ItemName" and "ItemInfo" without further casts.
     */
    private static Map hashObject(Intent intent) {
        return (Map) intent.getSerializableExtra("HashObject");
    }

    @Test
    public void planSetOnItsScreenSelectsTheCurrentUnitsWords() throws Exception {
        plan.findViewById(R.id.btnLearningPlan).performClick();
        Activity settings = TestWords.startNext(plan, learningPlan.class);
        // All four number settings are labelled with the edit string, so the form opens ready for
        // editing.
        for (int id : new int[] {R.id.btnLearningquality, R.id.btnLearningAtleast, R.id.btnTestCount, R.id.btnTimeLimit})
            assertEquals(app.getString(R.string.edit_name), ((TextView) settings.findViewById(id)).getText().toString());
        Spinner object = settings.findViewById(R.id.learningobject_spinner);
        // The built-in objects follow the user's word books; index 5 is level N4.
        object.setSelection(object.getAdapter().getCount() - 9 + 5);
        // Lets the spinner's selection be handled before the period is picked and the form is
        // saved.
        TestWords.settle(20);
        settings.findViewById(R.id.RBbyWeek).performClick();
        settings.findViewById(R.id.btnOK).performClick();
        assertTrue(settings.isFinishing());
        SharedPreferences prefs = AppUtil.getPrefs(app);
        // The saved index counts only the built-in objects. With 12 spinner entries, position 12 −
        // 9 + 5 = 8 is the sixth built-in object and is stored as 5; the user's books ahead of it
        // are not counted.
        assertEquals(5, prefs.getInt("m_nLearningObjectSelect", 0));
        // Choosing by-week stores learning unit 1.
        assertEquals(1, prefs.getInt("m_nLearningUnit", 0));

        plan.findViewById(R.id.btnCurLearningWord).performClick();
        // The longer wait gives the plan time to pick the current unit before the word list is
        // started.
        TestWords.settle(300);
        Intent words = shadowOf(plan).getNextStartedActivity();
        assertEquals(explain_activity.class.getName(), words.getComponent().getClassName());
        // The current unit goes to the word list as a user-defined selection with ItemInfo "0".
        assertEquals("userdefined", hashObject(words).get("ItemName"));
        assertEquals("0", hashObject(words).get("ItemInfo"));
        // The word list it opens shows this week's unit: the plan's first words, all of level N4.
        int n4 = WordSelector.getInstance().getPresetList(5).size();
        ListAdapter unit = ((android.widget.ListView) TestWords.start(explain_activity.class, words).get()
                .findViewById(R.id.list)).getAdapter();
        // The unit size is the learning quality setting (5 when unset) capped by the size of the
        // N4 list. At 5 words a unit the list shows 5 rows; a 3-word N4 list would show 3.
        assertEquals(Math.min(prefs.getInt("m_nLearningQuality", 5), n4), unit.getCount());
        // Every listed word must have "Hd" equal to "4", the level chosen through object index 5.
        for (int i = 0; i < unit.getCount(); i++) assertEquals("4", ((Map) unit.getItem(i)).get("Hd"));
    }

    @Test
    public void backAsksOnlyWhenThePlanChanged() throws Exception {
        plan.findViewById(R.id.btnLearningPlan).performClick();
        Activity unchanged = TestWords.startNext(plan, learningPlan.class);
        TestWords.settle(20);
        // Nothing was changed since the form opened, so back closes it without asking.
        unchanged.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(unchanged.isFinishing());

        plan.findViewById(R.id.btnLearningPlan).performClick();
        Activity settings = TestWords.startNext(plan, learningPlan.class);
        TestWords.settle(20);
        // Switching to by-month counts as a change, so back now raises a confirmation dialog and
        // leaves the form open.
        settings.findViewById(R.id.RBbyMonth).performClick();
        settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(!settings.isFinishing());
    }

    @Test
    public void progressGridListsThePlansPeriodsAndOpensOne() throws Exception {
        // Seeds object 5, 3 words a period and a start date of now, so the grid's size follows
        // from the N4 list alone.
        AppUtil.getPrefsEditor(app).putInt("m_nLearningObjectSelect", 5).putInt("m_nLearningQuality", 3)
                .putLong("m_beginningDate", System.currentTimeMillis()).commit();
        plan.findViewById(R.id.btnLearningProgress).performClick();
        TestWords.settle(300);
        Activity progress = TestWords.startNext(plan, learningProgress.class);
        GridView grid = progress.findViewById(R.id.gridView);
        // (words + 2) / 3 divides the word count by 3 and rounds up. For example, 10 words make 4
        // periods, and the grid then holds 5 + 5 × 4 = 25 cells.
        int words = WordSelector.getInstance().getPresetList(5).size();
        // A header row, then five cells a period: start, end, words, learned and a face.
        assertEquals(5 + 5 * ((words + 2) / 3), grid.getAdapter().getCount());
        // Cell 7 is the third cell of the first period row, its word count. The regex drops
        // everything from the first non-digit onward, so "3 words" compares as "3".
        assertEquals("3", grid.getAdapter().getItem(2 + 5).toString().trim().replaceAll("\\D.*", ""));

        // Cell 6 is the second cell of the first period row. Clicking its text opens that period's
        // words with ItemInfo "1", where the current-unit button sent "0".
        grid.getAdapter().getView(6, null, grid).findViewById(R.id.drowtext).performClick();
        Intent period = shadowOf(progress).getNextStartedActivity();
        assertEquals(explain_activity.class.getName(), period.getComponent().getClassName());
        assertEquals("1", hashObject(period).get("ItemInfo"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp")
    public void testRecordsAreListedNewestFirstAndCleared() throws Exception {
        long now = System.currentTimeMillis();
        // The summary counts the questions asked, the right ones being those not wrong.
        int asked = WordBook.getInstance().correctCount + 15, wrong = WordBook.getInstance().wrongCount + 3;
        // Seeds two sessions. The older one, a minute ago, lasted 95000 ms, with 10 asked, 7 right
        // and 3 wrong. The newer one, now, lasted 30000 ms, with 5 asked and all right. Together
        // they add 15 asked and 3 wrong to the summary.
        WordBook.getInstance().addHistory(now - 60000, 95000, 10, 7, 3);
        WordBook.getInstance().addHistory(now, 30000, 5, 5, 0);
        plan.findViewById(R.id.btnLearningRecord).performClick();
        Activity records = TestWords.startNext(plan, learningRecord.class);
        String summary = ((TextView) records.findViewById(R.id.SummaryScore2)).getText().toString();
        assertTrue(summary, summary.startsWith("Found " + asked + " words, right: " + (asked - wrong) + ", wrong: " + wrong + ","));
        ListAdapter cells = ((GridView) records.findViewById(R.id.gridView)).getAdapter();
        // Six columns: a header row plus one row per record gives 6 × 3 = 18 cells. Cells 6 to 11
        // hold the newer record and 12 to 17 the older one, which is how newest-first is checked.
        assertEquals(18, cells.getCount());
        assertEquals("5", cells.getItem(9));
        assertEquals("5/0", cells.getItem(10));
        // 95000 ms is 95 seconds, shown as minutes and seconds, "01:35".
        assertEquals("01:35", cells.getItem(14));
        assertEquals("7/3", cells.getItem(16));
        assertEquals("4", cells.getItem(17));
        for (int i = 0; i < 6; i++) { // each header title fits its column at 360 dp
            TextView title = (TextView) ((GridView) records.findViewById(R.id.gridView)).getChildAt(i);
            // Native graphics mode gives real text measurement and layout, so a title wider than
            // its cell fails here.
            assertTrue(title.getText() + " is cut", title.getPaint().measureText(title.getText().toString()) <= title.getWidth());
        }

        records.findViewById(R.id.btnClearRecord).performClick();
        // Item 2 of the clear dialog removes every record, leaving only the 6 header cells and an
        // empty history in WordBook.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        TestWords.settle(20);
        assertEquals(6, ((GridView) records.findViewById(R.id.gridView)).getAdapter().getCount());
        assertTrue(WordBook.getInstance().getHistory().isEmpty());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void dailyMissionRunsItsTestThenPaysOneCell() throws Exception {
        // With these four kinds off, the mission's quiz offers readings as its choices, so the
        // right one can be found by the text "いぬ".
        AppUtil.getPrefsEditor(app).putBoolean("m_bTestKindCSM", false).putBoolean("m_bTestKindMSC", false)
                .putBoolean("m_bTestKindHSC", false).putBoolean("m_bTestKindLisen", false).commit();
        Map dog = WordBook.getInstance().findEntry("犬", "いぬ");
        WordBook.getInstance().updateScore(dog, -1, true);
        plan.findViewById(R.id.tvScore).performClick();
        // The first item of the score dialog starts the daily mission.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        ActivityController<mission_activity> mission = TestWords.start(mission_activity.class,
                shadowOf(plan).getNextStartedActivity());

        // The mission's one question, on the word with a minus score.
        Activity quiz = TestWords.startNext(mission.get(), test_activity.class);
        assertTrue(quiz.getIntent().getBooleanExtra("mission_one_test", false));
        int[] texts = {R.id.tvSelButton1, R.id.tvSelButton2, R.id.tvSelButton3, R.id.tvSelButton4, R.id.tvSelButton5};
        int[] lines = {R.id.llSelBtnLine1, R.id.llSelBtnLine2, R.id.llSelBtnLine3, R.id.llSelBtnLine4, R.id.llSelBtnLine5};
        // The line holding a choice is the part that is clicked; its text view is only used to
        // find which line carries the reading.
        for (int i = 0; i < texts.length; i++)
            if ("いぬ".equals(((TextView) quiz.findViewById(texts[i])).getText().toString()))
                quiz.findViewById(lines[i]).performClick();
        TestWords.settle(100);
        // The pause and resume cycle stands in for coming back from the quiz, and the board is
        // only examined after it.
        mission.pause().resume();
        // A face-down cell shows its edge, so the cells that touch show apart.
        TestWords.settle(20);
        Bitmap cell = Ui.picture(mission.get().findViewById(0));
        // Compares a pixel at x = 1, on the edge, with one at the centre of the same cell.
        assertNotEquals(cell.getPixel(1, cell.getHeight() / 2), cell.getPixel(cell.getWidth() / 2, cell.getHeight() / 2));

        int before = WordBook.getInstance().getTotalScore();
        // Tapping cell 0 pays out: the total score rises and a non-zero "mission_everyday" is
        // stored.
        mission.get().findViewById(0).performClick();
        TestWords.settle(400);
        assertTrue(WordBook.getInstance().getTotalScore() > before);
        assertTrue(AppUtil.getPrefs(app).getLong("mission_everyday", 0) > 0);
        // The board then shows every cell and takes no more taps.
        int after = WordBook.getInstance().getTotalScore();
        // A second tap after the payout must leave the total unchanged.
        mission.get().findViewById(1).performClick();
        assertEquals(after, WordBook.getInstance().getTotalScore());
    }

    @Test
    public void aDailyMissionWithItsQuestionMissedEndsWithoutTheBoard() throws Exception {
        AppUtil.getPrefsEditor(app).putBoolean("m_bTestKindCSM", false).putBoolean("m_bTestKindMSC", false)
                .putBoolean("m_bTestKindHSC", false).putBoolean("m_bTestKindLisen", false).commit();
        WordBook.getInstance().updateScore(WordBook.getInstance().findEntry("犬", "いぬ"), -1, true);
        plan.findViewById(R.id.tvScore).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        ActivityController<mission_activity> mission = TestWords.start(mission_activity.class,
                shadowOf(plan).getNextStartedActivity());
        Activity quiz = TestWords.startNext(mission.get(), test_activity.class);
        // Clicking ivCrow leaves the question missed without choosing any reading.
        quiz.findViewById(R.id.ivCrow).performClick();
        TestWords.settle(100);
        int before = WordBook.getInstance().getTotalScore();
        mission.pause().resume();
        // On resume after the miss, the mission finishes without paying anything. It still stores
        // "mission_everyday", so the day's mission counts as used.
        assertTrue(mission.get().isFinishing());
        assertEquals(before, WordBook.getInstance().getTotalScore());
        assertTrue(AppUtil.getPrefs(app).getLong("mission_everyday", 0) > 0);
    }
}
