/*
 * Shows a search box in a popup anchored to a view and reports each search to an OnSearchListener.
 * The constructor loads the entry animation and builds the views, whose key and click handlers
 * hide the soft keyboard and pass the typed text on. show sizes the popup from the screen and the
 * content's measured width, then places it below the anchor, or above it when it would run off the
 * bottom. It then points one of two arrow images at the anchor's center and picks an animation
 * style from where that arrow falls, using the context, popupWindow, windowManager and contentView
 * inherited from PopupBase.
 */
package app.popup;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belmeza.R;

public class SearchDialog extends PopupBase {

    /**
     * Receives the keyword from Enter or the search icon, and null from the erase button, so
     * implementations can tell a cleared field from a search for empty text.
     */
    public interface OnSearchListener {
        void onSearch(String keyword);
    }

    private OnSearchListener m_listener = null;
    /**
     * Selects the branch in applyAnimationStyle; the constructor sets it to 4 and nothing here
     * changes it, so only the arrow-based choice runs.
     */
    private int m_nPosition = 0;
    private boolean m_bIsAnimated = true;
    private EditText m_edtSearch = null;
    private ImageView m_arrowDown, m_arrowUp;
    private LayoutInflater m_layoutInflater;
    private Animation m_Animation;

    public SearchDialog(Context context) {
        super(context);

        m_layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        m_Animation = AnimationUtils.loadAnimation(context, R.anim.rail);
        // Overshooting curve: t is mapped to 1.55t − 1.1 and its square is taken from 1.2. This
        // gives about −0.01 at t=0, a peak of 1.2 near t=0.71 and about 1.0 at t=1, so the search
        // box moves slightly past its end point and settles back.
        m_Animation.setInterpolator(t -> {
            t *= 1.55f;
            t -= 1.1f;
            return 1.2f - t * t;
        });

        // initViews must run before show, because show measures contentView and uses the arrow and
        // EditText fields assigned there.
        initViews(R.layout.searcher_dialog);

        m_nPosition = 4;
        m_bIsAnimated = true;
    }

    public void setListener(OnSearchListener listener) {
        this.m_listener = listener;
    }

