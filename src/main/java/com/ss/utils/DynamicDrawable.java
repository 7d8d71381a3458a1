/*
 * Base for drawables whose image changes over time: subclasses hold the current drawable and
 * decide when and how to refresh it. Each draw starts a low-priority thread to update when
 * shouldUpdate asks for one, draws the current drawable with the stored alpha and color filter,
 * and schedules the next redraw after getNextUpdateDelay through the nearest View in the callback
 * chain. A static map keyed by getPreloadedKey keeps weak references to the last drawn image, so
 * an instance with the same key can show it before its own first update finishes.
 */
package com.ss.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public abstract class DynamicDrawable extends Drawable implements Trimmable {

    /**
     * Shared by all instances; weak values let drawables be collected, and no key is ever removed
     * here.
     */
    private static HashMap<String, WeakReference<Drawable>> preloaded = new HashMap(30);
    private Context appContext;
    private boolean trim;
    private int alpha = 0xff;
    private ColorFilter cf;
    private AdaptiveIconCustomizer adaptiveIconCustomizer;

    public DynamicDrawable (Context context) {
        // Only the application context is kept, so the drawable holds no activity.
        appContext = context.getApplicationContext();
    }

    protected Context getContext () {
        return appContext;
    }

    @Override
    public void trim (Context context) {
        // Trims once; later calls do nothing, and every later update is trimmed too in draw's
        // worker thread.
        if (!trim) {
            trim = true;
            trimCurrentDrawable();
        }
    }

    @Override
    public int getIntrinsicWidth () {
        // -1 is the Drawable convention for no intrinsic size.
        return getCurrentDrawable() != null ? getCurrentDrawable().getIntrinsicWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight () {
        return getCurrentDrawable() != null ? getCurrentDrawable().getIntrinsicHeight() : -1;
    }

    /**
     * A single shared Runnable, so removeCallbacks can cancel a pending redraw before a new one is
     * posted.
     */
    private Runnable invalidate = new Runnable() {
        @Override
        public void run () {
            invalidateSelf();
        }
    };

    private void postInvalidate (long delay) {
        Drawable.Callback callback = getCallback();
        // Walks up through wrapping drawables to the View that hosts this one; if the chain ends
        // without a View, nothing is scheduled.
        while (callback != null) {
            if (callback instanceof View) {
                View view = (View) callback;
                view.removeCallbacks(invalidate);
                view.postDelayed(invalidate, delay);
                break;
            } else if (callback instanceof Drawable) {
                callback = ((Drawable) callback).getCallback();
            } else
                break;
        }
    }

    @Override
    public void draw (Canvas canvas) {
        if (appContext != null) {
            if (shouldUpdate()) {
                // Each draw for which shouldUpdate returns true starts a new thread;
                // updateDrawable and trimCurrentDrawable run on it, off the drawing thread.
                Thread thread = new Thread() {
                    @Override
                    public void run () {
                        try {
                            boolean updated = updateDrawable();
                            if (updated) {
                                if (trim)
                                    trimCurrentDrawable();
                                // Redraws at once only when the image actually changed; an
                                // exception from the update is swallowed and the old image stays.
                                postInvalidate(0);
                            }
                        } catch (Exception e) {
                        }
                    }
                };
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.start();
            }

            Drawable drawable = getCurrentDrawable();
            // While the subclass has nothing yet, falls back to the drawable last drawn under the
            // same key, if it has not been collected.
            if (drawable == null) {
                WeakReference<Drawable> preloadedRef = preloaded.get(getPreloadedKey());
                if (preloadedRef != null)
                    drawable = preloadedRef.get();
            } else {
                // Each draw with a current drawable refreshes the cache entry for this key.
                preloaded.put(getPreloadedKey(), new WeakReference<>(drawable));
            }
            if (drawable != null) {
                // Bounds, alpha and filter are pushed onto the inner drawable at every draw,
                // because setAlpha and setColorFilter only store the values.
                drawable.setBounds(getBounds());
                drawable.setAlpha(alpha);
                drawable.setColorFilter(cf);
                drawable.draw(canvas);
            }

            // Keeps a redraw loop going: every draw schedules the next one, replacing any that is
            // still pending.
            postInvalidate(getNextUpdateDelay());
        }
    }

    @Override
    public void setAlpha (int alpha) {
        this.alpha = alpha;
    }

    @Override
    public void setColorFilter (ColorFilter cf) {
        this.cf = cf;
    }

    @Override
    public int getOpacity () {
        return getCurrentDrawable() != null ? getCurrentDrawable().getOpacity() : PixelFormat.UNKNOWN;
    }

    protected Drawable applyAdaptiveIcon (Context context, Drawable drawable) {
        // Without a customizer the drawable passes through unchanged.
        return adaptiveIconCustomizer != null ? adaptiveIconCustomizer.applyAdaptiveIcon(context, drawable) : drawable;
    }

    public void setAdaptiveIconCustomizer (AdaptiveIconCustomizer adaptiveIconCustomizer) {
        this.adaptiveIconCustomizer = adaptiveIconCustomizer;
    }

    protected abstract Drawable getCurrentDrawable ();

    /**
     * Returns true when the current drawable changed; draw calls it on a background thread.
     */
    protected abstract boolean updateDrawable ();

    protected abstract boolean shouldUpdate ();

    protected abstract void trimCurrentDrawable ();

    protected abstract String getPreloadedKey ();

    protected abstract long getNextUpdateDelay ();

    public interface AdaptiveIconCustomizer {
        Drawable applyAdaptiveIcon (Context context, Drawable drawable);
    }
}
