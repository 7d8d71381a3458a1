/*
 * Robolectric test helpers for the app: install time, the write-settings grant, service connection
 * and main-looper idling. Static fields keep their values from one test to the next, so newProcess
 * clears the ones that cache state.
 */
package com.ss.smarttoggle;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Looper;
import android.os.Process;

import com.android.billingclient.api.Paid;
import com.ss.launcher.utils.MyAccessibilityService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in the app's tests: the install time, the write-settings grant, the accessibility
 * service connected as the system connects it, and the process state that a new process starts
 * without.
 */
final class Host {
    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000. The long literal makes the product
     * long.
     */
    static final long DAY = 24 * 3600 * 1000L;

    private Host() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static void newProcess() throws Exception {
        setStatic(PurchaseManager.class, "instance", null);
        setStatic(PurchaseManager.class, "firstInstallTime", null);
        setStatic(Toggle.class, "listOverridden", null);
        setStatic(ToggleService.class, "instance", null);
        setStatic(ToggleService.class, "curPackage", null);
        setStatic(MyAccessibilityService.class, "connected", null);
        Paid.reset();
    }

    /**
     * Fractions are allowed; the product is truncated to whole milliseconds, so 1.5 days sets the
     * install 129,600,000 ms back.
     */
    static void installedDaysAgo(double days) {
        shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(context().getPackageName())
                .firstInstallTime = System.currentTimeMillis() - (long) (days * DAY);
    }

    static void allowWriteSettings(boolean allowed) {
        AppOpsManager appOps = context().getSystemService(AppOpsManager.class);
        // MODE_ERRORED makes the write-settings check fail, and MODE_ALLOWED makes it pass.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), context().getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    static ToggleService connectService() {
        ToggleService service = Robolectric.setupService(ToggleService.class);
        // Connects the service as the system would, then idles so work it posts runs before
        // returning.
        service.onServiceConnected();
        idle();
        return service;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Works only on static fields, since the receiver is null; a wrong name throws
     * NoSuchFieldException.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
