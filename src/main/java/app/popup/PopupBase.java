/*
 * Wraps a PopupWindow around contentView and places it next to an anchor. Subclasses set
 * contentView with setContentView in their constructor and then call showArrowed. It runs preShow
 * to reset the window's size and focus flags from dismissible, and measures the content against
 * the screen. It then picks above or below, clamps the popup onto the screen, puts one of the two
 * arrow images under the anchor's centre and picks an enter animation from animStyle. isShowing
 * and dismiss pass straight through to the window.
 */
package app.popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.belmeza.R;

/**
 * A PopupWindow around contentView. Subclasses build the content, call preShow and place it with
 * popupWindow.showAtLocation; PopupMenu and ActionMenu use showArrowed, which puts the popup under
 * (or over) the anchor with an arrow pointing at the anchor's centre.
 */
public class PopupBase {
    protected Context context;
    protected View contentView;
    protected PopupWindow popupWindow;
    protected WindowManager windowManager;
    // 1: left, 2: right, 3: center, 4: chosen from the arrow position
    protected int animStyle = 4;
    // false: only a pick closes the popup, touches outside do not
    protected boolean dismissible = true;

    public PopupBase(Context context) {
        this.context = context;
        popupWindow = new PopupWindow(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    protected void preShow() {
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setTouchable(true);
        // Focusable and outside-touchable together let a touch outside or the back key close the
        // window; with dismissible false neither does.
        popupWindow.setFocusable(dismissible);
        popupWindow.setOutsideTouchable(dismissible);
        popupWindow.setContentView(contentView);
    }

    protected void setContentView(View view) {
        contentView = view;
        popupWindow.setContentView(view);
    }

    public void setAnimStyle(int style) {
        animStyle = style;
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    /**
     * Shows contentView below the anchor, or above it when there is more room there, centred on
     * the anchor and kept on screen. contentView must be a RelativeLayout holding the arrow_up
     * and arrow_down images. Without an anchor (the menu key) it hangs from the window's top edge.
     */
    protected void showArrowed(View anchor) {
        preShow();
        // With no anchor the decor view stands in, and the cast requires context to be an
        // Activity.
        View at = anchor != null ? anchor : ((Activity) context).getWindow().getDecorView();
        int[] loc = new int[2];
        at.getLocationOnScreen(loc);
        // Without an anchor the rect has zero height, so r.bottom equals the window's top edge and
        // the popup hangs from there.
        Rect r = new Rect(loc[0], loc[1], loc[0] + at.getWidth(), loc[1] + (anchor != null ? at.getHeight() : 0));
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        int w = dm.widthPixels, h = dm.heightPixels;

        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // AT_MOST lets the content take its wrapped size but never more than the screen, so the
        // measured width can serve as the window width.
        contentView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
        int cw = contentView.getMeasuredWidth(), ch = contentView.getMeasuredHeight();
        popupWindow.setWidth(cw);

        // Goes above only when below would overflow and there is more space above. Example: screen
        // height 1920, anchor top 1500, bottom 1600, content 500 high: 1600 + 500 > 1920 and 1500
        // > 320, so it goes above, room is 1500 and y = 1000.
        boolean above = r.bottom + ch > h && r.top > h - r.bottom;
        int room = above ? r.top : h - r.bottom;
        if (ch > room) {
            ch = room;
            // Height is set only when clipped. Otherwise it stays WRAP_CONTENT from preShow, which
            // also undoes a clip from an earlier show.
            popupWindow.setHeight(ch);
        }
        // Centres on the anchor, then clamps into the screen. Example: screen width 1080, anchor
        // centre 1000, content 400 wide: 800 is cut to 680.
        int x = Math.max(0, Math.min(r.centerX() - cw / 2, w - cw));
        int y = above ? r.top - ch : r.bottom;

        ImageView arrowUp = contentView.findViewById(R.id.arrow_up);
        ImageView arrowDown = contentView.findViewById(R.id.arrow_down);
        ImageView arrow = above ? arrowDown : arrowUp;
        arrow.setVisibility(View.VISIBLE);
        (above ? arrowUp : arrowDown).setVisibility(View.INVISIBLE);
        // Measured from the popup's left edge: with x = 680 and anchor centre 1000 the arrow's
        // left is 320 minus half its width, so it still points at the anchor after clamping.
        int arrowLeft = r.centerX() - x - arrow.getMeasuredWidth() / 2;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(arrow.getLayoutParams());
        // Above, the down arrow sits at the bottom of the possibly clipped height ch; below, the
        // up arrow sits at the top.
        params.setMargins(arrowLeft, above ? ch - arrow.getMeasuredHeight() : 0, 0, 0);
        arrow.setLayoutParams(params);

        popupWindow.setAnimationStyle(animationFor(w, r.centerX() - arrow.getMeasuredWidth() / 2, above));
        popupWindow.showAtLocation(at, Gravity.NO_GRAVITY, x, y);
    }

    private int animationFor(int screenWidth, int arrowPos, boolean above) {
        int side = animStyle;
        // Style 4 picks by quarters of the screen. With width 1080, an arrow at or left of 270
        // gives left, before 810 gives centre, and anything further gives right. Any side other
        // than 1 and 2 falls to centre.
        if (side == 4) side = arrowPos <= screenWidth / 4 ? 1 : arrowPos < 3 * (screenWidth / 4) ? 3 : 2;
        switch (side) {
            case 1: return above ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left;
            case 2: return above ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right;
            default: return above ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center;
        }
    }
}
