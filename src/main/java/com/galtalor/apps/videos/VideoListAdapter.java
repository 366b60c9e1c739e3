/*
 * Builds list rows for video ClaystoneIntents, filling each row's title, thumbnail, duration and
 * author from the intent and its extras. A row passed in as convertView is reused; otherwise a new
 * LinearLayout is created and the given layout resource is inflated into it.
 */
package com.galtalor.apps.videos;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtalor.R;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.util.BitmapUtil;

import java.util.ArrayList;

public class VideoListAdapter extends ArrayAdapter<ClaystoneIntent>
{
    private final ArrayList<ClaystoneIntent> mVideoList;
    private final Context mContext;
    private int mResource;
    
    public VideoListAdapter(Context context, int textViewResourceId, ArrayList<ClaystoneIntent> videos)
    {
        super(context, textViewResourceId, videos);
        mContext = context;
        mVideoList = videos;
        // Kept so getView can inflate the same row layout that was passed to the ArrayAdapter
        // constructor.
        mResource = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
    	ClaystoneIntent uiIntent  = mVideoList.get(position);    	
    	Bundle extras = uiIntent.getExtras();	
        
        LinearLayout rowView;
        
        if(convertView == null)
        {
            rowView = new LinearLayout(getContext());
            String service = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(service);
            // With attachToRoot set to true, the inflated layout becomes a child of rowView, and
            // the findViewById calls below search inside that wrapper.
            inflater.inflate(mResource, rowView, true);
        }
        else
            rowView = (LinearLayout)convertView;
               
        //set video title
        TextView text = (TextView)rowView.findViewById(R.id.video_title); 
        text.setText(uiIntent.getTitle()); 

        //set video thumbnail
    	ImageView imageView = (ImageView) rowView.findViewById(R.id.video_thumbnail);
		imageView.setWillNotCacheDrawing(true);

		if(imageView != null)
		{
			// Thumbnail fallback: the media store bitmap for the intent, otherwise the generic
			// "videos" icon.
			Bitmap bitmap = BitmapUtil.getMediaStoreBitmap(mContext, uiIntent);
			
			if(bitmap != null)
				imageView.setImageBitmap(bitmap);
			else
				imageView.setImageBitmap(BitmapUtil.getBitmap(mContext, new ClaystoneIntent("videos")));	
		}
        
        //set duration
		String duration = extras.getString("duration");
		text = (TextView)rowView.findViewById(R.id.video_duration);
		text.setText(duration);

        //set author
		String author = extras.getString("author");
		text = (TextView)rowView.findViewById(R.id.video_author);
		// The author text is only set when the extra is present; a null author clears the
		// field.
		if(author != null)
			text.setText("by " + author);
		else
			text.setText("");
		
        return rowView;
    }
}
