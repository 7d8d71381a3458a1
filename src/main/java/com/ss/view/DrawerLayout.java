/*
 * Slides a single child in and out by scrolling this frame instead of moving the child: open is
 * scroll (0,0), and closed is the scroll that a subclass reports, which may leave closeOffset
 * pixels of the child in view. open and close set status and notify the callback at once. They
 * then either jump or animate toward the target with the one animator field, cancelling any
 * animation still running. Subclasses turn drags into scrollTo calls, end each gesture with open
 * or close, and use the handles to decide whether a touch may start on a closed drawer.
 */
package com.ss.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.ss.utils.U;

import java.util.ArrayList;

public abstract class DrawerLayout extends FrameLayout {
    public static final int STATUS_OPEN=0;
    public static final int STATUS_CLOSED=1;

    /**
     * onOpen and onClose come from open and close before any scrolling starts; onSliding comes
     * from onScrollChanged, so it fires for each scroll step of a drag or animation and once for a
     * jump.
     */
    public static interface Callback{
        public void onOpen(DrawerLayout drawer);
        public void onClose(DrawerLayout drawer);
        public void onSliding(DrawerLayout drawer);
    }

    //该接口可以标记某个区域，通过调用Drawer.addHandle添加后，该区域可以在Drawer关闭的状态下以手势打开Drawer。
    //比如底部的Handle，状态关闭时，按下此区域拖动，则可以将该Drawer拖开。
    public static interface Handle{
        public void onRelease();
        public void onHold();
        /**
         * Takes raw screen coordinates, so an implementation compares them with the view's
         * location on screen rather than with its local bounds.
         */
        public boolean hits(int rawx, int rawy);
    }

    /**
     * addHandle skips a handle that is already present by equals, so each appears once;
     * hitsHandles checks the newest first.
     */
    private ArrayList<Handle> handles= new ArrayList<Handle>(5);
    private ValueAnimator animator;
    protected Callback callback;
    /**
     * Pixels of the child left showing when closed; subclasses fold it into their closed scroll,
     * and init resets it to 0.
     */
    protected int closeOffset;
    /**
     * Set at the start of open and close, so during an animation it holds the target state, not
     * where the scroll currently is.
     */
    protected int status=STATUS_OPEN;

    public DrawerLayout(Context context) {
        super(context);
        init();
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if(callback != null)
            callback.onSliding(this);
    }

