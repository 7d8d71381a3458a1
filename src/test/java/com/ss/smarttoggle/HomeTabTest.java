/*
 * Drives the Home tab of MainActivity the way a user taps it. It covers activation, which first
 * asks for missing permissions, and the toggle preferences, whose list and settings dialogs set
 * the summaries and stored values. It also covers Wi-Fi, which needs the companion app at version
 * 3. setUp clears static state and dates the install one day back before each test; open must run
 * before home or label is used.
 */
package com.ss.smarttoggle;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import com.ss.smarttoggle.ui.main.HomeFragment;
import com.ss.view.AnimateTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {
    /**
     * Both fields are set only by open.
     */
    private MainActivity activity;
    private HomeFragment home;

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        Host.installedDaysAgo(1);
    }

    /**
     * Idling the main looper lets the fragment transaction finish, so HomeFragment is among the
     * fragments when the loop looks for it.
     */
    private void open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof HomeFragment) home = (HomeFragment) fragment;
        }
    }

    /**
     * Reads the first view with the label id in the preference list.
     */
    private String label() {
        return ((AnimateTextView) home.getListView().findViewById(R.id.label)).getText().toString();
    }

    @Test
    public void activatingAsksForMissingPermissionsThenFlips() {
        // Without the write-settings grant, a tap starts PermissionsActivity. The stored flag is
        // already true, but the label still says "Tap here to activate".
        Host.allowWriteSettings(false);
        open();
        Preference activated = home.findPreference("activated");
        assertEquals("Tap here to activate", label());

        activated.performClick();
        assertEquals(PermissionsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(P.getBoolean(activity, P.KEY_ACTIVATED, false));
        assertEquals("Tap here to activate", label());

        // With the grant and the service connected, the next tap turns the stored flag off. The
        // tap after it turns the flag on and the label to "Activated", and starts no activity.
        Host.allowWriteSettings(true);
        Host.connectService();
        activated.performClick();
        assertFalse(P.getBoolean(activity, P.KEY_ACTIVATED, true));
        activated.performClick();
        Host.idle();
        assertTrue(P.getBoolean(activity, P.KEY_ACTIVATED, false));
        assertEquals("Activated", label());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    /** Picks an entry in the list dialog of a TogglePreference, as a tap does. */
    private void choose(String key, int entry) {
        // Resetting first makes getLatestDialog return the dialog this tap opens.
        ShadowDialog.reset();
        home.findPreference(key).performClick();
        Host.idle();
        Dialog list = ShadowDialog.getLatestDialog();
        ListView listView = ((androidx.appcompat.app.AlertDialog) list).getListView();
        // The entry index serves as the row view, position and id alike.
        listView.performItemClick(listView.getChildAt(entry), entry, entry);
        Host.idle();
    }

    private void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    @Test
    public void setOpensItsDialogAndTheSummaryShowsTheChosenState() {
        open();
        // The summary says "Restore" before any choice.
        assertEquals("Restore", home.findPreference("autoRotate").getSummary().toString());

        // Entry 2 opens the set dialog. Switch off with spinner index 3 gives "Set : Off (270°)"
        // and stores auto-rotate 2 and rotation 3.
        choose("autoRotate", 2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((SwitchCompat) dialog.findViewById(R.id.switchAutoRotate)).setChecked(false);
        ((Spinner) dialog.findViewById(R.id.spinnerRotation)).setSelection(3);
        ok();
        assertEquals("Set : Off (270°)", home.findPreference("autoRotate").getSummary().toString());
        assertEquals(2, P.getInt(activity, P.KEY_AUTO_ROTATE, 1));
        assertEquals(3, P.getInt(activity, P.KEY_ROTATION, 0));

        choose("bluetooth", 2);
        ((SwitchCompat) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.switch1)).setChecked(true);
        ok();
        assertEquals("Set : On", home.findPreference("bluetooth").getSummary().toString());

        choose("mediaVolumeLevel", 2);
        SeekBar seekBar = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.seekBar);
        // The volume dialog's seek bar runs 0 to 15, so progress 9 shows "9/15".
        assertEquals(15, seekBar.getMax());
        seekBar.setProgress(9);
        ok();
        assertEquals("Set : 9/15", home.findPreference("mediaVolumeLevel").getSummary().toString());

        // Entry 0 sets the preference to "Keep" without a dialog.
        choose("mediaVolumeLevel", 0);
        assertEquals("Keep", home.findPreference("mediaVolumeLevel").getSummary().toString());
    }

    @Test
    public void wifiNeedsTheCompanionAppAtVersion3() {
        open();
        // With no companion installed, the tap shows a notice instead of the list. OK sends an
        // ACTION_VIEW intent from the application context.
        home.findPreference("wifi").performClick();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.total_tool_required), shadowOf(notice).getMessage().toString());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent download = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());

        PackageInfo companion = new PackageInfo();
        companion.packageName = "com.ss.totaltool";
        // Version 2 of the companion gets the update notice instead.
        companion.versionCode = 2;
        shadowOf(activity.getPackageManager()).installPackage(companion);
        home.findPreference("wifi").performClick();
        assertEquals(activity.getString(R.string.update_total_tool),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Version 3 opens the list; entry 2 with the switch untouched gives "Set : Off".
        companion.versionCode = 3;
        shadowOf(activity.getPackageManager()).installPackage(companion);
        choose("wifi", 2);
        ok();
        assertEquals("Set : Off", home.findPreference("wifi").getSummary().toString());
    }
}
