/*
 * Hosts up to six child views as the faces of a cube and turns between them with a 3D rotation
 * driven by drags, flings or flipTo. views holds the children by face index, and CubeIndex keeps a
 * permutation that maps cube slots (0 front, 1 left, 2 back, 3 right, 4 top, 5 bottom) to those
 * face indices. A gesture sets scrollTo to a Gravity side and scrollPos to a progress from 0 to 1.
 * drawChild then draws only the front and the incoming face, using Camera rotations that share one
 * moving edge. On release the settle runnable eases scrollPos to 0 or 1 every 10 ms, and reaching
 * 1 calls seekNext to rotate the mapping past skipped faces.
 */
package com.ss.view;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

@SuppressWarnings("UnusedDeclaration")
public class ViewCube extends ViewGroup {

    /**
     * POSITION_FRONT through POSITION_BOTTOM serve both as indices into views and as the identity
     * contents of CubeIndex, so face n starts in slot n; POSITION_INVALID is what findIndex
     * returns when no face matches.
     */
    public static final int POSITION_INVALID = -1;
    public static final int POSITION_FRONT = 0;
    public static final int POSITION_LEFT = 1;
    public static final int POSITION_BACK = 2;
    public static final int POSITION_RIGHT = 3;
    public static final int POSITION_TOP = 4;
    public static final int POSITION_BOTTOM = 5;

    /**
     * Indexed by the POSITION_* face value, not by cube slot; CubeIndex translates a slot to a
     * face. A null entry is an empty face, which the default shouldSkip treats as absent.
     */
    private View[] views = new View[6];
    /**
     * Forwards every CubeIndex move to the optional onTurned callback. Each toLeft, toRight,
     * toTop, toBottom and reset call fires it, so one seekNext that skips empty faces runs the
     * callback once per step, and reset runs it even when nothing changes.
     */
    private CubeIndex cubeIndex = new CubeIndex() {
        @Override
        void onTurned() {
            super.onTurned();
            if (onTurned != null) {
                onTurned.run();
            }
        }
    };

    /**
     * Shared scratch objects for drawChild: camera builds a rotation, and m receives it before
     * being translated. Each branch saves and restores the camera, so rotations never accumulate
     * between children or frames.
     */
    private Camera camera = new Camera();
    private Matrix m = new Matrix();
    /**
     * Created on the first onInterceptTouchEvent and then reused by onTouchEvent for the same
     * gesture stream.
     */
    private GestureDetector gd;
    /**
     * Set by onFling and cleared on the next down; while it is set, onTouchEvent judges the
     * release by flingPos instead of scrollPos.
     */
    private boolean fling;
    /**
     * scrollPos is turn progress, 0 at rest and 1 when the incoming face fills the view; flingPos
     * is scrollPos projected by the fling velocity and may exceed 1 or drop below 0.
     */
    private float scrollPos, flingPos;
    private boolean horizontalScrollDisallowed = false;
    private boolean verticalScrollDisallowed = false;
    /**
     * Minimum pixel movement before a drag picks a direction; twice this value is the cross-axis
     * tolerance in onScroll.
     */
    private int touchSlop;

    // Gravity direction of the current turn, Gravity.CENTER when idle
    private int scrollTo = Gravity.CENTER;

    /**
     * Shorter side of the display in pixels. Drag distance on either axis is divided by it, so on
     * a 1080 px wide screen a 540 px drag gives scrollPos 0.5.
     */
    private float minScreenWidth;

    public ViewCube(Context context) {
        super(context);
        onCreate();
    }

    public ViewCube(Context context, AttributeSet attrs) {
        super(context, attrs);
        onCreate();
    }

    public ViewCube(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        onCreate();
    }

