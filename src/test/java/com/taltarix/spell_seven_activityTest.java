/*
 * Drives the spell_seven game through its board view and checks scoring against the WordSelector
 * and WordBook singletons. tilesFor picks tiles that spell a word, and submit taps each one,
 * presses the next-quiz button and waits until the hit count plus the miss count grows. The test
 * first submits a pair of letters from row 0 that is not in the book. It expects one miss, a score
 * one lower and no change of row. It then submits listed words until a dialog appears, expecting
 * one more hit per round, no more than seven rounds and one new history entry. The absolute
 * asserts on hitCount and missCount assume both start at zero.
 */
package com.taltarix;

import static com.taltarix.GameTestSupport.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.belmeza.R;

import app.data.WordBook;
import app.data.WordSelector;

@RunWith(RobolectricTestRunner.class)
public class spell_seven_activityTest {

    /** Row tiles first, then bank tiles, that spell word; null when they can't. */
    private static List<LetterTile> tilesFor(spell_seven_draw_word board, String word) {
        List<?> rows = get(board, "rows");
        List<LetterTile> row = (List<LetterTile>) rows.get(GameTestSupport.<Integer>get(board, "currentRow"));
        // The row's tiles come before the bank's, and the scan keeps the first unused match, so a
        // letter is taken from the row whenever the row has one free.
        List<LetterTile> all = new ArrayList<>(row);
        all.addAll(GameTestSupport.<List<LetterTile>>get(board, "bankTiles"));
        List<LetterTile> picked = new ArrayList<>();
        for (char c : word.toCharArray()) {
            LetterTile found = null;
            // picked.contains stops one tile from serving two letters: for "AA" with a single A
            // tile, the second A finds nothing and the method returns null.
            for (LetterTile t : all) if (found == null && t.getLetter() == c && !picked.contains(t)) found = t;
            if (found == null) return null;
            picked.add(found);
        }
        return picked;
    }

    private static void submit(spell_seven_activity game, spell_seven_draw_word board, List<LetterTile> tiles)
            throws Exception {
        // The answers are counted before any tap, so the wait at the end can tell when this
        // submission has been scored, whether as a hit or a miss.
        int answers = WordSelector.getInstance().hitCount + WordSelector.getInstance().missCount;
        for (LetterTile t : tiles) {
            // Waiting until the tile is no longer dragging means the bounds read next are where
            // the tile rests.
            until(() -> !t.isDragging());
            Rect r = get(t, "bounds");
            touch(board, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
            touch(board, MotionEvent.ACTION_UP, r.centerX(), r.centerY());
        }
        game.findViewById(R.id.btnNextQuiz).performClick();
        until(() -> WordSelector.getInstance().hitCount + WordSelector.getInstance().missCount > answers);
    }

    private static boolean inBook(String s) {
        // Each entry is treated as a map and compared on its "Hr" value, the same key the board's
        // word list uses.
        for (Object e : WordBook.getInstance().getEntries()) if (s.equals(((Map<?, ?>) e).get("Hr"))) return true;
        return false;
    }

    @Test
    public void aRowWordScoresAnOtherDoesNotAndSevenWordsEndTheGame() throws Exception {
        spell_seven_activity game = start(spell_seven_activity.class);
        spell_seven_draw_word board = game.findViewById(R.id.surfaceView1);
        size(board, 720, 1100);
        // The score and the history size are taken before play, so the later asserts are relative
        // to them.
        int total = WordBook.getInstance().getTotalScore();
        int history = WordBook.getInstance().getHistory().size();

        List<LetterTile> row = (List<LetterTile>) GameTestSupport.<List<?>>get(board, "rows").get(0);
        String wrong = null;
        // This takes the first ordered pair of two distinct tiles whose letters are not a book
        // entry. Two tiles with the same letter can still make "AA". The test needs at least one
        // such pair, since tilesFor reads the word's characters.
        for (LetterTile a : row)
            for (LetterTile b : row)
                if (wrong == null && a != b && !inBook("" + a.getLetter() + b.getLetter()))
                    wrong = "" + a.getLetter() + b.getLetter();
        submit(game, board, tilesFor(board, wrong));
        assertEquals(1, WordSelector.getInstance().missCount);
        assertEquals(0, WordSelector.getInstance().hitCount);
        // A miss costs exactly one point and leaves currentRow at 0.
        assertEquals(total - 1, WordBook.getInstance().getTotalScore());
        assertEquals(0, (int) GameTestSupport.<Integer>get(board, "currentRow"));

        // Each round submits the first listed word that the current row and bank can spell, and
        // expects hitCount to equal the round number. An eighth round fails the assert, because
        // seven hits must bring up the dialog.
        for (int hit = 1; ShadowDialog.getLatestDialog() == null; hit++) {
            assertTrue(hit <= 7);
            List<LetterTile> tiles = null;
            for (Map<String, String> w : board.getWordList()) if (tiles == null) tiles = tilesFor(board, w.get("Hr"));
            assertNotNull("no listed word in the row", tiles);
            submit(game, board, tiles);
            assertEquals(hit, WordSelector.getInstance().hitCount);
            assertEquals(1, WordSelector.getInstance().missCount);
        }
        AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(result.isShowing());
        // Ending the game adds exactly one entry to the WordBook history.
        assertEquals(history + 1, WordBook.getInstance().getHistory().size());
    }
}
