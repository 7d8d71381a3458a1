/*
 * Keeps a snapshot of the device's active notifications and answers badge count and lookup queries
 * from it. The bound service instance sits in a static field, so the static queries return zero or
 * null while the service is unbound. Posted and removed events push a dump task that refetches the
 * snapshot at most once per update interval and then broadcasts ACTION_ON_UPDATE_COUNTS so clients
 * query again. Binding and unbinding also refresh the cached dialer and SMS package lists, and a
 * call app that has no notification of its own falls back to the telecom package's notifications.
 */
package com.ss.launcher.counter;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.UserHandle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.ss.utils.SyncTaskThread;

import java.util.LinkedList;
import java.util.List;

public class NotiListener extends NotificationListenerService {
	/**
	 * Sent on bind and unbind so that receivers can read isListenerBound again.
	 */
	public static final String ACTION_ON_BIND_UNBIND = "com.ss.launcher.counter.ACTION_ON_BIND_UNBIND";

	/**
	 * Sent after the snapshot is refetched or cleared, telling clients to query the counts again.
	 */
	public static final String ACTION_ON_UPDATE_COUNTS = "com.ss.launcher.counter.ACTION_ON_UPDATE_COUNTS";
	private static final String PACKAGE_TELECOM = "com.android.server.telecom";
	private static final boolean AT_LEAST_LOLLIPOP = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

	/**
	 * Set in onBind and cleared in onUnbind; a non-null value means the service is bound.
	 */
	private static NotiListener instance;
	/**
	 * Shared snapshot that all static queries read; it is null while unbound or after a failed
	 * fetch.
	 */
	private static StatusBarNotification[] listDump;
	private static long lastUpdated;
	/**
	 * With the default of 0, every pushed dump refetches, because lastUpdated + 0 is never after
	 * the current time.
	 */
	private static long updateInterval;

	/**
	 * Reused digit accumulator for getCount, so it is not reallocated for each notification.
	 */
	private StringBuffer buf;

	private SyncTaskThread syncTaskThread = new SyncTaskThread();
	private SyncTaskThread.SyncTask dump = new SyncTaskThread.SyncTask() {
		private boolean updated;

		@Override
		public void preRunInBackground() {
			// Throttle example: with an interval of 5000 and a last fetch at 10000, a dump at
			// 12000 sees 15000 > 12000, skips the fetch and leaves postedOrRemoved true.
			if (lastUpdated + updateInterval <= System.currentTimeMillis()) {
				try {
					listDump = getActiveNotifications();
				} catch (Exception e) {
					// A failed fetch leaves no snapshot, so every count reads as zero until the
					// next successful fetch.
					listDump = null;
				}

				lastUpdated = System.currentTimeMillis();
				updated = true;
				// The snapshot is current now, so setUpdateInterval has no pending change to
				// retry.
				postedOrRemoved = false;
			} else
				updated = false;
		}

		@Override
		public void run() {
			// The broadcast goes out only when this pass actually refetched.
			if (updated)
				sendBroadcast(new Intent(ACTION_ON_UPDATE_COUNTS));
		}
	};
	/**
	 * True when an event arrived since the last fetch; setUpdateInterval uses it to re-push a dump
	 * that the throttle skipped.
	 */
	private boolean postedOrRemoved;
	private Handler handler = new Handler();

	private static LinkedList<CharSequence> callAppPackages;
	private static LinkedList<CharSequence> smsAppPackages;

	public NotiListener() {
	}

	public static boolean isListenerBound() {
		return instance != null;
	}

