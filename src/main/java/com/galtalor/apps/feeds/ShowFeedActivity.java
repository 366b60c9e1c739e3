/*
 * Downloads one feed from the path in the launching intent and shows its entries as a list, each
 * of which opens a web page. getFeed resets the entry list and the parser under mFeedLock, cancels
 * any running FeedConnection and starts a new one. onConnectionProcessResult hands the response
 * stream to the parser, whose onFeedItem callbacks clean each entry and append it.
 * onConnectionPostExecute then shows either the entries through a FeedAdapter or the error panel.
 * Pull-down, the reload button, the context menu and memory cleanup all restart this cycle, and an
 * ad banner is shown unless the user is premium.
 */
package com.galtalor.apps.feeds;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtalor.R;
import com.galtalor.framework.activity.BaseFolderActivity;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.main.managers.IntentManager;
import com.galtalor.framework.util.AdMobUtil;
import com.galtalor.framework.util.DateUtil;
import com.galtalor.framework.util.Stabilizer;
import com.galtalor.framework.util.Util;
import com.galtalor.obsidian.util.XmlUtil;
import com.galtalor.framework.util.connection.AsyncConnection;
import com.galtalor.framework.util.connection.AsyncConnectionInfo;
import com.galtalor.framework.util.connection.FeedConnection;
import com.galtalor.framework.util.connection.XmlConnection;
import com.galtalor.framework.view.ClaystoneListView;
import com.google.ads.Ad;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;

import java.io.InputStream;
import java.util.ArrayList;

