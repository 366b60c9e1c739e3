/*
 * Defines a scene drawable whose textureId parameter is overwritten with one fixed resource
 * reference at construction and again on every clone, whatever the params carried.
 */
package com.galtalor.obsidian.xmlobjects.scene;

import android.content.Context;

import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.xmlobjects.ClayParams;

/** Parameterized touch rectangle. Its texture is always set to a fixed resource. */
public class SceneTouchRect extends SceneDrawable implements Cloneable {

    public SceneTouchRect(Context context, ClayParams params, ConstructorVo ctorVo, Integer templateId)
            throws Exception {
        super(context, params, ctorVo, templateId);
        init();
    }

    @Override
    public SceneTouchRect clone() {
        SceneTouchRect rc = (SceneTouchRect)super.clone();
        // Reapplies the fixed texture on the clone's params, because init() otherwise runs only
        // from the constructor.
        rc.init();
        return rc;
    }

    private void init() {
    	params().put("textureId", "@2130837546");
    }
}
