/*
 * Is a LinearLayout overlay added once to the WindowManager. The caller runs initialize() to
 * attach it hidden, sets the word with setClipString and calls display() to show it. A tap hides
 * it and sends the word to the dictionary activity as shared text, and release() detaches it.
 */
package com.service;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The floating view of ClipboardService: shows the copied word over other apps; tapping it looks
 * the word up in the dictionary (its shared-text search) and hides the view.
 */
public class FloatingClipView extends LinearLayout {
    private final WindowManager windowManager;
    private final TextView wordView;
    /**
     * Starts empty rather than null, so display() and the lookup both work before any word is set.
     */
    private String clipString = "";
    private boolean attached = false;

    public FloatingClipView(Context context) {
        super(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        setBackgroundColor(Color.rgb(0xff, 0xf4, 0xc2));
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                context.getResources().getDisplayMetrics());
        setPadding(pad, pad, pad, pad);
        setGravity(Gravity.CENTER);
        wordView = new TextView(context);
        wordView.setTextColor(Color.rgb(0x20, 0x20, 0x20));
        wordView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        addView(wordView);
        setOnClickListener(v -> lookUp());
    }

    /** Puts the (hidden) view on the screen. */
    public void initialize() {
        // Hidden before adding, so the window appears only when display() is called.
        setVisibility(GONE);
        try {
            // If addView throws, attached stays false; display() then only changes the visibility
            // of a detached view, and release() does nothing.
            windowManager.addView(this, BaseOverlayService.overlayParams());
            attached = true;
        } catch (RuntimeException ignored) {
            // no permission to draw over other apps
        }
    }

    public String getClipString() {
        return clipString;
    }

    public void setClipString(String clipString) {
        this.clipString = clipString;
    }

    public void display() {
        // The text is copied at display time, so a later setClipString shows only on the next
        // display(); a tap, however, looks up the latest string.
        wordView.setText(clipString);
        setVisibility(VISIBLE);
    }

    private void lookUp() {
        setVisibility(GONE);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setClassName(getContext(), "com.belmeza.dictionary_activity");
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, clipString);
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, and this view's context may be the service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    public void release() {
        if (attached) {
            windowManager.removeView(this);
            attached = false;
        }
    }
}
