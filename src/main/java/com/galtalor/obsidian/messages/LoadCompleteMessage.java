/*
 * Completion message that may carry a ClayIntent.
 */
package com.galtalor.obsidian.messages;

import com.galtalor.obsidian.xmlobjects.intents.ClayIntent;

public class LoadCompleteMessage extends ClayMessage
{
	private ClayIntent mIntent;
	
	/**
	 * Without an intent, childrenFirst is set and ignoreFlow stays false; the intent constructor
	 * sets only ignoreFlow, and childrenFirst stays false.
	 */
	public LoadCompleteMessage()
	{
		childrenFirst(true);
	}
	public LoadCompleteMessage(final ClayIntent intent)
	{
		mIntent = intent;
		ignoreFlow(true);
	}
	public ClayIntent intent()
	{
		return mIntent;
	}
}
