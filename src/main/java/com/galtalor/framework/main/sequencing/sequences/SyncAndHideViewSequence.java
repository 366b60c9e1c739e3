/*
 * Swaps a stack's live view for its rendered texture. For the top panel it syncs the texture,
 * shows the panel's view texture, renders the desktop and then hides the stack view, in that
 * order. The order puts the texture on screen before the live view is hidden. run() fails the
 * sequence when the stack, its top panel or that panel's intent is missing.
 */
package com.galtalor.framework.main.sequencing.sequences;

import com.galtalor.framework.main.gl.Panel;
import com.galtalor.framework.main.gl.Stack;
import com.galtalor.framework.main.sequencing.BaseAction;
import com.galtalor.framework.main.sequencing.BaseSequence;
import com.galtalor.framework.main.sequencing.operations.HideStackViewOperation;
import com.galtalor.framework.main.sequencing.operations.RenderDesktopOperation;
import com.galtalor.framework.main.sequencing.operations.ShowPanelViewTextureOperation;
import com.galtalor.framework.main.sequencing.operations.SyncPanelTextureOperation;

public class SyncAndHideViewSequence extends BaseSequence
{
    /**
     * This matches the four actions that run() queues.
     */
    private static final int                NUM_ACTIONS                             = 4;
    
    private Stack                           mStack;
    
    private SyncPanelTextureOperation       mSyncPanelTextureOperation              = new SyncPanelTextureOperation();
    private ShowPanelViewTextureOperation   mShowPanelViewTextureOperation          = new ShowPanelViewTextureOperation();
    private RenderDesktopOperation          mRenderDesktopOperation                 = new RenderDesktopOperation();
    private HideStackViewOperation          mHideStackViewOperation                 = new HideStackViewOperation();
	
	public SyncAndHideViewSequence()
	{
		super();
		ensureCapacity(NUM_ACTIONS);
	}
	
    public BaseAction set(Stack stack)
    {
        mStack                                  = stack;
        
        return   this;
    }
	
    public void run()
    {
        if (mStack == null)
        {
            sequenceFailed ("SyncAndHideViewSequence.run() - mStack is null.");
        }
        else
        {
            final Panel panel = mStack.getTopPanel();
            
            // A stack with no panels fails here, as does a panel without an intent.
            if (panel == null || panel.mIntent == null)
            {
                sequenceFailed ("SyncAndHideViewSequence - panel, or panel.mIntent are null");
            }
            else
            {
                // The queue is cleared because this instance is reused, for example by
                // StartLocalActivitySequence on each launch.
                clear ();
                add (mSyncPanelTextureOperation.set (panel));
                add (mShowPanelViewTextureOperation.set (panel, true));
                add (mRenderDesktopOperation);
                add (mHideStackViewOperation.set (mStack));
                super.run();
            }
        }
    }
}
