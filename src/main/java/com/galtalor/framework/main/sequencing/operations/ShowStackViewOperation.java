/*
 * Sequence step that brings a stack's top panel view on screen. run() tells the panel's activity
 * it is shown, places the view at the stack's panel rectangle, makes it visible, hides other
 * desktop views, flags the stack as shown and records the butterfly intent. A posted task then
 * switches the top panel back to its texture, pushes the intent onto BackTracker and completes the
 * step. cancel() undoes the visibility part by telling the activity it is hidden, setting the view
 * GONE and clearing the flag.
 */
package com.galtalor.framework.main.sequencing.operations;

import android.view.View;

import com.galtalor.framework.activity.BaseActivity;
import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.gl.Panel;
import com.galtalor.framework.main.gl.Stack;
import com.galtalor.framework.main.managers.BackTracker;
import com.galtalor.framework.main.managers.IntentManager;
import com.galtalor.framework.main.sequencing.BaseAction;
import com.galtalor.framework.main.sequencing.BaseOperation;
import com.galtalor.framework.util.Util;
import com.galtalor.framework.util.ViewUtil;

public class ShowStackViewOperation extends BaseOperation {
    private Stack mStack;

    public BaseAction set(Stack stack) {
        mStack = stack;
        return this;
    }

    public void run() {
        super.run();

        // This check catches a missing stack or top panel; the next one catches a top panel
        // lacking an intent or a view.
        if (mStack == null || mStack.getTopPanel() == null) {
            operationFailed("ShowStackViewOperation.run() - Failed. mStack: " + mStack + ", mStack.getTopPanel(): " + ((mStack != null) ? mStack.getTopPanel() : null));
            return;
        }

        Panel top = mStack.getTopPanel();

        if (top == null || top.mIntent == null || top.mView == null) {
            operationFailed("ShowStackViewOperation.run() - Failed. panel = " + top + ", panel.mIntent: " + ((top != null) ? top.mIntent : null) + ", panel.mView: " + ((top != null) ? top.mView : null));
            return;
        }

        // notify BaseActivity that the view is coming up
        final BaseActivity baseActivity = (BaseActivity) mStack.mMain.getLocalActivityManager().getActivity(top.mIntent.getActivityId());
        // The activity is found by the intent's activity id; if none is found, only the
        // notification is skipped.
        if (baseActivity != null) {
            baseActivity.setActivityShown(top.mIntent);
        }

        // reposition top view
        ViewUtil.repositionView(top.mView, mStack.getPanelViewLeft(), mStack.getPanelViewTop(), mStack.getPanelViewLeft() + mStack.getPanelViewWidth(), mStack.getPanelViewTop() + mStack.getPanelViewHeight());

        // show top view
        top.mView.setVisibility(View.VISIBLE);

        // hide ALL other views
        mStack.mDesktop.hideOtherViews(top.mView);

        // flag view as shown
        mStack.mViewShown = true;

        // set butterfly intent
        IntentManager.setButterflyIntent(top.mIntent);

        // switch top panel back to texture after one cycle of showing view
        MainActivity.getInstance().messageHandler.post(new Runnable() {
            public void run() {
                try {
                    // The top panel is read again when the posted task runs, so it reflects the
                    // stack at that moment. An exception, such as a null top panel, is logged and
                    // swallowed.
                    final Panel topOfStack = mStack.getTopPanel();
                    topOfStack.showViewOrIntentTexture(false);

                    // add view onto backtracker
                    BackTracker.forward(topOfStack.mIntent);

                } catch (Exception e) {
                    Util.logE("UnsyncPanelTextureOperation.run() - exception caught during updateTexture().");
                }

                // Placed after the catch so the sequence advances even when the texture switch or
                // BackTracker call throws.
                notifyComplete();
            }
        });
    }

    public void cancel() {
        super.cancel();

        // A missing stack or top panel returns quietly, while a top panel lacking an intent or a
        // view is reported as a failure below.
        if (mStack == null || mStack.getTopPanel() == null) {
            return;
        }

        Panel top = mStack.getTopPanel();

        if (top == null || top.mIntent == null || top.mView == null) {
            operationFailed("ShowStackViewOperation.cancel() - top panel, or intent, or view is null.");
            return;
        }

        // notify BaseActivity that the view is being hidden
        final BaseActivity baseActivity = (BaseActivity) mStack.mMain.getLocalActivityManager().getActivity(top.mIntent.getActivityId());
        if (baseActivity != null) {
            baseActivity.setActivityHidden(top.mIntent);
        }

        // Only the top view is hidden here, not every panel view of the stack.
        top.mView.setVisibility(View.GONE);
        mStack.mViewShown = false;
    }
}
