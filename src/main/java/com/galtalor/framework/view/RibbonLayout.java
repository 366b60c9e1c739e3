/*
 * A launch bar that lays item views out in one row in portrait or one column in landscape, pages
 * through them by drag and fling, and forwards taps to a listener. setItems turns a list of
 * intents into Item records whose views come from ItemViewProxy, adding empty placeholder cells by
 * position, and each view is placed by a margin equal to its index times the cell size. Setters
 * raise change flags that update() consumes to reposition every view. Touch flows from
 * onInterceptTouchEvent, which detects a drag along the ribbon axis, to onTouchEvent, which drags
 * the content and feeds FlingGesture; the onFling callback then moves one screen through
 * snapToItem, and computeScroll animates the Scroller. set() must run before any measure or
 * layout, because getCellDimensions reads the panel size from the activity.
 */
package com.galtalor.framework.view;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.galtalor.R;
import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.util.Stabilizer;
import com.galtalor.framework.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements FlingListener so that the owned FlingGesture can report a swipe direction back
 * through onFling.
 */
public class RibbonLayout  extends RelativeLayout implements FlingGesture.FlingListener {
	/**
	 * Axis values: getOrientation maps landscape to VERTICAL, a column, and every other
	 * configuration to HORIZONTAL, a row.
	 */
	private static final int VERTICAL = 0;
	private static final int HORIZONTAL = 1;
	/**
	 * Added to every cell offset; at 0 cells abut, so cell i starts exactly at i times the cell
	 * size.
	 */
	private static final int mGap = 0;

	private Context mContext              = null;
	private int mItemViewResourceId       = -1;
	/**
	 * Builds every item and placeholder view, so set() must provide it before items are added.
	 */
	private ItemViewProxy mItemViewProxy  = null;
	private int mCellWidth;
	private int mCellHeight;
	/**
	 * Null until setItems or removeItems runs; list order matches child order, and an item's index
	 * here is the position reported to OnItemListener.
	 */
	private List<Item> mItems             = null;
	/**
	 * First item index of the last snap target, which onFling uses to decide whether a move back
	 * or forward is possible.
	 */
	private int mCurrentIndex             = 0;
	private boolean mRegisterForContextMenu = false;
	private boolean mRegisterForContextMenuChange = false;

	private int mHorizontalSpacing = 0;
	/**
	 * Each change flag is raised by its setter and cleared by update(), which then repositions all
	 * views.
	 */
	private boolean mHorizontalSpacingChange =  false;
	private int mVerticalSpacing = 0;
	private boolean mVerticalSpacingChange =  false;
	private int mOrientation = HORIZONTAL;
	private boolean mOrientationChange =  false;
	private boolean mCellWidthChange =  false;
	private boolean mCellHeightChange =  false;

	private MainActivity mActivity = null;


	// Controller interface to be used to handle this data for the view
	private OnItemListener mOnItemListener = null;


	private int  mMaxScreens                = 3;
	/**
	 * One-based screen number, kept between 1 and mScreensCount by onFling.
	 */
	private int  mCurrentScreen             = 1;
	private int  mScreensCount              = 0;

	// touch stuff
	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;
	private static final int TOUCH_STATE_DOWN = 2;

	private int   mTouchState = TOUCH_STATE_REST;
	private float mLastMotionX;
	private float mLastMotionY;
	/**
	 * Set by an intercepted MOVE; until then onTouchEvent hands events to RelativeLayout.
	 */
	private boolean mIsMoving = false;

	// scrolling to a screen
	private final int mScrollingSpeed = 600;

	/**
	 * True only while there are more items or children than fit on one screen.
	 */
	private boolean mScrollAllowed    = false;


	private final FlingGesture  mFlingGesture               = new FlingGesture();

	/**
	 * Default only; the constructor replaces it with the resource value.
	 */
	private int  mNumCellsPerScreen         = 5;

	private Scroller mScroller;
	private int mTouchSlop;

