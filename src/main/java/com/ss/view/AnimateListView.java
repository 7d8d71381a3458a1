/*
 * Extends ListView with three behaviours: item animations after a data change, timed auto-scroll
 * while a drag nears the top or bottom edge, and horizontal swipe-out of rows with a colored
 * trail. For item animations, animateItemsOnNextLayout must run before the adapter data changes.
 * It records each visible item's child index in prevIndex, and the next onLayout compares the new
 * indices against it to give each child a slide or enter animation. The internal scroll listener
 * tracks scrollState, so a swipe only starts while the list is idle. dispatchTouchEvent drives the
 * swipe and then passes every event on.
 */
package com.ss.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.ListView;

import com.ss.utils.U;

import java.util.HashMap;

public class AnimateListView extends ListView {

    public static final long DURATION_ITEM_ANIMATION = 300;

    /**
     * Delay before the first auto-scroll step and between each later step.
     */
    private static final long AUTO_SCROLL_DELAY = 700;

    /**
     * Length in ms of the snap-back or swipe-out translation in animateSwipe.
     */
    private static final int DURATION_SWIPE = 150;

    /**
     * canSwipe picks which adapter positions may be swiped. onSwipedOut is called once a row has
     * slid a full width off, with its position, before the row's translation is reset.
     */
    public interface OnSwipeListener {
        public boolean canSwipe(int position);

        public void onSwipedOut(AnimateListView listView, int position);
    }

    /**
     * When set, items are matched across layouts by their mapped id instead of by the item object
     * itself, using HashMap equality.
     */
    private ItemIdMapper idMapper;
    private AbsListView.OnScrollListener onScrollListener;

    /**
     * Installed on the superclass in every constructor. It records the scroll state for the swipe
     * check and forwards to the caller's listener, so setOnScrollListener only changes the
     * forwarding target.
     */
    private AbsListView.OnScrollListener onScrollListenerEx = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            AnimateListView.this.scrollState = scrollState;
            if (onScrollListener != null) {
                onScrollListener.onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (onScrollListener != null) {
                onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        }
    };

    /**
     * Key is an item or its mapped id; value is the child index it had before the data change.
     * Filled by animateItemsOnNextLayout and emptied once child animations start.
     */
    private HashMap<Object, Integer> prevIndex = new HashMap<>();
    private boolean animateItems = false;
    private long duration = DURATION_ITEM_ANIMATION;

    /**
     * Reposts itself every AUTO_SCROLL_DELAY until removed, so one post keeps scrolling for as
     * long as the touch stays in an edge zone.
     */
    private Runnable autoScroll = new Runnable() {
        @Override
        public void run() {
            if (scrollDown) {
                smoothScrollBy(getChildAt(0).getHeight(), 400);
            } else {
                int firstVisible = getFirstVisiblePosition();
                // Upward steps align the previous position to the top. At position 0 it scrolls
                // back by one child height instead, which reveals the partly hidden first row.
                if (firstVisible != INVALID_POSITION && firstVisible >= 1) {
                    smoothScrollToPositionFromTop(firstVisible - 1, 0, 400);
                } else {
                    smoothScrollBy(-getChildAt(0).getHeight(), 400);
                }
            }

            postDelayed(this, AUTO_SCROLL_DELAY);
        }
    };

    /**
     * True while autoScroll is queued; lets invokeAutoScroll tell a new entry into an edge zone
     * apart from staying in one.
     */
    private boolean autoScrollPosted = false;
    private boolean scrollDown = false;
    /**
     * Reused buffer for the list's screen position in invokeAutoScroll.
     */
    private int[] location = new int[2];

    private boolean swiping;
    private int downX;
    /**
     * Adapter position under the finger at ACTION_DOWN, or INVALID_POSITION when that position may
     * not be swiped.
     */
    private int swipingPosition;
    /**
     * Negative until the first touch event, when the scaled touch slop is read from
     * ViewConfiguration.
     */
    private int touchSlop = -1;
    private OnSwipeListener onSwipeListener;
    private Paint paintSwipeColor;
    /**
     * Only this color's alpha being above zero matters as a switch, because drawChild sets its own
     * alpha for the trail.
     */
    private int swipeColor = 0;
    private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;

    public AnimateListView(Context context) {
        super(context);
        super.setOnScrollListener(onScrollListenerEx);
    }

