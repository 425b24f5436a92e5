/*
 * Models one letter tile that animates itself on its own thread. The constructor puts the tile at
 * a random spot and starts a loop that, every 200 ms, moves it a third of the remaining way toward
 * its target while moving is set. draw then paints the tile's current bounds and letter. Callers
 * set a target with moveTo or startDragging, or jump the tile with setPosition or an unanimated
 * moveTo. init must run before setSize, setType, setSelected or draw, since those use the paints
 * it creates. The fields x, y and bounds are written by the tile thread and read by whichever
 * thread calls draw or distanceTo.
 */
package com.taltarix;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

class LetterTile implements Runnable {

    enum TileType {
        eNone,
        eUser,
        eComputer,
    }

    /**
     * Chooses the shadow colour in setType and setSelected; eNone keeps the plain grey fill.
     */
    private TileType type = TileType.eNone;
    private int startX = 0, startY = 0;
    private int x= 0, y = 0;
    private int width = 0, height = 0;
    private int targetX, targetY;
    private boolean running = true;
    private boolean moving = false;
    /**
     * Set only through setSetted callers and cleared whenever the tile snaps to its target, so
     * isMoving can report a tile that has stopped animating but is not yet flagged done.
     */
    private boolean settled = false;
    private int textOffsetX = 0, textOffsetY = 0;
    private Paint textPaint, shadowPaint;
    private char letter = '=';
    private boolean highlighted = false;
    private boolean selected = false;
    private Rect bounds = new Rect();

    /**
     * Each step moves two thirds of the way to the target with integer division, and the tile
     * snaps once the summed distance on both axes is under 5. For example, with targetX 100, x 10
     * and y already at its target, x goes 10, 70, 90, 96, and at 96 the distance is 4, so x snaps
     * to 100 and moving stops.
     */
    private void easeToTarget() {

        if (Math.abs(targetX - x) + Math.abs(targetY - y) < 5)
        {
            moving = false;
            settled = false;
            x = targetX;
            y = targetY;
        }
        else {
            x = (2 * targetX + x) / 3;
            y = (2 * targetY + y) / 3;
        }

        // bounds must follow x and y, because draw, distanceTo and intersects all read bounds
        // rather than x and y.
        bounds.set(x, y, x + width, y + height);
    }

    /**
     * Uses the static screen size held in compete_draw_word; y is kept at least 5 from the top,
     * and a width larger than the screen width would give a negative range.
     */
    private void randomizePosition() {

        x = (int)(Math.random() * (compete_draw_word.screenWidth - width));
        y = (int)(Math.random() * (compete_draw_word.screenHeight - height - 5) + 5);
        bounds.set(x, y, x + width, y + height);
    }

    private void reset() {

        randomizePosition();
    }

    boolean isRunning() {
        return running;
    }

    void stop() {
        running = false;
    }

