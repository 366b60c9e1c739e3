/*
 * Reads build settings from the params held by a ClayObject; appStore returns the integer
 * parameter named appStore through the inherited intParam, and clone only narrows the type of the
 * superclass copy.
 */
package com.galtalor.obsidian.xmlobjects.vos;

import android.content.Context;

import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.ClayParams;

public class BuildInfoVo extends ClayObject
{
	public BuildInfoVo( Context context, ClayParams params, ConstructorVo contextVo, Integer contentType ) throws Exception
	{
		super( context, params, contextVo, contentType );
	}
	
	// ................................................................................................
	
	public BuildInfoVo clone()
	{
		return (BuildInfoVo)super.clone();
	}
	
	public int appStore()
	{
		return intParam( "appStore" );
	}
}
