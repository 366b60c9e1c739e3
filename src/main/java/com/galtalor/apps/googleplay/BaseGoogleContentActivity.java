/*
 * Loads a Google Play content feed and turns each feed item into a media intent that opens a
 * poster screen. setData picks the feed source from the launching intent's "path" extra, and
 * onFeedItem builds one list entry per parsed item. updateItemBitmap later fetches each entry's
 * poster image by position. Subclasses change only which poster activity the entries open, through
 * getPosterClass.
 */
package com.galtalor.apps.googleplay;

import android.content.Intent;
import android.os.Bundle;

import com.galtalor.framework.activity.BaseLoaderActivity;
import com.galtalor.framework.main.intents.ClaystoneMediaIntent;
import com.galtalor.framework.util.BitmapUtil;
import com.galtalor.framework.util.Util;
import com.galtalor.obsidian.util.XmlUtil;

public class BaseGoogleContentActivity extends BaseLoaderActivity
{
	@Override
	protected void setData()
	{
		try
		{
			Intent intent = getIntent();

			Bundle bundle = intent.getExtras();

			if (bundle != null)
			{
				String path = bundle.getString("path");

				if (path != null)
				{
					// A path with a web scheme is kept as a URL string. Any other path is looked
					// up as the name of an XML resource in this package, so "feed" resolves to the
					// id of res/xml/feed, or to 0 when no such resource exists.
					if (path.contains("http://") || path.contains("https://"))
					{
						mData = path;
					}
					else
					{
						mData = getResources().getIdentifier(path, "xml", getPackageName());
					}
				}
			}
		}
		catch (Exception exception)
		{
			Util.logE("Error: LoadContentActivity.setData() :: EXCEPTION :: " + exception.getMessage());
		}
	}

	@Override
	protected void updateItemBitmap(int position)
	{
		try
		{
			ClaystoneMediaIntent intent = (ClaystoneMediaIntent) mIntentList.get(position);

			// The poster URL saved by onFeedItem is set as the icon id before BitmapUtil.getBitmap
			// reads the intent.
			String poster = intent.mPoster;
			intent.setIconId(poster);

			intent.setBitmap(BitmapUtil.getBitmap(this, intent));

			Util.logPM("LoadContentActivity :: Loaded - " + intent.mPoster + "(" + intent.getBitmap() + ")");
		}
		catch (Exception exception)
		{
			Util.logE("Error: LoadContentActivity.updateItemBitmap() :: EXCEPTION :: " + exception.getMessage());
		}
	}

	protected String getPosterClass()
	{
		return "com.galtalor.apps.entertainment.ShowPosterActivity";
	}

	@Override
	public void onFeedItem(XmlUtil xmlUtil, Bundle bundle)
	{
		try
		{
			bundle.putBoolean("market", true);

			ClaystoneMediaIntent claystoneIntent = new ClaystoneMediaIntent();
			claystoneIntent.setClassName(getPosterClass());
			claystoneIntent.setId(bundle.getString("id"));
			claystoneIntent.setTitle(bundle.getString("title"));
			// The item id doubles as the path, which is passed on below as the intent data.
			claystoneIntent.setPath(claystoneIntent.getId());
			claystoneIntent.mRating = bundle.getString("averageRating");

			claystoneIntent.mPoster = bundle.getString("poster");

			// Add parameters
			bundle.putString("shortcutId", "1812_" + claystoneIntent.getId());
			claystoneIntent.setType(102);
			bundle.putString("isImplicitIntent", "true");
			bundle.putString("intentData", claystoneIntent.getPath());
			bundle.putString("intentAction", Intent.ACTION_VIEW);

			// Extras are attached last so that every key added above travels with the intent.
			claystoneIntent.putExtras(bundle);

			mIntentList.add(claystoneIntent);
		}
		catch (Throwable exception)
		{
			Util.logE("LoadContentActivity.onFeeditem() :: EXCEPTION:" + exception.toString());
		}
	}
}
