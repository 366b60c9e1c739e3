package com.galtalor.framework.main.sequencing;

/**
 * BaseOperation is a BaseAction that has been declared semantically
 * to indicate that this Sequencing construct is meant to perform
 * singular acitivity. The actual action encapsulated in this operation
 * should not be concerned with the actions that occur before or after.
 * 
 * This allows for easy refactoring / composing of operations into 
 * complex actions.
 * 
 */
public class BaseOperation extends BaseAction
{
  /**
   * Same as actionFailed: the running flag is cleared and FAILED goes to the complete handler.
   */
  protected void operationFailed(String pReason)
  {
    actionFailed(pReason);
  }
}
