package com.galtalor.framework.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * This class owns the logic of the display of indicators when
 * docked Windows are stacked.  A configurable number and position
 * of dots are displayed centered in a given view.
 * The total number of dots, as well as the number in a particular
 * selected, or active state, can be specified independently.
 */
public class StackIndicator extends View 
{
	// data
	private int mTotal = 0;							// [number] number of dots being displayed
	private int mActivePosition = -1;				// [number] which active position is selected
	private int mGap = 20;							// [number] the pixel width of the space between dots
	/**
	 * Layout shared with mActiveDotProperties: [0] inner radius, [1] inner color, [2] outer
	 * radius, [3] outer color. init() fills both arrays, and the setters and onDraw index into
	 * them without null checks.
	 */
	private int mDotProperties[];
	private int mActiveDotProperties[];

	/**
	 * Creates a new StackIndicator with no dots.
	 * @param context The Views context.
	 */
	public StackIndicator(Context context) {
		super(context);
		init();
	}

	/**
	 * Creates a new StackIndicator with no dots.
	 * @param context The Views context.
	 * @param attrs The Views attributes set in xml
	 */
	public StackIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	/**
	 * Adds a configurable number of indicator dots to this view.
	 * @param howMany [number] the number to add.  Must be equal to or greater than 0.
	 * @param activePosition [number] the active index of the currently selected dot. An active state of -1 will result if
	 * 				this value is any of the following: not a positive number, not less than total, or -1 (the default value).
	 */
	public void add(int howMany, int activePosition) {
		// A negative count is ignored entirely, and the active position is then left unchanged.
		if(howMany >= 0) {
			mTotal += howMany;
			// The active position is checked against the new total, so it can name one of the dots
			// just added.
			if(activePosition > -1 && activePosition < mTotal) {
				mActivePosition = activePosition;
			} else {
				mActivePosition = -1;
			}
			invalidate();
		}
	}
	
	/**
	 * Removes a configurable number of indicator dots from this view.
	 * @param howMany [number] the number to remove.  Must be a non-negative number not more than total.
	 * @param activePosition [number] the active index of the currently selected dot. An active state of -1 will result if
	 * 				this value is any of the following: not a positive number, not less than total, or -1 (the default value).
	 */
	public void remove(int howMany, int activePosition) {
		// With no dots, or a count above the total, the whole call is ignored and the active
		// position keeps its old value.
		if(mTotal > 0) {
			if(howMany > -1 && howMany <= mTotal) {
				mTotal -= howMany;
				// Checked against the reduced total. Removing 2 of 5 dots with activePosition 3
				// resets it to -1.
				if(activePosition > -1 && activePosition < mTotal) {
					mActivePosition = activePosition;
				} else {
					mActivePosition = -1;
				}
				invalidate();
			}
		}
	}
	
	/**
	 * Returns the total number of dots currently being displayed.
	 */
	public int getTotal() { return mTotal; }
	
	/**
	 * Gets the position of the dot, active state, which most recently was used to specify the active position.
	 */
	public int getActivePosition() { return mActivePosition; }
	
	/**
	 * Sets the position of the dot, active state, which will be the position of the active dot. 
	 * An active state of -1 will result if this value is any of the following: not a positive number, not less than total, or -1 (the default value).
	 * @param activePosition
	 */
	public void setActivePosition(int activePosition) {
		if(activePosition > -1 && activePosition < mTotal) {
			mActivePosition = activePosition;
		} else {
			mActivePosition = -1;
		}
		invalidate();
	}

	/**
	 * Gets the current set value of the gap.
	 */
	public int getGap() { return mGap; }
	
	/**
	 * Sets the gap (in pixels) between each ball in the UI.
	 * @param gap The new value of the gap.  Must be a non-negative number.  
	 */
	public void setGap(int gap) {
		// Negative gaps are ignored. Setting the same gap again skips the redraw.
		if(gap > -1) {
			if(gap != mGap) {
				mGap = gap;
				invalidate();
			}
		}
	}
	
