package com.galtalor.obsidian.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galtalor.R;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.util.XmlUtil;
import com.galtalor.obsidian.view.AddFeedDialog;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.UUID;

/**
 * This activity manages custom rss and google feeds.
 * 
 */
public class CustomFeedsActivity extends ClayOptionsMenuActivity implements View.OnClickListener, AddFeedDialog.AddFeedDialogListener
{
	/** Flag to check whether something was modified*/
	private boolean mIsDirty                       = false;

	/** List of custom feeds */
	private ArrayList<FeedVo> mFeeds;

	/** ListView control*/
	private ListView mListView;

	/** List adapter */
	private FeedAdapter mAdapter;

	/**
	 * The two layouts work as the add buttons. onClick tells them apart by identity to decide
	 * whether the new feed is a Google feed.
	 */
	private LinearLayout mCustomFeed;
	private LinearLayout mCustomGoogleFeed;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		try
		{
			// Set the android layout
			setContentView(R.layout.custom_feeds_activity);

			// Load custom feeds
			mFeeds = new ArrayList<FeedVo>();
			// Feeds are loaded before the adapter is built. The adapter is handed this same list,
			// so later changes to mFeeds appear after notifyDataSetChanged.
			loadCustomFeeds();

			// Instantiate the list controls
			mListView = (ListView) findViewById(R.id.feedList);
			mAdapter = new FeedAdapter(this, mFeeds);
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					FeedVo selectedFeed = mAdapter.getItem(position);

					// Launch feed edit dialog
					if(null != selectedFeed)
					{
						AddFeedDialog dlg = new AddFeedDialog(CustomFeedsActivity.this, selectedFeed,
								selectedFeed.google());
						dlg.setAddFeedDialogListener(CustomFeedsActivity.this);
						dlg.show();
					}
				}
			});

			// Instantiate the button controls
			mCustomFeed = (LinearLayout) findViewById(R.id.feedLayout);
			mCustomGoogleFeed = (LinearLayout) findViewById(R.id.googleLayout);
			mCustomFeed.setOnClickListener(this);
			mCustomGoogleFeed.setOnClickListener(this);
		}
		catch(Throwable e)
		{
			Util.logE("CustomFeedsActivity.onCreate :: Exception " + e.getMessage());
		}
	}

	public void onClick(View v)
	{
		try
		{
			// Processing the add feed/google feed
			if(v == mCustomFeed || v == mCustomGoogleFeed)
			{
				// A null feed opens the dialog in add mode. The Google flag is true only when the
				// Google layout was tapped.
				AddFeedDialog dlg = new AddFeedDialog(CustomFeedsActivity.this, null, v != mCustomFeed);
				dlg.setAddFeedDialogListener(this);
				dlg.show();
			}
		}
		catch(Throwable e)
		{
			Util.logE("CustomFeedsActivity.onClick :: Exception " + e.getMessage());
		}
	}

	/**
	 * The feeds are saved and the result is set before super.onBackPressed finishes the activity.
	 * A result set after finishing would not reach the caller.
	 */
	@Override
	public void onBackPressed()
	{
		processCustomFeeds();

		super.onBackPressed();
	}

	public void onFeedAdded(Dialog dlg, String title, String url, String keywords, boolean isGoogle)
    {
	    try
        {
        	// Validates if the fields are empty
        	if(TextUtils.isEmpty(title) || TextUtils.isEmpty(url))
        	{
    			Util.showMessage(this, this.getString(R.string.custom_feed_empty_fields));
        	}
        	else
        	{
            	// Validates if the url is valid
        		if(isGoogle == false && XmlUtil.getValidUrl(url, false) == null)
        		{
        	        Util.showMessage(this, this.getString(R.string.custom_feed_invalid_url));
        		}
        		else
        		{
        			// The new feed gets a fresh random id. Nothing is written to preferences until
        			// back is pressed.
        			mFeeds.add(new FeedVo(title, url, keywords, isGoogle));
        			mAdapter.notifyDataSetChanged();
        			mIsDirty = true;

        			dlg.dismiss();
        		}
        	}
        }
        catch(Throwable e)
        {
            Util.logE("CustomFeedsActivity.onFeedAdded :: Exception " + e.getMessage());
        }
    }

	public void onFeedEdited(Dialog dlg, String title, String url, String keywords, boolean isGoogle, String id)
    {
	    try
        {
        	// Validates if the fields are empty
        	if(TextUtils.isEmpty(title) || TextUtils.isEmpty(url))
        	{
    			Util.showMessage(this, this.getString(R.string.custom_feed_empty_fields));
        	}
        	else
        	{
            	// Validates if the url is valid
        		if(isGoogle == false && XmlUtil.getValidUrl(url, false) == null)
        		{
        	        Util.showMessage(this, this.getString(R.string.custom_feed_invalid_url));
        		}
        		else
        		{
        			// Modifies the feed list
        			for(FeedVo feed : mFeeds)
        			{
        				// There is no break, so every feed with this id is updated. Ids come from
        				// random UUIDs, so a match is normally unique.
        				if(TextUtils.equals(feed.id(), id))
        				{
        					feed.title(title);
        					feed.url(url);
        					feed.google(isGoogle);
        					feed.keywords(keywords);
        				}
        			}

        			mAdapter.notifyDataSetChanged();
        			mIsDirty = true;

        			dlg.dismiss();
        		}
        	}
        }
        catch(Throwable e)
        {
            Util.logE("CustomFeedsActivity.onFeedAdded :: Exception " + e.getMessage());
        }
    }

	/**
	 * Unlike add and edit, removal deletes the preference key right away, because the save on back
	 * only writes keys and never deletes them.
	 */
	public void onFeedRemoved(Dialog dlg, String id)
    {
	    try
        {
			// Removes feed from list to refresh and saves in preferences
			String prefString = this.getString(R.string.customFeedPrefix);

			// Gets the preferences
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = preferences.edit();

			// Removes the selected item
			for (FeedVo feed : mFeeds)
			{
				if(TextUtils.equals(feed.id(), id))
				{
					// The break below is needed because iterating on after removing from the list
					// would throw ConcurrentModificationException.
					mFeeds.remove(feed);

					// This key format must match the one used in processCustomFeeds.
					String prefKey = prefString + "_" + feed.id();
					editor.remove(prefKey);
					break;
				}
			}

			editor.commit();

			mAdapter.notifyDataSetChanged();
			mIsDirty = true;

			dlg.dismiss();
        }
        catch(Throwable e)
        {
            Util.logE("CustomFeedsActivity.onFeedRemoved :: Exception " + e.getMessage());
        }
    }

	/**
	 * Loads custom feeds
	 */
	private void loadCustomFeeds()
	{
		try
		{
			mFeeds.clear();

			String prefString = this.getString(R.string.customFeedPrefix);

			// Iterates over all the preferences to find custom keys
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			Map<String, ?> map = preferences.getAll();
			Set<String> keys = map.keySet();
			for (String key : keys)
			{
				// This matches any key that contains the prefix anywhere, not only at the start.
				// Other preferences must not contain it, or they load as feeds.
				if (key.contains(prefString) == true)
				{
					// The id is taken as everything after the first underscore in the key. The
					// prefix must contain no underscore, or the id will not match the saved key.
					mFeeds.add(new FeedVo(key, map.get(key).toString()));
				}
			}
		}
		catch(Throwable e)
		{
			Util.logE("CustomFeedsActivity.loadCustomFeeds :: Exception " + e.getMessage());
		}
	}

	/**
	 * Sets the activity result and saves the custom feeds, if modified
	 */
	private void processCustomFeeds()
	{
		// Bundle the result
		Bundle bundle = new Bundle();
		// The caller reads "dirty" to learn whether the feed list changed.
		bundle.putBoolean("dirty", mIsDirty);

		// Create a new intent to hold this information
		Intent resultIntent = new Intent();
		resultIntent.putExtras(bundle);
		setResult(RESULT_OK, resultIntent);

		// Processing feed, if dirty
		if(mIsDirty)
		{
			// Prefix key for the custom feed
			String prefString = this.getString(R.string.customFeedPrefix);

			// Gets the preferences
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = preferences.edit();

			// Saves the list
			for (FeedVo feed : mFeeds)
			{
				String prefKey = prefString + "_" + feed.id();
				String prefValue = Util.escapeField(feed.title()) + "|" +
		                       	   Util.escapeField(feed.url()) + "|" +
								   feed.google() +
								   (feed.google() ? "|" + Util.escapeField(feed.keywords() == null ? "" : feed.keywords()) : "");
				// Only put is called here. Keys of removed feeds are deleted in onFeedRemoved.
				editor.putString(prefKey, prefValue);
			}

			// Saves the changes
			editor.commit();
		}
	}
	
	/**
	 * This is a container class for a feed
	 * */
	public final class FeedVo
	{
		/** Unique identifier for the feed */
		private String mId;

		/** Title of the feed */
		public String mTitle;

		/** Url for the feed */
		public String mUrl;
		
		/** Google custom search feed */
		private boolean mGoogle;
		
		/** Keywords for google feed */
		public String mKeywords;
		
		/**
		 * Returns the title for this feed
		 * 
		 * @return Returns the title for this feed
		 */
		public String title()
		{
			return mTitle;
		}
		
		/**
		 * Sets the title for this feed
		 * 
		 * @param title Title to be set
		 */
		public void title(String title)
		{
			mTitle = title;
		}
		
		/**
		 * Returns the url for this feed
		 * 
		 * @return Returns the url for this feed
		 */
		public String url()
		{
			return mUrl;
		}
		
		/**
		 * Sets the url for this feed
		 * 
		 * @param url Url to be set
		 */
		public void url(String url)
		{
			mUrl = url;
		}
		
		/**
		 * Returns if the feed is a google search feed
		 * 
		 * @return Returns if the feed is a google search feed
		 */
		public boolean google()
		{
			return mGoogle;
		}
		
		/**
		 * Sets if the feed is a google search feed
		 * 
		 * @param isGoogle Indicates if the feed is a google search feed
		 */
		public void google(boolean isGoogle)
		{
			mGoogle = isGoogle;
		}

		/**
		 * Returns the keywords for this feed
		 * 
		 * @return Returns the Keywords for this feed
		 */
		public String keywords()
		{
			return mKeywords;
		}

		/**
		 * Sets the keywords for this feed
		 * 
		 * @param keywords Keywords to be set
		 */
		public void keywords(String keywords)
		{
			mKeywords = keywords;
		}

		/**
		 * Returns the id for this feed
		 * 
		 * @return Returns the id for this feed
		 */
		public String id()
		{
			return mId;
		}
		
		/**
		 * FeedVo constructor
		 * 
		 * @param title Title of the feed
		 * @param url Feed url
		 * @param keywords Keywords for the google feed
		 * @param isGoogle Indicates whether the feed is a google search feed
		 */
		public FeedVo(String title, String url, String keywords, boolean isGoogle)
		{
			mTitle = title;
			mUrl = url;
			mGoogle = isGoogle;
			mKeywords = keywords;

			// Generates the unique id
			mId = UUID.randomUUID().toString();
		}

		/**
		 * FeedVo constructor
		 * 
		 * @param key Preference key
		 * @param value Value of the key
		 */
		public FeedVo(String key, String value)
		{
			try
			{
				// Any parse failure is swallowed. The fields read so far are kept, the rest stay
				// null or false, and the feed is still added to the list.
				mId = key.substring(key.indexOf("_") + 1);

				// The fields are stored with Util.escapeField, so no "|" inside a title or url
				// splits it. StringTokenizer skips empty tokens, so a Google feed with empty
				// keywords runs out of tokens, and its keywords stay null.
				StringTokenizer st = new StringTokenizer(value, "|");
				mTitle = Util.unescapeField(st.nextToken());
				mUrl = Util.unescapeField(st.nextToken());
				mGoogle = Util.parseBoolean(st.nextToken());

				if(mGoogle)
					mKeywords = Util.unescapeField(st.nextToken());
			}
			catch (Throwable e)
			{
			}
		}
		
		@Override
		public String toString()
		{
			String output = "FeedVo :: " + id() + "\n";
			output += "         " + title() + "\n";
			output += "         " + url() + "\n";
			output += "         " + google() + "\n";
			output += "         " + keywords()+ "\n";

			return output;
		}
    }
	
	/** This class provides bindings between feed vo and the feed list view */
	private class FeedAdapter extends ArrayAdapter<FeedVo>
	{
		/** Data representing the view */
		protected ArrayList<FeedVo> mData;

		/**
		 * Constructor
		 * 
		 * @param context Activity context
		 * @param data ArrayList containing view data
		 */
		public FeedAdapter(Context context, ArrayList<FeedVo> data)
		{
			// The resource id is 0 because getView inflates its own layout.
			super(context, 0, data);
			mData = data;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// To inflate the view
			LayoutInflater inflater =
				(LayoutInflater) CustomFeedsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Recycled rows are reused as is, and only the title is overwritten.
			if (convertView == null)
					convertView = inflater.inflate(R.layout.custom_feed_item, null);

			FeedVo feed = mData.get(position);

			// Selects the holding data
			TextView title = (TextView) convertView.findViewById(R.id.title);

			// Displays the feed title
			if (feed != null && null != title)
			{
				title.setText(feed.title());
			}

			return convertView;

		}
	}
}
