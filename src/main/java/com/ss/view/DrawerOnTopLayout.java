/*
 * Turns the parent drawer into one that slides vertically from the top under a drag. A full-width
 * strip along the top edge, handleSize pixels tall, is added as a handle. A GestureDetector fed
 * from dispatchTouchEvent scrolls the content while the finger moves. Once a drag passes the touch
 * slop, sliding is set and onInterceptTouchEvent takes the gesture from children. The release,
 * whether a tap, a fling or an up, picks open or close by the sign of the vertical travel.
 */
package com.ss.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class DrawerOnTopLayout extends DrawerLayout {

	/**
	 * sliding marks a drag past the slop; fling marks that onFling already settled the gesture, so
	 * onTouchEvent does not settle it again; disallowIntercept mirrors the last child request.
	 */
	private boolean sliding, fling, disallowIntercept;
	private int downY, yOnDown, touchSlop;
	private GestureDetector gestureDetector;

	public DrawerOnTopLayout(Context context) {
		super(context);
	}

	public DrawerOnTopLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DrawerOnTopLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void init() {
		super.init();
		addHandle(new Handle() {
			private final int handleSize = DrawerOnTopLayout.this.getContext().getResources().getDimensionPixelSize(R.dimen.l_kit_drawer_handle);
			private int[] pos = new int[2];

			@Override
			public void onRelease() {}
			@Override
			public void onHold() {}

			@Override
			public boolean hits(int x, int y) {
				DrawerOnTopLayout.this.getLocationOnScreen(pos);
				// The left edge is exclusive and the right edge inclusive, in screen coordinates,
				// matching the raw coordinates dispatchTouchEvent tests with.
				return x > pos[0] && x <= pos[0] + DrawerOnTopLayout.this.getWidth() && y > pos[1] && y <= pos[1] + handleSize;
			}
		});
		gestureDetector = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {
			
			@Override
			public boolean onDown(MotionEvent event) {
				fling = sliding = false;
				downY = (int) event.getY();
				// The scroll at touch-down is the base that every later onScroll offsets from.
				yOnDown = getScrollY();
				touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
				return true;
			}
			
			@Override
			public void onShowPress(MotionEvent event) {}
			
			@Override
			public boolean onSingleTapUp(MotionEvent event) {
				// A tap settles with zero travel, which finishSliding treats as open.
				finishSliding(0);
				return true;
			}
			
			@Override
			public boolean onScroll(MotionEvent down, MotionEvent event, float dx, float dy) {
				int sy = (int) (event.getRawY() - down.getRawY());
				if (!sliding && Math.abs(sy) >= touchSlop) {
					sliding = true;
				}
				if (sliding) {
					// Clamped to 0..getScrollYOnClosed(). With a 500 px child and closeOffset 40
					// the closed scroll is 460; dragging down 100 px from there gives 360, moving
					// the content down.
					sy = Math.max(0, Math.min(getScrollYOnClosed(), yOnDown - sy));
					scrollTo(0, sy);
				}
				return true;
			}
			
			@Override
			public void onLongPress(MotionEvent event) {}
			
			@Override
			public boolean onFling(MotionEvent down, MotionEvent event, float dx, float dy) {
				if (sliding) {
					fling = true;
					// The fourth argument is the vertical velocity, added to the travel so a quick
					// upward flick can outweigh a short downward drag and close the drawer.
					int fy = (int) ((event.getRawY() + dy * 1) - down.getRawY());
					finishSliding(fy);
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
		// Closed means scrolled up by the first child's height less closeOffset, so only
		// closeOffset pixels of that child remain in view.
		return getChildAt(0).getHeight() - closeOffset;
	}

	private void finishSliding(int sy) {
		sliding = false;
		// Zero or downward travel opens; upward travel closes.
		if (sy >= 0) {
			open(true);
		} else {
			close(true);
		}
	}

	@Override
	public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
		this.disallowIntercept = disallowIntercept;
		super.requestDisallowInterceptTouchEvent(disallowIntercept);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// While closed, a down outside the handles is refused, so this view gets none of that
		// gesture.
		if (status == STATUS_CLOSED &&
				event.getAction() == MotionEvent.ACTION_DOWN) {
			if (!hitsHandles((int) event.getRawX(), (int) event.getRawY())) {
				return false;
			}
		}
		boolean result = false;
		// When a child has asked not to be intercepted, the detector is not fed, so the child
		// keeps the gesture. A down starts a new one, as it does for the framework's own flag.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			disallowIntercept = false;
		}
		if (!disallowIntercept) {
			result = gestureDetector.onTouchEvent(event);
		}
		return super.dispatchTouchEvent(event) || result;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Once a drag is under way, the rest of the gesture is taken from the children.
		return sliding || super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A fling has already settled the drag, and a gesture that never passed the slop has
			// nothing to settle.
			if (!fling && sliding) {
				finishSliding((int) event.getY() - downY);
			}
		}
		return super.onTouchEvent(event);
	}
}
