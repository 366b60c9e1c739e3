/*
 * Message carrying the ClayIntent whose content changed, fixed at construction.
 */
package com.galtalor.obsidian.messages;

import com.galtalor.obsidian.xmlobjects.intents.ClayIntent;

public class IntentContentChangedMessage extends ClayMessage
{
	private ClayIntent mIntent;
	
	public IntentContentChangedMessage(final ClayIntent intent)
	{
		mIntent = intent;
	}
	public ClayIntent intent()
	{
		return mIntent;
	}
}
