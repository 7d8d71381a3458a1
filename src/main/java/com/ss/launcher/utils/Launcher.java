/*
 * A singleton that hides the split between Lollipop-and-later devices, which go through
 * LauncherApps and user profiles, and older ones, which fall back to PackageManager queries and
 * ignore users. It lists launchable and TV activities as LauncherActivityInfoCompat wrappers,
 * builds and starts launch intents (including cross-profile starts), and opens app details and
 * uninstall screens. On API 25+ it also reads, shows and unpins app shortcuts. A null UserHandle
 * means the current user throughout, via getSafeUser. Users are serialized into string ids as a
 * ':' suffix holding the user id, moved through a Parcel.
 */
package com.ss.launcher.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.ss.view.PopupMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class Launcher {

    /**
     * Package-visible so LauncherActivityInfoImpl reads the same flag.
     */
    static final boolean AT_LEAST_LOLLIPOP = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    /**
     * API 25 is the first level with ShortcutInfo and the LauncherApps shortcut calls used below.
     * Below it, every shortcut method returns a neutral value.
     */
    private static final boolean SUPPORT_APP_SHORTCUT = Build.VERSION.SDK_INT >= 25; 
    private static Launcher instance;
    /**
     * The process's own user on Lollipop+, null before. It is used in place of null handles and
     * for current-user checks.
     */
    private UserHandle userCurrent = AT_LEAST_LOLLIPOP ? android.os.Process.myUserHandle() : null;
    
    /**
     * Creates the shared instance on the first call; later calls return the same object.
     */
    public static Launcher getInstance() {
        if (instance == null)
            instance = new Launcher();
        return instance;
    }
    
    private Launcher() {
    }

    /**
     * Returns null below Lollipop, so callers must check before iterating.
     */
    public List<UserHandle> getUserProfiles(Context context) {
        if (AT_LEAST_LOLLIPOP) {
            UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
            return userManager.getUserProfiles();
        } else {
            return null;
        }
    }

    /**
     * A null handle counts as the current user on every API level. On Lollipop+, getSafeUser maps
     * it to userCurrent; before Lollipop, only null matches.
     */
    boolean isCurrentUser(UserHandle userHandle) {
        if (AT_LEAST_LOLLIPOP) {
            return userCurrent.equals(getSafeUser(userHandle));
        } else {
            return userHandle == null;
        }
    }

    public UserHandle getSafeUser(UserHandle userHandle) {
        return userHandle == null ? userCurrent : userHandle;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    LauncherApps getLauncherApps(Context context) {
        return (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
    }
    
    /**
     * On Lollipop+, a null package asks LauncherApps for the launcher activities of all packages
     * in one call. Older devices query each installed package in turn and concatenate the results.
     */
    public List<LauncherActivityInfoCompat> getAllAppsList(Context context, UserHandle userHandle) {
        if (AT_LEAST_LOLLIPOP) {
            return getActivityList(context, null, userHandle);
        } else {
            List<LauncherActivityInfoCompat> list = new ArrayList<>();
            for (PackageInfo pkg : context.getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA)) {
                list.addAll(getActivityList(context, pkg.packageName, userHandle));
            }
            return list;
        }
    }

    /**
     * Before Lollipop the user is ignored, and activities come from PackageManager entries
     * matching MAIN plus LAUNCHER, restricted to pkgName.
     */
    public List<LauncherActivityInfoCompat> getActivityList(Context context, String pkgName, UserHandle userHandle) {
        List<LauncherActivityInfoCompat> list = new ArrayList<>(10);
        if (AT_LEAST_LOLLIPOP) {
            LauncherApps launcherApps = getLauncherApps(context);
            for (LauncherActivityInfo info : launcherApps.getActivityList(pkgName, getSafeUser(userHandle)))
                list.add(new LauncherActivityInfoV21(info));
        } else {
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.setPackage(pkgName);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            PackageManager pm = context.getPackageManager();
            for (ResolveInfo ri : pm.queryIntentActivities(intent, 0))
                list.add(new LauncherActivityInfoV0(context, ri.activityInfo));
        }
        return list;
    }

    public List<LauncherActivityInfoCompat> getAllTvAppsList(Context context, UserHandle userHandle) {
        List<LauncherActivityInfoCompat> list = new ArrayList<>();
        for (PackageInfo pkg : context.getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA))
            list.addAll(getTvActivityList(context, pkg.packageName, userHandle));
        return list;
    }

    /**
     * Matches MAIN with the leanback launcher category, then sends each hit through
     * resolveActivity so Lollipop+ results carry the requested user. Activities that fail to
     * resolve are dropped.
     */
    public List<LauncherActivityInfoCompat> getTvActivityList(Context context, String pkgName, UserHandle userHandle) {
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.setPackage(pkgName);
        if (AT_LEAST_LOLLIPOP) {
            intent.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        } else {
            intent.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        }
        List<LauncherActivityInfoCompat> list = new ArrayList<>(10);
        PackageManager pm = context.getPackageManager();
        for (ResolveInfo ri : pm.queryIntentActivities(intent, 0)) {
            LauncherActivityInfoCompat act = resolveActivity(context, ri.activityInfo, userHandle);
            if (act != null)
                list.add(act);
        }
        return list;
    }

    /**
     * On Lollipop+, returns null when LauncherApps cannot resolve the component for that user or
     * throws. Before Lollipop, it always wraps the given ActivityInfo.
     */
    LauncherActivityInfoCompat resolveActivity(Context context, ActivityInfo info, UserHandle userHandle) {
        if (AT_LEAST_LOLLIPOP) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setComponent(new ComponentName(info.applicationInfo.packageName, info.name));
            LauncherApps launcherApps = getLauncherApps(context);
            LauncherActivityInfo li;
            try {
                li = launcherApps.resolveActivity(intent, getSafeUser(userHandle));
            } catch (Exception e) {
                li = null;
            }
            return li == null ? null : new LauncherActivityInfoV21(li);

        } else {
            return new LauncherActivityInfoV0(context, info);
        }
    }

    /**
     * Parses an app id of the form "package/class" or "package/class:userId". For example,
     * "com.example/.Main:10" gives component com.example/.Main and, on Lollipop+, the handle
     * rebuilt from 10. A ':' at index 0, or no ':' at all, means no user part.
     */
    public Intent getActionMainIntent(String s) {
        if (s == null)
            return null;
        ComponentName cn;
        UserHandle user = null;
        if (s.indexOf(":") > 0) {
            String[] ss = s.split(":");
            cn = ComponentName.unflattenFromString(ss[0]);
            if (AT_LEAST_LOLLIPOP) {
                // The int is written to a fresh parcel and read back as a UserHandle, reversing
                // flattenToPackageUserString. The position must be rewound after the write, or the
                // read would start past the data.
                Parcel p = Parcel.obtain();
                p.setDataPosition(0);
                p.writeInt(Integer.parseInt(ss[1]));
                p.setDataPosition(0);
                user = UserHandle.readFromParcel(p);
                p.recycle();
            }
        } else {
            cn = ComponentName.unflattenFromString(s);
        }
        return getActionMainIntent(cn, user);
    }

    /**
     * Returns null for a null component. The LAUNCHER category and NEW_TASK flag set here are
     * exactly what isActionMainIntent checks, so startActivitySafely later recognises intents
     * built here.
     */
    public Intent getActionMainIntent(ComponentName cn, UserHandle user) {
        if (cn == null)
            return null;
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(cn);
        if (AT_LEAST_LOLLIPOP && user != null)
            intent.putExtra(Intent.EXTRA_USER, user);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        return intent;
    }

    /**
     * Requires action MAIN, the LAUNCHER category and the NEW_TASK bit. The flag test masks only
     * that bit, so other flags may also be set.
     */
    public boolean isActionMainIntent(Intent intent) {
        if (intent == null || !TextUtils.equals(intent.getAction(), Intent.ACTION_MAIN))
            return false;
        Set<String> categories = intent.getCategories();
        return categories != null &&
                categories.contains(Intent.CATEGORY_LAUNCHER) && (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == Intent.FLAG_ACTIVITY_NEW_TASK;
    }

    /**
     * Below Lollipop this returns null; on Lollipop+ it is null when the intent carries no
     * EXTRA_USER.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public UserHandle getUserFromActionMainIntent(Intent intent) {
        return AT_LEAST_LOLLIPOP ? intent.getParcelableExtra(Intent.EXTRA_USER) : null;
    }

    /**
     * Reuses one VIEW intent and overwrites its data. The first store URI is tried when playstore
     * is set, then the second when amazon is set. Returns null when neither flag is set or neither
     * URI resolves.
     */
    public Intent getToMarketIntent(Context context, String pkgName, boolean playstore, boolean amazon) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (playstore) {
            intent.setData(Uri.parse("market://details?id=" + pkgName));
            if (isIntentAvailable(context, intent))
                return intent;
        }
        if (amazon) {
            intent.setData(Uri.parse("amzn://apps/android?p=" + pkgName));
            if (isIntentAvailable(context, intent))
                return intent;
        }
        return null;
    }
    
    public boolean isIntentAvailable(Context context, Intent intent) {
        if (intent == null) return false;

        final PackageManager mgr = context.getPackageManager();
        // MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, which are the
        // ones an implicit startActivity can reach.
        List<ResolveInfo> list = mgr.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }
    
    /**
     * Returns true once a start was issued, and false for a null intent or on failure. Launcher
     * intents for another profile go through LauncherApps first; everything else goes through
     * context.startActivity.
     */
    public boolean startActivitySafely(Context context, Intent intent, Rect sourceBounds) {
        if (intent == null) return false;

        if (AT_LEAST_LOLLIPOP && isActionMainIntent(intent)) {
            UserHandle user = intent.hasExtra(Intent.EXTRA_USER) ? (UserHandle) intent.getParcelableExtra(Intent.EXTRA_USER) : null;
            // Only a handle different from this process's user needs the cross-profile call. A
            // SecurityException drops to the ordinary start below; any other error returns false.
            if (user != null && !user.equals(userCurrent)) {
                LauncherApps launcherApps = getLauncherApps(context);
                try {
                    launcherApps.startMainActivity(intent.getComponent(), user, sourceBounds, null);
                    return true;
                } catch (SecurityException e) {
                    // fall through to a regular start
                } catch (Exception e) {
                    return false;
                }
            }
        }
        
        // Starting from a non-Activity context needs NEW_TASK. This changes the caller's intent
        // object, as do the action and bounds changes below.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        String action = intent.getAction();
        try {
            // A privileged call action is rewritten to ACTION_CALL before the start.
            if (action != null && action.equals("android.intent.action.CALL_PRIVILEGED"))
                intent.setAction(Intent.ACTION_CALL);
            if (sourceBounds != null)
                intent.setSourceBounds(sourceBounds);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            // A failed call is retried once as ACTION_DIAL. In that retry the saved action is
            // DIAL, so a second failure returns false instead of recursing again.
            if (action != null && intent.getAction().equals(Intent.ACTION_CALL)) {
                intent.setAction(Intent.ACTION_DIAL);
                return startActivitySafely(context, intent, sourceBounds);
            }
            return false;
        }
    }

    /**
     * On Lollipop+, opens the details screen through LauncherApps for the given user. Older
     * devices open the settings details screen for the package and ignore the user, bounds and
     * options.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void startAppDetailsActivity(Context context, ComponentName cn, UserHandle user, Rect sourceBounds, Bundle opts) {
        if (AT_LEAST_LOLLIPOP) {
            getLauncherApps(context).startAppDetailsActivity(cn, getSafeUser(user), sourceBounds, opts);
        } else {
            Uri packageUri = Uri.fromParts("package", cn.getPackageName(), null);
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
            context.startActivity(intent);
        }
    }

    /**
     * Starts the system uninstall flow for pkgName. On Lollipop+ the target user is attached, with
     * null mapped to the current user.
     */
    public void uninstall(Context context, String pkgName, UserHandle user) {
        Uri packageUri = Uri.fromParts("package", pkgName, null);
        Intent intent = new Intent(Intent.ACTION_DELETE, packageUri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        if (AT_LEAST_LOLLIPOP)
            intent.putExtra(Intent.EXTRA_USER, getSafeUser(user));
        context.startActivity(intent);
    }

    /**
     * True only on API 25+ when the query for dynamic, manifest and pinned shortcuts returns at
     * least one entry; a failed query counts as none. selectAppShortcuts can still return false,
     * because it drops pinned-only shortcuts.
     */
    public boolean hasAppShortcuts(Context context, ComponentName cn, UserHandle userHandle) {
        if (SUPPORT_APP_SHORTCUT) {
            List<ShortcutInfo> list = getShortcutsV25(context, cn, userHandle, true);
            return list != null && list.size() > 0;
        } else {
            return false;
        }
    }
    
    public boolean selectAppShortcuts(Context context, Activity activity, View optionsParent, CharSequence title, ComponentName cn, UserHandle userHandle, final OnSelectShortcutListener callback) {
        return selectAppShortcuts(context, activity, optionsParent, title, cn, userHandle, callback, null, null);
    }

    /**
     * Returns false when nothing is shown. extraLabels must be at least as long as extraIcons.
     * Extras fill the first menu positions and shortcuts follow.
     */
    public boolean selectAppShortcuts(Context context, Activity activity, View optionParent, CharSequence title, ComponentName cn, UserHandle userHandle, final OnSelectShortcutListener callback, Object[] extraIcons, String[] extraLabels) {
        if (SUPPORT_APP_SHORTCUT) {
            final List<ShortcutInfo> list = getShortcutsV25(activity, cn, userHandle, true);
            if (list == null || list.size() == 0)
                return false;
            // Removes pinned-only shortcuts and keeps those declared in the manifest or published
            // dynamically. Removal goes through the iterator, so the list can be changed while it
            // is walked.
            Iterator<ShortcutInfo> iter = list.iterator();
            while (iter.hasNext()) {
                ShortcutInfo info = iter.next();
                if (!info.isDeclaredInManifest() && !info.isDynamic())
                    iter.remove();
            }
            if (list.size() == 0)
                return false;
            // Manifest shortcuts sort before dynamic ones. Within a group, and for any other pair,
            // the lower rank comes first.
            Collections.sort(list, new Comparator<ShortcutInfo>() {
                @Override
                public int compare(ShortcutInfo lhs, ShortcutInfo rhs) {
                    if (lhs.isDeclaredInManifest() && rhs.isDynamic())
                        return -1;
                    if (lhs.isDynamic() && rhs.isDeclaredInManifest())
                        return 1;
                    return Integer.compare(lhs.getRank(), rhs.getRank());
                }
            });
            final int extraCount = extraIcons == null ? 0 : extraIcons.length;
            final int totalCount = extraCount + list.size();
            Object[] icons = new Object[totalCount];
            String[] labels = new String[totalCount];
            for (int i = 0; i < extraCount; i++) {
                icons[i] = extraIcons[i];
                labels[i] = extraLabels[i];
            }
            LauncherApps launcherApps = getLauncherApps(activity);
            // Icons are fetched at the activity's screen density. The long label is preferred, and
            // the short label is used when there is none.
            for (int i = extraCount; i < totalCount; i++) {
                ShortcutInfo info = list.get(i - extraCount);
                icons[i] = launcherApps.getShortcutIconDrawable(info, activity.getResources().getDisplayMetrics().densityDpi);
                labels[i] = info.getLongLabel() == null ? info.getShortLabel().toString() : info.getLongLabel().toString();
            }
            PopupMenu.open(context, activity, optionParent, title, icons, labels, null,
                    PopupMenu.COLOR_FILTER_NONE, 0, 0, ImageView.ScaleType.FIT_XY, false, 0, null, new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            if (SUPPORT_APP_SHORTCUT && callback != null) {
                                // Positions map back by the same offset. With 2 extras and 3
                                // shortcuts, positions 0 and 1 report the extra index, and
                                // position 4 reports list element 2 wrapped as ShortcutInfoV25.
                                if (position < extraCount) {
                                    callback.onSelect(position);
                                } else {
                                    ShortcutInfoCompat info = new ShortcutInfoV25(list.get(position - extraCount));
                                    callback.onSelect(info);
                                }
                            }
                        }
                    }, null);
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Null below API 25; otherwise restoring is delegated to ShortcutInfoV25.fromJSONObject.
     */
    public ShortcutInfoCompat getShortcutInfo(Context context, JSONObject obj) {
        if (SUPPORT_APP_SHORTCUT)
            return ShortcutInfoV25.fromJSONObject(context, obj);
        return null;
    }

    /**
     * Unpins by pinning the package's current pinned ids minus this one, since pinShortcuts
     * replaces this launcher's pinned set for the package. Returns true also when the id was not
     * pinned or the query returned null, and false only when an exception is thrown.
     */
    public boolean unpin(Context context, ShortcutInfoCompat shortcutCompat) {
        if (SUPPORT_APP_SHORTCUT) {
            try {
                String pkgName = shortcutCompat.getActivity().getPackageName();
                String id = shortcutCompat.getId();
                UserHandle user = shortcutCompat.getUser();
                List<ShortcutInfo> list = queryForPinnedShortcuts(context, pkgName, user);
                List<String> pinned = list == null ? null : extractIds(list);
                if (pinned != null && pinned.remove(id)) {
                    LauncherApps launcherApps = getLauncherApps(context);
                    launcherApps.pinShortcuts(pkgName, pinned, user);
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        } else {
            // not supported, assume good. 
            return true;
        }
    }
    
    /**
     * On API 25+, clears every pin by pinning an empty list for each installed package in each
     * user profile. A failure for one package is ignored and the loop continues.
     */
    public void unpinAllAppShortcuts(Context context) {
        if (SUPPORT_APP_SHORTCUT) {
            List<UserHandle> users = getUserProfiles(context);
            List<String> emptyList = new ArrayList<>(1);
            for (UserHandle user : users) {
                for (PackageInfo pkg : context.getPackageManager().getInstalledPackages(0)) {
                    String pkgName = pkg.packageName;
                    try {
                        LauncherApps launcherApps = getLauncherApps(context);
                        launcherApps.pinShortcuts(pkgName, emptyList, user);

                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        }
    }

    /**
     * Returns the pinned shortcuts of one package for the given user, without mapping a null user;
     * returns null if the query throws.
     */
    private List<ShortcutInfo> queryForPinnedShortcuts(Context context, String pkgName, UserHandle user) {
        try {
            LauncherApps launcherApps = getLauncherApps(context);
            LauncherApps.ShortcutQuery q = new LauncherApps.ShortcutQuery();
            q.setPackage(pkgName);
            q.setQueryFlags(LauncherApps.ShortcutQuery.FLAG_GET_PINNED);
            return launcherApps.getShortcuts(q, user);

        } catch (Exception e) {
            return null;
        }
    }
    
    private List<String> extractIds(List<ShortcutInfo> shortcuts) {
        List<String> ids = new ArrayList<>(shortcuts.size());
        for (ShortcutInfo shortcut : shortcuts)
            ids.add(shortcut.getId());
        return ids;
    }

    /**
     * Queries the dynamic and manifest shortcuts of one activity for the user, adding pinned ones
     * only when includePinned is set. If the query throws, it prints the trace and returns null.
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    List<ShortcutInfo> getShortcutsV25(Context context, ComponentName cn, UserHandle userHandle, boolean includePinned) {
        LauncherApps launcherApps = getLauncherApps(context);
        LauncherApps.ShortcutQuery q = new LauncherApps.ShortcutQuery();
        q.setActivity(cn);
        int qf = LauncherApps.ShortcutQuery.FLAG_GET_DYNAMIC | LauncherApps.ShortcutQuery.FLAG_GET_MANIFEST;
        if (includePinned)
            qf |= LauncherApps.ShortcutQuery.FLAG_GET_PINNED;
        q.setQueryFlags(qf);
        try {
            return launcherApps.getShortcuts(q, getSafeUser(userHandle));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Package-level form of the app id. A null handle or the current user gives the plain package
     * name; any other user gives "package:userId", with the id found by writing the handle to a
     * parcel and reading it back as an int.
     */
    public String flattenToPackageUserString(CharSequence pkgName, UserHandle userHandle) {
        if (AT_LEAST_LOLLIPOP && !getInstance().isCurrentUser(userHandle)) {
            Parcel p = Parcel.obtain();
            p.setDataPosition(0);
            UserHandle.writeToParcel(userHandle, p);
            p.setDataPosition(0);
            String r = pkgName + ":" + p.readInt();
            p.recycle();
            return r;
        } else {
            return pkgName.toString();
        }
    }

    /**
     * Callback of selectAppShortcuts. The int form receives the index of a caller-supplied extra
     * entry; the other form receives the chosen app shortcut.
     */
    public interface OnSelectShortcutListener {
        void onSelect(int index);
        void onSelect(ShortcutInfoCompat info);
    }

}
