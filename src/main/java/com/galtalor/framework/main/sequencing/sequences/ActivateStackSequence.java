/*
 * Moves the desktop from one stack to another as a blocking sequence. set stores the old stack,
 * the target stack and whether the target's view should show afterwards. Each run rebuilds the
 * action list from the three reusable children, so the same instance can run again with new
 * arguments. The old stack is synced and hidden first, then the desktop animates to the target,
 * and the target's view is shown or reloaded last.
 */
package com.galtalor.framework.main.sequencing.sequences;

import com.galtalor.framework.main.gl.Stack;
import com.galtalor.framework.main.sequencing.BaseAction;
import com.galtalor.framework.main.sequencing.BlockingSequence;
import com.galtalor.framework.main.sequencing.operations.AnimateDesktopToStackOperation;

public class ActivateStackSequence extends BlockingSequence
{
	/**
	 * Decides whether run appends the show-or-reload step; INVISIBLE leaves the target's view
	 * hidden after the animation.
	 */
	public enum ViewVisibilityAfter {
		VISIBLE,
	    INVISIBLE
	}
	
    private SyncAndHideViewSequence                 mSyncAndHideViewSequence                = new SyncAndHideViewSequence();
    private ShowOrReloadStackViewSequence	        mShowOrReloadStackViewSequence     	    = new ShowOrReloadStackViewSequence();
    private AnimateDesktopToStackOperation          mAnimateDesktopToStackOperation         = new AnimateDesktopToStackOperation();

    private Stack                                   mOldStack;
    private Stack                                   mActiveStack;
    private ViewVisibilityAfter                     mVisibilityAfter;

	private final static int NUM_ACTIONS = 3;

	public ActivateStackSequence() {
		super();
		
		ensureCapacity(NUM_ACTIONS);
	}
	
	public BaseAction set(Stack oldStack, Stack activeStack, ViewVisibilityAfter visibilityAfter) {
		mOldStack 			= oldStack;
        mActiveStack 		= activeStack;
        mVisibilityAfter 	= visibilityAfter;
        
		return this;
	}
	
    @Override
    public void run()
    {   
        boolean lValid = mActiveStack != null;
        
        if (!lValid) {
            sequenceFailed("ActivateStackSequence.run() - mActiveStack is null.");
            return;
        }
        
        // Drops the actions from a previous run, since the same child objects are re-added.
        clear();
        
        // only sync and hide the old stack if it has panels
        if (mOldStack != null  &&  mOldStack.size() > 0) {
        	add(mSyncAndHideViewSequence.set(mOldStack));
        }
       
        add(mAnimateDesktopToStackOperation.set(mActiveStack));
        
        if (mVisibilityAfter == ViewVisibilityAfter.VISIBLE) {
            add(mShowOrReloadStackViewSequence.set(mActiveStack));
        }
        
        super.run();
    }

}
