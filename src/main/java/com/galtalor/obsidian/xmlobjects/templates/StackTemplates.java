/*
 * Serves as a container for overlay templates, with message handling and cloning left to the base
 * class and an empty init().
 */
package com.galtalor.obsidian.xmlobjects.templates;

import android.content.Context;

import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.ClayParams;

/** List of overlay (stack) templates */
public class StackTemplates extends ClayObject implements Cloneable {

    public StackTemplates(Context context, ClayParams params, ConstructorVo ctorVo, Integer templateId)
            throws Exception {
        super(context, params, ctorVo, templateId);
        init();
    }

    @Override
    public StackTemplates clone() {
        StackTemplates rc = (StackTemplates)super.clone();
        rc.init();
        // Returns the base-class copy unchanged, since init() does nothing.
        return rc;
    }

    private void init() {
        
    }
}
