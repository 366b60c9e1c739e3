package com.galtalor.apps.homescreen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.galtalor.apps.homescreen.widgets.BaseClaystoneWidget;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.util.ClaystoneDatabaseHelper;
import com.galtalor.framework.util.Stabilizer;
import com.galtalor.framework.util.Util;

import mobi.intuitit.android.widget.WidgetSpace;

/**
 * The workspace holds and manages the home screen items and widgets through a CellLayout
 * and handles dragging and dropping them.
 */
public class HomeScreenWorkspace extends WidgetSpace implements DropTarget, DragSource
{
	/**
	 * Any state other than REST makes onInterceptTouchEvent take the gesture from the children.
	 */
	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;
	
	private int mTouchState = TOUCH_STATE_REST;
	private float mLastMotionX;
	private float mLastMotionY;
	/**
	 * Distance in pixels a finger must move on one axis before the move counts; scaled for screen
	 * density.
	 */
	private int mTouchSlop;

	/**
	 * Set on each ACTION_DOWN and cleared once the finger passes the slop or lifts, so callers can
	 * check allowLongPress() before acting on a long click.
	 */
	private boolean mAllowLongPress;

	private DragController mDragger;

	/**
	 * Cache of vacant cells, used during drag events and invalidated as needed.
	 */
	private CellLayout.CellInfo mVacantCache = null;

	/**
	 * Holds the last drop cell and is passed back as the recycle array to estimateDropCell. It is
	 * null when no vacant area fitted.
	 */
	private int[] mTargetCell = null;
	private int[] mTempCell = new int[2];
	/**
	 * Scratch array reused across drag events to avoid allocation. It is filled by findCellForSpan
	 * in acceptDrop and by cellToPoint in estimateDropLocation.
	 */
	private int[] mTempEstimate = new int[2];

	/**
	 * Set in startDrag and kept until onDropCompleted. While non-null, its span and cell decide
	 * the drop size and which view the vacancy search ignores.
	 */
	private CellLayout.CellInfo mDragInfo;

	/**
	 * CellLayout holding the home screen items.
	 */
	private CellLayout mCellLayout = null;

	/** Long click handler. */
	private View.OnLongClickListener mLongClickListener;

	int mDrawerContentHeight;
	int mDrawerContentWidth;
	
	ShowHomeScreenActivity mHomeScreenActivity;
	
	public HomeScreenWorkspace(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initWorkspace();
	}

	public HomeScreenWorkspace(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	/**
	 *  Initialize workspace.
	 */
	private void initWorkspace()
	{
		// get touch touchslop
		ViewConfiguration configuration = ViewConfiguration.get(getContext());
		mTouchSlop = configuration.getScaledTouchSlop();
	}

	/**
	 * The single CellLayout gets the workspace's own measure specs, so it is sized like the whole
	 * workspace.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (mCellLayout != null)
			mCellLayout.measure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Only the CellLayout is laid out, at the top-left corner with its measured size.
	 */
	@Override
	protected void onLayout(boolean changed, int menuLeft, int menuTop, int menuRight, int menuBottom)
	{
		if(mCellLayout != null && mCellLayout.getVisibility() != GONE)
		{
			mCellLayout.layout(0, 0, mCellLayout.getMeasuredWidth(), mCellLayout.getMeasuredHeight());
		}
	}

	/**
	 * Returning false refuses to scroll the workspace to bring a child rectangle into view.
	 */
	@Override
	public boolean requestChildRectangleOnScreen(View child, Rect rectangle, boolean immediate)
	{
        return false;
    }

	/**
     * Descendants never take focus.
     */
	@Override
	protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect)
	{
		return false;
	}

