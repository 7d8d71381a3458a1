/*
 * Round button whose background selector is tinted by multiplying it with one color, read from a
 * color XML attribute or set in code. It grows to 110% while focused and shrinks back when focus
 * leaves.
 */
package com.ss.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

public class FloatingButton extends ImageView implements View.OnFocusChangeListener {

	private int btnColor = 0xff888888;

	public FloatingButton(Context context) {
		super(context);
		init(null);
	}

	public FloatingButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public FloatingButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		Drawable bg = getContext().getResources().getDrawable(R.drawable.l_kit_bg_selector_floating_button);
		// setBackground exists only from API 16; mutate() gives this view its own drawable state,
		// so the color filter does not tint other users of the same resource.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			setBackgroundDrawable(bg.mutate());
		} else {
			setBackground(bg.mutate());
		}

		if (attrs != null){
			for (int i = 0; i < attrs.getAttributeCount(); i++) {
				// The attribute is matched by name alone, in any namespace. A value starting with
				// @ is parsed as a numeric resource id; anything else must be a color string, or
				// parseColor throws.
				if (attrs.getAttributeName(i).equals("color")) {
					String val = attrs.getAttributeValue(i);
					if (val.startsWith("@")) {
						btnColor = getContext().getResources().getColor(Integer.parseInt(val.substring(1)));
					} else {
						btnColor = Color.parseColor(val);
					}
					break;
				}
			}
		}
		setButtonColor(btnColor);
		setOnFocusChangeListener(this);
	}

	public void setButtonColor(int color) {
		btnColor = color;
		updateButtonColor();
	}

	private void updateButtonColor() {
		getBackground().setColorFilter(btnColor, PorterDuff.Mode.MULTIPLY);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		updateButtonColor();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (v == this && hasFocus) {
			ScaleAnimation ani = new ScaleAnimation(1f, 1.1f, 1f, 1.1f,
					getWidth() / 2f, getHeight() / 2f);
			// Fill-after keeps the 1.1 scale once the animation ends; the shrink needs none since
			// it ends at normal size.
			ani.setFillAfter(true);
			ani.setDuration(150);
			startAnimation(ani);
		} else {
			ScaleAnimation ani = new ScaleAnimation(1.1f, 1f, 1.1f, 1f,
					getWidth() / 2f, getHeight() / 2f);
			ani.setDuration(150);
			startAnimation(ani);
		}
	}

}
