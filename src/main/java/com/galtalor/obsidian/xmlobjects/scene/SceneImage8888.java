/*
 * Variant of SceneImage whose only override reports ARGB_8888 from bitmapConfig; construction and
 * clone both run init, whose body is empty.
 */
package com.galtalor.obsidian.xmlobjects.scene;

import android.content.Context;
import android.graphics.Bitmap;

import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.xmlobjects.ClayParams;

public class SceneImage8888 extends SceneImage implements Cloneable
{
	public SceneImage8888( Context context, ClayParams params, ConstructorVo contextVo, Integer contentType ) throws Exception
	{
		super( context, params, contextVo, contentType );
		init();
	}

	//.................................................................................................

	@Override public SceneImage8888 clone()
	{
		SceneImage8888 result = (SceneImage8888)super.clone();
		result.init();
		return result;
	}
	
	private void init()
	{
		
	}

	//.................................................................................................

	@Override protected Bitmap.Config bitmapConfig()
	{
		// ARGB_8888 stores 4 bytes per pixel, 8 bits each for alpha, red, green and blue, so full
		// transparency is kept.
		return Bitmap.Config.ARGB_8888;
	}
}
