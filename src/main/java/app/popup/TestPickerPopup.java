/*
 * Shows a grid of test types in a popup and, after a tap, hands the chosen activity class, mode
 * and title to an OnTestPickedListener. TestMethod lists each test's activity class, mode, icon,
 * title, and a flag whose inverse is passed to AppUtil.chooseTestCount. TestPickerAdapter orders
 * the grid from a comma-separated list of TestMethod ordinals kept under "TestPickerList" in
 * AppUtil's preferences, and rewrites that list with the pick first. A tap dismisses the popup and
 * calls chooseTestCount with a callback that reorders the stored list and notifies the listener.
 * show sets the width and column count by orientation, caps the height, and places the popup
 * below, above or centered relative to the anchor.
 */
package app.popup;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belmeza.R;
import com.belmeza.memory_test_activity;
import com.belmeza.run_word_hdltest_activity;
import com.belmeza.test_one_handle;
import com.taltarix.bubble_pop_activity;
import com.taltarix.compete_activity;
import com.taltarix.little_word_activity;
import com.taltarix.puzzle_word_activity;
import com.taltarix.spell_seven_activity;
import com.taltarix.type_shift_activity;

import app.speech.AppUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

public class TestPickerPopup extends PopupBase {

    /**
     * nMode lets one activity class serve several tests; strTitle is the resolved title string,
     * not its resource id.
     */
    public interface OnTestPickedListener {
        void onPicked(Class<?> activity, int nMode, String strTitle);
    }

    private OnTestPickedListener m_listener = null;
    private int m_nPosition = 0;
    private boolean m_bIsAnimated = true;
    private String m_strTitle = null;
    private GridView m_gridTestMethods = null;
    private ImageView m_arrowDown, m_arrowUp;
    private LayoutInflater m_layoutInflater;
    private Animation m_Animation;

    /**
     * Interpolator for the grid's entry animation: it maps t to 1.55t − 1.1 and returns 1.2 minus
     * its square. It starts near −0.01, peaks at 1.2 around t≈0.71 and ends near 1.0, overshooting
     * before settling.
     */
    private static float customBounce(float t) {
        t *= 1.55f;
        t -= 1.1f;
        return 1.2f - t * t;
    }

    public TestPickerPopup(Context context, String title) {
        super(context);

        // With a null title the constructor stops here, so no inflater, animation or views are set
        // up and the fields keep their defaults.
        if(title == null) return;

        m_strTitle = title;

        m_layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        m_Animation = AnimationUtils.loadAnimation(context, R.anim.rail);
        m_Animation.setInterpolator(TestPickerPopup::customBounce);

        initViews(R.layout.test_picker_dialog);

        // Only case 4 of applyAnimationStyle runs, since nothing here sets m_nPosition to any
        // other value.
        m_nPosition = 4;
        m_bIsAnimated = true;
    }

    public void setListener(OnTestPickedListener listener) {
        this.m_listener = listener;
    }

    /**
     * Holds its own copy of the test order, read once in the constructor; the grid shows this
     * order until a new adapter is built.
     */
    private class TestPickerAdapter extends BaseAdapter {

        ArrayList<TestMethod> m_TestPickerList = new ArrayList<>();

        /**
         * Parses the stored ordinals in order, so "2,0,1,..." puts eGame3 first. If fewer entries
         * come back than there are TestMethod constants, as when nothing is stored yet, the list
         * falls back to declaration order. Adding a constant therefore resets any saved order.
         */
        TestPickerAdapter() {
            SharedPreferences prefs = AppUtil.getPrefs(context);
            String strList = prefs.getString("TestPickerList", "");
            StringTokenizer token = new StringTokenizer(strList, ",");
            while(token.hasMoreTokens()) {
                int nMode = Integer.parseInt(token.nextToken());
                m_TestPickerList.add(TestMethod.values()[nMode]);
            }
            if(m_TestPickerList.size() < TestMethod.values().length) {
                m_TestPickerList.clear();
                List<TestMethod> list = Arrays.asList(TestMethod.values());
                m_TestPickerList.addAll(list);
            }
        }

        /**
         * Dismisses the popup first, then passes chooseTestCount a flag that is true when the
         * test's confirmRequired is false, together with a callback to notifyPicked. Any
         * exception, including a context that is not an Activity, is caught and ignored.
         */
        private void onItemTapped(int position, View v) {
            dismiss();

            try {
                TestMethod method = (TestMethod) m_gridTestMethods.getAdapter().getItem(position);
                boolean bCount200 = !method.confirmRequired;
                AppUtil.chooseTestCount((Activity) context, bCount200, () -> notifyPicked(method));
            } catch (Exception ignored) {}
        }

