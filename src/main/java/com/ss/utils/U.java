/*
 * Static helpers for Android screen and UI queries: layout direction, animation-scaled durations,
 * display names of URIs, real screen size, device class and system-bar insets. The inset getters
 * share rectInsets. Once setInsets stores values from a WindowInsets, every getter returns them.
 * Until then, or after setInsets(null), each getter computes its inset from the status bar
 * dimension or from the gap between the real display size and the app's display metrics. Those
 * computations reuse the single scratch Point pntOut, so each call overwrites its content.
 */
package com.ss.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings.Global;
import android.provider.Settings.SettingNotFoundException;
import android.provider.Settings.System;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import androidx.annotation.ColorInt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import static android.os.Build.VERSION.SDK_INT;
import static android.os.Build.VERSION_CODES.JELLY_BEAN_MR1;
import static android.os.Build.VERSION_CODES.KITKAT;
import static android.os.Build.VERSION_CODES.LOLLIPOP;
import static android.os.Build.VERSION_CODES.N_MR1;
import static android.view.WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
import static android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
import static android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;

@SuppressWarnings("WeakerAccess")
public class U {

	/**
	 * Scratch Point filled by Display.getRealSize in the inset getters; it is read right after
	 * each fill and never returned.
	 */
	private static final Point pntOut = new Point();

	public static boolean isRTL(@NotNull Context context) {
		// Layout direction exists from API 17; older devices are treated as left-to-right.
		if (SDK_INT >= JELLY_BEAN_MR1) {
			Configuration config = context.getResources().getConfiguration();
			return config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;

		} else
			return false;
	}

	/**
	 * check if device supports the transparent status bar or not
	 *
	 * @return SYSTEM_UI_FLAG_TRANSPARENT_BACKGROUND flag id or 0 if not supported
	 */
	public static int resolveTransparentStatusBarFlag() {
		// Reads the constant by reflection because View may not declare it; a missing field, a
		// non-int type or a failed read all fall through to 0.
		try {
			Field field = View.class.getField("SYSTEM_UI_FLAG_TRANSPARENT_BACKGROUND");

			if (field.getType() == int.class)
				return field.getInt(null);

		} catch (Exception ignored) {
		}
		return 0;
	}

	/**
	 * scale duration base on animation scale
	 *
	 * @param context  context
	 * @param duration original animation duration
	 * @return new animation duration
	 */
	@SuppressWarnings("deprecation")
	public static long scaleDuration(@NotNull Context context, long duration) {
		// Stays 1 when the setting is not found, so the duration is returned unchanged.
		float scale = 1;
		try {
			if (SDK_INT >= JELLY_BEAN_MR1)
				scale = Global.getFloat(context.getContentResolver(), Global.WINDOW_ANIMATION_SCALE);
			else
				scale = System.getFloat(context.getContentResolver(), System.WINDOW_ANIMATION_SCALE);
		} catch (SettingNotFoundException ignored) {
		}
		// Example: a scale of 0.5 turns 300 ms into 150 ms, and a scale of 0 (animations off)
		// gives 0.
		return (long) (scale * duration);
	}

