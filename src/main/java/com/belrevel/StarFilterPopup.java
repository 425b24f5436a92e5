/*
 * Shows a popup beside an anchor view that holds a star palette and, in filter mode, a panel of
 * word filters. In filter mode the stars form a multi-select whose checked flags are saved per
 * star in SharedPreferences, and the panel edits date, score-range and notes fields of the shared
 * WordSelector instance. Without filter mode, a tap picks one star, marks it and closes the popup.
 * Every change goes to the same SwatchListener: star taps pass the star index and filter edits
 * pass -1. The constructor builds the content, which showAnchored then measures to place the
 * popup, its arrow and its animation.
 */
package com.belrevel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belmeza.R;

import app.speech.AppUtil;

import app.popup.PopupBase;

import app.data.WordSelector;

import java.util.Arrays;

public class StarFilterPopup extends PopupBase {
    /**
     * The animation modes choose which side the open and close animations run from, and
     * ANIMATE_AUTO picks the side from the anchor's horizontal position.
     */
    private static final int ANIMATE_TRACK = 1;
    private static final int ANIMATE_TRACE = 2;
    private static final int ANIMATE_TOGGLE = 3;
    private static final int ANIMATE_AUTO = 4;

    private Animation animation;
    private ImageView arrowDown;
    private ImageView arrowUp;
    private boolean animate;
    private int animationMode;
    private int mode;
    private SharedPreferences prefs;
    /**
     * True in filter mode; it also makes the palette cells toggleable and shows the filter panel.
     */
    private boolean persistent = false;
    private LayoutInflater inflater;
    private BelreVelPalette belreVel;

    private StarSwatchView.SwatchListener listener;
    /**
     * Indexed by star number and shared with the palette through populate and updateStates.
     */
    private boolean[] starChecked = new boolean[AppUtil.getStarCount()];
    /**
     * -1 means no star is marked, and it stays -1 in filter mode.
     */
    private int selectedStar = -1;

