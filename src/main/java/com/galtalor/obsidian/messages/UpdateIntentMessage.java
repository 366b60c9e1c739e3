/*
 * Message carrying a ClayIntent, fixed at construction, and it marks itself ignoreFlow.
 */
package com.galtalor.obsidian.messages;

import com.galtalor.obsidian.xmlobjects.intents.ClayIntent;

public class UpdateIntentMessage extends ClayMessage
{
	private ClayIntent mIntent;
	
	public UpdateIntentMessage(final ClayIntent intent)
	{
		mIntent = intent;
		ignoreFlow(true);
	}
	public ClayIntent intent()
	{
		return mIntent;
	}
}
