/*
 * Plays the bubble-pop game through its board. bubblesFor finds running bubbles whose letters
 * spell a string. submit taps each bubble at the centre of its bounds, presses the next button and
 * waits until the selector's hit plus miss count grows. The first test scores one book word, then
 * submits non-words until a dialog appears, checking one point lost per miss. The second test puts
 * the '=' bubble in place of a word's first letter.
 */
package com.taltarix;

import static com.taltarix.GameTestSupport.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.graphics.RectF;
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
public class bubble_pop_activityTest {

    /**
     * Greedy: for each letter it takes the first running bubble with that letter not already
     * picked, and returns null as soon as a letter has none. Repeated letters need distinct
     * bubbles, so "aa" needs two running 'a' bubbles.
     */
    private static List<Bubble> bubblesFor(List<Bubble> bubbles, String word) {
        List<Bubble> picked = new ArrayList<>();
        for (char c : word.toCharArray()) {
            Bubble found = null;
            for (Bubble b : bubbles)
                if (found == null && b.getLetter() == c && b.isRunning() && !picked.contains(b)) found = b;
            if (found == null) return null;
            picked.add(found);
        }
        return picked;
    }

    /** Taps the bubbles in order and submits them; returns once the book search has answered. */
    private static void submit(bubble_pop_activity game, bubble_pop_draw_word board, List<Bubble> word)
            throws Exception {
        // This sum of answers before submitting is what the final wait compares against, so a hit
        // and a miss both end it.
        int answers = WordSelector.getInstance().hitCount + WordSelector.getInstance().missCount;
        for (Bubble b : word) {
            // A bubble that is still animating may not sit at its bounds, so the tap waits for it
            // to settle.
            until(() -> !b.isAnimating());
            RectF r = get(b, "bounds");
            tap(board, r.centerX(), r.centerY());
        }
        View next = game.findViewById(R.id.btnNextQuiz);
        assertEquals(View.VISIBLE, next.getVisibility());
        next.performClick();
        until(() -> WordSelector.getInstance().hitCount + WordSelector.getInstance().missCount > answers);
        idleFor(2000); // the refill
    }

    private static boolean inBook(String s) {
        // Compares only each entry's "Hr" value.
        for (Object e : WordBook.getInstance().getEntries()) if (s.equals(((Map<?, ?>) e).get("Hr"))) return true;
        return false;
    }

    @Test
    public void aBookWordScoresAnOtherDoesNotAndAFullColumnEndsTheGame() throws Exception {
        bubble_pop_activity game = start(bubble_pop_activity.class);
        bubble_pop_draw_word board = game.findViewById(R.id.surfaceView1);
        size(board, 720, 1100);
        List<Bubble> bubbles = get(board, "bubbles");
        int total = WordBook.getInstance().getTotalScore();
        int history = WordBook.getInstance().getHistory().size();

        List<Bubble> word = null;
        Map<?, ?> entry = null;
        // Takes the first entry longer than one letter that the current bubbles can spell; the
        // assignment inside the condition keeps word and entry matched.
        for (Object e : WordBook.getInstance().getEntries())
            if (word == null && ((String) ((Map<?, ?>) e).get("Hr")).length() > 1 && (word = bubblesFor(bubbles, (String) ((Map<?, ?>) e).get("Hr"))) != null) entry = (Map<?, ?>) e;
        assertNotNull(word);
        int score = score(entry);
        submit(game, board, word);
        assertEquals(1, WordSelector.getInstance().hitCount);
        // A right answer raises the word's own score by one while the book total stays unchanged.
        assertEquals(score + 1, score(entry));
        assertEquals(total, WordBook.getInstance().getTotalScore());

        // letters that make no book word: a miss each, a point off each, and the refills pile up
        for (int round = 0; ShadowDialog.getLatestDialog() == null; round++) {
            assertTrue("no column filled up", round < 40);
            List<Bubble> wrong = null;
            // Any two running bubbles other than the separator whose joined letters are no book
            // word; the '=' bubbles are left out because they stand for any letter.
            for (Bubble a : bubbles)
                for (Bubble b : bubbles)
                    if (wrong == null && a != b && a.isRunning() && b.isRunning() && a.getLetter() != '='
                            && b.getLetter() != '=' && !inBook("" + a.getLetter() + b.getLetter()))
                        wrong = List.of(a, b);
            submit(game, board, wrong);
            assertEquals(round + 1, WordSelector.getInstance().missCount);
            assertEquals(1, WordSelector.getInstance().hitCount);
            // Each miss costs a point, so after round r the total is total - r - 1; round 0 takes
            // 100 to 99.
            assertEquals(total - round - 1, WordBook.getInstance().getTotalScore());
        }
        AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(result.isShowing());
        // Ending the game adds exactly one history record.
        assertEquals(history + 1, WordBook.getInstance().getHistory().size());
    }

    @Test
    public void theSeparatorBubbleStandsForAnyLetter() throws Exception {
        bubble_pop_activity game = start(bubble_pop_activity.class);
        bubble_pop_draw_word board = game.findViewById(R.id.surfaceView1);
        size(board, 720, 1100);
        List<Bubble> bubbles = get(board, "bubbles");
        // get() assumes the board holds at least one '=' bubble.
        Bubble separator = bubbles.stream().filter(b -> b.getLetter() == '=').findFirst().get();
        // a book word with its first letter taken by the separator
        List<Bubble> word = null;
        for (Object e : WordBook.getInstance().getEntries()) {
            String hr = (String) ((Map<?, ?>) e).get("Hr");
            // Once a word is found, later entries get null and are ignored; words under two
            // letters are skipped so the separator is never the whole word.
            List<Bubble> rest = hr.length() < 2 || word != null ? null : bubblesFor(bubbles, hr.substring(1));
            // The rest must not already use the separator, since it is put in front.
            if (rest != null && !rest.contains(separator)) {
                word = new ArrayList<>(rest);
                word.add(0, separator);
            }
        }
        submit(game, board, word);
        assertEquals(1, WordSelector.getInstance().hitCount);
        // No miss shows the separator was accepted as the missing letter.
        assertEquals(0, WordSelector.getInstance().missCount);
    }
}
