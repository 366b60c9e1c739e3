/*
 * Animates one stack's butterfly depth to a requested Z. The current Z is compared with the
 * clamped target, so a request that clamps to the present depth completes immediately. Otherwise
 * the operation registers for the stack's animation callback, sets the target and requests a
 * render.
 */
package com.galtalor.framework.main.sequencing.operations;

import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.gl.Stack;
import com.galtalor.framework.main.sequencing.BaseAction;
import com.galtalor.framework.main.sequencing.BaseOperation;
import com.galtalor.framework.main.stackstate.ButterflyStackState;

public class AnimateButterflyToZOperation extends BaseOperation implements Stack.AnimationCompleteHandler
{
  private Stack   mStack;
  private float   mTargetZ;

  public BaseAction set(Stack pStack, float pTargetZ) {
    mStack = pStack;
    mTargetZ = pTargetZ;
    
    return this;  
  }
  
  @Override
  public void run()
  {
    super.run();

    if (mStack == null)
    {
      operationFailed("AnimateButterflyToZOperation.run() - mStack is null.");
    }
    else
    {
      ButterflyStackState stateHandler = (ButterflyStackState)mStack.getStateHandler(Stack.State.BUTTERFLY);
          
      float curZ = stateHandler.getCurrentZ();
      
      // For example, if the clamp maps a target of 5 to 3 and the current Z is 3, there is nothing
      // to animate.
      if (curZ != stateHandler.clampTargetZ(mTargetZ))
      {
        mStack.setAnimationCompleteHandler(this);
        stateHandler.setTargetZ(mTargetZ);
        MainActivity.getInstance().getDesktop().requestRender();
      }
      else
      {
        notifyComplete();
      }
    }
  }
  
  @Override
  public void cancel()
  {
    // Cancelling also unregisters from the stack, but only while this operation is still the
    // registered handler, so a later registration is left untouched.
    super.cancel();
    
    if (mStack != null && mStack.getAnimationCompleteHandler() == this)
    {
      mStack.removeAnimationCompleteHandler(this);
    }
  }
  
  @Override
  public void onAnimationComplete(Stack pStack)
  {
    if (mStack != null) 
    { 
      // Removed before notifyComplete so the next action in a sequence can register cleanly.
      mStack.removeAnimationCompleteHandler(this); 
    }
    notifyComplete();
  }

  @Override
  public void onAnimationInterrupted(Stack pStack)
  {
    // The owning sequence waits for continueRunning after this.
    notifyInterrupted();
  }
};
