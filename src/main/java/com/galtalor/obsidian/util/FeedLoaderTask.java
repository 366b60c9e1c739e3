/*
 * Loads one feed for the ClayFeedProvider set as listener and reports it item by item. On the
 * worker thread doInBackground picks a remote request when the provider's URL is http or https,
 * else a local resource, asset or file, and hands the stream to an XmlUtil that calls back
 * onFeedItem for each parsed item. onFeedItem cleans the fields into a FeedItemIntent for
 * onFeedItemLoaded, and the load then ends with onFeedLoaded, onFeedError or, on some early exits,
 * no callback. setOnFeedLoadedListener must be called before execute, and the listener must be a
 * ClayFeedProvider, since doInBackground casts it.
 */
package com.galtalor.obsidian.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.galtalor.obsidian.xmlobjects.ClayParams;
import com.galtalor.obsidian.xmlobjects.intents.FeedItemIntent;
import com.galtalor.obsidian.xmlobjects.providers.ClayFeedProvider;
import com.galtalor.obsidian.xmlobjects.providers.paths.FeedPaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.commons.io.IOUtils;

/*
 * Handles processing local asset, resource, file, and remote data.<br>
 * 
 * This should be the lowest level of feed processing and return FeedItemIntents for feed items.
 */
public class FeedLoaderTask extends AsyncTask< Void, Void, Void > implements XmlUtil.OnFeedItemListener
{
    /*
     * Callbacks for the FeedLoaderTask. The listener is expected
     * to be the ClayFeedProvider that owns this task.
     */
    public interface OnFeedLoadedListener 
    {
    	/*
         * Called on each feed item
         */
        public void onFeedItemLoaded( FeedItemIntent intent , Bundle data );
        
        /**
         * When the local or remote source has been processed
         */
        public void onFeedLoaded();

        /*
         * Provides error messages as passed from the src task
         */
        public void onFeedError( String errorMessage );  
    }
    
    protected Context mContext;
    protected Activity mActivity;
    /**
     * Copied onto the remote request when non-null; local loads ignore them.
     */
    protected org.apache.http.Header[] mHeaders = null;
    private OnFeedLoadedListener mListener = null;
    private HttpMessage mConnection = null;
    private DefaultHttpClient mClient = null;
    private ClayFeedProvider mParent;
    /**
     * Resolved from the provider's refPaths param; its Bundle is handed only to the remote parse.
     */
    private FeedPaths mFeedPaths;
    /**
     * These tag names reach XmlUtil.getFeed only for remote feeds; local feeds are parsed with
     * null names.
     */
    private String mParentNodeName;
    private String mNodeName;
    private XmlUtil mXmlUtil = null;
    
    /**
     * @param context - Current Application Context.
     * @param activity - Current Activity.
     * @param parentElementTag - The name of the tag which will hold a collection of items, <b>channel</b> field in RSS, <b>feed</b> field in Atom
     * @param nodeName - The name of the tag of a single item
     */
    public FeedLoaderTask( Context context, Activity activity, String parentElementTag, String nodeName ){
        mContext = context;
        mActivity = activity;
        mParentNodeName = parentElementTag;
        mNodeName = nodeName;
        // This task is its own item listener, so every item the parser reports comes back through
        // onFeedItem.
        mXmlUtil = new XmlUtil();
        mXmlUtil.setOnFeedItemListener( this );
    }
    
    /*
     * Sets the class to be used for feedback
     */
    
    public void setOnFeedLoadedListener(OnFeedLoadedListener listener) 
    {
        mListener = listener;
    }  

    /*
     * Loads the feed from the provider's remote URL, or from its local
     * resource, asset or file, unless the provider is a folder.
     */
    @Override
    protected Void doInBackground( Void... nothings ) 
    {
        // A task cancelled before it runs loads nothing and fires no callbacks.
        if ( !isCancelled() ) 
        {
        	mParent = ( ClayFeedProvider ) mListener;
        	if ( mParent != null ) 
            {
        		if ( mParent.params().stringParam( "refPaths" ) != null ) 
                {
                	mFeedPaths = ( FeedPaths ) mParent.apks().findClayObject( mParent.params().stringParam( "refPaths" ) );
                }
        		// Folder providers have no feed of their own, so the task finishes without any
        		// callback.
        		if ( !mParent.isFolder() ) 
                {
	        		String url = mParent.remoteUrl();
	        		if ( url != null && ( url.contains( "http://" ) || url.contains( "https://" ) ) ) 
	        		{
	        			processRemoteFeed();
	        		}
	        		else 
	        		{
	        			processLocalFeed();
	        		}
	        	}
            }
        }
        return null;
    }


