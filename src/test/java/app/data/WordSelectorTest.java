/*
 * Checks how the WordSelector singleton picks words from the dictionary that WordBook loads: by
 * level, by marks under a bit mask, by wrong answers, by reading length and through a learning
 * plan. It also checks how a test session hands the selection out. setUp reloads the book through
 * WordBookTest.freshBook and clears the selector's filters and mask, so no selection carries over
 * between tests. Results are mostly compared as sets of readings, so the selector's order does not
 * matter there.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import app.speech.AppUtil;

import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WordSelectorTest {
    private WordBook book;
    private WordSelector selector;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        book = WordBookTest.freshBook(RuntimeEnvironment.getApplication());
        selector = WordSelector.getInstance();
        selector.resetFilters();
        selector.resetBitMask();
    }

    /**
     * Collects the Hr readings into a sorted set, so comparisons ignore order and duplicates.
     */
    private static TreeSet<String> readings(List words) {
        TreeSet<String> set = new TreeSet<>();
        for (Object word : words) set.add((String) ((Map) word).get("Hr"));
        return set;
    }

    @Test
    public void selectsByLevel() {
        selector.setLevelType('4');
        // eLevel uses the level type set just before; the preset list below is checked separately.
        selector.selectByMode(WordSelector.SelectionMode.eLevel);
        assertEquals(new TreeSet<>(List.of("たまご", "ことば", "はたらく", "やさしい", "えいがかん",
                "れいぞうこ", "びじゅつかん")), readings(selector.getFilteredWords()));
        // Levels 1-3 come from the dictionary's own level field.
        assertEquals(new TreeSet<>(List.of("まかなう", "あいまい", "がいねん")),
                readings(selector.getPresetList(8)));
    }

    @Test
    public void selectsByMarksUnderTheStarMask() {
        book.findEntry("川", "かわ").put("Mk", "1");
        book.findEntry("山", "やま").put("Mk", "3");
        // Mask 0 admits no mark. With mask 1, Mk 1 (bit 0) passes, but Mk 3 is bit 2, value 4, so
        // 山 stays out and only 川 is selected.
        selector.setBitMask(0);
        selector.selectByMode(WordSelector.SelectionMode.eMarkOnly);
        assertTrue(selector.isFilteredEmpty());
        selector.setBitMask(1);
        selector.selectByMode(WordSelector.SelectionMode.eMarkOnly);
        assertEquals("かわ", ((Map) selector.getFilteredWords().get(0)).get("Hr"));
        assertEquals(1, selector.getFilteredWords().size());
    }

    @Test
    public void selectsWrongAnswersUntilLearned() {
        Map dog = book.findEntry("犬", "いぬ");
        // One wrong answer with reset puts 犬 on the wrong list; six right answers then take So
        // from -1 to 5, and the word leaves the list.
        book.updateScore(dog, -1, true);
        selector.selectByMode(WordSelector.SelectionMode.eWrongRec);
        assertEquals(List.of(dog), selector.getFilteredWords());
        for (int i = 0; i < 6; i++) book.updateScore(dog, 1, true);
        selector.selectByMode(WordSelector.SelectionMode.eWrongRec);
        assertTrue(selector.isFilteredEmpty());
    }

    @Test
    public void selectsWordsOfOneToThreeCharacters() {
        for (int n = 1; n <= 3; n++) {
            // setDay serves here as the character count for eNumber: each pass must find words
            // whose reading is exactly n characters long.
            selector.setDay(n);
            selector.selectByMode(WordSelector.SelectionMode.eNumber);
            assertFalse(selector.isFilteredEmpty());
            for (String reading : readings(selector.getFilteredWords())) assertEquals(n, reading.length());
        }
        assertEquals(new TreeSet<>(List.of("め", "て", "き")), readings(selector.getPresetList(1)));
    }

    @Test
    public void testSessionHandsOutTheSelectionUntilFinished() {
        selector.selectByMode(WordSelector.SelectionMode.eAny);
        assertTrue(selector.isReady());
        // The number of words handed out before isFinished turns true equals getLimitedCount.
        selector.requestShuffle();
        selector.rebuildSession(2);
        assertFalse(selector.isFinished());
        int asked = 0;
        while (!selector.isFinished() && selector.nextWord() != null) asked++;
        assertEquals(selector.getLimitedCount(), asked);
        selector.requestShuffle();
        selector.rebuildSession(2);
        selector.nextWord();
        // endTest finishes the session after a single word, and nextWord then returns null.
        selector.endTest();
        assertTrue(selector.isFinished());
        assertEquals(null, selector.nextWord());
    }

    @Test
    public void learningPlanTakesTheUnitOfAUserWordBook() throws Exception {
        WordBookTest.writeBook(RuntimeEnvironment.getApplication(), "plan",
                "\n山=やま\n川=かわ\n=ラーメン=名=ramen\n犬=いぬ\n猫=ねこ\n花=はな\n水=みず");
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // These preferences choose a user book named plan as the learning object, with quality 3
        // and sorting 0; commit writes them before loadLearningPlan reads them.
        AppUtil.getPrefsEditor(activity).putInt("m_nLearningObjectSelect", -1)
                .putString("m_sUserClassifyObjective", "plan").putInt("m_nLearningQuality", 3)
                .putInt("m_nLearningSorting", 0).commit();
        selector.setDay(2);
        selector.loadLearningPlan(activity);
        // With these settings, day 2 yields the fourth to sixth words of the seven-word book, in
        // book order.
        assertEquals(List.of("いぬ", "ねこ", "はな"), selector.getFilteredWords().stream()
                .map(w -> ((Map) w).get("Hr")).toList());
    }
}
