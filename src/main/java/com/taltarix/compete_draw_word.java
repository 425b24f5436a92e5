/*
 * Shows a square board of letter tiles on a SurfaceView and lets the player build a word by
 * tapping or dragging tiles into a drop area above the board, while a separate thread redraws the
 * scene with a 50 ms pause per frame. fillBoard fills the board with words from WordSelector and
 * then WordBook, and layoutTiles places the tiles row by row once the surface size is known. Touch
 * handling and selectWord keep an ordered selection list, which arrangeSelected lays out in the
 * drop area. scoreWord, isWordComplete and updateStates then judge and commit that selection by
 * tile type, and countScores tallies the owned tiles. Mutating calls raise m_updateRef so the
 * render loop skips frames, and the render loop, fillBoard, clearBoard and addScoreEffect all lock
 * on the view itself.
 */
package com.taltarix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.belmeza.R;

import app.speech.AppUtil;

import app.data.WordBook;
import app.data.WordSelector;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class compete_draw_word extends SurfaceView implements SurfaceHolder.Callback, Runnable{	

	
	/**
	 * Keeps the loop in run going. release and surfaceDestroyed clear it, and surfaceCreated sets
	 * it again before starting a new thread.
	 */
	private boolean		m_bRun = true;
	/**
	 * While false, onTouchEvent ignores touches and arrangeSelected stops notifying the listener;
	 * clearBoard turns it back on.
	 */
	private boolean		m_bEnabled = true;
	
	/**
	 * Static, so every instance shares the last surface size seen by surfaceChanged. It is zero
	 * until then, which is why fillBoard lays tiles out only when screenWidth is positive.
	 */
	static int screenWidth;
	static int screenHeight;
	
	private SurfaceHolder	m_surfaceHolder = null;
	/**
	 * Board tiles in row-major order: index i sits in row i / m_board_size and column i %
	 * m_board_size, which both layoutTiles and the neighbour checks in updateStates rely on.
	 */
	private ArrayList       m_tiles = null;
	private ArrayList       m_effects = null;
	private Rect            m_dropArea = null;
	private Paint           m_dropAreaPen = null;
	/**
	 * The word being built, in left-to-right drop-area order. Its tiles stay in m_tiles too, so
	 * run draws them a second time on top of the board.
	 */
	private ArrayList       m_selectedTiles = null;
	private Bitmap          m_background = null;
	private Typeface        m_typeface = null;

	/**
	 * Side length in pixels of one board tile, set by layoutTiles and used as the upper bound for
	 * spacing in the drop area.
	 */
	private int				m_tileSize;
	private int				m_board_size = 5;
	private boolean			m_emptied = false;
	private BroadcastListener   m_listener = null;

	/**
	 * Gesture state recorded on ACTION_DOWN and read on ACTION_UP to tell a tap from a drag.
	 */
	private	long		m_touchStartTime;
	private LetterTile  m_tileTouchStart = null;
	private int 		m_touchStartX;
	private int 		m_touchStartY;
	private boolean		m_bTouched = false;
		
	public compete_draw_word(Context context, AttributeSet attrs, int defStyle) {  		
		super(context, attrs, defStyle);

		initialize(context);
	}

	public compete_draw_word(Context context, AttributeSet attrs) {  
	    this(context, attrs,0);

	    initialize(context);	    
	}
	
	private void layoutTiles() {
	
		// Integer division happens before scaling: a 1080-pixel width on a 5-tile board gives 1080
		// / 5 = 216, and 216 times 0.9 truncates to 194, so the board is 970 wide with 55 pixels
		// of side padding.
		m_tileSize			= (int)((float)(compete_draw_word.screenWidth / m_board_size) * 0.9f);
		int boardWidth		= m_board_size * m_tileSize;
		int xpadding 		= (compete_draw_word.screenWidth - boardWidth) / 2;
		// The board's top edge, leaving a bottom margin equal to the side padding; on a
		// 1920-pixel-high surface this is 1920 - 55 - 970 = 895.
		int ypadding	 	= (compete_draw_word.screenHeight - xpadding - boardWidth);
		// The drop area's top edge, clamped to at least 2. In the example it
		// is 895 - 194 - 110 = 591, and the area reaches down to 840.
		int dropAreaTop  = Math.max(2, (ypadding - m_tileSize - (xpadding * 2)));
	
		// The drop area is inset by half the side padding on each side and ends one padding above
		// the board.
		m_dropArea.set(xpadding / 2, dropAreaTop, 
							compete_draw_word.screenWidth - xpadding / 2, ypadding - xpadding);
		
		int x;
		int y = 0;
		int idx = 0;
		for (ListIterator iterator = m_tiles.listIterator(); iterator.hasNext();) {
			LetterTile tile = (LetterTile)iterator.next();
				
			y = idx / m_board_size;
			x = idx % m_board_size;

			// Clears any scratch highlight left behind by the matching passes.
			tile.setHighlighted(false);

			tile.setSize(m_tileSize, m_tileSize);
			tile.setPosition(x * m_tileSize + xpadding, y * m_tileSize + ypadding);
			++idx;
		}
	}
	
	/**
	 * Creates the lists and the gray 3-pixel outline pen for the drop area, and registers for
	 * surface callbacks so that surfaceCreated can start the render thread.
	 */
	private void initialize(Context context) {
		
		m_tiles = new ArrayList<LetterTile>();
		m_tiles.clear();
		m_selectedTiles = new ArrayList<LetterTile>();
		m_selectedTiles.clear();
		m_effects = new ArrayList<FloatingText>();
		m_dropArea = new Rect();
		
		m_dropAreaPen = new Paint();
		m_dropAreaPen.setStrokeWidth(3);
		m_dropAreaPen.setColor(Color.GRAY);
		m_dropAreaPen.setStyle(Paint.Style.STROKE);

		m_surfaceHolder = getHolder();
		m_surfaceHolder.addCallback(this);

		m_typeface = AppUtil.getCustomTypeface(context);
	}
	
	public String getText() {
		
		// An empty selection yields an empty string; otherwise the letters are joined in selection
		// order, which is the order shown in the drop area.
		if (0 == m_selectedTiles.size()) return "";
		
		StringBuilder text = new StringBuilder();
		for (ListIterator iterator = m_selectedTiles.listIterator(); iterator.hasNext();) {
			LetterTile tile = (LetterTile)iterator.next();
			text.append(tile.getLetter());
		}
		return text.toString();
	}
	
	/**
	 * Checked by run: while it is above zero, run skips drawing so it never paints a half-updated
	 * board.
	 */
	private int m_updateRef = 0;
	/**
	 * Commits the selection and does nothing when it is empty. Unlocked selected tiles take
	 * selectType, and every selected tile gets startDragging and full tile size. The selection is
	 * then emptied, and the locked flag (isSelected) of every tile that is not eNone is recomputed
	 * from its neighbours.
	 */
	public void updateStates(LetterTile.TileType selectType) {

		if (0 == m_selectedTiles.size()) return;
				
		++m_updateRef;
		
		for (ListIterator iterator = m_selectedTiles.listIterator(); iterator.hasNext();) {
			
			LetterTile tile = (LetterTile)iterator.next();
			// A tile that is already locked keeps its type, so committing a word never changes the
			// owner of a locked tile.
			if (tile.isSelected() == false)
				tile.setType(selectType);
			tile.startDragging();
			tile.setSize(m_tileSize, m_tileSize);
		}
		m_selectedTiles.clear();

		for (ListIterator iterator = m_tiles.listIterator(); iterator.hasNext();) {
			
			LetterTile tile = (LetterTile)iterator.next();
			LetterTile.TileType type = tile.getType();
			if (type == LetterTile.TileType.eNone) continue;
			
			// a tile is marked when every neighbour on the board has the same type
			int slot = m_tiles.indexOf(tile);
			boolean selected = false;
			if (slot != -1) {
				selected = true;
				if (slot - m_board_size >= 0) {
					if (((LetterTile)m_tiles.get(slot - m_board_size)).getType() != type) 
						selected = false;
				}
				if (selected == true) {
					if (slot + m_board_size < (m_board_size * m_board_size)) {
						if (((LetterTile)m_tiles.get(slot + m_board_size)).getType() != type) 
							selected = false;
					}
				}
				if (selected == true) {
					if (slot % m_board_size != 0) {
						if (((LetterTile)m_tiles.get(slot - 1)).getType() != type) 
							selected = false;
					}
				}
				if (selected == true) {
					if ((slot + 1) % m_board_size != 0) {
						if (((LetterTile)m_tiles.get(slot + 1)).getType() != type) 
							selected = false;
					}
				}
			}
			tile.setSelected(selected);
		}
		--m_updateRef;
	}
	
	public boolean isInteractive() { return m_bEnabled; }	
	
	/**
	 * Returns true as soon as any tile is still eNone. Only when none is left, which includes an
	 * empty board, does it call onBoardCleared and return false.
	 */
	public boolean setInteractive(boolean bEnabled) {
		
		m_bEnabled = bEnabled;
		
		if (m_tiles != null) {

			for (ListIterator iterator = m_tiles.listIterator(); iterator.hasNext();) {
				LetterTile tile = (LetterTile)iterator.next();
				LetterTile.TileType type = tile.getType();
				if (LetterTile.TileType.eNone == type) {
					return true;
				}
			}	
		}
		if (m_listener != null) {
			m_listener.onBoardCleared();
		}
		return false;
	}

	/**
	 * Appends a tile to the selection for each letter of text, picking the first unused tile by a
	 * priority that depends on bWithWonder. Highlight flags mark the tiles already taken for this
	 * word, so no tile serves two letters.
	 */
	public void selectWord(String text, boolean bWithWonder) {
		
		++m_updateRef;
		
		for (ListIterator iterator = m_tiles.listIterator(); iterator.hasNext();) {
			LetterTile tileMatch = (LetterTile)iterator.next();
			tileMatch.setHighlighted(false);
		}		
		
		// The loop stops at the first letter that has no tile. Tiles matched for earlier letters
		// stay in m_selectedTiles, but the drop area is rearranged only when the last letter tried
		// was found.
		boolean bFound = true;
		for (int n = 0; n < text.length() && bFound; ++n) {

			char cMatch = text.charAt(n);
			
			bFound = false;
			
			// With bWithWonder, free eNone tiles are tried before unlocked eUser tiles. Without
			// it, unlocked eUser tiles come first and eNone tiles are tried next.
			if (bWithWonder) {								
				for (ListIterator iterator = m_tiles.listIterator(); iterator.hasNext();) {
					
					LetterTile tileMatch = (LetterTile)iterator.next();
					if (tileMatch.isHighlighted()) continue;
					
					if ((LetterTile.TileType.eNone == tileMatch.getType()) &&
						tileMatch.getLetter() == cMatch) {
						tileMatch.setHighlighted(true);
						
						m_selectedTiles.add(tileMatch);
						
						bFound = true;					
						break;
					}
				}
			}
			if (bFound == false) {
				for (ListIterator iterator = m_tiles.listIterator(); iterator.hasNext();) {
					
					LetterTile tileMatch = (LetterTile)iterator.next();
					if (tileMatch.isHighlighted() || tileMatch.isSelected()) continue;
					
					if ((LetterTile.TileType.eUser == tileMatch.getType()) &&
						tileMatch.getLetter() == cMatch) {
						tileMatch.setHighlighted(true);
						
						m_selectedTiles.add(tileMatch);
						
						bFound = true;					
						break;
					}
				}				
			}
			if (bWithWonder == false && bFound == false) {								
				for (ListIterator iterator = m_tiles.listIterator(); iterator.hasNext();) {
					
					LetterTile tileMatch = (LetterTile)iterator.next();
					if (tileMatch.isHighlighted()) continue;
					
					if ((LetterTile.TileType.eNone == tileMatch.getType()) &&
						tileMatch.getLetter() == cMatch) {
						tileMatch.setHighlighted(true);
						
						m_selectedTiles.add(tileMatch);
						
						bFound = true;					
						break;
					}
				}
			}			
			// The last resort is a locked eUser tile or any eComputer tile carrying the letter.
			if (bFound == false) {								
				for (ListIterator iterator = m_tiles.listIterator(); iterator.hasNext();) {
					
					LetterTile tileMatch = (LetterTile)iterator.next();
					if (tileMatch.isHighlighted()) continue;
					
					if (tileMatch.getLetter() == cMatch &&
						((tileMatch.isSelected() && LetterTile.TileType.eUser == tileMatch.getType()) ||
						(LetterTile.TileType.eComputer == tileMatch.getType()))) {
						tileMatch.setHighlighted(true);
						
						m_selectedTiles.add(tileMatch);
						
						bFound = true;					
						break;
					}
				}
			}
		}
		if (bFound) {
			arrangeSelected(-1, null);
		}
		--m_updateRef;
	}
		
	/**
	 * Adds to the board only the letters of word that existing tiles cannot cover, with each
	 * existing tile covering at most one letter. Each new tile gets the custom typeface and is
	 * inserted at a random index.
	 */
	private void fillLetters(String word, int maxTiles)
	{
	 	 	  	 
		 for (ListIterator iterator = m_tiles.listIterator(); iterator.hasNext();) {
			 LetterTile tile = (LetterTile)iterator.next();
			 tile.setHighlighted(false);
		 }
		 for (int n = 0; n < word.length(); ++n) {
			 char cWord = word.charAt(n);
			// find first matching letter in board and highlight it
			boolean bFound = false;
			for (ListIterator iterator = m_tiles.listIterator(); iterator.hasNext();) {
				 LetterTile tile = (LetterTile)iterator.next();
				 if (tile.isHighlighted()) continue;
				 
				 if (tile.getLetter() == cWord) {
					 tile.setHighlighted(true);
					 bFound = true;
					break;
				 }
			 }
			 // if we did not find matching tile
			 if (bFound == false) {
				 LetterTile tile = new LetterTile();
				 tile.init(cWord, m_typeface);
				 tile.setHighlighted(true);
				 // The index falls in the range 0 to m_tiles.size() inclusive, so a new tile can
				 // also land at the end; with 7 tiles, a draw of 0.3 gives 9000 % 8 = 0.
				 int slot = (int)((Math.random() * 30000) % (m_tiles.size() + 1));
				 m_tiles.add(slot, tile);
				 // Stops adding once the board holds maxTiles, even if letters of the word remain.
				 if (m_tiles.size() >= maxTiles) {
					 break;
				 }
			 } 
		 }
	 } 
	 	 	  
	 /**
	  * Adds to whatever m_tiles already holds. It first draws words from WordSelector until the
	  * board is full or nextWord returns null, then picks random WordBook entries, and holds the
	  * view's lock so the render thread cannot draw a half-filled board.
	  */
	 public synchronized void fillBoard(int boardSize) {
		 
		 ++m_updateRef;

		 m_board_size = boardSize;
		 int maxTiles = boardSize * boardSize;
		 
		 Map<String, String> entry = null;
		 do
		 {
			 if (null != (entry = WordSelector.getInstance().nextWord())) {
				
				 String word = entry.get("Hr");
				 word = AppUtil.stripTags(word);
				
				 // Only words of 2 to maxTiles - 1 characters whose missing letters fit the free
				 // slots are used; on a 5 board that is 2 to 24 characters.
				 if (word.length() > 1 && word.length() < maxTiles && hasLetters(word, maxTiles) == false)
					 fillLetters(word, maxTiles);
			 }
		 } while (m_tiles.size() <  maxTiles && null != entry);
		 
		 // A full board is laid out right away only if surfaceChanged has already supplied a
		 // width.
		 if (false == (m_tiles.size() < maxTiles)) {
			 if (screenWidth > 0)
				layoutTiles();
			 --m_updateRef;
			 return;
		 }
		 
		 List<Map<String, String>> words;
		 
		 if (null != (words = WordBook.getInstance().getEntries())) {
			 if (words.size() > 0) {
				 Map<String, String> word = null;
				 int nMisses = 0;
				 do
				 {
					 int nBefore = m_tiles.size();
					 // Gives a random index from 0 to words.size() - 1.
					 int nIdx = (int)((Math.random() * 500000) % (words.size()));
					 word = words.get(nIdx);
					 if (word != null) {
						
						 String wordText = word.get("Hr");
						 wordText = AppUtil.stripTags(wordText);
						
						 if (wordText.length() > 1 && wordText.length() < maxTiles && hasLetters(wordText, maxTiles) == false) {
							 fillLetters(wordText, maxTiles);
							 // mark as seen in tiles per session
							 WordSelector.getInstance().addToSession(word);
						 }
					 }
					 // nMisses counts consecutive draws that added no tile. Giving up after as
					 // many misses in a row as there are entries makes the loop end even when the
					 // board cannot be filled.
					 if (m_tiles.size() > nBefore) nMisses = 0; else ++nMisses;
				 } while (m_tiles.size() <  maxTiles && null != word && nMisses < words.size());
			 }
		 }
		 if (screenWidth > 0)
		 	layoutTiles();
		 --m_updateRef;
	}
	 
	/**
	 * Returns true when the word needs more new tiles than there are free slots. For example, with
	 * maxTiles 25 and 22 tiles, a word needing 4 new letters gives 4 > 3 and is rejected. Like
	 * fillLetters, it reuses the highlight flags as scratch marks and overwrites them.
	 */
	private boolean hasLetters(String word, int maxTiles)
	{
		 for (ListIterator iterator = m_tiles.listIterator(); iterator.hasNext();) {
			 LetterTile tile = (LetterTile)iterator.next();
			 tile.setHighlighted(false);
		 }
		 int nCount = 0;
		 for (int n = 0; n < word.length(); ++n) {
			char cWord = word.charAt(n);
			 // find first matching letter in board and highlight it
			 boolean bFound = false;
			 for (ListIterator iterator = m_tiles.listIterator(); iterator.hasNext();) {
				 LetterTile tile = (LetterTile)iterator.next();
				 if (tile.isHighlighted()) continue;
				 
				 if (tile.getLetter() == cWord) {
					 tile.setHighlighted(true);
					 bFound = true;
					break;
				 }
			 }
			 if (bFound == false)
				 ++nCount;
		 }
		 if (nCount > maxTiles - m_tiles.size()) return true;
		 return false;
	}
	 
	 /**
	  * Lays out the selection as a centred row in the drop area. When x is not -1 it leaves a gap
	  * for a dragged tile at x and returns the index where that tile would be inserted.
	  * tileCurrent, the dragged tile when it is already selected, is skipped so that its old slot
	  * closes up.
	  */
	 private int arrangeSelected(int x, LetterTile tileCurrent) {
		 
		 int slot = 0;
		 int count = m_selectedTiles.size() - (tileCurrent == null ? 0 : 1);
		 
		 // The listener hears true when at least two tiles other than tileCurrent are selected,
		 // and it is told even when the method returns early below.
		 if (m_listener != null && m_bEnabled == true) {		 
			 m_listener.onSelectionChanged(count > 1);
		 }
		 
		 if (count <= 0) return 0;
		 ++m_updateRef;
		 
		 // Slots needed: the selected tiles, plus one for the gap, minus tileCurrent.
		 int total = m_selectedTiles.size() + (x == -1 ? 0 : 1) - (tileCurrent == null ? 0 : 1);
		 
		 int spacing = Math.min(m_tileSize, m_dropArea.width() / total);		 
		 // offsetX is the centred left margin plus half a spacing. With a drop area from 27 to
		 // 1053 (width 1026), tile size 194 and 3 slots, spacing is 194 and offsetX is 27 + (1026
		 // - 582 + 194) / 2 = 346, giving positions 346, 540 and 734. With 7 slots, spacing
		 // shrinks to 146.
		 int offsetX = m_dropArea.left + (m_dropArea.width() - (total * spacing) + spacing) / 2;
		 int y = m_dropArea.top + (m_dropArea.height() / 2);
		 slot = 0;

		 for (ListIterator iterator = m_selectedTiles.listIterator(); iterator.hasNext();) {

			LetterTile tile = (LetterTile)iterator.next();
			if (tileCurrent != null && tileCurrent.equals(tile)) continue;
			
			int posX = slot * spacing + offsetX;
			
			// Take 2 tiles and x = 450, which gives 3 slots. The first tile keeps 346, and the
			// second has posX 540 > 450, so it moves to 734 and 1 is returned. If x lies right of
			// every tile, count is unchanged and the dragged tile goes at the end.
			if (x != -1) {
				if (x < posX) {
					// leave a gap for the dragged tile and remember its slot
					x = -1;
					count = slot;
					posX = (++slot) * spacing + offsetX;
				}
			}
			// Width shrinks to the spacing so a long word fits, while the height stays at the full
			// tile size.
			tile.setSize(spacing, m_tileSize);
			tile.moveTo(posX, y, true);
			++slot;
		}
		 
		--m_updateRef;
		return count;
	}
	 
	/**
	 * Stops the render loop, detaches from surface callbacks, empties the board and frees the
	 * background bitmap.
	 */
	public void release()
	{
		m_bRun = false;
		if (m_surfaceHolder != null)
			m_surfaceHolder.removeCallback(this);
		clearBoard();
		if (m_background != null && !m_background.isRecycled()) 
			m_background.recycle();
		
		m_background = null;
	}
	
	/**
	 * Adds rather than assigns: index 0 gains the number of eUser tiles and index 1 the number of
	 * eComputer tiles, so callers zero the array first.
	 */
	public void countScores(int []fScores) {
	
		int sizeTiles = m_tiles.size();
		if (0 == sizeTiles) return;
		
		for (ListIterator iterator = m_tiles.listIterator(); iterator.hasNext();) {
			LetterTile tile = (LetterTile)iterator.next();
			if (LetterTile.TileType.eUser == tile.getType())
				fScores[0] += 1;
			else if (LetterTile.TileType.eComputer == tile.getType())
				fScores[1] += 1;
		}
	}
	
	 /**
	  * Prices text against the board without touching the selection; each letter takes the first
	  * unused tile by priority. An eNone tile scores 1, an unlocked tileComp tile 2, and a
	  * tileUser or locked tileComp tile 0. The result is -1 when text is empty or at least the
	  * board size squared, a letter has no tile, or, without bWithWonder, no eNone tile was used.
	  * Without bWithWonder, C on eNone, A on unlocked eComputer and T on eUser give 1 + 2 + 0 = 3.
	  */
	 public int scoreWord(String text, boolean bWithWonder) {
		 	 
			// using 1 points for a letter used form the non user tile set
			// using 2 points for a letter swapped from enemy
			LetterTile.TileType tileComp = LetterTile.TileType.eComputer;
			LetterTile.TileType tileUser = LetterTile.TileType.eUser;
			// bWithWonder swaps which tile type is priced as tileComp and which as tileUser.
			if (bWithWonder) {
				tileUser = LetterTile.TileType.eComputer;
				tileComp = LetterTile.TileType.eUser;
			}
			int nWordScore = 0;
			int nMax = m_board_size * m_board_size;
			
			if (text.length() > 0 && text.length() < nMax) {
	
				for (ListIterator iterator = m_tiles.listIterator(); iterator.hasNext();) {
					 LetterTile tileMatch = (LetterTile)iterator.next();
					 tileMatch.setHighlighted(false);
				}		
				
				boolean bFound = true;
				boolean bWonder = false;
				for (int n = 0; n < text.length() && bFound; ++n) {
	
					char cMatch = text.charAt(n);
					
					bFound = false;
					
					// Without bWithWonder, eNone tiles are tried first. With it, unlocked tileComp
					// tiles come first and eNone tiles only afterwards.
					if (bWithWonder == false) {								
						for (ListIterator iterator = m_tiles.listIterator(); iterator.hasNext();) {
							
							LetterTile tileMatch = (LetterTile)iterator.next();
							if (tileMatch.isHighlighted()) continue;
							
							if ((LetterTile.TileType.eNone == tileMatch.getType()) &&
								tileMatch.getLetter() == cMatch) {
								tileMatch.setHighlighted(true);
								bWonder = true;
								nWordScore += 1;								
								bFound = true;					
								break;
							}
						}
					}					
					if (bFound == false) {								
						for (ListIterator iterator = m_tiles.listIterator(); iterator.hasNext();) {
							
							LetterTile tileMatch = (LetterTile)iterator.next();
							if (tileMatch.isHighlighted() || tileMatch.isSelected()) continue;
							
							if ((tileComp == tileMatch.getType()) &&
								tileMatch.getLetter() == cMatch) {
								tileMatch.setHighlighted(true);
								nWordScore += 2;
								bFound = true;					
								break;
							}
						}
					}
					if (bFound == false && bWithWonder) {								
						for (ListIterator iterator = m_tiles.listIterator(); iterator.hasNext();) {
							
							LetterTile tileMatch = (LetterTile)iterator.next();
							if (tileMatch.isHighlighted()) continue;
							
							if ((LetterTile.TileType.eNone == tileMatch.getType()) &&
								tileMatch.getLetter() == cMatch) {
								tileMatch.setHighlighted(true);
								bWonder = true;
								nWordScore += 1;								
								bFound = true;					
								break;
							}
						}
					}
					if (bFound == false) {								
						for (ListIterator iterator = m_tiles.listIterator(); iterator.hasNext();) {
							
							LetterTile tileMatch = (LetterTile)iterator.next();
							if (tileMatch.isHighlighted()) continue;
							
							if (tileMatch.getLetter() == cMatch &&
								((tileMatch.isSelected() && tileComp == tileMatch.getType()) ||
								(tileUser == tileMatch.getType()))) {
								tileMatch.setHighlighted(true);
								bFound = true;					
								break;
							}
						}
					}
					if (bFound == false) {
						// Setting -1 also ends the loop, because bFound is false.
						nWordScore = -1;
					}
				}
		
				if (bWonder == false && bWithWonder == false) {
					nWordScore = -1;
				}
			} else {
				 nWordScore = -1;
			}
					
			return nWordScore;
		 }
	 
	 /**
	  * Predicts whether playing text fills the board with index 1 of the tally ahead. It starts
	  * from countScores, and then for each letter takes an eNone tile (index 1 plus one), else an
	  * unlocked tileComp tile (index 1 plus one, index 0 minus one), else a tileUser or locked
	  * tileComp tile (no change).
	  */
	 public boolean isWordComplete(String text, boolean bWithWonder) {
		 	 
			LetterTile.TileType tileComp = LetterTile.TileType.eComputer;
			LetterTile.TileType tileUser = LetterTile.TileType.eUser;
			if (bWithWonder) {
				tileUser = LetterTile.TileType.eComputer;
				tileComp = LetterTile.TileType.eUser;
			}
			int nMax = m_board_size * m_board_size;
			
			if (text.length() > 0 && text.length() < nMax) {
	
				int []scoreComplete = new int[2];
				scoreComplete[0] = scoreComplete[1] = 0;
				countScores(scoreComplete);
				
				for (ListIterator iterator = m_tiles.listIterator(); iterator.hasNext();) {
					 LetterTile tileMatch = (LetterTile)iterator.next();
					 tileMatch.setHighlighted(false);
				}		
				
				boolean bFound = true;
				for (int n = 0; n < text.length() && bFound; ++n) {
	
					char cMatch = text.charAt(n);
					
					bFound = false;
					
					for (ListIterator iterator = m_tiles.listIterator(); iterator.hasNext();) {
						
						LetterTile tileMatch = (LetterTile)iterator.next();
						if (tileMatch.isHighlighted()) continue;
						
						if ((LetterTile.TileType.eNone == tileMatch.getType()) &&
							tileMatch.getLetter() == cMatch) {
							tileMatch.setHighlighted(true);
							bFound = true;
							scoreComplete[1] += 1;
							break;
						}
					}
					if (bFound == false) {								
						for (ListIterator iterator = m_tiles.listIterator(); iterator.hasNext();) {
							
							LetterTile tileMatch = (LetterTile)iterator.next();
							if (tileMatch.isHighlighted() || tileMatch.isSelected()) continue;
							
							if ((tileComp == tileMatch.getType()) &&
								tileMatch.getLetter() == cMatch) {
								tileMatch.setHighlighted(true);
								scoreComplete[1]++;
								scoreComplete[0]--;
								bFound = true;					
								break;
							}
						}
					}
					if (bFound == false) {								
						for (ListIterator iterator = m_tiles.listIterator(); iterator.hasNext();) {
							
							LetterTile tileMatch = (LetterTile)iterator.next();
							if (tileMatch.isHighlighted()) continue;
							
							if (tileMatch.getLetter() == cMatch &&
								((tileMatch.isSelected() && tileComp == tileMatch.getType()) ||
								(tileUser == tileMatch.getType()))) {
								tileMatch.setHighlighted(true);
								bFound = true;					
								break;
							}
						}
					}
					if (bFound == false) {
						return false;
					}
				}
				
				// Any eNone tile the word does not use means the board would not be full, so the
				// answer is false.
				for (ListIterator iterator = m_tiles.listIterator(); iterator.hasNext();) {
					LetterTile tileMatch = (LetterTile)iterator.next();
					if (tileMatch.isHighlighted()) continue;
					if (LetterTile.TileType.eNone == tileMatch.getType())
						return false;
				}							
				
				// A strict lead is required. With 10 eUser and 12 eComputer tiles and a word using
				// the last 2 eNone tiles, the tally becomes 10 against 14 and the result is true;
				// a tie gives false.
				if (scoreComplete[1] <= scoreComplete[0]) {
					return false;
				}
			} else {
				 return false;
			}					
			return true;
		 }
	 
	/**
	 * Holds the lock shared with the render loop while it stops running tiles, empties all three
	 * lists and turns interaction back on. m_board_size is left as it was.
	 */
	protected synchronized void clearBoard() {
		
		if (m_tiles != null) {
			
			for (ListIterator iterator = m_tiles.listIterator(); iterator.hasNext();) {
				
				LetterTile tile = (LetterTile)iterator.next();
				if (tile != null) {
					if (tile.isRunning()) {
						tile.stop();
					}
				}
			}
			m_tiles.clear();
		}		
		if (m_selectedTiles != null)
			m_selectedTiles.clear();
		if (m_effects != null)
			m_effects.clear();
		
		m_bEnabled = true;
	}
	 
	public void showScoreEffect(int nScore) {
		
		// The score starts two tile heights above the drop area's bottom edge at its centre and
		// ends on that edge; with a bottom of 840 and a tile size of 194 it goes from 452 to 840.
		addScoreEffect(nScore, m_dropArea.centerX(), m_dropArea.bottom, m_tileSize * 2);
	}
	
	/**
	 * Synchronized because run iterates over m_effects and prunes it under the same lock.
	 */
	private synchronized void addScoreEffect(int nScore, int posX, int nBottom, int nRise) {
		
		m_effects.add(new FloatingText().setScore(nScore, m_tileSize).setStart(posX, nBottom - nRise).setEnd(posX, nBottom).start());
	}
	
	private boolean isTap(float startX, float x, float startY, float y) {
		
		long elapsed = System.currentTimeMillis() - m_touchStartTime;
		boolean bTapped = false;
		// A tap lasts under 200 ms and moves no more than 25 pixels on either axis.
		if (elapsed < 200) {
			if (!(Math.abs(startX - x) > 25.0f) && !(Math.abs(startY - y) > 25.0f))
				bTapped = true;
		}
		return bTapped;
	}
		
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		if (m_emptied) return true;
		// Returning false while disabled leaves the touch to other views.
		if (m_bEnabled == false) return false;
		
	    int eventAction = event.getAction();
	    
	    int x = (int)event.getX();
	    int y = (int)event.getY();
	    
		switch (eventAction) {
	        case MotionEvent.ACTION_DOWN:      
 	        	
	        	// An ACTION_DOWN that arrives while a gesture is already active is handled like a
	        	// move.
	        	if (false == m_bTouched)
	        	{
	        		m_bTouched = true;
	        			
	        		m_touchStartTime = System.currentTimeMillis();
		    		m_touchStartX = x;
		    		m_touchStartY = y; 

		    		m_tileTouchStart = null;
		    		// Chooses the tile with the smallest distanceTo result; a result of -1 means
		    		// the point does not count for that tile.
		    		int dist = -1;
		    		// find tile to drag
		    		for (ListIterator iterator = m_tiles.listIterator(); iterator.hasNext();) {		    	                    
		    			LetterTile tile = (LetterTile)iterator.next();
		    			int dis = tile.distanceTo(x, y);
		    			if (dis != -1 && (dist == -1 || dist > dis)) {
		    				m_tileTouchStart = tile;
		    				dist = dis;
		    			}
		    		}
		    		if (m_tileTouchStart != null)
		    			m_tileTouchStart.setSettled(true);
		    		// Returning false on ACTION_DOWN tells Android to send no further events of
		    		// this gesture to the view.
		    		if (m_tileTouchStart == null) {		    		      
		        		m_bTouched = false;
		    			return false;
		    		} 		    		
	        	}
	        	else
	        	{	    	    
		    		if (m_tileTouchStart != null) {

		    			m_tileTouchStart.moveTo(x, y, false);
		    			// Over the drop area the row opens a gap at x, and elsewhere it closes up.
		    			// The tile is passed as tileCurrent only if it is already part of the
		    			// selection.
		    			arrangeSelected(m_tileTouchStart.intersects(m_dropArea) ? x : -1,
		    					m_selectedTiles.contains(m_tileTouchStart) ? m_tileTouchStart : null);
		    		}
	        	}
	        	break;
	        
	        case MotionEvent.ACTION_MOVE:
		
	        	if (m_tileTouchStart != null) {	                		
				
		    		m_tileTouchStart.moveTo(x, y, false);
		    		arrangeSelected(m_tileTouchStart.intersects(m_dropArea) ? x : -1,
		    						m_selectedTiles.contains(m_tileTouchStart) ? m_tileTouchStart : null);
	            	} 	        	        	
	            	break;
	            	
	        case MotionEvent.ACTION_UP:
	        	
	    		// m_bTouched ensures a tap is counted only after a matching ACTION_DOWN.
	    		boolean bTapped = m_bTouched && isTap(m_touchStartX, x, m_touchStartY, y);
	        	
	    		if (bTapped) {

	    			// A tap on a tile that is still in motion after startDragging is ignored.
	    			if (m_tileTouchStart == null || m_tileTouchStart.isDragging()) {
	    				m_bTouched = false;
	    				return true;
	    			}
	    			// A tap toggles the tile: an unselected tile is appended to the end of the
	    			// word, and a selected one is removed and handed back via startDragging at
	    			// full tile size.
	    			if (!m_selectedTiles.contains(m_tileTouchStart)) {
	    				m_selectedTiles.add(m_selectedTiles.size(), m_tileTouchStart);
	    				arrangeSelected(-1, null);

	    				m_bTouched = false;
	    				return true;
	    			} else {
	    				m_selectedTiles.remove(m_tileTouchStart);
	    				arrangeSelected(-1, null);
	    			}
	    			m_tileTouchStart.startDragging();
	    			m_tileTouchStart.setSize(m_tileSize, m_tileSize);					
	    			
	    			m_bTouched = false;
	    			return true;	
	    		} else if (m_tileTouchStart == null){
		    		m_bTouched = false;
	    			return true;
	    		} 
	    			        	
                if (m_tileTouchStart.intersects(m_dropArea)) {

                	// The slot is computed before removal, and arrangeSelected skips the tile
                	// itself, so the index refers to the list without the tile and re-inserting it
                	// there is consistent.
                	int slot;
                	if (m_selectedTiles.contains(m_tileTouchStart)) {
                		slot = arrangeSelected(x, m_tileTouchStart);
                		m_selectedTiles.remove(m_tileTouchStart);
                	} else {
                		slot = arrangeSelected(x, null);
                	}
                	m_selectedTiles.add(slot, m_tileTouchStart);
                	m_tileTouchStart.setSettled(false);
                	arrangeSelected(-1, null);
                	
                	m_bTouched = false;
                	return true;
                }	
                // check if to remove from tile set
            	if (m_selectedTiles.contains(m_tileTouchStart)) {
            		m_selectedTiles.remove(m_tileTouchStart);            		
            		arrangeSelected(-1, null);
            	}		
            	m_tileTouchStart.startDragging();
            	m_tileTouchStart.setSize(m_tileSize, m_tileSize);					
	        	m_bTouched = false;
	        	break;       	
	    }
	    	    
	    return true;  
	}
		 	 
	@Override
	public void run() {
			 
		while(m_bRun)
		{ 
			Canvas canvas = null;
		 	     
			try
			{
				// canvas is still null at this point, so the finally block posts nothing.
				if(m_surfaceHolder == null || !m_surfaceHolder.getSurface().isValid())
					continue;
										
				Thread.sleep(50);
				
				if (m_updateRef > 0) {
					continue;
				}
 
				 canvas = m_surfaceHolder.lockCanvas();
 		  
				synchronized (this) {
				canvas.drawBitmap(m_background, 0, 0, null);
				
				if (m_dropArea != null)
					canvas.drawRect(m_dropArea, m_dropAreaPen);
				
				if (m_tiles != null && !m_tiles.isEmpty()) {
					
					 // Still tiles are drawn first and moving tiles second so dragged tiles appear
					 // on top; the selection is drawn again above both.
					 for (ListIterator iterator = m_tiles.listIterator(); iterator.hasNext();) {
						 LetterTile tile = (LetterTile)iterator.next();
						 if (!tile.isMoving())
							 tile.draw(canvas);
					 }

					 for (ListIterator iterator = m_tiles.listIterator(); iterator.hasNext();) {
						 LetterTile tile = (LetterTile)iterator.next();
						 if (tile.isMoving())
							 tile.draw(canvas);
					 }
				}	 
				 
				if (m_selectedTiles != null && !m_selectedTiles.isEmpty()) {

					for (ListIterator iterator = m_selectedTiles.listIterator(); iterator.hasNext();) {
						LetterTile tile = (LetterTile)iterator.next();					
						tile.draw(canvas);
					}	
				}
					
				if (m_effects != null && !m_effects.isEmpty()) {
					
					 for (ListIterator iterator = m_effects.listIterator(); iterator.hasNext();) {
						 FloatingText effect = (FloatingText)iterator.next();
						 if (effect.isAlive()) {
							 effect.draw(canvas);
						 } else {
							 // Finished effects are removed through the iterator, which is the
							 // only way to prune the list while looping over it.
							 iterator.remove();
						 }
					 }
				}
				}
			} catch(Exception e) {} finally {
			    // An exception anywhere in the frame is ignored, but a canvas that was locked is
			    // still posted so the surface is not left locked.
			    if(canvas !=null) {
			    	if(m_surfaceHolder != null) {
			    		m_surfaceHolder.unlockCanvasAndPost(canvas);
			    	}
			    }
			}
		}
	}	
	
	/**
	 * onSelectionChanged receives whether at least two tiles form the word, and onBoardCleared
	 * fires from setInteractive once no eNone tile remains.
	 */
	public interface BroadcastListener {
		public void onSelectionChanged(boolean bValidWord);
		public void onBoardCleared();
	}
	
	
	public void setBroadcastListener(BroadcastListener listener) {
		
		m_listener = listener;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		
		// The size goes into the shared statics and the tiles are laid out again only when the
		// dimensions actually change.
		if (compete_draw_word.screenWidth != width || compete_draw_word.screenHeight != height) {
			++m_updateRef;
			this.screenWidth = width;
			this.screenHeight = height;

			layoutTiles();
			--m_updateRef;
		}
		try {
			if (m_background != null && !m_background.isRecycled()) {
				m_background.recycle();
			}
			// The background is decoded on every call and scaled to the whole surface. The source
			// is recycled only when createScaledBitmap returned a different object, since it may
			// return the same bitmap when the sizes match.
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.page_bg);
			if( bitmap != null ) {
				m_background = Bitmap.createScaledBitmap(bitmap, compete_draw_word.screenWidth, compete_draw_word.screenHeight, false);
				if(m_background != bitmap) {
					if (!bitmap.isRecycled()) 
						bitmap.recycle();
				}
			}
		} catch (Exception e) {}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
			
		// Each surface creation starts a new render thread, and m_bRun is set first so the loop
		// does not exit on its first check.
		Thread t = new Thread(this);
		m_bRun = true;
		t.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The render loop exits after its current pass; nothing waits for the thread to finish.
		m_bRun = false;
	}	
	 
}