    /**
     * Shared by all three constructors; reads values that depend only on the context, so they stay
     * fixed for the view's life.
     */
    private void onCreate() {
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        minScreenWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    private Runnable onTurned;

    /**
     * Passing null disables the callback; it runs synchronously inside each CubeIndex move, on
     * whichever thread makes the move.
     */
    public void setOnTurnedCallback(Runnable onTurned) {
        this.onTurned = onTurned;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Camera.setLocation exists from API 12 on; older systems keep the default camera
        // distance. The distance grows with density and with the view's larger side relative to
        // the screen's shorter side. At density 2, a 1920x1080 view on a 1080 px screen gives
        // scale 2*1920/1080 ≈ 3.56 and z ≈ -42.7, which keeps the rotated faces from stretching
        // toward the viewer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            float scale = getContext().getResources().getDisplayMetrics().density *
                    (float) Math.max(w, h) / minScreenWidth;
            camera.setLocation(0, 0, -12f * scale);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // While a turn is in progress the whole cube shrinks around its center. With t =
        // (scrollPos - 0.5) * 2, the scale becomes 1 - (1 - t^6) * 0.05. At scrollPos 0.5 it is
        // 0.95 and at 0.25 about 0.951; it nears 1 only close to the ends, because t^6 stays tiny
        // until |t| approaches 1.
        if (scrollPos > 0 && scrollPos < 1) {
            float scale = (float) -Math.pow((scrollPos - 0.5f) * 2, 6);
            scale = 1.0f - (scale + 1.0f) * 0.05f;
            canvas.save();
            canvas.scale(scale, scale, getWidth() / 2f, getHeight() / 2f);
            super.dispatchDraw(canvas);
            canvas.restore();
        } else {
            super.dispatchDraw(canvas);
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // Only the front face and the face entering from the turn direction are drawn, and any
        // other child returns false. When idle, the default branches draw only the front,
        // untransformed.
        View front = getCurrentViewAt(0);
        View visible;

        // These lookups match the ones in updateChildrenVisibility, so the face drawn as entering
        // is the same one made visible.
        switch (scrollTo) {
            case Gravity.LEFT:  visible = getLeftVisible();
                break;
            case Gravity.RIGHT:   visible = getRightVisible();
                break;
            case Gravity.TOP:    visible = getTopVisible();
                break;
            case Gravity.BOTTOM: visible = getBottomVisible();
                break;
            default:
                if (front == child) {
                    visible = null;
                } else {
                    return false;
                }
        }

        float half;
        // Camera rotation turns about the origin, so preTranslate moves the child's hinge edge to
        // the origin and postTranslate places it on the edge the two faces share. Both faces use
        // the same postTranslate, so their edges stay joined as the cube turns.
        switch (scrollTo) {
            case Gravity.LEFT:
                // Turning left puts the shared edge at x = width*(1-p), sliding from the right
                // edge to the left. Front hinges on its right edge and rotates from 0 to -90
                // degrees, while the incoming face hinges on its left edge and rotates from 90 to
                // 0. At p = 0.25 on a 400 px view, the edge is at x = 300 with angles -22.5 and
                // 67.5.
                half = getHeight() / 2f;
                if (front == child) {
                    camera.save();
                    camera.rotateY((scrollPos * -90.0f));
                    camera.getMatrix(m);
                    camera.restore();
                    m.preTranslate(-child.getWidth(), -half);
                    m.postTranslate(child.getWidth() * (1 - scrollPos), half);
                } else if (visible == child) {
                    camera.save();
                    camera.rotateY(((1 - scrollPos) * 90.0f));
                    camera.getMatrix(m);
                    camera.restore();
                    m.preTranslate(0, -half);
                    m.postTranslate(child.getWidth() * (1 - scrollPos), half);
                }
                break;
            case Gravity.TOP:
                // Turning to the top puts the shared edge at y = height*(1-p), rising from the
                // bottom. Front hinges on its bottom edge and tilts from 0 to 90 degrees about X,
                // while the incoming face hinges on its top edge and tilts from -90 to 0.
                half = getWidth() / 2f;
                if (front == child) {
                    camera.save();
                    camera.rotateX((scrollPos * 90.0f));
                    camera.getMatrix(m);
                    camera.restore();
                    m.preTranslate(-half, -child.getHeight());
                    m.postTranslate(half, child.getHeight() * (1 - scrollPos));
                } else if (visible == child) {
                    camera.save();
                    camera.rotateX(((1 - scrollPos) * -90.0f));
                    camera.getMatrix(m);
                    camera.restore();
                    m.preTranslate(-half, 0);
                    m.postTranslate(half, child.getHeight() * (1 - scrollPos));
                }
                break;
            case Gravity.RIGHT:
                // Turning right mirrors the left case: the shared edge is at x = width*p, moving
                // away from the left edge, with front hinged on its left edge and the incoming
                // face on its right edge.
                half = getHeight() / 2f;
                if (front == child) {
                    camera.save();
                    camera.rotateY((scrollPos * 90.0f));
                    camera.getMatrix(m);
                    camera.restore();
                    m.preTranslate(0, -half);
                    m.postTranslate(child.getWidth() * scrollPos, half);
                } else if (visible == child) {
                    camera.save();
                    camera.rotateY(((1 - scrollPos) * -90.0f));
                    camera.getMatrix(m);
                    camera.restore();
                    m.preTranslate(-child.getWidth(), -half);
                    m.postTranslate(child.getWidth() * scrollPos, half);
                }
                break;
            case Gravity.BOTTOM:
                // Turning to the bottom mirrors the top case: the shared edge is at y = height*p,
                // with front hinged on its top edge and the incoming face on its bottom edge.
                half = getWidth() / 2f;
                if (front == child) {
                    camera.save();
                    camera.rotateX((scrollPos * -90.0f));
                    camera.getMatrix(m);
                    camera.restore();
                    m.preTranslate(-half, 0);
                    m.postTranslate(half, child.getHeight() * scrollPos);
                } else if (visible == child) {
                    camera.save();
                    camera.rotateX(((1 - scrollPos) * 90.0f));
                    camera.getMatrix(m);
                    camera.restore();
                    m.preTranslate(-half, -child.getHeight());
                    m.postTranslate(half, child.getHeight() * scrollPos);
                }
                break;
            default:
                if (front == child) {
                    return super.drawChild(canvas, child, drawingTime);
                }
                return false;
        }

        // Applies the computed matrix only around this child's draw, so the next child starts from
        // an untransformed canvas.
        canvas.save();
        canvas.concat(m);
        boolean res = super.drawChild(canvas, child, drawingTime);
        canvas.restore();

        return res;
    }

    /**
     * Changes visibility only when it differs, and invalidates a child that has just become
     * visible so it redraws with current content.
     */
    private void setChildVisibility(View child, int visibility) {
        if (child.getVisibility() != visibility) {
            child.setVisibility(visibility);
            if (visibility == View.VISIBLE) {
                child.invalidate();
            }
        }
    }

    /**
     * Recomputes which children may draw. The front is visible unless shouldSkip rejects it, the
     * single incoming face for scrollTo is visible, and every other face is INVISIBLE; a CENTER
     * scrollTo has no incoming face. Visible faces get a hardware layer only during a turn, so
     * rotated frames can reuse the rendered layer, and they drop it when idle.
     */
    private void updateChildrenVisibility() {
        View front = views[cubeIndex.getAt(0)];
        if (front != null) {
            setChildVisibility(front, shouldSkip(front) ? INVISIBLE : VISIBLE);

            if (scrollTo == Gravity.CENTER || front.getVisibility() != VISIBLE) {
                setChildLayerType(front, View.LAYER_TYPE_NONE);
            } else {
                setChildLayerType(front, View.LAYER_TYPE_HARDWARE);
            }
        }

        // Stays null when scrollTo is CENTER, which hides every face except the front.
        View two = null;
        switch (scrollTo) {
            case Gravity.LEFT:  two = getLeftVisible();
                break;
            case Gravity.RIGHT:   two = getRightVisible();
                break;
            case Gravity.TOP:    two = getTopVisible();
                break;
            case Gravity.BOTTOM: two = getBottomVisible();
                break;
        }

        // Visits slots 1 to 5; because CubeIndex is a permutation, every stored view is visited
        // exactly once together with the front.
        for (int i = 1; i < 6; ++i) {
            View v = views[cubeIndex.getAt(i)];
            if (v != null) {
                setChildVisibility(v, v == two ? VISIBLE : INVISIBLE);

                if (scrollTo == Gravity.CENTER || v.getVisibility() != VISIBLE) {
                    setChildLayerType(v, View.LAYER_TYPE_NONE);
                } else {
                    setChildLayerType(v, View.LAYER_TYPE_HARDWARE);
                }
            }
        }
    }

    /**
     * Skips setLayerType when the type is already in place, since updateChildrenVisibility calls
     * this on every scroll event.
     */
    protected void setChildLayerType(View child, int type) {
        if (child.getLayerType() != type) {
            child.setLayerType(type, null);
        }
    }

    /**
     * Read through isHorizontallyScrollable, so it stops onScroll from starting or advancing a
     * horizontal turn; flipTo still turns in any direction.
     */
    public void requestDisallowHorizontalScrolling(boolean disallowed) {
        horizontalScrollDisallowed = disallowed;
    }

    public boolean isHorizontalScrollingDisallowed() {
        return horizontalScrollDisallowed;
    }

    /**
     * Vertical counterpart, read through isVerticallyScrollable.
     */
    public void requestDisallowVerticalScrolling(boolean disallowed) {
        verticalScrollDisallowed = disallowed;
    }

    public boolean isVerticalScrollingDisallowed() {
        return verticalScrollDisallowed;
    }

    /**
     * Turns the index one step toward where, then keeps turning the same way while the new front
     * is skipped. The getXVisible methods list slots in the order these repeated steps bring them
     * to the front, so seekNext lands on the face drawChild showed entering. A where other than
     * the four sides turns nothing and returns at the first check. Four steps on one ring restore
     * every slot, so a ring with no other usable face ends where it began.
     */
    private void seekNext(int where) {
        int curIndex = cubeIndex.getAt(0);
        switch (where) {
            case Gravity.LEFT:  cubeIndex.toLeft();
                break;
            case Gravity.RIGHT:   cubeIndex.toRight();
                break;
            case Gravity.TOP:    cubeIndex.toTop();
                break;
            case Gravity.BOTTOM: cubeIndex.toBottom();
                break;
        }

        // Implies that the cube has been completely turned once, i.e., all children
        // are 'shouldSkip()'-ed.
        if (cubeIndex.getAt(0) == curIndex) {
            return;
        }

        while (shouldSkip(getCurrentViewAt(0))) {
            switch (where) {
                case Gravity.LEFT:  cubeIndex.toLeft();
                    break;
                case Gravity.RIGHT:   cubeIndex.toRight();
                    break;
                case Gravity.TOP:    cubeIndex.toTop();
                    break;
                case Gravity.BOTTOM: cubeIndex.toBottom();
                    break;
            }

            // See above
            if (cubeIndex.getAt(0) == curIndex) {
                return;
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Built on first use; onTouchEvent uses the same detector, which exists by then.
        if (gd == null) {
            gd = new GestureDetector(getContext(),
                    new GestureDetector.SimpleOnGestureListener() {

                        @Override
                        public boolean onDown(MotionEvent e) {
                            // A new touch ends any turn in progress: the settle stops, a turn that
                            // was completing is committed to the front, one easing back is not, and
                            // the position is reset, so the drag starts from an idle cube.
                            removeCallbacks(settle);
                            if (shouldTurn) seekNext(scrollTo);
                            scrollTo = Gravity.CENTER;
                            scrollPos = 0;
                            fling = false;
                            return true;
                        }

                        @Override
                        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                            // A horizontal turn is considered when a usable side face exists, the
                            // view has width, and either the vertical drift is under twice the
                            // slop or the current direction is idle or horizontal. This keeps an
                            // established vertical turn from switching axis. Distances use raw
                            // screen coordinates measured from the gesture's first down. With slop
                            // 16, dx 100 and dy 20 pick RIGHT, and the vertical check then fails
                            // because dx is not under 32 and scrollTo is already RIGHT.
                            if (isHorizontallyScrollable() && getWidth() > 0 &&
                                    ((int) Math.abs(e2.getRawY() - e1.getRawY()) < (touchSlop * 2) ||
                                            scrollTo == Gravity.CENTER || scrollTo == Gravity.LEFT || scrollTo == Gravity.RIGHT)) {
                                // Dragging back within the slop runs neither branch, so the
                                // previous direction and position are kept; crossing the slop the
                                // other way switches between LEFT and RIGHT.
                                if ((int) (e2.getRawX() - e1.getRawX()) > touchSlop) {
                                    scrollTo = Gravity.RIGHT;
                                    scrollPos = (e2.getRawX() - e1.getRawX()) / minScreenWidth;
                                } else if ((int) (e1.getRawX() - e2.getRawX()) > touchSlop) {
                                    scrollTo = Gravity.LEFT;
                                    scrollPos = (e1.getRawX() - e2.getRawX()) / minScreenWidth;
                                }
                            }

                            // Runs after the horizontal check, so when both axes qualify the
                            // vertical direction overwrites the horizontal one. For example, from
                            // idle with dx 20 and dy 40 at slop 16, BOTTOM wins.
                            if (isVerticallyScrollable() && getHeight() > 0 &&
                                    ((int) Math.abs(e2.getRawX() - e1.getRawX()) < (touchSlop * 2) ||
                                            scrollTo == Gravity.CENTER || scrollTo == Gravity.TOP || scrollTo == Gravity.BOTTOM)) {
                                if ((int) (e2.getRawY() - e1.getRawY()) > touchSlop) {
                                    scrollTo = Gravity.BOTTOM;
                                    // Vertical progress also divides by the screen's shorter side,
                                    // not by the view height.
                                    scrollPos = (e2.getRawY() - e1.getRawY()) / minScreenWidth;
                                } else if ((int) (e1.getRawY() - e2.getRawY()) > touchSlop) {
                                    scrollTo = Gravity.TOP;
                                    scrollPos = (e1.getRawY() - e2.getRawY()) / minScreenWidth;
                                }
                            }

                            // Caps progress at a full turn. A negative value can't arise here,
                            // because each branch measures distance in its own direction.
                            scrollPos = Math.min(1.0f, scrollPos);

                            updateChildrenVisibility();

                            // Redraws only when a direction is set, though the visibility pass
                            // above runs on every scroll event.
                            if (scrollTo != Gravity.CENTER) {
                                invalidate();
                            }
                            return true;
                        }

                        @Override
                        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                                               float velocityY) {

                            // Projects the release position half a second ahead, scaled by the
                            // view size along the turn axis; motion against the turn gives a
                            // negative step. With velocityX 2000 px/s on a 1000 px wide view
                            // turning RIGHT, dp is 1.0, so a release at 0.4 becomes 1.4 and
                            // completes the turn. When idle, dp stays 0.
                            float dp = 0;
                            switch (scrollTo) {
                                case Gravity.LEFT:
                                    dp = -velocityX * 0.5f / getWidth();
                                    break;
                                case Gravity.RIGHT:
                                    dp = velocityX * 0.5f / getWidth();
                                    break;
                                case Gravity.TOP:
                                    dp = -velocityY * 0.5f / getHeight();
                                    break;
                                case Gravity.BOTTOM:
                                    dp = velocityY * 0.5f / getHeight();
                                    break;
                            }

                            fling = true;
                            flingPos = scrollPos + dp;
                            return true;
                        }
                    }
            );
        }

        // The direction before this event is processed; comparing it afterwards detects the move
        // that starts a turn.
        int viewToScroll = this.scrollTo;

        gd.onTouchEvent(ev);

        // An UP or CANCEL seen here means the cube never took over the gesture, so any partial
        // position is eased back to rest.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
                back();
                break;
            case MotionEvent.ACTION_CANCEL:
                back();
                break;
            case MotionEvent.ACTION_MOVE:
                // Returning true on the move that first sets a direction takes the rest of the
                // gesture from the children, which then receive ACTION_CANCEL, and routes later
                // events to onTouchEvent.
                if (viewToScroll == Gravity.CENTER && this.scrollTo != Gravity.CENTER) {
                    return true;
                }
                break;
        }


        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Keeps feeding the detector so onScroll and onFling go on updating the turn after
        // interception.
        gd.onTouchEvent(ev);

        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
                // A release past halfway completes the turn. A fling decides by its projection
                // instead, so a fast flick from 0.2 can turn and a backward fling from 0.7 can
                // return.
                float pos = fling ? flingPos : scrollPos;
                if (pos > .5f) {
                    turn();
                } else {
                    back();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                back();
                break;
        }

        // Always consumes the event, so the cube keeps receiving the rest of a gesture it owns.
        return true;
    }

    /**
     * where is a Gravity side. With effect, the turn animates from 0 through settle and commits
     * via seekNext on reaching 1; without effect, seekNext runs at once and the cube is left idle.
     * If no face is usable in that direction, no incoming face is drawn and the index ends where
     * it started.
     */
    public void flipTo(int where, boolean withEffect) {
        if (withEffect) {
            scrollTo = where;
            scrollPos = 0;
            updateChildrenVisibility();
            invalidate();
            turn();
        } else {
            seekNext(where);
            scrollPos = 0;
            scrollTo = Gravity.CENTER;
            updateChildrenVisibility();
            invalidate();
        }
    }

    /**
     * True only strictly inside a turn, which includes a drag held partway but excludes the rest
     * states 0 and 1.
     */
    public boolean isFlipping() {
        return scrollPos > 0 && scrollPos < 1;
    }

    /**
     * The target set by the last turn or back call: settle eases toward 1 when it is set and
     * toward 0 otherwise. onDown also reads it to commit an interrupted turn.
     */
    private boolean shouldTurn;
    private Runnable settle = new Runnable() {
        @Override
        public void run() {
            // turn and back post without clearing, so several copies may be queued; removing them
            // first keeps a single animation chain running.
            removeCallbacks(this);

            float to = shouldTurn ? 1 : 0;

            // Moves 30% of the remaining distance every 10 ms and snaps when within 0.05. From 0.6
            // toward 1 the gap goes 0.4, 0.28, 0.196, 0.137, 0.096, 0.067, 0.047, so it snaps on
            // the sixth step.
            scrollPos += (to - scrollPos) * 0.3f;
            if (Math.abs(scrollPos - to) < 0.05f) {
                scrollPos = to;
            }

            if (scrollPos != to) {
                postDelayed(settle, 10);
            } else {
                // A completed turn commits: seekNext moves the index, and scrollPos returns to 0
                // so the new front draws flat.
                if (scrollPos == 1) {
                    seekNext(scrollTo);
                    scrollPos = 0;
                }

                // Both outcomes end idle, which hides every face but the front.
                scrollTo = Gravity.CENTER;
                updateChildrenVisibility();
            }

            invalidate();
        }
    };

    /**
     * Both turn and back start the settle animation after 10 ms from the current scrollPos and
     * scrollTo; they differ only in the target.
     */
    private void turn() {
        shouldTurn = true;
        postDelayed(settle, 10);
    }

    private void back() {
        shouldTurn = false;
        postDelayed(settle, 10);
    }

    /**
     * Horizontal drags need a usable face in slot 1, 2 or 3, the slots that getLeftVisible and
     * getRightVisible search.
     */
    public boolean isHorizontallyScrollable() {
        return !horizontalScrollDisallowed && getLeftVisible() != null;
    }

    /**
     * Vertical drags need a usable face in slot 4, 2 or 5, the slots that getTopVisible and
     * getBottomVisible search.
     */
    public boolean isVerticallyScrollable() {
        return !verticalScrollDisallowed && getTopVisible() != null;
    }

    /**
     * pos is a cube slot from 0 to 5, with the front at 0; the result is the view at the face that
     * slot currently holds, possibly null.
     */
    public View getCurrentViewAt(int pos) {
        return views[cubeIndex.getAt(pos)];
    }

    /**
     * Returns the first usable face in slots 1, 2, 3, the order in which repeated toLeft calls
     * bring them to the front, or null when none is usable.
     */
    public View getLeftVisible() {
        View left = views[cubeIndex.getAt(1)];
        if (!shouldSkip(left)) return left;

        left = views[cubeIndex.getAt(2)];
        if (!shouldSkip(left)) return left;

        left = views[cubeIndex.getAt(3)];
        if (!shouldSkip(left)) return left;

        return null;
    }

    /**
     * Searches slots 3, 2, 1, the order in which repeated toRight calls reach them.
     */
    public View getRightVisible() {
        View right = views[cubeIndex.getAt(3)];
        if (!shouldSkip(right)) return right;

        right = views[cubeIndex.getAt(2)];
        if (!shouldSkip(right)) return right;

        right = views[cubeIndex.getAt(1)];
        if (!shouldSkip(right)) return right;

        return null;
    }

    /**
     * Searches slots 4, 2, 5, the order in which repeated toTop calls reach them; the back face in
     * slot 2 is shared with the horizontal ring.
     */
    public View getTopVisible() {
        View top = views[cubeIndex.getAt(4)];
        if (!shouldSkip(top)) return top;

        top = views[cubeIndex.getAt(2)];
        if (!shouldSkip(top)) return top;

        top = views[cubeIndex.getAt(5)];
        if (!shouldSkip(top)) return top;

        return null;
    }

    /**
     * Searches slots 5, 2, 4, the order in which repeated toBottom calls reach them.
     */
    public View getBottomVisible() {
        View bottom = views[cubeIndex.getAt(5)];
        if (!shouldSkip(bottom)) return bottom;

        bottom = views[cubeIndex.getAt(2)];
        if (!shouldSkip(bottom)) return bottom;

        bottom = views[cubeIndex.getAt(4)];
        if (!shouldSkip(bottom)) return bottom;

        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Every child is forced to exactly this view's measured size, because each face covers the
        // whole cube.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // All children are stacked at the parent's top-left at full size; only drawChild moves
        // them, and only during a turn.
        int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            View v = getChildAt(i);
            v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        }
    }

