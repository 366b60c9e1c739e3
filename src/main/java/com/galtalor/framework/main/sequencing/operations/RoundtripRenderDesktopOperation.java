/*
 * Like a plain render step, except that the handler registration and render request are posted to
 * the message handler. The render is therefore requested only after the current message finishes,
 * and the step completes when the desktop calls onRenderComplete.
 */
package com.galtalor.framework.main.sequencing.operations;

import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.gl.Desktop;
import com.galtalor.framework.main.sequencing.BaseOperation;

public class RoundtripRenderDesktopOperation extends BaseOperation implements Desktop.RenderCompleteHandler {
    public void run() {
        super.run();
        // Captured because `this` inside the Runnable refers to the Runnable, not the operation.
        final RoundtripRenderDesktopOperation operation = this;
        MainActivity.getInstance().messageHandler.post(new Runnable() {
            public void run() {
                final Desktop desktop = MainActivity.getInstance().getDesktop();
                desktop.addRenderCompleteHandler(operation);
                desktop.requestRender();
            }
        });
    }


    /////////////////////////////////////////////////////////
    // Desktop.RenderCompleteHandler interface implementation
    /////////////////////////////////////////////////////////
    public void onRenderComplete() {
        notifyComplete();
    }
}
