/*
 * Restarts the activity for an intent inside its stack and redisplays it. set stores the intent
 * and the stack. run validates, then queues starting the activity, binding the started view to the
 * intent within the stack, showing the stack view and a round-trip desktop render. The bind step
 * receives the start operation itself, because the view exists only after that operation has run.
 * notifyComplete marks the intent loaded and gives it the start operation's view before the base
 * completion.
 */
package com.galtalor.framework.main.sequencing.sequences;

import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.gl.Stack;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.main.sequencing.BaseAction;
import com.galtalor.framework.main.sequencing.BaseSequence;
import com.galtalor.framework.main.sequencing.operations.BindViewToIntentOperation;
import com.galtalor.framework.main.sequencing.operations.RoundtripRenderDesktopOperation;
import com.galtalor.framework.main.sequencing.operations.ShowStackViewOperation;
import com.galtalor.framework.main.sequencing.operations.StartActivityOperation;
import com.galtalor.framework.util.MemUtil;

public class ReloadActivitySequence extends BaseSequence
{
	private BindViewToIntentOperation			    mBindViewToIntentOperation    		    = new BindViewToIntentOperation();
	private StartActivityOperation			        mStartActivityOperation    		        = new StartActivityOperation();
    private ShowStackViewOperation			        mShowStackOperation    		            = new ShowStackViewOperation();
    private RoundtripRenderDesktopOperation         mRenderDesktopOperation                 = new RoundtripRenderDesktopOperation();

    private Stack                                   mStack;
    private ClaystoneIntent 						mIntent;
    
    private final static int NUM_ACTIONS = 4;	
	
	public ReloadActivitySequence()
	{
		super();
		
		ensureCapacity(NUM_ACTIONS);
	}
	
	public BaseAction set(ClaystoneIntent intent, Stack stack)
	{
		mIntent = intent;
        mStack  = stack;
		
		return this;
	}
	
    @Override
    public void run()
    {
        // validate has already reported any failure itself, so on false run returns without
        // building a list.
        if (validate()) {
        	BaseSequence.log("ReloadActivitySequence.run - " + mIntent.getActivityId());
            clear();
            // The activity class comes from the intent, which validate has already checked is
            // non-null.
            add(mStartActivityOperation.set(mIntent, mIntent.getClassName()));
            // Given the operation object rather than its view, because the view is only produced
            // when the start step runs.
            add(mBindViewToIntentOperation.set(mStack, mStartActivityOperation, mIntent));
            add(mShowStackOperation.set(mStack));
            add(mRenderDesktopOperation);
    		super.run();
        }
    }
    
    @Override
    protected void notifyComplete() {
    	BaseSequence.log("************** RELOAD LOCAL ACTIVITY COMPLETE - " +
    			((mIntent == null ) ? null : mIntent.getActivityId()) );

    	MemUtil.logHeap(this);
    	
    	if (mIntent != null) {
    		mIntent.setActivityLoaded(true);

    		if (mStartActivityOperation != null) {
    			mIntent.setView(mStartActivityOperation.getView());
    		}
		}
		
        super.notifyComplete();
    }

    /**
     * Checks in order that the intent is set, that the desktop resolves a stack from it, and that
     * it names a class; the first check that fails reports failure, and the method returns false.
     * The stack checked is the one the desktop derives from the intent, not the one passed to set.
     */
    private boolean validate()
    {
        boolean lResult = false;

        if (mIntent == null) {
            sequenceFailed("ReloadActivitySequence() - called before mIntent has been set");
        }
        else if (MainActivity.getInstance().getDesktop().getStackFromIntentClassName(mIntent) == null)
        {
            sequenceFailed("ReloadActivitySequence() - unable to find stack indicated in intent: " + mIntent.getStackId());
        }
        else if (mIntent.getClassName() == null)
        {
            sequenceFailed("ReloadActivitySequence() - mIntent.className not supplied");
        }
        else
        {
            lResult = true;
        }
        
        return lResult;
    }

}
