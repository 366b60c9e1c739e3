/*
 * Refreshes a panel's texture from its live view at full resolution. set stores the panel. run
 * fails if the panel or its view is missing. Otherwise it switches off the low-resolution texture
 * before asking the panel to update its texture, and it reports any exception as a failure.
 */
package com.galtalor.framework.main.sequencing.operations;

import com.galtalor.framework.main.gl.Panel;
import com.galtalor.framework.main.sequencing.BaseAction;
import com.galtalor.framework.main.sequencing.BaseOperation;

public class SyncPanelTextureOperation extends BaseOperation
{
    private Panel       mPanel;

    public BaseAction set(Panel panel)
    {
        mPanel = panel;
        return this;
    }
    @Override
    public void run()
    {
        super.run();

        if (mPanel == null  ||  mPanel.mView == null) {
            operationFailed("SyncPanelTextureOperation.run() - one of mPanel.mView are null.");
            return;
        }

        try
        {
            mPanel.setUseLowResTexture(false);
            mPanel.updateViewOrIntentTexture();
        }
        catch (Exception aE)
        {
            operationFailed("SyncPanelTextureOperation.run() - exception caught during bitmap copy.");
            return;
        }

        notifyComplete();
    }

}
