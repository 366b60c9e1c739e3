package com.galtalor.framework.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.galtalor.R;
import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.intents.ClaystoneIntent;

import java.lang.reflect.Method;

public class ViewUtil 
{
    /**
     * Reposition a view given new corrdinates.
     * 
     * @param view - The view to reposition.
     * @param x1 - Upper left x coordinate. 
     * @param y1 - Upper left y coordinate.
     * @param x2 - Lower right x coordinate.
     * @param y2 - Lower right y coordinate.
     */
    public static void repositionView(View view, int x1, int y1, int x2, int y2)
    {
        try
        {
            // The view must sit in a RelativeLayout, since any other params type throws on the
            // cast and is only logged. Example: (10,20)-(110,70) gives margins 10 and 20 with a
            // size of 100 by 50.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)view.getLayoutParams();
            params.leftMargin = x1;
            params.topMargin = y1;
            params.width = x2 - x1;
            params.height = y2 - y1;
            view.setLayoutParams(params);
        }
        catch(Exception e)
        {
            Util.logE( "ViewUtil.repositionView() :: EXCEPTION:" + e.toString() );
        }
    }
    
    /**
     * Fade in/out the view.
     * 
     * @param bFadeIn - True to fade in, false to fade out.
     */
    public static void fadeView(Context pContext, View pView, boolean bFadeIn, boolean bInstant)
    {
        int fadeId = bFadeIn ? R.anim.fade_in : R.anim.fade_out;

        try
        {
        	Animation  fadeAnimation = AnimationUtils.loadAnimation(pContext, fadeId);

            if( bInstant )
            {
            	// 10 ms makes the fade effectively immediate while still ending in the filled
            	// state.
            	fadeAnimation.setDuration(10);
            }
            
            fadeAnimation.setFillAfter(true); // Retain the view state at the end of the animation.

            pView.startAnimation( fadeAnimation );
        }
        catch (Exception e) 
        { 
        	Util.logE("ViewUtil.fadeView() :: EXCEPTION:" + e.getMessage()); 
        }
    } 

    /**
     * Call a method on a view.
     * @param pView - The view object.
     * @param pMethodName - The name of the method to call.
     * @param pArguments - The arguments passed to the method.
     * @return Return the resulting object or null if the method doesn't return.
     */
    public static Object callMethod(View pView, String pMethodName, Object... pArguments)
	{
		Object pOutObjectToReturn = null;
		
		try
		{
			// Pick the public method whose name and number of parameters match the call.
			int anArgumentCount = (pArguments == null) ? 0 : pArguments.length;
			Method theMethod = null;
			for (Method aCandidate : View.class.getMethods())
			{
				if (aCandidate.getName().equals(pMethodName) && aCandidate.getParameterTypes().length == anArgumentCount)
				{
					theMethod = aCandidate;
					break;
				}
			}
			if (theMethod == null)
			{
				theMethod = View.class.getMethod(pMethodName);
			}
		    pOutObjectToReturn = theMethod.invoke(pView, pArguments);
		}
	    catch (Exception e)
	    {
	        e.printStackTrace();
	        Util.logE( "ViewUtil.callMethod() :: EXCEPTION:" + e.toString() );
	    }
	    
	    return pOutObjectToReturn;
	}
	
	public static void removeChildView(ClaystoneIntent pIntentFromMainActivity)
	{
		try
		{
			//Get the main view group.
			ViewGroup anMainViewGroup = (ViewGroup) MainActivity.getInstance().findViewById(R.id.main);
			
			// Only the decor view of an activity held by MainActivity's LocalActivityManager is
			// removed. A missing activity or window leaves the main view untouched.
			Activity anActivity = MainActivity.getInstance().getLocalActivityManager().getActivity(pIntentFromMainActivity.getActivityId());
			
			if(anActivity != null)
			{
				Window anInnerActivityWindow = anActivity.getWindow();
	
				if(anInnerActivityWindow != null)
				{
					View anInnerActivityView = anInnerActivityWindow.getDecorView();//This will give the DecorView.
					
					//Remove this from main view.
					anMainViewGroup.removeView(anInnerActivityView);
				}
			}
		}
		catch(Exception e)
		{
			Util.logE("ViewUtil.removeChildView() :: EXCEPTION:" + e.getMessage());
		}
	}
}