    public AnimateListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(onScrollListenerEx);
    }

    public AnimateListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setOnScrollListener(onScrollListenerEx);
    }

    public void setOnSwipeListener(OnSwipeListener onSwipeListener) {
        this.onSwipeListener = onSwipeListener;
    }

    public void setSwipeColor(int swipeColor) {
        this.swipeColor = swipeColor;
    }

    public void setItemIdMapper(ItemIdMapper idMapper) {
        this.idMapper = idMapper;
    }

    @Override
    public void setOnScrollListener(OnScrollListener onScrollListener) {
        // Stores the client listener rather than replacing onScrollListenerEx, which keeps
        // scrollState current.
        this.onScrollListener = onScrollListener;
    }

    public void animateItemsOnNextLayout() {
        animateItemsOnNextLayout(DURATION_ITEM_ANIMATION);
    }

    /**
     * Call before the adapter data changes. It snapshots each visible child's item, or mapped id,
     * with its child index, and needs an adapter to be set. If two children map to the same key,
     * the later index wins.
     */
    public void animateItemsOnNextLayout(long duration) {
        this.duration = duration;
        animateItems = true;
        prevIndex.clear();
        for (int i = 0; i < getChildCount(); i++) {
            int position = getFirstVisiblePosition() + i;
            // Children beyond the adapter's count get no entry.
            if (position < getAdapter().getCount()) {
                Object item = getAdapter().getItem(position);
                if (idMapper != null) {
                    prevIndex.put(idMapper.getId(item), i);
                } else {
                    prevIndex.put(item, i);
                }
            }
        }
    }

    /**
     * Drops a pending snapshot and stops any running item animations.
     */
    public void clearLayoutAnimation() {
        animateItems = false;
        prevIndex.clear();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).clearAnimation();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (animateItems) {
            // When the list's bounds changed, child animations are held back until a zero-length
            // animation on the list itself ends, so they start after this layout pass rather than
            // inside it.
            if (changed) {
                Animation ani = new AlphaAnimation(0.0f, 0.0f);
                ani.setDuration(0);
                ani.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        startChildAnimations();
                    }
                });
                startAnimation(ani);
            } else {
                startChildAnimations();
            }
            // Cleared after one pass, so only the first layout after animateItemsOnNextLayout
            // animates.
            animateItems = false;
        }
    }

    /**
     * Starts each child's computed animation, then clears the snapshot.
     */
    private void startChildAnimations() {
        for (int i = 0; i < getChildCount(); i++) {
            Animation ani = getItemAnimation(i);
            if (ani != null) {
                getChildAt(i).startAnimation(ani);
            }
        }
        prevIndex.clear();
    }

    /**
     * Chooses a child's animation from its old and new child index. A new item enters with the
     * enter-from-back animation, an item at the same index gets none, and a moved item slides from
     * an offset. Returns null for a null item or a missing child.
     */
    private Animation getItemAnimation(int index) {
        int position = getFirstVisiblePosition() + index;
        Object item = getAdapter().getItem(position);
        if (item != null) {
            if (idMapper != null) {
                item = idMapper.getId(item);
            }
            if (prevIndex.containsKey(item)) {
                int prev = prevIndex.get(item);
                if (prev != index) {
                    View prevView = getChildAt(prev);
                    View currView = getChildAt(index);
                    // The old index is now past the last child, so the offset comes from this
                    // row's height: prev 5, index 2 and height 80 give a start 240 px lower,
                    // sliding up.
                    if (prevView == null && currView != null) {
                        Animation ani;
                        if (prev >= 0) {
                            ani = new TranslateAnimation(
                                    Animation.ABSOLUTE, 0,
                                    Animation.ABSOLUTE, 0,
                                    Animation.ABSOLUTE, currView.getHeight() * (prev - index),
                                    Animation.ABSOLUTE, 0);
                        } else {
                            ani = AnimationUtils.loadAnimation(getContext(), R.anim.l_kit_enter_from_back);
                        }
                        ani.setInterpolator(AnimationUtils.loadInterpolator(getContext(), android.R.interpolator.decelerate_cubic));
                        ani.setDuration(U.scaleDuration(getContext(), duration));
                        return ani;
                    } else if (currView != null) {
                        Interpolator interpolator = AnimationUtils.loadInterpolator(getContext(), android.R.interpolator.decelerate_cubic);
                        // Offsets by the top of the child now at the old index, in this layout.
                        // For example, moving from child 1 to child 3 with tops 100 and 300 starts
                        // at -200 and slides down.
                        Animation ani = new TranslateAnimation(
                                Animation.ABSOLUTE, 0,
                                Animation.ABSOLUTE, 0,
                                Animation.ABSOLUTE, prevView.getTop() - currView.getTop(),
                                Animation.ABSOLUTE, 0);
                        ani.setInterpolator(interpolator);
                        ani.setDuration(U.scaleDuration(getContext(), duration));
                        return ani;
                    }
                }
            } else {
                // The key is absent from the snapshot, so the item is new to the visible rows and
                // enters rather than slides.
                Animation ani = AnimationUtils.loadAnimation(getContext(), R.anim.l_kit_enter_from_back);
                ani.setDuration(U.scaleDuration(getContext(), duration));
                return ani;
            }
        }
        return null;
    }

    /**
     * Get the first fully visible list position.
     *
     * @return int the first fully visible item position
     */
    public int getFirstFullyVisiblePosition() {
        // A first child whose top is above the list's top edge is cut off, so the next position is
        // taken: first visible 4 with top -20 yields 5. If that passes the last visible position,
        // INVALID_POSITION is returned.
        int visibleCount = getChildCount();
        if (visibleCount > 0) {
            int firstVisibleItemPosition = getFirstVisiblePosition();
            if (firstVisibleItemPosition != INVALID_POSITION) {
                View firstVisibleItemView = getChildAt(0);
                if (firstVisibleItemView.getTop() < 0) {
                    firstVisibleItemPosition++;
                }
                if (firstVisibleItemPosition <= getLastVisiblePosition()) {
                    return firstVisibleItemPosition;
                }
            }
        }
        return INVALID_POSITION;
    }

    /**
     * touchY is a screen coordinate, matched against getLocationOnScreen. The upper zone runs down
     * half a first-child height from the top padding edge; the lower zone runs the same distance
     * up from the bottom padding edge. For example, a list at screen y 200 with no padding and 80
     * px rows has its upper zone at touchY up to 240.
     */
    public void invokeAutoScroll(int touchY) {
        if (getChildCount() == 0) return;
        getLocationOnScreen(location);
        // The upper zone is ignored while position 0 shows with its top in view, as there is
        // nothing above to reveal.
        if (!(getFirstVisiblePosition() <= 0 && (getChildAt(0).getTop() >= 0)) && touchY <= (location[1] + getPaddingTop() + getChildAt(0).getHeight() / 2)) {
            if (!autoScrollPosted) {
                postDelayed(autoScroll, AUTO_SCROLL_DELAY);
                autoScrollPosted = true;
            } else if (scrollDown) {
                removeCallbacks(autoScroll);
                postDelayed(autoScroll, AUTO_SCROLL_DELAY);
            }
            scrollDown = false;
        } else if (getLastVisiblePosition() < getAdapter().getCount() - 1 && touchY >= (location[1] + getHeight() - getPaddingBottom() - getChildAt(0).getHeight() / 2)) {
            if (!autoScrollPosted) {
                postDelayed(autoScroll, AUTO_SCROLL_DELAY);
                autoScrollPosted = true;
            } else if (!scrollDown) {
                removeCallbacks(autoScroll);
                postDelayed(autoScroll, AUTO_SCROLL_DELAY);
            }
            scrollDown = true;
        } else if (autoScrollPosted) {
            removeCallbacks(autoScroll);
            autoScrollPosted = false;
        }
    }

    /**
     * Call when the drag ends, since autoScroll otherwise keeps reposting itself.
     */
    public void clearAutoScroll() {
        removeCallbacks(autoScroll);
        autoScrollPosted = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (touchSlop < 0) {
            touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        }
        switch (event.getAction()) {
            // Each gesture starts unswiped. A row qualifies only if canSwipe accepts the position
            // under the finger, which may be INVALID_POSITION.
            case MotionEvent.ACTION_DOWN:
                swiping = false;
                downX = (int) event.getX();
                int position = pointToPosition(downX, (int) event.getY());
                if (onSwipeListener != null && onSwipeListener.canSwipe(position)) {
                    swipingPosition = position;
                } else {
                    swipingPosition = INVALID_POSITION;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // A swipe starts once horizontal travel exceeds the touch slop while the list is
                // idle, so a scroll already under way never turns into a swipe.
                if (!swiping && scrollState == OnScrollListener.SCROLL_STATE_IDLE && swipingPosition != INVALID_POSITION && Math.abs((int) event.getX() - downX) > touchSlop) {
                    swiping = true;
                    setPressed(false);
                    // Parents may no longer take the gesture, and the disabled list stops handling
                    // it as a press or scroll until animateSwipe re-enables it.
                    requestDisallowInterceptTouchEvent(true);
                    setEnabled(false);
                }
                if (swiping) {
                    // The child index is the adapter position minus the first visible position;
                    // the child is null if the row has scrolled out.
                    View child = getChildAt(swipingPosition - getFirstVisiblePosition());
                    if (child != null) {
                        child.setTranslationX(event.getX() - downX);
                        child.setPressed(false);
                    }
                    if (Color.alpha(swipeColor) > 0) {
                        invalidate();
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (swiping) {
                    requestDisallowInterceptTouchEvent(false);
                    // The swipe commits only on ACTION_UP after at least a quarter of the list
                    // width; on an 800 px list that is 200 px.
                    boolean cancelled = event.getAction() == MotionEvent.ACTION_CANCEL || Math.abs((int) event.getX() - downX) < (getWidth() / 4);
                    animateSwipe(swipingPosition, cancelled);
                }
                swiping = false;
                break;
        }
        // Every event still reaches ListView, so taps and scrolls work when no swipe starts.
        return super.dispatchTouchEvent(event);
    }

    /**
     * Slides the row back to 0 when cancelled, otherwise a full width off in the dragged
     * direction; a positive translation exits right. Repaints each frame when a trail color is
     * set.
     */
    private void animateSwipe(final int position, final boolean cancelled) {
        final View child = getChildAt(position - getFirstVisiblePosition());
        if (child != null) {
            ValueAnimator animator;
            if (cancelled) {
                animator = ValueAnimator.ofFloat(child.getTranslationX(), 0);
            } else {
                if (child.getTranslationX() > 0) {
                    animator = ValueAnimator.ofFloat(child.getTranslationX(), child.getWidth());
                } else {
                    animator = ValueAnimator.ofFloat(child.getTranslationX(), -child.getWidth());
                }
            }
            animator.setDuration(DURATION_SWIPE);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float val = (float) animation.getAnimatedValue();
                    child.setTranslationX(val);
                    if (Color.alpha(swipeColor) > 0) {
                        invalidate();
                    }
                }
            });
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // On a committed swipe the listener is told first, then the row's translation
                    // is reset so the view shows in place again.
                    if (!cancelled && onSwipeListener != null) {
                        onSwipeListener.onSwipedOut(AnimateListView.this, position);
                        child.setTranslationX(0);
                        if (Color.alpha(swipeColor) > 0) {
                            invalidate();
                        }
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            animator.start();
        }
        // Re-enabling is posted even when the row is gone, so the list does not stay disabled. It
        // runs on the next message, not when the slide ends.
        post(new Runnable() {
            @Override
            public void run() {
                setEnabled(true);
            }
        });
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean res = super.drawChild(canvas, child, drawingTime);
        // Paints the trail only beside rows with a non-zero translation, after the row itself is
        // drawn.
        if (onSwipeListener != null && Color.alpha(swipeColor) > 0 && child.getTranslationX() != 0) {
            if (paintSwipeColor == null) {
                paintSwipeColor = new Paint();
                paintSwipeColor.setStyle(Paint.Style.FILL);
            }
            paintSwipeColor.setColor(swipeColor);
            // Alpha fades with distance: width 400 and translation -100 give 255 - 25500 / 400 =
            // 255 - 63 = 192, reaching 0 at a full width.
            paintSwipeColor.setAlpha(255 - (((int) Math.abs(child.getTranslationX())) * 255) / child.getWidth());
            // A left swipe exposes the strip at the row's right edge; a right swipe exposes the
            // strip at its left edge.
            if (child.getTranslationX() < 0) {
                canvas.drawRect(child.getRight() + child.getTranslationX(), child.getTop(), child.getRight(), child.getBottom(), paintSwipeColor);
            } else {
                canvas.drawRect(child.getLeft(), child.getTop(), child.getLeft() + child.getTranslationX(), child.getBottom(), paintSwipeColor);
            }
        }
        return res;
    }
}