    /**
     * Turning the date filter on or off always notifies the listener with -1.
     */
    private void onDateFilterToggled(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        WordSelector.getInstance().filterDayOn = checked;
        if (listener != null)
            listener.onSwatchSelected(-1);
    }
    /**
     * The new day count is stored and shown at once, but the listener is told only while the date
     * filter is enabled.
     */
    private void setDateDays(int tmpDays) {
        Button btn = (Button) contentView.findViewById(R.id.btnDateFilter);
        btn.setText(String.valueOf(tmpDays));
        WordSelector.getInstance().filterDays = tmpDays;
        if (listener != null && WordSelector.getInstance().filterDayOn)
            listener.onSwatchSelected(-1);
    }
    private void showDaysPicker(View view) {
        // The picker offers 0 to 180 days and starts at the stored count.
        AppUtil.showRangePicker(contentView.getContext(), 0, 180, WordSelector.getInstance().filterDays,
                "days", (tmpDays) -> setDateDays(tmpDays)
        );
    }
    private void onDateTypeChanged(RadioGroup rg, int i) {
        // Only the RBbyWithin button stores true; any other checked id stores false.
        WordSelector.getInstance().filterDayWithin = i == R.id.RBbyWithin;
        if (listener != null && WordSelector.getInstance().filterDayOn)
            listener.onSwatchSelected(-1);
    }
    private void onScoreFilterToggled(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        WordSelector.getInstance().filterRangeOn = checked;
        if (listener != null)
            listener.onSwatchSelected(-1);
    }
    private void setScore1(int tmpScore1) {
        Button btn = (Button) contentView.findViewById(R.id.btnScore1Filter);
        btn.setText(String.valueOf(tmpScore1));
        WordSelector.getInstance().filterMin = tmpScore1;
        if (listener != null && WordSelector.getInstance().filterRangeOn)
            listener.onSwatchSelected(-1);
    }
    private void showScore1Picker(View view) {
        // Both score bounds are picked from -20 to 200, starting at the stored value.
        AppUtil.showRangePicker(contentView.getContext(), -20, 200, WordSelector.getInstance().filterMin,
                "times", (tmpScore1) -> setScore1(tmpScore1)
        );
    }
    private void setScore2(int tmpScore2) {
        Button btn = (Button) contentView.findViewById(R.id.btnScore2Filter);
        btn.setText(String.valueOf(tmpScore2));
        WordSelector.getInstance().filterMax = tmpScore2;
        if (listener != null && WordSelector.getInstance().filterRangeOn)
            listener.onSwatchSelected(-1);
    }
    /**
     * Rises above 1 and then settles back: t=0 gives -0.01, the peak of 1.2 comes at t≈0.71 (where
     * tt is 0), and t=1 gives about 0.9975, which makes the palette's entry animation overshoot
     * before it comes to rest.
     */
    private static float overshoot(float t) {
        float tt = t * 1.55f - 1.1f;
        return 1.2f - tt * tt;
    }
    /**
     * In filter mode the swatch has already flipped its own drawing in onClick because it is
     * toggleable, so flipping the array entry keeps the two in step, and the flag is saved at
     * once. Otherwise the mark moves only when a different star is chosen, but the popup closes on
     * any tap. The listener hears the index in both modes.
     */
    private void onStarSelected(int i) {
        if (persistent) {
            starChecked[i] = !starChecked[i];
            SharedPreferences.Editor ed = prefs.edit();
            ed.putBoolean("btnStar" + i, starChecked[i]);
            ed.apply();
        } else {
            if (i != selectedStar) {
                selectedStar = i;
                belreVel.updateStates(starChecked, i);
            }
            dismiss();
        }
        if (listener != null)
            listener.onSwatchSelected(i);
    }
    /**
     * swap is true when the popup opens above the anchor, which selects the PopUp styles.
     */
    private void applyAnimationStyle(int width, int centerX, boolean swap) {
        final int arrowWidth = (swap ? arrowDown : arrowUp).getMeasuredWidth();
        final int arrowLeft = centerX - arrowWidth / 2;
        switch (animationMode) {
            case ANIMATE_TRACK:
                popupWindow.setAnimationStyle(swap ? R.style.Animations_PopUpMenu_Left
                        : R.style.Animations_PopDownMenu_Left);
                break;
            case ANIMATE_TRACE:
                popupWindow.setAnimationStyle(swap ? R.style.Animations_PopUpMenu_Right
                        : R.style.Animations_PopDownMenu_Right);
                break;
            case ANIMATE_TOGGLE:
                popupWindow.setAnimationStyle(swap ? R.style.Animations_PopUpMenu_Center
                        : R.style.Animations_PopDownMenu_Center);
                break;
            // With a screen width of 1080, width/4 is 270 and 3*(width/4) is 810, so an arrow left
            // edge of 200 picks the left style, 500 picks the center style and 900 picks the right
            // style.
            case ANIMATE_AUTO:
                if (arrowLeft <= width / 4) {
                    popupWindow.setAnimationStyle(swap ? R.style.Animations_PopUpMenu_Left
                            : R.style.Animations_PopDownMenu_Left);
                } else if (arrowLeft > width / 4 && arrowLeft < 3 * (width / 4)) {
                    popupWindow.setAnimationStyle(swap ? R.style.Animations_PopUpMenu_Center
                            : R.style.Animations_PopDownMenu_Center);
                } else {
                    // Right
                    popupWindow.setAnimationStyle(R.style.Animations_PopDownMenu_Right);
                }
                break;
        }
    }
    /**
     * The palette's toggle flag comes from persistent and its clicks go to onStarSelected, and
     * populate draws it from starChecked and selectedStar, so all three must already be set when
     * this runs.
     */
    private void buildContent(int contentResId, int columns, boolean repeat) {
        contentView = inflater.inflate(contentResId, null);
        belreVel = (BelreVelPalette) contentView.findViewById(R.id.star_picker);
        arrowDown = (ImageView) contentView.findViewById(R.id.arrow_down);
        arrowUp = (ImageView) contentView.findViewById(R.id.arrow_up);
        belreVel.configure(columns, repeat, persistent, (i) -> onStarSelected(i));
        if (belreVel != null) {
            belreVel.setVisibility(View.VISIBLE);
            belreVel.populate(starChecked, selectedStar);
        }

        // The filter panel is shown and wired only in filter mode.
        contentView.findViewById(R.id.llFilter).setVisibility(persistent ? View.VISIBLE : View.GONE);
        if (persistent)
            bindFilters();

        setContentView(contentView);
    }
    /**
     * x is the anchor's center relative to the popup's left edge and y is the content height; the
     * up arrow sits at the top when the popup is below the anchor, and the down arrow sits at the
     * bottom when it is above.
     */
    private void positionArrow(int resId, int x, int y) {
        final ImageView arrow1 = (resId == R.id.arrow_up) ? arrowUp : arrowDown;
        final ImageView arrow2 = (resId == R.id.arrow_up) ? arrowDown : arrowUp;
        arrow1.setVisibility(View.VISIBLE);
        // Shifts the arrow left by half its width so it is centered on the anchor.
        x = x - arrow1.getMeasuredWidth()/2;
        int top = (resId == R.id.arrow_up) ? 0 : y-arrow1.getMeasuredHeight();
        try {
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(arrow1.getLayoutParams());
            param.setMargins(x, top, 0, 0);
            arrow1.setLayoutParams(param);
        } catch (Exception e) { }
        // INVISIBLE rather than GONE keeps the hidden arrow's layout space.
        arrow2.setVisibility(View.INVISIBLE);
    }

