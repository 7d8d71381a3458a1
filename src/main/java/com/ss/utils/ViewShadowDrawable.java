/*
 * Draws a blurred, tinted shadow shaped like a source View. The first draw after a bounds or alpha
 * change renders the view's coverage into an ALPHA_8 bitmap. It then blurs that bitmap with a
 * BlurMaskFilter in the shadow color into an ARGB cache. Later draws only copy the cache with the
 * current color filter. getPadding reports how far the view is shifted inside the bounds, so the
 * bounds must be the view size plus that padding for the shadow to fit.
 */
package com.ss.utils;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@SuppressWarnings("WeakerAccess")
public class ViewShadowDrawable extends Drawable {
    private Paint paint = new Paint();

    private int color;
    private View src;
    private ColorFilter colorFilter;
    private int radius;
    private int offsetX;
    private int offsetY;

    /**
     * Sized from the bounds; null means the cache must be rebuilt on the next draw.
     */
    private Bitmap cachedBitmap;

    public ViewShadowDrawable(View src, int color, int radius, int offsetX, int offsetY) {
        this.src = src;
        this.color = color;
        this.radius = radius;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        // The cache has the old bounds' size, so it is dropped.
        cachedBitmap = null;

    }

    @Override
    public boolean getPadding(@NonNull Rect padding) {
        // Matches the translate in draw. Example: radius 10 and offset (2, 4) give left 8, top 6,
        // right 12 and bottom 14.
        padding.set(radius - offsetX, radius - offsetY, radius + offsetX, radius + offsetY);
        return true;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        if (cachedBitmap == null) {
            try {
                // Empty bounds make createBitmap throw; the catch leaves the cache null, so
                // nothing is drawn and the build is retried on the next draw.
                Bitmap originalBitmap = Bitmap.createBitmap(getBounds().width(), getBounds().height(), Bitmap.Config.ALPHA_8);


                Canvas paperCanvas = new Canvas(originalBitmap);
                paperCanvas.save();

                // Shifting by the radius keeps the blur's spread past the left and top edges
                // inside the bitmap, and the offset adds the shadow's displacement.
                paperCanvas.translate(radius + offsetX, radius + offsetY);
                src.draw(paperCanvas);
                paperCanvas.restore();

                cachedBitmap = Bitmap.createBitmap(getBounds().width(), getBounds().height(), Bitmap.Config.ARGB_8888);
                paperCanvas.setBitmap(cachedBitmap);

                // The ALPHA_8 source holds only coverage, so drawing it with this paint fills the
                // silhouette with the shadow color, blurred by radius.
                BlurMaskFilter filter = new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL);
                paint.reset();
                paint.setAntiAlias(true);
                paint.setColor(color);
                paint.setMaskFilter(filter);
                paint.setFilterBitmap(true);

                paperCanvas.drawBitmap(originalBitmap, 0, 0, paint);

                originalBitmap.recycle();

            } catch (Exception ignore) {
            }
        }

        if (cachedBitmap != null) {
            paint.reset();
            paint.setAntiAlias(true);
            // The color filter is applied here rather than baked into the cache, so setColorFilter
            // needs no rebuild.
            paint.setColorFilter(colorFilter);
            canvas.drawBitmap(cachedBitmap, 0, 0, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Only the alpha of the shadow color changes. color is read only when the cache is
        // rebuilt, so the cache is dropped.
        color = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
        cachedBitmap = null;
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        this.colorFilter = colorFilter;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
