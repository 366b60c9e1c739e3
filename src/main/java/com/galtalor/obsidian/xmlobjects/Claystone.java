/*
 * Root element of the object tree. It checks the XML's version attribute and owns the top 3D
 * container, which it adds to the scene on init. On each scene update it reads user preferences
 * and switches the renderer's reflection and translucency modes.
 */
package com.galtalor.obsidian.xmlobjects;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galtalor.R;
import com.galtalor.obsidian.messages.InitSceneMessage;
import com.galtalor.obsidian.messages.LoadCompleteMessage;
import com.galtalor.obsidian.messages.UpdateSceneMessage;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.util.Util;

import min3d.Shared;

public class Claystone     extends ClayObject
{
	private float mVersion;
	
    public Claystone(Context context, ClayParams params, ConstructorVo ctorVo, Integer lineNum)
    throws Exception
    {
    	super(context, params, ctorVo, lineNum);

    	// version
		final String version = params.get("version");
		// A missing version throws, so the comparison below only runs with a parsed value.
		if (version != null)
			mVersion = Util.parseFloat(version);
		else
			throwClayApkException("Missing required attribute: 'version'");
		
		// A file whose version is newer than the one in ctorVo is rejected; equal or older is
		// accepted.
		if (mVersion > ctorVo.version())
			throwClayApkException("Invalid attribute: 'version' = " + mVersion + ". Claystone currently only supports up to '" + ctorVo.version() + "'.");
        
		// Created here so that onInitScene can attach it and children without their own container
		// inherit it.
		createMinObject();
        
		Util.log(mContext.getPackageName() + " :: BaseObsidian constructor - version = " + version);
    }
    
    @Override
    protected void onLoadComplete(LoadCompleteMessage msg) {
        super.onLoadComplete(msg);
        if(mContext == null)
        	Util.logE("Claystone.onLoadComplete() - mContext is null!");
    }

	@Override
	protected void onInitScene(InitSceneMessage msg)
	{
	    scene().addChild(minObject());
	}

	@Override
	protected void onUpdateScene(UpdateSceneMessage msg)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity());
		final String showReflections = activity().getResources().getString(R.string.showReflections);
		final String showGround = activity().getResources().getString(R.string.showGround);
		final String showWallpaper = activity().getResources().getString(R.string.showWallpaper);
		
		// Renderer flags change only when the user has stored the preference; otherwise the
		// renderer keeps its current setting.
		if (prefs.contains(showReflections)) {
			boolean enabled = prefs.getBoolean(showReflections, true);
			// Reflections need both preferences on: reflections true with ground false gives
			// disabled, and a missing ground key counts as true.
			if(enabled)
				enabled = prefs.getBoolean(showGround, true);
			Shared.renderer().reflectionsEnabled(enabled); 
		}
		
		// Read on every update, so a changed preference takes effect on the next frame.
		if (prefs.contains(showWallpaper)) {
			boolean enabled = prefs.getBoolean(showWallpaper, true);
			Shared.renderer().translucentEnabled(enabled); 
		}
	}
	
}
