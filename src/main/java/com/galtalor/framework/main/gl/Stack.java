/*
 * Keeps an ordered list of panels, each wrapping an intent and sometimes a live View, and hands
 * drawing, touch, layout and panel placement to one of three state handlers chosen by setState.
 * All three handlers receive the same mPanels list at construction, so after changing that list
 * here the current handler must be told, usually through onPanelsUpdated. The stack also owns a
 * label panel drawn above it, an optional promo badge and a StackIndicator view added to the main
 * layout, all created lazily. Animation completion goes through a single AnimationCompleteHandler
 * slot, where installing a different handler interrupts the old one.
 */
package com.galtalor.framework.main.gl;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtalor.R;
import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.main.managers.Prefs;
import com.galtalor.framework.main.sequencing.BaseSequence;
import com.galtalor.framework.main.sequencing.operations.AnimateButterflyToIntentOperation;
import com.galtalor.framework.main.stackstate.BaseStackState;
import com.galtalor.framework.main.stackstate.ButterflyStackState;
import com.galtalor.framework.main.stackstate.FullScreenStackState;
import com.galtalor.framework.main.stackstate.FullStackState;
import com.galtalor.framework.util.ClaystoneDatabaseHelper;
import com.galtalor.framework.util.Util;
import com.galtalor.framework.view.StackIndicator;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

// todo it is too easy to miss calling onPanelsUpdated() when a panels list is changed

public class Stack
{
	/**
	 * Each value maps to exactly one handler object in setState and getStateHandler.
	 */
	public enum State { FULL_STACK, FULL_SCREEN, BUTTERFLY }

	/**
	 * Installed through setAnimationCompleteHandler; told of completion by
	 * notifyAnimationComplete, or of interruption when another handler replaces it.
	 */
	public interface AnimationCompleteHandler
	{
		void onAnimationComplete(Stack stack);

		void onAnimationInterrupted(Stack stack);
	}

	/**
	 * Can become -1 after remove takes out the panel at index 0, so readers bounds-check it before
	 * use.
	 */
	public int mTopPanelIndex = 0; // index is index in the mPanels array, index position not the whole view stack

	/**
	 * True while the top panel's live View is on screen. remove, onPause and
	 * handleOnConfigurationChanged clear it, onResume sets it, and getTopMostIntent depends on it.
	 */
	public boolean mViewShown = false;
	public boolean mIsHierarchy = false; // whether panels in this stack contain hierarchies
	/**
	 * The constructor overwrites this with -1.
	 */
	public int mDirection = 1; // used to determine if we push up or down

	public boolean mAnimationPending = false;

	public float mStackX = 0.0f;
	public float mStackY = 0.0f;
	public float mStackZ = 0.0f;
	public boolean mIsBottomStack = false; // flag whether this is a bottom level stack

	public final String mStackId;
	public final MainActivity mMain;
	public final Desktop mDesktop;

	private StackIndicator mIndicator;
	private Panel mLabelPanel; // holds the stack label text
	private PromoBadge mPromoBadge;
	private String mLabelString; // text to show above this stack

	private State mState; // which state this stack is in
	/**
	 * setState copies mState here, so this is null until the second state change.
	 */
	private State mLastState; // which state this stack was in prior to last switch
	/**
	 * onPause sets this only when it actually hid a view, and onResume consumes it.
	 */
	private boolean mShowViewOnResume = false; // if we paused and brought our view down, we should bring it back up
	private boolean mIsActive = false; // whether this stack is the active one for state transitions

	private AnimationCompleteHandler mAnimationCompleteHandler;
	/**
	 * setAnimationCompleteHandler and removeAnimationCompleteHandler synchronize on this object.
	 */
	private Object mAnimationCompleteHandlerLock = new Object();
	public boolean mShownOuchies;

	/**
	 * This same list instance is shared with all three state handlers.
	 */
	private final ArrayList<Panel> mPanels;

	private BaseStackState mStateHandler;