	/**
	 * Pairs an intent with its view; the view's tag points back to this record.
	 */
	private class Item {
		public ClaystoneIntent mIntent = null;
		public View mView = null;

		public Item() {
		}

		public ClaystoneIntent getClaystoneIntent() {
			return mIntent;
		}

		public View getView() {
			return mView;
		}
	}

	public interface ItemViewProxy {
		public View getView(int position, ClaystoneIntent intent);
	}

	/**
	 * Every position passed here is an index into mItems, or -1 when the view is not found.
	 */
	public interface OnItemListener {
		public abstract void onItemClick(RibbonLayout parent, View v, int position);
		public abstract void onItemLongClick(RibbonLayout parent, View v, int position);
		public abstract void onEmptySpaceLongClick(RibbonLayout parent);
	}

	public RibbonLayout(Context context) {
		this(context, null);
	}

	public RibbonLayout(Context context, AttributeSet attrs) {
		super(context,attrs);

		mContext = context;

		setHapticFeedbackEnabled(true);

		// Get the count of how many items per screen (panel)
		mNumCellsPerScreen =  context.getResources().getInteger(R.integer.launchbar_items_per_screen);

		// Get the maximum number of screens
		mMaxScreens = context.getResources().getInteger(R.integer.launchbar_max_screens_count);

		mScroller = new Scroller(context);

		final ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();

		mFlingGesture.setListener(this);

		// get the current orientation state
		getOrientation();
	}

	/**
	 * Also installs the long-click handler on the layout itself, which reports presses outside
	 * item views as empty-space long clicks.
	 */
	public void set(MainActivity activity, int itemViewResourceId, ItemViewProxy itemViewProxy) {
		mActivity          = activity;
		mItemViewResourceId  = itemViewResourceId;
		mItemViewProxy     = itemViewProxy;

		setOnLongClickListener(emptySpaceLongClickListener);
	}


	/**
	 * Initialize ribbon layout with some defaults.
	 */
	public void initialize() {
		// get the current orientation state
		getOrientation();

		// adjust cell width & height based on current orientation/panel size
		getCellDimensions();

		setColumnWidth(mCellWidth);
		setRowHeight(mCellHeight);
		// Spacing setters raise their flag without comparing values, so each call reaches update()
		// and repositions every view when items exist.
		setHorizontalSpacing(mGap);
		setVerticalSpacing(mGap);
	}

	/**
	 * Does nothing on null input. With 5 cells per screen, a placeholder is put in slot 2, then
	 * slot 7 and 12, and so on, but only when a real item would land there. Three real items
	 * therefore give real, real, empty, real.
	 */
	public void setItems(List<ClaystoneIntent> items) {
		if (items != null) {
			removeAllViews();
			mItems = new ArrayList<Item>();

			ClaystoneIntent emptyIntent = new ClaystoneIntent("launchbar_empty");
			int emptyCount = 0;
			int count = 0;
			ClaystoneIntent intent;
			for (int i = 0, length = items.size(); i < length; i++) {
				intent = items.get(i);
				// Input entries equal to the placeholder intent are dropped; placeholders are
				// added back only by position.
				if (!intent.equals(emptyIntent)) {
					if (count == (((mNumCellsPerScreen * emptyCount) + 2))) {
						emptyCount ++;
						addEmptyItem(count);
						count ++;
					}

					addItem(count, intent);
					count ++;
				}
			}

			final int size = mItems.size();
			// Two real items never reach slot 2 in the loop, so the placeholder is appended here
			// instead.
			if (size == 2) {
				addEmptyItem(size);
			}
			if (size > mNumCellsPerScreen) {
				mScrollAllowed = true;
			} else {
				mScrollAllowed = false;
				scrollTo(0, 0);
			}

			// Update the screenCount based on the amount of items.
			mScreensCount = getScreensCount();
		}
	}

