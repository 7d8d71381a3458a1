/*
 * Tests the badge counters. One test sends each launcher's badge broadcast to BadgeCountReceivers
 * and reads the counts back by flattened component key. The other feeds a fake Samsung badge
 * provider cursor to SecBadgeCount. Counts are looked up by keys such as "com.a/.Main", the short
 * flattened form of ComponentName("com.a", "com.a.Main").
 */
package com.ss.launcher.counter;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.ss.view.KitHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BadgesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void eachLaunchersBadgeBroadcastSetsItsCount() {
        List<String> changes = new ArrayList<>();
        // The callback records each change, so the number of entries counts the real count
        // changes.
        BadgeCountReceivers receivers = new BadgeCountReceivers(app, context -> changes.add("changed"));
        // Building the receivers at once sends a broadcast with the UPDATE_COUNTER action, which
        // is the first intent recorded.
        assertEquals("com.anddoes.launcher.UPDATE_COUNTER", shadowOf(app).getBroadcastIntents().get(0).getAction());

        app.sendBroadcast(new Intent("android.intent.action.BADGE_COUNT_UPDATE").putExtra("badge_count_package_name", "com.a")
                .putExtra("badge_count_class_name", "com.a.Main").putExtra("badge_count", 4));
        app.sendBroadcast(new Intent("org.adw.launcher.counter.SEND").putExtra("PNAME", "com.b").putExtra("COUNT", 2));
        app.sendBroadcast(new Intent("com.anddoes.launcher.COUNTER_CHANGED").putExtra("package", "com.c").putExtra("class", "com.c.Main").putExtra("count", 7));
        // HTC sends the component already flattened in one extra.
        app.sendBroadcast(new Intent("com.htc.launcher.action.SET_NOTIFICATION").putExtra("com.htc.launcher.extra.COMPONENT", "com.d/.Main")
                .putExtra("com.htc.launcher.extra.COUNT", 1));
        // The Sony count comes as the string "12" and is read back as the number 12.
        app.sendBroadcast(new Intent("com.sonyericsson.home.action.UPDATE_BADGE").putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME", "com.e")
                .putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME", "com.e.Main").putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE", "12"));
        // A broadcast missing its names is ignored; the same count again changes nothing.
        app.sendBroadcast(new Intent("android.intent.action.BADGE_COUNT_UPDATE").putExtra("badge_count", 9));
        // A repeat of the ADW count for com.b, expected to change nothing.
        app.sendBroadcast(new Intent("org.adw.launcher.counter.SEND").putExtra("PNAME", "com.b").putExtra("COUNT", 2));
        KitHost.pass(10);

        assertEquals(4, receivers.getCount("com.a/.Main"));
        // The ADW broadcast carried only a package, yet its count answers for the component
        // "com.b/.Main".
        assertEquals(2, receivers.getCount("com.b/.Main"));
        assertEquals(7, receivers.getCount("com.c/.Main"));
        assertEquals(1, receivers.getCount("com.d/.Main"));
        assertEquals(12, receivers.getCount("com.e/.Main"));
        assertEquals(BadgeCountReceivers.ABSENCE, receivers.getCount("com.z/.Main"));
        assertEquals(BadgeCountReceivers.ABSENCE, receivers.getCount("com.z"));
        // Five changes, one for each of the five first broadcasts; the nameless one and the repeat
        // add none.
        assertEquals(5, changes.size());

        receivers.release(app);
        app.sendBroadcast(new Intent("org.adw.launcher.counter.SEND").putExtra("PNAME", "com.b").putExtra("COUNT", 3));
        KitHost.pass(10);
        // Still 2, not 3: after release() the broadcast is no longer received. The package name
        // alone also finds the count here.
        assertEquals(2, receivers.getCount("com.b"));
    }

    @Test
    public void samsungCountsComeFromTheBadgeProvider() throws Exception {
        Uri apps = Uri.parse("content://com.sec.badge/apps");
        // Rows with the badge provider's columns; the shadow resolver returns this cursor for the
        // apps URI.
        RoboCursor rows = new RoboCursor();
        rows.setColumnNames(Arrays.asList("_id", "package", "class", "badgecount"));
        rows.setResults(new Object[][]{{1, "com.facebook.katana", "com.facebook.katana.Main", 5},
                {2, "com.example.other", "com.example.other.Main", 8}});
        shadowOf(app.getContentResolver()).setCursor(apps, rows);
        // Before onCreate(), and with the default manufacturer, every lookup answers NO_SUPPORT.
        assertEquals(SecBadgeCount.NO_SUPPORT, SecBadgeCount.getCount("com.facebook.katana/.Main"));

        // SecBadgeCount is set up only after the manufacturer is set to samsung.
        ShadowBuild.setManufacturer("samsung");
        SecBadgeCount.onCreate(app, new Handler(Looper.getMainLooper()));
        // The provider is read off the main thread, so the test polls up to 100 times, 10 ms
        // apart, until the count shows up.
        for (int i = 0; i < 100 && SecBadgeCount.getCount("com.facebook.katana/.Main") != 5; i++) {
            Thread.sleep(10);
            KitHost.pass(10);
        }
        assertEquals(5, SecBadgeCount.getCount("com.facebook.katana/.Main"));
        // Only the listed apps are looked up.
        assertEquals(SecBadgeCount.NO_SUPPORT, SecBadgeCount.getCount("com.example.other/.Main"));
        // Same package but another class: the count is kept by exact component.
        assertEquals(SecBadgeCount.NO_SUPPORT, SecBadgeCount.getCount("com.facebook.katana/.Other"));
        // Clears SecBadgeCount's static state so later tests start without it.
        SecBadgeCount.onDestroy();
    }
}
