/*
 * Animates one rectangular text tile on its own thread, stepping it a third or two thirds of the
 * way to its target every 200 ms while a move is pending. setText or setLetter must come first,
 * because it creates both paints that setSize, setState, setHighlightColor and draw use. The
 * animation step, the synchronized moves, setLocked and draw lock the tile, so none of them
 * interleave. A tag, a TileState background colour and a locked flag let callers track tiles and
 * hold them busy.
 */
package com.taltarix;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

/**
 * 文字タイル。背景色と文字の色。  枠なし。
 */
class LetterTile3 implements Runnable {
    private boolean running = true;
    private boolean removed = false;
    private volatile int moveMode = 0;  // 0: 停止、 1: 残り距離の1/3ずつ移動、 2: 残り距離の2/3ずつ移動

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
     * Stays -1 until setTag; the tile only stores and returns it.
     */
    private int tag = -1;

    enum TileState { eNone, eState1, eState2, eState3 }
    private TileState state = TileState.eNone;

    private boolean highlighted = false;
    private boolean locked = false;
    private boolean pinned = false;

    private String text ;
    private Paint textPaint;
    private Paint bgPaint = null;
    private RectF bounds = new RectF();

    /**
     * Insets the drawn rectangle 2 px on each side.
     */
    private void updateBounds() {
        bounds.set(x + 2, y + 2, x + width - 2, y + height - 2);
    }

    /**
     * Rechecks moveMode under the lock, because run tests it without the lock and a synchronized
     * immediate move may have cleared it in between. Arrival means a Manhattan distance under 5.
     */
    private synchronized void animateStep() {
        if (moveMode == 0) return;
        if (Math.abs(targetX - x) + Math.abs(targetY - y) < 5) {
            resetMove();
            if(removed) stop();
        } else {
            if (moveMode == 1) {
                x += ( targetX - x ) / 3;
                y += ( targetY - y ) / 3;
            } else {
                x = (targetX * 2 + x) / 3;
                y = (targetY * 2 + y) / 3;
            }
        }
        updateBounds();
    }

    private void randomizePosition() {
        x = (int) ( Math.random() * (bubble_pop_draw_word.screenWidth - width ));
        y = (int) (5 + Math.random() * (bubble_pop_draw_word.screenHeight - height - 5));
        updateBounds();
    }

    /**
     * Snaps onto the target and clears both the animation and the lock, so isBusy turns false.
     */
    private void resetMove()
    {
        moveMode = 0;
        locked = false;
        x = targetX;
        y = targetY;
    }

    void setHome( int hx, int hy, boolean animate ) {
        homeX = hx;
        homeY = hy;
        if( ! animate ) {
            x = hx;
            y = hy;
            updateBounds();
        }
    }

    synchronized void setLocked( boolean flag ) {
        locked = flag;
    }

    synchronized void moveCenterTo( int tx, int ty, boolean animate ) {
        if( animate ) {
            targetX = tx - width/2 ;
            targetY = ty - height/2;
            moveMode = 2;
        } else {
            moveMode = 0;
            locked = false;
            x = tx - width/2;
            y = ty - height/2;
            updateBounds();
        }
    }

    synchronized void moveTo(int tx,int ty, boolean animate) {
        if(animate) {
            targetX = tx;
            targetY = ty;
            moveMode = 1;
        } else {
            moveMode = 0;
            locked = false;
            x = tx;
            y = ty;
            updateBounds();
        }
    }

    /**
     * Jumps to home plus an offset and cancels any animation and lock. For example, home (100, 40)
     * with dx 0 and dy -10 puts the tile at (100, 30).
     */
    void offsetHome(int dx, int dy)
    {
        moveMode = 0;
        locked   = false;
        x = homeX + dx;
        y = homeY + dy;
        updateBounds();
    }