    /**
     * Runs until stop is called; an interrupt is only printed, so it does not end the loop.
     */
    @Override
    public void run() {

        while (running)
        {
            try
            {
                if (moving) easeToTarget();

                Thread.sleep(200);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * The shadow offset is 10 px while the tile is moving and 1 px otherwise, which makes a tile
     * in flight look raised.
     */
    void draw(Canvas canvas)
    {
        // Shadow
        float shadowSize = (moving) ? 10 : 1;
        shadowPaint.setShadowLayer(shadowSize / 2, shadowSize, shadowSize, Color.DKGRAY);

        // Draw shadow
        canvas.drawRect(bounds, shadowPaint);

        // Draw text
        canvas.drawText(String.valueOf(letter), x + textOffsetX, y + textOffsetY, textPaint);
    }

    void setStartPosition(int x, int y) {

        startX = x;
        startY = y;
    }

    public char getLetter() {
        return letter;
    }

    boolean isHighlighted() {
        return highlighted;
    }

    boolean isSelected() {
        return selected;
    }

    /**
     * Returns -1 when the point is outside the bounds. Otherwise it returns the squared distance
     * to the text centre, the tile's centre column and middle row. For example, with bounds from
     * 0,0 to 100,100 and a touch at 60,40, it returns 10*10 + 10*10 = 200, so callers can compare
     * tiles without a square root.
     */
    int distanceTo(int x, int y) {

        if (bounds.contains(x, y))
        {
            return (bounds.centerY() - y) * (bounds.centerY() - y) + (this.x + textOffsetX - x) * (this.x + textOffsetX - x);
        }

        return -1;
    }

    TileType getType() {
        return type;
    }

    /**
     * Starts an animated return to the position last stored by setStartPosition or setPosition.
     */
    void startDragging() {

        moving = true;
        targetX = startX;
        targetY = startY;
    }

    boolean intersects(Rect rect) {
        return Rect.intersects(bounds, rect);
    }

    /**
     * True while animating and also while the settled flag is set from outside.
     */
    boolean isMoving() {
        return moving || settled;
    }

    boolean isDragging() {
        return moving;
    }

    /**
     * The font size is 80% of the width, and the baseline is moved so the glyphs centre
     * vertically. For example, with height 100, ascent -60 and descent 15, the value (ascent +
     * descent) / 2 is -22.5, cast to -22, so textOffsetY is 50 + 22 = 72.
     */
    void setSize(int w, int h) {

        width = w;
        height = h;
        bounds.set(x, y, x + width, y + height);

        textPaint.setTextSize(width * 0.8f);
        textOffsetX = width / 2;
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        textOffsetY = height / 2 - (int)((fm.ascent + fm.descent) / 2);
    }

    /**
     * Creates new paints on each call, so it replaces any colour set earlier by setType or
     * setSelected.
     */
    void init(char letter, Typeface typeface) {

        this.letter = letter;

        textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        if (typeface != null) {
            textPaint.setTypeface(typeface);
        }

        shadowPaint = new Paint();
        shadowPaint.setColor(Color.LTGRAY);
        shadowPaint.setStyle(Paint.Style.FILL);
    }

    void setHighlighted(boolean h)
    {
        highlighted = h;
    }

    /**
     * The unselected colours are the same as those setType applies, so deselecting restores the
     * type colour; eNone tiles keep their current colour.
     */
    void setSelected(boolean s) {

        selected = s;

        switch (type)
        {
            case eUser:
                shadowPaint.setColor(selected ? 0xFE2050B0 : 0xF05383F0);
                break;

            case eComputer:
                shadowPaint.setColor(selected ? 0xFE60CD30 : 0xF095ED65);
                break;
        }
    }

    /**
     * Also becomes the home that startDragging returns to.
     */
    void setPosition(int x, int y) {

        startX = x;
        startY = y;
        this.x = x;
        this.y = y;

        bounds.set(x, y, x + width, y + height);
    }

    void setSettled(boolean flag) {

        settled = flag;
    }

    /**
     * The given point is the tile's centre, so half the size is subtracted to get the top-left
     * corner. The animated path only sets the target and leaves the stepping to run; the direct
     * path moves the tile at once and stops any animation.
     */
    void moveTo(int x, int y, boolean animated) {

        if (animated)
        {
            targetX = x - width / 2;
            targetY = y - height / 2;
            moving = true;
        }
        else
        {
            moving = false;
            settled = false;

            this.x = x - width / 2;
            this.y = y - height / 2;

            bounds.set(this.x, this.y, this.x + width, this.y + height);
        }
    }

    void setType(TileType type) {

        this.type = type;

        switch (type)
        {
            case eNone:
                shadowPaint.setColor(Color.LTGRAY);
                break;

            case eUser:
                shadowPaint.setColor(0xF05383F0);
                break;

            case eComputer:
                shadowPaint.setColor(0xF095ED65);
                break;
        }
    }

    /**
     * randomizePosition runs before setSize, so width and height are still 0 here and the spot is
     * chosen over the whole screen.
     */
    LetterTile() {

        reset();
        Thread t = new Thread(this);
        t.start();
    }
}