    /**
     * Each widget takes its state from WordSelector before its listener is attached.
     */
    private void bindFilters() {
        CheckBox cb1 = contentView.findViewById(R.id.cbDateFilter);
        cb1.setChecked(WordSelector.getInstance().filterDayOn);
        cb1.setOnClickListener(view -> onDateFilterToggled(view));
        Button btn1 = contentView.findViewById(R.id.btnDateFilter);
        btn1.setText(String.valueOf(WordSelector.getInstance().filterDays));
        btn1.setOnClickListener(view -> showDaysPicker(view));
        RadioGroup rg = contentView.findViewById(R.id.rgDateTypeGroup);
        // The check happens before the change listener is set, so this initial selection does not
        // trigger onDateTypeChanged; when filterDayWithin is false the layout's default selection
        // stays.
        if (WordSelector.getInstance().filterDayWithin)
            rg.check(R.id.RBbyWithin);
        rg.setOnCheckedChangeListener((radioGroup, i) -> onDateTypeChanged(radioGroup, i));

        CheckBox cb2 = contentView.findViewById(R.id.cbScoreFilter);
        cb2.setChecked(WordSelector.getInstance().filterRangeOn);
        cb2.setOnClickListener(view -> onScoreFilterToggled(view));
        Button btn2 = contentView.findViewById(R.id.btnScore1Filter);
        btn2.setText(String.valueOf(WordSelector.getInstance().filterMin));
        btn2.setOnClickListener(view -> showScore1Picker(view));
        // The minimum button is visible only for operator index 5, the same rule that
        // onOperatorSelected applies.
        btn2.setVisibility(WordSelector.getInstance().filterOperator == 5 ? View.VISIBLE : View.GONE);
        btn2 = contentView.findViewById(R.id.btnScore2Filter);
        btn2.setText(String.valueOf(WordSelector.getInstance().filterMax));
        btn2.setOnClickListener(view -> showScore2Picker(view));
        TextView tv = contentView.findViewById(R.id.tvOperate);
        // The operator label is the single character of compare_operations at the position
        // filterOperator.
        tv.setText(String.valueOf(contentView.getContext().getString(R.string.compare_operations).charAt(WordSelector.getInstance().filterOperator)));
        tv.setOnClickListener(view -> showOperatorDialog(view));

        CheckBox cb3 = contentView.findViewById(R.id.cbNotesFilter);
        cb3.setChecked(WordSelector.getInstance().filterNotesBook);
        cb3.setOnClickListener(view -> onNotesFilterToggled(view));
    }
    private void showScore2Picker(View view) {
        AppUtil.showRangePicker(contentView.getContext(), -20, 200, WordSelector.getInstance().filterMax,
                "times", (tmpScore2) -> { setScore2(tmpScore2);}
        );
    }
    /**
     * Stores the chosen operator and updates the label and the minimum button in the same way
     * bindFilters does; the listener is told only while the score filter is on.
     */
    private void onOperatorSelected(DialogInterface dialog, int idx) {
        dialog.dismiss();
        WordSelector.getInstance().filterOperator = idx;
        TextView tv = contentView.findViewById(R.id.tvOperate);
        tv.setText(String.valueOf(contentView.getContext().getString(R.string.compare_operations).charAt(idx)));
        contentView.findViewById(R.id.btnScore1Filter).setVisibility(idx == 5 ? View.VISIBLE : View.GONE);
        if (listener != null && WordSelector.getInstance().filterRangeOn)
            listener.onSwatchSelected(-1);
    }

