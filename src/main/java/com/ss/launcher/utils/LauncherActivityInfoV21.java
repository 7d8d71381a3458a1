/*
 * Adapts the platform LauncherActivityInfo, which carries its owning user, to
 * LauncherActivityInfoCompat. Icons prefer a dynamic icon over the platform one, and the user
 * takes part both in matching and in the flattened string.
 */
package com.ss.launcher.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.UserHandle;

public class LauncherActivityInfoV21 implements LauncherActivityInfoCompat {
    private LauncherActivityInfo info;

    public LauncherActivityInfoV21(LauncherActivityInfo info) {
        this.info = info;
    }

    @Override
    public ApplicationInfo getApplicationInfo() {
        return info.getApplicationInfo();
    }

    @Override
    public ComponentName getComponentName() {
        return info.getComponentName();
    }

    @Override
    public Drawable getBadgedIcon(Context context, int density, boolean noDynamicIcon) {
        Drawable drawable = getIcon(context, density, noDynamicIcon);
        // The chosen icon gets the badge for this record's user; if that yields null, the
        // platform's own badged icon at the same density is used instead.
        drawable = context.getPackageManager().getUserBadgedIcon(drawable, info.getUser());
        return drawable != null ? drawable : info.getBadgedIcon(density);
    }

    @Override
    public Drawable getIcon(Context context, int density, boolean noDynamicIcon) {
        Drawable drawable = noDynamicIcon ? null : LauncherActivityInfoImpl.getDynamicIconIfAvailable(context, info.getComponentName(), density);
        if (drawable != null)
            return drawable;
        // Used when dynamic icons are turned off or none is available for this component.
        return info.getIcon(density);
    }

    @Override
    public CharSequence getLabel(Context context) {
        return info.getLabel();
    }

    @Override
    public UserHandle getUser() {
        return info.getUser();
    }

    @Override
    public boolean isActivityOf(CharSequence packageName, UserHandle user) {
        // The caller's user is normalized through getSafeUser first, and only that normalized
        // handle is compared with the record's user.
        user = Launcher.getInstance().getSafeUser(user);
        return info.getComponentName().getPackageName().equals(packageName) && info.getUser().equals(user);
    }

    @Override
    public String flattenToString() {
        return LauncherActivityInfoImpl.flattenToString(info.getComponentName(), info.getUser());
    }
}