    /*
     * Initiate remote connection
     */
    private void processRemoteFeed() 
    {
    	try 
    	{
			int method = mParent.connectionMethod();
			String url = mParent.remoteUrl();
			
			// 0: GET, 1: DELETE, 2: POST, 3: PUT
			switch ( method ) 
			{
				case 0:
					mConnection = new HttpGet( url );
					break;
					
				case 1:
					mConnection = new HttpDelete( url );
					break;
					
				case 2:
					mConnection = new HttpPost( url );
					break;
					
				case 3:
					mConnection = new HttpPut( url );
					break;
					
				// Any other method value, e.g. -1, falls back to a GET.
				default:
					mConnection = new HttpGet( url );
					break;
			}		
			
			// The given headers replace any the request already had.
			if ( mHeaders != null ) { mConnection.setHeaders( mHeaders ); }
			mClient = new DefaultHttpClient();
	        // The cast holds because each of the four request types is an HttpUriRequest; execute
	        // blocks this worker thread for the request.
	        HttpResponse response = mClient.execute( ( HttpUriRequest )mConnection );
	        // If the task was cancelled during the request the body is not read, the client is
	        // shut down, and onFeedLoaded is still called below.
	        if ( !isCancelled() ) 
	        {
	        	// A refused request is an error, not an empty feed.
	        	if ( response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED ) 
	        	{ mListener.onFeedError( response.getStatusLine().toString() ); return; }
	        	// Statuses other than 401, such as 404 or 500, reach here and their body is parsed
	        	// as a feed.
	        	HttpEntity entity = response.getEntity();
	        	if ( entity == null ) 
	        	{
	        		Util.logPM( "Returned remote data is null" );
	        		// A response without a body ends the load with neither onFeedLoaded nor
	        		// onFeedError.
	        		return;
	        	}
	            InputStream is = entity.getContent();
	            try
	            {
	            Bundle bundle = null;
	            if ( mFeedPaths != null ) 
	            {
	            	bundle = mFeedPaths.createBundle();
	            }
	            // Parsing runs on this thread; the FeedPaths bundle, when present, goes to XmlUtil
	            // with the tag names.
	            mXmlUtil.getFeed( is, mParentNodeName, mNodeName, bundle );
	            }
	            finally
	            {
	            	// The stream is closed even when parsing throws; the throw then reaches the
	            	// outer catch.
	            	IOUtils.closeQuietly( is );
	            }
	        }
	        else 
	        { mClient.getConnectionManager().shutdown(); mClient = null; }
		}
    	catch ( Throwable e ) 
    	{
    		// Any failure, including a parse error, becomes onFeedError with the exception
    		// message, which can be null, and the return skips onFeedLoaded.
    		if ( mListener != null ) { mListener.onFeedError( e.getMessage() ); }
    		return;
		}
    	finally
    	{
    		// Runs on every exit, including the early returns, so the client's connections are
    		// released.
    		if ( mClient != null ) { mClient.getConnectionManager().shutdown(); mClient = null; }
    	}
    	if ( mListener != null ) 
        {
    		mListener.onFeedLoaded();
    	}
    }
    
