/*
 * Animates one letter bubble on its own background thread. The constructor places it at a random
 * spot and starts a loop that, every 200 ms, steps the position toward a target while a move is
 * pending. Callers must call setLetter first, because it builds the paints that setSize and draw
 * use, and then set the size and positions through setHome, moveTo, moveCenterTo or returnHome.
 * Each position or size change recomputes the shared bounds that draw and hitDistance read. stop
 * ends the loop, and a removed bubble ends it when an animation reaches its target.
 */
package com.taltarix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

/**
 * 円アニメーション
 */
class Bubble implements Runnable {
    private boolean running = true;
    private boolean removed = false;
    private int moveMode = 0; // 0: 停止、 1: 残り距離の1/3ずつ移動、 2: 残り距離の2/3ずつ移動

    private boolean dragging = false; // ドラッグ中に true

    private int x;
    private int y;
    private int width;
    private int height;
    private int textX = 0;
    private int textY = 0;
    private int targetX;
    private int targetY;
    private int homeX;
    private int homeY;
    /**
     * Both zero means no colors have been chosen yet, so setLetter then picks a pair from the
     * letter's character range; a pair set earlier through setGradientColors is kept.
     */
    private int gradientStart = 0;
    private int gradientEnd = 0;
    private char letter = '=';
    private boolean highlighted = false;
    private Paint textPaint;
    private Paint shadowPaint = null;
    private RectF bounds = new RectF();

    /**
     * Insets the drawn shape 3 px on each side. Once setLetter has created shadowPaint, this also
     * rebuilds the gradient over the current box, because a shader is fixed to coordinates and
     * must follow every move or resize.
     */
    private void updateBounds() {
        bounds.set(x + 3, y + 3, x + width - 3, y + height - 3);
        if (shadowPaint != null) {
            LinearGradient sg = new LinearGradient(x, y, x + width, y + height, gradientStart, gradientEnd, Shader.TileMode.MIRROR);
            shadowPaint.setShader(sg);
        }
    }

    /**
     * One tick of the background loop. It stops when the Manhattan distance to the target is under
     * 5 and snaps exactly onto it. Otherwise mode 1 covers a third of the gap and mode 2 two
     * thirds: from x 0 toward 90, mode 1 gives 30 and mode 2 gives 60, with integer division
     * truncating.
     */
    private void animateStep() {
        if (Math.abs(targetX - x) + Math.abs(targetY - y) < 5) {
            moveMode = 0;
            dragging = false;
            x = targetX;
            y = targetY;
            if (removed) {
                stop();
            }
        } else {
            if (moveMode == 1) {
                x += (targetX - x) / 3;
                y += (targetY - y) / 3;
            } else {
                x = (targetX * 2 + x) / 3;
                y = (targetY * 2 + y) / 3;
            }
        }
        updateBounds();
    }

    /**
     * 表示場所をランダムで決める。
     */
    private void randomizePosition() {
        // Runs from the constructor while width and height are still 0, so x spans the whole
        // screen width and y starts at least 5 px from the top.
        x = (int) (Math.random() * (bubble_pop_draw_word.screenWidth - width));
        y = (int) (5 + Math.random() * (bubble_pop_draw_word.screenHeight - height - 5));
        updateBounds();
    }

    boolean isRunning() {
        return running && !removed;
    }

    void stop() {
        running = false;
    }

    void remove() {
        removed = true;
    }

