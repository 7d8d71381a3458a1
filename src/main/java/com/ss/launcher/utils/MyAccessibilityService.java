package com.ss.launcher.utils;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Toast;

import com.ss.launcher.kit.R;

/**
 * An accessibility service that keeps its connected instance, so global actions can be run
 * through it.
 */
public abstract class MyAccessibilityService extends AccessibilityService {
    private static MyAccessibilityService connected;

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        connected = this;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        connected = null;
        return super.onUnbind(intent);
    }

    /**
     * Runs the global action on the connected service. With none connected it asks the user to
     * enable the service and opens the accessibility settings.
     */
    public static void performAction(Activity activity, int globalAction) {
        if (connected != null) {
            connected.performGlobalAction(globalAction);
        } else {
            Toast.makeText(activity, R.string.l_lk_enable_accessibility_service, Toast.LENGTH_LONG).show();
            activity.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
        }
    }
}
