/*
 * Adds a min3d Light to the scene on the first scene update after init or onInitScene, built from
 * the node's color params, type param and position.
 */
package com.galtalor.obsidian.xmlobjects.scene;

import android.content.Context;

import com.galtalor.obsidian.messages.InitSceneMessage;
import com.galtalor.obsidian.messages.UpdateSceneMessage;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.xmlobjects.ClayParams;

import min3d.vos.Light;
import min3d.vos.LightType;

@SuppressWarnings("serial")
public class SceneLight extends ClayTransformable implements Cloneable {
	private Light mLight;
	private boolean mInScene;
	
	public SceneLight(Context context, ClayParams params, ConstructorVo ctorVo, Integer line) throws Exception {
		super(context, params, ctorVo, line);
		
		init();
	}
	
	@Override
	public SceneLight clone() {
		// Resetting through init makes the copy build and add its own Light on its first scene
		// update.
		SceneLight o = (SceneLight) super.clone();
		o.init();
		return o;
	}
	
	private void init() {
		mLight = null;
		mInScene = false;
	}

	@Override
	protected void onInitScene(InitSceneMessage msg) {
		// Clearing the flag makes the next onUpdateScene build and add a new Light.
		mInScene = false;
	}
	
	@Override
	protected void onUpdateScene(UpdateSceneMessage msg) {
		// If we've never been in the scene, put it there...
		if (mInScene == false) {
			mInScene = true;
			mLight = new Light();
			// A color param of 0 leaves that light component at the Light default.
			if (colorParam("ambientColor") != 0)
				mLight.ambient.setAll(colorParam("ambientColor"));
			if (colorParam("diffuseColor") != 0)
				mLight.diffuse.setAll(colorParam("diffuseColor"));
			if (colorParam("specularColor") != 0)
				mLight.specular.setAll(colorParam("specularColor"));
			// Type 1 selects a positional light; any other value gives a directional one.
			mLight.type((intParam("type") == 1) ? LightType.POSITIONAL : LightType.DIRECTIONAL);
			mLight.position.setAllFrom(position());
			scene().lights().add(mLight);
		}
	}
}
