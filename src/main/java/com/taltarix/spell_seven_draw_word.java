/*
 * Runs a seven-word letter-tile spelling board on a SurfaceView. startRound picks seven words,
 * reshapes them into rows of increasing length plus a shared bank of spare letters, and lays the
 * shuffled tiles out below a board rectangle. A render thread started in surfaceCreated redraws
 * everything every 50 ms while holding the view's monitor, and it skips frames while lockDepth is
 * positive so that synchronized rebuilds are never drawn half done. Touch events move tiles from
 * the current row or the bank onto the board, where selectedTiles keeps their order. submitRow
 * then fixes that selection as the row and advances currentRow, while matchText checks typed text
 * against the current row and the bank.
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

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

public class spell_seven_draw_word extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	/**
	 * Character class of space, ideographic space, tilde, fullwidth tilde and horizontal ellipsis;
	 * the first word source rejects any word that contains one of them.
	 */
	private static final String WORDS_SEPARATOR = "[ \u3000~\uFF5E\u2026]";
	/**
	 * Static, so every instance shares the last surface size; zero means no surface has been
	 * measured yet and layout is deferred.
	 */
	static int screenWidth;
	static int screenHeight;

	/**
	 * Receives true from arrangeSelected while more than one tile sits on the board, not counting
	 * a tile being dragged, and false otherwise.
	 */
	public interface BroadcastListener {
		void onMultiSelectChanged(boolean multiSelect);
	}

	private boolean running = true;

	private SurfaceHolder surfaceHolder = null;
	private ArrayList wordMaps = null;
	/**
	 * One tile list per word, shortest word first; submitRow replaces entries with committed
	 * selections.
	 */
	private ArrayList rows = null;
	/**
	 * Index of the row the player is building; rows above it have already been submitted.
	 */
	private int currentRow = 0;
	private ArrayList effects = null;
	private Rect boardRect = null;
	private Paint gridPaint = null;
	private Paint highlightPaint = null;
	/**
	 * Board tiles in reading order; submitRow hands this list object over to rows and allocates a
	 * new one.
	 */
	private ArrayList selectedTiles = null;
	/**
	 * Spare letters shared by every row; the unchosen tiles of a submitted row are added here.
	 */
	private ArrayList bankTiles = null;
	private Bitmap background = null;
	private Typeface typeface = null;
	private final int wordCount = 7;
	private Path trackPath = null;
	/**
	 * Counts active rebuilds; the render thread reads it without the lock and skips a frame while
	 * it is above zero.
	 */
	private volatile int lockDepth = 0;
	private boolean inputLocked = false;

	/**
	 * Delegates to the three-argument constructor, which already runs initViews, then calls
	 * initViews a second time, so the fields hold the objects made by that second call.
	 */
	public spell_seven_draw_word(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		initViews(context);
	}

	private String hiraganaChars = null;
	private String katakanaChars = null;
	private String chineseChars = null;

	private BroadcastListener broadcastListener = null;

	void setInputLocked(boolean locked) {
		inputLocked = locked;
	}

	/**
	 * Collects seven word maps and their stripped text, first from WordSelector and, if that runs
	 * dry, from random WordBook entries that are also added to the session. The text is sorted by
	 * length and reshaped into rows; wordMaps keeps collection order, so its order need not match
	 * rows.
	 */
	private void generateWords() {
		wordMaps = new ArrayList(wordCount);
		int totalWordLength = 0;
		ArrayList words = new ArrayList(wordCount);
		Map wordMap;
		do {
			wordMap = WordSelector.getInstance().nextWord();
			if (wordMap != null) {
				String word = AppUtil.stripTags((String) wordMap.get("Hr"));
				int length = word.length();
				// Accepts two to fifteen characters with no separator anywhere in the word.
				if (length > 1 && length < 16 && !Pattern.compile(WORDS_SEPARATOR).matcher(word).find()) {
					words.add(word);
					wordMaps.add(wordMap);
					totalWordLength += word.length();
				}
			}
		} while (words.size() < wordCount && wordMap != null);
		// Fallback: random WordBook entries of two to nine characters, with draws counted by retry
		// up to bookSize; the same entry can be drawn more than once.
		if (words.size() < wordCount) {
			List bookList = WordBook.getInstance().getEntries();
			if (bookList != null && bookList.size() > 0) {
				Random r = new SecureRandom();
				int bookSize = bookList.size();
				int retry = 0;
				do {
					int idx = r.nextInt(bookSize);
					wordMap = (Map) bookList.get(idx);
					if (wordMap != null) {
						String word = AppUtil.stripTags((String) wordMap.get("Hr"));
						int length = word.length();
						if (length > 1 && length < 10) {
							if (Pattern.compile(WORDS_SEPARATOR).matcher(word).matches()) {
								continue;
							}
							words.add(word);
							wordMaps.add(wordMap);
							totalWordLength += word.length();
							WordSelector.getInstance().addToSession(wordMap);
						}
					}
					retry++;
				} while (retry < bookSize && words.size() < wordCount && wordMap != null);

				// Last resort: keeps drawing with no upper length limit and no attempt limit until
				// seven words are held.
				while (words.size() < wordCount) {
					int idx = (int)(Math.random() * 500000) % bookList.size();
					wordMap = (Map) bookList.get(idx);
					if (wordMap == null) {
						continue;
					}
					String word = AppUtil.stripTags((String) wordMap.get("Hr"));
					if (word.length() <= 1 || Pattern.compile(WORDS_SEPARATOR).matcher(word).matches()) {
						continue;
					}
					words.add(word);
					wordMaps.add(wordMap);
					totalWordLength += word.length();
					WordSelector.getInstance().addToSession(wordMap);
				}
			}
		}
		// Ascending length, so index 0 holds the shortest word and index 6 the longest.
		Collections.sort(words, (o1, o2) -> compareLength((String) o1, (String) o2));
		// The script of the shortest word's first character picks the filler alphabet; the kana
		// tests treat each resource string as a range from its first to its last character.
		char firstChar = ((String) words.get(0)).charAt(0);
		String pickFrom = null;
		boolean isEng = ('A' <= firstChar && firstChar <= 'Z') || ('a' <= firstChar && firstChar <= 'z');
		boolean isHiragana = ((hiraganaChars.charAt(0) <= firstChar) && (firstChar <= hiraganaChars.charAt(hiraganaChars.length() - 1)));
		boolean isKatakana = ((katakanaChars.charAt(0) <= firstChar) && (firstChar <= katakanaChars.charAt(katakanaChars.length() - 1)));
		if (isHiragana) {
			pickFrom = hiraganaChars;
		} else if (isKatakana) {
			pickFrom = katakanaChars;
		} else if (isEng) {
			pickFrom = "aeioucrsnwh";
		} else {
			pickFrom = chineseChars;
		}
		// Rows get lengths perRow .. perRow + 6; grow perRow until they can hold all collected letters
		int perRow = 1;
		// Example: 31 letters stop at perRow 1 with rowsLength 35, while 40 letters need perRow 2,
		// since 2 * 7 + 28 = 42.
		int rowsLength = 35;
		while (rowsLength < totalWordLength) {
			perRow++;
			rowsLength = perRow * wordCount + 28;
		}
		String bankChars = "";
		// rowsLength - 7 equals the summed row capacity 7 * perRow + 21, so random filler is added
		// only until words plus bank fill the rows. With 31 letters and capacity 28 nothing is
		// added, and because perRow is minimal the bank ends with at most seven letters.
		while (rowsLength - 7 > totalWordLength + bankChars.length()) {
			bankChars += pickFrom.charAt((int)(Math.random() * pickFrom.length()) % pickFrom.length());
		}

		// Pad short words from the bank letters and move the overflow of long words into it
		for (int i = wordCount - 1; i >= 0; i--) {
			// Runs longest word first with the smallest target, so the longest word gets perRow
			// letters and the shortest gets perRow + 6. Cutting long words first fills the bank
			// before short words take padding from its end. Example with lengths 2,3,3,4,5,6,8 and
			// perRow 1: the bank grows to 7, 11, 13, then stays at 13 and shrinks to 11, 8 and
			// finally 3.
			String word = (String) words.get(i);
			int paddingLen = perRow - word.length();
			if (paddingLen > 0) {
				String part = bankChars.substring(bankChars.length() - paddingLen);
				word += part;
				bankChars = bankChars.substring(0, bankChars.length() - paddingLen);
			} else if (paddingLen < 0) {
				// cut equals the target length, so the prefix stays and the tail joins the bank.
				int cut = paddingLen + word.length();
				bankChars += word.substring(cut);
				word = word.substring(0, cut);
			}

			words.set(i, word);
			perRow++;
		}

		// Rows follow the sorted order, so rows.get(0) has the longest target length.
		rows = new ArrayList(wordCount);
		Iterator wordIterator = words.iterator();

		while (wordIterator.hasNext()) {
			String wordText = (String) wordIterator.next();
			rows.add(createTiles(wordText));
		}

		// Tiles are laid out only once a surface width exists; otherwise surfaceChanged lays them
		// out when the size arrives.
		bankTiles = createTiles(bankChars);
		if (screenWidth > 0) {
			layoutRows();
		}

	}

	/**
	 * Builds one tile per character and inserts each at a random index from 0 to the current size,
	 * which shuffles the letters; every tile starts highlighted.
	 */
	private ArrayList createTiles(String text) {
		ArrayList result = new ArrayList(text.length());

		for (int idx = 0; idx < text.length(); idx++) {
			char ch = text.charAt(idx);
			LetterTile tile = new LetterTile();
			tile.init(ch, typeface);
			tile.setHighlighted(true);
			int position = (int)(Math.random() * 30000) % (result.size() + 1);
			result.add(position, tile);
		}

		return result;
	}

	private void layoutRows() {
		if (rows != null && rows.size() != 0) {
			// Rows stack one tile height apart, starting two tile heights below the board. For an
			// empty row, continue still jumps to the update clause, where placeTiles does nothing,
			// so the empty row keeps its slot.
			int startY = boardRect.bottom + tileSize + tileSize;
			int idx = 0;

			ArrayList row;
			for (Iterator rowIterator = rows.iterator(); rowIterator.hasNext(); placeTiles(row, startY + tileSize * idx++, false)) {
				row = (ArrayList) rowIterator.next();
				if (row == null || row.size() <= 0) {
					continue;
				}
			}

			// Only the current row and the bank are marked as user tiles.
			if (rows.size() > currentRow) {
				for (LetterTile tile : (ArrayList<LetterTile>)rows.get(currentRow)) {
					tile.setType(LetterTile.TileType.eUser);
				}
			}
			// With bottom 125 and tileSize 90, the bank sits at y = 125 + 17 = 142.
			int centerY = boardRect.bottom + (boardRect.bottom - tileSize) / 2;
			placeTiles(bankTiles, centerY, false);
			for (LetterTile tile1 : (ArrayList<LetterTile>)bankTiles) {
				tile1.setType(LetterTile.TileType.eUser);
			}
		}
	}

	/**
	 * Lays out the selected tiles centred in boardRect and returns the index where a tile dropped
	 * at dropX would be inserted. dragged is left out of the layout, and dropX -1 means no gap.
	 * Example: with three tiles and no dragged tile, a dropX between the first and second slots
	 * returns 1 and shifts the last two right, while a dropX past every slot returns 3, meaning
	 * append.
	 */
	private int arrangeSelected(int dropX, LetterTile dragged) {
		int idx = 0;
		// Number of tiles that stay on the board; it doubles as the append index when no gap is
		// inserted.
		int preview = selectedTiles.size() - (dragged == null ? 0 : 1);
		if (broadcastListener != null) {
			broadcastListener.onMultiSelectChanged(preview > 1);
		}
		if (preview <= 0) {
			return 0;
		}

		int count = selectedTiles.size() + (dropX == -1 ? 0 : 1) - (dragged == null ? 0 : 1);
		// count includes the gap slot and is at least 1 here because preview is positive; min
		// keeps each tile at most tileSize wide.
		int tileWidth = Math.min(tileSize, boardRect.width() / count);
		// Centres count slots in the board, offset by half a slot width.
		int startX = boardRect.left + (boardRect.width() - count * tileWidth + tileWidth) / 2;
		int cy = boardRect.top + boardRect.height() / 2;

		for (LetterTile tile : (ArrayList<LetterTile>)selectedTiles) {
			if (dragged == null || !dragged.equals(tile)) {
				int targetX = startX + idx * tileWidth;
				// Leave a gap at the drop position and report its index
				if (dropX != -1 && dropX < targetX) {
					preview = idx++;
					targetX = startX + idx * tileWidth;
					dropX = -1;
				}

				tile.setSize(tileWidth - 1, tileSize - 1);
				tile.moveTo(targetX, cy, true);
				idx++;
			}
		}

		return preview;
	}

	/**
	 * Centres the tiles across the full screen width, each min(tileSize, screenWidth / size) wide
	 * minus one pixel, and clears their highlight; animate sets a start position and calls
	 * startDragging instead of placing them directly.
	 */
	private void placeTiles(ArrayList tiles, int y, boolean animate) {
		if (tiles != null && tiles.size() != 0) {
			int tileWidth = Math.min(tileSize, screenWidth / tiles.size());
			int startX = (screenWidth - tiles.size() * tileWidth) / 2;
			int idx = 0;

			for (LetterTile tile : (ArrayList<LetterTile>)tiles) {
				tile.setHighlighted(false);
				int x = startX + idx * tileWidth;
				tile.setSize(tileWidth - 1, tileSize - 1);
				if (animate) {
					tile.setStartPosition(x, y);
					tile.startDragging();
				} else {
					tile.setPosition(x, y);
				}

				idx++;
			}
		}

	}

	private int tileSize;

	private void updateLayout() {
		// Integer division comes first: width 700 gives 100 * 0.9 = 90, so seven tiles use 630
		// pixels.
		tileSize = (int)((float)(screenWidth / wordCount) * 0.9F);
		// Half the spare width serves as margin: 700 gives 35, the board becomes (17, 17, 683,
		// 125), and the track line lies at y = 125 + 35 + 90 = 250.
		int boardX = (screenWidth - tileSize * wordCount) / 2;
		int boardY = boardX;
		int boardW = screenWidth;
		int boardH = tileSize + boardX;
		boardRect.set(boardX / 2, boardY / 2, boardW - boardX / 2, boardH);

		int trackY = boardRect.bottom + boardX + tileSize;
		trackPath.reset();
		trackPath.moveTo(0, trackY);
		trackPath.lineTo(screenWidth, trackY);
		trackPath.close();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Ends the render loop after its current frame; the thread is not joined.
		running = false;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Re-layout runs under the monitor with lockDepth raised, so the render thread neither
		// draws nor runs at the same time.
		if (screenWidth != width || screenHeight != height) {
			synchronized (this) {
			lockDepth++;
			screenWidth = width;
			screenHeight = height;
			updateLayout();
			layoutRows();
			lockDepth--;
			}
		}

		try {
			// Replaces the background with the resource scaled to the new surface size, recycling
			// the old bitmap and also the unscaled source when scaling made a copy; decode
			// failures are ignored.
			if (background != null && !background.isRecycled()) {
				background.recycle();
			}

			Bitmap skyBg = BitmapFactory.decodeResource(getResources(), R.drawable.plain_sky_cloudy_bg);
			if (skyBg != null) {
				Bitmap scaled = Bitmap.createScaledBitmap(skyBg, screenWidth, screenHeight, false);
				background = scaled;
				if (scaled != skyBg && !skyBg.isRecycled()) {
					skyBg.recycle();
				}
			}
		} catch (Exception e) {
		}

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Each surface creation starts a new render thread; running is set before start so the
		// loop does not exit at once after an earlier surfaceDestroyed.
		spell_seven_draw_word painter = this;
		Thread thread = new Thread(painter);
		running = true;
		thread.start();
	}

	/**
	 * Creates the empty tile lists, the grey board outline paint and the magenta track paint,
	 * registers for surface callbacks, and loads the typeface and the three filler alphabets that
	 * generateWords relies on.
	 */
	private void initViews(Context context) {
		rows = null;
		bankTiles = new ArrayList();
		bankTiles.clear();
		selectedTiles = new ArrayList();
		selectedTiles.clear();
		effects = new ArrayList();
		boardRect = new Rect();
		gridPaint = new Paint();
		gridPaint.setStrokeWidth(3.0F);
		gridPaint.setColor(Color.GRAY);
		gridPaint.setStyle(Paint.Style.STROKE);
		trackPath = new Path();
		highlightPaint = new Paint();
		highlightPaint.setStrokeWidth(3.0F);
		highlightPaint.setColor(Color.MAGENTA);
		highlightPaint.setAntiAlias(true);
		highlightPaint.setDither(true);
		highlightPaint.setStyle(Paint.Style.STROKE);
		highlightPaint.setStrokeJoin(Paint.Join.ROUND);
		highlightPaint.setStrokeCap(Paint.Cap.ROUND);
		highlightPaint.setStrokeWidth(6.0F);
		// Stamps a circle six pixels across every 12 pixels along the track, rotated to follow the
		// path.
		Path effectPath = new Path();
		effectPath.addCircle(3.0F, 3.0F, 3.0F, Path.Direction.CCW);
		highlightPaint.setPathEffect(new PathDashPathEffect(effectPath, 12.0F, 6.0F, PathDashPathEffect.Style.ROTATE));
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);
		typeface = AppUtil.getCustomTypeface(context);
		hiraganaChars = context.getString(R.string.test_hiragana_chars);
		katakanaChars = context.getString(R.string.test_katakana_chars);
		chineseChars = context.getString(R.string.test_china_chars);
	}

	/**
	 * Stops running tiles and empties each row list but keeps the row entries and the bank;
	 * selections and effects are dropped and currentRow returns to 0.
	 */
	protected void clearBoard() {
		currentRow = 0;
		Iterator rowIterator = null;
		if (rows != null) {
			rowIterator = rows.iterator();

			while (rowIterator.hasNext()) {
				ArrayList row = (ArrayList) rowIterator.next();
				Iterator tileIterator = row.iterator();

				while (tileIterator.hasNext()) {
					LetterTile tile = (LetterTile) tileIterator.next();
					if (tile != null && tile.isRunning()) {
						tile.stop();
					}
				}

				row.clear();
			}
		}

		if (selectedTiles != null) {
			selectedTiles.clear();
		}

		if (effects != null) {
			effects.clear();
		}

	}

	@Override
	public void run() {
		// The 50 ms sleep gives about twenty frames per second.
		while (running) {
			Canvas canvas = null;

			try {
				SurfaceHolder holder = surfaceHolder;
				if (holder != null && holder.getSurface().isValid()) {
					Thread.sleep(50L);
					// Frames are skipped, not waited on, while a rebuild holds lockDepth above
					// zero; drawing happens under the same monitor that the synchronized mutators
					// use.
					if (lockDepth <= 0) {
						canvas = surfaceHolder.lockCanvas();
						synchronized (this) {
						canvas.drawBitmap(background, 0, 0, null);
						if (boardRect != null) {
							canvas.drawRect(boardRect, gridPaint);
							canvas.drawPath(trackPath, highlightPaint);
						}

						// Resting tiles first, moving tiles on top
						if (rows != null && !rows.isEmpty()) {
							Iterator rowIterator = rows.iterator();

							ArrayList row;
							Iterator tileIterator;

							while (rowIterator.hasNext()) {
								row = (ArrayList) rowIterator.next();
								if (row != null && !row.isEmpty()) {
									for (tileIterator = row.iterator(); tileIterator.hasNext(); ) {
										LetterTile tile1 = (LetterTile) tileIterator.next();
										if (!tile1.isMoving()) {
											tile1.draw(canvas);
										}
									}

									for (tileIterator = row.iterator(); tileIterator.hasNext(); ) {
										LetterTile tile = (LetterTile) tileIterator.next();
										if (tile.isMoving()) {
											tile.draw(canvas);
										}
									}
								}
							}
						}

						if (bankTiles != null && !bankTiles.isEmpty()) {
							Iterator bankIterator = bankTiles.iterator();

							LetterTile tile;
							while (bankIterator.hasNext()) {
								tile = (LetterTile) bankIterator.next();
								if (!tile.isMoving()) {
									tile.draw(canvas);
								}
							}

							bankIterator = bankTiles.iterator();

							while (bankIterator.hasNext()) {
								tile = (LetterTile) bankIterator.next();
								if (tile.isMoving()) {
									tile.draw(canvas);
								}
							}
						}

						if (selectedTiles != null && !selectedTiles.isEmpty()) {
							Iterator selectedIterator = selectedTiles.iterator();

							while (selectedIterator.hasNext()) {
								LetterTile selectedTile = (LetterTile) selectedIterator.next();
								selectedTile.draw(canvas);
							}
						}

						// Expired effects are removed through the iterator, which keeps the
						// iteration valid.
						if (effects != null && !effects.isEmpty()) {
							Iterator effectIterator = effects.listIterator();

							while (effectIterator.hasNext()) {
								FloatingText text = (FloatingText) effectIterator.next();
								if (text.isAlive()) {
									text.draw(canvas);
								} else {
									effectIterator.remove();
								}
							}
						}
						}
					}
				}
			} catch (Exception e) {
			} finally {
				// Posts the canvas whenever one was locked, even after an exception, so the
				// surface is not left locked.
				if (canvas != null && surfaceHolder != null) {
					surfaceHolder.unlockCanvasAndPost(canvas);
				}

			}
		}

	}

	/**
	 * Re-measures when a size is known, then builds a new set of words, with lockDepth raised for
	 * the whole rebuild.
	 */
	public synchronized void startRound() {
		lockDepth++;
		if (screenWidth > 0) {
			updateLayout();
		}

		generateWords();
		lockDepth--;
	}

	/**
	 * Sends every selected tile back to its current row or bank slot, sizing it as placeTiles
	 * would for that list, then empties the selection; the outer loop runs exactly once.
	 */
	public synchronized void refreshTiles() {
		lockDepth++;
		Iterator tileIterator = selectedTiles.iterator();

		while (true) {
			while (tileIterator.hasNext()) {
				LetterTile tile = (LetterTile) tileIterator.next();
				int targetSize = tileSize;
				ArrayList row = (ArrayList) rows.get(currentRow);
				if (row.contains(tile)) {
					targetSize = Math.min(tileSize, screenWidth / row.size());
				} else if (bankTiles.contains(tile)) {
					targetSize = Math.min(tileSize, screenWidth / bankTiles.size());
				}

				tile.setSize(targetSize - 1, tileSize - 1);
				tile.startDragging();
			}

			selectedTiles.clear();
			lockDepth--;
			return;
		}
	}

	/**
	 * Stops the render loop, detaches from surface callbacks, clears the board and recycles the
	 * background.
	 */
	public void release() {
		running = false;
		if (surfaceHolder != null) {
			surfaceHolder.removeCallback(this);
		}

		clearBoard();
		if (background != null && !background.isRecycled()) {
			background.recycle();
		}

		background = null;
	}

	public spell_seven_draw_word(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews(context);
	}

	/**
	 * For each character of text, marks the first unmarked tile with that letter, looking in the
	 * current row before the bank. Returns the number of marked tiles, which equals text.length()
	 * on success, or -1 for text shorter than two characters, no current row, or any unmatched
	 * character; marks made before a failure stay set. Example: row c,a,t with bank s gives 4 for
	 * cats and -1 for catt.
	 */
	public int matchText(String text) {
		if (text.length() > 1 && rows.size() > currentRow) {
			ArrayList matchedCount = (ArrayList) rows.get(currentRow);

			for (LetterTile result : (ArrayList<LetterTile>)matchedCount) {
				result.setHighlighted(false);
			}

			for (LetterTile founds : (ArrayList<LetterTile>)bankTiles) {
				founds.setHighlighted(false);
			}

			int count = 0;
			int i;
			boolean found;
			for (i = 0; i < text.length(); ++i) {
				char ch = text.charAt(i);
				found = false;

				Iterator iterator = matchedCount.iterator();

				LetterTile tile;
				while (iterator.hasNext()) {
					tile = (LetterTile) iterator.next();
					if (!tile.isHighlighted() && tile.getLetter() == ch) {
						tile.setHighlighted(true);
						count++;
						found = true;
						break;
					}
				}

				if (!found) {
					iterator = bankTiles.iterator();

					while (iterator.hasNext()) {
						tile = (LetterTile) iterator.next();
						if (!tile.isHighlighted() && tile.getLetter() == ch) {
							tile.setHighlighted(true);
							count++;
							found = true;
							break;
						}
					}
				}

				if (!found) {
					return -1;
				}
			}

			return count;
		} else {
			return -1;
		}
	}

	/**
	 * Counts the tiles in all rows; the bank is excluded.
	 */
	int getSpellLetters() {
		int result = 0;
		if (rows != null && rows.size() != 0) {
			Iterator rowIterator = rows.iterator();

			while (rowIterator.hasNext()) {
				ArrayList row = (ArrayList) rowIterator.next();
				if (row != null) {
					result += row.size();
				}
			}
		}

		return result;
	}

	/**
	 * Reads the board letters in selection order, or returns an empty string when nothing is
	 * selected.
	 */
	public String getText() {
		if (selectedTiles.size() == 0) {
			return "";
		} else {
			StringBuilder sb = new StringBuilder();
			Iterator tileIterator = selectedTiles.iterator();

			while (tileIterator.hasNext()) {
				LetterTile selectedTile = (LetterTile) tileIterator.next();
				sb.append(selectedTile.getLetter());
			}

			return sb.toString();
		}
	}

	/**
	 * Returns the live list, in collection order rather than row order.
	 */
	public ArrayList<Map<String, String>> getWordList() {
		return wordMaps;
	}

	/**
	 * Subtraction cannot overflow because both lengths are non-negative.
	 */
	private static int compareLength(String a, String b) {
		return a.length() - b.length();
	}

	/**
	 * Commits the selection as the current row: selected tiles leave the bank, the row's
	 * unselected tiles join it, and the selection animates to the row's y as layoutRows computes
	 * it. The selection list itself becomes the row, so a fresh list is needed afterwards or later
	 * picks would change the committed row.
	 */
	synchronized void submitRow() {
		lockDepth++;
		Iterator tileIterator = bankTiles.listIterator();

		while (tileIterator.hasNext()) {
			LetterTile tile = (LetterTile) tileIterator.next();
			if (selectedTiles.contains(tile)) {
				tileIterator.remove();
			}
		}

		tileIterator = ((ArrayList) rows.get(currentRow)).iterator();

		while (tileIterator.hasNext()) {
			LetterTile tile = (LetterTile) tileIterator.next();
			if (!selectedTiles.contains(tile)) {
				bankTiles.add(tile);
			}
		}

		int startY = boardRect.bottom + tileSize + tileSize + tileSize * currentRow;
		placeTiles(selectedTiles, startY, true);

		for (LetterTile tile : (ArrayList<LetterTile>)selectedTiles) {
			tile.setType(LetterTile.TileType.eComputer);
			tile.setSelected(true);
		}

		rows.set(currentRow, selectedTiles);
		startY = boardRect.bottom + (boardRect.bottom - tileSize) / 2;
		placeTiles(bankTiles, startY, true);
		selectedTiles = new ArrayList();
		selectedTiles.clear();
		++currentRow;
		if (rows.size() > currentRow) {
			for (LetterTile tile : (ArrayList<LetterTile>)rows.get(currentRow)) {
				tile.setType(LetterTile.TileType.eUser);
			}
		}

		lockDepth--;
	}

	private void addEffect(int score, int endX, int endY, int startOffset) {
		// The text starts startOffset above the end point and finishes at it.
		effects.add(new FloatingText().setScore(score, tileSize).setStart(endX, endY - startOffset).setEnd(endX, endY).start());
	}

	public void showEffectAtCenter(int score) {
		// Starts at the board's top edge and ends at its bottom, horizontally centred.
		addEffect(score, boardRect.centerX(), boardRect.bottom, boardRect.height());
	}

	public void setBroadcastListener(BroadcastListener listener) {
		broadcastListener = listener;
	}

	private long touchDownTime;
	private int touchDownX;

	/**
	 * A tap is under 200 ms from the down event with at most 25 pixels of travel on each axis.
	 */
	private boolean isTap(float startX, float endX, float startY, float endY) {
		long duration = System.currentTimeMillis() - touchDownTime;
		return duration < 200L
				&& Math.abs(startX - endX) <= 25.0F
				&& Math.abs(startY - endY) <= 25.0F;
	}
	private int touchDownY;
	private LetterTile pressedTile = null;
	private boolean touchActive = false;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (inputLocked) {
			return true;
		}
		int ex = (int)event.getX();
		int ey = (int)event.getY();


		switch (event.getAction()) {
			// Picks the tile nearest the touch among the current row and then the bank, skipping
			// tiles that report -1; on a tie the earlier tile wins, so the row beats the bank.
			// Returning false when nothing is hit means Android does not deliver the rest of the
			// gesture.
			case android.view.MotionEvent.ACTION_DOWN:
				if (!touchActive) {
					touchActive = true;
					touchDownTime = System.currentTimeMillis();
					touchDownX = ex;
					touchDownY = ey;
					pressedTile = null;


					int closestDist = -1;

					for (LetterTile tile : (ArrayList<LetterTile>)rows.get(currentRow)) {
						int dist = tile.distanceTo(ex, ey);
						if (dist != -1 && (closestDist == -1 || closestDist > dist)) {
							pressedTile = tile;
							closestDist = dist;
						}
					}

					for (LetterTile tile : (ArrayList<LetterTile>)bankTiles) {
						int dist = tile.distanceTo(ex, ey);
						if (dist != -1 && (closestDist == -1 || closestDist > dist)) {
							pressedTile = tile;
							closestDist = dist;
						}
					}

					if (pressedTile != null) {
						pressedTile.setSettled(true);

					}

					if (pressedTile == null) touchActive = false;
					return pressedTile != null;
				}
				// A second down while a touch is active is handled like a move
			case android.view.MotionEvent.ACTION_MOVE:
				// The pressed tile follows the finger, and the board reflows with a gap only while
				// the tile overlaps boardRect.
				if (pressedTile != null) {
					pressedTile.moveTo(ex, ey, false);
					arrangeSelected(pressedTile.intersects(boardRect) ? ex : -1, selectedTiles.contains(pressedTile) ? pressedTile : null);
				}

				return true;

			case android.view.MotionEvent.ACTION_UP:
				int width;
				ArrayList row;
				if (touchActive && isTap(touchDownX, ex, touchDownY, ey)) {
					// A tap toggles the tile in or out of the selection
					if (pressedTile != null && !pressedTile.isDragging()) {
						if (selectedTiles.contains(pressedTile)) {
							selectedTiles.remove(pressedTile);
							arrangeSelected(-1, null);
							pressedTile.startDragging();
							width = tileSize;
							row = (ArrayList) rows.get(currentRow);
							if (row.contains(pressedTile)) {
								width = Math.min(tileSize, screenWidth / row.size());
							} else if (bankTiles.contains(pressedTile)) {
								width = Math.min(tileSize, screenWidth / bankTiles.size());
							}

							pressedTile.setSize(width - 1, tileSize - 1);
						} else {
							selectedTiles.add(selectedTiles.size(), pressedTile);
							arrangeSelected(-1, null);
						}
					}
				} else if (pressedTile != null) {
					int count;
					// The insertion index is computed with the tile excluded, so the tile is
					// removed before being inserted there; the final arrange closes the gap.
					if (pressedTile.intersects(boardRect)) {
						if (selectedTiles.contains(pressedTile)) {
							count = arrangeSelected(ex, pressedTile);
							selectedTiles.remove(pressedTile);
						} else {
							count = arrangeSelected(ex, null);
						}

						selectedTiles.add(count, pressedTile);
						pressedTile.setSettled(false);
						arrangeSelected(-1, null);
					} else {
						// A tile dropped off the board leaves the selection and returns to its row
						// or bank slot.
						if (selectedTiles.contains(pressedTile)) {
							selectedTiles.remove(pressedTile);
							arrangeSelected(-1, null);
						}

						pressedTile.startDragging();
						width = tileSize;
						row = (ArrayList) rows.get(currentRow);
						if (row.contains(pressedTile)) {
							width = Math.min(tileSize, screenWidth / row.size());
						} else if (bankTiles.contains(pressedTile)) {
							width = Math.min(tileSize, screenWidth / bankTiles.size());
						}

						pressedTile.setSize(width - 1, tileSize - 1);
					}
				}

				// Cleared on every up event so the next down starts a new gesture.
				touchActive = false;
				return true;
		}

		return true;
	}
}
