/*
 * Builds the min3d rectangle behind a scene primitive and keeps it in step with scene messages.
 * The rectangle is made from the 'w' and 'h' parameters or, failing those, from the object's point
 * children. It is then positioned, rotated and given a per-instance pick color. Flow changes
 * switch visibility and rebuild or re-init a rectangle that was unloaded or is missing from its
 * parent. Touch detection matches a sampled color against the pick color.
 */
package com.galtalor.obsidian.xmlobjects.scene;

import android.content.Context;

import com.galtalor.obsidian.messages.DetectTouchMessage;
import com.galtalor.obsidian.messages.FlowChangedMessage;
import com.galtalor.obsidian.messages.UnloadMessage;
import com.galtalor.obsidian.messages.UpdateIntentMessage;
import com.galtalor.obsidian.messages.UpdateSceneMessage;
import com.galtalor.obsidian.primitives.RectangleFromAttrs;
import com.galtalor.obsidian.primitives.RectangleFromPoints;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.ClayParams;
import com.galtalor.obsidian.xmlobjects.vos.PointVo;

import min3d.vos.Color4;

/**
 * ClayPrimitive is a base for primitive values.
 */
public class ClayPrimitive extends ClayContainer implements Cloneable
{
	/**
	 * Counter shared by every instance; each init advances it, so each primitive, clones included,
	 * gets its own RGB value.
	 */
	private static int[] mUniqueColors	= new int[3];

	/**
	 * Set as the rectangle's default color and compared in onIntersect to tell which primitive a
	 * touch hit.
	 */
	private Color4		 mUniqueColor;
	/**
	 * Holds the flow state from FlowChangedMessage; onUpdateScene reapplies it to visibility on
	 * every update.
	 */
	private boolean		 mAlive;

	public ClayPrimitive( Context c, ClayParams params, ConstructorVo cVo, Integer childIndex ) throws Exception
	{
		super( c, params, cVo, childIndex );
		init();
	}
	
	public ClayPrimitive clone()
	{
		ClayPrimitive c = (ClayPrimitive) super.clone();
		
		c.init();
		
		return c;
	}

	private void init()
	{
		mAlive		= true;
		incrementUniqueColor();
		mUniqueColor	= new Color4( mUniqueColors[0], mUniqueColors[1], mUniqueColors[2], 255 );
	}

	public boolean preMultiply(){ return booleanParam( "preMultiply" ); }


	@Override
	protected void onUpdateIntent( UpdateIntentMessage uiMsg )
	{
		// The rectangle is built lazily here without calling super; later intent updates leave an
		// existing rectangle alone.
		if( mMinObject == null )
		{
			createMinObject();
			activity().renderOnce( this );
		}

	}

	@Override
	protected void onFlowChanged( FlowChangedMessage fcMsg )
	{
		mAlive = fcMsg.alive();

		if( mMinObject != null )
		{
			mMinObject.isVisible( mAlive );
			activity().renderOnce( this );
		}
		// Check to make sure we've been removed from the scene.
		if( mAlive && parent().minObject().getChildIndexOf( mMinObject ) == -1 )
		{
			// Recreate media if necessary (for example, something that has been flow controlled and removed)...
			if( mMinObject == null )
				createMinObject();

			// A child index of -1 means the rectangle is not in the parent's min object, as after
			// onUnload has nulled it. In that case scene setup is re-run with a null message.
			onInitScene( null );
		}
	}

	@Override
	protected void onUnload( UnloadMessage uMsg )
	{
		// Clears and drops the rectangle without calling super, so a later onUpdateIntent or
		// onFlowChanged builds a fresh one.
		if( mMinObject != null )
		{
			mMinObject.clear();
			mMinObject = null;
		}

	}

	@Override
	protected void onUpdateScene( UpdateSceneMessage usMsg )
	{
		super.onUpdateScene( usMsg );
		if( mMinObject != null )
			mMinObject.isVisible( mAlive );
	}

	@Override
	protected void onIntersect( DetectTouchMessage dtMsg )
	{
		Color4 c = dtMsg.color();
		// Only red, green and blue are compared, so alpha plays no part in hit testing.
		if( minObject().defaultColor().r == c.r && minObject().defaultColor().g == c.g && minObject().defaultColor().b == c.b )
			dtMsg.touchDetector().touched( this );
	}

