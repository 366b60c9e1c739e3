/*
 * Builds the featured feed list from a bundled XML resource rather than from a network address.
 * loadFeed cancels any earlier connection and runs an XmlConnection over the parser from setData.
 * Each parsed entry arrives in onFeedItem and becomes a media intent that opens
 * ShowFeaturedFeedActivity, and updateItemBitmap later loads that entry's poster image as its
 * bitmap.
 */
package com.galtalor.apps.feeds;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.galtalor.R;
import com.galtalor.framework.activity.BaseLoaderActivity;
import com.galtalor.framework.main.intents.ClaystoneMediaIntent;
import com.galtalor.framework.util.BitmapUtil;
import com.galtalor.framework.util.Util;
import com.galtalor.obsidian.util.XmlUtil;
import com.galtalor.framework.util.connection.AsyncConnection;
import com.galtalor.framework.util.connection.AsyncConnectionInfo;
import com.galtalor.framework.util.connection.XmlConnection;

public class LoadFeaturedFeedsActivity extends BaseLoaderActivity 
{
	@Override
	protected void setData()
	{
		mData = getResources().getXml(R.xml.featured_feeds);
	}

	@Override
	protected void loadFeed() 
	{
		// Cancel if any connection is running
		if (mConnection !=null)
		{
			mConnection.cancel(true);
		}
	    // A single request with no URL, since the XML data is handed to XmlConnection directly.
	    AsyncConnectionInfo[] connectionDetails = new AsyncConnectionInfo[] 
    	{
				new AsyncConnectionInfo(null, AsyncConnection.Methods.get, null, null, null, null),
    	};
    	
		mConnection = new XmlConnection(mData);
		mConnection.setConnectionListener(this);
		mConnection.execute(connectionDetails);
	}
	
    @Override
	protected void updateItemBitmap(int index)
	{
    	try
    	{
	    	// The cast holds for entries added by onFeedItem, which creates only
	    	// ClaystoneMediaIntent objects; a failed cast is logged like any other error.
	    	ClaystoneMediaIntent claystoneMediaIntent = (ClaystoneMediaIntent)mIntentList.get(index);
	    	
	    	String path = claystoneMediaIntent.mPoster;
	    	
	    	// The poster path replaces the icon id so that BitmapUtil.getBitmap loads the poster
	    	// and not the feed icon.
	    	claystoneMediaIntent.setIconId(path);
	    	
	    	Bitmap bitmap = BitmapUtil.getBitmap(LoadFeaturedFeedsActivity.this, claystoneMediaIntent);
    	
	    	claystoneMediaIntent.setBitmap(bitmap);
	    	
	    	Util.logPM("LoadFeaturedFeedsActivity :: Loaded - " + claystoneMediaIntent.mPoster + "(" + claystoneMediaIntent.getBitmap() + ")");
    	}
    	catch (Exception e) 
    	{
			Util.logE("Error: LoadFeaturedFeedsActivity.updateItemBitmap() :: EXCEPTION :: " + e.getMessage());
		}
	}

	@Override
	public void onFeedItem(XmlUtil xmlUtilInstance, Bundle item)
	{
		try
		{
			if (mConnection ==null || !mConnection.isCancelled())
			{
				ClaystoneMediaIntent mi = new ClaystoneMediaIntent();
				
				String className  = ShowFeaturedFeedActivity.class.getName();
				
				mi.setClassName(className);
				
				mi.setId(item.getString("id"));
				
				mi.setTitle(item.getString("title"));
				
				mi.setPath(item.getString("path"));

				mi.setIconId(item.getString("iconId"));
				
				// The flag goes into the bundle before putExtras, so it travels with the item's
				// other fields to the feed screen.
				item.putString("useCountryCode", "true");

				mi.putExtras(item);
				
				mi.mPoster = item.getString("poster");
		
				mIntentList.add(mi);
			}
		}
		catch(Throwable e)
		{	
			Util.logE("youtube.LoadFeaturedFeedsActivity.onFeeditem() :: EXCEPTION:" + e.toString());
		}
		
	}
}
