/*
 * Provides one shared repeating tick source that feeds listeners at four granularities. A
 * CountDownTimer with a practically endless duration fires about every 100 ms. onTick advances
 * cascading counters (10 ticks make a second, 60 seconds a minute, 60 minutes an hour) and
 * dispatches each level's listeners with that level's running total. Listeners are kept in an
 * EventListenerList, keyed by the first of the four interfaces they implement in the order
 * hundred-ms, second, minute, hour. destroy clears the listeners, cancels the timer and zeros
 * every counter.
 */
package com.galtalor.framework.util;

import android.os.CountDownTimer;

import java.util.ArrayList;
import java.util.EventListener;

/**
 * This class will hold a timer for the entire app. Whenever our timer is needed, it may simply
 * add an event listener and we will give it a tick every once in a while.
 */
public class TimerUtil
{
	private static final int TICK = 100; // Tick every 100 milliseconds. This is NOT going to be accurate.
	
	// Event Listeners
	public interface OnHundredMillisecondsListener extends EventListener {void onHundredMilliseconds(long total);}
    public interface OnOneSecondListener extends EventListener {void onOneSecond(long total);}
    public interface OnOneMinuteListener extends EventListener {void onOneMinute(long total);}
    public interface OnOneHourListener extends EventListener {void onOneHour(long total);}
    
    
    // Static singleton stuff
	private static TimerUtil mInstance = null;
	/**
	 * Created lazily; the constructor starts the timer, so the first call starts the ticking.
	 */
	public static TimerUtil getInstance() {if (mInstance == null) {mInstance = new TimerUtil();} return mInstance;}
	
