/*
 * Abstract base for scene messages that adds nothing to ClayMessage.
 */
package com.galtalor.obsidian.messages;

public abstract class SceneMessage extends ClayMessage
{

	public SceneMessage()
	{

	}
}
