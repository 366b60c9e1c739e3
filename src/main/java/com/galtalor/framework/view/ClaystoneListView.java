package com.galtalor.framework.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtalor.R;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.main.intents.ClaystoneIntentAdapter;
import com.galtalor.framework.util.BackgroundWorker;
import com.galtalor.framework.util.BitmapUtil;
import com.galtalor.framework.util.DateUtil;
import com.galtalor.framework.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.EventListener;

/**
 * ClaystoneListView is meant for items that need a background thread to calculate/update their data
 * before displaying.  It works with ClaystoneIntent and ClaystoneIntentAdapter. It is a list view
 * that includes the "Pull Down to refresh" feature and it knows how to handle items whose icons are
 * bitmaps or pointing to android resources without the need to re-write code per application. While
 * it does use an adapter, this adapter is an extension of ClaystoneIntentAdapter so no need to 
 * implement a separate one in your application for this component. 
 */
public class ClaystoneListView extends ListView 
implements AbsListView.OnScrollListener, View.OnClickListener
	{
	private static final int BACKGROUND_WORKER_PRIORITY = 4; // 1 to 10, 5 is default
	private static final int VISIBLEITEMS_WORKER_PRIORITY = 6; // 1 to 10, 5 is default	
	private static final int    PULL_DOWN_TAP_TO_REFRESH   = 100;
	private static final int    PULL_DOWN_PULL_TO_REFRESH  = 101;
	private static final int    PULL_DOWN_RELEASE_TO_REFRESH = 102;
	private static final int    PULL_DOWN_UPDATE           = 103;
	private volatile BackgroundWorker mVisibleItemsWorker;
	private volatile BackgroundWorker mBackgroundWorker;
	/**
	 * Created with no Looper argument, so messages are handled on the thread that built this view.
	 * Workers post item indices here so that view updates leave the worker threads.
	 */
	protected Handler mHandler = new Handler() 
		{
		@Override
		public void handleMessage(Message msg) 
			{
			updateItemView(msg.what);
			}
		};

	
	protected volatile ArrayList<ClaystoneIntent> mData = null;
	private int             mNumberOfItemsForThread = 30;
	private AbsListView.OnScrollListener mOnScrollListener;
	private boolean         mAdapterNeedsScrolling = false;
	private OnPullDownListener mOnPullDownListener = null;
	private int mCurrentScrollState;
	private RelativeLayout mPullDownContainer;
	private int mRefreshState;
	private int mRefreshOriginalTopPadding;
	private int mRefreshViewHeight;
	private ImageView mPullDownImage;
	private ProgressBar mPullDownProgress;
	private TextView mPullDownText;
	private TextView mPullDownTimestamp;
	private int mLastMotionY;
	private RotateAnimation mFlipAnimation;
	private RotateAnimation mReverseFlipAnimation;
	private boolean mBounceHack;
	/**
	 * The adapter that will be used to interact with the items
	 */
	private ClaystoneIntentAdapter mAdapter = null;
	/**
	 * This needs to call super() of the View class and at least pass context
	 * @param context
	 */
	public ClaystoneListView(Context context) 
		{
		super(context);
		}
	/**
	 * This needs to call super() of the View class and at least pass context
	 * and attribute set
	 * @param context
	 * @param attrs
	 */
	public ClaystoneListView(Context context, AttributeSet attrs) 
		{
		super(context, attrs);
		}
	/**
	 * This needs to call super() of the View class and at least pass context,
	 * attribute set and an int
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public ClaystoneListView(Context context, AttributeSet attrs, int defStyle) 
		{
		super(context, attrs, defStyle);
		}
	/**
	 * Cleans up the background workers and the data of the class.
	 */
		public void destroy()
		{
		// Workers are stopped before the data is dropped. The adapter reference is kept.
		destroyBackgroundWorker();
		destroyVisibleItemsWorker();		
		mData       = null;
		}
	public void onClick(View v) 
		{
	       // Tapping the header starts the same refresh as a pull release, unless one is already
	       // running. The header exists only once a pull-down listener is set, so
	       // mOnPullDownListener is non-null here.
	       if (v == mPullDownContainer && mRefreshState != PULL_DOWN_UPDATE)
           {
               mPullDownContainer.setPadding(
                       mPullDownContainer.getPaddingLeft(),
                       mRefreshOriginalTopPadding,
                       mPullDownContainer.getPaddingRight(),
                       mPullDownContainer.getPaddingBottom());

               mPullDownTimestamp.setVisibility(View.GONE);
               mPullDownImage.setVisibility(View.GONE);
               mPullDownImage.setImageDrawable(null);
               mPullDownProgress.setVisibility(View.VISIBLE);

               mPullDownText.setText(R.string.text_loading);

               mRefreshState = PULL_DOWN_UPDATE;

               mOnPullDownListener.onRelease(this);
           }
		}
	public boolean onTouchEvent(android.view.MotionEvent event)
		{
        if (mOnPullDownListener != null)
        {
        	int y = (int) event.getY();
        	// Cleared on every touch, so the fling snap-back in onScroll() lasts only until the
        	// user touches again.
        	mBounceHack = false;

            switch (event.getAction()) {
            	case MotionEvent.ACTION_DOWN: 
            		{
            		mLastMotionY = y;
            		break;
                	} 
            		
            	case MotionEvent.ACTION_CANCEL: 
            		{
            		resetHeader();
            		setSelection(1);
            		break;
            		} 
            		
            	case MotionEvent.ACTION_UP:
            		{
                    // The scroll bar can be turned off while dragging in the release state, so it
                    // is turned back on at the end of every gesture.
                    if (!isVerticalScrollBarEnabled()) {
                        setVerticalScrollBarEnabled(true);
                    }

                    // A release only acts while the header is in view and no refresh is running.
                    // It starts a refresh only from the release state; otherwise the header is
                    // reset and scrolled out of sight.
                    if (getFirstVisiblePosition() == 0 && mRefreshState != PULL_DOWN_UPDATE) {
                        if ((mPullDownContainer.getBottom() >= mRefreshViewHeight
                        		|| mPullDownContainer.getTop() >= 0) && mRefreshState == PULL_DOWN_RELEASE_TO_REFRESH) {
                            // Initiate the refresh
                            mRefreshState = PULL_DOWN_UPDATE;
                            mPullDownContainer.setPadding(
                                mPullDownContainer.getPaddingLeft(),
                                mRefreshOriginalTopPadding,
                                mPullDownContainer.getPaddingRight(),
                                mPullDownContainer.getPaddingBottom());

                            mPullDownTimestamp.setVisibility(View.GONE);
                            mPullDownImage.setVisibility(View.GONE);
                            mPullDownImage.setImageDrawable(null);
                            mPullDownProgress.setVisibility(View.VISIBLE);
                            mPullDownText.setText(R.string.text_loading);
                            
                            mRefreshState = PULL_DOWN_UPDATE;
                            
                            mOnPullDownListener.onRelease(this);
                        } else if (mPullDownContainer.getBottom() < mRefreshViewHeight
                        		|| mPullDownContainer.getTop() <= 0) {
                            // Abort refresh and scroll down below the refresh view
                            resetHeader();
                            setSelection(1);
                        }
                    }
                    break;
            		}
            		
            	case MotionEvent.ACTION_MOVE: 
            		{
                    int historySize = event.getHistorySize();
                    for (int i = 0; i < historySize; i++) 
                    	{
                        // The header tracks the finger only in the release state, which onScroll()
                        // sets. Every batched historical sample is applied, not just the latest.
                        if (mRefreshState == PULL_DOWN_RELEASE_TO_REFRESH) 
                        	{
                            if (isVerticalFadingEdgeEnabled()) 
                                {
                                setVerticalScrollBarEnabled(false);
                                }
                            int historicalY = (int) event.getHistoricalY(i);
                            // The header's top padding follows the finger at 1/1.7 of the drag,
                            // offset by the header height. With a header of 60 and a 150 drag, the
                            // padding is (150 - 60) / 1.7 = 52 after truncation. A 30 drag gives
                            // -17, so the header stays partly hidden.
                            int topPadding = (int) (((historicalY - mLastMotionY) - mRefreshViewHeight) / 1.7);

                            // Draw the refresh view
                            mPullDownContainer.setPadding(
                                	mPullDownContainer.getPaddingLeft(),
                                	topPadding,
                                	mPullDownContainer.getPaddingRight(),
                                	mPullDownContainer.getPaddingBottom());
                        	}
                    	}
                    break;
            		}
            	}
        	}
		return super.onTouchEvent(event);
		}
	 public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
	 	{
	        if (mOnPullDownListener  != null)
	        {
	        	// Update the header
	            if (mCurrentScrollState == SCROLL_STATE_TOUCH_SCROLL && mRefreshState != PULL_DOWN_UPDATE) {
	                if (firstVisibleItem == 0) {
	                    mPullDownTimestamp.setVisibility(View.VISIBLE);
	                    mPullDownImage.setVisibility(View.VISIBLE);
	                    // The 20 is a margin past the full header height. With a header of 60, the
	                    // state flips to release once the bottom reaches 80 or the top reaches 0.
	                    if ((mPullDownContainer.getBottom() >= mRefreshViewHeight + 20 || mPullDownContainer.getTop() >= 0) 
	                    		&& mRefreshState != PULL_DOWN_RELEASE_TO_REFRESH) {
	                        mPullDownText.setText(R.string.pull_down_release);
	                        mPullDownImage.clearAnimation();
	                        mPullDownImage.startAnimation(mFlipAnimation);
	                        mRefreshState = PULL_DOWN_RELEASE_TO_REFRESH;
	                    } else if (mPullDownContainer.getBottom() < mRefreshViewHeight + 20
	                    		&& mRefreshState != PULL_DOWN_PULL_TO_REFRESH) {
	                        mPullDownText.setText(R.string.pull_down_pull);
	                        // When coming from the idle tap state the arrow was never flipped, so
	                        // no reverse animation is run.
	                        if (mRefreshState != PULL_DOWN_TAP_TO_REFRESH) {
	                            mPullDownImage.clearAnimation();
	                            mPullDownImage.startAnimation(mReverseFlipAnimation);
	                        }
	                        mRefreshState = PULL_DOWN_PULL_TO_REFRESH;
	                    }
	                } else {
	                    mPullDownTimestamp.setVisibility(View.GONE);
	                    mPullDownImage.setVisibility(View.GONE);
	                    resetHeader();
	                }
	            } else if (mCurrentScrollState == SCROLL_STATE_FLING && firstVisibleItem == 0 && mRefreshState != PULL_DOWN_UPDATE) {
	                // Jump to the top of the binding view when hitting the top
	                setSelection(1);
	                mBounceHack = true;
	            } else if (mBounceHack && mCurrentScrollState == SCROLL_STATE_FLING) {
	                setSelection(1);
	            } 

	        }
	        if (mOnScrollListener != null) {
	            mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
	        }
	 		}
	public void onScrollStateChanged(AbsListView view, int scrollState)
	 	{
        mCurrentScrollState = scrollState;

        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollStateChanged(view, mCurrentScrollState);
        }
        // Load the items that became visible once scrolling stops
        if ((mAdapterNeedsScrolling == true) && (scrollState == OnScrollListener.SCROLL_STATE_IDLE))
        	{
    		int headers = getHeaderViewsCount();
    		setVisibleItemsWorker(Math.max(0, getFirstVisiblePosition() - headers), getLastVisiblePosition() - headers);        	
        	}
	 	}
	/**
	 * To be called when the data in your list view has been updated,
	 * such as after an update forced by pull down
	 */
	public void onUpdateComplete() 
		{
        if (mOnPullDownListener  != null)
        	{
            resetHeader();

            // The selection is only moved when part of the header is still showing.
            if (mPullDownContainer.getBottom() > 0)
            	{
                invalidateViews();
                setSelection(1);
            	}
            
            String text = null;
            
            // If formatting fails, text stays null and the timestamp is cleared instead.
            try 
            	{ 
            	text = DateUtil.getFormattedDate(Calendar.getInstance().getTime(), "dd/MM/yyyy HH:mm");            	
            	} 
            catch (Exception e)
            	{ 
            	}
            
            if (TextUtils.isEmpty(text) == false)
            	{
                mPullDownTimestamp.setText(new StringBuilder(getContext().getString(R.string.pull_down_last_updated)).append(" ").append(text));            		
            	}
            else
            	{
                mPullDownTimestamp.setText("");            	
            	}
        	}
		}
	public synchronized void destroyBackgroundWorker()
		{
    	// The reference is captured first, so the worker is always destroyed and interrupted even
    	// when the field is not cleared. The field is nulled only when the worker had started and
    	// was not yet terminated.
    	BackgroundWorker w = mBackgroundWorker;
    	
    	if (mBackgroundWorker != null)
    		{
    		if (mBackgroundWorker.isStarted() == true && mBackgroundWorker.getState() != Thread.State.TERMINATED)
    			{
    			mBackgroundWorker.destroy();
    			mBackgroundWorker = null;        		
    			}
    		}
    	
    	if (w != null)
    		{
    		w.destroy();
    		w.interrupt();
    		}
		}
	public synchronized void destroyVisibleItemsWorker()
		{
    	// Same rule as destroyBackgroundWorker(): the captured worker is always stopped, and the
    	// field is cleared only for a started, live worker.
    	BackgroundWorker w = mVisibleItemsWorker;
    	
    	if (mVisibleItemsWorker != null)
    		{
    		if (mVisibleItemsWorker.isStarted() == true && mVisibleItemsWorker.getState() != Thread.State.TERMINATED)
    			{
    			mVisibleItemsWorker.destroy();
    			mVisibleItemsWorker = null;        		
    			}
    		}
    	
    	if (w != null)
    		{
    		w.destroy();
    		w.interrupt();
    		}
		}
	/**
	 * A listener we use when the user has forced a pull down for an update
	 * @param listener
	 */
	public void setOnPullDownListener(OnPullDownListener listener) {
	    // Setting the same listener again has no effect. Setting null removes the header.
	    if (mOnPullDownListener != listener) {
	        mOnPullDownListener = listener;
	        if (mOnPullDownListener != null) {
	            init();
	        } else {
	            removeHeaderView(mPullDownContainer);
	        }
	    }
	}
	/**
	 * Interface definition for a callback to be invoked when a pull-down action
	 * has been initiated by the user.
	 */
	public static interface OnPullDownListener extends EventListener {
	    /**
	     * Called when a pull-down has been initiated by the user
	     *
	     * @param listView The ListView where the pull-down has been initiated
	     */
	    public void onRelease(ClaystoneListView listView);
	}
	/**
	 * Will return the instance of the OnPullDownListener
	 * @return
	 */
	public OnPullDownListener getOnPullDownListener()
		{
		return mOnPullDownListener;
		}
	/**
	 * Set the adapter you would like to use to interact with this component.
	 */
	public void setAdapter(ListAdapter adapter) 
		{
		// Destroy BackgroundWorkers/Workers if there are any left over
		mAdapterNeedsScrolling = false;
		// Workers are stopped before mData is replaced, because they read the field directly and
		// would otherwise run against the new list.
		destroyBackgroundWorker();
		destroyVisibleItemsWorker();
		mAdapter       = null;
		mData          = null;
		
		if (adapter != null && adapter instanceof ClaystoneIntentAdapter)
			{
			mAdapter = (ClaystoneIntentAdapter) adapter;
			mData = mAdapter.getData();	
			
			// Large lists are loaded by the workers, small ones directly in a loop
			if (mData != null && mData.size() > 0)
				{
				int size = mData.size();
				
				// Lists longer than the threshold are filled by two threads: a higher-priority one
				// for the first items and a lower-priority one for the rest. Shorter lists are
				// filled synchronously on the calling thread before the adapter is attached.
				if (size > this.getNumberOfItemsForThread())
					{
					mAdapterNeedsScrolling = true;
					// Registered here too, so the idle reload runs without a pull-down or outside listener.
					super.setOnScrollListener(this);
					// Use 1 worker for visible items
					setVisibleItemsWorker(0, getNumberOfItemsForThread());
					// Use another worker for invisible items
					setBackgroundWorker(getNumberOfItemsForThread() + 1);
					}
				else
					{
					mAdapterNeedsScrolling = false;
					
					for (int i = 0; i < size; i++) 
			    		{
						updateItemData(i);
						updateItemView(i);
			    		}
					}
				}
			}
		
		// With a pull-down listener the header sits at position 0, so the selection moves to 1 to
		// keep it hidden.
		super.setAdapter(adapter);
		
		
	    if (mOnPullDownListener != null) {
	    	// The first item is the "Pull Down to update" view - so we set the selection to 1
	        setSelection(1);
	    }
		}
	/**
	 * Update the data that will be attached to a list view item. 
	 * @param index - the item in your data structure that should be updated
	 */
	public void updateItemData(int index)
		{
		try 
			{
			ClaystoneIntent intent = mData.get(index);
			
           	// Type 102 items not using the internal icon get a drawable, loaded once. Every other
           	// item gets a bitmap unless it already has one.
           	if (intent.getType() == 102 && intent.useInternalIcon() == false
           			&& intent.getDrawable() == null)
           		{
		       	Drawable drawable = BitmapUtil.getExternalApplicationIconAsDrawable(getContext(), intent);
           		intent.setDrawable(drawable);
           		}
           	else if (intent.getBitmap() == null)
           		{
            	Bitmap bitmap = BitmapUtil.getBitmap(getContext(), intent);
            	intent.setBitmap(bitmap);
           		}
			}
		catch (Exception e)
			{
        	Util.logE("Error: ClaystoneListView.updateItemData() :: EXCEPTION: " + e.toString());			
			}
		}
	/**
	 * Update a view that will be attached to a list view item. 
	 * @param index - the item in your data structure that should be updated
	 */
	public void updateItemView(int index)
		{
		// Only indices currently on screen trigger a refresh of the whole adapter; updates for
		// off-screen items cause no redraw here.
		if (mAdapter != null && index >= getFirstVisiblePosition() && index <= getLastVisiblePosition())
			{
			// Send view to adapter for updating.
			mAdapter.notifyDataSetChanged();		
			}
		}
   /**
    * Returns the number of items for each thread to process
    */
   public int getNumberOfItemsForThread() 
   	   {
   	   return mNumberOfItemsForThread;
   	   }
   /**
    * Set the number of items for each thread to process
    */
   public void setNumberOfItemsForThread(int numberOfItemsForThread) 
   	   {
   	   // Values of 2 or less are ignored and the previous count is kept.
   	   if (numberOfItemsForThread > 2) // Has to be more than 2
   	   		{
   		    mNumberOfItemsForThread = numberOfItemsForThread;  	   		
   	   		}
   	   }
	/**
	 * Creates the flip animations and the pull down header view
	 */
	private void init() 
		{
	    // setFillAfter keeps the arrow at its end angle after the 150 ms turn: pointing up after
	    // mFlipAnimation, back to normal after mReverseFlipAnimation.
	    mFlipAnimation = new RotateAnimation(0, -180,
	            RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
	    mFlipAnimation.setInterpolator(new LinearInterpolator());
	    mFlipAnimation.setDuration(150);
	    mFlipAnimation.setFillAfter(true);

	    mReverseFlipAnimation = new RotateAnimation(-180, 0,
	            RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
	    mReverseFlipAnimation.setInterpolator(new LinearInterpolator());
	    mReverseFlipAnimation.setDuration(150);
	    mReverseFlipAnimation.setFillAfter(true);
	    // Create Pull Down container and all the things that it entails.
	    mPullDownContainer = (RelativeLayout) ((LayoutInflater) getContext()
	            .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
	            R.layout.pull_down_header, this, false);
	    mPullDownContainer.setOnClickListener(this);
	    mPullDownText = (TextView) mPullDownContainer
	            .findViewById(R.id.pull_down_text);
	    mPullDownTimestamp = (TextView) mPullDownContainer
	            .findViewById(R.id.pull_down_timestamp);
	    mPullDownImage = (ImageView) mPullDownContainer
	            .findViewById(R.id.pull_down_image);
	    mPullDownImage.setMinimumHeight(40);
	    mPullDownProgress = (ProgressBar) mPullDownContainer
	            .findViewById(R.id.pull_down_progress);
	    mRefreshOriginalTopPadding = mPullDownContainer.getPaddingTop();
	    mRefreshState = PULL_DOWN_TAP_TO_REFRESH;
	    addHeaderView(mPullDownContainer);

	    // The header has not been laid out yet, so it is measured by hand here. Only its measured
	    // height is kept; it drives the pull thresholds in onScroll() and onTouchEvent().
	    ViewGroup.LayoutParams lp = mPullDownContainer.getLayoutParams();

	    if (lp == null) {
	        lp = new ViewGroup.LayoutParams(
	                ViewGroup.LayoutParams.FILL_PARENT,
	                ViewGroup.LayoutParams.WRAP_CONTENT);
	    }

	    int lpWidth = lp.width;
	    int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, lpWidth);
	    int lpHeight = lp.height;
	    int childHeightSpec;

	    // A fixed layout height is measured exactly. Any other height is measured unconstrained,
	    // so it takes its content height.
	    if (lpHeight > 0) {
	        childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
	    } else {
	        childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
	    }
	    mPullDownContainer.measure(childWidthSpec, childHeightSpec);
	    mRefreshViewHeight = mPullDownContainer.getMeasuredHeight();
	    // The public setOnScrollListener() also registers this view. This registration makes the
	    // list call onScroll() and onScrollStateChanged() once a pull-down listener has been set.
	    super.setOnScrollListener(this);
		}
	/**
	 * Stores the scroll listener that scroll events are forwarded to
     *
     * @param listener
	 */
	public void setOnScrollListener(OnScrollListener listener) 
		{
        mOnScrollListener = listener;
        super.setOnScrollListener(this);
		}
    /**
     * Create a new VisibleItemsWorker that will start a Worker that will call the updateItemData() method
     */
    private synchronized void setVisibleItemsWorker(int start, int end)
        {
    	destroyVisibleItemsWorker();
   		mVisibleItemsWorker = new Worker(mHandler, start, end);    		
    	mVisibleItemsWorker.setPriority(VISIBLEITEMS_WORKER_PRIORITY); // 1 lowest to 10 highest
    	mVisibleItemsWorker.start();    		
        }
     /**
      * Reset the pull down view to allow new swipe actions
      */
    private void resetHeader() 
    	{
        // Does nothing when already idle, so it is cheap to call on every scroll.
        if (mRefreshState != PULL_DOWN_TAP_TO_REFRESH) {
            mRefreshState = PULL_DOWN_TAP_TO_REFRESH;

            mPullDownContainer.setPadding(
            		mPullDownContainer.getPaddingLeft(),
            		mRefreshOriginalTopPadding,
            		mPullDownContainer.getPaddingRight(),
            		mPullDownContainer.getPaddingBottom());

            mPullDownText.setText(R.string.pull_down_tap);
            mPullDownTimestamp.setVisibility(View.VISIBLE);
            mPullDownImage.setImageResource(R.drawable.arrow);
            mPullDownImage.clearAnimation();
            mPullDownImage.setVisibility(View.GONE);
            mPullDownProgress.setVisibility(View.GONE);
        	}
    	}
    /**
     * Create a new BackgroundWorker that will start a Worker that will call the updateItemData() method
     */
    private synchronized void setBackgroundWorker(int start)
        {
    	destroyBackgroundWorker();
   		mBackgroundWorker = new Worker(mHandler, start, mData.size() - 1);    		
    	mBackgroundWorker.setPriority(BACKGROUND_WORKER_PRIORITY); // 1 lowest to 10 highest
    	mBackgroundWorker.start();    		
        }
    /**
     * A worker class tied to BackgroundWorker that allows the loading of an item to start
     */
	private class Worker extends BackgroundWorker
	    {
		private int mStart;
		private int mEnd;
		
	    public Worker(Handler handler, int start, int end)
	    	{
	    	super(handler);
	    	mStart = start;
	    	mEnd   = end;
	    	}
	    @Override
	    public void run()
	    	{
	    	// Validate data
	    	if (mData == null || mData.size() == 0)
	    		{
	    		destroy();
	    		return; // Don't proceed and don't even worry about the rest of this.
	    		}
	    	
	    	for (int i = mStart; i <= mEnd; i++) 
	    		{
	       		// Checked before each item, so destroy() stops the loop after the item in progress
	       		// rather than at once.
	       		if (mDestroy == true) // Ability to quickly leave
	       			{
	       			return;
	       			}
	       		// Call the method that makes it easy for implementors to change their item data
	       		updateItemData(i);
	       		// Notify the handler so the view of the item gets updated
	       		mHandler.sendEmptyMessage(i);
	    		}
	    	
	    	destroy();
	    	}
	    }
}