	// Class
	private EventListenerList mEventListenerList = null;
	private CountDownTimer mTimer = null;
	/**
	 * Running totals passed to listeners, each counting completed units since start or since the
	 * last reset.
	 */
	private long mHundredMillisecondsTotal = 0;
	private long mOneSecondTotal = 0;
	private long mOneMinuteTotal = 0;
	private long mOneHourTotal = 0;
	/**
	 * Rollover counters: ticks up to 10, seconds up to 60, minutes up to 60, each reset to 0 when
	 * it fires the next level.
	 */
	private int mOneSecondCount = 0;
	private int mOneMinuteCount = 0;
	private int mOneHourCount = 0;
	
	
	public TimerUtil()
	{
		mEventListenerList = new EventListenerList();
		// A duration of Long.MAX_VALUE milliseconds keeps the timer ticking until destroy cancels
		// it.
		mTimer = new CountDownTimer(Long.MAX_VALUE, TICK)
		{
			@Override
			public void onTick(long millisUntilFinished)
			{
				mHundredMillisecondsTotal++;
				dispatchOnHundredMillseconds();
				
				// Example: tick 10 makes the second total 1, tick 600 makes the minute total 1,
				// and tick 36000 makes the hour total 1.
				mOneSecondCount++;
				if (mOneSecondCount == 10)
				{
					mOneSecondCount = 0;
					mOneSecondTotal++;
					dispatchOnOneSecond();
				
					mOneMinuteCount++;
					if (mOneMinuteCount == 60)
					{
						mOneMinuteCount = 0;
						mOneMinuteTotal++;
						dispatchOnOneMinute();
					
						mOneHourCount++;
						if (mOneHourCount == 60)
						{
							mOneHourCount = 0;
							mOneHourTotal++;
							dispatchOnOneHour();
						}
					}
				}
			}
		
			@Override
			public void onFinish()
			{
				// If this is ever reached, every counter returns to zero and the timer restarts,
				// so all totals start over.
				mHundredMillisecondsTotal = 0;
				mOneSecondTotal = 0;
				mOneMinuteTotal = 0;
				mOneHourTotal = 0;
				mOneSecondCount = 0;
				mOneMinuteCount = 0;
				mOneHourCount = 0;
				mTimer.start();
			}
		};
		
		mTimer.start();
	}
	
	
	/**
	 * The key is chosen by the first matching interface. A listener implementing several
	 * interfaces is registered only under the first, and null or a listener implementing none of
	 * the four is ignored.
	 */
	@SuppressWarnings("unchecked")
	public <T extends EventListener> void addEventListener(T eventListener)
	{
		if (eventListener != null)
		{
			Class<T> clazz = null;
			if (eventListener instanceof OnHundredMillisecondsListener) clazz = (Class<T>) OnHundredMillisecondsListener.class;
			else if (eventListener instanceof OnOneSecondListener) clazz = (Class<T>) OnOneSecondListener.class;
			else if (eventListener instanceof OnOneMinuteListener) clazz = (Class<T>) OnOneMinuteListener.class;
			else if (eventListener instanceof OnOneHourListener) clazz = (Class<T>) OnOneHourListener.class;
		
			if (clazz != null)
			{
				mEventListenerList.add(clazz, eventListener);
			}
		}
	}
	
	
	@SuppressWarnings("unchecked")
	public <T extends EventListener> void removeEventListener(T eventListener)
	{
		// Uses the same first-match order as addEventListener, so removal looks under the key the
		// listener was added with.
		Class<T> clazz = null;
		if (eventListener instanceof OnHundredMillisecondsListener) clazz = (Class<T>) OnHundredMillisecondsListener.class;
		else if (eventListener instanceof OnOneSecondListener) clazz = (Class<T>) OnOneSecondListener.class;
		else if (eventListener instanceof OnOneMinuteListener) clazz = (Class<T>) OnOneMinuteListener.class;
		else if (eventListener instanceof OnOneHourListener) clazz = (Class<T>) OnOneHourListener.class;
	
		if (clazz != null)
		{
			mEventListenerList.remove(clazz, eventListener);
		}
	}
	
	
	@SuppressWarnings("unchecked")
	public <T extends EventListener> boolean hasOnTimerListener(T eventListener)
	{
		// Returns false for a listener that implements none of the four interfaces.
		Class<T> clazz = null;
		if (eventListener instanceof OnHundredMillisecondsListener) clazz = (Class<T>) OnHundredMillisecondsListener.class;
		else if (eventListener instanceof OnOneSecondListener) clazz = (Class<T>) OnOneSecondListener.class;
		else if (eventListener instanceof OnOneMinuteListener) clazz = (Class<T>) OnOneMinuteListener.class;
		else if (eventListener instanceof OnOneHourListener) clazz = (Class<T>) OnOneHourListener.class;
		
		if (clazz != null)
		{
			return mEventListenerList.has(clazz, eventListener);
		}
		
		return false;
	}
	
	
	public void destroy()
	{
		mEventListenerList.removeAll();
		
		// Once cancelled, onFinish does not fire, so the restart in onFinish cannot bring ticks
		// back.
		if (mTimer != null) mTimer.cancel();
		mHundredMillisecondsTotal = 0;
		mOneSecondTotal = 0;
		mOneMinuteTotal = 0;
		mOneHourTotal = 0;
		mOneSecondCount = 0;
		mOneMinuteCount = 0;
		mOneHourCount = 0;
	}
	
	
	//region private dispatch functions
	private void dispatchOnHundredMillseconds()
	{
		// The count check skips fetching the list when nobody is registered. Listeners get the
		// running total, for example 25 after about 2.5 seconds.
		if (mEventListenerList != null && mEventListenerList.getListenerCount(OnHundredMillisecondsListener.class) > 0)
		{
			ArrayList<OnHundredMillisecondsListener> listeners = mEventListenerList.getListeners(OnHundredMillisecondsListener.class);
			if (listeners != null && listeners.size() > 0)
			{
				for (OnHundredMillisecondsListener listener : listeners)
				{
					listener.onHundredMilliseconds(mHundredMillisecondsTotal);
				}
			}
		}
	}
	
	
	private void dispatchOnOneSecond()
	{
		// Same pattern as above at the one-second level; the first dispatch passes a total of 1.
		if (mEventListenerList != null && mEventListenerList.getListenerCount(OnOneSecondListener.class) > 0)
		{
			ArrayList<OnOneSecondListener> listeners = mEventListenerList.getListeners(OnOneSecondListener.class);
			if (listeners != null && listeners.size() > 0)
			{
				for (OnOneSecondListener listener : listeners)
				{
					listener.onOneSecond(mOneSecondTotal);
				}
			}
		}
	}
	
	
	private void dispatchOnOneMinute()
	{
		if (mEventListenerList != null && mEventListenerList.getListenerCount(OnOneMinuteListener.class) > 0)
		{
			ArrayList<OnOneMinuteListener> listeners = mEventListenerList.getListeners(OnOneMinuteListener.class);
			if (listeners != null && listeners.size() > 0)
			{
				for (OnOneMinuteListener listener : listeners)
				{
					listener.onOneMinute(mOneMinuteTotal);
				}
			}
		}
	}
	
	
	private void dispatchOnOneHour()
	{
		if (mEventListenerList != null && mEventListenerList.getListenerCount(OnOneHourListener.class) > 0)
		{
			ArrayList<OnOneHourListener> listeners = mEventListenerList.getListeners(OnOneHourListener.class);
			if (listeners != null && listeners.size() > 0)
			{
				for (OnOneHourListener listener : listeners)
				{
					listener.onOneHour(mOneHourTotal);
				}
			}
		}
	}
	//endregion
}
