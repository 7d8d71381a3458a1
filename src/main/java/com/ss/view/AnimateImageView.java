/*
 * Swaps an ImageView's drawable with a fade. One shared alpha animation fades the view out, then
 * repeats once in reverse to fade it back in. Its repeat callback installs the pending drawable
 * while the view is fully transparent. setImageDrawableWithAnimation stores the target in
 * nextImage and starts that shared animation; when nothing is shown yet, it sets the drawable at
 * once and fades it in with a separate animation.
 */
package com.ss.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

public class AnimateImageView extends ImageView {

    private static final long DURATION = 250;

    private Animation ani;
    private Drawable nextImage = null;

    public AnimateImageView(Context context) {
        super(context);
        initialize();
    }

    public AnimateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public AnimateImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    private void initialize() {
        // Repeat count 1 with REVERSE plays 1→0 and then 0→1, each half lasting the set duration,
        // so the default 250 ms gives a 500 ms swap.
        ani = new AlphaAnimation(1.0f, 0.0f);
        ani.setRepeatCount(1);
        ani.setRepeatMode(Animation.REVERSE);
        ani.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                setImageDrawable(nextImage);
                // With no target, the fade-in half is stopped, so the view is left empty instead
                // of fading back in on nothing.
                if (nextImage == null) clearAnimation();
                nextImage = null;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
    }

    public void setImageDrawableWithAnimation(Drawable image) {
        setImageDrawableWithAnimation(image, DURATION);
    }

    public void setImageDrawableWithAnimation(Drawable image, long duration) {
        // The same target is already mid-transition, so restarting would only make it flicker.
        // nextImage is also null once the swap is done, so a null target always goes on.
        if (image == nextImage && image != null && ani.hasStarted() && !ani.hasEnded()) {
            return;
        }
        // Nothing is pending and the target equals what is shown, so there is nothing to change.
        if (nextImage == null && getDrawable() != null && getDrawable().equals(image)) {
            return;
        }
        if (getDrawable() == null) {
            setImageDrawable(image);
            if (image != null) {
                // This local animation shadows the field, so the shared listener that swaps
                // drawables never fires for a first fade-in.
                Animation ani = new AlphaAnimation(0.0f, 1.0f);
                ani.setDuration(duration);
                startAnimation(ani);
            }
        } else {
            nextImage = image;
            ani.setDuration(duration);
            startAnimation(ani);
        }
    }

}
