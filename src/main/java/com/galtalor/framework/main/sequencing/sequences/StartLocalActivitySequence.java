/*
 * Launches a local activity for a ClaystoneIntent into the stack that the intent names. It builds
 * a fresh action list on each run and executes the list as one blocking sequence. set() stores the
 * intent and whether the launch may move the desktop. run() validates, reports the launch to
 * Flurry, then takes one of two paths. A newly registered intent is added to the stack; the
 * desktop is optionally animated to it; the activity is started and bound; and the stack view is
 * shown. If the intent is already registered, or it is a stack loader that already loaded its
 * stack, the run only switches state, activates the stack or brings the existing panel forward.
 * Sub-action results come back through onActionComplete.
 */
package com.galtalor.framework.main.sequencing.sequences;

import com.galtalor.R;
import com.galtalor.framework.activity.BaseActivity;
import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.MainLayout;
import com.galtalor.framework.main.gl.Desktop;
import com.galtalor.framework.main.gl.Stack;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.main.managers.IntentManager;
import com.galtalor.framework.main.sequencing.BaseAction;
import com.galtalor.framework.main.sequencing.BaseSequence;
import com.galtalor.framework.main.sequencing.BlockingSequence;
import com.galtalor.framework.main.sequencing.operations.AddIntentToStackOperation;
import com.galtalor.framework.main.sequencing.operations.AnimateDesktopToStackOperation;
import com.galtalor.framework.main.sequencing.operations.AnimateStackToStateOperation;
import com.galtalor.framework.main.sequencing.operations.BindViewToIntentOperation;
import com.galtalor.framework.main.sequencing.operations.ShowStackViewOperation;
import com.galtalor.framework.main.sequencing.operations.StartActivityOperation;
import com.galtalor.framework.util.Stabilizer;
import com.galtalor.framework.util.Util;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;

public class StartLocalActivitySequence extends BlockingSequence implements BaseAction.IActionCompleteHandler
{
	private static final int                    NUM_ACTIONS                     = 9;
	
	private ActivateStackSequence               mActivateStackSequence          = new ActivateStackSequence();
	private AnimateDesktopToStackOperation      mAnimateDesktopToStackOperation = new AnimateDesktopToStackOperation();
	private AnimateStackToStateOperation        mAnimateStackToStateOperation   = new AnimateStackToStateOperation();
	private BringPanelToFrontSequence           mBringExistingPanelToFrontSequence = new BringPanelToFrontSequence();
	private SyncAndHideViewSequence             mSyncAndHideViewSequence        = new SyncAndHideViewSequence();
	private AddIntentToStackOperation           mAddIntentToStackOperation      = new AddIntentToStackOperation();
	private StartActivityOperation              mStartActivityOperation         = new StartActivityOperation();
	private BindViewToIntentOperation           mBindViewToIntentOperation      = new BindViewToIntentOperation();
	private ShowStackViewOperation              mShowStackViewOperation         = new ShowStackViewOperation();
	
	/**
	 * MainActivity's singleton must already exist when this sequence is constructed.
	 */
	private MainActivity                        mMain                           = MainActivity.getInstance();
	private Desktop                             mDesktop;
	private MainLayout                          mLayout;
	
	private ClaystoneIntent                     mIntent;
	private boolean                             mActivate;
	private Stack                               mStack;

	public StartLocalActivitySequence()
	{
		super();
		ensureCapacity (NUM_ACTIONS);
	}
	
	public BaseAction   set(ClaystoneIntent intent)
	{
		return   set (intent, true);
	}
	
	public BaseAction set(ClaystoneIntent intent, boolean activate)
	{
		mDesktop	= mMain.getDesktop();
		mLayout		= mMain.getLayout();
		mIntent		= intent;
		mActivate	= activate;
		
		// The debug tag is the text after the last dot of the activity id, so "a.b.Foo" gives
		// "Foo". With no dot, lastIndexOf returns -1 and the whole id is kept. A null intent
		// throws here.
		setDebugExtra(mIntent.getActivityId().substring(mIntent.getActivityId().lastIndexOf('.') + 1));
		
		return this;
	}
	
	public ClaystoneIntent getIntent()
	{
		return mIntent;
	}
	
