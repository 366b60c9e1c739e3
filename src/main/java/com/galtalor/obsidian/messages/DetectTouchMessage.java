/*
 * Message pairing a Color4 with an ITouchDetector callback, through which the ClayObject that is
 * touched gets reported.
 */
package com.galtalor.obsidian.messages;

import com.galtalor.obsidian.xmlobjects.ClayObject;

import min3d.vos.Color4;

public class DetectTouchMessage extends ClayMessage
{
	private Color4 mColor;
	private ITouchDetector mTouchDetector;
	
	public Color4 color()
	{
		return mColor;
	}
	public ITouchDetector touchDetector()
	{
		return mTouchDetector;
	}
	
	public interface ITouchDetector
	{
		void touched(final ClayObject object);
	}
	
	public DetectTouchMessage(final Color4 color, final ITouchDetector touchDetector)
	{
		mColor = color;
		mTouchDetector = touchDetector;
	}
}
