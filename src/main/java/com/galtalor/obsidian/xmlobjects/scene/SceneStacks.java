/*
 * Arranges child SceneStack nodes vertically and scrolls the scene camera between them.
 * layoutStacks places the stacks on the y axis. scroll and scrollLazily set the current and target
 * scroll. update runs on each scene update after the first: it eases the camera toward the target,
 * shows only the stacks near it and reports changes of the active stack. The active stack's id
 * goes into the saved instance state, and layoutStacks reads it back to restore the position.
 */
package com.galtalor.obsidian.xmlobjects.scene;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.galtalor.R;
import com.galtalor.obsidian.core.Transform;
import com.galtalor.obsidian.messages.ActiveStackChangedMessage;
import com.galtalor.obsidian.messages.InitSceneMessage;
import com.galtalor.obsidian.messages.LoadCompleteMessage;
import com.galtalor.obsidian.messages.UpdateSceneMessage;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.xmlobjects.ClayParams;

import java.util.HashMap;

@SuppressWarnings("serial")
public class SceneStacks extends ClayContainer implements Cloneable {
    /**
     * Key in the saved instance state Bundle that holds the active stack's id.
     */
    public static final String ACTIVE_STACK = "activeStack";
	private SceneCamera mCamera;
	private SceneStack mActiveStack;
	/**
	 * Number of further updates that force the active stack to the top and request another render.
	 */
	private int mMoveActiveToTop;

	// Stack scrolling behavior
	private float mStackVerticalOffset = 1;
	private float mScroll;
	// The destination to scrolling towards
	private float mScrollDest;
	
	public SceneStacks(Context context, ClayParams params, ConstructorVo ctorVo, Integer line) throws Exception {
		super(context, params, ctorVo, line);
		
		init();
	}
	
	@Override
	public SceneStacks clone() {
		SceneStacks o = (SceneStacks) super.clone();
		o.init();
		return o;
	}
	
	private void init() {
		mStackVerticalOffset = 1;
		mActiveStack = null;		
		mScroll = 0;
		mScrollDest = 0;
		mCamera = null;
		mMoveActiveToTop = 0;
	}
	
	@Override
	protected void onInitScene(InitSceneMessage msg) {
		super.onInitScene(msg);
		
		// Move the active stack to the top over the next few renders
		mMoveActiveToTop = 3;
		activity().renderOnce(this);
	}
	
	@Override
	protected void onLoadComplete(LoadCompleteMessage msg) {
		super.onLoadComplete(msg);

		if (floatParam("stackVerticalOffset") != 0)
			mStackVerticalOffset = floatParam("stackVerticalOffset");

		// The last child starts active; layoutStacks puts it at y 0.
		activeStack((SceneStack) children().get(children().size()-1));

		mCamera = (SceneCamera) apks().findFirst(SceneCamera.class);
		if (mCamera == null) {
			logError("No camera found in scene!");
		}
	}
	
	@Override
	protected void onUpdateScene(UpdateSceneMessage msg) {
		// On the first update the node is not yet under the parent's min object, so it attaches
		// and lays out the stacks; later updates run update.
		if (parent().minObject().getChildIndexOf(mMinObject) == -1) {
			parent().minObject().addChild(mMinObject);
			layoutStacks();
		}
		else {
			update();
		}
	}
	
	public SceneStack activeStack() {
		return mActiveStack;
	}

	public void activeStack(SceneStack activeStack) {
		mActiveStack = activeStack;
	}
	
	/**
	 * Sets the current scroll at once, clamped to scrollMin..scrollMax. mScrollDest is left
	 * unchanged, so update eases mScroll toward it when the two differ.
	 */
	public void scroll(float value) {
		if (value < scrollMin())
			value = scrollMin();
		if (value > scrollMax())
			value = scrollMax();

		if (mScroll != value) {
			mScroll = value;
			activity().startRendering(this);
			update();
		}
	}
	
	public float scroll() {
		return mScroll;
	}
	
	public float scrollMin() {
		return 0;
	}
	
	public float scrollMax() {
		return (children().size()-1)*scrollUnit();
	}
	
	/**
	 * Sets only the target; update moves mScroll toward it on each render started here.
	 */
	public void scrollLazily(float value) {
		if (value < scrollMin())
			value = scrollMin();
		if (value > scrollMax())
			value = scrollMax();
		
		if (mScrollDest != value) {
			mScrollDest = value;
			activity().startRendering(this);
		}
	}

