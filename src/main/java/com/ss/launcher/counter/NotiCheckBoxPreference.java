package com.ss.launcher.counter;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Checkbox that shows whether notification counting is available; its state is derived, never
 * stored.
 */
public class NotiCheckBoxPreference extends CheckBoxPreference {
    private BroadcastReceiver onStateChanged;

    public NotiCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setPersistent(false);
    }

    private boolean isInstalled(String packageName) {
        try {
            getContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        ViewGroup v = (ViewGroup) super.onCreateView(parent);
        updateChecked();

        // Invisible child used to unregister the receiver when the view is detached
        v.addView(new FrameLayout(getContext()) {
            @Override
            protected void onDetachedFromWindow() {
                super.onDetachedFromWindow();

                // The null check keeps a repeated detach, or a detach before any click, from
                // unregistering twice.
                if (onStateChanged != null) {
                    getContext().unregisterReceiver(onStateChanged);
                    onStateChanged = null;
                }
            }
        });

        return v;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        updateChecked();
    }

    @Override
    protected void onClick() {
        // super.onClick() is not called, so clicking never toggles the box. Only updateChecked()
        // changes it.
        NotiCounter.showNotiCountActivateMessage(getContext(), getAlertDialogBuilder());

        // The dialog shows on every click, but the receiver is registered only once until the view
        // detaches.
        if (onStateChanged == null) {
            onStateChanged = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    updateChecked();
                }
            };

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
                filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
                // Package broadcasts match only with the "package" data scheme.
                filter.addDataScheme("package");
                getContext().registerReceiver(onStateChanged, filter);

                filter = new IntentFilter();
                filter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
                filter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
                getContext().registerReceiver(onStateChanged, filter);
            } else
                getContext().registerReceiver(onStateChanged, new IntentFilter("com.ss.launcher.counter.ACTION_ON_BIND_UNBIND"));
        }
    }

    private void updateChecked() {
        // Any failure keeps the previous checked state.
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
                setChecked(isInstalled("com.ss.noti") || isInstalled("net.igecelabs.android.MissedIt"));
            else
                setChecked(NotiListener.isListenerBound());
        } catch (Exception e) {
        }
    }

    /**
     * Subclasses may supply a builder; the default is null.
     */
    protected AlertDialog.Builder getAlertDialogBuilder() {
        return null;
    }
}
