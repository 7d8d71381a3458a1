/*
 * Stretches a divider image across its parent's full width even when it is laid out with a left
 * offset.
 */
package com.ss.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class PreferenceCategoryDivider extends ImageView {
	private Rect rect;
	
	public PreferenceCategoryDivider(Context context, AttributeSet attrs) {
		super(context, attrs);
		rect = new Rect();
	}
	
	@Override
	public void layout(int l, int t, int r, int b) {
		// stretch to the full width of the parent
		View parent = (View) getParent();
		// Bounds become l to l + parent width, and rect is that span shifted back to the parent's
		// edges; e.g. l 16 and parent 320 give rect -16..320.
		super.layout(l, t, l + parent.getWidth(), b);
		rect.set(-l, -1, parent.getWidth(), b - t);
	}
	
	@Override
	public void draw(Canvas canvas) {
		if (rect.left < 0) {
			canvas.save();
			// REPLACE lets drawing reach past the current clip, and it is used only below API 28,
			// where the platform still accepts it.
			if (Build.VERSION.SDK_INT < 28) {
				canvas.clipRect(rect, Region.Op.REPLACE);
			} else {
				canvas.clipRect(rect);
			}
			canvas.translate(-getLeft(), -1);
			super.draw(canvas);
			canvas.restore();
		} else {
			super.draw(canvas);
		}
	}
}
