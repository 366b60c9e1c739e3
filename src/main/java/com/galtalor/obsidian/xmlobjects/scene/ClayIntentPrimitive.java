package com.galtalor.obsidian.xmlobjects.scene;

import android.content.Context;
import android.graphics.Bitmap;

import com.galtalor.obsidian.messages.InitSceneMessage;
import com.galtalor.obsidian.messages.IntentContentChangedMessage;
import com.galtalor.obsidian.messages.LoadCompleteMessage;
import com.galtalor.obsidian.messages.UnloadMessage;
import com.galtalor.obsidian.messages.UpdateIntentMessage;
import com.galtalor.obsidian.messages.UpdateSceneMessage;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.xmlobjects.ClayParams;

import java.lang.reflect.Method;

import min3d.Shared;
import min3d.vos.TextureVo;

/**
 * ClayIntentPrimitive is a base for all ClayPrimitive values that display
 * Android Intent values.
 */
public class ClayIntentPrimitive extends ClayPrimitive implements Cloneable
{
	protected Object	mIntentFieldObject;
	protected boolean	mChanged;
	protected Bitmap	mBitmap;

	private String		mTextureId;
	private TextureVo	mTextureVo;

	public ClayIntentPrimitive( Context context, ClayParams params, ConstructorVo constructorVo, Integer childIndex ) throws Exception
	{
		super( context, params, constructorVo, childIndex );
		init();
	}

	public ClayIntentPrimitive clone()
	{
		ClayIntentPrimitive c = (ClayIntentPrimitive) super.clone();

		c.init();

		return c;
	}

	private void init()
	{
		mTextureVo			= null;
		mIntentFieldObject	= null;
		mChanged			= false;
		mBitmap				= null;

		// init() reruns on clone, so a clone builds its texture id from its own toString() instead
		// of keeping the original's.
		mTextureId			= "bitmap" + this.toString();
	}

	@Override
	protected void onLoadComplete( LoadCompleteMessage lcMsg )
	{
		super.onLoadComplete( lcMsg );
		
		// Dropping the cached bitmap makes onUpdateScene call render() again the next time
		// mChanged is set.
		if( mBitmap != null )
		{
			mBitmap.recycle();
			mBitmap = null;
		}
		
		update();
		
		activity().renderOnce( this );
	}

	@Override
	protected void onUpdateIntent( UpdateIntentMessage uiMsg )
	{
		super.onUpdateIntent( uiMsg );

		if( mBitmap != null )
		{
			mBitmap.recycle();
			mBitmap = null;
		}
		
		update();
		
		activity().renderOnce( this );
	}

	@Override
	protected void onIntentContentChanged( IntentContentChangedMessage uiMsg )
	{
		super.onIntentContentChanged( uiMsg );
		// Compared by identity, so only a change to this primitive's own intent triggers a redraw.
		if( uiMsg.intent() == intent() )
		{
			if( mBitmap != null )
			{
				mBitmap.recycle();
				mBitmap = null;
			}
			
			update();
			
			activity().renderOnce( this );
		}
	}

	protected void onUnload( UnloadMessage uMsg )
	{
		if( mMinObject != null )
		{
			// Textures are released before super.onUnload, because that call clears mMinObject and
			// nulls it.
			for( int i = 0; i < mMinObject.textures().size(); ++i )
				Shared.textureManager().deleteTexture( mMinObject.textures().get( i ).textureId );

		}

		if( mBitmap != null )
		{
			mBitmap.recycle();
			mBitmap = null;
		}

		super.onUnload( uMsg );

	}

	@Override
	protected void onInitScene( InitSceneMessage isMsg )
	{
		super.onInitScene( isMsg );

		// Stays hidden until a texture exists. Setting mChanged makes the next scene update build
		// the texture.
		mMinObject.isVisible( false );
		mChanged = true;
		activity().renderOnce( this );
	}

	@Override
	protected void onUpdateScene( UpdateSceneMessage usMsg )
	{
		super.onUpdateScene( usMsg );
		if( mMinObject != null && alive() )
		{
			if( mChanged )
			{
				mChanged = false;
				// With no intent value, every texture is removed, so the visibility check below
				// hides the object.
				if( mIntentFieldObject == null && mMinObject.textures() != null )
				{
					for( int i = 0; i < mMinObject.textures().size(); ++i )
						Shared.textureManager().deleteTexture( mMinObject.textures().get( i ).textureId );

					mMinObject.textures().clear();

					if( mBitmap != null )
					{
						mBitmap.recycle();
						mBitmap = null;
					}
				}
				else
				{
					// The cached bitmap is reused until an intent or load event clears it.
					if( mBitmap == null )
						mBitmap = render();

					updateTexture( mBitmap, mTextureId );
				}
			}
			// The object is visible only while it has at least one texture.
			mMinObject.isVisible( mMinObject.textures().size() == 0 ? false : true );
		}
	}

	public float width(){ return floatParam( "w" ); }
	public float height(){ return floatParam( "h" ); }

	/**
	 * Get the width (in pixels) of the texture used to generate images.
	 * 
	 * @return Texture width in px.
	 */
	public int textureW(){ return intParam( "textureW" ) == 0 ? 8 : intParam( "textureW" ); }

	/**
	 * Get the height (in pixels) of the texture used to generate images.
	 * 
	 * @return Texture height in px.
	 */
	public int textureH(){ return intParam( "textureH" ) == 0 ? 8 : intParam( "textureH" ); }

	/**
	 * Performs render operations specific to this primitive.
	 */
	protected void update(){}

	/**
	 * Override this to render the Intent Value stored in the mIntentFieldObject variable. The returned bitmap
	 * is used to replace the current texture.
	 * 
	 * @return The updated texture bitmap.
	 */
	protected Bitmap render(){ return null; }

	protected Object loadObjectFromIntent()
	{
		Object field = null;
		try
		{
			Class<?> cl = intent().getClass();
			// intentField must name a public no-argument method on the intent's class. Any
			// failure, including a missing param, returns null.
			Method m = cl.getMethod( stringParam( "intentField" ) );
			field = m.invoke( intent(), (Object[]) null );
		}
		catch( Throwable t ){}
		return field;
	}

	/**
	 * Replaces an update texture. If the texture is already registered, it will overwrite the previous reference.
	 * 
	 * @param b
	 *            The bitmap for the texture.
	 * @param textureId
	 *            A unique id for the texture.
	 */
	private void updateTexture( Bitmap b, String textureId )
	{
		if( b != null )
		{
			// A registered texture is replaced in place. Otherwise a new id is registered and
			// attached. A null bitmap leaves the textures and visibility unchanged.
			if( mTextureVo != null && Shared.textureManager().contains( mTextureVo.textureId ) )
				Shared.textureManager().replaceTexture( b, mTextureVo.textureId );

			else
			{
				mTextureVo = new TextureVo( textureId );
				Shared.textureManager().addTextureId( b, textureId, true );
				mMinObject.textures().addReplace( mTextureVo );
			}
			mMinObject.isVisible( true );
		}
	}
}
