/*
 * Shows a fixed list of YouTube feed entries and a keyword search box, and opens ShowFeedActivity
 * for the chosen feed or search. load() builds one ClaystoneIntent per feed, each pointing at a
 * base feed URL followed by query parameters, and its maximum-result and safe-search values come
 * from two preferences. onCreate reads those preferences into static fields and calls load().
 * Preference changes and memory cleanup call load() again to rebuild the list. Every handler sends
 * OutOfMemoryError to the Stabilizer's memory handler and other failures to its fatal handler,
 * except in onDestroy, where they are only reported.
 */
package com.galtalor.apps.youtube;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.galtalor.R;
import com.galtalor.framework.activity.BaseActivity;
import com.galtalor.framework.activity.BaseFolderActivity;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.main.managers.IntentManager;
import com.galtalor.framework.util.Stabilizer;
import com.galtalor.framework.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

public class ShowContentActivity extends BaseFolderActivity implements SharedPreferences.OnSharedPreferenceChangeListener, AdapterView.OnItemClickListener {

	private ListView mList = null;

	protected SharedPreferences mSharedPreferences = null;

	private ImageButton mSearchButton;
	private View.OnClickListener mSearchClickListener = null;

	/**
	 * When true, search() adds "&category=Movies" to the query.
	 */
	private boolean mSearchMovies = false;

	/**
	 * Query fragments joined with "&" after a feed base URL; MAX_RESULTS and SAFE_SEARCH still
	 * need their value appended.
	 */
	private static final String VERSION = "v=2";
	private static final String HD = "hd";
	private static final String FORMAT = "format=1,6";
	private static final String MAX_RESULTS = "max-results=";
	private static final String SAFE_SEARCH = "safeSearch=";

	public static final String DEFAULT_MAX_RESULTS = "10";
	public static final String DEFAULT_SAFE_SEARCH = "moderate";

	/**
	 * Every feed base ends in "?" or "&", so the parameter string from load() can be appended
	 * directly without a separator.
	 */
	public static final String SPOTLIGHT = "https://gdata.youtube.com/feeds/api/standardfeeds/spotlight?";

	public static final String MOST_RECENT_TRAILERS = "https://gdata.youtube.com/feeds/api/charts/trailers/most_recent?";

	public static final String MOST_POPULAR_TRAILERS = "https://gdata.youtube.com/feeds/api/charts/trailers/most_popular?";

	public static final String DISCUSSED_TODAY = "https://gdata.youtube.com/feeds/api/standardfeeds/most_discussed?time=today&";
	public static final String DISCUSSED_WEEK = "https://gdata.youtube.com/feeds/api/standardfeeds/most_discussed?time=this_week&";
	public static final String DISCUSSED_MONTH = "https://gdata.youtube.com/feeds/api/standardfeeds/most_discussed?time=this_month&";

	public static final String MOST_VIEWED_TODAY = "https://gdata.youtube.com/feeds/api/standardfeeds/most_viewed?time=today&";
	public static final String MOST_VIEWED_WEEK = "https://gdata.youtube.com/feeds/api/standardfeeds/most_viewed?time=this_week&";
	public static final String MOST_VIEWED_MONTH = "https://gdata.youtube.com/feeds/api/standardfeeds/most_viewed?time=this_month&";
	public static final String MOST_VIEWED_ALLTIME = "http://gdata.youtube.com/feeds/api/standardfeeds/most_viewed?";

	public static final String TOP_FAVORITES = "https://gdata.youtube.com/feeds/api/standardfeeds/top_favorites?";

	public static final String TOP_RATED = "https://gdata.youtube.com/feeds/api/standardfeeds/top_rated?";

	public static final String SEARCH = "https://gdata.youtube.com/feeds/api/videos?q=";

