/*
 * Watches each gesture in trackDrag from both onInterceptTouchEvent and onTouchEvent. Once it
 * returns true from the intercept, the list takes the gesture from its rows, and later events come
 * through onTouchEvent. Only the dragged row's view is shifted, with setTranslationY; the adapter
 * stays as it was, and reordering is left to the DropListener.
 */
package com.valrivel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged to a new place while a DropListener is set: hold a row
 * for the long-press time, move it up or down by whole row heights (setItemHeight) and let go.
 * The listener then gets the row's old and new position. Without a listener it is a plain list.
 */
public class TouchListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    private DropListener dropListener;
    private int itemHeight;
    private int dragFrom = INVALID_POSITION;
    private float downY;
    private long downTime;
    private boolean dragging;
    private View dragView;

    public TouchListView(Context context) {
        super(context);
    }

    public TouchListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
        // A half-finished drag is dropped when the listener changes, so a drag started under the
        // old listener never reaches the new one.
        endDrag();
    }

    public void setItemHeight(int height) {
        itemHeight = height;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (dropListener != null && trackDrag(ev)) return true;
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dropListener != null && trackDrag(ev)) return true;
        return super.onTouchEvent(ev);
    }

    /** Follows one gesture; true while a row is being dragged. */
    private boolean trackDrag(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each gesture starts from a clean state.
                endDrag();
                downY = ev.getY();
                downTime = ev.getEventTime();
                // INVALID_POSITION when the touch is not on a row; later moves then leave the
                // gesture to the list.
                dragFrom = pointToPosition((int) ev.getX(), (int) ev.getY());
                return false;
            case MotionEvent.ACTION_MOVE:
                if (dragFrom == INVALID_POSITION) return false;
                float dy = ev.getY() - downY;
                if (!dragging) {
                    // Moves within the touch slop decide nothing yet.
                    if (Math.abs(dy) <= ViewConfiguration.get(getContext()).getScaledTouchSlop()) return false;
                    // A move past the slop before the long-press timeout is left to the list as a
                    // scroll, and dragFrom is cleared so the rest of this gesture cannot turn into
                    // a drag.
                    if (ev.getEventTime() - downTime < ViewConfiguration.getLongPressTimeout()) {
                        dragFrom = INVALID_POSITION; // an early move is a scroll
                        return false;
                    }
                    dragging = true;
                    // getChildAt counts visible rows only, so the adapter position is offset by
                    // the first visible position.
                    dragView = getChildAt(dragFrom - getFirstVisiblePosition());
                    // Cancels the pending long press so the row's long click does not fire as
                    // well.
                    cancelLongPress();
                }
                if (dragView != null) dragView.setTranslationY(dy);
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) return false;
                int to = targetPosition(ev.getY());
                int from = dragFrom;
                // The row's offset is reset before the listener runs, so the listener meets the
                // rows in their normal place.
                endDrag();
                if (to != from) dropListener.drop(from, to);
                return true;
            case MotionEvent.ACTION_CANCEL:
                boolean was = dragging;
                endDrag();
                return was;
        }
        return false;
    }

    private int targetPosition(float y) {
        // Without setItemHeight the dragged view's own height is used; 1 keeps the division below
        // from being by zero.
        int height = itemHeight > 0 ? itemHeight : (dragView != null ? dragView.getHeight() : 1);
        // The finger's travel is rounded to whole rows and clamped between the first row after the
        // headers and the last row before the footers. Example: rows 100 px high, dragFrom 3,
        // travel -160 px gives round(-1.6) = -2, so row 1.
        int to = dragFrom + Math.round((y - downY) / Math.max(1, height));
        int last = getCount() - 1 - getFooterViewsCount();
        return Math.max(getHeaderViewsCount(), Math.min(last, to));
    }

    private void endDrag() {
        if (dragView != null) dragView.setTranslationY(0);
        dragView = null;
        dragging = false;
        dragFrom = INVALID_POSITION;
    }
}
