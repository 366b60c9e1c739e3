/*
 * Binds each feed item to a row: the title, description and date come from the item's extras, and
 * the image is either the thumbnail bitmap already stored on the item or a default icon. The
 * default icon is decoded once in the constructor and shared by all rows without a thumbnail.
 * FeedListView fills in item bitmaps separately, so a row swaps icon for thumbnail only when it is
 * bound again.
 */
package com.galtalor.apps.feeds;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtalor.R;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.main.intents.ClaystoneIntentAdapter;
import com.galtalor.framework.util.BitmapUtil;
import com.galtalor.framework.util.ClaystoneThemes;
import com.galtalor.obsidian.util.XmlUtil;

import java.util.ArrayList;

public class FeedAdapter extends ClaystoneIntentAdapter 
{
	public FeedAdapter(Context context, 
							int textViewResourceId, 
							ArrayList<ClaystoneIntent> objects, 
							String iconId) 
	{
		super(context, textViewResourceId, objects);
		
		// Decoded once per adapter from the given icon id, so getView never loads it per row.
		mDefaultIcon =  BitmapUtil.getBitmap(context, new ClaystoneIntent(iconId));
	}

	@Override
	public View getView(int position, 
								View convertView, 
								ViewGroup parent) 
	{
		View v = convertView;

		// Recycled rows skip inflation; new rows are inflated from the constructor's layout id
		// without being attached to the parent.
		if (v == null) 
		{
			LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(mLayoutId, parent, false); 
		}
		
    	ClaystoneIntent mi = mData.get(position);
    	Bundle extras = mi.getExtras();
    	
	    TextView title =  (TextView)v.findViewById(R.id.title);
	    TextView description =  (TextView)v.findViewById(R.id.description);
	    ImageView iconView = (ImageView)v.findViewById(R.id.image);
	    TextView dateTime =  (TextView)v.findViewById(R.id.dateTime);
	    
	    title.setText(extras.getString(XmlUtil.FeedItemData.titles.getName()));
	    description.setText(extras.getString(XmlUtil.FeedItemData.descriptions.getName()));
	    dateTime.setText(extras.getString(XmlUtil.FeedItemData.dates.getName()));
	    
	    Bitmap loadedBitmap = mi.getBitmap();

	    // Show the loaded thumbnail with a border, otherwise the default icon
	    if (loadedBitmap !=null)
	    {
	    	iconView.setBackgroundDrawable(ClaystoneThemes.getInstance().getTheme().getDrawable("image_border"));
	    	
	    	iconView.setImageBitmap(loadedBitmap);
	    }
	    else
	    {
	    	// The background is cleared because a recycled row may still carry the border from an
	    	// earlier thumbnail row.
	    	iconView.setBackgroundDrawable(null);
	    	
	    	iconView.setImageBitmap(mDefaultIcon);
	    }
	    
	    return v;
	}
}
