/*
 * Center-crops its image and works out how far the scaled image spills past the view, giving a
 * symmetric scroll range on the overflowing axis. startMarqueeAnimation runs a linear
 * ValueAnimator over 0..4 and maps its value to a fraction from -1 to 1 of that range. The view
 * pans from the centre to one edge, across to the other and back, and setVisibility pauses or
 * resumes the animator.
 */
package com.ss.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

/**
 * Image view that pans back and forth across images wider or taller than
 * itself.
 * 
 * */
public class MarqueeImageView extends ImageView {

	private ValueAnimator ani;

	public MarqueeImageView(Context context) {
		super(context);
		setScaleType(ImageView.ScaleType.CENTER_CROP);
	}

	public MarqueeImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ImageView.ScaleType.CENTER_CROP);
	}

	public MarqueeImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setScaleType(ImageView.ScaleType.CENTER_CROP);
	}

	private int getMinScrollX() {
		Drawable d = getDrawable();
		if (d != null) {
			int dw = d.getIntrinsicWidth();
			int dh = d.getIntrinsicHeight();
			// The image is relatively wider than the view, so center-crop fits its height and it
			// overflows sideways. A 300x200 view with a 600x200 image scales it to 600 px wide,
			// leaving 300 px split as -150..150.
			if (getHeight() * dw > getWidth() * dh) {
				return -(getHeight() * dw / dh - getWidth()) / 2;
			}
		}
		return 0;
	}

	private int getMaxScrollX() {
		Drawable d = getDrawable();
		if (d != null) {
			int dw = d.getIntrinsicWidth();
			int dh = d.getIntrinsicHeight();
			if (getHeight() * dw > getWidth() * dh) {
				return (getHeight() * dw / dh - getWidth()) / 2;
			}
		}
		return 0;
	}

	private int getMinScrollY() {
		Drawable d = getDrawable();
		if (d != null) {
			int dw = d.getIntrinsicWidth();
			int dh = d.getIntrinsicHeight();
			// Mirrors the x case for images relatively taller than the view.
			if (getHeight() * dw < getWidth() * dh) {
				return -(getWidth() * dh / dw - getHeight()) / 2;
			}
		}
		return 0;
	}

	private int getMaxScrollY() {
		Drawable d = getDrawable();
		if (d != null) {
			int dw = d.getIntrinsicWidth();
			int dh = d.getIntrinsicHeight();
			if (getHeight() * dw < getWidth() * dh) {
				return (getWidth() * dh / dw - getHeight()) / 2;
			}
		}
		return 0;
	}

	/**
	 * @return True if the scrollable range is more than a third of this
	 *         view's width or height.
	 * */
	public boolean needMarquee() {
		// In the 300x200 example the range is 300, more than a third of the 300 px width, so the
		// view pans.
		return getMaxScrollX() - getMinScrollX() > getWidth() / 3
				|| getMaxScrollY() - getMinScrollY() > getHeight() / 3;
	}

	public boolean isRunningMarquee() {
		return ani != null && ani.isRunning();
	}

	/**
	 * @param duration
	 *            Time for the marquee animation.
	 * @param startDelay
	 *            Delay before the animation starts.
	 * 
	 * */
	public ValueAnimator startMarqueeAnimation(long duration, long startDelay) {
		if (ani != null) {
			ani.cancel();
		}
		// Scroll 0 is the centered crop, where each pass starts.
		scrollTo(0, 0);
		ani = ValueAnimator.ofFloat(0, 4);
		ani.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// Ignores updates from an animator this view has since replaced.
				if (animation == ani) {
					Float val = (Float) animation.getAnimatedValue();
					// 0..1 maps to 0..-1, 1..3 sweeps -1 to 1, and 3..4 returns to 0, so the pass
					// starts and ends at the centre without a jump.
					if (val > 3f) {
						scrollToPos(1 - (val - 3));
					} else if (val > 1f) {
						scrollToPos(val - 2);
					} else {
						scrollToPos(-val);
					}
				}
			}

			private void scrollToPos(float steppedVal) {
				// Only the x axis pans when both could; multiplying by the max covers both sides
				// because the min is its negative.
				if (getMinScrollX() != getMaxScrollX()) {
					scrollTo(Math.round(getMaxScrollX() * steppedVal), 0);
				} else if (getMinScrollY() != getMaxScrollY()) {
					scrollTo(0, Math.round(getMaxScrollY() * steppedVal));
				}
			}

		});
		ani.setStartDelay(startDelay);
		ani.setInterpolator(new LinearInterpolator());
		// The duration covers the whole four-part cycle.
		ani.setDuration(duration);
		ani.start();
		return ani;
	}

	public void stopMarqueeAnimation() {
		if (ani != null) {
			ani.cancel();
		}
		ani = null;
		scrollTo(0, 0);
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if (ani != null) {
			// Animator pause and resume exist only from API 19; below that the animation keeps
			// running while hidden.
			if (Build.VERSION.SDK_INT >= 19) {
				if (visibility == View.VISIBLE) {
					ani.resume();
				} else {
					ani.pause();
				}
			}
		}
	}

}
