/*
 * Holds a panel's position, size, opacity and fog, builds its four corner vertices and eases it
 * toward a target. determineVertices fills and returns one reused 12-float array, so a caller
 * holding it sees the values of later calls. animateTowards moves each field by
 * 1/Prefs.mPanelSpeed of the remaining gap per call and snaps to the target within 0.01, so equals
 * eventually becomes true.
 */
package com.galtalor.framework.main;

public class PanelRect {
	public float x;
	public float y;
	public float z;
	public float width;
	public float height;
	public float alpha;
	public float xRot2;
	public float fog;

	private float mVertices[] = new float[12];	

	public PanelRect() {
	}

	public PanelRect(float x, float y, float z, float width, float height, float alpha, float fog) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.width = width;
		this.height = height;
		this.alpha = alpha;
		this.fog = fog;
	}

	/**
	 * Copies every field except xRot2; equals compares the same set.
	 */
	public void copyTo(PanelRect panelRect) {
		panelRect.x = x;
		panelRect.y = y;
		panelRect.z = z;
		panelRect.width = width;
		panelRect.height = height;
		panelRect.alpha = alpha;
		panelRect.fog = fog;
	}

	public float[] determineVertices() {
		mVertices[0] = x;
		mVertices[1] = y;
		mVertices[2] = z;
		
		mVertices[3] = x + width;
		mVertices[4] = y;
		mVertices[5] = z;
		
		mVertices[6] = x;
		mVertices[7] = y - height;
		mVertices[8] = z;
		
		mVertices[9] = x + width;
		mVertices[10] = y - height;
		mVertices[11] = z;
		
		return mVertices;
	}

	public void animateTowards(PanelRect to) {
		x = animateCoordinate(x, to.x);
		y = animateCoordinate(y, to.y);
		z = animateCoordinate(z, to.z);
		width = animateCoordinate(width, to.width);
		height = animateCoordinate(height, to.height);
		alpha = animateCoordinate(alpha, to.alpha);
		fog = animateCoordinate(fog, to.fog);
	}
	
	public boolean equals(PanelRect to) {
		return x == to.x && y == to.y && z == to.z && width == to.width && height == to.height && alpha == to.alpha
				&& fog == to.fog;
	}	

	/**
	 * With a speed of 4, easing from 0 to 1 gives 0.25, then 0.4375, and so on, cutting the gap by
	 * a quarter each call until the gap is under 0.01 and the value snaps to the target.
	 */
	private float animateCoordinate(float from, float to) {
		if (from < to) {
			from += (to - from) / Prefs.mPanelSpeed;
		} else if (from > to) {
			from -= (from - to) / Prefs.mPanelSpeed;
		}

		return Math.abs(to - from) < 0.01 ? to : from;
	}	
	
}
