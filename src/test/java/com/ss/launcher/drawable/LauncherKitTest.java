/*
 * Checks launcher-kit pieces against Robolectric's fake package manager, Wi-Fi and binder layers.
 * It covers calendar icons chosen from activity metadata, adaptive icons masked by path shapes,
 * and state tracking feeding a launch log. It also covers the popup-widget companion check and the
 * total-tool binder contract. Each test builds its own objects on the shared application, and
 * several depend on the order in which they register things with the shadows.
 */
package com.ss.launcher.drawable;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.ss.launcher.logger.Logger;
import com.ss.launcher.logger.StateTracker;
import com.ss.launcher.utils.LauncherActivityInfoImpl;
import com.ss.popupWidget.Utils;
import com.ss.totaltool.ITotalToolService;
import com.ss.utils.D;
import com.ss.view.KitHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode renders real pixels, which the adaptive-icon test reads back from a bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherKitTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aCalendarAppsMetaDataGivesADailyIcon() {
        // Three activities of one package: the first gets the teslacoil metadata key, the second
        // the google key, the third no metadata.
        ComponentName nova = new ComponentName("com.example.cal", "com.example.cal.Main");
        ComponentName google = new ComponentName("com.example.cal", "com.example.cal.Google");
        ComponentName plain = new ComponentName("com.example.cal", "com.example.cal.Plain");
        // The app's array of day images; the host's preloaded drawables stand in for it.
        int days = Resources.getSystem().getIdentifier("preloaded_drawables", "array", "android");
        // The returned ActivityInfo is the one the shadow package manager holds, so metadata put
        // on it is what the lookup later reads.
        ActivityInfo info = shadowOf(app.getPackageManager()).addActivityIfNotPresent(nova);
        info.metaData = new Bundle();
        info.metaData.putInt("com.teslacoilsw.launcher.calendarIconArray", days);
        // The google activity's bundle is filled through the package's activities array at index
        // 1, which is only right because it was the second activity added.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(google).metaData = new Bundle();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.example.cal").activities[1].metaData
                .putInt("com.google.android.calendar.dynamic_icons", days);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(plain);

        // The metadata key picks the drawable class: the teslacoil key gives a
        // NovaCalendarDrawable, the google key a GoogleCalendarDrawable, and no key gives null.
        CalendarDrawable calendar = (CalendarDrawable) LauncherActivityInfoImpl.getDynamicIconIfAvailable(app, nova, 160);
        assertTrue(calendar instanceof NovaCalendarDrawable);
        assertTrue(LauncherActivityInfoImpl.getDynamicIconIfAvailable(app, google, 160) instanceof GoogleCalendarDrawable);
        assertNull(LauncherActivityInfoImpl.getDynamicIconIfAvailable(app, plain, 160));

        // A fresh calendar icon needs an update; after updateDrawable succeeds it has a current
        // drawable and reports no further update is due.
        assertTrue(calendar.shouldUpdate());
        assertTrue(calendar.updateDrawable());
        assertTrue(calendar.getCurrentDrawable() != null);
        assertFalse(calendar.shouldUpdate());
        // The delay to the next update lies between 100 ms and one day plus 100 ms (86,400,100
        // ms).
        long untilMidnight = calendar.getNextUpdateDelay();
        assertTrue(untilMidnight > 100 && untilMidnight <= 86_400_100L);
        // The key is the component flattened in short form, with the class written relative to its
        // package.
        assertEquals("com.example.cal/.Main", calendar.getPreloadedKey());
    }

    @Test
    public void adaptiveIconsAreCutToEachShape() {
        // Three differently built masks; each must keep the centre and cut away the corner.
        PathFactory[] shapes = {new RoundRectPathFactory(0.3f), new SquirclePathFactory(), new RoundPolygonPathFactory(6, 0.2f, 1f, 0f)};
        for (PathFactory shape : shapes) {
            // Blue background under a transparent foreground, so any pixel inside the mask comes
            // out blue.
            MyAdaptiveIconDrawable icon = new MyAdaptiveIconDrawable(new ColorDrawable(Color.BLUE), new ColorDrawable(Color.TRANSPARENT), shape);
            // The shape's class name is the assertion message, so a failure shows which mask
            // broke; (50,50) lies inside every mask and (1,1) outside, so it must have alpha 0.
            Bitmap bitmap = D.drawableToBitmap(icon, 100, 100);
            assertEquals(shape.getClass().getSimpleName(), Color.BLUE, bitmap.getPixel(50, 50));
            assertEquals(shape.getClass().getSimpleName(), 0, Color.alpha(bitmap.getPixel(1, 1)));
        }
    }

    @Test
    public void launchesAreLoggedAndScoredByContext() throws Exception {
        // The tracker is given a handler on the main looper.
        StateTracker tracker = new StateTracker(app, new Handler(Looper.getMainLooper()));
        List<String> changes = new ArrayList<>();
        // Each state change appends one entry, so the number of callbacks can be counted.
        tracker.setOnStateChanged(() -> changes.add("changed"));
        // With location tracking off, only broadcasts and Wi-Fi drive the tracked state.
        tracker.disableLocationTracking();
        // From onCreate on, broadcasts sent to the application reach the tracker.
        tracker.onCreate(KitHost.activity());
        // Off Wi-Fi there is no SSID, so cells would decide.
        assertNull(tracker.getWifiSsid());

        // A headset-plug broadcast with state 1 marks the headset as plugged and fires exactly one
        // change callback.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        KitHost.pass(10);
        assertTrue(tracker.isHeadsetPlugged());
        assertEquals(1, changes.size());

        // Loggers opened with the same name share the stored log, which the reload below depends
        // on.
        Logger logger = new Logger(app, tracker, "test-log");
        // Two music launches and one mail launch: music counts 2, and mail's last run is no
        // earlier than music's.
        logger.writeLog("music");
        logger.writeLog("music");
        logger.writeLog("mail");
        assertEquals(2, (int) logger.getRunCount().get("music"));
        assertTrue(logger.getLastRunTime().get("mail") >= logger.getLastRunTime().get("music"));

        // A second logger with the same name loads the three writes back: 2 for music plus 1 for
        // mail.
        Logger reloaded = new Logger(app, tracker, "test-log");
        reloaded.load();
        assertTrue(reloaded.isLoaded());
        assertEquals(3, reloaded.getRunCount().get("music") + reloaded.getRunCount().get("mail"));
        // Music, launched twice, scores above mail, launched once.
        assertTrue(reloaded.getCurrentScores().get("music") > reloaded.getCurrentScores().get("mail"));
        // After resetAllLogs the score map is empty.
        assertTrue(reloaded.resetAllLogs());
        assertTrue(reloaded.getCurrentScores().isEmpty());
        tracker.onDestroy(null);
    }

    @Test
    public void aWifiNetworkNameIsTracked() {
        // The shadow Wi-Fi connection reports the network "Home".
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("Home");
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        StateTracker tracker = new StateTracker(app, new Handler(Looper.getMainLooper()));
        tracker.disableLocationTracking();
        tracker.onCreate(KitHost.activity());
        // The SSID is returned as WifiInfo gives it, wrapped in double quotes.
        assertEquals("\"Home\"", tracker.getWifiSsid());
    }

    @Test
    public void thePopupWidgetCompanionIsCheckedNotTrusted() {
        // With no companion package installed, the check reports it as not installed or too old.
        assertEquals(Utils.RESULT_NOT_INSTALLED_OR_LOW_VERSION, Utils.checkInstallation(app));
        // A package with the companion's name and version 30000 passes the version test, but its
        // signature does not match, so it is classed as pirated.
        PackageInfo other = new PackageInfo();
        other.packageName = Utils.PACKAGE_NAME;
        other.versionCode = 30000;
        other.signatures = new Signature[]{new Signature("0102")};
        shadowOf(app.getPackageManager()).installPackage(other);
        assertEquals(Utils.RESULT_PIRATED, Utils.checkInstallation(app));
        // Only the popupWidget URI scheme counts as a popup widget; an https URI does not.
        Intent widget = new Intent().setData(android.net.Uri.parse("popupWidget://pid/3"));
        assertTrue(Utils.isPopupWidget(widget));
        assertFalse(Utils.isPopupWidget(new Intent().setData(android.net.Uri.parse("https://example.com"))));
        // Configuring a widget fails with the same pirated result as the installation check.
        assertEquals(Utils.RESULT_PIRATED, Utils.configurePopupWidget(KitHost.activity(), widget));
        assertEquals(Utils.getCreateShortcutActivity(), Utils.getIntentToCreateShortcut().getComponent());

        // Without a store there is nothing to open, and nothing breaks.
        Utils.openMarketToDownload(app);
        // No store is installed, so nothing is started and the call does not throw.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theCompanionContractRoundTripsThroughABinder() throws Exception {
        List<Boolean> calls = new ArrayList<>();
        // The local stub records each argument of setWifiOn in order.
        ITotalToolService.Stub service = new ITotalToolService.Stub() {
            @Override
            public void setWifiOn(boolean on) {
                calls.add(on);
            }
        };
        // asInterface returns a local stub as it is and maps null to null.
        assertTrue(ITotalToolService.Stub.asInterface(service) == service);
        assertNull(ITotalToolService.Stub.asInterface(null));

        // Another process holds only a binder that forwards the parcels.
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return service.onTransact(code, data, reply, flags);
            }
        };
        // Calls through the proxy go out as parcels, reach the stub through the forwarding binder
        // and arrive in order.
        ITotalToolService proxy = ITotalToolService.Stub.asInterface(remote);
        proxy.setWifiOn(true);
        proxy.setWifiOn(false);
        assertEquals(List.of(true, false), calls);
        // The proxy exposes the binder it wraps.
        assertTrue(proxy.asBinder() == remote);

        // A parcel carrying a foreign interface token and one int argument, rewound to position 0
        // so onTransact reads it from the start.
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("com.example.Other");
        data.writeInt(1);
        data.setDataPosition(0);
        try {
            // Transaction code 1 is the first AIDL call code; the token check runs before dispatch
            // and throws SecurityException.
            service.onTransact(1, data, Parcel.obtain(), 0);
            throw new AssertionError("a foreign token was accepted");
        } catch (SecurityException expected) {
        }
        // The rejected transaction records no call, so the list still holds only the two proxied
        // calls.
        assertEquals(2, calls.size());
    }
}
