/*
 * Keeps an ordered list of panels for one stack and hands drawing, touch handling, bring-to-front
 * and panel geometry to one of three state handler objects, chosen by setState. All three handlers
 * are built in the constructor with the same panel list, so any add, remove or swap made here is
 * visible to every handler. mTopPanelIndex and mViewShown track which panel is on top and whether
 * its live Android view is showing. A single AnimationCompleteHandler can be registered at a time,
 * and registering a different one interrupts the old one. The page indicator and the label panel
 * are created on the first add, and reordering the stack with id "HOME_SCREEN" writes the new
 * order to the database.
 */
package com.galtalor.framework.main;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtalor.R;
import com.galtalor.framework.main.sequencing.BaseSequence;
import com.galtalor.framework.main.sequencing.operations.AnimateButterflyToIntentOperation;
import com.galtalor.framework.main.stackstate.BaseStackState;
import com.galtalor.framework.main.stackstate.ButterflyStackState;
import com.galtalor.framework.main.stackstate.FullScreenStackState;
import com.galtalor.framework.main.stackstate.FullStackState;
import com.galtalor.framework.util.ClaystoneDatabaseHelper;
import com.galtalor.framework.util.Util;
import com.galtalor.framework.util.ViewUtil;
import com.galtalor.framework.view.StackIndicator;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class Stack
{
    /**
     * Each value maps to exactly one handler instance, both in setState and in getStateHandler.
     */
    public enum State
    {
        FULL_STACK,	    // side view - all panels resting on each other, big
        FULL_SCREEN,	// top view - 1 top panel at full screen
        BUTTERFLY,	    // non-selected panels flying and making room for the selectable panel
    }
    
    /**
     * Only one handler is held at a time. onAnimationInterrupted is called when a different
     * handler replaces it, and onAnimationComplete is called from notifyAnimationComplete.
     */
    public interface AnimationCompleteHandler 
    {
    	void onAnimationComplete(Stack s);
    	void onAnimationInterrupted(Stack s);
    }
    
	/**
	 * Changes only when setState really switches handlers, and stays null until the second switch,
	 * because the constructor's switch copies a null mState.
	 */
	private State mLastState;
    private State mState;
    /**
     * Never null once the constructor returns, since the first setState call always switches from
     * null to the FULL_STACK handler.
     */
    private BaseStackState mStateHandler;
	
	public final String mStackId;
	public final MainActivity mMain;
        
	private Panel mLabelPanel;
	
	private PromoBadge mPromoBadge;
    
    public final ClaystoneDesktop mDesktop;	// make sure Stack has access to its desktop
	/**
	 * Index order is stack order, and mTopPanelIndex points into this list. The same instance is
	 * given to all three handlers, so it must be changed in place and never replaced.
	 */
	private final ArrayList<Panel> mPanels;
    private final FullStackState mFullStackState;
    private final ButterflyStackState mButterflyStackState;
    private final FullScreenStackState mFullScreenStackState;
    
    
    // in case of animations, this is the callback that is invoked when the animation has finished completely
    private AnimationCompleteHandler mAnimationCompleteHandler;
    
    /*
	 * Animation related info
	 */
	public int mTopPanelIndex = 0;			// index of the top panel
	/**
	 * Set false by remove, onPause and the configuration-change path, and checked by
	 * getTopMostIntent before it returns anything.
	 */
	public boolean mViewShown = false;
	public boolean mIsHierarchy = false;
	/**
	 * The constructor overwrites this initial value with -1.
	 */
	public int mDirection = 1;						// 1 - left to right, -1 - right to left
	public boolean mAnimationPending = false;
	public float mStackX = 0.0f;
	public float mStackY = 0.0f;
	public float mStackZ = 0.0f;
	public boolean mIsBottomStack = false;
	private boolean mIsActive = false;
    
	
	// labels of stacks
    private String mLabelString;
	
	/**
	 * Set by onPause only when it actually hid a view, and consumed by onResume.
	 */
	private boolean mShowViewOnResume;
	
	ClaystoneIntent mLoadedFromStackLoader;
    
    private StackIndicator mIndicator;
    
    // Global information
    public boolean mShownOuchies;
    
    /**
     * The lock object for the {@link AnimationCompleteHandler} belonging to this stack
     */
    private Object mAnimationCompleteHandlerLock = new Object();
    
    /**
     * The handlers must exist before setState runs, because setState selects one of them and calls
     * its onEnterState. So the state is set last, when the panel list already exists but is still
     * empty.
     */
    public Stack(String stackId, ClaystoneDesktop desktop, int labelResource)
    {
        mStackId = stackId;
        mMain = MainActivity.getInstance();
        mDesktop = desktop;
        
        // Overrides the field's initial 1, so a new stack starts in the right-to-left direction.
        mDirection = -1;
        
        mLabelString = mMain.getResources().getString(labelResource);
        mPanels = new ArrayList<Panel>();
        mFullStackState = new FullStackState(this, mPanels);
        mButterflyStackState = new ButterflyStackState(this, mPanels);
        mFullScreenStackState = new FullScreenStackState(this, mPanels);
        
        setState(State.FULL_STACK);        
    }
	
	public void draw(GL10 gl)
	{    
		// Draw the transform to the stack and all its child elements
    	mStateHandler.draw(gl);
        
        // an empty stack with a pending handler has nothing left to animate
        if (mPanels.size() == 0 && mAnimationCompleteHandler != null) 
        {
        	// notifyAnimationComplete does not clear the handler. The call therefore repeats on
        	// every draw while the stack stays empty, until the handler removes itself.
        	notifyAnimationComplete();
        }
        
	}
	
	
	public void drawLabel(GL10 gl)
	{
		// The label is skipped for an empty stack, and its alpha is recomputed every frame from
		// the camera position.
		if(mLabelPanel != null && mPanels.size() > 0)
		{
			mLabelPanel.mCurrentRect.alpha = getLabelAlpha();
			mLabelPanel.draw(gl, false, true);
		}
	}
	
    public boolean drawBadges(GL10 gl) 
    {
        if(mPromoBadge != null && mPanels.size() > 0) 
        {
        	// Returns the badge's own draw result. It returns false when there is no badge or the
        	// stack is empty.
        	return mPromoBadge.draw(gl, true, true);
        }
        else
        {
        	return false;
        }
    }
	
	public PromoBadge getPromoBadge()
	{
	    return mPromoBadge;
	}
	
	/*
	 * Hides/shows the stack names and promobadges based
	 * on the current z position of the camera. This method
	 * simply returns the alpha value to be written to
	 * the stack names/promobadges for the given z position. 
	 */
	public float getLabelAlpha()
	{
		// fade label based on position of the camera
		float minAlphaZ = 2.0f;
		// Linear ramp between z 2.0 and the butterfly camera z, with no clamping. If
		// mButterflyCamZ were 6 and the eye were at 4, the result would be (4-2)/(6-2)=0.5. An eye
		// below 2 gives a negative value, and an eye past the maximum gives more than 1.
		float maxAlphaZ = Prefs.mButterflyCamZ;
		
		float thisZ = mDesktop.mCamera.getEyeZ();
		// Float division, so equal bounds give an infinite or NaN value rather than an exception.
		float alphaFactor = (thisZ - minAlphaZ)/(maxAlphaZ - minAlphaZ);
		return alphaFactor;
	}
	
	/*
	 * Sets the active flag and notifies all state handlers
	 */
	public void setIsActive(boolean set)
	{
		// The flag is stored before the handlers are told, so getIsActive already returns the new
		// value during their callbacks.
		mIsActive = set;
		mFullStackState.onSetIsActive();
		mFullScreenStackState.onSetIsActive();
		mButterflyStackState.onSetIsActive();
	}
	
	public boolean getIsActive()
	{
		return mIsActive;
	}
	
	/*
	 * Bind a view to the panel holding the given intent
	 */
	public void bind(View view, ClaystoneIntent intent)
	{
		// Matches by activity id, so the first panel with that id gets the view. An unknown intent
		// gives -1 and is ignored without any message.
		int index = find(intent.getActivityId()); 
		if(index >= 0 && index < mPanels.size())
		{
			mPanels.get(index).bind(view);
		}
	}
		
	/*
	 * Deletes a panel from this stackview. This must be used with caution. Remove will call
	 * onPanelsUpdated after removing the panel, so changes will take effect immediately.
	 */
	public void remove(ClaystoneIntent intent) 
	{
		// Removing index i leaves mTopPanelIndex at i-1, the panel that was under it. For example,
		// removing index 3 of 5 leaves the top at 2, while removing index 0 gives -1, which
		// getTopPanel reports as no top panel.
		int index = find(intent.getActivityId());
		if (index != -1) 
		{
			Panel panel = mPanels.get(index);
			if (panel != null && panel.mView != null) 
			{
				panel.mView.clearAnimation();
				panel.mView.setVisibility(View.GONE);
			}
			if (panel != null) 
			{
				// Reset the panels state for future use
				panel.release();
			}
			// Cleared whether or not the removed panel was the top one.
			mViewShown = false;
			mPanels.remove(index);
			mTopPanelIndex = index - 1;
			// The handler is told only after both the list and the top index have changed, so it
			// sees the final arrangement.
			mStateHandler.onPanelsUpdated();
            
            // update indicator
            mIndicator.remove(1, mTopPanelIndex);
		}
	}
	
	/*
	 * Removes a view from the stack by find the panel by activity ID
	 * this function calls remove 
	 */
	public void removeViewFromStack(ClaystoneIntent intent)  
	{
	    // The intent of the panel below is captured before remove runs, because removal shifts
	    // every later index. If the panel is at index 0 or is not found, nothing is brought to the
	    // front.
	    ClaystoneIntent panelOnTopOfRemovedFromStack = null;

	    int index = find(intent.getActivityId()); 
	    if(mPanels != null && index - 1 >= 0 && index - 1 < mPanels.size())
	    {
	        Panel panelBelow = mPanels.get(index - 1);
	        if(panelBelow != null)
	        {
	            panelOnTopOfRemovedFromStack = panelBelow.mIntent;
	        }
	    }

	    remove(intent);
	    if(panelOnTopOfRemovedFromStack != null)
	    {
	        // remove already set mTopPanelIndex to this same panel, and this call lets the current
	        // handler do its own bring-to-front handling as well.
	        bringToFront(panelOnTopOfRemovedFromStack.getActivityId());
	    }
	}
	
	/*
	 * Finds and returns the index of the panel with the same id. 
	 * Can return -1 if panel is not found
	 */
	public int find(String activityID) 
	{
		
		// A null id never matches. Otherwise this is a linear scan for exact string equality that
		// returns the first match, so with duplicate ids the lower index wins.
		if(activityID == null)
        {
            return -1;
        }
		
		int n = mPanels.size();
		for (int i=0; i < n; i++) 
		{
			ClaystoneIntent panelIntent = mPanels.get(i).mIntent;
			if (panelIntent != null && panelIntent.getActivityId() != null && activityID.compareTo(panelIntent.getActivityId()) == 0)  
			{
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Returns the live list shared with the state handlers, not a copy.
	 */
	public ArrayList<Panel> getPanels()
	{
		return mPanels;
	}
	
	/*
	 * Returns the number of panels in the stackview
	 */
	public int size() 
	{
		return mPanels.size();
	}
	
	/*
	 * Returns the panel at the top of the stack view
	 */
	public Panel getTopPanel() 
	{ 
		// Null for an empty stack or an out-of-range index, such as the -1 that remove leaves
		// after taking out the bottom panel.
		return mTopPanelIndex >= 0 && mTopPanelIndex < mPanels.size() ? mPanels.get(mTopPanelIndex) : null; 
	}
	
	/*
	 * Brings a panel to the front of the stackview,
	 * handled by the current state handler
	 */
	public void bringToFront(String activityID) 
	{
        // Unknown ids return early, so the handler only ever receives a valid index.
        int index = find(activityID);
        if (index == -1) 
        {
        	return;
        }
        
        // call to handle animation
        mStateHandler.bringToFront(index);
	}

	/*
	 * Returns true if the stackview contains a panel with the intent
	 * with the same id
	 */
	public boolean contains(String activityID) 
	{
		return find(activityID) != -1;
	}
	
    /**
     * Matches by intent equals, unlike find, which compares activity ids. Every matching panel is
     * updated, not only the first, and a render is requested for each match even when the panel
     * has no view.
     */
    public void updatePanelTexture(ClaystoneIntent intent) 
    {
    	boolean foundPanel = false;
        for (Panel panel : mPanels) 
        {
        	if (panel.mIntent != null && panel.mIntent.equals(intent)) 
            {
                if (panel.mView != null) 
                {
                    Panel topPanel = getTopPanel(); 
            		// A top panel whose live view is visible is already showing real content, so
            		// only its texture is refreshed and its visibility is left alone.
            		if (topPanel != null && topPanel.mView != null && topPanel.mView.getVisibility() == View.VISIBLE && panel == topPanel) 
            		{
            			// do nothing, we don't need to hide/draw the top panel at this point
            		} 
            		else 
            		{
            			panel.showViewOrIntentTexture(true);
            		}
            		
            		panel.updateViewOrIntentTexture();
                } 
                
                mDesktop.requestRender();
                
                foundPanel = true;
            }
        }
        
        if(foundPanel == false)
        {
        	Util.logE("Stack.updatePanelTexture - view not found");
        }
    }
    
    // Event handling
    
	public boolean wantsOnInterceptTouchEvent(MotionEvent ev)
	{
		return mStateHandler.wantsOnInterceptTouchEvent(ev);
	}
	
	public boolean handleOnInterceptTouchEvent(MotionEvent ev)
	{
		return mStateHandler.handleOnInterceptTouchEvent(ev);
	}
	
	public boolean wantsOnTouchEvent(MotionEvent ev)
	{
		return mStateHandler.wantsOnTouchEvent(ev);
	}
	
	public boolean handleOnTouchEvent(MotionEvent ev)
	{
		return mStateHandler.handleOnTouchEvent(ev);
	}
	
	public boolean cancelGestureInterception()
	{
		return mStateHandler.cancelGestureInterception();
	}
	
	public boolean isAnimating()
	{
		// An empty stack never reports animating, whatever its handler says.
		return mStateHandler.isAnimating() && size() > 0;
	}
	
	public void notifyAnimationComplete()
	{
		// Runs without the handler lock and leaves the handler registered. Only
		// removeAnimationCompleteHandler clears it.
		BaseSequence.log("Stack(" + mStackId + ").notifyAnimationComplete(" + Util.extractClassName(mAnimationCompleteHandler) + ")");
		if (mAnimationCompleteHandler != null)
        {
            mAnimationCompleteHandler.onAnimationComplete(this);
        }
	}
	
	public void setAnimationCompleteHandler(AnimationCompleteHandler handler)
	{
		synchronized (mAnimationCompleteHandlerLock)
        {
            // Setting the same instance again does not interrupt it. Passing null while a handler
            // is set interrupts the old handler and clears it.
            if (mAnimationCompleteHandler != null && handler != mAnimationCompleteHandler)
            {
                BaseSequence.log("Stack(" + mStackId + ").setAnimationCompleteHandler("
                		+ Util.extractClassName(handler)
                		+ " " + Util.extractInstance(handler)
                		+ ") - one already set("
                		+ Util.extractClassName(mAnimationCompleteHandler)
                		+ " " + Util.extractInstance(mAnimationCompleteHandler)
                		+ "). Calling onAnimationInterrupted().");
                
                mAnimationCompleteHandler.onAnimationInterrupted(this);
            }
            
            mAnimationCompleteHandler = handler;
            
            // Called on every set, including null and repeat sets, while the lock is still held.
            mStateHandler.onAnimationCompleteHandlerSet();
        }
	}
	
	public void removeAnimationCompleteHandler(AnimationCompleteHandler handler)
	{
		synchronized (mAnimationCompleteHandlerLock)
        {
            // Only the currently registered instance can be removed, so an older caller cannot
            // drop a handler that was registered after it.
            if (mAnimationCompleteHandler != handler)
            {
                BaseSequence.logError("Stack(" + mStackId + ").removeAnimationCompleteHandler("
                		+ Util.extractClassName(handler)
                		+ " " + Util.extractInstance(handler)
                		+ ") - not the same as current("
                		+ Util.extractClassName(mAnimationCompleteHandler)
                		+ " " + Util.extractInstance(mAnimationCompleteHandler)
                		+ "). Ignoring remove request.");
                return;
            }
            mAnimationCompleteHandler = null;
        }
	}
	
	public AnimationCompleteHandler getAnimationCompleteHandler()
	{
		return mAnimationCompleteHandler;
	}
	
	public void prepareForScroll(boolean scrollingRight, boolean away) {
	    // The handler is never null after construction, so this check only matters if the method
	    // runs during construction.
	    if(mStateHandler != null) {
	        mStateHandler.prepareForScroll(scrollingRight, away);
	    }
	}
	
	public void onPause()
	{
		// Hides the top panel's live view only if it is shown, and records that it must be
		// restored on resume.
		if (mViewShown && mTopPanelIndex >= 0 && mTopPanelIndex < mPanels.size()) 
		{
			Panel topPanel = mPanels.get(mTopPanelIndex);
			if (topPanel != null && topPanel.mView != null) 
			{
				topPanel.mView.clearAnimation();
				topPanel.mView.setVisibility(View.GONE);
                mViewShown = false;
                mShowViewOnResume = true;
			}
		}
	}
	
	public void onResume() 
	{
        // Restores the view only if onPause hid one and the top index is still valid. The flag is
        // cleared even when the top panel no longer has a view.
        if (mShowViewOnResume & mTopPanelIndex >= 0 && mTopPanelIndex < mPanels.size()) 
        {
        	mShowViewOnResume = false;
        	Panel topPanel = mPanels.get(mTopPanelIndex);
			if (topPanel != null && topPanel.mView != null) 
			{
				topPanel.mView.clearAnimation();
				topPanel.mView.setVisibility(View.VISIBLE);
	            mViewShown = true;
			}
        }
    }
	
	public void restoreTextures(GL10 gl) 
	{
		// Passes the GL handle to every panel, the label panel and the badge, each through
		// onRestore.
		for (Panel p : mPanels) 
		{
			p.onRestore(gl);
		}
		if (mLabelPanel != null) 
		{
			mLabelPanel.onRestore(gl);
		}
		
		if (mPromoBadge != null) 
		{
		    mPromoBadge.onRestore(gl);
		}
	}
	
	public void addIntent(ClaystoneIntent intent, boolean setStartingLocation, boolean andAnimate)
	{
	    if(mStateHandler != null)
	    {
	        // The panel is built at the rect the handler returns for true, then given the plain
	        // default rect with false as the second argument, before the handler is told of it.
	        PanelRect defaultLocation = mStateHandler.getDefaultPanelRect(true);
	        
	        Panel p = new Panel(this, defaultLocation, intent);
	        
	        defaultLocation = mStateHandler.getDefaultPanelRect();
	        p.setPanelRect(defaultLocation, false);
	        
	        
	        // New panels are always appended, so they go to the highest index.
	        mPanels.add(p);
	        mStateHandler.onPanelAdded(p, setStartingLocation, andAnimate);
            
            // update stack indicator
            if (mIndicator == null) 
            {
                // Created on the first add. The indicator then exists whenever any panel does,
                // which remove relies on.
                createIndicator();
            }
            mIndicator.add(1, mTopPanelIndex);
            
            if(mLabelPanel == null) 
            {
            	// createLabelPanel posts its work to the UI thread, so mLabelPanel stays null
            	// until that work runs.
            	createLabelPanel();
            }
	    }
	}
	
	 public void addPromoBadge()
	{
	    if (mPromoBadge == null)  //just in case
	    {
	    	final PanelRect beginRect = mStateHandler.getDefaultPanelRect(true);
	        // The badge is square at 60% of the default width and starts below the origin. For a
	        // default width of 1.0 it is 0.6 by 0.6 with y at -0.6.
	        beginRect.width *= 0.6f;
	        beginRect.height = beginRect.width;
	        beginRect.y = -beginRect.height;
	        mPromoBadge = new PromoBadge(this,beginRect);
	    }
	}
	
	public void removePromoBadge()
	{
		if (mPromoBadge != null) 
		{
		    mPromoBadge.release();
		    mPromoBadge = null;
		}
	}
	
	public void addIntentList(ArrayList<ClaystoneIntent> intents)
	{
        if(mStateHandler != null)
        {
            PanelRect defaultLocation;
            for(ClaystoneIntent intent : intents)
            {
                // Unlike addIntent, each panel's texture is shown and refreshed here, and the
                // handler is told once through onPanelsUpdated instead of once per panel.
                defaultLocation = mStateHandler.getDefaultPanelRect(true);
                
                Panel p = new Panel(this, defaultLocation, intent);
                
                defaultLocation = mStateHandler.getDefaultPanelRect();
                p.setPanelRect(defaultLocation, false);
                
                p.showViewOrIntentTexture(true);
                p.updateViewOrIntentTexture();
                
                mPanels.add(p);
            }
            
            mStateHandler.onPanelsUpdated();
            
            // update stack indicator
            if (mIndicator == null) 
            {
                createIndicator();
            }
            // Called once for the whole list, with the same arguments addIntent uses for a single
            // panel.
            mIndicator.add(1, mTopPanelIndex);
            
            if(mLabelPanel == null) 
            {
            	createLabelPanel();
            }
        }
    }
	
	/*
	 * RETURN: list of intents that were removed 
	 */
	public ArrayList<ClaystoneIntent> closeAllPanels()
	{
        // The intents are copied first because remove changes mPanels, and walking the live list
        // by index while removing would skip entries.
        ArrayList<ClaystoneIntent> stackIntents = new ArrayList<ClaystoneIntent>();
        int count = mPanels.size();
        for(int i = 0; i < count; i++)
        {
            ClaystoneIntent intent = mPanels.get(i).mIntent;
            	stackIntents.add(intent);
        }
        
        count = stackIntents.size();
        for (int i = 0; i < count; i++)
        {
            // Each call removes the first panel with that activity id and calls onPanelsUpdated
            // again.
            remove(stackIntents.get(i));
        }
        return stackIntents;
	}
	
    public void bindViewToIntent(View view, ClaystoneIntent intent)
    {
        view.setBackgroundColor(Color.TRANSPARENT);
        
        // Uses the current handler's panel view box as left, top, right and bottom. For left 10,
        // top 20, width 300 and height 400, that is (10, 20, 310, 420).
        ViewUtil.repositionView(view, getPanelViewLeft(), getPanelViewTop(), getPanelViewLeft() + getPanelViewWidth(),
                getPanelViewTop() + getPanelViewHeight());
        
        bind(view, intent);
    }
	
	/*
	 * Returns the intent of the top panel if its view is currently shown,
	 * otherwise null
	 */
	public ClaystoneIntent getTopMostIntent()
	{
		// Returns non-null only when the index is valid, the panel has a view, and mViewShown is
		// true.
		if(mTopPanelIndex >= 0 && mTopPanelIndex < mPanels.size())
		{
			Panel topMostPanel = mPanels.get(mTopPanelIndex);
			
			if (topMostPanel != null && topMostPanel.mView != null) 
	        { 
				// panel is showing view return the view
				if(mViewShown == true)
				{
				    return topMostPanel.mIntent;
				}
			}
		}

		// return null because the view is not shown
		return null;
	}
	
	public void handleOnConfigurationChanged(Configuration newConfig)
	{
		// An empty stack has no view to hide.
		if (mPanels.size() == 0) 
		{ 
			return; 
		}
		
		if (mTopPanelIndex >= 0 && mTopPanelIndex < mPanels.size()) 
		{
			Panel topPanel = mPanels.get(mTopPanelIndex);
			if (topPanel != null && topPanel.mView != null)
			{
				//TODO: if FULL_SCREEN state and this increased screen size, then we 
				//need to increase the size of the view
				if (mDesktop.getState() == ClaystoneDesktop.State.FULL_SCREEN && mViewShown == true) 
				{
					Util.logDD("Stack.handleOnConfigurationChanged - called when in FULL_SCREEN mode - currently not handled - handle it");
				} 
				else 
				{
					// Outside full screen, the top view is hidden locally and MainActivity is also
					// asked to hide it.
					topPanel.mView.clearAnimation();
					topPanel.mView.setVisibility(View.GONE);
					mMain.hidePanelView(topPanel);
					mViewShown = false;
				}
			}
		}
	}
    
    /*
     * State related methods
     */
    public void setState(State state)
    {
    	// Switching to the current state does nothing, and mLastState does not change. The old
    	// handler exits before mStateHandler changes, so during onExitState the current handler is
    	// still the old one and during onEnterState it is the new one.
    	BaseStackState oldState = mStateHandler;
    	BaseStackState newState = null;
    	
    	// Switching on a null enum throws NullPointerException, so the default branch is reached
    	// only by a value not listed here.
    	switch(state)
    	{
	    	case FULL_STACK:
	    		newState = mFullStackState;
	    		break;
	    	case FULL_SCREEN:
	    		newState = mFullScreenStackState;
	    		break;
	    	case BUTTERFLY:
	    		newState = mButterflyStackState;
	    		break;
	    	default:
	    		Util.logE("Unrecognized state in Stack.setState(" + state + ")");
	    		break;
    	}
    	
    	if(oldState != newState && newState != null)
        {
            mLastState = mState;
            mState = state;
            
            if(oldState != null)
            {
                oldState.onExitState();
            }
            mStateHandler = newState;
            newState.onEnterState();
            
        }
    }
    
    public State getState()
    {
    	return mState;
    }
    
    public State getLastState() 
    {
    	return mLastState;
    }
    
    public BaseStackState getStateHandler(State state)
    {
    	BaseStackState toReturn = null;
    	
    	// Looks up a handler without switching to it. A null state throws here too.
    	switch(state)
    	{
	    	case FULL_STACK:
	    		toReturn = mFullStackState;
	    		break;
	    	case FULL_SCREEN:
	    		toReturn = mFullScreenStackState;
	    		break;
	    	case BUTTERFLY:
	    		toReturn = mButterflyStackState;
	    		break;
    	}
    	return toReturn;
    }
    
    public BaseStackState getCurrentStateHandler()
    {
    	return mStateHandler;
    }
	
	public void onSurfaceChanged(GL10 gl)
	{
		// All three handlers get the new surface, not just the current one.
		mFullStackState.onSurfaceChanged(gl);
		mFullScreenStackState.onSurfaceChanged(gl);
		mButterflyStackState.onSurfaceChanged(gl);
	}
	
	public int getPanelViewLeft() 
    {
        // These four getters read the current handler, so their values change when the state
        // changes.
        return mStateHandler.mPanelViewLeft;
    }
    
    public int getPanelViewTop() 
    {
        return mStateHandler.mPanelViewTop;
    }
    
    public int getPanelViewWidth() 
    {
        return mStateHandler.mPanelViewWidth;
    }
    
    public int getPanelViewHeight() 
    {
        return mStateHandler.mPanelViewHeight;
    }
    
    public void setIndicatorActivePosition(int position)
    {
    	final int _position = position;
    	// Posted to MainActivity's messageHandler, so it runs later on that handler's thread. The
    	// null check is inside the Runnable because the indicator may not exist yet when it runs.
    	mMain.messageHandler.post(new Runnable(){
    		@Override
    		public void run()
    		{
    	    	if (mIndicator != null) 
    	        {
    	            mIndicator.setActivePosition(_position);
    	        }
    		}
    	});
    }
    
    public void setIndicatorVisibility(int visibility, boolean _andAnimate)
    {
    	final int finalVisibility = visibility;
    	
    	// Posted the same way as the active-position update, and a missing indicator is ignored.
    	mMain.messageHandler.post(new Runnable(){
    		@Override
    		public void run()
    		{
    	    	if (mIndicator != null) 
    	        {
    	            mIndicator.setVisibility(finalVisibility);
    	        }
    		}
    	});
    }
    
    public void onLayout()
    {
	    // Only the full-stack and butterfly handlers recompute their rects here.
	    mFullStackState.updatePanelRects();
	    mButterflyStackState.updatePanelRects();
	    
	    if(mLabelPanel != null)
	    {
	    	// The label sits at z 2.0, raised 0.185 above the butterfly default rect, which is the
	    	// same placement createLabelPanel uses. The motion flag passed on is the inverse of
	    	// the butterfly lock.
	    	PanelRect labelRect = mButterflyStackState.getDefaultPanelRect();
	    	labelRect.z = 2.0f;
	    	labelRect.y += 0.185f;
	    	mLabelPanel.setPanelRect(labelRect, !MainActivity.getInstance().isButterflyLocked());
	    }
	    
	    if(mPromoBadge != null) 
	    {
	    	PanelRect badgeRect = mButterflyStackState.getDefaultPanelRect();
	        badgeRect.y = 0.0f;
	        
	        // make PromoBadge square
	        badgeRect.width *= 0.75f;
	        // A square at 75% of the default width, shifted right by 1.5 widths. For a width of
	        // 0.8 that is 0.6 by 0.6, moved right by 0.9.
	        badgeRect.height = badgeRect.width;
	        
	        badgeRect.z = 2.3f;
	        badgeRect.x = (float) (badgeRect.x + (badgeRect.width * 1.5));
	        
	        mPromoBadge.setPanelRect(badgeRect, !MainActivity.getInstance().isButterflyLocked());
	    }
    }
    
    public void moveTopPanelCloser()
    {
        // Needs a panel after the top one. For [A,B,C] with top 1 this gives [A,C,B].
        // mTopPanelIndex is left at 1, which now points at C, and the animation goes to B by its
        // intent.
        if(mTopPanelIndex >= 0 && mTopPanelIndex < mPanels.size() - 1)
        {
            // swap positions of top panel with the next panel
            
            Panel topPanel = mPanels.get(mTopPanelIndex);
            mPanels.set(mTopPanelIndex, mPanels.get(mTopPanelIndex + 1));
            mPanels.set(mTopPanelIndex + 1, topPanel);
            
            if(mStackId.equals("HOME_SCREEN"))
            {
                saveHomeStackOrder();
            }
            
            mStateHandler.onPanelsUpdated();
            
            // now animate it
            new AnimateButterflyToIntentOperation().set(topPanel.mIntent).run();
        }
    }
    
    public void moveTopPanelFarther()
    {
        // Needs a panel before the top one. For [A,B,C] with top 1 this gives [B,A,C], with index
        // 1 now holding A and the animation going to B.
        if(mTopPanelIndex >= 1)
        {
            // swap positions of top panel with the previous panel
            
            Panel topPanel = mPanels.get(mTopPanelIndex);
            mPanels.set(mTopPanelIndex, mPanels.get(mTopPanelIndex - 1));
            mPanels.set(mTopPanelIndex - 1, topPanel);
            
            if(mStackId.equals("HOME_SCREEN"))
            {
                saveHomeStackOrder();
            }
            
            mStateHandler.onPanelsUpdated();
            
            // now animate it
            new AnimateButterflyToIntentOperation().set(topPanel.mIntent).run();
            
        }
    }
    
    public void setLoadedFrom(ClaystoneIntent loadedFrom)
    {
    	mLoadedFromStackLoader = loadedFrom;
    }
    
    public ClaystoneIntent getLoadedFrom()
    {
    	return mLoadedFromStackLoader;
    }
    
    private void createIndicator() 
    {
        mIndicator = new StackIndicator(mMain);

        // Hidden from the start unless the stack is in FULL_STACK.
        if(getState() != State.FULL_STACK)
        {
        	mIndicator.setVisibility(View.GONE);
        }

        mIndicator.setBackgroundColor(Color.TRANSPARENT);

        mIndicator.setActiveDotProperties(5, 0xffe0e0e0, 5, 0);
        mIndicator.setDotProperties(4, 0xff808080, 4, 0);


        RelativeLayout mainView = (RelativeLayout) mMain.findViewById(R.id.main);
        if (mainView != null) 
        {
            mainView.addView(mIndicator);
        }

        // Placed over the panel view: same left and width, 30 pixels tall, starting 24 pixels
        // above the panel view's top.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mIndicator.getLayoutParams();

        layoutParams.leftMargin = getPanelViewLeft();
        layoutParams.topMargin = getPanelViewTop() - 24;
        layoutParams.width = getPanelViewWidth();
        layoutParams.height = 30;

        mIndicator.setLayoutParams(layoutParams);
    }
    
    private void createLabelPanel() 
    {
    	// Must do this in UI Thread
    	
    	Stack stack = this;
    	
    	// runOnUiThread runs immediately when already on the UI thread and otherwise queues the
    	// work. Either way mLabelPanel is set inside the Runnable.
    	MainActivity.getInstance().runOnUiThread(new Runnable(){

			@Override
			public void run() 
			{
				PanelRect beginRect = mStateHandler.getDefaultPanelRect(true);
		        
		        if(Prefs.mVertifly)
		        {
		        	// The label starts 0.17 tall and twice the default width.
		        	beginRect.height = 0.17f;
			        beginRect.width *= 2.0f;
		        }
		        else
		        {
		        	beginRect.height = 0.17f;
			        beginRect.width *= 2.0f;
		        }
		        
		        LinearLayout headerView = (LinearLayout) mMain.findViewById(R.id.stack_header);
		        // Without the header view no label panel is made, so a later add calls this again.
		        if(headerView != null)
		        {
			        TextView title = (TextView) headerView.findViewById(R.id.stack_header_title);
			        
			        title.setText(mLabelString);
			        mLabelPanel = new Panel(stack, beginRect, null);
			        mLabelPanel.bind(headerView);
			        mLabelPanel.showViewOrIntentTexture(true);
			        mLabelPanel.setIsStackLabel(true);
			        mLabelPanel.updateViewOrIntentTexture();
			        
			        // After the texture is built, the label moves to the same spot onLayout uses,
			        // z 2.0 and 0.185 higher, with false as the second argument.
			        beginRect = mStateHandler.getDefaultPanelRect();
			        beginRect.z = 2.0f;
			        beginRect.y += 0.185f;
			        
			        mLabelPanel.setPanelRect(beginRect, false);
		        }
			}
    	});

    }
    
    
    // kept in this class because this class has the panels 
    private void saveHomeStackOrder()
    {
        // Rewrites every panel's index, not only the two swapped ones. After [A,B,C] becomes
        // [A,C,B], A stores "0", C stores "1" and B stores "2" as "panelOrder", each saved to the
        // home-screen table. Panels without an intent are skipped.
        int count = mPanels.size();
        for(int index = 0; index < count; index++)
        {
            ClaystoneIntent intent = mPanels.get(index).mIntent;
            if(intent != null)
            {
                Bundle bundle = intent.getExtras();
                if(bundle == null)
                {
                    bundle = new Bundle();
                }
                
                String newString = "" + index;
                bundle.putString("panelOrder", newString);
                intent.putExtras(bundle);
                
                
                // get instance of ClaystoneDatabase helper and save this intent
                ClaystoneDatabaseHelper dbHelper = ClaystoneDatabaseHelper.getInstance();
                dbHelper.updateItem(ClaystoneDatabaseHelper.HOMESCREEN_TABLE, intent);
            }
        }
    }
}
