/*
 * Scrolls the active stack sideways while a horizontal drag lasts. onScrollStart finds the stacks
 * once and takes the active stack and its current scroll. onScroll sets the scroll to that start
 * plus the drag's total distance, and onScrollEnd finishes the lazy scroll and forgets the stack,
 * so the next drag reads the active stack again.
 */
package com.galtalor.obsidian.core;

import android.view.MotionEvent;

import com.galtalor.obsidian.interfaces.IScroller;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.xmlobjects.scene.SceneStack;
import com.galtalor.obsidian.xmlobjects.scene.SceneStacks;

public class StackScroller implements IScroller {

    private SceneStacks mStacks;
    private SceneStack mStack;
    private float mStartScroll;
    private ClayApks mApks;

    public StackScroller(ConstructorVo ctorVo) {
        mApks = ctorVo.apks();
    }

    @Override
    public boolean onScrollStart() {
        if (mStacks==null) {
            mStacks = (SceneStacks)mApks.findFirst(SceneStacks.class);
            if(mStacks==null) {
                return false;
            }
        }

        mStack = mStacks.activeStack();
        boolean result;
        if (mStack==null) {
            result = false;
        }
        else {
            mStartScroll = mStack.scroll();
            result = true;
        }
        return result;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        boolean result;
        if (mStack==null) {
            result = false;
        }
        else {
            // Measures the total distance from the gesture's first event, so a leftward drag is
            // positive: moving from x 300 to x 200 asks the stack to scroll to its starting scroll
            // plus 100.
            float totalScrollInPixels = (e1.getX()-e2.getX());
            float totalScrollInStacks = totalScrollInPixels;

            mStack.scrollLazily(mStartScroll+totalScrollInStacks);
            result = true;
        }
        return result;
    }

    @Override
    public boolean onScrollEnd() {
        boolean result;
        if (mStack==null) {
            result = false;
        }
        else {
            mStack.endScrollLazily();
            mStack = null;
            result = true;
        }
        return result;
    }

}
