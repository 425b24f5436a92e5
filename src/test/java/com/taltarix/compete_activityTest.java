/*
 * Plays the duel game against the computer. Tiles are spelt by a down and up on each tile's
 * bounds, which moves them into the board's text, and the submit button scores that text. The test
 * first submits a two-letter non-word and takes those tiles back. It then plays unused book words
 * until a result dialog appears, idling between rounds so the computer can reply. Last, it checks
 * that the two sides own every tile and that the total gains three points per tile of lead, beyond
 * the single miss.
 */
package com.taltarix;

import static com.taltarix.GameTestSupport.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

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
public class compete_activityTest {

    /** Tiles that spell word, unowned ones first, null when the board can't. */
    private static List<LetterTile> tilesFor(List<LetterTile> tiles, String word) {
        List<LetterTile> picked = new ArrayList<>();
        for (char c : word.toCharArray()) {
            LetterTile best = null;
            for (LetterTile t : tiles)
                if (t.getLetter() == c && !picked.contains(t)
                        && (best == null || t.getType() == LetterTile.TileType.eNone)) best = t;
            if (best == null) return null;
            picked.add(best);
        }
        return picked;
    }

    private static void spell(compete_draw_word board, List<LetterTile> word) throws Exception {
        for (LetterTile t : word) {
            // A tile that is still dragging is not at its bounds, so the touch waits for it.
            until(() -> !t.isDragging());
            // Here the bounds are an integer Rect, unlike the RectF the other boards use.
            Rect r = get(t, "bounds");
            touch(board, android.view.MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
            touch(board, android.view.MotionEvent.ACTION_UP, r.centerX(), r.centerY());
        }
    }

    @Test
    public void aBookWordScoresAnOtherDoesNotAndTheFullBoardEndsTheDuel() throws Exception {
        compete_activity game = start(compete_activity.class);
        compete_draw_word board = game.findViewById(R.id.surfaceView1);
        size(board, 720, 1100);
        List<LetterTile> tiles = get(board, "m_tiles");
        List<Map<String, String>> book = WordBook.getInstance().getEntries();
        View submit = game.findViewById(R.id.btnNextQuiz);
        int total = WordBook.getInstance().getTotalScore();
        int history = WordBook.getInstance().getHistory().size();

        // two letters that make no book word: a miss, one point off
        String nonWord = null;
        // Tries ordered pairs; known is or-ed over the whole book, and i != j is checked at the
        // end, so the two letters come from different tiles, though they may be the same letter.
        for (int i = 0; nonWord == null && i < tiles.size(); i++)
            for (int j = 0; nonWord == null && j < tiles.size(); j++) {
                String s = "" + tiles.get(i).getLetter() + tiles.get(j).getLetter();
                boolean known = false;
                for (Map<String, String> e : book) known |= s.equals(e.get("Hr"));
                if (i != j && !known) nonWord = s;
            }
        List<LetterTile> wrong = tilesFor(tiles, nonWord);
        spell(board, wrong);
        assertEquals(nonWord, board.getText());
        submit.performClick();
        assertEquals(1, WordSelector.getInstance().missCount);
        assertEquals(0, WordSelector.getInstance().hitCount);
        assertEquals(total - 1, WordBook.getInstance().getTotalScore());
        // Spelling the same tiles again is expected to return them to the board and empty the
        // text.
        spell(board, wrong); // tapped again, they go back to the board
        assertEquals("", board.getText());

        // book words take the tiles; the computer answers after each, until no tile is free
        List<String> used = get(game, "usedWords");
        for (int round = 0; ShadowDialog.getLatestDialog() == null && round < 30; round++) {
            // Waits until the board accepts input again after the computer's turn.
            until(board::isInteractive);
            List<LetterTile> word = null;
            Map<String, String> entry = null;
            for (Map<String, String> e : book) {
                // An entry counts as taken when any played word starts with it, so prefixes are
                // skipped too; once "abc" is played, "ab" is skipped.
                boolean taken = used.stream().anyMatch(u -> u.startsWith(e.get("Hr")));
                List<LetterTile> w = e.get("Hr").length() < 2 || taken ? null : tilesFor(tiles, e.get("Hr"));
                // The word must cover at least one free tile.
                if (w != null && w.stream().anyMatch(t -> t.getType() == LetterTile.TileType.eNone)) {
                    word = w;
                    entry = e;
                    break;
                }
            }
            assertNotNull("no book word left on the board", word);
            int hits = WordSelector.getInstance().hitCount, score = score(entry);
            spell(board, word);
            assertEquals(entry.get("Hr"), board.getText());
            submit.performClick();
            assertEquals(hits + 1, WordSelector.getInstance().hitCount);
            assertEquals(score + 1, score(entry));
            // Six seconds of looper time lets the computer play its reply before the next round.
            idleFor(6000);
            // Only in the first round, and only while the game is still on, the same word is
            // played a second time.
            if (round == 0 && ShadowDialog.getLatestDialog() == null) {
                // a word once played scores no more, and costs nothing
                until(board::isInteractive);
                List<LetterTile> again = tilesFor(tiles, entry.get("Hr"));
                spell(board, again);
                submit.performClick();
                assertEquals(hits + 1, WordSelector.getInstance().hitCount);
                // Neither count moves: the hit count stays, and the single miss is still the one
                // from the non-word.
                assertEquals(1, WordSelector.getInstance().missCount);
                assertEquals(score + 1, score(entry));
                // Tapping the replayed tiles again returns them to the board.
                spell(board, again);
            }
        }
        AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(result);
        assertTrue(result.isShowing());
        int[] scores = new int[2];
        board.countScores(scores);
        assertEquals(tiles.size(), scores[0] + scores[1]);
        assertEquals(history + 1, WordBook.getInstance().getHistory().size());
        // The bonus is three per tile by which slot 0 leads and zero otherwise; 10 to 6 gives 12.
        int bonus = scores[0] > scores[1] ? 3 * (scores[0] - scores[1]) : 0;
        assertEquals(total - 1 + bonus, WordBook.getInstance().getTotalScore());
    }
}