	/**
	 * The item is always appended to mItems and to the children; position only picks the proxy
	 * view and its margin. setItems passes count, which equals mItems.size() at that moment.
	 */
	public void addItem(int position, ClaystoneIntent intent) {
		if (position > -1 && mItems != null && position <= mItems.size()) {
			final View view = mItemViewProxy.getView(position, intent);
			updateView(view, position);
			if (mRegisterForContextMenu) {
				mActivity.registerForContextMenu(view);
			}
			addListenersToView(view);

			// The loop body runs exactly once.
			for (final Item tempItem = new Item();;) {
				tempItem.mView = view;
				tempItem.mIntent = intent;
				tempItem.mView.setTag(tempItem);
				mItems.add(tempItem);

				addView(view);
				invalidate();
				break;
			}
		}
	}

	/**
	 * Placeholder views get no click listeners here and are never registered for the context menu.
	 */
	public void addEmptyItem(int position) {
		if (position > -1 && mItems != null ) {
			ClaystoneIntent emptyIntent = new ClaystoneIntent("launchbar_empty");
			final View emptyView = mItemViewProxy.getView(position, emptyIntent);
			updateView(emptyView, position);

			for (final Item item = new Item();;) {
				item.mView = emptyView;
				item.mIntent = emptyIntent;
				item.mView.setTag(item);
				mItems.add(item);

				addView(emptyView);
				invalidate();
				break;
			}
		}
	}

	/**
	 * A remainder of 1 means the newest item opened a new screen: with 5 per page, 6 children snap
	 * to index 5.
	 */
	public void onItemAdded() {
		if (getChildCount() % getItemsPerPage() == 1) {
			snapToItem(mItems.size() - 1);
		}
	}

	/**
	 * A remainder of 0 means the last screen became full: with 10 items and 5 per page, it snaps
	 * to index 5.
	 */
	public void onItemDeleted() {
		if (getChildCount() % getItemsPerPage() == 0) {
			snapToItem(mItems.size() - mNumCellsPerScreen);
		}
	}

	/**
	 * Sets targeted view's size and its left or top margin based on orientation
	 * @param view
	 * @param position
	 */
	private void updateView(View view, int position) {
		// Example: with a cell width of 96, horizontal position 3 gets leftMargin 288 and
		// topMargin 0.
		final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mCellWidth, mCellHeight);
		params.width = mCellWidth;
		params.height = mCellHeight;
		int childLeft = 0;
		int childTop = 0;
		if (mOrientation == HORIZONTAL) {
			childLeft = (mCellWidth * position) + mGap;
		}
		if (mOrientation == VERTICAL) {
			childTop = (mCellHeight * position) + mGap;
		}

		params.leftMargin = childLeft;
		params.topMargin = childTop;

