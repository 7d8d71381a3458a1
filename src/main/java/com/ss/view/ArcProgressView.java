/*
 * Draws a circular progress ring. value, in percent, sets the sweep of a thick arc in the first
 * color running clockwise from 12 o'clock, and a thin 1 px arc in the second color covers the
 * rest, drawn the other way. Setters store the value or colors and invalidate.
 */
package com.ss.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ArcProgressView extends View {

    private int color1 = Color.WHITE;
    private int color2 = Color.LTGRAY;
    private int value = 25;

    private Paint paint = new Paint();
    private RectF oval = new RectF();

    public ArcProgressView(Context context) {
        super(context);
    }

    public ArcProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArcProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setColor(int color1, int color2) {
        this.color1 = color1;
        this.color2 = color2;
        invalidate();
    }

    public void setValue(int value) {
        this.value = value;
        invalidate();
    }

    public void setNull() {
        this.value = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);

        paint.setStrokeWidth(1f);

        // The radius is half the smaller content dimension, so the circle touches the padded
        // edges; the thick stroke, centered on it, spills out by half its width.
        float rout_circle = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        paint.setColor(color2);
        float centerX = (getWidth() - getPaddingLeft() - getPaddingRight() >> 1) + getPaddingLeft();
        float centerY = (getHeight() - getPaddingTop() - getPaddingBottom() >> 1) + getPaddingTop();
        oval.set(centerX - rout_circle,
                centerY - rout_circle,
                centerX + rout_circle,
                centerY + rout_circle);
        // Only values over 100 are capped. For example, value 25 gives 90 degrees, so the thick
        // arc runs from 12 to 3 o'clock and the thin one sweeps -270 from 12 back round to 3.
        float progress = (Math.min(100, value) * 360f / 100f);
        canvas.drawArc(oval, -90, progress - 360, false, paint);
        paint.setStrokeWidth(rout_circle / 10f);
        paint.setColor(color1);
        canvas.drawArc(oval, -90, progress, false, paint);

    }
}
