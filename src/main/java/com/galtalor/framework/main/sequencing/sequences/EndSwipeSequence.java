/*
 * Finishes a swipe by animating the stack's rolodex to a target depth and then showing or
 * reloading the stack's view. set passes the stack and the target z to both children at once. run
 * only checks the stack, clears the list and adds the two steps in that order.
 */
package com.galtalor.framework.main.sequencing.sequences;

import com.galtalor.framework.main.gl.Stack;
import com.galtalor.framework.main.sequencing.BaseAction;
import com.galtalor.framework.main.sequencing.BaseSequence;
import com.galtalor.framework.main.sequencing.operations.AnimateRolodexToZOperation;

public class EndSwipeSequence extends BaseSequence
{
	private AnimateRolodexToZOperation				mAnimateRolodexToZOperation    	= new AnimateRolodexToZOperation();
	private ShowOrReloadStackViewSequence	        mShowOrReloadStackViewSequence     	= new ShowOrReloadStackViewSequence();

	private Stack 									mStack;
	
	private final static int NUM_ACTIONS = 3;

	public EndSwipeSequence()
	{
		super();
		
		ensureCapacity(NUM_ACTIONS);
	}
	
	public BaseAction set(Stack stack, float targetZ)
	{
		mStack = stack;

		// targetZ is not kept in this class; it lives only in the animation child, so the next set
		// call replaces it.
		mAnimateRolodexToZOperation.set(mStack, targetZ);
		mShowOrReloadStackViewSequence.set(mStack);
		
		return this;
	}
	
    @Override
    public void run()
    {
        boolean lValid = mStack != null;
        
        if (!lValid) {
        	sequenceFailed("EndSwipeSequence.run() - mStack is null.");
            return;
        }
        
        clear();
        
        add(mAnimateRolodexToZOperation);
        
        add(mShowOrReloadStackViewSequence);
        
        super.run();
    }

}
