/*
 * Draws a Tuner as a vertical scale near the right edge: ticks from lower at the top to upper at
 * the bottom, a needle line at the position, end labels and the current value. Ticks near the
 * needle are drawn longer by a smooth cosine bump. A drag in the right strip moves the position to
 * the nearest tick, and a tap without movement performs a click, which opens the edit dialog. DPAD
 * up and down step one tick while the view is focused.
 */
package com.ss.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.util.Locale;

public class VTuner extends Tuner {

    /**
     * Gesture state: set on ACTION_DOWN and read by the move and up events that follow.
     */
    private float touchSlop;
    private boolean moved;
    private int downY;

    public VTuner(Context context) {
        super(context);
    }

    public VTuner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VTuner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final float height = getHeight() - getPaddingTop() - getPaddingBottom();

        float range = upper - lower;

        // Ticks within a fifth of the content height from the needle are lengthened.
        float arc = height / 5;

        int textPad = 3 * getResources().getDisplayMetrics().densityDpi / 160;
        float margin = needleSize / 8f;

        // Ticks are centred half a needle width in from the right edge.
        float center = getWidth() - needleSize / 2;

        // Clamped copy, so the needle stays in range.
        float pos = position < lower ? lower : position > upper ? upper : position;

        float y;
        float incline;
        // Linear map: with top padding 0, height 400 and range 0 to 100, a position of 25 puts the
        // needle at y 100.
        float needle = getPaddingTop() + (pos - lower) * height / range;

        paint.setColor(resolvePrimeColor());
        paint.setTextSize(textSize / 2);
        paint.setTextAlign(Paint.Align.RIGHT);

        // Steps up from lower by interval, so upper gets a tick and label only when a step lands
        // on it: 0 to 100 by 5 does, 0 to 10 by 3 stops at 9.
        for (y = lower; y <= upper; y += interval) {

            float yPos = getPaddingTop() + (y - lower) / range * height;

            // Ticks at odd multiples of interval are shorter by margin/2.
            float ofs = (int)(y / interval) % 2 != 0 ? margin / 2 : 0;

            // ticks near the needle are drawn longer
            if (yPos > needle - arc && yPos <= needle) {
                // Equals 1 + 3*(1+cos(pi*d/arc))/2 for distance d from the needle: 4 at d=0, 2.5
                // at arc/2, 1 at arc.
                incline = 1 + 3f * (1f + (float)Math.sin(-Math.PI * (needle - yPos) / arc + Math.PI / 2)) / 2f;
            } else if (yPos > needle && yPos < needle + arc) {
                incline = 1 + 3f * (1f + (float)Math.sin(Math.PI * (yPos - needle) / arc + Math.PI / 2)) / 2f;
            } else {
                incline = 1;
            }

            float x = incline * (margin - ofs);

            canvas.drawLine(center - x, yPos, center + x, yPos, paint);

            final float textY = yPos + textSize / 6;

            // An end label is skipped when the needle sits exactly on that end, where the value
            // text is drawn instead.
            if (y == lower && lower != pos) {
                if (textLower == null) {
                    textLower = Integer.toString((int)lower);
                }
                canvas.drawText(textLower, center - x - textPad, textY, paint);
            }

            if (y == upper && upper != pos) {
                if (textUpper == null) {
                    textUpper = Integer.toString((int)upper);
                }
                canvas.drawText(textUpper, center - x - textPad, textY, paint);
            }
        }

        paint.setColor(resolveNeedleColor());

        float mr = margin * 4;
        canvas.drawLine(center - mr, needle, center + mr, needle, paint);

        paint.setColor(resolvePrimeColor());
        paint.setTextSize(textSize);
        // Whole values print as integers, others with two decimals in the default locale.
        int ip = (int)pos;
        if (ip == pos) {
            canvas.drawText(Integer.toString(ip), center - mr - textPad, needle + textSize / 3, paint);
        } else {
            canvas.drawText(String.format(Locale.getDefault(), "%.2f", pos), center - mr - textPad, needle + textSize / 3, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // moved starts true when the view cannot be clicked to edit, so any touch drags
                // straight away.
                touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                moved = !isEditable() || !isClickable();
                downY = (int)event.getY();
                // The gesture is kept only if it starts within two needle widths of the right
                // edge; returning false drops the events that follow.
                return (int)event.getX() >= getWidth() - needleSize * 2;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
                // Moving further than the touch slop turns a tap into a drag.
                if (!moved && Math.abs(event.getY() - downY) > touchSlop) {
                    moved = true;
                }
                if (moved) {
                    final float height = getHeight() - getPaddingTop() - getPaddingBottom();
                    float range = upper - lower;
                    // Inverse of the needle map, then snapped: y 100 with height 400 and range 0
                    // to 100 gives 25.
                    float pos = lower + (event.getY() - getPaddingTop()) / height * range;
                    pos = getTick(pos);
                    if (pos != position) {
                        setPosition(pos);
                    }
                    setPressed(false);
                } else if (event.getAction() == MotionEvent.ACTION_UP && isClickable()) {
                    performClick();
                }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        float pos;
        if (isFocused()) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (position > lower) {
                        // Moves toward lower: from 12 with interval 5 the tick is 10, below 12, so
                        // it goes to 10; from 10 it goes to 5. setPosition clamps at lower.
                        pos = getTick(position);
                        if (pos < position) {
                            setPosition(pos);
                        } else {
                            setPosition(pos - interval);
                        }
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (position < upper) {
                        // Mirror of the up case, moving toward upper; it is handled only while
                        // below upper, otherwise the default handling runs.
                        pos = getTick(position);
                        if (pos > position) {
                            setPosition(pos);
                        } else {
                            setPosition(pos + interval);
                        }
                        return true;
                    }
                    break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

}
