package com.galtalor.framework.main;

import java.util.Stack;

import com.galtalor.framework.util.Util;

/**
 * Back-navigation history. The bottom entry is the root: back() never pops it and remove() never
 * deletes it.
 */
public class BackTracker {
  private static BackTracker _instance = null;

  // class members
  private Stack<ClaystoneIntent> mBackStack;

  // -----------------------------------------------------------------------------------------------------------------

  private BackTracker() {
    mBackStack = new Stack<ClaystoneIntent>();
  }

  public final static BackTracker getInstance() {
    try {
      if (_instance == null)
        _instance = new BackTracker();
      return _instance;
    } catch (Throwable e) {
      Util.logE(e, "BackStack.getInstance() failed");
      return null;
    }
  }

  // -----------------------------------------------------------------------------------------------------------------

  // adds the given intent to the stack
  public void forward(ClaystoneIntent issIntent) {
    // do not add the same intent as was previously forwarded
    if (mBackStack.size() == 0 || !issIntent.equals(mBackStack.peek())) {
      // Drop earlier copies first so the intent appears only once above the root. The root at
      // index 0 is skipped, so it can still repeat.
      remove(issIntent);
      mBackStack.push(issIntent);
    }
  }

  // returns the top of the back stack and prepares for the back after the back
  public ClaystoneIntent back() {
    // Stays null when one entry or none is left, so callers must handle a null return.
    ClaystoneIntent issIntent = null;

    // do not back up to the first entry
    if (mBackStack.size() > 1) {
      mBackStack.pop(); // remove the entry we're backing off of

      // peek at the new top
      issIntent = mBackStack.peek();
    }
    return issIntent;
  }

  // removes any back-entries for the given intent
  public void remove(ClaystoneIntent issIntent) {
    // start from 1 so we don't remove the top-level entry
    for (int i = 1; i < mBackStack.size(); i++) {
      if (mBackStack.get(i).equals(issIntent)) {
        mBackStack.remove(i);
        // Step back because remove() shifts later entries down one; without this the next entry
        // would be skipped.
        i--;
      }
    }
  }
}
