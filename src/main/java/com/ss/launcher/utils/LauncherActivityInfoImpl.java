/*
 * Static helpers that pick a live calendar icon for a component and convert between a component
 * plus user and the string app id "package/class" or "package/class:userId". The user part is
 * added only for a user other than the current one and holds the user id, moved through a Parcel.
 * Parsing reverses this and resolves the result through Launcher.resolveActivity.
 */
package com.ss.launcher.utils;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcel;
import android.os.UserHandle;

import com.ss.launcher.drawable.GoogleCalendarDrawable;
import com.ss.launcher.drawable.NovaCalendarDrawable;

public class LauncherActivityInfoImpl {
    
    /**
     * Looks up the activity with its meta-data and returns the first of the two calendar drawable
     * types, checked in the order shown, that reports a dynamic icon. Returns null when neither
     * does or the component is not installed.
     */
    public static Drawable getDynamicIconIfAvailable(Context context, ComponentName cn, int density) {
        try {
            ActivityInfo activityInfo = context.getPackageManager().getActivityInfo(cn, PackageManager.GET_META_DATA);
            if (NovaCalendarDrawable.hasDynamicIcon(activityInfo))
                return new NovaCalendarDrawable(context, cn, density);
            if (GoogleCalendarDrawable.hasDynamicIcon(activityInfo))
                return new GoogleCalendarDrawable(context, cn, density);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return null;
    }
    
    /**
     * Uses the short flattened form, such as "com.example/.Main", and appends ':' plus the user id
     * only for a non-current user, matching the parser below.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static String flattenToString(ComponentName cn, UserHandle user) {
        if (Launcher.AT_LEAST_LOLLIPOP && !Launcher.getInstance().isCurrentUser(user)) {
            Parcel p = Parcel.obtain();
            p.setDataPosition(0);
            UserHandle.writeToParcel(user, p);
            p.setDataPosition(0);
            String r = cn.flattenToShortString() + ":" + p.readInt();
            p.recycle();
            return r;
        } else {
            return cn.flattenToShortString();
        }
    }

    /**
     * Returns null when PackageManager reports the component as not found or a
     * NullPointerException is raised; Launcher.resolveActivity may also return null. On Lollipop+
     * the user suffix selects the profile; before Lollipop it is ignored.
     */
    public static LauncherActivityInfoCompat unflattenFromString(Context context, String value) {
        UserHandle user = null;
        ComponentName cn;
        if (value.indexOf(":") > 0) {
            String[] ss = value.split(":");
            cn = ComponentName.unflattenFromString(ss[0]);
            if (Launcher.AT_LEAST_LOLLIPOP) {
                Parcel p = Parcel.obtain();
                p.setDataPosition(0);
                p.writeInt(Integer.parseInt(ss[1]));
                p.setDataPosition(0);
                user = UserHandle.readFromParcel(p);
                p.recycle();
            }
        } else {
            cn = ComponentName.unflattenFromString(value);
        }
        try {
            ActivityInfo activityInfo = context.getPackageManager().getActivityInfo(cn, 0);
            return Launcher.getInstance().resolveActivity(context, activityInfo, user);
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            return null;
        }
    }

    /**
     * Drops any user suffix and parses only the component part.
     */
    public static ComponentName getComponentFromAppId(String value) {
        if (value.indexOf(":") > 0) {
            String[] ss = value.split(":");
            return ComponentName.unflattenFromString(ss[0]);
        } else {
            return ComponentName.unflattenFromString(value);
        }
    }

    /**
     * Null when there is no user suffix or below Lollipop; getSafeUser treats null as the current
     * user.
     */
    public static UserHandle getUserFromAppId(String value) {
        UserHandle user = null;
        if (value.indexOf(":") > 0 && Launcher.AT_LEAST_LOLLIPOP) {
            String[] ss = value.split(":");
            Parcel p = Parcel.obtain();
            p.setDataPosition(0);
            p.writeInt(Integer.parseInt(ss[1]));
            p.setDataPosition(0);
            user = UserHandle.readFromParcel(p);
            p.recycle();
        }
        return user;
    }
}
