/*
 * Word-rearrangement puzzle drawn on a SurfaceView: each character position of the loaded words
 * forms a column of LetterTile3 tiles, and the player slides columns vertically so the row inside
 * a highlighted band spells a word. setWordCount loads words, fillColumns builds the columns, and
 * layoutTiles places them once the surface size is known, with surfaceChanged redoing the layout
 * on resize. A drawing thread started in surfaceCreated repaints about every 50 ms and skips
 * frames while suspendCount is above zero. On touch release a column moves by whole cells and the
 * band text goes to the SelectionListener; claimWord then marks a matching word used and
 * highlights the band tiles.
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

import app.data.WordBook;
import app.data.WordSelector;
import app.speech.AppUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 文字列並べ替え
 */
public class type_shift_draw_word extends SurfaceView implements SurfaceHolder.Callback, Runnable
{
	/**
	 * View size shared by all instances and set by surfaceChanged.
	 */
	static int viewWidth	= 0;
	static int viewHeight	= 0;

	private int wordCount	= 0;
	/**
	 * Length of the shortest loaded word, which sets how many columns exist.
	 */
	private int wordLength	= 0;

	private SurfaceHolder		  surfaceHolder	  = null;
	private ArrayList<Map<String,String>> wordList = null;
	private ArrayList<Boolean>	  wordUsed		  = null;
	private ArrayList<ArrayList>  tileColumns 	  = null;

	private ArrayList<FloatingText> effects 	  = null;
	private Rect   topRect	   = null;
	private Rect   selectRect  = null;
	private Rect   bottomRect  = null;


	private Paint  highlightPaint= null;
	private Paint  linePaint	 = null;
	private Bitmap backgroundBitmap = null;
	private Typeface typeface   = null;
	/**
	 * Above zero while words or layout are being rebuilt, so the drawing thread skips those
	 * frames.
	 */
	private int suspendCount	= 0;
	private boolean running 	= true;
	private int cellWidth;
	private int cellHeight;



	private int downX;
	private int downY;
	private SelectionListener selectionListener = null;
	private long lastTouchTime;
	private ArrayList<LetterTile3> dragColumn = null;
	private LetterTile3 dragTile	= null;
	private boolean dragging;

	public type_shift_draw_word(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
		initView(context);
	}

	public type_shift_draw_word(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context)
	{

		tileColumns = null;
		effects = new ArrayList<FloatingText>();

		topRect 	= new Rect();
		selectRect	= new Rect();
		bottomRect	= new Rect();

		linePaint = new Paint();
		linePaint.setColor(Color.WHITE);
		linePaint.setAlpha(60);
		linePaint.setStyle(Paint.Style.FILL);

		highlightPaint = new Paint();
		highlightPaint.setColor(Color.GRAY);
		highlightPaint.setAlpha(250);
		highlightPaint.setStyle(Paint.Style.FILL);

		surfaceHolder = getHolder();
		try {
			surfaceHolder.addCallback(this);
			typeface = AppUtil.getCustomTypeface(context);
		}	
		catch( Exception e )
		{
		}

	}

	public interface SelectionListener
	{
         void onWordSelected(String word);
	}
	
	public void setBroadcastListener( SelectionListener l )
	{
		selectionListener = l;
	}

	/**
	 * A tap counts only if the touch lifts within 200 ms of going down and moves no more than 25
	 * px on either axis.
	 */
	private boolean isTap(float x1, float x2, float y1, float y2)
	{
		boolean isSingleTap = false;


		if (System.currentTimeMillis() - lastTouchTime < 200)
		{
			float diffX = Math.abs(x1 - x2);
			float diffY = Math.abs(y1 - y2);
			if (diffX > 25 || diffY > 25)
				isSingleTap = false;
			else
				isSingleTap = true;
		}
		return isSingleTap;
	}

