/*
 * Provides an integer field with minus and plus buttons, limited to a minimum and a maximum. The
 * number exists only as the text in valueText: each step, getValue and the Enter key parse that
 * text, treating unreadable text as 0. A tap changes the value by one. A long press sets a flag
 * and starts a runnable on handler that steps once and reposts itself every repeatDelay
 * milliseconds, until a touch up or cancel clears the flag.
 */
package app.popup;

import android.content.Context;
import android.os.Handler;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belmeza.R;

public class ValueSelector extends RelativeLayout {

    View container;
    TextView valueText;
    View plusButton, minusButton;
    /**
     * The default bounds are the full int range; the setters change them without re-clamping the
     * text already shown.
     */
    private int minValue = Integer.MIN_VALUE, maxValue = Integer.MAX_VALUE;
    private boolean incrementing = false, decrementing = false;
    private final long repeatDelay = 200;
    /**
     * Bound to the Looper of the thread that constructs the view, so the repeat runnables run on
     * that thread.
     */
    Handler handler = new Handler();

    public ValueSelector(Context context) {
        super(context);
        init(context);
    }

    /**
     * Steps only while the value is above minValue, which also keeps val − 1 from overflowing.
     * Unreadable text counts as 0, so with a minimum of 5 the field is left unchanged.
     */
    private void decrement() {
        int val = 0;
        try {
            val = Integer.valueOf(valueText.getText().toString());
        } catch (Exception ignored) {}
        if(val > minValue) {
            valueText.setText(String.valueOf(val - 1));
        }
    }

    /**
     * Mirrors decrement: the val < maxValue check stops at the maximum and keeps val + 1 from
     * overflowing.
     */
    private void increment() {
        int val = 0;
        try {
            val = Integer.valueOf(valueText.getText().toString());
        } catch (Exception ignored) {}
        if(val < maxValue) {
            valueText.setText(String.valueOf(val + 1));
        }
    }

    private void init(Context context) {
        container = View.inflate(context, R.layout.value_selector, this);

        valueText = container.findViewById(R.id.valueTextView);
        valueText.setInputType(InputType.TYPE_CLASS_NUMBER);
        valueText.setOnKeyListener((v, keyCode, event) -> onEditorKey(v, keyCode, event));

        minusButton = container.findViewById(R.id.minusButton);
        plusButton = container.findViewById(R.id.plusButton);

        minusButton.setOnClickListener(v -> onMinusClick(v));
        minusButton.setOnLongClickListener(v -> onMinusLongClick(v));
        minusButton.setOnTouchListener((v, event) -> onMinusTouch(v, event));

        plusButton.setOnClickListener(v -> onPlusClick(v));
        plusButton.setOnLongClickListener(v -> onPlusLongClick(v));
        plusButton.setOnTouchListener((v, event) -> onPlusTouch(v, event));
    }

    /**
     * On Enter's down event, the typed text is parsed (anything non-numeric becomes 0) and written
     * back through setValue, which clamps it; other keys pass through.
     */
    private boolean onEditorKey(View v, int keyCode, KeyEvent event){
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
            int value = 0;
            try {
                value = Integer.valueOf(((EditText)v).getText().toString());
            } catch (Exception ignored) {}
            setValue(value);
            return true;
        }
        return false;
    }

    private void onMinusClick(View v) {
        decrement();
    }

    /**
     * The flag must be set before posting, or the first run would stop at once; returning false
     * leaves the event unconsumed.
     */
    private boolean onMinusLongClick(View v) {
        decrementing = true;
        handler.post(new DecrementRunnable());
        return false;
    }

    /**
     * Ends a long-press repeat on release or cancel; returning false lets the button still handle
     * the touch for its click and long click.
     */
    private boolean onMinusTouch(View v, MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            decrementing = false;
        }
        return false;
    }

    private void onPlusClick(View v) {
        increment();
    }

    private boolean onPlusLongClick(View v) {
        incrementing = true;
        handler.post(new IncrementRunnable());
        return false;
    }

    private boolean onPlusTouch(View v, MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            incrementing = false;
        }
        return false;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public int getMinValue() {
        return minValue;
    }

    public int getValue() {
        int val = 0;
        try {
            val = Integer.valueOf(valueText.getText().toString());
        } catch (Exception ignored) {}
        return val;
    }

    public void setMaxValue(int value) {
        maxValue = value;
    }

    public void setMinValue(int value) {
        minValue = value;
    }

    /**
     * Clamps to the range [minValue, maxValue]: with bounds 0 and 10, a value of 15 shows "10" and
     * −3 shows "0".
     */
    public void setValue(int value) {
        if(value < minValue) value = minValue;
        else if(value > maxValue) value = maxValue;
        valueText.setText(String.valueOf(value));
    }

    /**
     * Each run posts a fresh instance after repeatDelay, so holding plus for one second gives
     * roughly six steps, one straight away and then one every 200 ms. The first run after the flag
     * clears does nothing and posts nothing, which ends the chain.
     */
    private class IncrementRunnable implements Runnable {
        @Override
        public void run() {
            if(incrementing) {
                increment();
                handler.postDelayed(new IncrementRunnable(), repeatDelay);
            }
        }
    }

    private class DecrementRunnable implements Runnable {
        @Override
        public void run() {
            if(decrementing) {
                decrement();
                handler.postDelayed(new DecrementRunnable(), repeatDelay);
            }
        }
    }
}
