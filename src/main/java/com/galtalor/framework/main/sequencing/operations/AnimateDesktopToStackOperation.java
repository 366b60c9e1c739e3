/*
 * Moves the desktop camera to a chosen stack. It first lays out the stacks for that stack. If the
 * camera eye already matches the stack's Y it completes immediately. Otherwise it registers with
 * the desktop for an animation callback, targets the eye and the look-at centre, also adjusts the
 * look-at X in butterfly state, and requests a render. On completion it reports the activated
 * stack to the desktop before notifying.
 */
package com.galtalor.framework.main.sequencing.operations;

import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.gl.Desktop;
import com.galtalor.framework.main.gl.Stack;
import com.galtalor.framework.main.managers.Prefs;
import com.galtalor.framework.main.sequencing.BaseAction;
import com.galtalor.framework.main.sequencing.BaseOperation;
import com.galtalor.framework.main.sequencing.BaseSequence;

public class AnimateDesktopToStackOperation extends BaseOperation implements Desktop.AnimationCompleteHandler
{
  private Stack   mStack;
  private Desktop mDesktop;

  public BaseAction set(Stack pStack)
  {
    mStack = pStack;
    // The desktop is fetched when set() is called, not at run time.
    mDesktop = MainActivity.getInstance().getDesktop();
    
    return this;
  }
  
  @Override
  public void run()
  {
    super.run();
    
    BaseSequence.log("AnimateDesktopToStackOperation - mStack = " + (mStack != null ? mStack.mStackId : null));
    
    if (mStack == null)
    {
      operationFailed("AnimateDesktopToStackOperation() - mStack is null.");
    }
    else if (mDesktop == null)
    {
      operationFailed("AnimateDesktopToStackOperation() - mDesktop is null.");
    }
    else
    {
      // Layout runs before the Y check so the comparison uses the stack's updated position.
      mDesktop.layoutStacks(mStack);
      
      // This is an exact comparison against mStackY. Only equality skips the animation, and on
      // that path onStackActivated is not called.
      if (mDesktop.mCamera.getEyeY() == mStack.mStackY)
      {
        notifyComplete();
      }
      else
      {
        // Target the camera at the stack's Y position, shifted by the 3D stack offset.
        mDesktop.addAnimationCompleteHandler(this);
        mDesktop.mCamera.setTargetEyeY(mStack.mStackY - Desktop.m3DStackOffsetY);
        mDesktop.mCamera.setTargetCenterY(mStack.mStackY - Desktop.m3DStackOffsetY);
        
        if (mDesktop.getState() == Desktop.State.BUTTERFLY)
        {
          // The look-at X is only retargeted in butterfly state, using the butterfly camera X plus
          // its look-at offset.
          mDesktop.mCamera.setTargetCenterX(Prefs.mButterflyCamX + Prefs.mButterflyLookAtOffsetX);
        }
        
        mDesktop.requestRender();
      }
    }
  }
  
  @Override
  public void onAnimationComplete()
  {
    if (mStack != null) 
    { 
      // The desktop learns which stack is active before the sequence moves on.
      mStack.mDesktop.onStackActivated(mStack);
    }
    notifyComplete();
  }
};
