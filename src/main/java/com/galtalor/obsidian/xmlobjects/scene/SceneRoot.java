/*
 * Root scene node: on scene initialisation it sets the min3d scene background from its color param
 * and sets an OpenGL hint on the shared renderer's GL context.
 */
package com.galtalor.obsidian.xmlobjects.scene;

import android.content.Context;

import com.galtalor.obsidian.messages.InitSceneMessage;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.ClayParams;

import min3d.Shared;

@SuppressWarnings("serial")
public class SceneRoot extends ClayObject implements Cloneable {

	public SceneRoot(Context context, ClayParams params, ConstructorVo ctorVo, Integer line) throws Exception {
		super(context, params, ctorVo, line);
		
		init();
	}
	
	@Override
	public SceneRoot clone() {
		SceneRoot o = (SceneRoot) super.clone();
		o.init();
		return o;
	}
    
    private void init() {
    }
    
    @Override
	protected void onInitScene(InitSceneMessage msg) {
		// The background comes straight from the color param, with no fallback in this code when
		// the param is unset.
		scene().backgroundColor().setAll(colorParam("color"));
		// GL_FOG_HINT, GL_NICEST
		Shared.renderer().gl().glHint(3156, 4354);
	}
}
