/*
 * Message with no data that sets both childrenFirst and ignoreFlow.
 */
package com.galtalor.obsidian.messages;

public class UnloadMessage extends ClayMessage
{
	public UnloadMessage()
	{
		childrenFirst(true);
		ignoreFlow(true);
	}
}
