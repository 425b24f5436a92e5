// Replacement for FancyButton (mehdi.sakout.fancybuttons, not served on Maven Central): a button on
// a rounded, bordered background that takes the focus colour while pressed or focused.
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Extends Button, whereas the library's FancyButton is a LinearLayout that holds its text and icon
 * views.
 */
public class FancyButton extends Button {
    private int defaultColor = 0xFF607D8B;
    private int focusColor = 0xFF37474F;
    private int borderColor = 0x00000000;
    private int borderWidth = 0;
    private int radius = 0;

    public FancyButton(Context context) {
        this(context, null);
    }

    public FancyButton(Context context, AttributeSet attrs) {
        // Only the standard view attributes in attrs take effect; the library also reads its own
        // fb_ attributes, such as colours and radius, from XML.
        super(context, attrs);
        setTextColor(0xFFFFFFFF);
        setAllCaps(false);
        updateBackground();
    }

    @Override
    public void setBackgroundColor(int color) {
        defaultColor = color;
        updateBackground();
    }

    public void setFocusBackgroundColor(int color) {
        focusColor = color;
        updateBackground();
    }

    public void setBorderColor(int color) {
        borderColor = color;
        updateBackground();
    }

    public void setBorderWidth(int width) {
        borderWidth = width;
        updateBackground();
    }

    public void setRadius(int radius) {
        this.radius = radius;
        updateBackground();
    }

    private GradientDrawable shape(int color) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(radius);
        d.setStroke(borderWidth, borderColor);
        return d;
    }

    private void updateBackground() {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] { android.R.attr.state_pressed }, shape(focusColor));
        states.addState(new int[] { android.R.attr.state_focused }, shape(focusColor));
        states.addState(new int[0], shape(defaultColor));
        setBackground(states);
    }
}
