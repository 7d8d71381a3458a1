/*
 * Runs an animation with infinite reverse repeats and counts its passes so that a stop lets it
 * finish the current cycle instead of cutting it off.
 */
package com.ss.utils;

import android.view.View;
import android.view.animation.Animation;

/**
 * Helper class allows animator to finish after animation repeat cycle is over.
 *
 */
public class RepeatAnimator {

    private int countRepeat;
    private View view;
    private long duration;
    
    public RepeatAnimator(long duration) {
        this.duration = duration;
    }
    
    public void startAnimation(View view, Animation animation) {
        stopAnimation();
        this.view = view;
        // Odd counts mark forward passes and even counts reverse passes, starting at 1 for the
        // first forward pass.
        countRepeat = 1;
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setDuration(duration);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                countRepeat++;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
        view.startAnimation(animation);
    }
    
    public void stopAnimation() {
        if (view != null && view.getAnimation() != null) {
            // A repeat count of 1 adds one more pass after a forward pass, and 0 ends after a
            // reverse pass, so either way the run stops at the end of a reverse pass.
            view.getAnimation().setRepeatCount(countRepeat % 2);
        }
    }
}
