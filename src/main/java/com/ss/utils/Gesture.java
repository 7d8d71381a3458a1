/*
 * Tracks a single-finger touch stream and encodes its path as direction letters (u, d, l, r), one
 * per change of direction, while separately counting quick successive taps. Callers pass every
 * MotionEvent to onDispatchTouchEvent. On ACTION_UP a non-empty code goes to the listener's
 * onGesture, either at once or posted on the handler, and a multi-tap count is posted tapDelay
 * after the last up. initialize must run first, since the handler and listener are used in several
 * paths. cancelGesture and cancelGestureWith abandon the current stroke from outside.
 */
package com.ss.utils;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.lang.ref.WeakReference;

public class Gesture {

	public static final char CODE_UP = 'u';
	public static final char CODE_DOWN = 'd';
	public static final char CODE_LEFT = 'l';
	public static final char CODE_RIGHT = 'r';

	/**
	 * Bit flags kept in cancelDirection, one per direction blocked for the current stroke;
	 * ACTION_DOWN clears them.
	 */
	private static final int D_UP = 0x0002;
	private static final int D_DOWN = 0x0001;
	private static final int D_LEFT = 0x0004;
	private static final int D_RIGHT = 0x0008;

	private StringBuffer code = new StringBuffer();
	private boolean cancelled;
	private int cancelDirection;

	private boolean callbackOnDispatchTouchEvent = false;
	/**
	 * Posted only when a series has more than one tap; it reports the final count and resets it.
	 */
	private Runnable onMultiTap = new Runnable() {

		@Override
		public void run() {
			if (refListener != null && refListener.get() != null) {
				if (refListener.get().hasMultiTapAction()) {
					refListener.get().onMultiTap(tapCount);
					Log.d("Gesture", "onMultiTap()");
				}
				tapCount = 0;
			}
		}
	};

	public interface GestureListener {
		public boolean hasMultiTapAction();
		public void onGesture(String code);
		public void onMultiTap(int count);
	}

	private char last = '0';
	private float x;
	private float y;
	private float touchSlop;
	private float threshold;
	private int tapCount;
	private WeakReference<GestureListener> refListener;
	private Handler handler;
	private boolean gesturePosted;

	private int tapDelay;
	private long lastUpTime;
	private Runnable postedSingleTapAction;

	/**
	 * A tapDelay of 0 or less falls back to the system double-tap timeout; threshold is the
	 * raw-pixel distance from the reference point before a move counts as a direction.
	 */
	public void initialize(Context context, Handler handler, float threshold, int tapDelay, GestureListener listener) {
		this.handler = handler;
		// Touch Slop 설정
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// 감지 시작 포지션
		this.threshold = threshold;
		// 멀티탭 시간
		this.tapDelay = tapDelay <= 0 ? ViewConfiguration.getDoubleTapTimeout() : tapDelay;
		// Listener
		refListener = new WeakReference<GestureListener>(listener);
	}

	public float getThreshold() {
		return threshold;
	}

	public void setThreshold(float threshold) {
		this.threshold = threshold;
	}

	public void setCallbackOnDispatchTouchEvent(boolean force) {
		callbackOnDispatchTouchEvent = force;
	}

