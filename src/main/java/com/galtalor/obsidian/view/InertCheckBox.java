package com.galtalor.obsidian.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.CheckBox;

/**
 * CheckBox that ignores its own touches and key presses: the row that holds it toggles it with
 * setChecked.
 */
public class InertCheckBox extends CheckBox {

	public InertCheckBox(Context context) {
		super(context);
		setFocusable(false);
	}

	public InertCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	@Override
	public boolean performClick() {
		return false;
	}
}
