/*
 * Tracks the lifecycle that every sequenced action shares. run() records a start time from the
 * uptime clock and marks the action running. A subclass later ends it through notifyComplete(),
 * notifyInterrupted() or actionFailed(); each of these logs the elapsed time, clears the running
 * flag and passes the matching Result to the single registered completion handler. BaseSequence
 * registers itself as that handler so it can chain actions. cancel() only sets flags and logs, and
 * never calls the handler.
 */
package com.galtalor.framework.main.sequencing;

import android.os.SystemClock;

import com.galtalor.framework.util.Util;

/**
 * BaseAction is a base class used by BaseSequence and specific Operation
 * classes. An action can be in a running state for an arbitrary amount of time,
 * then when the action completes it should call notifyComplete() to notify any
 * listeners. While an Action is running it is responsible for handling input
 * blocking, if needed.
 * 
 */
public class BaseAction implements Runnable
{
  /**
   * Reasons handed to the completion handler. A BaseSequence treats INTERRUPTED as a pause and
   * waits for continueRunning() before moving on.
   */
  public enum Result
  {
    SUCCEEDED,
    FAILED,
    INTERRUPTED
  }

  public interface IActionCompleteHandler
  {
    void onActionComplete(BaseAction pAction, Result pCompleteReason);
  };

  /**
   * Only one handler is held at a time, so setCompleteHandler replaces any earlier one.
   */
  private IActionCompleteHandler mCompleteHandler;
  private boolean                mIsRunning = false;
  private boolean                mCanceled = false;
  /**
   * Uptime millis at the last run(). Before the first run it is zero, so getElapsed returns the
   * whole uptime.
   */
  private long                   mStartTime;
  private String                 mDebugExtra = "";

  public void setCompleteHandler(IActionCompleteHandler pCompleteHandler)
  {
    mCompleteHandler = pCompleteHandler;
  }
  
  public void removeCompleteHandler(IActionCompleteHandler pCompleteHandler)
  {
    // A mismatch is only logged; the stored handler is cleared either way.
    if (mCompleteHandler != pCompleteHandler)
    {
      BaseSequence.logError("BaseAction(" + getDebugExtra() + ").removeCompleteHandler :: " + 
                            pCompleteHandler + " - not the same as mCompleteHandler. " +
                            "State likely compromised.");
    }
    
    mCompleteHandler = null;
  }

  public void run()
  {
    mStartTime = SystemClock.uptimeMillis();
    mIsRunning = true;
  }

  /**
   * Resumes without resetting mStartTime, so the elapsed time keeps counting from the original
   * run().
   */
  public void continueRunning()
  {
    mIsRunning = true;
  }
  
  public boolean isRunning()
  {
    return mIsRunning;
  }

  /**
   * No Result is sent to the handler here, so a sequence that owns this action will not advance
   * because of a cancel.
   */
  public void cancel()
  {
    mCanceled = true;
    mIsRunning = false;
    BaseSequence.log("Action " + 
                     Util.extractClassName(toString()) + 
                     "(" + getDebugExtra() + ")" + 
                     " :: canceled." +
                     " Elapsed ms: " + getElapsed());
  }

  public boolean isCanceled()
  {
    return mCanceled;
  }

  public long getElapsed()
  {
    // uptimeMillis does not count deep sleep, so that time is left out of the elapsed value.
    return (SystemClock.uptimeMillis() - mStartTime);
  }

  protected void actionFailed(String pReason)
  {
    BaseSequence.log("Action " + Util.extractClassName(toString()) +
                     "(" + getDebugExtra() + ")" + 
                     " :: action failed." + 
                     " Elapsed ms: " + getElapsed());
    BaseSequence.logError(pReason);
    // Running is cleared before the handler fires because the handler may react at once, for
    // example by failing the owning sequence or starting the next action.
    mIsRunning = false;

    if (mCompleteHandler != null)
    {
      mCompleteHandler.onActionComplete(this, Result.FAILED);
    }
  }

  protected void notifyComplete()
  {
    BaseSequence.log("Action " + Util.extractClassName(toString()) + 
                     "(" + getDebugExtra() + ")" + 
                     " :: action complete." +
                     " Elapsed ms: " + getElapsed());
    // The same order applies here: the action is already stopped when a BaseSequence handler calls
    // runNext.
    mIsRunning = false;

    if (mCompleteHandler != null)
    {
      mCompleteHandler.onActionComplete(this, Result.SUCCEEDED);
    }
  }

  protected void notifyInterrupted()
  {
    BaseSequence.log("Action " + Util.extractClassName(toString()) + 
                     "(" + getDebugExtra() + ")" + 
                     " :: action interrupted." +
                     " Elapsed ms: " + getElapsed());
    mIsRunning = false;

    if (mCompleteHandler != null)
    {
      mCompleteHandler.onActionComplete(this, Result.INTERRUPTED);
    }
  }

  protected void setDebugExtra(String pDebugExtra)
  {
    mDebugExtra = pDebugExtra;
  }

  protected String getDebugExtra()
  {
    return mDebugExtra;
  }
}
