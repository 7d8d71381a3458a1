/*
 * Shows a tappable row with a checked or unchecked icon and label for a persisted boolean. The row
 * reads as activated only while the stored flag is true and U.isAllPermissionsAllowed also holds.
 * Tapping either opens PermissionsActivity or flips the stored flag. The row is redrawn, with
 * animation, by the shared-preference listener, so the host must call onStart to register it and
 * onStop to remove it.
 */
package com.ss.smarttoggle.preference;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.core.content.res.ResourcesCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.ss.smarttoggle.P;
import com.ss.smarttoggle.PermissionsActivity;
import com.ss.smarttoggle.R;
import com.ss.smarttoggle.U;
import com.ss.view.AnimateImageView;
import com.ss.view.AnimateTextView;

public class ActivatedPreference extends Preference implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Both views stay null until onBindViewHolder runs, so update skips them when onStart comes
	 * before the row is bound.
	 */
	private AnimateImageView icon;
	private AnimateTextView label;

	public ActivatedPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutResource(R.layout.layout_activated);
	}

	@Override
	public void onBindViewHolder(final PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		icon = holder.itemView.findViewById(R.id.icon);
		label = holder.itemView.findViewById(R.id.label);
		// A freshly bound row is drawn without animation, so it shows the current state at once.
		update(false);
	}

	public void onStart() {
		// Redraws before listening again, so it catches changes made while unregistered, such as
		// permissions granted in PermissionsActivity.
		update(false);
		P.getPrefs(getContext()).registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Must be paired with onStart, or the listener stays registered on the preferences after the
	 * screen stops.
	 */
	public void onStop() {
		P.getPrefs(getContext()).unregisterOnSharedPreferenceChangeListener(this);
	}

	private void update(boolean animate) {
		// Goes through the override below, so a stored true with permissions still missing is
		// drawn as unchecked.
		boolean activated = getPersistedBoolean(false);
		if(icon != null) {
			int res = R.drawable.ic_checked;
			if(animate) {
				Drawable drawable = ResourcesCompat.getDrawable(getContext().getResources(), activated ? res : R.drawable.ic_unchecked, null);
				icon.setImageDrawableWithAnimation(drawable);
			} else {
				icon.setImageResource(activated ? res : R.drawable.ic_unchecked);
			}
		}
		if(label != null) {
			String text = getContext().getString(activated ? R.string.activated : R.string.tap_here_to_activate);
			if(animate) {
				label.setTextWithAnimation(text);
			} else {
				label.setText(text);
			}
		}
	}

	@Override
	protected boolean getPersistedBoolean(boolean defaultReturnValue) {
		// The effective value is the stored flag ANDed with the permission check: stored true plus
		// missing permissions gives false.
		return super.getPersistedBoolean(defaultReturnValue) && U.isAllPermissionsAllowed(getContext());
	}

	@Override
	protected void onClick() {
		// Taken only when the row reads as off and permissions are missing: it opens the
		// permission screen and stores true, so the row turns on once permissions are granted.
		if(!getPersistedBoolean(false) && !U.isAllPermissionsAllowed(getContext())) {
			getContext().startActivity(new Intent(getContext(), PermissionsActivity.class));
			P.setBoolean(getContext(), getKey(), true);
		} else {
			// Flips the raw stored value from super, not the combined one: stored false with all
			// permissions becomes true, and stored true becomes false.
			P.setBoolean(getContext(), getKey(), !super.getPersistedBoolean(false));
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Reacts only to this row's own key, so unrelated preference writes do not re-animate it.
		if(key.equals(getKey())) {
			update(true);
		}
	}
}
