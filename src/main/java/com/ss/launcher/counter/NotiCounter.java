package com.ss.launcher.counter;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import com.ss.launcher.kit.R;

import java.util.List;

/**
 * Static entry to the notifications that NotiListener holds, for callers outside this package.
 */
public class NotiCounter {
    private NotiCounter() {
    }

    public static int getStatusBarNotifications(ComponentName componentName, UserHandle user, List<StatusBarNotification> list,
                                                boolean hideGroupSummaries, boolean clearableOnly) {
        return NotiListener.getSBNs(componentName, user, list, hideGroupSummaries, clearableOnly);
    }

    public static void cancelNotification(StatusBarNotification notification) {
        NotiListener.cancelNotification(notification);
    }

    public static boolean launchNotificationIntent(StatusBarNotification notification) {
        return NotiListener.launchNotificationIntent(notification);
    }

    /**
     * Launching sends the content intent, so a notification without one is not launchable.
     */
    public static boolean isLaunchable(StatusBarNotification notification) {
        return notification.getNotification().contentIntent != null;
    }

    /**
     * Asks the user to turn on notification access, on the given builder or a new one when it is
     * null. OK opens the notification-listener settings.
     */
    public static void showNotiCountActivateMessage(final Context context, AlertDialog.Builder builder) {
        if (builder == null) builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.l_lk_notice).setMessage(R.string.l_lk_turn_on_listener);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }
}
