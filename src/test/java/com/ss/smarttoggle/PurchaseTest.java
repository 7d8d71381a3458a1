/*
 * Robolectric tests check PurchaseManager and PurchaseActivity against a stub billing client and
 * the Paid ownership helper. open() builds the screen and idles so billing has connected and
 * prices and purchases have arrived. tap() clicks a row and returns the message of any dialog it
 * raised. Other tests fix the install age to check the 15-day trial arithmetic, or run several
 * Host processes in a row to see what is remembered.
 */
package com.ss.smarttoggle;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Paid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private final Context context = Host.context();

    @Before
    public void setUp() throws Exception {
        // Each test begins in a fresh process, so ownership and trial state set by one test do not
        // carry into the next.
        Host.newProcess();
    }

    private PurchaseActivity open() {
        PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        // Idling lets the billing connection and its queries finish before the screen is read.
        Host.idle();
        return activity;
    }

    private String tap(PurchaseActivity activity, int row) {
        // Resetting first means an earlier dialog cannot be mistaken for one raised by this tap;
        // null means no dialog, as when a billing flow starts instead.
        ShadowAlertDialog.reset();
        activity.findViewById(row).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    private String text(PurchaseActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void unpaidTheScreenShowsBothPricesAndEachRowStartsItsBillingFlow() {
        PurchaseActivity activity = open();
        assertTrue(PurchaseManager.getInstance(context).isReady());
        // The yearly price gets the per_year string appended, while the lifetime price is shown as
        // it is.
        assertEquals("$1.99" + activity.getString(R.string.per_year), text(activity, R.id.textYearlyPrice));
        assertEquals("$4.99", text(activity, R.id.textLifetimePrice));
        assertNull(tap(activity, R.id.layoutYearly));
        assertNull(tap(activity, R.id.layoutLifetime));
        List<String> flows = new ArrayList<>();
        // Billing flows are observed only through the stub's log lines under the BillingClient
        // tag, one per tapped row in tap order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BillingClient")) flows.add(item.msg);
        assertEquals(Arrays.asList("billing flow for yearly: nothing is sold here",
                "billing flow for lifetime: nothing is sold here"), flows);
        Host.idle();
        // Launching the flows buys nothing, so the manager still reports unpurchased after idling.
        assertFalse(PurchaseManager.getInstance(context).isPurchased());
    }

    @Test
    public void aYearlyOwnerIsToldItIsOwnedAndToCancelBeforeLifetime() {
        // With this ownership, the yearly row shows "purchased" in place of its price.
        Paid.own(BillingClient.SkuType.SUBS, true, true);
        PurchaseActivity activity = open();
        assertEquals(activity.getString(R.string.purchased), text(activity, R.id.textYearlyPrice));
        assertEquals(activity.getString(R.string.already_purchased), tap(activity, R.id.layoutYearly));
        // A yearly owner who taps lifetime is told to cancel yearly first, not sent to a billing
        // flow.
        assertEquals(activity.getString(R.string.cancel_yearly_first), tap(activity, R.id.layoutLifetime));
    }

    @Test
    public void aLifetimeOwnerIsToldSoOnBothRows() {
        // A lifetime owner is told so on the yearly row, and that it is already purchased on the
        // lifetime row.
        Paid.own(BillingClient.SkuType.INAPP, true, false);
        PurchaseActivity activity = open();
        assertEquals(activity.getString(R.string.purchased), text(activity, R.id.textLifetimePrice));
        assertEquals(activity.getString(R.string.lifetime_user), tap(activity, R.id.layoutYearly));
        assertEquals(activity.getString(R.string.already_purchased), tap(activity, R.id.layoutLifetime));
    }

    @Test
    public void theTrialLasts15DaysCountedFromTheInstall() {
        PurchaseManager manager = PurchaseManager.getInstance(context);
        Host.installedDaysAgo(3);
        assertTrue(manager.isTrial());
        // 3 days into the 15-day trial leaves 12 days; the 1000 ms delta absorbs clock movement
        // between setting the install time and reading it.
        assertEquals(12 * Host.DAY, manager.getAvailableTrialTime(), 1000);
    }

    @Test
    public void theTrialIsOverAfter15DaysAndHasMinusOneLeftWhenTheClockIsBeforeTheInstall() throws Exception {
        Host.installedDaysAgo(15.01);
        assertFalse(PurchaseManager.getInstance(context).isTrial());
        // At 15.01 days the remaining time has gone negative and isTrial is false.
        assertTrue(PurchaseManager.getInstance(context).getAvailableTrialTime() < 0);

        Host.newProcess();
        Host.installedDaysAgo(-1);
        assertTrue(PurchaseManager.getInstance(context).isTrial());
        // An install time one day in the future still counts as trial, and the remaining time is
        // exactly -1 rather than a day count, so sign alone does not tell this case from an ended
        // trial.
        assertEquals(-1, PurchaseManager.getInstance(context).getAvailableTrialTime());
    }

    @Test
    public void aPurchaseCountsOnceAcknowledgedAndIsRememberedWhileOffline() throws Exception {
        Paid.own(BillingClient.SkuType.SUBS, false, true);
        ActivityController<PurchaseActivity> screen = Robolectric.buildActivity(PurchaseActivity.class).setup();
        Host.idle();
        // This subscription ownership leaves isPurchased false.
        assertFalse(PurchaseManager.getInstance(context).isPurchased());
        // The screen is torn down before the next process begins.
        screen.pause().stop().destroy();

        Host.newProcess();
        Paid.own(BillingClient.SkuType.INAPP, true, false);
        screen = Robolectric.buildActivity(PurchaseActivity.class).setup();
        Host.idle();
        // This lifetime ownership counts, and the result is what the third process reads back.
        assertTrue(PurchaseManager.getInstance(context).isPurchased());
        screen.pause().stop().destroy();

        // Not connected: the saved result answers.
        Host.newProcess();
        // No billing screen was opened in this process, so the manager is not ready.
        assertFalse(PurchaseManager.getInstance(context).isReady());
        assertTrue(PurchaseManager.getInstance(context).isPurchasedOrTrial());
    }
}
