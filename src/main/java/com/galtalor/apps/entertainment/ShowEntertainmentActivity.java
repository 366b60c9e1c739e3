/*
 * Builds the list of movie entries for a feed screen, each entry a ClaystoneMediaIntent that opens
 * ShowPosterActivity. setData picks a bundled XML resource, and loadFeed starts an async
 * connection on it with this activity as listener. Parsed items arrive in onFeedItem, which shapes
 * them as YouTube or market-rental entries and adds them to mIntentList. updateItemBitmap later
 * fills the icon for one entry. mLocalFeed and mMarketRentals never change in this class, so the
 * featured-movies resource read through YoutubeConnection is the path taken.
 */
package com.galtalor.apps.entertainment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.galtalor.R;
import com.galtalor.framework.activity.BaseLoaderActivity;
import com.galtalor.framework.main.intents.ClaystoneMediaIntent;
import com.galtalor.framework.util.BitmapUtil;
import com.galtalor.framework.util.Util;
import com.galtalor.obsidian.util.XmlUtil;
import com.galtalor.framework.util.connection.AsyncConnection;
import com.galtalor.framework.util.connection.AsyncConnectionInfo;
import com.galtalor.framework.util.connection.XmlConnection;
import com.galtalor.framework.util.connection.YoutubeConnection;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;

public class ShowEntertainmentActivity extends BaseLoaderActivity {
	public static final String ENTERTAINMENT = "Entertainment";

