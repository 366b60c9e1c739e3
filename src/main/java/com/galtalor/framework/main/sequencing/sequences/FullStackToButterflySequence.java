/*
 * Spreads the active stack's panels into the butterfly layout. run syncs and hides the stack's
 * views first and then animates the panels out. When an intent was given, it finally animates the
 * butterfly to that intent; with a null intent only the first two steps run. set stores only the
 * stack and the optional intent, and each run rebuilds the list from the reused children.
 */
package com.galtalor.framework.main.sequencing.sequences;

import com.galtalor.framework.main.gl.Stack;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.main.sequencing.BaseAction;
import com.galtalor.framework.main.sequencing.BaseSequence;
import com.galtalor.framework.main.sequencing.operations.AnimateButterflyToIntentOperation;
import com.galtalor.framework.main.sequencing.operations.AnimatePanelsToButterflyOperation;

public class FullStackToButterflySequence extends BaseSequence
{
	public enum ViewVisibilityAfter {
		VISIBLE,
	    INVISIBLE
	}
	
    private SyncAndHideViewSequence                 mSyncAndHideViewSequence                = new SyncAndHideViewSequence();
    private AnimatePanelsToButterflyOperation       mAnimatePanelsToButterflyOperation		= new AnimatePanelsToButterflyOperation();
    private AnimateButterflyToIntentOperation		mAnimateButterflyToIntentOperation      = new AnimateButterflyToIntentOperation();

    private Stack                                   mActiveStack;
    private ClaystoneIntent                         mIntent;

	private final static int NUM_ACTIONS = 3;

	public FullStackToButterflySequence() {
		super();
		
		ensureCapacity(NUM_ACTIONS);
	}
	
	public BaseAction set(Stack activeStack, ClaystoneIntent intent) {
        mActiveStack 		= activeStack;
        mIntent 			= intent;
        
		return this;
	}
	
    @Override
    public void run()
    {   
        // Only the stack is checked here; a null intent is allowed and drops the final step below.
        boolean lValid = mActiveStack != null;
        
        if (!lValid) {
            sequenceFailed("FullStackToButterflySequence() - mActiveStack or mIntent are null.");
            return;
        }

        clear();
        
        add(mSyncAndHideViewSequence.set(mActiveStack));

        // animate the panels out into butterfly layout
        add(mAnimatePanelsToButterflyOperation.set());

        if (mIntent != null) {
            add(mAnimateButterflyToIntentOperation.set(mIntent));
        }

        super.run();
    }

}
