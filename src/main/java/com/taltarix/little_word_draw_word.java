/*
 * Runs a word puzzle on a SurfaceView. Words are loaded and split into fragments of one to three
 * characters, and each fragment becomes a tile whose tag is the index of its word in wordList.
 * Tiles are shuffled into a four-column grid below a board rectangle, and the user taps or drags
 * them onto the board. The order of selectedTiles spells the answer that getText checks against
 * the word list. A separate render thread redraws every 50 ms. lockCount is a counter raised
 * around changes to the tile lists or layout, and while it is above zero the render loop skips the
 * frame. Layout depends on the size reported by surfaceChanged, so computeLayout and layoutTiles
 * run only once screenWidth is known.
 */
package com.taltarix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.belmeza.R;

import app.speech.AppUtil;

import app.data.WordBook;
import app.data.WordSelector;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class little_word_draw_word extends SurfaceView
        implements SurfaceHolder.Callback, Runnable
{
    /**
     * Static, so every instance shares the last size reported by surfaceChanged.
     */
    static int screenWidth = 0;
    static int screenHeight = 0;

    private boolean  running = true;
    private SurfaceHolder surfaceHolder = null;

    /**
     * Holds word maps whose "Hr" entry is the answer text; a tile's tag is an index into this
     * list.
     */
    private ArrayList wordList = null;
    private ArrayList tiles = null;
    private ArrayList floatingTexts = null;
    private ArrayList selectedTiles = null;

    private RectF boardRect = null;
    private Paint borderPaint = null;

    private Bitmap backgroundBitmap = null;

    private Typeface typeface = null;

    private int downX, downY;
    private long lastTouchTime;
    private int maxTiles = 20;
    /**
     * Incremented before and decremented after each change to the tile lists or layout; the render
     * loop draws only when it is zero.
     */
    private int lockCount = 0;
    // タイルのレイアウト時のサイズ
    private int tileWidth, tileHeight;

    public interface WordCountListener {
        void onWordCountChanged(boolean moreThanOne);
    }
    private WordCountListener listener = null;

    public little_word_draw_word(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
        initView(context);
    }

    public little_word_draw_word(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        initView(context);
    }

    // --------------------------------------------------------------------

    private LetterTile3 touchedTile = null;
    private boolean touching = false;

    /**
     * The tile goes in at a random index from 0 to tiles.size(), so the grid order does not reveal
     * which fragments belong together.
     */
    private void addTile(String s,int tag)
    {
        LetterTile3 tile = new LetterTile3();
        tile.setText(s, typeface);
        tile.setHighlighted(true);
        tile.setTag(tag);
        int add_pos = (int)(Math.random() * 30000) % (tiles.size() + 1);
        tiles.add(add_pos, tile);
    }

    // タイルを配置する
    private void layoutTiles()
    {
        if (tiles == null || tiles.size() == 0) return;

        int nCol = 0, nRow = 0;
        int top = (int)(boardRect.bottom * 1.1f);
        // タイルの幅は４の等倍とする
        int left = (screenWidth - tileWidth*4) / 2;

        for (Object tile : tiles) {
            LetterTile3 lt3 = (LetterTile3) tile;
            lt3.setHighlighted(false);
            lt3.setSize(tileWidth - 1, tileHeight - 1);
            lt3.setHome(left + nCol*tileWidth, top + nRow*tileHeight, false);
            nCol++;
            if (nCol > 3) {
                nCol = 0;
                nRow++;
            }
        }
    }

    // 選択タイルを整列するために、次のAddPosition位置を動けるタイルの中心とし、その位置を返却する
    private int arrangeSelected(int add_pos, LetterTile3 exclude)
    {
        int nLen = 0, nCount = 0;
        int nHeight = 0;
        // 挿入位置（挿入しなかった場合は選択タイル数）
        int nInsert = selectedTiles.size() - (exclude == null ? 0 : 1);

        // The listener hears whether more than one tile, not counting the excluded one, is on the
        // board. This is reported before any tile that is about to be added.
        if (selectedTiles.size() - (exclude == null ? 0 : 1) > 1) {
            if (listener != null) listener.onWordCountChanged(true);
        } else {
            if (listener != null) listener.onWordCountChanged(false);
        }

        if (selectedTiles.size() - (exclude == null ? 0 : 1) <= 0) {
            return 0;
        }

        // Counts the extra gap slot when an insertion point is given; the slot width is then
        // derived from this count.
        int nSelect = selectedTiles.size() + (add_pos == -1 ? 0 : 1) - (exclude == null ? 0 : 1);

       
        // 表示タイルのサイズを決める（仮で等倍に全タイルを表示）
        int tileWidth = (int)boardRect.width() / nSelect;

        if (tileWidth > this.tileWidth) tileWidth = this.tileWidth;

        // nLen is the centre of the first slot: the free width is split on both sides, plus half a
        // slot.
        nLen = (int)(boardRect.left + (boardRect.width() - (nSelect * tileWidth) + tileWidth) / 2);
        nHeight = (int)(boardRect.top + boardRect.height() / 2);

        for (Object tile : selectedTiles)
        {
            LetterTile3 lt3 = (LetterTile3) tile;

            if (exclude != null && exclude.equals(lt3)) continue;

            // Once a gap has been reserved, add_pos becomes -1 so only one gap is made; if no slot
            // lies right of the finger, nInsert stays at the tile count and the tile is appended.
            if (add_pos != -1 && add_pos < nLen + tileWidth * nCount)
            {
                nInsert = nCount;
                nCount++;
                add_pos = -1;
            }

            lt3.setSize(tileWidth - 1, this.tileHeight - 1);
            lt3.moveCenterTo(nLen + tileWidth * nCount, nHeight, true);

            nCount++;
        }

        return nInsert;
    }

    /**
     * Sends each selected tile back to its grid cell at grid size and then empties the selection.
     */
    public void clearSelection()
    {
        lockCount++;

        for (Object tile : selectedTiles)
        {
            LetterTile3 lt3 = (LetterTile3) tile;
            lt3.setSize(tileWidth - 1, this.tileHeight - 1);
            lt3.returnHome(true);
        }

        selectedTiles.clear();
        lockCount--;
    }

    /**
     * Removes the tiles of a solved word. A selected tile can carry another word's tag when both
     * words share a fragment. In that case it swaps tags with a tile of the solved word that has
     * the same text, so the other word stays complete. A selected tile with no such match stays on
     * the board. Flying tiles are sent past the right edge. Every tile still tagged with the word
     * flies off at the board's middle height.
     */
    public void solveWord(Map word)
    {
        lockCount++;
        int tag = wordList.indexOf(word);
        for (Object st : selectedTiles) {
            LetterTile3 lt = (LetterTile3)st;
            boolean fly = true;
            if (lt.getTag() != tag)
            {
                // 同じ文字の正解タイルとタグを入れ替える。見つからなければ飛ばさない
                fly = false;
                for (Object stt : tiles) {
                    LetterTile3 sst = (LetterTile3)stt;
                    if (sst.getTag() == tag && lt.getText().equals(sst.getText())) {
                        sst.setTag(lt.getTag());
                        fly = true;
                        break;
                    }
                }
            }

            if (fly) {
                lt.setHome(screenWidth, lt.getY(), true); // 右へ飛んで行く
                lt.remove();
            }
            lt.returnHome(true);
        }

        int y = (int)(boardRect.top + boardRect.height() / 2);
        for (Object tile : tiles) {
            LetterTile3 lt = (LetterTile3) tile;
            if (lt.getTag() == tag) {
                lt.setHome(screenWidth, y, true);
                lt.returnHome(true);
                lt.remove();                // 右へ飛んで行く
            }
        }

        selectedTiles.clear();
        lockCount--;

        // 少し画面が落ち着いた後にタイルを消す。
        final little_word_draw_word me = this;

        // Dead tiles stay in the list for two seconds so their flight can still be drawn;
        // removeDeadTiles then drops every tile whose isRunning is false.
        Handler hl = new Handler();
        hl.postDelayed( () ->me.removeDeadTiles(), 2000);
    }

    /**
     * Stops the render loop, stops the tile threads through clearTiles, and recycles the
     * background bitmap; run still dereferences backgroundBitmap, so it must not draw after this.
     */
    public void release()
    {
        running = false;
        if (surfaceHolder != null) surfaceHolder.removeCallback(this);
        clearTiles();

        if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
            backgroundBitmap.recycle();
        }
        backgroundBitmap = null;
    }

    protected void clearTiles()
    {
        if (tiles != null)
        {
            for (Object tile : tiles) {
                LetterTile3 lt = (LetterTile3) tile;
                if (lt != null && lt.isRunning()) lt.stop();
            }
            tiles.clear();
        }
        if (selectedTiles != null) selectedTiles.clear();
        if (floatingTexts != null) floatingTexts.clear();
    }

    /**
     * When any tile is selected, the tag of the first selected tile replaces the requested index.
     * Every running tile of that word is then highlighted and the index is returned. An index
     * outside wordList returns -1 with nothing highlighted.
     */
    public int highlightWord(int add_pos)
    {
        if (tiles == null || tiles.isEmpty()) return add_pos;

        lockCount++;
        // すべて元に戻す
        for (Object tile : tiles) {
            LetterTile3 lt = (LetterTile3) tile;
            lt.setHighlightColor(false);
        }

        if (selectedTiles != null && selectedTiles.size() > 0)
            add_pos = ((LetterTile3) selectedTiles.get(0)).getTag();

        if (add_pos >= 0 && add_pos < wordList.size())
        {
            for (Object tile : tiles) {
                LetterTile3 lt = (LetterTile3) tile;
                if (!lt.isRunning() || lt.getTag() != add_pos) continue;

                lt.setHighlightColor(true);
            }
        }
        else
            add_pos = -1;
        lockCount--;
        return add_pos;
    }

    /**
     * Rebuilds the whole puzzle for the new tile count; the layout is recomputed only once a
     * surface size exists.
     */
    public void setMaxTiles(int count)
    {
        lockCount++;
        maxTiles = count;

        // 幅などのサイズ設定・・・
        if (screenWidth > 0) computeLayout();
        loadWords();
        lockCount--;
    }

    /**
     * Fills the board in three stages until tiles.size() reaches maxTiles. It first takes words
     * from WordSelector that are 2 to 12 characters long and contain none of the characters in the
     * remover pattern. It then tries up to one random pick per dictionary entry, for words of 2 to
     * 8 characters. Finally it accepts repeated dictionary words of any length above 1. Dictionary
     * words that are placed are also added to WordSelector's session.
     */
    private void loadWords()
    {
        wordList = new ArrayList( 7 );
        tiles = new ArrayList(maxTiles);

        // The pattern covers ASCII and full-width spaces, ASCII and full-width tildes, and the
        // ellipsis.
        Pattern remover = Pattern.compile("[ \u3000~\uff5e\u2026]");
        Map word;
        do {
            word = WordSelector.getInstance().nextWord();
            if (word != null) {
                String w = AppUtil.stripTags((String)word.get("Hr"));
                int len = w.length();
                // ひらがなの長さ
                if (len > 1 && len < 13)
                {
                    Matcher m = remover.matcher(w);
                    if (m.find()) continue;

                    // addWordTiles tags the new tiles with the current wordList.size(), so the
                    // word must be appended right after it returns true to keep tag equal to
                    // index.
                    if (addWordTiles(w))
                        wordList.add(word);
                }
            }
        } while (tiles.size() < maxTiles && word != null);

        if (tiles.size() < maxTiles) {
            List wordEntries = WordBook.getInstance().getEntries();
            if (wordEntries != null && wordEntries.size() > 0) {
                Random rnd = new SecureRandom();
                // 辞書からランダムに選ぶので１周回ったら終了としたいができるだけたくさん入れたい。
                int len_n = wordEntries.size();
                int nCount = 0;
                Map me;
                do {
                    me = (Map) wordEntries.get(rnd.nextInt(len_n));

                    if (me != null) {
                        String w = AppUtil.stripTags((String) me.get("Hr"));
                        int len = w.length();
                        if (len > 1 && len < 9) // 辞書のワードは短めにする
                        {
                            Matcher m = remover.matcher(w);
                            if (m.matches()) continue;

                            if (addWordTiles(w)) {
                                wordList.add(me);
                                WordSelector.getInstance().addToSession(me);// 以降再度出題されるのを抑止する。
                            }
                        }
                    }
                    nCount++;
                } while (nCount < len_n && tiles.size() < maxTiles && me != null);
                // MaxTilesに満たないときは同じワードの出題を容認する
                while (tiles.size() < maxTiles) {
                    int i = (int)(Math.random() * 500000) % wordEntries.size();
                    me = (Map)wordEntries.get(i);
                    if (me != null) {
                        String w = AppUtil.stripTags((String)me.get("Hr"));
                        int len = w.length();
                        if (len > 1) {
                            Matcher m = remover.matcher(w);
                            if (m.matches()) continue;

                            if (addWordTiles(w)) {
                                wordList.add(me);
                                WordSelector.getInstance().addToSession(me);// 以降再度出題されるのを抑止する。
                            }
                        }
                    }
                }
            }
        }
        if (screenWidth > 0) layoutTiles();
    }

    /**
     * Splits the word into fragments and fits them to the free slots. Two characters give two
     * single fragments. Longer words take pieces of 2, or 3 at random while more than 4 characters
     * remain, and the rest becomes the last piece. For example, five characters can give 3+2 or
     * 2+2+1. Exactly one fragment too many merges the first neighbouring pair whose combined
     * length is at most 3. Exactly one too few splits an existing tile of two or more characters
     * so the board ends up full. Returns false when the word cannot be fitted.
     */
    private boolean addWordTiles(String w)
    {
        boolean add = true;
        ArrayList<String> parts = new ArrayList<>();
        if(w.length()==2) {
            parts.add(w.substring(0,1));
            w = w.substring(1);
        }
        while (w.length() > 2) {
            int c = 2;
            if (w.length() > 4 && Math.random() > 0.5d)
                c = 3;

            parts.add(w.substring(0, c));
            w = w.substring(c);
        }
        parts.add(w);
        int n = maxTiles - tiles.size();
        int diff = parts.size() - n;
        if (diff == 1) { //ひとつ大きくなったので・・
            add = false;
            // Example: parts one, two and one characters long with two slots free; at i = 1 the
            // first two merge, leaving fragments of three and one characters.
            for (int i = 1;i<parts.size();i++){
                if ((parts.get(i-1).length() <= 1 && parts.get(i).length() <= 2)
                    || (parts.get(i-1).length() <= 2 && parts.get(i).length() <= 1)) {
                    parts.set(i-1, parts.get(i-1) + parts.remove(i));
                    add = true;
                    break;
                }
            }
            if (!add) return false;
        }
        else if ((-diff) == 1) { //１つ足りないので・・
            add = false;
            for (Object tt : tiles) {
                LetterTile3 lt = (LetterTile3) tt;
                if(lt.getText().length() >=2) {
                    String t = lt.getText();
                    lt.setText(t.substring(0,1), typeface);
                    // The split-off half keeps the original tile's tag, so both halves still
                    // belong to the same word.
                    int newTag = lt.getTag();
                    addTile(t.substring(1,t.length()), newTag);
                    add = true;
                    break;
                }
            }
            if (!add) return false;
        }
        else if (parts.size() > n)
            return false;
        for (Object p : parts) {
            addTile((String) p, wordList.size());
        }
        return add;
    }

    private void initView(Context context)
    {
        tiles = null;
        selectedTiles = new ArrayList<>();
        selectedTiles.clear();
        floatingTexts = new ArrayList<>();
        boardRect = new RectF();

        borderPaint = new Paint();
        borderPaint.setStrokeWidth(3);
        borderPaint.setColor(Color.GRAY);
        borderPaint.setStyle(Paint.Style.STROKE);
        Path myLine = new Path();
        myLine.addCircle(3,3,3, Path.Direction.CCW);

        SurfaceHolder holder = this.getHolder();
        surfaceHolder = holder;
        holder.addCallback(this);

        typeface = AppUtil.getCustomTypeface(context);
    }

    // --------------------------------------------------------------------
    // タップ操作かどうかの判定

    private boolean isTap(float sx, float ex, float sy, float ey)
    {
        if (System.currentTimeMillis() - lastTouchTime < 200) {
            if (Math.abs(sx - ex) > 25) return false;
            if (Math.abs(sy - ey) > 25) return false;
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int x = 0, y = 0;
        x = (int) event.getX();
        y = (int) event.getY();

        switch (event.getAction())
        {
            // A down event starts a gesture only when no gesture is under way; it picks the tile
            // with the smallest hitDistance, where -1 means a miss. Returning false when no tile
            // is hit makes Android send no further events for this gesture.
            case MotionEvent.ACTION_DOWN:

                if (!touching) {
                    touching = true;
                    lastTouchTime = System.currentTimeMillis();
                    downX = x;
                    downY = y;
                    touchedTile = null;

                    int minDist = -1;

                    for (Object tile : tiles) {
                        LetterTile3 lt = (LetterTile3) tile;
                        int dist = lt.hitDistance(x, y);

                        if (dist != -1 && (minDist == -1 || minDist > dist))
                        {
                            touchedTile = lt;
                            minDist = dist;
                        }
                    }

                    if (touchedTile != null) touchedTile.setLocked(true);
                    else touching = false;
                    return touchedTile != null;
                }
                // タッチ中の DOWN は MOVE と同じ扱い

            case MotionEvent.ACTION_MOVE:

                // While dragging, the tile's centre follows the finger. If the tile overlaps the
                // board, the finger x is used as the insertion point so the other selected tiles
                // open a gap there; if the tile was already selected, its own slot is left out.
                if (touchedTile != null)
                {
                    touchedTile.moveCenterTo(x, y, false);
                    int nEntry = 0;
                    if (touchedTile.intersects(boardRect)) {
                        nEntry = x;
                    }
                    else
                        nEntry = -1;

                    nEntry = arrangeSelected(nEntry, selectedTiles.contains(touchedTile) ? touchedTile : null);
                }

                return true;

            case MotionEvent.ACTION_UP:
                // A tap toggles the tile between the board and its grid cell, and is ignored while
                // the tile is still animating.
                if (touching && isTap(downX, x, downY, y))
                {
                    if (touchedTile != null && !touchedTile.isAnimating())
                    {
                        if (selectedTiles.contains(touchedTile)) {
                            selectedTiles.remove(touchedTile);
                            arrangeSelected(-1, null);
                            touchedTile.returnHome(false);
                            touchedTile.setSize(tileWidth - 1, tileHeight - 1);
                        }
                        else {
                            selectedTiles.add(selectedTiles.size(), touchedTile);
                            arrangeSelected(-1, null);
                        }
                    }
                }
                else {
                    if(touchedTile !=null) {
                        int nPos = touchedTile.intersects(boardRect) ? x : -1;
                        // Dropped off the board, the tile leaves the selection and goes back to
                        // its cell at grid size.
                        if (nPos == -1) {
                            if (selectedTiles.contains(touchedTile)) {
                                selectedTiles.remove(touchedTile);
                                nPos = arrangeSelected(-1, null);
                            }
                            touchedTile.returnHome(false);
                            touchedTile.setSize(tileWidth - 1, tileHeight - 1);

                        } else {
                            // タイルが選択済みの時、元あったところ該当タイルがあったらその場所に移動
                            if (selectedTiles.contains(touchedTile)) {
                                nPos = arrangeSelected(x, touchedTile);
                                selectedTiles.remove(touchedTile);
                            } else {
                                nPos = arrangeSelected(x, null);
                            }
                            selectedTiles.add(nPos, touchedTile);
                            touchedTile.setLocked(false);
                            // A final pass with no insertion point closes the gap and rebalances
                            // the slot widths.
                            arrangeSelected(-1, null);
                        }
                    }
                }
                touching = false;
                return true;

            default:
                return true;
        }
    }

    // --------------------------------------------------------------------

    // サーフェイス　イベント
    @Override
    public void surfaceCreated(SurfaceHolder arg0)
    {
        Thread t = new Thread(this);
        running = true;
        t.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder arg0)
    {
        running = false;
    }

    /**
     * A change of size recomputes the layout and moves every tile to its new cell. The background
     * is then decoded again and scaled to the screen. The unscaled decode is recycled unless
     * createScaledBitmap returned that same object, which it does when no scaling is needed. Any
     * exception here is ignored, leaving backgroundBitmap as it was after the recycle.
     */
    @Override
    public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3)
    {
        if (screenWidth != arg2 || screenHeight != arg3)
        {
            lockCount++;
            screenWidth = arg2;
            screenHeight = arg3;
            computeLayout();
            layoutTiles();
            lockCount--;
        }

        try{
          if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
              backgroundBitmap.recycle();
          }
    
          Bitmap work = BitmapFactory.decodeResource(getResources() , R.drawable.plain_sky_cloudy_bg);
          if (work != null) {
            backgroundBitmap = Bitmap.createScaledBitmap(work, screenWidth, screenHeight, false);
            if (backgroundBitmap != work && work != null && work.isRecycled() == false)
            {
              work.recycle();
            }
          }
        }catch(Exception e){}
    }

    /**
     * For example, a 1000 x 1800 screen with 20 tiles gives a tileWidth of 225 and a margin of 50.
     * The height 1800 / 6 is an integer division giving 300, so tileHeight is 270. The board runs
     * from 25,25 to 975,320.
     */
    private void computeLayout()
    {
        tileWidth = (int)((screenWidth / 4.0f) * .9f);

        int len = (int)(this.screenWidth - tileWidth * 4) / 2;// 画面よりの外枠までの列
        tileHeight = (int)(this.screenHeight / (maxTiles /4 + 1) * .9f);

        // 上部に選択タイルを並べる枠
        boardRect.set(len/2, len/2, screenWidth - len/2, len + tileHeight);
    }

    // --------------------------------------------------------------------

    // シーン構築/描画
    @Override
    public void run()
    {
        while (running)
        {
            Canvas c = null;
            try {

                if (surfaceHolder == null || surfaceHolder.getSurface().isValid() == false)
                {
                    continue;
                }

                Thread.sleep(50);

                if (lockCount > 0 ) continue; // skip draw

                c = surfaceHolder.lockCanvas();

                c.drawBitmap(backgroundBitmap, 0, 0, null);

                // Draw board
                if (boardRect != null) 
                {
                    c.drawRect(boardRect, borderPaint);// 即グレー枠を描く。
                }

                if (tiles != null && !tiles.isEmpty())
                {
                    // 動いていないもの
                    for (Object tile : tiles)
                    {
                        LetterTile3 lt = (LetterTile3) tile;
                        if (!lt.isBusy()) lt.draw(c);
                    }
                    // 動いているもの
                    for (Object tile : tiles)
                    {
                        LetterTile3 lt = (LetterTile3) tile;
                        if (lt.isBusy()) lt.draw(c);
                    }
                }

                if (selectedTiles != null && !selectedTiles.isEmpty())
                {
                    for (Object tile : selectedTiles)
                    {
                        LetterTile3 lt = (LetterTile3) tile;
                        lt.draw(c);
                    }
                }

                // Draw floatingText(hint)
                if (floatingTexts != null && !floatingTexts.isEmpty())
                {
                    for (ListIterator iter = floatingTexts.listIterator(); iter.hasNext(); )
                    {
                        FloatingText ft = (FloatingText) iter.next();
                        if (ft.isAlive())
                            ft.draw(c);
                        else
                            iter.remove();
                    }
                }
            }catch (Exception ex) { }
            finally
            {
                if (c != null && surfaceHolder != null) surfaceHolder.unlockCanvasAndPost(c);
            }
        }
    }

    //-----------------------------------------------------------------

    private void spawnFloatingText(int nID, float x, float y, float my_top)
    {
        floatingTexts.add(new FloatingText().setScore(nID, tileHeight)
                .setStart((int) x, (int) (y - my_top)).setEnd((int) x, (int) y).start());
    }

    /**
     * The hint starts one board height above a point one tile height below the board, so it drops
     * across that distance at the board's centre x.
     */
    public void showHint(int add_pos)
    {
        spawnFloatingText(add_pos, boardRect.centerX(), boardRect.bottom + this.tileHeight , boardRect.height());
    }

    // --------------------------------------------------------------------

    // 消えたものを消去
    private void removeDeadTiles()
    {       
        lockCount++;
        for (Iterator iter = tiles.iterator(); iter.hasNext();)
        {
            LetterTile3 lt = (LetterTile3)iter.next();
            if (lt.isRunning() == false)
            {
                lt.stop();
                iter.remove();
            }
        }
        lockCount--;
    }

    /**
     * Joins the selected fragments in board order and returns the first word whose stripped "Hr"
     * text equals the result, ignoring case. Returns null when nothing is selected or nothing
     * matches.
     */
    public Map<String, String> getText()
    {
        if (selectedTiles.size() == 0 ) return null;

        StringBuilder w = new StringBuilder();
        for (Object tile : selectedTiles)
        {
            LetterTile3 lt = (LetterTile3) tile;
            w.append(lt.getText());
        }
        String word = w.toString();
        for (Object wl : wordList)
        {
            Map match = (Map)wl;
            String eng = AppUtil.stripTags((String) match.get("Hr"));
            if (eng.equalsIgnoreCase(word))
            {
                return match;
            }
        }

        return null;
    }

    public void setBroadcastListener(WordCountListener l){
        listener = l;
    }

    public ArrayList<Map<String,String>> getWordList()
    {
        return wordList;
    }

    /**
     * Counts tiles whose threads are still running, which excludes tiles that have flown off but
     * are not yet removed.
     */
    public int getLittleCount()
    {
        int c = 0;
        if (tiles == null) return 0;

        for (Object tile : tiles)
        {
            LetterTile3 lt = (LetterTile3) tile;
            if (lt.isRunning()) c++;
        }

        return c;
    }

    public int getWords()
    {
        return wordList!=null? wordList.size(): 0;
    }

    /**
     * Moves each selected tile sideways by width * (sep - i) / 5, so tiles before the middle shift
     * right and later ones shift left. For example, with four tiles of width 200, sep is 2 and the
     * shifts are +80, +40, 0 and -40.
     */
    public void spreadTiles()
    {
        float f = 5;
        int sep = selectedTiles.size() / 2;

        for (int i = 0; i < selectedTiles.size(); i++) {
            LetterTile3 st = (LetterTile3) selectedTiles.get(i);
            st.moveTo(st.getX() + st.getWidth() * (sep - i)/ (int)f, st.getY(), true);
        }
    }
}
