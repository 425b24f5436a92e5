/*
 * Shared helpers for the game tests. start seeds the word book and selector singletons before
 * launching an activity with the picker's extras, so each game sees a loaded book and a shuffled
 * full selection. The touch helpers build MotionEvents and pass them straight to a board's
 * onTouchEvent. get reads private fields by reflection. until and idleFor advance the main looper,
 * and until also lets real time pass for background threads.
 */
package com.taltarix;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.data.WordBook;
import app.data.WordSelector;

/** Starts a game the way the test picker's host does and drives its board like a finger. */
final class GameTestSupport {
    private GameTestSupport() {
    }

    /** Loads the word book, selects all its words and starts the game with the picker's extras. */
    static <T extends Activity> T start(Class<T> game) {
        WordBook.getInstance().init(RuntimeEnvironment.getApplication(), null);
        // A fixed baseline lets tests assert exact point changes; for example, two misses leave
        // 98.
        WordBook.getInstance().setTotalScore(100);
        WordSelector.getInstance().selectByMode(WordSelector.SelectionMode.eAny);
        WordSelector.getInstance().requestShuffle();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), game);
        intent.putExtra("TestMethod", 0);
        intent.putExtra("TestKind", "Game");
        intent.putExtra("Book", "All words");
        // setup() runs through resume, so the returned activity has its layout inflated and its
        // views can be found.
        return Robolectric.buildActivity(game, intent).setup().get();
    }

    /** A word's own score, which a right answer raises. */
    static int score(java.util.Map<?, ?> word) {
        // A word with no "So" entry counts as 0; the stored value is a string and is parsed, so a
        // non-numeric value throws NumberFormatException.
        return word.containsKey("So") ? Integer.parseInt((String) word.get("So")) : 0;
    }

    /** Hands the board its surface size, as the window does when the surface appears. */
    static void size(SurfaceView board, int width, int height) {
        ((SurfaceHolder.Callback) board).surfaceChanged(board.getHolder(), 0, width, height);
    }

    /**
     * Down time and event time are both now and metaState is 0; the event is recycled right after
     * the call, so the board must not keep it.
     */
    static void touch(SurfaceView board, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        board.onTouchEvent(e);
        e.recycle();
    }

    /** A finger tap: down, a move on the spot, up. */
    static void tap(SurfaceView board, float x, float y) {
        touch(board, MotionEvent.ACTION_DOWN, x, y);
        touch(board, MotionEvent.ACTION_MOVE, x, y);
        touch(board, MotionEvent.ACTION_UP, x, y);
    }

    @SuppressWarnings("unchecked")
    static <V> V get(Object target, String name) {
        try {
            Class<?> c = target.getClass();
            while (true) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return (V) f.get(target);
                } catch (NoSuchFieldException e) {
                    c = c.getSuperclass();
                    if (c == null) throw e;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper (and real time for the sprite and search threads) until done. */
    static void until(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms each, about five seconds of wall time. The condition is
        // checked once more afterwards, so success in the last round still passes.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    static void idleFor(long ms) {
        // Advances the main looper's clock by ms and runs whatever falls due, without sleeping;
        // idleFor(0) runs only tasks already due.
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }
}