    /**
     * Restores the identity mapping, so face 0 is in front even when it is empty.
     */
    public void resetPosition() {
        cubeIndex.reset();
        updateChildrenVisibility();
        invalidate();
    }

    /**
     * Picks the first usable face in face order 0 to 5 and applies the moves that bring it to the
     * front from the identity mapping: one toLeft for face 1, two for face 2, one toRight for face
     * 3, toTop for face 4 and toBottom for face 5. If no face is usable, the mapping stays at
     * identity. Each move and the reset fire the onTurned callback.
     */
    public void flipToTheFirstVisiblePosition() {
        cubeIndex.reset();
        for (int i = 0; i < 6; ++i) {
            if (!shouldSkip(views[i])) {
                switch (i) {
                    case 1: cubeIndex.toLeft(); break;
                    case 2: cubeIndex.toLeft(); cubeIndex.toLeft(); break;
                    case 3: cubeIndex.toRight(); break;
                    case 4: cubeIndex.toTop(); break;
                    case 5: cubeIndex.toBottom(); break;
                }
                break;
            }
        }
        updateChildrenVisibility();
        invalidate();
    }

    /**
     * Compares by identity, so it finds the exact view instance; passing null returns the first
     * empty face.
     */
    public int findIndex(View v) {
        for (int i = 0; i < views.length; ++i) {
            if (views[i] == v) {
                return i;
            }
        }
        return POSITION_INVALID;
    }