	@Override
	public boolean onTouchEvent( MotionEvent ev )
	{
		int x, y, row;

		x = (int)ev.getX();
		y = (int)ev.getY();

		switch (ev.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			// A new gesture starts only when no drag is active; otherwise control falls through to
			// the move handling below.
			if( !dragging )
			{
				dragging = true;
				lastTouchTime = System.currentTimeMillis();
				downX = x;
				downY = y;
				dragColumn 	= null;
				dragTile 	= null;
				for( ArrayList<LetterTile3> column : tileColumns  )
				{
					// A column is matched by the horizontal span of its first tile, since all
					// tiles in a column share one x position.
					LetterTile3 tile = column.get(0);


					if(tile.containsX(x))
					{
						dragColumn = column;

						int min = -1;
						// Locks every tile in the column and records the one closest to the touch
						// as the tapped tile.
						for (LetterTile3 t : column )
						{
							t.setLocked(true);
							int n = t.hitDistance(x,y);
							if(n!=-1)
							{
								if( min == -1 || min > n )
								{
									dragTile = t;
									min = n;
								}
							}
						}

						return true;
					}
				}

				// Returning false when no column is under the finger makes Android deliver no
				// further events for this gesture.
				dragging = false;
				return false;
			}
			// already dragging: handled like a move

			// 移動
		case MotionEvent.ACTION_MOVE:
			if( dragColumn != null )
			{
				for( LetterTile3 t : dragColumn )
				{
					// Each move passes the total vertical offset since touch-down, not the change
					// since the last event.
					t.offsetHome(0, y - downY);
				}
			}
			break;

			// リリース
		case MotionEvent.ACTION_UP:
			if( dragColumn != null )
			{
				// タップ
				if( dragging && isTap(downX, x, downY, y) )
				{
					// 指定レターがある場合
					if( dragTile != null )
					{
						// The number of cells needed to bring the tapped tile into the band; for
						// example, band top 300, tile home 200 and cellHeight 50 give a row of 2.
						row = (selectRect.top - dragTile.getHomeY())/cellHeight;
					}
					else
					{
						int top = selectRect.top;
						int bottom = selectRect.bottom;
						if( y <= bottom )
						{
							// Without a tapped tile, a tap above the band shifts down by one, a
							// tap on the band means no shift, and a tap below shifts up by one.
							row = y < top ? 1 : 0;
						}
						else
						{
							row = -1;
						}
					}

					// A tap on the band row sends the tiles back to their homes without reporting
					// a word.
					if( row == 0 )
					{
						for (LetterTile3 t : dragColumn )
						{
							t.setLocked(false);
							t.returnHome(true);
						}
						dragging = false;
						return true;
					}

					performClick();
				}
				else
				{
					// Drag distance is rounded away from zero: -70 px with cells of 50 gives -2,
					// and +70 gives 2.
					float rows = (y - downY)/(float)cellHeight;
					if( y - downY < 0 )
					{
						row = (int)Math.floor(rows);
					}
					else
					{
						row = (int)Math.ceil(rows);
						
					}
				}

				int top = selectRect.top;
				int limit;

				// The shift is clamped so the column's first tile never goes below the band top
				// and its last tile never goes above it, keeping some tile in the band.
				if( row > 0 )
				{
					limit = (top - dragColumn.get(0).getHomeY())/cellHeight;
					if( row > limit ) row = limit;
				}
				else
				{
					limit = (top - dragColumn.get(dragColumn.size()-1).getHomeY())/cellHeight;
					if( row < limit ) row = limit;
				}

				for (LetterTile3 t : dragColumn )
				{
					t.setLocked(false);
					// The column keeps its new homes, so later drags and getText start from the
					// shifted rows.
					t.setHome(t.getHomeX(), t.getHomeY()+row*cellHeight,true);
					t.returnHome(true);
				}
				if( selectionListener != null )
				{
					selectionListener.onWordSelected(getText());
				}

			}
			dragging = false;
			return true;
		}

		return true;
	}


	@Override
	public boolean performClick()
	{
		return super.performClick();
	}

