/*
 * Acts as a container for scroll slot templates, with no behaviour of its own beyond construction
 * and cloning through the base class.
 */
package com.galtalor.obsidian.xmlobjects.templates;

import android.content.Context;

import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.ClayParams;

/** List of scroll list slot templates */
public class ScrollSlotTemplates extends ClayObject implements Cloneable {

    public ScrollSlotTemplates(Context context, ClayParams params, ConstructorVo ctorVo, Integer templateId)
            throws Exception {
        super(context, params, ctorVo, templateId);
        init();
    }

    @Override
    public ScrollSlotTemplates clone() {
        ScrollSlotTemplates rc = (ScrollSlotTemplates)super.clone();
        // init() is empty, so this call only keeps the constructor and clone paths alike.
        rc.init();
        return rc;
    }
    
    private void init() {
    }
}
