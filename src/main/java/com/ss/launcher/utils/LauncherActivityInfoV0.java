/*
 * Wraps a plain ActivityInfo as a LauncherActivityInfoCompat for cases where there is no per-user
 * launcher record, so this object has no user. As a result, getUser gives null, isActivityOf
 * matches on package alone, and no user badge is drawn. The component name is built once in the
 * constructor and is then used for icon lookup, label lookup and flattening.
 */
package com.ss.launcher.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.UserHandle;

public class LauncherActivityInfoV0 implements LauncherActivityInfoCompat {
    private ActivityInfo info;
    private ComponentName cmp;

    public LauncherActivityInfoV0(Context context, ActivityInfo info) {
        this.info = info;
        this.cmp = new ComponentName(info.applicationInfo.packageName, info.name);
    }

    @Override
    public ApplicationInfo getApplicationInfo() {
        return info.applicationInfo;
    }

    @Override
    public ComponentName getComponentName() {
        return cmp;
    }

    @Override
    public Drawable getBadgedIcon(Context context, int density, boolean noDynamicIcon) {
        // No user badge exists for this record, so the badged icon is the plain icon.
        return getIcon(context, density, noDynamicIcon);
    }

    @Override
    public Drawable getIcon(Context context, int density, boolean noDynamicIcon) {
        // Icons are tried in this order: the dynamic icon unless noDynamicIcon is set, then the
        // icon resource at the requested density (only when density > 0 on API 15 and up), then
        // the PackageManager's activity icon. Any exception or OutOfMemoryError moves on to the
        // next step, and if the last step fails the result is null.
        Drawable icon = noDynamicIcon ? null : LauncherActivityInfoImpl.getDynamicIconIfAvailable(context, cmp, density);
        if (icon != null)
            return icon;
        if (density > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            try {
                PackageManager pm = context.getPackageManager();
                Resources res = pm.getResourcesForApplication(cmp.getPackageName());
                return res.getDrawableForDensity(info.getIconResource(), density);
            } catch (Exception | OutOfMemoryError ignored) {
            }
        }
        try {
            PackageManager pm = context.getPackageManager();
            return pm.getActivityIcon(cmp);
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }

    @Override
    public CharSequence getLabel(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            // The label is read again from PackageManager on each call; if the package is no
            // longer installed, the result is null.
            ActivityInfo ai = pm.getActivityInfo(cmp, 0);
            return ai.loadLabel(pm);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    public UserHandle getUser() {
        return null;
    }

    @Override
    public boolean isActivityOf(CharSequence packageName, UserHandle user) {
        // The user argument is ignored because this record carries no user.
        return cmp.getPackageName().equals(packageName);
    }

    @Override
    public String flattenToString() {
        // The user part of the flattened string is always null here.
        return LauncherActivityInfoImpl.flattenToString(cmp, null);
    }
}
