/*
 * Shows a full-screen overlay window over an activity that darkens everything except holes cut
 * over chosen anchor views, and stores in default shared preferences whether one tip or every tip
 * should stay hidden. open checks those preferences, dismisses any overlay already showing,
 * inflates the layout, copies the activity window's system-bar flags and sizes each anchor child
 * to match the screen bounds of its source view before adding the overlay to the activity's window
 * manager. One static instance holds the current overlay, and dismiss removes it only for the
 * activity that opened it. Dismissing also saves the never-show checkbox and calls the close
 * listener. dispatchDraw paints the dark layer, erases the anchor rectangles, then draws the
 * children.
 */
package com.ss.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import com.ss.utils.U;

public class TipLayout extends RelativeLayout {

    /**
     * Preference key for the flag that hides every tip; open reads it, and dismiss sets it when
     * the checkbox is checked.
     */
    private final static String KEY_NEVER_SHOW_TIPS = "TipLayout.neverShowTips";

    private OnTipCloseListener onTipCloseListener;
    /**
     * The one overlay currently showing, or null; it is static so that dismiss(), isShowing() and
     * getInstance() work without a reference.
     */
    private static TipLayout instance;
    private Activity activity;
    /**
     * Scratch rectangle, reused for each anchor source's screen bounds during open.
     */
    private Rect out = new Rect();
    /**
     * Buffer for getLocationOnScreen, shared by every call to getScreenRectOf.
     */
    private static int[] location = new int[2];
    private Paint paint;
    /**
     * Child views whose bounds are erased from the dark layer in dispatchDraw; null when open got
     * no anchors.
     */
    private View[] anchors;
    private Checkable neverShowTips;
    private int tipId;

    public interface OnTipCloseListener {

        void onClose();
    }

    public TipLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TipLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Per-tip preference key; for example tipId 7 gives "tipShown_7".
     */
    private static String getPrefKey(int tipId) {
        return "tipShown_" + tipId;
    }

    /**
     * Overload with no anchors: it passes null arrays, so the whole screen is darkened.
     */
    public static TipLayout open(Activity activity, int tipId, int layoutId, int neverShowTips, boolean dim) {
        return open(activity, tipId, layoutId, null, null, neverShowTips, dim);
    }

    public static TipLayout open(Activity activity, int tipId, int layoutId, View anchorSource, int anchor, int neverShowTips, boolean dim) {
        return open(activity, tipId, layoutId, new View[] {anchorSource}, new int[] {anchor}, neverShowTips, dim);
    }

    /**
     * Returns null and shows nothing when activity is null, the arrays disagree, or a preference
     * hides the tip. neverShowTips is a view id inside the layout, or 0 or less for none; with dim
     * false the window is made not touchable.
     */
    public static TipLayout open(Activity activity, int tipId, int layoutId, View[] anchorSources, int[] anchors, int neverShowTips, boolean dim) {
        if (activity == null) {
            return null;
        }

        // Both arrays must be null together or have equal lengths, since index i pairs source view
        // i with anchor id i.
        if ((anchorSources != null && anchors == null) 
            || (anchorSources == null && anchors != null) 
            || (anchorSources != null && anchors != null && anchorSources.length != anchors.length)) {
            Log.e(TipLayout.class.getSimpleName(), "sourceViews.length != anchorIds.length");
            return null;
        }

        if (doNotShowAgain(activity, tipId)) {
            return null;
        }

        if (doNotShowAllAgain(activity)) {
            return null;
        }

        // dismiss is given the overlay's own activity, so its activity check passes and the old
        // overlay is replaced.
        if (instance != null) {
            // one instance at active time
            TipLayout.dismiss(instance.activity);
        }

        // The layout's root must be a TipLayout for this cast; no parent is passed, so layout
        // params come from addView below.
        instance = (TipLayout)View.inflate(
            new ContextThemeWrapper(activity, android.R.style.Theme_DeviceDefault),
            layoutId,
            null
        );

        instance.tipId = tipId;
        instance.activity = activity;
        // The checkbox is forced unchecked whatever the layout's default, so only a choice made
        // during this showing counts.
        instance.neverShowTips = neverShowTips > 0 ? (Checkable) instance.findViewById(neverShowTips) : null;
        if (instance.neverShowTips != null) {
            instance.neverShowTips.setChecked(false);
        }
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        if (!dim) {
            lp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        }

        WindowManager.LayoutParams actLp = activity.getWindow().getAttributes();

        // Each masked OR copies a flag only if the activity window has it, so the overlay lays out
        // against the same system bars as the activity beneath.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                lp.flags |= actLp.flags & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
                lp.flags |= actLp.flags & WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
                lp.flags |= actLp.flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }

