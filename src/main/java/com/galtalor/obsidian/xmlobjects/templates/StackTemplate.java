/*
 * Represents an overlay template that blocks every message from reaching its children through
 * propagateToChildren. init() is empty, so construction and cloning add nothing to the base class.
 */
package com.galtalor.obsidian.xmlobjects.templates;

import android.content.Context;

import com.galtalor.obsidian.messages.ClayMessage;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.ClayParams;

/** Parameterized overlay (stack) template. */
public class StackTemplate extends ClayObject implements Cloneable {

    public StackTemplate(Context context, ClayParams params, ConstructorVo ctorVo, Integer templateId)
            throws Exception {
        super(context, params, ctorVo, templateId);
        init();
    }

    @Override
    public StackTemplate clone() {
        StackTemplate rc = (StackTemplate)super.clone();
        rc.init();
        return rc;
    }

    /** Do not allow children to receive this message */
    @Override
    public boolean propagateToChildren(ClayMessage message) {
        // Returns false for every message with no type check, unlike the root objects that filter
        // only SceneMessage, so nothing passes through to children.
        return false;
    }
    
    private void init() {
        
    }
}
