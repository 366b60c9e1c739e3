/*
 * Rotates a list of tips on a home-screen widget, showing the next one every TIME_TO_UPDATE
 * one-second ticks from a shared timer. After inflation, or when setData supplies a new source,
 * start shows a preloader and runs a TipsWidgetConnection on mData. Its processResult hands the
 * response stream to onConnectionProcessResult, which gives it to XmlUtil, whose item callback
 * onFeedItem turns each entry into a ClaystoneIntent appended to mUpdatingList.
 * onConnectionPostExecute then either copies that list into the displayed mList through updateView
 * or shows the error panel, whose retry button restarts the load. A premium tip is inserted at the
 * head of the list or removed, depending on whether the premium pack is installed; clicking the
 * icon runs the current tip's link or action, and clicking the text skips ahead.
 */
package com.galtalor.apps.homescreen.widgets.tips;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtalor.R;
import com.galtalor.apps.homescreen.widgets.BaseClaystoneWidget;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.util.BitmapUtil;
import com.galtalor.framework.util.ShareUtil;
import com.galtalor.framework.util.Stabilizer;
import com.galtalor.framework.util.TimerUtil;
import com.galtalor.framework.util.Util;
import com.galtalor.obsidian.util.XmlUtil;
import com.galtalor.obsidian.util.XmlUtil.FeedItemData;
import com.galtalor.framework.util.connection.AsyncConnection;
import com.galtalor.framework.util.connection.AsyncConnection.Status;
import com.galtalor.framework.util.connection.AsyncConnectionInfo;
import com.galtalor.framework.util.connection.XmlConnection;

import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * ClaystoneTips Widget
 */
