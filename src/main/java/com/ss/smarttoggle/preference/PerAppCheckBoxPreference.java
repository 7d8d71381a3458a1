/*
 * Keeps a checkbox's value in the keepScreenOn field of the Toggle held by the host
 * PerAppToggleActivity instead of shared preferences. The context must be that activity, or every
 * read and write fails its cast.
 */
package com.ss.smarttoggle.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceManager;

import com.ss.smarttoggle.PerAppToggleActivity;

public class PerAppCheckBoxPreference extends CheckBoxPreference {
	public PerAppCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
		super.onAttachedToHierarchy(preferenceManager);

		// Loads the checked state from the toggle once the preference is attached, so the box
		// shows keepScreenOn.
		onSetInitialValue(false);
	}

	@Override
	protected boolean getPersistedBoolean(boolean defaultReturnValue) {
		return ((PerAppToggleActivity) getContext()).getToggle().keepScreenOn;
	}

	@Override
	protected boolean persistBoolean(boolean value) {
		((PerAppToggleActivity) getContext()).getToggle().keepScreenOn = value;
		// Reports success so CheckBoxPreference treats the value as saved.
		return true;
	}
}
