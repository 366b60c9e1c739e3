/*
 * Sequence step that requests one desktop render and completes when the desktop reports that a
 * render finished. The handler is added before requestRender so the requested render can report
 * back to it.
 */
package com.galtalor.framework.main.sequencing.operations;

import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.gl.Desktop;
import com.galtalor.framework.main.sequencing.BaseOperation;

public class RenderDesktopOperation extends BaseOperation implements Desktop.RenderCompleteHandler {
    public void run() {
        super.run();
        final Desktop desktop = MainActivity.getInstance().getDesktop();
        desktop.addRenderCompleteHandler(this);
        desktop.requestRender();
    }


    /////////////////////////////////////////////////////////
    // Desktop.RenderCompleteHandler interface implementation
    /////////////////////////////////////////////////////////
    public void onRenderComplete() {
        notifyComplete();
    }
}
