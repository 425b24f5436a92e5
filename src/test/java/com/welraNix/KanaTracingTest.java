/*
 * Runs the kana screens with NATIVE graphics, so that drawing a view into a Bitmap gives real
 * pixels for countPixels. The first test follows MainActivity's alphabet button and its choice
 * dialog to DrawSvgMainActivity, taps the cell tagged U+3044 and builds WelraNixActivity from the
 * intent it sent. It then advances the main looper through the stroke animation, traces a stroke
 * by touch events and clears it. The second test counts the grid's cells and loads every offered
 * code with SvgGlyphLoader. findCell and cells walk the view tree by Integer tags, which hold each
 * cell's character code.
 */
package com.welraNix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import com.belmeza.MainActivity;
import com.belmeza.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KanaTracingTest {

    /**
     * The walk is depth-first: each child's tag is checked before descending into it. The first
     * match is returned, or null if there is none.
     */
    private static View findCell(ViewGroup group, int code) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (Integer.valueOf(code).equals(v.getTag())) return v;
            if (v instanceof ViewGroup) {
                View found = findCell((ViewGroup) v, code);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Tags are appended in layout order. A view with an Integer tag is counted and not descended
     * into, so nothing under a tagged cell is counted as well.
     */
    private static List<Integer> cells(ViewGroup group, List<Integer> codes) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v.getTag() instanceof Integer) codes.add((Integer) v.getTag());
            else if (v instanceof ViewGroup) cells((ViewGroup) v, codes);
        }
        return codes;
    }

    /**
     * The view is drawn into a new ARGB_8888 bitmap of its own size, and only pixels exactly equal
     * to color, alpha included, are counted, so antialiased edges in other shades do not count. A
     * view with zero width or height makes createBitmap throw.
     */
    private static int countPixels(View view, int color) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int n = 0;
        for (int y = 0; y < bitmap.getHeight(); y++)
            for (int x = 0; x < bitmap.getWidth(); x++)
                if (bitmap.getPixel(x, y) == color) n++;
        return n;
    }

    private static MotionEvent touch(long down, int action, float x, float y) {
        // All events of one gesture share the down time, the event time is now, and the final 0 is
        // the meta state.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
    }

    @Test
    public void tracesAKanaOverItsStrokeAnimation() {
        // The main screen's kana button offers the tracing page as its third choice.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.btnAlphabet).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        // This takes the intent the click started without running that activity, so the test
        // builds the next screen from it.
        Intent start = shadowOf(main).getNextStartedActivity();
        assertEquals(DrawSvgMainActivity.class.getName(), start.getComponent().getClassName());
        DrawSvgMainActivity grid = Robolectric.buildActivity(DrawSvgMainActivity.class, start).setup().get();
        View cell = findCell((TableLayout) grid.findViewById(R.id.MyTableLayout), 0x3044);
        assertNotNull(cell);
        cell.performClick();
        Intent next = shadowOf(grid).getNextStartedActivity();
        // The grid passes the tapped code as the "Key" extra, and 0 is only the default for a
        // missing extra.
        assertEquals(0x3044, next.getIntExtra("Key", 0));

        WelraNixActivity trace = Robolectric.buildActivity(WelraNixActivity.class, next).setup().get();
        LinearLayout host = trace.findViewById(R.id.MyLinearLayout);
        DrawPathView drawView = (DrawPathView) host.getChildAt(0);
        // Child 0 of the host is the drawing view and child 1 the button bar, whose fourth child
        // is the replay button, so a change in layout order breaks these casts.
        ImageView playButton = (ImageView) ((ViewGroup) host.getChildAt(1)).getChildAt(3);
        // Before the animation runs, the phase is 1, and at its end the phase is 0.
        assertEquals(1f, drawView.getPhase(), 0f);
        assertEquals(View.INVISIBLE, playButton.getVisibility());

        // The stroke animation starts a second after the screen shows and takes three seconds;
        // its end brings the replay button.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // 3100 rather than 3000 ms leaves slack so that the animation's end has run.
        ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS);
        assertEquals(0f, drawView.getPhase(), 0f);
        assertEquals(View.VISIBLE, playButton.getVisibility());
        // The first stroke of the glyph is drawn with a black outline.
        assertTrue(countPixels(drawView, 0xFF000000) > 0);

        long down = SystemClock.uptimeMillis();
        // One gesture goes from (60,60) through (90,120) to (110,180), and the UP event must close
        // exactly one finished stroke.
        drawView.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 60, 60));
        drawView.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, 90, 120));
        drawView.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, 110, 180));
        drawView.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, 110, 180));
        assertEquals(1, drawView.finishedStrokes.size());
        // The traced stroke is drawn in the stroke colour, opaque red unless one was picked.
        assertTrue(countPixels(drawView, 0xFFFF0000) > 0);

        // The clear button wipes what was traced.
        ((ViewGroup) host.getChildAt(1)).getChildAt(1).performClick();
        // After the clear, no stroke and no opaque red pixel remain; the black glyph outline is
        // not checked.
        assertEquals(0, drawView.finishedStrokes.size());
        assertEquals(0, countPixels(drawView, 0xFFFF0000));
    }

    @Test
    public void gridLeavesOutSmallKanaAndTheUnusedCodes() {
        DrawSvgMainActivity grid = Robolectric.buildActivity(DrawSvgMainActivity.class).setup().get();
        TableLayout table = grid.findViewById(R.id.MyTableLayout);
        // U+3042..U+30F6 less 18 small kana and the 13 codes U+3095..U+30A1.
        List<Integer> codes = cells(table, new ArrayList<>());
        // 0x30F6 - 0x3042 + 1 = 181, and 181 - 18 - 13 = 150 cells.
        assertEquals(181 - 18 - 13, codes.size());
        // U+3043 is small kana and U+3099 lies in the unused range, so neither may have a cell.
        assertEquals(null, findCell(table, 0x3041 + 2));
        assertEquals(null, findCell(table, 0x3099));
        // U+30A2, just past that range, and U+30F6, the last code, must both be present.
        assertNotNull(findCell(table, 0x30A2));
        assertNotNull(findCell(table, 0x30F6));

        // Each kana the grid offers has a stroke in svg.zip to trace.
        for (int code : codes) {
            // A new loader is made for each code, so each glyph starts from fresh state.
            SvgGlyphLoader loader = new SvgGlyphLoader(new Paint());
            boolean[] loaded = {false};
            // loaded is an array so that the lambda can set it. The assert that follows expects
            // loadGlyph to call back before it returns.
            loader.loadGlyph(grid, (char) code, () -> loaded[0] = true);
            assertTrue(Integer.toHexString(code), loaded[0]);
            List paths = loader.renderPaths(300, 300, new int[4]);
            // Only the first rendered path is checked, and it must have a positive length.
            assertTrue(Integer.toHexString(code), ((SvgGlyphLoader.MeasuredPath) paths.get(0)).length > 0);
        }
    }
}
