package com.galtalor.obsidian.util;

import com.galtalor.obsidian.ClayActivity;
import com.galtalor.obsidian.core.ClayApks;

import min3d.core.Scene;

/*
 * A container for the activity, apks and scene instances
 */

public class ConstructorVo 
{
    private ClayActivity mActivity = null;
    private ClayApks mApks = null;
    private Scene mScene = null;

    /**
     * The three references are stored as given, and null is not checked.
     */
    public ConstructorVo( ClayActivity activity, ClayApks apks, Scene scene ) 
    {
        mActivity = activity;
        mApks = apks;
        mScene = scene;
    }   
    
    /*
     * The activity instance
     */
    public ClayActivity context() { return mActivity; }

    /*
     * The apks instance
     */
    public ClayApks apks() { return mApks;}

    /*
     * The 3d scene instance
     */
    public Scene scene() { return mScene; }

    /*
     * The Container Version
     */
    public float version()
    {
    	// Always 1.0, whatever the contents.
    	return 1.0f;
    }
}
