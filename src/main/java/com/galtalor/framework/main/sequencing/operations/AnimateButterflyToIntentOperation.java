/*
 * Brings the butterfly view to the panel of a given intent. At run time it looks up the stack
 * holding the intent. It aims the camera at that stack's nearest Y slot and makes the stack active
 * if the camera is elsewhere, then sets the butterfly depth to the intent's panel Z. If neither
 * value needs to change it completes immediately; otherwise it registers for the stack's animation
 * callback and requests a render, finishing when that callback arrives.
 */
package com.galtalor.framework.main.sequencing.operations;

import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.gl.Stack;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.main.sequencing.BaseAction;
import com.galtalor.framework.main.sequencing.BaseOperation;
import com.galtalor.framework.main.stackstate.ButterflyStackState;

public class AnimateButterflyToIntentOperation extends BaseOperation implements Stack.AnimationCompleteHandler
{
  private Stack         mStack;
  private ClaystoneIntent mIntent;

  /**
   * Only the intent is configured; the stack is resolved from it when run() executes.
   */
  public BaseAction set(ClaystoneIntent pIntent)
  {
    mIntent = pIntent;
    
    return this;
  }
  
  @Override
  public void run()
  {
    super.run();

    if (mIntent == null)
    {
      operationFailed("AnimateRolodexToIntentOperation.run() - mIntent is null.");
    }
    else
    {
      // A null result means no stack holds this intent, and the operation fails.
      mStack = MainActivity.getInstance().getDesktop().getStackFromIntentClassName(mIntent);
          
      if (mStack == null) 
      { 
        operationFailed("AnimateButterflyToIntentOperation.run() - no stack found for intent: " + mIntent.getActivityId());
      }
      else
      {
        ButterflyStackState stateHandler = (ButterflyStackState)mStack.getStateHandler(Stack.State.BUTTERFLY);
        
        // Set when either the camera Y or the depth has to move. Any change means the operation
        // must wait for an animation callback.
        boolean animate = false;
        
        //Get the panel in the correct stack to be at the nearest Y slot
        float targetY = stateHandler.getNearestYSlot(mStack.mStackY);
        if (mStack.mDesktop.mCamera.getEyeY() != targetY)
        {
          mStack.mDesktop.mCamera.setTargetEyeY(targetY);
          mStack.mDesktop.mCamera.setTargetCenterY(targetY);
          // The stack is only made active when the camera had to move to it.
          mStack.mDesktop.setActiveStack(mStack, false);
          animate = true;
        }
        
        //Move the stack to the correct Z depth
        int panelIndex = mStack.find(mIntent.getActivityId());
        float targetZ = stateHandler.getPanelZ(panelIndex);
        
        float curZ = stateHandler.getCurrentZ();
        // This is an exact float comparison, so only a depth already equal to the panel's Z skips
        // the Z animation.
        if (curZ != targetZ)
        {
          stateHandler.setTargetZ(targetZ);
          animate = true;
        }
        
        if (!animate)
        {
          notifyComplete();
        }
        else
        {
          // Registered only on the animating path, after the targets are set. The render request
          // then starts the motion.
          mStack.setAnimationCompleteHandler(this);
          MainActivity.getInstance().getDesktop().requestRender();
        }
      }
    }
  }
  
  @Override
  public void onAnimationComplete(Stack pStack)
  {
    if (mStack != null) 
    { 
      // Unregisters before notifying, because the sequence may run the next action inside
      // notifyComplete.
      mStack.removeAnimationCompleteHandler(this); 
    }
    notifyComplete();
  }

  @Override
  public void onAnimationInterrupted(Stack pStack)
  {
    notifyInterrupted();
  }
}
