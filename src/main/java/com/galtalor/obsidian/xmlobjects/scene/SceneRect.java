/*
 * Scene primitive with no behaviour beyond ClayPrimitive; its constructor and clone only run the
 * empty init and return the SceneRect type.
 */
package com.galtalor.obsidian.xmlobjects.scene;

import android.content.Context;

import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.xmlobjects.ClayParams;

@SuppressWarnings("serial")
public class SceneRect extends ClayPrimitive implements Cloneable {

	public SceneRect(Context context, ClayParams params, ConstructorVo ctorVo, Integer line) throws Exception {
		super(context, params, ctorVo, line);
		
		init();
	}

	@Override
	public SceneRect clone() {
		SceneRect o = (SceneRect) super.clone();
		o.init();
		return o;
	}
	
	private void init() {
	}
}
