package com.galtalor.obsidian.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

/**
 * RelativeLayout row that a single- or multiple-choice ListView can check. A checked row is
 * shown activated.
 */
public class CheckableRelativeLayout extends RelativeLayout implements Checkable {
	private boolean mChecked = false;

	public CheckableRelativeLayout(Context context) {
		super(context);
	}

	public CheckableRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean isChecked() {
		return mChecked;
	}

	public void setChecked(boolean checked) {
		mChecked = checked;
		setActivated(checked);
	}

	public void toggle() {
		setChecked(!mChecked);
	}
}