    /**
     * Uses shadowPaint, so setLetter must have run first. A square box draws a circle with a 2 px
     * shadow offset, or 8 px while moving; any other box draws an oval with 1 or 4 px. The blur
     * radius is half the offset.
     */
    void draw(Canvas c) {
        float shadow = 2f;
        if (moveMode > 0) {
            shadow = 8f;
        }
        if (bounds.width() == bounds.height()) {
            float cx = bounds.centerX();
            float cy = bounds.centerY();
            float radius = bounds.width() / 2.0f;
            shadowPaint.setShadowLayer(shadow / 2, shadow, shadow, 0xFF000000);
            c.drawCircle(cx, cy, radius, shadowPaint);
        } else {
            shadow = 1f;
            if (moveMode > 0) {
                shadow = 4f;
            }
            shadowPaint.setShadowLayer(shadow / 2, shadow, shadow, 0xFF000000);
            c.drawOval(bounds, shadowPaint);
        }

        // For '=', the shared bitmap is drawn when the width is at least two thirds of the height
        // (60 wide by 90 high gives 180 >= 180); otherwise '?' is drawn. Without a bitmap, the '='
        // itself is drawn.
        if (letter == '=') {
            Bitmap swatch = bubble_pop_draw_word.starCheckSwatch;
            if (swatch != null) {
                if (width * 3 >= height * 2) {
                    c.drawBitmap(swatch, x + (width * 0.5f - height * 0.33f), y + height / 5.8f, textPaint);
                } else {
                    c.drawText("?", x + textX, y + textY, textPaint);
                }
            } else {
                c.drawText(String.valueOf(letter), x + textX, y + textY, textPaint);
            }
        } else {
            c.drawText(String.valueOf(letter), x + textX, y + textY, textPaint);
        }
    }

    // getter, setter
    int getWidth() {
        return width;
    }

    public char getLetter() {
        return letter;
    }

    boolean isHighlighted() {
        return highlighted;
    }

    int getX() {
        return x;
    }

    int getY() {
        return y;
    }

    /**
     * タッチした位置からの距離。(タッチ位置に対応する図形内に入っていない場合は -1)
     */
    int hitDistance(int checkX, int checkY) {
        // Squared distance from the touch to the text column centre (x + width/2) and the box's
        // vertical centre, so callers compare without a square root. With centre (50, 40) and a
        // touch at (47, 44), the result is 9 + 16 = 25.
        if (bounds.contains(checkX, checkY)) {
            float cy = bounds.centerY();
            int cx = x + textX;
            return (cx - checkX) * (cx - checkX) + (int) ((cy - checkY) * (cy - checkY));
        } else {
            return -1;
        }
    }

    int getHomeX() {
        return homeX;
    }

    int getHomeY() {
        return homeY;
    }

    /**
     * deceleration picks mode 2, which closes two thirds of the gap per tick instead of one third;
     * the movement itself happens on the background loop.
     */
    void returnHome(boolean deceleration) {
        moveMode = (deceleration ? 2 : 1);
        targetX = homeX;
        targetY = homeY;
    }

    boolean intersects(RectF bb) {
        return RectF.intersects(bounds, bb);
    }

    boolean isBusy() {
        // Busy while animating or while a drag is flagged; arriving at the target or any immediate
        // move clears the drag flag.
        return (moveMode > 0) || dragging;
    }

    boolean isAnimating() {
        return moveMode > 0;
    }

    // setter, getter
    void setSize(int w, int h) {
        width = w;
        height = h;
        updateBounds();
        textPaint.setTextSize(width * 0.65f);
        textX = width / 2;
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        textY = height / 2 - (int) ((fontMetrics.ascent + fontMetrics.descent) / 2.0f);
    }

