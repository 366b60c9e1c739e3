/*
 * Puts every stack into butterfly state and moves the camera to the butterfly X and Z from Prefs,
 * completing once every resulting animation has reported back. mNumCompletes counts the pending
 * callbacks: one for each stack whose state changed, plus one for the camera. Setup runs while
 * holding Desktop.mRenderLock. If no stack needed to change, the camera is not moved and the
 * operation completes at once.
 */
package com.galtalor.framework.main.sequencing.operations;

import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.gl.Desktop;
import com.galtalor.framework.main.gl.Stack;
import com.galtalor.framework.main.managers.Prefs;
import com.galtalor.framework.main.sequencing.BaseAction;
import com.galtalor.framework.main.sequencing.BaseOperation;

public class AnimatePanelsToButterflyOperation extends BaseOperation implements Stack.AnimationCompleteHandler,
                                                                                Desktop.AnimationCompleteHandler
{
  /**
   * Pending callback count. It is reset on each run and counted down by handleComplete.
   */
  private int      mNumCompletes   = 0;

  public BaseAction set()
  {
    return this;
  }

  @Override
  public void run()
  {
    synchronized (Desktop.mRenderLock)
    {
      super.run();

      Desktop desktop = MainActivity.getInstance().getDesktop();

      // For example, with three stacks of which one is already in butterfly state, the loop counts
      // 2 and the camera adds 1, giving 3.
      mNumCompletes = 0;
      
      //Set all panel to be in butterfly stack state
      for (Stack stack : desktop.mStacks)
      {
        // Stacks already in butterfly state produce no callback, so they are not counted.
        if (stack.getState() != Stack.State.BUTTERFLY)
        {
          stack.setAnimationCompleteHandler(this);
          stack.setState(Stack.State.BUTTERFLY);
          
          mNumCompletes++;
        }
      }
      
      if (mNumCompletes == 0)
      {
        notifyComplete();
      }
      else
      {
        //We'll be waiting for 1 additional callback from the camera animation
        //to the desired location
        desktop.mCamera.setTargetEyeX(Prefs.mButterflyCamX);
        desktop.mCamera.setTargetCenterX(Prefs.mButterflyCamX + Prefs.mButterflyLookAtOffsetX);
        MainActivity.getInstance().getDesktop().mCamera.setTargetEyeZ(Prefs.mButterflyCamZ);
        mNumCompletes++;
        MainActivity.getInstance().getDesktop().addAnimationCompleteHandler(this);
        
        //Ask the desktop to start at look at the new camera position
        MainActivity.getInstance().getDesktop().requestRender();
      }
    }
  }

  @Override
  public void onAnimationComplete(Stack pStack)
  {
    // Only the stack registration is removed here; the desktop callback path goes straight to
    // handleComplete.
    pStack.removeAnimationCompleteHandler(this);
    
    handleComplete();
  }
  
  @Override
  public void onAnimationInterrupted(Stack pStack)
  {
    // A single interrupted stack interrupts the whole operation, but the counter is unchanged, so
    // later completions still count down.
    notifyInterrupted();
  }

  @Override
  public void onAnimationComplete()
  {
    handleComplete();
  }
  
  
  private void handleComplete()
  {
    mNumCompletes--;

    // Completion fires only on the last callback: 3, 2, 1, then 0 triggers notifyComplete.
    if (mNumCompletes == 0)
    {
      notifyComplete();
    }
  }
}