	/**
	 * Allows for the customization of the colors and one dimension (currently) of the dots that display on the active position.
	 * @param activeInternalRadius The radius of the active position's internal dot [number].  Must be a positive number.
	 * @param activeInternalColor The color of the active position's internal dot [color].
	 * @param activeExternalRadius The radius of the active position's external dot [number].  Must be a positive number.
	 * @param activeExternalColor The color of the active position's external dot [color].
	 */
	public void setActiveDotProperties(int activeInternalRadius, int activeInternalColor, int activeExternalRadius, int activeExternalColor) {
		if(activeInternalRadius >= 1 && activeExternalRadius >= 1) {
			mActiveDotProperties[0] = activeInternalRadius;
			mActiveDotProperties[1] = activeInternalColor;
			mActiveDotProperties[2] = activeExternalRadius;
			mActiveDotProperties[3] = activeExternalColor;
			invalidate();
		}
	}
	
	/**
	 * Allows for the customization of one dimension (currently) of the dots that display on dots in the background of each active position.
	 * @param dotInternalRadius The radius of the dot's internal dot [number].  Must be a positive number.
	 * @param dotInternalColor The color of the dot [color].
	 * @param dotExternalRadius The radius of the backgrounds external dot [number].  Must be a positive number.
	 * @param dotExternalColor The color of the background dot [color].
	 */
	public void setDotProperties(int dotInternalRadius, int dotInternalColor, int dotExternalRadius, int dotExternalColor) {
		if(dotInternalRadius >= 1 && dotExternalRadius >= 1) {
			mDotProperties[0] = dotInternalRadius;
			mDotProperties[1] = dotInternalColor;
			mDotProperties[2] = dotExternalRadius;
			mDotProperties[3] = dotExternalColor;
			invalidate();
		}
	}
	
	/**
	 * Draws the view and all of it's dots.  The active dot is drawn with its own configuration, and 
	 * the dots around it all share the common dot configuration.
	 * @param canvas
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Integer division happens before the float conversion, so an odd outer radius loses its
		// half. With the defaults, 10 / 2 gives 5 and 20 / 2 gives 10.
		final float radius = mDotProperties[2] / 2;
		float activeRadius = mActiveDotProperties[2] / 2;

		// Center the group of dots horizontally
		// Total witdh will be the sum of all dots width and their gap
		int tw = mTotal * mDotProperties[2] + mGap * (mTotal - 1);
		// Take in the account the active dot resize
		if(mActivePosition > -1) 
			tw = tw - mDotProperties[2] + mActiveDotProperties[2];
		
		// Both halves use integer division. A width of 481 with tw 80 starts at 240 - 40 = 200.
		float x = (this.getWidth()  / 2) - (tw / 2);
		// If first dot is active
		if(mActivePosition == 0) {
			x += activeRadius;
		} else {
			x += radius;
		}
		float y = 0;
		// If height is less or equals to 0, this mean that we should center by radius
		if(this.getHeight() > 0)
			y = this.getHeight() / 2;
		else
			y = (mActiveDotProperties[2]) / 2;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(mDotProperties[1]);
		Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
		stroke.setColor(mDotProperties[3]);
		Paint activeFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		activeFillPaint.setColor(mActiveDotProperties[1]);
		Paint activeStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		activeStrokePaint.setColor(mActiveDotProperties[3]);
		
		for(int i = 0; i < mTotal; i++) {
			if(i == mActivePosition) {
				// Moves the active dot right by the size difference (10 with the defaults) before
				// drawing. After it, x advances by the active outer value, so later dots keep the
				// widened spacing.
				x = x - mDotProperties[2] + mActiveDotProperties[2];
				canvas.drawCircle(x, y, mActiveDotProperties[2], activeStrokePaint);
				canvas.drawCircle(x, y, mActiveDotProperties[0], activeFillPaint);
				x = x + mActiveDotProperties[2] + mGap;
			} else {
				// The outer circle is drawn first and the inner circle over it, so the inner color
				// shows on top.
				canvas.drawCircle(x, y, mDotProperties[2], stroke);
				canvas.drawCircle(x, y, mDotProperties[0], paint);
				x = x + mDotProperties[2] + mGap;
			}
		}
	}
	
	/**
	 * Initializes the colors and dimensions of the dots.
	 */
	private void init() {
		// Both constructors call this, so the arrays exist before any setter or draw runs.
		mDotProperties = new int[]{8, Color.BLACK, 10, Color.WHITE};
		mActiveDotProperties = new int[]{18, Color.WHITE, 20, Color.BLACK};
	}
}
