/*
 * Grid view that, after a fling or drag comes to rest, snaps so the top row is fully shown, and
 * that draws scroll effects around its edges. The scroll listener installed at construction
 * records the row to snap to when scrolling goes idle. computeScroll then posts the snap runnable,
 * and a new touch removes it. draw adds an optional faded top edge and a shadow over the last
 * child while scrolling, and drawChild squeezes a child cut by the bottom padding edge. Outside
 * listeners register through setOnScrollListenerEx, and the internal listener forwards to them.
 */
package com.ss.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AbsListView;

public class SnapGridView extends AnimateGridView {
    /**
     * Set when scrolling goes idle before the end of the list; consumed by the next computeScroll,
     * which posts the snap.
     */
    private boolean shouldSnap;
    /**
     * First visible position recorded when scrolling went idle; the snap target before any
     * adjustment.
     */
    private int snapTo;
    /**
     * Whether the current gesture already received a synthetic cancel; reset on each ACTION_DOWN.
     */
    private boolean cancelled;
    private int touchSlop;
    private float downX;
    private boolean scrollListenerDisabled;
    private boolean disableCustomAnimation;
    private boolean disableSnapScroll;
    private PorterDuffXfermode Xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
    private boolean useSaveLayer = false;
    /**
     * Set by an overscroll and cleared by every onScroll callback; while it is set the snap
     * runnable does nothing.
     */
    private boolean scrolledToBottom = false;
    private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;
    private OnScrollListener onScrollListener;
    private Paint paint;
    private boolean fadingTop;
    private Runnable snap = new Runnable() {
        @Override
        public void run() {
            View top = getChildAt(0);
            // Only acts when the top child is partly above the top edge. If its centre is still on
            // screen the grid snaps back to that row, otherwise to the next one; with 3 columns
            // and snapTo 6 the next row starts at 9.
            if (!scrolledToBottom && top != null && top.getTop() < 0) {
                int topCenter = (top.getTop() + top.getBottom()) / 2;
                smoothScrollToPositionFromTop(getSafeSnapTo(topCenter >= 0 ? snapTo : snapTo + getNumColumns()), 0, 100);
            }
        }

        private int getSafeSnapTo(int snap) {
            // Clamps to 0 and to the first position of the last complete row: 23 items in 4
            // columns give at most 20.
            return Math.max(0, Math.min(snap, getCount() - getCount() % getNumColumns()));
        }
    };

    public SnapGridView(Context context) {
        super(context);
        onCreate();
    }