public class ClaystoneTipsWidget extends BaseClaystoneWidget implements View.OnClickListener,
		XmlUtil.OnFeedItemListener, TimerUtil.OnOneSecondListener, XmlConnection.XmlConnectionListener {

    /**
     * Keys read from each tip's extras bundle; PREFERENCE serves both as a key and as one of the
     * activityType values.
     */
    private final static String LINK = "link";
    private final static String ACTIVITY_TYPE = "activityType";
    private final static String PREFERENCE = "preference";
	private final static String FEEDBACK = "feedback";
	private final static String SHARE = "share";
    private final static String PREMIUM = "premium";
	/**
	 * Counted in ticks of TimerUtil's one-second callback, so a tip stays up for about ten
	 * seconds.
	 */
	private final static int TIME_TO_UPDATE = 10;	// 10 seconds
	
	// Controls
    private TimerUtil mTimerUtil = null;
	/**
	 * Seconds since the current tip was shown; onOneSecond compares it with TIME_TO_UPDATE and
	 * onClick can jump it to that value.
	 */
	private int mTickCount = 0;
	/**
	 * True while loading or showing an error, so the timer does not rotate tips over a hidden or
	 * empty container.
	 */
	private Boolean mSkipTickCount = true;
    private ImageView mIcon = null;
    private TextView mTitle = null;
    private TextView mDescription = null;
    private View mErrorPanel = null;
    private ImageView mErrorPanelRetry = null;
    private View mPreloader = null;
	
	// Members
    private int mCurrentIndex;
    private boolean mUpdate;
    private View mTipContainer = null;
	private TipsWidgetConnection mConnection = null;
    private XmlUtil mXmlUtil = null;
    /**
     * Source handed to TipsWidgetConnection; onFinishInflate sets it to an XML resource id before
     * the first start.
     */
    private Object mData = null;
    /**
     * mList is the snapshot that is displayed and clicked, while mUpdatingList collects parsed
     * tips and the premium tip and is copied into mList by updateView and updateList.
     */
    private ArrayList<ClaystoneIntent> mList = null;
    private ArrayList<ClaystoneIntent> mUpdatingList = null;
	private Context mContext;
	/**
	 * Set once the premium tip has been inserted into mUpdatingList and cleared once it has been
	 * removed, so checkPremium acts only when the installed state changes.
	 */
	private boolean mPremiumTip = false;

	
	// ------------------------------------------------------------------------
	// Constructors
	// ------------------------------------------------------------------------
	public ClaystoneTipsWidget(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Kept for starting activities, loading animations and reading resources from the
		// callbacks below.
		mContext = context;
	}
	
	
	// ------------------------------------------------------------------------
	// Public methods
	// ------------------------------------------------------------------------
	public Object getData()
	{
		return mData;
	}
	
	public void setData(Object value)
	{
		// start re-runs the whole load with the new source, so the preloader reappears and
		// rotation pauses until the new list arrives.
		mData = value;
		start();
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public void destroy()
    {
        // TimerUtil is a shared singleton, so this widget must unregister or it keeps receiving
        // ticks after it is gone.
        mTimerUtil.removeEventListener(this);
        if (mConnection != null)
        {
        	// Cancelling stops a pending load from delivering results to a destroyed widget.
        	mConnection.cancel(true);
        	mConnection = null;
        }
        super.destroy();
    }

    /**
     * {@inheritDoc}
     */
	@Override
	public void onClick(View view)
	{
		try
		{
            // Both branches act on the tip currently on screen; on an empty list the get throws
            // and the Throwable handler below logs it.
            ClaystoneIntent claystoneIntent = mList.get(mCurrentIndex);
            Bundle bundle = claystoneIntent.getExtras();
            switch (view.getId())
			{
				case R.id.icon:
                    {
                        // A non-empty link wins over any activityType, so a tip carrying both only
                        // opens the link.
                        String link = bundle.getString(LINK);
                        String activityType = bundle.getString(ACTIVITY_TYPE);
                        if (!TextUtils.isEmpty(link))
                            launchLink(link);
                        else if (!TextUtils.isEmpty(activityType))
                        {
                            // compareTo returning 0 here is exact, case-sensitive string equality.
                            if (activityType.compareTo(SHARE) == 0)
                                share();
                            else if (activityType.compareTo(FEEDBACK) == 0)
                                sendFeedback();
                            else if (activityType.compareTo(PREMIUM) == 0)
                                getPremium();
                            else if (activityType.compareTo(PREFERENCE) == 0)
                            {
                                String preferenceActivityPath = bundle.getString(PREFERENCE);
                                if (!TextUtils.isEmpty(preferenceActivityPath))
                                {
                                    // The path from the feed is first matched against
                                    // PreferenceTypes, so only activities listed in that enum can
                                    // be started here.
                                    PreferenceTypes preferenceType = PreferenceTypes.getEnumByActivityPath(preferenceActivityPath);
                                    if (preferenceType != null)
                                    {
                                        Class<PreferenceActivity> preferenceActivityClass = preferenceType.getPreferenceActivityClass();
                                        if (preferenceActivityClass != null)
                                        {
                                            Intent intent = new Intent(mContext, preferenceActivityClass);
                                            mContext.startActivity(intent);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
				// Title and description clicks land here; the next tick raises the counter to 11,
				// which passes the >= test, so the tip changes within a second instead of waiting
				// ten.
				default:
					// Skip to the next tip on the following tick
					mTickCount = TIME_TO_UPDATE;
					break;
			}
		}
        catch (OutOfMemoryError e)
        {
            // Memory errors are reported to the Stabilizer singleton instead of just being logged
            // like other failures.
            Stabilizer.getInstance().memoryError(e, null);
        }
		catch(Throwable e)
		{
			Util.logE("ClaystoneTipsWidget.onClick() :: EXCEPTION:" + e.toString());
		}
	}
	
    
    // ------------------------------------------------------------------------
	// XmlUtil_OnFeedItemListener
	// ------------------------------------------------------------------------
	@Override
	public void onFeedItem(XmlUtil xmlUtil, Bundle bundle)
	{
		try
		{
			
			// Each parsed item arrives as a bundle keyed by FeedItemData names; the title is
			// passed through Util.getDisplayTitle before being stored.
			String title = bundle.getString(FeedItemData.titles.getName());
        	title = Util.getDisplayTitle(title);
            String iconPath = bundle.getString(FeedItemData.thumbnails.getName());
            // Only a thumbnail matching one of the enum's icon names gives the tip an icon; any
            // other value leaves it without a bitmap, and the icon is then hidden.
            PreferenceTypes preferenceType = (iconPath != null) ? PreferenceTypes.getEnumByIconName(iconPath) : null;
        	
        	ClaystoneIntent stackIntent = new ClaystoneIntent();
        	stackIntent.setStackId("CONTENT");
        	stackIntent.setId(null);
        	stackIntent.setPath(null);
            stackIntent.setTitle(title);
            // The whole item bundle becomes the extras, which is where onClick and the display
            // code later read link, activityType, preference and description.
            stackIntent.putExtras(bundle);
            
            if (preferenceType != null)
            {
                stackIntent.setIconId(preferenceType.getIconName());
                // The icon id is set first because the intent itself is passed to
                // BitmapUtil.getBitmap.
                stackIntent.setBitmap(BitmapUtil.getBitmap(mContext, stackIntent));
            }

            // Appended to the working list only; nothing is shown until updateView copies it into
            // mList.
            mUpdatingList.add(stackIntent);
		}
		catch(Throwable e)
		{
        	Util.logE("ClaystoneTipsWidget.XmlUtil_OnFeedItemListener.onFeeditem() :: EXCEPTION:" + e.toString());
		}
	}


	/**
	 * Called every second; shows the next tip every TIME_TO_UPDATE ticks
	 * @param count long
	 */
	@Override
	public void onOneSecond(long count)
	{
		// Ticks are ignored entirely while start or showError has paused rotation.
		if (!mSkipTickCount)
		{
			mTickCount++;
			if (mTickCount >= TIME_TO_UPDATE)
			{
				try
				{
					// Reset before the display work so a failure below still waits a full interval
					// before the next attempt.
					mTickCount = 0;
					
					// Checked on every rotation, so installing or removing the premium pack adds
					// or drops its tip within one interval.
					checkPremium();
					
					// Wraps at the end, e.g. with 4 tips index 3 goes back to 0 and index 1 moves
					// to 2.
					mCurrentIndex = (mCurrentIndex < (mList.size() - 1)) ? mCurrentIndex + 1 : 0;

                    Animation fadeIn = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
                    // One 600 ms fade-in instance is started on both text views so they fade
                    // together.
                    fadeIn.setDuration(600);
                    mTitle.startAnimation(fadeIn);
                    mDescription.startAnimation(fadeIn);

                    ClaystoneIntent claystoneIntent = mList.get(mCurrentIndex);
                    Bundle bundle = claystoneIntent.getExtras();
                    String description = bundle.getString(FeedItemData.descriptions.getName());
                    description = Util.getDisplayTitle(description);
                    mTitle.setText(claystoneIntent.getTitle());
					// Unlike updateView, a description of only whitespace counts as empty here and
					// is shown as blank in italics.
					if (description == null || description.trim().length() <= 0)
					{
						description = "";
						mDescription.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC), Typeface.ITALIC);
					}
					else
                        mDescription.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL), Typeface.NORMAL);
                    mDescription.setText(description);

                    // The icon is hidden again when the new tip has no bitmap, so a previous tip's
                    // icon never lingers.
                    mIcon.setImageBitmap(claystoneIntent.getBitmap());
                    if (claystoneIntent.getBitmap() != null)
                        mIcon.setVisibility(View.VISIBLE);
                    else
                        mIcon.setVisibility(View.GONE);				
				}
				catch(Throwable e)
				{
					Util.logE("ClaystoneTipwWidget.TipsWidgetTimer.onTick() :: EXCEPTION:" + e.toString());
				}
			}	
		}
	}

	// ------------------------------------------------------------------------
	// Protected methods
	// ------------------------------------------------------------------------
	@Override
	protected void onFinishInflate()
	{
		try
		{
			super.onFinishInflate();

			// Registration here is undone in destroy; from now on onOneSecond is called, but it
			// does nothing until updateView clears mSkipTickCount.
			mTimerUtil = TimerUtil.getInstance();
			mTimerUtil.addEventListener(this);
            mTickCount = 0;
            mSkipTickCount = true;
            mUpdate = true;

            mTipContainer = findViewById(R.id.tipContainer);

            mIcon = (ImageView)findViewById(R.id.icon);
            mIcon.setImageBitmap(null);
            mIcon.setVisibility(View.GONE);
            mIcon.setOnClickListener(this);
            // The long-click listener is this widget, so the class or its base must also implement
            // View.OnLongClickListener.
            mIcon.setOnLongClickListener(this);

			mTitle = (TextView)findViewById(R.id.title);
			mTitle.setOnClickListener(this);
			mTitle.setOnLongClickListener(this);
			
			mDescription = (TextView)findViewById(R.id.description);
			mDescription.setOnClickListener(this);
			mDescription.setOnLongClickListener(this);
			
			mPreloader = findViewById(R.id.preloader);

			mErrorPanel = findViewById(R.id.panel_error);
            // Only hides the warning image; the view is not kept in a field.
            ImageView mErrorPanelImage = (ImageView)findViewById(R.id.warning_image);
            mErrorPanelImage.setVisibility(View.GONE);
			mErrorPanelRetry = (ImageView)findViewById(R.id.error_refresh_button);
            mErrorPanelRetry.setOnClickListener(mRefreshClick);

            // Both lists must exist before start, since update clears mUpdatingList and the
            // callbacks fill it.
            mList = new ArrayList<ClaystoneIntent>();
            mUpdatingList = new ArrayList<ClaystoneIntent>();

			mXmlUtil = new XmlUtil();
			mXmlUtil.setOnFeedItemListener(this);

            // mData must be set before start because update passes it straight to the new
            // connection.
            mData = R.xml.claystonetipswidget_data;

            start();
        }
        catch (OutOfMemoryError e)
        {
            Stabilizer.getInstance().memoryError(e, null);
        }
		catch(Throwable e)
		{
			Util.logE("ClaystoneTipsWidget.onFinishInflate() :: EXCEPTION:" + e.toString());
		}
	}
	
	
	// ------------------------------------------------------------------------
	// Private methods
	// ------------------------------------------------------------------------
    /**
     * Start updating Tips
     */
    private void start()
    {
		// Hides both the error panel and any old tips so only the preloader is visible during the
		// load.
		mErrorPanel.setVisibility(View.INVISIBLE);
		mTipContainer.setVisibility(View.INVISIBLE);
		mPreloader.setVisibility(View.VISIBLE);
        // Rotation stays paused until updateView runs with fresh data.
        mSkipTickCount = true;
    	update();    	        
    }
    
    /**
     * Update Tips data
     */
    private void update()
    {
    	// With mUpdate false the current mUpdatingList is shown without fetching; both
    	// onFinishInflate and the retry button set it to true, so those paths always fetch.
    	if (!mUpdate)
    	{
    		updateView();
    	}
    	else
    	{
        	// Cleared first so the new parse appends to an empty list; cancelling any running
        	// connection keeps an older load from adding its items to the same list.
        	mUpdatingList.clear();
        	if (mConnection != null)
        	{
        		mConnection.cancel(true);
        		mConnection = null;
        	}
        	mConnection = new TipsWidgetConnection(mData);
        	mConnection.setConnectionListener(this);
    		// The connection calls back into onConnectionProcessResult and onConnectionPostExecute
    		// on this widget.
    		mConnection.execute(new AsyncConnectionInfo(null, AsyncConnection.Methods.get, null, null, null, null));
    	}    	    	
    }

    /**
     * Updates visible data
     */
    private void updateView()
    {
    	mTipContainer.setVisibility(View.VISIBLE);
        // Every refresh starts again from the first tip, which is where addPremiumTip puts the
        // premium tip.
        mCurrentIndex = 0;

        mList.clear();
        // ArrayList.clone is a shallow copy: the tips are shared, but later inserts or removals in
        // mUpdatingList do not reach mList until it is copied again.
        mList = (ArrayList<ClaystoneIntent>)mUpdatingList.clone();

        // Callers make sure mUpdatingList is non-empty before calling, otherwise this get would
        // throw.
        ClaystoneIntent claystoneIntent = mList.get(mCurrentIndex);
        Bundle bundle = claystoneIntent.getExtras();
        String description = bundle.getString(FeedItemData.descriptions.getName());
        description = Util.getDisplayTitle(description);
        mTitle.setText(claystoneIntent.getTitle());
        if (TextUtils.isEmpty(description))
        {
            description = "";
            mDescription.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC), Typeface.ITALIC);
        }
        else
            mDescription.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL), Typeface.NORMAL);
        mDescription.setText(description);

        mIcon.setImageBitmap(claystoneIntent.getBitmap());
        if (claystoneIntent.getBitmap() != null)
            mIcon.setVisibility(View.VISIBLE);
        // Rotation resumes here, after the first tip is on screen.
        mSkipTickCount = false;
        mPreloader.setVisibility(View.INVISIBLE);

        Animation fadeIn = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
        fadeIn.setDuration(600);
        mTitle.startAnimation(fadeIn);
        mDescription.startAnimation(fadeIn);
    }

    /**
     * Displays error
     * @param  message error message
     */
    private void showError(String message)
    {
        // Pausing the timer keeps onOneSecond from writing tips into the hidden container behind
        // the error panel.
        mSkipTickCount = true;
    	// Hide preloader
    	mPreloader.setVisibility(View.INVISIBLE);
		mTipContainer.setVisibility(View.INVISIBLE);    	
    	TextView errorText = (TextView)findViewById(R.id.error_text);
    	// The panel shows two lines: the widget title resource, then the given message.
    	errorText.setText(getResources().getString(R.string.claystonetipswidget_title) + "\n" + message);
		mErrorPanel.setVisibility(View.VISIBLE);
    }
    
	/**
	 * share content
	 */
	private void share()
	{
		ShareUtil.shareClaystone(mContext);
	}
    
    /**
     * Launch external link
     * @param link link of page to launch
     */
    private void launchLink(String link)
    {
        Intent launchLinkIntent = new Intent(Intent.ACTION_VIEW);
        launchLinkIntent.setData(Uri.parse(link));

        mContext.startActivity(launchLinkIntent);
    }
	
	/**
	 * Send contextual feedback
	 */
	private void sendFeedback()
	{
        // The feedback mail has a single recipient, and its subject is three resource strings
        // joined with spaces.
        String[] emailTo = {mContext.getResources().getString(R.string.feedback_email_address)};

		String title = mContext.getResources().getString(R.string.feedback_email_subject_part1) + " " 
			+ mContext.getResources().getString(R.string.app_svnversion) + " " + mContext.getResources().getString(R.string.feedback_email_subject_part2);

        String chooserTitle = mContext.getResources().getString(R.string.feedback_email_client_chooser);

		ShareUtil.sendFeedback(mContext, emailTo, title, chooserTitle);
	}
	
	/**
	 * Gets Claystone premium
	 */
	private void getPremium()
	{
		ShareUtil.getClaystonePremium(mContext);
	}
	
	/**
	 * Checks if the Premium Pack is installed
	 */
	private void checkPremium()
	{
		boolean installed = Util.isPremium(mContext);
		if (installed)
			removePremiumTip();
		else
			addPremiumTip();
	}
	
	/**
	 * Adds the Premium tip
	 */
	private void addPremiumTip()
	{
		// The flag makes repeated calls from the timer and the load callbacks insert the tip at
		// most once until it is removed.
		if (!mPremiumTip)
		{
			try
			{
		    	Bundle bundle = new Bundle();
		        bundle.putString(ACTIVITY_TYPE, PREMIUM);
		        String description = mContext.getResources().getString(R.string.premium_preferences_summary);
				// Stored under the literal key "description", while the display code reads the key
				// named by FeedItemData.descriptions.
				bundle.putString("description", description);
		        
				String title = getResources().getString(R.string.premium_preferences_title);
	        	title = Util.getDisplayTitle(title);
	            String iconPath = "preferences_about";
	            // Uses the about entry's icon name, so the premium tip always gets that preference
	            // icon.
	            PreferenceTypes preferenceType = PreferenceTypes.getEnumByIconName(iconPath);
	        	
	        	ClaystoneIntent stackIntent = new ClaystoneIntent();
	        	stackIntent.setStackId("CONTENT");
	        	stackIntent.setId(null);
	        	stackIntent.setPath(null);
	            stackIntent.setTitle(title);
	            stackIntent.putExtras(bundle);
	            
	            if (preferenceType != null)
	            {
	                stackIntent.setIconId(preferenceType.getIconName());
	                stackIntent.setBitmap(BitmapUtil.getBitmap(mContext, stackIntent));
	            }

	            // Inserted at index 0 so it is the first tip after a refresh, and so
	            // removePremiumTip can find it there.
	            mUpdatingList.add(0, stackIntent);
	            // mList is recopied at once, so the premium tip enters the rotation without
	            // waiting for a reload.
	            updateList();
	        }
			catch(Throwable e)
			{
				Util.logE("ClaystoneTipsWidget.addPremiumTip() :: EXCEPTION:" + e.toString());
			}
        	// Set outside the try, so a failed insertion is not retried on later checks.
        	mPremiumTip = true;
		}
	}
	
	/**
	 * Removes the Premium tip
	 */
	private void removePremiumTip()
	{
		if (mPremiumTip)
		{
			try
			{
				if (mUpdatingList.size() > 0)
				{
					ClaystoneIntent intent = mUpdatingList.get(0);
					String title = getResources().getString(R.string.premium_preferences_title);
					// The premium tip is recognized only by being first and having the premium
					// title from resources.
					if (intent.getTitle().compareTo(title) == 0)
					{
			            mUpdatingList.remove(0);
		            	updateList();					
					}
				}
	        }
			catch(Throwable e)
			{
				Util.logE("ClaystoneTipsWidget.addPremiumTip() :: EXCEPTION:" + e.toString());
			}
        	// Cleared even when index 0 did not hold the premium tip, so a later addPremiumTip can
        	// insert it again.
        	mPremiumTip = false;
		}
	}
	
	/**
	 * Makes sure the updating list and the posting list are the same
	 */
	private void updateList()
	{
        // Shallow copy of the working list; mCurrentIndex is left as it is.
        mList = (ArrayList<ClaystoneIntent>)mUpdatingList.clone();		
	}
	
    // ------------------------------------------------------------------------
	// TipsConnection
	// ------------------------------------------------------------------------
	private class TipsWidgetConnection extends XmlConnection
	{

		// ------------------------------------------------------------------------
		// Public methods
		// ------------------------------------------------------------------------
		public TipsWidgetConnection(Object data)
		{
			super(data);
		}

		// ------------------------------------------------------------------------
		// Protected Methods
		// ------------------------------------------------------------------------
		@Override
		protected Object[] processResult(HttpResponse httpResponse)
		{
			Object[] result;
	    	// A response without an entity is reported as an error with the no-remote-data message
	    	// and no exception.
	    	HttpEntity entity = httpResponse.getEntity();
	        if (entity != null)
	        {
	        	try
	        	{
		        	InputStream inputStream = entity.getContent();

                    // Maps FeedItemData names, preference and activityType to plain element names;
                    // the listener passes it on to XmlUtil.getFeed.
                    Bundle bundle = new Bundle();
                    bundle.putString(FeedItemData.titles.getName(), "title");
                    bundle.putString(FeedItemData.descriptions.getName(), "description");
                    bundle.putString(FeedItemData.thumbnails.getName(), "image");
                    bundle.putString(FeedItemData.links.getName(), LINK);
                    bundle.putString(PREFERENCE, PREFERENCE);
                    bundle.putString(ACTIVITY_TYPE, ACTIVITY_TYPE);

		            // Parsing runs to completion inside this call, so mUpdatingList is fully built
		            // before the result array is returned.
		            mListener.onConnectionProcessResult(inputStream, "feed", "entry", bundle);

		        	// Result arrays are [status, stream] on success and [status, message,
		        	// exception] or [status, message] on error, which is the layout
		        	// onConnectionPostExecute reads.
		        	result = new Object[] { Status.result, inputStream };
	        	}
	        	catch(Exception e)
	        	{
	        		String message = ClaystoneTipsWidget.this.getResources().getString(R.string.main_error_no_remote_data);
	        		result = new Object[] { Status.error, message, e };
	        	}            	
	        }
	        else
	        {
        		String message = ClaystoneTipsWidget.this.getResources().getString(R.string.main_error_no_remote_data);
	        	result = new Object[] { Status.error, message };
	        }
	        
	        return result;
		}

	}
	
 	// ------------------------------------------------------------------------
	// XmlConnection_XmlConnectionListener
	// ------------------------------------------------------------------------
	@Override
	public void onConnectionProcessResult(InputStream inputStream, String countElement, String immediateParent, Bundle skipElements)
	{
    	// Runs before parsing so that, when the premium pack is missing, its tip sits at index 0
    	// ahead of every feed item.
    	checkPremium();
        // The element names passed in by processResult are not used; "channel" and "item" are
        // given to XmlUtil instead.
        mXmlUtil.getFeed(inputStream, "channel", "item", skipElements);
	}

	@Override
	public void onConnectionProgressUpdate(Object... objects){}


	@Override
	public void onConnectionPostExecute(Object[] results){
		try
		{
			// results[0] always holds the Status; the memoryError branch expects an
			// OutOfMemoryError at index 2.
			Status status = (Status)results[0];
			switch (status)
			{
				case error:
					showError(results[1].toString());
					break;
	            case memoryError:
	                Stabilizer.getInstance().memoryError((OutOfMemoryError)results[2], null);
	                Util.logMEME("ClaystoneTipsWidget.TipsWidgetConnection.onPosteExecute() :: EXCEPTION:" + ((OutOfMemoryError)results[2]).toString());
	                break;
				case result:
		            // A fetch that parsed no items is shown as a parse error rather than as an
		            // empty widget.
		            if (mUpdatingList.size() > 0)
		            {
		            	checkPremium();
		            	updateView();
		            }
		            else
		            {
	               		String message = getResources().getString(R.string.main_error_parse);
		        		showError(message);
		            }
		            break;
			}
		}
		catch(Throwable e)
		{
    		// Any failure while handling the results, such as a bad cast or a missing index, ends
    		// in the generic load error.
    		String message = mContext.getString(R.string.main_error_load);
    		showError(message);
		}		
	}

    /**
     * Refresh button, reloads the tips data and updates view
     */
    private View.OnClickListener mRefreshClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Forces a fresh fetch rather than showing what is already in mUpdatingList.
            mUpdate = true;
            start();
        }
    };


	/**
	 * All possible preference types
	 */
	public enum PreferenceTypes
    {
        // {preference activity name, icon name}
        performance("com.galtalor.apps.preferences.PerformancePreferencesActivity", "preferences_performance"),
        /**
         * Each constant pairs a fully qualified preference activity class name with the icon name
         * that feed thumbnails are matched against.
         */
        youtube("com.galtalor.apps.preferences.YouTubePreferencesActivity", "preferences_youtube"),
        themes("com.galtalor.apps.preferences.ThemePreferencesActivity", "preferences_themes"),
        web("com.galtalor.apps.preferences.WebPreferencesActivity", "preferences_web"),
        file("com.galtalor.apps.preferences.FileSystemPreferencesActivity", "preferences_filesystem"),
        backup("com.galtalor.apps.preferences.BackupPreferencesActivity", "preferences_backup"),
        about("com.galtalor.apps.preferences.AboutPreferencesActivity", "preferences_about");

        private final String mPreferenceActivityPath;
        private final String mIconName;

        /**
         * Returns the preference type with the given activity path
         * @param preferenceActivityPath String
         * @return corresponding preference type, or null
         */
        public static PreferenceTypes getEnumByActivityPath(String preferenceActivityPath)
        {
            // Linear scan that returns the first exact match; a null argument throws from equals,
            // so callers check for null or emptiness first.
            PreferenceTypes[] types = PreferenceTypes.values();
            for (PreferenceTypes type : types)
            {
                if (preferenceActivityPath.equals(type.getPreferenceActivityPath()))
                    return type;
            }
            return null;
        }

        /**
         * Returns the preference type with the given icon name
         * @param iconName String
         * @return corresponding preference type, or null
         */
        public static PreferenceTypes getEnumByIconName(String iconName)
        {
            // Same scan as above, matching on icon name; onFeedItem calls it only with a non-null
            // thumbnail.
            PreferenceTypes[] types = PreferenceTypes.values();
            for (PreferenceTypes type : types)
            {
                if (iconName.equals(type.getIconName()))
                    return type;
            }
            return null;
        }

        private PreferenceTypes(String preferenceActivityPath, String iconName)
        {
            this.mPreferenceActivityPath = preferenceActivityPath;
            this.mIconName = iconName;
        }

        /**
         * Getter method for mPreferenceActivityPath String
         * @return String
         */
        public String getPreferenceActivityPath()
        {
            return mPreferenceActivityPath;
        }

        /**
         * Getter method for mIconName String
         * @return String
         */
        public String getIconName()
        {
            return mIconName;
        }

        /**
         * Returns PreferenceActivity class from corresponding preference activity path
         * @return PreferenceActivity
         */
        public Class<PreferenceActivity> getPreferenceActivityClass()
        {
            try
            {
                // Loads the activity class by name through reflection; the cast to
                // Class<PreferenceActivity> is unchecked.
                return (Class<PreferenceActivity>)Class.forName(mPreferenceActivityPath);
            }
            catch (ClassNotFoundException e)
            {
                Util.logE("Error: ClaystoneTipsWidget.PreferenceTypes.getPreferenceActivityClass() :: EXCEPTION:" + e.toString());
            }
            catch (Exception e)
            {
                Util.logE("Error: ClaystoneTipsWidget.PreferenceTypes.getPreferenceActivityClass() :: EXCEPTION:" + e.toString());
            }
            catch (OutOfMemoryError e)
            {
                Util.logMEME("ClaystoneTipsWidget.PreferenceTypes.getPreferenceActivityClass()- OutOfMemoryError - " + e.getMessage());
            }
            // Returns null whenever the class cannot be loaded, and onClick then starts no
            // activity.
            return null;
        }
    }
}
