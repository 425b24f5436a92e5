/*
 * Keeps formatting as spans on the editor's Editable. Toolbar buttons built by attachToolbar call
 * toggleStyle or pickColor on the current selection. The colour path hands a ColorRequest to the
 * host's listener, which applies the colour later. insertImage is called by the host with a file
 * path. Style codes are Typeface.BOLD, Typeface.ITALIC, and -1 for underline.
 */
package com.custom_view.richedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;

/**
 * An EditText for notes with bold, italic, underline, text colour and images. attachToolbar
 * fills a TableRow with the buttons; colours and images are asked of the listeners the host sets.
 * Images are ImageSpans whose source is the file path, so Html.toHtml writes them as img tags.
 */
public class RichEditText extends EditText {

    /**
     * Receives the request for the current selection; pickColor ignores the boolean result.
     */
    public interface ColorPickerListener {
        boolean onPick(ColorRequest request);
    }

    /**
     * Gets no arguments; a picture only enters the text through insertImage.
     */
    public interface ImagePickerListener {
        boolean onPick();
    }

    private ColorPickerListener colorPicker;
    private ImagePickerListener imagePicker;

    public RichEditText(Context context) {
        super(context);
    }

    public RichEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColorPicker(ColorPickerListener listener) {
        colorPicker = listener;
    }

    public void setImagePicker(ImagePickerListener listener) {
        imagePicker = listener;
    }

    public void attachToolbar(TableRow toolbar) {
        if (toolbar == null) return;
        // Clearing the row first means a second attachToolbar call replaces the buttons instead of
        // adding another set.
        toolbar.removeAllViews();
        addTool(toolbar, "B", Typeface.BOLD);
        addTool(toolbar, "I", Typeface.ITALIC);
        // -1 selects underline in toggleStyle and newStyle, and addTool leaves this button's
        // typeface unchanged.
        addTool(toolbar, "U", -1);
        Button color = toolButton("A");
        color.setTextColor(0xFFD03030);
        color.setOnClickListener(v -> pickColor());
        toolbar.addView(color);
        Button image = toolButton("Img");
        image.setOnClickListener(v -> {
            // The listener field is read when the button is pressed, so setImagePicker may come
            // before or after attachToolbar; with none set the button does nothing.
            if (imagePicker != null) imagePicker.onPick();
        });
        toolbar.addView(image);
    }

    private void addTool(TableRow toolbar, String label, int style) {
        Button b = toolButton(label);
        if (style == Typeface.BOLD || style == Typeface.ITALIC) b.setTypeface(null, style);
        b.setOnClickListener(v -> toggleStyle(style));
        toolbar.addView(b);
    }

    private Button toolButton(String label) {
        Button b = new Button(getContext());
        b.setText(label);
        // Both the TextView and the View minimum widths are cleared so the short labels don't take
        // the default button width.
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setAllCaps(false);
        return b;
    }

    /** Sets the style on the selection, or takes it off when the whole selection has it. */
    void toggleStyle(int style) {
        Editable text = getText();
        int start = getSelectionStart(), end = getSelectionEnd();
        // Only a non-empty selection whose start comes before its end is styled.
        if (text == null || start >= end) return;
        boolean had = false;
        // Each matching span that overlaps the selection is removed and its parts outside the
        // selection are put back, so afterwards no span of this kind lies inside [start, end).
        for (CharacterStyle span : text.getSpans(start, end, CharacterStyle.class)) {
            // A StyleSpan with another style code, such as BOLD_ITALIC, does not match.
            boolean same = (style < 0) ? span instanceof UnderlineSpan
                    : span instanceof StyleSpan && ((StyleSpan) span).getStyle() == style;
            if (!same) continue;
            int s = text.getSpanStart(span), e = text.getSpanEnd(span);
            // had is set only when one span covers the whole selection; several spans that
            // together cover it count as not had. Example: bold on 0..4 and 4..8 with selection
            // 2..6 trims them to 0..2 and 6..8, then sets bold on 2..6.
            if (s <= start && e >= end) had = true;
            text.removeSpan(span);
            if (s < start) text.setSpan(newStyle(style), s, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (e > end) text.setSpan(newStyle(style), end, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (!had) text.setSpan(newStyle(style), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private static CharacterStyle newStyle(int style) {
        return style < 0 ? new UnderlineSpan() : new StyleSpan(style);
    }

    private void pickColor() {
        int start = getSelectionStart(), end = getSelectionEnd();
        if (colorPicker == null || start >= end) return;
        // Without a colour span in the range, the view's text colour is offered; with several,
        // only the first one getSpans returns counts.
        int color = getCurrentTextColor();
        ForegroundColorSpan[] spans = getText().getSpans(start, end, ForegroundColorSpan.class);
        if (spans.length > 0) color = spans[0].getForegroundColor();
        colorPicker.onPick(new ColorRequest(this, start, end, color));
    }

    /** Puts the picture of the file at the cursor, scaled to at most half the view's width. */
    public void insertImage(String path) {
        // decodeFile yields null for a missing or undecodable file, and then nothing is inserted.
        Bitmap bm = BitmapFactory.decodeFile(path);
        if (bm == null) return;
        Drawable d = new BitmapDrawable(getResources(), bm);
        int w = bm.getWidth(), h = bm.getHeight();
        // Width is capped at half the view but never below 64 px, which also covers a view not yet
        // laid out (width 0). Example: an 800x600 picture in a 600 px view gets max 300, so h =
        // 600*300/800 = 225 and w = 300.
        int max = Math.max(getWidth() / 2, 64);
        if (w > max) {
            h = h * max / w;
            w = max;
        }
        d.setBounds(0, 0, w, h);
        // With no cursor getSelectionStart is -1, so the picture then goes at the start of the
        // text.
        int pos = Math.max(getSelectionStart(), 0);
        Editable text = getText();
        // A single placeholder character is inserted first because the span needs text to cover;
        // the ImageSpan draws d in its place.
        text.insert(pos, "\uFFFC");
        text.setSpan(new ImageSpan(d, path), pos, pos + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