    public SnapGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        onCreate();
    }

    public SnapGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        onCreate();
    }

    @Override
    public boolean performAccessibilityAction(int action, Bundle arguments) {
        // On API 23 and up, a row-based scroll request selects the first item of that row, so row
        // 3 with 4 columns selects item 12; the action counts as handled even without a valid row.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !disableSnapScroll && action == android.R.id.accessibilityActionScrollToPosition) {
            int row = arguments.getInt(AccessibilityNodeInfo.ACTION_ARGUMENT_ROW_INT, -1);
            if (row >= 0) {
                setSelection(row * getNumColumns());
            }
            return true;
        }
        return super.performAccessibilityAction(action, arguments);
    }

    public void setSnapScrollDisabled(boolean disableSnapScroll) {
        this.disableSnapScroll = disableSnapScroll;
    }

    public void setCustomAnimationDisabled(boolean disableCustomAnimation) {
        this.disableCustomAnimation = disableCustomAnimation;
    }

    private static int PixelFromDP(Context context, int p) {
        // Integer scaling by density: 5 dp at 480 dpi gives 5 * 480 / 160 = 15 px, and any
        // remainder is dropped.
        return p * context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT;
    }

    private Paint getPaint() {
        if (paint == null) {
            paint = new Paint();
            paint.setAntiAlias(true);
            // Vertical gradient from opaque black at the top to transparent 5 dp down; used both
            // to erase the faded top edge and as the scroll shadow.
            LinearGradient shader = new LinearGradient(0, 0, 0, PixelFromDP(getContext(), 5), Color.BLACK, 0, Shader.TileMode.CLAMP);
            paint.setShader(shader);
        }
        return paint;
    }

    @Override
    public void draw(Canvas canvas) {
        if (disableCustomAnimation) {
            int save = 0;
            // Wraps the whole draw in an offscreen layer after drawChildSafely(true) was called.
            if (useSaveLayer) {
                save = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
            }
            super.draw(canvas);
            if (useSaveLayer) {
                canvas.restoreToCount(save);
            }
        } else {
            int someSaveLayer = 0;
            // The layer lets the DST_OUT strip below erase only this view's content, not what lies
            // beneath it.
            if (fadingTop) {
                someSaveLayer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
            }
            super.draw(canvas);
            View child = getChildAt(getChildCount() - 1);
            float shadowHeight = PixelFromDP(getContext(), 5);
            int usefulHeight = getHeight() - (getPaddingTop() + getPaddingBottom());
            Paint p = getPaint();
            // Erases the top 5 dp with the gradient so content fades out toward the top edge,
            // unless the list sits at its top.
            if (fadingTop && !isScrolledToTop()) {
                p.setAlpha(255);
                p.setXfermode(Xfermode);
                canvas.drawRect(0, 0, getWidth(), shadowHeight, p);
            }
            if (fadingTop) {
                canvas.restoreToCount(someSaveLayer);
            }
            // Drawn after the layer is restored, so it darkens rather than erases, and only while
            // scrolling with the last child reaching below the usable height.
            if (scrollState != OnScrollListener.SCROLL_STATE_IDLE && child != null && (child.getBottom() > usefulHeight)) {
                canvas.save();
                canvas.translate(0, child.getTop());
                p.setXfermode(null);
                // Shadow alpha grows with how far the last child reaches below the usable area. It
                // is full at a twentieth of the child's height (at least 1 px), then scaled to at
                // most 160. A 200 px child 5 px over gives 127, then 79.
                p.setAlpha(Math.min(255, Math.max(0, child.getBottom() - usefulHeight) * 255 / Math.max(1, child.getHeight() / 20)) * 160 / 255);
                canvas.drawRect(0, 0, getWidth(), shadowHeight, p);
                canvas.restore();
            }
        }
    }

    public void drawChildSafely(boolean enable) {
        useSaveLayer = enable;
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (child.getBottom() > (getHeight() - getPaddingBottom()) && child.getTop() < (getHeight() - getPaddingBottom())) {
            int usefulWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            int usefulHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            canvas.save();
            int save = 0;
            // API level 18 takes the offscreen-layer path, the same as drawChildSafely(true),
            // instead of a plain clip.
            if (useSaveLayer || Build.VERSION.SDK_INT == 18) {
                save = canvas.saveLayer(child.getLeft(), child.getTop(), child.getRight(), usefulHeight, null, Canvas.ALL_SAVE_FLAG);
            } else {
                canvas.clipRect(getPaddingLeft(), child.getTop(), getWidth() - getPaddingRight(), usefulHeight);
            }
            if (!disableCustomAnimation) {
                // The child is moved up so its bottom meets usefulHeight, so the strip shows its
                // lower part. It is then shrunk to its visible fraction, but never below 0.95: a
                // 200 px child with 196 px visible scales by 0.98, and one with 100 px visible by
                // 0.95.
                canvas.translate(0, usefulHeight - child.getBottom());
                float scale = Math.max(0.95f, (float) (usefulHeight - child.getTop()) / child.getHeight());
                canvas.scale(scale, scale, usefulWidth / 2, (child.getTop() + usefulHeight) / 2);
            }
            boolean val = super.drawChild(canvas, child, drawingTime);
            if (useSaveLayer || Build.VERSION.SDK_INT == 18) {
                canvas.restoreToCount(save);
            }
            canvas.restore();
            return val;
        } else if ((useSaveLayer || Build.VERSION.SDK_INT == 18) && child.getTop() < 0) {
            int save = canvas.saveLayer(child.getLeft(), 0, child.getRight(), child.getBottom(), null, Canvas.ALL_SAVE_FLAG);
            boolean val = super.drawChild(canvas, child, drawingTime);
            canvas.restoreToCount(save);
            return val;
        } else {
            return super.drawChild(canvas, child, drawingTime);
        }
    }

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener l) {
        // After onCreate this always refuses, so the internal snapping listener cannot be
        // replaced.
        if (scrollListenerDisabled) {
            Log.e("SnapGridView", "setOnScrollListener() is disabled! Use setOnScrollListenerEx() instead.");
        } else {
            super.setOnScrollListener(l);
        }
    }

    public void setOnScrollListenerEx(OnScrollListener l) {
        onScrollListener = l;
    }

    /**
     * Called by all three constructors; installs the internal scroll listener and then locks
     * setOnScrollListener.
     */
    public void onCreate() {
        fadingTop = false;
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
                    invalidate();
                    // Snaps only when the list is not at its end: either items remain past the
                    // last visible one, or the last child still sticks out below the padded
                    // height.
                    if (getLastVisiblePosition() < getAdapter().getCount() - 1 || getChildAt(getChildCount() - 1).getBottom() > getHeight() - getPaddingTop() - getPaddingBottom()) {
                        if (!disableSnapScroll) {
                            snapTo = absListView.getFirstVisiblePosition();
                            shouldSnap = true;
                        }
                    }
                } else if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    // A new finger drag cancels any snap still pending from the previous idle
                    // state.
                    shouldSnap = false;
                }
                // Stored after the idle handling, so the redraw requested above sees the idle
                // state and stops drawing the bottom shadow.
                SnapGridView.this.scrollState = scrollState;
                if (onScrollListener != null) {
                    onScrollListener.onScrollStateChanged(absListView, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                scrolledToBottom = false;
                if (onScrollListener != null) {
                    onScrollListener.onScroll(absListView, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });
        // Further listeners must go through setOnScrollListenerEx()
        scrollListenerDisabled = true;
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // An overscroll with a non-negative scrollY, or a clamped vertical scroll, sets
        // scrolledToBottom, which suppresses snapping.
        if (scrollY >= 0 || clampedY) {
            scrolledToBottom = true;
        }
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    public int getScrollState() {
        return scrollState;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // Posting runs the snap after the current scroll computation finishes; clearing the flag
        // makes it fire once per idle transition.
        if (shouldSnap) {
            post(snap);
            shouldSnap = false;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // A horizontal drag of more than five touch slops while the grid is idle sends one
                // synthetic cancel to this view's own touch handling, so the grid drops the
                // gesture. The restored MOVE still reaches the children through super.
                if (!cancelled && getScrollState() == OnScrollListener.SCROLL_STATE_IDLE && Math.abs(event.getRawX() - downX) > touchSlop * 5) {
                    event.setAction(MotionEvent.ACTION_CANCEL);
                    onTouchEvent(event);
                    event.setAction(MotionEvent.ACTION_MOVE);
                    cancelled = true;
                }
                break;
            case MotionEvent.ACTION_DOWN:
                // A new touch removes any snap that was posted but has not run yet.
                removeCallbacks(snap);
                cancelled = false;
                downX = event.getRawX();
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    public void setFadingTopEdgeEnabled(boolean val) {
        fadingTop = val;
    }


}
