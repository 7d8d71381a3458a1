/*
 * Base for a slider-like control that holds a float position kept within [lower, upper] and
 * snapped to ticks spaced by interval. Subclasses do the drawing and map input to positions.
 * setPosition clamps the value and calls the listener only when it actually changes. A click opens
 * a dialog fragment that finds the tuner again by its view id in the activity, so editing needs an
 * id and an Activity context. A disabled tuner draws in grays and ignores touches.
 */
package com.ss.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public class Tuner extends View implements View.OnClickListener {

    /**
     * Defaults are range 0 to 100, interval 5, position 50; interval must be non-zero because
     * getTick divides by it.
     */
    protected float lower;
    protected float upper;
    protected float interval;
    protected float position;

    protected int needleSize;
    protected float textSize;

    protected Paint paint;

    /**
     * End labels cached by subclasses while drawing; setRange clears them so the new bounds are
     * shown.
     */
    protected String textLower;
    protected String textUpper;

    private int primeColor;
    private int needleColor;

    private OnPositionChangeListener callback;

    public interface OnPositionChangeListener {

        void onPositionChanged(Tuner tuner, float position);

    }

    public Tuner(Context context) {
        super(context);
        initialize();
    }

    public Tuner(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public Tuner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    private void initialize() {
        Resources resources = getResources();

        lower = 0;
        upper = 100;
        position = 50;
        interval = 5;

        primeColor = getDefaultPrimeColor();
        // holo_red_light from API 14 on, plain opaque red before that.
        needleColor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? resources.getColor(android.R.color.holo_red_light) : 0xFFFF0000;

        needleSize = DpToPixel(30);
        textSize = DpToPixel(25);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(DpToPixel(2));

        setOnClickListener(this);
    }

    private int getDefaultPrimeColor() {
        int color;
        TypedValue tv = new TypedValue();
        // Resolves textColorPrimary to a resource, then reads its colour; the fallback -1 is
        // opaque white as ARGB.
        getContext().getTheme().resolveAttribute(android.R.attr.textColorPrimary, tv, true);
        TypedArray arr = getContext().obtainStyledAttributes(tv.data, new int[] {android.R.attr.textColorPrimary});
        color = arr.getColor(0, -1);
        arr.recycle();
        return color;
    }

    /**
     * Integer math truncates: 30dp at 480 dpi gives 30*480/160 = 90px.
     */
    protected int DpToPixel(int dp) {
        return dp * getResources().getDisplayMetrics().densityDpi / 160 ;
    }

    public void setOnPositionChangeListener(OnPositionChangeListener listener) {
        this.callback = listener;
    }

    /**
     * Values arrive as ints but are stored as floats; position is not clamped again here.
     */
    public void setRange(int lower, int upper, int interval) {
        this.lower = lower;
        this.upper = upper;
        this.interval = interval;

        this.textLower = null;
        this.textUpper = null;

        invalidate();
    }

    public void setPrimeColor(int color) {
        primeColor = color;
        invalidate();
    }

    public void setNeedleColor(int color) {
        needleColor = color;
        invalidate();
    }

    protected int resolvePrimeColor() {
        return isEnabled() ? primeColor : Color.GRAY;
    }

    protected int resolveNeedleColor() {
        return isEnabled() ? needleColor : Color.DKGRAY;
    }

    public float getPosition() {
        return position;
    }

    /**
     * Clamps first, so 130 in a range of 0 to 100 becomes 100. An unchanged result neither redraws
     * nor calls the listener.
     */
    public void setPosition(float position) {
        if (position < lower) {
            position = lower;
        } else if (position > upper) {
            position = upper;
        }
        if (this.position != position) {
            this.position = position;
            invalidate();
            if (callback != null) {
                callback.onPositionChanged(this, position);
            }
        }
    }

    /**
     * Rounds to the nearest tick counted from lower, with halves going up: with lower 0 and
     * interval 5, 12.4 gives 12.4/5 = 2.48, quotient 2, fraction 0.48, so 10; 12.5 gives 15.
     */
    protected float getTick(float position) {
        float quotient = (float)(int)((position - lower) / interval);
        return lower + interval * ((position - lower) / interval - quotient < 0.5f ? quotient : quotient + 1);
    }

    protected boolean isEditable() {
        // The dialog finds the tuner again by this id in the activity, so the id must resolve
        // there.
        return getContext() instanceof Activity && getId() != View.NO_ID && ((Activity) getContext()).findViewById(getId()) != null;
    }

    @Override
    public void onClick(View v) {
        if (isEditable()) {
            EditPositionDlgFragment dlg = new EditPositionDlgFragment();
            Bundle args = new Bundle();
            // Only the id is passed, so the dialog can find the tuner again after being recreated.
            args.putInt(EditPositionDlgFragment.ARG_TUNER_ID, getId());
            dlg.setArguments(args);
            dlg.show(((Activity) getContext()).getFragmentManager(), dlg.getClass().getName());
        }
    }

    public static class EditPositionDlgFragment extends DialogFragment {

        public static final String ARG_TUNER_ID = "tunerId";

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            @SuppressLint("InflateParams") final View view = View.inflate(getActivity(), R.layout.l_kit_dlg_int_input, null);
            final EditText editText = (EditText)view.findViewById(R.id.editValue);
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);

            // Whole values are shown without a fraction: 50.0 shows "50", and 12.5 shows "12.5".
            float position = getTuner().getPosition();
            int intPosition = (int)position;
            if (intPosition == position) {
                editText.setText(Integer.toString(intPosition));
            } else {
                editText.setText(Float.toString(position));
            }

            builder.setView(view);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Empty input means 0, which setPosition then clamps; text that cannot be
                        // parsed is dropped and the position stays.
                        float pos = editText.getText().length() == 0 ? 0 : Float.parseFloat(editText.getText().toString());
                        getTuner().setPosition(pos);
                    } catch (Exception ignored) {
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            return builder.create();
        }

        private Tuner getTuner() {
            return (Tuner)getActivity().findViewById(getArguments().getInt(ARG_TUNER_ID));
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returns false while disabled without dispatching, so no touch handling runs.
        return isEnabled() && super.dispatchTouchEvent(ev);
    }

}
