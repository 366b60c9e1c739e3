/*
 * Message that carries a newly active scene panel together with its intent; both are stored as
 * given at construction and only read back through the two accessors.
 */
package com.galtalor.obsidian.messages;

import com.galtalor.obsidian.xmlobjects.intents.ClayIntent;
import com.galtalor.obsidian.xmlobjects.scene.ScenePanel;

public class ActivePanelChangedMessage extends ClayMessage {
	private ScenePanel mActivePanel;
	private ClayIntent mActiveIntent;
	
	public ActivePanelChangedMessage(ScenePanel active, ClayIntent intent) {
		super();
		
		this.mActivePanel = active;
		this.mActiveIntent = intent;
	}
	
	public ScenePanel activePanel() {
		return mActivePanel;
	}
	
	public ClayIntent activeIntent() {
		return mActiveIntent;
	}
}