	/* 
	 * Local data fields 
	 */
	private String mPath = null;
	/**
	 * Picks a bundled resource in setData, and in updateItemBitmap a poster looked up locally
	 * rather than loaded by getImageBitmap.
	 */
	private boolean mLocalFeed = true;
	/**
	 * Picks the parser, the resource and the kind of entry built for each item.
	 */
	private boolean mMarketRentals = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("Open Feed", mPath);
		// Logs a timed Flurry event whose parameter holds the feed path.
		FlurryAgent.logEvent(ENTERTAINMENT, parameters, true);
	}
	
	@Override
	protected void setData() {
		Intent intent = getIntent();
		// The launching intent must carry extras; getExtras() returns null otherwise and this line
		// throws.
		mPath = intent.getExtras().getString("path");
		
		if (mLocalFeed) {
			if (mMarketRentals) {
				mData = R.xml.top_market_rentals;
			}
			else {
				mData = R.xml.featured_movies;
			}
		}
	}
	
	@Override
	protected void loadFeed() {
		// Cancels an earlier load first, so that onFeedItem's isCancelled check drops its late
		// items.
		if (mConnection != null) {
			mConnection.cancel(true);
		}
		mConnection = mMarketRentals ? new XmlConnection(mData) : new YoutubeConnection(mData);
		mConnection.setConnectionListener(this);
		// Only the GET method is given, since the feed source is the resource id passed to the
		// constructor.
		mConnection.execute(new AsyncConnectionInfo(null, AsyncConnection.Methods.get, null, null, null, null));
	}
	
	@Override
	protected void updateItemBitmap(int index) {
		try {
			// A bad index or an entry of another type throws here; the catch logs it and leaves
			// that entry without a bitmap.
			ClaystoneMediaIntent intentVO = (ClaystoneMediaIntent) mIntentList.get(index);
			if (mLocalFeed) {
				// For local feeds, the poster string serves as the icon id that
				// BitmapUtil.getBitmap resolves.
				String iconId = intentVO.mPoster;
				intentVO.setIconId(iconId);
				intentVO.setBitmap(BitmapUtil.getBitmap(this, intentVO));
			}
			else {
				intentVO.setBitmap(BitmapUtil.getImageBitmap(intentVO.mPoster));
			}
			Util.logPM("ShowEntertainmentActivity :: Loaded - "+ intentVO.mPoster +"("+ intentVO.getBitmap() +")");
		} 
		catch (Exception e) {
			Util.logE("Error: ShowEntertainmentActivity.updateItemBitmap() :: EXCEPTION :: " + e.getMessage());
		}
	}
	
	@Override
	public void onFeedItem(XmlUtil xml, Bundle itemData) {
		try {
			// A null connection still lets items through; only a cancelled one blocks them.
			if ((mConnection == null) || (!mConnection.isCancelled())) {
				if (mMarketRentals) {
					processMarketRental(itemData);
				}
				else {
					processYouTube(itemData);
				}
			}
		} 
		catch (Throwable t) {
			// Any failure in one item is logged and not rethrown.
			Util.logE("ShowEntertainmentActivity.onFeeditem() :: EXCEPTION:"+t.toString());
		}
	}

	private void processYouTube(Bundle itemData) {
		/*
		 * Convert duration to minutes and seconds
		 */
		String duration = itemData.getString("duration");
		// Example: duration "125" gives minutes "2" and seconds "5", padded to "05" below, stored
		// as "2:05".
		String minutes = String.valueOf(Util.parseInteger(duration)/60);
		String seconds = String.valueOf(Util.parseInteger(duration)%60);
		if (Util.parseInteger(seconds)<10)  {
			seconds = "0"+seconds;
		}
		
		String link = null;
		itemData.putString("youtube", "true");
		itemData.putString("moreResults", "false");
		itemData.putString("duration", minutes+":"+seconds);
		
		String low = null;
		if (!TextUtils.isEmpty(itemData.getString("lowQualityLink"))) {
			// Only the first of a comma-separated list of links is kept; the high-quality link
			// wins over the low one, and with neither the path stays null.
			low = itemData.getString("lowQualityLink").split(",")[0];
		}
		String high = null;
		if (!TextUtils.isEmpty(itemData.getString("highQualityLink"))) {
			high = itemData.getString("highQualityLink").split(",")[0];
		}
		if (!TextUtils.isEmpty(high)) {
			link = high;
		}
		else if (!TextUtils.isEmpty(low)) {
			link = low;
		}
		
		ClaystoneMediaIntent item = new ClaystoneMediaIntent();
		item.setClassName("com.galtalor.apps.entertainment.ShowPosterActivity");
		item.setStackId("FEATURED_MOVIES");
		item.setId(itemData.getString("id"));
		item.setTitle(itemData.getString("title"));
		item.setPath(link);
	
		// Copies the extras after the duration rewrite, so the poster screen receives the "m:ss"
		// form and the youtube and moreResults flags.
		item.putExtras(itemData);
		item.mDirector = itemData.getString("director");
		item.mActor = itemData.getString("actor");
		item.mWriter = itemData.getString("writer");
		item.mProducer = itemData.getString("producer");
		item.mReleased = itemData.getString("released");
		item.mRated = itemData.getString("rated");
		item.mDescription = itemData.getString("description");
		item.mRuntime = itemData.getString("duration");
		item.mRating = itemData.getString("averageRating");
		item.mVotes = itemData.getString("numRaters");
		
		if (!TextUtils.isEmpty(itemData.getString("poster"))) {
			// Only the first comma-separated poster value is used.
			item.mPoster = itemData.getString("poster").split(",")[0]; 
		}
		mIntentList.add(item);
	}
	
	private void processMarketRental(Bundle itemData) {
		// ShowPosterActivity reads this "market" flag to open the entry's path instead of a
		// YouTube link.
		itemData.putBoolean("market", true);
		
		ClaystoneMediaIntent item = new ClaystoneMediaIntent();
		item.setClassName("com.galtalor.apps.entertainment.ShowPosterActivity");
		item.setStackId("FEATURED_MOVIES");
		item.setId(itemData.getString("id"));
		item.setTitle(itemData.getString("title"));
		item.setPath("market://details?id=movie-" + item.getId());
	
		item.putExtras(itemData);
		item.mRating = itemData.getString("averageRating");
		item.mPoster = itemData.getString("poster");
		mIntentList.add(item);
	}
}
