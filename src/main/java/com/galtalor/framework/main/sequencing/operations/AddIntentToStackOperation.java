/*
 * Adds an intent to a stack, with or without animation. When animating, it waits for the stack's
 * animation callback; otherwise it completes before run() returns. If this add gives the stack its
 * first intent, the desktop is laid out again. When butterfly lock is on and a different stack was
 * active, the camera is snapped to the nearest Y slot of that previously active stack. A missing
 * stack or intent fails the operation.
 */
package com.galtalor.framework.main.sequencing.operations;

import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.gl.Stack;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.main.sequencing.BaseAction;
import com.galtalor.framework.main.sequencing.BaseOperation;
import com.galtalor.framework.main.stackstate.ButterflyStackState;

public class AddIntentToStackOperation extends BaseOperation implements Stack.AnimationCompleteHandler
{
  private Stack  mStack;
  private ClaystoneIntent   mIntent;
  private boolean mBringToFront;
  private boolean mAnimate;
  
  /**
   * Returns this so a configured instance can be passed straight to BaseSequence.add.
   */
  public BaseAction set(Stack pStack, ClaystoneIntent pIntent, boolean pBringToFront, boolean pAnimate)
  {
    mStack = pStack;
    mIntent = pIntent;
    mBringToFront = pBringToFront;
    mAnimate = pAnimate;
    
    return this;
  }
  
  @Override
  public void run()
  {
    super.run();
    
    if (mStack != null && mIntent != null)
    {
      // Captured before the add, because adding to an empty stack can change which stack the
      // camera should stay on.
      Stack oldActiveStack = MainActivity.getInstance().getDesktop().getActiveStack();
      
      if (mAnimate)
      {
        // Registered before addIntent starts the animation, so its completion callback is routed
        // to this operation.
        mStack.setAnimationCompleteHandler(this);
      }
      
      mStack.addIntent(mIntent, mBringToFront, mAnimate);
      
      if (mAnimate)
      {
        MainActivity.getInstance().getDesktop().requestRender();
      }
      
      // A size of 1 means this add was the stack's first intent.
      if (mStack.size() == 1)
      {
        //relayout the desktop now that the stack has its first intent
        MainActivity.getInstance().getDesktop().layoutStacks();
        
        // The camera is only realigned when another stack was active and the layout is butterfly
        // locked.
        if (mStack != oldActiveStack && MainActivity.getInstance().getLayout().isButterflyLocked())
        {
          ButterflyStackState stateHandler = (ButterflyStackState)oldActiveStack.getStateHandler(Stack.State.BUTTERFLY);
          float targetY = stateHandler.getNearestYSlot(oldActiveStack.mStackY);
          
          // Nothing is moved when the camera already sits exactly on the slot.
          if (oldActiveStack.mDesktop.mCamera.getEyeY() != targetY)
          {
            oldActiveStack.mDesktop.mCamera.setTargetEyeY(targetY);
            oldActiveStack.mDesktop.mCamera.setTargetCenterY(targetY);

            // Reset eye and center position - don't want it to 'glide' to the top
            oldActiveStack.mDesktop.mCamera.setEyeY(targetY);
            oldActiveStack.mDesktop.mCamera.setCenterY(targetY);
          }
        }
      }
      
      // A non-animated add produces no callback, so completion is signalled here. An animated add
      // finishes in onAnimationComplete instead.
      if (!mAnimate)
      {
        notifyComplete();
      }
    }
    else
    {
      operationFailed("AddPanelToStackOperation.run() - mStack or mIntent are null.");
    }
  }

  @Override
  public void onAnimationComplete(Stack pStack)
  {
    if (mStack != null) 
    { 
      // The handler is removed before notifyComplete because the sequence may start its next
      // action from inside that call.
      mStack.removeAnimationCompleteHandler(this); 
    }
    notifyComplete();
  }

  @Override
  public void onAnimationInterrupted(Stack pStack)
  {
    // The stack registration is left in place, and the owning sequence waits for continueRunning.
    notifyInterrupted();
  }
}
