/*
 * Calendar icon variant that reads its day array from the KEY_NOVA_CALENDAR_ICON meta-data entry.
 * hasDynamicIcon checks an activity for that entry and is false when the activity has no meta-data
 * at all.
 */
package com.ss.launcher.drawable;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;

public class NovaCalendarDrawable extends CalendarDrawable {
    private static final String KEY_NOVA_CALENDAR_ICON = "com.teslacoilsw.launcher.calendarIconArray";

    public static boolean hasDynamicIcon(ActivityInfo ai) {
        return ai.metaData != null && ai.metaData.containsKey(KEY_NOVA_CALENDAR_ICON);
    }

    public NovaCalendarDrawable(Context context, ComponentName cmp, int density) {
        super(context, cmp, density);
    }

    @Override
    protected String getMetaKey() {
        return KEY_NOVA_CALENDAR_ICON;
    }
}
