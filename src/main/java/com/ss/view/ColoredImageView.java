/*
 * Tints an ImageView's drawing with one of three colors, chosen by state on each draw: focused
 * first, then pressed, then the normal color. The tint uses SRC_ATOP, which colors only pixels
 * already drawn. A color with zero alpha, which is the default for all three, leaves the image
 * unchanged.
 */
package com.ss.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ColoredImageView extends ImageView {

    private int color;
    private int colorP;
    private int colorF;
    private boolean excludeBg = false;

    public ColoredImageView(Context context) {
        super(context);
    }

    public ColoredImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColoredImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getColored() {
        return color;
    }

    public void setColored(int color) {
        this.color = color;
        invalidate();
    }

    public int getFocusedColor() {
        return colorF;
    }

    public void setFocusedColor(int color) {
        this.colorF = color;
        invalidate();
    }

    public int getPressedColor() {
        return colorP;
    }

    public void setPressedColor(int color) {
        this.colorP = color;
        invalidate();
    }

    public void excludeBackground(boolean exclude) {
        this.excludeBg = exclude;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int color;
        if (isFocused()) {
            color = colorF;
        } else if (isPressed()) {
            color = colorP;
        } else {
            color = this.color;
        }
        // With excludeBg, the image is drawn into an offscreen layer first, so the tint covers
        // only the image's own pixels and not the background beneath. The layer is skipped for a
        // fully transparent color or an empty view.
        if (excludeBg && Color.alpha(color) > 0 && getWidth() > 0 && getHeight() > 0) {
            int i = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
            try {
                super.onDraw(canvas);
            } catch (IllegalArgumentException ignored) {
            }
            canvas.drawColor(color, PorterDuff.Mode.SRC_ATOP);
            canvas.restoreToCount(i);
        } else {
            try {
                super.onDraw(canvas);
            } catch (IllegalArgumentException ignored) {
            }
            // Without a layer, the tint covers every pixel drawn so far on this canvas, including
            // the background.
            canvas.drawColor(color, PorterDuff.Mode.SRC_ATOP);
        }
    }
}
