/*
 * Custom view that animates a character's strokes and lets the user trace over them by hand.
 * onSizeChanged asks SvgGlyphLoader for the character given to setChar. Once the glyph loads,
 * layoutGlyph turns it into measured paths sized to the view and builds a framed, dashed guide
 * grid. The phase property runs from 1 to 0 under the ObjectAnimator in animateStroke, and
 * applyDashPhase turns each value into per-path dash effects. onDraw paints the guides, then the
 * glyph, the finished strokes and the current stroke, and a shared lock keeps layout, phase
 * updates and drawing from interleaving.
 */
package com.welraNix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.belmeza.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;

public class DrawPathView extends View {

	private Paint guidePaint = null;
	/**
	 * Both guide paints stay null until layoutGlyph runs, and onDraw skips the frame and guides
	 * while they are null.
	 */
	private Paint dashedPaint = null;
	private Path guidePath = new Path();
	private OnAnimationEndListener callback;
	private char character;

	/**
	 * Public so the activity can recolor it; each glyph paint and each finished stroke starts as a
	 * copy of this paint.
	 */
	public Paint strokePaint;
	public Path currentStroke;
	public LinkedList finishedStrokes;

	/**
	 * Pixels taken off a glyph stroke's width for its white core: 0 until layoutGlyph sets it to
	 * 6dp.
	 */
	private float outlineInset = 0f;

	private final SvgGlyphLoader svgRenderer;
	private final Object lock = new Object();
	private List glyphs = new ArrayList();
	private Rect contentRect;
	private ObjectAnimator animator;
	/**
	 * Share of the glyph still hidden: 1 hides all of it and 0 shows all of it.
	 */
	private float phase;
	private float initialPhase;
	private int duration;

	public DrawPathView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DrawPathView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// glyphs is still empty here, so only the value is stored and the first reveal starts
		// fully hidden.
		setPhase(1);
		initialPhase = getPhase();
		duration = 3000;

		finishedStrokes = new LinkedList();
		currentStroke = new Path();

		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setStyle(Style.STROKE);
		strokePaint.setPathEffect(null);
		strokePaint.setStrokeCap(Cap.ROUND);

