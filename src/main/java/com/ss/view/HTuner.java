/*
 * Horizontal scale over a Tuner's lower..upper range. onDraw lays ticks every interval along the
 * padded width, enlarges those near the needle, and draws the needle with its value. Touch drags
 * and left/right keys move position through getTick and setPosition. Values map to pixels as
 * paddingLeft + (value - lower) * length / range, and onTouchEvent inverts that map.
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

public class HTuner extends Tuner {

	private float touchSlop;
	private boolean moved;
	private int downX;

	public HTuner(Context context) {
		super(context);
	}

	public HTuner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HTuner(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final float SCALE_OFFSET = 3, SCALE_OFFSET_DIV = 8;

		// The width is split into five lengths, and ticks within one of them of the needle are
		// enlarged; 500 px of content gives a divLength of 100.
		int length = getWidth() - getPaddingLeft() - getPaddingRight(), divCount = 5;
		float range = (upper - lower), divLength = length / (float) (divCount);

		float TEXT_OFFSET = DpToPixel(10);
		float height = needleSize / SCALE_OFFSET_DIV;
		float bottom = getHeight() - needleSize / 2;

		// The drawn needle is clamped to the range even when position lies outside it.
		float preScalePos = position;
		if (preScalePos < lower) {
			preScalePos = lower;
		} else if (preScalePos > upper) {
			preScalePos = upper;
		}
		// Example: lower 0, upper 100, position 30, 500 px of content and no padding give pos 150.
		float pos = getPaddingLeft() + (preScalePos - lower) * length / range;

		paint.setColor(resolvePrimeColor());
		paint.setTextSize(textSize / 2);
		paint.setTextAlign(Paint.Align.CENTER);
		for (float i = lower; i <= upper + interval / 100; i += interval) {
			// Float steps such as 0.1 drift, so a tick within a hundredth of a step of upper is upper.
			if (Math.abs(i - upper) < interval / 100) i = upper;
			float ix = getPaddingLeft() + (i - lower) / range * length;
			// Every other tick, judged by the truncated tick number, is drawn half as tall.
			float subHeight = (((int) (i / interval)) % 2 != 0 ? height / 2 : 0);
			float scale = 1;
			// ticks near the needle grow along a sine curve
			if (ix > pos - divLength && ix <= pos) {
				scale += SCALE_OFFSET
						* ((float) Math.sin((pos - ix) * -Math.PI / divLength + Math.PI / 2)
								+ 1) / 2;
			} else if (ix > pos && ix < pos + divLength) {
				scale += SCALE_OFFSET
						* ((float) Math.sin((ix - pos) * Math.PI / divLength + Math.PI / 2) + 1) / 2;
			}
			float h = (height - subHeight) * scale;
			float t = bottom - h, b = bottom + h;
			canvas.drawLine(ix, t, ix, b, paint);

			// An end label is hidden when the needle sits exactly on that end, where the value
			// text appears instead.
			if (i == lower && lower != preScalePos) {
				if (textLower == null) {
					textLower = Integer.toString((int) lower);
				}
				canvas.drawText(textLower, ix, t - TEXT_OFFSET, paint);
			}

			if (i == upper && upper != preScalePos) {
				if (textUpper == null) {
					textUpper = Integer.toString((int) upper);
				}
				canvas.drawText(textUpper, ix, t - TEXT_OFFSET, paint);
			}

		}

		paint.setColor(resolveNeedleColor());
		canvas.drawLine(pos, bottom - height * 4, pos, bottom + height * 4, paint);

		paint.setColor(resolvePrimeColor());
		paint.setTextSize(textSize);
		int intValue = (int) preScalePos;
		if (intValue == preScalePos) {
			canvas.drawText(Integer.toString(intValue), pos,
					bottom - height * 2 - TEXT_OFFSET, paint);
		} else {
			canvas.drawText(
					String.format(Locale.getDefault(), "%.2f", preScalePos), pos, bottom
							- height * 2 - TEXT_OFFSET, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			// When the view is not editable or not clickable, moved starts true, which skips the
			// slop check and the click path.
			moved = !isEditable() || !isClickable();
			downX = (int) event.getX();
			// Only a down in the bottom band, twice needleSize tall, is accepted; returning false
			// here leaves the rest of the gesture to other views.
			return (int) event.getY() >= getHeight() - needleSize * 2;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_MOVE:
			if (!moved && Math.abs(event.getX() - downX) > touchSlop) {
				moved = true;
			}
			if (moved) {
				int length = getWidth() - getPaddingLeft() - getPaddingRight();
				float range = (upper - lower);
				// Inverse of the drawing map: x 250 on 500 px of content over 0..100 gives 50,
				// which getTick then snaps.
				float pos = lower + (event.getX() - getPaddingLeft()) / length * range;
				float nPos = getTick(pos);
				if (nPos != position) {
					setPosition(nPos);
				}
				setPressed(false);
			} else {
				if ((event.getAction() == MotionEvent.ACTION_UP) && isClickable()) {
					performClick();
				}
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (isFocused()) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
				if (position > lower) {
					float pos = getTick(position);
					// If snapping to a tick already moved the value down, that snap is the step;
					// otherwise a whole interval is taken from the tick. At the lower bound the
					// key falls through to the superclass.
					if (pos < position) {
						setPosition(pos);
					} else {
						setPosition(pos - interval);
					}
					return true;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (position < upper) {
					float pos = getTick(position);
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
