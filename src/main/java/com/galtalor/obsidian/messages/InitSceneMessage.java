/*
 * Scene message with no data of its own that keeps the ClayMessage defaults.
 */
package com.galtalor.obsidian.messages;

public class InitSceneMessage extends SceneMessage
{

	public InitSceneMessage()
	{
		
	}
}
