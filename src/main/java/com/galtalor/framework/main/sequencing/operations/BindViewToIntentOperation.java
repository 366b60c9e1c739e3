/*
 * Sequence step that binds the view produced by an earlier StartActivityOperation to an intent
 * within a stack. The provider's view is read when run() executes, so the provider must already
 * have produced it. A missing stack, provider, intent or view fails the step; otherwise it binds
 * and completes synchronously.
 */
package com.galtalor.framework.main.sequencing.operations;

import com.galtalor.framework.main.gl.Stack;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.main.sequencing.BaseAction;
import com.galtalor.framework.main.sequencing.BaseOperation;

public class BindViewToIntentOperation extends BaseOperation {
    private Stack mStack;
    private StartActivityOperation mViewProvider;
    private ClaystoneIntent mIntent;

    public BaseAction set(Stack stack, StartActivityOperation viewProvider, ClaystoneIntent intent) {
        mStack = stack;
        mViewProvider = viewProvider;
        mIntent = intent;
        return this;
    }

    public void run() {
        super.run();

        if (mStack == null || mViewProvider == null || mIntent == null || mViewProvider.getView() == null) {
            operationFailed("BindViewToPanelOperation.run() - stack, viewprovider or intent are null.");
            return;
        }

        mStack.bindViewToIntent(mViewProvider.getView(), mIntent);

        notifyComplete();
    }
}
