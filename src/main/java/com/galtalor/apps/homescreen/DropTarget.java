/*
 * Receives drag events for enter, over, exit and drop, each with the source, position, offsets and
 * dragged object; acceptDrop decides whether a drop is allowed.
 */
package com.galtalor.apps.homescreen;

public interface DropTarget
{
	void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo);

	void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo);

	void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo);

	boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo);

	void onDrop(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo);
}
