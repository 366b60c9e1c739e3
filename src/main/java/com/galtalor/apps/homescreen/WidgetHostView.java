/*
 * Wraps a hosted app widget so that a long press on it can be detected even while the widget's own
 * views receive the touches. A press posts a CheckForLongPress runnable that fires after a fixed
 * delay. A vertical move of 5 pixels or more, a release or a cancel removes that runnable. When
 * the runnable performs the long click, the flag it sets makes this view take the next intercepted
 * event from the widget, and the flag is then cleared. The provider info passed to the constructor
 * is stored and returned, and a custom layout is shown when the widget fails to load.
 */
package com.galtalor.apps.homescreen;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.galtalor.R;
import com.galtalor.framework.util.Stabilizer;
import com.galtalor.framework.util.Util;

public class WidgetHostView extends AppWidgetHostView
{
	/** Time before a long press is triggered [ms] */
	private static final long WIDGET_LONG_CLICK_TIMEOUT = 700;

	Context mContext;
	private boolean mHasPerformedLongPress;
	private CheckForLongPress mPendingCheckForLongPress;
	private float	startY;

	AppWidgetProviderInfo mAppWidgetInfo;
	
    /**
     * Returns the info given to the constructor rather than any value the base class tracks.
     */
    @Override
	public AppWidgetProviderInfo getAppWidgetInfo()
	{
        return mAppWidgetInfo;
    }

	public WidgetHostView(Context context, AppWidgetProviderInfo appWidgetInfo)
	{
		super(context);
		mContext = context;
		mAppWidgetInfo = appWidgetInfo;
	}

	@Override
	protected View getErrorView()
	{
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing false keeps the inflated view detached, while its layout parameters are still
        // generated from this view.
        return inflater.inflate(R.layout.homescreen_widget_loading_error, this, false);
	}
	
	
	@Override
	protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container)
	{
		try
		{
			// Failures while restoring saved state are reported or logged instead of propagating
			// out of this view.
			super.dispatchRestoreInstanceState(container);
		}
		catch(OutOfMemoryError oe)
		{
			Stabilizer.getInstance().memoryError(oe, null);
		}
		catch(Throwable e)
		{
			Util.logE("WidgetHostView dispatchRestoreInstanceState - Exception - "+e.getMessage());
		}
    }
	
	
	
    /*
     * Detects long presses on the widget and intercepts the touch
     * once a long click has been performed.
     */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		
		try
		{
			boolean result = false;
	
			// A long click has fired since the last event, so this event is intercepted and the
			// widget stops getting the gesture. Clearing the flag means only one event is taken
			// this way.
			if(mHasPerformedLongPress)
			{
				mHasPerformedLongPress = false;
				result = true;
			}
			else
			{
				switch(ev.getAction())
				{
				
				case MotionEvent.ACTION_DOWN:
					startY = ev.getY();
					postCheckForLongClick();
					break;
	
				case MotionEvent.ACTION_MOVE:
					// Only vertical drift is measured. Under 5 pixels the press stays pending;
					// otherwise control falls through to the cancel branch below.
					if(Math.abs(ev.getY() - startY) < 5)
					{
						break;
					}
					// Moved too far: cancel the pending long press
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
	
					mHasPerformedLongPress = false;
	
					if(mPendingCheckForLongPress != null)
					{
						removeCallbacks(mPendingCheckForLongPress);
					}
				break;
				}
			}
	
			return result;
		}
		catch(OutOfMemoryError oe)
		{
			Stabilizer.getInstance().memoryError(oe, null);
		}
		catch(Throwable e)
		{
			Util.logE("WidgetHostView onInterceptTouchEvent - Exception - "+e.getMessage());
		}
		
		// After an error the event is left to the widget.
		return false;
		
	}
        
	private void postCheckForLongClick()
	{
		mHasPerformedLongPress = false;
		if(mPendingCheckForLongPress == null)
		{
			mPendingCheckForLongPress = new CheckForLongPress();
		}
		// Recording the attach count lets run ignore a callback that was posted before the view
		// was detached and reattached.
		mPendingCheckForLongPress.rememberWindowAttachCount();
        // The same Runnable instance is reused, so removeCallbacks in the cancel paths removes
        // exactly this pending check.
        postDelayed(mPendingCheckForLongPress, WIDGET_LONG_CLICK_TIMEOUT);
    }

    @Override
    public void cancelLongPress()
	{
        super.cancelLongPress();

        try
        {
	        mHasPerformedLongPress = false;
	        if (mPendingCheckForLongPress != null)
	        {
	           removeCallbacks(mPendingCheckForLongPress);
	        }
        }
		catch(OutOfMemoryError oe)
		{
			Stabilizer.getInstance().memoryError(oe, null);
		}
		catch(Throwable e)
		{
			Util.logE("WidgetHostView CheckForLongPress - Exception - " + e.getMessage());
		}
    }

    /*
     * The Runnable that performs the Widget long click.
     */
    class CheckForLongPress implements Runnable
	{
        private int mOriginalWindowAttachCount;

        @Override
        public void run()
		{
        	try
        	{
	            // The long click fires only while the view still has a parent, its window has
	            // focus, it has not been reattached since the press, and no long click has already
	            // run.
	            if (	getParent() != null &&
	            		hasWindowFocus() &&
	            		mOriginalWindowAttachCount == getWindowAttachCount() &&
	            		!mHasPerformedLongPress)
	            {
	                if (performLongClick())
	                {
	                    // This is set only when the long click was handled, so an unhandled long
	                    // press does not steal the next touch event.
	                    mHasPerformedLongPress = true;
	                }
	            }
        	}
    		catch(OutOfMemoryError oe)
    		{
    			Stabilizer.getInstance().memoryError(oe, null);
    		}
    		catch(Throwable e)
    		{
    			Util.logE("WidgetHostView CheckForLongPress - Exception - " + e.getMessage());
    		}
        }

        public void rememberWindowAttachCount()
		{
            mOriginalWindowAttachCount = getWindowAttachCount();
        }
    }
}
