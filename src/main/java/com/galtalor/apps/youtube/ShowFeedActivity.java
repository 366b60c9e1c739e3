/*
 * Shows a YouTube feed as a paged list of videos. load() starts a YoutubeConnection for the
 * current page, and onConnectionProcessResult hands the stream to XmlUtil. XmlUtil then calls
 * onFeedItem once per entry, and each call appends a ClaystoneIntent to the inherited mIntentList.
 * When the connection finishes, onConnectionPostExecute appends a "more results" row and creates
 * or refreshes the adapter. Clicking that row runs loadMoreResults, which swaps it for a loading
 * row, advances mStartIndex and calls load() again, so pages accumulate in the same list.
 */
package com.galtalor.apps.youtube;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtalor.R;
import com.galtalor.framework.activity.BaseFolderActivity;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.main.intents.ClaystoneMediaIntent;
import com.galtalor.framework.main.managers.IntentManager;
import com.galtalor.framework.util.Stabilizer;
import com.galtalor.framework.util.Util;
import com.galtalor.obsidian.util.XmlUtil;
import com.galtalor.framework.util.connection.AsyncConnection;
import com.galtalor.framework.util.connection.AsyncConnectionInfo;
import com.galtalor.framework.util.connection.XmlConnection;
import com.galtalor.framework.util.connection.YoutubeConnection;
import com.galtalor.framework.view.ClaystoneListView;

import java.io.InputStream;

/**
 * Lists the videos of a YouTube feed.
 */
public class ShowFeedActivity extends BaseFolderActivity implements XmlUtil.OnFeedItemListener, View.OnClickListener, AdapterView.OnItemClickListener, XmlConnection.XmlConnectionListener {
	
	// --------------------------------------------------
	// Constants (final)
	// --------------------------------------------------
	public static final int 		DEFAULT_START_INDEX = 1;
	public static final int 		DEFAULT_MAX_RESULTS = 10;
	/**
	 * Query parameter appended to mPath in load(), preceded by "&", so mPath is expected to
	 * already carry a query string.
	 */
	private static final String 	START_INDEX_PARAM = "start-index=";
	
	// --------------------------------------------------
	// Variables
	// --------------------------------------------------
	
	/** The start index. */
	private int 					mStartIndex = DEFAULT_START_INDEX;
	
	/** The max-results. */
	private int 					mMaxResults = DEFAULT_MAX_RESULTS;
	
	/** The path to the data. */
	private String 					mPath = null;
	
	/** The list view. */
	private ClaystoneListView 		mList = null;
	
	/** The adapter for mList. */
	private YoutubeVideoListAdapter	mAdapter = null;
	
	/** The View that holds the indeterminate ProgressBar. */
	private View 					mPreloader = null;
	
	/** The View that holds the error message. */
	private View 					mErrorPanel = null;
	
	/** The ImageView that holds the error button. */
	private ImageView 				mReloadButton = null;
	
	/** The connection. */
	private YoutubeConnection 		mConnection = null;

	/** The xml util. */
	private XmlUtil					mXmlUtil = null;
	
	// DEBUG ONLY
	/** The movie test. Define true for debug purposes. */
	private boolean					mMovieTest = false;
	
