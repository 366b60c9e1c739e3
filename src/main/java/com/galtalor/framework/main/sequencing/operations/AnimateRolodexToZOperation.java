/*
 * Sequence step that animates a stack's full-stack state handler (cast to RolodexStackState)
 * toward a target Z value. set() stores the stack and target and returns this for chaining. run()
 * either completes at once, or registers this operation as the stack's animation-complete handler,
 * sets the target and requests a render. The stack's callbacks then complete or interrupt the
 * step, and cancel() unregisters the handler only while it is still this operation.
 */
package com.galtalor.framework.main.sequencing.operations;

import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.gl.Desktop;
import com.galtalor.framework.main.gl.Stack;
import com.galtalor.framework.main.sequencing.BaseAction;
import com.galtalor.framework.main.sequencing.BaseOperation;
import com.galtalor.framework.main.stackstate.RolodexStackState;

public class AnimateRolodexToZOperation extends BaseOperation implements Stack.AnimationCompleteHandler {
    private Stack mStack;
    private float mTargetZ;

    public BaseAction set(Stack stack, float targetZ) {
        mStack = stack;
        mTargetZ = targetZ;
        return this;
    }

    public void run() {
        super.run();

        if (mStack == null) {
            operationFailed("AnimateRolodexToZOperation.run() - mStack is null.");
            return;
        }

        final RolodexStackState rolodex =
                (RolodexStackState) mStack.getStateHandler(Stack.State.FULL_STACK);

        // Compares against clampTargetZ(mTargetZ) rather than the raw target, so a target that
        // clamps to the current Z counts as reached and no callback is awaited.
        if (rolodex.getCurrentZ() != rolodex.clampTargetZ(mTargetZ)) {
            // In this branch, completion comes only through onAnimationComplete, so the handler
            // must be in place before the target changes.
            mStack.setAnimationCompleteHandler(this);
            rolodex.setTargetZ(mTargetZ);
            final Desktop desktop = MainActivity.getInstance().getDesktop();
            desktop.requestRender();
        } else {
            notifyComplete();
        }
    }

    public void cancel() {
        super.cancel();

        if (mStack != null) {
            // Removes the handler only while it is still this operation, leaving one set by
            // another operation untouched.
            if (mStack.getAnimationCompleteHandler() == this) mStack.removeAnimationCompleteHandler(this);
        }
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