        /**
         * The stored order is updated before the listener runs, and any exception from either step
         * is caught and ignored.
         */
        private void notifyPicked(TestMethod method) {
            try {
                moveToFront(method);
                if(m_listener != null) {
                    m_listener.onPicked(method.activityClass, method.mode, context.getString(method.getTitleRes()));
                }
            } catch (Exception ignored) {   }
        }

        @Override
        public final int getCount() {
            return m_TestPickerList.size();
        }

        /**
         * Returns null for a position past the end; getView checks for this before binding.
         */
        @Override
        public final Object getItem(int position) {
            if(position < m_TestPickerList.size()) {
                return m_TestPickerList.get(position);
            }
            return null;
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        /**
         * View holder reuse: icon padding and title styling are applied once, when a row is
         * inflated, and recycled rows take their holder from the view's tag. The click listener is
         * set on every bind so that it uses the position the recycled view now shows.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder;
            if (v == null) {
                LayoutInflater vi = m_layoutInflater;
                v = vi.inflate(R.layout.menuaction_item_horizontal, parent, false);
                holder = new ViewHolder();
                holder.icon = v.findViewById(R.id.iv_icon);
                holder.icon.setPadding(3, 3, 3, 3);
                holder.title = v.findViewById(R.id.tv_title);
                holder.title.setTextColor(Color.BLACK);
                holder.title.setTextAppearance(context, android.R.style.TextAppearance_Small);
                holder.title.setMaxLines(2);
                holder.title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            TestMethod method = (TestMethod) getItem(position);

            if(method != null) {
                holder.icon.setImageResource(method.getIconRes());
                holder.title.setText(method.getTitleRes());
                v.setOnClickListener(itemView -> onItemTapped(position, itemView));
            }

            return v;
        }

        private class ViewHolder {
            ImageView icon;
            TextView title;
        }

        /**
         * Writes the picked ordinal first, then the others in their current order, skipping the
         * pick. From declaration order, picking eGame3 stores "2,0,1,3,4,5,6,7,8,9,10,11,". The
         * trailing comma yields no extra token when StringTokenizer reads the list back.
         * m_TestPickerList itself is not reordered, and apply saves the change asynchronously.
         */
        void moveToFront(TestMethod method) {
            SharedPreferences.Editor editor = AppUtil.getPrefsEditor(context);
            StringBuilder strList = new StringBuilder();
            strList.append(method.ordinal()).append(",");
            for(int i = 0; i < m_TestPickerList.size(); i++) {
                if(m_TestPickerList.get(i) == method) continue;
                strList.append(m_TestPickerList.get(i).ordinal()).append(",");
            }
            editor.putString("TestPickerList", strList.toString());
            editor.apply();
        }
    }

    /**
     * Constant order is part of the stored data: the preferences hold ordinals, so reordering or
     * inserting constants changes what a saved list refers to. Each constant pairs an activity
     * class with the mode passed to it, so eGame1 and eGame4 both open test_one_handle, with modes
     * 1 and 2.
     */
    enum TestMethod {
        eGame1(test_one_handle.class, 1, R.drawable.icon_question, R.string.test_method_1, true),
        eGame2(little_word_activity.class, 0, R.drawable.icon_little_word, R.string.test_method_2, false),
        eGame3(run_word_hdltest_activity.class, 1, R.drawable.icon_run_word, R.string.test_method_3, true),
        eGame4(test_one_handle.class, 2, R.drawable.icon_type_word, R.string.test_method_4, true),
        eGame5(run_word_hdltest_activity.class, 2, R.drawable.icon_exchange, R.string.test_method_5, true),
        eGame6(memory_test_activity.class, 1, R.drawable.icon_purble_pairs2, R.string.test_method_6, false),
        eGame7(memory_test_activity.class, 2, R.drawable.icon_purble_pairs1, R.string.test_method_7, false),
        eGame8(compete_activity.class, 0, R.drawable.icon_compete, R.string.test_method_8, false),
        eGame9(bubble_pop_activity.class, 0, R.drawable.icon_bubble, R.string.test_method_9, false),
        eGame10(spell_seven_activity.class, 0, R.drawable.icon_spell_seven, R.string.test_method_10, false),
        eGame11(puzzle_word_activity.class, 0, R.drawable.icon_puzzle_word, R.string.test_method_11, false),
        eGame12(type_shift_activity.class, 0, R.drawable.icon_type_shift, R.string.test_method_12, false);

