/*
 * Marker container under a SceneStack: getScrollParent there takes the first ScenePanels below the
 * stack as the parent for newly created panels.
 */
package com.galtalor.obsidian.xmlobjects.scene;

import android.content.Context;

import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.xmlobjects.ClayParams;

@SuppressWarnings("serial")
public class ScenePanels extends ClayContainer implements Cloneable {

	public ScenePanels(Context context, ClayParams params, ConstructorVo ctorVo, Integer line) throws Exception {
		super(context, params, ctorVo, line);
		
		init();
	}
	
	@Override
	public ScenePanels clone() {
		ScenePanels o = (ScenePanels) super.clone();
		o.init();
		return o;
	}
	
	private void init() {
	}
}
