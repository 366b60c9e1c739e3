/*
 * Message stating whether the flow is alive or dead, and it marks itself ignoreFlow.
 */
package com.galtalor.obsidian.messages;

public class FlowChangedMessage extends ClayMessage
{
	public enum Flow
	{
		alive,
		dead
	};
	
	private Flow mFlow = Flow.alive;
	
	public boolean dead()
	{
		return mFlow == Flow.dead;
	}
	
	public boolean alive()
	{
		return mFlow == Flow.alive;
	}
	
	/**
	 * A null flow makes both dead() and alive() false.
	 */
	public FlowChangedMessage(final Flow flow)
	{
		mFlow = flow;
		ignoreFlow(true);
	}
}
