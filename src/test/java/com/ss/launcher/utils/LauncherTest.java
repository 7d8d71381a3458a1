/*
 * Exercises the Launcher singleton's app and profile helpers against Robolectric shadows. They
 * list and start apps by user-tagged app ids, build store links, and pick app shortcuts from a
 * popup menu and save them as JSON. They also choose the default home with a fallback through
 * FakeHome, and expand the notification panel through an accessibility service. Every test uses
 * the same Launcher instance and the shared application.
 */
package com.ss.launcher.utils;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.LauncherApps;
import android.graphics.Rect;
import android.os.Process;
import android.os.UserHandle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.ss.launcher.LauncherHost;
import com.ss.utils.FakeHome;
import com.ss.view.KitHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Launcher.getInstance is a singleton, so anything it caches is shared by every test in the
     * class.
     */
    private final Launcher launcher = Launcher.getInstance();
    /**
     * User id 10 is the user named by the ":10" suffix in the app ids below.
     */
    private final UserHandle work = UserHandle.of(10);

    @Test
    public void appsAreListedAndLaunchedAcrossProfiles() throws Exception {
        // One installed app yields exactly one entry in the list.
        LauncherHost.install(app, "com.example.maps", "Maps");
        List<LauncherActivityInfoCompat> apps = launcher.getAllAppsList(app, null);
        assertEquals(1, apps.size());
        LauncherActivityInfoCompat maps = apps.get(0);
        assertEquals(new ComponentName("com.example.maps", "com.example.maps.Main"), maps.getComponentName());
        // A null user matches the current user's activity.
        assertTrue(maps.isActivityOf("com.example.maps", null));
        assertEquals("com.example.maps/.Main", maps.flattenToString());
        // A LauncherActivityInfoV0 built straight from the ActivityInfo gives the same label and
        // the same flattened id.
        LauncherActivityInfoV0 v0 = new LauncherActivityInfoV0(app, app.getPackageManager().getActivityInfo(maps.getComponentName(), 0));
        assertEquals("Maps", v0.getLabel(app).toString());
        assertEquals(maps.flattenToString(), v0.flattenToString());
        // An id whose package is not installed unflattens to null.
        assertNull(LauncherActivityInfoImpl.unflattenFromString(app, "com.example.gone/.Main"));

        // An app id names the user after a colon; the current user has none.
        Intent main = launcher.getActionMainIntent("com.example.maps/.Main:10");
        assertTrue(launcher.isActionMainIntent(main));
        assertEquals(work, launcher.getUserFromActionMainIntent(main));
        assertEquals(work, LauncherActivityInfoImpl.getUserFromAppId("com.example.maps/.Main:10"));
        assertEquals(new ComponentName("com.example.maps", "com.example.maps.Main"), LauncherActivityInfoImpl.getComponentFromAppId("com.example.maps/.Main:10"));
        // Flattening appends ":10" for the work user and nothing for a null user, so both forms
        // round-trip through the parsers.
        assertEquals("com.example.maps:10", launcher.flattenToPackageUserString("com.example.maps", work));
        assertEquals("com.example.maps", launcher.flattenToPackageUserString("com.example.maps", null));
        // A bare ACTION_MAIN intent is not recognized, unlike one built by getActionMainIntent.
        assertFalse(launcher.isActionMainIntent(new Intent(Intent.ACTION_MAIN)));

        // This user's app starts as usual, with its source bounds.
        assertTrue(launcher.startActivitySafely(app, launcher.getActionMainIntent(maps.flattenToString()), new Rect(1, 2, 3, 4)));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(new Rect(1, 2, 3, 4), started.getSourceBounds());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // A privileged call is made a plain call.
        launcher.startActivitySafely(app, new Intent("android.intent.action.CALL_PRIVILEGED"), null);
        assertEquals(Intent.ACTION_CALL, shadowOf(app).getNextStartedActivity().getAction());
        // A null intent is refused with false and starts nothing.
        assertFalse(launcher.startActivitySafely(app, null, null));

        // Uninstalling with a null user sends ACTION_DELETE tagged with the current user.
        launcher.uninstall(app, "com.example.maps", null);
        Intent delete = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals(Process.myUserHandle(), delete.getParcelableExtra(Intent.EXTRA_USER));
        assertTrue(launcher.getUserProfiles(app).contains(Process.myUserHandle()));
    }

    @Test
    public void theStoreLinkNeedsAStoreThatOpensIt() {
        // With no store app installed there is no store intent.
        assertNull(launcher.getToMarketIntent(app, "com.example.maps", true, true));
        LauncherHost.installStore(app, "com.amazon.venezia", "amzn");
        assertNull(launcher.getToMarketIntent(app, "com.example.maps", true, false));
        assertEquals("amzn://apps/android?p=com.example.maps", launcher.getToMarketIntent(app, "com.example.maps", true, true).getDataString());
    }

    /**
     * Builds a shortcut bound to the app's main activity with the given id, label and rank.
     */
    private ShortcutInfo shortcut(String id, String label, int rank) {
        ShortcutInfo info = new ShortcutInfo.Builder(app, id).setShortLabel(label).setRank(rank)
                .setActivity(new ComponentName(app, "com.ss.smarttoggle.MainActivity"))
                .setIntent(new Intent(Intent.ACTION_VIEW).setPackage(app.getPackageName())).build();
        // The system marks an app's published shortcuts as dynamic.
        info.addFlags(ShortcutInfo.FLAG_DYNAMIC);
        return info;
    }

    @Test
    public void appShortcutsArePickedFromAMenuAndSavedAsJson() throws Exception {
        // Two shortcuts are added, with the higher rank first; either one makes hasAppShortcuts
        // true.
        ComponentName main = new ComponentName(app, "com.ss.smarttoggle.MainActivity");
        LauncherApps launcherApps = app.getSystemService(LauncherApps.class);
        shadowOf(launcherApps).addDynamicShortcut(shortcut("night", "Night mode", 1));
        shadowOf(launcherApps).addDynamicShortcut(shortcut("day", "Day mode", 0));
        assertTrue(launcher.hasAppShortcuts(app, main, null));

        Activity activity = KitHost.activity();
        View anchor = new View(activity);
        // The anchor is shown so the popup has an attached view to position against.
        KitHost.show(anchor);
        List<Object> picked = new ArrayList<>();
        // Extra rows come back as an index and shortcut rows as a ShortcutInfoCompat. One extra
        // row, labelled "Edit" with a null icon, is supplied.
        assertTrue(launcher.selectAppShortcuts(activity, activity, anchor, "Shortcuts", main, null, new Launcher.OnSelectShortcutListener() {
            @Override
            public void onSelect(int index) {
                picked.add(index);
            }

            @Override
            public void onSelect(ShortcutInfoCompat info) {
                picked.add(info);
            }
        }, new Object[]{null}, new String[]{"Edit"}));
        KitHost.pass(100);
        // The popup is the last view added to the activity's window manager.
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        ListView menu = windows.getViews().get(windows.getViews().size() - 1).findViewById(com.ss.view.R.id.listMenu);
        // Three rows: the two shortcuts plus the one extra item.
        assertEquals(3, menu.getCount());
        // Shortcut icons are shown as they are, untinted.
        assertNull(((ImageView) menu.getChildAt(1).findViewById(com.ss.view.R.id.icon)).getColorFilter());
        // Tapping row 1 delivers the day shortcut through onSelect(ShortcutInfoCompat).
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        KitHost.pass(1000);
        ShortcutInfoCompat day = (ShortcutInfoCompat) picked.get(0);
        assertEquals("day", day.getId());
        assertEquals("Day mode", day.getShortLabel().toString());
        assertTrue(day.isShortcutFrom(app.getPackageName(), null));

        // The saved JSON has no "u" entry for the current user, and getShortcutInfo reads it back
        // to the same id.
        JSONObject saved = day.toJSONObject();
        assertFalse(saved.has("u"));
        assertEquals("day", launcher.getShortcutInfo(app, saved).getId());
        // The "a" key holds the flattened activity and "i" the shortcut id; an id the app never
        // published gives null.
        assertNull(launcher.getShortcutInfo(app, new JSONObject("{\"a\":\"com.ss.smarttoggle/.MainActivity\",\"i\":\"gone\"}")));
        assertTrue(launcher.unpin(app, day));
    }

    @Test
    public void homeChoiceOpensHomeSettingsOrFallsBackToTheFakeHome() {
        Activity activity = KitHost.activity();
        // A test activity is not the default home, so the selector has something to ask.
        assertFalse(CheckDefaultHomePreference.isDefaultLauncher(activity));
        CheckDefaultHomePreference.openHomeSelector(activity, new AlertDialog.Builder(activity));
        // Confirming the dialog opens the system home settings.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        KitHost.pass(10);
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Without a home settings screen the fake home is enabled just long enough to ask.
        shadowOf(app).checkActivities(true);
        CheckDefaultHomePreference.openHomeSelector(activity, new AlertDialog.Builder(activity));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        KitHost.pass(10);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        ComponentName fake = new ComponentName(app, FakeHome.class);
        // Afterwards the FakeHome component is disabled again.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(fake));
        // FakeHome finishes as soon as it is set up.
        assertTrue(Robolectric.buildActivity(FakeHome.class).setup().get().isFinishing());
    }

    /** An accessibility service of the app, connected the way the system connects it. */
    public static class Service extends MyAccessibilityService {
        @Override
        public void onAccessibilityEvent(android.view.accessibility.AccessibilityEvent event) {
        }

        @Override
        public void onInterrupt() {
        }

        /**
         * Exposes the protected onServiceConnected so a test can connect the service as the system
         * does.
         */
        void connect() {
            onServiceConnected();
        }
    }

    /** A device whose status bar service cannot be reached by reflection. */
    public static class Locked extends Activity {
        @Override
        public Object getSystemService(String name) {
            // A plain Object in place of the status bar service leaves nothing to reflect on.
            return "statusbar".equals(name) ? new Object() : super.getSystemService(name);
        }
    }

    @Test
    public void thePanelExpandsThroughTheAccessibilityServiceOrAsksForIt() throws Exception {
        // A process where no accessibility service has connected yet.
        java.lang.reflect.Field connected = MyAccessibilityService.class.getDeclaredField("connected");
        connected.setAccessible(true);
        connected.set(null, null);
        Activity activity = Robolectric.buildActivity(Locked.class).setup().get();
        // With neither the status bar nor a connected service available, expand shows a toast and
        // opens accessibility settings.
        NotiPanelExpander expander = new NotiPanelExpander(activity);
        expander.expand(false);
        assertEquals(app.getString(com.ss.launcher.kit.R.string.l_lk_enable_accessibility_service), ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Once the service is connected, expand(true) goes through it as a single quick-settings
        // global action.
        Service service = Robolectric.setupService(Service.class);
        service.connect();
        expander.expand(true);
        ShadowAccessibilityService shadow = Shadow.extract(service);
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS), shadow.getGlobalActionsPerformed());
        service.onUnbind(new Intent());
        expander.destroy();
    }
}
