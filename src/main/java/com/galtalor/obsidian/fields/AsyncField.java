/*
 * Base for a value that is loaded asynchronously, which tracks an unloaded, loading, loaded or
 * error state and reports changes to one listener through changed().
 */
package com.galtalor.obsidian.fields;

public abstract class AsyncField
{
	public enum State
	{
		unloaded,	//	nothing happening
		loading,	//	currently loading
		loaded,		//	loaded and ready
		error
	};
	
	public interface OnAsyncFieldChangedListener
	{
		void onAsyncFieldChanged(final AsyncField field);
	}
	
	private State mState = State.unloaded;
	
	private OnAsyncFieldChangedListener mListener;
	
	/**
	 * Subclasses override this; the base returns only a placeholder string.
	 */
	public Object value()
	{
		return "NullAsyncField";
	}
	
	public State state()
	{
		return mState;
	}
	
	/**
	 * Requires a listener to have been set first.
	 */
	protected void changed()
	{
		mListener.onAsyncFieldChanged(this);
	}
	
	public void setOnAsyncFieldChangedListener(final OnAsyncFieldChangedListener listener)
	{
		mListener = listener;
	}
	
	protected void state(final State state)
	{
		mState = state;
	}
}
