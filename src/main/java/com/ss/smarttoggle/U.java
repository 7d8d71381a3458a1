/*
 * Static helpers used by the toggle service. They check whether the app has the system-settings
 * write grant and a connected accessibility service, read the companion app's version, write
 * integer system settings, read and write UTF-8 strings to files and streams, and read the current
 * rotation, Wi-Fi, Bluetooth, brightness and media-volume state.
 */
package com.ss.smarttoggle;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class U {
    /**
     * Minimum companion versionCode that ToggleService will bind to.
     */
    public static int TOTOAL_TOOL_VERSION = 3;
    private U() {}

    public static boolean isAllPermissionsAllowed(Context context) {
        // Below Android M no runtime grant is needed to write system settings, but the
        // accessibility service must be connected in either case.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(context))
                && ToggleService.isConnected();
    }

    /**
     * Returns -1 when the companion is not installed, which is below any real versionCode.
     */
    public static int getTotalToolVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(TotalToolConstant.PACKAGE, 0);
            return packageInfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /**
     * On M and later it writes nothing and returns false without the write-settings grant; below M
     * it always writes and returns true.
     */
    public static boolean putToSystemSettings(Context context, String name, int value) {
        final ContentResolver contentResolver = context.getContentResolver();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(context)) {
                Settings.System.putInt(contentResolver, name, value);
                return true;
            }
            return false;
        }

        Settings.System.putInt(contentResolver, name, value);
        return true;

    }

    /**
     * Returns null when the file can't be opened; the stream overload closes the stream it opens.
     */
    public static String loadString(@NonNull File file) {
        try {
            return loadString(new FileInputStream(file));

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Reads 1024-byte chunks until read returns -1, using available() only as the buffer's
     * starting size. Any failure returns null, and the stream is closed either way.
     */
    public static String loadString(@NonNull InputStream is) {
        final BufferedInputStream bis = new BufferedInputStream(is);

        try {
            final byte[] buf = new byte[1024];
            final ByteArrayOutputStream baos = new ByteArrayOutputStream(bis.available());
            int n;

            while ((n = bis.read(buf)) > -1) {
                baos.write(buf, 0, n);
            }

            return new String(baos.toByteArray(), StandardCharsets.UTF_8);

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            try {
                bis.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Overwrites the file rather than appending; returns false if the file can't be opened.
     */
    public static boolean saveString(@NonNull String str, @NonNull File file) {
        FileOutputStream fos;

        try {
            fos = new FileOutputStream(file);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        return saveString(str, fos);
    }

    /**
     * Closes the stream in every case; a failed write returns false without logging.
     */
    public static boolean saveString(@NonNull String str, @NonNull FileOutputStream fos) {
        try {
            fos.write(str.getBytes(StandardCharsets.UTF_8));

        } catch (Exception e) {
            return false;

        } finally {
            try {
                fos.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    public static boolean isAutoRotateOn(Context context) {
        try {
            // The setting stores 1 for on; a missing setting counts as off.
            return Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 1;

        } catch (Settings.SettingNotFoundException e) {}

        return false;
    }

    public static int getUserRotation(Context context) {
        try {
            // A missing setting reads as rotation 0.
            return Settings.System.getInt(context.getContentResolver(), Settings.System.USER_ROTATION);

        } catch (Settings.SettingNotFoundException e) {}

        return 0;
    }

    public static boolean isWifiOn(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wifiManager != null) {
            // ENABLING counts as on; DISABLING, DISABLED and UNKNOWN all fall through to false.
            switch (wifiManager.getWifiState()) {
                case WifiManager.WIFI_STATE_ENABLED:
                case WifiManager.WIFI_STATE_ENABLING:
                    return true;
            }
        }

        return false;
    }

    public static boolean isBluetoothOn(Context context) {
        BluetoothAdapter blueToothAdapter = BluetoothAdapter.getDefaultAdapter();
        // False on devices with no Bluetooth adapter.
        return blueToothAdapter != null && blueToothAdapter.isEnabled();
    }

    public static boolean isAdaptiveBrightnessOn(Context context) {
        try {
            // A missing setting counts as off.
            return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;

        } catch (Settings.SettingNotFoundException e) {}

        return false;
    }

    public static int getBrightnessValue(Context context) {
        try {
            // A missing setting reads as 0.
            return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);

        } catch (Settings.SettingNotFoundException e) {}

        return 0;
    }

    public static int getMediaVolumeLevelValue(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Reads the music stream's current level, or 0 if the audio service is unavailable.
        return audioManager != null ? audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) : 0;
    }
}