    /**
     * Each character of compare_operations becomes one choice, and the array holds six, so the
     * string must have at most six characters for the loop to stay in bounds.
     */
    private void showOperatorDialog(View view) {
        String comp = contentView.getContext().getString(R.string.compare_operations);
        String[] operators = new String[6];
        for (int i = 0; i < comp.length(); i++)
            operators[i] = String.valueOf(comp.charAt(i));
        new AlertDialog.Builder(contentView.getContext())
                .setSingleChoiceItems(operators, WordSelector.getInstance().filterOperator,
                        (dialog, idx) -> onOperatorSelected(dialog, idx))
                .show();
    }
    private void onNotesFilterToggled(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        WordSelector.getInstance().filterNotesBook = checked;
        if (listener != null)
            listener.onSwatchSelected(-1);
    }
    /**
     * This is the popup's own listener, separate from the palette's, which always routes to
     * onStarSelected.
     */
    public void setListener(StarSwatchView.SwatchListener listener) {
        this.listener = listener;
    }
    public void showAnchored(View view) {
        preShow();
        int[] coords = new int[2];
        view.getLocationOnScreen(coords);
        final Rect r = new Rect(coords[0], coords[1], coords[0] + view.getWidth(), coords[1] + view.getHeight());
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        int w = dm.widthPixels, h = dm.heightPixels;
        // By default the popup sits at the screen's left edge, just below the anchor.
        int x = 0, y = r.bottom;
        int contentW, contentH;
        contentView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The first measure finds the content's natural width, which is then capped at the screen
        // width.
        contentView.measure(View.MeasureSpec.UNSPECIFIED, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentW = contentView.getMeasuredWidth();
        if (contentW < w)
            popupWindow.setWidth(contentW);
        else {
            contentW = w;
            popupWindow.setWidth(contentW);
        }
        // Measures again at that exact width, because wrapping to a narrower width can change the
        // height.
        contentView.measure(View.MeasureSpec.makeMeasureSpec(contentW, View.MeasureSpec.EXACTLY), ViewGroup.LayoutParams.WRAP_CONTENT);
        contentH = contentView.getMeasuredHeight();
        // The popup is centered on the screen unless that leaves the anchor's center outside it:
        // with w=1080 and contentW=600, x is 240; an anchor centered at 100 moves x to r.left, and
        // one centered at 900 (past 840) gives x = r.right - 600; when the content fills the
        // screen, x stays 0.
        if (w > contentW) {
            x = (w - contentW) / 2;
            if (r.centerX() < x)
                x = r.left;
            else if (x + contentW < r.centerX())
                x = r.right - contentW;
        }
        boolean swap = false;
        // If the popup would run past the bottom of the screen, it opens above the anchor instead
        // and uses the down arrow.
        if (h < r.bottom + contentH) {
            // Show up
            y = r.top - contentH;
            swap = true;
        }

        positionArrow((swap ? R.id.arrow_down : R.id.arrow_up), r.centerX() - x, contentH);
        applyAnimationStyle(w, r.centerX(), swap);

        // Converts the screen coordinates so they are relative to the root view's position on
        // screen; zero or negative offsets leave them as they are.
        view.getRootView().getLocationOnScreen(coords);
        int x2 = coords[0] > 0 ? x - coords[0] : x, y2 = coords[1] > 0 ? y - coords[1] : y;

        popupWindow.showAtLocation(view, android.view.Gravity.NO_GRAVITY, x2, y2);

        // The palette animation starts only after the window is shown.
        if (animate)
            belreVel.startAnimation(animation);
    }
    public StarFilterPopup(Context context, SharedPreferences prefs, int column, int starSelected,
                    boolean withFilter, boolean repeat) {
        super(context);
        this.prefs = prefs;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        animation = AnimationUtils.loadAnimation(context, R.anim.rail);
        // Uses overshoot as the interpolator, so the loaded animation goes past its end value
        // before settling.
        animation.setInterpolator(input -> overshoot(input));
        persistent = withFilter;
        if (withFilter) {
            for (int i = 0; i < AppUtil.getStarCount(); i++)
                starChecked[i] = prefs.getBoolean("btnStar" + i, true);
            selectedStar = -1;
        } else {
            // Outside filter mode every star is drawn checked, and only the mark shows the current
            // choice.
            Arrays.fill(starChecked, true);
            selectedStar = starSelected;
        }

        // Runs after the flags and persistent are set, because buildContent draws the palette from
        // them.
        buildContent(R.layout.star_picker_dialog, column, repeat);
        animationMode = ANIMATE_AUTO;
        animate = true;
        mode = 0;
    }
}
