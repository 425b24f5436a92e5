/*
 * Carries one colour change from RichEditText's colour button to the host's ColorPickerListener
 * and back. The editor captures the selection bounds and their present colour. The listener reads
 * getColor() to seed its picker and later calls setColor(), which recolours exactly those stored
 * bounds even if the selection has moved since.
 */
package com.custom_view.richedit;

import android.text.Editable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

/**
 * A colour asked for the text range that was selected when the colour button was pressed:
 * getColor() is the range's present colour, setColor() colours the range.
 */
public class ColorRequest {
    private final RichEditText editor;
    private final int start;
    private final int end;
    private final int color;

    ColorRequest(RichEditText editor, int start, int end, int color) {
        this.editor = editor;
        this.start = start;
        this.end = end;
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int newColor) {
        Editable text = editor.getText();
        if (text == null || start >= end) return;
        // Existing colour spans that overlap the range are cut back to their parts outside it, so
        // afterwards only the new span colours [start, end). Example: a span over 0..10 with the
        // range 3..6 leaves the old colour on 0..3 and 6..10.
        for (ForegroundColorSpan span : text.getSpans(start, end, ForegroundColorSpan.class)) {
            int s = text.getSpanStart(span), e = text.getSpanEnd(span), c = span.getForegroundColor();
            text.removeSpan(span);
            if (s < start) text.setSpan(new ForegroundColorSpan(c), s, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (e > end) text.setSpan(new ForegroundColorSpan(c), end, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        text.setSpan(new ForegroundColorSpan(newColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
