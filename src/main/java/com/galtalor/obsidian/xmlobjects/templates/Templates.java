package com.galtalor.obsidian.xmlobjects.templates;

import android.content.Context;

import com.galtalor.obsidian.messages.ClayMessage;
import com.galtalor.obsidian.messages.SceneMessage;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.ClayParams;

/** Root node of a valid SNG 'templates' file */
public class Templates extends ClayObject {

    public Templates(Context context, ClayParams params, ConstructorVo ctorVo, Integer templateId)
            throws Exception {
        super(context, params, ctorVo, templateId);
    }

    /** Scene messages are not passed on to children
     */
    @Override
    public boolean propagateToChildren(ClayMessage message) {
        // Only SceneMessage instances, subclasses included, are stopped; every other message is
        // still forwarded to the children.
        return !(message instanceof SceneMessage);
    }
}