            lp.flags |= actLp.flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            lp.flags |= actLp.flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                lp.systemUiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            }

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // A zero result from U.resolveTransparentStatusBarFlag is skipped; otherwise only the
            // activity's own bit for it is copied.
            int sysFlag = U.resolveTransparentStatusBarFlag();
            if (sysFlag != 0) {
                lp.systemUiVisibility |= actLp.systemUiVisibility & sysFlag;
            }
        }

        Rect insets = new Rect();
        U.getInsets(activity, insets);
        // Anchor margins below subtract this padding, so anchors land at the right spot inside the
        // padded content.
        instance.setPadding(insets.left, insets.top, insets.right, insets.bottom);

        if (anchors != null) {
            instance.anchors = new View[anchors.length];
            Rect screenRect = new Rect();
            try {
                // If this throws, screenRect stays all zeros and margins are measured from the
                // screen origin.
                getScreenRectOf(activity.getWindow().getDecorView().getRootView(), screenRect);
            } catch (Exception e) {
            }
            for (int i = 0; i < anchors.length; i++) {
                // Each anchor id must name a direct child of this RelativeLayout, because its
                // params are cast and updated through updateViewLayout.
                instance.anchors[i] = instance.findViewById(anchors[i]);
                if (anchorSources[i] != null) {
                    getScreenRectOf(anchorSources[i], instance.out);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)instance.anchors[i].getLayoutParams();
                    // Turns screen coordinates into content coordinates: a source at screen top
                    // 400, top padding 60 and root top 0 gives topMargin 340. A null source leaves
                    // that anchor where the layout put it, but it is still cut out.
                    layoutParams.leftMargin = instance.out.left - instance.getPaddingLeft() - screenRect.left;
                    layoutParams.topMargin = instance.out.top - instance.getPaddingTop() - screenRect.top;
                    layoutParams.width = instance.out.width();
                    layoutParams.height = instance.out.height();
                    instance.updateViewLayout(instance.anchors[i], layoutParams);
                }
            }
        } else {
            instance.anchors = null;
        }

        // A translucent format lets the erased holes show the activity beneath; windowAnimations 0
        // turns off window animations.
        lp.format = PixelFormat.TRANSLUCENT;
        lp.windowAnimations = 0;

        activity.getWindowManager().addView(instance, lp);

        return instance;
    }

    /**
     * Dismisses the current overlay, whatever activity opened it.
     */
    public static boolean dismiss() {
        if (instance != null) {
            return TipLayout.dismiss(instance.activity);
        }
        return false;
    }

    /**
     * Does nothing for an activity other than the opener. The listener runs before removeView; if
     * removal throws, instance stays set and false is returned.
     */
    public static boolean dismiss(Activity activity) {
        if (instance != null && instance.activity == activity) {
            if (instance.neverShowTips != null && instance.neverShowTips.isChecked()) {
                setDoNotShowAllAgain(instance.getContext(), true);
            }
            instance.onClose();
            try {
                instance.activity.getWindowManager().removeView(instance);
                instance = null;
                return true;
            } catch (Exception ignored) {
                return false;
            }
        } else {
            return false;
        }
    }

    public static boolean isShowing() {
        return instance != null;
    }

    /**
     * false removes the key rather than storing false, so the default of false applies again.
     */
    public static void setDoNotShowAllAgain(Context context, boolean flag) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (flag) {
            editor.putBoolean(KEY_NEVER_SHOW_TIPS, true);
        } else {
            editor.remove(KEY_NEVER_SHOW_TIPS);
        }
        editor.apply();
    }

    public static boolean doNotShowAllAgain(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_NEVER_SHOW_TIPS, false);
    }

    /**
     * open only reads this per-tip flag; callers set it to mark a tip as shown.
     */
    public static void setDoNotShowAgain(Context context, int tipId, boolean flag) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (flag) {
            editor.putBoolean(getPrefKey(tipId), true);
        } else {
            editor.remove(getPrefKey(tipId));
        }
        editor.apply();
    }

    public static boolean doNotShowAgain(Context context, int tipId) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(getPrefKey(tipId), false);
    }

    public static TipLayout getInstance() {
        return instance;
    }

    public int getTipId() {
        return tipId;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Covers the whole view with black at alpha 0xC0 before any child is drawn.
        canvas.drawColor(0xC0000000);
        if (anchors != null && anchors.length > 0) {
            if (paint == null) {
                paint = new Paint();
                // DST_OUT with an opaque colour erases the destination under each rectangle,
                // making it fully transparent; the children drawn afterwards by super are not
                // erased.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                paint.setColor(0xFF000000);
            }
            for (View anchor : anchors) {
                // Anchor bounds are in this view's coordinates, which match the canvas because
                // anchors are direct children.
                canvas.drawRect(anchor.getLeft(), anchor.getTop(), anchor.getRight(), anchor.getBottom(), paint);
            }
        }
        super.dispatchDraw(canvas);
    }

    public void setOnTipCloseListener(OnTipCloseListener listener) {
        this.onTipCloseListener = listener;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back on key-down dismisses and consumes the event; key-up and every other key go to the
        // default handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                TipLayout.dismiss(activity);
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    private void onClose() {
        if (onTipCloseListener != null) {
            onTipCloseListener.onClose();
        }
    }

    /**
     * Screen-space bounds: the top-left corner from getLocationOnScreen plus the view's current
     * width and height.
     */
    private static void getScreenRectOf(View v, Rect out) {
        v.getLocationOnScreen(location);
        out.set(location[0], location[1], location[0] + v.getWidth(), location[1] + v.getHeight());
    }

}
