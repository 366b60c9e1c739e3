/*
 * Turns a stack's rolodex to the panel of a given intent. It registers for the stack's animation
 * callback, sets the full-stack state handler's target Z to the intent panel's depth, and requests
 * a render. It always waits for the callback, even when the rolodex is already at that depth.
 * Completion unregisters the handler and notifies.
 */
package com.galtalor.framework.main.sequencing.operations;

import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.gl.Stack;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.main.sequencing.BaseAction;
import com.galtalor.framework.main.sequencing.BaseOperation;
import com.galtalor.framework.main.stackstate.RolodexStackState;

public class AnimateRolodexToIntentOperation extends BaseOperation implements Stack.AnimationCompleteHandler
{
  private Stack    mStack;
  private ClaystoneIntent  mIntent;

  public BaseAction set(Stack pStack, ClaystoneIntent pIntent)
  {
    mStack = pStack;
    mIntent = pIntent;

    return this;
  }

  @Override
  public void run()
  {
    super.run();

    if (mStack == null)
    {
      operationFailed("AnimateRolodexToIntentOperation.run() - mStack is null.");
    }
    else
    {
      // Registered before the target is set, so the callback for this animation reaches this
      // operation.
      mStack.setAnimationCompleteHandler(this);
      RolodexStackState stateHandler = (RolodexStackState)mStack.getStateHandler(Stack.State.FULL_STACK);
      // The panel index comes from the stack's find on the intent's activity id and is converted
      // to a Z depth.
      stateHandler.setTargetZ(stateHandler.getPanelZ(mStack.find(mIntent.getActivityId())));
      MainActivity.getInstance().getDesktop().requestRender();
    }
  }
  
  @Override
  public void onAnimationComplete(Stack pStack)
  {
    if (mStack != null) 
    { 
      // Removed before notifyComplete, which may start the sequence's next action.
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