        Class<?> activityClass;
        int mode;
        int iconRes;
        int titleRes;
        boolean confirmRequired;

        TestMethod(Class<?> activityClass, int mode, int iconRes, int titleRes, boolean confirmRequired) {
            this.activityClass = activityClass;
            this.mode = mode;
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.confirmRequired = confirmRequired;
        }

        public int getIconRes() {
            return iconRes;
        }

        public int getTitleRes() {
            return titleRes;
        }
    }

    /**
     * Runs the same steps as the adapter's onItemTapped and is reached through the grid's item
     * click listener; the chosen method reaches onTestPicked through the chooseTestCount callback.
     */
    private void onItemClick(AdapterView<?> gridView, View v, int position, long rid) {
        dismiss();
        try {
            TestPickerAdapter adapter = (TestPickerAdapter) m_gridTestMethods.getAdapter();
            final TestMethod method = (TestMethod) adapter.getItem(position);
            boolean bCount200 = !method.confirmRequired;
            AppUtil.chooseTestCount((Activity) context, bCount200, () -> onTestPicked(method));
        } catch (Exception ignored) {   }
    }

    private void onTestPicked(TestMethod method) {
        try {
            TestPickerAdapter adapter = (TestPickerAdapter) m_gridTestMethods.getAdapter();
            adapter.moveToFront(method);
            if(m_listener != null) {
                m_listener.onPicked(method.activityClass, method.mode, context.getString(method.getTitleRes()));
            }
        } catch (Exception ignored) {   }
    }