	/**
	 * Set long click handler.
	 * @param l handler to be set
	 */
	@Override
	public void setOnLongClickListener(View.OnLongClickListener l)
	{
		// The listener is stored before being passed on, so items added later by addToLayout or a
		// drop get it too. mCellLayout must be set first, or the call fails and is only reported.
		try
		{
			mLongClickListener = l;
			mCellLayout.setOnLongClickListener(l);
		}
		catch(OutOfMemoryError oome)
		{
			Stabilizer.getInstance().memoryError(oome, mHomeScreenActivity);
		}
		catch (Throwable e)
		{
			Stabilizer.getInstance().report(e);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		try
		{
			/*
	         * This method JUST determines whether we want to intercept the motion.
	         */

			/*
	         * Shortcut the most recurring case: the user is in the dragging
	         * state and he is moving his finger.  We want to intercept this
	         * motion.
	         */
			final int action = ev.getAction();
			if ((action == MotionEvent.ACTION_MOVE) && (mTouchState != TOUCH_STATE_REST))
			{
				return true;
			}

			final float x = ev.getX();
			final float y = ev.getY();

			switch (action)
			{
	        	case MotionEvent.ACTION_DOWN:
					// Remember location of down touch
					mLastMotionX = x;
					mLastMotionY = y;
					mAllowLongPress = true;

		            mTouchState = TOUCH_STATE_REST;
		            break;
		            
		        case MotionEvent.ACTION_MOVE:
		            // Distances are truncated to whole pixels and compared with the slop per axis,
		            // so a 9.7 px move counts as 9.
		            final int xDiff = (int) Math.abs(x - mLastMotionX);
		            final int yDiff = (int) Math.abs(y - mLastMotionY);
	
		            final int touchSlop = mTouchSlop;
		            boolean xMoved = xDiff > touchSlop;
		            boolean yMoved = yDiff > touchSlop;
	
		            if (xMoved || yMoved)
		            {
						// Only horizontal movement starts scrolling. Vertical movement past the
						// slop only cancels the long press.
						if (xMoved)
						{
							// Scroll if the user moved far enough along the X axis
							mTouchState = TOUCH_STATE_SCROLLING;
			                // Children draw from their drawing caches while scrolling; this is
			                // turned back off on up or cancel.
			                mCellLayout.setChildrenDrawnWithCacheEnabled(true);
			                mCellLayout.setChildrenDrawingCacheEnabled(true);
						}
	
			            if (mAllowLongPress)
			            {
			                mAllowLongPress = false;
			                // Try canceling the long press. It could also have been scheduled
			                // by a distant descendant, so use the mAllowLongPress flag to block
			                // everything
			                // first notify the Cell
			                mCellLayout.cancelLongPress();
			            }
		            }
		            break;
	
		        case MotionEvent.ACTION_UP:
		        case MotionEvent.ACTION_CANCEL:
		            if (mTouchState == TOUCH_STATE_SCROLLING)
		            {
	            	}
		            else if (!mCellLayout.lastDownOnOccupiedCell())
		            {
		                getLocationOnScreen(mTempCell);
		            }
	
		            mCellLayout.setChildrenDrawnWithCacheEnabled(false);
	
	
		            mTouchState = TOUCH_STATE_REST;
		            mAllowLongPress = false;
		            break;
			}

			/*
			 * The only time we want to intercept motion events is if we are in the
			 * drag mode.
			 */
			return mTouchState != TOUCH_STATE_REST;
		}
		catch(OutOfMemoryError oome)
		{
			// The state is reset before reporting so the next gesture starts from rest.
			mTouchState = TOUCH_STATE_REST;			
			Stabilizer.getInstance().memoryError(oome, mHomeScreenActivity);
		}
		catch (Throwable e)
		{
			mTouchState = TOUCH_STATE_REST;
			Stabilizer.getInstance().report(e);
		}
		
		// After a failure the event is intercepted
		return true;
	}

	
    /**
     * Needed before drops and model-based vacancy searches, which reach the model through this
     * activity.
     */
    public void setHomeScreenActivity(ShowHomeScreenActivity homeScreenActivity) 
    {
        mHomeScreenActivity = homeScreenActivity;
    }

	/**
	 * Set the CellLayout holding the home screen items.
	 * @param cellLayout layout to be used
	 */
	public void setCellLayout(CellLayout cellLayout)
	{
		// Most methods here need this set first; measure, layout and the search helpers skip their
		// work while it is null.
		this.mCellLayout = cellLayout;
	}

	/**
	 * Get current cellLayout.
	 * @return cellLayout 
	 */
	public CellLayout getCellLayout()
	{
		return mCellLayout;
	}

	/**
	 * @return the mAllowLongPress
	 */
	public boolean allowLongPress()
	{
		return mAllowLongPress;
	}

	/**
	 * @param allowLongPress the mAllowLongPress to set
	 */
	public void setAllowLongPress(boolean allowLongPress)
	{
		mAllowLongPress = allowLongPress;
	}

	/**
	 * Returns the first child that is the given Claystone widget.
	 */
	public View findClaystoneWidget(ClaystoneWidgets.Widgets widget)
	{
		View view;
		
		if(mCellLayout != null)
		{
			int count = mCellLayout.getChildCount();
			
			for(int i = 0; i < count; i++)
			{
				view = mCellLayout.getChildAt(i);
				
				try
				{
					BaseClaystoneWidget claystoneWidget = (BaseClaystoneWidget)view;
					if (claystoneWidget != null && widget.getClassName().equals(claystoneWidget.getWidgetItemInfo().intent.getClassName()))
						return view;
				}
				catch(Exception e)
				{
					Util.logLN("HomeScrenWorkspace :: findClaystoneWidget - Exception - " + e.getMessage());
				}
			}
		}
		
		return null;
	}

	public View findViewByClaystoneIntent(ClaystoneIntent baseIntent)
	{
		View widget;
		
		if(mCellLayout != null)
		{
			int count = mCellLayout.getChildCount();
			
			for(int i = 0; i < count; i++)
			{
				widget = mCellLayout.getChildAt(i);
				
				HomeScreenItemInfo itemInfo = (HomeScreenItemInfo) widget.getTag();
				if(itemInfo == null)
				{
					continue;
				}
				
				try
				{
					boolean result = false;
		        	// A match needs equal intents and the same node id on both.
		        	if (itemInfo.intent.equals(baseIntent) && baseIntent.getNodeId() == itemInfo.intent.getNodeId())
		        	{
		        		result = true;
		        	}
					
		        	if (result)
		        	{
		        		return widget;
		        	}
				}
				catch(Exception e)
				{
					Util.logLN("HomeScrenWorkspace :: findViewByClaystoneIntent - Exception - " + e.getMessage());
				}
			}
		}
		
		return null;
	}

	/**
	 * Add a child to the layout at the given cell position and span.
	 * @param child
	 */
	public void addToLayout(View child, int cellX, int cellY, int spanH, int spanV)
	{
		// Any layout change invalidates the cached vacant cells.
		clearVacantCache();

        // Existing layout params are rewritten in place, so a re-added view keeps its params
        // object.
        CellLayout.LayoutParams cellLp = (CellLayout.LayoutParams) child.getLayoutParams();
        if (cellLp == null)
        {
        	cellLp = new CellLayout.LayoutParams(cellX, cellY, spanH, spanV);
        }
        else
        {
	        /*
	         * Update the position and span of the child.
	         */
	        cellLp.cellX = cellX;
	        cellLp.cellY = cellY;
	        cellLp.cellHSpan = spanH;
	        cellLp.cellVSpan = spanV;
        }
        
		if (mCellLayout != null)
		{
			/*
	         * Add the child to the end of the layout.
	         */
	        mCellLayout.addView(child, -1, cellLp);
			child.setOnLongClickListener(mLongClickListener);
		}
	}
	public void removeFromLayout(View child)
	{
		if (mCellLayout != null)
			mCellLayout.removeView(child);

		// Cleared after removal so the freed cells appear in the next search.
		clearVacantCache();
	}

	public CellLayout.CellInfo findAllVacantCells(boolean[] occupied)
	{
		CellLayout.CellInfo cellInfo = null;
		if (mCellLayout != null)
		{
			cellInfo = mCellLayout.findAllVacantCells(occupied, null);
		}
		
		return cellInfo;
	}

	public CellLayout.CellInfo findAllVacantCellsFromModel()
	{
		CellLayout.CellInfo cellInfo = null;
		if (mCellLayout != null)
		{
			int countX = mCellLayout.getCountX();
	        int countY = mCellLayout.getCountY();
	        // Occupancy comes from the model rather than the current child views, indexed [x][y].
	        boolean[][] occupied = new boolean[countX][countY];
	        mHomeScreenActivity.getModel().findAllOccupiedCells(occupied, countX, countY);
	        cellInfo = mCellLayout.findAllVacantCellsFromOccupied(occupied, countX, countY);
		}
		
		return cellInfo;
	}

	/**
	 * Start drag of view from HomeScreenWorkspace.
	 * @param cellInfo
	 */
	void startDrag(CellLayout.CellInfo cellInfo)
	{
        // Drags start only in touch mode; otherwise nothing happens and mDragInfo keeps its old
        // value.
        View child = cellInfo.cell;

        if(child.isInTouchMode())
        {
	        // We must remember it now becuase during a drag, onDragExit is called
	        // after mDragInfo has been cleared
	        mDragInfo = cellInfo;
	        
	        // Prepare cellLayoutChildren for drag and drop
	        mCellLayout.onDragChild(child);
	
	        // Start the drag by specifying the dragged view, the DragSource (Workspace)
	        // and the item being dragged.
	        mDragger.startDrag(child, this, child.getTag(), 0);
	        // Invalidate the drawing cache so that we can see any changes that happen due to the drag
	        invalidate();
        }
	}

	/**
	 * Drop from a drag source into a target.
	 * @param source The DragSource where the drag started
	 * @param x The x coordinate of the last touch event 
	 * @param y The y coordinate of the last touch event
	 * @param xOffset The x offset from the last touch event to the top-left corner of the dragged object
	 * @param yOffset The y offset from the last touch event to the top-left corner of the dragged object
	 * @param dragInfo The data associated with the object that is being dragged
	 */
	@Override
	public void onDrop(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo)
	{
		View cell;
		
		try
		{
	        if (source != this)
	        {
				onDropExternal(x - xOffset, y - yOffset, dragInfo, mCellLayout);
	        }
	        else
	        {
	            // Move internally
	            if (mDragInfo != null)
	            {
	            	cell = mDragInfo.cell;
	
	                // Internal moves keep the original span, and the search ignores the dragged
	                // cell itself, so the item can land on or overlap its old position.
	                mTargetCell = estimateDropCell(x - xOffset, y - yOffset,
	                		mDragInfo.spanX, mDragInfo.spanY, cell, mCellLayout, mTargetCell);
	                // onDropChild runs before the null check below, so it also receives a null
	                // target when no vacant area fits the span.
	                mCellLayout.onDropChild(cell, mTargetCell);
	
	                if(cell!=null && mTargetCell!=null)
	                {
		                HomeScreenItemInfo item = (HomeScreenItemInfo) cell.getTag();
		                CellLayout.LayoutParams lp = (CellLayout.LayoutParams) cell.getLayoutParams();
		                ClaystoneIntent intent = item.intent;
		                if(intent!=null)
		                {
	                		boolean dbUpdate = false;
		                	
			                Bundle bundle = intent.getExtras();
			                if(bundle!=null)
			                {
			        			// The stored position is read back from the intent extras "x" and
			        			// "y" as strings and compared with the new layout position. Only a
			        			// real change leads to the database write.
			        			String x_str = bundle.getString("x");
			        			String y_str = bundle.getString("y");
			        			
			        			int oldx = Util.parseInteger(x_str);
			        			int oldy = Util.parseInteger(y_str);
			        			
			        			if(oldx==lp.cellX && oldy==lp.cellY)
			        			{
			        				Util.logLN("HomescreenWorkspace ::   ITEM NOT MOVED - NO DB UPDATE");
			        			}
			        			else
			        			{
			        				dbUpdate = true;
			        				Util.logLN("HomescreenWorkspace ::   ITEM MOVED - DB VALID UPDATE");
			                		// The extras are rewritten and put back into the intent, and
			                		// the item's cell position is updated to match, so intent, tag
			                		// and database agree.
			                		bundle.remove("x");
			        				bundle.remove("y");
			        				bundle.putString("x", ""+lp.cellX);
			        				bundle.putString("y", ""+lp.cellY);
			        				intent.putExtras(bundle);
			        				
			        				item.cellX = lp.cellX;
			        				item.cellY = lp.cellY;
			        				cell.setTag(item);
			                	}
			                }
			                
		        			if(dbUpdate)
		        			{
		                		// Only moves inside this workspace update the database here.
		                		// External drops go through the model's addDesktopItem instead.
		                		HomeScreenModel.updateItemInDatabase(ClaystoneDatabaseHelper.HOMESCREEN_TABLE, intent);
		                	}
		                }
		                
	                }
	            }
	        }
			
		}
		catch(OutOfMemoryError oome)
		{
			Stabilizer.getInstance().memoryError(oome, mHomeScreenActivity);
		}
		catch (Throwable e)
		{
			Stabilizer.getInstance().report(e);
		}
	}

	/**
	 * Handle an object being dragged into the target
	 * @param source The DragSource where the drag started
	 * @param x The x coordinate of the last touch event 
	 * @param y The y coordinate of the last touch event
	 * @param xOffset The x offset from the last touch event to the top-left corner of the dragged object
	 * @param yOffset The y offset from the last touch event to the top-left corner of the dragged object
	 * @param dragInfo The data associated with the object that is being dragged
	 */
	@Override
	public void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo)
	{
		clearVacantCache();
	}

