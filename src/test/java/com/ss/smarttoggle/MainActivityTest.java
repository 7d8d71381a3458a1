/*
 * Robolectric tests drive the main screen from its launch intent through the toolbar, tabs, drawer
 * header, trial prompt and drawer items. Each test starts a fresh Host process, sets how many days
 * ago the app was installed, then calls start(). start() builds the activity and idles the main
 * looper, so posted work such as the trial-ended prompt has already run when the test asserts.
 * Dialogs are read from ShadowAlertDialog's latest dialog. Started activities are taken from the
 * activity's shadow one at a time, each call consuming the next intent in start order.
 */
package com.ss.smarttoggle;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.ss.launcher.LauncherHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() throws Exception {
        // Runs before every test, so the install age and dialogs each test sees come from
        // Host.newProcess and not from an earlier test.
        Host.newProcess();
    }

    private MainActivity start() {
        // Using the package's launch intent rather than the class alone also checks that the
        // launcher entry resolves to MainActivity, which the next line asserts.
        Intent launch = Host.context().getPackageManager().getLaunchIntentForPackage(Host.context().getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Without this idle, the trial prompt and header text posted during setup would not yet
        // exist for the caller's assertions.
        Host.idle();
        return activity;
    }

    private String headerText(MainActivity activity) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Header 0 is the drawer's first header view; its textView shows either the trial
        // countdown or the developed_by text.
        return ((TextView) nav.getHeaderView(0).findViewById(R.id.textView)).getText().toString();
    }

    @Test
    public void startShowsToolbarTabsAndTrialDaysInTheDrawer() {
        // 3.5 days into the 15-day trial leaves 11.5 days, and the header shows 11, so the
        // part-day is dropped rather than rounded up.
        Host.installedDaysAgo(3.5);
        MainActivity activity = start();

        assertNotNull(activity.getSupportActionBar());
        assertTrue(activity.findViewById(R.id.toolbar) instanceof Toolbar);
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Home", tabs.getTabAt(0).getText().toString());
        assertEquals("Per-app", tabs.getTabAt(1).getText().toString());
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter().getCount());
        assertEquals("Trial: 11 days left", headerText(activity));
        // While the trial runs, no prompt is shown at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void trialOverShowsThePurchasePromptThatOpensThePurchaseScreen() {
        // 15.1 days is past the 15-day trial, so the header falls back to developed_by and the
        // trial_ended prompt opens on start.
        Host.installedDaysAgo(15.1);
        MainActivity activity = start();

        assertEquals(activity.getString(R.string.developed_by), headerText(activity));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.trial_ended), shadowOf(dialog).getMessage().toString());

        // Coming back to the front does not stack a second prompt.
        activity.onPostResume();
        // The latest dialog is still the same object, which proves onPostResume did not build a
        // new one.
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());

        // Idling after the click lets the dialog's handler run before the started intent is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(PurchaseActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void drawerItemsOpenTheirScreensAndDialogs() {
        Host.installedDaysAgo(1);
        MainActivity activity = start();
        NavigationView nav = activity.findViewById(R.id.nav_view);

        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Subscribe returns false from onNavigationItemSelected yet still starts PurchaseActivity,
        // while troubleshooting below returns true.
        assertFalse(activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_subscribe)));
        assertEquals(PurchaseActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        assertTrue(activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_troubleshooting)));
        assertEquals(activity.getString(R.string.troubleshooting_instruction),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_share));
        AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
        EditText edit = share.findViewById(R.id.edit);
        // The prefilled share text ends with this package's market link; the test then replaces it
        // to prove the edited text is what gets sent.
        assertTrue(edit.getText().toString().endsWith("market://details?id=com.ss.smarttoggle"));
        edit.setText("Have a look");
        share.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real ACTION_SEND intent as its EXTRA_INTENT, and that inner
        // intent holds the user's text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Have a look", send.getStringExtra(Intent.EXTRA_TEXT));

        // With no store app, Rate and OK start nothing and close the dialog.
        for (boolean rate : new boolean[]{true, false}) {
            // With no store app, praise() returns null for both Rate and OK, so nothing was
            // started even though the dialog closed.
            assertNull(praise(activity, rate));
        }
        // The host has a store app that opens market:// links.
        LauncherHost.installStore(activity, "com.example.store", "market");
        for (boolean rate : new boolean[]{true, false}) {
            Intent store = praise(activity, rate);
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            // Both Rate and OK open a VIEW intent whose data names this package once a market
            // handler exists.
            assertTrue(store.getData().toString().contains("com.ss.smarttoggle"));
        }
    }

    /** Opens the praise dialog, taps Rate or OK, and returns what started once it has closed. */
    private Intent praise(MainActivity activity, boolean rate) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_praise));
        AlertDialog praise = ShadowAlertDialog.getLatestAlertDialog();
        if (rate) {
            praise.findViewById(R.id.btnRate).performClick();
        } else {
            praise.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        Host.idle();
        // The dialog must be closed whether or not an activity could be started.
        assertFalse(praise.isShowing());
        // getNextStartedActivity consumes the intent, so each praise call sees only what its own
        // tap started.
        return shadowOf(activity).getNextStartedActivity();
    }
}
