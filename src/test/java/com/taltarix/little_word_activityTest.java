/*
 * Plays the little-word game, where each of the board's words is split into tiles tagged with that
 * word's index. order searches for tiles whose texts join up to a word, pick taps them, and the
 * next button scores the text. The test checks the title icons and submits two tiles from
 * different words as a miss. It then solves each word in turn and expects a result dialog, with
 * the total up one per word and down one for the miss.
 */
package com.taltarix;

import static com.taltarix.GameTestSupport.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.belmeza.R;
import com.belmeza.Ui;

import app.data.WordBook;
import app.data.WordSelector;

@RunWith(RobolectricTestRunner.class)
public class little_word_activityTest {

    /** The pool tiles that spell rest, in order, from those not yet used; null when none do. */
    private static List<LetterTile3> order(List<LetterTile3> pool, String rest, List<LetterTile3> used) {
        // Depth-first backtracking, since a tile may hold several letters. Each unused tile whose
        // text starts rest is tried and removed again when that branch fails. With rest "abc" and
        // tiles "ab", "a", "bc", "ab" fails on "c", then "a" and "bc" succeed. A copy is returned
        // because used keeps changing.
        if (rest.isEmpty()) return new ArrayList<>(used);
        for (LetterTile3 t : pool) {
            if (used.contains(t) || !rest.startsWith(t.getText())) continue;
            used.add(t);
            List<LetterTile3> found = order(pool, rest.substring(t.getText().length()), used);
            used.remove(used.size() - 1);
            if (found != null) return found;
        }
        return null;
    }

    private static void pick(little_word_draw_word board, List<LetterTile3> tiles) throws Exception {
        for (LetterTile3 t : tiles) {
            until(() -> !t.isAnimating());
            RectF r = get(t, "bounds");
            touch(board, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY()); // a tap with no move
            touch(board, MotionEvent.ACTION_UP, r.centerX(), r.centerY());
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aFragmentWordScoresAnOtherDoesNotAndSolvingAllEndsTheRound() throws Exception {
        little_word_activity game = start(little_word_activity.class);
        // The title bar's controls each show their word.
        Ui.assertEachShowsItsWord(game.findViewById(R.id.ivBack2Main), game.findViewById(R.id.ivMenu),
                game.findViewById(R.id.ivHint), game.findViewById(R.id.ivQuizCount),
                game.findViewById(R.id.ivCorrect), game.findViewById(R.id.ivAcross));
        little_word_draw_word board = game.findViewById(R.id.surfaceView1);
        size(board, 720, 1100);
        List<LetterTile3> tiles = get(board, "tiles");
        List<Map<String, String>> words = board.getWordList();
        View next = game.findViewById(R.id.btnNextQuiz);
        int total = WordBook.getInstance().getTotalScore();
        int history = WordBook.getInstance().getHistory().size();

        // two tiles of different words, in an order that spells none of them
        List<LetterTile3> wrong = null;
        // Tags are the words' indices, so differing tags mean tiles of two different words.
        for (LetterTile3 a : tiles)
            for (LetterTile3 b : tiles)
                if (wrong == null && a.getTag() != b.getTag()) wrong = List.of(a, b);
        pick(board, wrong);
        assertEquals(View.VISIBLE, next.getVisibility());
        // Two tiles of different words match no word, so the text is null, yet the next button
        // still shows.
        assertNull(board.getText());
        next.performClick();
        assertEquals(1, WordSelector.getInstance().missCount);
        assertEquals(total - 1, WordBook.getInstance().getTotalScore());
        // After a submit the next button is hidden until tiles are picked again.
        assertEquals(View.INVISIBLE, next.getVisibility());

        for (int i = 0; i < words.size(); i++) {
            String word = words.get(i).get("Hr");
            List<LetterTile3> pool = new ArrayList<>();
            // Only running tiles of word i count; tiles of words solved earlier are left out.
            for (LetterTile3 t : tiles) if (t.getTag() == i && t.isRunning()) pool.add(t);
            List<LetterTile3> spelled = order(pool, word, new ArrayList<>());
            assertNotNull(word, spelled);
            pick(board, spelled);
            // getText is expected to return the very entry map of the matched word, not an equal
            // copy.
            assertSame(words.get(i), board.getText());
            int score = score(words.get(i));
            next.performClick();
            assertEquals(i + 1, WordSelector.getInstance().hitCount);
            assertEquals(score + 1, score(words.get(i)));
            idleFor(2000); // the solved tiles are cleared away
        }
        AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(result.isShowing());
        assertEquals(history + 1, WordBook.getInstance().getHistory().size());
        assertEquals(1, WordSelector.getInstance().missCount);
        // One point off for the miss and one on for each solved word.
        assertEquals(total - 1 + words.size(), WordBook.getInstance().getTotalScore());
    }
}
