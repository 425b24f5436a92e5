/*
 * Runs a word-building board game on a SurfaceView: a grid of LetterTile2 tiles is stored in a
 * SparseArray, and a background thread redraws it about every 50 ms. Touch events pick the nearest
 * tile. A tap on a face-up tile runs activateSelected. A tap or drag on a face-down tile moves it
 * into or out of the ordered selectedCells row above the board, and a short swipe tries trySwap
 * with a neighbour. Each cell key is (high << 5) + low; the high part gives the horizontal grid
 * index and the low part the vertical one. Board changes raise busyDepth so the draw loop skips
 * frames while cells is rebuilt, and clearAndRefill, dropTiles and fillBoard refill the grid from
 * WordSelector and WordBook words.
 */
package com.taltarix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.SparseArray;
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
import java.util.Map;

public class puzzle_word_draw_word extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    /**
     * Screen size in pixels, written by surfaceChanged; because the fields are static, every
     * instance of this view shares them.
     */
    static int screenWidth, screenHeight;
    /**
     * Shared bitmap scaled to two thirds of a cell by resizeBitmaps; the previous one is recycled
     * before it is replaced.
     */
    static Bitmap starBitmap;

    private SurfaceHolder surfaceHolder;
    /**
     * Board tiles keyed by (high << 5) + low, for example key 69 = (2 << 5) + 5 is high 2, low 5;
     * the low part must stay below 32 or keys collide, and keys from 1024 up hold tiles parked off
     * the board by dropTiles.
     */
    private SparseArray cells;
    /**
     * FloatingText items drawn by run until isAlive turns false, then removed there.
     */
    private ArrayList floatingLabels;
    /**
     * Area above the grid where the selected row is laid out; set by resizeBitmaps and used for
     * hit tests while dragging.
     */
    private RectF boardRect;
    private Paint borderPaint;
    private int cellSize;
    /**
     * Tiles the player has picked, in word order; getText reads them in this order and
     * arrangeSelected lays them out in it.
     */
    private ArrayList selectedCells;
    private Bitmap backgroundBitmap;
    private Typeface letterTypeface;
    private Typeface courierTypeface;
    private int gridSize;
    /**
     * Nesting counter: while it is above zero the draw loop skips its frame, so every increment in
     * this class is paired with a decrement.
     */
    private int busyDepth;
    /**
     * When true, onTouchEvent consumes every event without acting.
     */
    private boolean locked;
    private boolean running;
    /**
     * Time of the last ACTION_DOWN, which isTap compares against.
     */
    private long lastTouchTime;
    private BroadcastListener broadcastListener;
    private LetterTile2 selectedTile;
    /**
     * True between an accepted ACTION_DOWN and the following UP or CANCEL; a second DOWN while it
     * is set falls through to the move handling.
     */
    private boolean touchActive;
    private int touchDownX;
    private int touchDownY;

    /**
     * Callbacks to the host: one supplies letters and their two-colour gradient for new tiles, the
     * other reports whether enough tiles are selected.
     */
    public interface BroadcastListener{
       /**
        * Fills bgColor (callers pass an int[2]) with the gradient for the returned letter; tile
        * placement passes true and findNeighborLetter passes false.
        */
       char pickLetter(final int[] bgColor, boolean use_color);
       /**
        * Called by arrangeSelected with true when more than one tile is in the selected row.
        */
       void onStateChanged(boolean is_matched);
    }

    { gridSize = 6;
        // The grid defaults to 6 by 6 until setGridSize changes it; everything else starts empty
        // so init can allocate it.
        running = true;
        surfaceHolder = null;
        cells = null;
        floatingLabels = null;
        boardRect = null;
        borderPaint = null;
        selectedCells = null;
        backgroundBitmap = null;
        letterTypeface = null;
        courierTypeface = null;
        busyDepth = 0;
        locked = false;
        broadcastListener = null;
        selectedTile = null;
        touchActive = false;
    }

    public puzzle_word_draw_word(final Context context, AttributeSet attrs){
        this(context, attrs, 0); init(context); }

    /**
     * Full constructor; init builds the collections, paint and typefaces before the surface
     * exists.
     */
    public puzzle_word_draw_word(final Context context, final AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        init(context);
    }


  /**
   * Allocates the tile map (room for 49 = 7 x 7 tiles), the lists and the 3-pixel gray border
   * paint, registers for surface callbacks and loads both typefaces; any exception here is
   * swallowed, so the typefaces can stay null.
   */
  private void init(final Context context){
      cells      = new SparseArray(49);
      selectedCells = new ArrayList();
      selectedCells.clear();
      floatingLabels = new ArrayList();
      floatingLabels.clear();
      boardRect  = new RectF();
      borderPaint= new Paint();
      borderPaint.setStrokeWidth(3);
      borderPaint.setColor(android.graphics.Color.GRAY);
      borderPaint.setStyle(Paint.Style.STROKE);
      surfaceHolder = getHolder();
      try{
         surfaceHolder.addCallback(this);
         letterTypeface = AppUtil.getCustomTypeface(context);
         courierTypeface= Typeface.createFromAsset(context.getAssets(), "phonetic/courier.ttf");
      }catch(Exception e){ }
  }

   /**
    * Treats a touch as a tap only if it ended within 200 ms of ACTION_DOWN and moved at most 25
    * pixels on each axis; for example, 150 ms with a 30-pixel horizontal drift is not a tap.
    */
   private boolean isTap(final float x1, final float x2, final float y1, final float y2){
     return (System.currentTimeMillis() - lastTouchTime) < 200 &&
             ( Math.abs(x1 - x2) <= 25 ) &&
             ( Math.abs(y1 - y2) <= 25 );
   }
   /**
    * Tests whether moving selectedTile one cell by (dx, dy) lines up at least three equal letters,
    * either for the selected tile in its new place or for the neighbour moved back into the old
    * place; on success the two tiles swap keys and home positions and slide. It returns false
    * without a selected tile, a neighbour at the target key, or a real difference between the two
    * tiles.
    */
   private boolean trySwap(int dx, int dy){
      if(null == selectedTile ) return false;

        char ch = ' ';
        int  _x = -1, _y = -1;
        
        // Clears every highlight except the selected tile's and decodes its key into the high part
        // _x and the low part _y.
        for(int i = 0; i < cells.size(); i++){
            int k = cells.keyAt(i);
            LetterTile2 tile2 = (LetterTile2)cells.get(k);
             if(null == tile2) continue;
            if( selectedTile != tile2 ){
                tile2.setHighlighted(false);
            }else{
                _x = k >> 5;
                _y = k & 0x1f;
                ch = tile2.getFontLetter();
                tile2.setHighlighted(true);
             }
        }
        boolean hasMatch= false;
        int ordinal, count;
        LetterTile2 tile3;
        // matchAt is the selected tile's key and swapAt is the target key; dx shifts the high part
        // and dy the low part.
        int matchAt      = (_x << 5) + _y;
        int possibleColumn = _y + dy,
            possibleRow    = _x + dx,
            swapAt         = (possibleRow << 5) + possibleColumn
            ;
        // Equal face-up letters gain nothing from swapping, so that pair is rejected before any
        // checks run.
        if( -1 != _x && -1 != _y && 
                 (tile3 = (LetterTile2)cells.get(swapAt))!= null &&
                 ( tile3.getFontLetter() != selectedTile.getFontLetter()
                    || !tile3.isFaceUp() || !selectedTile.isFaceUp())
                ){
            // First check: the selected letter placed at the target, scanned along the low part.
            // The target is highlighted during the scan so markHorizontal does not count it; the
            // selected tile stays highlighted and counts itself.
            if (ch < '\u2654' && selectedTile.isFaceUp()){   
                tile3.setHighlighted(true);
                markHorizontal(possibleRow, possibleColumn, ch);
                tile3.setHighlighted(false);
                
               // More than two highlighted tiles means a line of three, for example the selected A
               // plus two A tiles next to the target.
               for(count = 0, ordinal = 0; ordinal < cells.size(); ordinal++){
                   LetterTile2 tile4 = (LetterTile2) cells.get(cells.keyAt(ordinal));
                   if( null != tile4  && tile4.isHighlighted() && ++count > 2 ){
                     hasMatch = true;
                    break;
                   }
                }
                // Second check, the same letter scanned along the high part from the target after
                // the first scan's marks are reset.
                if( ! hasMatch){
                   for(int i = 0; i < cells.size(); i++){
                      LetterTile2 t = (LetterTile2)cells.get(cells.keyAt(i));
                      if(null != t) t.setHighlighted(false);
                    }
                    selectedTile.setHighlighted(true);
                    tile3.setHighlighted(true);
                    markVertical(possibleRow, possibleColumn, ch);
                    tile3.setHighlighted(false);
                    for(count = 0, ordinal = 0; ordinal < cells.size(); ordinal++){
                       LetterTile2 t = (LetterTile2) cells.get(cells.keyAt(ordinal));
                       if( null != t && t.isHighlighted()){
                           if(++count > 2) {
                              hasMatch = true;
                              break;
                            }
                          }
                    }//end for
                }
            }
            //------------------------------------
            if( !hasMatch && tile3.getFontLetter() < '\u2654' && tile3.isFaceUp()){
                for(int i = 0; i < cells.size(); i++){
                    LetterTile2 t = (LetterTile2)cells.get(cells.keyAt(i));
                    if(null != t) t.setHighlighted(false);
                    }//end for
                    tile3.setHighlighted(true);
                    selectedTile.setHighlighted(true);
                    markHorizontal(_x, _y, tile3.getFontLetter());
                    selectedTile.setHighlighted(false);
                  for(count = 0, ordinal = 0; ordinal < cells.size(); ordinal ++){
                    LetterTile2 t = (LetterTile2)cells.get(cells.keyAt(ordinal));
                    if( null != t && t.isHighlighted()){
                         if( ++count > 2) {
                          hasMatch = true; 
                          break; 
                        }
                     }
                  }//end for
                if( !hasMatch){
                for(int i = 0; i < cells.size(); i++){
                    LetterTile2 t = (LetterTile2)cells.get(cells.keyAt(i));
                    if(null != t) t.setHighlighted(false);
                }
                    tile3.setHighlighted(true);
                    selectedTile.setHighlighted(true);
                    markVertical(_x, _y, tile3.getFontLetter());
                    selectedTile.setHighlighted(false);

                  for(count = 0, ordinal = 0; ordinal < cells.size(); ordinal ++){
                    LetterTile2 t = (LetterTile2)cells.get(cells.keyAt(ordinal));
                    if( null != t && t.isHighlighted()){
                         if( ++count > 2) {
                          hasMatch = true; 
                          break; 
                        }
                     }
                  }//end for
                }
            }
         // Swaps both the map keys and the home coordinates so that drawing and later key lookups
         // agree, then animates both tiles to their new homes.
         if(hasMatch){
              cells.put(matchAt, tile3);
              cells.put(swapAt, selectedTile);
              int old_x = selectedTile.getHomeX(),
                  old_y = selectedTile.getHomeY();
              selectedTile.setHome(tile3.getHomeX(), tile3.getHomeY(), true);
               tile3.setHome(old_x, old_y, true);
                 selectedTile.startSlide(true);
                 tile3.startSlide(true);
            }//end if
        }
        return hasMatch;
   }

   private void activateSelected(){
       if(null == selectedTile) return;
       
      int x = -1, y = -1;
      char fh = ' ';
      int[] gradient = new int[2];
      
       for(int i = 0; i < cells.size(); i++){
           int k = cells.keyAt(i);
           LetterTile2 tile = (LetterTile2)cells.get(k);
           if(tile == null) continue;

           if( selectedTile != tile){
              tile.setHighlighted(false);
           }else{
              x      = k >> 5;
              y      = k & 0x1f;
              fh     = tile.getFontLetter();
                   tile.setHighlighted(true);
           }
        }//end for

       // The selected tile is not on the board, for example when it sits in the selected row, so
       // there is nothing to act on.
       if(-1 == x || -1 == y) return;

       LetterTile2 tile;
       char letter;
        switch(fh){
            // Highlights the whole connected and diagonal neighbourhood regardless of letter or
            // face, scatters those tiles by up to 50 pixels each way, then clears and refills the
            // board two seconds later.
            case '\u2654':
               markConnected(x, y, fh, false);
               markDiagonal(x, y, fh, false);
               busyDepth ++;
               for(int i = 0; i < cells.size(); i++){
                   LetterTile2 t = (LetterTile2)cells.get(cells.keyAt(i));
                   if(null != t && t.isHighlighted()){
                      t.setHome(t.getX() + (int)(Math.random() * 100) - 50,
                                t.getY() + (int)(Math.random() * 100) - 50, true);
                      t.startSlide(true);
                      t.pause();
                   }
               }
               busyDepth --;
               // The refill runs on a Handler at 2000 ms so the scatter animation plays first;
               // clearAndRefill then removes the tiles that are no longer animating.
               new Handler().postDelayed(() -> clearAndRefill(false), 2000);
               return;

            case '\u2655':
               // Applies letterTypeface to every face-up tile that shares the high part x, then to
               // every one that shares the low part y.
               for(int k = 0; k < gridSize; k++){
                   if(null != (tile = (LetterTile2)cells.get((x << 5) + k)) && tile.isFaceUp()){
                      tile.setFont(letterTypeface);
                    }
                }

                for(int k = 0; k < gridSize; k++){
                 if(null != (tile = (LetterTile2)cells.get((k << 5) + y)) && tile.isFaceUp()){
                    tile.setFont( letterTypeface);
                  }
               }
              return;

            case '\u2656':
               busyDepth ++;
               // Removes the tiles at high part x from low part y up to the last index; the break
               // leads to clearAndRefill and to the busyDepth decrement after the switch.
               for(int k = y; k < gridSize; k++){
                   int swapAt = (x << 5) + k;
                   if(null != (tile = (LetterTile2)cells.get(swapAt))){
                       tile.stopAnimation();
                       cells.remove(swapAt);
                   }
               }
               break;

            case '\u2657':
               // The first ring of neighbours is accepted whatever its letter, because ch is one
               // of the two letters markConnected lets through; from there the spread follows each
               // neighbour's own letter. All marked tiles are restyled with one neighbouring
               // letter and its gradient.
               markConnected(x, y, fh, true);
               markDiagonal(x, y, fh, true);
               letter = findNeighborLetter(x, y, gradient);
               for(int i = 0; i < cells.size(); i++){
                   LetterTile2 t = (LetterTile2)cells.get(cells.keyAt(i));
                   if(null != t && t.isHighlighted()){
                       t.setStyle2(letter, gradient, courierTypeface);
                       t.setSize(cellSize, cellSize);
                   }
               }
               return;

            case '\u2658':
               // Takes the letter of the tile at high part x + 1 and repaints face-up tiles from x
               // down to 0 at low part y; a missing or special neighbour falls back to
               // findNeighborLetter.
               if(null != (tile = (LetterTile2)cells.get(((x + 1) << 5) + y))){
                   letter = tile.getFontLetter();
                   tile.getGradientColors(gradient);
               }else{
                   letter = ' ';
               }
               if(letter >= '\u2654' || ' ' == letter){
                   letter = findNeighborLetter(x, y, gradient);
               }
               for(int k = x; k >= 0; k--){
                  if(null != (tile = (LetterTile2)cells.get((k << 5) + y)) && tile.isFaceUp()){
                     tile.setStyle2(letter, gradient, courierTypeface);
                     tile.setSize(cellSize, cellSize);
                  }
               }
               return;

            case '\u2659':
               // Mirror of the previous case: the letter comes from high part x - 1 and tiles from
               // x up to the last index are repainted.
               if(null != (tile = (LetterTile2)cells.get(((x - 1) << 5) + y))){
                   letter = tile.getFontLetter();
                   tile.getGradientColors(gradient);
               }else{
                   letter = ' ';
               }
               if(letter >= '\u2654' || ' ' == letter){
                   letter = findNeighborLetter(x, y, gradient);
               }
               for(int k = x; k < gridSize; k++){
                  if(null != (tile = (LetterTile2)cells.get((k << 5) + y)) && tile.isFaceUp()){
                     tile.setStyle2(letter, gradient, courierTypeface);
                     tile.setSize(cellSize, cellSize);
                  }
               }
               return;

            case '\u265A':
               // The same along the low part: the letter comes from y + 1 and tiles from y down to
               // 0 at high part x are repainted.
               if(null != (tile = (LetterTile2)cells.get((x << 5) + y + 1))){
                   letter = tile.getFontLetter();
                   tile.getGradientColors(gradient);
               }else{
                   letter = ' ';
               }
               if(letter >= '\u2654' || ' ' == letter){
                   letter = findNeighborLetter(x, y, gradient);
               }
               for(int k = y; k >= 0; k--){
                  if(null != (tile = (LetterTile2)cells.get((x << 5) + k)) && tile.isFaceUp()){
                     tile.setStyle2(letter, gradient, courierTypeface);
                     tile.setSize(cellSize, cellSize);
                  }
               }
               return;

            case '\u265B':
               // The letter comes from y - 1 and tiles from y up to the last index at high part x
               // are repainted.
               if(null != (tile = (LetterTile2)cells.get((x << 5) + y - 1))){
                   letter = tile.getFontLetter();
                   tile.getGradientColors(gradient);
               }else{
                   letter = ' ';
               }
               if(letter >= '\u2654' || ' ' == letter){
                   letter = findNeighborLetter(x, y, gradient);
               }
               for(int k = y; k < gridSize; k++){
                  if(null != (tile = (LetterTile2)cells.get((x << 5) + k)) && tile.isFaceUp()){
                     tile.setStyle2(letter, gradient, courierTypeface);
                     tile.setSize(cellSize, cellSize);
                  }
               }
               return;

            case '\u265C':
                // Picks one neighbouring letter, then applies letterTypeface to this tile and to
                // every face-up tile showing that letter anywhere on the board.
                letter = findNeighborLetter(x, y, gradient);
                if( null != (tile = (LetterTile2) cells.get((x << 5) + y)) )
                     tile.setFont(letterTypeface);

               for(int i = 0; i < cells.size(); i++){
                   LetterTile2 t = (LetterTile2)cells.get(cells.keyAt(i));
                   if(null == t || t.getFontLetter() != letter ) continue;
                    if(t.isFaceUp()) t.setFont( letterTypeface);
                }
               return;
            //------------------------------------------
            case '\u265D':
               // Applies letterTypeface to the face-up tiles in the 3 x 3 block centred on this
               // tile; keys outside the board find no tile.
               for(int k = -1; k < 2; k ++ ){
                  for(int j = -1; j < 2; j++){
                      if( null != (tile = (LetterTile2)cells.get(((x + k) << 5) + y + j))){ 
                          if( tile.isFaceUp()) tile.setFont( letterTypeface);
                      }
                  }
               }
               return;
            //------------------------------------------
            case '\u265E':
               busyDepth ++;
               // Removes every tile with high part x and then every tile with low part y, a cross
               // through the selected cell; the refill follows after the switch.
               for(int k = 0; k < gridSize; k++){
                   int swapAt = ( x << 5 ) + k ;                 
                 if(null !=( tile = (LetterTile2)cells.get(swapAt)) ){
                        tile.stopAnimation();   
                        cells.remove(swapAt);
                   }
                }

               for(int k = 0; k < gridSize; k++){
                  int swapAt = (k << 5) +  y; 
                 if(null != (tile = (LetterTile2)cells.get(swapAt)) ){
                     tile.stopAnimation();
                     cells.remove(swapAt);
                    }
                }
            break;
            //------------------------------------------
           default:
                // A tile with no face-up orthogonal neighbour only gets its typeface changed and
                // scores nothing.
                if(isIsolated(x,y)){
                  if(null != (tile = (LetterTile2) cells.get((x<<5)+y)))
                     tile.setFont(letterTypeface);
                  return;
                }
             markConnected(x, y, fh, true);
              int matchCount = 0;
              for(int i = 0; i < cells.size(); i++){
                 LetterTile2 tile2 = (LetterTile2) cells.get(cells.keyAt(i));
                  if( null != tile2  && tile2.isHighlighted() ){
                            matchCount ++;
                    } 
               } 
                  
              // Groups larger than three score the surplus: a group of 5 adds a label of 2 at the
              // tile and adds 2 to WordSelector's skipCount.
              if(matchCount > 3){
                  int extra = matchCount - 3;
                  addFloatingLabel(extra, 
                                   this.selectedTile.getX(),
                                   this.selectedTile.getY(),
                                   2 * cellSize);
                  WordSelector.getInstance().skipCount += extra;
              }


              for(int i = 0; i < cells.size(); i++){
                 tile = (LetterTile2) cells.get(cells.keyAt(i));
                 if(null != tile   && tile.isHighlighted()){
                    // Groups of three or more get letterTypeface; a group of only two shakes
                    // instead.
                    if(matchCount > 2){ 
                        tile.setFont( letterTypeface);
                    }else{
                      tile.shake();
                    }
                 }
              }
              return;
        }//end switch
        // Reached only by the cases that break; it pairs with their busyDepth increment.
        clearAndRefill(false);
        busyDepth --;
   }
   //----------------------------------------------------------------------------
   public void spreadSelected(){
      // Pushes animating selected tiles apart horizontally around the middle index; with 4 tiles
      // delta is 2, so they move by 2, 1, 0 and -1 fifths of a tile width.
      int delta =  selectedCells.size() / 2;
         LetterTile2 tile2;
      for(int i = 0; i < selectedCells.size(); i++){
         tile2 = (LetterTile2)selectedCells.get(i); if(null == tile2) continue;
         if(tile2.isAnimating()){ 
          tile2.moveTo(tile2.getX() + (delta - i) * tile2.getTileWidth()/5,
                       tile2.getY(), true);
        }
     }
  }

  /**
   * Removes every board tile that is no longer animating, drops the rest into the lowest free
   * cells of their lines, optionally adds one listener-chosen tile, then refills the board with
   * words.
   */
  public void clearAndRefill(boolean notify_state_changed){
    busyDepth ++;
    
      LetterTile2 tile2;
      // Removing from a SparseArray moves the later entries down one index, so j is decremented to
      // revisit the same position.
      for(int j = 0, k; j < cells.size(); j++){
            k = cells.keyAt(j);
            if( null != (tile2 =(LetterTile2)cells.get(k)) 
                 && !tile2.isAnimating()
              ){
              tile2.stopAnimation();
              cells.remove(k); 
              j--;
              if(selectedCells.contains(tile2))
                     selectedCells.remove(tile2);
            }
      }//end for

      // The returned value is the largest empty low index left after compaction and is passed on
      // as the number of cells new tiles start above their target.
      int topmost_row = dropTiles(true);

      if(notify_state_changed ) placeLetter(true, topmost_row);
      
      fillBoard(true, topmost_row);
      busyDepth --;
   }

   /**
    * Counts how many letters of text can each be matched to a distinct tile by getLetter and
    * highlights those tiles; text shorter than 2 returns 0. For "ABA" on a board holding one A and
    * one B the result is 2.
    */
   public int countMatchingLetters(final String text){
       if(text.length() < 2) return 0;
         for(int i = 0; i < cells.size(); i++){
            LetterTile2 tile = (LetterTile2)cells.get(cells.keyAt(i));
            if(null != tile) tile.setHighlighted(false);
         }
      
         int n = 0;
        // The highlight marks a tile as already used, so a repeated letter needs a second tile.
        for(int i = 0; i < text.length(); i++){
              final char c = text.charAt(i);
           loop2:
             for(int k  = 0; k < cells.size(); k++){
                LetterTile2 tile2 = (LetterTile2)cells.get(cells.keyAt(k)); 
                if( null == tile2 ) continue;
                if(tile2.isHighlighted()) continue;
                if( tile2.getLetter() != c) continue;
                tile2.setHighlighted(true);  n ++; break loop2;
           }
      }//end for
       return n;
   }//end

   /**
    * Builds the current word from the selected row in order, skipping tiles whose animation has
    * stopped; it returns "" when nothing is selected.
    */
   public String getText(){
       if(0 == selectedCells.size() ) return "";
       StringBuilder sb = new StringBuilder();
         for(int i = 0; i < selectedCells.size(); i++){ 
           LetterTile2 tile2 = (LetterTile2)selectedCells.get(i);
           // Only tiles that are still animating take part, the same filter the draw loop uses for
           // this row.
           if( !tile2.isAnimating() ) continue;
           sb.append( tile2.getLetter() );
        }
      return sb.toString();
    }

    /**
     * Slides every selected tile off to the right edge at its current height, pauses it and
     * empties the row; busyDepth keeps the draw loop out meanwhile.
     */
    public void clearSelection(){
       busyDepth ++;
         Iterator itr = selectedCells.iterator();
         while(itr.hasNext()){
            LetterTile2 tile = (LetterTile2) itr.next();
              // The target x is screenWidth, which puts the tile just past the visible width.
              tile.setHome(screenWidth, tile.getY(), true);
              tile.startSlide(true);
              tile.pause();
            }
         selectedCells.clear();
       busyDepth --;
    }

    /**
     * Stops the draw loop, unregisters the surface callback, releases tiles and lists, and
     * recycles the background bitmap if it is still live.
     */
    public void destroy(){
       running = false;
       if(null!= surfaceHolder) surfaceHolder.removeCallback(this);
       releaseResources();
       if( null != backgroundBitmap ){
          if( !backgroundBitmap.isRecycled())
            backgroundBitmap.recycle();
       }
       backgroundBitmap = null;
    }

    /**
     * Highlights one face-down, unused tile for each letter of letters; it returns the number
     * highlighted, which then equals the length, or -1 when the text is shorter than 2 or any
     * letter finds no tile.
     */
    public int selectWord(String letters){
       if(letters.length() > 1){
           for(int i = 0; i < cells.size(); i++){
            LetterTile2 tile = (LetterTile2)cells.get(cells.keyAt(i));
            if(null != tile) tile.setHighlighted(false);
           }
            
           int n = 0; boolean found = false;
          for(int i = 0; i < letters.length(); i++){
           char ich = letters.charAt(i);
            found = false;
           for(int k = 0; k < cells.size(); k++){
                LetterTile2 ktile = (LetterTile2)cells.get(cells.keyAt(k));
                if( null == ktile) continue;
                // Face-up tiles and tiles already claimed by an earlier letter are skipped.
                if( ktile.isHighlighted() || ktile.isFaceUp()) continue;
                if(ktile.getLetter() != ich) continue;
                ktile.setHighlighted(true);
                n ++;
                found = true;
                break;
               }
            if( !found )return -1;
          }//end for

          return n;
       }//end if
       return -1;
     } 

   public void resetSelection(){
       arrangeSelected(-1, null);
   }

   /**
    * Lays out the selected row centred in boardRect and notifies the listener of its size. A
    * current_x other than -1 leaves a gap at the drag position, and exclude is the dragged tile
    * itself when it is already in the row. It returns the gap index when a gap was placed,
    * otherwise the number of tiles in the row.
    */
   private int arrangeSelected(int current_x, LetterTile2 exclude){
       int index = 0,
          count = selectedCells.size() - ((null == exclude) ?  0 : 1);

        if(null != broadcastListener)
           broadcastListener.onStateChanged(count > 1);
        if(count <= 0)  return 0;
        
        // Slots in the row: the selected tiles, plus one for the gap, minus the excluded tile; it
        // is at least 1 here because count > 0.
        int row_count  = selectedCells.size() + ((current_x == -1) ? 0 : 1) - ((null == exclude) ? 0 : 1);
        // Tiles shrink when the row is wider than the board: 8 slots on a 600-pixel rect with
        // 100-pixel cells gives 75-pixel slots.
        int cellWidth = Math.min(cellSize, (int)(boardRect.width()/row_count));
        // First slot centre: with left 0, width 600, 4 slots of 100, this is (600 - 400 + 100) / 2
        // = 150, so the centres fall at 150, 250, 350 and 450.
        int offsetX = (int)(boardRect.left + (boardRect.width() - row_count  * cellWidth + cellWidth)/2);
        int offsetY = (int)(boardRect.top + boardRect.height() /2);

        for( Iterator itr = selectedCells.iterator(); itr.hasNext();){
             LetterTile2 tile = (LetterTile2)itr.next();
             if(null != exclude && exclude.equals(tile)) continue;
             int width = index * cellWidth + offsetX;
             // Dragging at x 260 over three tiles: 260 is not below 150 or 250 but is below 350,
             // so the gap takes index 2 and the third tile moves to 450.
             if( -1 != current_x && current_x < width){
                  // leave a gap at the drop position and report its index
                  count = index;
                  index ++;
                  width = index * cellWidth + offsetX;
                  current_x = -1;
                }
             tile.setSize(cellWidth, cellSize);
             tile.setCenter(width, offsetY, true);
             index ++;
         }//end for

      return count;
   }
   
   /**
    * True when none of the four orthogonal neighbours exists and is face up; counting down from 4
    * makes any one such neighbour enough to return false.
    */
   private boolean isIsolated(int row_index, int column_index){
     LetterTile2 tile2;
     int count = 4;
       
       if( column_index - 1 >= 0 && (tile2 = (LetterTile2)cells.get( ( row_index << 5 ) + (column_index - 1) )) != null && tile2.isFaceUp() )
            count--;

       if( column_index + 1 < gridSize && (tile2 = (LetterTile2)cells.get( ( row_index << 5 ) + (column_index + 1) )) != null && tile2.isFaceUp() )
            count--;

       if( row_index - 1 >= 0 && (tile2 = (LetterTile2)cells.get( ( (row_index - 1) << 5 ) +column_index )) != null && tile2.isFaceUp() )
            count--;

       if( row_index + 1 < gridSize && (tile2 = (LetterTile2)cells.get( ( (row_index + 1) << 5 ) +column_index )) != null && tile2.isFaceUp() )
            count--;
      return count == 4;
   }

   /**
    * Flood-fills the four orthogonal neighbours, highlighting each accepted tile and recursing
    * from it with that tile's own letter. The highlight check stops revisits, so callers must
    * clear old highlights first, and the highlights are the result.
    */
   private void markConnected(int row_index, int column_index, char ch, boolean face_up_only){
       LetterTile2 t;
      //left
      if( (column_index - 1) >= 0 && (t = (LetterTile2)cells.get( ( row_index << 5 ) + (column_index - 1)) ) != null ){
         if( ( ('\u2654' == ch) || ('\u2657' == ch) || t.getFontLetter() == ch ) 
               && (!face_up_only || t.isFaceUp())
               && !t.isHighlighted()
           ){
           t.setHighlighted(true);
           markConnected(row_index, column_index - 1, t.getFontLetter(), face_up_only);
        }
      }
      //right
      if( (column_index + 1) < gridSize && (t = (LetterTile2)cells.get( ( row_index << 5 ) + (column_index + 1)) ) != null){
          if( ( ('\u2654' == ch) || ('\u2657' == ch) || t.getFontLetter() == ch)
                   && (!face_up_only || t.isFaceUp())
                   && !t.isHighlighted()
            ){
            t.setHighlighted(true);
            markConnected(row_index, column_index + 1, t.getFontLetter(), face_up_only); 
          }
      }
      //top
      if( (row_index - 1) >= 0 && (t = (LetterTile2)cells.get(((row_index - 1) << 5 ) + (column_index))) != null){
          if( ( ('\u2654' == ch) || ('\u2657' == ch) || t.getFontLetter() == ch) 
                   && (!face_up_only || t.isFaceUp())
                   && !t.isHighlighted()
            ){
            t.setHighlighted(true); 
            markConnected((row_index - 1), column_index, t.getFontLetter(), face_up_only); 
          }
      }
      //bottom
      if( (row_index + 1) < gridSize && (t = (LetterTile2)cells.get(((row_index + 1) << 5 ) + (column_index))) != null){ 
          if( ( '\u2654' == ch || '\u2657' == ch || t.getFontLetter() == ch) &&
                 (!face_up_only || t.isFaceUp()) 
                  && !t.isHighlighted()){ 
            t.setHighlighted(true);
            markConnected((row_index + 1), column_index, t.getFontLetter(), face_up_only);
          }
       }
  }
  /**
   * Checks the four diagonal neighbours with the same letter rules as markConnected, but each
   * accepted tile continues with markConnected, so the spread beyond them is orthogonal only.
   */
  private void markDiagonal(int row_index, int column_index, char ch, boolean face_up_only){
      LetterTile2 t;
      //top left
      if( row_index - 1 >= 0 && column_index - 1 >= 0 && null != (t = (LetterTile2) cells.get( ((row_index - 1) << 5) + (column_index - 1) )) )
      if( ('\u2654' == ch || '\u2657' == ch || t.getFontLetter() == ch) && (!face_up_only || t.isFaceUp()) && !t.isHighlighted() ){
           t.setHighlighted(true);
           // The recursion passes the neighbour's letter, not ch, so the spread continues with
           // matching letters only.
           markConnected((row_index - 1), (column_index - 1), t.getFontLetter(), face_up_only); 
       }
      //top right
      if( row_index - 1 >= 0 && column_index + 1 < gridSize && null != (t = (LetterTile2) cells.get( ((row_index - 1) << 5) + (column_index + 1) ) ) )
      if( ('\u2654' == ch || '\u2657' == ch || t.getFontLetter() == ch) && (!face_up_only || t.isFaceUp())  && !t.isHighlighted()){
           t.setHighlighted(true); 
           markConnected((row_index - 1), (column_index + 1), t.getFontLetter(), face_up_only); 
       }
      //bottom left
      if(row_index + 1 < gridSize && column_index - 1 >= 0 && null != (t = (LetterTile2) cells.get( ((row_index + 1) << 5) + (column_index - 1) ) ) )
      if( ( '\u2654' == ch || '\u2657' == ch || t.getFontLetter() == ch) && (!face_up_only || t.isFaceUp()) && !t.isHighlighted() ){
           
           t.setHighlighted(true); 
           markConnected((row_index + 1), (column_index - 1), t.getFontLetter(), face_up_only); 
       }
      //bottom right
      if(row_index + 1 < gridSize && column_index + 1 < gridSize && null != (t = (LetterTile2) cells.get( ((row_index + 1) << 5) + (column_index + 1) ) )){  
      if( ( '\u2654' == ch || '\u2657' == ch || t.getFontLetter() == ch) && (!face_up_only || t.isFaceUp()) && !t.isHighlighted()){
           t.setHighlighted(true);
           markConnected((row_index + 1), (column_index + 1), t.getFontLetter(), face_up_only); 
        }
      }
  }
   /**
    * Extends a straight run of face-up tiles showing ch through the high part, in both directions,
    * highlighting each; the highlights both mark the run and stop recursion.
    */
   private void markVertical(int row_index, int column_index, char ch){
      LetterTile2 t;
      //top
      if(row_index - 1 >= 0 && (t = (LetterTile2) cells.get( ((row_index - 1) << 5) + column_index)) != null ){
          if( t.getFontLetter() == ch && t.isFaceUp() && !t.isHighlighted()){
            t.setHighlighted(true);
            markVertical((row_index - 1), column_index, ch);
         }
      }
       //bottom
      if( row_index + 1 < gridSize && (t = (LetterTile2) cells.get( ((row_index + 1) << 5) + column_index)) != null ){
           if( t.getFontLetter() == ch && t.isFaceUp() && !t.isHighlighted()){
            t.setHighlighted(true); 
            markVertical((row_index + 1), column_index, ch);
         }
      }
  }
