package com.galtalor.framework.main.sequencing;

import com.galtalor.framework.main.managers.InputManager;

/**
 * BlockingSequence requests blocking of input while it is running. The
 * sequence unblocks input when it completes, fails, is interrupted or is
 * canceled while running.
 * 
 */
public class BlockingSequence extends BaseSequence implements BaseAction.IActionCompleteHandler
{
  @Override
  public void run()
  {
    // Input is blocked before super.run(), because an empty sequence completes inside super.run()
    // and unblocks. In the reverse order, input would stay blocked.
    InputManager.blockInput(this);
    super.run();
  }

  @Override
  protected void actionFailed(String pReason)
  {
    // Unblocking comes after the parent's handler has been notified.
    super.actionFailed(pReason);
    InputManager.unblockInput(this);
  }

  @Override
  protected void notifyComplete()
  {
    super.notifyComplete();
    InputManager.unblockInput(this);
  }

  @Override
  protected void notifyInterrupted()
  {
    super.notifyInterrupted();
    InputManager.unblockInput(this);
  }

  @Override
  public void cancel()
  {
    // Only a running sequence holds the block; a parent's cancel also reaches children that never ran.
    if (isRunning())
    {
      InputManager.unblockInput(this);
    }
    super.cancel();
  }
}
