package com.galtalor.obsidian.xmlobjects.scene;

import android.content.Context;

import com.galtalor.obsidian.messages.LoadCompleteMessage;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.xmlobjects.ClayParams;

/**
 * ClayContainer represents a group of primitives, intents, or other containers.
 * <P>
 * Defined on a scene as &lt;container&gt;.
 */
public class ClayContainer extends ClayTransformable implements Cloneable
{
	public ClayContainer( Context context, ClayParams params, ConstructorVo constructorVo, Integer childIndex ) throws Exception
	{
		super( context, params, constructorVo, childIndex );
		init();
	}

	public ClayContainer clone()
	{
		ClayContainer c = (ClayContainer) super.clone();
		
		// init() runs again on the clone so each copy resets its own per-instance state.
		c.init();
		
		return c;
	}
	
	private void init()
	{}

	@Override
	protected void onLoadComplete( LoadCompleteMessage lcMsg )
	{
		super.onLoadComplete( lcMsg );
		// The render object is built only after loading completes, so it sees the final params and
		// children.
		createMinObject();
	}
}
