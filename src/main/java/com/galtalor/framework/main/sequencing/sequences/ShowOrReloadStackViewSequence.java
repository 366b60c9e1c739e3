/*
 * Shows a stack's view, or reloads its top panel's activity first when that activity is not
 * loaded. run() reads the intent of the top panel. With no panel, no intent or a loaded activity,
 * it queues a show-view operation followed by a desktop render. Otherwise it queues a
 * ReloadActivitySequence for that intent and stack. The actions are held as fields and re-queued
 * on each run.
 */
package com.galtalor.framework.main.sequencing.sequences;

import com.galtalor.framework.main.gl.Stack;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.main.sequencing.BaseAction;
import com.galtalor.framework.main.sequencing.BaseSequence;
import com.galtalor.framework.main.sequencing.operations.RenderDesktopOperation;
import com.galtalor.framework.main.sequencing.operations.ShowStackViewOperation;

public class ShowOrReloadStackViewSequence extends BaseSequence
{
	private static final int                    NUM_ACTIONS                     = 3;
	
	private Stack                               mStack;
	
	private ShowStackViewOperation              mShowStackViewOperation         = new ShowStackViewOperation();
	private RenderDesktopOperation              mRenderDesktopOperation         = new RenderDesktopOperation();
	private ReloadActivitySequence              mReloadActivitySequence         = new ReloadActivitySequence ();
	
	public ShowOrReloadStackViewSequence()
	{
		super();
		ensureCapacity (NUM_ACTIONS);
	}
	
	public BaseAction   set (Stack stack)
	{
		mStack                                                                  = stack;
		
		return this;
	}
	
	public void run()
	{
		if (mStack == null)
		{
			sequenceFailed ("EndSwipeSequence.run() - mStack is null.");
		}
		else
		{
			ClaystoneIntent intent = null;
			
			if (mStack.getTopPanel() != null)
			{
				intent = mStack.getTopPanel().mIntent;
			}
			
			// The queue is cleared because this instance is reused across runs.
			clear();
			
			// An empty stack with no top panel takes the show path, the same as a loaded activity.
			if (intent == null || intent.isActivityLoaded() == true)
			{
			    mShowStackViewOperation.set (mStack);
	            add (mShowStackViewOperation);
				add (mRenderDesktopOperation);
			}
			else
			{
			    mReloadActivitySequence.set (intent, mStack);
			    add (mReloadActivitySequence);
			}
			
			super.run();
		}
	}
}
