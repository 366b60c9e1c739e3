/*
 * Serves its children as they are, with no loading step: loadContent sets the state to ready,
 * tells the first Providers object in the graph that this provider is complete, and then
 * dispatches IntentChildrenChangedMessage to itself.
 */
package com.galtalor.obsidian.xmlobjects.providers;

import android.content.Context;

import com.galtalor.obsidian.messages.IntentChildrenChangedMessage;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.xmlobjects.ClayParams;

public class XmlProvider	extends ClayProvider {
	//-------------------------------------------------------
	/**
     * @param context
     */
    public XmlProvider(Context context, ClayParams clayParams, ConstructorVo constructorVo, Integer line) throws Exception {
        super(context, clayParams, constructorVo, line);
     }
	
	//-------------------------------------------------------
	/**
	 * @see ClayProvider#loadContent()
	 */
	@Override
	public void loadContent() {
		state("ready");
		
		Providers	providers	= (Providers) objectGraph().findFirst(Providers.class);
		
		// Without a Providers object in the graph, only the state change and the message happen.
		if (providers != null) {
			providers.notifyComplete(this);
		} 
		objectGraph().dispatchTo(new IntentChildrenChangedMessage(this), this);
	}

}
