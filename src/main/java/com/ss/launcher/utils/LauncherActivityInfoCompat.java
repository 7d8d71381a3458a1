/*
 * Common view of a launchable activity that Launcher returns on every API level, backed by
 * LauncherActivityInfoV21 on Lollipop+ and LauncherActivityInfoV0 before, so callers read label,
 * icons, component and user the same way.
 */
package com.ss.launcher.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.os.UserHandle;

public interface LauncherActivityInfoCompat {
    CharSequence getLabel(Context context);
    Drawable getIcon(Context context, int density, boolean requestBadged);
    Drawable getBadgedIcon(Context context, int density, boolean applyBadging);
    ApplicationInfo getApplicationInfo();
    ComponentName getComponentName();
    UserHandle getUser();
    boolean isActivityOf(CharSequence pkgName, UserHandle user);
    String flattenToString();
}
