/*
 * Fills its bounds with a single-color rounded rectangle. The bounds are kept as a float rectangle
 * for drawing and an int rectangle for the outline, and updateBounds refreshes both together. The
 * drawable alpha is combined with the color's own alpha each time it draws.
 */
package com.ss.utils;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;

/**
 * RoundRectDrawable represents a rounded rectangle shape.
 */
public class RoundRectDrawable extends Drawable {

    private final Paint mPaint;
    private float mPadding;
    private float mRadius;
    private final RectF mBoundsF;
    private final Rect mBoundsI;
    /**
     * Drawable-level alpha from 0 to 255, applied on top of the color's alpha rather than
     * replacing it.
     */
    private int mAlpha = 0xFF;
    private int mColor;

    public RoundRectDrawable(int color, float radius) {
        mRadius = radius;
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        mColor = color;
        mPaint.setColor(color);
        mBoundsF = new RectF();
        mBoundsI = new Rect();
    }

    public int getColor() {
        return mColor;
    }
    
    /**
     * An unchanged value returns early so no redraw is requested; otherwise the bounds copies are
     * refreshed and the drawable is invalidated.
     */
    void setPadding(float padding) {
        if (padding == mPadding) {
            return;
        }
        mPadding = padding;
        updateBounds(null);
        invalidateSelf();
    }

    float getPadding() {
        return mPadding;
    }

    @Override
    public void draw(Canvas canvas) {
        // Multiplies the two alphas and scales back to 0..255 with integer division: alpha 128
        // with an opaque color gives 128, and with a half-transparent color (128) gives 64.
        mPaint.setAlpha(mAlpha * Color.alpha(mColor) / 255);
        canvas.drawRoundRect(mBoundsF, mRadius, mRadius, mPaint);
    }

    /**
     * Null means the current getBounds is used, as when padding or radius change without a bounds
     * change.
     */
    private void updateBounds(Rect bounds) {
        if (bounds == null) {
            bounds = getBounds();
        }
        mBoundsF.set(bounds.left, bounds.top, bounds.right, bounds.bottom);
        mBoundsI.set(bounds);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        updateBounds(bounds);
    }

    @Override
    public void getOutline(Outline outline) {
        // Outline.setRoundRect exists only from API 21, so older versions leave the outline
        // untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            outline.setRoundRect(mBoundsI, mRadius);
        }
    }

    void setRadius(float radius) {
        if (radius == mRadius) {
            return;
        }
        mRadius = radius;
        updateBounds(null);
        invalidateSelf();
    }

    @Override
    public int getAlpha() {
        return mAlpha;
    }

    @Override
    public void setAlpha(int alpha) {
        // No invalidation is triggered here, so the new alpha shows at the next draw.
        mAlpha = alpha;
    }

    @Override
    public int getOpacity() {
        // Rounded corners leave see-through pixels, whatever the color.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // No-op
    }

    public float getRadius() {
        return mRadius;
    }

}
