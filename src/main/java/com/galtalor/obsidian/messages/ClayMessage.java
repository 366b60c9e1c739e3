/*
 * Base message holding the childrenFirst, ignoreFlow and logging flags and a depth, which default
 * to false, false, false and 0. Subclasses set the flags in their constructors. Each setter
 * returns this, so calls can be chained.
 */
package com.galtalor.obsidian.messages;

public class ClayMessage
{
	private boolean mChildrenFirst = false;
	private boolean mIgnoreFlow = false;
	private boolean mLogging = false;
	private int mDepth = 0;
	
	public ClayMessage childrenFirst(final boolean value)
	{
		mChildrenFirst = value;
		return this;
	}
	public boolean childrenFirst()
	{
		return mChildrenFirst;
	}
	
	public ClayMessage ignoreFlow(final boolean value)
	{
		mIgnoreFlow = value;
		return this;
	}
	public boolean ignoreFlow()
	{
		return mIgnoreFlow;
	}
	
	public ClayMessage logging(final boolean value)
	{
		mLogging = value;
		return this;
	}
	/**
	 * Sets the flag and the depth together and returns this through depth(int).
	 */
	public ClayMessage logging(final boolean value, final int depth)
	{
		mLogging = value;
		return depth(depth);
	}
	public boolean logging()
	{
		return mLogging;
	}
	
	public int depth()
	{
		return mDepth;
	}
	public ClayMessage depth(final int value)
	{
		mDepth = value;
		return this;
	}
}
