/*
 * Shows a full-window overlay over an activity that dims everything except a source view's area
 * and lays its first child out around that area. open inflates the layout, adds it to the
 * activity's WindowManager while invisible, and copies selected window flags from the activity.
 * The first real size change then makes it visible and computes the area and the child's margins.
 * Only one overlay lives in the static instance, and open, the backdrop click and the back key all
 * clear it through dismiss.
 */
package com.ss.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.ss.utils.U;

public class MenuLayout extends RelativeLayout {
	/**
	 * The single attached overlay, or null; open replaces it and dismiss clears it.
	 */
	private static MenuLayout instance;

	public static MenuLayout open(Activity activity,
			View source, int layoutResource, int btnSize, int btnPadding,
			boolean btnInScreen) {
		// Any earlier overlay is removed first, so at most one is attached at a time.
		dismiss();
		if (activity == null) {
			return null;
		}

		statusHeight = getStatusBarHeight(activity);
		// The layout's root must be a MenuLayout, or this cast throws.
		instance = (MenuLayout) View.inflate(activity, layoutResource, null);
		instance.activity = activity;
		instance.source = source;
		instance.btnSize = btnSize;
		instance.btnPadding = btnPadding;
		instance.btnInScreen = btnInScreen;
		instance.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only taps on the backdrop itself close the menu; child views with their own
				// click handling consume their taps first.
				if (v == instance) {
					MenuLayout.dismiss();
				}
			}
		});
		
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.width = -1;
		params.height = -1;
		

		params.flags = 288;
		WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
		// Only chosen bits of the activity's window flags are copied, so the overlay follows its
		// fullscreen and translucent bar state without inheriting its other flags.
		params.flags |= attrs.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN; 

		if (Build.VERSION.SDK_INT >= 19) {
			if (Build.VERSION.SDK_INT >= 21) {
				params.flags |= attrs.flags & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
				params.flags |= attrs.flags & WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
				params.flags |= attrs.flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
			}
			if (Build.VERSION.SDK_INT >= 28) {
				params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			}
			params.flags |= attrs.flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
			params.flags |= attrs.flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
			if (Build.VERSION.SDK_INT >= 30) {
				params.systemUiVisibility |= 0x00000700;
			}
			
		} else if (Build.VERSION.SDK_INT >= 11) {
			int flag = U.resolveTransparentStatusBarFlag();
			if (flag != 0) {
				params.systemUiVisibility |= attrs.systemUiVisibility & flag;
			}
		}

		params.format = PixelFormat.TRANSLUCENT;
		params.windowAnimations = 0;


		// Added invisible; onSizeChanged shows it once it has a real size and the source area can
		// be measured.
		activity.getWindowManager().addView(instance, params);
		instance.setVisibility(View.INVISIBLE);

		return instance;
	}

	public static boolean dismiss() {
		if (instance != null) {
			// The close listener runs before the view leaves the window. If removeView throws, the
			// instance is still dropped and false is returned.
			instance.onClose();
			try {
				instance.activity.getWindowManager()
						.removeView(instance);
				instance = null;
				return true;
			} catch (Exception e) {
			}
		}

		instance = null;
		return false;
	}

	public static boolean isShowing() {
		return instance != null;
	}
	
	public static MenuLayout getInstance() {
		return instance;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back on key down closes the overlay and consumes the event; other keys, and back on key
		// up, take the normal dispatch.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				dismiss();
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// dim everything around the source area
		if (rect != null) {
			if (paint == null) {
				paint = new Paint();
				paint.setColor(0x80000000);
			}
			// Four bands above, below, left and right of rect cover the whole view except rect,
			// drawn before the children so the menu stays on top. Nothing is dimmed until the
			// first onSourceAreaUpdated sets rect.
			canvas.drawRect(0, 0, getWidth(), rect.top, paint);
			canvas.drawRect(0, rect.bottom, getWidth(), getHeight(), paint);
			canvas.drawRect(0, rect.top, rect.left, rect.bottom, paint);
			canvas.drawRect(rect.right, rect.top, getWidth(), rect.bottom, paint);
		}
		super.dispatchDraw(canvas);
	}

	public void setCustomSourceRect(Rect rect) {
		// Takes effect on the next onSourceAreaUpdated, from a size change or updateSourceArea;
		// null goes back to the source view's bounds.
		this.rectCustom = rect;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w > 0 && h > 0) {
			// Posted so the source position and getWidth/getHeight are read after this layout
			// pass; zero sizes are skipped.
			post(new Runnable() {
				@Override
				public void run() {
					MenuLayout.this.setVisibility(View.VISIBLE);
					onSourceAreaUpdated();
				}
			});
		}
	}

	private void onSourceAreaUpdated() {
		// Screen coordinates are shifted into the decor root's space. If that lookup fails, the
		// raw screen rect is used. A caller's rect is copied, so the shift never moves it.
		rect = (rectCustom == null) ? getScreenRectOf(source) : new Rect(rectCustom);
		try {
			Rect rectRoot = getScreenRectOf(activity.getWindow()
					.getDecorView().getRootView());
			rect.offset(-rectRoot.left, -rectRoot.top);
		} catch (Exception e) {
		}
		
		LayoutParams params = (LayoutParams) getChildAt(0)
				.getLayoutParams();
		
		// With btnInScreen false, padding is Integer.MIN_VALUE; its negation wraps back to
		// Integer.MIN_VALUE and statusHeight minus it wraps to a very negative number, so each
		// clamp below passes the raw offset through for any ordinary status bar height.
		int padding = btnInScreen ? btnPadding : Integer.MIN_VALUE;
		params.width = -1;
		params.height = -1;
		// Each margin puts the child's edge half a button beyond the source edge, but no further
		// out than padding past the view edge, or past the status bar at the top. Example: btnSize
		// 48, btnPadding 8, rect.left 10 gives max(-8, 10 - 24) = -8.
		params.leftMargin = Math.max(-padding, rect.left - btnSize / 2);
		params.topMargin = Math.max(statusHeight - padding, rect.top - btnSize / 2);
		params.rightMargin = Math.max(-padding, getWidth() - rect.right - btnSize / 2);
		params.bottomMargin = Math.max(-padding, getHeight() - rect.bottom - btnSize / 2);
		
		if (btnInScreen && U.hasOverlappedSystemUi(activity)) {
			Rect insets = new Rect();
			U.getInsets(activity, insets);
			
			// Where system UI overlaps the activity, each margin is also kept at least the
			// matching inset minus padding.
			params.leftMargin = Math.max(params.leftMargin, insets.left - padding);
			params.topMargin = Math.max(params.topMargin, insets.top - padding);
			params.rightMargin = Math.max(params.rightMargin, insets.right - padding);
			params.bottomMargin = Math.max(params.bottomMargin, insets.bottom - padding);
		}
		
		updateViewLayout(getChildAt(0), params);
	}
	
	public View getSource() {
		return source;
	}

	public void updateSourceArea() {
		onSourceAreaUpdated();
	}

	public void setOnMenuCloseListener(OnMenuCloseListener l) {
		mOnMenuCloseListener = l;
	}

	private void onClose() {
		if (mOnMenuCloseListener != null) {
			mOnMenuCloseListener.onClose(source);
		}
	}

	public interface OnMenuCloseListener {
		public void onClose(View view);
	}

	/**
	 * Returns 0 for a fullscreen activity, else the platform's status_bar_height dimension, or 0
	 * if that resource is absent.
	 */
	private static int getStatusBarHeight(Activity activity) {
		int flag = activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN;
		if (flag == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
			return 0;
		}
		int height = 0;
		int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			height = activity.getResources().getDimensionPixelSize(resourceId);
		}
		return height;
	}
	
	private static Rect getScreenRectOf(View view) {
		// Fills the static location array shared by every call, so calls rely on running one at a
		// time.
		view.getLocationOnScreen(location);
		return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
	}
	
	private static int statusHeight;
	private static int[] location = new int[2];
	private Activity activity;
	private View source;
	private int btnSize, btnPadding;
	private boolean btnInScreen = true;
	private Rect rect, rectCustom;
	private OnMenuCloseListener mOnMenuCloseListener;
	private Paint paint;
	
	public MenuLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MenuLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
}
