/*
 * Adaptive icon whose mask outline comes from a PathFactory instead of the platform. With a
 * factory and non-empty bounds, draw paints background and foreground into an offscreen layer
 * bitmap, then fills the factory's path with a shader over that bitmap. Without a factory or layer
 * it draws as a plain AdaptiveIconDrawable. The layer, its shader and the helper canvas are reused
 * between draws. onBoundsChange replaces the layer only when the size changes, and a null shader
 * makes draw rebuild it.
 */
package com.ss.launcher.drawable;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.Drawable;

public class MyAdaptiveIconDrawable extends AdaptiveIconDrawable {
    private Paint paint;

    private Bitmap bmLayer;
    private PathFactory pathFactory;
    private BitmapShader bmShader;
    private Canvas canvas;

    public MyAdaptiveIconDrawable(Drawable backgroundDrawable, Drawable foregroundDrawable) {
        super(backgroundDrawable, foregroundDrawable);
        if (paint == null) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);
        }
    }

    public MyAdaptiveIconDrawable(Drawable backgroundDrawable, Drawable foregroundDrawable, PathFactory factory) {
        this(backgroundDrawable, foregroundDrawable);
        setPathFactory(factory);
    }

    public void setPathFactory(PathFactory factory) {
        pathFactory = factory;
        // Until onBoundsChange allocates a new layer, draw falls back to the platform rendering.
        // Bounds that are already set will not change again, so the layer is allocated here.
        bmLayer = null;
        bmShader = null;
        if (!getBounds().isEmpty()) onBoundsChange(getBounds());
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        if (bounds.isEmpty()) return;
        // Same-size bounds keep the existing layer and shader, so moving a 96x96 icon allocates
        // nothing.
        if (bmLayer == null || (bmLayer.getWidth() != bounds.width() || bmLayer.getHeight() != bounds.height())) {
            bmLayer = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
            // the shader must wrap the new layer bitmap
            bmShader = null;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (bmLayer == null || pathFactory == null) {
            super.draw(canvas);
            return;
        }

        if (bmShader == null) {
            // The shader samples the layer from 0,0, which is why the canvas is translated to the
            // bounds' corner before the path is filled.
            bmShader = new BitmapShader(bmLayer, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            paint.setShader(bmShader);
        }

        Rect bounds = getBounds();

        if (this.canvas == null) {
            this.canvas = new Canvas();
        }
        Canvas canvas2 = this.canvas;

        // Clearing to transparent stops the previous frame showing through transparent parts of
        // the layers.
        bmLayer.eraseColor(0);
        canvas2.setBitmap(bmLayer);
        Drawable bgDrawable = getBackground();
        if (bgDrawable != null) {
            bgDrawable.draw(canvas2);
        }
        Drawable fgDrawable = getForeground();
        if (fgDrawable != null) {
            fgDrawable.draw(canvas2);
        }

        canvas.save();
        canvas.translate(bounds.left, bounds.top);
        // Only the pixels inside the factory's path reach the target canvas.
        canvas.drawPath(pathFactory.createPath(bmLayer.getWidth(), bmLayer.getHeight()), paint);
        canvas.restore();
    }
}