    /**
     * Called from every constructor, so a subclass override runs before that subclass's own field
     * initializers and constructor body; the overrides here call super.init() first.
     */
    protected void init(){
        closeOffset=0;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void addHandle(Handle handle){
        if(!handles.contains(handle)){
            handles.add(handle);
        }
    }

    public void removeHandle(Handle handle){
        handles.remove(handle);
    }

    public int getStatus(){
        return status;
    }

    /**
     * Read afresh on each close, layout and draw, so they follow the child's current size; the
     * subclasses here compute them from getChildAt(0), which must exist by then.
     */
    protected abstract int getScrollXOnClosed();
    protected abstract int getScrollYOnClosed();

    /**
     * With no handles this returns false, so the subclasses then refuse every down on a closed
     * drawer.
     */
    protected boolean hitsHandles(int rawx, int rawy){
        for(int i=handles.size()-1; i>=0; i--){
            Handle handle= handles.get(i);
            if(handle.hits(rawx, rawy))
                return true;
        }
        return false;
    }

    public void open(boolean animation){
        status=STATUS_OPEN;
        if(callback != null)
            callback.onOpen(this);
        // Cancel a running open or close so two animators never drive the scroll at once, and a
        // jump without animation is not undone by one that carries on.
        if(animator!=null && animator.isRunning())
            animator.cancel();
        if(animation){
            // f falls from 1 to 0 and scales the captured start toward (0,0); e.g. a start scrollY
            // of -600 gives -300 at f 0.5.
            animator= ValueAnimator.ofFloat(1,0);
            animator.setInterpolator(AnimationUtils.loadInterpolator(getContext(), android.R.anim.decelerate_interpolator));
            float scrollX=getScrollX(), scrollY=getScrollY();

            // Duration is proportional to the remaining distance relative to the child's size.
            final float ratio = Math.max(Math.abs(scrollX) / getChildAt(0).getWidth(),Math.abs(scrollY)/getChildAt(0).getHeight());
            // e.g. scrollY -500 on a child 1000 high gives ratio 0.5 and 125 ms before
            // U.scaleDuration; an already open drawer gets 0.
            animator.setDuration(U.scaleDuration(getContext(), (long)(ratio * 250)));
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    float f = ((Float) (animation.getAnimatedValue())).floatValue();
                    scrollTo((int)(scrollX*f), (int)(scrollY*f));
                }

            });
            animator.start();
        }else{
            scrollTo(0,0);
        }
    }

    public void close(boolean animation){
        close(animation, null);
    }

    /**
     * Status and onClose change at once. onclosed runs only when the animation ends uncancelled, or
     * right away without animation.
     */
    public void close(boolean animation, final Runnable onclosed){
        status=STATUS_CLOSED;
        if(callback != null)
            callback.onClose(this);
        // Captured once, so a later change in the child's size does not retarget this animation.
        final int closedScrollX=getScrollXOnClosed(), closedScrollY=getScrollYOnClosed();
        if(animator!=null && animator.isRunning())
            animator.cancel();
        if(animation){
            final int startScrollX=getScrollX(), startScrollY=getScrollY();
            // f rises from 0 to 1 and blends start into closed; e.g. start 0, closed -1000 and f
            // 0.25 give -250.
            animator= ValueAnimator.ofFloat(0,1);
            animator.setInterpolator(AnimationUtils.loadInterpolator(getContext(), android.R.anim.decelerate_interpolator));
            // Duration is proportional to the remaining distance relative to the child's size.
            final float ratio = Math.max((float)Math.abs(closedScrollX - startScrollX) / getChildAt(0).getWidth(), (float)Math.abs(closedScrollY-startScrollY)/getChildAt(0).getHeight());
            animator.setDuration(U.scaleDuration(getContext(), (long)(ratio * 250)));
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    float f = ((Float) (animation.getAnimatedValue())).floatValue();
                    scrollTo((int)(startScrollX + (closedScrollX - startScrollX) * f), (int)(startScrollY+(closedScrollY-startScrollY)*f));
                }

            });
            if(onclosed != null){
                animator.addListener(new Animator.AnimatorListener() {
                    // A cancel is followed by onAnimationEnd, but the drawer did not close then.
                    private boolean cancelled;

                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        if(!cancelled)
                            onclosed.run();
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        cancelled=true;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
            }
            animator.start();
        }else{
            // onclosed runs synchronously, after the scroll already sits at the closed position.
            scrollTo(closedScrollX,closedScrollY);
            if(onclosed != null)
                onclosed.run();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Layout may resize the child and so move the closed scroll; an open drawer needs nothing,
        // because (0,0) does not depend on size.
        if(status==STATUS_CLOSED)
            scrollTo(getScrollXOnClosed(), getScrollYOnClosed());
    }

    // Dims the background according to how far the drawer is from its closed position.
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Alpha is 150 at scroll 0 and 0 at the closed scroll, linear between; e.g. closed scrollX
        // 1000 and scrollX 250 give 150-37=113. An axis whose closed value is 0 adds nothing, and
        // the larger axis wins.
        int xalpha=0;
        if(getScrollXOnClosed()!=0){
            xalpha = 150-(getScrollX()*150/getScrollXOnClosed());
        }
        int alpha = xalpha;
        if(getScrollYOnClosed()!=0){
            alpha = Math.max(xalpha,150-(getScrollY()*150/getScrollYOnClosed()));
        }
        canvas.drawColor(Color.argb(alpha, 0, 0, 0));
        super.dispatchDraw(canvas);
    }
}
