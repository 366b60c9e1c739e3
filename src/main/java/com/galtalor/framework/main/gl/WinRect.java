/*
 * Integer rectangle whose contains test is inclusive on all four edges, so border points count as
 * inside.
 */
package com.galtalor.framework.main.gl;

//region WinRect
public class WinRect {
	public int mLeft;
	public int mTop;
	public int mRight;
	public int mBottom;

	public boolean contains(int pX, int pY) {
		return (pX >= mLeft && pX <= mRight && pY >= mTop && pY <= mBottom) ? true : false;
	}
}
// endregion
