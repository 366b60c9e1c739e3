package com.galtalor.apps.homescreen;

import android.view.View;

/**
 * Interface to be implemented by a drag controller
 * 
 */
public interface DragController
{
	/**
	 * Indicates the drag is a move.
	 */
	final static int DRAG_ACTION_MOVE = 0;

	/**
	 * Indicates the drag is a copy.
	 */
	final static int DRAG_ACTION_COPY = 1;

	/**
	 * dragAction is DRAG_ACTION_MOVE or DRAG_ACTION_COPY; dragInfo is the dragged item's data.
	 */
	void startDrag(View v, DragSource source, Object dragInfo, int dragAction);

	public static interface DragListener
	{
		/**
		 * A drag has begun
		 * 
		 * @param source
		 *            An object representing where the drag originated
		 * @param info
		 *            The data associated with the object that is being dragged
		 * @param dragAction
		 *            The drag action: either {@link DragController#DRAG_ACTION_MOVE}
		 *            or {@link DragController#DRAG_ACTION_COPY}
		 */
		void onDragStart(View v, DragSource source, Object info, int dragAction);

		/**
		 * The drag has ended
		 */
		void onDragEnd();

		void onDragLayerEnter(Object info);

		void onDragLayerExit(Object info);

		/**
		 * Receives the info of an item dropped outside every target.
		 */
		void onDroppedOutside(Object info);
	}
}
