/*
 * Wraps the app's default SharedPreferences with typed getters and setters and holds the
 * preference key names. Reads tolerate a value stored under another type by falling back to the
 * default, and getInt can also read an integer stored as text. toJSONObject and fromJSONObject
 * export and import settings as JSON, limited to the activated flag.
 */
package com.ss.smarttoggle;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

public class P {
    public static final String KEY_SHOW_NOTIFICATION = "showNotification";
    public static final String KEY_SHOW_TOAST = "showToast";

    public static final String KEY_WIFI = "wifi";
    public static final String KEY_WIFI_ON = "wifiOn";

    public static final String KEY_BLUETOOTH = "bluetooth";
    public static final String KEY_BLUETOOTH_ON = "bluetoothOn";

    public static final String KEY_AUTO_ROTATE = "autoRotate";
    public static final String KEY_AUTO_ROTATE_ON = "autoRotateOn";

    public static final String KEY_MEDIA_VOLUME_LEVEL = "mediaVolumeLevel";
    public static final String KEY_MEDIA_VOLUME_LEVEL_VALUE = "mediaVolumeLevelValue";

    public static final String KEY_ROTATION = "rotation";
    public static final String KEY_ADAPTIVE_BRIGHTNESS = "adaptiveBrightness";
    public static final String KEY_ADAPTIVE_BRIGHTNESS_ON = "adaptiveBrightnessOn";

    public static final String KEY_ACTIVATED = "activated";

    public static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns 0, not the caller's default, for null, empty or non-numeric text: "42" gives 42,
     * while "" and "abc" both give 0.
     */
    private static int parseIntSafely(CharSequence value) {
        int val = 0;
        try {
            if (value.length() != 0)
                val = Integer.parseInt(value.toString());
        } catch (Exception e) {
            // ignore
        }
        return val;
    }

    /**
     * getInt throws when the key holds a value of another type; the fallback then reads it as a
     * string and parses it. Example: a stored String "15" yields 15, and if the string read also
     * fails, defaultValue is returned.
     */
    public static int getInt(Context context, String key, int defaultValue) {
        try {
            return getPrefs(context).getInt(key, defaultValue);
        } catch (Exception e) {
            try {
                return parseIntSafely(getPrefs(context).getString(key, Integer.toString(defaultValue)));
            } catch (Exception e1) {
                return defaultValue;
            }
        }
    }

    public static void setInt(Context context, String key, int value) {
        SharedPreferences.Editor e = getPrefs(context).edit();
        e.putInt(key, value);
        e.apply();
    }

    public static void setLong(Context context, String key, long value) {
        SharedPreferences.Editor e = getPrefs(context).edit();
        e.putLong(key, value);
        e.apply();
    }

    /**
     * A stored value of another type makes getBoolean throw, which is caught and turned into
     * defaultValue.
     */
    public static boolean getBoolean(Context context, String name, boolean defaultValue) {
        try {
            return getPrefs(context).getBoolean(name, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static void setBoolean(Context context, String name, boolean value) {
        SharedPreferences.Editor e = getPrefs(context).edit();
        e.putBoolean(name, value);
        // Unlike the other setters, this writes synchronously with commit, so the value is on disk
        // when the method returns.
        e.commit();
    }

    public static String getString(Context context, String key, String defaultValue) {
        return getPrefs(context).getString(key, defaultValue);
    }

    public static void setString(Context context, String key, String value) {
        SharedPreferences.Editor e = getPrefs(context).edit();
        e.putString(key, value);
        e.apply();
    }

    /**
     * Returns null if building the object fails. The exported flag is false when it was never set.
     */
    static JSONObject toJSONObject(Context context) {
        try {
            JSONObject jo = new JSONObject();
            // export only effective settings
            jo.put(KEY_ACTIVATED, getBoolean(context, KEY_ACTIVATED, false));
            return jo;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns true once the edits are applied. It returns false if reading the JSON throws, and
     * then nothing is written, because apply is never reached.
     */
    static boolean fromJSONObject(Context context, JSONObject data) {
        try {
            SharedPreferences.Editor e = getPrefs(context).edit();
            // import only effective settings
            restoreBooleanSafely(e, data, KEY_ACTIVATED);
            e.apply();
            return true;
        } catch (Exception e) {
            // ignore
        }
        return false;
    }

    /**
     * A key missing from the JSON removes the stored value instead of keeping it, so importing {}
     * resets activated to its default; a value that cannot be read as a boolean throws
     * JSONException.
     */
    private static void restoreBooleanSafely(SharedPreferences.Editor e, JSONObject jo, String key) throws JSONException {
        if (jo.has(key)) e.putBoolean(key, jo.getBoolean(key));
        else e.remove(key);
    }

    private static void restoreStringSafely(SharedPreferences.Editor e, JSONObject jo, String key) throws JSONException {
        if (jo.has(key)) e.putString(key, jo.getString(key));
        else e.remove(key);
    }

    private static void restoreIntSafely(SharedPreferences.Editor e, JSONObject jo, String key) throws JSONException {
        if (jo.has(key)) e.putInt(key, jo.getInt(key));
        else e.remove(key);
    }

    /**
     * Only static members, so the class is never instantiated.
     */
    private P() {
    }
}
