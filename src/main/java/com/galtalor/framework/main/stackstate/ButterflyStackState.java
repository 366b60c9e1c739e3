/*
 * Lays out and draws one stack's panels in depth order and handles the touch gestures that scroll
 * through them. Panels are spaced mDeltaZ apart along z, and each frame draw eases mCurrentZ
 * toward _targetZ, repositions the panels, works out the top panel and sets each panel's alpha and
 * fog from its depth. On touch, ACTION_DOWN starts a watch phase in handleOnInterceptTouchEvent. A
 * move past TOUCH_SCALE of the desktop size sets mHandlingSwipe, which routes later events to
 * handleOnTouchEvent; horizontal drags move the target z, and vertical drags move the desktop
 * camera and pick the active stack on release. A release with no swipe counts as a tap on the
 * panel or promo badge under the down point.
 */
package com.galtalor.framework.main.stackstate;

import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.galtalor.R;
import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.gl.Desktop;
import com.galtalor.framework.main.gl.Panel;
import com.galtalor.framework.main.gl.PanelRect;
import com.galtalor.framework.main.gl.PromoBadge;
import com.galtalor.framework.main.gl.Stack;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.main.managers.IntentManager;
import com.galtalor.framework.main.managers.Prefs;
import com.galtalor.framework.main.sequencing.BaseAction;
import com.galtalor.framework.main.sequencing.operations.AnimateButterflyToZOperation;
import com.galtalor.framework.main.sequencing.sequences.FullStackToButterflySequence;
import com.galtalor.framework.main.sequencing.sequences.SetDesktopStateSequence;
import com.galtalor.framework.util.LaunchHelpers;
import com.galtalor.framework.util.Util;
import com.galtalor.framework.util.ViewUtil;
import com.galtalor.framework.view.StackToolbar;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class ButterflyStackState extends BaseStackState {
	/**
	 * Fraction of the desktop height or width that a move must pass before it counts as a swipe
	 * (0.09 of a 1280 px height is 115.2 px); it also scales drag distance into z or camera Y.
	 */
	private static final float TOUCH_SCALE = 0.09f;

	private float mTouchX;
	private float mTouchY;
	private float mOldX;
	private float mOldY;
	private boolean mVerticalSwipe;
	/**
	 * Scroll position that mCurrentZ eases toward; draw clamps it to [0, (size-1)*mDeltaZ] every
	 * frame.
	 */
	private float _targetZ = 0.0f;
	/**
	 * Spacing between neighbouring panels along z; the constructor resets it to 1.
	 */
	public float mDeltaZ = 2.0f;
	/**
	 * Eased scroll position used by layoutPanels; it equals getPanelZ(i) when panel i sits at the
	 * front slot.
	 */
	private float mCurrentZ = 0.0f;
	/**
	 * True from ACTION_DOWN until the gesture is decided as a swipe or a tap.
	 */
	private boolean mWatchingForSwipe = false;
	/**
	 * True while a swipe is in progress; wantsOnTouchEvent returns it so handleOnTouchEvent gets
	 * the rest of the gesture.
	 */
	private boolean mHandlingSwipe = false;
	private boolean mPanelAnimating = false;
	/**
	 * Set when an animation-complete notification is owed; draw sends it once panels and camera
	 * are idle.
	 */
	private boolean mWaitingToNotify = false;
	/**
	 * Blocks repeated badge taps until the badge's animation-complete handler has run.
	 */
	private boolean mHandlingBadgePress;
	/**
	 * Touches within 300 ms of this time are ignored by wantsOnInterceptTouchEvent.
	 */
	private long mEnterStateTime = 0;
	/**
	 * While true, draw skips layoutPanels so panels added mid-population are not moved.
	 */
	private boolean mAddingIntentList = false;
	private AnimateButterflyToZOperation mAnimateButterflyToZOperation;

	public ButterflyStackState(Stack stack, ArrayList<Panel> panels) {
		super(stack, panels);
		mDeltaZ = 1;
		mAnimateButterflyToZOperation = new AnimateButterflyToZOperation();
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
	 * Keeps z inside the scroll range: with 5 panels and mDeltaZ 1, 6.3 becomes 4 and -0.5 becomes
	 * 0.
	 */
	public float clampTargetZ(float targetZ) {
		if (targetZ > (mPanels.size() - 1) * mDeltaZ) {
			targetZ = (mPanels.size() - 1) * mDeltaZ;
		} else if (targetZ < 0) {
			targetZ = 0;
		}

		return targetZ;
	}

	private StackToolbar getStackToolbar() {
		return (StackToolbar) MainActivity.getInstance().findViewById(R.id.stack_toolbar);
	}

	@Override
	public void onEnterState() {
		//nothing to lay out without panels
		if (mPanels.size() == 0) {
			return;
		}
		
		// Starts the 300 ms window in which touches are ignored.
		mEnterStateTime = System.currentTimeMillis();

		// Coming back from full screen, the top panel's view is shrunk back to the panel view
		// rect.
		if (mStack.getLastState() == Stack.State.FULL_SCREEN) {
			Panel topPanel = mStack.getTopPanel();

			if (topPanel != null && topPanel.mView != null) {
				ViewUtil.repositionView(topPanel.mView, mPanelViewLeft, mPanelViewTop, mPanelViewLeft + mPanelViewWidth, mPanelViewTop + mPanelViewHeight);
			}
		}

		// From FULL_STACK the current z jumps straight to the target, so panels are placed without
		// animation. Otherwise panels animate from the current z, and draw eases toward the new
		// target. Example: 5 panels, top index 1 gives target 3.
		if (mStack.getLastState() == Stack.State.FULL_STACK) {
			float z = (((mPanels.size() - 1) * mDeltaZ));
			setTargetZ(z - (mStack.mTopPanelIndex * mDeltaZ));
			mCurrentZ = getTargetZ();
			layoutPanels(false);
		} else {
			layoutPanels(true);
			float z = (((mPanels.size() - 1) * mDeltaZ));
			setTargetZ(z - (mStack.mTopPanelIndex * mDeltaZ));
		}
		// Arms a notification, which draw sends once the entry animation settles.
		mWaitingToNotify = true;

         // Only the active stack installs the long-click listener; onSetIsActive covers a stack
         // that becomes active later.
         if (mStack.getIsActive()) {
        	 mStack.mDesktop.setOnLongClickListener(mOnLongClickListener);
		}

		mStack.setIndicatorVisibility(View.GONE, false);
		mStack.mDesktop.requestRender();
	}

	@Override
	public void draw(GL10 gl) {
		//nothing to draw without panels
		if (mPanels.size() == 0) {
			return;
		}

		// Clamped every frame because handleOnTouchEvent lets a drag push the target down to -4.
		float clampZ = clampTargetZ(getTargetZ());
		setTargetZ(clampZ);

		if (mCurrentZ != getTargetZ()) {
			// While z is moving, the top panel is unknown until the slot scan below recomputes it.
			mStack.mTopPanelIndex = -1;
		}
	  
		// Moves 1/mStackSpeed of the remaining gap each frame. If mStackSpeed were 4, going from 0
		// to 2 steps through 0.5, 0.875 and so on, and snaps to the target once within 0.01.
		if(mCurrentZ < getTargetZ()) {
			mCurrentZ += (getTargetZ() - mCurrentZ) / Prefs.mStackSpeed;			
		} else if(mCurrentZ > getTargetZ()) {
			mCurrentZ -= (mCurrentZ - getTargetZ()) / Prefs.mStackSpeed;
		}

		if (Math.abs(getTargetZ() - mCurrentZ) < 0.01) {
			mCurrentZ = getTargetZ();
		}

		if (!mAddingIntentList) {
			//don't do this while itentlists are populating, otherwise animations get may awesomely messed-up
			//some times we want to finish animating the panels even if we aren't currently in the butterfly view			
			layoutPanels(true);
		}
		//we can only calculate this here
		if (mStack.mTopPanelIndex == -1) {
			// Walks the slots from the last panel forward; the first slot whose end passes
			// mCurrentZ is the top. Example: 5 panels, mDeltaZ 1, mCurrentZ 1.5: i=4 gives slot 1
			// (not past), i=3 gives slot 2, so the index is 3.
			float slotZ = 0;
			for (int i = mPanels.size() - 1; i >= 0; i--) {
				slotZ += mDeltaZ;
				if (slotZ > mCurrentZ) {
					mStack.mTopPanelIndex = i;
					break;
				}
			}
		}

		if (mStack.mTopPanelIndex != -1) {			
			// The indicator runs in reverse panel order: 5 panels with top index 3 give position
			// 1.
			mStack.setIndicatorActivePosition(mStack.size() - (mStack.mTopPanelIndex + 1));//slot z is 0 to panels.size - 1, our views are reversed anyway
		}

		boolean wasAnimating = mPanelAnimating;

		mPanelAnimating = renderPanels(gl, true);

		// A newly started panel animation re-arms the notification so listeners hear when it ends.
		if (wasAnimating == false && mPanelAnimating == true) {
			mWaitingToNotify = true;
		}

		// Notifies only when both the panels and the desktop camera have stopped animating.
		if (mWaitingToNotify && mPanelAnimating == false && !MainActivity.getInstance().getDesktop().mCamera.isAnimating()) {
			mStack.notifyAnimationComplete();
			mWaitingToNotify = false;
		}

		// Resets the GL colour to opaque white after the per-panel alpha drawing.
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
	}

	@Override
	public void onPanelAdded(Panel panel, boolean bringToFront, boolean animate) {
		if (bringToFront) {
			// Starts the panel 4 z units nearer, which with mDeltaZ 1 is the "way in front" band
			// where renderPanels hides it, so it animates back into view.
			panel.mCurrentRect.z += 4;
		}

		if (animate) {
			layoutPanels(true);// just get them in the right place
		}

		if (bringToFront) {
			mStack.mTopPanelIndex = mPanels.indexOf(panel);
		}

		// If the top index is still -1, getPanelZ gives size*mDeltaZ, which draw then clamps.
		setTargetZ(getPanelZ(mStack.mTopPanelIndex));

		// Without animation the scroll jumps to the target and panels are placed directly.
		if (!animate) {
			mCurrentZ = getTargetZ();
			layoutPanels(false);
		}
	}

	@Override
	public void onPanelsUpdated() {
		layoutPanels(true);// just get them in the right place
		mStack.mDesktop.requestRender();
	}

	@Override
	public void onAddIntentListStart() {
		mAddingIntentList = true;
	}

	@Override
	public void onAddIntentListEnd() {
		// Restarts the per-frame layout that draw suspended and places the new panels.
		mAddingIntentList = false;
		onPanelsUpdated();
	}

	@Override
	public void onAnimationCompleteHandlerSet() {
		// Arms a notification so a handler set after the last idle frame still gets called.
		mWaitingToNotify = true;
	}

	@Override
	public void onSetIsActive() {
		if (mStack.getIsActive() && mStack.getCurrentStateHandler() == this) {
         mStack.mDesktop.setOnLongClickListener(mOnLongClickListener); 
      }		
	}

	@Override
	public boolean wantsOnInterceptTouchEvent(MotionEvent event) {
		boolean iWantsItPrecious = false;

		// Right after entering the state, touches pass through.
		if (System.currentTimeMillis() - mEnterStateTime < 300) {//ignore touches right after entering the state
			iWantsItPrecious = false;
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {					
			// ACTION_DOWN is taken only in BUTTERFLY state on the active stack; later events are
			// taken only while the gesture is still undecided.
			iWantsItPrecious = (mStack.mDesktop.getState() ==  Desktop.State.BUTTERFLY && touched(event));
		} else if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP) {
			iWantsItPrecious = mWatchingForSwipe;
		}

		return iWantsItPrecious;
	}

	@Override
	public boolean handleOnInterceptTouchEvent(MotionEvent event) {
		boolean stealThisGesture = false;
		float x = event.getX();
		float y = event.getY();

		if (event.getAction()  == MotionEvent.ACTION_DOWN) {
			// The down point is the start of a drag, the origin for the swipe threshold, and the
			// tap hit-test point.
			mTouchX = x;
			mTouchY = y;

			mWatchingForSwipe = true;
			
			// A new touch cancels any running z animation or full-stack-to-butterfly sequence, so
			// the finger takes over from where the panels are.
			if (mAnimateButterflyToZOperation.isRunning()) {
 			   //a new touch cancels the running z animation
 		   	mAnimateButterflyToZOperation.cancel();				
 		   }
 		
			SetDesktopStateSequence setStateSeq = mStack.mDesktop.getSetDesktopStateSequence();
			FullStackToButterflySequence fullToButterSeq = setStateSeq.getFullStackToButterflySequence();
			
			if (fullToButterSeq.isRunning()) {
				fullToButterSeq.cancel();				
			}
		} else if (mWatchingForSwipe && event.getAction()  == MotionEvent.ACTION_MOVE) {
			
			// The vertical test runs first, so a move past both thresholds counts as vertical.
			float yOffset = mStack.mDesktop.getHeight() * TOUCH_SCALE;
			float xOffset = mStack.mDesktop.getWidth() * TOUCH_SCALE;

			if (Math.abs(mTouchY - y) > yOffset) {
				mHandlingSwipe = true;
				mStack.mDesktop.mHandlingTouch = true;
				getStackToolbar().hideSortingControls();
				mWatchingForSwipe = false;
				// Seeding the old position with the down point makes the first move delta count
				// from where the finger landed.
				mOldY = mTouchY;
				mVerticalSwipe = true;
				stealThisGesture = true;
			}
			else if(Math.abs(mTouchX - x) > xOffset ) {
				mHandlingSwipe = true;
				mStack.mDesktop.mHandlingTouch = true;
				mWatchingForSwipe = false;
				mOldX = mTouchX;
				mVerticalSwipe = false;
				mWaitingToNotify = true;
				stealThisGesture = true;
			}
		} else if (mWatchingForSwipe && event.getAction() == MotionEvent.ACTION_UP) {
			// Taps do nothing until the default activities have started.
			if (MainActivity.getInstance().haveDefaultActivitiesStarted()) {
				int touched = getTouchedPanel();
				
				if (touched >= 0) {
				   Panel panel = mStack.getPanels().get(touched);
				   if (panel.mIntent.isShortcut()) {
					   handleTouchedShortcut(panel);
				   } else if (panel.mIntent.isStackLoader()){
					   handleStackLoader(panel);
				   } else {
					   getStackToolbar().hideSortingControls();

					   // Animates to the tapped panel's slot, then switches the desktop to
					   // FULL_STACK on the UI thread, but only if the animation succeeded rather
					   // than being cancelled by a new touch.
					   mAnimateButterflyToZOperation.set(mStack, getPanelZ(touched));
					   mAnimateButterflyToZOperation.setCompleteHandler(new BaseAction.IActionCompleteHandler() {
							public void onActionComplete(BaseAction action, BaseAction.Result result) {
								if (result == BaseAction.Result.SUCCEEDED) {							
									MainActivity.getInstance().runOnUiThread(new Runnable() {
										public void run() {
											MainActivity.getInstance().getDesktop().setState(Desktop.State.FULL_STACK);
										}									
									});
								}
							}
						});
					   mAnimateButterflyToZOperation.run();				   
				   }
				} else {
					// No panel was hit, so the tap is tested against the promo badge. The badge
					// shakes, and theme preferences open after the desktop's next animation
					// completes.
					PromoBadge badge = mStack.getPromoBadge();
					if (badge != null && badge.mTouchRect.contains((int)mTouchX, (int) mTouchY)) {
						if (!mHandlingBadgePress) {
							mHandlingBadgePress = true;
							badge.shake();
							mStack.mDesktop.requestRender();
							mStack.mDesktop.addAnimationCompleteHandler(new Desktop.AnimationCompleteHandler() {
								public void onAnimationComplete() {
									LaunchHelpers.launchThemePreference();
									mHandlingBadgePress = false;
								}							
							});
						}
					}
				}
			}
					
			// A tap ends the watch phase, so the following events are not intercepted.
			mWatchingForSwipe = false;
		} 


		return stealThisGesture;
	}

	@Override
	public boolean wantsOnTouchEvent(MotionEvent event) {
		return mHandlingSwipe;
	}

	@Override
	public boolean handleOnTouchEvent(MotionEvent event) {
		float y = event.getY();
		float x = event.getX();
		
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (mVerticalSwipe) {
				// Finger travel is divided by 2.5 and scaled by TOUCH_SCALE/(mSwipeSpeed*2). If
				// mSwipeSpeed were 1, a 25 px move shifts the camera eye Y by 0.45.
				float newY = ((mOldY - y) / 2.5f);
				newY = mStack.mDesktop.mCamera.getTargetEyeY() - ((TOUCH_SCALE / (Prefs.mSwipeSpeed * 2)) * newY);
								
				// The camera may overshoot the min/max camera Y by a panel height over 2.5;
				// recoverFromOverswipe pulls it back on release.
				if (newY < mStack.mDesktop.getMinCameraY() - (Desktop.m3DPanelHeight / 2.5f)) {
					newY = mStack.mDesktop.getMinCameraY() - (Desktop.m3DPanelHeight / 2.5f);
				}
				
				if (newY > mStack.mDesktop.getMaxCameraY() + (Desktop.m3DPanelHeight / 2.5f)) {
					newY = mStack.mDesktop.getMaxCameraY() + (Desktop.m3DPanelHeight / 2.5f);
				}
								
				
				mStack.mDesktop.mCamera.setTargetEyeY(newY);
				mStack.mDesktop.mCamera.setTargetCenterY(newY);
			} else {
				// The drag step is scaled by TOUCH_SCALE/mSwipeSpeed and signed by the stack
				// direction, so the same gesture scrolls the same visual way for either direction.
				float newZ = (x - mOldX) / 2.5f;
				setTargetZ(getTargetZ() + ((TOUCH_SCALE / Prefs.mSwipeSpeed) * newZ * mStack.mDirection));
				if (getTargetZ() > (mPanels.size() - 1) * mDeltaZ) {
					setTargetZ((mPanels.size() - 1) * mDeltaZ);
				}
				
				if (getTargetZ() < -4) {
					setTargetZ(-4);
				}
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			if (!mVerticalSwipe) {
				// Snaps to a slot: with mDeltaZ 1, a target of 2.6 becomes floor(3.1) = 3.
				float z = getNearestZSlot(getTargetZ());
				setTargetZ(z);
			} else {
				// The camera is pulled back within half a row of its limits and snapped to a row,
				// and the stack on that row becomes active.
				recoverFromOverswipe();
				float cameraY = mStack.mDesktop.mCamera.getTargetEyeY();
				Stack stack = getStackFromY(cameraY);
								
				mStack.mDesktop.setActiveStack(stack, false);
			}
			mHandlingSwipe = false;
			mStack.mDesktop.mHandlingTouch = false;
		}

		// Stores this position so each move applies only the change since the last event.
		mOldX = x;
		mOldY = y;
		mStack.mDesktop.requestRender();
		
		return true;//we DID handle it
	}

	@Override
	public boolean isAnimating() {
		return getTargetZ() != mCurrentZ || mPanelAnimating;
	}

	@Override
	public void onSurfaceChanged(GL10 gl) {
		// The stack X offset is zeroed only while the panel view rect is derived, then restored.
		// Vertices and layout are then redone for the new surface.
		float stackXBuffer = mStack.mStackX;
		mStack.mStackX = 0;
		Panel panel = new Panel(null, getStackPanelRect(), null);
		determinePanelViewRectFromOpenGL(gl, panel);
		mStack.mStackX = stackXBuffer;
		resizePanels();
		layoutPanels(true);
	}

	@Override
	public void onTexturesRestored() {
		mStack.mDesktop.requestRender();
	}

	@Override
	public void updatePanelRects() {
		layoutPanels(true);
	}

	/**
	 * The event's position is not checked, so any down on the active stack counts.
	 */
	protected boolean touched(MotionEvent event) {
		//only the active stack takes the touch
		return mStack == mStack.mDesktop.getActiveStack();
	}

	private void layoutPanels(boolean animate) {
		PanelRect rect = getStackPanelRect();
		float z;
		// position all in the stack...		
		z = (-((mPanels.size() - 1) * mDeltaZ) + mCurrentZ);
		z += 2;
		for (int i = 0; i < mPanels.size(); ++i) {
			rect.z = z;
			mPanels.get(i).setPanelRect(rect, animate);
			z += mDeltaZ;
		}
	}

	private void resizePanels() {
		PanelRect rect = getNormalizedPanelRect();
		for (int i = 0; i < mPanels.size(); i++) {
			mPanels.get(i).setVertices(rect);
		}
	}

	private boolean renderPanels(GL10 gl, boolean bAnimateThem) {
		boolean panelAnimating = false;

		//these can be messed with for animation purposes, be careful
		float topMostZ = 2;
		// Bands by depth, e.g. with mDeltaZ 1: z of 4 or more is hidden, [2,4) fades out toward
		// the viewer, [0,2) is fully visible, and below that fog rises to the cut-off.
		float lastPanelZ = topMostZ - (mDeltaZ * Prefs.mMaxPanelsShownPerStack);
		float fogStartZ = topMostZ - (mDeltaZ * 2);
		float fogEndZ = topMostZ - (mDeltaZ * (Prefs.mMaxPanelsShownPerStack - 1)) - mDeltaZ;
		float fogDepth = Math.abs(fogEndZ - fogStartZ);

		boolean renderLabel = false;
		boolean renderedLabel = false;
		float fogAlpha;

		for (int i = 0; i < mPanels.size(); ++i) {
			Panel panel = mPanels.get(i);
			if (panel.mCurrentRect.z >= topMostZ + (mDeltaZ * 2)) { // way in front
				panel.mAnimateTo.alpha = 0;
				panel.mAnimateTo.fog = 0;
			} else if (panel.mCurrentRect.z >= topMostZ) { // in front
				// Alpha falls linearly over 1.5 slots in front: z 2 gives 1, z 2.75 gives 0.5, and
				// z 3.5 gives 0.
				panel.mCurrentRect.alpha = panel.mAnimateTo.alpha = ((1.5f * mDeltaZ) - (panel.mCurrentRect.z - topMostZ)) / (1.5f * mDeltaZ);
				panel.mCurrentRect.fog = panel.mAnimateTo.fog = 0;
				renderLabel = true;
			} else if (panel.mCurrentRect.z >= fogStartZ) { // pristine
				panel.mCurrentRect.alpha = panel.mAnimateTo.alpha = 1;
				panel.mCurrentRect.fog = panel.mAnimateTo.fog = 0;
			} else if (panel.mCurrentRect.z >= fogEndZ) { // fading to fog
				// This works out to (fogStartZ - z) / fogDepth, so fog is 0 at fogStartZ and 1 at
				// fogEndZ; with depth 3, z -1.5 gives 0.5.
				fogAlpha = ((fogDepth - (panel.mCurrentRect.z - fogStartZ)) / fogDepth) - 1;
				panel.mCurrentRect.alpha = panel.mAnimateTo.alpha = 1f;
				panel.mCurrentRect.fog = panel.mAnimateTo.fog = fogAlpha;
			} else if (panel.mCurrentRect.z >= lastPanelZ) { // fogged
				fogAlpha = Math.abs(Math.abs(panel.mCurrentRect.z) - Math.abs(lastPanelZ)); 
				panel.mCurrentRect.alpha = panel.mAnimateTo.alpha = fogAlpha;
				panel.mCurrentRect.fog = panel.mAnimateTo.fog = 1;
			} else {
				panel.mCurrentRect.alpha = panel.mAnimateTo.alpha = 0;
				panel.mCurrentRect.fog = panel.mAnimateTo.fog = 1;
			}

			// Panels are drawn from low z to high z, so the label is drawn just before the first
			// in-front panel. That places it over the panels behind and under those in front; with
			// no in-front panel it is drawn last.
			if (renderLabel && !renderedLabel) {
				mStack.drawLabel(gl);
				renderLabel = false;
				renderedLabel = true;
			}								
			
			if (mPanels.get(i).draw(gl, true, bAnimateThem)) {
				panelAnimating = true;
			}					
		}

		if (!renderedLabel) {
			mStack.drawLabel(gl);
		}

		boolean badgeAnimating = mStack.drawBadges(gl);

		if (badgeAnimating) {
			panelAnimating = true;
		}

		return panelAnimating;
	}

	public void recoverFromOverswipe() {		 
		float cameraY = mStack.mDesktop.mCamera.getTargetEyeY();				
		// One row is a panel height plus the gutter. The camera is first limited to half a row
		// past the extreme rows, then snapped to a row.
		float panelH = Desktop.m3DPanelHeight + Desktop.m3DStackGutterY;

		if (cameraY < mStack.mDesktop.getMinCameraY() - (panelH / 2)) {				
			cameraY = mStack.mDesktop.getMinCameraY() - (panelH / 2);
		}

		if (cameraY > mStack.mDesktop.getMaxCameraY() + (panelH / 2)) {				
			cameraY = mStack.mDesktop.getMaxCameraY() + (panelH / 2);
		}
		
		mStack.mDesktop.mCamera.setTargetEyeY(getNearestYSlot(cameraY));
		mStack.mDesktop.mCamera.setTargetCenterY(getNearestYSlot(cameraY));
	}

	private float getNearestZSlot(float z) {
		// Rounds the current target, not the argument, to a slot; the +0.5 rounds to the nearest
		// slot when mDeltaZ is 1.
		return ((float)Math.floor((getTargetZ() + 0.5) / mDeltaZ)) * mDeltaZ;
	}

	public float getPanelZ(int index) {
		float z = (((mPanels.size() - 1) * mDeltaZ));
		// Panel index 0 is farthest along z: with 5 panels and mDeltaZ 1, index 0 gives 4 and
		// index 4 gives 0.
		return z - (index * mDeltaZ);
	}

	public float getNearestXSlot(float x) {
		float panelW = Desktop.m3DPanelWidth + Desktop.m3DStackGutterX;

		// Rounds to the nearest multiple of panelW: with panelW 2, x 2.9 gives floor(1.95) = 1,
		// which is 2.
		return ((float) Math.floor((x + (panelW / 2)) / panelW) * panelW);
	}

	public float getNearestYSlot(float y) {
		float panelH = Desktop.m3DPanelHeight + Desktop.m3DStackGutterY;

		// The 0.01 nudge rounds values just under a half-way point up: with a row of 3, y 1.495
		// gives 3.
		return ((float) Math.floor((y + 0.01f + (panelH / 2)) / panelH)) * panelH;
	}

	private Stack getStackFromY(float y) {
		Stack stack = null;
		float panelY = Desktop.m3DPanelHeight + Desktop.m3DStackGutterY;
		int stackCount = 0;
		
		for (Stack cStack : mStack.mDesktop.mStacks) {
			// Only non-empty stacks take a row, so empty stacks are skipped when mapping Y to a
			// row.
			stackCount += cStack.size() > 0 ? 1 : 0;
		}
		
		// Higher Y means a row nearer the start of mStacks: with 4 rows of height 3, y 6 gives 4 -
		// 2 - 1 = 1, the second non-empty stack.
		int stackRow = stackCount - (int)((y + 0.5f) / panelY) - 1;
		int curRow = 0;

		for (Stack cStack : mStack.mDesktop.mStacks) {			
			if (curRow == stackRow && cStack.size() > 0) {
				stack = cStack;
				break;
			}
			
			curRow += cStack.size() > 0 ? 1 : 0;
		}
		
		//return home stack if you run over top or bottom
		if (stack == null) {
			// A Y beyond the first or last row falls back to the home stack.
			stack = mStack.mDesktop.getHomeStack();
		}

		return stack;
	}

	private int getTouchedPanel() {
		int touchedIndex = -1;

		if (mStack.mTopPanelIndex != -1) {
			// Tests from the top panel back toward index 0 at the down point. Panels in front of
			// the top are never hit, and no top panel means -1.
			for (int i = mStack.mTopPanelIndex; i >= 0; --i) {
				Panel panel = mPanels.get(i);
				if (panel.mTouchRect.contains((int) mTouchX, (int) mTouchY)) {
					touchedIndex = i;
					break;
				}
			}
		}

		return touchedIndex;
	}

	private void handleTouchedShortcut(Panel panel) {
		final ClaystoneIntent panelIntent = panel.mIntent;
		panel.shake();
		mStack.mDesktop.requestRender();
		// The launch runs later on the message handler. A fresh intent is built from the
		// shortcut's extras and the panel's fields, and nothing launches when the panel intent has
		// no extras.
		MainActivity.getInstance().messageHandler.post(new Runnable() {
			public void run() {
		       Bundle bundle = panelIntent.getExtras();

		       if (bundle != null) {
		    	  ClaystoneIntent intent = new ClaystoneIntent();
		    	  intent.setId(bundle.getString("id"));
		    	  intent.setPackageName(panelIntent.getPackageName());
		    	  intent.setClassName(bundle.getString("shortcutClassName"));
		    	 
		    	  Util.logDD("ButterflyStackState.handleTouchedShortcut - launching: " + bundle.getString("shortcutClassName"));
		    	  intent.setTitle(panelIntent.getTitle());
		    	  intent.setStackId(panelIntent.getStackId());
		    	  intent.setPath(panelIntent.getPath());	
		    	  intent.setType(panelIntent.getType());	
		    	   
		    	  intent.putExtras(bundle);
		    	  
		    	  Util.logPM("ButterflyStackState.handleTouchedShortcut :: " + intent.getType());
		    	  // Type 102 launches externally. Any other type first lays out the stacks for the
		    	  // target stack, then starts locally.
		    	  if(intent.getType() == 102){
		    		  IntentManager.startExternalActivity(intent);
		    	  } else {
		    		  mStack.mDesktop.layoutStacks(mStack.mDesktop.getStackFromIntentClassName(intent));
		    		  IntentManager.startLocalActivity(intent, true);
		    	  }
		       } 			
			}
		});		
	}
	
	private void handleStackLoader(Panel panel){
		panel.shake();
		mStack.mDesktop.requestRender();
		// Every tap shakes the panel, but the loading toast appears only once per stack.
		if (!mStack.mShownOuchies) {
			mStack.mShownOuchies = true;
			MainActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(MainActivity.getInstance(), MainActivity.getInstance().getResources().getString(R.string.stack_loading), Toast.LENGTH_LONG);
	   				toast.setGravity(Gravity.CENTER, 0, 0);
	   				toast.show();                
                }
            });	
		}
	}
	
	/**
	 * Installed on the desktop by onEnterState and onSetIsActive. In BUTTERFLY state it drops any
	 * swipe tracking, so the held finger isn't treated as a drag, and toggles the sorting
	 * controls. In any other state it returns false and leaves the long click unconsumed.
	 */
	private View.OnLongClickListener mOnLongClickListener = new View.OnLongClickListener() {
		public boolean onLongClick(View v) {
			boolean clickHandled = false;

			if (mStack.mDesktop.getState() == Desktop.State.BUTTERFLY) {
				mHandlingSwipe = false;
				mStack.mDesktop.mHandlingTouch = false;
				mWatchingForSwipe = false;

				if (!getStackToolbar().areSortingControlsVisible()) {
					getStackToolbar().showSortingControls();
				} else {
					getStackToolbar().hideSortingControls();
				}
				clickHandled = true;
			}

			return clickHandled;
		}
	};
}