	public void endScrollLazily() {
		// Snaps the target to the nearest whole stack: with unit 1, 1.4 becomes 1 and 1.6 becomes
		// 2. The result stays in range because scrollMax is itself a multiple of the unit.
		mScrollDest = (float)Math.round(mScrollDest/scrollUnit()) * scrollUnit();
	}

	public float scrollUnit() {
		return mStackVerticalOffset;
	}

	private void layoutStacks() {
		for (int loop=0; loop<children().size(); loop++) {
			SceneStack scenery = (SceneStack) children().get(loop);
			if (scenery != null) {
				// 3 children with offset 1 get y 2, 1 and 0, so scroll 0 faces the last child.
				scenery.position().y = (children().size()-loop-1)*mStackVerticalOffset;
			}
		}
		
		if (activity().savedInstanceState() != null) {
			String stackTitle = activity().savedInstanceState().getString(ACTIVE_STACK);
			if (stackTitle != null) {
				// Find the saved active stack and scroll to it.
				for (int loop=0; loop<children().size(); loop++) {
					if (TextUtils.equals(stackTitle, children().get(loop).id())) {
						// Scroll for stack loop: 3 stacks, offset 1, loop 0 gives 2.
						mScroll = mScrollDest = (children().size()-1-loop)*mStackVerticalOffset;
						break;
					}
				}				
				update();
			}
		}
	}
	
	synchronized private void update() {
		if (children().size() == 0)
			return;
		if (mCamera == null)
			return;
		
		// Shift the camera if we have to
		final float SCROLL_FACTOR = 0.2f;
		// Once within 0.01 of the target, the scroll snaps to it, stops continuous rendering and
		// logs the active stack once.
		if (mScroll != mScrollDest) {
			mScroll = Transform.interpolate(mScroll, mScrollDest, SCROLL_FACTOR);
			if (Math.abs(mScroll - mScrollDest) < 0.01) {
				mScroll = mScrollDest;
				// Animation done.  No need to keep rendering.
				activity().stopRendering(this);
				trackActiveStack();
			}
		}
		mCamera.position().y = mScroll;
		mCamera.target().y = mScroll;

		// Show only visible stacks
		int activeStackIdx = children().size() - 1 - (int)((mScroll+mStackVerticalOffset/2f) / mStackVerticalOffset);
		// Only the active stack and one neighbour on each side stay visible.
		for (int loop=0; loop<children().size(); loop++)
			if (loop < activeStackIdx-1)
				children().get(loop).minObject().isVisible(false);
		for (int loop=activeStackIdx+2; loop<children().size(); loop++)
			children().get(loop).minObject().isVisible(false);
		for (int loop=activeStackIdx-1; loop<children().size(); loop++) {
			if ((loop >= 0) && (loop <= activeStackIdx+1)) {
				SceneStack scenery = (SceneStack) children().get(loop);
				scenery.minObject().isVisible(true);
			}
		}

		// Set the active stack
		SceneStack oldActiveStack = mActiveStack;
		mActiveStack = (SceneStack)children().get(activeStackIdx);
		
		// These steps also run while mMoveActiveToTop is positive, so they repeat on the renders
		// right after onInitScene even if the stack did not change.
		if ((oldActiveStack != mActiveStack) || (mMoveActiveToTop >= 1)) {
			// Dispatch an ActiveStackChanged message
			apks().dispatchMessage(new ActiveStackChangedMessage(mActiveStack, oldActiveStack));

			// Move the active stack to the top of the render order
			mMinObject.moveToTop(mActiveStack.minObject());
			Bundle saveState = activity().savedInstanceState();
            if (saveState != null) {
                saveState.putString(ACTIVE_STACK, mActiveStack.id());
            }            
		}
		
		if (mMoveActiveToTop > 0) {
			activity().renderOnce(this);
			mMoveActiveToTop--;
		}
	}

	private void trackActiveStack() {
        // Uses the same nearest-stack index as update; the analytics event carries the stack's
        // provider id under a key read from string resources.
        int activeStackIdx = children().size() - 1 - (int)((mScroll+mStackVerticalOffset/2f) / mStackVerticalOffset);
        SceneStack scene = (SceneStack) children().get(activeStackIdx);
        if (scene != null) {
            HashMap<String,String> params = new HashMap<String, String>();
            params.put(activity().getString(R.string.flurry_provider_id), scene.provider().id());
            activity().flurry().log(activity().getString(R.string.flurry_active_stack), params);
        }
    }
}