	/**
	 * Places the columns on a grid of 2*wordCount-1 rows, centred on the screen, with the band as
	 * row wordCount-1 and translucent areas above and below.
	 */
	private void layoutTiles()
	{
		float y = 0;

		if ( tileColumns == null || tileColumns.size() == 0 )
			return;

		y = (viewHeight - cellHeight*(2*wordCount-1))/2;

		topRect.set(  0, 0,
				viewWidth, (int)((cellHeight*(wordCount-1)+y)-1));

		bottomRect.set(  0, (int)((cellHeight*wordCount)+y+1),
				viewWidth, viewHeight);

		selectRect.set( 0, topRect.bottom+1,
				viewWidth, bottomRect.top-1);

		float left = (viewWidth - wordLength*cellWidth)/2;
		float top = y;
		int col = 0;
		int width = cellWidth;
		int height = cellHeight;

		for( ArrayList<LetterTile3> column : tileColumns  )
		{
			// Centres each column on the band row; with wordCount 3 a column of 3 starts at row 1,
			// so its middle tile sits on row 2.
			int index = wordCount - (column.size() + 1) / 2;
			if( column.size() > 0 	 )
			{
				for( LetterTile3 tile : column )
				{
					tile.setHighlighted(false);
					tile.setSize(width - 1, height-1);
					tile.setHome((int)(left+col*width), (int)(top+index*height), false);
					index++;
				}
			}
			col++;
		}
	}

