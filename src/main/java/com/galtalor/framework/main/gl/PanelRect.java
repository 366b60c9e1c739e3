/*
 * Holds a panel's position, size, alpha and fog, turns them into the four corner vertices used by
 * Panel, and eases the values toward a goal one fraction at a time. xRot2 takes no part in
 * copying, animation or comparison.
 */
package com.galtalor.framework.main.gl;

import com.galtalor.framework.main.managers.Prefs;

public class PanelRect {
	
	public float x = 0.0f;
	public float y = 0.0f;
	public float z = 0.0f;
	public float width = 0.0f;
	public float height = 0.0f;
	public float alpha = 0.0f;
	public float fog = 0.0f;
	public float xRot2 = 0.0f;
	
	/**
	 * Reused by every determineVertices call, so callers holding the returned array see later
	 * updates.
	 */
	private float[] mVertices = new float[12];
	
	public PanelRect() {
		
	}
	
	public PanelRect(float newX, float newY, float newZ, float newWidth, float newHeight, float newAlpha, float newFog) {
		x = newX;
		y = newY;
		z = newZ;
		width = newWidth;
		height = newHeight;
		alpha = newAlpha;
		fog = newFog;
	}
	
	public void copyTo(PanelRect pr) {
		pr.x = x;
		pr.y = y;
		pr.z = z;
		pr.width = width;
		pr.height = height;
		pr.alpha = alpha;
		pr.fog = fog;
	}
	
	/**
	 * Corners hang down from (x, y): top edge at y and bottom edge at y - height, all at depth z.
	 */
	public float[] determineVertices() {
		mVertices[0] = x; 				// Top Left
		mVertices[1] = y;
		mVertices[2] = z;
	
		mVertices[3] = x + width; 		// Top Right
		mVertices[4] = y;
		mVertices[5] = z;
	
		mVertices[6] = x;				// Bottom Left
		mVertices[7] = y - height;
		mVertices[8] = z;
	
		mVertices[9] = x + width;			// Bottom Right
		mVertices[10] = y - height;
		mVertices[11] = z;
		return mVertices;
	}
	
	public void animateTowards(PanelRect goal) {
		x = animateCoordinate(x, goal.x);
		y = animateCoordinate(y, goal.y);
		z = animateCoordinate(z, goal.z);
		width = animateCoordinate(width, goal.width);
		height = animateCoordinate(height, goal.height);
		alpha = animateCoordinate(alpha, goal.alpha);
		fog = animateCoordinate(fog, goal.fog);
	}
	
	/**
	 * An overload taking PanelRect with exact float comparison; animateCoordinate's snapping is
	 * what lets animated values reach exact equality.
	 */
	public boolean equals(PanelRect pr) {
		if(x != pr.x || y != pr.y  || z != pr.z ||
		   width != pr.width || height != pr.height ||
		   alpha != pr.alpha ||
		   fog != pr.fog) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Moves 1/mPanelSpeed of the remaining distance and snaps once within 0.01. With speed 4 and 0
	 * to 1 it gives 0.25, then 0.4375, and so on.
	 */
	private float animateCoordinate(float start, float end) {
		if(start < end) {
			start = start + ((end - start) / Prefs.mPanelSpeed);
		} else if(start > end) {
			start = start - ((start - end) / Prefs.mPanelSpeed);
		}
		
		if(Math.abs(end - start) < 0.01) {
			start = end;
		}

		return start;
	}
	
	@Override
	public String toString() {
		String output = "(x,y,z):(" + x + "," + y + "," + z + ")" +
		                ":: width = " + width + ", height = " + height;
		return output;
	}
}
