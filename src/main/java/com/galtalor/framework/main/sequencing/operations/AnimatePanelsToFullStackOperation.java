/*
 * Puts every stack into the full-stack state and returns the camera to X 0 with eye Z 2.0,
 * finishing after all the animations report back. mNumCompletes holds one pending callback for
 * each stack whose state changed, plus one for the camera animation. Setup runs under
 * Desktop.mRenderLock. When every stack is already in full-stack state, it completes immediately
 * and leaves the camera alone.
 */
package com.galtalor.framework.main.sequencing.operations;

import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.gl.Desktop;
import com.galtalor.framework.main.gl.Stack;
import com.galtalor.framework.main.sequencing.BaseAction;
import com.galtalor.framework.main.sequencing.BaseOperation;

public class AnimatePanelsToFullStackOperation extends BaseOperation implements Stack.AnimationCompleteHandler,
                                                                                Desktop.AnimationCompleteHandler
{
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

      // Reset on each run so a reused instance starts counting from zero.
      mNumCompletes = 0;
      
      //Set all panel to be in full stack state
      for (Stack stack : MainActivity.getInstance().getDesktop().mStacks)
      {
        // Only stacks that actually change state are registered and counted.
        if (stack.getState() != Stack.State.FULL_STACK)
        {
          stack.setAnimationCompleteHandler(this);
          stack.setState(Stack.State.FULL_STACK);
          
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
        MainActivity.getInstance().getDesktop().mCamera.setTargetEyeX(0);
        MainActivity.getInstance().getDesktop().mCamera.setTargetCenterX(0);
        MainActivity.getInstance().getDesktop().mCamera.setTargetEyeZ(2.0f);
        // The extra count for the camera callback is added only on the animating path.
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
    // The stack registration is dropped before counting down.
    pStack.removeAnimationCompleteHandler(this);
    
    handleComplete();
  }
  
  @Override
  public void onAnimationInterrupted(Stack pStack)
  {
    // Interruption notifies immediately while the count stays as it was, so later completions
    // still count down.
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

    // For example, two changed stacks plus the camera give 3; the third callback brings the count
    // to 0 and completes the operation.
    if (mNumCompletes == 0)
    {
      notifyComplete();
    }
  }
}
