package com.taltarix;

import static com.taltarix.GameTestSupport.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.graphics.RectF;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.belmeza.R;

import app.data.WordBook;
import app.data.WordSelector;
import app.speech.AppUtil;

@RunWith(RobolectricTestRunner.class)
public class puzzle_word_activityTest {

    private static List<LetterTile2> tiles(puzzle_word_draw_word board) {
        SparseArray<?> cells = get(board, "cells");
        List<LetterTile2> all = new ArrayList<>();
        for (int i = 0; i < cells.size(); i++) if (cells.valueAt(i) != null) all.add((LetterTile2) cells.valueAt(i));
        return all;
    }

    private static void tapTile(puzzle_word_draw_word board, LetterTile2 t) throws Exception {
        until(() -> !t.isSliding());
        RectF r = get(t, "bounds");
        tap(board, r.centerX(), r.centerY());
    }

    /**
     * Turns a face-up symbol tile over as a player does: a tap turns over a lone tile or a group of
     * three; a tile that only shakes is swiped to each side until a swap lines up three, and
     * tapped again.
     */
    private static void flip(puzzle_word_draw_word board, LetterTile2 t, boolean swipe) throws Exception {
        if (!(swipe ? swiped : tapped).add(t)) return; // it didn't turn over before
        tapTile(board, t);
        if (swipe) for (int[] side : new int[][] { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } }) {
            if (!t.isFaceUp() || !tiles(board).contains(t)) return;
            until(() -> !t.isSliding());
            int home = t.getHomeX() + t.getHomeY();
            RectF r = get(t, "bounds");
            touch(board, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
            touch(board, MotionEvent.ACTION_UP, r.centerX() + 40 * side[0], r.centerY() + 40 * side[1]);
            if (t.getHomeX() + t.getHomeY() != home) tapTile(board, t);
        }
    }

    private static final java.util.Set<LetterTile2> tapped = new java.util.HashSet<>(), swiped = new java.util.HashSet<>();

    private static boolean symbol(LetterTile2 t) {
        return t.isFaceUp() && t.getFontLetter() < '\u2654';
    }

    /** Face-down tiles that spell word, turning tiles over for it; null when the board can't. */
    private static List<LetterTile2> turnOver(puzzle_word_draw_word board, String word, boolean swipe)
            throws Exception {
        for (char c : word.toCharArray())
            if (tiles(board).stream().filter(t -> t.getLetter() == c).count()
                    < word.chars().filter(d -> d == c).count()) return null;
        List<LetterTile2> picked = new ArrayList<>();
        for (char c : word.toCharArray()) {
            LetterTile2 found = null;
            for (LetterTile2 t : tiles(board))
                if (found == null && !t.isFaceUp() && t.getLetter() == c && !picked.contains(t)) found = t;
            for (LetterTile2 t : tiles(board)) {
                if (found != null) break;
                if (t.getLetter() != c || !symbol(t)) continue;
                flip(board, t, swipe);
                if (!t.isFaceUp() && tiles(board).contains(t)) found = t;
            }
            if (found == null) return null;
            picked.add(found);
        }
        return picked;
    }

    private static boolean inBook(String s) {
        for (Object e : WordBook.getInstance().getEntries()) if (s.equals(((Map<?, ?>) e).get("Hr"))) return true;
        return false;
    }

    /** The book's words, shortest first. */
    private static List<Object> byLength() {
        List<Object> words = new ArrayList<>(WordBook.getInstance().getEntries());
        words.sort(java.util.Comparator.comparingInt(e -> ((String) ((Map<?, ?>) e).get("Hr")).length()));
        return words;
    }

    private static void submit(puzzle_word_activity game, puzzle_word_draw_word board, List<LetterTile2> word)
            throws Exception {
        int answers = WordSelector.getInstance().hitCount + WordSelector.getInstance().missCount;
        for (LetterTile2 t : word) tapTile(board, t);
        View next = game.findViewById(R.id.btnNextQuiz);
        assertEquals(View.VISIBLE, next.getVisibility());
        next.performClick();
        until(() -> WordSelector.getInstance().hitCount + WordSelector.getInstance().missCount > answers);
    }

    @Test
    public void aTurnedOverWordScoresAnOtherDoesNotAndTheFinishNumberEndsTheGame() throws Exception {
        // a short game: one found word finishes it
        AppUtil.getPrefsEditor(RuntimeEnvironment.getApplication()).putInt("puzzle_word_finish_num", 1)
                .putInt("game_word_puzzle_word_size", 10).commit(); // the largest board
        puzzle_word_activity game = start(puzzle_word_activity.class);
        puzzle_word_draw_word board = game.findViewById(R.id.surfaceView1);
        size(board, 720, 1100);
        int total = WordBook.getInstance().getTotalScore();
        int history = WordBook.getInstance().getHistory().size();

        // two turned-over letters that make no book word
        List<LetterTile2> wrong = null;
        for (int tries = 0; wrong == null; tries++) {
            assertTrue("nothing turns over", tries < 3);
            tapped.clear();
            swiped.clear();
            for (LetterTile2 t : tiles(board)) if (symbol(t) && tiles(board).contains(t)) flip(board, t, tries > 0);
            for (LetterTile2 a : tiles(board))
                for (LetterTile2 b : tiles(board))
                    if (wrong == null && a != b && !a.isFaceUp() && !b.isFaceUp() && !inBook("" + a.getLetter() + b.getLetter()))
                        wrong = List.of(a, b);
        }
        submit(game, board, wrong);
        assertEquals(1, WordSelector.getInstance().missCount);
        assertEquals(0, WordSelector.getInstance().hitCount);
        assertEquals(total - 1, WordBook.getInstance().getTotalScore());
        for (LetterTile2 t : wrong) tapTile(board, t); // back out of the strip
        assertEquals("", board.getText());

        java.util.Set<String> found = new java.util.HashSet<>();
        while (ShadowDialog.getLatestDialog() == null) {
            List<LetterTile2> word = null;
            String text = null;
            for (int tries = 0; word == null; tries++) {
                assertTrue("no book word on the board", tries < 4);
                tapped.clear();
                swiped.clear();
                for (LetterTile2 t : tiles(board)) if (tries > 1 && symbol(t) && tiles(board).contains(t)) flip(board, t, true);
                for (LetterTile2 t : tiles(board)) // the queen and the bishop turn their lines and their square over
                    if (tries > 2 && t.isFaceUp() && (t.getFontLetter() == '\u2655' || t.getFontLetter() == '\u265D')) tapTile(board, t);
                for (Object e : byLength()) {
                    String hr = (String) ((Map<?, ?>) e).get("Hr");
                    if (word == null && hr.length() > 1 && !found.contains(hr) && (word = turnOver(board, hr, tries > 0)) != null) text = hr;
                }
            }
            int hits = WordSelector.getInstance().hitCount;
            submit(game, board, word);
            assertEquals(hits + 1, WordSelector.getInstance().hitCount);
            found.add(text);
            idleFor(2000); // the found letters go and the board refills
        }
        AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(result.isShowing());
        assertEquals(1, WordSelector.getInstance().getWrongCount());
        assertEquals(1, WordSelector.getInstance().missCount);
        assertEquals(history + 1, WordBook.getInstance().getHistory().size());
    }
}