	/**
	 * Handle an object being dragged over the target
	 * @param source The DragSource where the drag started
	 * @param x The x coordinate of the last touch event 
	 * @param y The y coordinate of the last touch event
	 * @param xOffset The x offset from the last touch event to the top-left corner of the dragged object
	 * @param yOffset The y offset from the last touch event to the top-left corner of the dragged object
	 * @param dragInfo The data associated with the object that is being dragged
	 */
	@Override
	public void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo)
	{
	}

	/**
	 * Handle an object being dragged out of bounds
	 * @param source The DragSource where the drag started
	 * @param x The x coordinate of the last touch event 
	 * @param y The y coordinate of the last touch event
	 * @param xOffset The x offset from the last touch event to the top-left corner of the dragged object
	 * @param yOffset The y offset from the last touch event to the top-left corner of the dragged object
	 * @param dragInfo The data associated with the object that is being dragged
	 */
	@Override
	public void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo)
	{
		clearVacantCache();
	}
	
	/**
	 * Drop the dragged item onto {@link CellLayout} at given coordinates.
	 * @param x The x coordinate of the drop
	 * @param y The y coordinate of the drop
	 * @param dragInfo The item being dropped
	 * @param cellLayout The layout to drop into
	 */
	private void onDropExternal(int x, int y, Object dragInfo, CellLayout cellLayout)
	{
		// Drag from somewhere else
		onDropExternal(x, y, dragInfo, cellLayout, false);
	}
	private void onDropExternal(int x, int y, Object dragInfo, CellLayout cellLayout, boolean insertAtFirst)
	{
        // External drops always take a 1x1 cell and bring their own view in item.view. The view is
        // appended before its cell is chosen.
        HomeScreenItemInfo item = (HomeScreenItemInfo) dragInfo;

        View view;
        view = item.view;

        // Add the item to the cell layout
        cellLayout.addView(view, -1);
		view.setOnLongClickListener(mLongClickListener);

		mTargetCell = estimateDropCell(x, y, 1, 1, view, cellLayout, mTargetCell);

        cellLayout.onDropChild(view, mTargetCell);

		HomeScreenModel model = mHomeScreenActivity.getModel();
		model.addDesktopItem(item);
	}

	/**
	 * Check if a drop action can occur at, or near, the requested location.
	 * @return True if the drop will be accepted, false otherwise.
	 */
	@Override
	public boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo)
	{
		// Without a drag started from this workspace, the dragged object is treated as 1x1.
		final int spanX = mDragInfo == null ? 1 : mDragInfo.spanX;
		final int spanY = mDragInfo == null ? 1 : mDragInfo.spanY;

		// The vacancy cache is built once and reused by every acceptDrop until onDragEnter,
		// onDragExit, a layout change or onDropCompleted clears it.
		if (mVacantCache == null)
		{
			final View ignoreView = mDragInfo == null ? null : mDragInfo.cell;
			mVacantCache = mCellLayout.findAllVacantCells(null, ignoreView);
		}
		
		// Accepts if a vacant area of the span exists anywhere; the touch position is not
		// consulted. mTempEstimate receives the cell found.
		return mVacantCache.findCellForSpan(mTempEstimate, spanX, spanY, false);
	}

	/**
	 * Estimate where the dragged item will land if it is dropped.
	 * @param x The x coordinate of the last touch event
	 * @param y The y coordinate of the last touch event
	 * @param xOffset The x offset from the last touch event to the top-left
	 *            corner of the item that was clicked on
	 * @param yOffset The y offset from the last touch event to the top-left
	 *            corner of the item that was clicked on
	 * @param recycle Previously returned value to possibly recycle.
	 * @return The screen area where the dragged item will be dropped, or null
	 */
	public Rect estimateDropLocation(int x, int y, int xOffset, int yOffset, Rect recycle)
	{
		final int spanX = mDragInfo == null ? 1 : mDragInfo.spanX;
		final int spanY = mDragInfo == null ? 1 : mDragInfo.spanY;
		final View ignoreView = mDragInfo == null ? null : mDragInfo.cell;

		// A recycle rect passed in is overwritten, so callers must not rely on its old values.
		final Rect location = recycle != null ? recycle : new Rect();


		x -= xOffset;
		y -= yOffset;

		// targetCell may be mTempCell itself, so it is only valid until the next estimate.
		int[] targetCell = estimateDropCell(x, y, spanX, spanY, ignoreView, mCellLayout, mTempCell);

		if (targetCell == null)
		{
			return null;
		}
		else
		{
            mCellLayout.cellToPoint(targetCell[0], targetCell[1], mTempEstimate);
            location.left = mTempEstimate[0];
            location.top = mTempEstimate[1];

            // The bottom-right corner is the point of the cell just past the span. A 2x1 item at
            // cell (1, 0) spans from cellToPoint(1, 0) to cellToPoint(3, 1).
            mCellLayout.cellToPoint(targetCell[0] + spanX, targetCell[1] + spanY, mTempEstimate);
            location.right = mTempEstimate[0];
            location.bottom = mTempEstimate[1];
		}

		return location;
	}

	/**
	 * Calculate the nearest cell where the given object would be dropped.
	 */
	private int[] estimateDropCell(int pixelX, int pixelY, int spanX, int spanY,
			View ignoreView, CellLayout layout, int[] recycle)
	{
		// Create a new vacant cells list, if necessary
		if (mVacantCache == null)
		{
			// The cache is built with whichever view is passed first. A later call with another
			// ignoreView reuses that cache until it is cleared.
			mVacantCache = layout.findAllVacantCells(null, ignoreView);
		}

		// Null when no vacant area of the requested span exists.
		int[] targetCell = layout.findNearestVacantArea(pixelX, pixelY, spanX, spanY, mVacantCache,
				recycle);

		return targetCell;
	}

	/**
     * Set the drag controller used to start drags.
     */
	public void setDragger(DragController dragger)
	{
		mDragger = dragger;
	}

	/**
	 * Called when the a drag controller has completed a drop. This may
	 * be called when a drag ends with this Workspace set as the drag
	 * source or drop destination.
	 * @param target The view the item was dropped on
	 * @param success Whether the drag was success
	 * This is the one stop point for cleaning up unneeded references.
	 */
	@Override
    public void onDropCompleted(View target, boolean success)
    {
		try
		{
			// Cleared first so the next drag rebuilds vacancies from the final layout.
			clearVacantCache();
	
	        if (success)
	        {
	            // When the item landed on another target, the original view is removed from this
	            // layout. A drop back onto this workspace keeps it.
	            if (target != this && mDragInfo != null)
	            {
	            	mCellLayout.removeView(mDragInfo.cell);
	            }
	        }
	        else
	        {
	            // The drag failed, we need to return the item to where it was before
	            if (mDragInfo != null)
	            {
	            	// A failed drag puts the original view back where it was.
	            	mCellLayout.onDropAborted(mDragInfo.cell);
	            }
	        }
	        
	        // Cleared on every outcome, ending the drag begun in startDrag.
	        mDragInfo = null;
	        
		}
		catch(OutOfMemoryError oome)
		{
			Stabilizer.getInstance().memoryError(oome, mHomeScreenActivity);
		}
		catch (Throwable e)
		{
			Stabilizer.getInstance().report(e);
		}
	}

    private void clearVacantCache()
    {
        // clearVacantCells runs before the reference is dropped so the cached cell info releases
        // its entries.
        if (mVacantCache != null)
        {
        	mVacantCache.clearVacantCells();
        	mVacantCache = null;
        }
    }
    
    /**
     * {@inheritDoc}
     */
	@Override
	public Activity getLauncherActivity()
	{
		return mHomeScreenActivity;
	}
	
}
