/*
 * Switches the desktop between full-screen, full-stack and butterfly states as a blocking
 * sequence. set() captures the main activity, the desktop, the launch bar views and the target
 * state. run() then either completes at once when the desktop is already in that state, or writes
 * the new state and branches on it. Changes from full screen to full stack complete on the spot,
 * while changes to or from butterfly queue a reused transition sub-sequence and start it through
 * the base run(). set() must come before run(), because run() dereferences the desktop that set()
 * captures.
 */
package com.galtalor.framework.main.sequencing.sequences;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.galtalor.R;
import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.gl.Desktop;
import com.galtalor.framework.main.gl.Stack;
import com.galtalor.framework.main.managers.IntentManager;
import com.galtalor.framework.main.sequencing.BaseAction;
import com.galtalor.framework.main.sequencing.BlockingSequence;

public class SetDesktopStateSequence extends BlockingSequence
{

	private MainActivity                    mMain;
	private Desktop                                 mDesktop;
	private Desktop.State                           mState;
	
	private View                                    mLaunchBar;
	private View                                    mButterflyButtonContainer;
	
	/**
	 * Both transition sequences are created once and reconfigured through their own set() each
	 * time they are queued.
	 */
	private FullStackToButterflySequence    mFullStackToButterflySequence   = new FullStackToButterflySequence();
	private ButterflyToFullStackSequence    mButterflyToFullStackSequence   = new ButterflyToFullStackSequence();
	
	//
	// Using Set Pattern
	//
	public BaseAction   set(Desktop.State state)
	{
		mMain                           = MainActivity.getInstance();
		mDesktop                        = mMain.getDesktop();
		// The views are looked up again on every set() call. mLaunchBar may be null, and the
		// launch bar helpers check for that.
		mLaunchBar                      = mMain.findViewById(R.id.launchbar);
		mButterflyButtonContainer       = mMain.findViewById(R.id.butterfly_button_container);
		mState                          = state;
		
		return this;
	}
	
	public void run()
	{
		// Because this compares against the desktop's live state, a repeated request changes
		// nothing but still reports completion, so a caller waiting on this sequence is released.
		if (mDesktop.mState == mState)
		{
			notifyComplete();
		}
		else
		{
			// This object is reused, so a transition queued by an earlier run would otherwise run
			// again.
			clear(); // Sub-sequences used below go into this sequence
			//
			// actually set the state after storing reference to current
			//
			final Desktop.State currentState = mDesktop.mState;
			// The state is written before any transition runs, so the desktop already reports the
			// target state while animating.
			mDesktop.mState = mState;
			
			if (mState == Desktop.State.FULL_SCREEN)
			{
				setStateFullScreen();
			}
			
			if (mState == Desktop.State.FULL_STACK)
			{
				setStateFullStack(currentState);
			}
			
			if (mState == Desktop.State.BUTTERFLY)
			{
				setStateButterfly();
			}
			
			mMain.getLayout().unblockButterflyButton();
		}	
	}
	
	public FullStackToButterflySequence getFullStackToButterflySequence()
	{
	    return mFullStackToButterflySequence; 
	}
	
	private void setStateFullScreen()
	{
		mDesktop.mFullScreenToggling = true;
		mDesktop.hideStatusBar();
		mDesktop.getActiveStack().setState(Stack.State.FULL_SCREEN);
		
		notifyComplete();
	}

	private void setStateFullStack(final Desktop.State prevState)
	{
		mDesktop.showStatusBar();
		showLaunchBar();
		
		if (prevState == Desktop.State.FULL_SCREEN)
		{
	        mDesktop.getActiveStack().setState (Stack.State.FULL_STACK);
	        mDesktop.requestRender();
	        notifyComplete();
		}
		else if (prevState == Desktop.State.BUTTERFLY)
		{
			// Set the backdrop's target alpha before the transition sequence runs
			mDesktop.mBackdrop.setTargetAlpha(0.0f);
	        
	        // Completion is left to the base sequence running the queued transition, unlike the
	        // full-screen branch, which calls notifyComplete itself.
	        add(mButterflyToFullStackSequence.set(mDesktop.getActiveStack()));
	        super.run();
		}
	}
	
	private void setStateButterfly()
	{
		hideLaunchBar();
		add(mFullStackToButterflySequence.set(mDesktop.getActiveStack(), IntentManager.getButterflyIntent()));
		super.run();
        // Here the backdrop alpha is set after the transition starts, whereas the full-stack
        // branch sets its alpha of 0 before starting.
        mDesktop.mBackdrop.setTargetAlpha(1.0f);
	}
	
	private void showLaunchBar()
	{
		if (mLaunchBar != null)
		{
			mLaunchBar.setVisibility(View.VISIBLE);
			mButterflyButtonContainer.setVisibility(View.VISIBLE);
			
			// One animation instance drives both views so they fade together: 600 ms in here,
			// against 300 ms out in hideLaunchBar.
			final Animation animation = AnimationUtils.loadAnimation (mMain, android.R.anim.fade_in);
			animation.setDuration(600);
			
			mLaunchBar.startAnimation(animation);
			mButterflyButtonContainer.startAnimation(animation);
		}
	}
	
	private void hideLaunchBar()
	{
		// Only mLaunchBar is null-checked, and the container is used under the same check.
		if (mLaunchBar != null)
		{
			final Animation animation = AnimationUtils.loadAnimation (mMain, android.R.anim.fade_out);
			animation.setDuration(300);

			mLaunchBar.startAnimation(animation);
			mLaunchBar.setVisibility(View.GONE);
			
			mButterflyButtonContainer.startAnimation(animation);
			mButterflyButtonContainer.setVisibility(View.GONE);
		}
	}
}
