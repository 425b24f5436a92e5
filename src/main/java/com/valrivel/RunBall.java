/*
 * Each ball owns a daemon thread that moves it every 30 ms within the static board size
 * run_draw_word.screenWidth and screenHeight. The board calls draw and the touch methods from its
 * own thread, and the two threads share x, y, dx and dy. alive and stopped are volatile because
 * the board sets them and the thread reads them. setStopped pauses movement without ending the
 * thread; destroy() ends it.
 */
package com.valrivel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * One letter ball of the run-word board (run_draw_word). It wanders inside the board on its own
 * thread and bounces off the edges unless stopped. A ball built without setChar is a crow ('='):
 * a touch near it makes it jump to another place.
 */
public class RunBall implements Runnable {
    private Bitmap background;
    /**
     * '=' marks a crow: draw shows no letter for it, and touchAt moves it only while ch stays '='.
     */
    private char ch = '=';
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private volatile boolean alive = true;
    private volatile boolean stopped = false;
    /**
     * When set, draw crosses the ball out with two red lines.
     */
    private boolean marked = false;
    private float x;
    private float y;
    private float dx;
    private float dy;

    public RunBall(Bitmap bg) {
        background = bg;
        paint.setTextAlign(Paint.Align.CENTER);
        resetPosition();
        Thread t = new Thread(this);
        t.setDaemon(true);
        t.start();
    }

    private int width() {
        return background == null ? 0 : background.getWidth();
    }

    private int height() {
        return background == null ? 0 : background.getHeight();
    }

    public char getChar() {
        return ch;
    }

    public void setChar(char c, Typeface typeface) {
        ch = c;
        if (typeface != null)
            paint.setTypeface(typeface);
    }

    public void setBackground(Bitmap bg) {
        background = bg;
    }

    public void setMarked(boolean mark) {
        marked = mark;
    }

    public void setStopped(boolean stop) {
        stopped = stop;
    }

    public void setPosition(int px, int py) {
        x = px;
        y = py;
    }

    /** A random place inside the board and a new random direction. */
    public void resetPosition() {
        x = (float) (Math.random() * Math.max(1, run_draw_word.screenWidth - width()));
        y = (float) (Math.random() * Math.max(1, run_draw_word.screenHeight - height()));
        // Each speed component lies between -3 and 3 px per 30 ms step, so a ball may barely move
        // along one axis.
        dx = (float) (Math.random() * 6 - 3);
        dy = (float) (Math.random() * 6 - 3);
    }

    /** Squared distance from the ball's centre to (px,py), or -1 when the point is off the ball. */
    public int hitDistance(int px, int py) {
        // A dead ball or a point outside the bounding box gives -1, which keeps a miss apart from
        // a hit at the very centre (0).
        if (!alive || px < x || px > x + width() || py < y || py > y + height())
            return -1;
        int cx = (int) (px - x - width() / 2f);
        int cy = (int) (py - y - height() / 2f);
        // Example: a 60 px ball at (100,100) touched at (150,140) gives cx = 20 and cy = 10, so
        // 500.
        return cx * cx + cy * cy;
    }

    /** A crow that is touched flies off to another place. */
    public void touchAt(int px, int py) {
        // Letter balls ignore touches here; a touched crow jumps to a random place with a new
        // direction.
        if (ch == '=' && hitDistance(px, py) != -1)
            resetPosition();
    }

    public boolean isAlive() {
        return alive;
    }

    public void destroy() {
        alive = false;
    }

    public void draw(Canvas canvas) {
        if (background != null)
            canvas.drawBitmap(background, x, y, null);
        if (ch != '=') {
            paint.setColor(Color.BLACK);
            paint.setTextSize(height() * 0.6f);
            canvas.drawText(String.valueOf(ch), x + width() / 2f, y + height() * 0.7f, paint);
        }
        if (marked) {
            paint.setColor(Color.RED);
            paint.setStrokeWidth(4);
            canvas.drawLine(x, y, x + width(), y + height(), paint);
            canvas.drawLine(x + width(), y, x, y + height(), paint);
        }
    }

    @Override
    public void run() {
        while (alive) {
            if (!stopped) {
                x += dx;
                y += dy;
                // Passing an edge reverses that speed and clamps the position back inside.
                // Example: screenWidth 500, width 60, x 438 and dx 3 give 441, beyond 440, so dx
                // becomes -3 and x becomes 440.
                if (x < 0 || x > run_draw_word.screenWidth - width()) {
                    dx = -dx;
                    x = Math.max(0, Math.min(x, run_draw_word.screenWidth - width()));
                }
                if (y < 0 || y > run_draw_word.screenHeight - height()) {
                    dy = -dy;
                    y = Math.max(0, Math.min(y, run_draw_word.screenHeight - height()));
                }
            }
            try {
                // The step is fixed, so dx and dy are pixels per 30 ms, not per second.
                Thread.sleep(30);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
