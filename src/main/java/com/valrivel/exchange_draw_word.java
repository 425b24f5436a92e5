/*
 * Runs a falling-character game on a SurfaceView: letter balls and a horizontal gate bar are drawn
 * over a scaled background, and the bar follows the finger. startWords makes one ball for each
 * character of a text, then adds three to eight distractor balls from a character pool chosen by
 * the text's script. A separate thread runs run(), which redraws every frame and drops dead balls.
 * When the static checkPending flag is set, run() calls checkFinished, which reports progress and
 * completion to the BroadcastListener. surfaceChanged sizes the bitmaps and centers the bar, and
 * the static screen size and bar rectangle are shared by every instance.
 */
package com.valrivel;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.belmeza.R;

import app.speech.AppUtil;

import java.util.ArrayList;
import java.util.Iterator;

public class exchange_draw_word extends SurfaceView implements SurfaceHolder.Callback, Runnable {

    /**
     * onRefresh fires on every checkFinished call; onComplete fires only when no live ball is left
     * uncleared, right after revealAll.
     */
    public interface BroadcastListener {
        void onRefresh();
        void onComplete();
    }

    private SurfaceHolder holder;
    private boolean running = true;
    private Bitmap background = null;
    private Bitmap blueBall = null;
    private Bitmap yellowBall = null;
    private Bitmap gateBall = null;
    /**
     * Raw list of ExchangeBall; new balls go in at index 0, so the most recent are drawn first.
     */
    private ArrayList blocks = null;
    static int screenWidth;
    static int screenHeight;
    /**
     * Static, so one setSpeedLevel call applies to every instance.
     */
    static int fallSpeed = 8;
    static int fallInterval = 24;
    /**
     * Holds the rectangle returned by each bar.moveTo call.
     */
    static Rect barRect = new Rect();
    /**
     * Consumed by the drawing thread at the start of a frame, so checkFinished and the listener
     * callbacks it makes run on that thread.
     */
    static boolean checkPending = false;
    private boolean showHint = false;
    /**
     * Distractor pool chosen by startWords; spawnBall needs it to be non-null.
     */
    private String currentChars = null;
    private String hiraganaChars = null;
    private String katakanaChars = null;
    private String chinaChars = null;
    private Resources resources;
    private ExchangeBall bar = null;

    private Typeface typeface = null;
    private BroadcastListener listener = null;

    public exchange_draw_word(Context context,
                              AttributeSet attrs) {
        // Delegates to the three-argument constructor with defStyle 0.
        this(context, attrs, 0);
        init(context);
    }

    public exchange_draw_word(Context context,
                              AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Touches are consumed but ignored until the bar and gate bitmap exist.
        if ((bar == null) || (gateBall == null))
            return true;

        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            // Centers the bar on the finger, then clamps it to the range 0 to screenWidth minus
            // gate width. With width 1080 and a gate 152 wide, a touch at x 40 gives -36 and
            // clamps to 0, and a touch at 1070 gives 994 and clamps to 928.
            int i = (int)e.getX() - gateBall.getWidth() / 2;
            if (i < 0)
                i = 0;
            if (i >= screenWidth - gateBall.getWidth())
                i = screenWidth - gateBall.getWidth();
            barRect = bar.moveTo(i, -1);
        } else if (e.getAction() == MotionEvent.ACTION_MOVE) {
            // Dragging uses the same centering and clamping, so the bar tracks the finger.
            int i = (int) e.getX() - gateBall.getWidth() / 2;
            if (i < 0)
                i = 0;
            if (i >= screenWidth - gateBall.getWidth())
                i = screenWidth - gateBall.getWidth();
            barRect = bar.moveTo(i, -1);
        }

