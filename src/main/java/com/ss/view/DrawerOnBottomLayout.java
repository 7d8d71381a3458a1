/*
 * Bottom drawer: the child slides down out of view, so closed is a negative scrollY of minus the
 * child's height plus closeOffset. dispatchTouchEvent feeds each event to a GestureDetector before
 * the children, and onScroll drags once the finger passes the touch slop. The gesture ends in
 * finishSliding, from onFling if a fling came, else from the up or cancel in onTouchEvent. While
 * sliding, onInterceptTouchEvent takes the gesture from the children.
 */
package com.ss.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class DrawerOnBottomLayout extends DrawerLayout {
    private int touchSlop;
    private int downY;
    private boolean sliding, fling;
    /**
     * Set in init, which runs inside the superclass constructor; an initializer on this field
     * would run afterwards and reset it.
     */
    private GestureDetector gd;
    /**
     * Scroll at the down; onScroll offsets from it, so a drag starts from wherever the drawer was.
     */
    private int yOnDown;
    private boolean disallowIntercept;

    public DrawerOnBottomLayout(Context context) {
        super(context);
    }

    public DrawerOnBottomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawerOnBottomLayout(Context context, AttributeSet attrs, int defStyle) {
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
                DrawerOnBottomLayout.this.getLocationOnScreen(pos);
                // Strip along the bottom edge, exclusive at left and top and inclusive at right
                // and bottom; e.g. view top at 800, height 1000 and strip 48 accept rawy 1753 to
                // 1800.
                return rawx>pos[0] && rawx<=pos[0]+getWidth() && rawy >pos[1]+getHeight()-handleSize && rawy<=pos[1]+getHeight();
            }
        });
        gd=new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent motionEvent) {
                sliding=fling=false;
                downY =(int)motionEvent.getY();
                yOnDown=getScrollY();
                touchSlop= ViewConfiguration.get(getContext()).getScaledTouchSlop();
                return true;
            }

            @Override
            public void onShowPress(MotionEvent motionEvent) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent motionEvent) {
                // A tap ends with delta 0, which opens, so a tap on the handle of a closed drawer
                // opens it.
                finishSliding(0);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                int curDeltaY=(int)(e2.getRawY()-e1.getRawY());
                if(!sliding && Math.abs(curDeltaY)>=touchSlop)
                {
                    sliding=true;
                }
                if(sliding){
                    // Clamped to closed..0; e.g. with closed -1000, an open drawer dragged down
                    // 300 gives -300, dragged up 50 stays 0, and dragged down 1200 stops at -1000.
                    int len=Math.min(0,Math.max(getScrollYOnClosed(), yOnDown-curDeltaY));
                    scrollTo(0, len);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent motionEvent) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A fling finishes the slide using the drag distance plus the velocity.
                if(sliding){
                    // Set before finishSliding so onTouchEvent skips the same up; the detector
                    // sees the up first because dispatchTouchEvent calls it before super.
                    fling=true;
                    // Drag distance plus velocity in pixels per second, down positive; a drag up
                    // of 100 with a downward fling of 500 gives 400 and closes.
                    float y=e2.getRawY() + (velocityY * 1) -e1.getRawY();
                    finishSliding((int)y);
                }
                return true;
            }
        });
    }

    @Override
    protected int getScrollXOnClosed() {
        return 0;
    }

    @Override
    protected int getScrollYOnClosed() {
        // e.g. a child 1000 high and closeOffset 0 give -1000, shifting the child 1000 px down.
        return -getChildAt(0).getHeight()+closeOffset;
    }

    private void finishSliding(int delta){
        sliding=false;
        if(delta<=0)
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
        // Not taking the down means this view gets none of the gesture, which is left to other
        // views.
        if(this.status==STATUS_CLOSED && ev.getAction()==MotionEvent.ACTION_DOWN && !hitsHandles((int)ev.getRawX(), (int)ev.getRawY())) {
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
        // Intercepting once a drag starts sends the children a cancel and routes later events to
        // onTouchEvent.
        return sliding || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action=event.getAction();
        if(action==MotionEvent.ACTION_UP || action==MotionEvent.ACTION_CANCEL){
            if(!fling){ //如果发生fling，交给gd.onFling去处理
                if(!fling && sliding){//没有fling，但是进入滑动了
                    // Local y difference from the down; positive means the finger moved down, so
                    // the drawer closes.
                    int delta=(int)event.getY()-downY;
                    finishSliding(delta);
                }
            }
        }
        return super.onTouchEvent(event);
    }
}
