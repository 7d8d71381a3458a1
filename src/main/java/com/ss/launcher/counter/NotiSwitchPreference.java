/*
 * Switch preference whose check state mirrors whether notification counting works; it stores
 * nothing itself. Below JELLY_BEAN_MR2 the state means one of two helper packages is installed.
 * From MR2 it means the listener is bound. Clicking shows the activation message and registers a
 * receiver that re-reads the state. A child view detached from the window unregisters that
 * receiver.
 */
package com.ss.launcher.counter;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class NotiSwitchPreference extends SwitchPreference {
	private BroadcastReceiver onStateChanged;

	public NotiSwitchPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The checked value is derived from system state each time, so nothing is saved.
		setPersistent(false);
	}

	private boolean isInstalled(String packageName) {
		try {
			getContext().getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		ViewGroup v = (ViewGroup) super.onCreateView(parent);

		updateChecked();

		// To detect view detach...
		v.addView(new FrameLayout(getContext()) {
			@Override
			protected void onDetachedFromWindow() {
				super.onDetachedFromWindow();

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
		NotiCounter.showNotiCountActivateMessage(getContext(), getAlertDialogBuilder());

		// The null check keeps repeated clicks from registering the receiver more than once.
		if (onStateChanged == null) {
			onStateChanged = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					updateChecked();
				}
			};

			// Below MR2 the state depends on package installs, so package and external-storage
			// broadcasts trigger a re-read; from MR2 the listener's bind and unbind broadcast
			// does.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				IntentFilter sysFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
				sysFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
				sysFilter.addDataScheme("package");
				getContext().registerReceiver(onStateChanged, sysFilter);

				IntentFilter sdFilter = new IntentFilter();
				sdFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
				sdFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
				getContext().registerReceiver(onStateChanged, sdFilter);
			} else
				getContext().registerReceiver(onStateChanged, new IntentFilter(NotiListener.ACTION_ON_BIND_UNBIND));
		}
	}

	private void updateChecked() {
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
				setChecked(isInstalled("com.ss.noti") || isInstalled("net.igecelabs.android.MissedIt"));
			else
				setChecked(NotiListener.isListenerBound());
		} catch (Exception e) {
		}
	}

	/**
	 * Hook for subclasses to supply a dialog builder; the base class passes null.
	 */
	protected AlertDialog.Builder getAlertDialogBuilder() {
		return null;
	}
}
