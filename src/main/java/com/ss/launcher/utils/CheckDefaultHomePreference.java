/*
 * A settings entry that, when tapped, shows a notice dialog asking the user to make this app the
 * default home screen, and on OK sends the user to pick a home app. A static check reports whether
 * this package currently owns the activity the system resolves for HOME. The dialog builder comes
 * from an overridable method, so subclasses may supply a different builder. openHomeSelector is
 * static and takes its builder as a parameter, so it can also be called without a preference
 * instance.
 */
package com.ss.launcher.utils;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.preference.Preference;
import android.provider.Settings;
import android.util.AttributeSet;

import com.ss.launcher.kit.R;

public class CheckDefaultHomePreference extends Preference {

    public CheckDefaultHomePreference(Context context) {
        super(context);
    }

    public CheckDefaultHomePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckDefaultHomePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected AlertDialog.Builder getAlertDialogBuilder() {
        return new AlertDialog.Builder(getContext());
    }

    protected void onClick() {
        openHomeSelector(getContext(), getAlertDialogBuilder());
    }

    public static boolean isDefaultLauncher(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        // resolveActivity returns the one activity the system would launch for HOME. When no
        // default is chosen, that activity belongs to the system chooser, so this returns true
        // only if this package owns it.
        return (info != null && info.activityInfo.applicationInfo.packageName.equals(context.getPackageName()));
    }

    public static void openHomeSelector(final Context context, AlertDialog.Builder builder) {
        String title = context.getString(R.string.l_lk_notice);
        String message = context.getString(R.string.l_lk_set_default_home);
        builder.setTitle(title).setMessage(message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // On Lollipop and later, the system home settings screen is tried first and the
                // method returns once it starts. Any exception there falls through to the
                // component toggling below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Lollipop+
                    try {
                        Intent intent = new Intent(Settings.ACTION_HOME_SETTINGS);
                        context.startActivity(intent);
                        return;

                    } catch (Exception e) {
                    }
                }
                // enable fake home
                PackageManager pm = context.getPackageManager();
                ComponentName component = new ComponentName(context.getPackageName(), "com.ss.utils.FakeHome");
                // The order is: enable the named component of this package, start a HOME intent,
                // then disable the component again. The component is therefore enabled only around
                // that start. DONT_KILL_APP keeps this process running through both setting
                // changes.
                pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                context.startActivity(intent);
                // disable fake home
                pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            }
        });
        builder.show();
    }
}
