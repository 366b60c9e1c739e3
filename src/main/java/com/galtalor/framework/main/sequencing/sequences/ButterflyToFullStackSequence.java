/*
 * Returns the desktop from the butterfly layout to full stacks and then shows the active stack's
 * view. run fails without an active stack. Otherwise it clears the list and adds the panel
 * animation, followed by the show-or-reload step for the stack passed to set.
 */
package com.galtalor.framework.main.sequencing.sequences;

import com.galtalor.framework.main.gl.Stack;
import com.galtalor.framework.main.sequencing.BaseAction;
import com.galtalor.framework.main.sequencing.BaseSequence;
import com.galtalor.framework.main.sequencing.operations.AnimatePanelsToFullStackOperation;

public class ButterflyToFullStackSequence extends BaseSequence
{
	public enum ViewVisibilityAfter {
		VISIBLE,
	    INVISIBLE
	}
	
    private AnimatePanelsToFullStackOperation       mAnimatePanelsToFullStackOperation     = new AnimatePanelsToFullStackOperation();
    private ShowOrReloadStackViewSequence	        mShowOrReloadStackViewSequence     	  = new ShowOrReloadStackViewSequence();

    private Stack                                   mActiveStack;

	private final static int NUM_ACTIONS = 3;

	public ButterflyToFullStackSequence() {
		super();
		
		ensureCapacity(NUM_ACTIONS);
	}
	
	public BaseAction set(Stack activeStack) {
        mActiveStack 		= activeStack;
        
		return this;
	}
	
    @Override
    public void run()
    {   
        boolean lValid = mActiveStack != null;
        
        if (!lValid) {
            sequenceFailed("ButterflyToFullStackSequence() - mActiveStack is null.");
            return;
        }
        
        // Empties the list left by a previous run, because both children are reused.
        clear();

        // animate the panels back into full stacks
        add(mAnimatePanelsToFullStackOperation.set());
        
        // Unlike the animation step, this step needs the stack chosen by set.
        add(mShowOrReloadStackViewSequence.set(mActiveStack));
        
        super.run();
    }

}