        return true;
    }

    @Override
    public void run() {
        while (running) {
            // Spins without sleeping until the surface becomes valid.
            if (!holder.getSurface().isValid())
                continue;  // Surface有効になるまで

            // An empty list lets this frame finish and then ends the loop, so the thread exits.
            if (blocks.isEmpty())
                running = false;

            Canvas canvas = null;
            try {
                if (checkPending) {
                    // The flag is cleared before the check, so a request raised during the check
                    // is handled on a later frame.
                    checkPending = false;
                    checkFinished();
                }

                // Sets the frame pace at about 150 ms plus drawing time.
                Thread.sleep(150);
                canvas = holder.lockCanvas();
                canvas.drawBitmap(background, 0, 0, null);

                // The bar is drawn before the balls, so balls paint over it.
                bar.draw(canvas, false, null);

                // Ball 描画
                {
                    for (Object o : blocks) {
                        ExchangeBall b = (ExchangeBall)o;
                        if (b.isAlive()) {
                            b.draw(canvas, showHint, yellowBall);
                        }
                    }
                }

                // Dead balls are removed through the iterator after drawing; removing them inside
                // the for-each loop would throw ConcurrentModificationException.
                for (Iterator it = blocks.iterator(); it.hasNext(); ) {
                    ExchangeBall b = (ExchangeBall)it.next();
                    if (!b.isAlive()) {
                        it.remove();
                    }
                }
            } catch (Exception e) {
                // An exception in one frame is printed and the loop carries on; the finally block
                // posts only a canvas that was actually locked.
                e.printStackTrace();
            } finally {
                if (canvas != null)
                    holder.unlockCanvasAndPost(canvas);
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int w, int h) {
        // Size-dependent bitmaps are rebuilt only when the size differs from the stored static
        // size; the background is reloaded on every call.
        if ((screenWidth != w) || (screenHeight != h)) {
            screenWidth = w;
            screenHeight = h;

            //ball
            int block_w = (w + h) / 16;
            blueBall = BitmapFactory.decodeResource(resources, R.drawable.blueball);
            blueBall = Bitmap.createScaledBitmap(blueBall, block_w, block_w, false);
            yellowBall = BitmapFactory.decodeResource(resources, R.drawable.yellowball);
            yellowBall = Bitmap.createScaledBitmap(yellowBall, block_w, block_w, false);
            for (Object o : blocks) {
                ExchangeBall b = (ExchangeBall)o;
                // Live balls take the rescaled bitmap and recompute their position for the new
                // size.
                if (b.isAlive()) {
                    b.setBitmap(blueBall);
                    b.resetPosition();
                }
            }

            //gate
            gateBall = BitmapFactory.decodeResource(resources, R.drawable.gateball);
            // The gate is two pixels wider than a ball and screenHeight / 28 + 1 tall, so a height
            // of 1920 gives 69 px.
            gateBall = Bitmap.createScaledBitmap(gateBall, blueBall.getWidth() + 2, screenHeight / 28 + 1, false);
            if (bar != null) {
                bar.setBitmap(gateBall);
            } else {
                bar = new ExchangeBall(gateBall, false, false);
            }
            barRect = bar.moveTo((screenWidth - gateBall.getWidth()) / 2,
                            (screenHeight - gateBall.getHeight()) / 2);
        }

        //bg
        if ((background != null) && (!background.isRecycled()))
            background.recycle();

        Bitmap o = BitmapFactory.decodeResource(getResources(), R.drawable.pagespace_bg);
        if (o != null) {
            Bitmap scaled = Bitmap.createScaledBitmap(o, screenWidth, screenHeight, false);
            // createScaledBitmap can return its source when the size already matches, so the
            // source is recycled only when a new bitmap came back.
            if (scaled != o) {
                if (!o.isRecycled())
                    o.recycle();
            }
            background = scaled;
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    }

    /**
     * Adds at most one distractor. It rotates the pool by a random offset p, then adds the first
     * character that has no ball yet: "aeiou" with p = 2 is searched as "iouae". If every
     * character already has a ball, nothing is added.
     */
    private void spawnBall() {
        // 1個増える（未出現の文字のみ）
        String rotatedChars = currentChars;
        int p = (int)(Math.random() * rotatedChars.length());
        if ((p > 0) && (p < rotatedChars.length()))
            rotatedChars = rotatedChars.substring(p) + rotatedChars.substring(0, p);

        for (int i = 0; i < rotatedChars.length(); i ++) {
            boolean matched = false;
            for (Object o : blocks) {
                ExchangeBall b = (ExchangeBall)o;
                if (b.getChar() == rotatedChars.charAt(i)) {
                    matched = true;
                    break;
                }
            }

            if (!matched) {
                // Created with the first flag false, unlike the word balls from startWords.
                ExchangeBall b = new ExchangeBall(blueBall, false, true);
                b.setChar(rotatedChars.charAt(i), typeface);
                blocks.add(0, b);
                break;
            }
        }
    }

    private void init(Context context) {
        getHolder().addCallback(this);
        holder = getHolder();
        resources = getResources();
        String s = context.getString(R.string.test_hiragana_chars);
        hiraganaChars = s;
        s = context.getString(R.string.test_katakana_chars);
        katakanaChars = s;
        s = context.getString(R.string.test_china_chars);
        chinaChars = s;

        blocks = new ArrayList();
        blocks.clear();

        typeface = AppUtil.getCustomTypeface(context);

        // surfaceChanged skips its rebuild when the stored static size matches. Without this
        // block, a new instance on an already-measured screen would have no ball bitmaps or bar.
        if (screenHeight != 0) {
            //ball
            int block_w = (screenHeight + screenWidth) / 16;
            blueBall = BitmapFactory.decodeResource(resources, R.drawable.blueball);
            blueBall = Bitmap.createScaledBitmap(blueBall, block_w, block_w, false);
            yellowBall = BitmapFactory.decodeResource(resources, R.drawable.yellowball);
            yellowBall = Bitmap.createScaledBitmap(yellowBall, block_w, block_w, false);

            //gate
            gateBall = BitmapFactory.decodeResource(resources, R.drawable.gateball);
            gateBall = Bitmap.createScaledBitmap(gateBall, blueBall.getWidth() + 2, screenHeight / 28 + 1, false);
            bar = new ExchangeBall(gateBall, false, false);
            barRect = bar.moveTo((screenWidth - gateBall.getWidth()) / 2,
                    (screenHeight - gateBall.getHeight()) / 2);
        }
    }

    public void setShowHint(boolean show) {
        showHint = show;
    }

    public void setSpeedLevel(int level) {
        // Levels 7 and 4 have their own values; level 0 and every other level fall back to speed
        // 10 and interval 32.
        switch (level) {
            case 0:
            default:
                fallSpeed = 10;
                fallInterval = 32;
                break;
            case 7:
                fallSpeed = 5;
                fallInterval = 25;
                break;
            case 4:
                fallSpeed = 15;
                fallInterval = 40;
                break;
        }
    }

    public void startWords(String pc) {
        int c_h = 0;
        int c_k = 0;
        int c_a = 0;

        for (int i = 0; i < pc.length(); i ++) {
            char c = pc.charAt(i);
            if (c == ' ' || c == ',')
                continue;

            // Every non-space, non-comma character becomes a ball, repeats included.
            ExchangeBall b = new ExchangeBall(blueBall, true, true);
            b.setChar(c, typeface);
            blocks.add(0, b);

            if ((('A' <= c) && (c <= 'Z')) || (('a' <= c) && (c <= 'z')))
                c_a = 1;
            // A character counts as hiragana or katakana when it lies between the first and last
            // characters of that resource string. Each string must therefore be non-empty and hold
            // its lowest and highest code points at its ends.
            if ((hiraganaChars.charAt(0) <= c) && (c <= hiraganaChars.charAt(hiraganaChars.length() - 1)))
                c_h = 1;
            if ((katakanaChars.charAt(0) <= c) && (c <= katakanaChars.charAt(katakanaChars.length() - 1)))
                c_k = 1;
        }

        currentChars = hiraganaChars;
        // The pool is chosen by priority: hiragana, then katakana, then a fixed Latin list,
        // otherwise chinaChars. Text mixing Latin and katakana therefore gets the katakana pool.
        if (c_h == 0) {
            if (c_k != 0)
                currentChars = katakanaChars;
            else if (c_a != 0)
                currentChars = "aeioucrsnwh";
            else
                currentChars = chinaChars;
        }

        // The distractor count uses the raw length, spaces and commas included, clamped to 3
        // through 8. Length 4 gives 2 and rises to 3; length 9 gives 6; length 15 gives 10 and
        // drops to 8.
        int min = pc.length() * 2 / 3; //文字数の2/3個を追加
        if (min < 3)
            min = 3;   //最小3個
        else if (min > 8)
            min = 8;  //最大8個

        // Fewer balls are added when the pool runs out of unused characters.
        for (; min > 0; min--)
            spawnBall();
    }

    public void checkFinished() {
        // onRefresh is sent before the check, whether or not the round is over.
        if (listener != null) {
            listener.onRefresh();
        }

        for (Object o : blocks) {
            ExchangeBall b = (ExchangeBall)o;
            if (b.isAlive()) {
                if (!b.isCleared()) {
                    // 続ける
                    return ;
                }
            }
        }

        // Without a listener, neither revealAll nor onComplete runs.
        if (listener != null) {
            revealAll();
            listener.onComplete();
        }
    }

    public void revealAll() {
        for (Object o : blocks) {
            ExchangeBall b = (ExchangeBall)o;
            if (b.isAlive()) {
                b.setRevealed(true);
            }
        }
    }

    public void release() {
        // Stops the drawing loop once its current frame is done, then destroys live balls and
        // empties the list; exceptions here are ignored.
        running = false;
        try {
            for (Object o : blocks) {
                ExchangeBall b = (ExchangeBall)o;
                if (b != null) {
                    if (b.isAlive())
                        b.destroy();
                }
            }
            blocks.clear();
        } catch (Exception ignored) {
        }

        if ((background != null) && (background.isRecycled()))
            background.recycle();
        background = null;
        if ((blueBall != null) && (blueBall.isRecycled()))
            blueBall.recycle();
        blueBall = null;
        if ((yellowBall != null) && (yellowBall.isRecycled()))
            yellowBall.recycle();
        yellowBall = null;
        if ((gateBall != null) && (gateBall.isRecycled()))
            gateBall.recycle();
        gateBall = null;
    }

    public void setBroadcastListener(BroadcastListener listener) {
        this.listener = listener;
    }
}
