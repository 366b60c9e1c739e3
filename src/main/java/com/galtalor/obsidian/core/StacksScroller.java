/*
 * Scrolls between stacks while a vertical drag lasts, converting the drag's total pixel distance
 * into stack scroll units. SceneStacks and SceneCamera are looked up again on each start until
 * both are found, and each drag starts from the stacks' current scroll. onScrollEnd finishes the
 * lazy scroll and resets the camera's look-ahead to 0.
 */
package com.galtalor.obsidian.core;

import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.galtalor.obsidian.ClayActivity;
import com.galtalor.obsidian.interfaces.IScroller;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.xmlobjects.scene.SceneCamera;
import com.galtalor.obsidian.xmlobjects.scene.SceneStacks;

public class StacksScroller implements IScroller {

    private SceneStacks mStacks;
    private SceneCamera mCamera;
    private float mStartScroll;
    private ClayApks mApks;
    private ClayActivity mContext;
    private float mScreenUnit;

    public StacksScroller(ConstructorVo ctorVo) {
        mApks = ctorVo.apks();
        mContext = ctorVo.context();
        WindowManager windowManager = mContext.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        int screenHeight = display.getHeight();
        // A quarter of the screen height counts as one scroll unit of drag; on an 800-pixel-tall
        // screen this is 200 pixels.
        mScreenUnit = screenHeight/4f;
    }

    @Override
    public boolean onScrollStart() {
        if (mStacks==null || mCamera==null) {
            mStacks = (SceneStacks)mApks.findFirst(SceneStacks.class);
            if(mStacks==null) {
                return false;
            }
            mCamera = (SceneCamera)mApks.findFirst(SceneCamera.class);
            if (mCamera==null) {
                return false;
            }
        }

        mStartScroll = mStacks.scroll();

        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        boolean result;
        if (mStacks ==null) {
            result = false;
        }
        else {
            // A downward drag is positive, measured from the gesture's first event rather than
            // summed from the per-event distances.
            float totalScrollInPixels = (e2.getY()-e1.getY());
            float totalScrollInStacks = screenToStack(totalScrollInPixels);

            mStacks.scrollLazily(mStartScroll+totalScrollInStacks);
            result = true;
        }
        return result;
    }

    @Override
    public boolean onScrollEnd() {
        boolean result;
        if (mStacks ==null) {
            result = false;
        } else {
            mStacks.endScrollLazily();
            if (mCamera!=null) {
                mCamera.lookAhead(0);
            }
            result = true;
        }
        return result;
    }

    // Converts a vertical screen distance in pixels to a stacks scroll distance.
    private float screenToStack(float yDistance) {
        float retVal = 0;
        if (mStacks!=null) {
            retVal = mStacks.scrollUnit()*(yDistance/ mScreenUnit);
        }
        return retVal;
    }


}
