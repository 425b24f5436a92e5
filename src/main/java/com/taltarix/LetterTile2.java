/*
 * A single letter tile that glides toward a target position on its own background thread, drawn as
 * a gradient rectangle when face up or a grey back when turned over. The constructor places the
 * tile at a random spot and starts the thread, whose loop calls animate every 200 ms while
 * moveMode is above zero. setHome, setCenter, moveTo, startSlide and shake either place the tile
 * at once or set a target and a moveMode for that loop to follow. init must run before setSize,
 * setFont, setStyle2 and draw, because they use the paints it creates.
 */
package com.taltarix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

class LetterTile2 implements Runnable 
{
	// 文字
	private char 	displayChar = '=';

	
	/**
	 * Gradient end colours, turned into a shader that spans the current bounds each time
	 * updateBounds runs.
	 */
	private int 	gradientStart;
	private int 	gradientEnd;
	
	/**
	 * Resting position that startSlide and shake send the tile back to.
	 */
	private int		homeX;
	private int		homeY;
	private int		posX;
	private int		posY;

	private int		targetX;
	private int		targetY;
	
	// タイルサイズ
	private int 	tileWidth;
	private int 	tileHeight;
	
	// スレッド管理
	private boolean running = true;
	private boolean paused = false;;

	// 状態
	private int   moveMode = 0;
	
	
	// 表示用
	private Paint	textPaint;

	private char   letter;
	
	private boolean	highlighted = false;
	private boolean	dragging = false;

	private int	textOffsetX;
	private int	textOffsetY;

	
	private Paint fillPaint = null;
	private Paint backPaint = null;

	private RectF bounds = new RectF();
	private boolean faceUp = true;
	
	/**
	 * Rebuilds the gradient at the new position so the shading moves with the tile; the shader is
	 * skipped while fillPaint is still null, as it is during the constructor.
	 */
	private void updateBounds()
	{
		bounds.set(posX, posY, posX+tileWidth, posY+tileHeight);
		if( fillPaint != null )
		{

			LinearGradient gradStatic = new LinearGradient(posX,posY, 
					posX+tileWidth,posY+tileHeight,
					gradientStart,
					gradientEnd,
					Shader.TileMode.MIRROR);
			
			fillPaint.setShader( gradStatic );
		
		}
	}

	// 動画する
	private void animate()
	{
		// Snaps once the Manhattan distance to the target falls below 5, because the integer steps
		// would otherwise crawl toward it without reaching it.
		if( (Math.abs(targetX - posX) + Math.abs(targetY - posY)) < 5 )
		{
			moveMode = 0;
			dragging = false;
			posX = targetX;
			posY = targetY;
			if( paused == true )
			{
				// A paused tile ends its thread once it comes to rest.
				stopAnimation();
			}
		}
		else
		{
			if( moveMode == 1 )
			{
				// Mode 1 example: from 0 toward 30 gives 10, then 16, then 21.
				posX = posX + (targetX - posX)/3;
				posY = posY + (targetY - posY)/3;				
			}
			else
			{
				// Mode 2 example: from 0 toward 30 gives 20, then 26, then snaps.
				posX = (2*targetX + posX)/3;
				posY = (2*targetY + posY)/3;
				
			}
		}

		updateBounds();
	}
	
	private void randomizePosition()
	{
		// Only bounds are set here when called from the constructor, since tileWidth is still 0
		// and fillPaint is still null.
		posX = (int) (Math.random() * (puzzle_word_draw_word.screenWidth - tileWidth));
		
		posY = (int) (5 + Math.random() * (puzzle_word_draw_word.screenHeight - tileHeight-5));
		updateBounds();		
	}

	// ホーム位置
	void setHome(int x, int y, boolean sliding)
	{
		
		homeX = x;
		homeY = y;
		
		if( sliding == false  )
		{
			posX = x;
			posY = y;
			updateBounds();
		}
		
	}
	
	void setDragging( boolean state )
	{
		dragging = state;
	}
	
	void setCenter(int x, int y, boolean sliding)
	{
		
		if( sliding )
		{
			// Converts a centre point into the top-left corner that the position fields hold.
			targetX = x - tileWidth/2;
			targetY = y - tileHeight/2;			
			moveMode = 2;
		}
		else
		{
			moveMode = 0;
			dragging = false;
			posX = x - tileWidth/2;
			posY = y - tileHeight/2;		
			updateBounds();		
		}

	}
	
	void moveTo(int x, int y, boolean sliding)
	{
		if( sliding )
		{
			targetX = x;
			targetY = y;			
			moveMode = 1;
		}
		else
		{
			moveMode = 0;
			dragging = false;
			posX = x;
			posY = y;		
			updateBounds();
		}
		
	}	
	
	// フォント
	void setFont( Typeface font )
	{
		// Turns the tile face down; a '=' tile gets a tinted text paint, any other gets black
		// text.
		faceUp = false;
		
		if( displayChar == '=' )
		{
			textPaint.setColorFilter(new LightingColorFilter(Color.GRAY, Color.RED));
		}
		else
		{
			textPaint.setColor(Color.BLACK);
		}
		
		if( font != null )
			textPaint.setTypeface(font);
		
		float fontSize = 0.8f;
		textPaint.setTextSize(fontSize*tileWidth);
		textOffsetX = (tileWidth/2);
		// Places the baseline so the glyph is centred vertically; ascent is negative, so the sum
		// of descent and ascent is usually small or below zero.
		textOffsetY = (int)(0.5f*(tileHeight - (textPaint.descent() + textPaint.ascent())));
	}

	
	boolean isAnimating()
	{
		return running && !paused;
	}
	
