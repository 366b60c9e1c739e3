/*
 * Unloads the activity behind a ClaystoneIntent by queueing a single UnloadActivityOperation. On
 * completion it logs the heap, clears the intent's loaded flag and drops its view, while the
 * intent object itself is kept.
 */
package com.galtalor.framework.main.sequencing.sequences;

import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.main.sequencing.BaseAction;
import com.galtalor.framework.main.sequencing.BaseSequence;
import com.galtalor.framework.main.sequencing.operations.UnloadActivityOperation;
import com.galtalor.framework.util.MemUtil;

public class UnloadActivitySequence extends BaseSequence
{
	private static final int                    NUM_ACTIONS                     = 1;
	
	private ClaystoneIntent                     mIntent;

	private UnloadActivityOperation             mUnloadActivityOperation        = new UnloadActivityOperation();
	
	public UnloadActivitySequence()
	{
		super();
		ensureCapacity(NUM_ACTIONS);
	}
	
	public BaseAction set(ClaystoneIntent intent)
	{
		mIntent = intent;
		
		return this;
	}
	
	public void run()
	{
		// A missing intent fails the sequence before anything is queued.
		if (mIntent == null)
		{
			sequenceFailed ("UnloadActivitySequence.run() - mIntent is null.");
		}
		else
		{
			// The one reused operation is re-queued with the current intent on each run.
			clear();
			add(mUnloadActivityOperation.set(mIntent));
			super.run();
		}
	}
	
	@Override
	protected void notifyComplete()
	{
		BaseSequence.log("************** UNLOAD LOCAL ACTIVITY COMPLETE - " + mIntent.getActivityId());
		MemUtil.logHeap (this);
		
		/*
		 * The intent itself is kept; only its loaded flag and view are cleared.
		 */
		mIntent.setActivityLoaded (false);
		mIntent.setView(null);
		super.notifyComplete();
	}
}