    /**
     * pos must be a face index from 0 to 5. The previous view at that face is removed first, and
     * passing null just empties the face. The new child is added with LayoutParams that record the
     * face. Visibility isn't recomputed here, and drawChild ignores the child unless it is in
     * front or entering.
     */
    public void setView(int pos, View v) {
        clearView(pos);
        views[pos] = v;
        if (v != null) {
            LayoutParams p = new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            p.position = pos;
            addView(v, p);
        }
    }

    /**
     * Detaches the child and empties the face, returning the removed view, or null when the face
     * was already empty.
     */
    public View clearView(int pos) {
        if (views[pos] != null) {
            removeView(views[pos]);
            View v = views[pos];
            views[pos] = null;
            return v;
        }
        return null;
    }

    /**
     * Looks up by face index, unlike getCurrentViewAt, which looks up by slot.
     */
    public View getViewAt(int pos) {
        return views[pos];
    }

    /**
     * The face index currently in the front slot, comparable with the POSITION_* constants.
     */
    public int getFrontIndex() {
        return cubeIndex.getAt(0);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        // Casts to this class's LayoutParams, so callers of this overload must pass that type or
        // get a ClassCastException; setView does so.
        super.addView(child, (LayoutParams) params);
    }

    /**
     * LayoutParams that record which cube face (POSITION_*) the view is placed on.
     */
    private static class LayoutParams extends ViewGroup.LayoutParams {
        /** position of the view */
        @SuppressWarnings("unused")
        public int position;

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }

