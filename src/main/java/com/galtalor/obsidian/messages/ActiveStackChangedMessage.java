/*
 * Message carrying the newly active SceneStack together with the one it replaced, both fixed at
 * construction.
 */
package com.galtalor.obsidian.messages;

import com.galtalor.obsidian.xmlobjects.scene.SceneStack;

public class ActiveStackChangedMessage extends ClayMessage
{
	private SceneStack mActive;
	private SceneStack mPrevious;
	
	public ActiveStackChangedMessage(final SceneStack active, final SceneStack previous)
	{
		mActive = active;
		mPrevious = previous;
	}
	public SceneStack active()
	{
		return mActive;
	}
	
	public SceneStack previous()
	{
		return mPrevious;
	}
}
