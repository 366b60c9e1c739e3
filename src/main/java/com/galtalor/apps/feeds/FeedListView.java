/*
 * Loads the thumbnail bitmap for one list position on demand and stores it on the item, where
 * FeedAdapter picks it up when it draws that row.
 */
package com.galtalor.apps.feeds;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.util.BitmapUtil;
import com.galtalor.framework.util.Util;
import com.galtalor.obsidian.util.XmlUtil;
import com.galtalor.framework.view.ClaystoneListView;

public class FeedListView extends ClaystoneListView
{
	public static final int BITMAP_MIN_SIZE = 17;
	
    public FeedListView(Context context, 
							AttributeSet attrs) 
	{
        super(context, attrs);
    }

	@Override
	public void updateItemData(int position) 
	{
		// Only in-range positions run: with five items, 0 to 4 pass and 5 is ignored, and a null
		// or empty list skips everything.
		if (position >= 0 && mData !=null && mData.size() != 0 && position <= mData.size() - 1)
		{
			ClaystoneIntent mi = null;

			try 
			{
				mi = mData.get(position);
				
				String key = XmlUtil.FeedItemData.thumbnails.getName();
				
				Bundle extras = mi.getExtras();
				
				if (extras !=null)
				{
					String path = extras.getString(key);
					
			    	if (!TextUtils.isEmpty(path))
			    	{
			    		Bitmap bitmap = BitmapUtil.getImageBitmap(path, BITMAP_MIN_SIZE);
			    		
			    		// A failed decode leaves the item without a bitmap, so the adapter keeps
			    		// showing the default icon.
			    		if (bitmap !=null)
			    		{
			    			mi.setBitmap(bitmap);
			    		}
			    	}
				}
			}
			catch (Throwable e) 
			{
				Util.logE("FeedsListView.updateItemData() :: EXCEPTION :: " + e.toString());
			}
		}
	}
}
