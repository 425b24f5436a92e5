/*
 * Holds helpers that the screen tests share. clickText searches a view tree depth-first for a
 * TextView showing the given text and clicks the nearest clickable ancestor. ok and waitFor
 * advance the main looper so that posted work runs. picture renders a laid-out view into a bitmap.
 * assertEachShowsItsWord uses picture to check that every control shows contrasting text over its
 * main colour, and that no two controls render identically.
 */
package com.belmeza;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Taps, waits and pictures shared by the screen tests (pictures need native graphics). */
public final class Ui {
    private Ui() {
    }

    /** Clicks the clickable view around the text shown in the tree of v. */
    static boolean clickText(View v, String text) {
        // contentEquals compares the characters of the shown CharSequence, so styled text still
        // matches. Once a match is found, the climb stops at the first clickable ancestor, or at
        // the topmost View if none is clickable.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
            return v.performClick();
        }
        if (v instanceof ViewGroup) {
            // Children are searched in order and the first successful click ends the search, so
            // only one view is ever clicked.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (clickText(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click may post the dialog's handling, so the looper is idled to let it run before
        // the caller continues.
        ShadowLooper.idleMainLooper();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Each of up to 500 rounds advances the simulated clock by 20 ms and sleeps 10 ms of real
        // time, for at most about 10 simulated seconds and 5 real seconds. The condition is
        // checked one last time by the assertion.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** What the view draws, at its laid-out size. */
    public static Bitmap picture(View v) {
        // The view must already be laid out, because createBitmap throws for a width or height of
        // zero.
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static int luminance(int c) {
        // An integer weighted brightness in the range 0–255. For example, pure red (255, 0, 0)
        // gives 299 × 255 / 1000 = 76, and white gives 255.
        return (299 * Color.red(c) + 587 * Color.green(c) + 114 * Color.blue(c)) / 1000;
    }

    /**
     * Each control draws a picture no other one draws, with a word on it: of its opaque pixels,
     * at least one in fifty stands out from its fill's brightness.
     */
    public static void assertEachShowsItsWord(View... controls) {
        List<Bitmap> seen = new ArrayList<>();
        for (View v : controls) {
            Bitmap b = picture(v);
            Map<Integer, Integer> counts = new HashMap<>();
            for (int y = 0; y < b.getHeight(); y++)
                for (int x = 0; x < b.getWidth(); x++)
                    if (Color.alpha(b.getPixel(x, y)) == 255) counts.merge(b.getPixel(x, y), 1, Integer::sum);
            int fill = 0, opaque = 0, word = 0;
            for (Map.Entry<Integer, Integer> e : counts.entrySet()) {
                opaque += e.getValue();
                // fill becomes the most frequent opaque colour. It starts at 0, a transparent
                // colour that is never counted, so the first entry always replaces it, and a later
                // colour wins only with a strictly higher count.
                if (e.getValue() > counts.getOrDefault(fill, 0)) fill = e.getKey();
            }
            for (Map.Entry<Integer, Integer> e : counts.entrySet())
                if (Math.abs(luminance(e.getKey()) - luminance(fill)) > 96) word += e.getValue();
            String name = "control " + seen.size();
            // Requires word pixels to make up at least 1/50 of the opaque pixels. For example, 10
            // 000 opaque pixels need at least 200 word pixels.
            assertTrue(name + " shows no word", opaque > 0 && word * 50 >= opaque);
            // Each bitmap is compared with every earlier control's bitmap, so any two identical
            // renderings fail.
            for (Bitmap other : seen) assertFalse(name + " looks like another control", other.sameAs(b));
            seen.add(b);
        }
    }
}