    public void setLetter(char L, Typeface tf) {
        letter = L;
        textPaint = new Paint();
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        if (tf != null) {
            textPaint.setTypeface(tf);
        }
        if (letter == '=') {
            // Scales each colour channel by 0x88/0xFF and adds full red.
            textPaint.setColorFilter(new LightingColorFilter(0xFF888888, 0xFFFF0000));
        } else {
            textPaint.setColor(0xFF000000);
        }
        // The new shadowPaint has no shader until the next updateBounds, such as from setSize or a
        // move.
        shadowPaint = new Paint();
        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setAntiAlias(true);

        // Ranges are tested in this order and the first match wins; a later setLetter keeps the
        // pair already chosen.
        if ((gradientStart == 0) && (gradientEnd == 0)) {
            if('　' <= letter && letter <= '〿') { // きごう・かぎ括弧
                gradientStart = 0xfd0080ff;
                gradientEnd =   0xfd0060cf;
            } else if('\u31c0' <= letter && letter <= '\u31ef') { // 漢字の筆画
                gradientStart = 0xfdff00ff;
                gradientEnd =   0xfdcf00cf;
            } else if('ㇰ' <= letter && letter <= 'ㇿ') { // カタカナ拡張
                gradientStart = 0xfdef4080;
                gradientEnd =   0xfddf4020;
            } else if('㈀' <= letter && letter <= '㋿') { // かっこ付き漢字・月日
                gradientStart = 0xfd9070ef;
                gradientEnd =   0xfd9070bf;
            } else if('㌀' <= letter && letter <= '㏿') { // CJK互換用文字
                gradientStart = 0xfdbaca0b;
                gradientEnd =   0xfd9a7a1b;
            } else if('㐀' <= letter && letter <= '䶿') { // 漢字拡張A
                gradientStart = 0xfd6969fa;
                gradientEnd =   0xfd5959da;
            } else if('一' <= letter && letter <= '鿿') { // 漢字
                gradientStart = 0xfde05050;
                gradientEnd =   0xfd905050;
            } else if('⺀' <= letter && letter <= '⻿') { // 漢字部首
                gradientStart = 0xf0ff9254;
                gradientEnd =   0xf0d14c01;
            } else if('=' == letter ) { // 特殊文字 '='
                gradientStart = 0xf03ffe3f;
                gradientEnd =   0xf06fce5f;
            } else { // その他
                gradientStart = 0xf0ff343f;
                gradientEnd = 0xf0c01010;
            }
        }
    }

    void setHighlighted(boolean flag) {
        highlighted = flag;
    }

    /**
     * Reads the first two elements as the start and end colours, so ar needs at least two.
     */
    void setGradientColors(int ar[]) {
        gradientStart = ar[0];
        gradientEnd = ar[1];
    }

    /**
     * With animate false the bubble jumps home now. With true, only the home is stored, and the
     * position waits for returnHome or another move.
     */
    void setHome(int hx, int hy, boolean animate) {
        homeX = hx;
        homeY = hy;
        if (!animate) {
            x = hx;
            y = hy;
            updateBounds();
        }
    }

    void setDragging(boolean flag) {
        dragging = flag;
    }

    /**
     * Converts a centre point into a top-left target by subtracting half the size. deceleration
     * queues mode 2; otherwise the bubble jumps and any drag or animation is cancelled.
     */
    void moveCenterTo(int tx, int ty, boolean deceleration) {
        if (deceleration) {
            targetX = tx - width / 2;
            targetY = ty - height / 2;
            moveMode = 2;
        } else {
            moveMode = 0;
            dragging = false;
            x = tx - width / 2;
            y = ty - height / 2;
            updateBounds();
        }
    }

    /**
     * Like moveCenterTo, but tx and ty are the top-left corner, and the animated move uses mode 1.
     */
    void moveTo(int tx, int ty, boolean deceleration) {
        if (deceleration) {
            targetX = tx;
            targetY = ty;
            moveMode = 1;
        } else {
            moveMode = 0;
            dragging = false;
            x = tx;
            y = ty;
            updateBounds();
        }
    }

    /**
     * The thread starts before setLetter or setSize and does nothing until a move sets moveMode.
     */
    Bubble() {
        randomizePosition();
        new Thread(this).start();
    }

    @Override
    public void run() {
        // An interrupt is printed and the loop continues; only stop ends it, within one 200 ms
        // sleep.
        while (running == true) {
            try {
                if (moveMode > 0) {
                    animateStep();
                }
                Thread.sleep(200);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }
    }
}
