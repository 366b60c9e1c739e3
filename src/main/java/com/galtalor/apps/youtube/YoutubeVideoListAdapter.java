/*
 * Draws the rows of the video list built by ShowFeedActivity, choosing among three layouts per
 * position. A row whose extras have moreResults "true" becomes either the loading row
 * (loadingPhase "true") or the "show more" row. Any other row uses the constructor's layout and is
 * filled with title, thumbnail, duration, author and view count. convertView is never reused, so
 * each call inflates a fresh row of the right kind. The default icon is built once in the
 * constructor.
 */
package com.galtalor.apps.youtube;

import android.content.Context;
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
import com.galtalor.framework.util.Util;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class YoutubeVideoListAdapter extends ClaystoneIntentAdapter {

	// --------------------------------------------------
	// Constructors / Finalizer
	// --------------------------------------------------
	public YoutubeVideoListAdapter(Context context, int resource, ArrayList<ClaystoneIntent> data, String iconRef) {
		super(context, resource, data);
		// iconRef names the fallback image; ShowFeedActivity passes "videos". The bitmap is shown
		// for any element that has no bitmap of its own.
		mDefaultIcon = BitmapUtil.getBitmap(context, new ClaystoneIntent(iconRef));
	}
    
    // --------------------------------------------------
    // ClaystoneIntentAdapter Methods Overrides
    // --------------------------------------------------   	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ClaystoneIntent element = mData.get(position);
		Bundle extra = element.getExtras();
		
		String moreResults = extra.getString("moreResults");
		String loadingPhase = extra.getString("loadingPhase");
		
		View view;
		LayoutInflater inflater =  (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Row kind comes only from the extras strings set by ShowFeedActivity. A missing key
		// counts as a normal video row.
		if ((moreResults != null) && (moreResults.compareTo("true") == 0)) {
			if ((loadingPhase != null) && (loadingPhase.compareTo("true") == 0)) {
				view = inflater.inflate(R.layout.youtube_list_more_results_item_loading, parent, false);
			} else {
				view = inflater.inflate(R.layout.youtube_list_more_results_item, parent, false);
			}
		} else {
			view = inflater.inflate(mLayoutId, parent, false);
		}
		
		// Any exception while filling fields is swallowed, and the partly filled row is still
		// returned.
		try {
			// Title
			TextView text = (TextView) view.findViewById(R.id.youtube_video_title);
			text.setText(element.getTitle());
			
			// Icon
			ImageView image = (ImageView) view.findViewById(R.id.youtube_video_thumbnail);
			if (image != null) {
				if (element.getBitmap() != null) {
					// A loaded thumbnail gets the theme's border drawable; the default icon is
					// shown without a background.
					image.setBackgroundDrawable(ClaystoneThemes.getInstance().getTheme().getDrawable("image_border"));
					image.setImageBitmap(element.getBitmap());
				} else {
					image.setBackgroundDrawable(null);
					image.setImageBitmap(mDefaultIcon);
				}
			}

			// Duration
			String duration = extra.getString("duration");
			
			// Duration
			TextView durationText = (TextView) view.findViewById(R.id.youtube_video_duration);
			durationText.setText(duration);
			
			// Author
			String author = extra.getString("author");
			
			// Author
			TextView authorText = (TextView) view.findViewById(R.id.youtube_video_author);
			// A missing author shows the "unknown author" string; otherwise the prefix and the
			// name are joined by a space.
			if (author == null) {
				authorText.setText(mContext.getResources().getString(R.string.video_by_unknown_author));
			} else {
				authorText.setText(mContext.getResources().getString(R.string.video_by_author_prefix) + " " + author);
			}
			
			// viewCount
			TextView viewCountText = (TextView) view.findViewById(R.id.youtube_video_viewCount);
			String viewCount = extra.getString("viewCount");
			int count = Util.parseInteger(viewCount);
			// Groups digits in thousands using the default locale's separator; for example,
			// 1234567 becomes "1,234,567" in English locales.
			final DecimalFormat df = new DecimalFormat("###,###");
			viewCount = df.format(count);
			if (viewCount == null) {
				viewCountText.setText("0" + " " + mContext.getResources().getString(R.string.video_views_label));
			} else {
				viewCountText.setText(viewCount + " " + mContext.getResources().getString(R.string.video_views_label));
			}
			
		} catch(Exception e) { /* do nothing */ }

    	return view;
	}

}
