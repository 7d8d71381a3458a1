/*
 * Shows one child at a time, the one at index current, and keeps every other child invisible as
 * children are added or the layout is reset. switchToTheNext moves current cyclically to the
 * following child and swaps visibility at once through setCurrent. It then calls onGetIn, builds
 * an in/out pair with createAnimations and runs the pair on the incoming and outgoing children.
 * The outgoing animation's listener raises the layout to a hardware layer while it runs;
 * afterwards a posted runnable clears the animation, calls onGetOut and restores the layer type.
 * With NONE, onGetOut is called straight away.
 */
package com.ss.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.ss.utils.RotateXAnimation;
import com.ss.utils.RotateYAnimation;

public class AnimateFrameLayout extends FrameLayout {

    // EXTRAS: RANDOM, NONE
    public static final int FROM_LEFT = 0;
    public static final int FROM_RIGHT = 1;
    public static final int FROM_TOP = 2;
    public static final int FROM_BOTTOM = 3;
    public static final int FADE_IN = 4;
    public static final int ROTATE_UP = 5;
    public static final int ROTATE_DOWN = 6;
    public static final int ROTATE_TO_LEFT = 7;
    public static final int ROTATE_TO_RIGHT = 8;
    public static final int ANIMATION_TYPE_COUNT = 9;
    public static final int NONE = -2;
    public static final int RANDOM = -1;

    /**
     * Length in milliseconds given to both animations of a switch. It is read when the animations
     * are built, so a change affects the next switch only.
     */
    private long duration = 250;
    private Interpolator interpolator;
    /**
     * Rebuilt on every switch by createAnimations and dropped by reset; the outgoing one carries
     * the listener that finishes the switch.
     */
    private Animation aniIn, aniOut;
    /**
     * Index of the visible child; it starts at 0 and wraps to 0 after the last child.
     */
    private int current;

    public AnimateFrameLayout(Context context) {
        super(context);
    }

