/*
 * Edits a float within a lower and upper bound, with the value itself owned by a subclass through
 * getValue and onValueChanged. The summary shows the value and unit unless a summary was given in
 * XML. onClick opens a dialog with a text field and a Tuner kept in step: moving the tuner
 * rewrites the text, and typing moves the tuner while its listener is detached so the two don't
 * feed back into each other. OK parses the text, clamps it to the range and reports it.
 */
package com.ss.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ss.view.R;
import com.ss.view.Tuner;

public abstract class NumberPreference extends Preference {

    /**
     * Until init runs the range is 0 to 100 with a step of 5.
     */
    private int lower;
    private int upper = 100;
    private int interval = 5;
    /**
     * Only the attribute constructor sets this, so the context-only constructor always produces
     * the generated summary.
     */
    private boolean hasTextSummary;

    public NumberPreference(Context context) {
        super(context);
    }

    public NumberPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        hasTextSummary = !TextUtils.isEmpty(getSummary());
    }

    /**
     * A non-positive interval is derived from a twentieth of the span: span 100 gives 5, 60 gives
     * 3, 10 gives 0 which becomes 1, 140 gives 7 capped at 5, and from 10 upward it is rounded
     * down to a multiple of ten, so 2500 gives 125 and then 120.
     */
    public void init(int lower, int upper, int interval) {
        this.lower = lower;
        this.upper = upper;
        if (interval <= 0) {
            interval = (upper - lower) / 20;
            if (interval <= 0) {
                interval = 1;
            } else if (interval < 10) {
                if (interval > 5) {
                    interval = 5;
                }
            } else {
                interval -= interval % ((interval / 10) * 10);
            }
        }
        this.interval = interval;
    }

    protected void update() {
        if (!hasTextSummary) {
            setSummary(floatToString(getValue()) + " " + getUnit());
        }
    }

    protected int getLower() {
        return lower;
    }

    protected int getUpper() {
        return upper;
    }

    protected int getInterval() {
        return interval;
    }

    /**
     * Picks the first step from 2, 5, 10, 20, 50 up to 1000 for which the span divided by the step
     * is under ten, and beyond that a tenth of the span; span 30 gives 5 and span 15000 gives
     * 1500.
     */
    protected int suggestInterval() {
        int dist = upper - lower;
        if (dist / 2 < 10) {
            return 2;
        } else if (dist / 5 < 10) {
            return 5;
        }

        int i = dist / 10;
        if (i < 10) {
            return 10;
        } else if (dist / 20 < 10) {
            return 20;
        } else if (dist / 50 < 10) {
            return 50;
        } else if (dist / 100 < 10) {
            return 100;
        } else if (dist / 200 < 10) {
            return 200;
        } else if (dist / 500 < 10) {
            return 500;
        } else if (dist / 1000 < 10) {
            return 1000;
        } else {
            return i;
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        update();
        return super.onCreateView(parent);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        update();
    }

    @Override
    protected void onClick() {
        View view = View.inflate(getThemeContext(), R.layout.l_kit_dlg_edit_number, null);
        final EditText editValue = (EditText) view.findViewById(R.id.editValue);
        // The integer type replaces the layout's input type, and the signed flag is added
        // afterwards so a minus sign can be typed whenever the range reaches below zero.
        if (integerOnly()) {
            editValue.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        if (getLower() < 0) {
            editValue.setInputType(editValue.getInputType() | InputType.TYPE_NUMBER_FLAG_SIGNED);
        }
        editValue.setText(floatToString(getValue()));
        final Tuner tuner = (Tuner) view.findViewById(R.id.tuner);
        tuner.setRange(getLower(), getUpper(), getInterval());
        tuner.setPosition(getValue());
        // The tuner is only a slider here; taps on it do nothing.
        tuner.setOnClickListener(null);
        tuner.setClickable(false);
        final Tuner.OnPositionChangeListener listener = new Tuner.OnPositionChangeListener() {
            @Override
            public void onPositionChanged(Tuner tuner, float position) {
                editValue.setText(floatToString(position));
            }
        };
        tuner.setOnPositionChangeListener(listener);
        editValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The listener is removed while the tuner is moved from code, otherwise its
                // callback would rewrite the text being typed; text that does not parse moves the
                // tuner to the lower bound.
                tuner.setOnPositionChangeListener(null);
                try {
                    tuner.setPosition(Float.parseFloat(s.toString()));
                } catch (Exception e) {
                    tuner.setPosition(getLower());
                }
                tuner.setOnPositionChangeListener(listener);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        
        AlertDialog.Builder builder = getAlertDialogBuilder(getTitle(), view);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String text = editValue.getText().toString();
                float value;
                try {
                    // Empty text counts as 0, and the clamp below then moves it into range: with
                    // range 10 to 50, empty becomes 10 and "75" becomes 50.
                    value = TextUtils.isEmpty(text) ? 0 : Float.parseFloat(text);
                } catch (NumberFormatException e) {
                    // Incomplete input such as "-" or "." is treated like empty input
                    value = 0;
                }
                value = Math.min(getUpper(), Math.max(getLower(), value));
                onValueChanged(value);
                update();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    protected Context getThemeContext() {
        return getContext();
    }

    protected AlertDialog.Builder getAlertDialogBuilder(CharSequence title, View view) {
        return new AlertDialog.Builder(getContext()).setTitle(title).setView(view);
    }

    /**
     * Whole values print without a fraction, so 3.0 gives "3" and 2.5 gives "2.5"; values beyond
     * int range fail the comparison after the cast and use Float.toString.
     */
    private static String floatToString(float value) {
        int ivalue = (int)value;
        if (ivalue == value) {
            return Integer.toString(ivalue);
        } else {
            return Float.toString(value);
        }
    }

    protected String getUnit() {
        return "";
    }

    protected abstract float getValue();

    /**
     * Receives the clamped value from the dialog; update runs right after, so getValue should
     * already return it.
     */
    protected abstract void onValueChanged(float value);
    
    protected boolean integerOnly() {
        return false;
    }
}
