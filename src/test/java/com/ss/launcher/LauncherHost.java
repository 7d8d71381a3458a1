/*
 * Test helpers that install fake apps into Robolectric's package manager. installStore() adds an
 * activity that answers VIEW links of one scheme. install() adds a package's Main activity with a
 * launcher filter and builds a LauncherActivityInfo for it. It then lists that info in the shadow
 * LauncherApps for the current user, so code that queries either service finds the same app.
 */
package com.ss.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherActivityInfoInternal;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.os.Process;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the launcher kit: an app installed with a launcher activity, as both the
 * package manager and LauncherApps list it.
 */
public final class LauncherHost {
    private LauncherHost() {
    }

    /** A store app whose activity opens links of the given scheme. */
    public static void installStore(Context context, String packageName, String scheme) {
        ComponentName store = new ComponentName(packageName, packageName + ".Details");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(store);
        // The DEFAULT category is needed for the activity to match an implicit VIEW intent.
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(store, filter);
    }

    public static LauncherActivityInfo install(Context context, String packageName, String label) {
        PackageManager pm = context.getPackageManager();
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        ActivityInfo activity = shadowOf(pm).addActivityIfNotPresent(main);
        activity.applicationInfo.nonLocalizedLabel = label;
        // The label is set on both the application and the activity, so it comes back whichever
        // one the caller reads.
        activity.nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, filter);
        // LauncherActivityInfo has no public constructor, so it is built by reflection from a
        // LauncherActivityInfoInternal that wraps the activity and the current user.
        LauncherActivityInfo info = ReflectionHelpers.callConstructor(LauncherActivityInfo.class,
                ClassParameter.from(Context.class, context),
                ClassParameter.from(LauncherActivityInfoInternal.class, new LauncherActivityInfoInternal(activity, null, Process.myUserHandle())));
        shadowOf(context.getSystemService(LauncherApps.class)).addActivity(Process.myUserHandle(), info);
        return info;
    }
}
