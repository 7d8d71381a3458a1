/*
 * Common view of an app shortcut: who it belongs to (activity, user, id), how it is shown (badged
 * icon, short label), how it is saved to JSON, launching it from a view, and matching it by
 * package and user.
 */
package com.ss.launcher.utils;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.UserHandle;
import android.view.View;

import org.json.JSONObject;

public interface ShortcutInfoCompat {
    ComponentName getActivity();

    UserHandle getUser();

    String getId();

    Drawable getShortcutBadgedIconDrawable(Context context, int iconDpi);

    CharSequence getShortLabel();

    JSONObject toJSONObject();

    void start(Context context, View view);

    boolean isShortcutFrom(CharSequence packageName, UserHandle user);
}
