/*
 * Shows a list choice for one device setting, chosen by the preference key. The summary adds the
 * stored detail when the choice is Toggle.SET. Picking SET opens a dialog for that key: a rotation
 * switch and spinner, an on/off switch, or a media volume seek bar. Confirming the dialog writes
 * through a DataAdapter and calls notifyChanged to redraw the summary. The base adapter keeps
 * these details in preferences via P, and subclasses override createDataAdapter to store them
 * elsewhere. Tapping the "wifi" row first checks a companion tool version and may show a download
 * notice instead of the list.
 */
package com.ss.smarttoggle.preference;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.ListPreference;

import com.ss.smarttoggle.P;
import com.ss.smarttoggle.R;
import com.ss.smarttoggle.Toggle;
import com.ss.smarttoggle.U;

public class TogglePreference extends ListPreference {
	/**
	 * Created once in the constructor by the overridable factory, so a subclass override runs
	 * before the subclass's own fields are set.
	 */
	private final DataAdapter dataAdapter;

	public TogglePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		dataAdapter = createDataAdapter();
		// Builds the summary as the chosen entry's text, then " : " and the detail. Example:
		// autoRotate set, auto-rotate off, rotation ROTATION_90 gives "<entry> : <off> (90°)".
		setSummaryProvider(preference -> {
			String message = SimpleSummaryProvider.getInstance().provideSummary(this).toString();
			String additionalMessage = null;
			// The detail appears only when the stored value is Toggle.SET; RESTORE is the fallback
			// when nothing is stored.
			if(Integer.toString(Toggle.SET).equals(getPersistedString(Integer.toString(Toggle.RESTORE)))) {
				switch(getKey()) {
					case "autoRotate":
						boolean isOn = dataAdapter.isAutoRotateOn();
						additionalMessage = getContext().getString(isOn ? R.string.on : R.string.off);
						if(!isOn) {
							additionalMessage += " (";
							// A rotation outside the four Surface constants adds nothing, leaving
							// "()".
							switch(dataAdapter.getRotation()) {
								case Surface.ROTATION_0:
									additionalMessage += "0°";
									break;
								case Surface.ROTATION_90:
									additionalMessage += "90°";
									break;
								case Surface.ROTATION_180:
									additionalMessage += "180°";
									break;
								case Surface.ROTATION_270:
									additionalMessage += "270°";
									break;
							}
							additionalMessage += ")";
						}
						break;
					case "wifi":
						isOn = dataAdapter.isWifiOn();
						additionalMessage = getContext().getString(isOn ? R.string.on : R.string.off);
						break;
					case "bluetooth":
						isOn = dataAdapter.isBluetoothOn();
						additionalMessage = getContext().getString(isOn ? R.string.on : R.string.off);
						break;
					case "adaptiveBrightness":
						isOn = dataAdapter.isAdaptiveBrightnessOn();
						additionalMessage = getContext().getString(isOn ? R.string.on : R.string.off);
						break;
					case "mediaVolumeLevel":
						AudioManager audioManager;
						audioManager = ((AudioManager) (getContext().getSystemService(Context.AUDIO_SERVICE)));
						// With no AudioManager the volume detail is skipped and the summary shows
						// only the entry.
						if(audioManager != null) {
							int maxValue = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
							additionalMessage = dataAdapter.getMediaVolumeLevelValue() + "/" + maxValue;
						}
						break;
				}
			}
			if(additionalMessage != null) message += " : " + additionalMessage;
			return message;
		});
	}

	/**
	 * Default storage for the dialog details, one preference key per field; missing values read as
	 * false, ROTATION_0 or volume 0.
	 */
	protected DataAdapter createDataAdapter() {
		return new DataAdapter() {
			@Override
			public boolean isAutoRotateOn() {
				return P.getBoolean(getContext(), "autoRotateOn", false);
			}

			@Override
			public void setAutoRotateOn(boolean autoRotateOn) {
				P.setBoolean(getContext(), "autoRotateOn", autoRotateOn);
			}

			@Override
			public int getRotation() {
				return P.getInt(getContext(), "rotation", Surface.ROTATION_0);
			}

			@Override
			public void setRotation(int rotation) {
				P.setInt(getContext(), "rotation", rotation);
			}

			@Override
			public boolean isWifiOn() {
				return P.getBoolean(getContext(), "wifiOn", false);
			}

			@Override
			public void setWifiOn(boolean wifiOn) {
				P.setBoolean(getContext(), "wifiOn", wifiOn);
			}

			@Override
			public boolean isBluetoothOn() {
				return P.getBoolean(getContext(), "bluetoothOn", false);
			}

			@Override
			public void setBluetoothOn(boolean bluetoothOn) {
				P.setBoolean(getContext(), "bluetoothOn", bluetoothOn);
			}

			@Override
			public boolean isAdaptiveBrightnessOn() {
				return P.getBoolean(getContext(), "adaptiveBrightnessOn", false);
			}

			@Override
			public void setAdaptiveBrightnessOn(boolean adaptiveBrightnessOn) {
				P.setBoolean(getContext(), "adaptiveBrightnessOn", adaptiveBrightnessOn);
			}

			@Override
			public int getMediaVolumeLevelValue() {
				return P.getInt(getContext(), "mediaVolumeLevelValue", 0);
			}

			@Override
			public void setMediaVolumeLevelValue(int value) {
				P.setInt(getContext(), "mediaVolumeLevelValue", value);
			}
		};
	}

	@SuppressLint("InflateParams")
	@Override
	public boolean callChangeListener(Object newValue) {
		// A SET value opens the matching dialog first, but the list value is still passed on to
		// super below.
		if(newValue.equals(Integer.toString(Toggle.SET))) {
			switch(getKey()) {
				case "autoRotate": {
					View view = View.inflate(getContext(), R.layout.dlg_set_auto_rotate, null);
					boolean initialAutoRotate = dataAdapter.isAutoRotateOn();
					((SwitchCompat) view.findViewById(R.id.switchAutoRotate)).setChecked(initialAutoRotate);
					((Spinner) view.findViewById(R.id.spinnerRotation)).setSelection(dataAdapter.getRotation());
					// The spinner is editable only while auto-rotate is off, both at open and
					// after the switch toggles.
					if(initialAutoRotate) {
						view.findViewById(R.id.spinnerRotation).setEnabled(false);
					}
					((SwitchCompat) view.findViewById(R.id.switchAutoRotate)).setOnCheckedChangeListener((buttonView, isChecked) -> view.findViewById(R.id.spinnerRotation).setEnabled(!isChecked));
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setTitle(R.string.set).setView(view);
					builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
						dataAdapter.setAutoRotateOn(((SwitchCompat) view.findViewById(R.id.switchAutoRotate)).isChecked());
						dataAdapter.setRotation(((Spinner) view.findViewById(R.id.spinnerRotation)).getSelectedItemPosition());
						// notifyChanged redraws the summary with the new detail; cancelling the
						// dialog writes nothing.
						notifyChanged();
					});
					builder.show();
					break;
				}
				case "wifi":
				case "bluetooth":
				case "adaptiveBrightness":
					showToggleDialog();
					break;
				case "mediaVolumeLevel":
					AudioManager audioManager = ((AudioManager) (getContext().getSystemService(Context.AUDIO_SERVICE)));
					int initialVolume = dataAdapter.getMediaVolumeLevelValue();
					// Falls back to 15 as the seek bar maximum when no AudioManager is available.
					int maxVolume = 15;
					if(audioManager != null) maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					View view = View.inflate(getContext(), R.layout.dlg_set_media_volume, null);
					SeekBar seekBar = view.findViewById(R.id.seekBar);
					seekBar.setMax(maxVolume);
					// The stored volume starts the bar; values above the maximum are held within
					// it by SeekBar.
					seekBar.setProgress(initialVolume);
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setTitle(R.string.set).setView(view);
					builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
						dataAdapter.setMediaVolumeLevelValue(seekBar.getProgress());
						notifyChanged();
					});
					builder.show();
					break;
			}
		}

		// The dialogs are not modal to this call, so the list value is accepted before the user
		// confirms or cancels.
		return super.callChangeListener(newValue);
	}

	@SuppressLint("InflateParams")
	private void showToggleDialog() {
		boolean isOn = true;
		switch(getKey()) {
			case "wifi":
				isOn = dataAdapter.isWifiOn();
				break;
			case "bluetooth":
				isOn = dataAdapter.isBluetoothOn();
				break;
			case "adaptiveBrightness":
				isOn = dataAdapter.isAdaptiveBrightnessOn();
				break;
			// Any key other than the three switch keys returns without showing a dialog.
			default:
				return;
		}
		View view = View.inflate(getContext(), R.layout.dlg_set_toggle, null);
		((TextView) view.findViewById(R.id.text1)).setText(getTitle());
		((SwitchCompat) view.findViewById(R.id.switch1)).setChecked(isOn);
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.set).setView(view);
		builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
			switch(getKey()) {
				case "wifi":
					dataAdapter.setWifiOn(((SwitchCompat) view.findViewById(R.id.switch1)).isChecked());
					break;
				case "bluetooth":
					dataAdapter.setBluetoothOn(((SwitchCompat) view.findViewById(R.id.switch1)).isChecked());
					break;
				case "adaptiveBrightness":
					dataAdapter.setAdaptiveBrightnessOn(((SwitchCompat) view.findViewById(R.id.switch1)).isChecked());
					break;
			}
			// Runs after the key's setter, so the summary shows the new switch state.
			notifyChanged();
		});
		builder.show();
	}

	@Override
	protected void onClick() {
		if("wifi".equals(getKey())) {
			int version = U.getTotalToolVersion(getContext());
			// A version below U.TOTOAL_TOOL_VERSION blocks the list; a negative version gets the
			// "required" message, other versions the "update" one.
			if(version < U.TOTOAL_TOOL_VERSION) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setTitle(R.string.notice);
				if(version < 0) {
					builder.setMessage(R.string.total_tool_required);
				} else {
					builder.setMessage(R.string.update_total_tool);
				}
				builder.setPositiveButton(R.string.download, (dialog, which) -> {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("https://downloads.example/p/companion-tool.html"));
					// The intent may be started from a non-activity context, so it needs a new
					// task.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getContext().startActivity(intent);
				});
				builder.setNegativeButton(android.R.string.no, null);
				builder.show();
				// Returns without calling super, so the list dialog is not shown.
				return;
			}
		}
		super.onClick();
	}

	/**
	 * The storage for the SET details used by the summary and dialogs, one getter and setter pair
	 * per field.
	 */
	protected interface DataAdapter {
		boolean isAutoRotateOn();

		void setAutoRotateOn(boolean autoRotateOn);

		int getRotation();

		void setRotation(int rotation);

		boolean isWifiOn();

		void setWifiOn(boolean wifiOn);

		boolean isBluetoothOn();

		void setBluetoothOn(boolean bluetoothOn);

		boolean isAdaptiveBrightnessOn();

		void setAdaptiveBrightnessOn(boolean adaptiveBrightnessOn);

		int getMediaVolumeLevelValue();

		void setMediaVolumeLevelValue(int value);
	}
}
