/*
 * Holds one content entry from its params (a title, the referenced provider and stack) plus an
 * enabled flag that toggle flips and saves as exclusion preferences.
 */
package com.galtalor.obsidian.xmlobjects.vos;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galtalor.R;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.ClayParams;

public class ContentVo extends ClayObject
{
	/**
	 * Enabled is encoded as a non-null Boolean and disabled as null; the field is never set to
	 * false.
	 */
	private Boolean mEnabled;
	
	public ContentVo( Context context, ClayParams params, ConstructorVo contextVo, Integer contentType ) throws Exception
	{
		super( context, params, contextVo, contentType );
		// Starts enabled only when prefDefaultValue exists and is true; a missing or false default
		// leaves it null, meaning disabled.
		if( params().exists( "prefDefaultValue" ) )
			mEnabled = params().booleanParam( "prefDefaultValue" ) ? new Boolean( true ) : null;
	}
	
	//.................................................................................................

	public ContentVo clone()
	{
		return (ContentVo)super.clone();
	}
	
	/**
	 * Returns TRUE or null, never FALSE, so callers must test for null.
	 */
	public Boolean enabled()
	{
		Boolean result = null;
		if( mEnabled != null )
			result = new Boolean( true );
		return result;
	}
	
	public String provider()
	{
		return stringParam( "refProvider" );
	}
	
	public String stack()
	{
		return stringParam( "refStack" );
	}
	
	public String title()
	{
		return stringParam( "title" );
	}
	
	public void toggle()
	{
		// The flip happens before saving, so it stays in memory even if the preference write below
		// throws.
		mEnabled = ( mEnabled != null ) ? null : new Boolean( true );

		try
		{
    		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( activity() );
    		SharedPreferences.Editor editor = preferences.edit();
    		String prefix = activity().getString( R.string.excludePrefix );
    
    		if( params().exists( "refStack" ) )
    		{
    			String key = prefix + stringParam( "refStack" );
    			// Stores true when the entry is now disabled; for example, toggling an enabled
    			// entry sets mEnabled to null and writes prefix plus refStack as true.
    			editor.putBoolean( key, ( mEnabled == null ) );
    		}
    
    		if( params().exists( "refProvider" ) )
    		{
    			String key = prefix + stringParam( "refProvider" );
    			editor.putBoolean( key, ( mEnabled == null ) );
    		}
    
    		editor.commit();
		}
		catch( Throwable e )
		{
			Util.logE( "ContentVo.toggle :: " + e.getMessage() );
		}
	}
}
