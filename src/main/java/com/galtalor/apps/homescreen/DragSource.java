package com.galtalor.apps.homescreen;

import android.view.View;

/**
 * Interface defining an object that can originate a drag
 * 
 */
public interface DragSource
{
	/**
	 * This method is called to notify the source that the drop has been handled 
	 * 
	 * @param target
	 *            The target of the drop
	 * @param success
	 *            Indicates whether the drop was successful
	 */
	void onDropCompleted(View target, boolean success);
}
