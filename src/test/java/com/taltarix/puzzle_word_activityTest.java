/*
 * Plays the puzzle-word game, whose board keeps tiles in a SparseArray keyed (x << 5) + y; a tile
 * shows either a symbol face up or a letter face down. turnOverAll plays like a person would: it
 * taps face-up tiles the rules will turn over, otherwise swipes a symbol into a line of three, and
 * stops when neither is possible. Face-down letters are then spelt into words and submitted. With
 * the finish number set to 20, the test submits one non-word and then finds twenty book words,
 * using a clearing piece or a new board when stuck.
 */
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

    /** The tiles on the board by their cell key, (x << 5) + y; parked tiles left out. */
    private static SparseArray<LetterTile2> board(puzzle_word_draw_word board) {
        SparseArray<?> cells = get(board, "cells");
        int size = get(board, "gridSize");
        SparseArray<LetterTile2> on = new SparseArray<>();
        for (int i = 0; i < cells.size(); i++)
            if (cells.valueAt(i) != null && cells.keyAt(i) >> 5 < size) on.put(cells.keyAt(i), (LetterTile2) cells.valueAt(i));
        return on;
    }

    private static void tapTile(puzzle_word_draw_word board, LetterTile2 t) throws Exception {
        // A sliding tile is not yet at its bounds, so the tap waits for it.
        until(() -> !t.isSliding());
        RectF r = get(t, "bounds");
        tap(board, r.centerX(), r.centerY());
    }

    private static boolean up(SparseArray<LetterTile2> on, int key) {
        // An empty cell and a face-down tile both count as not face up.
        LetterTile2 t = on.get(key);
        return t != null && t.isFaceUp();
    }

    /** Face-up tiles with symbol ch joined to key along the grid lines, key included. */
    private static int group(SparseArray<LetterTile2> on, int key, char ch, java.util.Set<Integer> seen) {
        // seen stops revisits, so each tile is counted once; a different symbol or a face-down
        // tile ends the branch with 0.
        if (!up(on, key) || on.get(key).getFontLetter() != ch || !seen.add(key)) return 0;
        int n = 1; // a step off the board finds no tile: y stays below 31 and x above -1
        // Steps of 1 and -1 move along y and steps of 32 and -32 along x, matching the key layout.
        for (int step : new int[] { 1, -1, 32, -32 }) n += group(on, key + step, ch, seen);
        return n;
    }

    /**
     * Whether a tap turns the face-up tile at key over, as a player reads the board: a lone tile
     * or a group of three or more equal symbols turns over; of the chess pieces, those that turn
     * over or repaint tiles without clearing any (the king, the rooks and the knight clear).
     */
    private static boolean turns(SparseArray<LetterTile2> on, int key) {
        char ch = on.get(key).getFontLetter();
        if (ch >= '\u2654') return ch != '\u2654' && ch != '\u2656' && ch != '\u265E';
        // A tile is lone when none of its four neighbours is face up.
        boolean lone = !up(on, key - 1) && !up(on, key + 1) && !up(on, key - 32) && !up(on, key + 32);
        return lone || group(on, key, ch, new java.util.HashSet<>()) > 2;
    }

    /** The straight run of face-up symbols ch through key along step, key counted as ch. */
    private static int run(SparseArray<LetterTile2> on, int key, char ch, int step) {
        // key counts as one whatever it holds, so the result is the run a tile of ch moved there
        // would join; two ch tiles before key along step give 3.
        int n = 1;
        for (int s : new int[] { step, -step })
            for (int k = key + s; up(on, k) && on.get(k).getFontLetter() == ch; k += s) n++;
        return n;
    }

    /** Whether a swap of the tiles at a and b lines up three equal symbols at either cell. */
    private static boolean lines(SparseArray<LetterTile2> on, int a, int b) {
        // A clone, so the swap is tried on after while on keeps the real board.
        SparseArray<LetterTile2> after = on.clone();
        after.put(a, on.get(b));
        after.put(b, on.get(a));
        // cell[0] is the destination and cell[1] the source; the tile moving in is checked, and
        // pieces or face-down tiles never line up.
        for (int[] cell : new int[][] { { b, a }, { a, b } }) {
            LetterTile2 t = on.get(cell[1]);
            if (t.isFaceUp() && t.getFontLetter() < '\u2654'
                    && (run(after, cell[0], t.getFontLetter(), 1) > 2 || run(after, cell[0], t.getFontLetter(), 32) > 2)) return true;
        }
        return false;
    }

    /**
     * Taps face-up tiles that turn over (or repaint to turn over) until none is left, then swipes a
     * symbol to a side where the swap lines up three, and taps on.
     */
    private static void turnOverAll(puzzle_word_draw_word board) throws Exception {
        // Takes a fresh snapshot after every tap or swipe, since either can change tiles; it ends
        // after a full pass that does nothing.
        for (boolean again = true; again;) {
            again = false;
            SparseArray<LetterTile2> on = board(board);
            // Taps come first; a swipe is tried only when no tile would turn over.
            for (int i = 0; i < on.size() && !again; i++)
                if (on.valueAt(i).isFaceUp() && turns(on, on.keyAt(i))) {
                    tapTile(board, on.valueAt(i));
                    again = true;
                }
            for (int i = 0; i < on.size() && !again; i++) {
                LetterTile2 t = on.valueAt(i);
                if (!t.isFaceUp() || t.getFontLetter() >= '\u2654') continue;
                for (int[] side : new int[][] { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } }) {
                    // side[0] moves x by 32 per unit and side[1] moves y by one.
                    LetterTile2 other = on.get(on.keyAt(i) + 32 * side[0] + side[1]);
                    // Skips a missing neighbour, a face-up one with the same symbol since the swap
                    // would change nothing, and any swap that lines nothing up; again allows one
                    // swipe per pass.
                    if (again || other == null || other.getFontLetter() == t.getFontLetter() && other.isFaceUp()
                            || !lines(on, on.keyAt(i), on.keyAt(i) + 32 * side[0] + side[1])) continue;
                    until(() -> !t.isSliding() && !other.isSliding());
                    RectF r = get(t, "bounds");
                    touch(board, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
                    // The up lands 40 pixels off toward the side, so the gesture is a swipe that
                    // way rather than a tap.
                    touch(board, MotionEvent.ACTION_UP, r.centerX() + 40 * side[0], r.centerY() + 40 * side[1]);
                    until(() -> !t.isSliding() && !other.isSliding());
                    again = true;
                }
            }
        }
    }

    /** Face-down tiles that spell word, or null. */
    private static List<LetterTile2> spell(puzzle_word_draw_word board, String word) {
        // Greedy like the other games: the first unpicked face-down tile with each letter, or null
        // as soon as a letter is missing.
        SparseArray<LetterTile2> on = board(board);
        List<LetterTile2> picked = new ArrayList<>();
        for (char c : word.toCharArray()) {
            LetterTile2 found = null;
            for (int i = 0; i < on.size(); i++) {
                LetterTile2 t = on.valueAt(i);
                if (found == null && !t.isFaceUp() && t.getLetter() == c && !picked.contains(t)) found = t;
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
        // Sorting a copy leaves the book's own list in order; List.sort is stable, so words of
        // equal length keep book order.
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

    /** A face-up king, rook or knight: the pieces that take tiles off so that new ones come. */
    private static LetterTile2 clearing(puzzle_word_draw_word board) {
        SparseArray<LetterTile2> on = board(board);
        for (int i = 0; i < on.size(); i++)
            if (on.valueAt(i).isFaceUp() && "\u2654\u2656\u265E".indexOf(on.valueAt(i).getFontLetter()) >= 0) return on.valueAt(i);
        return null;
    }

    @Test
    public void aTurnedOverWordScoresAnOtherDoesNotAndTheFinishNumberEndsTheGame() throws Exception {
        // the smallest finish number and the largest board the game's menu offers
        AppUtil.getPrefsEditor(RuntimeEnvironment.getApplication()).putInt("puzzle_word_finish_num", 20)
                .putInt("game_word_puzzle_word_size", 10).commit();
        puzzle_word_activity game = start(puzzle_word_activity.class);
        puzzle_word_draw_word board = game.findViewById(R.id.surfaceView1);
        size(board, 720, 1100);
        int total = WordBook.getInstance().getTotalScore();
        int history = WordBook.getInstance().getHistory().size();

        // two turned-over letters that make no book word
        turnOverAll(board);
        List<LetterTile2> down = new ArrayList<>();
        SparseArray<LetterTile2> on = board(board);
        // The '=' separator is left out of the pool.
        for (int i = 0; i < on.size(); i++) if (!on.valueAt(i).isFaceUp() && on.valueAt(i).getLetter() != '=') down.add(on.valueAt(i));
        List<LetterTile2> wrong = null;
        for (LetterTile2 a : down)
            for (LetterTile2 b : down)
                if (wrong == null && a != b && !inBook("" + a.getLetter() + b.getLetter())) wrong = List.of(a, b);
        // Null when fewer than two tiles are face down or every pair makes a book word.
        assertNotNull("nothing turns over", wrong);
        submit(game, board, wrong);
        assertEquals(1, WordSelector.getInstance().missCount);
        assertEquals(0, WordSelector.getInstance().hitCount);
        assertEquals(total - 1, WordBook.getInstance().getTotalScore());
        // Tapping the submitted tiles again takes them back out of the strip.
        for (LetterTile2 t : wrong) tapTile(board, t); // back out of the strip
        assertEquals("", board.getText());

        // book words spelt from turned-over tiles score, and the twentieth ends the game
        java.util.Set<String> found = new java.util.HashSet<>();
        // found holds the words of the current deal; the test expects getWrongCount to match it, 0
        // after a new deal and 20 at the end.
        while (found.size() < 20) {
            turnOverAll(board);
            List<LetterTile2> word = null;
            String spelt = null;
            for (Object e : byLength()) {
                String hr = (String) ((Map<?, ?>) e).get("Hr");
                // Shortest spellable words are tried first; words of one letter or already found
                // are skipped.
                if (word == null && hr.length() > 1 && !found.contains(hr) && (word = spell(board, hr)) != null) spelt = hr;
            }
            // Looked up before the branch, but a piece is used only when no word can be spelt.
            LetterTile2 piece = clearing(board);
            if (word != null) {
                found.add(spelt);
                submit(game, board, word);
                assertEquals(found.size(), WordSelector.getInstance().hitCount);
            } else if (piece != null) {
                tapTile(board, piece); // no word to spell: a clearing piece brings new tiles
            } else { // no move left: the menu's board size, picked again, deals a new board and starts the round over
                // Opens the menu and picks the item by its label string; the confirm dialog's
                // positive button then deals the new board.
                game.findViewById(R.id.ivMenu).performClick();
                com.ralrodor.Popups.click(game.getString(R.string.testingTurnUser));
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                // Runs the tasks the new deal has posted that are already due.
                idleFor(0);
                assertEquals(0, WordSelector.getInstance().getWrongCount());
                found.clear();
            }
            idleFor(2000); // the board refills two seconds after a found word or a king
        }
        AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(result.isShowing());
        // 20 is the finish number set at the start.
        assertEquals(20, WordSelector.getInstance().getWrongCount());
        assertEquals(history + 1, WordBook.getInstance().getHistory().size());
    }
}
