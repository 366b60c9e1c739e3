/*
 * Sequence step that hides every panel view of a stack. run() marks the stack's view as not shown,
 * and for each panel with a view it notifies the panel's activity (when one is found through the
 * local activity manager) and sets the view GONE. Completion is posted to the message handler
 * rather than signalled immediately. A null stack fails the step.
 */
package com.galtalor.framework.main.sequencing.operations;

import android.view.View;

import com.galtalor.framework.activity.BaseActivity;
import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.gl.Panel;
import com.galtalor.framework.main.gl.Stack;
import com.galtalor.framework.main.sequencing.BaseAction;
import com.galtalor.framework.main.sequencing.BaseOperation;

import java.util.List;

public class HideStackViewOperation extends BaseOperation {
    private Stack mStack;

    public BaseAction set(Stack stack) {
        mStack = stack;
        return this;
    }

    public void run() {
        super.run();

        if (mStack != null) {
            // flag view as hidden
            mStack.mViewShown = false;

            // hide ALL views
            List<Panel> panelList = mStack.getPanels();
            for (Panel panel : panelList) {
                if (panel.mView != null) {
                    // Panels without an intent still have their view hidden; only the activity
                    // notification is skipped.
                    if (panel.mIntent != null) {
                        final BaseActivity baseActivity = (BaseActivity) mStack.mMain.getLocalActivityManager().getActivity(panel.mIntent.getActivityId());
                        if (baseActivity != null) {
                            baseActivity.setActivityHidden(panel.mIntent);
                        }
                    }

                    panel.mView.setVisibility(View.GONE);
                }
            }

            // notify complete next cycle
            MainActivity.getInstance().messageHandler.post(new Runnable() {
                public void run() {
                    // Runs from the posted task, so the next sequence step starts only after the
                    // current message, which issued the visibility changes, has finished.
                    notifyComplete();
                }
            });

        } else {
            operationFailed("HideStackViewOperation.run() - mStack is null.");
        }
    }
}
