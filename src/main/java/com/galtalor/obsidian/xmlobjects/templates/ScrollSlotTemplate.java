/*
 * Builds a scroll list slot's transform from its x, y, z, rotate and scale parameters. It
 * constructs a new Transform on every call to transform() rather than caching one, so parameter
 * changes show up on the next call.
 */
package com.galtalor.obsidian.xmlobjects.templates;

import android.content.Context;

import com.galtalor.obsidian.core.Transform;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.ClayParams;

import min3d.vos.Number3d;

/** Scroll list slot transform template (for now just a transform) */
public class ScrollSlotTemplate extends ClayObject implements Cloneable {

    public ScrollSlotTemplate(Context context, ClayParams params, ConstructorVo ctorVo, Integer templateId)
            throws Exception {
        super(context, params, ctorVo, templateId);
        init();
    }

    @Override
    public ScrollSlotTemplate clone() {
        ScrollSlotTemplate rc = (ScrollSlotTemplate)super.clone();
        rc.init();
        return rc;
    }
    
    /** Override to create a transform object */
    @Override
    public Transform transform() {
        
        // Translation, rotation and scaling
        Number3d t = new Number3d(floatParam("x"), floatParam("y"), floatParam("z"));
        // Translation and rotation are read with no existence check, so their value when absent is
        // whatever floatParam returns.
        Number3d r = new Number3d(floatParam("rotateX"), floatParam("rotateY"), floatParam("rotateZ"));
        // Scale defaults to 1 per axis so an omitted axis keeps its size; only scaleY=2 gives (1,
        // 2, 1).
        Number3d s = new Number3d(1f, 1f, 1f);
        if (paramExists("scaleX")) s.x = floatParam("scaleX");
        if (paramExists("scaleY")) s.y = floatParam("scaleY");
        if (paramExists("scaleZ")) s.z = floatParam("scaleZ");
         
        // Create and return the transform
        return new Transform(t, r, s);
    }
    
    private void init() {
    }
}
