/*
 * Moves a ClayObject's min3d container toward a destination Transform: each onUpdateScene call
 * replaces position, rotation and scale with Transform.interpolate of the current value and the
 * destination at factor 0.5, and only logs an error when the target has no min object.
 */
package com.galtalor.obsidian.core;

import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.xmlobjects.ClayObject;

import min3d.core.Object3dContainer;

public class Animation
{
	private ClayObject mTarget;
	private Transform mDest;
	
	public Animation(ClayObject target, Transform destination)
	{
		mTarget = target;
		mDest = destination;
	}
	
	public void onUpdateScene()
	{
		Object3dContainer min = mTarget.minObject();
		
		if (min==null)
		{
			Util.logE("Animation.onUpdateScene() - mTarget("+mTarget+") has no minObject()");
		}
		else
		{
			float factor = 0.5f;
			min.position().setAllFrom(Transform.interpolate(min.position(), mDest.position(), factor));
		    min.rotation().setAllFrom(Transform.interpolate(min.rotation(), mDest.rotation(), factor));
	        min.scale().setAllFrom(Transform.interpolate(min.scale(), mDest.scale(), factor));
	    }
	}
	
}
