/*
 * Stack state that enlarges the stack's top panel view to cover the whole desktop on a black
 * background when the state is entered, and makes that background transparent again when it is
 * left. Leaving the state does not resize the view; RolodexStackState shrinks it back when its
 * previous state was FULL_SCREEN. Both steps do nothing unless the top panel index is in range and
 * the panel and its view exist.
 */
package com.galtalor.framework.main.stackstate;

import android.graphics.Color;

import com.galtalor.framework.main.gl.Panel;
import com.galtalor.framework.main.gl.Stack;
import com.galtalor.framework.util.ViewUtil;

import java.util.ArrayList;

public class FullScreenStackState extends BaseStackState {

	public FullScreenStackState(Stack stack, ArrayList<Panel> panels) {
		super(stack, panels);
	}

	@Override
	public void onEnterState() {
		final Panel topPanel;
		// The range check matters because RolodexStackState.draw sets the index to -1 while it
		// animates.
		if ((mStack.mTopPanelIndex < mStack.size()) && (mStack.mTopPanelIndex >= 0)) {
			topPanel = mPanels.get(mStack.mTopPanelIndex);

			if ((topPanel != null) && (topPanel.mView != null)) {
				// Expand the top panel view so that it covers the whole desktop.
				mPanelViewLeft = 0; 
				// The panel view rect fields are updated as well as the view, so other code that
				// reads them sees the full-desktop bounds.
				mPanelViewTop = 0;
				mPanelViewWidth = mStack.mDesktop.getDesktopWidth();
				mPanelViewHeight = mStack.mDesktop.getDesktopHeight();
				topPanel.mView.setBackgroundColor(Color.BLACK);
				ViewUtil.repositionView(topPanel.mView, mPanelViewLeft, mPanelViewTop, mPanelViewWidth, mPanelViewHeight);				
			}
		}
	}

	@Override
	public void onExitState() {
		if ((mStack.mTopPanelIndex < mStack.size()) && (mStack.mTopPanelIndex >= 0)) {
			final Panel topPanel = mPanels.get(mStack.mTopPanelIndex);
			if ((topPanel != null) && (topPanel.mView != null)) {
				topPanel.mView.setBackgroundColor(Color.TRANSPARENT);
			}
		}
	}
	
}