	/**
	 * Changing the interval re-pushes the dump only if a change is still pending, so a skipped
	 * refresh can happen under the new interval.
	 */
	public static void setUpdateInterval(long value) {
		updateInterval = value;

		NotiListener current = instance;
		if (current != null && current.postedOrRemoved)
			current.syncTaskThread.push(current.dump);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Set before updateCallAndSmsApps, which only fills the package lists while instance is
		// non-null.
		instance = this;

		updateCallAndSmsApps();

		sendBroadcast(new Intent(ACTION_ON_BIND_UNBIND));

		// Refresh the notification list shortly after binding.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				postedOrRemoved = true;
				syncTaskThread.push(dump);
			}
		}, 1000);

		Log.d("NotiListener","onBind called!");

		return super.onBind(intent);
	}


	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);

		postedOrRemoved = true;
		syncTaskThread.push(dump);

		Log.d("NotiListener","onRebind called!");
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Ordering: instance is cleared before updateCallAndSmsApps so both package lists become
		// null, then the snapshot is dropped before the broadcasts so clients read zero.
		syncTaskThread.cancel(dump);

		instance = null;

		updateCallAndSmsApps();
		listDump = null;

		sendBroadcast(new Intent(ACTION_ON_UPDATE_COUNTS));
		sendBroadcast(new Intent(ACTION_ON_BIND_UNBIND));

		Log.d("NotiListener","onUnbind called!");

		return super.onUnbind(intent);
	}

	@Override
	public void onNotificationPosted(StatusBarNotification statusBarNotification) {
		// Only clearable or media-session notifications trigger a refresh, but any removal does,
		// so the counts also drop when an unclearable notification goes away.
		if (statusBarNotification.isClearable() || hasMediaSession(statusBarNotification)) {
			if (isMeaningless(statusBarNotification))
				return;

			postedOrRemoved = true;
			syncTaskThread.push(dump);
		}
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification statusBarNotification) {
		postedOrRemoved = true;
		syncTaskThread.push(dump);
	}

	private static boolean isMeaningless(StatusBarNotification statusBarNotification) {
		// Notifications from the system "android" package are treated as noise and never counted.
		if ("android".equals(statusBarNotification.getPackageName()))
			return true;

		return false;
	}

	private static boolean hasMediaSession(StatusBarNotification n) {
		// EXTRA_MEDIA_SESSION exists only from Lollipop, so older versions always report false.
		return AT_LEAST_LOLLIPOP
				&& n.getNotification().extras.get(Notification.EXTRA_MEDIA_SESSION) != null;
	}

	private static boolean isGroupSummary(StatusBarNotification n) {
		// FLAG_GROUP_SUMMARY is checked only from API 20.
		return Build.VERSION.SDK_INT >= 20
				&& (n.getNotification().flags & Notification.FLAG_GROUP_SUMMARY) == Notification.FLAG_GROUP_SUMMARY;
	}

	/**
	 * Counts the entries in all that share sbn's package and, from Lollipop, its group key; sbn
	 * itself is included when it is in all.
	 */
	private static int countFor(StatusBarNotification sbn, StatusBarNotification[] all) {
		int c = 0;

		for (StatusBarNotification s : all) {
			if (AT_LEAST_LOLLIPOP) {
				if (TextUtils.equals(sbn.getPackageName(), s.getPackageName())
						&& TextUtils.equals(sbn.getGroupKey(), s.getGroupKey()))
					c++;
			} else {
				if (TextUtils.equals(sbn.getPackageName(), s.getPackageName()))
					c++;
			}
		}

		return c;
	}

	private static boolean shouldSkip(StatusBarNotification n, StatusBarNotification[] all) {
		// Example: a package posts a summary and two children in one group, so countFor gives 3 >
		// 1 and the summary is skipped, while the children count. A lone summary gives 1 and is
		// kept. Before M, a notification with icon 0 is also skipped.
		return !n.isClearable() || isMeaningless(n) || (isGroupSummary(n) && countFor(n, all) > 1)
				|| (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && n.getNotification().icon == 0);
	}

	/**
	 * Sums getCount over entries that shouldSkip keeps; an exception on one entry is swallowed so
	 * the rest are still counted.
	 */
	protected static int getTotalNotiCount() {
		int cnt = 0;

		try {
			if (instance != null) {
				if (listDump != null) {
					for (StatusBarNotification o : listDump) {
						try {
							if (!shouldSkip(o, listDump))
								cnt += instance.getCount(o);
						} catch (Exception e) {
						}
					}
				}
			}
		} catch (Exception e) {
		}

		return cnt;
	}

	protected static int getNotiCount(CharSequence pkg, UserHandle userHandle) {
		int cnt = 0;

		try {
			if (instance != null) {
				if (listDump != null) {
					for (StatusBarNotification o : listDump) {
						try {
							// The user match applies only from Lollipop, because older versions
							// have no per-user notifications.
							if (TextUtils.equals(o.getPackageName(), pkg) && (!AT_LEAST_LOLLIPOP || equals(o.getUser(), userHandle))
									&& !shouldSkip(o, listDump))
								cnt += instance.getCount(o);
						} catch (Exception e) {
						}
					}

					// If no noti has been retrieved for call app, get missed call count
					if (cnt == 0 && isCallApp(pkg))
						cnt = getNotiCount(PACKAGE_TELECOM, userHandle);
				}
			}
		} catch (Exception e) {
		}

		return cnt;
	}

	/**
	 * Unlike the count queries, this does not require instance and does not use getCount. Each
	 * match adds one. Pass l as null to only count. Each filter applies only when its flag is set.
	 */
	static int getSBNs(ComponentName componentName, UserHandle target, List<StatusBarNotification> l,
			boolean hideGroupSummaries, boolean clearableOnly) {
		int cnt = 0;

		try {
			if (listDump != null) {
				for (StatusBarNotification o : listDump) {
					if ((!clearableOnly || o.isClearable()) && !(hideGroupSummaries && isGroupSummary(o) && countFor(o, listDump) > 1)
							&& (!AT_LEAST_LOLLIPOP || equals(o.getUser(), target)) && o.getPackageName().equals(componentName.getPackageName())) {
						if (l != null)
							l.add(o);

						cnt++;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}

		return cnt;
	}

	static StatusBarNotification getLatestStatusBarNotification(CharSequence pkg, UserHandle userHandle, boolean skipUnshowns) {
		try {
			if (instance != null && listDump != null) {
				StatusBarNotification found = null;

				for (int i = 0; i < listDump.length; i++) {
					StatusBarNotification o = listDump[i];

					// Keeps the newest matching entry by post time; on a tie the earlier array
					// entry wins because the comparison is strict.
					if (TextUtils.equals(o.getPackageName(), pkg) && (!AT_LEAST_LOLLIPOP || equals(o.getUser(), userHandle))
							&& (!skipUnshowns || !shouldSkip(o, listDump)) && (found == null || o.getPostTime() > found.getPostTime()))
						found = o;
				}

				// If no noti has been retrieved for call app, get missed call
				if (found == null && isCallApp(pkg))
					found = getLatestStatusBarNotification(PACKAGE_TELECOM, userHandle, skipUnshowns);

				return found;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * If pkg and userHandle are both null, a notification from any package matches, as long as its
	 * ticker text is not empty.
	 */
	static StatusBarNotification getLatestStatusBarNotificationWithTicker(CharSequence pkg, UserHandle userHandle) {
		try {
			if (instance != null && listDump != null) {
				StatusBarNotification ret = null;

				for (StatusBarNotification o : listDump) {
					if (!TextUtils.isEmpty(o.getNotification().tickerText)
							&& ((pkg == null && userHandle == null) || (TextUtils.equals(o.getPackageName(), pkg)
							&& (!AT_LEAST_LOLLIPOP || equals(o.getUser(), userHandle)))) && (ret == null || o.getPostTime() > ret.getPostTime()))
						ret = o;
				}

				// If no noti has been retrieved for call app, get missed call
				if (ret == null && isCallApp(pkg))
					ret = getLatestStatusBarNotificationWithTicker(PACKAGE_TELECOM, userHandle);

				return ret;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Null-aware equality: two nulls match, and a null never matches a non-null handle.
	 */
	private static boolean equals(UserHandle a, UserHandle b) {
		if (a != null)
			return a.equals(b);

		return b == null;
	}

	static boolean launchNotificationIntent(StatusBarNotification notification) {
		try {
			if (instance != null) {
				// A missing contentIntent throws here, is caught, and the method returns false.
				notification.getNotification().contentIntent.send();

				// Auto-cancel notifications are removed after launching.
				if ((notification.getNotification().flags & Notification.FLAG_AUTO_CANCEL) == Notification.FLAG_AUTO_CANCEL) {
					cancelNotification(notification);
				}

				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	static void cancelNotification(StatusBarNotification notification) {
		if (instance != null) {
			// Before Lollipop, cancellation needs package, tag and id; later the key alone
			// identifies the notification.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
				instance.cancelNotification(notification.getPackageName(), notification.getTag(), notification.getId());
			else
				instance.cancelNotification(notification.getKey());
		}
	}

	/**
	 * From M, and for all other packages, the result is number, or 1 when number is below 1. Below
	 * M, two specific messaging packages with no number get their layout inflated and read. Any
	 * failure falls through to the default.
	 */
	private int getCount(StatusBarNotification statusBarNotification) {
		Notification n = statusBarNotification.getNotification();

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			String pkg = statusBarNotification.getPackageName();
			boolean isViber = pkg.equals("com.viber.voip");

			if (isViber || pkg.equals("com.whatsapp")) {
				if (n.number >= 1)
					return n.number;

				try {
					RemoteViews views = n.bigContentView;
					if (views == null)
						views = n.contentView;

					LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
					ViewGroup l = (ViewGroup) inflater.inflate(views.getLayoutId(), null);
					views.reapply(getApplicationContext(), l);

					String s = getTheLastTextViewString(l);
					// The first package's last text must parse as a whole integer; otherwise the
					// exception falls through to the default.
					if (isViber)
						return Integer.parseInt(s);
					else {
						int highest = 1;

						// For WhatsApp, take the highest number found in the text.
						if (buf == null)
							buf = new StringBuffer();
						else
							buf.delete(0, buf.length());

						// Example: "5 messages from 3 chats" yields digit runs 5 and 3, so 5 is
						// returned; text with no digits returns 1.
						if (s != null) {
							for (int j = 0; j < s.length(); j++) {
								char c = s.charAt(j);
								if (Character.isDigit(c))
									buf.append(c);
								else {
									if (buf.length() > 0) {
										int num = Integer.parseInt(buf.toString());
										if (num > highest)
											highest = num;

										buf.delete(0, buf.length());
									}
								}
							}
						}

						// Flushes a run that ends the string, e.g. the 34 in "12 new 34".
						if (buf.length() > 0) {
							int num = Integer.parseInt(buf.toString());
							if (num > highest)
								highest = num;
						}

						return highest;
					}
				} catch (Exception e) {
				}
			}
		}

		return Math.max(1, n.number);
	}

	/**
	 * Walks the children from last to first, recursing into groups, and returns the first
	 * non-empty text found, which is the last one in layout order. Returns null if there is none.
	 */
	private String getTheLastTextViewString(ViewGroup parent) {
		for (int i = parent.getChildCount() - 1; i >= 0; i--) {
			View view = parent.getChildAt(i);

			if (view instanceof TextView) {
				String s = ((TextView) view).getText().toString();
				if (!TextUtils.isEmpty(s))
					return s;
			} else if (view instanceof ViewGroup) {
				String s = getTheLastTextViewString((ViewGroup) view);
				if (s != null)
					return s;
			}
		}

		return null;
	}

	/**
	 * Called on bind and unbind; while unbound both lists are null, so the call-app fallback and
	 * isGoodForNotiIcons see no call or SMS apps.
	 */
	static void updateCallAndSmsApps() {
		if (instance != null) {
			callAppPackages = instance.getStockCallAppPackages();
			smsAppPackages = instance.getSmsAppPackages();
		} else
			callAppPackages = smsAppPackages = null;
	}

	public static boolean isGoodForNotiIcons(CharSequence pkg) {
		// True only from M, and only for dialer, SMS or one mail package.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
				(isCallApp(pkg) || isSmsApp(pkg) || TextUtils.equals("com.google.android.gm", pkg));
	}

	private static boolean isCallApp(CharSequence pkg) {
		LinkedList<CharSequence> packages = callAppPackages;
		return packages != null && packages.contains(pkg);
	}

	private static boolean isSmsApp(CharSequence pkg) {
		LinkedList<CharSequence> packages = smsAppPackages;
		return packages != null && packages.contains(pkg);
	}

	/**
	 * Only system apps that resolve ACTION_DIAL count as stock dialers; duplicate packages are
	 * added once.
	 */
	private LinkedList<CharSequence> getStockCallAppPackages() {
		LinkedList<CharSequence> list = new LinkedList<>();
		Intent intent = new Intent(Intent.ACTION_DIAL);
		PackageManager pm = getPackageManager();

		if (list.size() == 0) {
			List<ResolveInfo> homeInfoList = pm.queryIntentActivities(intent, 0);
			for (ResolveInfo ri : homeInfoList) {
				if (ri != null && ri.activityInfo != null && ri.activityInfo.applicationInfo != null &&
						(ri.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
					String pkg = ri.activityInfo.applicationInfo.packageName;
					if (!list.contains(pkg))
						list.add(pkg);
				}
			}
		}

		return list;
	}

	/**
	 * Any app that resolves an SMS send-to intent is included, not only system apps.
	 */
	private LinkedList<CharSequence> getSmsAppPackages() {
		LinkedList<CharSequence> list = new LinkedList<>();
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:000"));
		PackageManager pm = getPackageManager();

		if (list.size() == 0) {
			List<ResolveInfo> homeInfoList = pm.queryIntentActivities(intent, 0);
			for (ResolveInfo ri : homeInfoList) {
				if (ri != null && ri.activityInfo != null && ri.activityInfo.applicationInfo != null) {
					String pkg = ri.activityInfo.applicationInfo.packageName;
					if (!list.contains(pkg))
						list.add(pkg);
				}
			}
		}

		return list;
	}
}
