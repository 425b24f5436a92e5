/*
 * Lays out star swatches as a fixed-width grid of table rows. configure must run before populate
 * or populateRows, because it sets the column count, the cell size and margins, the listener and
 * the toggle flag that each new StarSwatchView receives. populateRows rebuilds every row from an
 * array of checked flags indexed by star number. updateStates later refreshes those same cells in
 * place without rebuilding them, matching each cell by the star index it was created with.
 */
package com.belrevel;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.belmeza.R;

import app.speech.AppUtil;

public class BelreVelPalette extends TableLayout {
    private int swatchMargin;
    private int swatchSize;
    private int columns;
    /**
     * Every swatch created after this is set receives it, and each swatch keeps the reference it
     * was given, so setting it again does not reach swatches already built.
     */
    public StarSwatchView.SwatchListener listener;
    /**
     * When true, star 0 is appended as the last cell after all the others.
     */
    private boolean repeat;
    /**
     * Passed to each swatch: toggleable swatches flip their own checked state on click and never
     * show the choice mark.
     */
    private boolean toggleable;

    public BelreVelPalette(Context context) {
        super(context);
    }

    public BelreVelPalette(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private static void addCell(TableRow row, View c, int p) {
        row.addView(c);
    }

    /**
     * A spacer has the same size and margins as a swatch, so padded cells line up with the columns
     * of the full rows above.
     */
    private ImageView createSpacer() {
        ImageView h = new ImageView(getContext());
        TableRow.LayoutParams params = new TableRow.LayoutParams(swatchSize, swatchSize);
        params.setMargins(swatchMargin, swatchMargin, swatchMargin, swatchMargin);
        h.setLayoutParams(params);
        return h;
    }

    private View createSwatch(int i, int star, boolean checked, boolean mark) {
        TableRow.LayoutParams params = new TableRow.LayoutParams(swatchSize, swatchSize);
        params.setMargins(swatchMargin, swatchMargin, swatchMargin, swatchMargin);
        View swatch = new StarSwatchView(getContext(), i, checked, toggleable, mark, listener);
        swatch.setLayoutParams(params);
        return swatch;
    }

    private TableRow createRow() {
        TableRow a = new TableRow(getContext());
        a.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return a;
    }

    /**
     * The description is picked by index, the running count of swatches placed so far, not by star
     * number, and a missing entry leaves the view without a description.
     */
    private void applyDescription(int a, int index, int column, boolean mark, View v, String[] description) {
        if (description != null && description.length > index)
            v.setContentDescription(description[index]);
    }

    public void populate(boolean[] checkedColors, int colorMark) {
        populateRows(checkedColors, colorMark, null);
    }

    /**
     * Star numbers 1 through count-1 are placed in order, followed by star 0 only when repeat is
     * set; with 8 stars, 3 columns and repeat on, the rows are [1,2,3], [4,5,6], [7,0,spacer], and
     * with repeat off they are [1,2,3], [4,5,6], [7,spacer,spacer], so checkedColors needs an
     * entry for every star index placed.
     */
    public void populateRows(boolean[] checkedColors, int colorStar, String[] colorStrings) {
        removeAllViews();
        // a counts finished rows, s counts cells in the current row and r counts swatches placed
        // overall.
        int a = 0, s = 0, r = 0;
        TableRow row = createRow();
        for (int i = 1; i <= AppUtil.getStarCount(); i++) {
            // Star 0 comes last, and only when repeating
            if (i == AppUtil.getStarCount()) {
                if (repeat)
                    i = 0;
                else
                    break;
            }
            View swatch = createSwatch(i, AppUtil.colorPalette[i], checkedColors[i], i == colorStar);
            if (colorStrings != null)
                applyDescription(a, r, s, i == colorStar, swatch, colorStrings);
            addCell(row, swatch, a);
            r++;
            // When columns is 0 this test never holds, because s is already 1 at the first check,
            // so every swatch lands in a single row.
            if (++s == columns) {
                addView(row);
                row = createRow();
                a++;
                s = 0;
            }
            // After star 0 has been placed the loop has to stop here, otherwise i++ would bring i
            // back to 1 and place the stars again.
            if (i == 0)
                break;
        }
        // A partial last row is padded with spacers only when a full row comes before it, so a
        // single short row keeps its natural width.
        if (s > 0) {
            if (a > 0)
                while (s != columns) {
                    addCell(row, createSpacer(), a);
                    s++;
                }
            addView(row);
        }
    }

    public void configure(int columns, boolean repeat, boolean toggle, StarSwatchView.SwatchListener listener) {
        this.columns = columns;
        this.repeat = repeat;
        this.toggleable = toggle;
        Resources resources = getResources();
        swatchSize = resources.getDimensionPixelSize(R.dimen.star_swatch_small);
        swatchMargin = resources.getDimensionPixelSize(R.dimen.star_swatch_margins_small);
        this.listener = listener;
    }

    /**
     * Skips spacers, sets each swatch's checked flag from colorStates at that swatch's own star
     * index, and marks only the swatch whose index equals markStar, so -1 clears the mark
     * everywhere.
     */
    public void updateStates(boolean[] colorStates, int markStar) {
        for (int a = 0; a < getChildCount(); a++) {
            View row = getChildAt(a);
            if (row instanceof TableRow) {
                TableRow tableRow = (TableRow) row;
                for (int b = 0; b < tableRow.getChildCount(); b++) {
                    View swatch = tableRow.getChildAt(b);
                    if (swatch instanceof StarSwatchView) {
                        int index = ((StarSwatchView) swatch).getIndex();
                        boolean checked = colorStates[index];
                        ((StarSwatchView) swatch).setChecked(checked);
                        ((StarSwatchView) swatch).setChoice(index == markStar);
                    }
                }
            }
        }
    }
}
