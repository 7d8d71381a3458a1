/*
 * A NumberPreference that stores an int: it reads the persisted int with the XML defaultValue as
 * fallback, truncates on save and reports integer-only input.
 */
package com.ss.utils;

import android.content.Context;
import android.util.AttributeSet;

public class IntegerPreference extends NumberPreference {

	private int defValue = 0;

	public IntegerPreference(Context context) {
		super(context);
	}
	
	public IntegerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(attrs != null) {
			// Finds defaultValue by attribute name; if absent or unparsable the default stays 0.
			for(int i=0;i<attrs.getAttributeCount();i++) {
				if(attrs.getAttributeName(i).equals("defaultValue")) {
					defValue = attrs.getAttributeIntValue(i, 0);
					break;
				}
			}
		}
	}

	@Override
	protected float getValue() {
		return (getPersistedInt(defValue));
	}

	@Override
	protected void onValueChanged(float value) {
		// The cast truncates toward zero, e.g. 2.9 becomes 2 and -2.9 becomes -2.
		persistInt((int)value);
	}

	@Override
	protected boolean integerOnly() {
		return true;
	}
}
