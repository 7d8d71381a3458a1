/*
 * Tests NotiListener, NotiCounter, NotificationsPanel and the two access preferences against a
 * bound listener. @Before creates the notification channel and binds a fresh listener service;
 * @After unbinds it and resets the static update interval. post() adds a notification to the
 * shadow's active list, hands it to onNotificationPosted() and waits for the count-update
 * broadcast. That broadcast arrives from the listener's worker thread by way of the main looper.
 * The panel test finds the panel's window through the shadow window manager and drives its rows
 * and action buttons.
 */
package com.ss.launcher.counter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ss.launcher.LauncherHost;
import com.ss.launcher.kit.R;
import com.ss.launcher.utils.LauncherActivityInfoV21;
import com.ss.view.KitHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private static final String CHAT = "com.example.chat";
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<NotiListener> controller;
    private NotiListener listener;

    @Before
    public void bind() {
        // The builders below post on channel "c", so the channel must exist first.
        app.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("c", "c", NotificationManager.IMPORTANCE_DEFAULT));
        controller = Robolectric.buildService(NotiListener.class).create();
        listener = controller.get();
        // Binding marks the listener as bound and sends ACTION_ON_BIND_UNBIND, which the first
        // test reads as the first broadcast.
        listener.onBind(new Intent());
    }

    @After
    public void unbind() {
        listener.onUnbind(new Intent());
        // The interval is static and a test raises it to 60 s, so it goes back to 0 to keep the
        // next test from skipping its updates.
        NotiListener.setUpdateInterval(0);
    }

    private Notification.Builder notification(String title, int number) {
        Intent open = new Intent(Intent.ACTION_VIEW).setClassName(CHAT, CHAT + ".Conversation");
        return new Notification.Builder(app, "c").setSmallIcon(android.R.drawable.sym_def_app_icon).setContentTitle(title)
                .setNumber(number).setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(app, title.hashCode(), open, PendingIntent.FLAG_IMMUTABLE));
    }

    private StatusBarNotification post(String packageName, int id, Notification notification) throws Exception {
        // The post time grows with the id, so a higher id counts as newer. Key parts are package,
        // id, a null tag and this uid.
        StatusBarNotification sbn = new StatusBarNotification(packageName, packageName, id, null, Process.myUid(), 0,
                notification, Process.myUserHandle(), null, System.currentTimeMillis() + id);
        // The notification has to be in the active list before the listener is told, since the
        // count dump reads that list.
        shadowOf(listener).addActiveNotification(sbn);
        // Broadcasts are counted before posting, so the wait can tell when a new one arrives.
        int updates = countsUpdates();
        listener.onNotificationPosted(sbn);
        awaitUpdateAfter(updates);
        return sbn;
    }

    private int countsUpdates() {
        int n = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (NotiListener.ACTION_ON_UPDATE_COUNTS.equals(intent.getAction())) n++;
        return n;
    }

    /** The dump runs on the listener's worker thread; its broadcast comes back on the main looper. */
    private boolean awaitUpdateAfter(int updates) throws InterruptedException {
        // Polls for up to about a second, letting the main looper run between sleeps so the posted
        // broadcast can be delivered.
        for (int i = 0; i < 100 && countsUpdates() == updates; i++) {
            Thread.sleep(10);
            KitHost.pass(10);
        }
        return countsUpdates() > updates;
    }

    @Test
    public void theListenerCountsPostedNotificationsAndHandsThemOn() throws Exception {
        assertTrue(NotiListener.isListenerBound());
        assertEquals(NotiListener.ACTION_ON_BIND_UNBIND, shadowOf(app).getBroadcastIntents().get(0).getAction());
        StatusBarNotification chat = post(CHAT, 1, notification("Ann", 3).build());
        post(CHAT, 2, notification("Bob", 0).build());
        post("com.example.mail", 1, notification("Invoice", 2).build());
        // The system's own notifications are not counted.
        post("android", 9, notification("USB", 5).build());

        // Ann counts 3 and Bob, with number 0, counts 1, giving 4.
        assertEquals(4, NotiListener.getNotiCount(CHAT, Process.myUserHandle()));
        // 6 = chat's 4 + mail's 2; the "android" package's 5 is left out.
        assertEquals(6, NotiListener.getTotalNotiCount());
        List<StatusBarNotification> list = new ArrayList<>();
        // Both chat notifications match the app's component with group summaries hidden and only
        // clearable ones kept.
        assertEquals(2, NotiCounter.getStatusBarNotifications(new ComponentName(CHAT, CHAT + ".Main"), Process.myUserHandle(), list, true, true));
        assertTrue(NotiCounter.isLaunchable(chat));
        // Bob is the latest because his higher id gave him the later post time.
        assertEquals("Bob", NotiListener.getLatestStatusBarNotification(CHAT, Process.myUserHandle(), true)
                .getNotification().extras.getString(Notification.EXTRA_TITLE));

        // Opening it sends its content intent, and auto-cancel removes it.
        assertTrue(NotiCounter.launchNotificationIntent(chat));
        assertEquals(CHAT + ".Conversation", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Four were active, and auto-cancel took Ann's out, leaving 3.
        assertEquals(3, listener.getActiveNotifications().length);

        // Within the update interval a change does not dump again.
        NotiListener.setUpdateInterval(60_000);
        int updates = countsUpdates();
        listener.onNotificationRemoved(chat);
        // With a 60 s interval the removal sends no new update broadcast, so the wait times out
        // and returns false.
        assertFalse(awaitUpdateAfter(updates));

        listener.onUnbind(new Intent());
        assertFalse(NotiListener.isListenerBound());
        // Unbinding drops all counts to 0, and launching a notification now fails.
        assertEquals(0, NotiListener.getTotalNotiCount());
        assertFalse(NotiCounter.launchNotificationIntent(chat));
    }

    @Test
    public void thePanelShowsAnAppsNotificationsWithTheirActions() throws Exception {
        LauncherActivityInfoV21 info = new LauncherActivityInfoV21(LauncherHost.install(app, CHAT, "Chat"));
        PendingIntent markRead = PendingIntent.getBroadcast(app, 1, new Intent("chat.MARK_READ"), PendingIntent.FLAG_IMMUTABLE);
        // Reply's PendingIntent is mutable so the RemoteInput text can be added to its intent when
        // it is sent.
        PendingIntent reply = PendingIntent.getBroadcast(app, 2, new Intent("chat.REPLY"), PendingIntent.FLAG_MUTABLE);
        post(CHAT, 1, notification("Ann", 1)
                .addAction(new Notification.Action.Builder(null, "Reply", reply).addRemoteInput(new RemoteInput.Builder("text").build()).build())
                .addAction(new Notification.Action.Builder(null, "Mark read", markRead).build()).build());
        StatusBarNotification bob = post(CHAT, 2, notification("Bob", 1).build());

        Activity activity = KitHost.activity();
        List<String> clicks = new ArrayList<>();
        NotificationsPanel panel = new NotificationsPanel(activity, info, new NotificationsPanel.Callback() {
            @Override
            public void onItemClick(StatusBarNotification noti, boolean launched) {
                clicks.add(noti.getNotification().extras.getString(Notification.EXTRA_TITLE) + " " + launched);
            }

            @Override
            public View getCustomOptions(android.content.Context context, NotificationsPanel p) {
                return null;
            }

            @Override
            public AlertDialog.Builder getAlertDialogBuilder() {
                return new AlertDialog.Builder(activity);
            }
        });
        assertTrue(panel.hasItems());
        panel.open("Chat", new ColorDrawable(0xff00ff00), "Open Chat");
        KitHost.pass(100);
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        // The panel is the window added last.
        ViewGroup window = (ViewGroup) windows.getViews().get(windows.getViews().size() - 1);
        ListView rows = window.findViewById(R.id.listItems);
        // Three rows: a first row with the "Open Chat" text, then one row per notification.
        assertEquals(3, rows.getCount());
        assertEquals("Open Chat", ((TextView) rows.getChildAt(0).findViewById(com.ss.view.R.id.text)).getText().toString());

        // Newest first or not, one of the two rows carries Ann's actions.
        ViewGroup actions = row(rows, 1).findViewById(R.id.layoutActions);
        if (actions.getChildAt(0).getVisibility() != View.VISIBLE)
            actions = row(rows, 2).findViewById(R.id.layoutActions);
        assertEquals("Reply", ((TextView) actions.getChildAt(0)).getText().toString());
        // The third action slot is hidden because Ann's notification has only two actions.
        assertEquals(View.GONE, actions.getChildAt(2).getVisibility());
        // Mark read sends its broadcast straight away, while Reply opens a dialog with a text
        // field for the answer.
        actions.getChildAt(1).performClick();
        actions.getChildAt(0).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("On my way");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        KitHost.pass(10);
        List<String> sent = new ArrayList<>();
        Bundle replyText = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            sent.add(intent.getAction());
            // The typed text comes back as RemoteInput results under the "text" key.
            if ("chat.REPLY".equals(intent.getAction())) replyText = RemoteInput.getResultsFromIntent(intent);
        }
        assertTrue(sent.contains("chat.MARK_READ"));
        assertEquals("On my way", replyText.getCharSequence("text").toString());

        // Bob's notification is updated under the same key while the panel is open.
        listener.cancelNotification(bob.getKey());
        post(CHAT, 2, notification("Bob again", 1).build());
        KitHost.pass(100);
        assertTrue((texts(row(rows, 1)) + texts(row(rows, 2))).contains("Bob again"));

        // A tap on a row launches and closes the panel.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        assertEquals(CHAT + ".Main", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(panel.dismiss());

        panel.open("Chat", new ColorDrawable(0xff00ff00), "Open Chat");
        KitHost.pass(100);
        window = (ViewGroup) windows.getViews().get(windows.getViews().size() - 1);
        rows = window.findViewById(R.id.listItems);
        window.findViewById(R.id.btnClearAll).performClick();
        // Clear all cancels every active notification through the listener.
        assertEquals(0, listener.getActiveNotifications().length);
        rows.performItemClick(row(rows, 2), 2, 2);
        // The two row taps leave a single entry in clicks.
        assertEquals(1, clicks.size());
        assertFalse(panel.dismiss());
    }

    private static String texts(View view) {
        // Gathers every TextView's text under the view, depth first, one per line.
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        return texts.toString();
    }

    private static View row(ListView rows, int position) {
        // A row is built fresh from the adapter, so its content is correct even if the ListView
        // has not laid that row out.
        return rows.getAdapter().getView(position, null, rows);
    }

    @Test
    public void thePreferencesShowTheAccessStateAndAskForIt() {
        Activity activity = KitHost.activity();
        NotiSwitchPreference switchPreference = new NotiSwitchPreference(activity, null);
        NotiCheckBoxPreference checkBox = new NotiCheckBoxPreference(activity, null);
        switchPreference.onClick();
        // Clicking the switch preference shows the access message from NotiCounter.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.l_lk_turn_on_listener), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        KitHost.pass(10);
        // OK on that message opens the system's notification-listener settings.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        checkBox.onClick();

        // Access comes and goes as the system binds and unbinds the listener.
        listener.onUnbind(new Intent());
        KitHost.pass(10);
        // Once the listener is unbound, both preferences show as unchecked.
        assertFalse(switchPreference.isChecked() || checkBox.isChecked());
        listener.onBind(new Intent());
        KitHost.pass(10);
        // Binding again turns both preferences back on.
        assertTrue(switchPreference.isChecked() && checkBox.isChecked());
    }
}