	@Override
	public void run()
	{
		// validate() reports its own failure through sequenceFailed, so an invalid run queues
		// nothing.
		if (validate())
		{
			BaseSequence.log("StartLocalActivitySequence.run(" + getDebugExtra() + ")");
			
			//reporting claystone apps when claystone app is clicked
			trackEvent();
			
			clear();
			mStack = mDesktop.getStackFromIntentClassName(mIntent);
			// The active stack is read before any queued action can change it, and later
			// conditions compare against this snapshot.
			Stack activeStack = mDesktop.getActiveStack();
			boolean animateToStack = false;
			
			// As an example, with butterfly locked, an intent from the launch bar and a target
			// stack that is not active, this animates. The same case from elsewhere does not
			// animate.
			if (mMain.haveDefaultActivitiesStarted() == true &&       // only once the default activities have started
				mDesktop.getActiveStack() != mStack &&			// Not necessary if new intent is in active stack
				(mLayout.isButterflyLocked() == false|| 		// Not necessary if we're in butterfly mode...
				 mIntent.getFromLaunchBar()) == true)           // ...unless new button was added to launchbar
			{
				animateToStack = true;
			}
			/*
			 * if mActivate was passed in as false, then animateToStack is false.
			 */
			if (mActivate == false)
			{
			    animateToStack = false;
			}
			
			final boolean stackLoader = mIntent.isStackLoader();
			// A stack emptied after loading counts as not loaded, so its loader intent takes the
			// full start path again.
			final boolean stackLoaded = mIntent.equals(mStack.getLoadedFrom()) && mStack.size() > 0;
			
			if (!IntentManager.contains(mIntent)
			 && (!stackLoader || !stackLoaded))
			{
				// The intent is registered before any action runs, and onActionFailed unregisters
				// it if the activity fails to start.
				IntentManager.add(mIntent);
				/*
				 * if we're being set up for animation, or if we're going to add a new panel, sync the
				 * active stack's texture and hide its view first
				 */
				if (activeStack.mViewShown == true &&
					mLayout.isButterflyLocked() == false && 
					(mDesktop.getActiveStack() == mStack || animateToStack == true))
				{
					// The active stack's texture is synced and its view hidden first, so the
					// desktop shows current content while a panel is added or the desktop animates
					// away.
					add(mSyncAndHideViewSequence.set(activeStack));
				}
				
				if (stackLoader)
				{
					mStack.setLoadedFrom(mIntent);
				}
				
				// Bringing to front is off only when butterfly is locked and the target is already
				// the active stack.
				boolean autoBringToFront = false;
				
				if (mLayout.isButterflyLocked())
				{
					if (mDesktop.getActiveStack() != mStack)
					{
						autoBringToFront = true;
					}
				}
				else
				{
					autoBringToFront = true;
				}
				
				// The add operation shows the view itself only when nothing later will. The
				// animated path shows it through mShowStackViewOperation instead.
				final boolean showStackViewOnStackLoad = !mLayout.isButterflyLocked() && !animateToStack;
					
				add (mAddIntentToStackOperation.set(mStack, mIntent, autoBringToFront, showStackViewOnStackLoad));
				
				/*
				 * animate the desktop to the stack before the activity is started
				 */
				if (animateToStack)
				{
					/*
					 * If it's a stack loader (launchbar), put desktop in butterfly mode
					 * before starting the activity.
					 */
					if (stackLoader && mDesktop.getState() != Desktop.State.BUTTERFLY)
					{
						// This queues the desktop's own shared SetDesktopStateSequence rather than
						// a private instance.
						add (mDesktop.getSetDesktopStateSequence().set(Desktop.State.BUTTERFLY));
					}
					
					add (mAnimateDesktopToStackOperation.set(mStack));
					
					/*
					 * Stacks not loaded from the launchbar are animated to full stack
					 */
					if (stackLoader == false)
					{
						add (mAnimateStackToStateOperation.set(mStack, Stack.State.FULL_STACK));						
					}
				}
				
				/*
				 * Start the activity for the intent.
				 */
				add (mStartActivityOperation.set(mIntent, mIntent.getClassName()));
				
				/*
				 * Bind the started activity's view to the ClaystoneIntent.
				 */
				add (mBindViewToIntentOperation.set(mStack, mStartActivityOperation, mIntent));

				/*
				 * Here's where the stack view gets made visible.
				 */
				if ((mStack == activeStack || animateToStack) &&
					mMain.haveDefaultActivitiesStarted() &&
					mLayout.isButterflyLocked() == false && 
					stackLoader == false)
				{
					add (mShowStackViewOperation.set(mStack));
				}
			}
			else
			{
				// When butterfly is locked, this path queues nothing and super.run() starts with
				// an empty list.
				if (mLayout.isButterflyLocked() == false)
				{
					
				    if (stackLoader && mDesktop.getState() != Desktop.State.BUTTERFLY)
	                {
                        add (mDesktop.getSetDesktopStateSequence().set(Desktop.State.BUTTERFLY));
	                }
				    
				    if (mDesktop.getActiveStack() != mStack)
				    {
				        add (mActivateStackSequence.set(activeStack, mStack, ActivateStackSequence.ViewVisibilityAfter.INVISIBLE));
				    }
				    
	                if (stackLoader == false)
	                {
	                    add (mBringExistingPanelToFrontSequence.set(mStack, mIntent));
	                }
				}
			}
			
			//
			// super.run() comes after the if/else above so that the actions are added before they are run.
			//
			super.run();
		}
	}
	