    public AnimateFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimateFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onViewAdded(android.view.View child) {
        super.onViewAdded(child);
        // A child is shown only if it lands at the current index, so the first child added to an
        // empty layout starts visible and later ones stay hidden until switched to.
        if (indexOfChild(child) == current) {
            child.setVisibility(android.view.View.VISIBLE);
        } else {
            child.setVisibility(android.view.View.INVISIBLE);
        }
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    private int getRandomAniType() {
        // Maps a value in 0..999 to 0..8. FADE_IN is replaced by FROM_BOTTOM, so a random pick
        // never fades and FROM_BOTTOM comes up about twice as often as any other type.
        int animType = ((int) (Math.random() * 1000)) % ANIMATION_TYPE_COUNT;
        if (animType == FADE_IN) {
            return FROM_BOTTOM;
        }
        return animType;
    }

    private void createAnimations(int animType, final View viewOut) {
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        // minLen, the shorter screen side, feeds the value passed to setCameraLocation; w and h
        // are this layout's current size, so each slide covers one full width or height.
        int minLen = Math.min(dm.widthPixels, dm.heightPixels);
        int w = getWidth();
        int h = getHeight();
        // NONE leaves both animations null, which switchToTheNext reads as the cue to call
        // onGetOut without animating.
        if (animType == NONE) {
            aniOut = aniIn = null;
        } else {
            if (animType == RANDOM) {
                animType = getRandomAniType();
            }
            // Only NONE, RANDOM and the values 0 to 8 are matched here. In each pair both children
            // move the same way: for FROM_LEFT with w = 720, the new child slides from -720 to 0
            // while the old one slides from 0 to 720.
            switch (animType) {
                case FROM_LEFT:// from left to right
                    aniIn = new TranslateAnimation(-w, 0, 0, 0);
                    aniOut = new TranslateAnimation(0, w, 0, 0);
                    break;
                case FROM_RIGHT:
                    aniIn = new TranslateAnimation(w, 0, 0, 0);
                    aniOut = new TranslateAnimation(0, -w, 0, 0);
                    break;
                case FROM_TOP:
                    aniIn = new TranslateAnimation(0, 0, -h, 0);
                    aniOut = new TranslateAnimation(0, 0, 0, h);
                    break;
                case FROM_BOTTOM:
                    aniIn = new TranslateAnimation(0, 0, h, 0);
                    aniOut = new TranslateAnimation(0, 0, 0, -h);
                    break;
                case FADE_IN:
                    aniIn = new AlphaAnimation(0, 1);
                    aniOut = new AlphaAnimation(1, 0);
                    break;
                case ROTATE_UP:
                    // AnimationSet(true) shares one interpolator between the rotation and the
                    // translation, so the turn and the slide stay in step.
                    AnimationSet set = new AnimationSet(true);
                    RotateXAnimation rotateX = new RotateXAnimation(-90, 0, w / 2f, 0, 0, false);
                    // Integer arithmetic: with h = 960 and minLen = 1080 the argument is -7680 /
                    // 1080, truncated to -7.
                    rotateX.setCameraLocation(getContext(), h * -8 / minLen);
                    set.addAnimation(rotateX);
                    set.addAnimation(new TranslateAnimation(0, 0, h, 0));
                    aniIn = set;

                    set = new AnimationSet(true);
                    rotateX = new RotateXAnimation(0, 90, w / 2f, h, 0, false);
                    rotateX.setCameraLocation(getContext(), h * -8 / minLen);
                    set.addAnimation(rotateX);
                    set.addAnimation(new TranslateAnimation(0, 0, 0, -h));
                    aniOut = set;
                    break;
                case ROTATE_DOWN:
                    set = new AnimationSet(true);
                    rotateX = new RotateXAnimation(90, 0, w / 2f, h, 0, false);
                    rotateX.setCameraLocation(getContext(), h * -8 / minLen);
                    set.addAnimation(rotateX);
                    set.addAnimation(new TranslateAnimation(0, 0, -h, 0));
                    aniIn = set;

                    set = new AnimationSet(true);
                    rotateX = new RotateXAnimation(0, -90, w / 2f, 0, 0, false);
                    rotateX.setCameraLocation(getContext(), h * -8 / minLen);
                    set.addAnimation(rotateX);
                    set.addAnimation(new TranslateAnimation(0, 0, 0, h));
                    aniOut = set;
                    break;
                case ROTATE_TO_LEFT:
                    set = new AnimationSet(true);
                    // The horizontal rotations mirror the vertical ones, using the width in place
                    // of the height for both the slide and the camera value.
                    RotateYAnimation rotateY = new RotateYAnimation(90, 0, 0, w / 2f, 0, false);
                    rotateY.setCameraLocation(getContext(), w * -8 / minLen);
                    set.addAnimation(rotateY);
                    set.addAnimation(new TranslateAnimation(w, 0, 0, 0));
                    aniIn = set;

                    set = new AnimationSet(true);
                    rotateY = new RotateYAnimation(0, -90, w, w / 2f, 0, false);
                    rotateY.setCameraLocation(getContext(), w * -8 / minLen);
                    set.addAnimation(rotateY);
                    set.addAnimation(new TranslateAnimation(0, -w, 0, 0));
                    aniOut = set;
                    break;
                case ROTATE_TO_RIGHT:
                    set = new AnimationSet(true);
                    rotateY = new RotateYAnimation(-90, 0, w, w / 2f, 0, false);
                    rotateY.setCameraLocation(getContext(), w * -8 / minLen);
                    set.addAnimation(rotateY);
                    set.addAnimation(new TranslateAnimation(-w, 0, 0, 0));
                    aniIn = set;

                    set = new AnimationSet(true);
                    rotateY = new RotateYAnimation(0, 90, 0, w / 2f, 0, false);
                    rotateY.setCameraLocation(getContext(), w * -8 / minLen);
                    set.addAnimation(rotateY);
                    set.addAnimation(new TranslateAnimation(0, w, 0, 0));
                    aniOut = set;
                    break;
            }
            // Both animations get the same duration and, when one is set, the same interpolator,
            // so the two children stay aligned during the switch.
            aniIn.setDuration(duration);
            aniOut.setDuration(duration);
            if (interpolator != null) {
                aniIn.setInterpolator(interpolator);
                aniOut.setInterpolator(interpolator);
            }
            aniOut.setAnimationListener(new Animation.AnimationListener() {
                // Read when the listener is built, before the animation starts, so the layer type
                // in force before the switch can be put back afterwards.
                private int oldLayerType = getLayerType();

                @Override
                public void onAnimationStart(Animation animation) {
                    // The hardware layer is set on this layout, not on the child, and only if it
                    // was not already hardware.
                    if (oldLayerType != LAYER_TYPE_HARDWARE) {
                        setLayerType(LAYER_TYPE_HARDWARE, null);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // onAnimationEnd runs inside the draw pass. Posting defers onGetOut and the
                    // layer change until that pass returns, and the clearing too: cleared here, an
                    // AnimationSet would end a second time.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            viewOut.clearAnimation();
                            onGetOut(viewOut);
                            // Restores only when the type differs, so a layout that was already
                            // hardware is left untouched.
                            if (oldLayerType != getLayerType()) {
                                setLayerType(oldLayerType, null);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Returns to the first child: clears any running child animation, shows child 0, hides the
     * rest, drops the animation pair and then calls onReset.
     */
    public void reset() {
        int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            View v = getChildAt(i);
            v.clearAnimation();
            if (i == 0) {
                v.setVisibility(android.view.View.VISIBLE);
            } else {
                v.setVisibility(android.view.View.INVISIBLE);
            }
        }
        current = 0;
        aniIn = aniOut = null;
        onReset();
    }

    protected void onReset() {
    }

    public View getCurrentView() {
        return getChildAt(current);
    }

    public View getNextView() {
        // Wraps to 0 after the last child; with no children, getChildAt returns null.
        return getChildAt(current >= getChildCount() - 1 ? 0 : current + 1);
    }

    /**
     * Returns false and changes nothing when index is already current or has no child. Otherwise
     * the new child is shown before the old one is hidden, and the old one may be absent if
     * children were removed.
     */
    private boolean setCurrent(int index) {
        if (current != index) {
            View v = getChildAt(index);
            if (v != null) {
                v.setVisibility(android.view.View.VISIBLE);
                View v1 = getChildAt(current);
                if (v1 != null) {
                    v1.setVisibility(android.view.View.INVISIBLE);
                }
                current = index;
                return true;
            }
        }
        return false;
    }

    public void switchToTheNext(int animType) {
        // With a single child the next index equals current, so setCurrent returns false and
        // nothing happens.
        if (getChildCount() == 0) {
            return;
        }
        // The outgoing child is captured before setCurrent moves current, since createAnimations
        // and the out listener need it.
        View vOld = getChildAt(current);
        int idx = current >= getChildCount() - 1 ? 0 : current + 1;
        // Visibility changes at once and the animations only play over that change; Android still
        // draws an invisible child while it has an animation, so the old child stays on screen
        // until its out animation ends.
        if (setCurrent(idx)) {
            View vNew = getChildAt(idx);
            onGetIn(vNew);
            createAnimations(animType, vOld);
            if (aniIn != null && aniOut != null) {
                vNew.startAnimation(aniIn);
                vOld.startAnimation(aniOut);
            } else {
                onGetOut(vOld);
            }
        }
    }

    /**
     * Called for the incoming child after it becomes visible and before its animation starts.
     */
    protected void onGetIn(View v) {
    }

    /**
     * Called for the outgoing child after its animation ends, or at once when no animation is
     * used.
     */
    protected void onGetOut(View v) {
    }

}
