/*
 * Checks the word menu popup: which items it shows for a word, and that deleting goes through a
 * confirm dialog to the delete listener. visibleTitles reads the shown titles from the popup's
 * view tree, and itemTitled finds the clickable row with a given title. Both work only through
 * tv_title and visibility, so the test does not depend on how the layout nests its views.
 */
package app.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belmeza.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WordMenuTest {

    /**
     * Depth-first in layout order; a hidden view skips its whole subtree, so items the menu turns
     * off do not appear.
     */
    private static void visibleTitles(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) visibleTitles(((ViewGroup) v).getChildAt(i), out);
    }

    /**
     * Returns the first clickable ViewGroup whose tv_title matches, checking each child before
     * descending into it; null if none matches.
     */
    private static View itemTitled(View v, String title) {
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View c = ((ViewGroup) v).getChildAt(i);
                if (c.isClickable() && c instanceof ViewGroup) {
                    TextView t = c.findViewById(R.id.tv_title);
                    if (t != null && title.equals(t.getText().toString())) return c;
                }
                View found = itemTitled(c, title);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void offersTheWordsItemsAndDeletesThePickedWord() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Button anchor = new Button(activity);
        activity.setContentView(anchor);
        Map<String, String> word = new HashMap<>();
        word.put("JN", "one");
        word.put("Hr", "ichi");
        List<Map<String, String>> removed = new ArrayList<>();

        // The edit callback does nothing, and the delete listener records each map it receives.
        WordMenu menu = new WordMenu(activity).configure(true, false, (id, src, nw) -> { })
                .setDeleteListener(true, removed::add);
        menu.show(anchor, word);
        ShadowLooper.idleMainLooper();
        PopupWindow popup = Shadows.shadowOf(activity.getApplication()).getLatestPopupWindow();
        List<String> titles = new ArrayList<>();
        visibleTitles(popup.getContentView(), titles);
        // A dictionary word gets these five items in this order.
        assertEquals(List.of(activity.getString(R.string.dictionary), activity.getString(R.string.notebook),
                activity.getString(R.string.put_on_classify), activity.getString(R.string.edit_name),
                activity.getString(R.string.delete_name)), titles);

        itemTitled(popup.getContentView(), activity.getString(R.string.delete_name)).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Delete asks first; pressing the positive button hands the listener the same map
        // instance.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, removed.size());
        assertSame(word, removed.get(0));

        // a user's own word is edited only with full access
        word.put("USER", "1");
        // The menu is shown again and the same content view is read; one item fewer is visible.
        menu.show(anchor, word);
        titles.clear();
        visibleTitles(popup.getContentView(), titles);
        assertEquals(4, titles.size());
    }
}