	private final FullStackState mFullStackState;
	private final ButterflyStackState mButterflyStackState;
	private final FullScreenStackState mFullScreenStackState;

	public Stack(String stackId, Desktop desktop, int labelResId)
	{
		mStackId = stackId;
		mMain = MainActivity.getInstance();
		mDesktop = desktop;
		mDirection = -1; // todo revise push direction
		mLabelString = mMain.getResources().getString(labelResId);
		mPanels = new ArrayList<>();

		// The handlers must exist before setState runs, because setState calls onEnterState on the
		// chosen handler.
		mFullStackState = new FullStackState(this, mPanels);
		mButterflyStackState = new ButterflyStackState(this, mPanels);
		mFullScreenStackState = new FullScreenStackState(this, mPanels);

		// A new stack starts in FULL_STACK only when the desktop startup state is FULL_STACK, and
		// otherwise in BUTTERFLY, never FULL_SCREEN.
		if (Prefs.mStartupState == Desktop.State.FULL_STACK)
		{
			setState(State.FULL_STACK);
		}
		else
		{
			setState(State.BUTTERFLY);
		}
	}

	public void draw(GL10 gl)
	{
		mStateHandler.draw(gl);

		// An empty stack has nothing to animate, so a waiting handler is completed at once. This
		// repeats on every frame until the handler removes itself.
		if (mPanels.size() == 0 && mAnimationCompleteHandler != null)
		{
			notifyAnimationComplete();
		}
	}

	public void drawLabel(GL10 gl)
	{
		// The label is drawn only for a non-empty stack, and its alpha is recomputed from the
		// camera on every frame.
		if (mLabelPanel != null && mPanels.size() > 0)
		{
			mLabelPanel.mCurrentRect.alpha = getLabelAlpha();
			mLabelPanel.draw(gl, false, true);
		}
	}

	public boolean drawBadges(GL10 gl)
	{
		if (mPromoBadge != null && mPanels.size() > 0)
		{
			return mPromoBadge.draw(gl, true, true);
		}

		return false;
	}

	public PromoBadge getPromoBadge()
	{
		return mPromoBadge;
	}

	public float getLabelAlpha()
	{
		float startZ = 2.0f;
		float camZ = mDesktop.mCamera.getEyeZ();
		// Linear ramp from 0 at camera z 2.0 to 1 at Prefs.mButterflyCamZ. For example, with a
		// butterfly z of 6 and the camera at 4, the alpha is (4-2)/(6-2) = 0.5. The result is not
		// clamped, so it can fall outside 0..1.
		return (camZ - startZ) / (Prefs.mButterflyCamZ - startZ);
	}

	public void setIsActive(boolean active)
	{
		mIsActive = active;

		// Every handler is told, not only the current one, so a handler entered later already
		// knows the active flag.
		mFullStackState.onSetIsActive();
		mFullScreenStackState.onSetIsActive();
		mButterflyStackState.onSetIsActive();
	}

	public boolean getIsActive()
	{
		return mIsActive;
	}

	public void bind(final View view, ClaystoneIntent intent)
	{
		int panelIndex = find(intent.getActivityId());
		// An unknown id makes find return -1, and the bind is then skipped without notice.
		if (panelIndex >= 0 && panelIndex < mPanels.size())
		{
			mPanels.get(panelIndex).bind(view);
		}
	}

	// find the specified panel and remove all references from it
	// todo clean up list of views in the framework
	public void remove(final ClaystoneIntent intent)
	{
		int panelIndex = find(intent.getActivityId());
		if (panelIndex != -1)
		{
			Panel panel = mPanels.get(panelIndex);
			if (panel != null)
			{
				if (panel.mView != null)
				{
					panel.mView.clearAnimation();
					panel.mView.setVisibility(View.GONE);
				}

				panel.release();
			}

			mViewShown = false;

			mPanels.remove(panelIndex);
			// The new top is the panel just below the removed one, whatever the top was before.
			// Removing index 0 gives -1, which means there is no top panel.
			mTopPanelIndex = panelIndex - 1;

			// The handler is updated before the indicator so it sees the shortened list.
			mStateHandler.onPanelsUpdated();

			mIndicator.remove(1, mTopPanelIndex);
		}
	}

