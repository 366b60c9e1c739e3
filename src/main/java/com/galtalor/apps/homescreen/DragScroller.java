/*
 * Two argument-free callbacks, one for scrolling right and one for scrolling left.
 */
package com.galtalor.apps.homescreen;

public interface DragScroller
{
	void scrollRight();

	void scrollLeft();
}