/**
 * The same straight run, extended through the low part with the left and right neighbours.
 */
private void markHorizontal(int row_index, int column_index, char ch){
      LetterTile2 t;
      //left
      if(column_index - 1 >= 0 && (t = (LetterTile2) cells.get( (row_index << 5) + (column_index - 1))) != null ){
         if( t.getFontLetter() == ch && t.isFaceUp() && !t.isHighlighted()){
             t.setHighlighted(true); 
             markHorizontal(row_index, column_index - 1, ch);
         }
      }
      //right
      if( column_index + 1 < gridSize && (t = (LetterTile2) cells.get( (row_index << 5) + (column_index + 1))) != null ){
           if( t.getFontLetter() == ch && t.isFaceUp() && !t.isHighlighted()){
             t.setHighlighted(true);
             markHorizontal(row_index, column_index + 1, ch);
         }
      }
  }

   /**
    * Spells item onto the board. Each letter reuses an unclaimed tile with that letter, with
    * face-down ones only when use_color is set, or else adds a new tile at an empty slot. It stops
    * once the board holds max_count tiles.
    */
   private void placeWord(String item, int max_count, boolean use_color, int offsetHeight){
       // The grid is centred horizontally and its bottom sits offsetX above the screen bottom; at
       // 1000 x 1800 with 149-pixel cells, offsetX is 53 and offsetY is 1800 - 53 - 894 = 853.
       int offsetX =(screenWidth - gridSize * cellSize)/2,
           offsetY =(screenHeight - offsetX - gridSize * cellSize); 
          
        for(int j = 0; j < cells.size(); j++){
           LetterTile2 tile = (LetterTile2)cells.get(cells.keyAt(j));
           if(null != tile) tile.setHighlighted(false);
        }
        
       for(int i = 0; i < item.length(); i++){ 
            char ch = item.charAt(i);
            boolean reused = false;
        // When a tile is matched but not reused, it stays highlighted and so is claimed, and a new
        // tile is still created for that letter.
        for(int j = 0; j < cells.size(); j++){
            LetterTile2 tile = (LetterTile2)cells.get(cells.keyAt(j));
           if( null == tile || tile.isHighlighted() ) continue;
           if( use_color && tile.isFaceUp() ) continue; 
           if(tile.getLetter() != ch) continue;
           tile.setHighlighted(true);
           // below 49 tiles an existing tile is always reused, above that only at random
           reused = 49 > cells.size() || 0 != (int)(Math.random()  * 5) % 2;
           break;
        }//end for
           if(reused) continue;
 
           //add another tile;
           LetterTile2 tile = new LetterTile2();
          // New tiles take their face letter and gradient from the listener; without a listener
          // the tile is created without this styling.
          if(broadcastListener != null){
              tile.init(ch);
              int[] gradient = new int[2];
             tile.setStyle2(broadcastListener.pickLetter(gradient, true), gradient, courierTypeface);
             tile.setHighlighted(true);
          }

           int[] slot = new int[2];
            // When no slot is free, the tile is dropped and not stored.
            if(findEmptySlot(use_color, slot)){
                if(screenWidth > 0){
                    final int posx = slot[0] * cellSize + offsetX;
                    final int posy = slot[1] * cellSize + offsetY;
                    tile.setSize(cellSize, cellSize);
                  // With use_color the tile starts offsetHeight cells above its slot and slides
                  // down; otherwise it is placed at once. Half of the sliding tiles are restyled
                  // to copy a neighbour's letter.
                  if(use_color){
                   final int new_y = posy - cellSize * offsetHeight;
                   tile.setHome(posx, new_y, false);
                   tile.setHome(posx,     posy, true);
                   tile.startSlide(false);
                if( Math.random() > 0.5){
                    int[] gradient = new int[2];
                    tile.setStyle2(findNeighborLetter(slot[0], slot[1], gradient), gradient, courierTypeface); 
                  }
                }else {
                   tile.setHome(posx,     posy, false);
                }
               }
             cells.put( ( slot[0] << 5 ) + slot[1], tile);
            }
            // Checked after each letter, so a long word can be cut short once the grid is full.
            if(cells.size() >= max_count) return;
      }//end for
   }

   /**
    * Adds one tile with underlying letter '=' whose face comes from the listener, at an empty
    * slot, sliding in from offsetHeight cells above when use_color is set.
    */
   private void placeLetter(boolean use_color, int offsetHeight){
       LetterTile2 tile 
        = new LetterTile2();
        
        if(null != broadcastListener){

              tile.init('=');
            int[] gradient = new int[2]; gradient[0] = gradient[1] = 0;
            tile.setStyle2(broadcastListener.pickLetter(gradient, true), gradient, courierTypeface);
        }

            int[] result = new int[2]; 
            result[0] = result[1] = 0;
        // Without a free slot the tile is discarded; the slot position is worked out just as in
        // placeWord.
        if( findEmptySlot(use_color, result)){ 
               int offsetX =(screenWidth - gridSize * cellSize)/2,
                offsetY =(screenHeight - offsetX - gridSize * cellSize),
                posx, posy, new_y;
                if(screenWidth > 0){
                    posx = result[0] * cellSize + offsetX;
                    posy = result[1] * cellSize + offsetY;
                    tile.setSize(cellSize, cellSize);
                    if(use_color){
                     new_y = posy - cellSize * offsetHeight;
                    tile.setHome(posx, new_y, false);
                    tile.setHome(posx,     posy, true);
                    tile.startSlide(false);
                   }else {
                    tile.setHome(posx,     posy, false);
                   }
                }//end if
                cells.put( (result[0] << 5) + result[1], tile);
               }//end if
  }////end placeLetter(...)

  /**
   * Fills the grid up to gridSize squared tiles in three stages: WordSelector's queue, then up to
   * one pass of random WordBook entries checked for fit, then any WordBook words with more than
   * one letter until the grid is full.
   */
  private void fillBoard(boolean use_color, int offsetHeight){
       Map struct;
       String item;
       int max_count = gridSize * gridSize,
           count,
           found_count;
      // Words come from WordSelector until it returns null or the grid is full; the text is the
      // stripped "Hr" entry of each map.
      do{
           struct = WordSelector.getInstance().nextWord();
        if(null != struct){
          item = AppUtil.stripTags((String) struct.get("Hr"));
          count = item.length();
        if( count > 1 && count <= max_count ){
         // On a non-empty board a word is placed only if it needs at least one new tile, has room
         // for the missing letters and, when use_color is set, shares at least one letter with the
         // board.
         if( cells.size() > 0){
            found_count = countMatchingLetters(item);
            if( !use_color || found_count > 0 ){
             // For example, a 5-letter word with 2 letters on the board needs 3 free cells; with
             // 34 of 36 cells filled it is skipped.
             if(found_count != count && (max_count - cells.size()) >= (count - found_count)){ 
                   placeWord(item, max_count, use_color, offsetHeight);
            }
           }
           continue;
          }
             placeWord(item, max_count, use_color, offsetHeight);
         }//end if
        }//end if
      }while(cells.size() < max_count && null != struct );
     
     // Left over space is filled from WordBook, and each placed entry is also recorded in
     // WordSelector's session.
     if(cells.size() < max_count){
           List list = WordBook.getInstance().getEntries();
          if(null != list  && list.size() > 0){
         // && binds tighter than ||, so a word is rejected for no overlap under use_color, for
         // full coverage while under 49 tiles, or for too little room.
         SecureRandom random = new SecureRandom();
          int size = list.size(), tried = 0;
          do{
               struct =(Map)list.get( random.nextInt(size));
            if( null != struct ){
               item = AppUtil.stripTags((String) struct.get("Hr"));
               count = item.length();
             if( count > 1 && count <= max_count){
               if( cells.size() > 0){ 
                   found_count = countMatchingLetters(item);
                   // a rejected word still counts as an attempt
                  if( use_color && found_count <= 0
                        || found_count == count && 49 > cells.size()
                        || (max_count - cells.size()) < (count - found_count)){
                     tried ++;
                     continue;
                  }
                    }
                     placeWord(item, max_count, use_color, offsetHeight);
                     WordSelector.getInstance().addToSession(struct);
             }
            }
            // Every path through the loop advances tried by exactly one, so at most size draws are
            // made.
            tried ++;
          }while(tried < size && cells.size() < max_count && null != struct);

              //finally, fill the remaining cells with any words
             while(cells.size() < max_count){
                 // The last stage has no attempt limit; it places any word longer than one letter
                 // until the grid reaches max_count.
                 struct =(Map)list.get(
                         ( (int)(Math.random() * 500000) % list.size()) );
                if(null ==  struct) continue;
                 item = AppUtil.stripTags((String) struct.get("Hr"));
                 if( item.length() <= 1 ) continue;
                 placeWord(item, max_count, use_color, offsetHeight);
                 WordSelector.getInstance().addToSession(struct);
               }//end while
             }//end if
          }//end if
   }//end fillBoard(...)

    private char findNeighborLetter(final int row, final int column, final int[] out_color){
        int k, h;
        LetterTile2 tile2;
        // Random start direction: 0 is low - 1, 1 is low + 1, 2 is high - 1, 3 is high + 1.
        int i   =(int) (Math.random() * 4) ;
        
        k = i;
        // k advances before each test and wraps at 4, so a start of 2 tries 3, 0, 1 and then 2,
        // and each direction is tried once.
        do{
           if(++k >= 4) k = 0; 

          if( k == 0){
             if( ( h = column - 1) >= 0 
                     && (null != (tile2 = (LetterTile2) cells.get( (row << 5) + h )))
                     && tile2.isFaceUp()
                     && tile2.getFontLetter() < '\u2654' ){ 
                 tile2.getGradientColors(out_color);
                 return tile2.getFontLetter();
             }
          }else if(k == 1){
               if( ( h =column + 1) < gridSize
                       && (null != (tile2 = (LetterTile2) cells.get( (row << 5) + h )))
                       && tile2.isFaceUp()
                       && tile2.getFontLetter() < '\u2654' ){ 
                 tile2.getGradientColors(out_color);
                 return tile2.getFontLetter(); 
             }
          }else if(k == 2){
             if( (h = row - 1) >= 0 
                     && (null != (tile2 = (LetterTile2) cells.get( (h << 5) + column )))
                     && tile2.isFaceUp()
                     && tile2.getFontLetter() < '\u2654' ){
                   tile2.getGradientColors(out_color); 
                   return tile2.getFontLetter();
             }
          }else if(k == 3){
              if( (h = row + 1) < gridSize
                      && (null != (tile2 = (LetterTile2) cells.get( (h << 5) + column)))
                      && tile2.isFaceUp()
                      && tile2.getFontLetter() < '\u2654' ){
                     tile2.getGradientColors(out_color); 
                     return tile2.getFontLetter(); 
             }
         }
      } while( k != i );

    // Uses broadcastListener without a null check, so this path needs a listener to be set.
    final char letter = broadcastListener.pickLetter(out_color, false);
    return letter;
  }
   /**
    * With empty_bg, compacts each high-part line toward the highest low index, moves tiles that
    * are not animating to off-board keys, and returns the largest empty low index left. Otherwise
    * it repositions every tile at its key's grid position without animation.
    */
   private int dropTiles(boolean empty_bg){
      int k, count, topmost_row = 0, posy, posx;
      int offsetX = (screenWidth - gridSize * cellSize)/2,
          offsetY = screenHeight - offsetX - gridSize * cellSize;
      LetterTile2 tile2;
      if( empty_bg ){
        // count is the next free low index from the bottom of the line; with 6 cells and 2 active
        // tiles it ends at 3, so the return value is at least 3.
        for(int i = 0; i < gridSize; i++){
                count = gridSize - 1;
             for(int j = gridSize - 1; j >= 0 ; j--){
               k = j + (i << 5);
             if( null != (tile2  = (LetterTile2) cells.get(k)) ){ 
                if(tile2.isAnimating()){
                    // Scanning from high low-indices down means a tile only moves to a key already
                    // passed, so no tile is visited twice.
                    if(j != count){
                       posx = i * cellSize + offsetX;
                       posy = (count * cellSize + offsetY);
                    // Re-keys and slides the tile only when its home differs from the compacted
                    // position.
                    if( posx != tile2.getHomeX() || posy != tile2.getHomeY()){
                        cells.remove(k);
                        tile2.setHome(posx, posy, true);
                        tile2.startSlide(false);
                        cells.put((i << 5) + count, tile2);
                  }
                }//end if
                 count --;
                 continue;
              }//end if

                 // inactive tiles are moved to a free key outside the board
                 cells.remove(k);
              do{
                   // Each step adds 32 to the high part, past any board index, until a free key is
                   // found.
                   k += 32 << 5;
               }while( cells.indexOfKey(k) >= 0 );

                 cells.put(k, tile2);
            }//end if        
         }//end for
             if(count > topmost_row)
               topmost_row = count;
       }//end for
     }else {
           // The layout pass used after a resize: keys are decoded and homes set without sliding,
           // and highlights are cleared.
           for(int i = 0; i < cells.size() ; i++){ 
               k = cells.keyAt(i);
             if( null == (tile2=(LetterTile2)cells.get(k)))  continue;
              int h = k >> 5;
              count  = k & 0x1f;
              tile2.setHighlighted(false);
              tile2.setSize(cellSize, cellSize);
              posy = count  * cellSize  + offsetY;
              posx = h * cellSize  + offsetX;
              tile2.setHome(posx, posy, false);
           }//end for
        }//end if
     return topmost_row;
  }

   /**
    * Looks for a free grid cell and writes its high and low parts to out_vector. It starts at a
    * random high part and, with continue_search, at the last low index, otherwise at a random one,
    * then checks every high part before moving the low index down by one with wraparound.
    */
   private boolean findEmptySlot(boolean continue_search, final int[] out_vector){
       // Random start in 0..gridSize-1; the modulo of a value below 300 keeps it in range.
       int   found_row = (int)(Math.random() *300 ) % gridSize,
             i = found_row,
             found_column= continue_search ? gridSize - 1 
                                        : (int)(Math.random() * 300) % gridSize ;
       for(int j = 0, k; j < gridSize; j++){
          for(k = 0; k < gridSize ; k++){
             if( cells.get((i << 5) + found_column) == null ){
               out_vector[0] = i; out_vector[1] = found_column;
               return true;
               }
            // Wraps the high part so all gridSize positions are checked for this low index.
            if(++i >= gridSize) i = 0;
            }//end for
            // After a full sweep the low index moves one up the screen and wraps from 0 back to
            // the last index.
            if( --found_column < 0) found_column = gridSize - 1;
        }//end for
       return false;
       }
 
   /**
    * Stops running tile animations and empties the board, the selection and the labels; the tiles
    * themselves are not recycled here.
    */
   protected void releaseResources(){
      if( cells != null ){
        for(int i = 0; i < cells.size(); i++){
             LetterTile2 tile = (LetterTile2)cells.get(cells.keyAt(i));
           if( tile == null ) continue;
           if( tile.isAnimating()) tile.stopAnimation();
            }
           cells.clear();
        }
      if(selectedCells != null ) selectedCells.clear();
      if(floatingLabels!= null ) floatingLabels.clear();
   }

  private void resizeBitmaps(){
     // Cells take 90% of an equal share of the width; at 1000 pixels and 6 cells that is (1000 /
     // 6) * 0.9 = 166 * 0.9, truncated to 149.
     cellSize = (int) ((screenWidth/gridSize) * 0.9f);
           
     int offsetX = (int)(screenWidth - gridSize * cellSize)/2,
      offsetY     = (int)(screenHeight - offsetX - gridSize * cellSize);

      // The selected row area spans the width less half the margin on each side and ends offsetX
      // above the grid; with offsetX 53, offsetY 853 and cell 149 it is (26, 598, 974, 800).
      boardRect.set(offsetX/2, Math.max(2, offsetY - cellSize - offsetX * 2), screenWidth - offsetX/2, offsetY - offsetX);
   
      try{
        if(null != starBitmap) starBitmap.recycle();
        // Decoded at full size, then scaled to two thirds of a cell (99 pixels for a 149-pixel
        // cell); errors leave the previous field value in place.
        Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.star_check_swatch);
                starBitmap = Bitmap.createScaledBitmap(b, cellSize * 2/3, cellSize * 2/3, false);
       }catch(Exception e){ }
 }
  /**
   * Queues an animated score label of count that moves from text_height above the start point down
   * to it.
   */
  private void addFloatingLabel(int count, int startx, int starty, int text_height){
      floatingLabels.add(new FloatingText()
                              .setScore(count, cellSize )
                              .setStart(startx, starty - text_height)
                              .setEnd(startx, starty)
                              .start()
                              );
   }
   /**
    * Draw loop on its own thread: it sleeps 50 ms per pass and skips the frame while busyDepth is
    * raised. It then draws the background, border, resting grid tiles, animating selected tiles,
    * moving tiles on top and finally the live floating labels, swallowing any exception.
    */
   @Override
   public void run(){
        Canvas canvas;
        LetterTile2 tile2;
        while(running){ canvas = null;
          try{
            if(null != surfaceHolder && surfaceHolder.getSurface().isValid()){
                 Thread.sleep(50);
                 // The continue comes before lockCanvas, so canvas stays null and the finally
                 // block posts nothing.
                 if( busyDepth > 0) continue;

                   canvas = surfaceHolder.lockCanvas();
                   canvas.drawBitmap(backgroundBitmap, 0,0, null);
                
                  //draw border
              if(null != boardRect){
                  canvas.drawRect(boardRect, borderPaint);}
             
          if( null != cells &&  cells.size() > 0){
              for(int i = 0, k ; i < gridSize; i++ ){
                  for(int j = 0; j < gridSize; j++){
                      k = j + (i << 5);
                   if(null != ( tile2 = (LetterTile2)cells.get(k))){
                     // Moving tiles are left for the last pass so they are drawn over the resting
                     // ones.
                     if(!tile2.isMoving())
                          tile2.draw(canvas);
                      }
                  }
               }
               //draw selected sort
            if(null != selectedCells && !selectedCells.isEmpty() ){
                Iterator itr = selectedCells.iterator();
                while(itr.hasNext()){ 
                    tile2 = (LetterTile2) itr.next();
                  if(!tile2.isAnimating()) continue;
                     tile2.draw(canvas);
                  }
              }//end if
            for(int i =0; i < cells.size(); i++){
                tile2 = (LetterTile2)cells.get(cells.keyAt(i));
               if(null == tile2 || !tile2.isMoving()) continue;
               tile2.draw(canvas);
            }
          //Floating text
         if(null != floatingLabels && !floatingLabels.isEmpty()){
            Iterator itr = floatingLabels.listIterator();
            FloatingText fl;
            while(itr.hasNext()){
                 fl = (FloatingText) itr.next();
               // Expired labels are removed through the iterator while the list is walked.
               if(fl.isAlive() ){ 
                  fl.draw(canvas);
                 }else itr.remove(); 
             }
         }
        }//end if
       }//end if
    }catch(Exception e){
     }finally{
       // A locked canvas is posted on every path, including after an exception.
       if(null != canvas && null != surfaceHolder)
          surfaceHolder.unlockCanvasAndPost(canvas);
      }//end finally
    }//end looping
  }//end run()


  /**
   * Handles drag and tap input for selection and swaps; all events are consumed except a DOWN that
   * hits no tile, which returns false and so receives no more events for that gesture.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event){
        // While locked, events are swallowed without any change.
        if(locked) return true;

        final int 
                ex = (int) event.getX(),
                ey = (int) event.getY();
               
           switch(event.getAction()){
               case MotionEvent.ACTION_DOWN:
                    if(!touchActive){
                     touchActive = true;
                     lastTouchTime = System.currentTimeMillis();
                     touchDownX = ex; touchDownY = ey;
                     
                     // hitTest returns -1 for a miss, otherwise a distance; the closest hit tile
                     // becomes selectedTile.
                     int min_dist = -1, dist;
                        selectedTile = null;
                     for(int i = 0; i < cells.size(); i++){
                         LetterTile2 tile2 = (LetterTile2)cells.get(cells.keyAt(i));
                        if( tile2 == null ) continue;

                        if( -1 != (dist = tile2.hitTest(ex, ey)) && ( -1 == min_dist || min_dist > dist) ){ 
                           min_dist = dist;
                           selectedTile = tile2;
                        }
                     }//end for
                    // Only face-down tiles can be dragged; face-up tiles act only on a tap.
                    if(null != selectedTile && !selectedTile.isFaceUp()) 
                         selectedTile.setDragging(true);

                    if(null == selectedTile) touchActive = false;
                    return null != selectedTile;
                  }
                  // a further down event while touching is handled as a move

            case MotionEvent.ACTION_MOVE:
                 // While dragging, the tile follows the finger; over boardRect a gap is opened at
                 // the finger's x, and a tile already in the row is excluded from its own layout.
                 if( null != selectedTile && !selectedTile.isFaceUp() ){
                        selectedTile.setCenter(ex, ey, false);
                    int current_x = selectedTile.intersects(boardRect) ? ex : -1;
                    final LetterTile2 exclude = selectedCells.contains(selectedTile) 
                                    ? selectedTile : null;
                    arrangeSelected(current_x, exclude);
                 }
                 return true;

            case MotionEvent.ACTION_UP:
              // break out skips the slide home at the end of the block, while break area and
              // falling through both slide the tile back to its home at full cell size.
              out:{
                area:{
                if( touchActive && isTap(touchDownX, ex, touchDownY, ey)){
                   // A tile still sliding is ignored, which stops repeated taps on it.
                   if( null == selectedTile || selectedTile.isSliding()) break out;
                   if( selectedTile.isFaceUp()){
                       activateSelected();
                       break out;
                   }
                   // A tap on a face-down tile adds it to the end of the row, or removes it when
                   // it is already there and then slides it home.
                   if( !selectedCells.contains(selectedTile)){
                       selectedCells.add(selectedCells.size(), selectedTile);
                       arrangeSelected(-1, null);
                       break out;
                   }
                   selectedCells.remove(selectedTile);
                   arrangeSelected(-1, null);
                }else{ 
                   if( null == selectedTile ) break out;
                   int ordinal;
                   // Dropped over the row area: the tile is inserted at the gap index from
                   // arrangeSelected, after being removed from its old place if it was already in
                   // the row.
                   if( selectedTile.intersects(boardRect) ){
                       if(selectedCells.contains(selectedTile)){
                          ordinal = arrangeSelected(ex, selectedTile);
                          selectedCells.remove(selectedTile);
                       }else {
                            ordinal = arrangeSelected(ex, null);
                       }
                       selectedCells.add(ordinal, selectedTile);
                       selectedTile.setDragging(false);
                       arrangeSelected(-1, null);
                      break out;
                    }
                   // Dropped outside the row area: a row tile leaves the row, and a board tile is
                   // treated as a swipe.
                   if(selectedCells.contains(selectedTile)){
                       selectedCells.remove(selectedTile);
                       arrangeSelected(-1, null);
                    }else{
                       //swap check!
                       ordinal = ex - touchDownX;
                       // The larger axis of the swipe picks the direction, and drifting more than
                       // a cell on the other axis cancels the swap; x maps to the high part and y
                       // to the low part.
                       final int rel_y = ey - touchDownY;
                       boolean hasMatch;
                       if( Math.abs(ordinal) > Math.abs(rel_y) ){
                           if(Math.abs(rel_y) > cellSize) break area;
                           hasMatch = trySwap(ordinal > 0 ? 1 : -1, 0 );
                       }else {
                           if(Math.abs(ordinal) > cellSize) break area;
                           hasMatch = trySwap(0, rel_y > 0 ? 1  : -1);
                       }//end if
                       if(hasMatch) break out; 
                    }
                }//end if
                }
                // Reached by a removed row tile or a failed swap: the tile returns home at full
                // cell size.
                selectedTile.startSlide(true);
                selectedTile.setSize(cellSize, cellSize);
              }
              touchActive = false;
              return true;

            case MotionEvent.ACTION_CANCEL:
              touchActive = false;
              return true;

            default:
              return true;
       }//end switch
  }//end onTouchEvent(MotionEvent)

  /**
   * Starts a new draw thread for each new surface; the loop ends when running is cleared by
   * surfaceDestroyed or destroy.
   */
  @Override
  public void surfaceCreated(SurfaceHolder holder){
      Thread thread = new Thread(this);
      running = true;
      thread.start();
  }
  /**
   * On a size change it recomputes cell size and board layout and snaps tiles to their grid
   * positions, then reloads the background scaled to the screen size.
   */
  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height){
          if(screenWidth != width || screenHeight != height){
              busyDepth ++; 

              screenWidth = width;
              screenHeight = height;

              resizeBitmaps();
              dropTiles(false);
              busyDepth --;
        }//end if 
        try{

           if(backgroundBitmap != null && !backgroundBitmap.isRecycled())
                 backgroundBitmap.recycle();
    
        Bitmap _bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.plain_sky_cloudy_bg);
               
            if(null != _bitmap ){
               
               // createScaledBitmap can return the same bitmap when no scaling is needed, so the
               // decoded source is recycled only when a new bitmap was produced.
               if((backgroundBitmap = Bitmap.createScaledBitmap(_bitmap, screenWidth, screenHeight , false)) != _bitmap){
                   if(!_bitmap.isRecycled()) 
                       _bitmap.recycle();
              }
          }// end if
       }catch(Exception e){ }
     }//end surfaceChanged(...)

    /**
     * Only stops the loop; the thread finishes its current pass on its own.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder){
        running = false;
       }

   //------------------------------------------------------------------------
   public void setGridSize(int size){
      // Changes the grid dimension and places one letter tile and a full word set at once, without
      // sliding; busyDepth keeps the draw loop out while cells is rebuilt.
      busyDepth ++;
      gridSize = size;

     if(screenWidth > 0 )
           resizeBitmaps();
     placeLetter(false, 0);
     fillBoard(false, 0);
    busyDepth --;
  }

  /**
   * Needed before tiles are placed: findNeighborLetter calls it without a null check, and
   * placement uses it to style new tiles.
   */
  public void setBroadcastListener(BroadcastListener listener){
      broadcastListener = listener;
  }

  /**
   * Package-private switch that makes onTouchEvent ignore input.
   */
  void setLocked(boolean lock){
     locked = lock;
  }

  /**
   * Shows a score label at the bottom centre of the selected row area, dropping from two cells
   * above.
   */
  public void addFloatingLabelAtCenter(int count){
    addFloatingLabel(count, 
                    (int) boardRect.centerX(),
                    (int) (boardRect.bottom),
                    2 * cellSize 
                    );
  }
 }