    // setter, getter
    void   setTag(int tg) { tag = tg; }
    /**
     * Needs bgPaint from setText. eState1 uses the same blue as setHighlightColor(true).
     */
    void   setState(TileState st)
    {
        state = st;
        switch( state ) {
            case eNone:
                bgPaint.setColor(0xFFCCCCCC );
                break;
            case eState1:
                bgPaint.setColor(0xf05383f0 );
                break;
            case eState2:
                bgPaint.setColor(0xf095ed65 );
                break;
            case eState3:
                bgPaint.setColor(0xf0e88317 );
                break;
        }
    }
    boolean isRunning() { return running && !removed; }
    void    stop() { running = false; }
    void    remove() { removed = true; }
    /**
     * The shadow offset is 1 px at rest and 4 px while animating, with blur half of that; the text
     * is drawn after the rectangle so it sits on top.
     */
    protected synchronized void draw(Canvas c)
    {
        float shadow = 1;
        if(moveMode>0) shadow = 4;
        bgPaint.setShadowLayer(shadow/2,shadow,shadow,0xFF000000);
        c.drawRect(bounds, bgPaint);
        c.drawText(text,x + textX,y+textY,textPaint);
    }

    // getter, setter
    int     getWidth() { return width; }
    public String   getText() { return text; }
    boolean isHighlighted()    { return highlighted; }
    int     getX() { return x; }
    int     getY() { return y; }
    /**
     * タッチした位置からの距離。(タッチ位置に対応する図形内に入っていない場合は -1)
     */
    int hitDistance(int checkX, int checkY) {
        // Squared distance to the horizontal text centre and the vertical box centre, or -1
        // outside the inset rectangle.
        if( bounds.contains(checkX,checkY)) {
            float cy = bounds.centerY();
            int  cx = x + textX;
            return (cx-checkX)*(cx-checkX) + (int)((cy-checkY)*(cy-checkY));
        } else
            return -1;
    }

    int     getHomeX() { return homeX; }
    int     getHomeY() { return homeY; }
    int     getTag()   { return tag;}

    void returnHome( boolean deceleration )
    {
        moveMode = ( deceleration ? 2 : 1 );
        targetX = homeX;
        targetY = homeY;
    }

    /**
     * Inclusive test against the inset left and right edges only; y is ignored.
     */
    boolean containsX(int checkX)
    {
        return bounds.left <= checkX && checkX <= bounds.right;
    }

    boolean intersects(RectF bb) {
        return RectF.intersects( bounds, bb );
    }

    boolean isBusy()
    {
        return ( moveMode>0 ) || locked;
    }

    boolean isAnimating()
    {
        return moveMode > 0;
    }

    // setter, getter
    void setSize(int w,int h) {
        width = w;
        height = h;
        updateBounds();
        textPaint.setTextSize(Math.min(width*(0.42f-0.06f*text.length()),height*0.8f));
        textX = width/2;
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        textY = height/2-(int)((fontMetrics.descent + fontMetrics.ascent)*0.65f);
    }

    public void setLetter( char L, Typeface tf ) {
        setText( String.valueOf( L ), tf );
    }

    /**
     * Replaces both paints, so a background colour from setState or setHighlightColor resets to
     * dark grey and must be set again. A null typeface falls back to the default bold face.
     */
    public void setText( String L, Typeface tf ) {
        text = L;
        textPaint = new Paint();
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        if( tf != null )
            textPaint.setTypeface( tf );
        else
            textPaint.setTypeface( Typeface.DEFAULT_BOLD );

        textPaint.setColor( 0xf0bcedfb );

        bgPaint = new Paint();
        bgPaint.setStyle(android.graphics.Paint.Style.FILL);
        bgPaint.setColor( 0xff444444 );
    }


    void setHighlighted( boolean flag ) {
        highlighted = flag;
    }

    /**
     * Changes only the background colour; the highlighted flag from setHighlighted is separate.
     */
    void setHighlightColor( boolean flag )
    {
        bgPaint.setColor(flag ? 0xf05383f0 : 0xff444444);
    }


    // Constructor
    LetterTile3() {
        // 初期状態として画面上にランダム配置する。

        randomizePosition();
        // run touches only positions, not the paints, so the thread can start before setText.
        new Thread(this).start();
    }

    //------------ behaviors
    @Override
    public void run() {
        // Ends only after stop, which a removed tile also triggers when its animation arrives;
        // interrupts are printed and ignored.
        while (running == true) {
            try {
                if( moveMode > 0 )
                    animateStep();
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
