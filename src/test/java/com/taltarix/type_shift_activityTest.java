/*
 * Plays type_shift through its board, where each of wordLength columns holds LetterTile3 tiles. A
 * tile counts as lined up when its home y lies inside the board's selectRect band. bringIn waits
 * until no tile in any column is busy, then taps the chosen tile so that its column shifts it into
 * the band. The test first taps a tile whose line would spell no listed word and checks that no
 * hit is scored. It then lines up each word still open, column by column. At the end it expects
 * every word to be a hit, a result dialog showing, one new history entry and a higher total score.
 */
package com.taltarix;

import static com.taltarix.GameTestSupport.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.graphics.Rect;
import android.graphics.RectF;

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
public class type_shift_activityTest {

    /** Taps tile so that its column brings it into the middle band. */
    private static void bringIn(type_shift_draw_word board, List<List<LetterTile3>> columns, LetterTile3 tile)
            throws Exception {
        // Waiting on every tile, not only the ones in the tapped column, lets all earlier shifts
        // finish before the bounds are read.
        for (List<LetterTile3> c : columns) for (LetterTile3 t : c) until(() -> !t.isBusy());
        RectF r = get(tile, "bounds");
        tap(board, r.centerX(), r.centerY());
    }

    private static LetterTile3 tileWith(List<LetterTile3> column, String text) {
        for (LetterTile3 t : column) if (t.getText().equals(text)) return t;
        return null;
    }

    private static boolean inBand(type_shift_draw_word board, LetterTile3 t) {
        Rect band = get(board, "selectRect");
        // The band is half-open: with top 400 and bottom 500, a home y of 500 is outside it.
        return band.top <= t.getHomeY() && t.getHomeY() < band.bottom;
    }

    @Test
    public void liningUpAListedWordScoresAnOtherLineDoesNotAndAllWordsEndTheRound() throws Exception {
        type_shift_activity game = start(type_shift_activity.class);
        type_shift_draw_word board = game.findViewById(R.id.surfaceView1);
        size(board, 720, 1100);
        List<List<LetterTile3>> columns = get(board, "tileColumns");
        List<Map<String, String>> words = board.getWordList();
        int length = get(board, "wordLength");
        int total = WordBook.getInstance().getTotalScore();
        int history = WordBook.getInstance().getHistory().size();

        // a shift that lines up no listed word
        LetterTile3 off = null;
        // For each tile outside the band, this builds the line the band would hold if that tile
        // replaced its column's entry: column c gives t and every other column gives its in-band
        // tiles. The first such tile whose line matches no "Hr" is kept, and the test needs one to
        // exist.
        for (int c = 0; c < length; c++)
            for (LetterTile3 t : columns.get(c)) {
                StringBuilder line = new StringBuilder();
                for (int k = 0; k < length; k++)
                    for (LetterTile3 b : columns.get(k))
                        if (k == c ? b == t : inBand(board, b)) line.append(b.getText());
                boolean listed = false;
                for (Map<String, String> w : words) listed |= w.get("Hr").equals(line.toString());
                if (off == null && !inBand(board, t) && !listed) off = t;
            }
        bringIn(board, columns, off);
        assertTrue(inBand(board, off));
        assertEquals(0, WordSelector.getInstance().hitCount);

        for (Map<String, String> w : words) {
            String word = w.get("Hr");
            // wordUsed is read at the word's index, and words already marked there are skipped.
            if (GameTestSupport.<List<Boolean>>get(board, "wordUsed").get(words.indexOf(w))) continue;
            int hits = WordSelector.getInstance().hitCount;
            for (int c = 0; c < length; c++) {
                // Each column gives one letter, and the last column gives the whole remaining
                // suffix. With wordLength 3 and the word "abcd", columns 0 and 1 look for "a" and
                // "b", and column 2 looks for "cd".
                LetterTile3 t = tileWith(columns.get(c), c < length - 1 ? word.substring(c, c + 1) : word.substring(c));
                // Only tiles outside the band are tapped, so a tile already in place is left
                // alone.
                if (!inBand(board, t)) bringIn(board, columns, t);
            }
            assertEquals(word, board.getText());
            // Once the last letter is in place the board text must equal the word, and the word
            // must have scored.
            assertTrue(WordSelector.getInstance().hitCount > hits);
        }
        // The count equals the list size only if hitCount started at zero.
        assertEquals(words.size(), WordSelector.getInstance().hitCount);
        AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(result.isShowing());
        assertEquals(history + 1, WordBook.getInstance().getHistory().size());
        assertTrue(WordBook.getInstance().getTotalScore() > total);
    }
}
