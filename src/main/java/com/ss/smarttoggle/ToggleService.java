/*
 * Runs as an accessibility service that watches which app's activity comes to the foreground. On
 * each switch it records a Toggle for the app being left and applies the stored Toggle for the app
 * being entered. Event handling only updates the static curPackage and posts the real work to a
 * Handler, whose runnables stop once onUnbind has cleared the static instance. While connected,
 * the service also holds a 1x1 overlay view for setKeepScreenOn, an ongoing notification rebuilt
 * by addNotification, and an optional binding to the companion package's ITotalToolService.
 * Everything set up in onServiceConnected is released in onUnbind, and the static helpers reach
 * the service through instance.
 */
package com.ss.smarttoggle;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.UserHandle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.ss.launcher.utils.MyAccessibilityService;
import com.ss.totaltool.ITotalToolService;
import com.ss.utils.D;

import java.util.List;

public class ToggleService extends MyAccessibilityService implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Only its package name is read, by isSystemUI, to treat that launcher like system UI on
     * Android P and later.
     */
    private static final ComponentName CMP_NEXUS_LAUNCHER = ComponentName.unflattenFromString("com.google.android.apps.nexuslauncher/.NexusLauncherActivity");

    private static final String CHANNEL_ID = "com.ss.smarttoggle.NOTIFICATION";
    private static final int NOTIFICATION_ID = 100;

    /**
     * The connected service, or null while unbound; isConnected, getTotalToolService,
     * setKeepScreenOn and the posted runnables all test it.
     */
    private static ToggleService instance;
    /**
     * Package of the last accepted foreground activity, used to drop repeated events from the same
     * app and as the app being left on the next switch.
     */
    private static String curPackage;

    private LauncherApps.Callback launcherAppsCallback;

    private Handler handler;
    /**
     * Kept after detachView so the next attachView re-adds the same view.
     */
    private View view;
    private Toast toast;
    private ITotalToolService totalToolService;
    /**
     * True only while a bindService call is outstanding, so onUnbind calls unbindService at most
     * once.
     */
    private boolean totalToolBound;


    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();

        // Set first, because isAllPermissionsAllowed, which addNotification calls, checks
        // isConnected and so needs instance.
        instance = this;

        // Created before the purchase callback is added, because that callback's onReady posts its
        // timer to this handler.
        handler = new Handler();

        PurchaseManager.getInstance(this).addCallback(callback);
        Toggle.loadOverriddenList(instance);

        attachView();

        addNotification();

        P.getPrefs(this).registerOnSharedPreferenceChangeListener(this);

        // Returns at once if the companion is missing or too old; the launcher-apps callback
        // retries the bind when that package is added or changed.
        bindTotalToolService();
        registerLauncherAppsCallback();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Cleared first, so runnables still queued on the handler, including the purchase timer,
        // find null and stop.
        instance = null;

        detachView();
        clearNotification();

        P.getPrefs(this).unregisterOnSharedPreferenceChangeListener(this);

        unregisterLauncherAppsCallback();

        // Released here, so the next onServiceConnected binds the companion again.
        if (totalToolBound) {
            unbindService(serviceConnection);
            totalToolBound = false;
            totalToolService = null;
        }

        PurchaseManager.getInstance(this).removeCallback(callback);

        return super.onUnbind(intent);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Only window-state changes carrying both a package and a class name can name a foreground
        // activity.
        if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED || event.getPackageName() == null
                || event.getClassName() == null) {
            return;
        }

        final ComponentName componentName = new ComponentName(
                event.getPackageName().toString(), event.getClassName().toString());

        // Dialogs and other non-activity windows, system UI, and a repeat of the current app are
        // all ignored, so a switch is acted on once.
        if (!isActivity(componentName) || isSystemUI(componentName)
                || componentName.getPackageName().equals(curPackage)) {
            return;

        }

        final String prePackage = curPackage;
        curPackage = componentName.getPackageName();

        Log.d("ToggleService", "componentName = " + componentName.flattenToShortString());

        // prePackage and newPackage are copied now because curPackage can change again before the
        // posted runnable runs; after switches A then B, A's runnable must still apply A.
        final String newPackage = curPackage;

        handler.post(() -> {
            if (instance == null) {
                return;
            }

            // Store the current state for the app being left
            if (prePackage != null) {
                final Toggle toggle = Toggle.load(instance, prePackage);
                toggle.retrieve(instance);
                toggle.save(instance, prePackage);
            }

            // Runs after the save above, so the state of the app being left is stored even when
            // the feature is off or not purchased.
            if (!P.getBoolean(instance, "activated", false)
                    || !U.isAllPermissionsAllowed(instance)
                    || !PurchaseManager.getInstance(instance).isPurchasedOrTrial()) {
                return;
            }

            final Toggle toggle = Toggle.load(instance, newPackage);

            final boolean showToast = P.getBoolean(ToggleService.this, "showToast", false);
            // set receives the showToast flag and returns the text to display, which may be empty,
            // in which case no toast is shown.
            final String toast = toggle.set(getApplicationContext(), showToast);

            if (showToast && !TextUtils.isEmpty(toast)) {
                showToast(toast, Toast.LENGTH_SHORT);
            }
        });
    }

    @Override
    public void onInterrupt() {
    }

    /**
     * The callback rebinds the companion once it is installed or updated, since it may not have
     * been present or new enough at connection time.
     */
    private void registerLauncherAppsCallback() {
        final LauncherApps launcherApps = (LauncherApps)
                getApplicationContext().getSystemService(Context.LAUNCHER_APPS_SERVICE);

        launcherAppsCallback = new LauncherApps.Callback() {
            @Override
            public void onPackageRemoved(String packageName, UserHandle user) {
            }

            @Override
            public void onPackageAdded(String packageName, UserHandle user) {
                if (TotalToolConstant.PACKAGE.equals(packageName)) {
                    bindTotalToolService();
                }
            }

            @Override
            public void onPackageChanged(String packageName, UserHandle user) {
                if (TotalToolConstant.PACKAGE.equals(packageName)) {
                    bindTotalToolService();
                }
            }

            @Override
            public void onPackagesAvailable(String[] packageNames, UserHandle user, boolean replacing) {
            }

            @Override
            public void onPackagesUnavailable(String[] packageNames, UserHandle user, boolean replacing) {
            }

            @Override
            public void onShortcutsChanged(String packageName, List<ShortcutInfo> shortcuts,
                                           UserHandle user) {
                super.onShortcutsChanged(packageName, shortcuts, user);
            }
        };

        launcherApps.registerCallback(launcherAppsCallback);
    }

    /**
     * Does nothing if registerLauncherAppsCallback never ran.
     */
    private void unregisterLauncherAppsCallback() {
        if (launcherAppsCallback == null) {
            return;
        }

        final LauncherApps launcherApps = (LauncherApps)
                getApplicationContext().getSystemService(Context.LAUNCHER_APPS_SERVICE);
        launcherApps.unregisterCallback(launcherAppsCallback);
    }

    private void bindTotalToolService() {
        // getTotalToolVersion returns -1 when the companion is not installed, so the check against
        // TOTOAL_TOOL_VERSION (3) also covers a missing package.
        if (totalToolService != null || U.getTotalToolVersion(this) < U.TOTOAL_TOOL_VERSION) {
            return;
        }

        final Intent intent = new Intent(ITotalToolService.class.getName());
        intent.setPackage(TotalToolConstant.PACKAGE);
        // The explicit package makes the intent target only the companion; totalToolService is set
        // later in serviceConnection, not here.
        totalToolBound = bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * totalToolService tracks the live binder: set on connect, and nulled on disconnect so callers
     * of getTotalToolService see null while the companion is gone.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            totalToolService = ITotalToolService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            totalToolService = null;
        }
    };

    /**
     * Null when this service is not connected or the companion binder is not currently attached.
     */
    @Nullable
    public static ITotalToolService getTotalToolService() {
        return instance != null ? instance.totalToolService : null;
    }

    /**
     * Cancelling the previous toast means fast app switches show only the latest message instead
     * of queueing them.
     */
    private void showToast(String text, int duration) {
        if (toast != null) {
            toast.cancel();
        }

        toast = Toast.makeText(this, text, duration);
        toast.show();
    }

    private static boolean isSystemUI(ComponentName componentName) {
        if (componentName == null) {
            return false;
        }

        // Matches the core "android" package, any package starting with com.android.systemui, and,
        // from P on, the launcher in CMP_NEXUS_LAUNCHER.
        return componentName.getPackageName().equals("android")
                || componentName.getPackageName().startsWith("com.android.systemui")
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && componentName.getPackageName().equals(CMP_NEXUS_LAUNCHER.getPackageName()));
    }

    /**
     * Resolves the component through the package manager; any class name it doesn't know as an
     * activity throws and yields false, except for one named package that is accepted anyway.
     */
    private boolean isActivity(ComponentName componentName) {
        if (componentName != null) {
            try {
                getPackageManager().getActivityInfo(componentName, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return "com.amazon.avod.thirdpartyclient".equals(componentName.getPackageName());
            }
        }
        return false;
    }

    // Invisible 1x1 overlay that carries the keep-screen-on flag
    private void attachView() {
        if (view == null) {
            view = new FrameLayout(this);
        }

        final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // An accessibility overlay can be added by the service itself, and the flags keep it from
        // taking touches or focus from the app below.
        layoutParams.type = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.format = PixelFormat.TRANSPARENT;
        layoutParams.width = 1;
        layoutParams.height = 1;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.x = 0;
        layoutParams.y = 0;

        // A failed add is only logged, leaving setKeepScreenOn with a view that is not on screen.
        try {
            ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(view, layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removal errors, such as for a view that was never attached, are only logged.
     */
    private void detachView() {
        if (view != null) {
            try {
                ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(view);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true only when the flag actually changed; it returns false when the service is not
     * connected or the flag already had that value.
     */
    public static boolean setKeepScreenOn(boolean keepScreenOn) {
        if (instance != null && instance.view != null && instance.view.getKeepScreenOn() != keepScreenOn) {
            instance.view.setKeepScreenOn(keepScreenOn);
            return true;
        }

        return false;
    }

    /**
     * Channels exist only from Android O, and the notification needs CHANNEL_ID before notify;
     * creating the same channel again is harmless.
     */
    private void createNotificationChannel(@NonNull NotificationManager notificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /**
     * Each call posts under the same NOTIFICATION_ID and so replaces the previous notification,
     * which lets preference, purchase and timer events simply call it again.
     */
    private void addNotification() {
        if (!P.getBoolean(this, "showNotification", true)) {
            return;
        }

        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        createNotificationChannel(notificationManager);

        final PendingIntent contentIntent;
        final String title, text;
        final Drawable icon;

        // Purchased or trial users get a status notification opening MainActivity; everyone else
        // gets a purchase prompt that opens PurchaseActivity with no content text.
        if (PurchaseManager.getInstance(this).isPurchasedOrTrial()) {
            final Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

            // The title shows activated only when the settings grant is present, the service is
            // connected and the activated preference is true.
            final boolean activated = U.isAllPermissionsAllowed(this)
                    && P.getBoolean(this, "activated", false);
            title = getString(activated ? R.string.activated : R.string.deactivated);
            icon = ContextCompat.getDrawable(this, activated ? R.drawable.ic_checked : R.drawable.ic_unchecked);
            text = getTrialMessage(this);

        } else {
            final Intent intent = new Intent(this, PurchaseActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

            title = getString(R.string.purchase_required);
            icon = ContextCompat.getDrawable(this, R.drawable.ic_unchecked);
            text = null;
        }

        // The chosen drawable is rendered to a square bitmap of the icon_size dimension to serve
        // as the large icon.
        final int size = getResources().getDimensionPixelSize(R.dimen.icon_size);
        final Bitmap largeIcon = D.drawableToBitmap(icon, size, size);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_small_notification_icon)
                .setContentTitle(title)
                .setLargeIcon(largeIcon)
                .setNotificationSilent()
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(contentIntent)
                .setAutoCancel(false);

        if (text != null) {
            builder.setContentText(text);
        }

        final Notification notification = builder.build();
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    private void clearNotification() {
        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }

    public static boolean isConnected() {
        return instance != null;
    }

    /**
     * Only the two keys that change what the notification shows are handled; others are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("showNotification")) {
            if (P.getBoolean(this, key, true)) {
                addNotification();

            } else {
                clearNotification();
            }

        } else if (key.equals("activated")) {
            addNotification();
        }
    }

    /**
     * Returns a days-left string only while in trial and not purchased, otherwise null. Days are
     * whole and rounded down: 2.5 days left (216,000,000 ms) divided by DAY_IN_MILLIS gives 2.
     */
    @Nullable
    public static String getTrialMessage(Context context) {
        PurchaseManager purchaseManager = PurchaseManager.getInstance(context);

        if (!purchaseManager.isPurchased() && purchaseManager.isTrial()) {
            final long timeLeft = purchaseManager.getAvailableTrialTime();
            return context.getString(R.string.days_left, timeLeft / DateUtils.DAY_IN_MILLIS);
        }

        return null;
    }

    /**
     * Refreshes the notification so its title can switch to activated once permissions are
     * granted.
     */
    public static void onAllPermissionsAllowed() {
        if (instance != null) {
            instance.addNotification();
        }
    }

    /**
     * Registered in onServiceConnected and removed in onUnbind; both callbacks only refresh the
     * notification.
     */
    private final PurchaseManager.Callback callback = new PurchaseManager.Callback() {
        @Override
        public void onReady(PurchaseManager self) {
            // Reposts itself every 3600 ms while the service is connected and the manager reports
            // ready, so the trial text stays current.
            timerRunnable = () -> {
                if (instance != null && self.isReady()) {
                    addNotification();
                    handler.postDelayed(timerRunnable, 3600L);
                }
            };

            // Shows the notification at once, then starts the repeating refresh defined above.
            addNotification();
            handler.postDelayed(timerRunnable, 3600L);
        };

        @Override
        public void onPurchaseUpdated(PurchaseManager self) {
            addNotification();
        };

        private Runnable timerRunnable;
    };
}
