/*
 * Changes a TextView's text with a hide-and-show animation. A shared animation plays once forward
 * and once in reverse, and the text is replaced at the turn, while it is hidden. The kind of
 * animation is fixed at construction from the gravity. Left or right gravity slides the text a
 * full own width out that way; otherwise it squashes vertically to zero about the center.
 */
package com.ss.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

public class AnimateTextView extends TextView {

    private static final long DURATION = 250;

    private Animation ani;
    private CharSequence newText = null;

    public AnimateTextView(Context context) {
        super(context);
        initialize();
    }

    public AnimateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public AnimateTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    private void initialize() {
        // Gravity is read only here, so a later setGravity does not change the animation.
        if ((getGravity() & Gravity.LEFT) == Gravity.LEFT) {
            ani = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.RELATIVE_TO_SELF, -1f, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
        } else if ((getGravity() & Gravity.RIGHT) == Gravity.RIGHT) {
            ani = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.RELATIVE_TO_SELF, 1f, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
        } else {
            ani = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF,  0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        }
        ani.setRepeatCount(1);
        ani.setRepeatMode(Animation.REVERSE);
        ani.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                setText(newText);
                // An empty or null target stops the reverse half, leaving the view blank.
                if (TextUtils.isEmpty(newText)) {
                    clearAnimation();
                }
                newText = null;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
    }

    public void setTextWithAnimation(CharSequence text) {
        setTextWithAnimation(text, DURATION);
    }

    public void setTextWithAnimation(CharSequence text, long duration) {
        // The same text, compared by content, is already on its way in, so restarting would only
        // cause a flicker.
        if (TextUtils.equals(text, newText) && ani.hasStarted() && !ani.hasEnded()) {
            return;
        }
        // No change is pending and the shown text already matches.
        if (newText == null && TextUtils.equals(getText(), text)) {
            return;
        }
        // From empty text there is nothing to hide, so the text is set at once and, if not empty,
        // grows from zero scale about the center.
        if (TextUtils.isEmpty(getText())) {
            setText(text);
            if (!TextUtils.isEmpty(text)) {
                Animation ani = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                ani.setDuration(duration);
                startAnimation(ani);
            }
        } else {
            newText = text;
            ani.setDuration(duration);
            startAnimation(ani);
        }
    }
}
