/*
 * Groups panel templates as a plain container, adding no behaviour beyond a constructor and clone
 * that each call an empty init().
 */
package com.galtalor.obsidian.xmlobjects.templates;

import android.content.Context;

import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.ClayParams;

/** List of panel templates */
public class PanelTemplates extends ClayObject implements Cloneable {

    public PanelTemplates(Context context, ClayParams params, ConstructorVo ctorVo, Integer templateId)
            throws Exception {
        super(context, params, ctorVo, templateId);
        init();
    }

    @Override
    public PanelTemplates clone() {
        PanelTemplates rc = (PanelTemplates)super.clone();
        // init() has no body, so the result is just the base-class copy narrowed to this type.
        rc.init();
        return rc;
    }

    private void init() {
        
    }
}
