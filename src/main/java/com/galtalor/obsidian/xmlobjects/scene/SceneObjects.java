/*
 * Scene container with no behaviour of its own: it keeps ClayContainer's handling, and its clone
 * re-runs the empty init and returns the SceneObjects type.
 */
package com.galtalor.obsidian.xmlobjects.scene;

import android.content.Context;

import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.xmlobjects.ClayParams;

@SuppressWarnings("serial")
public class SceneObjects extends ClayContainer implements Cloneable {

	public SceneObjects(Context context, ClayParams params, ConstructorVo ctorVo, Integer line) throws Exception {
		super(context, params, ctorVo, line);
		
		init();
	}
	
	@Override
	public SceneObjects clone() {
		SceneObjects o = (SceneObjects) super.clone();
		o.init();
		return o;
	}
	
	private void init() {
	}
}
