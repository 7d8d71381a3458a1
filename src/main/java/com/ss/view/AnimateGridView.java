/*
 * Extends a grid with elastic overscroll, empty-space taps, item-move animations and edge
 * auto-scroll. A scroll listener installed on the superclass forwards each event to the one set
 * through setOnScrollListener. When elastic overscroll is on, that listener also estimates scroll
 * velocity and bounces the visible children when a fling reaches either end. dispatchTouchEvent
 * watches each tap and reports taps that land outside any item. animateItemsOnNextLayout snapshots
 * which child slot each item occupies, and the next onLayout animates every child from its old
 * slot or in as new; invokeAutoScroll and its runnable scroll while a pointer is held near an
 * edge.
 */
package com.ss.view;

import android.content.Context;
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
import android.widget.GridView;

import com.ss.utils.U;

import java.util.HashMap;

public class AnimateGridView extends GridView {

    /**
     * Lets a caller supply the animation for a child index after a tracked layout; returning null
     * falls back to getItemAnimation.
     */
    public interface ItemAnimationCreator {
        public Animation getItemAnimation(int position);
    }

    /**
     * Receives every scroll callback forwarded by the internal listener; null means none.
     */
    private AbsListView.OnScrollListener onScrollListener;

    private ItemAnimationCreator aniCreator = null;
    private OnEmptySpaceClickListener onEmptySpaceClickListener = null;
    private boolean elasticEnabled;
    private int elasticAmount = 0;
    /**
     * Down point and slop of the current gesture; moved turns true once the pointer leaves the
     * slop square, which cancels the empty-space click.
     */
    private float downX, downY, touchslop;
    private boolean moved;

    public AnimateGridView(Context context) {
        super(context);
        onCreate();
    }

