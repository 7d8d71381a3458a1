/*
 * Paints a scaled live copy of another view into this one, fitting the source's width or, with
 * fitHeight, its height. onDraw draws the source onto this view's canvas, then schedules the next
 * redraw after updateInterval milliseconds for as long as the view stays attached, so the copy
 * refreshes on that timer.
 */
package com.ss.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class MirrorView extends View {
	private static Rect dummy = new Rect();
	
	public MirrorView(Context context) {
		super(context);
	}
	
	public MirrorView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MirrorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public View getView() {
		return src;
	}
	
	public void setView(View src) {
		this.src = src;
		postInvalidate();
	}
	
	public void setView(View src, boolean fitHeight) {
		this.src = src;
		this.fitHeight = fitHeight;
		postInvalidate();
	}
	
	public void setUpdateInterval(long ms) {
		updateInterval = ms;
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attatchedToWindow = true;
		postInvalidate();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		attatchedToWindow = false;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Skips drawing while no part of this view is visible on screen; the redraw timer below
		// keeps running.
		if (src != null && getGlobalVisibleRect(dummy)) {
			super.onDraw(canvas);
			canvas.save();
			
			int w = getWidth();
			int h = getHeight();
			int sw = src.getWidth();
			int sh = src.getHeight();
			
			if (sw > 0 && sh > 0) {
				// A uniform scale makes the source's width, or height with fitHeight, fill this
				// view; e.g. w 200 and sw 800 give 0.25. The translate is in source units and
				// undoes its scroll.
				float f = fitHeight ? (h / (float) sh) : (w / (float) sw);
				canvas.scale(f, f);
				canvas.translate(-src.getScrollX(), -src.getScrollY());
			}
			
			src.draw(canvas);
			
			canvas.restore();
		}
		
		// keep redrawing periodically while attached
		if (attatchedToWindow) {
			postInvalidateDelayed(updateInterval);
		}
	}
	
	private View src;
	private boolean fitHeight = false;
	private long updateInterval = 1000L;
	
	private boolean attatchedToWindow = false;
}
