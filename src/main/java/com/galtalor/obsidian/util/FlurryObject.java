/*
 * Wraps FlurryAgent session and event calls around one stored context. open or openHttps starts a
 * session and stores the context, log, logError and pageView act only while it is stored, and
 * close ends the session and clears it. Every FlurryAgent call sits in a catch of Throwable that
 * only logs, so analytics failures never reach the caller.
 */
package com.galtalor.obsidian.util;

import android.content.Context;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

/*
 * A common Flurry object for logging
 */

public class FlurryObject 
{
	/**
	 * Non-null only between a successful open and a successful close; it marks an open session and
	 * is the context handed to onEndSession.
	 */
	private Context mContext = null;
	public static final String API_KEY = "YOUR_FLURRY_API_KEY";
	
	/**
	 * Traffic Logging
	 * 
	 * Start a flurry session.
	 */
	public void open( Context context ) 
	{
		if ( context == null ) 
		{
			Util.logE( "FlurryObject.open() :: [context] can't be null" );
			return;
		}
		try 
		{
			// FlurryAgent continues the previous session when a new one starts within 500 ms of
			// the last one ending, so a quick close and open count as one session.
			FlurryAgent.setContinueSessionMillis( 500 );
			FlurryAgent.setUseHttps( false );
			FlurryAgent.onStartSession( context, API_KEY );
			// Set only after onStartSession returns, so a start that throws leaves logging
			// refused.
			mContext = context;
		}
		catch ( Throwable t ) 
		{
			Util.logE( "FlurryObject.open() :: EXCEPTION:" + t.toString() );
		}
	}
	
	/**
	 * Traffic Logging<br>
	 * 
	 * Start a flurry session using Https.
	 */
	public void openHttps( Context context ) 
	{
		if ( context == null ) 
		{
			Util.logE( "FlurryObject.openHttps() :: [context] can't be null" );
			return;
		}
		try 
		{
			FlurryAgent.setContinueSessionMillis( 500 );
			// Same as open apart from sending data over HTTPS.
			FlurryAgent.setUseHttps( true );
			FlurryAgent.onStartSession( context, API_KEY );
			mContext = context;
		}
		catch ( Throwable t ) 
		{	
			Util.logE( "FlurryObject.openHttps() :: EXCEPTION:" + t.toString() );
		}
	}
	
	/*
	 * Closes a flurry session
	 */
	public void close() 
	{
		if ( mContext != null ) 
		{
			try 
			{
				FlurryAgent.onEndSession( mContext );	
				// If onEndSession throws, the context is kept, so a later close tries again.
				mContext = null;
			}
			catch ( Throwable t )
			{
				Util.logE( "FlurryObject.close() :: EXCEPTION:" + t.toString() );
			}
		}
	}
	
	/**
	 * Custom Logging<br>
	 * 
	 * Logs the event, with its params if any are given.
	 */
	public void log( String eventName, HashMap<String, String> params ) 
	{
		if ( mContext == null ) 
		{
			Util.logE( "FlurryObject.log() :: You must call open() before logging" );
			return;
		}
		if ( TextUtils.isEmpty( eventName ) ) 
		{
			Util.logE( "FlurryObject.log() :: [eventName] can't be null or empty" );
			return;
		}
		try { 
			Util.logPM( "FLURRY: " + eventName + " :: " + ( params != null ? params.toString() : "" ) );
	        // Without params the event is logged by name alone; the local log line is written
	        // first either way.
	        if ( params != null ) 
	        { FlurryAgent.logEvent ( eventName, params ); }
	        else { FlurryAgent.logEvent ( eventName ); }
		}
		catch ( Throwable t ) 
        {
          Util.logE( "FlurryObject.log() :: EXCEPTION:" + t.toString() );
        }
	}
	
	/**
	 * 
	 * @param errorId - the error's ID
	 * @param message - the err message
	 * @param errorClass - the name or type of the class hosting the err
	 */
	public void logError( String errorId, String message, String errorClass ) 
	{
		if ( mContext == null ) 
		{
			Util.logE( "FlurryObject.logError() :: You must call open() before logging errors" );
			return;
		}
		// The message may be null or empty; only the id and class are required.
		if ( TextUtils.isEmpty( errorId ) || TextUtils.isEmpty( errorClass ) ) 
		{
			Util.logE( "FlurryObject.logError() :: [errorId] and [errorClass] can't be null or empty" );
			return;
		}
		try
		{
			FlurryAgent.onError( errorId, message, errorClass );
		}
		catch ( Throwable t ) 
        {
          Util.logE( "FlurryObject.logError() :: EXCEPTION:" + t.toString() );
        }
	}
	
	/*
	 * Log a page view
	 */
	public void pageView() 
	{
		try
		{ 
			// Without an open session the page view is dropped silently, unlike log and logError,
			// which report the missing open.
			if ( mContext != null ){ FlurryAgent.onPageView(); }
		}
		catch ( Throwable t )
		{
			Util.logE( "FlurryObject.pageView() :: EXCEPTION:" + t.toString() );
		}
	}

}
