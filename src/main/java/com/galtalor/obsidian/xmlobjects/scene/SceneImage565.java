/*
 * Variant of SceneImage whose only override reports RGB_565 from bitmapConfig; construction and
 * clone both run init, whose body is empty.
 */
package com.galtalor.obsidian.xmlobjects.scene;

import android.content.Context;
import android.graphics.Bitmap;

import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.xmlobjects.ClayParams;

public class SceneImage565 extends SceneImage implements Cloneable
{
	public SceneImage565( Context context, ClayParams params, ConstructorVo contextVo, Integer contentType ) throws Exception
	{
		super( context, params, contextVo, contentType );
		init();
	}

	//.................................................................................................

	@Override public SceneImage565 clone()
	{
		SceneImage565 result = (SceneImage565)super.clone();
		result.init();
		return result;
	}
	
	private void init()
	{
		
	}

	//.................................................................................................

	@Override protected Bitmap.Config bitmapConfig()
	{
		// RGB_565 stores 2 bytes per pixel with no alpha channel, half the memory of ARGB_8888, so
		// any transparency is lost.
		return Bitmap.Config.RGB_565;
	}
}