	public static String getFileName(@NotNull Context context, @NotNull Uri uri) {
		// file URIs carry the name in their path, so the last segment is used; any other scheme,
		// or none, is resolved through the content resolver.
		if (uri.getScheme()!=null && uri.getScheme().equals("file"))
			return uri.getLastPathSegment();
		else {
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null);
				String name = null;
				// Only the first row is read; with no row or a null cursor the result stays null.
				if (cursor != null && cursor.moveToFirst()) {
					name = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
				}
				return name;
			}
			catch (Exception ignore) {
			}
			finally {
				// Runs on both the return path and the exception path, so the cursor is closed
				// either way.
				if (cursor != null)
					cursor.close();
			}
		}
		// Reached only when the query or the read throws.
		return null;
	}

	public static boolean hasOverlappedSystemUi(@NotNull Activity activity) {
		if (SDK_INT >= KITKAT) {

			LayoutParams p = activity.getWindow().getAttributes();

			// True when the window lets content run under the navigation bar: either translucent
			// navigation is set, or both layout-in-screen and no-limits are set; one of the last
			// two alone is not enough.
			return ((p.flags & FLAG_TRANSLUCENT_NAVIGATION) != 0
					|| ((p.flags & FLAG_LAYOUT_IN_SCREEN) != 0 && (p.flags & FLAG_LAYOUT_NO_LIMITS) != 0));
		}
		return false;
	}

	@SuppressWarnings("ConstantConditions")
	public static void getRealScreenSize(@NotNull Activity activity, @NotNull Point pnt) {
		// The real size includes system decorations such as the navigation bar. Before API 17 the
		// raw size methods are tried by reflection, and if they fail the display metrics, which
		// exclude decorations, are used instead.
		if (SDK_INT >= JELLY_BEAN_MR1) {
			activity.getWindowManager().getDefaultDisplay().getRealSize(pnt);

		} else {
			Display disp = activity.getWindowManager().getDefaultDisplay();
			try {
				Method mGetRawW = Display.class.getMethod("getRawWidth");
				Method mGetRawH = Display.class.getMethod("getRawHeight");

				pnt.x = (Integer) mGetRawW.invoke(disp);
				pnt.y = (Integer) mGetRawH.invoke(disp);

			} catch (Exception e) {
				DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
				pnt.x = metrics.widthPixels;
				pnt.y = metrics.heightPixels;
			}
		}
	}

	public static boolean isTablet(@NotNull Context context) {
		// Masks the size bits out of screenLayout; large and xlarge count as tablets, while small,
		// normal and undefined do not.
		int screenLayoutSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return screenLayoutSize == Configuration.SCREENLAYOUT_SIZE_LARGE
				|| screenLayoutSize == Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	public static boolean isTV(@NotNull Context context) {
		UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);

		return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
	}
	// ===================================================================

	public static boolean hasTallScreen(@NotNull Activity activity) {
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		// True when the device's natural orientation is portrait: in rotation 0 or 180 the current
		// orientation equals the natural one, and in 90 or 270 it is swapped. Example: a phone at
		// ROTATION_90 reporting landscape gives true, and a device at ROTATION_0 reporting
		// landscape gives false.
		switch (rotation) {
			// display is in its natural rotation
			case Surface.ROTATION_0:
			case Surface.ROTATION_180:
				return (activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE);

				// display is turned sideways
			default:
				return (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
		}
	}

	//===================================================================
	private static Rect rectInsets;

	/**
	 * Passing null clears the cache, so the getters compute again. Above API 29 the system-bar
	 * insets are read ignoring visibility, so hidden bars still count. From API 21 to 29 the
	 * stable insets are used. Below API 21 a non-null argument leaves the cache as it was.
	 */
	public static void setInsets(@Nullable WindowInsets insets) {
		if (insets != null) {
			if (SDK_INT > 29) {
				Insets sysInset = insets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());

				rectInsets = new Rect(
						sysInset.left,
						sysInset.top,
						sysInset.right,
						sysInset.bottom);

			} else if (SDK_INT >= LOLLIPOP) {
				rectInsets = new Rect(
						insets.getStableInsetLeft(),
						insets.getStableInsetTop(),
						insets.getStableInsetRight(),
						insets.getStableInsetBottom());
			}
		} else
			rectInsets = null;
	}

	//===================================================================
	public static void getInsets(@NotNull Activity activity, Rect r) {
		// Cached insets take priority; r receives a copy of their values, not the cached Rect
		// itself.
		if (rectInsets != null) {
			r.set(rectInsets);
			return;
		}

		r.top = getInsetTop(activity);

		if (SDK_INT >= JELLY_BEAN_MR1) {
			Display disp = activity.getWindowManager().getDefaultDisplay();

			final Point size = U.pntOut;
			disp.getRealSize(size);

			DisplayMetrics mDisplayMetrics = activity.getResources().getDisplayMetrics();

			// The navigation bar width is the real width minus the app width. Example: a real
			// width of 2340 and a metrics width of 2214 give 126, put on the right, or on the left
			// when isNavigationBarOnRight is false.
			if (isNavigationBarOnRight(activity)) {
				r.right = size.x - mDisplayMetrics.widthPixels;
				r.left = 0;

			} else {
				r.left = size.x - mDisplayMetrics.widthPixels;
				r.right = 0;
			}

			// Example: a real height of 2340 and a metrics height of 2214 give a bottom inset of
			// 126; with a side bar in landscape the heights match and this is 0.
			r.bottom = size.y - mDisplayMetrics.heightPixels;
		} else {
			// Before API 17 no real size is available, so only the status bar height is reported.
			r.bottom = 0;
			r.right = 0;
			r.left = 0;
		}
	}

	//===================================================================
	@SuppressWarnings("deprecation")
	private static boolean isNavigationBarOnRight(Activity activity) {
		// Before API 25 the bar is always assumed on the right; from API 25 it counts as on the
		// left only when the display is rotated 270 degrees.
		return SDK_INT < N_MR1 || activity.getWindowManager().getDefaultDisplay().getRotation() != Surface.ROTATION_270;
	}

	//===================================================================
	public static int getInsetLeft(@NotNull Activity activity) {
		if (rectInsets != null)
			return rectInsets.left;

		int left = 0;

		// Nonzero only when the bar sits on the left; otherwise the width gap belongs to
		// getInsetRight.
		if (SDK_INT>=JELLY_BEAN_MR1 && !isNavigationBarOnRight(activity)) {
			Display disp = activity.getWindowManager().getDefaultDisplay();

			final Point size = pntOut;
			disp.getRealSize(size);

			DisplayMetrics mDisplayMetrics = activity.getResources().getDisplayMetrics();
			left = size.x - mDisplayMetrics.widthPixels;
		}

		return left;
	}

	//===================================================================
	public static int getInsetTop(@NotNull Context context) {
		if (rectInsets != null)
			return rectInsets.top;

		int top = 0;

		// Looks up the framework's status bar height dimension by name; if it is not found the id
		// is 0 and the top inset stays 0.
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");

		if (resourceId > 0) {
			top = context.getResources().getDimensionPixelSize(resourceId);
		}

		return top;
	}

	//===================================================================
	public static int getInsetRight(@NotNull Activity activity) {
		if (rectInsets != null)
			return rectInsets.right;

		int right = 0;

		// Mirror of getInsetLeft: the width gap counts here only when the bar is on the right.
		if (SDK_INT>=JELLY_BEAN_MR1 && isNavigationBarOnRight(activity)) {
			Display disp = activity.getWindowManager().getDefaultDisplay();

			final Point size = U.pntOut;
			disp.getRealSize(size);

			DisplayMetrics mDisplayMetrics = activity.getResources().getDisplayMetrics();

			right = size.x - mDisplayMetrics.widthPixels;
		}

		return right;
	}

	//===================================================================
	public static int getInsetBottom(@NotNull Context context) {
		if (rectInsets != null)
			return rectInsets.bottom;

		int bottom = 0;

		if (SDK_INT>=JELLY_BEAN_MR1) {
			// Any Context is accepted: an Activity supplies its own window manager, and anything
			// else uses the application's WINDOW_SERVICE.
			Display disp = (context instanceof Activity) ?
					((Activity) context).getWindowManager().getDefaultDisplay() :
					((WindowManager) context.getApplicationContext()
							.getSystemService(Context.WINDOW_SERVICE))
							.getDefaultDisplay();

			final Point size = U.pntOut;
			disp.getRealSize(size);

			DisplayMetrics mDisplayMetrics = context.getResources().getDisplayMetrics();

			bottom = size.y - mDisplayMetrics.heightPixels;
		}

		return bottom;
	}

	//===================================================================
	public static float getDarkness(@ColorInt int color) {
		// One minus perceived brightness, using weights 0.299, 0.587 and 0.114 over 0-255
		// channels, with alpha ignored. Example: white gives 0, black gives 1, and pure red gives
		// 1 - 0.299 = 0.701.
		return 1f - (0.299F * Color.red(color) + 0.587F * Color.green(color) + 0.114F * Color.blue(color)) / 255f;
	}

	@NotNull
	@SuppressWarnings("ConstantConditions")
	@SuppressLint("ResourceType")
	public static Drawable getSelectableItemBackground(Context context) {
		// Resolves the theme's selectableItemBackground into a Drawable, then recycles the
		// TypedArray, which must not be read after that.
		TypedArray attributes = context.obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
		Drawable drawable = attributes.getDrawable(0);
		attributes.recycle();

		return drawable;
	}

	public static View getCallbackView(Drawable d) {
		// Follows callbacks through wrapping drawables, such as a layer inside a LayerDrawable, up
		// to the outermost one. It returns that drawable's View host, or null when the chain ends
		// at something else or at no callback.
		while (d.getCallback() instanceof Drawable)
			d = (Drawable) d.getCallback();

		if (d.getCallback() instanceof View)
			return (View) d.getCallback();

		return null;
	}

	/**
	 * All members are static, so instances are never created.
	 */
	private U() {
	}
}
