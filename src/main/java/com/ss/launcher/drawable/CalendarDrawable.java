/*
 * Supplies a launcher icon that shows today's day of month for a calendar activity. The activity's
 * meta-data, under the key a subclass returns from getMetaKey, names an array resource whose entry
 * for the day is loaded from that package at the requested density. When no such entry can be
 * used, the activity's normal icon stands in. The overrides serve the DynamicDrawable base,
 * comparing the cached day with today and timing the next check for just after midnight.
 */
package com.ss.launcher.drawable;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;

import com.ss.utils.D;
import com.ss.utils.DynamicDrawable;

import java.util.Calendar;

public abstract class CalendarDrawable extends DynamicDrawable {
    private Drawable drawable;
    /**
     * 0 never matches DAY_OF_MONTH, which runs 1 to 31, so the first check always loads.
     */
    private int drawableDay = 0;
    private ComponentName cmp;
    private int density;

    public CalendarDrawable(Context context, ComponentName cmp, int density) {
        super(context);
        this.cmp = cmp;
        this.density = density;
    }

    @Override
    protected String getPreloadedKey() {
        return cmp.flattenToShortString();
    }

    @Override
    protected boolean shouldUpdate() {
        return getDay() != drawableDay;
    }

    @Override
    protected boolean updateDrawable() {
        // A null load leaves drawable and drawableDay as they were, so the next check tries again.
        int day = getDay();
        if (day != drawableDay) {
            Drawable d = loadDrawable(getContext(), day);
            if (d != null) {
                drawable = d;
                drawableDay = day;
                return true;
            }
        }
        return false;
    }

    @Override
    protected void trimCurrentDrawable() {
        // Bitmap drawables go straight to D.trim; any other kind passes through D.drawableToBitmap
        // first and comes back wrapped in a new BitmapDrawable.
        if (drawable instanceof BitmapDrawable) {
            drawable = D.trim(getContext(), drawable);
        } else if (drawable != null) {
            Bitmap bm = D.drawableToBitmap(drawable);
            drawable = new BitmapDrawable(getContext().getResources(), D.trim(bm));
        }
    }

    @Override
    protected long getNextUpdateDelay() {
        Calendar now = Calendar.getInstance();
        // Milliseconds left until local midnight: at 23:59:30.000 the elapsed part is 86,370,000,
        // so diff is 30,000. The extra 100 ms means a check at that delay finds the day already
        // turned.
        long diff = 86400000L - (now.get(Calendar.HOUR_OF_DAY) * 3600000L + now.get(Calendar.MINUTE) * 60000L + now.get(Calendar.SECOND) * 1000L + now.get(Calendar.MILLISECOND));
        return  diff + 100;
    }

    @Override
    protected Drawable getCurrentDrawable() {
        return drawable;
    }

    private Drawable loadDrawable(Context context, int day) {
        try {
            ActivityInfo ai = context.getPackageManager().getActivityInfo(cmp, PackageManager.GET_META_DATA);
            Bundle metaData = ai.metaData;
            if (metaData == null) return getFallbackDrawable(context);

            int listRes = metaData.getInt(getMetaKey(), 0);
            if (listRes > 0) {
                Resources ras = context.getPackageManager().getResourcesForApplication(cmp.getPackageName());
                TypedArray ta = ras.obtainTypedArray(listRes);
                // Array entries are indexed from 0, so day 1 reads index 0 and day 31 reads index
                // 30; a 0 id falls through to the fallback.
                int drawableRes = ta.getResourceId(day - 1, 0);
                ta.recycle();
                if (drawableRes > 0) {
                    try {
                        Drawable d;
                        // Density-aware lookup exists from API 15 and the theme argument from API
                        // 21; older devices ignore density.
                        if (Build.VERSION.SDK_INT >= 21)
                            d = ras.getDrawableForDensity(drawableRes, density, null);
                        else if (Build.VERSION.SDK_INT >= 15)
                            d = ras.getDrawableForDensity(drawableRes, density);
                        else
                            d = ras.getDrawable(drawableRes);

                        return applyAdaptiveIcon(context, d);
                    } catch (Exception e) {
                        // resource could not be loaded; use the activity icon instead
                        return getFallbackDrawable(context);
                    }
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
        }

        return getFallbackDrawable(context);
    }

    /**
     * Null when the activity no longer resolves, which updateDrawable treats as no change.
     */
    private Drawable getFallbackDrawable(Context context) {
        try {
            return context.getPackageManager().getActivityIcon(cmp);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return null;
    }

    protected abstract String getMetaKey();

    private int getDay() {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }
}
