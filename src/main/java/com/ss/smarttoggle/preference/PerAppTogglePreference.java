/*
 * Redirects TogglePreference's list value and its adapter fields to the Toggle object held by the
 * host PerAppToggleActivity. Nothing here is written to shared preferences. The preference key
 * selects the int field for the list value. The adapter maps each getter and setter to the
 * matching on/off, rotation or volume field. The context must be a PerAppToggleActivity, or every
 * call throws a ClassCastException.
 */
package com.ss.smarttoggle.preference;

import android.content.Context;
import android.util.AttributeSet;

import com.ss.smarttoggle.PerAppToggleActivity;

public class PerAppTogglePreference extends TogglePreference {
	public PerAppTogglePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		// The key picks the Toggle field; its int is returned as the string form ListPreference
		// compares with its entry values.
		switch(getKey()) {
			case "autoRotate":
				return Integer.toString(((PerAppToggleActivity) getContext()).getToggle().autoRotate);
			case "wifi":
				return Integer.toString(((PerAppToggleActivity) getContext()).getToggle().wifi);
			case "bluetooth":
				return Integer.toString(((PerAppToggleActivity) getContext()).getToggle().bluetooth);
			case "adaptiveBrightness":
				return Integer.toString(((PerAppToggleActivity) getContext()).getToggle().adaptiveBrightness);
			case "mediaVolumeLevel":
				return Integer.toString(((PerAppToggleActivity) getContext()).getToggle().mediaVolumeLevel);
		}
		// An unknown key gives null and ignores the default passed in.
		return null;
	}

	@Override
	protected boolean persistString(String value) {
		// Parses the chosen entry value back to an int; a value that is not a number throws
		// NumberFormatException.
		switch(getKey()) {
			case "autoRotate":
				((PerAppToggleActivity) getContext()).getToggle().autoRotate = Integer.parseInt(value);
				break;
			case "wifi":
				((PerAppToggleActivity) getContext()).getToggle().wifi = Integer.parseInt(value);
				break;
			case "bluetooth":
				((PerAppToggleActivity) getContext()).getToggle().bluetooth = Integer.parseInt(value);
				break;
			case "adaptiveBrightness":
				((PerAppToggleActivity) getContext()).getToggle().adaptiveBrightness = Integer.parseInt(value);
				break;
			case "mediaVolumeLevel":
				((PerAppToggleActivity) getContext()).getToggle().mediaVolumeLevel = Integer.parseInt(value);
				break;
		}
		// Returns true even for an unmatched key, where nothing is stored.
		return true;
	}

	@Override
	protected DataAdapter createDataAdapter() {
		// Each adapter call goes through getContext(), so it reads or writes the current toggle
		// rather than a copy taken at construction time.
		return new DataAdapter() {
			@Override
			public boolean isAutoRotateOn() {
				return ((PerAppToggleActivity) getContext()).getToggle().autoRotateOn;
			}

			@Override
			public void setAutoRotateOn(boolean autoRotateOn) {
				((PerAppToggleActivity) getContext()).getToggle().autoRotateOn = autoRotateOn;
			}

			@Override
			public int getRotation() {
				return ((PerAppToggleActivity) getContext()).getToggle().userRotation;
			}

			@Override
			public void setRotation(int rotation) {
				((PerAppToggleActivity) getContext()).getToggle().userRotation = rotation;
			}

			@Override
			public boolean isWifiOn() {
				return ((PerAppToggleActivity) getContext()).getToggle().wifiOn;
			}

			@Override
			public void setWifiOn(boolean wifiOn) {
				((PerAppToggleActivity) getContext()).getToggle().wifiOn = wifiOn;
			}

			@Override
			public boolean isBluetoothOn() {
				return ((PerAppToggleActivity) getContext()).getToggle().bluetoothOn;
			}

			@Override
			public void setBluetoothOn(boolean bluetoothOn) {
				((PerAppToggleActivity) getContext()).getToggle().bluetoothOn = bluetoothOn;
			}

			@Override
			public boolean isAdaptiveBrightnessOn() {
				return ((PerAppToggleActivity) getContext()).getToggle().adaptiveBrightnessOn;
			}

			@Override
			public void setAdaptiveBrightnessOn(boolean adaptiveBrightnessOn) {
				((PerAppToggleActivity) getContext()).getToggle().adaptiveBrightnessOn = adaptiveBrightnessOn;
			}

			@Override
			public int getMediaVolumeLevelValue() {
				return ((PerAppToggleActivity) getContext()).getToggle().mediaVolumeLevelValue;
			}

			@Override
			public void setMediaVolumeLevelValue(int value) {
				((PerAppToggleActivity) getContext()).getToggle().mediaVolumeLevelValue = value;
			}
		};
	}
}
