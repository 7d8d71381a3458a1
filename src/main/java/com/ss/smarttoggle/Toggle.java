/*
 * Holds one profile of device settings: auto-rotate and rotation, Wi-Fi, Bluetooth, adaptive
 * brightness and level, media volume, and keep-screen-on. Each setting has a mode of KEEP, RESTORE
 * or SET. The static load reads a JSON file from the app's files directory and uses its stored
 * values when the file name is in the overridden list. Otherwise it takes modes and SET values
 * from P, and RESTORE values from the file or the current device. retrieve snapshots current state
 * for RESTORE items, set applies differences and can describe them, and save writes the JSON.
 * loadOverriddenList must run before isOverridden or load.
 */
package com.ss.smarttoggle;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.media.AudioManager;
import android.os.RemoteException;
import android.provider.Settings;

import com.ss.totaltool.ITotalToolService;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Toggle
{
	public static final int KEEP = 0; // 0 is to keep it as it's.
	public static final int RESTORE = 1; // 1 is to restore to original screen settings.
	public static final int SET = 2; // 2 is to set to wanted settings.

	/**
	 * Short JSON keys used in saved profile files; changing any of them makes previously saved
	 * files read as missing that value.
	 */
	private static final String KEY_AUTO_ROTATE = "a";
	private static final String KEY_AUTO_ROTATE_ON = "a0";
	private static final String KEY_ROTATION = "r";
	private static final String KEY_WIFI = "w";
	private static final String KEY_WIFI_ON = "w0";
	private static final String KEY_BLUETOOTH = "b";
	private static final String KEY_BLUETOOTH_ON = "b0";
	private static final String KEY_ADAPTIVE_BRIGHTNESS = "ab";
	private static final String KEY_ADAPTIVE_BRIGHTNESS_ON = "ab0";
	private static final String KEY_BRIGHTNESS_VALUE = "ab1";
	private static final String KEY_KEEP_SCREEN_ON = "k";
	private static final String KEY_MEDIA_VOLUME_LEVEL = "m";
	private static final String KEY_MEDIA_VOLUME_LEVEL_VALUE = "m0";
	private static final String KEY_OVERRIDDEN = "overridden";

	/**
	 * These initial modes remain in effect when a JSON read stops early on a missing key.
	 */
	public int autoRotate = RESTORE;
	public boolean autoRotateOn;
	/**
	 * -1 means no rotation was recorded; set writes USER_ROTATION only when the value is 0 or
	 * greater.
	 */
	public int userRotation = -1;
	public int wifi = KEEP;
	public boolean wifiOn;
	public int bluetooth = RESTORE;
	public boolean bluetoothOn;
	public int adaptiveBrightness = KEEP;
	public boolean adaptiveBrightnessOn;
	public int brightnessValue;
	public int mediaVolumeLevel = RESTORE;
	public int mediaVolumeLevelValue;
	public boolean keepScreenOn;

	/**
	 * Shared by all instances and null until loadOverriddenList runs.
	 */
	private static ArrayList<String> listOverridden;

	/**
	 * Rotation is captured for any non-KEEP mode while auto-rotate is off, and the brightness
	 * level for any non-KEEP mode; the on/off states are captured only for RESTORE.
	 */
	public void retrieve(Context context) {
		if (autoRotate == RESTORE) autoRotateOn = U.isAutoRotateOn(context);
		if (autoRotate != KEEP && !autoRotateOn) userRotation = U.getUserRotation(context);
		if (wifi == RESTORE) wifiOn = U.isWifiOn(context);
		if (bluetooth == RESTORE) bluetoothOn = U.isBluetoothOn(context);
		if (adaptiveBrightness == RESTORE) adaptiveBrightnessOn = U.isAdaptiveBrightnessOn(context);
		if (adaptiveBrightness != KEEP) brightnessValue = U.getBrightnessValue(context);
		if (mediaVolumeLevel == RESTORE) mediaVolumeLevelValue = U.getMediaVolumeLevelValue(context);
	}

	/**
	 * Each non-KEEP item is written only when the device differs from the wanted value, and
	 * message lines are added only for those real changes. Returns null when descriptive is false.
	 */
	public String set(Context context, boolean descriptive) {
		StringBuffer msg = null;

		if (descriptive) msg = new StringBuffer();

		if (autoRotate != KEEP) {
			if (!autoRotateOn) {
				// The fixed rotation is written before the accelerometer setting changes, so it is
				// already in place when auto-rotate turns off.
				int userRotation = this.userRotation;

				if (userRotation >= 0)
					U.putToSystemSettings(context,
							Settings.System.USER_ROTATION, userRotation);
			}

			boolean changed;
			try {
				// Compares the current on-state with the wanted one: current 1 with autoRotateOn
				// false gives true, so 0 is written.
				changed = Settings.System.getInt(context.getContentResolver(),
						Settings.System.ACCELEROMETER_ROTATION) == 1 !=
						autoRotateOn;
			} catch (Settings.SettingNotFoundException e) {
				// A missing setting counts as unchanged, so nothing is written and no message line
				// is added.
				changed = false;
			}

			if (changed) {
				U.putToSystemSettings(context,
						Settings.System.ACCELEROMETER_ROTATION,
						autoRotateOn ? 1 : 0);

				if (descriptive) appendMessage(context, msg,
						R.string.auto_rotate, autoRotateOn);
			}
		}

		// Wi-Fi goes through the remote service from ToggleService; when that service is null or
		// the call throws, the change and its message are both skipped.
		if (wifi != KEEP && U.isWifiOn(context) != wifiOn) {
			ITotalToolService totalToolService = ToggleService
					.getTotalToolService();

			if (totalToolService != null) {
				try {
					totalToolService.setWifiOn(wifiOn);

					if (descriptive) appendMessage(context, msg, R.string.wifi,
							wifiOn);
				} catch (RemoteException ignored) {
				}
			}
		}

		if (bluetooth != KEEP) {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

			// On a device with no Bluetooth adapter, this step is skipped.
			if (adapter != null && adapter.isEnabled() != bluetoothOn) {
				if (bluetoothOn) adapter.enable();
				else adapter.disable();

				if (descriptive) appendMessage(context, msg,
						R.string.bluetooth, bluetoothOn);
			}
		}

		if (adaptiveBrightness != KEEP) {
			boolean changed;
			try {
				changed = Settings.System.getInt(context.getContentResolver(),
						Settings.System.SCREEN_BRIGHTNESS_MODE) ==
						Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC !=
						adaptiveBrightnessOn;
			} catch (Settings.SettingNotFoundException e) {
				changed = false;
			}

			if (changed) {
				U.putToSystemSettings(context,
						Settings.System.SCREEN_BRIGHTNESS_MODE,
						adaptiveBrightnessOn ?
								Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC :
								Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

				if (descriptive) appendMessage(context, msg,
						R.string.adaptive_brightness, adaptiveBrightnessOn);
			}

			// The manual brightness level is written whenever adaptive brightness is off, even
			// when the mode itself did not change.
			if (!adaptiveBrightnessOn)
				U.putToSystemSettings(context, Settings.System.SCREEN_BRIGHTNESS,
						brightnessValue);
		}

		if (mediaVolumeLevel != KEEP) {
			AudioManager audioManager = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);

			if (audioManager != null) {
				if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) !=
						mediaVolumeLevelValue) {
					// Flags 0 requests none of AudioManager's optional behaviours, such as showing
					// the volume UI.
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
							mediaVolumeLevelValue, 0);

					if (descriptive) appendMessage(context, msg,
							R.string.media_volume, mediaVolumeLevelValue);
				}
			}
		}

		// keepScreenOn is passed on regardless of any mode, and a message line is added only when
		// the call returns true.
		if (ToggleService.setKeepScreenOn(keepScreenOn)) {
			if(descriptive) appendMessage(context, msg, R.string.keep_screen_on,
					keepScreenOn);
		}


		return descriptive ? msg.toString() : null;
	}

	private void appendMessage(Context context, StringBuffer msg, int resId,
							   boolean on) {
		appendMessage(context, msg, resId, context.getString(on ? R.string.on :
				R.string.off));
	}

	private void appendMessage(Context context, StringBuffer msg, int resId,
							   int value) {
		appendMessage(context, msg, resId, Integer.toString(value));
	}

	/**
	 * Builds one "label=value" line per change, with a newline before every line except the first.
	 */
	private void appendMessage(Context context, StringBuffer msg, int resId,
							   String value) {
		if (msg.length() > 0) msg.append("\n");

		msg.append(context.getString(resId));
		msg.append("=");
		msg.append(value);
	}

	/**
	 * A null file name saves nothing. Each mode is always written, but its values only when the
	 * mode is not KEEP, and the brightness level only when adaptive is off. A JSONException drops
	 * the whole save silently.
	 */
	public void save(Context context, String fileName) {
		if (fileName == null) return;

		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put(KEY_AUTO_ROTATE, autoRotate);
			if(autoRotate != KEEP) { // RESTORE or SET
				jsonObject.put(KEY_AUTO_ROTATE_ON, autoRotateOn);
				jsonObject.put(KEY_ROTATION, userRotation);
			}
			jsonObject.put(KEY_WIFI, wifi);
			if (wifi != KEEP) jsonObject.put(KEY_WIFI_ON, wifiOn);
			jsonObject.put(KEY_BLUETOOTH, bluetooth);
			if (bluetooth != KEEP) jsonObject.put(KEY_BLUETOOTH_ON, bluetoothOn);
			jsonObject.put(KEY_ADAPTIVE_BRIGHTNESS, adaptiveBrightness);
			if (adaptiveBrightness != KEEP) {
				jsonObject.put(KEY_ADAPTIVE_BRIGHTNESS_ON, adaptiveBrightnessOn);
				if (!adaptiveBrightnessOn)
					jsonObject.put(KEY_BRIGHTNESS_VALUE, brightnessValue);
			}
			jsonObject.put(KEY_MEDIA_VOLUME_LEVEL, mediaVolumeLevel);
			if (mediaVolumeLevel != KEEP) {
				jsonObject.put(KEY_MEDIA_VOLUME_LEVEL_VALUE, mediaVolumeLevelValue);
			}
			jsonObject.put(KEY_KEEP_SCREEN_ON, keepScreenOn);

			U.saveString(jsonObject.toString(), new File(context.getFilesDir(), fileName));
		} catch (JSONException ignored) {
		}
	}

	/**
	 * Mode keys and keep-screen-on are required, since getInt or getBoolean throw on a missing key
	 * and the catch leaves the remaining fields as they were. Missing value keys fall back to the
	 * device's current state.
	 */
	private void load(Context context, JSONObject jsonObject) {
		try {
			autoRotate = jsonObject.getInt(KEY_AUTO_ROTATE);

			if (autoRotate != KEEP) {
				autoRotateOn = jsonObject.has(KEY_AUTO_ROTATE_ON) ?
						jsonObject.getBoolean(KEY_AUTO_ROTATE_ON) :
						U.isAutoRotateOn(context);

				userRotation = jsonObject.has(KEY_ROTATION) ?
						jsonObject.getInt(KEY_ROTATION) :
						U.getUserRotation(context);
			}

			wifi = jsonObject.getInt(KEY_WIFI);

			if (wifi != KEEP) {
				wifiOn = jsonObject.has(KEY_WIFI_ON) ?
						jsonObject.getBoolean(KEY_WIFI_ON) :
						U.isWifiOn(context);
			}

			bluetooth = jsonObject.getInt(KEY_BLUETOOTH);

			if (bluetooth != KEEP) {
				bluetoothOn = jsonObject.has(KEY_BLUETOOTH_ON) ?
						jsonObject.getBoolean(KEY_BLUETOOTH_ON) :
						U.isBluetoothOn(context);
			}

			adaptiveBrightness = jsonObject.getInt(KEY_ADAPTIVE_BRIGHTNESS);

			if (adaptiveBrightness != KEEP) {
				adaptiveBrightnessOn = jsonObject
						.has(KEY_ADAPTIVE_BRIGHTNESS_ON) ?
						jsonObject.getBoolean(KEY_ADAPTIVE_BRIGHTNESS_ON) :
						U.isAdaptiveBrightnessOn(context);

				brightnessValue = jsonObject.has(KEY_BRIGHTNESS_VALUE) ?
						jsonObject.getInt(KEY_BRIGHTNESS_VALUE) :
						U.getBrightnessValue(context);
			}

			mediaVolumeLevel = jsonObject.getInt(KEY_MEDIA_VOLUME_LEVEL);
			if (mediaVolumeLevel != KEEP) {
				mediaVolumeLevelValue = jsonObject.has(KEY_MEDIA_VOLUME_LEVEL_VALUE) ?
						jsonObject.getInt(KEY_MEDIA_VOLUME_LEVEL_VALUE) :
						U.getMediaVolumeLevelValue(context);
			}

			keepScreenOn = jsonObject.getBoolean(KEY_KEEP_SCREEN_ON);
		} catch (JSONException ignored) {
		}
	}

	/**
	 * Modes and SET values come from P preferences; RESTORE values come from jsonObject, which may
	 * be null, when it has the key, and otherwise from the current device. keepScreenOn always
	 * ends up false.
	 */
	private void loadDefaultSettings(Context context, JSONObject jsonObject) {
		try {
			autoRotate = P.getInt(context, "autoRotate", RESTORE);
			if(autoRotate == SET) {
				autoRotateOn = P.getBoolean(context, "autoRotateOn", false);
				userRotation = P.getInt(context, "rotation", 0);
			} else if(autoRotate == RESTORE) {
				autoRotateOn = jsonObject != null && jsonObject
						.has(KEY_AUTO_ROTATE_ON) ? jsonObject
						.getBoolean(KEY_AUTO_ROTATE_ON) : U
						.isAutoRotateOn(context);

				userRotation = jsonObject != null && jsonObject
						.has(KEY_ROTATION) ? jsonObject
						.getInt(KEY_ROTATION) : U
						.getUserRotation(context);
			}

			wifi = P.getInt(context, "wifi", KEEP);
			if(wifi == SET) {
				wifiOn = P.getBoolean(context, "wifiOn", false);
			} else if(wifi == RESTORE) {
				wifiOn = jsonObject != null && jsonObject.has(KEY_WIFI_ON) ?
						jsonObject.getBoolean(KEY_WIFI_ON) :
						U.isWifiOn(context);
			}

			bluetooth = P.getInt(context, "bluetooth", RESTORE);
			if(bluetooth == SET) {
				bluetoothOn = P.getBoolean(context, "bluetoothOn", false);
			} else if(bluetooth == RESTORE) {
				bluetoothOn = jsonObject != null && jsonObject.has(KEY_BLUETOOTH_ON) ?
						jsonObject.getBoolean(KEY_BLUETOOTH_ON) :
						U.isBluetoothOn(context);
			}

			adaptiveBrightness = P.getInt(context, "adaptiveBrightness", KEEP);
			if(adaptiveBrightness == SET) {
				adaptiveBrightnessOn = P.getBoolean(context, "adaptiveBrightnessOn", false);
				// A SET brightness takes the device's current level rather than a stored one.
				brightnessValue = U.getBrightnessValue(context);
			} else if(adaptiveBrightness == RESTORE) {
				adaptiveBrightnessOn = jsonObject != null && jsonObject
						.has(KEY_ADAPTIVE_BRIGHTNESS_ON) ? jsonObject
						.getBoolean(KEY_ADAPTIVE_BRIGHTNESS_ON) :
						U.isAdaptiveBrightnessOn(context);

				brightnessValue = jsonObject != null && jsonObject
						.has(KEY_BRIGHTNESS_VALUE) ? jsonObject
						.getInt(KEY_BRIGHTNESS_VALUE) :
						U.getBrightnessValue(context);
			}

			mediaVolumeLevel = P.getInt(context, "mediaVolumeLevel", RESTORE);
			if(mediaVolumeLevel == SET) {
				mediaVolumeLevelValue = P.getInt(context, "mediaVolumeLevelValue", 0);
			} else if(mediaVolumeLevel == RESTORE) {
				mediaVolumeLevelValue = jsonObject != null && jsonObject
						.has(KEY_MEDIA_VOLUME_LEVEL_VALUE) ? jsonObject
						.getInt(KEY_MEDIA_VOLUME_LEVEL_VALUE) :
						U.getMediaVolumeLevelValue(context);
			}

			keepScreenOn = false;
		} catch (JSONException ignored) {
		}
	}

	/**
	 * A missing or unparsable file leaves jsonObject null, which always leads to the
	 * default-settings path.
	 */
	public static Toggle load(Context context, String fileName) {
		JSONObject jsonObject = null;
		String s = U.loadString(new File(context.getFilesDir(), fileName));

		if (s != null) {
			try {
				jsonObject = new JSONObject(s);
			} catch (JSONException ignored) {
			}
		}

		Toggle t = new Toggle();

		// Stored values are used only when the name is overridden and the file parsed
		// successfully.
		if (isOverridden(fileName) && jsonObject != null) {
			t.load(context, jsonObject);
		} else {
			t.loadDefaultSettings(context, jsonObject);
		}

		return t;
	}

	/**
	 * Loads only once; later calls do nothing even if the file has changed. Bad JSON keeps
	 * whatever entries were read before the error.
	 */
	public static void loadOverriddenList(Context context) {
		if (listOverridden == null) {
			listOverridden = new ArrayList<>(50);

			String s = U.loadString(new File(context.getFilesDir(), KEY_OVERRIDDEN));

			if (s != null) {
				try {
					JSONArray jsonArray = new JSONArray(s);

					for (int i = 0; i < jsonArray.length(); i++) {
						listOverridden.add(jsonArray.getString(i));
					}
				} catch (JSONException ignored) {
				}
			}
		}
	}

	private static void saveOverridden(Context context) {
		JSONArray jsonArray = new JSONArray(listOverridden);

		U.saveString(jsonArray.toString(),
				new File(context.getFilesDir(), KEY_OVERRIDDEN));
	}

	/**
	 * Compares using toString, so any CharSequence with matching text counts.
	 */
	public static boolean isOverridden(CharSequence name) {
		return listOverridden.contains(name.toString());
	}

	public static void setOverridden(Context context, CharSequence name,
									 boolean isOverridden) {
		// Returns early when the state already matches, which prevents duplicate entries and skips
		// a needless write; otherwise the whole list is updated and then saved.
		if (isOverridden == isOverridden(name)) return;

		if (isOverridden) listOverridden.add(name.toString());
		else listOverridden.remove(name.toString());

		saveOverridden(context);
	}

}
