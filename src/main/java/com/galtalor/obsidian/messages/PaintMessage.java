/*
 * Message carrying the Canvas to paint on, fixed at construction.
 */
package com.galtalor.obsidian.messages;

import android.graphics.Canvas;

public class PaintMessage extends ClayMessage
{
	private Canvas mCanvas;
	
	public PaintMessage(final Canvas canvas)
	{
		mCanvas = canvas;
	}
	public Canvas canvas()
	{
		return mCanvas;
	}
}
