/*
 * Sequence step that moves a stack to another Stack.State and waits for the stack's animation to
 * finish. run() logs the request and completes at once when the stack is already in the target
 * state. Otherwise it registers itself as the animation-complete handler, calls setState and
 * requests a render. onAnimationComplete unregisters and completes, while onAnimationInterrupted
 * only reports the interruption.
 */
package com.galtalor.framework.main.sequencing.operations;

import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.gl.Desktop;
import com.galtalor.framework.main.gl.Stack;
import com.galtalor.framework.main.sequencing.BaseAction;
import com.galtalor.framework.main.sequencing.BaseOperation;
import com.galtalor.framework.main.sequencing.BaseSequence;

public class AnimateStackToStateOperation extends BaseOperation implements Stack.AnimationCompleteHandler {
    private Stack mStack;
    private Stack.State mToState;

    public BaseAction set(Stack stack, Stack.State toState) {
        mStack = stack;
        mToState = toState;
        return this;
    }

    public void run() {
        super.run();

        BaseSequence.log("AnimateStackToState - mStack = " + (mStack != null ? mStack.mStackId : null) + ", mToState = " + mToState);

        if (mStack == null) {
            operationFailed("AnimateStackToState.run() - mStack is null.");
            return;
        }

        // Already in the target state means no transition fires a callback, so the step completes
        // here instead of waiting.
        if (mStack.getState() == mToState) {
            notifyComplete();
            return;
        }

        // Registered before setState so the stack has a handler to call when the transition it
        // starts ends.
        mStack.setAnimationCompleteHandler(this);

        mStack.setState(mToState);

        final Desktop desktop = MainActivity.getInstance().getDesktop();
        desktop.requestRender(); // request render as well
    }


    ///////////////////////////////////////////////////////////
    // Stack.AnimationCompleteHandler interface implementation
    ///////////////////////////////////////////////////////////
    public void onAnimationComplete(Stack stack) {
        if (mStack != null) mStack.removeAnimationCompleteHandler(this);
        notifyComplete();
    }
    public void onAnimationInterrupted(Stack stack) {
        notifyInterrupted();
    }
}
