/*
 * A number preference whose stored value is in dp while the value it shows is in device pixels:
 * getValue scales the persisted float up by densityDpi / 160, and onValueChanged divides by the
 * same factor before saving. It reads its default from the defaultValue XML attribute as a float
 * and allows only whole numbers.
 */
package com.ss.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

public class DipPreference extends NumberPreference {

    private int lower, upper, interval;
    private float defValue = 0;

    public DipPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if (attrs.getAttributeName(i).equals("defaultValue")) {
                    defValue = attrs.getAttributeFloatValue(i, 0);
                    break;
                }
            }
        }

    }

    @Override
    public void init(int l, int u, int interval) {
        // The base class works out a non-positive interval from the range.
        super.init(l, u, interval);
        lower = l;
        upper = u;
        // Reads the interval back from the base class, so getInterval returns the value the base
        // computed rather than the raw argument.
        this.interval = super.getInterval();
    }

    @Override
    protected float getValue() {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // e.g. 10 stored on a 480 dpi screen reads as 10 * 480 / 160 = 30.
        return getPersistedFloat(defValue) * metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
    }

    @Override
    protected void onValueChanged(float value) {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // Inverse of getValue: 30 chosen at 480 dpi is saved as 30 * 160 / 480 = 10.
        persistFloat(value * DisplayMetrics.DENSITY_DEFAULT / metrics.densityDpi);
    }

    @Override
    protected int getLower() {
        return lower;
    }

    @Override
    protected int getUpper() {
        return upper ;
    }

    @Override
    protected int getInterval() {
        return interval;
    }

    @Override
    protected boolean integerOnly() {
        return true;
    }
}