	private void computeCellSize( )
	{
		// Each cell gets 90% of an equal share, computed with integer division first: width 1080
		// and 4 letters give 270 * 0.9 = 243.
		cellWidth = (int)(viewWidth/wordLength*0.9f);
		cellHeight = (int)(viewHeight/(2*wordCount-1)*0.9f);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
	{
		if( viewWidth != width || viewHeight != height )
		{
			suspendCount++;
			viewWidth 	= width;
			viewHeight 	= height;
			computeCellSize();
			layoutTiles();
			suspendCount--;
		}


		try
		{
			// Replaces the background with the resource scaled to the new size; the unscaled
			// bitmap is recycled only when scaling produced a new object.
			if( backgroundBitmap != null && !backgroundBitmap.isRecycled() )
			{
				backgroundBitmap.recycle();
			}

			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.plain_sky_cloudy_bg);
			if (bitmap != null )
			{
				backgroundBitmap  = Bitmap.createScaledBitmap(bitmap, viewWidth, viewHeight, false);
				if( backgroundBitmap != bitmap && !bitmap.isRecycled())
				{
					bitmap.recycle();
				}
			}
		}
		catch (Exception e)
		{
		}


	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{
		Thread gameLoop = new Thread(this);
		running = true;
		gameLoop.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		running = false;
	}

	@Override
	public void run() 
	{
		while(running)
		{
			Canvas canvas = null;

			try 
			{
				if (surfaceHolder != null && surfaceHolder.getSurface().isValid()) 
				{

					Thread.sleep(50);
					// Skips this frame before lockCanvas, so the finally block has no canvas to
					// post.
					if( suspendCount > 0 ) continue;

					canvas = surfaceHolder.lockCanvas();


					canvas.drawBitmap(backgroundBitmap, 0, 0, null);

					if(selectRect!=null)
					{
						canvas.drawRect(selectRect, highlightPaint);
					}
					
					if( tileColumns != null && tileColumns.isEmpty() == false )
					{

						for( ArrayList<LetterTile3> column : tileColumns  )
						{
							if( column == null  || column.isEmpty() )
								continue;
							
							// Resting tiles are drawn first and busy ones second, so moving tiles
							// appear on top.
							for( LetterTile3 tile : column )
							{
								if( tile.isBusy() == false )
								{
									tile.draw(canvas);
								}
							}

							for( LetterTile3 tile : column )
							{
								if( tile.isBusy() )
								{
									tile.draw(canvas);
								}
							}
						}
					}

					
					if( topRect != null )
						canvas.drawRect( topRect, linePaint);
					
					if( bottomRect != null )
						canvas.drawRect( bottomRect, linePaint);
					
					// エフェクト
					if( effects != null && !effects.isEmpty() )
					{

						// Effects that have finished are removed through the iterator while the
						// list is walked.
						ListIterator<FloatingText> it = effects.listIterator();
						while( it.hasNext() )
						{
							FloatingText effect = it.next();


							if( effect.isAlive() == true )
							{
								effect.draw(canvas);
							}
							else
							{
								it.remove();
							}
						}

					}
					
				}
			} 
			catch (Exception e) 
			{
			} 
			finally 
			{
				if (canvas != null && surfaceHolder != null ) 
				{
					surfaceHolder.unlockCanvasAndPost(canvas);
				}
			}
		}
	}

	/**
	 * Reports highlighted tiles against all tiles, for example "3/12".
	 */
	String getGuessCount()
	{
		int total = 0;
		int match = 0;



		for( ArrayList<LetterTile3> column : tileColumns  )
		{
			for( LetterTile3 tile : column )
			{
				total++;
				if( tile.isHighlighted() )
				{
					match++;
				}
			}
		}
		return match+"/"+total;
	}

	/**
	 * Joins the first tile from each column whose home lies inside the band; a column with no tile
	 * in the band adds nothing.
	 */
	String getText()
	{


		if( selectRect == null )
			return null;


		StringBuilder sb = new StringBuilder();

		for( ArrayList<LetterTile3> column : tileColumns  )
		{
			for( LetterTile3 tile : column )
			{
				if( selectRect.top <= tile.getHomeY() && tile.getHomeY() < selectRect.bottom )
				{
					sb.append(tile.getText());
					break;
				}
			}
		}

		return sb.toString();
	}
	
	private void addEffect(int type, float x, float y, float dy)
	{
	
		// The floating text starts dy pixels above the point and moves down to it.
		effects.add(new FloatingText().setScore(type, cellHeight).setStart((int)x, (int)(y-dy)).setEnd((int)x, (int)y).start());
		
	}
	
	public void addEffectAtCenter(int type)
	{
		addEffect(type, viewWidth/2, viewHeight/2, 2*cellHeight);
	}

	/**
	 * Stops the drawing loop and every running tile, then releases the background bitmap.
	 */
	public void stop()
	{
		
		running = false;
		if( surfaceHolder != null )
			surfaceHolder.removeCallback(this);
		
		clearTiles();

		if( backgroundBitmap != null && !backgroundBitmap.isRecycled())
			backgroundBitmap.recycle();
		
		backgroundBitmap = null;
	}
	
	public void setWordCount( int setCount )
	{
		wordCount = setCount;
		
		suspendCount++;

		loadWords();

		suspendCount--;
	}
	
	protected void clearTiles()
	{
		
		if( tileColumns != null )
		{
			for( ArrayList<LetterTile3> column : tileColumns  )
			{
				for( LetterTile3 tile : column )
				{
					if( tile != null && tile.isRunning() )
						tile.stop();
				}
				column.clear();
			}
		}
		if( effects != null )
		{
			effects.clear();
		}
	}
	
	/**
	 * Takes words from WordSelector until wordCount are accepted or it returns null, then fills
	 * any shortfall with random WordBook entries whose length equals the shortest length found.
	 */
	private void loadWords()
	{

		Map entrymap = null;

		wordList = new ArrayList<Map<String,String>>();
		wordUsed = new ArrayList<Boolean>();
		wordLength = Integer.MAX_VALUE;


		// A word holding any of these characters is skipped.
		Pattern ignore = Pattern.compile("[ \u3000~\uff5e\u2026]");

		do
		{
			entrymap = WordSelector.getInstance().nextWord();
			if( entrymap != null  )
			{
				String word = AppUtil.stripTags((String)entrymap.get("Hr"));
				if( word != null && ignore.matcher(word).find() == false )
				{
					wordList.add(entrymap);
					wordUsed.add(false);
					wordLength = Math.min(wordLength, word.length());
				}
			}
		}
		while ( wordList.size() < wordCount && entrymap != null );



		// length required of the extra words
		int length = wordLength;
		// With no word accepted, the fill length is chosen at random from 3 to 5.
		if( length == Integer.MAX_VALUE )
		{
			length = (int)(Math.random()*3)+3;
		}

		if( wordList.size() < wordCount )
		{
			List list = WordBook.getInstance().getEntries();
			// The fill loop below runs only when at least one entry of the needed length exists,
			// since otherwise no random pick could ever be accepted.
			if( list != null && list.size() > 0 && hasEntryOfLength(list, length, ignore) )
			{
				do
				{
					// Random index in the range 0 to list size minus 1.
					int center = (int)(5*100000*Math.random())%list.size();

					entrymap = (Map)list.get(center);

					if( entrymap != null )
					{
						String word = AppUtil.stripTags((String)entrymap.get("Hr"));
						if( word != null && word.length() == length && ignore.matcher(word).find() == false )
						{
							wordList.add(entrymap);
							wordUsed.add(false);
							wordLength = Math.min(wordLength, word.length());
						}
					}
				}
				while ( wordList.size() < wordCount && entrymap != null );
			}
		}


		fillColumns();

		if( viewWidth > 0 )
		{
			computeCellSize();
			layoutTiles();
		}
	}

	/**
	 * Applies the same acceptance test as the fill loop: non-null, exact length and no ignored
	 * character.
	 */
	private boolean hasEntryOfLength( List list, int length, Pattern ignore )
	{
		for( Object o : list )
		{
			if( o instanceof Map )
			{
				String word = AppUtil.stripTags((String)((Map)o).get("Hr"));
				if( word != null && word.length() == length && ignore.matcher(word).find() == false )
					return true;
			}
		}
		return false;
	}

	/**
	 * Matches the first unused word whose stripped "Hr" text equals the given word, ignoring case,
	 * and highlights the band tiles before marking the word used; returns null when none matches.
	 */
	public Map claimWord( String word  )
	{
		String hiragana = null;

		for( int i = 0; i < wordList.size(); i++ )
		{
			Map map = wordList.get(i);
			hiragana = AppUtil.stripTags( (String)map.get("Hr") );
			if( hiragana != null )
			{
				if( wordUsed.get(i) == false && hiragana.equalsIgnoreCase(word) )
				{
					// 単語に使われたとマーク
					dropTiles();


					wordUsed.set(i, true);
					return map;
				}
			}
		}	


		return null;
	}

	public ArrayList<Map<String,String>> getWordList()
	{
		return wordList;
	}

	public int getWords()
	{
		return wordList != null ? wordList.size() : 0;
	}


	/**
	 * Builds one column per character position up to wordLength; the last column gets the rest of
	 * each word, so with wordLength 3 the word "abcde" yields "a", "b" and "cde".
	 */
	private void fillColumns()
	{
		ArrayList<LetterTile3> column;
		LetterTile3 tile = null;
		int index;
		tileColumns = new ArrayList<ArrayList>(wordList.isEmpty() ? 0 : wordLength);

		for( Map map : wordList )
		{
			String text = AppUtil.stripTags((String)map.get("Hr"));
			if( text == null  )
			{
				continue;
			}

			index = 0;
			while( index < text.length() )
			{
				if( index >= wordLength )
				{
					break;
				}

				tile = new LetterTile3();
				if( index < wordLength-1 )
				{
					tile.setLetter(text.charAt(index), typeface );
				}
				else
				{
					tile.setText(text.substring(index),  typeface );
				}


				if( index < tileColumns.size() )
				{
					column = tileColumns.get(index);
				}
				else
				{
					column = new ArrayList<>();
					tileColumns.add(column);
				}

				// A piece whose text is already in its column is not added again, so columns can
				// be shorter than the word count.
				boolean skip = false;
				for( LetterTile3 found : column )
				{
					if( found.getText().equals(tile.getText()) )
					{
						skip = true;
						break;
					}
				}
				if( skip == true )
				{
					index ++;
					continue;
				}

				tile.setState(LetterTile3.TileState.eState3);
				tile.setTag(index);

				// Each new tile goes into a random slot of its column to shuffle the order.
				int position = (int)(300*Math.random())%(column.size()+1);

				column.add(position, tile);
				index ++;
			}
		}
	}

	/**
	 * In each column, the first tile resting in the band switches to eState1 and is highlighted.
	 */
	void dropTiles()
	{
		for( ArrayList<LetterTile3> column : tileColumns  )
		{
			for( LetterTile3 tile : column )
			{
				if( selectRect.top <= tile.getHomeY() && tile.getHomeY() < selectRect.bottom )
				{
					tile.setState(LetterTile3.TileState.eState1);
					tile.setHighlighted(true);
					break;
				}
			}
		}
	}
}
