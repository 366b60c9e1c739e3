/*
 * Closes the activity behind an intent and rearranges the desktop around the gap. run reads the
 * desktop state and the intent's stack when it starts, then queues its steps. It hides that
 * stack's view (outside butterfly mode), removes the intent from the stack and destroys its
 * activity. Last, it either activates an adjacent full stack, when the intent was the stack's only
 * panel, or reshows the active stack. notifyComplete logs, removes the intent from BackTracker and
 * logs heap use before the base completion.
 */
package com.galtalor.framework.main.sequencing.sequences;

import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.gl.Desktop;
import com.galtalor.framework.main.gl.Stack;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.main.managers.BackTracker;
import com.galtalor.framework.main.sequencing.BaseAction;
import com.galtalor.framework.main.sequencing.BaseSequence;
import com.galtalor.framework.main.sequencing.operations.DestroyActivityOperation;
import com.galtalor.framework.main.sequencing.operations.HideStackViewOperation;
import com.galtalor.framework.main.sequencing.operations.RemoveIntentFromStackOperation;
import com.galtalor.framework.util.MemUtil;

public class CloseActivitySequence extends BaseSequence
{
	private HideStackViewOperation                  mHideStackViewOperation                 = new HideStackViewOperation();
	private DestroyActivityOperation 				mDestroyActivityOperation      			= new DestroyActivityOperation();
	private ShowOrReloadStackViewSequence	        mShowOrReloadStackViewSequence     	    = new ShowOrReloadStackViewSequence();
    private ActivateStackSequence                   mActivateStackSequence                  = new ActivateStackSequence();
    private RemoveIntentFromStackOperation          mRemoveIntentFromStackOperation         = new RemoveIntentFromStackOperation();

    /**
     * The intent being closed; notifyComplete also uses it, and its log line allows for a null
     * value.
     */
    private ClaystoneIntent 						mIntent;

    private final static int NUM_ACTIONS = 6;

	public CloseActivitySequence()
	{
		super();
		
		ensureCapacity(NUM_ACTIONS);
	}
	
	public BaseAction set(ClaystoneIntent intent)
	{
		mIntent = intent;
		
		return this;
	}
	
    @Override
    public void run()
    {
        boolean lValid = mIntent != null;

        if (!lValid) {
            sequenceFailed("CloseActivitySequence.run() - mIntent is null.");
            return;
        }
        
        clear();
    	
        Desktop desktop = MainActivity.getInstance().getDesktop();
        // Resolved before any queued step runs, so the size and identity checks below see the
        // stack while it still holds the intent.
        Stack stack = desktop.getStackFromIntentClassName(mIntent);

    	boolean butterflyMode = desktop.getState() == Desktop.State.BUTTERFLY;

    	// for all instances except butterfly mode, hide stack just in case it currently showing
        if (!butterflyMode) {
        	add(mHideStackViewOperation.set(stack));
        }

        // remove intent from the stack
        add(mRemoveIntentFromStackOperation.set(stack, mIntent));

        // destroy local activity associated with the intent
        add(mDestroyActivityOperation.set(mIntent));

        // size is read before the queued removal runs, so 1 means the closing intent is the last
        // panel; a stack of 3 skips this branch and, outside butterfly mode, is reshown only if it
        // is the active stack.
        if (stack.size() <= 1) {
            // the stack is being emptied, so switch to an adjacent full stack
            Stack newStack = desktop.getPreviousFullStack(stack);

            if (newStack == null) {
                // no previous full stack, use the next one
                newStack = desktop.getNextFullStack(stack);
            }

            // show the new stack's view except in butterfly mode
            add(mActivateStackSequence.set(stack,
                    newStack,
                    butterflyMode ? ActivateStackSequence.ViewVisibilityAfter.INVISIBLE : ActivateStackSequence.ViewVisibilityAfter.VISIBLE));
        } else if (!butterflyMode  &&  stack == desktop.getActiveStack()) {
        	// restore the active stack's view with one panel fewer
        	add(mShowOrReloadStackViewSequence.set(stack));
        }

        super.run();
    }
    
    @Override
    protected void notifyComplete() {
    	BaseSequence.log("************** CLOSE ACTIVITY COMPLETE - " + ((mIntent != null) ? mIntent.getActivityId() : "null") );

   		// BackTracker.remove is called only once the whole sequence reports completion, not when
   		// run queues the steps.
   		BackTracker.remove(mIntent);
		MemUtil.logHeap(this);

        super.notifyComplete();
    }

}
