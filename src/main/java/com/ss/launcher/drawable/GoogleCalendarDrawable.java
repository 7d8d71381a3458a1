/*
 * Calendar icon variant whose day-indexed array is named by the KEY_GOOGLE_CALENDAR_ICONS
 * meta-data entry. hasDynamicIcon lets callers test an activity for that key before building one,
 * and it is false when the activity has no meta-data.
 */
package com.ss.launcher.drawable;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;

public class GoogleCalendarDrawable extends CalendarDrawable {
    private static final String KEY_GOOGLE_CALENDAR_ICONS= "com.google.android.calendar.dynamic_icons";

    public static boolean hasDynamicIcon(ActivityInfo ai) {
        return ai.metaData != null && ai.metaData.containsKey(KEY_GOOGLE_CALENDAR_ICONS);
    }

    public GoogleCalendarDrawable(Context context, ComponentName cmp, int density) {
        super(context, cmp, density);
    }

    @Override
    protected String getMetaKey() {
        return KEY_GOOGLE_CALENDAR_ICONS;
    }
}
