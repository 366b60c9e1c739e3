/*
 * Sequence step that switches a panel between its live view and its intent texture, as chosen by
 * the flag passed to set(), and completes synchronously. A null panel fails the step.
 */
package com.galtalor.framework.main.sequencing.operations;

import com.galtalor.framework.main.gl.Panel;
import com.galtalor.framework.main.sequencing.BaseAction;
import com.galtalor.framework.main.sequencing.BaseOperation;

public class ShowPanelViewTextureOperation extends BaseOperation {
    private Panel mPanel;
    private boolean mShowIt;

    public BaseAction set(Panel panel, boolean showIt) {
        mPanel = panel;
        mShowIt = showIt;
        return this;
    }

    public void run() {
        super.run();

        if (mPanel == null) {
            operationFailed("ShowPanelViewTextureOperation() - mPanel is null.");
            return;
        }

        mPanel.showViewOrIntentTexture(mShowIt);

        notifyComplete();
    }
}
