/*
 * Loads the top-level Google Play menu from the bundled google_play XML resource. It lists one
 * stack-loader entry for each feed item whose content is available. updateItemBitmap later fills
 * in each entry's poster image by position.
 */
package com.galtalor.apps.googleplay;

import android.os.Bundle;

import com.galtalor.R;
import com.galtalor.framework.activity.BaseLoaderActivity;
import com.galtalor.framework.main.intents.ClaystoneMediaIntent;
import com.galtalor.framework.util.BitmapUtil;
import com.galtalor.framework.util.Util;
import com.galtalor.obsidian.util.XmlUtil;

public class LoadRootActivity extends BaseLoaderActivity
{
	@Override
	protected void setData()
	{
		mData = R.xml.google_play;
	}

	@Override
	protected void updateItemBitmap(int position)
	{
		try
		{
			ClaystoneMediaIntent intent = (ClaystoneMediaIntent) mIntentList.get(position);

			String poster = intent.mPoster;
			intent.setIconId(poster);

			intent.setBitmap(BitmapUtil.getBitmap(this, intent));

			Util.logPM("LoadGooglePlayActivity :: Loaded - " + intent.mPoster + "(" + intent.getBitmap() + ")");
		}
		catch (Exception exception)
		{
			Util.logE("Error: LoadGooglePlayActivity.updateItemBitmap() :: EXCEPTION :: " + exception.getMessage());
		}
	}

	@Override
	public void onFeedItem(XmlUtil xmlUtil, Bundle bundle)
	{
		try
		{
			// Items that arrive after the connection was cancelled are dropped.
			if (mConnection != null && mConnection.isCancelled())
			{
				return;
			}

			ClaystoneMediaIntent claystoneIntent = new ClaystoneMediaIntent();

			String shortcutId = bundle.getString("shortcutId");

			// use the shortcut id as the item id when present
			if (shortcutId != null && shortcutId.length() > 0)
			{
				claystoneIntent.setId(shortcutId);
			}
			else
			{
				String id = bundle.getString("id");
				claystoneIntent.setId(id);
			}

			String className = bundle.getString("className");
			claystoneIntent.setTitle(bundle.getString("title"));
			claystoneIntent.setClassName(className);
			claystoneIntent.setPath(bundle.getString("path"));
			claystoneIntent.setStackId(bundle.getString("stackId"));
			claystoneIntent.setType(104);

			// The flag is set before putExtras so that it becomes part of the extras the intent
			// carries.
			bundle.putString("isStackLoader", "true");

			claystoneIntent.putExtras(bundle);

			claystoneIntent.mPoster = bundle.getString("poster");

			// Each entry is built in full but added only when Util.isGoogleContentAvailable
			// accepts its class name; other entries are skipped without logging.
			if (Util.isGoogleContentAvailable(this, className) )
			{
				mIntentList.add(claystoneIntent);
			}
		}
		catch (Throwable exception)
		{
			Util.logE("LoadGooglePlayActivity.onFeeditem() :: EXCEPTION:" + exception.toString());
		}
	}

}
