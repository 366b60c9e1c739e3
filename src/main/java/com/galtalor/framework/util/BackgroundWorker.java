/*
 * Thread subclass holding a handler and volatile started and destroy flags; destroy() clears
 * started and sets destroy, and run() returns without doing any work.
 */
package com.galtalor.framework.util;

import android.os.Handler;

public class BackgroundWorker extends Thread
{
	protected volatile boolean mDestroy;	
	protected volatile boolean mIsStarted;
	protected Handler mHandler = null;
		
	public BackgroundWorker(Handler handler)
	{	
		mHandler = handler;
		mDestroy = false;
		// The worker counts as started as soon as it is constructed.
		mIsStarted = true;
	}
	
	public void destroy()
	{
		mDestroy = true;
		mIsStarted = false;
	}
	
	public boolean isStarted()
	{
		return mIsStarted;
	}
	
	@Override
	public void run()
	{
		if (mDestroy)
			return;
	} // run
} // class BackgroundWorker