		svgRenderer = new SvgGlyphLoader(strokePaint);
	}

	/**
	 * Together with setPhase this forms the "phase" property that ObjectAnimator drives by name,
	 * so both must stay public under these names.
	 */
	public float getPhase() {
		return phase;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		synchronized (lock) {
			canvas.save();
			// Glyph coordinates are computed for the area inside the padding, so drawing is
			// shifted to match.
			canvas.translate(getPaddingLeft(), getPaddingTop());

			if (dashedPaint != null) {			
				canvas.drawRect(contentRect, guidePaint);
				canvas.drawPath(guidePath, dashedPaint);
			}

			final int len = glyphs.size();
			int i;

			for (i = 0; i < len; ++i) {
				final SvgGlyphLoader.MeasuredPath mp = (SvgGlyphLoader.MeasuredPath) glyphs.get(i);
				// The colored pass comes first; the narrower white pass below leaves only its
				// edges colored, which gives an outline.
				canvas.drawPath(mp.path, mp.paint);

				float w = mp.paint.getStrokeWidth();

				if (w - outlineInset > 0) {
					final int c = mp.paint.getColor();
					mp.paint.setStrokeWidth(w - outlineInset);
					mp.paint.setColor(Color.WHITE);
					canvas.drawPath(mp.path, mp.paint);
					// The same paint is used on every frame and carries the dash effect, so its
					// width and color must be restored.
					mp.paint.setStrokeWidth(w);
					mp.paint.setColor(c);
				}
			}

			SvgGlyphLoader.MeasuredPath mp;

			for (Iterator it = finishedStrokes.iterator(); it.hasNext();) {
				mp = (SvgGlyphLoader.MeasuredPath) it.next();
				canvas.drawPath(mp.path, mp.paint);
			}

			canvas.drawPath(currentStroke, strokePaint);
			canvas.restore();
		}
	}

	float[] posBuffer = new float[2];
	float[] tanBuffer = new float[2];

	private void layoutGlyph(int width, int height) {

		synchronized (lock) {

			int[] bounds = {0, 0, 0, 0};
			Context cx = getContext();
			float density = cx.getResources().getDisplayMetrics().density;			

			final float minDimension = Math.min(width, height);

			// Set before renderPaths because each glyph path copies this paint; an 800x600 view
			// gives 30px strokes, for user strokes too.
			strokePaint.setStrokeWidth(minDimension / 20);

			this.glyphs = svgRenderer.renderPaths(
					width - getPaddingLeft() - getPaddingRight(),
					height - getPaddingTop() - getPaddingBottom(),
					bounds);

			outlineInset = density * 6f;
			// Run now so the new glyph paints get dash effects for the current phase.
			applyDashPhase();

			contentRect = new Rect(
					bounds[0] + (int)outlineInset, 
					bounds[1] + (int)outlineInset,
					bounds[2] - (int)outlineInset,
					bounds[3] - (int)outlineInset);

			// Guide lines: both diagonals and the two center lines
			guidePath = new Path();  
			guidePath.moveTo(contentRect.left, contentRect.top);
			guidePath.lineTo(contentRect.right, contentRect.bottom);

			guidePath.moveTo(contentRect.right, contentRect.top);
			guidePath.lineTo(contentRect.left, contentRect.bottom);

			guidePath.moveTo((contentRect.left + contentRect.right)/2, contentRect.top);
			guidePath.lineTo((contentRect.left + contentRect.right)/2, contentRect.bottom);

			guidePath.moveTo(contentRect.right, (contentRect.top + contentRect.bottom)/2);
			guidePath.lineTo(contentRect.left, (contentRect.top + contentRect.bottom)/2);

			guidePaint = new Paint(strokePaint);
			guidePaint.setColor(getResources().getColor(R.color.unfocused));

			// Copied before the width and effect changes below, so it keeps only the unfocused
			// color.
			dashedPaint = new Paint(guidePaint);

			guidePaint.setStrokeWidth(4*density);
			guidePaint.setPathEffect(null); 

			dashedPaint.setStyle(Style.STROKE);
			dashedPaint.setPathEffect(new DashPathEffect(
					new float[] { 15*density, 12*density }, 0));
			dashedPaint.setStrokeWidth(1*density);
		}
	}

	// Reveals the glyph strokes in order, up to the fraction given by the phase
	private void applyDashPhase() {
		float combinedLength = 0;
		int i, len;

		for (i = 0, len = glyphs.size(); i < len; ++i) {
			final SvgGlyphLoader.MeasuredPath mp = (SvgGlyphLoader.MeasuredPath) glyphs.get(i);
			combinedLength += mp.length;
		}

		// Length left visible; paths of 100 and 50 at phase 0.5 give 75.
		float dashEffectOffset = combinedLength * (1 - phase);
		float dashEffectLength = 0;

		// Process measured paths.
		for (i = 0, len = glyphs.size(); i < len; ++i) {
			final SvgGlyphLoader.MeasuredPath mp = (SvgGlyphLoader.MeasuredPath) glyphs.get(i);

			// In that example the first path shows 75 of 100, and the second gets 75 - 100 = -25,
			// clamped to 0; at phase 0.2 the visible 120 gives 100 and 20.
			float relativeDashOffset = dashEffectOffset - dashEffectLength;
			float dashLength = Math.min(Math.max(relativeDashOffset, 0), mp.length);
			// One dash, then a gap as long as the whole path, so only the leading part shows.
			PathEffect pe = new DashPathEffect(new float[] { dashLength, mp.length }, 0);
			mp.paint.setPathEffect(pe);
			dashEffectLength += mp.length;
		}
	}

	public void finishStroke() {
		// The paint copy keeps the stroke's color fixed; measure=false stores the path as drawn.
		finishedStrokes.add(new SvgGlyphLoader.MeasuredPath(currentStroke, new Paint(strokePaint), false));		
		currentStroke = new Path();
	}

	public void clearAll() {
		currentStroke.reset();
		finishedStrokes.clear();
		invalidate();
	}       

	public void animateStroke() {
		// The field is set directly, so the dash effects catch up on the animator's first update.
		phase = initialPhase;

		if (animator == null) {
			// Created once; later calls restart the same animator from initialPhase to 0.
			animator = ObjectAnimator.ofFloat(this, "phase", phase, 0);
			animator.setDuration(duration);
			animator.start();
			animator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					if (callback != null)
						callback.onAnimationEnd();
				}

				@Override public void onAnimationCancel(Animator animation) {}
				@Override public void onAnimationStart(Animator animation) {}
			});
		} else
			animator.start();

		invalidate();
	}

	public interface OnAnimationEndListener {
		void onAnimationEnd();
	}

	public void setCallback(OnAnimationEndListener cb) {
		this.callback = cb;
	}

	@Override
	protected void onSizeChanged(int width, int height, int prevWidth, int prevHeight) {
		super.onSizeChanged(width, height, prevWidth, prevHeight);
		
		final DrawPathView self = this;

		// setChar must already have run; the glyph is laid out at this new size once it has
		// loaded.
		svgRenderer.loadGlyph(
				getContext(),
				this.character,
				new SvgGlyphLoader.OnGlyphLoadedListener() {					
					@Override
					public void onLoaded() {
						self.layoutGlyph(width, height);	
					}
				});
	}

	public void setChar(char c) {
		character = c;	
	}

	public void setPhase(float phase) {
		this.phase = phase;
		if (glyphs.size() > 0) {
			synchronized (lock) {
				applyDashPhase();
			}
			// invalidate runs outside the lock, since onDraw takes the lock itself.
			invalidate();
		}
	}
	
}