	/**
	 * Becomes true on the first paging request and is never reset here, so the preloader, the
	 * adapter creation and the animation all behave as "first page" only once.
	 */
	private boolean					mMoreResults = false;
	/**
	 * Position of the "more results" row at the moment paging starts; the loading row is placed at
	 * this same position and removed from it when the next page arrives.
	 */
	private int						mListLastIndex = -1;
	
	
	// --------------------------------------------------
	// Lifecycle
	// --------------------------------------------------
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	try {	        
	    	super.onCreate(savedInstanceState);
	        
	        setContentView(R.layout.video_list);
	               
	        mXmlUtil = new XmlUtil();
	        
	        // Read the max-results parameter from the calling intent
	        final Intent intent = getIntent();
	        final Bundle bundle = intent.getExtras();
	        final String maxResults = bundle.getString("maxResults");
	        // mMaxResults is used only to compute the start index in load(); the shown code adds
	        // no max-results parameter to the request itself.
	        mMaxResults = maxResults != null ? Util.parseInteger(maxResults) : DEFAULT_MAX_RESULTS;
	        
	        if (!mMovieTest) {
	        	// Read the path information from the calling intent
	        	mPath = bundle.getString("path");
	        }
	        else {
	        	// DEBUG ONLY - movie data
	        	mPath = "https://gdata.youtube.com/feeds/api/charts/movies/most_popular?v=2";
	        }
	        
	        mPreloader = findViewById(R.id.preloader);
	        
	        mList = (ClaystoneListView) findViewById(R.id.video_list_view);
	        mList.setNumberOfItemsForThread(5);
	        mList.setOnItemClickListener(this);
	        
	        mErrorPanel = findViewById(R.id.panel_error);
	        
	        mReloadButton = (ImageView) findViewById(R.id.error_refresh_button);
	        mReloadButton.setOnClickListener(this);
	        
	        // Any failure from here up, including missing intent extras, is caught below and
	        // routed to Stabilizer instead of crashing the activity.
	        registerForContextMenu(mList);
	        
	        // Set feed listener
	        mXmlUtil.setOnFeedItemListener(this);
	        
	        // Views and the feed listener must be set before this call, because load() touches
	        // mPreloader and mErrorPanel and the parsing callbacks use mList.
	        load();
    	} catch (OutOfMemoryError oe) {
    		Stabilizer.getInstance().memoryError(oe, this);
    	} catch (Throwable e) {
    		Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
    	}
    	
    }

    /**
     * onMemoryCleanupComplete.
     */
    @Override
    public void onMemoryCleanupComplete() {
    	try {
    		// Retries the feed load after a memory cleanup. An OutOfMemoryError here shows the
    		// inline error panel with a generic message instead of going back to Stabilizer.
    		load();
    	} catch (OutOfMemoryError e) {
    		final TextView errorText = (TextView) findViewById(R.id.error_text);
        	errorText.setText(getString(R.string.main_error_load));
        	mErrorPanel.setVisibility(View.VISIBLE);
        	mPreloader.setVisibility(View.INVISIBLE);
    	} catch (Throwable e) {
    		Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
    	}
    }
    
	@Override
	protected void onDestroy() {
        try {
			if (mList != null) {
				mList.destroy();
				mList = null;
			}

			if (mConnection != null) {
				// Cancels the in-flight request before the references are dropped; onFeedItem
				// checks isCancelled() and skips items from a cancelled connection.
				mConnection.cancel(true);
				mConnection = null;
			}
			
			mIntentList = null;
			mAdapter = null;
			mPreloader = null;
			mErrorPanel = null;
			mReloadButton = null;
			mXmlUtil = null;
    	} catch (OutOfMemoryError oe) {
    		Stabilizer.getInstance().memoryError(oe, this);
    	} catch (Throwable e) {
    		Stabilizer.getInstance().report(e);
    	}

        // Called outside the try block, so the base teardown runs even if the cleanup above
        // throws.
        super.onDestroy();
	}

	// --------------------------------------------------
	// Callbacks / Listeners
	// --------------------------------------------------
	
	@Override
	public void onConnectionProgressUpdate(Object... progress) {
		// While paging, the loading row already shows progress, so the full-screen preloader
		// appears only for the first page.
		if (!mMoreResults) {
			mPreloader.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runs the XML parse of the response; each parsed entry comes back through onFeedItem, which
	 * was registered as the listener in onCreate.
	 */
	@Override
	public void onConnectionProcessResult(InputStream stream, String parent, String item, Bundle itemItems) {
		// Process data from feed
		mXmlUtil.getFeed(stream, parent, item, itemItems);
	}

	@Override
	public void onConnectionPostExecute(Object[] result) {
		try {
			// result[0] holds the status, result[1] the error text for error, and result[2] the
			// OutOfMemoryError for memoryError.
			final AsyncConnection.Status status = (AsyncConnection.Status) result[0];
			switch(status) {
				case error:
					// Show error
					final TextView errorText = (TextView) findViewById(R.id.error_text);
					errorText.setText(result[1].toString());
					mErrorPanel.setVisibility(View.VISIBLE);
					break;
				case memoryError:
					Stabilizer.getInstance().memoryError((OutOfMemoryError)result[2], this);
					break;
				case result:
					// A null mList means the activity has already been torn down by onDestroy, so
					// a "no videos" folder error is shown instead of touching the list.
					if (mList == null) {	// error loading 
						final String errorTitle = getResources().getString(R.string.video_error_no_videos_title);
						showFolderError(errorTitle, " ");
					} else {
						if (mIntentList.size() > 0) {
							// Enable list
							mList.setEnabled(true);

							// Example: after page one there are 10 videos plus the "more results"
							// row at index 10. loadMoreResults put the loading row at index 10,
							// and the next page appended videos at 11–20. Removing index 10 leaves
							// 20 videos at 0–19, and the new "more results" row then goes to index
							// 20.
							if (mMoreResults) {
								// Remove the "Loading..." item
								mIntentList.remove(mListLastIndex);
							}
							
							// Add "Show More Results" item at the end of the list
							final Bundle bundle = new Bundle();
							// moreResults "true" with loadingPhase "false" tells
							// YoutubeVideoListAdapter to draw the "show more" row and tells
							// onItemClick to page.
							bundle.putString("youtube", "true");
							bundle.putString("moreResults", "true");
							bundle.putString("loadingPhase", "false");
							final ClaystoneIntent moreResultsIntent = new ClaystoneIntent();
							moreResultsIntent.setClassName("com.galtalor.apps.youtube.ShowFeedActivity");
							moreResultsIntent.setStackId("FEEDS");
							moreResultsIntent.putExtras(bundle);
							mIntentList.add(moreResultsIntent);
							
							// The adapter is created only for the first page. Later pages reuse it
							// and push the grown list through setData plus notifyDataSetChanged.
							if (!mMoreResults) {
								mAdapter = new YoutubeVideoListAdapter(
										this,
										R.layout.youtube_video_list_item,
										mIntentList,
										"videos");
						    	mList.setAdapter(mAdapter);
							} else {
						    	// Refresh current content of list
						    	if (mAdapter != null) {
									mAdapter.setData(mIntentList);
									mAdapter.notifyDataSetChanged();
						    	}
							}
						} else {
							final String errorTitle = getResources().getString(R.string.video_error_no_videos_title);
							showFolderError(errorTitle, " ");
						}
					}
				// The result case has no break and falls into this empty default, so every status
				// continues to the preloader, title-bar and animation steps below.
				default:
			}
			
			// Hide the ProgressBar
			mPreloader.setVisibility(View.INVISIBLE);
			
			// Update the title bar and tab bar
			updateFrameworkUI();
			
			// Animate
			if (!mMoreResults) {
				// Only the first page animates the list; appending a page leaves it still.
				animate(mList);
			}
		} catch (OutOfMemoryError oe) {
			Stabilizer.getInstance().memoryError(oe, this);
		} catch (Throwable e) {
			Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
		}
	}
	
	@Override
	public void onClick(View v) {
		try {
			if (v == mReloadButton) {
				load();
			}
		} catch (OutOfMemoryError e) {
    		Stabilizer.getInstance().memoryError(e, this);
    	} catch (Throwable e) {
    		Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
    	}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			if (parent == mList) {
				final ClaystoneIntent intent = (ClaystoneIntent) parent.getItemAtPosition(position);
	
				// Both the "show more" row and the loading row carry moreResults "true", so either
				// one leads to loadMoreResults; video rows carry "false".
				String moreResults = intent.getExtras().getString("moreResults");
				if (moreResults != null && moreResults.compareTo("true") == 0) {
					// Show more results item clicked
					loadMoreResults();
				} else {
					Util.logCL("Starting YouTube Video - path: " + intent.getPath());
					// Start the ShowVideo activity
					IntentManager.startLocalActivity(intent, view);
				}
			}
		} catch (OutOfMemoryError oe) {
			Stabilizer.getInstance().memoryError(oe, this);
		} catch (Throwable e) {
			Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
		}
	}
	
	@Override
	public void onFeedItem(XmlUtil xml, Bundle item) {
		try {
			// Items are accepted when no connection exists or the current one is still live, so
			// entries parsed after a cancel are dropped.
			if (mConnection == null || !mConnection.isCancelled()) {
				
				final String durationSeconds = item.getString("duration");
				// Turns a duration in seconds into "m:ss". For example, 125 gives 125/60 = 2 and
				// 125%60 = 5, which is padded to "05", so the result is "2:05".
				String durationMin = String.valueOf(((Util.parseInteger(durationSeconds))/60));
				String durationSec = String.valueOf((Util.parseInteger(durationSeconds))%60);
				durationSec = Util.parseInteger(durationSec) < 10 ? "0" + durationSec : durationSec;  
				
				String highQualityUrl = null;
				String lowQualityUrl = null;
				String videoUrl = null;
				
				// The parsed bundle itself becomes the row's extras. These markers let the adapter
				// and onItemClick tell video rows apart from the paging rows.
				item.putString("youtube", "true");
				// It is a feed item
				item.putString("moreResults", "false");
				
				item.putString("duration", durationMin + ":" + durationSec);
				
				if (!TextUtils.isEmpty(item.getString("lowQualityLink"))) {
					// Link fields may hold several comma-separated URLs, and only the first is
					// used.
					lowQualityUrl = item.getString("lowQualityLink").split(",")[0];
				}
				if (!TextUtils.isEmpty(item.getString("highQualityLink"))) {
					highQualityUrl = item.getString("highQualityLink").split(",")[0];
				}

				// The high-quality link wins over the low-quality one. If both are empty, the
				// intent path stays null.
				if (!TextUtils.isEmpty(highQualityUrl)) {
					videoUrl = highQualityUrl;
				} else if (!TextUtils.isEmpty(lowQualityUrl)) {
					videoUrl = lowQualityUrl;
				}
				
				if (!mMovieTest) {
					// Add item
					final ClaystoneIntent intent = new ClaystoneIntent();
					intent.setClassName("com.galtalor.apps.videos.ShowVideoActivity");
					intent.setStackId("CONTENT");
					intent.setId(item.getString("id"));
					intent.setTitle(item.getString("title"));
					intent.setPath(videoUrl);
					intent.putExtras(item);
					mIntentList.add(intent);
				} else {
					// DEBUG ONLY - movie data
					
					// Add item
					final ClaystoneMediaIntent intent = new ClaystoneMediaIntent();
					intent.setClassName("com.galtalor.apps.videos.ShowVideoActivity");
					intent.setStackId("CONTENT");
					intent.setId(item.getString("id"));
					intent.setTitle(item.getString("title"));
					intent.setPath(videoUrl);
					intent.putExtras(item);
	
					intent.mDirector = item.getString("director");
					intent.mActor = item.getString("actor");
					intent.mWriter = item.getString("writer");
					intent.mProducer = item.getString("producer");
					intent.mReleased = item.getString("released");
					intent.mRated = item.getString("rated");
					intent.mDescription = item.getString("description");
					intent.mRuntime = item.getString("duration");
					
					intent.mRating = item.getString("averageRating");
					intent.mVotes = item.getString("numRaters");
					if (!TextUtils.isEmpty(item.getString("poster"))) {
						intent.mPoster = item.getString("poster").split(",")[0];
					}
					
					mIntentList.add(intent);
				}
				
				// The index is the position of the item just appended, so it is at least 0 here;
				// the list refreshes only that one entry.
				final int index = mIntentList.size()-1;
				
				// Update the data associated with this View and invalidate the View
				if (index > -1) {
					mList.updateItemData(index);
				}
				
			}
		} catch (Throwable e) {
			// Exceptions are logged and not rethrown, so a bad entry does not end this callback
			// with an error.
			Util.logE("youtube.ShowFeedActivity.onFeeditem() :: EXCEPTION:" + e.toString());
		}
	}
	
	// --------------------------------------------------
	// Private Methods
	// --------------------------------------------------
	
	/**
	 * Load.
	 */
	private void load() {
		// Uses the same first-page-only rule for the preloader as onConnectionProgressUpdate.
		if (!mMoreResults) {
			mPreloader.setVisibility(View.VISIBLE);
		}
		
		mErrorPanel.setVisibility(View.INVISIBLE);
		
		if (mConnection != null) {
			// Any earlier request is cancelled before it is replaced, so the reload button or
			// paging never leaves two connections tracked.
			mConnection.cancel(true);
		}
		mConnection = new YoutubeConnection(mPath);
		mConnection.setConnectionListener(this);
		
		// Converts the 1-based page counter into a 1-based item offset. With 10 results per page,
		// page 1 gives 1, page 2 gives 11 and page 3 gives 21.
		int startIndex = (DEFAULT_START_INDEX + (mStartIndex-1)*mMaxResults);
		String path = mPath + "&" + START_INDEX_PARAM + startIndex;
		
		mConnection.execute(new AsyncConnectionInfo(path, AsyncConnection.Methods.get, null, null, null, null));		
	}	
	
	private void loadMoreResults() {
		// The guard skips paging after teardown or on an empty list, where there is no "show more"
		// row to replace.
		if (mList != null && mIntentList.size() > 0) {
			
			mStartIndex++;
			
			mMoreResults = true;
			
			// The last row is always the "show more" row here, because onConnectionPostExecute
			// appends it after every successful page.
			mListLastIndex = mIntentList.size()-1;

			// Remove "Show More Results" item
			mIntentList.remove(mListLastIndex);
			
			// Add "Loading..." item
			final Bundle bundle = new Bundle();
			bundle.putString("youtube", "true");
			bundle.putString("moreResults", "true");
			bundle.putString("loadingPhase", "true");
			final ClaystoneIntent intent = new ClaystoneIntent();
			intent.setClassName("com.galtalor.apps.youtube.ShowFeedActivity");
			intent.setStackId("FEEDS");
			intent.putExtras(bundle);
			mIntentList.add(intent);
			
	    	// Refresh current content of list
	    	if (mAdapter != null) {
				mAdapter.setData(mIntentList);
				mAdapter.notifyDataSetChanged();
				
				// Update the data and ui associated with this View and invalidate the View
				int index = mIntentList.size()-1;
				// Refreshes both the data and the view of the new loading row so it appears at
				// once, before the request completes.
				mList.updateItemData(index);
				mList.updateItemView(index);
	    	}
			
	    	// Do not permit selection
	    	mList.setEnabled(false);
	    	
	    	// Must follow the mStartIndex and mMoreResults updates, since load() reads both to
	    	// pick the offset and to hide the preloader.
	    	load();
		}
	}

}