    /*
     * Parses local resource, asset or file XML data
     */
    private void processLocalFeed() 
    {	    	
    	// Sources are tried in the order localId, localAsset, localFile and only the first
    	// non-null one is used; localStream holds whichever stream finally must close, and
    	// closeQuietly ignores null.
    	HttpEntity localEntity = null;
    	InputStream localStream = null;
    	try 
    	{
    		/*
    		 * Check if data is loaded from an xml resource, an asset or a file
    		 */
    		if ( mParent.localId() != null ) 
    		{
    			// Looks the name up among the app's xml resources; getIdentifier returns 0 when
    			// none exists, and the load then ends without any callback.
    			int resourceId = mActivity.getResources().getIdentifier( mParent.localId(), "xml", mActivity.getPackageName() );
    			if ( resourceId == 0 ) 
    			{ return; }
    			XmlResourceParser parser = mActivity.getResources().getXml( resourceId );
    			if ( parser == null ) 
                {
                    Util.logE( "XmlLoaderTask.processLocalFeed() :: " + mParent.localId() + " Provided XML ID does not point to a valid XML resource" );
                    return;
                }
    			XmlUtil converter =  new XmlUtil();
                // The resource is turned back into XML text so it is parsed through the same
                // stream path as assets and files; an empty result ends the load with no callback.
                String result = converter.convertXmlResourceParserToString( parser );
                parser.close();
                if ( TextUtils.isEmpty( result ) ) { return; }
                localEntity = new StringEntity( result );
    		}
    		else if ( mParent.localAsset() != null ) 
    		{
	            AssetManager assets = mActivity.getAssets();
	            InputStream assetStream = assets.open( mParent.localAsset() );
	            localStream = assetStream;
	            localEntity = new InputStreamEntity( assetStream, assetStream.available() );
    		}
    		else if ( mParent.localFile() != null )
    		{
    			File file = new File( mParent.localFile() );
    			// A missing file leaves localEntity null, so nothing is parsed but onFeedLoaded
    			// still fires.
    			if ( file.exists() ) 
    			{ 
    				localStream = new FileInputStream( file );
    				localEntity = new InputStreamEntity( localStream, file.length() ); 
    			}
    		}
            if ( localEntity != null ) 
            {
            	InputStream is = localEntity.getContent();
            	// Unlike the remote path, local XML is parsed with null tag names and no FeedPaths
            	// bundle.
            	mXmlUtil.getFeed( is, null, null, null );
            }
		}
    	catch ( Throwable e ) 
    	{
    		// No return here, so a local failure reports onFeedError and then onFeedLoaded as
    		// well.
    		if ( mListener != null ) { mListener.onFeedError( e.getMessage() ); }
		}
    	finally
    	{
    		IOUtils.closeQuietly( localStream );
    	}
    	if ( mListener != null ) 
        {
    		mListener.onFeedLoaded();
    	}
    }
    
    
	@Override
	public void onFeedItem( XmlUtil xmlUtilInstance, Bundle data ) 
	{
		// Each field is read from the Bundle under its XmlUtil.FeedItemData name; an absent key
		// gives null.
		String date = data.getString( XmlUtil.FeedItemData.dates.getName() );
		String description = null;
		String raw = data.getString( XmlUtil.FeedItemData.descriptions.getName() );
		// The description is cleaned only when the raw text is non-empty: tags stripped, empty
		// lines removed, characters converted to ASCII; raw is kept for the thumbnail search
		// below.
		if ( !TextUtils.isEmpty( raw ) ) 
		{
			description = mXmlUtil.removeHtmlTagsFromString( raw, "" );
			description = mXmlUtil.removeEmptyLinesFromString( description );
			description = mXmlUtil.convertAnyToAscii( description );					
		}
		String link = data.getString( XmlUtil.FeedItemData.links.getName() );
		String thumb = data.getString( XmlUtil.FeedItemData.thumbnails.getName() );
		if ( thumb != null ) { thumb = thumb.trim(); }
		String title = data.getString( XmlUtil.FeedItemData.titles.getName() );
		title = mXmlUtil.convertAnyToAscii( title );
		String id = data.getString( "id" );
		// An item without an id uses its link, so an item lacking both has a null id.
		if ( id == null ) { id = link; }
		// With no thumbnail, an image URL is searched for in the raw HTML, but only when the
		// cleaned description is non-empty.
		if ( TextUtils.isEmpty( thumb ) && !TextUtils.isEmpty( description ) )
		{ thumb = mXmlUtil.getImageUrl( raw ); }
		if ( !TextUtils.isEmpty( thumb ) && thumb.startsWith( "//" ) ) 
		{
			thumb = "http:" + thumb;
		}
		try 
		{
			// Each item gets fresh ClayParams and a ConstructorVo built from the parent's
			// activity, apks and scene.
			FeedItemIntent itemIntent = new FeedItemIntent( mContext, new ClayParams(), 
					new ConstructorVo( mParent.activity(), mParent.apks(), mParent.scene() ), -1 );
			itemIntent.intentId( id );
			itemIntent.title( title );
			itemIntent.date( date );
			itemIntent.description( description );
			itemIntent.imageLink( thumb );
			itemIntent.link( link );
			if ( mListener != null ) { mListener.onFeedItemLoaded( itemIntent, data ); }
		}
		catch ( Exception e ) 
		{
			// A failure building one item is logged and only that item is skipped; the exception
			// does not reach the parser.
			Util.logE( "ContactsLoaderTask.queryContacts: Failed to create contact intent :: " + e.getMessage() );
		}
	}
   
}