    /**
     * index[slot] holds the face in that slot and stays a permutation of 0 to 5. Horizontal moves
     * cycle slots 0, 1, 2, 3 and vertical moves cycle slots 0, 4, 2, 5. As a result, top and
     * bottom stay put during horizontal turns, and left and right stay put during vertical ones.
     * Each move returns the new front face and calls onTurned.
     */
    private static class CubeIndex {
        private int[] index = {
                POSITION_FRONT, POSITION_LEFT, POSITION_BACK,
                POSITION_RIGHT, POSITION_TOP, POSITION_BOTTOM
        };

        int getAt(int pos) {
            return index[pos];
        }

        /**
         * From identity, toLeft gives [1, 2, 3, 0, 4, 5]: the left face comes to the front and the
         * old front moves to the right slot.
         */
        int toLeft() {
            int t = index[0];
            index[0] = index[1];
            index[1] = index[2];
            index[2] = index[3];
            index[3] = t;

            onTurned();

            return index[0];
        }

        /**
         * Inverse of toLeft; from identity it gives [3, 0, 1, 2, 4, 5].
         */
        int toRight() {
            int t = index[0];
            index[0] = index[3];
            index[3] = index[2];
            index[2] = index[1];
            index[1] = t;

            onTurned();

            return index[0];
        }

