/*
 * Routes gestures from a GestureDetector: taps go to the scene picker, and each scroll gesture
 * goes to one of two scrollers, chosen from its first movement and kept until onActionUp ends it.
 * The owner must call onActionUp when the finger lifts, since that is the only place the chosen
 * scroller is finished and cleared.
 */
package com.galtalor.obsidian.core;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.galtalor.obsidian.interfaces.IScroller;
import com.galtalor.obsidian.util.ConstructorVo;

import min3d.vos.Color4;

public class GestureDispatcher extends GestureDetector.SimpleOnGestureListener {

    private enum ScrollDirection {
        LEFTRIGHT,
        UPDOWN
    }

    private StackScroller mStackScroller;
    private StacksScroller mStacksScroller;
    private IScroller mScroller;
    private ScenePicker mScenePicker;

    public GestureDispatcher(ConstructorVo ctorVo) {
        mScenePicker = new ScenePicker(ctorVo);
        mStackScroller = new StackScroller(ctorVo);
        mStacksScroller = new StacksScroller(ctorVo);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return mScenePicker.onSingleTapUp(e);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // The direction is fixed on the first scroll event of a gesture. With distanceX 5 and
        // distanceY 3 the horizontal stack scroller is used, and equal distances pick the vertical
        // stacks scroller.
        if (mScroller==null) {
            ScrollDirection dir = Math.abs(distanceX)>Math.abs(distanceY)
                    ? ScrollDirection.LEFTRIGHT : ScrollDirection.UPDOWN;
            mScroller = dir == ScrollDirection.LEFTRIGHT ? mStackScroller : mStacksScroller;
            mScroller.onScrollStart();
        }
        mScroller.onScroll(e1, e2, distanceX, distanceY);
        return false;
    }

    public boolean onActionUp(MotionEvent event) {
        boolean result;
        if (mScroller==null) {
            result = false;
        } else {
            mScroller.onScrollEnd();
            mScroller = null;
            result = true;
        }
        return result;
    }

    /**
     * Forwards the color of a completed pick request to the scene picker.
     *
     * @param color The color of the object picked.
     */
    public void onPicked(Color4 color) {
        mScenePicker.onPicked(color);
    }

}
