/*
 * Each falling ball runs its own daemon thread (run) that moves it and tests it against the static
 * gate rectangle exchange_draw_word.barRect, while the board's thread calls draw; the two share x,
 * y and the volatile flags. The board reads isCleared to end a round and the static checkPending
 * flag to learn that a ball was caught. destroy() ends the thread. A ball built with falling
 * false, the gate, gets no thread and is placed only by moveTo.
 */
package com.valrivel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

/**
 * A ball of the exchange board (exchange_draw_word), or its gate bar. A falling ball drops
 * exchange_draw_word.fallSpeed px every fallInterval ms on its own thread and comes back at the
 * top once it leaves the board. A ball of the word is caught when it meets the gate: it stops
 * there, counts as cleared and asks the board for a check. Extra balls fall through the gate and
 * never hold up the end of the round; the gate itself only moves when told.
 */
public class ExchangeBall implements Runnable {
    private Bitmap bitmap;
    private final boolean wordChar;
    private final boolean falling;
    private char ch = ' ';
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Set false by destroy(); the fall thread sees it on its next pass and exits.
     */
    private volatile boolean alive = true;
    /**
     * Written by the fall thread and read by the board's thread, hence volatile; once true it is
     * never reset.
     */
    private volatile boolean cleared = false;
    private boolean revealed = false;
    private int x;
    private int y;

    public ExchangeBall(Bitmap bmp, boolean wordChar, boolean falling) {
        bitmap = bmp;
        this.wordChar = wordChar;
        this.falling = falling;
        paint.setTextAlign(Paint.Align.CENTER);
        // The position is set before the thread starts, so the first fall step begins above the
        // board.
        if (falling) {
            resetPosition();
            Thread t = new Thread(this);
            t.setDaemon(true);
            t.start();
        }
    }

    private int width() {
        return bitmap == null ? 0 : bitmap.getWidth();
    }

    private int height() {
        return bitmap == null ? 0 : bitmap.getHeight();
    }

    public void setBitmap(Bitmap bmp) {
        bitmap = bmp;
    }

    public char getChar() {
        return ch;
    }

    public void setChar(char c, Typeface typeface) {
        ch = c;
        if (typeface != null)
            paint.setTypeface(typeface);
    }

    /** A random column, somewhere above the top of the board. */
    public void resetPosition() {
        // Math.max(1, ...) keeps the random range positive before the board size is known or when
        // the ball is wider than the board. Example: screenHeight 1000 and a ball 80 high give y
        // from -80 up to about -579 px, so balls enter at different times.
        x = (int) (Math.random() * Math.max(1, exchange_draw_word.screenWidth - width()));
        y = -height() - (int) (Math.random() * Math.max(1, exchange_draw_word.screenHeight / 2));
    }

    /** Moves to (px,py); py -1 keeps the height. Returns the new bounds. */
    public Rect moveTo(int px, int py) {
        x = px;
        if (py != -1)
            y = py;
        // The rectangle uses the current bitmap size; with a null bitmap it is empty at (x, y).
        return new Rect(x, y, x + width(), y + height());
    }

    /** The gate and extra balls never hold up the end of a round. */
    public boolean isCleared() {
        return cleared || !wordChar;
    }

    public void setRevealed(boolean reveal) {
        revealed = reveal;
    }

    public boolean isAlive() {
        return alive;
    }

    public void destroy() {
        alive = false;
    }

    /** A ball of the word shows on hintBmp while hints are on, once caught, or once revealed. */
    public void draw(Canvas canvas, boolean showHint, Bitmap hintBmp) {
        // Extra balls and the gate always draw their own bitmap.
        Bitmap b = (wordChar && hintBmp != null && (showHint || cleared || revealed)) ? hintBmp : bitmap;
        if (b != null)
            canvas.drawBitmap(b, x, y, null);
        if (ch != ' ') {
            paint.setColor(Color.BLACK);
            // The letter is 0.6 of the ball's height, centred, with its baseline at 0.7 of the
            // height; ' ' means no letter.
            paint.setTextSize(height() * 0.6f);
            canvas.drawText(String.valueOf(ch), x + width() / 2f, y + height() * 0.7f, paint);
        }
    }

    @Override
    public void run() {
        // The loop also ends once the ball is caught, leaving it where it met the gate.
        while (alive && !cleared) {
            // fallSpeed and fallInterval are read on every pass, so changing them changes the pace
            // of balls that are already falling.
            y += exchange_draw_word.fallSpeed;
            if (y > exchange_draw_word.screenHeight)
                resetPosition();
            Rect gate = exchange_draw_word.barRect;
            // Only word balls with a bitmap are caught, and only while the gate has a size; all
            // other balls pass through and wrap to the top.
            if (wordChar && bitmap != null && !gate.isEmpty()
                    && Rect.intersects(gate, new Rect(x, y, x + width(), y + height()))) {
                cleared = true;
                // Sets the static flag shared by all balls; one caught ball is enough to raise it.
                exchange_draw_word.checkPending = true;
            }
            try {
                Thread.sleep(exchange_draw_word.fallInterval);
            } catch (InterruptedException e) {
                // An interrupt ends the thread, just as destroy() does.
                return;
            }
        }
    }
}