	// return the first panel index with this activityId
	public int find(String activityID)
	{
		// A null id yields -1. Panels with a null intent or id are skipped, and the first match
		// wins, so duplicate ids always resolve to the lowest index.
		if (activityID != null)
		{
			int count = mPanels.size();
			for (int i = 0; i < count; i++)
			{
				Panel panel = mPanels.get(i);
				ClaystoneIntent intent = panel.mIntent;

				if (intent != null && intent.getActivityId() != null)
				{
					if (activityID.compareTo(intent.getActivityId()) == 0)
					{
						return i;
					}
				}
			}

			return -1;
		}

		return -1;
	}

	public ArrayList<Panel> getPanels()
	{
		return mPanels;
	}

	public int size()
	{
		return mPanels.size();
	}

	public Panel getTopPanel()
	{
		// Returns null whenever the index is out of range, including the -1 left by remove.
		return (mTopPanelIndex >= 0 && mTopPanelIndex < mPanels.size() ? mPanels.get(mTopPanelIndex) : null);
	}

	public void bringToFront(final String activityID)
	{
		int panelIndex = find(activityID);
		if (panelIndex != -1)
		{
			mStateHandler.bringToFront(panelIndex);
		}
	}

	public boolean contains(String activityID)
	{
		return find(activityID) != -1;
	}

	// find every panel of this intent and update the texture for it
	// used when the view for this intent has been updated and we want to show it
	public void updatePanelTexture(ClaystoneIntent intent)
	{
		boolean foundIt = false;
		// Unlike find, this matches with intent equals rather than by activity id, and it visits
		// every matching panel.
		for (Panel panel : mPanels)
		{
			if (panel.mIntent != null && panel.mIntent.equals(intent))
			{
				if (panel.mView != null)
				{
					// show the texture unless this panel is the top panel with its view visible
					Panel topPanel = getTopPanel();
					boolean topVisible = topPanel != null && topPanel.mView != null && topPanel.mView.getVisibility() == View.VISIBLE;
					if (!topVisible || panel != topPanel)
					{
						panel.showViewOrIntentTexture(true);
					}

					// The texture is refreshed even when the visible top panel kept its live view.
					panel.updateViewOrIntentTexture();
				}

				// A render is requested for each match, even when the panel has no view.
				mDesktop.requestRender();

				foundIt = true;

				// todo is there a reason to keep going and updating other views?
			}
		}

		if (!foundIt)
		{
			// Logged only when no panel's intent matched.
			Util.logE("Stack.updatePanelTexture - view not found");
		}
	}

	public boolean wantsOnInterceptTouchEvent(MotionEvent event)
	{
		// These touch methods forward to whichever handler is current, so a state change redirects
		// later events.
		return mStateHandler.wantsOnInterceptTouchEvent(event);
	}

	public boolean handleOnInterceptTouchEvent(MotionEvent event)
	{
		return mStateHandler.handleOnInterceptTouchEvent(event);
	}

	public boolean wantsOnTouchEvent(MotionEvent event)
	{
		return mStateHandler.wantsOnTouchEvent(event);
	}

	public boolean handleOnTouchEvent(MotionEvent event)
	{
		return mStateHandler.handleOnTouchEvent(event);
	}

	public boolean cancelGestureInterception()
	{
		return mStateHandler.cancelGestureInterception();
	}

	public boolean isAnimating()
	{
		// An empty stack reports not animating, which matches draw completing the handler when
		// there are no panels.
		return mStateHandler.isAnimating() && size() > 0;
	}

	public void notifyAnimationComplete()
	{
		// The slot is not cleared here; the handler has to call removeAnimationCompleteHandler
		// itself.
		if (mAnimationCompleteHandler != null)
		{
			BaseSequence.log("Stack(" + mStackId + ").notifyAnimationComplete(" + Util.extractClassName(mAnimationCompleteHandler) + ")");
			mAnimationCompleteHandler.onAnimationComplete(this);
		}
	}

