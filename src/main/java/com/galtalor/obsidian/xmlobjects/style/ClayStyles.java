/*
 * Root object for a style file that forwards messages to its children except scene messages, which
 * stop here.
 */
package com.galtalor.obsidian.xmlobjects.style;

import android.content.Context;

import com.galtalor.obsidian.messages.ClayMessage;
import com.galtalor.obsidian.messages.SceneMessage;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.ClayParams;

/** Root node of a valid SNG style file */
public class ClayStyles extends ClayObject {

	public ClayStyles(Context context,ClayParams params, ConstructorVo ctorVo, Integer templateId)
			throws Exception {
		super(context, params, ctorVo, templateId);
	}
	
	@Override
	public boolean propagateToChildren(ClayMessage message) {
		// False only for SceneMessage and its subclasses, so style children still receive every
		// other message type.
		return !(message instanceof SceneMessage);
	}
}
