/*
 * Collects its feedPath children into an Android Bundle that maps each feed's name to its path.
 */
package com.galtalor.obsidian.xmlobjects.providers.paths;

import android.content.Context;
import android.os.Bundle;

import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.ClayParams;

/**
 * Defines a list of feed paths.
 * <p>
 * Defined on a scene as &lt;feedPaths&gt;.
 */
public class FeedPaths extends ClayObject
{
	public FeedPaths( Context c, ClayParams params, ConstructorVo cVo, Integer childIndex ) throws Exception
	{
		super( c, params, cVo, childIndex );
	}
	
	/**
	 * Every child is cast to FeedPath, so any other child type throws ClassCastException.
	 * putString replaces an earlier value, so when names repeat, the last child's path wins.
	 */
	public Bundle createBundle()
	{
		android.os.Bundle result = new android.os.Bundle();
		for( ClayObject po : children() )
			result.putString( ((FeedPath)po).name(), ((FeedPath)po).path() );
		
		return result;
	}
}
