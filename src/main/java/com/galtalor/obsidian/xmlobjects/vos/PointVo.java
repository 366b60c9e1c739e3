/*
 * Exposes a model vertex's coordinates and color from its parameters. Each accessor reads the
 * parameter on every call rather than caching, and color() builds a new Color4 each time.
 */
package com.galtalor.obsidian.xmlobjects.vos;

import android.content.Context;

import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.ClayParams;

import min3d.vos.Color4;

/** Structured version of a model vertex definition
 */
public class PointVo extends ClayObject  {

    public PointVo(Context context, ClayParams params, ConstructorVo ctorVo, Integer templateId)
            throws Exception {
        super(context, params, ctorVo, templateId);
    }
    
    @Override 
    public PointVo clone() {
        // No extra state to reset, so the base clone is only narrowed to PointVo.
        return (PointVo)super.clone();
    }
    
    /** Point x-coordinate */
    public float x() {
        return floatParam("x");
    }
    
    /** Point y-coordinate */
    public float y() {
        return floatParam("y");
    }

    /** Point z-coordinate */
    public float z() {
        return floatParam("z");
    }
    
    /** Create a color object for the point */
    public Color4 color() {
        Color4 c = new Color4();
        // A color value of 0 is treated as unset and leaves the new Color4 at its default, so 0
        // cannot be applied through this param.
        if (colorParam("color") != 0) {
            c.setAll(colorParam("color"));
        }
        return c;
    }
}
