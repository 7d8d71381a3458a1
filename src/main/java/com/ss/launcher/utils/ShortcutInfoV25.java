/*
 * Wraps a platform ShortcutInfo (API 25 launcher shortcuts) and makes it storable. toJSONObject
 * writes the activity, the user id when that user is not the current one, and the shortcut id.
 * fromJSONObject reads those keys back and finds the live shortcut again through Launcher.
 * Launching goes through LauncherApps, using the tapped view's screen bounds as the source
 * rectangle.
 */
package com.ss.launcher.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.UserHandle;
import android.view.View;
import android.widget.Toast;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShortcutInfoV25 implements ShortcutInfoCompat {
    private ShortcutInfo info;

    public ShortcutInfoV25(ShortcutInfo info) {
        this.info = info;
    }

    @Override
    public String getId() {
        return info.getId();
    }

    @Override
    public void start(Context context, View view) {
        LauncherApps la = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        // For a view at (100, 200) on screen sized 50 by 60, the bounds become Rect(100, 200, 150,
        // 260); a null view gives no bounds.
        Rect sourceBounds = null;
        if (view != null) {
            int[] ii = new int[2];
            view.getLocationOnScreen(ii);
            sourceBounds = new Rect(ii[0], ii[1], ii[0] + view.getWidth(), ii[1] + view.getHeight());
        }
        try {
            la.startShortcut(info, sourceBounds, null);
        } catch (Exception e) {
            // Start failures are not thrown; they are shown as a long toast with the exception
            // message.
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("a", info.getActivity().flattenToShortString());
            UserHandle user = info.getUserHandle();
            // The user is stored only when it is not the current one, so records for the current
            // user have no u key, and fromJSONObject leaves their user null.
            if (!Launcher.getInstance().isCurrentUser(user)) {
                // UserHandle.writeToParcel writes the handle as its user id int, so reading the
                // first int back gives that numeric id.
                Parcel parcel = Parcel.obtain();
                parcel.setDataPosition(0);
                UserHandle.writeToParcel(user, parcel);
                parcel.setDataPosition(0);

                json.put("u", parcel.readInt());

                parcel.recycle();
            }
            json.put("i", info.getId());
        } catch (JSONException e) {
            // A JSON error is only logged, so the returned object may hold only the keys written
            // before the error.
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public ComponentName getActivity() {
        return info.getActivity();
    }

    @Override
    public UserHandle getUser() {
        return info.getUserHandle();
    }

    @Override
    public Drawable getShortcutBadgedIconDrawable(Context context, int iconDpi) {
        try {
            return Launcher.getInstance().getLauncherApps(context).getShortcutBadgedIconDrawable(info, iconDpi);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public CharSequence getShortLabel() {
        return info.getShortLabel();
    }

    @Override
    public boolean isShortcutFrom(CharSequence packageName, UserHandle user) {
        Launcher launcher = Launcher.getInstance();
        // Both sides go through getSafeUser before equals, so they match whenever getSafeUser maps
        // them to the same handle.
        return getActivity().getPackageName().equals(packageName) && launcher.getSafeUser(user).equals(launcher.getSafeUser(getUser()));
    }

    protected static ShortcutInfoV25 fromJSONObject(Context context, JSONObject json) {
        try {
            // The a value was written with flattenToShortString, and unflattenFromString accepts
            // that short form, expanding a leading dot against the package.
            ComponentName cn = ComponentName.unflattenFromString(json.getString("a"));
            UserHandle user = null;
            if (json.has("u")) {
                Parcel parcel = Parcel.obtain();
                parcel.setDataPosition(0);
                // Reverses toJSONObject: the stored int is written into a parcel and read back as
                // a UserHandle.
                parcel.writeInt(json.getInt("u"));
                parcel.setDataPosition(0);
                user = UserHandle.readFromParcel(parcel);

                parcel.recycle();
            }

            // The shortcut is not rebuilt from JSON. Instead, the live list for that activity and
            // user is fetched and searched for the stored id, so a shortcut that no longer exists
            // gives null.
            List<ShortcutInfo> infoList = Launcher.getInstance().getShortcutsV25(context, cn, user, true);
            if (infoList != null) {
                String id = json.getString("i");
                for (ShortcutInfo info : infoList) {
                    if (info.getId().equals(id))
                        return new ShortcutInfoV25(info);
                }
            }
        } catch (Exception ignored) {
        }

        // Reached when the list is null, when no id matches, or when any exception occurs, such as
        // a missing key.
        return null;
    }
}
