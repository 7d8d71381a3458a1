/*
 * Robolectric tests cover the Per-app tab and the per-app settings screen it opens. setUp
 * registers two launcher apps in the shadow package manager. The tests wait for the tab's list to
 * load off the main thread, click a row, and run the PerAppToggleActivity that was requested. They
 * then check what Toggle saved, and that delivering the result back to MainActivity updates the
 * row's summary.
 */
package com.ss.smarttoggle;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.ss.smarttoggle.preference.PerAppCheckBoxPreference;
import com.ss.smarttoggle.preference.PerAppTogglePreference;
import com.ss.smarttoggle.ui.main.PerAppFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PerAppTest {
    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        Host.installedDaysAgo(1);
        PackageManager pm = Host.context().getPackageManager();
        // Each package is "com.example." plus the first five letters of the label in lower case,
        // so "Atlas Maps" becomes com.example.atlas and "Zebra Notes" becomes com.example.zebra.
        for (String name : new String[]{"Zebra Notes", "Atlas Maps"}) {
            String pkg = "com.example." + name.substring(0, 5).toLowerCase();
            ComponentName component = new ComponentName(pkg, pkg + ".Main");
            // nonLocalizedLabel gives the app the label the list shows, so the assertions can
            // match rows by name.
            shadowOf(pm).addActivityIfNotPresent(component).applicationInfo.nonLocalizedLabel = name;
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            // A MAIN/LAUNCHER filter makes each component appear as a launchable app.
            shadowOf(pm).addIntentFilterForActivity(component, filter);
        }
    }

    private static PerAppFragment perAppTab(MainActivity activity) throws InterruptedException {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PerAppFragment) {
                // The list loads on a thread of its own.
                for (int i = 0; i < 100 && ((PerAppFragment) fragment).getListAdapter() == null; i++) {
                    Thread.sleep(50);
                    Host.idle();
                }
                return (PerAppFragment) fragment;
            }
        }
        // Reached only when no fragment in the activity is a PerAppFragment.
        throw new AssertionError("no Per-app tab");
    }

    private static String row(ListView list, int position, int id) {
        // Builds a fresh row with a null convertView instead of reading on-screen children, so
        // rows that are not laid out can still be checked.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void anAppGetsItsOwnSettingsAndTheListShowsIt() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        PerAppFragment tab = perAppTab(main.get());
        ListView list = tab.getListView();
        ListAdapter adapter = list.getAdapter();

        // The two added apps are not the only rows, so the count is only bounded below.
        assertTrue(adapter.getCount() >= 3);
        // Atlas sorts first by label and shows the default summary before any override exists.
        assertEquals("Atlas Maps", row(list, 0, R.id.text1));
        assertEquals("Same as default", row(list, 0, R.id.text2));
        int zebra = 1;
        while (!"Zebra Notes".equals(row(list, zebra, R.id.text1))) zebra++;

        list.performItemClick(null, 0, 0);
        // The row click starts the per-app screen for a result and passes the app's package in
        // EXTRA_PACKAGE_NAME.
        ShadowActivity.IntentForResult request = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals("com.example.atlas", request.intent.getStringExtra(PerAppToggleActivity.EXTRA_PACKAGE_NAME));

        PerAppToggleActivity screen = Robolectric.buildActivity(PerAppToggleActivity.class, request.intent).setup().get();
        assertEquals("Atlas Maps", screen.getSupportActionBar().getTitle().toString());
        PreferenceFragmentCompat prefs = (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(R.id.root);
        ((SwitchPreferenceCompat) prefs.findPreference("override")).performClick();
        // Turning on the override switch marks the package as overridden in Toggle straight away,
        // before the screen closes.
        assertTrue(Toggle.isOverridden("com.example.atlas"));

        ((PerAppTogglePreference) prefs.findPreference("mediaVolumeLevel")).setValue("0");
        ((PerAppCheckBoxPreference) prefs.findPreference("keepScreenOn")).performClick();
        screen.onBackPressed();
        // By the time back has finished the screen, the values set above are saved for the
        // package.
        assertTrue(screen.isFinishing());

        Toggle saved = Toggle.load(Host.context(), "com.example.atlas");
        // Setting the list value to "0" is stored as Toggle.KEEP.
        assertEquals(Toggle.KEEP, saved.mediaVolumeLevel);
        assertTrue(saved.keepScreenOn);

        shadowOf(main.get()).receiveResult(request.intent, Activity.RESULT_OK, null);
        // Delivering RESULT_OK back to MainActivity refreshes the list, so Atlas now reads "Own
        // settings" and Zebra, which was not touched, is unchanged.
        assertEquals("Own settings", row(list, 0, R.id.text2));
        assertEquals("Same as default", row(list, zebra, R.id.text2));
    }

    @Test
    public void withoutAPackageNameTheScreenCloses() {
        PerAppToggleActivity screen = Robolectric.buildActivity(PerAppToggleActivity.class).setup().get();
        // Without EXTRA_PACKAGE_NAME, the screen finishes during its own setup.
        assertTrue(screen.isFinishing());
    }
}
