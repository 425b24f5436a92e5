/*
 * Owns one overlay view built in code and its attachment to the WindowManager. show() adds it on
 * first use and makes it visible, a tap or setVisibility(GONE) hides it, and release() detaches
 * it. The attached and shown flags keep add and remove balanced, and they let the listener fire
 * only on a change from shown to hidden.
 */
package com.lorvirio;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmeza.R;
import com.service.BaseOverlayService;

/**
 * The study reminder shown over other apps. Tapping it hides it; once hidden after being shown,
 * the listener's onHidden is called.
 */
class OverlayController {

    interface AfterHideListener {
        void onHidden();

        void onAlertTimeout();
    }

    private final WindowManager windowManager;
    private final LinearLayout view;
    private AfterHideListener listener = null;
    /**
     * True only after addView succeeded, so release never removes a view that was never added.
     */
    private boolean attached = false;
    /**
     * Mirrors the last visibility set through setVisibility; hiding a view that is already hidden
     * does not call the listener again.
     */
    private boolean shown = false;

    OverlayController(Context context) {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setBackgroundColor(Color.rgb(0x1e, 0x3a, 0x5f));
        // 16 dp converted to pixels for the current screen density.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                context.getResources().getDisplayMetrics());
        view.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(context);
        title.setText(R.string.bookplan_page);
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        TextView text = new TextView(context);
        text.setText(R.string.learningProgress);
        text.setTextColor(Color.WHITE);
        view.addView(title);
        view.addView(text);
        view.setOnClickListener(v -> setVisibility(View.GONE));
    }

    void setAfterHideListener(AfterHideListener listener) {
        this.listener = listener;
    }

    void show() {
        if (!attached) {
            try {
                // If addView throws, attached stays false and the next show() tries again; the
                // view's visibility and shown state are still updated.
                windowManager.addView(view, BaseOverlayService.overlayParams());
                attached = true;
            } catch (RuntimeException ignored) {
                // no permission to draw over other apps: the sound and the notification remain
            }
        }
        setVisibility(View.VISIBLE);
    }

    void setVisibility(int visibility) {
        boolean wasShown = shown;
        shown = visibility == View.VISIBLE;
        view.setVisibility(visibility);
        if (wasShown && !shown && listener != null) {
            listener.onHidden();
        }
    }

    void release() {
        // The listener is dropped, so later setVisibility calls no longer reach it.
        listener = null;
        if (attached) {
            windowManager.removeView(view);
            attached = false;
        }
    }
}
