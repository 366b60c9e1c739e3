package com.galtalor.framework.view;

import android.view.MotionEvent;

/**
 * Tells a fling from the touch events forwarded to it: a stroke from down to up that is long and fast
 * enough is reported once with the direction the finger moved along its main axis.
 */
public class FlingGesture {

	// Direction codes, by the way the finger moved.
	public static final int FLING_RIGHT = 1;
	public static final int FLING_LEFT  = 2;
	public static final int FLING_UP    = 3;
	public static final int FLING_DOWN  = 4;

	private static final float MIN_DISTANCE = 50f;  // px
	private static final float MIN_VELOCITY = 200f; // px per second

	public interface FlingListener {
		public void onFling(int dir);
	}

	private FlingListener mListener = null;
	private boolean mTracking = false;
	private float mDownX;
	private float mDownY;
	private long mDownTime;

	public void setListener(FlingListener listener) {
		mListener = listener;
	}

	public void forwardTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				start(ev);
				break;
			case MotionEvent.ACTION_MOVE:
				// The owner may begin forwarding after the down event went elsewhere.
				if (!mTracking) {
					start(ev);
				}
				break;
			case MotionEvent.ACTION_UP:
				if (mTracking) {
					mTracking = false;
					int dir = getDirection(ev.getX() - mDownX, ev.getY() - mDownY, ev.getEventTime() - mDownTime);
					if (dir != 0 && mListener != null) {
						mListener.onFling(dir);
					}
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				mTracking = false;
				break;
		}
	}

	private void start(MotionEvent ev) {
		mTracking = true;
		mDownX = ev.getX();
		mDownY = ev.getY();
		mDownTime = ev.getEventTime();
	}

	/**
	 * The direction code of a stroke, 0 when it is too short or too slow for a fling.
	 */
	static int getDirection(float dx, float dy, long millis) {
		boolean horizontal = Math.abs(dx) >= Math.abs(dy);
		float distance = horizontal ? Math.abs(dx) : Math.abs(dy);
		if (distance < MIN_DISTANCE || distance * 1000f / Math.max(millis, 1) < MIN_VELOCITY) {
			return 0;
		}
		if (horizontal) {
			return dx > 0 ? FLING_RIGHT : FLING_LEFT;
		}
		return dy < 0 ? FLING_UP : FLING_DOWN;
	}
}
