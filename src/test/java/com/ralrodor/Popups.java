/*
 * Test helper that clicks an item of the pop-up window shown last, found by its text. find
 * searches the pop-up's content view depth-first for the first TextView whose text equals the
 * title. click then climbs from that view toward the root until it meets either a parent
 * AdapterView, which gets an item click with the view's position and id, or a view with its own
 * click listener, which gets the click. If neither turns up before the root the test fails, and
 * the main looper is drained so the click's work runs.
 */
package com.ralrodor;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Test helper: picks an item by its title in the pop-up menu shown last. */
public final class Popups {
    private Popups() {
    }

    private static TextView find(View v, String text) {
        // contentEquals compares the characters of any CharSequence, so styled text still matches
        // a plain title.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    public static void click(String title) {
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no pop-up shown", window);
        View v = find(window.getContentView(), title);
        assertNotNull("no item " + title, v);
        while (v != null) {
            // Checked before the view's own listeners, so rows of a list always go through the
            // list's item click.
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                break;
            }
            if (v.hasOnClickListeners()) {
                v.performClick();
                break;
            }
            // Moves to the parent while it is a View; at the root v becomes null and the loop
            // ends.
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        assertNotNull("item " + title + " takes no click", v);
        ShadowLooper.idleMainLooper();
    }
}
