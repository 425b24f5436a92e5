/*
 * A SurfaceView word game in which letter bubbles fill a grid at the bottom of the screen and the
 * player taps or drags them into a bordered row at the top, where getText reads them in row order.
 * fillBubbles draws words from WordSelector, then from WordBook. addWord adds bubbles only for
 * letters that lack one, and layoutBubbles gives each bubble a home cell. A thread started in
 * surfaceCreated redraws about every 50 ms while holding the view's lock, and the synchronized
 * mutators raise reentrant so that frames are skipped meanwhile. Grid layout waits until
 * surfaceChanged has set the screen size.
 */
package com.taltarix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.belmeza.R;

import app.data.WordBook;
import app.data.WordSelector;
import app.speech.AppUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class bubble_pop_draw_word extends SurfaceView implements SurfaceHolder.Callback, Runnable
{
	/**
	 * Keeps the draw loop in run alive; surfaceDestroyed and release clear it.
	 */
	private boolean running;
	private android.view.SurfaceHolder holder;
    private ArrayList<Bubble> bubbles;
    private ArrayList<FloatingText> effects;
    private RectF borders;
    private Paint borderPen;
    private Paint traceStar;
    /**
     * Bubbles placed in the top row, taken from bubbles; their list order is the word order that
     * getText returns.
     */
    private ArrayList<Bubble> selected;
    private Bitmap background;
    private Typeface bubbleFont;
    private int columns = 6;
    private int cellSize;
    private long lastTouchTime;
    private int touchDownX;
    private int touchDownY;
    private Path star;
    /**
     * Shared by every instance and set only in surfaceChanged; zero until then, so layout is
     * skipped before the surface exists.
     */
    static int screenWidth, screenHeight;
    /**
     * Counter raised around list changes; run skips a frame whenever it is above zero.
     */
    private int reentrant;
    /**
     * While set by setInputLocked, onTouchEvent consumes touches without acting on them.
     */
    private boolean lockout;
    private BroadcastListener listener;
    private Bubble draggingBubble;
    private boolean dragging;
    /**
     * Rebuilt in updateSizes at two thirds of cellSize whenever the sizes change.
     */
    static Bitmap starCheckSwatch;
    public bubble_pop_draw_word(Context context, AttributeSet attrs) {
    	this(context, attrs, 0);
    	init(context);
	}

	public bubble_pop_draw_word(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);
		running = true; draggingBubble = null; dragging = false;
		holder = null; listener = null;
		bubbles = null; effects = null; borders = null;
		borderPen = null;
		traceStar = null;
		selected = null;
		background = null;
		bubbleFont = null;
		columns = 6;
		star = null;
		reentrant = 0;
		lockout = false;
		init(context);
	}

	/**
	 * First drops bubbles that are no longer running, then caps rows at two full rows of columns.
	 * With 6 columns and rows 15, count becomes 12; fromTop turns that into 11 plus a separator,
	 * and the separator is already in bubbles.size(), so 12 bubbles are added in all.
	 */
	public synchronized void refillBubbles(int rows, boolean fromTop) {
		reentrant ++;
		Iterator<Bubble> iter = bubbles.iterator();  //drop the bubbles that are no longer running
	    while (iter.hasNext()) {
	    	Bubble b = iter.next();
	    	if (!b.isRunning()){
	    		b.stop();
	    		iter.remove();
	    	}
	    }
		int count = rows;
		if(count > columns + columns) count = columns + columns;
	    if(fromTop) {
	    	--count;
	        addSeparator();
	    }
	    fillBubbles(count + bubbles.size(), true);
	    reentrant--;
	}
	
	/**
	 * Sends every selected bubble back to its grid cell at full cell size and empties the row.
	 */
	public synchronized void clearSelected_returnBubbles() {
		reentrant ++;
		Iterator<Bubble> iter = selected.iterator();
		while (iter.hasNext()) {
			Bubble b = iter.next();
			b.setSize(cellSize, cellSize);
			b.returnHome(true);
		}
		selected.clear();
		reentrant --;
	}
	
	/**
	 * Moves each selected bubble's home to the right edge at its current height, animates it there
	 * and removes it, then lets layoutBubbles(true) drop the rest of the grid into place.
	 */
	public synchronized void returnSelected_outcome() {
		reentrant ++;
		Iterator<Bubble> iter = selected.iterator();
		while (iter.hasNext()) {
			Bubble b = iter.next();
			b.setHome(screenWidth, b.getY(), true);
			b.returnHome(true);
			b.remove();
		}
		layoutBubbles(true);
		selected.clear();
		reentrant --;
	}
	
	/**
	 * The null checks let this run even when the lists were never created.
	 */
	protected synchronized void clearBubbles() {
		if(bubbles != null) {
			Iterator<Bubble> iter = bubbles.iterator();	        
			while (iter.hasNext()) {
				Bubble b = iter.next();	     
				if(b != null) {
					if(b.isRunning()) b.stop();
				}
			}
			bubbles.clear();
		}
		if(selected != null) selected.clear();
		if(effects != null) effects.clear();
	}
	
	public void setBroadcastListener(BroadcastListener listener) {
		this.listener = listener;		
	}

	/**
	 * Inserts a '=' bubble at a random index from 0 to size inclusive, so it can also land at the
	 * end.
	 */
	private void addSeparator(){
		Bubble b = new Bubble();
		b.setLetter('=', bubbleFont);
		int add = (int)(Math.random() *30000) % (bubbles.size() + 1);
		bubbles.add(add, b);
	}
	/**
	 * With n = 6, ceil(2.4) is 3, so the board targets 18 bubbles, and the separator added first
	 * counts toward that total.
	 */
	public synchronized void setColumns(int n) {
		reentrant++;
		columns = n;
		int count = n * (int) Math.ceil(n * 0.4f);
		if(screenWidth > 0) updateSizes();
		addSeparator();
		fillBubbles(count, false);
		reentrant--;
	}
	/**
	 * Offsets the bubbles symmetrically around the row's middle: with 4 selected, half is 2 and
	 * the shifts are +2, +1, 0 and -1 fifths of a bubble width.
	 */
	public void spreadBubbles() {
		int half = selected.size()/2;
		for(int i = 0; i < selected.size(); ++i) {
			Bubble b = selected.get(i);
			int x = b.getX() + (half-i) * b.getWidth() / 5;
			b.moveTo(x, b.getY(), true);
		}
	}
	@Override
    public synchronized boolean onTouchEvent(MotionEvent event) {
    	int x, y;
    	if(lockout) return true;
    	x = (int) event.getX();
        y = (int) event.getY();
        switch( event.getAction( ) ) { 
        case MotionEvent.ACTION_DOWN:
        	if(!dragging) {
	        	dragging = true;
	        	touchDownX = x; touchDownY = y;
	        	lastTouchTime = System.currentTimeMillis();

	        	// Picks the bubble with the smallest hit distance, where -1 means the touch missed
	        	// it. Returning false on a miss means Android delivers no later events of that
	        	// gesture to this view.
	        	int z = -1, d;
	        	draggingBubble = null;
	        	for(Bubble b : bubbles) {
	        		d = b.hitDistance(x, y);
	        		if(d != -1 && (z == -1 || z > d)) {
	        			draggingBubble = b;
	        			z = d;
	        		}
	    		}
	        	if(draggingBubble != null) draggingBubble.setDragging(true);
	        	else dragging = false;
	        	return draggingBubble != null;
        	}
        	// a press while already dragging is handled like a move
        case MotionEvent.ACTION_MOVE:
        	if(draggingBubble != null) {
	        	draggingBubble.moveCenterTo(x, y, false);
	        	// While the dragged bubble overlaps the border box, the row opens a gap at the
	        	// finger's x, and a bubble already in the row is left out of the count.
	        	layoutSelectedRow(draggingBubble.intersects(borders)? x: -1,
	        			selected.contains(draggingBubble)? draggingBubble: null);
        	}
        	break;
        case MotionEvent.ACTION_UP:
    		// A quick, short press toggles membership. An unselected bubble is appended to the
    		// row's end; a selected one leaves the row and falls through to go back home.
    		if(dragging && isTap(touchDownX, x, touchDownY, y)) {
    			if(draggingBubble == null || draggingBubble.isAnimating()) {
    				dragging = false;
    				break;
    			}
    			if(!selected.contains(draggingBubble)) {
    				selected.add(selected.size(), draggingBubble);
    				layoutSelectedRow(-1, null);
    				dragging = false;
    				break;
    			} else {
    				selected.remove(draggingBubble);
    				layoutSelectedRow(-1, null);
    			}
    		} else {
    			if(draggingBubble == null) {
    				dragging = false;
    				break;
    			}
	        	// Dropped inside the border box: the insertion index is computed with the bubble
	        	// excluded, so it is removed only after that, and then reinserted at the index.
	        	if(draggingBubble.intersects(borders)) {
	            	int seattop = -1;   //position in the selected row
	            	if(selected.contains(draggingBubble)){
	            		seattop = layoutSelectedRow(x, draggingBubble); 
	            		selected.remove(draggingBubble);
	            	} else seattop = layoutSelectedRow(x, null);
	            	selected.add(seattop, draggingBubble);
	            	draggingBubble.setDragging(false);
	            	layoutSelectedRow(-1, null);
	            	dragging = false;
		    		break;	
	        	} else if(selected.contains(draggingBubble)){
	        		selected.remove(draggingBubble);
	        		layoutSelectedRow(-1, null);
	        	}
    		}
    		// Every drop outside the row and every tap that deselects ends here, with the bubble
    		// sent home at full cell size.
    		draggingBubble.returnHome(true);
    		draggingBubble.setSize(cellSize, cellSize);
    		dragging = false;
    		break;
        default:
        	break;
        }
        return true;
     } 
    
    /**
     * moving is the finger's x, or -1 for no gap, and bubble is a row member to leave out. Slot
     * width is capped by cellSize and the slots are centred in borders. For example, with width
     * 600, cellSize 90, 3 members and a gap, there are 4 slots of 90 starting at left+165. Returns
     * the gap's index, the member count when the finger is right of every slot, or 0 for an empty
     * row.
     */
    private int layoutSelectedRow(int moving, Bubble bubble){
    	int cx = 0, i = 0;
    	int outcome = selected.size() - (bubble == null? 0: 1);
    	if(listener != null) listener.onMultiSelect(outcome > 1);
    	if(outcome <= 0) return 0;
    	int slots = selected.size() + (moving == -1? 0: 1) - (bubble == null? 0: 1);
    	int sx = Math.min(cellSize, (int)(borders.width() / slots));
    	cx = (int) (borders.left + (borders.width() - sx * slots + sx)/2.f);
    	int cy = (int) (borders.top + borders.height()/2.f);
    	Iterator<Bubble> iter = selected.iterator();	        
        while (iter.hasNext()) {
        	Bubble oval = iter.next();
        	if(bubble != null && bubble.equals(oval)) continue;
        	int x = sx * i + cx;
        	// The finger lies left of this slot, so its index becomes the insertion point, this
        	// bubble moves one slot right and moving is reset, which leaves exactly one gap.
        	if(moving != -1 && moving < x){outcome = i; i++; x = cx + sx * i; moving = -1;} //leave a gap for the moving bubble
        	
        	oval.setSize(sx, cellSize);
        	oval.moveCenterTo(x, cy, true);
        	i++;
        } 
        return outcome;
    }

	/**
	 * A tap is under 200 ms since ACTION_DOWN and moves no more than 25 px on either axis.
	 */
	private boolean isTap(float x, float x2, float y, float y2) {
		long ts = System.currentTimeMillis();
		if(ts - lastTouchTime < 200) {
			float dx = Math.abs(x-x2), dy = Math.abs(y-y2);
			if(dx > 25.f || dy > 25.f) return false;
			return true;
		}
		return false;
	}

    /**
     * Pairs each letter of target with a distinct, not yet highlighted bubble, leaving the paired
     * bubbles highlighted. For "aab" on a board holding one a and one b, the result is 2.
     */
    public int countMatches(String target){
    	int len = target.length();
    	if(len < 2) return 0;
    	for(Bubble b : bubbles) {
    		b.setHighlighted(false);
		}
    	int m = 0;
    	for(int i = 0; i < target.length(); ++i) {
    		char ch = target.charAt(i);
    		Iterator<Bubble> iter = bubbles.iterator();
    		while(iter.hasNext()) {
    			Bubble b = iter.next();
    			if(!b.isHighlighted() && b.getLetter() == ch) {
    				m++;
    				b.setHighlighted(true);
    				break;
    			}
    		}
    	}
		return m;
    }
    /**
     * Uses the same pairing as countMatches, but returns -1 when any letter lacks a bubble or the
     * target is one letter or shorter; otherwise the result equals the target length.
     */
    public int matchSelection(String target){
    	int len = target.length();
    	if(len <= 1) return -1;
    	for(Bubble b : bubbles) {
    		b.setHighlighted(false);
		}
    	int m = 0;
    	for(int i = 0; i < target.length(); ++i) {
    		char ch = target.charAt(i);
    		boolean found = false;
    		Iterator<Bubble> iter = bubbles.iterator();
    		while(iter.hasNext()) {
    			Bubble b = iter.next();
    			if(!b.isHighlighted() && b.getLetter() == ch) {
    				m++;
					found = true;
    				b.setHighlighted(true);
    				
    				break;
    			}
    		}
    		if(!found) return -1;
    	}
		return m;

    }

	/**
	 * The score starts at the bottom of the border box and rises by its height to the top.
	 */
	public synchronized void showScore(int score){
        addFloatingText(score, (int) borders.centerX(), (int) borders.bottom,  (int) borders.height());
    }
	private void addFloatingText(int n, int cx, int bottom, int rise){
		// The score rises from the bottom border by rise.
		effects.add(new FloatingText().setScore(n, cellSize).setEnd(cx, bottom - rise).setStart(cx, bottom).start());
    }
	/**
	 * Works in three phases until bubbles reaches howmany. With bubbles already present, a word is
	 * skipped when fromTop is set and it shares no letter, when every letter already has a bubble,
	 * or when its missing letters exceed the room left. For example, with howmany 20, 18 bubbles
	 * and a 4-letter word matching 1, 3 letters are needed but only 2 fit. On an empty board, a
	 * word longer than howmany raises howmany to its length.
	 */
	protected void fillBubbles(int howmany, boolean fromTop){
    	Map<String,Object> entry;
    	do{  //take words from the selector first
			entry = WordSelector.getInstance().nextWord();
			if(entry != null) { 
				// Uses the "Hr" field without tags; single-letter words are ignored. A continue
				// jumps to the loop condition, so a skipped word still ends the loop once the
				// selector returns null.
				String kanji = AppUtil.stripTags((String) entry.get("Hr"));
				int len = kanji.length();
				if(len > 1) {
					if(bubbles.size() > 0) {
						int matches = countMatches(kanji);
						if((fromTop && matches <= 0) || matches == len || howmany - bubbles.size() < len - matches) continue;
					} else if(len > howmany) { 
						howmany = len;
					} 
					addWord(kanji, howmany);
				}
			}
		} while(bubbles.size() < howmany && entry != null);
    	if(bubbles.size() < howmany) {
    		/* choose the rest words randomly from the book */
    		int i = 0;
    		List<Map<String, Object>> entries = WordBook.getInstance().getEntries();
    		if(entries != null && entries.size() > 0) {
    			// Makes at most n random draws from the book. Here a fully matched word is skipped
    			// only while there are fewer than 49 bubbles, and accepted entries are added to
    			// the selector's session.
    			SecureRandom rand = new SecureRandom(); 
    			int n = entries.size();
    			do {
	    			Integer j = rand.nextInt(n);
	    			entry = entries.get(j);
	    			if(entry != null) {
	    				String kanji = AppUtil.stripTags((String) entry.get("Hr"));
	    				int len = kanji.length();
	    				if(len > 1) {
	    					if(bubbles.size() > 0) {
	    						int matches = countMatches(kanji);
	    						if((fromTop && matches <= 0) || (matches == len && 49 > bubbles.size())
	    								|| howmany - bubbles.size() < len - matches) continue;
	    					} else if(len > howmany) { 
	    						howmany = len;
	    					}
	    					addWord(kanji, howmany);
	    					WordSelector.getInstance().addToSession(entry);
	    				}
	    			}
	    			++i;
    			} while(i < n && bubbles.size() < howmany && entry != null);
    			// Fills toward howmany with no skip rules, possibly with partial words, until a run of
    			// draws as long as the book adds nothing.
    			int idle = 0;
    			while(bubbles.size() < howmany && idle < entries.size()) {
    				int before = bubbles.size();
    				int j  = (int)(Math.random() * 500000.0) % entries.size();
    				entry = entries.get(j);
    		    	if(entry != null) {
    		    		String kanji = AppUtil.stripTags((String) entry.get("Hr"));
    		    		int len = kanji.length();
    		    		if(len > 1) addWord(kanji, howmany);
    		    	}
    				idle = bubbles.size() > before ? 0 : idle + 1;
    			}
    		}
    	}
    	// Layout needs the screen size from surfaceChanged, so it waits until that is known.
    	if(screenWidth > 0) layoutBubbles(fromTop);
    }
	/**
	 * Derives the grid from the screen. For example, 1080x1920 with 6 columns gives cellSize 162
	 * and left 54, so bottom is 1704 and 8 rows fit, which makes depth 11.
	 */
	protected void layoutBubbles(boolean fromTop){
		int left = (screenWidth - columns * cellSize) / 2;
		int bottom = screenHeight - left - cellSize;
		int rows = (bottom - (left + left + cellSize)) / cellSize;
		int depth = rows + 3;  //extra rows above the field for bubbles dropping in
		// room maps column and row, counted upward from the bottom, to a bubble index. Bubbles
		// that have a home keep their cell. New ones start at the centre of the screen's top edge
		// and are queued from row rows+2, beginning at a random column, wrapping across columns
		// and moving one row down after each full lap.
		if(fromTop) { 
			int room[][] = new int[columns][depth];
			for (int i=0; i< columns; i++)
				Arrays.fill(room[i], -1);			
			int step = (int)(Math.random() * 100.0) % columns;
			rows += 2;
			//queue the bubbles without a home above the field, starting at a random column
			int c = step, r = rows;
			for(int i = 0; i < bubbles.size(); ++i) {
				Bubble b = bubbles.get(i);
				if(!b.isRunning()) continue;
				if(b.getHomeX() != 0 && b.getHomeY() != 0) {
					int col = (b.getHomeX() - left)/cellSize;
					int row = (bottom - b.getHomeY())/cellSize;
					room[col][row] = i;
				} else {
					b.setSize(cellSize, cellSize);
					b.setHome((screenWidth - cellSize)/2, 0, false);
					room[c][r] = i;
					c++;
					if(c >= columns) {
						c = 0;
					}
					if(c == step) {
						r -= 1;
					}
				}
			}
			// Packs each column downward, animating only the bubbles whose cell changes. A column
			// counts as full when its packed count equals rows, which was raised by two above.
			boolean full = false;
			for(c = 0; c < columns; ++c){
				// drop the bubbles of each column onto the lowest free cells
				int r2 = 0;
				for(r = 0; r < depth; ++r) {
					int i = room[c][r];  //-1 for empty
					if(i != -1) {
						if(r != r2) {
							Bubble b = bubbles.get(i);
							int x = c * cellSize + left;
							int y = bottom - r2 * cellSize;
							if(!(x == b.getHomeX() && y == b.getHomeY())){
								b.setHome(x, y, true);
								b.returnHome(false);
							}
						}
						r2++;
					}
				}
				if(r2 == rows) full = true;
			}
			if(full && listener != null) listener.onRowFull();
		} else {
			// Plain row-major placement from the bottom left, without animation; highlights are
			// cleared as well.
			int r = 0, c = 0;
			Iterator<Bubble> iter = bubbles.iterator();	        
			while (iter.hasNext()) {
				Bubble b = iter.next(); b.setHighlighted(false);
				b.setSize(cellSize, cellSize);
				b.setHome(c * cellSize + left, bottom - r * cellSize, false);
				c++;
				if(c >= columns) {
					r++; c = 0;
				}
			} 
		}
	}
    /**
     * For each letter it reuses an unhighlighted bubble with that letter. At 49 bubbles or more,
     * (int)(Math.random()*5) gives 0 to 4 and only 1 and 3 are odd, so reuse happens about two
     * times in five. New bubbles take gradient colors from findLetterSlot and go in at a random
     * index. The loop stops once bubbles reaches len, which can leave a word only partly added.
     */
    private void addWord(String target, int len){
    	char ch;
    	int p, i;
		for(Bubble b: bubbles) {
    		b.setHighlighted(false);
		}
    	for(i = 0; i < target.length(); ++i) {
    		ch = target.charAt(i);
    		boolean found = false;
    		Iterator<Bubble> iter = bubbles.iterator();
    		while(iter.hasNext()) {
    			Bubble b = iter.next();
    			if(!b.isHighlighted() && b.getLetter() == ch){
    				b.setHighlighted(true);
    				//with many bubbles, a matching letter still gets a new bubble half of the time
    				if(49 > bubbles.size() || (int)(Math.random() * 5.0) % 2 != 0) {
    					found = true;
    				}
    				break;
    			}
    		}
    		if(!found){
	    		Bubble b = new Bubble();
	    		b.setLetter(ch, bubbleFont);
				if(listener != null) {
					int[] swatch = {0, 0};
					if(listener.findLetterSlot(ch, swatch)) b.setGradientColors(swatch);
				}
	    		b.setHighlighted(true);
				p = (int)(Math.random() * 30000.0) % (bubbles.size() + 1);
	    		bubbles.add(p, b);
	    		if(bubbles.size() >= len) break;
    		}
    	}
    }
    
	/**
	 * Returns an empty string when no bubble is selected.
	 */
	public String getText(){
    	if(selected.size() == 0) return "";
    	StringBuilder stack = new  StringBuilder();
        Iterator<Bubble> iter = selected.iterator();	        
        while (iter.hasNext()) {
        	Bubble b = iter.next();
        	stack.append(b.getLetter());
        }
    	return stack.toString();
    }
	/**
	 * Stops the draw loop, detaches the surface callbacks, empties the lists and recycles the
	 * background.
	 */
	public void release(){
		running = false;
    	if(holder != null)holder.removeCallback(this);           
        clearBubbles();
        if(background != null && !background.isRecycled()) background.recycle();
        background = null;
    }  
	protected void init(Context context){
		
		bubbles = new ArrayList<Bubble>();
		bubbles.clear();
		selected = new ArrayList<Bubble>();
		selected.clear();
		effects = new ArrayList<FloatingText>();
		borders = new RectF();
		borderPen = new Paint();
		borderPen.setStrokeWidth(3);
    	borderPen.setColor(Color.GRAY);
    	borderPen.setStyle(Paint.Style.STROKE);
		star = new Path();
    	traceStar = new Paint();
        traceStar.setStrokeWidth(5);
        traceStar.setColor(Color.RED);
        traceStar.setAntiAlias(true); traceStar.setDither(true); traceStar.setStyle(Paint.Style.STROKE);
        traceStar.setStrokeJoin(Paint.Join.ROUND); traceStar.setStrokeCap(Paint.Cap.ROUND);
        traceStar.setStrokeWidth(8);
        Path p = new Path();
        p.addCircle(4, 4, 4, Path.Direction.CCW);
        // Stamps a circle of radius 4 every 16 px along the path, so the line drawn with traceStar
        // is dotted.
        PathDashPathEffect effect = new PathDashPathEffect(p, 16, 8, PathDashPathEffect.Style.ROTATE);
        traceStar.setPathEffect(effect);
        holder = getHolder();
        holder.addCallback(this);
    	bubbleFont = AppUtil.getCustomTypeface(context);

	}
	private void updateSizes(){
    	// Each cell is 90% of the column width. The border box spans the width minus half the
    	// margin and ends one cell below the margin. The dotted line sits 8 px above the top
    	// visible row: with the sizes from layoutBubbles, 1704 - 8*162 - 8 = 400. Any failure
    	// while loading the swatch is ignored.
    	cellSize = (int) (screenWidth/ columns * 0.9f);
		int left = (screenWidth - columns * cellSize) / 2;
		int bottom = screenHeight - left - cellSize;
		int rows = (bottom - (left + left + cellSize)) / cellSize;
		borders.set(left / 2, left / 2, screenWidth - left / 2, left + cellSize);
		// dotted line above the top row of the bubble field
		int line = bottom - rows * cellSize - 8;
		star.reset();
		star.moveTo(0, line);
		star.lineTo(screenWidth, line);
		star.close();
        try {
			if(starCheckSwatch != null) starCheckSwatch.recycle();
			Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.star_check_swatch); 
			starCheckSwatch = Bitmap.createScaledBitmap(b,cellSize * 2/3, cellSize * 2/3, false);
		} catch (Exception e) {}
        
    }
	
    void setInputLocked(boolean b){
		lockout = b;
	}
	@Override
	public void run() {
		Canvas canvas;
	
        // Sleeps 50 ms per frame and skips frames while reentrant is above zero. Drawing under
        // this object's lock keeps it apart from the synchronized methods. Busy bubbles are drawn
        // after idle ones so they stay on top, the selected row after those, and then floating
        // texts, with expired texts removed. Exceptions are swallowed, and finally posts only a
        // canvas that was actually locked.
        while(running) {
			canvas = null;
            try {
            	if(holder != null && holder.getSurface().isValid()) {
	            	Thread.sleep(50);
	            	if(reentrant > 0) continue;
	            	synchronized(this) {
	                canvas = holder.lockCanvas();
		            canvas.drawBitmap(background, 0, 0, null);
		            if(borders != null) {
		            	canvas.drawRect(borders, borderPen);
		            	canvas.drawPath(star, traceStar);
		            }
		            if(bubbles != null && !bubbles.isEmpty()) {
		            	Iterator<Bubble> iter = bubbles.iterator();	        
		    	        while (iter.hasNext()) {
		    	        	Bubble b = iter.next();
		    	        	if(!b.isBusy()) {
		    	        		b.draw(canvas);
		    	        	}
		    	        }
		    	        iter = bubbles.iterator();	        
		    	        while (iter.hasNext()) {
		    	        	Bubble b = iter.next();
		    	        	if(b.isBusy()) {
		    	        		b.draw(canvas);
		    	        	}
		    	        }
		            }
		            if(selected != null && !selected.isEmpty()) {
		            	Iterator<Bubble> iter = selected.iterator();
		            	while(iter.hasNext()) {
		            		Bubble b = iter.next();
		            		b.draw(canvas);
		            	}
		            }
		            if(effects != null && !effects.isEmpty()) {
		            	Iterator< FloatingText> iter = effects.listIterator();
		            	while(iter.hasNext()) {
		            		FloatingText t = iter.next();
		            		if(t.isAlive()) {
		            			t.draw(canvas);
		            		} else iter.remove();
		            	}
		            }
	            	}
		    	}
            } catch(Exception ex) {
            } finally {
                if (canvas != null && holder != null) {
                	holder.unlockCanvasAndPost(canvas);
                }
            }
        }
	}
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Sizes and layout are recomputed only when the dimensions change, but the background is
		// rescaled on every call, and the decoded bitmap is recycled when scaling produced a new
		// one.
		if(screenWidth != width || screenHeight != height) {
			++reentrant;
			screenWidth = width;
	        screenHeight = height;
	        updateSizes();
			layoutBubbles(false);
			reentrant--;
		}
        try {
			if(background != null && !background.isRecycled()) background.recycle();
	        Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.plain_sky_cloudy_bg);
			if(b == null) return; 
			Bitmap decoration = Bitmap.createScaledBitmap(b,screenWidth,screenHeight, false);
			background = decoration;
			if(decoration != b) {
				if(!b.isRecycled()) b.recycle();
			}
		} catch (Exception e) {}
		
	}
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	     // A new drawing thread starts each time the surface is created.
	     Thread thread = new Thread(this);
	     running = true;
	     thread.start();
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The loop ends after its current frame.
		running = false;
	}

    /**
     * onRowFull comes from layoutBubbles, and onMultiSelect tells whether the row holds more than
     * one other bubble. findLetterSlot fills a two-int color array and returns true when the
     * colors should be applied.
     */
    public interface BroadcastListener {
        void onRowFull();
		void onMultiSelect(boolean more);
		boolean findLetterSlot(char key, int[] color);
    }
    
}