public class ShowFeedActivity extends BaseFolderActivity implements XmlUtil.OnFeedItemListener, 
																	AdapterView.OnItemClickListener, 
																	View.OnClickListener,
																	AdMobUtil.OnAdListener,
																	XmlConnection.XmlConnectionListener
{
	
	// ADMOB SETTINGS
	// ----------------------------------------------------

	private static final String ADD_MOB_TAG 				= "showFeedActivityTag";
	
	
	//Ad Mob
	private AdMobUtil mAdMobUtil 				= null;

	/**
	 * Holds the banner container and view returned by AdMobUtil.add; getFeed shows or hides it on
	 * every load.
	 */
	private AdMobUtil.AdObject mAdObject				= null;
	
	private static final int CONTEXT_MENU_RELOAD_FEED		= -300;
	
	private LinearLayout mContainer 			= null;
	
	private FeedListView mList 					= null;
	
	private FeedAdapter mAdapter = null;
	
	private View mPreloader 					= null;
	
	private View mErrorPanel 					= null;
	
	private ImageView mReloadButton 			= null;
	
	/**
	 * Stays true until a load succeeds, which keeps the full preloader visible for retries after a
	 * failed first load.
	 */
	private Boolean mFirstTimeLoading 			= true;
	
	/**
	 * Feed address from the launching intent, after the optional country code substitution in
	 * onCreate.
	 */
	private String mUrl 						= null;
	
    /**
     * Replaced by every getFeed call; onFeedItem compares against it to tell current items from
     * stale ones.
     */
    private XmlUtil mXmlUtil 					= null;
    
    private FeedConnection mConnection      	= null;
    
    /**
     * Guards the replacement of mIntentList and mXmlUtil in getFeed against onFeedItem appending
     * to the list.
     */
    private final Object mFeedLock 				= new Object();
    
	// METHODS - OVERRIDDEN
    // ----------------------------------------------------
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
		try
		{
	    	super.onCreate(savedInstanceState);
	    	
	        ClaystoneIntent clayIntent = getOriginalIntent();
	        
	        mUrl = clayIntent.getPath();

	        // A blank path stops here, before the layout, list, ad or connection are set up.
	        if (mUrl == null || mUrl.trim().length() == 0) return;
	        
	        if (clayIntent.useCountryCode())
	        {
	        	
	        	String carrierCountryCode = Util.getSimCountryCode(this);
	        	
	        	// The path is used as a format pattern: a single %s is replaced by the SIM country
	        	// code, and a path without specifiers comes back unchanged.
	        	mUrl = String.format(mUrl, carrierCountryCode);
	        }
	        
	        mXmlUtil = new XmlUtil();

	    	setContentView(R.layout.feed_list);   
	
	        mPreloader = findViewById(R.id.preloader);
	        
	        mContainer = (LinearLayout)findViewById(R.id.list_layout);
	
	        mList = (FeedListView)findViewById(R.id.list_view);
	        
	        mList.setOnItemClickListener(this);
	
	    	// Releasing the pull-down gesture reloads the whole feed.
	    	mList.setOnPullDownListener(new ClaystoneListView.OnPullDownListener() 
	    	{
				@Override
				public void onRelease(ClaystoneListView listView) 
				{
					getFeed();
				}
			});
	
	    	mList.setNumberOfItemsForThread(3);
	    	
	        mErrorPanel = findViewById(R.id.panel_error);
	        
	        mReloadButton = (ImageView)findViewById(R.id.error_refresh_button);
	        mReloadButton.setOnClickListener(this);
	
	        registerForContextMenu(mList);
	    	
	        mXmlUtil.setOnFeedItemListener(this);      
			
			mAdMobUtil = AdMobUtil.getInstance();
	
			mAdObject = mAdMobUtil.add(ADD_MOB_TAG, this, mContainer, -1, this, AdSize.BANNER, null);
			
	    	// The cast expects the banner container to sit in a LinearLayout, and the gravity puts
	    	// it at the bottom centre.
	    	LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mAdObject.container.getLayoutParams();
	    	
	    	params.gravity = Gravity.BOTTOM | Gravity.CENTER;
	    	
	    	mAdObject.adView.setBackgroundColor(Color.WHITE);
	    	
	    	mAdObject.adView.setBackgroundDrawable(null);
	    	
	    	mAdObject.adView.setBackgroundResource(0);
	    	
	        getFeed();
		}
    	catch (OutOfMemoryError oe)
    	{
    		Stabilizer.getInstance().memoryError(oe, this);
    	}
        catch (Throwable e)
        {
        	Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
        }
    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		try 
		{
			super.onCreateContextMenu(menu, view, menuInfo);
			
			// Reload entry in group 0 with order 30, added after the base class's entries.
			menu.add(0, CONTEXT_MENU_RELOAD_FEED, 30, R.string.feeds_reload);
		}
    	catch (OutOfMemoryError oe)
    	{
    		Stabilizer.getInstance().memoryError(oe, this);
    	}
        catch (Throwable e)
        {
        	Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
        }
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		try 
		{
			switch (item.getItemId()) 
			{
	            case CONTEXT_MENU_RELOAD_FEED:
	            {
	            	getFeed();
	            
	            	return true;
	            }
	        }
		}
    	catch (OutOfMemoryError oe)
    	{
    		Stabilizer.getInstance().memoryError(oe, this);
    	}
        catch (Throwable e)
        {
        	Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
        }

        // Other ids, and a reload that threw, fall through to the base class.
        return super.onContextItemSelected(item);
	}

	@Override
	public void onClick(View v)
	{
		try
		{
			// Reloads only when online; a tap while offline does nothing.
			if (v == mReloadButton && Util.isOnline(this))
			{
				getFeed();
			}
		}
    	catch (OutOfMemoryError oe)
    	{
    		Stabilizer.getInstance().memoryError(oe, this);
    	}
        catch (Throwable e)
        {
        	Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
        }
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) 
	{
		try
		{
			if (adapterView == mList)
			{
				// Items are the intents built in onFeedItem, so this opens the entry's link in the
				// web page activity.
				ClaystoneIntent mi = (ClaystoneIntent)adapterView.getItemAtPosition(position);
				
				IntentManager.startLocalActivity(mi, view);
			}
		}
		catch (OutOfMemoryError oe)
    	{
    		Stabilizer.getInstance().memoryError(oe, this);
    	}
        catch (Throwable e)
        {
        	Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
        }
	}
	
	@Override
	public void onFeedItem(XmlUtil xmlUtilInstance, Bundle item) 
	{	
		// Called once per parsed entry; entries that arrive after the connection was cancelled are
		// ignored.
		if (mConnection ==null || !mConnection.isCancelled())
		{
			try 
			{
		    	String dateTime = item.getString(XmlUtil.FeedItemData.dates.getName());
		    	
		    	String description = item.getString(XmlUtil.FeedItemData.descriptions.getName());
		
		    	//Preserve the raw description for the image lookup
		    	String descriptionWithLinks = description;
				
		    	// The cleaned description is what the list shows; the raw copy kept above is used
		    	// only to look for an image.
		    	description = mXmlUtil.removeHtmlTagsFromString(description,"");
		    	
				description = mXmlUtil.removeEmptyLinesFromString(description);
				
			    description = mXmlUtil.convertAnyToAscii(description);
			    
				String link = item.getString(XmlUtil.FeedItemData.links.getName());
				String image = item.getString(XmlUtil.FeedItemData.thumbnails.getName().trim());
	
				String title = item.getString(XmlUtil.FeedItemData.titles.getName());
				
				title = mXmlUtil.convertAnyToAscii(title);

				// Without a thumbnail field, the image URL is searched for in the raw description,
				// which still has its HTML.
				if (TextUtils.isEmpty(image) && !TextUtils.isEmpty(description))
				{
					image = mXmlUtil.getImageUrl(descriptionWithLinks);
				}
				
				if (!TextUtils.isEmpty(image))
				{
					if (image.startsWith("//"))
					{
						image = "http:" + image;
					}
				}
				//Process the date
				if (dateTime !=null)
				{
					// A successful reformat gets a trailing space; if formatting returns null, the
					// original text is kept and still written back.
					String tempDateTime = DateUtil.getFormattedDate(dateTime, getString(R.string.feeds_date_format));
    			
					if (tempDateTime !=null)
		    		{
		    			dateTime = tempDateTime + " ";
		    		}
					item.putString(XmlUtil.FeedItemData.dates.getName(), dateTime);
				}
				
				// Cleaned values overwrite the originals under the same keys, which FeedAdapter
				// and FeedListView read later.
				item.putString(XmlUtil.FeedItemData.thumbnails.getName(), image);
				item.putBoolean("updated", false);
				item.putString(XmlUtil.FeedItemData.titles.getName(), title);
				item.putString(XmlUtil.FeedItemData.descriptions.getName(), description);
	
				// Each entry opens its link in the web page activity on the CONTENT stack, with
				// the icon of the feed that launched this screen.
				ClaystoneIntent mi = new ClaystoneIntent();
				mi.setClassName("com.galtalor.apps.web.ShowWebPageActivity");
				mi.setStackId("CONTENT");
				mi.setId(link);
				mi.setPath(link);
				mi.setTitle(title);
				mi.setIconId(getOriginalIntent().getIconId());
				mi.putExtras(item);
	
				// Items parsed by the XmlUtil of a replaced load are dropped.
				synchronized (mFeedLock)
				{
					if (xmlUtilInstance == mXmlUtil)
					{
						mIntentList.add(mi);
					}
				}
			}
			catch (OutOfMemoryError e) 
			{
				Util.logE("ShowFeedActivity.onFeeditem() :: EXCEPTION:" + e.toString());
			}
			catch(Throwable e)
			{	
				Util.logE("ShowFeedActivity.onFeeditem() :: EXCEPTION:" + e.toString());
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		try
		{
			if (mAdapter !=null) 
			{
				mAdapter = null;
			}

			// Cancelling stops the running load before the activity is torn down.
			if (mConnection !=null)
			{
				mConnection.cancel(true);
				
				mConnection = null;
			}
			mAdMobUtil.destroy(ADD_MOB_TAG);
		}
		catch (OutOfMemoryError oe)
    	{
    		Stabilizer.getInstance().memoryError(oe, this);
    	}
    	catch(Throwable e)
    	{
    		// Teardown failures are only reported, and super.onDestroy still runs afterwards.
    		Stabilizer.getInstance().report(e);
    	}

		super.onDestroy();
	}
	
	@Override
	public void onMemoryCleanupComplete()
	{
		try
		{
			super.onMemoryCleanupComplete();
	
			// Reloads once the base class has freed memory; running out again shows the load error
			// in place of the list.
			getFeed();
		}
		catch (OutOfMemoryError e)
		{
			TextView errorText = (TextView)findViewById(R.id.error_text);
			
			errorText.setText(getString(R.string.main_error_load));
			
			mErrorPanel.setVisibility(View.VISIBLE);
			
			mList.setVisibility(View.GONE);
			mPreloader.setVisibility(View.GONE);
		}
		catch (Throwable e)
		{
			Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
		}
	}
	
	// METHODS
	// ----------------------------------------------------
	
	private void getFeed()
	{
		synchronized (mFeedLock)
		{
			// Creating a fresh list and parser under the lock means callbacks from the old parser
			// fail the identity check in onFeedItem and cannot touch the new list.
			mIntentList = new ArrayList<ClaystoneIntent>();

			mXmlUtil = new XmlUtil();

			mXmlUtil.setOnFeedItemListener(this);
		}

		// The preloader shows on the first load or when the list has no pull-down listener; other
		// reloads leave it hidden.
		if (mFirstTimeLoading || mList.getOnPullDownListener() == null)
		{
			mPreloader.setVisibility(View.VISIBLE);
		}
		
		mErrorPanel.setVisibility(View.GONE);
		
		mList.setVisibility(View.VISIBLE);
		
		// Cancel if any connection is running
		if (mConnection !=null)
		{
			mConnection.cancel(true);
		}
		
    	// The address goes both to the connection and to its single request.
    	mConnection = new FeedConnection(mUrl);

    	mConnection.setConnectionListener(this);
		
		mConnection.execute(new AsyncConnectionInfo[] 
		{
				new AsyncConnectionInfo(mUrl, AsyncConnection.Methods.get, null, null, null, null),
		});
		
		// Premium users get no banner; for everyone else it is shown again on each load.
		if (!Util.isPremium(this))
		{
			mAdObject.show();
		}
		else
		{
			mAdObject.hide();
		}
	}

	@Override
	public void onConnectionProgressUpdate(Object... progress) 
	{

	}

	@Override
	public void onConnectionProcessResult(InputStream stream, 
										String url, 
										String outputPath, 
										Bundle extras) 
	{
		// Parsing the stream triggers onFeedItem for each entry through the current parser.
		mXmlUtil.getFeed(stream, null, null, null);
	}
	
	@Override
	public void onConnectionPostExecute(Object[] results) 
	{
		try
		{
			// Slot 0 holds the status; an error carries its message in slot 1, and a memory error
			// carries its OutOfMemoryError in slot 2.
			AsyncConnection.Status status = (AsyncConnection.Status)results[0];
			
			boolean success = false;
			
			TextView errorText = (TextView)findViewById(R.id.error_text);
	
			switch (status) 
			{
				case result:
				{
					// A fetch that succeeds with no entries is shown as a parse error.
					if(mIntentList.size() <= 0 )
					{
						errorText.setText(getString(R.string.main_error_parse));
						
						mErrorPanel.setVisibility(View.VISIBLE);
						
						mList.setVisibility(View.GONE);
					}
					else
					{
						// The adapter gets a shallow copy of the list, so later appends, or a
						// getFeed that replaces mIntentList, do not change the rows it shows.
						mAdapter= new FeedAdapter(ShowFeedActivity.this, 
														 R.layout.feed_list_item, 
														 (ArrayList<ClaystoneIntent>)mIntentList.clone(), 
														 getOriginalIntent().getIconId());
						
						mList.setAdapter(mAdapter);
						
						animate(mList);
						
						success = true;
					}
					break;
				}
	
				case error:
				{
					String message = results[1].toString();
					
					errorText.setText(message);
					
					mErrorPanel.setVisibility(View.VISIBLE);
					
					mList.setVisibility(View.GONE);
					break;
				}
					
				case memoryError:
				{			
					Stabilizer.getInstance().memoryError((OutOfMemoryError) results[2], this);
				}
			}
	
	
			// Hidden whatever the status, including after an error.
			mPreloader.setVisibility(View.GONE);
			
			// Update is just complete

			if (mList.getOnPullDownListener() !=null)
			{
				mList.onUpdateComplete();
			}
	
			// Only a successful load clears the flag; failures keep the next reload on the full
			// preloader.
			if (mFirstTimeLoading && success)
			{
				mFirstTimeLoading = false;
			}
	
			updateFrameworkUI();
		}
		catch (OutOfMemoryError oe)
    	{
    		Stabilizer.getInstance().memoryError(oe, this);
    	}
        catch (Throwable e)
        {
        	Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
        }
	}

	// ADMOB LISTENER
	// ----------------------------------------------------
	
	@Override
	public void onDismissScreen(String tag, final AdMobUtil.AdObject adObject, final Ad ad) 
	{
		// Ad callbacks other than onReceiveAd act only for this screen's banner tag.
		if (TextUtils.equals(tag, ADD_MOB_TAG))
		{
			Util.logDG("onDismissScreen()");
		}
	}

	@Override
	public void onFailedToReceiveAd(String tag, final AdMobUtil.AdObject adObject, final Ad ad, final AdRequest.ErrorCode error) 
	{
		if (TextUtils.equals(tag, ADD_MOB_TAG))
		{
			// A failed ad hides the view; onReceiveAd makes it visible again when an ad arrives.
			adObject.adView.setVisibility(View.GONE);
			
			Util.logDG("onFailedToReceiveAd() :: " + error);
		}
	}

	@Override
	public void onLeaveApplication(String tag, final AdMobUtil.AdObject adObject, final Ad ad) 
	{
		if (TextUtils.equals(tag, ADD_MOB_TAG))
		{
			Util.logDG("onLeaveApplication()");
		}
	}

	@Override
	public void onPresentScreen(String tag, final AdMobUtil.AdObject adObject, final Ad ad) 
	{
		if (TextUtils.equals(tag, ADD_MOB_TAG))
		{
			Util.logDG("onPresentScreen()");
		}						
	}
	
	@Override
	public void onReceiveAd(String tag, final AdMobUtil.AdObject adObject, final Ad ad) 
	{
		if (adObject.adView.getVisibility() == View.GONE)
		{
			adObject.adView.setVisibility(View.VISIBLE);
		}
		
		Util.logDG("onReceiveAd():" + tag + ":" + mUrl);
	}
}