    /**
     * onTop is the arrow id from show. arrow_down, used when the popup lies above the anchor,
     * selects the PopUpMenu styles; arrow_up and 0 select the PopDownMenu styles. In case 4 the
     * arrow's left edge is compared with quarters of the screen width. On 1080 pixels, up to 270
     * picks Left, 271 to 809 picks Center, and 810 or more takes the last branch.
     */
    private void applyAnimationStyle(int screenWidth, int requestedX, int onTop) {
        int arrowPos = requestedX - (onTop == R.id.arrow_down ? m_arrowDown : m_arrowUp).getMeasuredWidth() / 2;

        // 1: left, 2: right, 3: center, 4: chosen from the arrow position
        switch (m_nPosition) {

            case 1:
                this.popupWindow.setAnimationStyle(onTop == R.id.arrow_down ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
                break;

            case 2:
                this.popupWindow.setAnimationStyle(onTop == R.id.arrow_down ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
                break;

            case 3:
                this.popupWindow.setAnimationStyle(onTop == R.id.arrow_down ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
                break;

            case 4:
                if (arrowPos <= screenWidth / 4) {
                    this.popupWindow.setAnimationStyle(onTop == R.id.arrow_down ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
                } else if (arrowPos > screenWidth / 4 && arrowPos < 3 * (screenWidth / 4)) {
                    this.popupWindow.setAnimationStyle(onTop == R.id.arrow_down ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
                } else {
                    this.popupWindow.setAnimationStyle(R.style.Animations_PopDownMenu_Right);
                }
                break;
        }
    }

    /**
     * A pos of 0 means no arrow, and both images are made invisible. Otherwise the chosen arrow is
     * centered on requestedX, the anchor's center relative to the popup's left edge. The down
     * arrow also gets a top margin of offset minus its height, so it sits at the bottom of content
     * that is offset pixels tall.
     */
    private void positionArrow(int pos, int requestedX, int offset) {
        ImageView showArrow = ((pos == R.id.arrow_up) ? m_arrowUp : m_arrowDown);
        ImageView hideArrow = ((pos == R.id.arrow_up) ? m_arrowDown : m_arrowUp);

        if(pos != 0) {
            showArrow.setVisibility(View.VISIBLE);

            int leftMargin = requestedX - showArrow.getMeasuredWidth() / 2;
            int topMargin = 0;
            if (pos != R.id.arrow_up) topMargin = offset - showArrow.getMeasuredHeight();

            try {
                ViewGroup.MarginLayoutParams marginParams = new RelativeLayout.LayoutParams(showArrow.getLayoutParams());
                marginParams.setMargins(leftMargin, topMargin, 0, 0);
                showArrow.setLayoutParams(marginParams);
            } catch (Exception ignored) {
            }
        } else {
            showArrow.setVisibility(View.INVISIBLE);
        }
        hideArrow.setVisibility(View.INVISIBLE);
    }

    /**
     * The title bar, title text, adapter and item click listener are set up only if the layout has
     * the grid view. The title comes from m_strTitle, so the constructor must assign it before
     * calling this method.
     */
    private void initViews(int resourceId) {
        contentView = m_layoutInflater.inflate(resourceId, null);
        m_gridTestMethods = contentView.findViewById(R.id.gv_test_picker);
        m_arrowDown = contentView.findViewById(R.id.arrow_down);
        m_arrowUp = contentView.findViewById(R.id.arrow_up);
        if(m_gridTestMethods != null) {
            contentView.findViewById(R.id.title_bar).setVisibility(View.VISIBLE);
            TextView textView = contentView.findViewById(R.id.test_title);
            textView.setText(m_strTitle);
            m_gridTestMethods.setVisibility(View.VISIBLE);
            m_gridTestMethods.setAdapter(new TestPickerAdapter());
            m_gridTestMethods.setOnItemClickListener((parent, v, position, id) -> onItemClick(parent, v, position, id));
        }
        setContentView(contentView);
    }

    /**
     * Any exception in here is caught and ignored, and the method returns.
     */
    public void show(View anchor) {
        try {
            preShow();

            int[] location = new int[2];
            anchor.getLocationOnScreen(location);

            Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1]
                    + anchor.getHeight());

            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metrics);
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;
            int smallerDimension = width;

            contentView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT));

            // Portrait uses 80% of the width with 3 columns, and landscape uses 90% with 5
            // columns, so the grid's row count, and with it the popup's height, changes with
            // orientation.
            if(height > width) {
                smallerDimension = (int)(width * 0.8f);
                m_gridTestMethods.setNumColumns(3);
            } else {
                smallerDimension = (int)(width * 0.9f);
                m_gridTestMethods.setNumColumns(5);
            }

            popupWindow.setWidth(smallerDimension);

            // Measured after the column count is set, so that the height reflects the number of
            // rows.
            contentView.measure(0, ViewGroup.LayoutParams.WRAP_CONTENT);

            int preferredHeight = contentView.getMeasuredHeight();
            // Caps the height at 75% of the screen and only then sets it on the window; on a
            // 1920-pixel-tall screen, content of 1600 is cut to 1440. The starting top, (height −
            // preferredHeight) / 2, centers the popup vertically, giving 240 in that case.
            if(preferredHeight > height * 0.75f) {
                preferredHeight = (int)(height * 0.75f);
                popupWindow.setHeight(preferredHeight);
            }
            int dropDownY = (height - preferredHeight) / 2;

            // The popup is centered, then moved to line up with the anchor's left or right edge
            // when the anchor's center falls outside it. On 1080 pixels in portrait the width is
            // 864 and the centered left is 108.
            int xPos = smallerDimension;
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

            // Prefers room below the anchor (arrow_up), then room above it (arrow_down). If
            // neither fits, the centered position is kept and onTop stays 0, which hides both
            // arrows.
            int onTop = 0;
            if(anchorRect.bottom + preferredHeight < height) {
                dropDownY = anchorRect.bottom;
                onTop = R.id.arrow_up;
            } else if (anchorRect.top > preferredHeight) {
                dropDownY = anchorRect.top - preferredHeight;
                onTop = R.id.arrow_down;
            }

            positionArrow(onTop, anchorRect.centerX() - xPos, preferredHeight);

            applyAnimationStyle(width, anchorRect.centerX(), onTop);

            // For an anchor from another context, a positive screen offset of its root view is
            // subtracted from each coordinate, making the coordinates relative to that root view.
            if(context != anchor.getContext()) {
                int[] rootViewLocation = new int[2];
                anchor.getRootView().getLocationOnScreen(rootViewLocation);
                if (rootViewLocation[0] > 0) xPos -= rootViewLocation[0];
                if (rootViewLocation[1] > 0) dropDownY -= rootViewLocation[1];
            }

            popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, dropDownY);

            if(m_bIsAnimated) {
                m_gridTestMethods.startAnimation(m_Animation);
            }

        } catch (Exception e) {
        }
    }

}
