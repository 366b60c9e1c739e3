package com.galtalor.obsidian.xmlobjects.providers.paths;

import android.content.Context;

import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.ClayParams;

/**
 * A named feed path.
 * <p>
 * Defined on a scene as &lt;feedPath&gt;.
 */
public class FeedPath extends ClayObject
{
	 
	/**
	 * Gets the name used to identify this feed.
	 * 
	 * @return Name.
	 */
	public String name(){ return stringParam("name"); }
	 
	/**
	 * Gets the URL path to a feed.
	 * 
	 * @return URL of the feed.
	 */
	public String path(){ return stringParam("path"); }
	
	/**
	 * Only forwards to ClayObject. The name and path are read from params each time name() and
	 * path() are called.
	 */
	public FeedPath( Context context, ClayParams params, ConstructorVo cVo, Integer childIndex ) throws Exception	{
		super( context, params, cVo, childIndex);
	}
}
