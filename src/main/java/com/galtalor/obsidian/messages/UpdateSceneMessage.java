/*
 * Scene message with no data of its own that keeps the ClayMessage defaults.
 */
package com.galtalor.obsidian.messages;

public class UpdateSceneMessage extends SceneMessage
{

	public UpdateSceneMessage()
	{

	}
}
