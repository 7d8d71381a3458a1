/*
 * Opens the notification or quick-settings panel from an activity, and this also works while the
 * activity is fullscreen. If the window has FLAG_FULLSCREEN, a transparent overlay view that takes
 * no touches is added once, and the panel request is posted through it. If only the system-UI
 * fullscreen flag is set, that flag is cleared first. The panel is opened by calling a status bar
 * service method through reflection, with a fallback to an accessibility global action on API 21
 * and up. Once the overlay has been added, destroy removes it.
 */
package com.ss.launcher.utils;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.lang.reflect.Method;

public class NotiPanelExpander {
    private Activity activity;
    /**
     * Added lazily on the first expand made under FLAG_FULLSCREEN and reused until destroy removes
     * it.
     */
    private ImageView dummyView = null;

    public NotiPanelExpander(Activity activity) {
        this.activity = activity;
    }

    public void expand(final boolean settings) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        // Stays 0 below API 11, so on those releases only the window flag can signal fullscreen.
        int visibility = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            visibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        if ((params.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN
                || (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == View.SYSTEM_UI_FLAG_FULLSCREEN) {
            if ((params.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
                if (dummyView == null) {
                    dummyView = new ImageView(activity.getApplicationContext());
                    dummyView.setFocusable(true);

                    WindowManager.LayoutParams winParams = new WindowManager.LayoutParams();
                    winParams.x = 0;
                    winParams.y = 0;
                    winParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                    winParams.height = WindowManager.LayoutParams.MATCH_PARENT;
                    winParams.gravity = Gravity.TOP | Gravity.LEFT;
                    // The overlay takes no focus or touches, so input still reaches the activity,
                    // and it is laid out over the whole screen without inset limits.
                    winParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
                    winParams.format = PixelFormat.TRANSLUCENT;

                    activity.getWindowManager().addView(dummyView, winParams);
                }
                // The panel call is queued on the overlay's message queue instead of running at
                // once, so it runs only after the overlay is attached.
                dummyView.post(new Runnable() {
                    @Override
                    public void run() {
                        expandPanel(activity, settings);
                    }
                });
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // Only the fullscreen bit is cleared and the other system UI flags are kept.
                    visibility &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
                    activity.getWindow().getDecorView().setSystemUiVisibility(visibility);
                }
                expandPanel(activity, settings);
            }
        } else {
            expandPanel(activity, settings);
        }
    }

    @SuppressWarnings("deprecation")
    private static void expandPanel(Activity activity, boolean settings) {
        String method;
        // API 17 and later have separate settings and notification methods. Older releases have
        // one expand method, so the settings choice has no effect there.
        if (Build.VERSION.SDK_INT >= 17) {
            method = settings ? "expandSettingsPanel" : "expandNotificationsPanel";
        } else {
            method = "expand";
        }

        try {
            Object service = activity.getSystemService("statusbar");
            if (service != null) {
                Method expand = service.getClass().getMethod(method);
                expand.invoke(service);
            }
        } catch (Exception e) {
            // Any exception from the service lookup or the reflective call falls back to an
            // accessibility global action on API 21 and up; below that, it is only logged.
            if (Build.VERSION.SDK_INT >= 21)
                MyAccessibilityService.performAction(activity, settings ? AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS : AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS);
            else
                e.printStackTrace();
        }
    }

    public void destroy() {
        if (dummyView != null) {
            // Clearing the field lets a later fullscreen expand add a new overlay.
            activity.getWindowManager().removeView(dummyView);
            dummyView = null;
        }
    }
}