        /**
         * From identity, toTop gives [4, 1, 5, 3, 2, 0]: the top face comes forward, the back face
         * moves to the top and the old front moves to the bottom.
         */
        int toTop() {
            int t = index[0];
            index[0] = index[4];
            index[4] = index[2];
            index[2] = index[5];
            index[5] = t;

            onTurned();

            return index[0];
        }

        /**
         * Inverse of toTop; from identity it gives [5, 1, 4, 3, 0, 2].
         */
        int toBottom() {
            int t = index[0];
            index[0] = index[5];
            index[5] = index[2];
            index[2] = index[4];
            index[4] = t;

            onTurned();

            return index[0];
        }

        /**
         * Rewrites the identity mapping and fires onTurned even when the mapping was already
         * identity.
         */
        public void reset() {
            for (int i = 0; i < 6; ++i) {
                index[i] = i;
            }

            onTurned();
        }

        /**
         * Called when the cube is probably turned to a different direction
         */
        void onTurned() {

        }
    }

    /**
     * Returns true if the view should be skipped; by default when it is null
     */
    protected boolean shouldSkip(View v) {
        // Every navigation path consults this: seekNext, the getXVisible searches, the scrollable
        // checks, updateChildrenVisibility and flipToTheFirstVisiblePosition. An override can
        // therefore hide non-null faces from both turning and drawing.
        return v == null;
    }
}
