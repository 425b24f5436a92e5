/*
 * Checks that TestPickerPopup, shown over an anchor button, lists the test methods in a grid and
 * reports the picked cell's activity class, mode and title to its listener. The popup then closes,
 * and the picked method is shown first the next time. showPicker opens a picker and returns its
 * grid, found through the application's latest PopupWindow.
 */
package app.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belmeza.R;
import com.belmeza.memory_test_activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

import app.data.WordBook;
import app.data.WordSelector;

@RunWith(RobolectricTestRunner.class)
public class TestPickerPopupTest {

    /**
     * Filled by the listener with class, mode and title; null until a cell is clicked.
     */
    private Object[] picked;

    private GridView showPicker(Activity activity, Button anchor) {
        TestPickerPopup picker = new TestPickerPopup(activity, "Book1");
        picker.setListener((cls, mode, title) -> picked = new Object[]{cls, mode, title});
        picker.show(anchor);
        // Idling lets posted work run before the popup is looked up.
        ShadowLooper.idleMainLooper();
        PopupWindow popup = Shadows.shadowOf(activity.getApplication()).getLatestPopupWindow();
        return popup.getContentView().findViewById(R.id.gv_test_picker);
    }

    @Test
    public void pickingACellHandsBackItsClassAndModeAndPutsItFirst() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Button anchor = new Button(activity);
        activity.setContentView(anchor);
        Map<String, String> w = new HashMap<>();
        w.put("JN", "one");
        // A one-word book gives the selector a non-empty eAny selection before the picker opens.
        WordBook.getInstance().clearEntries();
        WordBook.getInstance().getEntries().add(w);
        WordSelector.getInstance().selectByMode(WordSelector.SelectionMode.eAny);

        GridView grid = showPicker(activity, anchor);
        // Twelve methods are listed.
        assertEquals(12, grid.getAdapter().getCount());
        // the sixth method: memory test, mode 1
        grid.getChildAt(5).performClick();
        ShadowLooper.idleMainLooper();

        assertSame(memory_test_activity.class, picked[0]);
        assertEquals(1, picked[1]);
        assertEquals(activity.getString(R.string.test_method_6), picked[2]);
        // Picking a cell closes the popup.
        assertFalse(Shadows.shadowOf(activity.getApplication()).getLatestPopupWindow().isShowing());

        // A new picker for the same book shows the memory test in its first cell.
        grid = showPicker(activity, anchor);
        assertEquals(activity.getString(R.string.test_method_6),
                ((TextView) grid.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
    }
}
