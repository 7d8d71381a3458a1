/*
 * Rounds the corners of a FrameLayout by drawing the children first and then erasing each corner
 * outside a quarter circle. Four small alpha-only mask bitmaps, one per corner, are built lazily
 * with a shared DST_OUT paint. They stay cached until the radius changes or the view gets a new
 * non-zero size. A positive radius forces a hardware layer, so the erasing only clears this view's
 * own offscreen pixels and leaves transparent corners that show whatever lies behind.
 */
package com.ss.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Arrays;

public class RoundedFrameLayout extends FrameLayout {
    private int roundRadius;
    /**
     * Cached masks indexed 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left; a null slot is
     * rebuilt on the next draw.
     */
    private Bitmap[] cornerMask = new Bitmap[4];
    private Paint paintClear;

    public RoundedFrameLayout(Context context) {
        super(context);
    }

    public RoundedFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getRoundRadius() {
        return roundRadius;
    }

    public void setRoundRadius(int r) {
        if (this.roundRadius != r) {
            this.roundRadius = r;
            // Dropping the masks makes the next draw rebuild them at the new radius.
            Arrays.fill(cornerMask, null);
            if (this.roundRadius > 0) {
                setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else {
                setLayerType(View.LAYER_TYPE_NONE, null);
            }
            invalidate();
        }
    }

    @Override
    public void setLayerType(int layerType, Paint paint) {
        // While a radius is set, any requested layer type is replaced by a hardware layer, because
        // the DST_OUT corners need an offscreen layer to clear into.
        super.setLayerType(roundRadius > 0 ? View.LAYER_TYPE_HARDWARE : layerType, paint);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (roundRadius > 0) {
            // The radius is capped at half the shorter side so opposite masks never overlap: a 100
            // x 40 view with radius 30 uses 20.
            int r = Math.min(roundRadius, Math.min(getWidth(), getHeight()) / 2);
            canvas.drawBitmap(getCornerMask(0, r), 0, 0, getPaintClear());
            canvas.drawBitmap(getCornerMask(1, r), getWidth() - r, 0, getPaintClear());
            canvas.drawBitmap(getCornerMask(2, r), getWidth() - r, getHeight() - r, getPaintClear());
            canvas.drawBitmap(getCornerMask(3, r), 0, getHeight() - r, getPaintClear());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            Arrays.fill(cornerMask, null);
        }
    }

    private Bitmap getCornerMask(int cornerId, int radius) {
        Canvas canvas = new Canvas();
        if (cornerMask[cornerId] == null) {
            cornerMask[cornerId] = Bitmap.createBitmap(radius, radius, Bitmap.Config.ALPHA_8);
            // The mask starts fully opaque. Drawing the circle with DST_OUT clears the quarter
            // inside the arc, so only the corner region outside the arc stays opaque, and that
            // region is what dispatchDraw later erases.
            cornerMask[cornerId].eraseColor(0xFFFFFFFF);
            canvas.setBitmap(cornerMask[cornerId]);
            switch (cornerId) {
                case 0:
                    canvas.drawCircle(radius, radius, radius, getPaintClear());
                    break;
                case 1:
                    canvas.drawCircle(0, radius, radius, getPaintClear());
                    break;
                case 2:
                    canvas.drawCircle(0, 0, radius, getPaintClear());
                    break;
                case 3:
                    canvas.drawCircle(radius, 0, radius, getPaintClear());
                    break;
            }
        }
        return cornerMask[cornerId];
    }

    private Paint getPaintClear() {
        if (paintClear == null) {
            paintClear = new Paint();

            PorterDuffXfermode porterDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
            paintClear.setColor(0xFFFFFFFF);
            paintClear.setStyle(Paint.Style.FILL);
            paintClear.setAntiAlias(true);
            paintClear.setXfermode(porterDuffXfermode);
        }
        return paintClear;
    }
}