	public void setAnimationCompleteHandler(AnimationCompleteHandler animationCompleteHandler)
	{
		synchronized (mAnimationCompleteHandlerLock)
		{
			// Passing a different handler, or null, interrupts the installed one. Passing the same
			// instance again skips the interruption but still notifies the state handler.
			if (mAnimationCompleteHandler != null && animationCompleteHandler != mAnimationCompleteHandler)
			{
				BaseSequence.log("Stack(" + mStackId + ").setAnimationCompleteHandler(" + Util.extractClassName(animationCompleteHandler) + " " + Util.extractInstance(animationCompleteHandler) + ") - one already set(" + Util.extractClassName(
						mAnimationCompleteHandler) + " " + Util.extractInstance(mAnimationCompleteHandler) + "). Calling onAnimationInterrupted().");
				mAnimationCompleteHandler.onAnimationInterrupted(this);
			}

			mAnimationCompleteHandler = animationCompleteHandler;
			mStateHandler.onAnimationCompleteHandlerSet();
		}
	}

	public void removeAnimationCompleteHandler(AnimationCompleteHandler animationCompleteHandler)
	{
		synchronized (mAnimationCompleteHandlerLock)
		{
			// Only the current owner can clear the slot, so a late remove from an interrupted
			// handler is logged and cannot clear a newer handler.
			if (mAnimationCompleteHandler == animationCompleteHandler)
			{
				mAnimationCompleteHandler = null;
			}
			else
			{
				BaseSequence.logError("Stack(" + mStackId + ").removeAnimationCompleteHandler(" + Util.extractClassName(animationCompleteHandler) + " " + Util.extractInstance(animationCompleteHandler) + ") - not the same as current(" + Util.extractClassName(
						mAnimationCompleteHandler) + " " + Util.extractInstance(mAnimationCompleteHandler) + "). Ignoring remove request.");
			}
		}
	}

	public AnimationCompleteHandler getAnimationCompleteHandler()
	{
		return mAnimationCompleteHandler;
	}

	public void prepareForScroll(boolean hideView, boolean hideNow)
	{
		if (mStateHandler != null)
		{
			mStateHandler.prepareForScroll(hideView, hideNow);
		}
	}

	// hide top view if it is visible
	public void onPause()
	{
		// Acts only when a view is showing and the index is valid, and records the resume flag
		// only when a view was actually hidden.
		if (mViewShown && mTopPanelIndex >= 0 && mTopPanelIndex < mPanels.size())
		{
			Panel panel = mPanels.get(mTopPanelIndex);
			if (panel != null && panel.mView != null)
			{
				panel.mView.clearAnimation();
				panel.mView.setVisibility(View.GONE);

				mViewShown = false;
				mShowViewOnResume = true;
			}
		}
	}

	// show top view if it should be visible
	public void onResume()
	{
		if (mTopPanelIndex >= 0 & mShowViewOnResume && mTopPanelIndex < mPanels.size())
		{
			// The flag is cleared before the view check, so a resume re-shows a view at most once
			// per pause.
			mShowViewOnResume = false;

			Panel panel = mPanels.get(mTopPanelIndex);
			if (panel != null && panel.mView != null)
			{
				panel.mView.clearAnimation();
				panel.mView.setVisibility(View.VISIBLE);

				mViewShown = true;
			}
		}
	}

	public void onDestroy()
	{
		for (Panel panel : mPanels)
		{
			panel.onDestroy();
		}
	}

	public void restoreTextures(GL10 gl)
	{
		// Each panel, then the label and the badge, rebuilds its GL resources through onRestore
		// with the given gl.
		for (Panel panel : mPanels)
		{
			panel.onRestore(gl);
		}

		if (mLabelPanel != null) // todo optimization can we avoid restoring this if it was OpenGL-only?
		{
			mLabelPanel.onRestore(gl);
		}

		if (mPromoBadge != null)
		{
			mPromoBadge.onRestore(gl);
		}
	}