	/**
	 * Static, so every instance shares these values; they are set in onCreate and
	 * onSharedPreferenceChanged and read whenever a feed or search URL is built.
	 */
	public static String mYoutubeMaxResults;
	public static String mYoutubeSafeSearch;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		try {
			super.onCreate(savedInstanceState);

			setContentView(R.layout.youtube_feed_list);

			mSearchButton = (ImageButton) findViewById(R.id.youtube_search_button);
			mSearchClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						search();
					} catch (OutOfMemoryError oe) {
						Stabilizer.getInstance().memoryError(oe, ShowContentActivity.this);
					} catch (Throwable e) {
						Stabilizer.getInstance().fatalException(e, ShowContentActivity.this, R.string.base_activity_fatal_exception);
					}
				}
			};
			// The search button is wired even if the list view is missing, so searching works
			// without the feed list.
			mSearchButton.setOnClickListener(mSearchClickListener);

			mList = (ListView) findViewById(R.id.youtube_feed_list_view);

			// load() sets an adapter on mList, so reading the preferences and loading only happen
			// when the list view exists.
			if (mList != null) {
				mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
				mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
				mYoutubeMaxResults = mSharedPreferences.getString("youtube_max_results_pref", DEFAULT_MAX_RESULTS);
				mYoutubeSafeSearch = mSharedPreferences.getString("youtube_safesearch_pref", DEFAULT_SAFE_SEARCH);
				load();
			}
		} catch (OutOfMemoryError oe) {
			Stabilizer.getInstance().memoryError(oe, this);
		} catch (Throwable e) {
			Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
		}
	}

	@Override
	public void onMemoryCleanupComplete() {
		try {
			load();
		} catch (OutOfMemoryError e) {
			// An OutOfMemoryError while reloading shows a load error in the folder view instead of
			// going to the Stabilizer.
			showFolderError(getString(R.string.main_error_load), "");
		} catch (Throwable e) {
			Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		try {
			// Adapter items are the ClaystoneIntent objects that load() added to mIntentList, so
			// this cast holds for every row.
			ClaystoneIntent feed = (ClaystoneIntent) parent.getItemAtPosition(position);

			IntentManager.startLocalActivity(feed, v);

			// Hide the keyboard that may still be visible
			Util.removeKeyboard(this, v);


		} catch (OutOfMemoryError e) {
			Stabilizer.getInstance().memoryError(e, (BaseActivity) parent.getContext());
		} catch (Throwable e) {
			Stabilizer.getInstance().fatalException(e, (BaseActivity) parent.getContext(), R.string.base_activity_fatal_exception);
		}

	}

	@Override
	public void onDestroy() {

		try {
			// Unregister the preferences listener
			mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
			mSharedPreferences = null;
			if (mList != null) {
				mList.setOnItemClickListener(null);
				mList = null;
			}
			if (mSearchButton != null) {
				mSearchButton.setOnClickListener(null);
				mSearchButton = null;
			}

		} catch (OutOfMemoryError e) {
			Stabilizer.getInstance().memoryError(e, this);
		} catch (Throwable e) {
			Stabilizer.getInstance().report(e);
		}

		// Called outside the try block, so the superclass cleanup runs even when releasing
		// listeners fails.
		super.onDestroy();

	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		try {
			// A single change carries one key, so at most one of the two branches runs and the
			// list is rebuilt at most once per call.
			if (key.equals(this.getResources().getString(R.string.youtube_preferences_maxresults_key))) {
				mYoutubeMaxResults = sharedPreferences.getString(this.getResources().getString(R.string.youtube_preferences_maxresults_key), DEFAULT_MAX_RESULTS);
				load();
			}

			if (key.equals(this.getResources().getString(R.string.youtube_preferences_safesearch_key))) {
				mYoutubeSafeSearch = sharedPreferences.getString(this.getResources().getString(R.string.youtube_preferences_safesearch_key), DEFAULT_SAFE_SEARCH);
				load();
			}
		} catch (OutOfMemoryError oe) {
			Stabilizer.getInstance().memoryError(oe, this);
		} catch (Throwable e) {
			Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
		}
	}

	private void load() {
		// Build the list of feeds
		mIntentList.clear();

		// With the defaults "10" and "moderate", this yields
		// "format=1,6&max-results=10&safeSearch=moderate&hd&v=2". SPOTLIGHT plus this gives
		// ".../spotlight?format=1,6&...".
		String appendString = FORMAT + "&" + MAX_RESULTS + mYoutubeMaxResults + "&" + SAFE_SEARCH + mYoutubeSafeSearch + "&" + HD + "&" + VERSION;

		ClaystoneIntent feed = null;
		String id = "youtube";
		// One Bundle carrying maxResults is attached to all twelve entries.
		Bundle b = new Bundle();
		b.putString("maxResults", mYoutubeMaxResults);

		// Each entry passes its base URL as the first argument and the full query URL as the
		// fourth. The entries are added in this order, trailers first and the discussed feeds
		// last, and the list rows follow that order.
		feed = new ClaystoneIntent(MOST_POPULAR_TRAILERS, "youtube_most_popular_trailers", id, MOST_POPULAR_TRAILERS + appendString,
				"com.galtalor.apps.youtube.ShowFeedActivity", "FEEDS");
		feed.putExtras(b);
		mIntentList.add(feed);

		feed = new ClaystoneIntent(MOST_RECENT_TRAILERS, "youtube_most_recent_trailers", id, MOST_RECENT_TRAILERS + appendString,
				"com.galtalor.apps.youtube.ShowFeedActivity", "FEEDS");
		feed.putExtras(b);
		mIntentList.add(feed);

		feed = new ClaystoneIntent(SPOTLIGHT, "youtube_spotlight", id, SPOTLIGHT + appendString, "com.galtalor.apps.youtube.ShowFeedActivity", "FEEDS");
		feed.putExtras(b);
		mIntentList.add(feed);

		feed = new ClaystoneIntent(TOP_FAVORITES, "youtube_top_favorites", id, TOP_FAVORITES + appendString, "com.galtalor.apps.youtube.ShowFeedActivity",
				"FEEDS");
		feed.putExtras(b);
		mIntentList.add(feed);

		feed = new ClaystoneIntent(TOP_RATED, "youtube_top_rated", id, TOP_RATED + appendString, "com.galtalor.apps.youtube.ShowFeedActivity", "FEEDS");
		feed.putExtras(b);
		mIntentList.add(feed);

		feed = new ClaystoneIntent(MOST_VIEWED_TODAY, "youtube_most_viewed_today", id, MOST_VIEWED_TODAY + appendString,
				"com.galtalor.apps.youtube.ShowFeedActivity", "FEEDS");
		feed.putExtras(b);
		mIntentList.add(feed);

		feed = new ClaystoneIntent(MOST_VIEWED_WEEK, "youtube_most_viewed_this_week", id, MOST_VIEWED_WEEK + appendString,
				"com.galtalor.apps.youtube.ShowFeedActivity", "FEEDS");
		feed.putExtras(b);
		mIntentList.add(feed);

		feed = new ClaystoneIntent(MOST_VIEWED_MONTH, "youtube_most_viewed_this_month", id, MOST_VIEWED_MONTH + appendString,
				"com.galtalor.apps.youtube.ShowFeedActivity", "FEEDS");
		feed.putExtras(b);
		mIntentList.add(feed);

		feed = new ClaystoneIntent(MOST_VIEWED_ALLTIME, "youtube_most_viewed_all_time", id, MOST_VIEWED_ALLTIME + appendString,
				"com.galtalor.apps.youtube.ShowFeedActivity", "FEEDS");
		feed.putExtras(b);
		mIntentList.add(feed);

		feed = new ClaystoneIntent(DISCUSSED_TODAY, "youtube_discussed_today", id, DISCUSSED_TODAY + appendString,
				"com.galtalor.apps.youtube.ShowFeedActivity", "FEEDS");
		feed.putExtras(b);
		mIntentList.add(feed);

		feed = new ClaystoneIntent(DISCUSSED_WEEK, "youtube_discussed_this_week", id, DISCUSSED_WEEK + appendString,
				"com.galtalor.apps.youtube.ShowFeedActivity", "FEEDS");
		feed.putExtras(b);
		mIntentList.add(feed);

		feed = new ClaystoneIntent(DISCUSSED_MONTH, "youtube_discussed_this_month", id, DISCUSSED_MONTH + appendString,
				"com.galtalor.apps.youtube.ShowFeedActivity", "FEEDS");
		feed.putExtras(b);
		mIntentList.add(feed);

		// The adapter is rebuilt on every load so it shows the newly filled mIntentList, and the
		// context menu and click listener are then attached again to the same list view.
		YoutubeFeedListAdapter adapter = new YoutubeFeedListAdapter(ShowContentActivity.this, R.layout.youtube_feed_list_item, mIntentList);
		mList.setAdapter(adapter);
		registerForContextMenu(mList);
		updateFrameworkUI();
		animate(mList);
		mList.setOnItemClickListener(this);
	}

	/**
	 * Add keyword to search, appropriate suffix, and start the feed activity.
	 */
	private void search() {
		EditText inputText = (EditText) findViewById(R.id.youtube_search_keyword);
		String keyword = inputText.getText().toString();
		String escapedKeyword = "";

		try {
			// URLEncoder uses form encoding, so a keyword such as "cats & dogs" becomes
			// "cats+%26+dogs" and cannot break the query string.
			escapedKeyword = URLEncoder.encode(keyword, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Keep the empty escaped keyword
		}

		// The check uses the raw text, so an empty box shows a message instead of starting a
		// search with an empty q parameter.
		if (keyword != null && keyword.length() != 0) {
			String appendString = escapedKeyword + "&" + FORMAT + "&" + "&" + MAX_RESULTS + mYoutubeMaxResults + "&" + SAFE_SEARCH + mYoutubeSafeSearch + "&" + VERSION;

			if (mSearchMovies) {
				appendString += "&category=Movies";
			}

			// The random UUID makes the first argument distinct for each search, even when the
			// same keyword is searched twice. The typed keyword is passed unencoded as the second
			// argument.
			ClaystoneIntent feed = new ClaystoneIntent(SEARCH + UUID.randomUUID().toString(), keyword, "main_default_placeholder", SEARCH + appendString,
					"com.galtalor.apps.youtube.ShowFeedActivity", "FEEDS");
			IntentManager.startLocalActivity(feed, null);

			// The keyboard is hidden only after a search has been started; for an empty keyword it
			// stays open so the user can type.
			Util.removeKeyboard(this, inputText);

		} else {
			Util.showMessage(this, getResources().getString(R.string.youtube_empty_keyword));
		}

	}

}
