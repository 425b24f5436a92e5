package com.belrevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.data.WordBook;
import app.data.WordSelector;
import app.speech.AppUtil;

@RunWith(RobolectricTestRunner.class)
public class StarFilterPopupTest {

    private static StarSwatchView findSwatch(View v, int index) {
        if (v instanceof StarSwatchView && ((StarSwatchView) v).getIndex() == index) return (StarSwatchView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                StarSwatchView s = findSwatch(((ViewGroup) v).getChildAt(i), index);
                if (s != null) return s;
            }
        return null;
    }

    private static Map<String, String> word(String name, String mark) {
        Map<String, String> w = new HashMap<>();
        w.put("JN", name);
        w.put("Mk", mark);
        return w;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void turningAStarOffDropsItsWordsFromTheMarkedList() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Button anchor = new Button(activity);
        activity.setContentView(anchor);
        WordBook.getInstance().clearEntries();
        WordBook.getInstance().getEntries().add(word("one", "1"));
        WordBook.getInstance().getEntries().add(word("two", "2"));
        SharedPreferences prefs = activity.getSharedPreferences("Book1", 0);
        List<Integer> reported = new ArrayList<>();
        // as the word list screen does: the saved stars become the selector's mask
        AppUtil.showStarPopup(activity, prefs, anchor, false, -1, true, i -> {
            reported.add(i);
            WordSelector.getInstance().setBitMask(AppUtil.getStarMaskFromPrefs(activity, "Book1", true));
            WordSelector.getInstance().selectByMode(WordSelector.SelectionMode.eMarkOnly);
        });
        ShadowLooper.idleMainLooper();
        PopupWindow popup = Shadows.shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());

        findSwatch(popup.getContentView(), 2).performClick();

        assertEquals(List.of(2), reported);
        assertFalse(prefs.getBoolean("btnStar2", true));
        assertEquals(0, AppUtil.getStarMaskFromPrefs(activity, "Book1", true) & 2);
        List<Map<String, String>> words = WordSelector.getInstance().getFilteredWords();
        assertEquals(1, words.size());
        assertEquals("one", words.get(0).get("JN"));
        // the popup stays open for more changes in filter mode
        assertTrue(popup.isShowing());
    }
}
