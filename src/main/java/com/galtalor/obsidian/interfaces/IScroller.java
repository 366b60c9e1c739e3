/*
 * Callback contract for scrolling, with start, end and each movement given two MotionEvents and
 * the X and Y distances; each returns a boolean.
 */
package com.galtalor.obsidian.interfaces;

import android.view.MotionEvent;

public interface IScroller
{
	public boolean onScrollStart();
	public boolean onScrollEnd();
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);
}
