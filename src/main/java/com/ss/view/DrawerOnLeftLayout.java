/*
 * Left drawer: the child slides out to the left, so closed is a positive scrollX of its width
 * minus closeOffset. Each event reaches a GestureDetector in dispatchTouchEvent before the
 * children. A horizontal drag past the touch slop moves the scroll and sets sliding, which
 * onInterceptTouchEvent reads to take the gesture from the children. The gesture ends in
 * finishSliding, from onFling when a fling came, otherwise from the up or cancel in onTouchEvent.
 */
package com.ss.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class DrawerOnLeftLayout extends DrawerLayout {
    private int touchSlop;
    private int downX;
    private boolean sliding, fling;
    /**
     * Assigned in init from the superclass constructor; a field initializer would run after that
     * and overwrite it.
     */
    private GestureDetector gd;
    private int xOnDown;
    private boolean disallowIntercept;

    public DrawerOnLeftLayout(Context context) {
        super(context);
    }

    public DrawerOnLeftLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawerOnLeftLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected void init(){
        super.init();
        addHandle(new Handle() {
            private final int handleSize=getContext().getResources().getDimensionPixelSize(R.dimen.l_kit_drawer_handle);
            private int[] pos= new int[2];
            @Override
            public void onRelease() {

            }

            @Override
            public void onHold() {

            }

            @Override
            public boolean hits(int rawx, int rawy) {
                DrawerOnLeftLayout.this.getLocationOnScreen(pos);
                // Strip handleSize wide on the left edge over the full height; e.g. view at x 0
                // and a strip of 48 accept rawx 1 to 48.
                return rawx>pos[0] && rawx<=pos[0]+handleSize && rawy >pos[1] &&rawy<=pos[1]+ getHeight();
            }
        });
        gd=new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent motionEvent) {
                sliding=fling=false;
                downX=(int)motionEvent.getX();
                xOnDown=getScrollX();
                touchSlop= ViewConfiguration.get(getContext()).getScaledTouchSlop();
                return true;
            }

            @Override
            public void onShowPress(MotionEvent motionEvent) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent motionEvent) {
                // finishSliding(0) opens, so a tap, such as one on the handle of a closed drawer,
                // opens it.
                finishSliding(0);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                int curDeltaX=(int)(e2.getRawX()-e1.getRawX());
                if(!sliding && Math.abs(curDeltaX)>=touchSlop)
                {
                    sliding=true;
                }
                if(sliding){
                    // Clamped to 0..closed; e.g. with closed 760, a closed drawer (xOnDown 760)
                    // dragged right 400 gives 360, while dragging left stays at 760.
                    int len=Math.max(0,Math.min(getScrollXOnClosed(), xOnDown-curDeltaX));
                    scrollTo(len, 0);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent motionEvent) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if(sliding){
                    // Marks the gesture as decided so onTouchEvent ignores its up, which reaches
                    // it after the detector.
                    fling=true;
                    // Rightward is positive: a drag right of 50 with a leftward fling of -800 per
                    // second gives -750, which closes.
                    float x=e2.getRawX() + (velocityX * 1) -e1.getRawX();
                    finishSliding((int)x);
                }
                return true;
            }
        });
    }

    @Override
    protected int getScrollXOnClosed() {
        // e.g. a child 800 wide and closeOffset 40 give 760, leaving the child's right 40 px at
        // the left edge.
        return getChildAt(0).getWidth()-closeOffset;
    }

    @Override
    protected int getScrollYOnClosed() {
        return 0;
    }

    private void finishSliding(int delta){
        sliding=false;
        // Rightward or no movement opens, and leftward closes.
        if(delta>=0)
            open(true);
        else
            close(true);
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        this.disallowIntercept=disallowIntercept;
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // When closed, a down outside every handle is refused, so the whole gesture goes to other
        // views.
        if(this.status==STATUS_CLOSED && ev.getAction()==MotionEvent.ACTION_DOWN && !hitsHandles((int)ev.getRawX(), (int)ev.getRawY())){
            return false;
        }
        boolean consumed=false;
        // The detector runs before the children, so it sees events they consume. It is skipped
        // while a child has asked to keep the gesture; a down starts a new one, as it does for
        // the framework's own flag.
        if(ev.getAction()==MotionEvent.ACTION_DOWN) disallowIntercept=false;
        if(!disallowIntercept) consumed=gd.onTouchEvent(ev);
        consumed=super.dispatchTouchEvent(ev)||consumed;
        return consumed;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // True for every event after a drag begins, so the children get a cancel and onTouchEvent
        // gets the rest.
        return sliding || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action=event.getAction();
        if(action==MotionEvent.ACTION_UP || action==MotionEvent.ACTION_CANCEL){
            if(!fling){ //如果发生fling，交给gd.onFling去处理
                if(!fling && sliding){//没有fling，但是进入滑动了
                    // Local x difference from the down; e.g. a finger moved 200 left gives -200
                    // and closes.
                    int delta=(int)event.getX()-downX;
                    finishSliding(delta);
                }
            }
        }
        return super.onTouchEvent(event);
    }
}
