package com.ss.launcher.counter;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashMap;

/**
 * Listens to several launcher badge broadcasts and keeps counts keyed by a flattened component
 * name or by a package name. For example, package "com.a" and class "com.a.Main" give the key
 * "com.a/.Main".
 */
public class BadgeCountReceivers {
    public static final int ABSENCE = -1;

    public interface OnBadgeCountChangedListener {
        void onCountChanged(Context context);
    }

    private HashMap<String, Integer> badgeCounts = new HashMap<String, Integer>();
    private OnBadgeCountChangedListener callback;

    private BroadcastReceiver defaultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // ComponentName throws NullPointerException when an extra is missing; the catch
                // ignores that broadcast.
                String component = new ComponentName(intent.getStringExtra("badge_count_package_name"), intent.getStringExtra("badge_count_class_name")).flattenToShortString();
                int count = intent.getIntExtra("badge_count", 0);
                // A new component is added. The listener fires only when the count actually
                // changes.
                if (!Integer.valueOf(count).equals(badgeCounts.get(component))) {
                    badgeCounts.put(component, count);
                    if (callback != null) callback.onCountChanged(context);
                }
            } catch (Exception e) {
            }
        }
    };

    private BroadcastReceiver adwReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keyed by package name, not by component.
            String pname = intent.getStringExtra("PNAME");
            int count = intent.getIntExtra("COUNT", 0);
            if (!Integer.valueOf(count).equals(badgeCounts.get(pname))) {
                badgeCounts.put(pname, count);
                if (callback != null) callback.onCountChanged(context);
            }
        }
    };

    private BroadcastReceiver apexReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String component = new ComponentName(intent.getStringExtra("package"), intent.getStringExtra("class")).flattenToShortString();
                int count = intent.getIntExtra("count", 0);
                if (!Integer.valueOf(count).equals(badgeCounts.get(component))) {
                    badgeCounts.put(component, count);
                    if (callback != null) callback.onCountChanged(context);
                }
            } catch (NullPointerException e) {
            }
        }
    };

    private BroadcastReceiver htcReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra is used as the key as it arrives, so it must match the stored key format
            // exactly.
            String component = intent.getStringExtra("com.htc.launcher.extra.COMPONENT");
            int count = intent.getIntExtra("com.htc.launcher.extra.COUNT", 0);
            if (!Integer.valueOf(count).equals(badgeCounts.get(component))) {
                badgeCounts.put(component, count);
                if (callback != null) callback.onCountChanged(context);
            }
        }
    };

    private BroadcastReceiver sonyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String component;
            int count;
            try {
                component = new ComponentName(intent.getStringExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME"), intent.getStringExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME")).flattenToShortString();
                // Count defaults to 0 when the message is missing or not a number.
                count = 0;
            } catch (NullPointerException e) {
                return;
            }
            try {
                count = Integer.parseInt(intent.getStringExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE"));
            } catch (Exception e) {
            }
            if (!Integer.valueOf(count).equals(badgeCounts.get(component))) {
                badgeCounts.put(component, count);
                if (callback != null) callback.onCountChanged(context);
            }
        }
    };

    public BadgeCountReceivers(Context context, OnBadgeCountChangedListener callback) {
        this.callback = callback;

        context.registerReceiver(defaultReceiver, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
        context.registerReceiver(adwReceiver, new IntentFilter("org.adw.launcher.counter.SEND"));
        context.registerReceiver(apexReceiver, new IntentFilter("com.anddoes.launcher.COUNTER_CHANGED"));
        // Sent after the Apex receiver is registered so that replies to this request are caught.
        context.sendBroadcast(new Intent("com.anddoes.launcher.UPDATE_COUNTER"));
        context.registerReceiver(htcReceiver, new IntentFilter("com.htc.launcher.action.SET_NOTIFICATION"));
        context.registerReceiver(sonyReceiver, new IntentFilter("com.sonyericsson.home.action.UPDATE_BADGE"));
    }

    public void release(Context context) {
        // Cleared first so no change is reported during or after release.
        callback = null;

        context.unregisterReceiver(defaultReceiver);
        context.unregisterReceiver(adwReceiver);
        context.unregisterReceiver(apexReceiver);
        context.unregisterReceiver(htcReceiver);
        context.unregisterReceiver(sonyReceiver);
    }

    /**
     * Looks up the exact key first, then its package name. Returns ABSENCE (-1) when neither is
     * stored.
     */
    public int getCount(String key) {
        if (badgeCounts.containsKey(key)) return badgeCounts.get(key);

        // When the key is not stored as given, a flattened component such as "com.a/.Main" is
        // also looked up by its package.
        ComponentName cn = ComponentName.unflattenFromString(key);
        if (cn != null && badgeCounts.containsKey(cn.getPackageName())) return badgeCounts.get(cn.getPackageName());

        return ABSENCE;
    }
}