		view.setLayoutParams(params);
	}

	/**
	 * Without items it returns at once, and any raised flags stay set until a later call finds
	 * items.
	 */
	public void update() {
		if (mItems == null || mItems.size() == 0) {
			return;
		}
		// Update the screenCount based on the amount of items.
		mScreensCount = getScreensCount();

		if (mHorizontalSpacingChange) {
			mHorizontalSpacingChange = false;
			updateViews();
		}

		if(mVerticalSpacingChange) {
			mVerticalSpacingChange = false;
			updateViews();
		}

		if (mCellWidthChange) {
			mCellWidthChange = false;
			updateViews();
		}

		if (mCellHeightChange) {
			mCellHeightChange = false;
			updateViews();
		}

		// setRegisterForContextMenu only raises this flag, so registration changes take effect on
		// the next update().
		if (mRegisterForContextMenuChange) {
			mRegisterForContextMenuChange = false;
			for (final Item item : mItems) {
				if (mRegisterForContextMenu) {
					mActivity.registerForContextMenu(item.getView());
				} else {
					mActivity.unregisterForContextMenu(item.getView());
				}
			}
		}
	}

	private int getItemsPerPage() {
		return mNumCellsPerScreen;
	}

	/**
	 * Integer division plus one: 4 items give 1 screen, 5 give 2 and 10 give 3.
	 */
	private int getScreensCount() {
		mScreensCount = Math.abs(mItems.size() / mNumCellsPerScreen) + 1;
		return mScreensCount;
	}

	/**
	 * Only the first matching item is removed; a null intent matches nothing.
	 */
	public void removeItem(ClaystoneIntent intent) {
		if (mItems != null && mItems.size() > 0) {
			// find the item holding this intent
			int position = -1;
			for (int i = 0, length = mItems.size(); i < length; i++) {
				if (intent != null && intent.equals(mItems.get(i).getClaystoneIntent())) {
					position = i;
					break;
				}
			}
			if (position > -1) {
				removeItem(position);
			}
		}
	}

	/**
	 * Removed items leave the remaining margins untouched here; onLayout later places children by
	 * their new index.
	 */
	public void removeItem(int position) {
		if (position > -1 && mItems != null && position < mItems.size()) {
			removeView(mItems.get(position).getView());
			mItems.remove(position);

			update();
		}
	}

	public ClaystoneIntent getItem(int position) {
		if (mItems != null && mItems.size() > 0 && position > -1 && position < mItems.size()) {
			return mItems.get(position).getClaystoneIntent();
		}
		return null;
	}

	/**
	 * Returns a new list on each call, or null before any items exist.
	 */
	public List<ClaystoneIntent> getItems() {
		if (mItems != null) {
			final List<ClaystoneIntent> list = new ArrayList<ClaystoneIntent>();
			for (int i = 0, length = mItems.size(); i < length; i++) {
				list.add(mItems.get(i).getClaystoneIntent());
			}
			return list;
		}
		return null;
	}

	public void removeItems() {
		removeAllViews();
		mItems = new ArrayList<Item>();
		update();
	}

	public int getColumnWidth() {
		return mCellWidth;
	}

	public void setColumnWidth(int cellWidth) {
		if (cellWidth > -1 && cellWidth != mCellWidth) {
			mCellWidth = cellWidth;
			mCellWidthChange = true;
			update();
		}
	}

	public int getRowHeight() {
		return mCellHeight;
	}

	public void setRowHeight(int cellHeight) {
		if (cellHeight > -1 && cellHeight != mCellHeight) {
			mCellHeight = cellHeight;
			mCellHeightChange = true;
			update();
		}
	}

	public void setHorizontalSpacing(int pixels) {
		if (pixels > -1) {
			mHorizontalSpacing = pixels;
			mHorizontalSpacingChange = true;
			update();
		}
	}

	public void setVerticalSpacing(int pixels) {
		if (pixels > -1) {
			mVerticalSpacing = pixels;
			mVerticalSpacingChange = true;
			update();
		}
	}

	/**
	 * Overwrites mOrientation from the configuration, and initialize() calls it on every measure
	 * and layout, so a value given to setOrientation lasts only until then.
	 */
	public int getOrientation() {
		int currentOrientation = getResources().getConfiguration().orientation;
		if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			mOrientation = VERTICAL;
		} else {
			mOrientation = HORIZONTAL;
		}

		return mOrientation;
	}

	public void setOrientation(int orientation) {
		if (mOrientation != orientation) {
			mOrientation = orientation;
			mOrientationChange = true;
			update();
		}
	}

	/**
	 * Recomputes cell sizes, repositions views and jumps straight back to the first screen, with
	 * no animation.
	 */
	public void handleOnConfigurationChanged() {
		getOrientation();
		getCellDimensions();
		updateViews();
		scrollTo(0,0);
		mCurrentIndex = 0;
		mCurrentScreen = 1;
	}

	/**
	 * Adjusts size of individual buttons/cells based on the dimensions in dp/dip and their
	 * respective panel size.
	 */
	public void getCellDimensions() {
		if ( mOrientation == VERTICAL ) {
			int w = mContext.getResources().getInteger(R.integer.butterfly_button_width_land);
			int h = mContext.getResources().getInteger(R.integer.butterfly_button_height_land);

			w = Util.adjustDimensionbyScreenDensity(mContext, w);
			h = Util.adjustDimensionbyScreenDensity(mContext, h);

			mCellWidth  = w;
			mCellHeight = mActivity.getPanelHeight() / mNumCellsPerScreen;
		} else {
			int w = mContext.getResources().getInteger(R.integer.butterfly_button_width_port);
			int h = mContext.getResources().getInteger(R.integer.butterfly_button_height_port);

			w = Util.adjustDimensionbyScreenDensity(mContext, w);
			h = Util.adjustDimensionbyScreenDensity(mContext, h);

			mCellWidth = mActivity.getPanelWidth() / mNumCellsPerScreen;
			mCellHeight = h;
		}
	}

	public void setRegisterForContextMenu(boolean enabled) {
		mRegisterForContextMenu = enabled;
		mRegisterForContextMenuChange = true;
	}

	public void setOnItemListener(OnItemListener listener) {
		mOnItemListener = listener;
	}

	public int getItemViewResourceId() {
		return mItemViewResourceId;
	}

	/**
	 * Relies on list order equaling position, which gives the same margins that updateView gave at
	 * insertion.
	 */
	private void updateViews() {
		for (int i = 0, length = mItems.size(); i < length; i++) {
			updateView(mItems.get(i).getView(), i);
		}
	}

	/**
	 * The index is looked up at click time, so it stays correct after earlier items are removed.
	 */
	private void addListenersToView(final View view) {
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final int index = getIndexByView(view);
				if(mOnItemListener != null) {
					mOnItemListener.onItemClick(RibbonLayout.this, view, index);
				}
			}
		});

		view.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				final int index = getIndexByView(view);
				if(mOnItemListener != null) {
					mOnItemListener.onItemLongClick(RibbonLayout.this, view, index);
				}
				// Returning true marks the long press as handled.
				return true;
			}
		});
	}

	private View.OnLongClickListener emptySpaceLongClickListener = new View.OnLongClickListener() {
		public boolean onLongClick(View v) {
			if (mOnItemListener != null) {
				mOnItemListener.onEmptySpaceLongClick(RibbonLayout.this);
			}
			return true;
		}
	};

	/**
	 * Compares by identity.
	 */
	private int getIndexByView(View view) {
		if (mItems != null && mItems.size() > 0) {
			for (int i = 0, length = mItems.size(); i < length; i++) {
				if (view == mItems.get(i).getView()) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Each pass calls initialize(), so cell sizes follow the current orientation and panel. Along
	 * the ribbon axis the spec is the plain total length, cell size times child count, and across
	 * it is exactly one cell.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getChildCount();
		initialize();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			child.measure(mCellWidth, mCellHeight);
		}

		if (mOrientation == HORIZONTAL) {
			super.onMeasure(mCellWidth * count, MeasureSpec.makeMeasureSpec(mCellHeight, MeasureSpec.EXACTLY));
		} else {
			super.onMeasure(MeasureSpec.makeMeasureSpec(mCellWidth, MeasureSpec.EXACTLY), mCellHeight * count);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// Margins are reapplied by child index after RelativeLayout has laid out, so positions
		// always follow the current child order.
		initialize();
		int count = this.getChildCount();

		for ( int i = 0; i < count; i++ ) {
			View child = getChildAt(i);

			if (child.getVisibility() == View.GONE) {
				continue;
			}

			int childLeft = 0;
			int childTop = 0;

			if (mOrientation == HORIZONTAL) {
				childLeft = (mCellWidth * i) + mGap;
			}
			if (mOrientation == VERTICAL) {
				childTop = (mCellHeight * i) + mGap;
			}

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) child.getLayoutParams();

			params.leftMargin = childLeft;
			params.topMargin = childTop;
			params.width = mCellWidth;
			params.height = mCellHeight;

			child.setLayoutParams(params);
		}

		// Counts children, placeholders included, to decide whether dragging is enabled.
		if (count > mNumCellsPerScreen) {
			mScrollAllowed = true;
		} else  {
			mScrollAllowed = false;
			scrollTo(0, 0);
		}
	}

	/**
	 * Advances the running scroll animation, if any.
	 */
	@Override
	public void computeScroll() {
		// Applies the Scroller position frame by frame and requests another frame until the
		// animation ends.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public void onFling(int dir) {
		try {
			int left;
			int right;
			// Going forward: a horizontal ribbon uses FLING_LEFT and a vertical one uses FLING_UP,
			// while FLING_RIGHT and FLING_DOWN go back.
			if (mOrientation == HORIZONTAL) {
				left = FlingGesture.FLING_RIGHT;
				right = FlingGesture.FLING_LEFT;
			} else {
				left = FlingGesture.FLING_DOWN;
				right = FlingGesture.FLING_UP;
			}

			// Flipping to the left
			if (dir == left && mCurrentIndex > 0) {
				mCurrentScreen--;
				if (mCurrentScreen < 1) {
					mCurrentScreen = 1;
				}
			}

			// flipping to the right
			else if (dir == right && mCurrentIndex < (getChildCount() - 1)) {
				mCurrentScreen++;
				if (mCurrentScreen > mScreensCount ) {
					mCurrentScreen = mScreensCount;
				}
			}

            // Snaps even when the screen did not change, which pulls a partial drag back into
            // alignment. Example: screen 2 with 5 per page snaps to index 5.
            snapToItem((mCurrentScreen-1)*getItemsPerPage());
		} catch (OutOfMemoryError oe) {
			Stabilizer.getInstance().memoryError(oe, null);
		} catch (Throwable e) {
			Util.logE("RibbonLayout.onFling() :: EXCEPTION:" + e.toString());
		}
	}

	/**
	 * Indices past the end map to the start of the last screen: 12 children with 5 per page give
	 * 10, and 10 children give 5.
	 */
	public void snapToItem(int index) {
		if (index < 0) {
			index = 0;
		}

		if (index > (getChildCount() - 1)) {
			if (getChildCount() % getItemsPerPage() == 0) {
				index = getChildCount() - getItemsPerPage();
			} else {
				index = getChildCount() - getChildCount() % getItemsPerPage();
			}
		}

		int actualScroll = 0;
		if (mOrientation == HORIZONTAL) {
			actualScroll = getScrollX();
		} else {
			actualScroll = getScrollY();
		}

		int cellSize = 0;
		if (mOrientation == HORIZONTAL) {
			cellSize = mCellWidth;
		} else {
			cellSize = mCellHeight;
		}

		int target = (cellSize * index);
		// The animation runs from the current scroll offset, so a partly dragged ribbon eases to
		// the exact cell boundary.
		int delta = target - actualScroll;

		if (mOrientation == HORIZONTAL) {
			mScroller.startScroll(actualScroll, 0, delta ,0, mScrollingSpeed);
		} else {
			mScroller.startScroll(0, actualScroll, 0, delta ,mScrollingSpeed);
		}

		// set the resulting screen as the current screen
		mCurrentIndex = index;
		mCurrentScreen = (index / getItemsPerPage()) + 1;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev){
		try {
			final int action = ev.getAction();

			// only if needed
			if (!mScrollAllowed) {
				return super.onInterceptTouchEvent(ev);
			}

			boolean result = true;

			// Once a drag or running animation has been detected, every later MOVE is taken from
			// the children.
			if (action == MotionEvent.ACTION_MOVE && mTouchState != TOUCH_STATE_REST) {
				return result;
			}

			final float x = ev.getX();
			final float y = ev.getY();

			switch (action) {
				case MotionEvent.ACTION_MOVE: {
					mIsMoving = true;

					// Distances are measured from the DOWN point, because only DOWN records the
					// last motion here.
					final int xDiff = (int) Math.abs(x - mLastMotionX);
					final int yDiff = (int) Math.abs(y - mLastMotionY);

					boolean xMoved = xDiff > mTouchSlop;
					boolean yMoved = yDiff > mTouchSlop;

					if (xMoved || yMoved) {
						// Movement only counts along the ribbon axis, so a vertical drag on a
						// horizontal ribbon stays with the children.
						if (xMoved && mOrientation == HORIZONTAL) {
							mTouchState = TOUCH_STATE_SCROLLING;
						} else if (yMoved && mOrientation == VERTICAL) {
							mTouchState = TOUCH_STATE_SCROLLING;
						}
					}
				}
				break;

				case MotionEvent.ACTION_DOWN:
					mLastMotionX = x;
					mLastMotionY = y;

					// Touching during a snap animation intercepts at once, so the gesture goes to
					// this layout.
					mTouchState = (mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING);
				break;

				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					mTouchState = TOUCH_STATE_REST;
					mIsMoving = false;
				break;
			}

			result = mTouchState != TOUCH_STATE_REST;

			return result;
		} catch (OutOfMemoryError oe) {
			Stabilizer.getInstance().memoryError(oe, null);
			// On failure the state is reset and the event is left to the children.
			mTouchState = TOUCH_STATE_REST;
		} catch (Throwable e) {
			Util.logE("RibbonLayout.onFling() :: EXCEPTION:" + e.toString());
			mTouchState = TOUCH_STATE_REST;
		}

		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev){
		try {
			// only if needed
			if (!mScrollAllowed || !mIsMoving) {
				return super.onTouchEvent(ev);
			}

			final int action = ev.getAction();
			final float x = ev.getX();
			final float y = ev.getY();

			// report touch events to our detector
			mFlingGesture.forwardTouchEvent(ev);

			switch (action) {
				case MotionEvent.ACTION_DOWN:
					if (!mScroller.isFinished()) {
						mScroller.abortAnimation();
					}

					mTouchState = TOUCH_STATE_DOWN;

					mLastMotionX = x;
					mLastMotionY = y;
				break;

				case MotionEvent.ACTION_MOVE:
					mIsMoving = true;

					if (mTouchState ==  TOUCH_STATE_SCROLLING) {
						int delta = 0;

						if (mOrientation == HORIZONTAL) {
							// The delta is the previous point minus the current one: a finger
							// moving from x 200 to 170 gives 30, and scrollBy(30, 0) moves the
							// content left.
							delta = (int) (mLastMotionX - x);
						} else {
							delta = (int) (mLastMotionY - y);
						}

						if (Math.abs(delta) > mTouchSlop || mTouchState == TOUCH_STATE_SCROLLING) {
							mTouchState = TOUCH_STATE_SCROLLING;

							// The reference point moves with each event, so each scroll step is
							// incremental.
							mLastMotionX = x;
							mLastMotionY = y;

							if (delta < 0) {
								if (mOrientation == HORIZONTAL) {
									scrollBy(delta, 0);
								} else {
									scrollBy(0, delta);
								}
							} else if (delta > 0) {
								if (mOrientation == HORIZONTAL) {
									scrollBy(delta, 0);
								} else {
									scrollBy(0, delta);
								}
							}
						}
					}
				break;

				case MotionEvent.ACTION_UP:
					mIsMoving = false;

					// Releasing only resets state; the snap to a screen comes from onFling.
					mTouchState = TOUCH_STATE_REST;

					invalidate();
				break;

				case MotionEvent.ACTION_CANCEL:
					mIsMoving = false;

					mTouchState = TOUCH_STATE_REST;
				break;
			}

			return true;
		} catch (OutOfMemoryError oe) {
			Stabilizer.getInstance().memoryError(oe, null);
			mTouchState = TOUCH_STATE_REST;
		} catch (Throwable e) {
			Util.logE("RibbonLayout.onFling() :: EXCEPTION:" + e.toString());
			mTouchState = TOUCH_STATE_REST;
		}

		return false;
	}
}
