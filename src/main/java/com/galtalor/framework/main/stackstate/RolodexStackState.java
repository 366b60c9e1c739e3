package com.galtalor.framework.main.stackstate;

import android.view.MotionEvent;
import android.view.View;

import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.gl.Desktop;
import com.galtalor.framework.main.gl.Panel;
import com.galtalor.framework.main.gl.PanelRect;
import com.galtalor.framework.main.gl.Stack;
import com.galtalor.framework.main.managers.Prefs;
import com.galtalor.framework.main.sequencing.BaseAction;
import com.galtalor.framework.main.sequencing.BaseSequence;
import com.galtalor.framework.main.sequencing.operations.ShowStackViewOperation;
import com.galtalor.framework.main.sequencing.sequences.EndSwipeSequence;
import com.galtalor.framework.main.sequencing.sequences.SyncAndHideViewSequence;
import com.galtalor.framework.util.Util;
import com.galtalor.framework.util.ViewUtil;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class RolodexStackState extends BaseStackState implements BaseAction.IActionCompleteHandler {

	private static final long SWIPE_TIME = 350;
	private static final float TOUCH_SCALE = 0.075f; //normalization factor
	
	private float _targetZ = 0; // Uses as an accessor.  Never set this directly.  ALWAYS use setTargetZ().
	private float mCurrentZ = 0; // the actual z located under the screen
	private float mTouchX, mTouchY;
	private float mOldX;
	private long mTouchTime;
	
	private boolean mWatchingForSwipe = false;
	private boolean mHandlingSwipe = false;
	private boolean mSwipePending = false;
	private boolean mGestureCanceledByActivity = false;
	private boolean mPanelAnimating = false;
	private boolean mWasAnimating = true; // Indicator to determine if we just went from animating to not animating.
	
	private int mEndSwipeDirection = 0;
	
	// The sequencing.
	private SyncAndHideViewSequence mStartSwipeSequence = new SyncAndHideViewSequence();
	private EndSwipeSequence mEndSwipeSequence = new EndSwipeSequence();	
	
	public RolodexStackState(Stack stack, ArrayList<Panel> panels) {
		super(stack, panels);
	}
	
	public void setTargetZ(float targetZ) {
		_targetZ = targetZ;
	}
		
	public float getTargetZ() { 
		return _targetZ;  
	}

	public float getCurrentZ() { 
		return mCurrentZ;  
	}

	/**
	 * Make sure the target z is in-bounds.  The actual clamping into the bounds is called after
	 * we have manipulated the target z during swiping.
	 * @param targetZ
	 */
	public float clampTargetZ(float targetZ) {
		if (targetZ > (Prefs.mStackPanelSeparation * (mPanels.size() - 1))) {
			targetZ = Prefs.mStackPanelSeparation * (mPanels.size() - 1);
		} else if (targetZ < 0) {
			targetZ = 0;
		}
		return targetZ;
	}
	
	@Override
	public void onEnterState() {
		if (mPanels.size() != 0) {
			if (mStack.getLastState() == Stack.State.FULL_SCREEN) {
				// Coming back from full screen, so shrink the top panel view back to the stack's panel view rect.
				final Panel topPanel = mStack.getTopPanel();
				if (topPanel != null && topPanel.mView != null) {
					ViewUtil.repositionView(topPanel.mView, mPanelViewLeft, mPanelViewTop, mPanelViewLeft + mPanelViewWidth, mPanelViewTop + mPanelViewHeight);
				}
			}

			if (mStack.getLastState() == Stack.State.BUTTERFLY) {
	      		final float topZ = Prefs.mStackPanelSeparation * (mPanels.size() - 1);
	    		setTargetZ(topZ - (Prefs.mStackPanelSeparation * mStack.mTopPanelIndex));
				mCurrentZ = getTargetZ();
	    		layoutPanels(false);
			} else {
	    		layoutPanels(true); // animate the 0,0 slot reposition.
				final float topZ = Prefs.mStackPanelSeparation * (mPanels.size() - 1);
				setTargetZ(topZ - (Prefs.mStackPanelSeparation * mStack.mTopPanelIndex));
			}

	    	mStack.setIndicatorVisibility(View.GONE, false);
	    	mStack.mDesktop.requestRender();
		}
	}

	@Override
	public void onExitState() {
    	mStack.setIndicatorVisibility(View.GONE, false);
	}

	@Override
	public void draw(GL10 gl) {
		if (mPanels.size() == 0) {
			return;
		}
		
  		setTargetZ(clampTargetZ(getTargetZ()));
       
        if (mCurrentZ != getTargetZ()) {
        	// The target Z is being animated to, so don't assume we will end up at the same panel.
        	// Setting this to -1 makes the top panel get recomputed below.
        	mStack.mTopPanelIndex = -1;
        }
        
        // Animate here by moving mCurrentZ towards mTargetZ with each call.
    	if (mCurrentZ < getTargetZ()) {
    		mCurrentZ += (getTargetZ() - mCurrentZ) / Prefs.mStackSpeed;
    	} else if (mCurrentZ > getTargetZ()) {
    		mCurrentZ -= (mCurrentZ - getTargetZ()) / Prefs.mStackSpeed;
    	}
    	
    	if (Math.abs(getTargetZ() - mCurrentZ) < 0.01) {
    		mCurrentZ = getTargetZ();
    	}
    	
    	layoutPanels(true);
    	
        if (mStack.mTopPanelIndex == -1) {
            float currentZPosition = 0;
           		      		
    	    for(int i = mPanels.size()-1; i >= 0; i--)
    	    {
    	    	currentZPosition += Prefs.mStackPanelSeparation;
    	           
    	        if(currentZPosition > (mCurrentZ))
    	        {
    	        	mStack.mTopPanelIndex = i;
    	            break;
    	        }
    	    }
    	}
	    
    	if (mStack.mTopPanelIndex != -1) {
    		mStack.setIndicatorActivePosition(mStack.size() - (mStack.mTopPanelIndex + 1));
    	}
	    
    	// Render the panels.
    	mPanelAnimating = renderPanels(gl, true);

    	// Check for animation end, and notify anyone waiting on such an event.
   	  	final boolean bIsComplete = (mWasAnimating && !isAnimating());
	  	mWasAnimating = isAnimating();
	  	if (bIsComplete) {
	  		BaseSequence.log("Stack(" + mStack.mStackId + ").draw() - animation complete.");
	  		mStack.notifyAnimationComplete();
	  	}
	  				
	    gl.glColor4f(1, 1, 1, 1);
    }

	@Override
	public void onPanelAdded(Panel panel, boolean bringToFront, boolean bAnimate) {
		if (bringToFront) {
			// Bring it slightly forward from the original so that it animates nicely into place.
			panel.mCurrentRect.z += 4;
		}
		
		if (bAnimate) {
			layoutPanels(true);
		}
		
		if (bringToFront) {
			mStack.mTopPanelIndex = mPanels.indexOf(panel);
		}
		
		setTargetZ(getPanelZ(mStack.mTopPanelIndex));

		// If not animating, then must set the position directly.
		if (!bAnimate) {
			mCurrentZ = getTargetZ();
			layoutPanels(false);
		}
	} 
	
	@Override
	public void onPanelsUpdated() {
		layoutPanels(true);
		mStack.mViewShown = false;
		mStack.mDesktop.requestRender();
	}

	@Override
	public void onAnimationCompleteHandlerSet() {
		mWasAnimating = true;
	}
	
	@Override
	public boolean wantsOnInterceptTouchEvent(MotionEvent event) {
		boolean wantsEvent = false;
					
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
        	if ((mStack.mDesktop.getState() != Desktop.State.FULL_SCREEN) && touched(event)) {
            	wantsEvent = true;
            	mGestureCanceledByActivity = false; // Since, we are wanting the event, reset for a new gesture being started.
            }
        } else if ((event.getAction() == MotionEvent.ACTION_MOVE) ||
        		   (event.getAction() == MotionEvent.ACTION_UP)) {
            wantsEvent = mWatchingForSwipe;        	
        }
		
		return wantsEvent;
	}

	/**
	 * Called for a touch event BEFORE the view is given the event. Used to watch for the start 
	 * of a swipe for rolodex state. Return true to intercept the event so the gesture is taken over by the stack,
	 * false to let the event pass along to the panel view.
	 */
	@Override
	public boolean handleOnInterceptTouchEvent(MotionEvent event) {
		boolean bTouchIntercepted = false;
		
		if (mGestureCanceledByActivity) {
			mWatchingForSwipe = false;
			BaseSequence.log("RolodexStackState.handleOnInterceptTouchEvent(" + event.getAction() + ") - canceled by activity. Returning false.");
    		return false; // Allow the event to proceed on to the activity for handling.
		}
		
		final float eventX = event.getX();
		final float eventY = event.getY();
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mTouchX = eventX;
			mTouchY = eventY;
			mTouchTime = System.currentTimeMillis();			
			mEndSwipeDirection = 0;
			mWatchingForSwipe = true;
		} else if (mWatchingForSwipe && (event.getAction() == MotionEvent.ACTION_MOVE)) {
			final float diffX = Math.abs(mTouchX - eventX);
			// Horizontal movement past the threshold starts a swipe, if there is a panel to swipe to.
			if(diffX > (mStack.mDesktop.getWidth() * TOUCH_SCALE))
			{
				if (((mTouchX < eventX) && (mStack.mTopPanelIndex < (mPanels.size() - 1))) ||
					((mTouchX > eventX) && (mStack.mTopPanelIndex > 0))) {
					if (mStartSwipeSequence.isRunning()) {
						Util.logSEQE("RolodexStackState.handleOnInterceptTouchEvent  swipe move action detected but mStartSwipeSequence is already running. State likely compromised.");
					}
					if (mEndSwipeSequence.isRunning()) {
						mWatchingForSwipe = false;
						bTouchIntercepted = true;
			    		mGestureCanceledByActivity = true;
					} else {
						mSwipePending = true;
						mWatchingForSwipe = false; // Once we have started the swipe, no longer wish to be called during events.
						mOldX = mTouchX;
						bTouchIntercepted = true;
						
		            	// Animate down the panel, disabling any gesture input until the animation has finished.
		            	mStartSwipeSequence.set(mStack);
		            	mStartSwipeSequence.setCompleteHandler(this); // Go until completion.
		            	mStartSwipeSequence.run();						
					}
				}
			} else {
				final float diffY = Math.abs(mTouchY - eventY);
				if(diffY > (mStack.mDesktop.getWidth() * TOUCH_SCALE))
				{
					mWatchingForSwipe = false;
				}
			}
		} else if(mWatchingForSwipe && (event.getAction() == MotionEvent.ACTION_UP)) // Button up/down with no movement.
        {
			mWatchingForSwipe = false;
        }
		
		return bTouchIntercepted;
	}
	@Override
	public boolean wantsOnTouchEvent(MotionEvent event) {
		boolean wantsEvent = true; // If the user had touched down on the panel, we will want events now until they are done.
		
		if (mGestureCanceledByActivity) {
			BaseSequence.log("RolodexStackState.wantsOnTouchEvent(" + event.getAction() + ") - canceled by activity. Returning false.");
    		wantsEvent = false;
		} else if ((event.getAction() == MotionEvent.ACTION_UP) && !mHandlingSwipe && mStartSwipeSequence.isRunning()) {
			// Special case: the finger is lifted while the start swipe sequence is still running.
			BaseSequence.log("RolodexStackState.wantsOnTouchEvent(" + event.getAction() + ") - special case - returning true.");
		} else {
			wantsEvent = mHandlingSwipe;
		}
		return wantsEvent;
	}
	
	/**
	 * Called for a touch event AFTER the swipe has been intercepted. Moves the rolodex while swiping and
	 * snaps it into place when the finger is lifted. Returns whether the event was handled.
	 */
	@Override
	public boolean handleOnTouchEvent(MotionEvent event) {
		boolean bEventHandled = true;
		
		if (mGestureCanceledByActivity) {
			mHandlingSwipe = false;
			BaseSequence.log("RolodexStackState.handleOnTouchEvent(" + event.getAction() + ") - canceled by activity - returning false");
    		bEventHandled = false;
		} else {
			final float eventX = event.getX();
			
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				float dx = eventX - mOldX;
				// Move the rolodex.
				setTargetZ(getTargetZ() + (dx * TOUCH_SCALE / Prefs.mSwipeSpeed * mStack.mDirection)); //accounts for direction of stack swipe
				if (getTargetZ() > (Prefs.mStackPanelSeparation * (mPanels.size() - 1))) {
					setTargetZ(Prefs.mStackPanelSeparation * (mPanels.size() - 1));
				}
				if (getTargetZ() < 0) {
					setTargetZ(0);
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				BaseSequence.log("RolodexStackState.handleOnTouchEvent(UP)");
				final long swipeTime = (System.currentTimeMillis() - mTouchTime);	
	            if ((!mStartSwipeSequence.isRunning()) && (swipeTime > SWIPE_TIME)) {
		            BaseSequence.log("   .handleOnTouchEvent(UP) mStartSwipe not running and swipe time > than SWIPE_TIME. Running endSwipeSequence(0)");	            	
		            runEndSwipeSequence(0);
	            } else {
	            	// Start swipe is still running, or swipe time was less than SWIPE_TIME, so animate the rolodex
	            	// over by 1 slot in the swipe direction.
	            	
	            	// Determine the direction, accounting for mStack.mDirection.
	            	mEndSwipeDirection = ((eventX < mOldX) ? -1 : 1) * mStack.mDirection;
		            
	            	if (!mStartSwipeSequence.isRunning()) {
	            		BaseSequence.logError("   .handleOnTouchEvent(UP) mStartSwipe not running and swipe time < than SWIPE_TIME. Running endSwipeSequence(" + mEndSwipeDirection + ")");
	            		runEndSwipeSequence(mEndSwipeDirection);
	            	}
	            }
			
				mHandlingSwipe = false;	
			}
	
			mOldX = eventX;			
			mStack.mDesktop.requestRender();
		}
		
		return bEventHandled;
	}

	@Override
	public boolean cancelGestureInterception() {
		boolean gestureCanceled = false;
		if (mHandlingSwipe || mSwipePending) {
    		mGestureCanceledByActivity = false;
		} else {
    		mGestureCanceledByActivity = true;
			gestureCanceled = true;
		}
		return gestureCanceled;
	}

	@Override
	public boolean isAnimating() {
		return ((getTargetZ() != mCurrentZ) || mPanelAnimating);
	}

	@Override
	public void onSurfaceChanged(GL10 gl) {
		//-----------------------------------
		// Cache the panel view rectangle for use with the full-single panel view. To do this, the stack location must be
		// 0,0, or else it applies offsets for multiple stacks/rows. Therefore, temporarily set it.
		final float curStackX = mStack.mStackX;
		final float curStackY = mStack.mStackY;
		mStack.mStackX = mStack.mStackY = 0;
		final Panel panel = new Panel(null, getStackPanelRect(), null);
		
		determinePanelViewRectFromOpenGL(gl, panel);
		
		mStack.mStackX = curStackX;
		mStack.mStackY = curStackY;
		//------------------------------------
		
		// Reposition the top panel immediately only if this stack is active and we are in FULL_STACK mode; otherwise, skip it. 
		// The top panel is held in a local variable, as the stack's top panel could change before the runnable runs.
		final Panel topPanel = mStack.getTopPanel();
		if ((topPanel != null) && (topPanel.mView != null) && (mStack.mDesktop.getActiveStack() == mStack) && (mStack.mDesktop.getState() == Desktop.State.FULL_STACK) && !MainActivity.getInstance().isBusy()) {
			Runnable repositionView = new Runnable() {
				@Override
				public void run() {
					// Reposition the top stack panel view, then show it.
					ViewUtil.repositionView(topPanel.mView, mPanelViewLeft, mPanelViewTop, mPanelViewLeft + mPanelViewWidth, mPanelViewTop + mPanelViewHeight);				 

					ShowStackViewOperation showStackViewOperation = new ShowStackViewOperation();
					showStackViewOperation.set(mStack);
					showStackViewOperation.run();	
				}
			};			
			mStack.mMain.runOnUiThread(repositionView);
		} 
	}

	@Override
	public void onTexturesRestored() {
		mStack.mDesktop.requestRender();
	}
	
	@Override
	public void updatePanelRects() {
		layoutPanels(!MainActivity.getInstance().getLayout().isButterflyLocked());
	}
	
	public float getPanelZ(int index) {
		return (Prefs.mStackPanelSeparation * (mPanels.size() - 1)) - (index * Prefs.mStackPanelSeparation);		
	}
	
	@Override
	public void onActionComplete(BaseAction action, BaseAction.Result result) {
		switch (result) {
		case SUCCEEDED:
			if (action == mStartSwipeSequence) {
				if (mEndSwipeDirection == 0) {
					// The swipe has started. Set the flag telling touch move events to now move the panels.
					BaseSequence.log("RolodexStackState - onActionComplete - handling swipe");
					mHandlingSwipe = true;
				} else {
					// The start swipe sequence has ended, but the up event had already happened, so the panel has to be
					// snapped to its position in the swipe direction.
					final int newTopPanel = mStack.mTopPanelIndex - mEndSwipeDirection;
					mEndSwipeDirection = 0; // reset, so that legitimate swipes can be determined from here on.
					
					if ((newTopPanel >= 0) && (newTopPanel < mPanels.size())) {
						mEndSwipeSequence.set(mStack, getPanelZ(newTopPanel));
					} else {
						mEndSwipeSequence.set(mStack, getNearestZSlot(getTargetZ()));
					}
					mEndSwipeSequence.run();
				}
				
				// The start swipe is no longer pending, one way or the other. It has run its course.
				mSwipePending = false;
				mStartSwipeSequence.removeCompleteHandler(this);
			}
			break;			
		case FAILED:
			Util.logSEQE("RolodexStackState.onActionFailed(" + Util.extractClassName(action) + ") - Do something!");
			if (action == mStartSwipeSequence) {
				mSwipePending = false;
				mStartSwipeSequence.removeCompleteHandler(this);
			}
			break;
		case INTERRUPTED:
			Util.logSEQE("RolodexStackState.onActionInterrupted(" + Util.extractClassName(action) + ") - mEndSwipeSequence interruped! Do something!");
			if (action == mStartSwipeSequence) {
				mSwipePending = false;
				mStartSwipeSequence.removeCompleteHandler(this);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * subclasses can override
	 * @param event
	 * @return
	 */
	protected boolean touched(MotionEvent event) {
		return false;
	}
	
	private void layoutPanels(boolean bAnimateSlotPositions) {
		PanelRect panelRect = getStackPanelRect();
		panelRect.z = mCurrentZ + 2;  // Add 2 to get all the panels slightly higher than the Desktop location.
		
		panelRect.z -= (Prefs.mStackPanelSeparation * (mPanels.size() - 1));

		for (int i = 0; i < mPanels.size(); i++) {
			mPanels.get(i).setPanelRect(panelRect, bAnimateSlotPositions);
			panelRect.z += Prefs.mStackPanelSeparation;
		}
	}
		
	/**
	 * OpenGL part of drawing.
	 * @param bAnimateThem - passed on to each panel's draw call.
	 * @return - true if the panels are animating
	 */
	private boolean renderPanels(GL10 gl, boolean bAnimateThem) {
		boolean bPanelAnimating = false;
		
	  	for (int i = 0; i < mPanels.size(); i++) {
	  		if (i == mStack.mTopPanelIndex) {
	  			// Compensate for the current position in the stack, making the top one fully solid at the 0 mark.
		  		final float z = Prefs.mStackPanelSeparation * (mPanels.size() - 1 - i);
		  		final float alpha = (Prefs.mStackPanelSeparation - (mCurrentZ - z)) / Prefs.mStackPanelSeparation;
		  		mPanels.get(i).mCurrentRect.alpha = alpha;
	  		} else if (i < mStack.mTopPanelIndex) {
		  		if (Prefs.mShowDistantPanels) {
		  			mPanels.get(i).mCurrentRect.alpha = 1; // Show always
		  		} else if (i == (mStack.mTopPanelIndex - 1) ) {
	  				// Only show the panel 1 panel ahead.
			  		final float z = Prefs.mStackPanelSeparation * (mPanels.size() - 1 - i);
			  		float alpha = 1 - (Math.abs(((Prefs.mStackPanelSeparation - (mCurrentZ - z))) / Prefs.mStackPanelSeparation) - Prefs.mStackPanelSeparation);
			  		if (alpha >= 1) {
			  			alpha -= 1;
			  		}
			  		mPanels.get(i).mCurrentRect.alpha = alpha;
			  		mPanels.get(i).mAnimateTo.alpha = alpha;
		  		} else {
	  				// Ensure that no other panels backwards from the current one are shown.
		  			mPanels.get(i).mCurrentRect.alpha = 0;
		  			mPanels.get(i).mAnimateTo.alpha = 0;
		  		}
	  		} else {
	  			// Dont show anything that is ahead of the current top panel.
	  			mPanels.get(i).mCurrentRect.alpha = 0;
	  			mPanels.get(i).mAnimateTo.alpha = 0;
	  		}
	  		if (mPanels.get(i).draw(gl, false, bAnimateThem)) {
	  			bPanelAnimating = true;
	  		}
	  	}
	  	
	  	mStack.drawLabel(gl);
	  	
	  	if (mStack.drawBadges(gl)) {
	  		bPanelAnimating = true;
	  	}
	  	  	
 	  	return bPanelAnimating;
	}

	private void runEndSwipeSequence(int onePanelOnlyDirection) {
		if (mEndSwipeSequence.isRunning())
		{
			Util.logSEQE("RolodexStakState.runEndSwipeSeqeunce: about to run mEndSwipeSequence is already running! State likely compromised.");
		}

		// Move to the nearest slot, adjusted by one panel in the given direction.
		float finalZ = getNearestZSlot(getTargetZ()) + (onePanelOnlyDirection * Prefs.mStackPanelSeparation);
		mEndSwipeSequence.set(mStack, finalZ);
		mEndSwipeSequence.run();		
	}
	
	private float getNearestZSlot(float z) {
		return ((float)Math.floor((getTargetZ() + (Prefs.mStackPanelSeparation / 2)) / Prefs.mStackPanelSeparation)) * Prefs.mStackPanelSeparation;
	}
}
