/*
 * Robolectric tests of the permissions screen check its two rows: the accessibility service and
 * modify-system-settings. Each row opens its system screen, and the screen closes once both
 * permissions are granted and it resumes. The tests also check that the write-settings result
 * refreshes the ongoing notification whatever its result code, and that the troubleshooting link
 * opens its instructions. setUp starts from a fresh process with write-settings permission denied.
 */
package com.ss.smarttoggle;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionsActivityTest {
    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        Host.installedDaysAgo(1);
        // Denying write settings here makes both rows start unchecked, since no service is
        // connected yet either.
        Host.allowWriteSettings(false);
    }

    private static String text(ListView list, int row, int id) {
        // getChildAt reads laid-out child views, so these helpers only work for rows that are on
        // screen, which both rows are here.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private static boolean checked(ListView list, int row) {
        return ((SwitchCompat) list.getChildAt(row).findViewById(R.id.switch1)).isChecked();
    }

    @Test
    public void rowsShowEachPermissionOpenItsScreenAndCloseOnceAllAreGranted() {
        ActivityController<PermissionsActivity> controller = Robolectric.buildActivity(PermissionsActivity.class).setup();
        PermissionsActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.listPermissions);
        ShadowActivity shadow = shadowOf(activity);

        assertEquals(2, list.getCount());
        assertEquals("Accessibility service", text(list, 0, R.id.text1));
        assertEquals("Modify system settings", text(list, 1, R.id.text1));
        assertFalse(checked(list, 0));
        assertFalse(checked(list, 1));

        // Row 0 opens the system accessibility settings with a plain start, not a start for a
        // result.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent accessibility = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, accessibility.getAction());
        // The extra carries this app's ToggleService component in flattened package/class form.
        assertEquals("com.ss.smarttoggle/com.ss.smarttoggle.ToggleService",
                accessibility.getStringExtra(":settings:fragment_args_key"));

        list.performItemClick(list.getChildAt(1), 1, 1);
        // Row 1 is started for a result, and its data is a package: URI naming this app.
        ShadowActivity.IntentForResult writeSettings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, writeSettings.intent.getAction());
        assertEquals("package:com.ss.smarttoggle", writeSettings.intent.getDataString());

        // The user grants both in the system screens and comes back.
        Host.connectService();
        Host.allowWriteSettings(true);
        shadow.receiveResult(writeSettings.intent, Activity.RESULT_OK, null);
        // Pausing and resuming makes the screen re-check both permissions; after the idle, both
        // switches are on and the activity is finishing.
        controller.pause().resume();
        Host.idle();
        assertTrue(checked(list, 0));
        assertTrue(checked(list, 1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theWriteSettingsResultRefreshesTheNotificationWhateverItsCode() {
        NotificationManager manager = Host.context().getSystemService(NotificationManager.class);
        P.setBoolean(Host.context(), P.KEY_ACTIVATED, true);
        Host.connectService();
        // With write settings denied, the notification reads "Deactivated" even though the
        // activated switch is on.
        assertEquals("Deactivated", shadowOf(manager).getNotification(100).extras.getString("android.title"));

        PermissionsActivity activity = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listPermissions);
        list.performItemClick(list.getChildAt(1), 1, 1);
        Host.allowWriteSettings(true);
        // RESULT_CANCELED is delivered on purpose: the notification below changes anyway, because
        // the permission is checked again rather than the result code.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("Activated", shadowOf(manager).getNotification(100).extras.getString("android.title"));
    }

    @Test
    public void theTroubleshootingLinkOpensItsInstructions() {
        PermissionsActivity activity = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        // The link below the list; its rows have a text2 of their own.
        ListView list = activity.findViewById(R.id.listPermissions);
        ((ViewGroup) list.getParent()).getChildAt(1).performClick();
        assertEquals(activity.getString(R.string.troubleshooting_instruction),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
