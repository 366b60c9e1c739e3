/*
 * Feeds FlingGesture synthetic down, move and up events and checks which strokes its listener
 * reports. Four fast strokes of about 200 px, one in each direction, must be reported in that
 * order. A 20 px stroke and a 200 px stroke taking 5000 ms must report nothing.
 */
package com.galtalor.framework.view;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FlingGestureTest {

	/**
	 * Sends a three-event stroke from event time 1000: down at the start point, a move at the
	 * midpoint after half of millis, and up at the end point after millis. For example, 100,100 to
	 * 300,110 over 100 ms moves through 200,105 at time 1050. It returns seen unchanged; the
	 * listener fills it.
	 */
	private static List<Integer> stroke(FlingGesture gesture, List<Integer> seen, float x0, float y0, float x1, float y1, long millis) {
		gesture.forwardTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_DOWN, x0, y0, 0));
		gesture.forwardTouchEvent(MotionEvent.obtain(0, 1000 + millis / 2, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
		gesture.forwardTouchEvent(MotionEvent.obtain(0, 1000 + millis, MotionEvent.ACTION_UP, x1, y1, 0));
		return seen;
	}

	@Test
	public void reportsTheDirectionOfAFastLongStrokeOnly() {
		final List<Integer> seen = new ArrayList<Integer>();
		FlingGesture gesture = new FlingGesture();
		gesture.setListener(new FlingGesture.FlingListener() {
			@Override
			public void onFling(int dir) {
				seen.add(dir);
			}
		});
		stroke(gesture, seen, 100, 100, 300, 110, 100);  // right
		stroke(gesture, seen, 300, 100, 100, 90, 100);   // left
		// Screen y grows downward, so going from y 300 to y 100 is an upward stroke.
		stroke(gesture, seen, 100, 300, 110, 100, 100);  // up
		stroke(gesture, seen, 100, 100, 90, 300, 100);   // down
		stroke(gesture, seen, 100, 100, 120, 100, 100);  // too short
		stroke(gesture, seen, 100, 100, 300, 100, 5000); // too slow
		// Only the four quick long strokes count; the short one and the slow one add no entry.
		assertEquals(4, seen.size());
		assertEquals(FlingGesture.FLING_RIGHT, (int) seen.get(0));
		assertEquals(FlingGesture.FLING_LEFT, (int) seen.get(1));
		assertEquals(FlingGesture.FLING_UP, (int) seen.get(2));
		assertEquals(FlingGesture.FLING_DOWN, (int) seen.get(3));
	}
}
