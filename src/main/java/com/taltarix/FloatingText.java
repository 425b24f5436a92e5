/*
 * Is built with chained setters (setScore, setStart, setEnd) and start(), which stamps the time.
 * isAlive and draw both measure progress from that stamp on the uptime clock, so nothing needs
 * updating between frames.
 */
package com.taltarix;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;

/**
 * A score label ("+1", "-1") that moves from a start point to an end point over about a
 * second and fades out; the game boards draw it on their canvas until it is no longer alive.
 */
class FloatingText {

	private static final long DURATION = 1000;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String text = "";
	private int startX, startY, endX, endY;
	private long startTime = -1;

	FloatingText setScore(int n, int size) {
		// Positive numbers get a plus sign, negatives carry their own minus, and 0 shows as "0" in
		// the negative colour.
		text = (n > 0 ? "+" : "") + n;
		paint.setTextSize(size);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setFakeBoldText(true);
		paint.setColor(n > 0 ? Color.rgb(0x20, 0x60, 0xD0) : Color.rgb(0xD0, 0x20, 0x20));
		return this;
	}

	FloatingText setStart(int x, int y) {
		startX = x;
		startY = y;
		return this;
	}

	FloatingText setEnd(int x, int y) {
		endX = x;
		endY = y;
		return this;
	}

	FloatingText start() {
		startTime = SystemClock.uptimeMillis();
		return this;
	}

	boolean isAlive() {
		// Before start() startTime is -1, so the label is not alive.
		return startTime >= 0 && SystemClock.uptimeMillis() - startTime < DURATION;
	}

	void draw(Canvas canvas) {
		float t = Math.min(1f, (SystemClock.uptimeMillis() - startTime) / (float) DURATION);
		// Alpha falls with t squared, slowly at first: t = 0.5 gives 255 * 0.75 = 191. Before
		// start() t is clamped to 1, so nothing shows.
		paint.setAlpha((int) (255 * (1f - t * t)));
		canvas.drawText(text, startX + (endX - startX) * t, startY + (endY - startY) * t, paint);
	}
}