	public void createMinObject()
	{
		createMinRect();
	}

	protected boolean alive()
	{
		return mAlive;
	}

	protected void createMinRect()
	{
		// If we didn't receive a 'w' or 'h' parameter...
		if( ( floatParam( "w" ) == 0.0f || floatParam( "h" ) == 0.0f ) && numPointChildren() != 4 )
			logError( "Required parameter 'w' (width) or 'h' (height) are missing or zero, and there are not four PointVo children." );

		// The 'color' parameter is applied only when nonzero, and it is passed only to the
		// attribute rectangle; the points rectangle never receives it.
		Color4 color = new Color4();
		if( colorParam( "color" ) != 0 )
			color.setAll( colorParam( "color" ) );

		// For the attribute rectangle the reflection sits one height below: h = 2 gives an offset
		// of -2. The points rectangle keeps 0.
		float reflOffset = 0.0f;
		// If a width and height have been specified, create a standard rectangle.
		if( floatParam( "w" ) != 0.0f &&  floatParam( "h" ) != 0.0f )
		{
			float w = floatParam( "w" ) != 0.0f ? floatParam( "w" ) : 1.0f;
			float h = floatParam( "h" ) != 0.0f ? floatParam( "h" ) : 1.0f;
			// Segment counts default to 1 when the parameter is missing or zero.
			int segW = intParam( "segW" ) != 0 ? intParam( "segW" ) : 1;
			int segH = intParam( "segH" ) != 0 ? intParam( "segH" ) : 1;
			mMinObject = new RectangleFromAttrs( w, h, segW, segH, color );
			mMinObject.doubleSidedEnabled( booleanParam( "doubleSided" ) );
			mMinObject.name( getClass().getSimpleName() );
			reflOffset = -h;
		}
		else
		{
			// Reached when 'w' or 'h' is zero, and the shape is built from this object. The error
			// above is logged if there are not exactly four PointVo children, but construction
			// still goes on.
			mMinObject = new RectangleFromPoints( this );
			mMinObject.doubleSidedEnabled( booleanParam( "doubleSided" ) );
			mMinObject.name( getClass().getSimpleName()  );
		}

		if( paramExists( "enableFog" ) )
			mMinObject.fogEnabled( booleanParam( "enableFog" ) );

		if( booleanParam( "enableReflection" ) )
		{
			mMinObject.reflectionEnabled( true );
			mMinObject.reflectionOffset( reflOffset );
		}
		mMinObject.preMultiply( booleanParam( "preMultiply" ) );
		// Position and rotation are only written for nonzero parameters, so an explicit 0 leaves
		// the rectangle's initial value.
		if( floatParam( "x" ) != 0f )
			mMinObject.position().x = floatParam( "x" );
		if( floatParam( "y" ) != 0f )
			mMinObject.position().y = floatParam( "y" );
		if( floatParam( "z" ) != 0f )
			mMinObject.position().z = floatParam( "z" );

		if( floatParam( "rotateX" ) != 0f )
			mMinObject.rotation().x = floatParam( "rotateX" );
		if( floatParam( "rotateY" ) != 0f )
			mMinObject.rotation().y = floatParam( "rotateY" );
		if( floatParam( "rotateZ" ) != 0f )
			mMinObject.rotation().z = floatParam( "rotateZ" );

		// Set last, after the optional color, so the default color is always this instance's pick
		// color.
		mMinObject.defaultColor( mUniqueColor );

	}

	private void incrementUniqueColor()
	{
		// Red counts up and carries into green past 255, and green carries into blue. The first
		// instance gets (1,0,0), and the one after red reaches 255 gets (0,1,0).
		mUniqueColors[0]++;

		if( mUniqueColors[0] > 255 )
		{
			mUniqueColors[0] = 0;
			mUniqueColors[1]++;
			if( mUniqueColors[1] > 255 )
			{
				mUniqueColors[1] = 0;
				mUniqueColors[2]++;
			}
		}

	}

	private int numPointChildren()
	{
		int total = 0;
		for( ClayObject po : children() )
		{
			// Counts PointVo children; createMinRect expects four of them when 'w' and 'h' are not
			// both given.
			if( po instanceof PointVo )
				total++;
		}
		return total;
	}
}
