/*
 * Stacks a "+" button, a value label and a "-" button vertically, and keeps mCurrent within
 * mStart..mEnd. Every change goes through setCurrent, which clamps the value and then refreshes
 * the label and the buttons' enabled states.
 */
package com.galtalor.framework.view.numberpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A number chooser for layouts: a "+" button, the current value and a "-" button, kept within a range.
 */
public class NumberPicker extends LinearLayout implements View.OnClickListener {

	private int mStart = 0;
	private int mEnd = Integer.MAX_VALUE;
	private int mCurrent = 0;

	private final Button mIncrementButton;
	private final Button mDecrementButton;
	private final TextView mText;

	public NumberPicker(Context context) {
		this(context, null);
	}

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);

		mIncrementButton = new Button(context);
		mIncrementButton.setText("+");
		mIncrementButton.setOnClickListener(this);
		mText = new TextView(context);
		mText.setGravity(Gravity.CENTER);
		mText.setTextSize(20);
		mDecrementButton = new Button(context);
		mDecrementButton.setText("-");
		mDecrementButton.setOnClickListener(this);

		addView(mIncrementButton);
		addView(mText);
		addView(mDecrementButton);
		updateView();
	}

	/**
	 * The current value is clamped again to the new range, e.g. range 1..10 turns 15 into 10.
	 */
	public void setRange(int start, int end) {
		mStart = start;
		mEnd = end;
		setCurrent(mCurrent);
	}

	public void setCurrent(int current) {
		// When start exceeds end, the outer max wins and the value becomes start.
		mCurrent = Math.max(mStart, Math.min(mEnd, current));
		updateView();
	}

	public int getCurrent() {
		return mCurrent;
	}

	@Override
	public void onClick(View v) {
		// Only the two buttons have this listener, so any view other than "+" steps down.
		setCurrent(v == mIncrementButton ? mCurrent + 1 : mCurrent - 1);
	}

	private void updateView() {
		mText.setText(String.valueOf(mCurrent));
		// Each button is disabled at its bound, which also keeps mCurrent + 1 from overflowing
		// when the end is Integer.MAX_VALUE.
		mIncrementButton.setEnabled(mCurrent < mEnd);
		mDecrementButton.setEnabled(mCurrent > mStart);
	}
}