	// アニメーション停止
	void stopAnimation()
	{
		running = false;
	}
	
	// 一時停止
	void pause()
	{
		paused = true;
		
	}


	// 描画
	protected void draw(Canvas canvas)
	{
		// A sliding tile casts a larger shadow (offset 8) than a resting one (offset 1).
		float off = moveMode > 0 ? 8 : 1;
		if(faceUp)
		{
			fillPaint.setShadowLayer(off/2, off, off, Color.DKGRAY);
			canvas.drawRect(bounds, fillPaint);
		}
		else
		{
			backPaint.setShadowLayer(off/2, off, off, Color.DKGRAY);
			canvas.drawRect(bounds, backPaint);
			
			if( displayChar == '=' )
			{
				Bitmap bitmap = puzzle_word_draw_word.starBitmap;
				if( bitmap != null )
				{
					// Draws "?" instead of the star bitmap when the tile is narrower than two
					// thirds of its height.
					if(tileWidth*3 < tileHeight*2 )
					{
						canvas.drawText("?", posX + textOffsetX, posY + textOffsetY, textPaint);
					}
					else
					{
						canvas.drawBitmap(bitmap, posX + (tileWidth*0.5f-tileHeight*0.33f), posY+tileHeight/5.8f, textPaint);
					}
					return;
				}
			}
			
		}
		canvas.drawText(String.valueOf(faceUp ? letter :displayChar), posX + textOffsetX, posY + textOffsetY, textPaint);
		

	}
	
	int getTileWidth()
	{
		return tileWidth;
	}
	
	public char getLetter()
	{
		return displayChar;
	}

	char getFontLetter()
	{
		return letter;
	}
		
	
	void getGradientColors( int[] colors )
	{
		colors[0] = gradientStart;
		colors[1] = gradientEnd;
	}
	
	boolean isHighlighted()
	{
		return highlighted;
	}
	
	int getX()
	{
		return posX;
	}
	
	int getY()
	{
		return posY;
	}
	
	/**
	 * Returns the squared distance from the touch to the tile's letter centre, or -1 when the
	 * touch is outside; for example, a touch 3 px right of and 4 px above that centre gives 25.
	 */
	int hitTest( int touchX, int touchY )
	{
		
		if(bounds.contains(touchX, touchY) )
		{
			float dy = bounds.centerY() - touchY;
			
			// Ｘの中心までの距離
			return (int)(dy * dy) + (posX+textOffsetX-touchX)*(posX+textOffsetX-touchX);
		}
		return -1;
	}

	int getHomeX()
	{
		return homeX;
	}
	
	int getHomeY()
	{
		return homeY;
	}
	
	void startSlide(boolean fast)
	{
		moveMode = fast ? 2 : 1;
		targetX = homeX;
		targetY = homeY;		
	}
	
	void shake()
	{
		moveMode = 1;
		// Moves the tile up and left by 5 to 14 pixels, then lets the mode 1 slide bring it back
		// home.
		posX -= (int)(Math.random()*10)+5;
		posY -= (int)(Math.random()*10)+5;
		
		targetX = homeX;
		targetY = homeY;
		
	}
	
	boolean isFaceUp()
	{
		return faceUp;
	}	
	
	boolean intersects( RectF rect)
	{
		return RectF.intersects(bounds, rect);
	}

	boolean isMoving()
	{
		return moveMode > 0 || dragging ;
	}	
	boolean isSliding()
	{
		return moveMode > 0;
	}
	void setSize(int width, int height)
	{
		tileWidth = width;
		tileHeight = height;
		updateBounds();

		if( faceUp )
		{
			// A face-up tile uses 0.6 of the width for its text size, while setFont uses 0.8 for
			// the back.
			textPaint.setTextSize(0.6f*tileWidth);
			textOffsetX = (tileWidth/2);
			textOffsetY = (int)(0.5f*(tileHeight - (textPaint.descent() + textPaint.ascent())));
			
		}
		
	}
	
	public void init(char c)
	{
		displayChar = c;
		
		textPaint = new Paint();
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setAntiAlias(true);
		
		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setAntiAlias(true);
		
		backPaint = new Paint();
		backPaint.setStyle(Paint.Style.FILL);
		backPaint.setAntiAlias(true);
		backPaint.setColor(Color.LTGRAY);

		
	}

	void setStyle2( char c, int[] gradColor, Typeface font)
	{
		
		letter = c;
		// The new colours take effect only at the next updateBounds call.
		gradientStart = gradColor[0];
		gradientEnd = gradColor[1];
		
		textPaint.setColor(Color.WHITE);
		
		if( font != null )
			textPaint.setTypeface(font);
	}
	
	void setHighlighted(boolean enable)
	{
		highlighted = enable;
	}

	
	// コンストラクタ
	LetterTile2()
	{			
		randomizePosition();			

		Thread t = new Thread(this);
		t.start();
	}
	
	@Override
	public void run()
	{
		// Runs until stopAnimation clears running; an interrupt is printed and the loop continues.
		while(running)
		{
			try
			{
				if(	moveMode > 0 )				
				{
					animate();
				}

				Thread.sleep(200);
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}
		}	
	}
}
