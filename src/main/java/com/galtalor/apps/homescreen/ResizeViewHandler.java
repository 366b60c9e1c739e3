/*
 * setup places the frame, mapping the widget rectangle through the matrix when one is given. Each
 * gesture starts with a down that picks a mode from where it lands. Every move rebuilds the frame
 * from the rectangle at that down plus the total displacement, applies the minimum size and keeps
 * it on screen. It then lets the validate listener change it, and only after that stores and
 * reports it.
 */
package com.galtalor.apps.homescreen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * Frame drawn over a widget being resized. Dragging an edge moves that edge, dragging inside
 * moves the frame; each change goes through the validate listener (which snaps it) and then the
 * size listener. A touch outside the frame, or back, ends the resize through the activity's
 * stopWidgetResize. The frame turns red while it collides.
 */
public class ResizeViewHandler extends View
{
	public interface OnSizeChangedListener
	{
		void onTrigger(RectF r);
	}

	/**
	 * Edge modes are bit flags, so a corner combines one horizontal and one vertical edge, such as
	 * LEFT | TOP. MOVE is used alone.
	 */
	private static final int NONE = 0, MOVE = 1, LEFT = 2, RIGHT = 4, TOP = 8, BOTTOM = 16;

	private final RectF mRect = new RectF();
	private final RectF mStartRect = new RectF();
	private final Rect mScreen = new Rect();
	private Matrix mMatrix;
	private int mMinWidth;
	private int mMinHeight;
	private int mMode = NONE;
	private float mDownX;
	private float mDownY;
	private boolean mColliding = false;
	private final int mEdgeSlop;
	private final Paint mPaint = new Paint();
	private OnSizeChangedListener mValidateListener;
	private OnSizeChangedListener mSizeListener;

	public ResizeViewHandler(Context context)
	{
		super(context);
		// Grab distance around an edge is 24 dp, which is 48 px at density 2.
		mEdgeSlop = (int) (24 * context.getResources().getDisplayMetrics().density);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(4);
		// Focus lets the view receive the back key that ends the resize.
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	/**
	 * @param m maps the widget rectangle to the screen; null for none
	 * @param screen bounds the frame may not leave
	 * @param widget the widget's rectangle
	 * @param circle unused: the frame is always a rectangle
	 * @param maintainAspect unused: edges move freely
	 */
	public void setup(Matrix m, Rect screen, RectF widget, boolean circle, boolean maintainAspect, int minWidth, int minHeight)
	{
		mMatrix = m;
		mScreen.set(screen);
		mRect.set(widget);
		if (mMatrix != null)
			mMatrix.mapRect(mRect);
		mMinWidth = minWidth;
		mMinHeight = minHeight;
		invalidate();
	}

	public void setOnValidateSizingRect(OnSizeChangedListener listener)
	{
		mValidateListener = listener;
	}

	public void setOnSizeChangedListener(OnSizeChangedListener listener)
	{
		mSizeListener = listener;
	}

	public void setColliding(boolean colliding)
	{
		mColliding = colliding;
		invalidate();
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		requestFocus();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		float x = ev.getX();
		float y = ev.getY();
		switch (ev.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				mMode = hit(x, y);
				if (mMode == NONE)
				{
					finish();
					return true;
				}
				mDownX = x;
				mDownY = y;
				// Each move starts over from this copy, so snapping by the validate listener does
				// not add up across moves.
				mStartRect.set(mRect);
				break;
			case MotionEvent.ACTION_MOVE:
				if (mMode != NONE)
				{
					RectF r = new RectF(mStartRect);
					float dx = x - mDownX;
					float dy = y - mDownY;
					if (mMode == MOVE)
						r.offset(dx, dy);
					if ((mMode & LEFT) != 0)
						r.left = Math.min(r.left + dx, r.right - mMinWidth);
					if ((mMode & RIGHT) != 0)
						r.right = Math.max(r.right + dx, r.left + mMinWidth);
					if ((mMode & TOP) != 0)
						r.top = Math.min(r.top + dy, r.bottom - mMinHeight);
					if ((mMode & BOTTOM) != 0)
						r.bottom = Math.max(r.bottom + dy, r.top + mMinHeight);
					keepOnScreen(r);
					if (mValidateListener != null)
						mValidateListener.onTrigger(r);
					// Listeners hear only real changes, and the size listener gets a copy so it
					// cannot alter mRect.
					if (!r.equals(mRect))
					{
						mRect.set(r);
						if (mSizeListener != null)
							mSizeListener.onTrigger(new RectF(mRect));
						invalidate();
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mMode = NONE;
				break;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void finish()
	{
		// getContext must be a ShowHomeScreenActivity, whose stopWidgetResize ends the resize.
		mMode = NONE;
		((ShowHomeScreenActivity) getContext()).stopWidgetResize();
	}

	private int hit(float x, float y)
	{
		if (x < mRect.left - mEdgeSlop || x > mRect.right + mEdgeSlop || y < mRect.top - mEdgeSlop || y > mRect.bottom + mEdgeSlop)
			return NONE;
		int mode = NONE;
		// Left is checked before right, so in a frame narrower than twice the slop a touch near
		// both edges picks LEFT. The same holds for TOP over BOTTOM.
		if (Math.abs(x - mRect.left) < mEdgeSlop)
			mode |= LEFT;
		else if (Math.abs(x - mRect.right) < mEdgeSlop)
			mode |= RIGHT;
		if (Math.abs(y - mRect.top) < mEdgeSlop)
			mode |= TOP;
		else if (Math.abs(y - mRect.bottom) < mEdgeSlop)
			mode |= BOTTOM;
		// A touch within the grab area but near no edge moves the whole frame.
		return mode == NONE ? MOVE : mode;
	}

	private void keepOnScreen(RectF r)
	{
		// A resize clips each edge to the screen bounds and leaves the other edges where they are.
		if (mMode != MOVE)
		{
			r.left = Math.max(r.left, mScreen.left);
			r.top = Math.max(r.top, mScreen.top);
			r.right = Math.min(r.right, mScreen.right);
			r.bottom = Math.min(r.bottom, mScreen.bottom);
			return;
		}
		if (r.width() > mScreen.width())
			r.right = r.left + mScreen.width();
		if (r.height() > mScreen.height())
			r.bottom = r.top + mScreen.height();
		// A move first trims the frame to the screen size, then shifts it back inside. Example:
		// with a screen from 0 to 480, a frame from -20 to 100 gets an offset of 20 - 0 and
		// becomes 0 to 120.
		r.offset(Math.max(0, mScreen.left - r.left) - Math.max(0, r.right - mScreen.right),
				Math.max(0, mScreen.top - r.top) - Math.max(0, r.bottom - mScreen.bottom));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		mPaint.setColor(mColliding ? Color.RED : Color.GREEN);
		canvas.drawRect(mRect, mPaint);
		// Handles are squares with sides two thirds of the slop, centred on the midpoint of each
		// edge.
		float h = mEdgeSlop / 3f;
		canvas.drawRect(mRect.left - h, mRect.centerY() - h, mRect.left + h, mRect.centerY() + h, mPaint);
		canvas.drawRect(mRect.right - h, mRect.centerY() - h, mRect.right + h, mRect.centerY() + h, mPaint);
		canvas.drawRect(mRect.centerX() - h, mRect.top - h, mRect.centerX() + h, mRect.top + h, mPaint);
		canvas.drawRect(mRect.centerX() - h, mRect.bottom - h, mRect.centerX() + h, mRect.bottom + h, mPaint);
	}
}
