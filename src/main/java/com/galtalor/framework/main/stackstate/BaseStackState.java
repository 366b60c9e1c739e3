/*
 * Base behaviour for a panel stack: every lifecycle and drawing hook does nothing and most touch
 * queries decline, so subclasses override only what they need. It holds the stack and its panel
 * list, and builds a default panel rectangle from the desktop's shared 3D panel geometry, shifted
 * by the stack's position.
 */
package com.galtalor.framework.main.stackstate;

import android.view.MotionEvent;

import com.galtalor.framework.main.gl.Desktop;
import com.galtalor.framework.main.gl.Panel;
import com.galtalor.framework.main.gl.PanelRect;
import com.galtalor.framework.main.gl.Stack;
import com.galtalor.framework.main.gl.WinRect;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class BaseStackState {
	protected final Stack mStack;
	protected final ArrayList<Panel> mPanels;
	public BaseStackState(Stack stack, ArrayList<Panel> panels) {
		this.mStack = stack;
		this.mPanels = panels;
	}
	public void onEnterState() {
	}
	public void onExitState() {
	}
	public void draw(GL10 gl) {
	}
	public void onPanelAdded(Panel panel, boolean scrollToThis, boolean alphaFade) {
	}
	public void onPanelsUpdated() {
	}
	public void onAnimationCompleteHandlerSet() {
	}
	public void bringToFront(int index) {
	}
	public void prepareForScroll(boolean hideView, boolean hideNow) {
	}
	public boolean wantsOnInterceptTouchEvent(MotionEvent event) {
		return false;
	}
	public boolean handleOnInterceptTouchEvent(MotionEvent event) {
		return false;
	}
	public boolean wantsOnTouchEvent(MotionEvent event) {
		return false;
	}
	public boolean handleOnTouchEvent(MotionEvent event) {
		// Reports the event as consumed by default, even though wantsOnTouchEvent declines.
		return true;
	}
	public boolean cancelGestureInterception() {
		return true;
	}
	public boolean isAnimating() {
		return false;
	}
	public void onSurfaceChanged(GL10 gl) {
	}
	public void onTexturesRestored() {
	}
	public PanelRect getStackPanelRect() {
		// A fresh rectangle is returned each call, so adding the stack offset leaves the desktop's
		// shared values untouched; for example, x -1 with mStackX 2 gives 1.
		PanelRect rect = getNormalizedPanelRect();
		rect.x += mStack.mStackX;
		rect.y += mStack.mStackY;
		return rect;
	}
	public PanelRect getNormalizedPanelRect() {
		// Default case - the panel rect in the 3D world.
		PanelRect rect = new PanelRect();
		rect.x = Desktop.m3DPanelTopLeft[0];
		// The origin is the bottom-left corner: x comes from the top-left point, while y and z
		// come from the bottom-right point.
		rect.y = Desktop.m3DPanelBottomRight[1];
		rect.z = Desktop.m3DPanelBottomRight[2];
		rect.width = Desktop.m3DPanelWidth;
		rect.height = Desktop.m3DPanelHeight;
		rect.alpha = 1.0f;
		return rect;
	}
	public void onRestoreTextures(GL10 gl) {
	}
	public void updatePanelRects() {
	}
	public void onSetIsActive() {
	}
	/**
	 * Set only by determinePanelViewRectFromOpenGL.
	 */
	public int mPanelViewLeft;
	public int mPanelViewTop;
	public int mPanelViewWidth;
	public int mPanelViewHeight;
	public void onAddIntentListStart() {
	}
	public void onAddIntentListEnd() {
	}
	protected void determinePanelViewRectFromOpenGL(GL10 gl, Panel panel) {
		WinRect winRect = new WinRect();
		// The context must implement GL11, or this cast throws ClassCastException.
		panel.determineWinRect((GL11) gl, winRect);
		mPanelViewLeft = winRect.mLeft;
		mPanelViewTop = winRect.mTop;
		// Sizes are edge differences; left 10 and right 110 give width 100.
		mPanelViewWidth = winRect.mRight - winRect.mLeft;
		mPanelViewHeight = winRect.mBottom - winRect.mTop;
	}
}