    public AnimateGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        onCreate();
    }

    public AnimateGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        onCreate();
    }

    /**
     * To enable the elastic overscroll.
     * Default is false.
     */
    public void setElasticOverscrollEnabled(boolean enabled) {
        this.elasticEnabled = enabled;
    }

    /**
     * Sets the limit for elastic overscroll.
     * The items will not be displaced further than this limit.
     * A value <= 0 uses half the height of the first item as the limit.
     * Default is 0.
     */
    public void setElasticOverscrollAmount(int amount) {
        this.elasticAmount = amount;
    }

    private void onCreate() {
        // capture the event and handle it ourselves
        elasticEnabled = false;
        // Set through super because setOnScrollListener is overridden to store the caller's
        // listener instead, so this internal listener stays installed and forwards to it.
        super.setOnScrollListener(new AbsListView.OnScrollListener() {
            // scrollState tells a finger drag from a fling; the last fields keep the previous
            // event so velocity can be measured in pixels per millisecond.
            private int scrollState;
            private float lastPosition, velocity;
            private long lastEventTime;
            private int lastOffset;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (onScrollListener != null) {
                    onScrollListener.onScrollStateChanged(view, scrollState);
                }
                this.scrollState = scrollState;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (onScrollListener != null) {
                    onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
                // The caller's listener has already been served, whether or not elastic overscroll
                // is enabled.
                if (!elasticEnabled) {
                    return;
                }
                View firstView = getChildAt(0);
                long currentEventTime = System.currentTimeMillis();
                int currentOffset = firstView != null ? firstView.getTop() : 0;
                float lastVelocity = velocity;
                // The first event only records a baseline. Distance is rows crossed times the
                // first child's height plus the change in its top: with 3 columns, height 200,
                // firstVisibleItem 6 to 9 and top -50 to -80 over 10 ms, dp is 200 + 30 and
                // velocity 23. Positive means content moving toward the end.
                if (lastEventTime > 0 && firstView != null) {
                    float dp = firstView.getHeight() * (firstVisibleItem - lastPosition) / getNumColumns();
                    dp += lastOffset - currentOffset;
                    velocity = dp / (currentEventTime - lastEventTime);
                }
                lastEventTime = currentEventTime;
                lastPosition = firstVisibleItem;
                lastOffset = currentOffset;

                // No bounce while the finger drags; only when a fling or settle reaches the top or
                // bottom at 0.1 px/ms or faster.
                if (firstView != null && scrollState != OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    boolean scrolledToTop = isScrolledToTop();
                    boolean scrolledToBottom = isScrolledToBottom();
                    if (!scrolledToTop && !scrolledToBottom) {
                        return;
                    }
                    if (Math.abs(velocity) < 0.1f) {
                        return;
                    }
                    int max = elasticAmount <= 0 ? firstView.getHeight() / 2 : elasticAmount;
                    // Weighted toward the newest velocity: lastVelocity 2 and velocity 3 give 2.7
                    // times 15, so 40 pixels, capped at max.
                    int amount = Math.min(max, (int) (Math.abs(lastVelocity * 0.3f + velocity * 0.7f) * 15));
                    final int height = getHeight();
                    final int childCount = getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        final View view1 = getChildAt(i);
                        if (view1.getVisibility() != android.view.View.VISIBLE) {
                            continue;
                        }
                        TranslateAnimation ani = null;
                        // Negative velocity means the top was hit: each child starts lower by
                        // amount scaled by its top, so with amount 40 and height 1200 a child at
                        // top 600 starts 20 pixels down. At the bottom, children nearer the top
                        // start higher; all return over 200 ms.
                        if (velocity < 0) {
                            ani = new TranslateAnimation(0, 0, amount * view1.getTop() / height, 0);
                        } else {
                            ani = new TranslateAnimation(0, 0, -amount * (height - view1.getBottom()) / height, 0);
                        }
                        ani.setDuration(200);
                        view1.startAnimation(ani);
                    }
                }
            }
        });
    }

    /**
     * Does not call super, so the internal listener set in onCreate stays in place and this one
     * only receives what it forwards.
     */
    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener l) {
        // do not set this listener
        onScrollListener = l;
    }

    private ItemIdMapper idMapper;

    public void setItemIdMapper(ItemIdMapper idMapper) {
        this.idMapper = idMapper;
    }

    public void setItemAnimationCreator(ItemAnimationCreator creator) {
        this.aniCreator = creator;
    }

    public void setOnEmptySpaceClickListener(OnEmptySpaceClickListener l) {
        this.onEmptySpaceClickListener = l;
    }

    public static interface OnEmptySpaceClickListener {
        public void onClick(AnimateGridView view);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Taps are only observed here; every event is still passed on to super below.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchslop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                downX = ev.getX();
                downY = ev.getY();
                moved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - downX) > touchslop || Math.abs(ev.getY() - downY) > touchslop) {
                    moved = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // A tap counts as on empty space when the pointer never left the slop square and
                // the down point maps to no item, that is pointToPosition gives -1.
                if (!moved && onEmptySpaceClickListener != null) {
                    int position = pointToPosition((int) downX, (int) downY);
                    if (position == -1) {
                        onEmptySpaceClickListener.onClick(this);
                    }
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    public final static long DURATION_ITEM_ANIMATION = 300; // 0.3s
    /**
     * Set by animateItemsOnNextLayout and cleared after the next layout, so each call animates one
     * layout only.
     */
    private boolean animateItems = false;
    /**
     * Maps each visible item, or its mapped id, to the child slot it occupied at snapshot time;
     * equal keys keep the later slot.
     */
    private HashMap<Object, Integer> prevIndex = new HashMap<Object, Integer>();
    private long duration = DURATION_ITEM_ANIMATION;

    public void animateItemsOnNextLayout() {
        animateItemsOnNextLayout(DURATION_ITEM_ANIMATION);
    }

    public void animateItemsOnNextLayout(long duration) {
        this.duration = duration;
        animateItems = true;
        prevIndex.clear();
        // Stores child slot i, not the adapter position, so getItemAnimation compares slots
        // between the two layouts. An adapter must be set once any child exists.
        for (int i = 0; i < getChildCount(); ++i) {
            int nowIdx = i + getFirstVisiblePosition();
            if (nowIdx < getAdapter().getCount()) {
                Object item = getAdapter().getItem(nowIdx);
                if (idMapper != null) {
                    prevIndex.put(idMapper.getId(item), i);
                } else {
                    prevIndex.put(item, i);
                }
            }
        }
    }

    public void clearLayoutAnimation() {
        animateItems = false;
        prevIndex.clear();
        for (int i = 0; i < getChildCount(); ++i) {
            getChildAt(i).clearAnimation();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (animateItems) {
            // When the grid's bounds changed, child animations start from the end of a zero-length
            // animation on the grid itself, so they begin in a later draw pass instead of in this
            // layout.
            if (changed) {
                Animation ani = new AlphaAnimation(0, 0);
                ani.setDuration(0);
                ani.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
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
            // Cleared on both paths; the deferred path still relies on prevIndex until
            // startChildAnimations runs.
            animateItems = false;
        }
    }

    private void startChildAnimations() {
        // The creator is asked first; null from it falls back to the built-in animation, and null
        // from both leaves the child still. The snapshot is cleared afterwards, so it serves one
        // layout only.
        for (int i = 0; i < getChildCount(); ++i) {
            Animation ani = null;
            if (aniCreator != null) {
                ani = aniCreator.getItemAnimation(i);
            }
            if (ani == null) {
                ani = getItemAnimation(i);
            }
            if (ani != null) {
                View v = getChildAt(i);
                v.startAnimation(ani);
            }
        }
        prevIndex.clear();
    }

    public Animation getItemAnimation(int position) {
        // position is a child index; the item is read at position plus the first visible position
        // and looked up by the same key used when the snapshot was taken.
        int nowIdx = position + getFirstVisiblePosition();
        Object item = getAdapter().getItem(nowIdx);
        if (item != null) {
            if (idMapper != null) {
                item = idMapper.getId(item);
            }
            Animation ani = null;
            // Items absent from the snapshot enter with the l_kit_enter_from_back resource; items
            // still in the same slot get no animation, since null is returned.
            if (!prevIndex.containsKey(item)) {
                ani = AnimationUtils.loadAnimation(getContext(), R.anim.l_kit_enter_from_back);
                ani.setDuration(U.scaleDuration(getContext(), duration));
                return ani;
            } else {
                int prevIdx = prevIndex.get(item);
                if (prevIdx != position) {
                    // prev is whatever child now fills the old slot; cells share one size, so its
                    // position marks where the item used to be. It is null when the old slot lies
                    // past the current child count.
                    View prev = getChildAt(prevIdx);
                    View now = getChildAt(position);
                    if (prev == null && now != null) {
                        // With no child at the old slot, the start is taken from the new cell. In
                        // the first row the item comes from the previous cell: one width left or,
                        // from the left edge, the end of the row above. Elsewhere it comes from
                        // the next cell: one width right or, from the right edge, the start of the
                        // row below.
                        final boolean firstLine = now.getTop() <= 0;
                        if (firstLine) {
                            if (now.getLeft() == getPaddingLeft()) {
                                ani = new TranslateAnimation(now.getWidth() * (getNumColumns() - 1), 0, -now.getHeight(),
                                        0);
                            } else {
                                ani = new TranslateAnimation(-now.getWidth(), 0, 0, 0);
                            }
                        } else {
                            if (now.getRight() == getWidth() - getPaddingRight()) {
                                ani = new TranslateAnimation(getPaddingLeft() - now.getLeft(), 0, now.getBottom() - now.getTop(), 0);
                            } else {
                                ani = new TranslateAnimation(now.getRight() - now.getLeft(), 0, 0, 0);
                            }
                        }
                        ani.setInterpolator(AnimationUtils.loadInterpolator(getContext(),
                                android.R.interpolator.decelerate_cubic));
                        ani.setDuration(U.scaleDuration(getContext(), duration));
                        return ani;
                    }
                    if (now != null) {
                        Interpolator ipl = AnimationUtils.loadInterpolator(getContext(),
                                android.R.interpolator.decelerate_cubic);
                        // Slides from the old slot's place: an old slot at left 0, top 300 and a
                        // new one at left 200, top 0 start the child 200 left and 300 down.
                        ani = new TranslateAnimation(prev.getLeft() - now.getLeft(), 0, prev.getTop() - now.getTop(), 0);
                        ani.setInterpolator(ipl);
                        ani.setDuration(U.scaleDuration(getContext(), duration));
                        return ani;
                    }
                }
            }
        }
        return null;
    }

    public boolean isScrolledToTop() {
        if (getChildCount() == 0) {
            return true;
        }
        // An empty grid counts as being at both ends. At the top, the first item must show and its
        // top must sit at or below the top padding.
        return getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getPaddingTop();
    }

    public boolean isScrolledToBottom() {
        if (getChildCount() == 0) {
            return true;
        }
        // One pixel of slack lets the last child's bottom sit just past the bottom padding.
        return getLastVisiblePosition() == getAdapter().getCount() - 1
                && getChildAt(getChildCount() - 1).getBottom() <= getHeight() - getPaddingBottom() + 1;
    }

    /**
     * smooth scroll to top of the list.
     */
    public void smoothScrollToTop() {
        if (getChildCount() > 0) {
            setSelection(0);
            smoothScrollToPosition(0);
        }
    }

    private static final long AUTO_SCROLL_DELAY = 700;
    private boolean autoScrollPosted = false;
    /**
     * Reposts itself every AUTO_SCROLL_DELAY ms, so it keeps scrolling until clearAutoScroll, or
     * an invokeAutoScroll outside both edge zones, removes it.
     */
    private Runnable autoScroll = new Runnable() {
        @Override
        public void run() {
            if (scrollDown) {
                // Down moves one row height over 400 ms. Up aligns the row above the first fully
                // visible one with the top, or moves one row height when there is no such row.
                smoothScrollBy(getChildAt(0).getHeight(), 400);
            } else {
                int pos = getFirstFullyVisiblePosition();
                if (pos != -1 && pos >= getNumColumns()) {
                    pos -= getNumColumns();
                    smoothScrollToPositionFromTop(pos, 0, 400);
                } else {
                    smoothScrollBy(-getChildAt(0).getHeight(), 400);
                }
            }
            postDelayed(this, AUTO_SCROLL_DELAY);
        }
    };
    private boolean scrollDown = false;
    private int[] location = new int[2];

    /**
     * get first fully-visible position.
     * return -1 if none.
     */
    public int getFirstFullyVisiblePosition() {
        if (getChildCount() > 0) {
            int visiblePos = getFirstVisiblePosition();
            if (visiblePos != -1) {
                View firstView = getChildAt(0);
                int top = firstView.getTop();
                // A first row cut off at the top is skipped: with 3 columns, first visible
                // position 6 and top -20 the result is 9, or -1 if that lies past the last visible
                // position.
                if (top < 0) {
                    visiblePos += getNumColumns();
                }
                if (visiblePos <= getLastVisiblePosition()) {
                    return visiblePos;
                }
            }
        }
        return -1;
    }

    public void invokeAutoScroll(int y) {
        if (getChildCount() == 0) {
            return;
        }
        // y is a screen coordinate. The top zone runs from the view's screen top to half a row
        // below the top padding: at screen y 100, padding 10 and rows of 200 it ends at 210. Each
        // zone works only while there is more content in its direction.
        getLocationOnScreen(location);
        if ((getFirstVisiblePosition() > 0 || getChildAt(0).getTop() < 0)
                && y <= location[1] + getPaddingTop() + getChildAt(0).getHeight() / 2) {
            // A pending scroll in the same direction is left running; a change of direction
            // restarts the delay.
            if (!autoScrollPosted) {
                postDelayed(autoScroll, AUTO_SCROLL_DELAY);
                autoScrollPosted = true;
            } else if (scrollDown) {
                removeCallbacks(autoScroll);
                postDelayed(autoScroll, AUTO_SCROLL_DELAY);
            }
            scrollDown = false;
            return;
        } else if (getLastVisiblePosition() < getAdapter().getCount() - 1
                && y >= location[1] + getHeight() - getPaddingBottom() - getChildAt(0).getHeight() / 2) {
            if (!autoScrollPosted) {
                postDelayed(autoScroll, AUTO_SCROLL_DELAY);
                autoScrollPosted = true;
            } else if (!scrollDown) {
                removeCallbacks(autoScroll);
                postDelayed(autoScroll, AUTO_SCROLL_DELAY);
            }
            scrollDown = true;
            return;
        }
        // Outside both zones any pending auto-scroll is cancelled.
        if (autoScrollPosted) {
            removeCallbacks(autoScroll);
            autoScrollPosted = false;
        }
    }

    public void clearAutoScroll() {
        removeCallbacks(autoScroll);
        autoScrollPosted = false;
    }
}