	public void onDispatchTouchEvent(MotionEvent ev) {

		switch (ev.getAction()) { 
			case MotionEvent.ACTION_DOWN: {
				gesturePosted = false;
				cancelDirection = 0;
				code.delete(0, code.length());
				x = ev.getRawX();
				y = ev.getRawY();
				last = '0';
				cancelled = false;
				// Multi Click
				if (lastUpTime + tapDelay > System.currentTimeMillis()) {
					tapCount++;
					onEnterToMultiTap();
				} else {
					tapCount = 1;
				}
				break;
			}

			case MotionEvent.ACTION_CANCEL: {
				cancelGesture();
				break;
			}

			// UP falls through into MOVE so the final position is classified before the code is
			// reported.
			case MotionEvent.ACTION_UP: {
			}

			case MotionEvent.ACTION_MOVE: {

				if (ev.getAction() == MotionEvent.ACTION_MOVE) {
					// Moving beyond the touch slop on either axis ends the tap series.
					if (Math.abs(ev.getRawX() - x) > touchSlop) {
						tapCount = 0;
					}
					if (Math.abs(ev.getRawY() - y) > touchSlop) {
						tapCount = 0;
					}
				}

				if (!cancelled) {

					// Gesture
					char d = '0';

					float xFlow = Math.abs(ev.getRawX() - x);
					float yFlow = Math.abs(ev.getRawY() - y);
					// When both axes pass the threshold the larger one wins, e.g. threshold 30
					// with dx=+50 and dy=-40 gives 'r'.
					if (xFlow > threshold && yFlow > threshold) {
						if (xFlow > yFlow) {
							if (ev.getRawX() > x) {
								d = CODE_RIGHT;		// 오른쪽
							} else {
								d = CODE_LEFT;		// 왼쪽
							}
						} else {
							if (ev.getRawY() > y) {
								d = CODE_DOWN;		// 아래
							} else {
								d = CODE_UP;		// 위
							}
						}
					} else {
						if (xFlow > threshold) {
							if (ev.getRawX() > x) {
								d = CODE_RIGHT;		// 오른쪽
							} else {
								d = CODE_LEFT;		// 왼쪽
							}
						} else if (yFlow > threshold) {
							if (ev.getRawY() > y) {
								d = CODE_DOWN;		// 아래
							} else {
								d = CODE_UP;		// 위
							}
						} else {
							// No Direction
							d = 'x';
						}
					}

					// Any blocked direction cancels the whole stroke.
					if (!cancelled && d != 'x' && isCanceledDirection(d)) {
						// 방향성이 지정된 경우...
						cancelGesture();
					} else if (d == 'x' || last == d) {
						// While the direction is unchanged, the reference point follows the finger
						// only forward, so going back more than threshold from the furthest point
						// records the reverse letter.
						switch (last) {
						case CODE_DOWN:
							if (ev.getRawY() > y) {
								y = ev.getRawY();
							}
							break;
						case CODE_UP:
							if (ev.getRawY() < y) {
								y = ev.getRawY();
							}
							break;
						case CODE_LEFT:
							if (ev.getRawX() < x) {
								x = ev.getRawX();
							}
							break;
						case CODE_RIGHT:
							if (ev.getRawX() > x) {
								x = ev.getRawX();
							}
							break;
						}
					} else {
						// 방향 전환..
						code.append(d);
						last = d;
						x = ev.getRawX();
						y = ev.getRawY();
					}
				}

				if (ev.getAction() == MotionEvent.ACTION_UP) {
					if (!cancelled && refListener != null && refListener.get() != null) {
						String code = getCode();
						if (TextUtils.isEmpty(code) == false) {
							Runnable action = new Runnable() { 
								@Override
								public void run() {
									if (!cancelled && refListener != null && refListener.get() != null) {
										refListener.get().onGesture(code);
										Log.d("Gesture", String.format("onGesture(%s)", code));
									}
									gesturePosted = false;
								}
							};
							// Posting sets gesturePosted, which postSingleTapAction checks;
							// cancelled is checked again when the posted action runs, so a cancel
							// in between drops it.
							if (callbackOnDispatchTouchEvent) {
								action.run();
							} else {
								gesturePosted = true;
								handler.post(action);
							}
						}
					}
					last = '0';
				}
				break;
			}
		} 

		if (ev.getAction() == MotionEvent.ACTION_UP) {
			lastUpTime = System.currentTimeMillis();
			// Re-posting on each up makes onMultiTap fire only tapDelay after the final tap, with
			// the full count.
			if (tapCount > 1) {
				handler.removeCallbacks(onMultiTap);
				handler.postDelayed(onMultiTap, tapDelay);
			}
		}
	}

	private boolean isCanceledDirection(char d) {
		return (d == CODE_DOWN && (cancelDirection & D_DOWN) == D_DOWN) ||
				(d == CODE_UP && (cancelDirection & D_UP) == D_UP) || 
				(d == CODE_LEFT && (cancelDirection & D_LEFT) == D_LEFT) || 
				(d == CODE_RIGHT && (cancelDirection & D_RIGHT) == D_RIGHT);
	}

	/**
	 * Blocks the direction for the rest of the stroke and cancels at once if the code already
	 * contains it; an unknown letter sets no flag.
	 */
	public void cancelGestureWith(char d) {
		switch (d) {
		case CODE_DOWN:
			cancelDirection |= D_DOWN;
			Log.d("Gesture", "cancelGestureWith(d)");
			break;
		case CODE_UP:
			cancelDirection |= D_UP;
			Log.d("Gesture", "cancelGestureWith(u)");
			break;
		case CODE_LEFT:
			cancelDirection |= D_LEFT;
			Log.d("Gesture", "cancelGestureWith(l)");
			break;
		case CODE_RIGHT:
			cancelDirection |= D_RIGHT;
			Log.d("Gesture", "cancelGestureWith(r)");
			break;
		}
		for (int i = 0; i < code.length(); i++) {
			if (code.charAt(i) == d) {
				cancelGesture();
				break;
			}
		}
	}

	public void cancelGesture() {
		code.delete(0, code.length());
		cancelled = true;
		last = '0';
		// Cancelling also drops a pending multi-tap report.
		handler.removeCallbacks(onMultiTap);
		tapCount = 0;
		Log.d("Gesture", "cancelGesture()");
	}

	public String getCode() {
		return cancelled ? "" : code.toString();
	}

	public boolean isStarted() {
		return last != '0';
	}

	private void onEnterToMultiTap() {
		clearPostedSingleTapAction();
	}

	/**
	 * Runs only for a lone tap with no gesture pending, delayed by tapDelay when the listener has
	 * a multi-tap action, so a second down can still remove it through onEnterToMultiTap.
	 */
	public void postSingleTapAction(Runnable action) {
		clearPostedSingleTapAction();
		if (tapCount < 2 && gesturePosted == false) {
			postedSingleTapAction = action;
			handler.postDelayed(action, refListener.get().hasMultiTapAction() ? tapDelay : 0);
		}
	}

	public void clearPostedSingleTapAction() {
		if (postedSingleTapAction != null) {
			handler.removeCallbacks(postedSingleTapAction);
			postedSingleTapAction = null;
		}
	}
}
