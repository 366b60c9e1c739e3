/*
 * Scene container for one panel, as built by PanelTemplate.createPanel in SceneStack. On its first
 * scene update after init or onInitScene it attaches its min3d object under the parent's and
 * applies its transform.
 */
package com.galtalor.obsidian.xmlobjects.scene;

import android.content.Context;

import com.galtalor.obsidian.messages.InitSceneMessage;
import com.galtalor.obsidian.messages.UpdateSceneMessage;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.xmlobjects.ClayParams;

@SuppressWarnings("serial")
public class ScenePanel extends ClayContainer implements Cloneable {
	private boolean mInScene;

	public ScenePanel(Context context, ClayParams params, ConstructorVo ctorVo, Integer line) throws Exception {
		super(context, params, ctorVo, line);
		
		init();
	}
	
	@Override
	public ScenePanel clone() {
		ScenePanel o = (ScenePanel) super.clone();
		o.init();
		return o;
	}
	
	private void init() {
		mInScene = false;
	}

	@Override
	protected void onInitScene(InitSceneMessage msg) {
		// Reset so the next scene update attaches the object to the parent again.
		mInScene = false;
	}
	
	@Override
	protected void onUpdateScene(UpdateSceneMessage msg) {
		if (mInScene == false) {
			mInScene = true;
			parent().minObject().addChild(minObject());
			applyTransform();
		}
	}
}
