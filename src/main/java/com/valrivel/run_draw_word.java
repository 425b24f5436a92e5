/*
 * Runs a tap-the-word game on a SurfaceView: each round lays a target word's characters out as
 * RunBall tiles, pads them with distractors and crow balls, and the user must tap the characters
 * in order. onTouchEvent takes the nearest tapped ball under a lock on the block list. A correct
 * hit consumes the word's first character. A wrong hit marks the ball, may add a block, and turns
 * the expected character red on the second miss in a row. A drawing thread in run() repaints every
 * 50 ms under the same lock and drops dead balls. Stopped tiles sit on a grid whose used cells
 * pickPosition tracks; that grid is rebuilt on size changes and at each round start. Results go
 * out through RoundListener.
 */
package com.valrivel;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.belmeza.R;

import app.speech.AppUtil;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Iterator;

public class run_draw_word extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    private boolean running = true;
    private Bitmap bgBitmap = null;
    private ArrayList blocks = null;
    private SurfaceHolder holder = null;
    private Bitmap blockBg;
    private Bitmap redBg;
    private Bitmap crowBitmap;
    /**
     * Characters still to be tapped, in order; null when no round is active or after the final
     * hit.
     */
    private String targetWord = null;

    static int screenWidth;
    static int screenHeight;
    /**
     * Counts misses in a row; a correct hit resets it to zero.
     */
    private int wrongCount = 0;
    /**
     * When false, balls whose character is '=' are not drawn, though they stay in the list and
     * still receive touches.
     */
    private boolean monster = true;
    private boolean stopped = false;
    /**
     * startRound pads the round with addBlock up to this many balls before adding crows.
     */
    private int minimumBlocks = 5;

    /**
     * One-element flag, set once pickPosition finds no free cell; from then on, cells may be
     * reused with a random offset. It stays null until a grid is built, which tells startRound and
     * addBlock whether grid placement is possible.
     */
    boolean[] jitterFlag = null;
    /**
     * Rows by columns of tile-sized cells; true marks a cell already given to a tile.
     */
    boolean[][] occupiedGrid = null;
    /**
     * Reused output buffer for pickPosition.
     */
    int[] hintPosition = {0,0};

    /**
     * Read only when the size changes, so it has to be set before the first surfaceChanged to take
     * effect.
     */
    boolean reduceBottom = false;

    private Resources resources;

    private Typeface typeface = null;
    private String currentWord = null;
    private String hiraganaChars = null;
    private String katakanaChars = null;
    private String chinaChars = null;
    private RoundListener listener = null;

    /**
     * onAnswerCheck passes a one-element array; a listener that sets it to true skips the
     * wrong-tap penalty. onRoundEnd always receives 1000.
     */
    public interface RoundListener {
        void onCharHit(char pc);
        void onAnswerCheck(boolean[] pIsCorrect);
        void onRoundEnd(int delay);
    }

    public run_draw_word(Context context,
                         AttributeSet attrs) {
        this(context, attrs, 0);
        init(context);
    }

    public run_draw_word(Context context,
                         AttributeSet attrs,
                         int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            // Shares a lock with the drawing thread, so a tap never runs while that thread draws
            // or removes balls.
            synchronized (blocks) {
            if (targetWord == null)
                return true;

            int x = (int)e.getX();
            int y = (int)e.getY();
            RunBall foundMatch = null;
            int minMatchDist = -1;
            RunBall foundOther = null;
            int minOtherDist = -1;

            for (Object o : blocks) {
                RunBall b = (RunBall)o;
                // '=' balls get the touch themselves and never count as a hit or a miss.
                if (b.getChar() == '=') {
                    b.touchAt(x, y);
                    continue;
                }

                // -1 means the tap missed this ball; among the hits, the smaller distance wins.
                int dS = b.hitDistance(x, y);
                if (dS == -1)
                    continue;

                // The do-while(false) block lets break skip the rest. A ball showing the expected
                // character competes only for foundMatch, others only for foundOther, and on equal
                // distance the earlier ball in the list is kept.
                do {
                    if (targetWord.charAt(0) == b.getChar()) {
                        if ((minMatchDist != -1) && (minMatchDist <= dS))
                            break;
                        minMatchDist = dS;
                        foundMatch = b;
                        break;
                    }
                    if ((minOtherDist != -1) && (minOtherDist <= dS))
                        break;
                    minOtherDist = dS;
                    foundOther = b;

                } while (false);
            }

            // 正解の文字
            if (foundMatch != null) {
                // A correct ball under the tap beats a nearer wrong one.
                wrongCount = 0;
                unhighlightBlocks();
                char c = foundMatch.getChar();
                foundMatch.destroy();
                // With "ab", tapping 'a' leaves "b" and tapping 'b' ends the round. On the final
                // hit, targetWord is nulled, but onCharHit and endRound run only when a listener
                // is set.
                if (targetWord.length() == 1) {
                    targetWord = null;
                    if (listener != null ) {
                        listener.onCharHit(c);
                        endRound();
                    }
                } else {
                    targetWord = targetWord.substring(1);
                    if (listener != null) {
                        listener.onCharHit(c);
                    }
                }
                return true;
            }

            // 間違いの文字
            if (foundOther != null) {
                if (listener != null) {
                    boolean[] yes = {false};
                    listener.onAnswerCheck(yes);
                    if (!yes[0]) {
                        foundOther.setMarked(true);
                        // Each miss adds one block while fewer than 14 exist.
                        if (blocks.size() < 14)
                            addBlock();
                        wrongCount ++;
                        // The test is equality, so the hint is applied on the second miss in a row
                        // and not again on the third or later.
                        if (wrongCount == 2) {
                            setHintChar(targetWord.charAt(0));
                        }
                    }
                }
                return true;
            }
            }
        }
        return true;
    }

    @Override
    public void run() {
        while (running) {
            // Spins without sleeping until the surface becomes valid.
            if (!holder.getSurface().isValid())
                continue;  // Surface有効になるまで

            // An empty list, such as after endRound, lets this frame finish and then ends the
            // loop.
            if (blocks.isEmpty())
                running = false;

            Canvas canvas = null;
            try {
                if (holder != null) {
                    // Frames are paced at about 50 ms plus drawing time.
                    Thread.sleep(50);
                    canvas = holder.lockCanvas();
                    canvas.drawBitmap(bgBitmap, 0, 0, null);

                    synchronized (blocks) {
                    // Ball 描画
                    for (Object o : blocks) {
                        RunBall b = (RunBall)o;
                        if (b.isAlive()) {
                            if ((!monster) && (b.getChar() == '='))
                                continue;
                            b.draw(canvas);
                        }
                    }

                    // 不要な Ball を削除
                    for (Iterator it = blocks.iterator(); it.hasNext(); ) {
                        RunBall b = (RunBall)it.next();
                        if (!b.isAlive()) {
                            it.remove();
                        }
                    }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if ((canvas != null) && (holder != null))
                    holder.unlockCanvasAndPost(canvas);
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int w, int h) {
        if ((screenWidth != w) || (screenHeight != h)) {
            screenWidth = w;
            // With reduceBottom set, the static layout height is 90 px less than the surface.
            screenHeight = reduceBottom ? h - 90 : h;

            // Rows are (screenHeight - 5) / tile height and columns are screenWidth / tile width.
            // At 1080 by 1830 with 120 px tiles, that is 15 rows and 9 columns; the 5 px matches
            // the top margin in pickPosition.
            int [] dims = {(screenHeight - 5) / blockBg.getHeight(), screenWidth / blockBg.getWidth() };
            jitterFlag = new boolean[] {false};
            occupiedGrid = (boolean[][])Array.newInstance(boolean.class, dims);
            for (int j = 0; j < dims[0]; j ++) {
                for (int k = 0; k < dims[1]; k++) {
                    occupiedGrid[j][k] = false;
                }
            }

            for (Object obj : blocks) {
                RunBall b = (RunBall)obj;
                if (b.isAlive()) {
                    // Moving balls and '=' balls recompute their own positions; stopped tiles take
                    // fresh cells in the new grid.
                    if (!stopped || (b.getChar() == '=')) {
                        b.resetPosition();
                    } else {
                        pickPosition(hintPosition);
                        b.setPosition(hintPosition[0], hintPosition[1]);
                    }
                }
            }
        }

        try {
            if ((bgBitmap != null) && (!bgBitmap.isRecycled()))
                bgBitmap.recycle();

            Bitmap obitmap = BitmapFactory.decodeResource(getResources(), R.drawable.page_bg);
            if(obitmap != null) {
                // The background is scaled to the full surface height, not the reduced one.
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(obitmap, w, h, false);
                // createScaledBitmap can return its source, so the source is recycled only when
                // they differ.
                if(scaledBitmap != obitmap)
                {
                    if (!obitmap.isRecycled())
                        obitmap.recycle();
                }
                bgBitmap = scaledBitmap;
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    }

    private void unhighlightBlocks() {
        for (Object o : blocks) {
            RunBall b = (RunBall)o;
            // Resets the red hint and the miss mark on every non-'=' ball.
            if (b.getChar() != '=') {
                b.setBackground(blockBg);
                b.setMarked(false);
            }
        }
    }

    private void setHintChar(char c) {
        for (Object o : blocks) {
            RunBall b = (RunBall)o;
            // Every ball showing the character turns red, duplicates included.
            if (b.getChar() != c) {
                continue;
            }

            b.setBackground(redBg);
        }
    }

    public void pickPosition(int[] pos) {
        int dim = occupiedGrid[0].length;
        int dim2 = occupiedGrid.length;
        int k = (int)(Math.random() * dim);
        // The row is chosen from every row except the last. A free cell is used directly, and once
        // jitterFlag is set any cell is used.
        int j = (int)(Math.random() * (dim2 - 1));  // 最下行以外から選ぶ

        // 重なり無し
        if (jitterFlag[0] || (!occupiedGrid[j][k])) {
            // このポジションを使う
            ;
        } else {
            int j0 = j;
            int k0 = k;
            int j1 = j0;
            int k1 = k0;
            // 重なり有り：空きがあるか

            // 上・右
            for (j = j0; j >= 0; j --) {
                for (k = dim - 1; k >= 0; k --) {
                    if (!occupiedGrid[j][k]) {
                        j1 = j;
                        k1 = k;
                        break;
                    }
                }
            }

            // 左・下
            if (occupiedGrid[j1][k1])
                for (j = j0 + 1; j < dim2; j ++) {
                    for (k = 0; k < dim; k ++) {
                        if (!occupiedGrid[j][k]) {
                            j1 = j;
                            k1 = k;
                            break;
                        }
                    }
                }

            // A full grid sets jitterFlag, and the random cell is shared with an offset.
            if (occupiedGrid[j1][k1])
                jitterFlag[0] = true;
            j = j1;
            k = k1;
        }

        occupiedGrid[j][k] = true;

        // Centers the grid. At 1080 by 1830 with 120 px tiles, x0 is 0 and y0 is (1830 - 5 - 1800)
        // / 2 = 12, so row 2 lands at y = 12 + 240 + 5 = 257.
        int x0 = (screenWidth - blockBg.getWidth() * dim) / 2;
        int y0 = (screenHeight - 5 - blockBg.getHeight() * dim2) / 2;
        int x = x0 + blockBg.getWidth() * k;
        int y = y0 + blockBg.getHeight() * j + 5;

        pos[0] = x;
        pos[1] = y;

        if (jitterFlag[0]) {
            // Offsets the tile by up to a quarter of its size, so stacked tiles stay
            // distinguishable.
            pos[0] = x + (int)(Math.random() * (blockBg.getWidth() / 4));
            pos[1] = y + (int)(Math.random() * (blockBg.getHeight() / 4));
        }
    }

    private void addBlock() {
        // currentWord must already be set by startRound. The pool is rotated by a random offset,
        // and its first character without a ball becomes a new tile at the front.
        String c = currentWord;
        int p = (int)(Math.random() * c.length());
        if ((p > 0) && (p < c.length()))
            c = c.substring(p) + c.substring(0, p);

        for (int i = 0; i < c.length(); ++i) {
            boolean matched = false;
            for (Object obj : blocks) {
                RunBall b = (RunBall)obj;
                if (b.getChar() == c.charAt(i)) {
                    matched = true;
                    break;
                }
            }

            if (!matched) {
                RunBall b = new RunBall(blockBg);
                b.setChar(c.charAt(i), typeface);
                b.setStopped(stopped);
                if (jitterFlag != null) {
                    // Only stopped tiles are placed on the grid here.
                    if (stopped) {
                        pickPosition(hintPosition);
                        b.setPosition(hintPosition[0], hintPosition[1]);
                    }
                }
                blocks.add(0, b);
                return ;
            }
        }

        // ここに来たら crow を追加
        RunBall b = new RunBall(crowBitmap);
        // When every pool character already has a ball, a crow ball is appended at the end.
        blocks.add(b);
    }

    private void init(Context context) {
        blocks = new ArrayList();
        blocks.clear();

        getHolder().addCallback(this);
        holder = getHolder();
        resources = getResources();
        // Bitmaps keep their natural size; the tile size sets the grid dimensions.
        crowBitmap = BitmapFactory.decodeResource(resources, R.drawable.crow);
        blockBg = BitmapFactory.decodeResource(resources, R.drawable.widget_bg);
        redBg = BitmapFactory.decodeResource(resources, R.drawable.widget_red_bg);
        typeface = AppUtil.getCustomTypeface(context);
        hiraganaChars = context.getString(R.string.test_hiragana_chars);
        katakanaChars = context.getString(R.string.test_katakana_chars);
        chinaChars = context.getString(R.string.test_china_chars);
    }

    public void setBroadcastListener(RoundListener l) {
        listener = l;
    }
    public void setMonster(boolean enable) { monster = enable; }
    public void setReduceBottomHeight(boolean isReduce) { reduceBottom = isReduce; }
    public void setMinimumBlocks(int n) {
        minimumBlocks = n;
    }

    public void setStopMove(boolean stop) {
        // Does nothing when unchanged. Existing live non-'=' balls get the new flag without being
        // moved, and balls created later copy it from stopped.
        if (stopped == stop)
            return ;

        stopped = stop;

        if (blocks != null) {
            for (Object o : blocks) {
                RunBall b = (RunBall)o;
                if (!b.isAlive())
                    continue;
                if (b.getChar() == '=')
                    continue;
                b.setStopped(stop);
            }
        }
    }

    public void startRound(String word) {
        // Before a size is known, jitterFlag stays null and the new tiles are not placed on the
        // grid.
        if (screenWidth > 0) {
            int[] dims = {(screenHeight - 5) / blockBg.getHeight(), screenWidth / blockBg.getWidth() };
            jitterFlag = new boolean[] {false};
            occupiedGrid = (boolean[][])Array.newInstance(boolean.class, dims);
            for (int i = 0; i < dims[0]; i ++) {
                for (int j = 0; j < dims[1]; j ++) {
                    occupiedGrid[i][j] = false;
                }
            }
        }

        // Built from the word with spaces and commas dropped.
        targetWord = "";

        int c_k = 0;
        int c_h = 0;
        int c_a = 0;
        // Counts the raw length, spaces and commas included.
        int count = word.length();

        for (int i = 0; i < word.length(); ++i) {
            char ch = word.charAt(i);
            if ((ch == ' ') || (ch == ','))
                continue;

            RunBall b = new RunBall(blockBg);
            b.setChar(ch, typeface);
            b.setStopped(stopped);
            // Word tiles go on the grid even when not stopped, unlike addBlock's tiles.
            if (jitterFlag != null) {
                pickPosition(hintPosition);
                b.setPosition(hintPosition[0], hintPosition[1]);
            }

            // Appended at the end, while addBlock inserts at the front.
            blocks.add(b);
            targetWord = targetWord + ch;
            if ((('A' <= ch) && (ch <= 'Z')) || (('a' <= ch) && (ch <= 'z')))
                c_a = 1;
            if ((hiraganaChars.charAt(0) <= ch) && (ch <= hiraganaChars.charAt(hiraganaChars.length() - 1)))
                c_h = 1;
            if ((katakanaChars.charAt(0) <= ch) && (ch <= katakanaChars.charAt(katakanaChars.length() - 1)))
                c_k = 1;
        }

        // Determine currentWord
        currentWord = hiraganaChars;
        // Priority: hiragana, then katakana, then a fixed Latin list, otherwise chinaChars.
        if (c_h == 0) {
            if (c_k != 0)
                currentWord = katakanaChars;
            else if (c_a != 0)
                currentWord = "aeioucrsnwh";
            else
                currentWord = chinaChars;
        }

        // With "ねこ" and minimumBlocks 5, addBlock runs three times and then seven crows are added,
        // so the padding stops at twelve counted slots.
        for (; count < minimumBlocks; count ++)
            addBlock();
        for (; count < 12; count ++)
            blocks.add(new RunBall(crowBitmap));
    }

    public void endRound() {
        // Destroys and clears every ball, which ends the drawing loop on its next pass, then
        // reports a delay of 1000 to the listener; exceptions are printed.
        try {
            if (blocks != null) {
                for (Object o : blocks) {
                    RunBall b = (RunBall)o;
                    if (b != null) {
                        if (b.isAlive())
                            b.destroy();
                    }
                }
                blocks.clear();
            }
            if (listener != null) {
                listener.onRoundEnd(1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void release() {
        // Stops the drawing loop, destroys live balls and empties the list, printing any
        // exception.
        running = false;
        if (blocks != null) {
            try {
                for (Object o : blocks) {
                    RunBall b = (RunBall)o;
                    if (b != null) {
                        if (b.isAlive())
                            b.destroy();
                    }
                }
                blocks.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if ((bgBitmap != null) && (bgBitmap.isRecycled()))
            bgBitmap.recycle();
        bgBitmap = null;
    }
}