	// add this intent to the end of the stack
	public void addIntent(ClaystoneIntent intent, boolean bringToFront, boolean animateIn)
	{
		if (mStateHandler != null)
		{
			// The panel is built from the normalized rect, then placed at the stack rect without
			// animation. onPanelAdded decides whether it comes to the front or animates in.
			PanelRect rect = mStateHandler.getNormalizedPanelRect();
			Panel panel = new Panel(this, rect, intent);
			rect = mStateHandler.getStackPanelRect();
			panel.setPanelRect(rect, false);
			mPanels.add(panel);

			mStateHandler.onPanelAdded(panel, bringToFront, animateIn);

			// The indicator and label are created on the first add, so an empty stack has neither.
			if (mIndicator == null)
			{
				createIndicator();
			}

			// todo pass in whether or not this intent has already been rendered to begin with
			mIndicator.add(1, mTopPanelIndex);

			if (mLabelPanel == null)
			{
				createLabelPanel();
			}
		}
	}

	public void addPromoBadge()
	{
		if (mPromoBadge == null)
		{
			PanelRect rect = mStateHandler.getNormalizedPanelRect();

			// With a height of 1.0, landscape gives a square of side 0.5 with y = -0.125, since y
			// uses the already halved height. Portrait turns a width of 1.0 into a square of side
			// 0.6 with y = -0.6.
			if (mDesktop.mLandscape)
			{
				rect.height = rect.width = rect.height * .5f;
				rect.y = -rect.height * .25f;
			}
			else
			{
				rect.height = rect.width *= .6f;
				rect.y = -(rect.height);
			}

			mPromoBadge = new PromoBadge(this, rect);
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

	public void addIntentList(ArrayList<ClaystoneIntent> intentList)
	{
		if (mStateHandler != null)
		{
			// The start and end calls bracket the whole batch, so the handler can treat it as one
			// update.
			mStateHandler.onAddIntentListStart();

			// todo custom rect for home launcher/level1?
			PanelRect rect = mStateHandler.getNormalizedPanelRect();
			PanelRect stackRect = mStateHandler.getStackPanelRect();
			// Batch-added panels get z 2.0, which addIntent does not set.
			stackRect.z = 2.0f;

			// if the stack starts with a stack loader panel, new panels are inserted before the last panel
			boolean afterFirst = mPanels.size() > 0 && mPanels.get(0).mIntent.isStackLoader();

			for (ClaystoneIntent intent : intentList)
			{
				Panel panel = new Panel(this, rect, intent);
				panel.setPanelRect(stackRect, false);

				// A view already carried by the intent is adopted directly by the panel.
				if (intent.getView() != null)
				{
					panel.mView = intent.getView();
				}

				panel.showViewOrIntentTexture(true); // have these textures just show up for now
				panel.updateViewOrIntentTexture();

				if (!afterFirst)
				{
					mPanels.add(panel);
				}
				else if (mPanels.size() == 0)
				{
					mPanels.add(panel);
				}
				else
				{
					mPanels.add(mPanels.size() - 1, panel);
				}
			}

			// The top becomes the last index whatever the insert position was, or -1 if the list
			// is still empty.
			mTopPanelIndex = mPanels.size() - 1;

			mStateHandler.onAddIntentListEnd();

			if (mIndicator == null)
			{
				createIndicator();
			}

			// todo pass in whether or not this intent list has already been added
			mIndicator.add(1, mTopPanelIndex);

			if (mLabelPanel == null)
			{
				createLabelPanel();
			}
		}
	}

	public ArrayList<ClaystoneIntent> closeAllPanels()
	{
		// Intents are collected first because remove shrinks mPanels, and removing while indexing
		// would skip entries. Each remove looks up by activity id, so an intent with a null id is
		// returned without its panel being removed.
		ArrayList<ClaystoneIntent> intentList = new ArrayList<>();

		for (int i = 0; i < mPanels.size(); i++)
		{
			intentList.add(mPanels.get(i).mIntent);
		}

		for (int i = 0; i < intentList.size(); i++)
		{
			remove(intentList.get(i));
		}

		return intentList;
	}

	public void bindViewToIntent(final View view, ClaystoneIntent intent)
	{
		// The view's background is made transparent before binding.
		view.setBackgroundColor(0x00000000);

		bind(view, intent);
	}

	public void removeViewFromStack(ClaystoneIntent intent)
	{
		// The previous panel's intent is captured before remove shifts indices. When the intent is
		// not found, or sits at index 0, no previous panel exists and nothing is brought forward.
		int stackPosition = find(intent.getActivityId());

		ClaystoneIntent prevIntent = null;

		int prevIndex = stackPosition - 1;

		if (mPanels != null && prevIndex >= 0 && prevIndex < mPanels.size())
		{
			Panel prev = mPanels.get(prevIndex);

			if (prev != null)
			{
				prevIntent = prev.mIntent;
			}
		}

		remove(intent);

		if (prevIntent != null)
		{
			bringToFront(prevIntent.getActivityId());
		}
	}

	public ClaystoneIntent getTopMostIntent()
	{
		ClaystoneIntent topIntent = null;

		if (mTopPanelIndex >= 0 && mTopPanelIndex < mPanels.size())
		{
			Panel panel = mPanels.get(mTopPanelIndex);

			// Returns null when the top panel is only a texture, that is, when its view is not
			// shown.
			if (panel != null && panel.mView != null && mViewShown)
			{
				topIntent = panel.mIntent;
			}
		}

		return topIntent;
	}

	public void handleOnConfigurationChanged(Configuration newConfig)
	{
		// view only gets passed panel size when it is bound
		// if size changes, we just need to remove it
		// the same view will be rebound by the framework
		if (mPanels.size() != 0 && mTopPanelIndex >= 0 && mTopPanelIndex < mPanels.size())
		{
			Panel panel = mPanels.get(mTopPanelIndex);
			if (panel != null && panel.mView != null)
			{
				// This checks the desktop's state, not this stack's own mState.
				if (mDesktop.getState() == Desktop.State.FULL_SCREEN && mViewShown)
				{
					Util.logDD("Stack.handleOnConfigurationChanged - called when in FULL_SCREEN mode - currently not handled - handle it");
				}
				else
				{
					panel.mView.clearAnimation();
					panel.mView.setVisibility(View.GONE);
					// The view is hidden and handed to the activity, so it can be rebound at the
					// new size.
					mMain.hidePanelView(panel);

					mViewShown = false;
				}
			}
		}
	}

	public void setState(State state)
	{
		BaseStackState newStateHandler = null;

		BaseStackState currentStateHandler = mStateHandler;

		switch (state)
		{
			case FULL_STACK:
				newStateHandler = mFullStackState;
				break;
			case FULL_SCREEN:
				newStateHandler = mFullScreenStackState;
				break;
			case BUTTERFLY:
				newStateHandler = mButterflyStackState;
				break;
			default:
				Util.logE("Unrecognized state in Stack.setState(" + state + ")");
		}

		// Requesting the current state does nothing: onEnterState does not run again and
		// mLastState keeps its value.
		if (currentStateHandler != newStateHandler && newStateHandler != null)
		{
			mLastState = mState;
			// mState is updated before onExitState runs, so the exiting handler already sees the
			// new state through getState.
			mState = state;

			if (currentStateHandler != null)
			{
				currentStateHandler.onExitState();
			}

			// The swap sits between the exit and enter calls, so mStateHandler names the new
			// handler while onEnterState runs.
			mStateHandler = newStateHandler;

			newStateHandler.onEnterState();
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
		switch (state)
		{
			case FULL_STACK:
				return mFullStackState;
			case FULL_SCREEN:
				return mFullScreenStackState;
			case BUTTERFLY:
				return mButterflyStackState;

		}

		// Reached only for a value that no case matches.
		return null;
	}

	public BaseStackState getCurrentStateHandler()
	{
		return mStateHandler;
	}

	public void onSurfaceChanged(GL10 gl)
	{
		// All three handlers are updated so each has current sizes when it is switched to.
		mFullStackState.onSurfaceChanged(gl);
		mFullScreenStackState.onSurfaceChanged(gl);
		mButterflyStackState.onSurfaceChanged(gl);
	}

	public int getPanelViewLeft()
	{
		// These getters read the current handler, so their values change after setState.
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
		// The value is copied into a final local for the posted Runnable. The null check inside
		// covers a stack whose indicator is not created until its first add.
		final int _position = position;
		mMain.messageHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (mIndicator != null)
				{
					mIndicator.setActivePosition( _position);
				}
			}
		});
	}