	@Override
	public void onActionComplete(BaseAction sender, BaseAction.Result result)
	{
		// Only the three listed results are handled; any other result value is ignored.
		switch (result)
		{
			case SUCCEEDED:
				super.onActionComplete(sender, result);
				break;
			case FAILED:
				onActionFailed(sender);
				break;
			case INTERRUPTED:
				onActionInterrupted(sender);
				break;
		}
	}
	
	/**
	 * An interrupted add drops the pending show-view step but lets the remaining actions run.
	 */
	private void onActionInterrupted(BaseAction action)
	{
		/*
		 * If adding the intent to the stack was interrupted, don't show the stack view;
		 * just continue with the remaining actions.
		 */
		if (action == mAddIntentToStackOperation)
		{
			remove (mShowStackViewOperation);
			continueRunning();
		}
		else if (action == mShowStackViewOperation)
		{
			continueRunning();
		}
		else
		{
			Util.logSEQE("StartLocalActivitySequence(" + getDebugExtra() + ") - onActionInterrupted: " + Util.extractClassName(action));
		}	
	}
	
	private void onActionFailed (BaseAction action)	
	{
		// A failed start is rolled back. The intent is unregistered and removed from the stack. If
		// that leaves the active stack empty, the home stack becomes active. The user then sees a
		// localized error that includes the intent's title.
		if (action == mStartActivityOperation && mIntent != null)
		{
			// Remove from the IntentManager
			IntentManager.remove(mIntent);
			
			// Remove from stack
			if (mStack != null)
			{
				mStack.remove (mIntent);
				
				if (mStack.getPanels().isEmpty())
				{
					if (mStack.mDesktop.getActiveStack() == mStack)
					{
						mStack.mDesktop.setActiveStack (mStack.mDesktop.getHomeStack(), true);
					}
				}
			}
			
			final String strError = String.format(mMain.getResources().getString(R.string.main_error_local_activity_failed), mIntent.getTitle());
			Util.showMessage (mMain, strError);
		}
		else if (action == mShowStackViewOperation)
		{
			Util.logSEQE("StartLocalActivitySequence(" + getDebugExtra() + ") - onActionFailed: " + Util.extractClassName(action) + ". Continuing anyway");
			continueRunning();
		}
		else
		{
			Util.logSEQE("StartLocalActivitySequence(" + getDebugExtra() + ") - onActionFailed: " + Util.extractClassName(action));
		}
		
		// Remove remaining actions
		clear();
	}

	@Override
	protected void notifyComplete()
	{
		BaseSequence.log("************** START LOCAL ACTIVITY COMPLETE - " + mIntent.getActivityId());
		
		//
		// after an activity has started, its memory is reported to the Stabilizer.
		//
		final BaseActivity activity = (BaseActivity) mMain.getLocalActivityManager().getActivity(mIntent.getActivityId());
		Stabilizer.getInstance().memoryUpdated (activity);
		
		super.notifyComplete();
	}

	private boolean validate()
    {
        boolean result = false;
        
        // The intent is checked first because both later checks dereference it.
        if (mIntent == null)
        {
            sequenceFailed ("StartLocalActivitySequence.run() - called before mIntent has been set");
        }
        else if (mDesktop.getStackFromIntentClassName(mIntent) == null)
        {
            sequenceFailed ("StartLocalActivitySequence.run() - unable to find stack indicated in intent: " +  mIntent.getStackId());
        }
        else if (mIntent.getClassName() == null)
        {
            sequenceFailed ("StartLocalActivitySequence.run() - mIntent.className not supplied");
        }
        else
        {
            result = true;
        }
        
        return result;
    }
	 /*
     * reports the launched activity's name to Flurry.
     */
    public void trackEvent()
    {
       // Any exception during reporting is caught and logged, so analytics cannot stop the launch.
       try
       {
    	   final String activityName  = IntentManager.getActivityName(mIntent);
    	   if(activityName != null)
    	   {	
    		   Util.logPM("StartLocalActivitySequence.trackEvent :: " + activityName);
    		   HashMap<String, String> reporting = new HashMap<String, String>();
    		   reporting.put("activity name:", activityName);
           
    		   // Passing true makes this a timed Flurry event.
    		   FlurryAgent.logEvent("ClaystoneApps",reporting,true);
    	   }
       }
       catch(Exception exception)
       {
    	   Util.logPM("StartLocalActivitySequence.trackEvent :: Exception" + exception.getMessage());
       }
    }
}
