/*
 * Loads the bundled word book, then gives two words different star levels by writing their "Mk"
 * field directly. It opens the marked word list from the start screen and expects both words to be
 * listed. It then opens the star popup on that list and taps swatch 2, and expects the list to
 * drop the star-2 word, the "btnStar2" preference to be written as false and the popup to stay
 * open.
 */
package com.belrevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.belmeza.MainActivity;
import com.belmeza.R;
import com.belmeza.explain_activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

import app.data.WordBook;

@RunWith(RobolectricTestRunner.class)
public class StarFilterPopupTest {

    /**
     * Searches depth-first for the StarSwatchView with the given index and returns the first one
     * found, or null if the tree has none.
     */
    private static StarSwatchView findSwatch(View v, int index) {
        if (v instanceof StarSwatchView && ((StarSwatchView) v).getIndex() == index) return (StarSwatchView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                StarSwatchView s = findSwatch(((ViewGroup) v).getChildAt(i), index);
                if (s != null) return s;
            }
        return null;
    }

    private static void mark(String word, String star) {
        // Entries are used as raw Maps. Every entry whose "JN" equals the word is marked,
        // including duplicates.
        for (Object o : WordBook.getInstance().getEntries())
            if (word.equals(((Map) o).get("JN"))) ((Map) o).put("Mk", star);
    }

    @Test
    public void turningAStarOffDropsItsWordsFromTheMarkedList() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The entries are cleared before init, so the book is reloaded rather than left over from
        // another test.
        WordBook.getInstance().clearEntries();
        WordBook.getInstance().init(RuntimeEnvironment.getApplication(), null);
        // 猫 gets star level "2" and 犬 level "1", so turning off swatch 2 should leave only 犬.
        mark("猫", "2");
        mark("犬", "1");
        // The start screen's "Marked words" button opens the marked word list.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnCollectPage).performClick();
        // explain_activity is built from the very intent that MainActivity started, so it opens
        // with the same extras.
        explain_activity words = Robolectric.buildActivity(explain_activity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        ListAdapter list = ((ListView) words.findViewById(R.id.list)).getAdapter();
        assertEquals(2, list.getCount());

        words.findViewById(R.id.btnStar).performClick();
        ShadowLooper.idleMainLooper();
        PopupWindow popup = shadowOf(words.getApplication()).getLatestPopupWindow();
        findSwatch(popup.getContentView(), 2).performClick();

        // The adapter is read again after the tap, because filtering may replace it.
        list = ((ListView) words.findViewById(R.id.list)).getAdapter();
        assertEquals(1, list.getCount());
        assertEquals("犬", ((Map) list.getItem(0)).get("JN"));
        // The default passed here is true, so the assertion passes only if false was actually
        // stored.
        assertFalse(words.getSharedPreferences("Mark_Only", 0).getBoolean("btnStar2", true));
        // the popup stays open for more changes in filter mode
        assertTrue(popup.isShowing());
    }
}
