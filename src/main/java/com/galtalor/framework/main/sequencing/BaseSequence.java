package com.galtalor.framework.main.sequencing;

import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.util.Util;

import java.util.ArrayList;

/**
 * BaseSequence runs Actions in the sequence they have been added. The sequence
 * completes when all Actions in the sequence have completed successfully.
 * 
 * The sequence runs the actions on the UI thread.
 * 
 */
public class BaseSequence extends BaseOperation implements BaseAction.IActionCompleteHandler
{
  private ArrayList<BaseAction> mActions = new ArrayList<BaseAction>();
  /**
   * -1 means nothing has started yet; runNext() increments before it indexes, so the first action
   * run is index 0.
   */
  private int                   mCurrentAction = -1;
  
  /**
   * A single static switch for all sequencing log and error output.
   */
  public static boolean mLogging = false;

  public static void log(String message)
  {
    if (mLogging)
    {
      Util.logSEQ(message);
    }
  }
  
  public static void logError(String message)
  {
    if (mLogging)
    {
      Util.logSEQE(message);
    }
  }

  public void add(BaseAction pAction)
  {
    // Each action holds only one complete handler, so adding it here replaces any handler it had.
    pAction.setCompleteHandler(this);
    mActions.add(pAction);
  }
  
  public void remove(BaseAction pAction)
  {
    if (mActions.indexOf(pAction) != -1)
    {
      // For example, with [A,B,C] running B (index 1), removing A gives index 0 and the list
      // [B,C]. The next runNext() then moves to 1, which is C.
      if (mActions.indexOf(pAction) <= mCurrentAction)
      {
        // the current action we are running is affected by this remove, so we
        // shift the current action back to the proper action.
        mCurrentAction-- ;
      }
      
      pAction.removeCompleteHandler(this);
      mActions.remove(pAction);
    }
  }
  
  public void clear()
  {
    for (BaseAction action : mActions)
    {
      action.removeCompleteHandler(this);
    }
    
    mActions.clear();
    mCurrentAction = -1;
  }
  
  public void ensureCapacity(int pCapacity)
  {
    mActions.ensureCapacity(pCapacity);
  }

  @Override
  public void run()
  {
    super.run();
    // Reset so a rerun starts again at the first action.
    mCurrentAction = -1;
    runNext();
  }
  
  @Override
  public void continueRunning()
  {
    super.continueRunning();
    // Advances past the interrupted action rather than rerunning it.
    runNext();
  }
  
  @Override
  public void cancel()
  {
    super.cancel();
    
    for (BaseAction action : mActions)
    {
      action.cancel();
    }
    
    // The children are canceled first, then detached and the index reset, so a later run() starts
    // from an empty list.
    clear();
  }

  @Override
  public void onActionComplete(BaseAction pAction, Result pCompleteReason)
  {
    switch (pCompleteReason)
    {
    case SUCCEEDED:
      runNext();
      break;
    // A failed action stops the sequence here. Nothing advances and the sequence reports the
    // failure to its owner.
    case FAILED:
      logError("Sequence " + Util.extractClassName(toString()) + 
                       "(" + getDebugExtra() + ")" + 
                       " :: action " + 
                       Util.extractClassName(pAction.toString()) + 
                       " FAILED.");
      sequenceFailed("action " + Util.extractClassName(pAction.toString()) + " failed");
      break;
    case INTERRUPTED:
      // Do nothing - waiting for someone to continue running.
      log("Sequence " + Util.extractClassName(toString()) + 
          "(" + getDebugExtra() + ")" + 
          " :: action " + 
          Util.extractClassName(pAction.toString()) + 
          " interrupted. Waiting for continueRunning.");
      break;
    }
  }
  
  protected void sequenceFailed(String pReason)
  {
    log("Sequence " + Util.extractClassName(toString()) + 
        "(" + getDebugExtra() + ")" + 
        " :: FAILED :: " + pReason);
    actionFailed(pReason);
  }
  
  protected BaseAction getCurrentAction()
  {
   return (mCurrentAction >= 0 && mCurrentAction < mActions.size()) ? mActions.get(mCurrentAction) : null;
  }

  private void runNext()
  {
    mCurrentAction++;
    BaseAction actionToRunNext = null;
    
    if (mCurrentAction < mActions.size())
    {
      actionToRunNext = mActions.get(mCurrentAction);
    }
    
    // Only one action runs at a time; the next one starts only after the current one reports
    // SUCCEEDED.
    if (actionToRunNext != null)
    {
      log("Sequence " + Util.extractClassName(toString()) + 
          "(" + getDebugExtra() + ")" + 
          " :: running action: " +
          Util.extractClassName(actionToRunNext.toString()));
      
      // Always run on UI thread.
      MainActivity.getInstance().runOnUiThread(actionToRunNext);
    }
    else if (mCurrentAction == mActions.size())
    {
      // Fires only when the index lands exactly on size. An empty sequence therefore completes
      // inside run(), and extra calls past the end do nothing.
      notifyComplete();
    }
  }
}