	public void setIndicatorVisibility(int visibility, boolean animate)
	{
		final int _visibility = visibility;
		mMain.messageHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (mIndicator != null)
				{
					mIndicator.setVisibility(_visibility);
				}
			}
		});
	}

	public void onLayout()
	{
		// Only the full-stack and butterfly handlers recompute their rects here.
		mFullStackState.updatePanelRects();
		mButterflyStackState.updatePanelRects();

		Boolean lockAnimations = MainActivity.getInstance().getLayout().isButterflyLocked();
		// Label and badge moves animate unless the butterfly layout is locked.
		Boolean animate = !lockAnimations;

		if (mLabelPanel != null)
		{
			// The label always follows the butterfly rect, whatever the current state. Its z 2.0
			// and y offset of 0.185 match createLabelPanel.
			PanelRect rect = mButterflyStackState.getStackPanelRect();
			rect.z = 2.0f;
			rect.y += 0.185f;
			mLabelPanel.setPanelRect(rect, animate);
		}

		if (mPromoBadge != null)
		{
			PanelRect rect = mButterflyStackState.getStackPanelRect();

			// With a rect width of 1.0, the badge moves to x 1.3 at z 2.0 in landscape, or to x
			// 1.2 at z 2.3 in portrait.
			if (mDesktop.mLandscape)
			{
				mPromoBadge.movePanel(rect.width*1.3f, 0.0f, 2.0f, animate);
			}
			else
			{
				mPromoBadge.movePanel(rect.width*1.2f, 0.0f, 2.3f, animate);
			}
		}
	}

	public void moveTopPanelCloser()
	{
		// A panel must exist above the top. For example, [A, B, C] with top 1 becomes [A, C, B],
		// and the animation then targets B. mTopPanelIndex itself is not changed here.
		if (mTopPanelIndex >= 0 && mTopPanelIndex < mPanels.size()-1)
		{
			Panel newTopPanel = mPanels.get(mTopPanelIndex);
			mPanels.set(mTopPanelIndex, mPanels.get(mTopPanelIndex+1));
			mPanels.set(mTopPanelIndex+1, newTopPanel);

			// Only the stack with id HOME_SCREEN persists its order, and it does so before the
			// handler is told of the swap.
			if (mStackId.equals("HOME_SCREEN"))
			{
				saveHomeStackOrder();
			}

			mStateHandler.onPanelsUpdated();

			// animate intent to the top
			AnimateButterflyToIntentOperation ap = new AnimateButterflyToIntentOperation();
			ap.set(newTopPanel.mIntent).run();
		}
	}

	public void moveTopPanelFarther()
	{
		// Mirror of moveTopPanelCloser: the top swaps with the panel below it, so [A, B, C] with
		// top 1 becomes [B, A, C].
		if (mTopPanelIndex >= 1)
		{
			Panel newTopPanel = mPanels.get(mTopPanelIndex);
			mPanels.set(mTopPanelIndex, mPanels.get(mTopPanelIndex-1));
			mPanels.set(mTopPanelIndex-1, newTopPanel);

			if (mStackId.equals("HOME_SCREEN"))
			{
				saveHomeStackOrder();
			}

			mStateHandler.onPanelsUpdated();

			// animate intent to the top
			AnimateButterflyToIntentOperation ap = new AnimateButterflyToIntentOperation();
			ap.set(newTopPanel.mIntent).run();
		}
	}

	public void setLoadedFrom(ClaystoneIntent stackLoaderIntent)
	{
		mLoadedFromStackLoader = stackLoaderIntent;
	}

	public ClaystoneIntent getLoadedFrom()
	{
		return mLoadedFromStackLoader;
	}

	/**
	 * Written by setLoadedFrom; package-visible.
	 */
	ClaystoneIntent mLoadedFromStackLoader;

	private void createIndicator()
	{
		mIndicator = new StackIndicator(mMain);

		// The indicator is visible only in FULL_STACK.
		if (getState() != State.FULL_STACK)
		{
			mIndicator.setVisibility(View.GONE);
		}

		// don't need for BasicStack, but might for ones where we might want to see what is behind us still
		mIndicator.setBackgroundColor(0x00000000);

		mIndicator.setActiveDotProperties(5, 0xffe0e0e0, 5, 0x00000000);

		// color to contrast with stack indicators
		mIndicator.setDotProperties(4, 0xff808080, 4, 0x00000000);

		// The cast on the layout params below depends on the indicator having been added to this
		// RelativeLayout.
		RelativeLayout mainLayout = (RelativeLayout) mMain.findViewById(R.id.main);

		if (mainLayout != null)
		{
			mainLayout.addView(mIndicator);
		}

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mIndicator.getLayoutParams();
		params.leftMargin = getPanelViewLeft();
		// The indicator sits 24 pixels above the panel view, with a fixed height of 30 and the
		// panel view's width.
		params.topMargin = getPanelViewTop() - 24;
		params.width = getPanelViewWidth();
		params.height = 30;

		mIndicator.setLayoutParams(params);
	}

	private void createLabelPanel()
	{
		final Stack stack = this;

		// The label layout is a View hierarchy, so this runs on the UI thread. mLabelPanel is
		// assigned only when the Runnable runs, and drawLabel and onLayout skip the label until
		// then.
		MainActivity.getInstance().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				PanelRect rect = mStateHandler.getNormalizedPanelRect();
				// The label is a fixed 0.17 high and twice the normalized panel width.
				rect.height = .17f;
				rect.width *= 2.0f;

				LinearLayout layout = (LinearLayout) mMain.findViewById(R.id.stack_header);

				// Nothing is created if the header layout is not found.
				if (layout != null)
				{
					final TextView label = (TextView) layout.findViewById(R.id.stack_header_title);
					label.setText(mLabelString);

					mLabelPanel = new Panel(stack, rect, null);
					mLabelPanel.bind(layout);
					mLabelPanel.showViewOrIntentTexture(true);
					mLabelPanel.setIsStackLabel(true);
					mLabelPanel.updateViewOrIntentTexture();

					rect = mStateHandler.getStackPanelRect();
					rect.z = 2.0f;
					rect.y += 0.185f;
					mLabelPanel.setPanelRect(rect, false);
				}
			}
		});
	}

	private void saveHomeStackOrder()
	{
		// Every panel's index is written as a string extra and its home screen row is updated, so
		// all rows are rewritten, not only the two swapped ones. Panels with a null intent are
		// skipped.
		for (int i = 0; i < mPanels.size(); i++)
		{
			ClaystoneIntent intent = mPanels.get(i).mIntent;

			if (intent != null)
			{
				Bundle extras = intent.getExtras();
				if (extras == null)
				{
					extras = new Bundle();
				}

				extras.putString("panelOrder", i + "");
				intent.putExtras(extras);

				ClaystoneDatabaseHelper dbHelper = ClaystoneDatabaseHelper.getInstance();
				dbHelper.updateItem(ClaystoneDatabaseHelper.HOMESCREEN_TABLE, intent);
			}
		}
	}
}
