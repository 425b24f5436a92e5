/*
 * Draws one star cell of the palette inside a frame, using one layout with two images: a star
 * whose look depends on the checked flag and a mark for the current choice. The cell reports taps
 * with its star index to a listener, and toggleable cells flip their own checked state first.
 */
package com.belrevel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belmeza.R;

import app.speech.AppUtil;

public class StarSwatchView extends FrameLayout implements View.OnClickListener {
    private SwatchListener listener;
    private ImageView drawView;
    private ImageView markView;
    private boolean checked;
    private boolean toggleable;
    private int index;

    public interface SwatchListener { void onSwatchSelected(int i); }

    public StarSwatchView(Context context, int index, boolean checked, boolean toggle, boolean mark,
                          SwatchListener listener) {
        super(context);
        this.index = index;
        this.checked = checked;
        this.toggleable = toggle;
        this.listener = listener;

        LayoutInflater.from(context).inflate(R.layout.star_picker_swatch, this);
        drawView = (ImageView) findViewById(R.id.ivStar_picker_draw);
        markView = (ImageView) findViewById(R.id.ivStar_picker_mark);
        // Keeps the image from taking the click so that taps reach the frame's own click listener.
        drawView.setClickable(false);
        setChecked(checked);
        setChoice(mark);
        setOnClickListener(this);
    }

    int getIndex() { return index; }

    @Override
    public void onClick(View view) {
        // With no listener a tap does nothing, not even toggling.
        if (listener != null) {
            if (toggleable) setChecked(!checked);
            listener.onSwatchSelected(index);
        }
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        // Stores the flag and has AppUtil redraw the star image for this index and state.
        AppUtil.setStarSwatch(drawView, index, checked);
    }

    public void setChoice(boolean mark) {
        // Toggleable cells never show the mark, even when mark is true.
        markView.setVisibility(mark && !toggleable ? VISIBLE : GONE);
    }
}
