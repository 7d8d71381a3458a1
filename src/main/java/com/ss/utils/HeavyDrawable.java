/*
 * A Drawable that defers building its real content. The first draw while attached to a View pushes
 * a loadDrawable task to a shared SyncTaskThread, and that task's run step invalidates the
 * drawable. Later draws delegate to the loaded drawable with the stored bounds, alpha and colour
 * filter. Until then it draws nothing and reports sizes of -1 and opacity 0.
 */
package com.ss.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;

public abstract class HeavyDrawable extends Drawable {

	private Drawable drawable;
	private boolean loaded;
	private int alpha = 255;
	private ColorFilter cf;
	/**
	 * One thread shared by every instance, so all loads queue there.
	 */
	private static SyncTaskThread syncTaskThread = new SyncTaskThread();

	protected abstract Drawable loadDrawable(Context context);

	@Override
	public int getIntrinsicWidth() {
		return drawable != null ? drawable.getIntrinsicWidth() : -1;
	}

	@Override
	public int getIntrinsicHeight() {
		return drawable != null ? drawable.getIntrinsicHeight() : -1;
	}

	@Override
	public void draw(Canvas canvas) {
			if (getCallback() instanceof View) {
				// Setting loaded before pushing queues a single load; a load that throws is not
				// retried and draws stay empty.
				if (!loaded) {
				loaded = true;

				SyncTaskThread.SyncTask actionLoadDrawable = new SyncTaskThread.SyncTask() {
					@Override
					public void preRunInBackground() {
						// The callback is checked again because the drawable may have been
						// detached since draw.
						if (getCallback() instanceof View) {
							try {
								Context context = ((View) getCallback()).getContext();
								drawable = loadDrawable(context);
							} catch (Exception e) {
							}
						}
					}
					@Override
					public void run() {
						invalidateSelf();
					}
				};
				syncTaskThread.push(actionLoadDrawable);
			}
			if (drawable != null) {
				// The setters only store values, so they are reapplied on every draw.
				drawable.setBounds(getBounds());
				drawable.setAlpha(alpha);
				drawable.setColorFilter(cf);

				drawable.draw(canvas);
			}
		}
	}

	@Override
	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		this.cf = cf;
	}

	@Override
	public int getOpacity() {
		return drawable != null ? drawable.getOpacity() : 0;
	}
}
