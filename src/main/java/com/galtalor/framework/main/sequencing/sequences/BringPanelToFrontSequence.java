/*
 * Brings one intent's panel to the front of its stack's rolodex. set configures all three children
 * immediately, so run only decides which of them to add. It adds the sync-and-hide step only when
 * the stack's view is shown, then the rolodex animation to the intent, then showing or reloading
 * the stack view.
 */
package com.galtalor.framework.main.sequencing.sequences;

import com.galtalor.framework.main.gl.Stack;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.main.sequencing.BaseAction;
import com.galtalor.framework.main.sequencing.BaseSequence;
import com.galtalor.framework.main.sequencing.operations.AnimateRolodexToIntentOperation;

public class BringPanelToFrontSequence extends BaseSequence
{
	private AnimateRolodexToIntentOperation 		mAnimateRolodexToIntentOperation    		= new AnimateRolodexToIntentOperation();
	private SyncAndHideViewSequence		            mSyncAndHideViewSequence                    = new SyncAndHideViewSequence();
	private ShowOrReloadStackViewSequence	        mShowOrReloadStackViewSequence         	    = new ShowOrReloadStackViewSequence();

	private Stack 									mStack;
	private ClaystoneIntent 						mIntent;
	
	private final static int NUM_ACTIONS = 4;

	public BringPanelToFrontSequence() {
		super();
		
		ensureCapacity(NUM_ACTIONS);
	}
	
	public BaseAction set(Stack stack, ClaystoneIntent intent) {
		mStack 	= stack;
		mIntent = intent;
		
		// The children are configured here rather than in run, so they always use the stack and
		// intent from the latest set call.
		mAnimateRolodexToIntentOperation.set(mStack, mIntent);
		mSyncAndHideViewSequence.set(mStack);
		mShowOrReloadStackViewSequence.set(mStack);
		
		return this;
	}
	
    @Override
    public void run()
    {
        boolean lValid = mStack != null;
        
        if (!lValid) {
        	sequenceFailed("BringPanelToFrontSequence.run() - mStack is null.");
            return;
        }
        
        clear();

        // sync the bitmap of textures to the views
        // hide those same views from the screen
        if (mStack.mViewShown) {
        	// Skipped when the stack's view is not shown, since there is nothing on screen to sync
        	// or hide; the list then holds two actions.
        	add(mSyncAndHideViewSequence);
        }
        
        // move rolodex panel to frontmost position 
        add(mAnimateRolodexToIntentOperation);
        
        // show stack view to front
        add(mShowOrReloadStackViewSequence);

        super.run();
    }

}
