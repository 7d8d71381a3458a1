/*
 * Robolectric tests drive ToggleService with window events and check what it applies: rotation,
 * media volume, screen-on overlay, Wi-Fi through a companion app, Bluetooth and brightness. They
 * also check its toasts and ongoing notification. setUp starts a fresh process, registers GAME and
 * READER as activities, and sets a baseline. That baseline is auto-rotate on at rotation 0, music
 * volume 4, half a day into the trial, write settings granted, the app activated, and the Home tab
 * set to turn auto-rotate off. Each enter() call sends a TYPE_WINDOW_STATE_CHANGED event and
 * idles, so changes are applied before the assertions.
 */
package com.ss.smarttoggle;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Paid;
import com.ss.totaltool.ITotalToolService;
import com.ss.totaltool.TotalToolService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ToggleServiceTest {
    private static final String GAME = "com.example.game";
    private static final String READER = "com.example.reader";

    private Context context;
    private ContentResolver resolver;
    private AudioManager audio;

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        context = Host.context();
        resolver = context.getContentResolver();
        audio = context.getSystemService(AudioManager.class);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(new ComponentName(GAME, GAME + ".Main"));
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(new ComponentName(READER, READER + ".Main"));
        // Auto-rotate starts on and user rotation at 0, so turning auto-rotate off and setting a
        // rotation both show as changes.
        Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 1);
        Settings.System.putInt(resolver, Settings.System.USER_ROTATION, 0);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        // Half a day installed keeps the service inside the trial, so it applies settings and the
        // notification shows 14 days left.
        Host.installedDaysAgo(0.5);
        Host.allowWriteSettings(true);
        P.setBoolean(context, P.KEY_ACTIVATED, true);
        // Home tab: auto-rotate Set to off at 90 degrees; the rest keep their defaults.
        P.setString(context, P.KEY_AUTO_ROTATE, "2");
        // Rotation 1 is written to USER_ROTATION when the game is entered.
        P.setInt(context, P.KEY_ROTATION, 1);
    }

    private static void enter(ToggleService service, String packageName, String className) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setClassName(className);
        service.onAccessibilityEvent(event);
        // The idle makes the service's posted work run before the caller checks settings or
        // toasts.
        Host.idle();
    }

    private static void enter(ToggleService service, String packageName) {
        // The default class "<package>.Main" matches the activity registered in setUp.
        enter(service, packageName, packageName + ".Main");
    }

    private int system(String name) throws Settings.SettingNotFoundException {
        return Settings.System.getInt(resolver, name);
    }

    private static boolean overlayKeepsScreenOn(ToggleService service) {
        // Searches the views the service added to its window manager for the accessibility overlay
        // and reports its keepScreenOn; it throws when no such overlay exists.
        ShadowWindowManagerImpl windowManager = Shadow.extract(service.getSystemService(WindowManager.class));
        for (View view : windowManager.getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY)
                return view.getKeepScreenOn();
        }
        throw new AssertionError("no overlay");
    }

    private void overrideReader() {
        Toggle reader = new Toggle();
        // KEEP leaves auto-rotate alone for the reader, so the Home tab's auto-rotate choice is
        // not applied there.
        reader.autoRotate = Toggle.KEEP;
        reader.mediaVolumeLevel = Toggle.SET;
        reader.mediaVolumeLevelValue = 7;
        reader.keepScreenOn = true;
        reader.save(context, READER);
        Toggle.loadOverriddenList(context);
        // Marking READER overridden is what makes the service use these saved values rather than
        // the Home tab's.
        Toggle.setOverridden(context, READER, true);
    }

    @Test
    public void appSwitchSavesTheLeftAppAndAppliesTheEnteredOne() throws Exception {
        P.setBoolean(context, P.KEY_SHOW_TOAST, true);
        overrideReader();
        ToggleService service = Host.connectService();

        enter(service, GAME);
        // The game is not overridden, so the Home tab applies: auto-rotate off and user rotation
        // 1, and the toast lists only that change.
        assertEquals(0, system(Settings.System.ACCELEROMETER_ROTATION));
        assertEquals(1, system(Settings.System.USER_ROTATION));
        assertEquals("Auto-rotate=Off", ShadowToast.getTextOfLatestToast());

        // In the game the user turns the volume up; the reader has its own settings.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 12, 0);
        enter(service, READER);
        // Entering the reader applies its own values, so volume jumps from 12 to 7, the overlay
        // keeps the screen on, and the toast lists those two lines in order.
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(overlayKeepsScreenOn(service));
        assertEquals("Media volume=7\nKeep screen on=On", ShadowToast.getTextOfLatestToast());

        // The game's volume was saved when it was left, and is restored on return.
        enter(service, GAME);
        // The 12 set while the game was in front comes back, and the reader's screen-on does not
        // carry over.
        assertEquals(12, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(overlayKeepsScreenOn(service));
    }

    @Test
    public void systemUiNonActivitiesAndTheSamePackageAgainAreNoAppSwitch() throws Exception {
        ToggleService service = Host.connectService();
        enter(service, GAME);
        // Rotation is turned back on so that any event wrongly treated as an app switch would set
        // it to 0 again.
        Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 1);

        enter(service, GAME);
        enter(service, "com.android.systemui", "com.android.systemui.Shade");
        enter(service, "android", "android.app.Dialog");
        enter(service, READER, READER + ".SomePopupWindow");
        AccessibilityEvent focus = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        focus.setPackageName(READER);
        focus.setClassName(READER + ".Main");
        service.onAccessibilityEvent(focus);
        Host.idle();
        // Repeating the same package, system UI, a dialog under "android", a READER class that is
        // not a registered activity, and a focus event are all ignored, so rotation stays 1.
        assertEquals(1, system(Settings.System.ACCELEROMETER_ROTATION));

        enter(service, READER);
        // A real READER activity is a switch; READER is not overridden in this test, so the Home
        // tab turns auto-rotate off.
        assertEquals(0, system(Settings.System.ACCELEROMETER_ROTATION));
    }

    @Test
    public void nothingIsAppliedWhenDeactivatedUnpermittedOrUnpaid() throws Exception {
        ToggleService service = Host.connectService();
        P.setBoolean(context, P.KEY_ACTIVATED, false);
        enter(service, GAME);
        // While deactivated, nothing is applied.
        assertEquals(1, system(Settings.System.ACCELEROMETER_ROTATION));

        P.setBoolean(context, P.KEY_ACTIVATED, true);
        Host.allowWriteSettings(false);
        enter(service, READER);
        // While activated but without write-settings permission, nothing is applied either.
        assertEquals(1, system(Settings.System.ACCELEROMETER_ROTATION));

        // A new process after the trial, still unpaid.
        Host.allowWriteSettings(true);
        Host.newProcess();
        Host.installedDaysAgo(20);
        service = Host.connectService();
        enter(service, GAME);
        // A new process at 20 days, past the 15-day trial, with no purchase also leaves settings
        // untouched.
        assertEquals(1, system(Settings.System.ACCELEROMETER_ROTATION));
    }

    @Test
    public void theNotificationFollowsActivationTrialPurchaseAndTheSetting() throws Exception {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        P.setBoolean(context, P.KEY_ACTIVATED, false);
        ToggleService service = Host.connectService();

        Notification notification = shadowOf(manager).getNotification(100);
        assertEquals("Deactivated", notification.extras.getString(Notification.EXTRA_TITLE));
        // 0.5 days installed leaves 14.5 days, shown as 14.
        assertEquals("Trial: 14 days left", notification.extras.getString(Notification.EXTRA_TEXT));
        // The notification is ongoing.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        P.setBoolean(context, P.KEY_ACTIVATED, true);
        // Changing the preference updates notification 100 without any call on the service.
        assertEquals("Activated", shadowOf(manager).getNotification(100).extras.getString(Notification.EXTRA_TITLE));

        P.setBoolean(context, P.KEY_SHOW_NOTIFICATION, false);
        // Switching the notification setting off cancels it, and switching it back on posts it
        // again.
        assertNull(shadowOf(manager).getNotification(100));
        P.setBoolean(context, P.KEY_SHOW_NOTIFICATION, true);
        assertNotNull(shadowOf(manager).getNotification(100));

        // An open screen keeps billing connected after the service is unbound.
        PurchaseManager.getInstance(context).addCallback(new PurchaseManager.Callback() {
            @Override
            public void onReady(PurchaseManager self) {
            }

            @Override
            public void onPurchaseUpdated(PurchaseManager self) {
            }
        });
        service.onUnbind(new Intent());
        // Unbinding removes the notification.
        assertNull(shadowOf(manager).getNotification(100));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Ten seconds of main-looper time later, it is still gone, so no delayed work brings it
        // back.
        assertNull(shadowOf(manager).getNotification(100));
    }

    @Test
    public void afterTheTrialTheNotificationAsksForThePurchase() throws Exception {
        Host.installedDaysAgo(16);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        Host.connectService();

        Notification notification = shadowOf(manager).getNotification(100);
        assertEquals("Purchase required", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        // After the trial, the notification's content intent opens PurchaseActivity.
        assertEquals(PurchaseActivity.class.getName(), intent.getComponent().getClassName());

        Host.newProcess();
        Paid.own(BillingClient.SkuType.INAPP, true, false);
        Host.connectService();
        notification = shadowOf(manager).getNotification(100);
        assertEquals("Activated", notification.extras.getString(Notification.EXTRA_TITLE));
        // Once a lifetime purchase counts, the title reads "Activated" and there is no trial line.
        assertNull(notification.extras.getString(Notification.EXTRA_TEXT));
    }

    private void companionInstalled(int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.ss.totaltool";
        info.versionCode = versionCode;
        // The versionCode set here is what decides whether Wi-Fi goes through the companion.
        shadowOf(context.getPackageManager()).installPackage(info);
        // The host's part: the bind reaches the companion's service.
        Intent intent = new Intent(ITotalToolService.class.getName()).setPackage("com.ss.totaltool");
        // Bindings to the companion's ITotalToolService action in com.ss.totaltool reach a real
        // TotalToolService binder in the test.
        shadowOf((Application) Host.context()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.ss.totaltool", TotalToolService.class.getName()),
                Robolectric.setupService(TotalToolService.class).onBind(intent));
    }

    @Test
    public void wifiIsSetThroughTheCompanionAppFromVersion3() throws Exception {
        WifiManager wifi = context.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(false);
        P.setString(context, P.KEY_WIFI, "2");
        P.setBoolean(context, P.KEY_WIFI_ON, true);

        companionInstalled(2);
        ToggleService service = Host.connectService();
        enter(service, GAME);
        // With companion version 2, Wi-Fi stays off even though the game should turn it on.
        assertFalse(wifi.isWifiEnabled());

        companionInstalled(3);
        // Reporting the package as added through LauncherApps, then idling, lets the service pick
        // up version 3 without reconnecting.
        shadowOf(context.getSystemService(LauncherApps.class)).notifyPackageAdded("com.ss.totaltool");
        Host.idle();
        enter(service, READER);
        // From version 3, entering an app turns Wi-Fi on through the companion.
        assertTrue(wifi.isWifiEnabled());

        P.setBoolean(context, P.KEY_WIFI_ON, false);
        enter(service, GAME);
        // With the on/off preference cleared, the next switch turns Wi-Fi off.
        assertFalse(wifi.isWifiEnabled());
    }

    @Test
    public void bluetoothAndBrightnessAreSetAsChosen() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 80);
        P.setString(context, P.KEY_BLUETOOTH, "2");
        P.setString(context, P.KEY_ADAPTIVE_BRIGHTNESS, "2");
        P.setBoolean(context, P.KEY_SHOW_TOAST, true);
        ToggleService service = Host.connectService();

        enter(service, GAME);
        assertFalse(adapter.isEnabled());
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, system(Settings.System.SCREEN_BRIGHTNESS_MODE));
        // Brightness mode goes to manual while the level stays at 80.
        assertEquals(80, system(Settings.System.SCREEN_BRIGHTNESS));
        // The toast lists auto-rotate, Bluetooth and adaptive brightness in that order, one change
        // per line.
        assertEquals("Auto-rotate=Off\nBluetooth=Off\nAdaptive brightness=Off", ShadowToast.getTextOfLatestToast());
    }
}
