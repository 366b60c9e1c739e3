/*
 * Rolodex stack state that claims a touch only when its stack is the desktop's active stack and
 * the touch falls within the panel view's extent.
 */
package com.galtalor.framework.main.stackstate;

import android.view.MotionEvent;

import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.gl.Panel;
import com.galtalor.framework.main.gl.Stack;

import java.util.ArrayList;

public class FullStackState extends RolodexStackState {

	public FullStackState(Stack stack, ArrayList<Panel> panels) {
		super(stack, panels);
	}

	@Override	
	protected boolean touched(MotionEvent event) {
		boolean bTouched = false;
		if (MainActivity.getInstance().getDesktop().getActiveStack() == mStack) {
			// Portrait mode tests Y against the panel view's bottom edge. Landscape mode tests X
			// against its right edge.
			if (!mStack.mDesktop.mLandscape && (event.getY() < (mPanelViewTop + mPanelViewHeight))) {
				bTouched = true;
			} else if (mStack.mDesktop.mLandscape && (event.getX() < (mPanelViewLeft + mPanelViewWidth))) {
				bTouched = true;
			}
		}
		return bTouched;
	}
}
