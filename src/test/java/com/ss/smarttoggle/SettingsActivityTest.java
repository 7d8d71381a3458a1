/*
 * One Robolectric test ties the settings screen's switches to the running service. Switching off
 * the notification cancels it at once. Switching on the toast makes the next app switch show the
 * changes that were applied. Setup activates the app, grants write settings, sets auto-rotate to
 * "2" with rotation currently on, and connects the service before the screen opens.
 */
package com.ss.smarttoggle;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Test
    public void theSwitchesDriveTheServicesNotificationAndToast() throws Exception {
        Host.newProcess();
        Host.installedDaysAgo(1);
        Host.allowWriteSettings(true);
        P.setBoolean(Host.context(), P.KEY_ACTIVATED, true);
        // Auto-rotate starts on, so applying the "2" choice on entering the game is a real change
        // the toast can report.
        Settings.System.putInt(Host.context().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        P.setString(Host.context(), P.KEY_AUTO_ROTATE, "2");
        // The game is registered as an activity so the window event below is treated as entering
        // an app.
        shadowOf(Host.context().getPackageManager()).addActivityIfNotPresent(new ComponentName("com.example.game", "com.example.game.Main"));
        NotificationManager manager = Host.context().getSystemService(NotificationManager.class);
        ToggleService service = Host.connectService();
        assertNotNull(shadowOf(manager).getNotification(100));

        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Settings", activity.getSupportActionBar().getTitle().toString());
        PreferenceFragmentCompat prefs = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.root);
        SwitchPreferenceCompat showNotification = prefs.findPreference(P.KEY_SHOW_NOTIFICATION);
        SwitchPreferenceCompat showToast = prefs.findPreference(P.KEY_SHOW_TOAST);
        // Defaults as the screen shows them: the notification is on and the toast is off.
        assertTrue(showNotification.isChecked());
        assertFalse(showToast.isChecked());

        showNotification.performClick();
        // Unchecking the switch removes notification 100 straight away, with no looper idle
        // needed.
        assertNull(shadowOf(manager).getNotification(100));

        showToast.performClick();
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.example.game");
        event.setClassName("com.example.game.Main");
        service.onAccessibilityEvent(event);
        Host.idle();
        // Once the toast switch is on, entering the game shows the one change applied, in
        // "name=value" form.
        assertEquals("Auto-rotate=Off", ShadowToast.getTextOfLatestToast());
    }
}
