/*
 * Shows a list of feeds by title only, backed by an ArrayAdapter over ClaystoneIntent items.
 * getView creates a row only when no recycled view is passed in. A new row is a LinearLayout with
 * the item layout inflated into it, and each call then sets that row's title text from the feed at
 * its position.
 */
package com.galtalor.apps.youtube;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtalor.R;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.util.Util;

import java.util.ArrayList;

/**
 * The Class YoutubeFeedListAdapter.
 */
public class YoutubeFeedListAdapter extends ArrayAdapter<ClaystoneIntent> {
	
    // --------------------------------------------------
    // Variables
    // --------------------------------------------------
	private int mResource;
	private final Context mContext;
	private final ArrayList<ClaystoneIntent> mFeedList;
    
    // --------------------------------------------------
    // Constructors / Finalizer
    // --------------------------------------------------    
    /**
     * Instantiates a new youtube feed list adapter.
     *
     * @param context the context
     * @param textViewResourceId the text view resource id
     * @param feeds the feeds
     */
    public YoutubeFeedListAdapter(Context context, int textViewResourceId, ArrayList<ClaystoneIntent> feeds) {
    	super(context, textViewResourceId, feeds);
    	mResource = textViewResourceId;
    	mContext = context;
    	// Keeps the same list that was handed to the ArrayAdapter, so getView reads the items the
    	// adapter manages.
    	mFeedList = feeds;
    }

    // --------------------------------------------------
    // Public Methods
    // --------------------------------------------------    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	View v = convertView;
    	final ClaystoneIntent feed = mFeedList.get(position);
    	if (v == null) {
    		// The item layout is inflated into this wrapper with attachToRoot true, so the
    		// returned row is the LinearLayout, not the layout's own root.
    		v = new LinearLayout(getContext());
        	LayoutInflater vi;
        	vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	vi.inflate(mResource, (LinearLayout) v, true);
        }
    	
       	final TextView feedTitle = (TextView) v.findViewById(R.id.youtube_feed_title);
       	// Recycled rows keep their inflated layout, and only the title text is replaced.
       	feedTitle.setText(Util.getDisplayTitle(feed.getTitle()));
        return v;
    }
}
