/*
 * Helpers for linking with the separate app named by PACKAGE_NAME. They check that it is installed
 * with the expected signature and a high enough version, send the user to a store to get it, build
 * the intent that asks it to create a shortcut, recognize its shortcuts by data prefix or by
 * package, and open its editor for an existing one.
 */
package com.ss.popupWidget;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.ss.launcher.utils.Launcher;
import com.ss.launcher.utils.ShortcutInfoCompat;

public class Utils {
    public static final String PACKAGE_NAME = "com.ss.popupWidget";
    public static final String CREATE_SHORTCUT_ACTIVITY = "com.ss.popupWidget.MainActivity";
    public static final String ACTION_DELETE = "com.ss.popupWidget.DELETE";

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_NOT_INSTALLED_OR_LOW_VERSION = -1;
    public static final int RESULT_PIRATED = -2;

    /**
     * Data strings of this app's shortcut intents start with this prefix; isPopupWidget(Intent)
     * tests only that.
     */
    private static final String PREFIX = "popupWidget://pid/";

    public static ComponentName getCreateShortcutActivity() {
        return new ComponentName(PACKAGE_NAME, CREATE_SHORTCUT_ACTIVITY);
    }

    public static int checkInstallation(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(PACKAGE_NAME, PackageManager.GET_SIGNATURES);
            // The first signing certificate's hash is compared with a fixed value before the
            // version is looked at, so a copy with a different signature reports RESULT_PIRATED
            // whatever its version.
            if (1790584079 == pi.signatures[0].hashCode()) {
                // A version code of at least 20100 passes; anything lower reports the same code as
                // a missing package.
                if (pi.versionCode >= 20100) {
                    return RESULT_SUCCESS;
                } else {
                    return RESULT_NOT_INSTALLED_OR_LOW_VERSION;
                }
            } else {
                return RESULT_PIRATED;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package and an old version share one result code, so callers cannot tell
            // them apart.
            return RESULT_NOT_INSTALLED_OR_LOW_VERSION;
        }
    }

    public static void openMarketToDownload(Context context) {
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        Intent intent;
        // When this app's installer package name contains the string checked here, the two boolean
        // options passed to getToMarketIntent are swapped.
        if (installer != null && installer.contains("amazon")) {
            intent = Launcher.getInstance().getToMarketIntent(context, PACKAGE_NAME, false, true);
        } else {
            intent = Launcher.getInstance().getToMarketIntent(context, PACKAGE_NAME, true, false);
        }
        try {
            // Needed because the context may not be an activity. With no store the intent is null
            // and nothing starts.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Intent getIntentToCreateShortcut() {
        Intent intent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        intent.setComponent(getCreateShortcutActivity());
        return intent;
    }

    public static boolean isPopupWidget(Intent intent) {
        // A null intent or a null data string counts as no match.
        return intent != null && intent.getDataString() != null
                && intent.getDataString().startsWith(PREFIX);
    }

    public static boolean isPopupWidget(ShortcutInfoCompat info) {
        // Matches by package only, so any activity of that app counts; TextUtils.equals handles a
        // null package name.
        return info != null && info.getActivity() != null
                && TextUtils.equals(info.getActivity().getPackageName(), PACKAGE_NAME);
    }

    public static int configurePopupWidget(Activity context, Intent intent) {
        // check Pop-up widget
        int r = Utils.checkInstallation(context);
        // Any failure code from checkInstallation is returned unchanged, and nothing is started.
        if (r != RESULT_SUCCESS)
            return r;
        // The editor is found only through the shortcut's data URI, because this ACTION_EDIT
        // intent names no component.
        Intent intent2 = new Intent(Intent.ACTION_EDIT);
        intent2.setData(intent.getData());
        context.startActivity(intent2);
        return RESULT_SUCCESS;
    }
}
