package com.galtalor.obsidian.xmlobjects.templates;

import android.content.Context;

import com.galtalor.obsidian.messages.ClayMessage;
import com.galtalor.obsidian.messages.LoadCompleteMessage;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.ClayParams;
import com.galtalor.obsidian.xmlobjects.scene.ScenePanel;

/** Parameterized panel template, associated with an <code>intentType</code>.
  * <p>
  * <code>PanelTemplate</code> memorizes the clone operation for a <code>ScenePanel</code>. That
  * is, the template is represented internally as a <code>ScenePanel</code> and cloned on demand
  * to implement a ScenePanel instance.
  */
public class PanelTemplate extends ClayObject implements Cloneable {

    public PanelTemplate(Context context, ClayParams params, ConstructorVo ctorVo, Integer templateId)
            throws Exception {
        super(context, params, ctorVo, templateId);
        init();
    }

    @Override
    public PanelTemplate clone() {
        PanelTemplate rc = (PanelTemplate)super.clone();
        rc.init();
        return rc;
    }

    /** Do not allow children to receive this message */
    @Override
    public boolean propagateToChildren(ClayMessage message) {
        return false;
    }

    public int intentType() {
        return mIntentType;
    }

    /** Create a <code>ScenePanel</code> instance for the given intent type */
    public ScenePanel createPanel(int intentType) {
        // Each call clones the internal panel and merges a clone of this template, so this
        // template itself is never modified.
        ScenePanel panel = mPanelCloner.clone();
        panel.merge(clone());
        // Merged children are reparented to the new panel before its ids and refs are rescoped.
        panel.reparentChildren();
        panel.rescopeIdsAndRefs();
        return panel;
    }
    
    /**
     * Also runs after clone(), so every copy starts with intent type 0 and builds its own cloner
     * from its own params.
     */
    private void init() {
        // Initialize to no intent type
        mIntentType = 0;
        
        // Create a cloner
        try {
            mPanelCloner = new ScenePanel(mContext, params(), ctorVo(), -1);
        } catch (Exception e) {
            mPanelCloner = null;
        }
    }

    /** Process a load-complete message and read the intent type. */
    @Override
    protected void onLoadComplete(LoadCompleteMessage message) {

        // Do normal clay-object load-complete processing
        super.onLoadComplete(message);

        // Get the intent type
        mIntentType = intParam("intentType");

        // Make sure intent type is formed properly
        if ((mIntentType == 0) && !booleanParam("baseClass")) {
            // An intent type of 0 is accepted only when the baseClass param is set; otherwise an
            // error is logged and loading goes on.
            logError("Required parameter 'intentType' is missing or 'none'.");
        }
    }

    /** Intent type for which this panel is a template */
    private int mIntentType;

    /** Internal scene cloner */
    private ScenePanel mPanelCloner;
}
