/*
 * Sequence step that removes an intent's panel from a stack. When the stack holds more than one
 * panel, it registers for the stack's removal animation and completes from the callback. Otherwise
 * it completes synchronously once the stack is empty, after re-laying out all stacks. Both
 * callbacks unregister and complete, so an interrupted removal still lets the sequence continue.
 */
package com.galtalor.framework.main.sequencing.operations;

import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.gl.Stack;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.main.sequencing.BaseAction;
import com.galtalor.framework.main.sequencing.BaseOperation;

public class RemoveIntentFromStackOperation extends BaseOperation implements Stack.AnimationCompleteHandler {
    private Stack mStack;
    private ClaystoneIntent mIntent;

    public BaseAction set(Stack stack, ClaystoneIntent intent) {
        mStack = stack;
        mIntent = intent;
        return this;
    }

    public void run() {
        super.run();

        if (mStack == null || mIntent == null) {
            operationFailed("RemoveViewFromStackOperation() - mStack or mIntent are null.");
            return;
        }

        // Size is read before removal: with a single panel the stack empties, so no animation
        // callback is awaited.
        final boolean animate = mStack.size() > 1;

        if (animate) {
            // register for stack removal animation callback
            mStack.setAnimationCompleteHandler(this);
        }

        // remove view
        mStack.removeViewFromStack(mIntent);


        // if last view in stack is being removed, re-layout all stacks
        if (mStack.size() == 0) {
            // Emptying the stack changes the desktop arrangement, so every stack is laid out again
            // before completing.
            MainActivity.getInstance().getDesktop().layoutStacks();

            // notify complete
            notifyComplete();
        }
    }


    //////////
    // Cleanup
    //////////
    public void onAnimationComplete(Stack stack) {
        if (mStack != null) mStack.removeAnimationCompleteHandler(this);
        notifyComplete();
    }

    public void onAnimationInterrupted(Stack stack) {
        // Interruption is treated as completion here, unlike the animate operations, which report
        // it as interrupted.
        if (mStack != null) mStack.removeAnimationCompleteHandler(this);
        notifyComplete();
    }
}
