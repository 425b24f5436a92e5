package com.valrivel;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Rows are moved by holding and dragging them; a quick swipe only scrolls. */
@RunWith(RobolectricTestRunner.class)
public class TouchListViewTest {

    private static TouchListView list(List<int[]> drops) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TouchListView list = new TouchListView(activity);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1,
                new String[]{"a", "b", "c", "d", "e"}));
        activity.setContentView(list);
        list.measure(480 | (1 << 30), 800 | (1 << 30));
        list.layout(0, 0, 480, 800);
        list.setItemHeight(list.getChildAt(0).getHeight());
        list.setDropListener((from, to) -> drops.add(new int[]{from, to}));
        return list;
    }

    private static void gesture(TouchListView list, float y, float dy, long holdMs) {
        long t = 1000;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs, MotionEvent.ACTION_MOVE, 20, y + dy, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs + 20, MotionEvent.ACTION_UP, 20, y + dy, 0));
    }

    @Test
    public void heldRowIsDroppedWholeRowsAway() {
        List<int[]> drops = new ArrayList<>();
        TouchListView list = list(drops);
        int h = list.getChildAt(0).getHeight();
        gesture(list, h / 2f, 2 * h + 3, ViewConfiguration.getLongPressTimeout() + 50);
        assertEquals(1, drops.size());
        assertEquals(0, drops.get(0)[0]);
        assertEquals(2, drops.get(0)[1]);

        gesture(list, h * 3.5f, 9 * h, ViewConfiguration.getLongPressTimeout() + 50);
        assertEquals(3, drops.get(1)[0]);
        assertEquals(4, drops.get(1)[1]);
    }

    @Test
    public void quickSwipeDropsNothing() {
        List<int[]> drops = new ArrayList<>();
        TouchListView list = list(drops);
        gesture(list, 10, 2 * list.getChildAt(0).getHeight(), 30);
        assertEquals(0, drops.size());
    }
}
