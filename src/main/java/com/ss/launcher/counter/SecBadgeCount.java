/*
 * On Samsung devices, mirrors per-component badge counts from a content provider into a static map
 * keyed by flattened short component name, which getCount reads. onCreate keeps the context,
 * starts a background refresh and registers an observer whose every change starts another one. The
 * newest finished refresh posts a broadcast through the handler so listeners can re-read counts.
 * onDestroy unregisters the observer, and map writes in the synchronized update share the Updater
 * monitor with getCount's reads.
 */
package com.ss.launcher.counter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import java.util.HashMap;

public class SecBadgeCount {
	public final static String ACTION_ON_UPDATE_SEC_BADGE_COUNTS = "com.ss.launcher.counter.ACTION_ON_UPDATE_SEC_BADGE_COUNTS";
	/**
	 * Returned when no query has yet produced a cursor, when the name matches none of the listed
	 * prefixes, or when no row was ever seen for it.
	 */
	public final static int NO_SUPPORT = -1;	
	
	private final static Uri CONTENT_URI = Uri.parse("content://com.sec.badge/apps");	
	
	private static boolean available;
	private static Context context;
	private static HashMap<String, Integer> mapCount = new HashMap<>();
    private static ContentObserver countObserver;
    private static Thread threadUpdate;
    private static Updater updater = new Updater();
    
	public static void onCreate(Context context, final Handler handler) {
		// This case-insensitive check gates everything: on other makers nothing runs, available
		// stays false and getCount always answers NO_SUPPORT.
		if (Build.MANUFACTURER != null && "samsung".compareToIgnoreCase(Build.MANUFACTURER) == 0) {
			SecBadgeCount.context = context;
			startUpdate(handler);
			countObserver = new ContentObserver(handler) {
    			@Override
    			public void onChange(boolean selfChange) {
    				startUpdate(handler);
    			}
    		};
    		try {
    			context.getContentResolver().registerContentObserver(CONTENT_URI, true, countObserver);
    		} catch (Exception e) {
    			countObserver = null;
    		}
		}
	}
	
    private static void startUpdate(final Handler handler) {
    	// Each call replaces threadUpdate, so only the most recent thread clears it and
    	// broadcasts; older threads still run update, which is synchronized, but stay silent.
    	Thread th = threadUpdate = new Thread() {
			@Override
			public void run() {
				updater.update();
				if (threadUpdate == this) {
					threadUpdate = null;
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (context != null) {
								Intent intent = new Intent(ACTION_ON_UPDATE_SEC_BADGE_COUNTS);
								context.sendBroadcast(intent);
							}
						}
					});
				}
			}
    	};
    	try {
    		th.start();
    	} catch (NullPointerException e) {}
    }
    
	public static void onDestroy() {
		if (countObserver != null) {
			context.getContentResolver().unregisterContentObserver(countObserver);
			countObserver = null;
		}
	}
	
	public static int getCount(String flattenedComponentName) {
		String[] apps = {
			"com.android.email/", "com.samsung.android.email", "com.sds.mysinglesquare", "com.facebook.katana",
		};
		
		if (available && flattenedComponentName != null) {
			for (String app : apps) {
				if (flattenedComponentName.startsWith(app)) {
					// Only components under the listed prefixes are looked up. A key with no row
					// gives NO_SUPPORT rather than 0. Read under the updater's lock, so a refresh on its
					// thread is never seen half done.
					synchronized (updater) {
						return mapCount.containsKey(flattenedComponentName) ? mapCount.get(flattenedComponentName) : NO_SUPPORT;
					}
				}
			}
		}
		return NO_SUPPORT;
	}
	
	private static class Updater {
		synchronized void update() {
			// Known keys drop to 0 before requerying, so components whose rows vanished stop
			// showing old counts; keys are never removed.
			for (String key : mapCount.keySet()) {
				mapCount.put(key, 0);
			}
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(CONTENT_URI, null, null, null, null);
			} catch (Exception e) {
				return;
			}
			if (cursor == null) return;
			
			available = true;
			try {
				if (!cursor.moveToFirst()) {
					return;
				}

				// moveToFirst only tests for an empty result; rewinding to -1 lets the loop's
				// moveToNext begin at the first row.
				cursor.moveToPosition(-1);
				while (cursor.moveToNext()) {
					String packageName = cursor.getString(1);
					String className = cursor.getString(2);
					// Built the same way as callers' names, e.g. package com.facebook.katana with
					// class com.facebook.katana.LoginActivity gives
					// com.facebook.katana/.LoginActivity.
					String key = new ComponentName(packageName, className).flattenToShortString();
					int count = cursor.getInt(3);
					mapCount.put(key, count);
				}

			} catch (Exception e) {
			} finally {
				cursor.close();
			}
		}
	}
	
	private SecBadgeCount() {}
}