    /**
     * Acts only on the Enter key's down event. All other keys, and Enter's up event, return false
     * so the EditText still handles normal typing. On Enter it hides the keyboard and sends the
     * text even when it is empty.
     */
    private boolean onSearchKey(View v, int keyCode, KeyEvent event){
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(m_edtSearch.getWindowToken(), 0);

            String strSearch = m_edtSearch.getText().toString();
            if(m_listener != null) m_listener.onSearch(strSearch);
            return true;
        }
        return false;
    }

    /**
     * Notifies with null rather than the empty text, which a listener can use to reset any
     * filtering.
     */
    private void onEraseClick(View v) {
        m_edtSearch.setText("");
        if (m_listener != null) m_listener.onSearch(null);
    }

    /**
     * The keyboard is hidden only when there is text, but the listener is called in every case,
     * receiving an empty string for an empty field.
     */
    private void onSearchClick(View v) {
        final String strSearch = m_edtSearch.getText().toString();
        if(strSearch.length() != 0) {
            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(m_edtSearch.getWindowToken(), 0);
        }
        if (m_listener != null) m_listener.onSearch(strSearch);
    }

    private void initViews(int resourceId) {
        contentView = m_layoutInflater.inflate(resourceId, null);
        m_edtSearch = contentView.findViewById(R.id.search_keyword);
        m_arrowDown = contentView.findViewById(R.id.arrow_down);
        m_arrowUp = contentView.findViewById(R.id.arrow_up);
        m_edtSearch.clearFocus();
        m_edtSearch.setOnKeyListener((v, keyCode, event) -> onSearchKey(v, keyCode, event));
        Button btnEraser = contentView.findViewById(R.id.btnEraser);
        btnEraser.setOnClickListener(v -> onEraseClick(v));
        ImageView ivSearch = contentView.findViewById(R.id.ivSearch);
        ivSearch.setOnClickListener(v -> onSearchClick(v));
        setContentView(contentView);
    }

    /**
     * Chooses the popup's animation style; onTop means the popup sits above the anchor and selects
     * the PopUpMenu styles. In case 4 the arrow's left edge (requestedX minus half the arrow
     * width) is compared with quarters of the screen. On a 1080-pixel screen, up to 270 picks
     * Left, 271 to 809 picks Center, and 810 or more takes the last branch.
     */
    private void applyAnimationStyle(int screenWidth, int requestedX, boolean onTop) {
        int arrowPos = requestedX - (onTop ? m_arrowDown : m_arrowUp).getMeasuredWidth() / 2;

        // 1: left, 2: right, 3: center, 4: chosen from the arrow position
        switch (m_nPosition) {

            case 1:
                this.popupWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
                break;

            case 2:
                this.popupWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
                break;

            case 3:
                this.popupWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
                break;

            case 4:
                if (arrowPos <= screenWidth / 4) {
                    this.popupWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
                } else if (arrowPos > screenWidth / 4 && arrowPos < 3 * (screenWidth / 4)) {
                    this.popupWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
                } else {
                    this.popupWindow.setAnimationStyle(R.style.Animations_PopDownMenu_Right);
                }
                break;
        }
    }

    /**
     * onTop here is an arrow view id, not a flag: arrow_up is passed when the popup lies below the
     * anchor. requestedX is the anchor's center relative to the popup's left edge, and the left
     * margin centers the arrow there. The down arrow also gets a top margin of offset minus its
     * own height, placing it at the bottom of content that is offset pixels tall. Errors building
     * the layout params are ignored, leaving the arrow where the layout put it.
     */
    private void positionArrow(int onTop, int requestedX, int offset) {
        ImageView showArrow = ((onTop == R.id.arrow_up) ? m_arrowUp : m_arrowDown);
        ImageView hideArrow = ((onTop == R.id.arrow_up) ? m_arrowDown : m_arrowUp);
        showArrow.setVisibility(View.VISIBLE);
        int leftMargin = requestedX - showArrow.getMeasuredWidth() / 2;
        int topMargin = 0;
        if (onTop != R.id.arrow_up) topMargin = offset - showArrow.getMeasuredHeight();
        try {
            ViewGroup.MarginLayoutParams marginParams = new RelativeLayout.LayoutParams(showArrow.getLayoutParams());
            marginParams.setMargins(leftMargin, topMargin, 0, 0);
            showArrow.setLayoutParams(marginParams);
        } catch (Exception ignored) {   }
        hideArrow.setVisibility(View.INVISIBLE);
    }

    /**
     * Any exception inside is caught and ignored, and the method simply returns.
     */
    public void show(View anchor) {
        try {
            preShow();

            int[] location = new int[2];
            anchor.getLocationOnScreen(location);

            Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1]
                    + anchor.getHeight());

            contentView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT));

            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metrics);
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;
            // Target width is 90% of the screen's shorter side, so it is the same in portrait and
            // landscape.
            int smallerDimension = Math.min(height, width);

            smallerDimension = (int)(smallerDimension * 0.9f);

            // This first pass, with an unspecified width, gives the content's natural width.
            contentView.measure(0, ViewGroup.LayoutParams.WRAP_CONTENT);

            int preferredWidth = contentView.getMeasuredWidth();

            // If the natural width is below the 90% target, the target is used; otherwise the
            // natural width is used when it fits the screen, else the full screen width. For
            // example, on a 1080×1920 screen a 600-pixel content gets 972 (0.9 × 1080). xPos holds
            // this width until it is turned into a left coordinate below.
            int xPos;
            if (preferredWidth < smallerDimension) {
                popupWindow.setWidth(smallerDimension);
                xPos = smallerDimension;
            } else if (preferredWidth < width) {
                popupWindow.setWidth(preferredWidth);
                smallerDimension = preferredWidth;
                xPos = preferredWidth;
            } else {
                popupWindow.setWidth(width);
                smallerDimension = width;
                xPos = width;
            }

            // Remeasures at the chosen exact width so that the height matches the wrapped layout
            // that will be shown.
            contentView.measure(View.MeasureSpec.makeMeasureSpec(smallerDimension, View.MeasureSpec.EXACTLY), ViewGroup.LayoutParams.WRAP_CONTENT);

            int dropDownY = anchorRect.bottom;
            int preferredHeight = contentView.getMeasuredHeight();

            // The popup drops below the anchor unless the anchor's bottom plus the content height
            // exceeds the screen height. In that case it goes above, ending at the anchor's top.
            boolean onTop = (height < dropDownY + preferredHeight);

            if (onTop) {
                dropDownY = anchorRect.top - preferredHeight;
            }

            // Centers the popup on screen, then pulls it toward the anchor when the anchor's
            // center lies outside it. With 972 of 1080 pixels the centered left is 54, so an
            // anchor centered at x=30 aligns the popup's left with the anchor's left. An anchor
            // centered past 1026 aligns the popup's right with the anchor's right.
            if (width > xPos) {
                xPos = (width - xPos) / 2;
                if (anchorRect.centerX() < xPos) {
                    xPos = anchorRect.left;
                } else if (xPos + smallerDimension < anchorRect.centerX()) {
                    xPos = anchorRect.right - smallerDimension;
                }
            } else {
                xPos = 0;
            }

            positionArrow(onTop ? R.id.arrow_down : R.id.arrow_up, anchorRect.centerX() - xPos, preferredHeight);

            applyAnimationStyle(width, anchorRect.centerX(), onTop);

            // When the anchor belongs to another context, a positive screen offset of the anchor's
            // root view is subtracted from each coordinate, making them relative to that root
            // view.
            if(context != anchor.getContext()) {
                int[] rootViewLocation = new int[2];
                anchor.getRootView().getLocationOnScreen(rootViewLocation);
                if (rootViewLocation[0] > 0) xPos -= rootViewLocation[0];
                if (rootViewLocation[1] > 0) dropDownY -= rootViewLocation[1];
            }

            popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, dropDownY);

            if(m_bIsAnimated) {
                m_edtSearch.startAnimation(m_Animation);
            }

        } catch (Exception e) {
        }
    }

}
