/*
 * Loads one character's SVG from a zipped asset and turns it into measured, resampled paths in
 * view coordinates. loadGlyph has to succeed before renderPaths is called. renderPaths renders the
 * SVG into a Canvas subclass that records each drawPath call as a MeasuredPath instead of drawing
 * it. Each recorded path gets a copy of the base paint with a color from a fixed cycle. The same
 * list object is cleared and returned on every render.
 */
package com.welraNix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import com.caverock.androidsvg.PreserveAspectRatio;
import com.caverock.androidsvg.SVG;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SvgGlyphLoader {
	public static class MeasuredPath {
		/**
		 * Shared by all instances, so one Region is reused for every bounds computation.
		 */
		private static final Region scratchRegion = new Region();

		/**
		 * A clip spanning the 16-bit range that paths are scan-converted in keeps setPath from
		 * cutting the bounds; a wider one is slow, and one spanning the whole int range is empty.
		 */
		private static final Region clipRegion = new Region(Short.MIN_VALUE, Short.MIN_VALUE, Short.MAX_VALUE, Short.MAX_VALUE);

		public final float length;

		public final Path path;

		public final Rect bounds;

		public final Paint paint;

        public MeasuredPath(Path path, Paint paint, boolean measure) {
			this.paint = paint;

			PathMeasure pathMeasure = new PathMeasure(path, false);
			// PathMeasure reports the length of its first contour, and DrawPathView's dash reveal
			// is based on this value.
			length = pathMeasure.getLength();

			if (measure) {
				// Resample the path as a polyline with one point per unit of length
				float[] pos = new float[2];
				float[] tan = new float[2];
				float offset = 0;
				this.path = new Path();

				// Points are taken at whole-unit offsets below length: a length of 3.5 gives
				// offsets 0, 1, 2 and 3, and an empty path gives an empty polyline.
				while (offset < length) {
					pathMeasure.getPosTan(offset, pos, tan);
					if (offset == 0)
						this.path.moveTo(pos[0], pos[1]);
					else
						this.path.lineTo(pos[0], pos[1]);
					offset++;
				}			
			} else {
				this.path = path;	
			}

			Region region = scratchRegion;
			region.setPath(this.path, clipRegion);
			bounds = region.getBounds();
		}
	}

	public interface OnGlyphLoadedListener {
		void onLoaded();
	}

	private final List paths = new ArrayList();

	private final Paint basePaint;

	private SVG svg;

	public List renderPaths(int width, int height, int[] documentBounds) {
		paths.clear();

		// Captures every path the SVG draws instead of rasterizing it
		final Canvas canvas = new Canvas() {
			private final Matrix matrix = new Matrix();
			private int[] colors = new int[] {
					0xff000000, 0xff0000ff, 0xff00ff00, 0xffff00ff, 0xffff0000, 0xff00ffff, 0xffffff00
			};

			// Text is dropped, so only path geometry is collected.
			@Override public void drawText(String text, float x, float y, Paint paint) {}

			// Reports the requested size, since this Canvas has no bitmap to supply one.
			@Override public int getWidth() {
				return width;
			}

			@Override public int getHeight() {
				return height;
			}

			@Override
			public void drawPath(Path path, Paint paint) {
				Path copy = new Path();

				// The matrix holds the translate and scale set below plus any transforms the SVG
				// renderer adds, so the copy ends up in view pixels.
				getMatrix(matrix);
				path.transform(matrix, copy);

				paint = new Paint(basePaint);
				// Colors cycle through seven entries by path index, so the eighth path reuses the
				// first color.
				paint.setColor(colors[paths.size() % colors.length]);

				paths.add(new MeasuredPath(copy, paint, true));
			}
		};

		RectF svgBounds = this.svg.getDocumentViewBox();

		float scaleX = (float) width / svgBounds.width();
		float scaleY = (float) height / svgBounds.height();
		// Fits the view box inside the area, keeping its aspect ratio, and centers it: a 100x100
		// box in 400x600 gives scale 4, translateX 0, translateY 100 and documentBounds 0, 100,
		// 400, 500.
		float scale = Math.min(scaleX, scaleY);
		float translateX = ((float) width - svgBounds.width() * scale) / 2.0f;
		float translateY = ((float) height - svgBounds.height() * scale) / 2.0f;

		canvas.translate(translateX, translateY);
		canvas.scale(scale, scale);

		documentBounds[0] = (int) (svgBounds.left * scale + translateX);
		documentBounds[1] = (int) (svgBounds.top * scale + translateY);
		documentBounds[2] = (int) (svgBounds.right * scale + translateX);
		documentBounds[3] = (int) (svgBounds.bottom * scale + translateY);

		svg.renderToCanvas(canvas, new RectF(0, 0, width, height));
		return paths;
	}

	public SvgGlyphLoader(Paint basePaint) {
		this.basePaint = basePaint;
	}

	public void loadGlyph(Context cx, char c, OnGlyphLoadedListener listener) {
		// A loader keeps the first glyph it loads, and later calls return at once without calling
		// the listener.
		if (svg != null) 
			return;

		// Five-digit lowercase hex of the char; 'A' gives 00041.svg.
		String fileName = String.format("%05x.svg", Integer.valueOf(c));
		
		InputStream is;
		// Any I/O or parse failure is swallowed, which leaves svg unset and the listener uncalled.
		try {
			is = cx.getAssets().open("svg.zip");

			ZipInputStream zis = new ZipInputStream(is);
			ZipEntry entry;

			while ((entry = zis.getNextEntry()) != null) {

				if (entry.isDirectory()) {
					continue;
				}
				String entryName = entry.getName();		
				if (entryName.length() < fileName.length()) continue;

				// A suffix match, so entries inside folders in the archive also match.
				if (entryName.endsWith(fileName)) {
					svg = SVG.getFromInputStream(zis);
					// UNSCALED stops the renderer from refitting the document, so the translate
					// and scale in renderPaths set its placement.
					svg.setDocumentPreserveAspectRatio(PreserveAspectRatio.UNSCALED);
					// Called synchronously on the caller's thread, before the zip stream is
					// closed.
					listener.onLoaded();

					zis.close();
					break;
				}
			}
			is.close();
		} catch (Exception e) {
		}
	}
}
