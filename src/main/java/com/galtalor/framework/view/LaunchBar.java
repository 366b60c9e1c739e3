/*
 * Shows the launch-bar shortcuts, which are stored in the database, as a RibbonLayout strip. It
 * sizes and centres the strip for the screen density and orientation, starts an item when it is
 * tapped, and offers a context menu for adding, inserting, removing and editing items. The
 * constructor builds the views, and loadLaunchBar must run afterwards, because it sets mHelper and
 * registers this object for database callbacks; addIntent and every dialog callback depend on
 * that. Edits go out through dialogs, whose listener callbacks write to the database helper, and
 * the helper's change callbacks reload the whole item list into the ribbon. A long-press records
 * mScrollerItemIndex, which the menu building and the menu handling then read.
 */
package com.galtalor.framework.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtalor.R;
import com.galtalor.framework.dialog.AddApplicationDialog;
import com.galtalor.framework.dialog.AddFeedDialog;
import com.galtalor.framework.dialog.AddItemDialog;
import com.galtalor.framework.dialog.BaseIntentListDialog;
import com.galtalor.framework.dialog.EditLaunchBarItemDialog;
import com.galtalor.framework.dialog.FeedOrWebDialog;
import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.main.managers.IntentManager;
import com.galtalor.framework.main.managers.Prefs;
import com.galtalor.framework.util.BitmapUtil;
import com.galtalor.framework.util.ClaystoneDatabaseHelper;
import com.galtalor.framework.util.Stabilizer;
import com.galtalor.framework.util.Util;
import com.galtalor.obsidian.util.XmlUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implements the database listener and three dialog listener interfaces, so one object receives
 * both the dialog results and the database change notices they cause.
 */
public class LaunchBar extends FrameLayout implements ClaystoneDatabaseHelper.DatabaseListener,
		EditLaunchBarItemDialog.EditItemDialogListener, BaseIntentListDialog.ItemDialogListener,
		FeedOrWebDialog.FeedOrWebDialogListener {

	/**
	 * Null until loadLaunchBar runs; addIntent and every listener callback dereference it.
	 */
	private ClaystoneDatabaseHelper mHelper;

	/**
	 * Replaced wholesale with a fresh list on each reload rather than changed in place;
	 * containsNode searches whatever list is current.
	 */
	private ArrayList<ClaystoneIntent> mItems = null; // get the actual shortcut
														// Items from DB

	private RibbonLayout mScroller = null;

	/**
	 * -1 means the last long-press hit empty space, otherwise it holds the pressed item's ribbon
	 * position; set before the menu opens and read again when a menu entry is chosen.
	 */
	private int mScrollerItemIndex = -1;

	/**
	 * Thickness of the bar after density adjustment; used for centring and returned by
	 * getLaunchbarSize.
	 */
	private int mBarSize;

	/**
	 * Item extent after density adjustment; only used to centre items within mBarSize.
	 */
	private int mItemSize;

	/**
	 * Menu ids, used both when adding entries in prepareContextMenu and as switch cases in
	 * contextItemSelected.
	 */
	private final static int ITEM_REMOVE = 0;

	private final static int ITEM_EDIT = 1;

	private final static int ITEM_ADD = 2;

	private final static int APPLICATION_ADD = 3;

	private final static int DEBUG_LOCK_TOGGLE = 4;

	private final static int FEED_ADD = 5;

	private final static int FEED_EDIT = 6;

	private final static int WEBPAGE_ADD = 7;

	private final static int WEBPAGE_EDIT = 8;

	private LayoutInflater mInflater = null;

	private final MainActivity mContext;

	// Constructors

	public LaunchBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The cast sits outside the try block, so a Context that is not a MainActivity throws
		// ClassCastException out of the constructor.
		mContext = (MainActivity) context;

		// Any failure below is logged and not rethrown, which can leave the view partly set up,
		// with mScroller or the sizes unset.
		try {
			int densityDpi = getResources().getDisplayMetrics().densityDpi;
			// Only extra-high density uses the large resource values; low, medium, high and any
			// other density all use the default values.
			switch(densityDpi){
			case DisplayMetrics.DENSITY_MEDIUM:
			case DisplayMetrics.DENSITY_HIGH:
			case DisplayMetrics.DENSITY_LOW:
				mBarSize = getResources().getInteger(R.integer.launchbar_size);
				mItemSize = getResources().getInteger(R.integer.launchbar_item_size);
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				mBarSize = getResources().getInteger(R.integer.launchbar_size_large);
				mItemSize = getResources().getInteger(R.integer.launchbar_item_size_large);
				break;
			default:
				mBarSize = getResources().getInteger(R.integer.launchbar_size);
				mItemSize = getResources().getInteger(R.integer.launchbar_item_size);
				break;			
			}
			// Both values pass through Util.adjustDimensionbyScreenDensity, so the centring
			// arithmetic below works on the adjusted numbers, not the raw resource integers.
			mItemSize = Util.adjustDimensionbyScreenDensity(mContext, mItemSize);
			mBarSize = Util.adjustDimensionbyScreenDensity(mContext, mBarSize);
			
			mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating with this as the root attaches the layout, so
			// findViewById(R.id.scrollView) below can find the ribbon.
			mInflater.inflate(R.layout.launchbar_layout, this);

			// Starts empty; real items arrive only when loadLaunchBar or a database callback runs.
			mItems = new ArrayList<ClaystoneIntent>();

			// Initialise ribbon layout implementation of list view with the items from DB

			mScroller = (RibbonLayout) findViewById(R.id.scrollView);
			// The proxy builds one view per item; the ribbon supplies the position and the item.
			mScroller.set(mContext, R.layout.launchbar_item,
					new RibbonLayout.ItemViewProxy() {
						@Override
						public View getView(int position, ClaystoneIntent item) {
							// attachToRoot is false, so the inflated view is returned unattached
							// and the ribbon's layout parameters are still applied.
							View iteView = mInflater.inflate(
									mScroller.getItemViewResourceId(),
									mScroller, false);
							ImageView imageView = (ImageView) iteView
									.findViewById(R.id.icon_image);

							if (imageView != null) {
								imageView
										.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

								// Icon priority: an external application icon first; if there is
								// none, the item's user icon, unless that is null or "-1", in
								// which case the default bitmap is used.
								Drawable icon = BitmapUtil
										.getExternalApplicationIconAsDrawable(
												mContext, item);
								if (icon != null) {
									imageView.setImageDrawable(icon);
								} else {

									String userIcon = item.getUserIcon();
									Bitmap bitmap = null;
									// "-1" is the string onDialogItemReset passes to setUserIcon,
									// and it is treated the same as having no user icon.
									if (userIcon == null || userIcon.compareTo("-1") == 0){
										bitmap = BitmapUtil.getBitmap(mContext, item);
									}else{
										bitmap = BitmapUtil.getUserIconBitmap(mContext, item);
									}
									imageView.setImageBitmap(bitmap);
								}
							}

							TextView textView = (TextView) iteView
									.findViewById(R.id.icon_text);
							if (textView != null)
								textView.setText(item.getTitle());

							return iteView;
						}
					});
			// Runs after set so the ribbon already has its context, item layout and view proxy.
			mScroller.initialize();
			// Centre the items across the bar
			int xOffset = 0;
			int yOffset = 0;
			// Portrait centres with a top margin and landscape with a left margin; for example, a
			// bar of 60 and an item of 48 give a margin of (60 - 48) / 2 = 6.
			if(Prefs.mOrientation == Configuration.ORIENTATION_PORTRAIT)
				yOffset = (mBarSize - mItemSize) / 2;
			else
				xOffset = (mBarSize - mItemSize) / 2;
			// The cast needs the ribbon's parent in launchbar_layout to be a RelativeLayout;
			// otherwise the ClassCastException is caught and logged below.
			RelativeLayout.LayoutParams mScrollerLayoutParams = (RelativeLayout.LayoutParams) mScroller.getLayoutParams();
			mScrollerLayoutParams.leftMargin = xOffset;
			mScrollerLayoutParams.topMargin = yOffset;
			mScroller.setLayoutParams(mScrollerLayoutParams);
			mScroller.setOnItemListener(mScroller_onItemListener);
			mScroller.setRegisterForContextMenu(true);
			// Registering the ribbon with the activity lets the openContextMenu calls in the
			// long-click handlers show a menu.
			mContext.registerForContextMenu(mScroller);
			
		} catch (OutOfMemoryError oe) {
			// Out-of-memory errors go to the Stabilizer, while every other Throwable is only
			// logged, a pattern repeated in each method below.
			Stabilizer.getInstance().memoryError(oe, null);
		} catch (Throwable e) {
			Util.logE(e, "LaunchBar constructor :: EXCEPTION:" + e.toString());
		}
	}

	// Methods

	// Initially load the shortcuts from the DB

	public void loadLaunchBar() {
		try {
			// Must be called once after construction, before addIntent or any dialog result, since
			// it is the only place that assigns mHelper.
			mHelper = ClaystoneDatabaseHelper.getInstance();
			mHelper.setListener(this);

			mItems = mHelper.loadLaunchBar();
			// An empty table is filled with defaults and then reloaded once; if it is still empty,
			// the ribbon gets an empty list.
			if (mItems.size() == 0) {
				Util.logPM("LaunchBar.loadLaunchBar: Initialising Empty LaunchBar.");
				mHelper.populateLaunchBar();
				mItems = mHelper.loadLaunchBar();
			}			
			mScroller.setItems(mItems);
		} catch (OutOfMemoryError oe) {
			Stabilizer.getInstance().memoryError(oe, null);
		} catch (Throwable e) {
			Util.logE("LaunchBar.loadLaunchBar() :: EXCEPTION:" + e.toString());
		}
	}

	/**
	 * Does nothing unless the helper uses the database and item is non-null; otherwise it appends
	 * under parent id 1, and the strip refreshes only when the helper reports the change through
	 * onItemAdded.
	 */
	public void addIntent(ClaystoneIntent item) {
		if (mHelper.isUsingDatabase())
			if (item != null) {
				item.setFromLaunchBar(true);
				mHelper.addItem(ClaystoneDatabaseHelper.LAUNCHBAR_TABLE, item,
						1);
			}
	}

	// Context menu

	public void prepareContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Clearing first stops entries from an earlier opening from piling up.
		menu.clear();

		menu.setHeaderTitle(getResources()
				.getString(R.string.main_actions));

		// An empty-space press offers only the four add entries; an item press uses the insert
		// wording for feeds and web pages instead.
		if (mScrollerItemIndex == -1) {
			menu.add(Menu.NONE, ITEM_ADD, 0, R.string.hierarchy_insertitem); // Add item
			menu.add(Menu.NONE, APPLICATION_ADD, 1,	R.string.hierarchy_insertapp); // Add app

			menu.add(Menu.NONE, FEED_ADD, 2, R.string.hierarchy_addfeed); // add new feed
			menu.add(Menu.NONE, WEBPAGE_ADD, 3, R.string.hierarchy_addwebpage); // add new web page

		} else {
			// If the stored position yields no item, the menu keeps only its header.
			ClaystoneIntent item = mScroller.getItem(mScrollerItemIndex);
			if (item != null) {
				menu.add(Menu.NONE, ITEM_ADD, 0, R.string.hierarchy_insertitem); // Add item
				menu.add(Menu.NONE, APPLICATION_ADD, 1, R.string.hierarchy_insertapp); // Add app
				menu.add(Menu.NONE, FEED_ADD, 2, R.string.hierarchy_insertfeed); // add new feed
				menu.add(Menu.NONE, WEBPAGE_ADD, 3,	R.string.hierarchy_insertwebpage); // add new web page
				
				// Locked items get only the add and insert entries. Unlocked items also get
				// Remove, plus one edit entry chosen by class name: the feed activity gives
				// FEED_EDIT, the web page activity gives WEBPAGE_EDIT, and any other or null class
				// name gives ITEM_EDIT.
				if (!item.isLocked()) {
					menu.add(Menu.NONE, ITEM_REMOVE, 4,	R.string.hierarchy_removeitem); // Remove funtion
					if (item.getClassName() != null) {
						if(item.getClassName().compareTo("com.galtalor.apps.feeds.ShowFeedActivity") == 0) {
							menu.add(Menu.NONE, FEED_EDIT, 5, R.string.hierarchy_editfeed); // Edit feed
						}
						else if(item.getClassName().compareTo("com.galtalor.apps.web.ShowWebPageActivity") == 0) {
							menu.add(Menu.NONE, WEBPAGE_EDIT, 5, R.string.hierarchy_editwebpage); // Edit web page
						}
						else {
							menu.add(Menu.NONE, ITEM_EDIT, 5, R.string.launchbar_edit_icon); // edit Icon
						}
					}
					else {
						menu.add(Menu.NONE, ITEM_EDIT, 5, R.string.launchbar_edit_icon); // edit Icon
					}

				}
			}
		}
	}

	/**
	 * Returns true for every id, including ids it does not handle. The add dialogs receive
	 * mScrollerItemIndex, -1 after an empty-space press, and that position later decides between
	 * append and insert.
	 */
	public boolean contextItemSelected(MenuItem item) {
		ClaystoneIntent intent = null;

		switch (item.getItemId()) {
		case ITEM_ADD:
			intent = mScroller.getItem(mScrollerItemIndex);
			AddItemDialog dialog = new AddItemDialog(mContext,
					mScrollerItemIndex, intent,
					Util.getStyledResourceId(1));
			dialog.setItemDialogListener(this);
			dialog.show();
			break;
		case APPLICATION_ADD:
			intent = mScroller.getItem(mScrollerItemIndex);
			AddApplicationDialog addApps = new AddApplicationDialog(mContext,
					mScrollerItemIndex, intent, Util.getStyledResourceId(1));

			addApps.setItemDialogListener(this);
			addApps.show();
			break;
		// Only removes the row; the strip refreshes through the onItemDeleted callback.
		case ITEM_REMOVE:
			intent = mScroller.getItem(mScrollerItemIndex);
			if (intent != null)
				mHelper.deleteItem(ClaystoneDatabaseHelper.LAUNCHBAR_TABLE,
						intent);
			break;
		case DEBUG_LOCK_TOGGLE:
			intent = mScroller.getItem(mScrollerItemIndex);
			if (intent != null) {
				// Flips the lock flag and persists it, which changes which entries
				// prepareContextMenu offers next time.
				intent.setLocked(intent.isLocked() ? false : true);
				mHelper.updateItem(ClaystoneDatabaseHelper.LAUNCHBAR_TABLE,
						intent);
			}
			break;
		case ITEM_EDIT:
			intent = mScroller.getItem(mScrollerItemIndex);
			if (intent != null) {
        // The dialog reports back through onDialogItemEdit or onDialogItemReset with this same
        // position.
        EditLaunchBarItemDialog editDialog = new EditLaunchBarItemDialog(mContext, mScrollerItemIndex, intent);
        editDialog.setEditItemDialogListener(this);
        editDialog.show();
			}
			break;
		case FEED_ADD:
			intent = mScroller.getItem(mScrollerItemIndex);
			AddFeedDialog addFeeds = new AddFeedDialog(mContext,
					mScrollerItemIndex, intent, Util.getStyledResourceId(1));
			addFeeds.setItemDialogListener(this);
			addFeeds.show();
			break;
		case FEED_EDIT:
			intent = mScroller.getItem(mScrollerItemIndex);
			if (intent != null) {
				// true opens the dialog in feed mode; both web page cases below pass false.
				FeedOrWebDialog editFeed = new FeedOrWebDialog(mContext,
						mScrollerItemIndex, intent, true);
				editFeed.setFeedDialogListener(this);
				editFeed.show();
			}
			break;			
		case WEBPAGE_ADD:
			// Unlike the other add cases, this always passes a null item, whichever item was
			// pressed.
			intent = null;
			FeedOrWebDialog addWebpage = new FeedOrWebDialog(mContext,
					mScrollerItemIndex, intent, false);
			addWebpage.setFeedDialogListener(this);
			addWebpage.show();
			break;
		case WEBPAGE_EDIT:
			intent = mScroller.getItem(mScrollerItemIndex);
			if (intent != null) {
				FeedOrWebDialog editWebpage = new FeedOrWebDialog(mContext,
						mScrollerItemIndex, intent, false);
				editWebpage.setFeedDialogListener(this);
				editWebpage.show();
			}
			break;
		}

		// Always claims the selection as handled.
		return true;
	}

	// Ribbon listener

	private RibbonLayout.OnItemListener mScroller_onItemListener = new RibbonLayout.OnItemListener() {
		@Override
		public void onItemClick(RibbonLayout parent, View v, int position) {
			try {
				ClaystoneIntent item = parent.getItem(position);
				if (item.isExternalFile()){
					IntentManager.launchExternalFile(item);
				}
				else if (item.isImplicitIntent()
						|| item.getPackageName() != null) {
					IntentManager.startExternalActivity(item);
				} else {
					if (!(mContext.isBusy())) {
						IntentManager.startLocalActivity(item, null);
					}
				}
			} catch (OutOfMemoryError oe) {
				Stabilizer.getInstance().memoryError(oe, null);
			} catch (Throwable e) {
				Util.logE("LaunchBar.mScroller_onItemListener.onItemClick() :: EXCEPTION:"
						+ e.toString());
			}
		}

		@Override
		public void onEmptySpaceLongClick(RibbonLayout parent) {
			try {
				mScrollerItemIndex = -1;
				mContext.openContextMenu(mScroller);
			} catch (OutOfMemoryError oe) {
				Stabilizer.getInstance().memoryError(oe, null);
			} catch (Throwable e) {
				Util.logE("LaunchBar.mScroller_onItemListener.onEmptySpaceLongClick :: EXCEPTION:"
						+ e.toString());
			}
		}

		@Override
		public void onItemLongClick(RibbonLayout parent, View v, int position) {
			try {
				// The position must be stored before the menu opens, because prepareContextMenu
				// reads it while building the menu.
				mScrollerItemIndex = position;
				mContext.openContextMenu(v);
			} catch (OutOfMemoryError oe) {
				Stabilizer.getInstance().memoryError(oe, null);
			} catch (Throwable e) {
				Util.logE("LaunchBar.mScroller_onItemListener.onItemLongClick :: EXCEPTION:"
						+ e.toString());
			}
		}
	};

	// Database listener

	@Override
	public void onItemAdded(String databaseName, ClaystoneIntent item,
			int parentNodeId) {
		// Reacts only to the launch-bar table and only for a non-null item, reloading the full
		// list from the database instead of splicing the item in; the ribbon is notified after
		// setItems so it sees the new list.
		try {
			if (databaseName
					.compareTo(ClaystoneDatabaseHelper.LAUNCHBAR_TABLE) == 0) {
				if (item != null) {
					item.setFromLaunchBar(true);
					mItems = mHelper.loadLaunchBar();
					mScroller.setItems(mItems);
					mScroller.onItemAdded();
				}
			}
		} catch (OutOfMemoryError oe) {
			Stabilizer.getInstance().memoryError(oe, null);
		} catch (Throwable e) {
			Util.logE("LaunchBar.onItemAdded() :: EXCEPTION:" + e.toString());
		}
	}

	/**
	 * Reloads only when rightNodeId belongs to a currently loaded item, so inserts next to nodes
	 * not shown here are ignored; unlike onItemAdded, it sends no extra notification to the
	 * ribbon.
	 */
	@Override
	public void onItemInserted(String databaseName, ClaystoneIntent item,
			int rightNodeId) {
		try {
			if (databaseName
					.compareTo(ClaystoneDatabaseHelper.LAUNCHBAR_TABLE) == 0) {
				if (containsNode(rightNodeId)) {
					if (item != null) {
						item.setFromLaunchBar(true);
						mItems = mHelper.loadLaunchBar();
						mScroller.setItems(mItems);
					}
				}
			}
		} catch (OutOfMemoryError oe) {
			Stabilizer.getInstance().memoryError(oe, null);
		} catch (Throwable e) {
			Util.logE("LaunchBar.onItemInserted() :: EXCEPTION:" + e.toString());
		}
	}

	@Override
	public void onItemDeleted(String databaseName, ClaystoneIntent item) {
		// Reloads on any launch-bar deletion, whatever item was passed, then tells the ribbon
		// about the removal.
		try {
			if (databaseName
					.compareTo(ClaystoneDatabaseHelper.LAUNCHBAR_TABLE) == 0) {
				mItems = mHelper.loadLaunchBar();
				mScroller.setItems(mItems);
				mScroller.onItemDeleted();
			}
		} catch (OutOfMemoryError oe) {
			Stabilizer.getInstance().memoryError(oe, null);
		} catch (Throwable e) {
			Util.logE("LaunchBar.onItemDeleted() :: EXCEPTION:" + e.toString());
		}
	}

	@Override
	public void onItemUpdated(String databaseName, ClaystoneIntent item) {
		// Reloads the whole list so changed titles, icons or lock flags show up.
		try {
			if (databaseName
					.compareTo(ClaystoneDatabaseHelper.LAUNCHBAR_TABLE) == 0) {
				mItems = mHelper.loadLaunchBar();
				mScroller.setItems(mItems);
			}
		} catch (OutOfMemoryError oe) {
			Stabilizer.getInstance().memoryError(oe, null);
		} catch (Throwable e) {
			Util.logE("LaunchBar.onItemUpdated() :: EXCEPTION:" + e.toString());
		}
	}

	// returns the launchbar width (or height, if running in landsccape mode).
	public int getLaunchbarSize() {
		// Already density-adjusted; stays 0 if the constructor failed before the assignment.
		return mBarSize;
	}

	// Helpers

	private Boolean containsNode(int nodeId) {
		// Linear scan over mItems returning a boxed Boolean; an empty list gives false.
		Boolean result = false;
		Iterator<ClaystoneIntent> it = mItems.iterator();
		while (it.hasNext()) {
			ClaystoneIntent item = it.next();
			if (nodeId == item.getNodeId()) {
				result = true;
				break;
			}
		}
		return result;
	}

	// Edit item dialog listener

	@Override
	public void onDialogItemEdit(Dialog dialog, String userIconName, int position) {
		// A position of -1 skips the update but still dismisses the dialog; the change is only in
		// memory until updateItem persists it.
		try {
			ClaystoneIntent intent = null;
			if (position != -1) {
				intent = mScroller.getItem(position);
				setUserIcon(intent, userIconName);
				mHelper.updateItem(ClaystoneDatabaseHelper.LAUNCHBAR_TABLE,
						intent);
			}
			dialog.dismiss();
		} catch (OutOfMemoryError oe) {
			Stabilizer.getInstance().memoryError(oe, null);
		} catch (Throwable e) {
			Util.logE("LaunchBar.onDialogItemEdit() :: EXCEPTION:"
					+ e.toString());
		}
	}

	@Override
	public void onDialogItemReset(Dialog dialog, int position) {
		try {
			ClaystoneIntent targetIntent = null;
			List<ClaystoneIntent> items = mScroller.getItems();

			// The range check means an out-of-range or -1 position just dismisses the dialog
			// without touching any item.
			int size = items.size();
			if ((position > -1) && (position < size)) {
				targetIntent = items.get(position);
			}
			if (targetIntent != null) {
				setUserIcon(targetIntent, "-1");
				
				mHelper.updateItem(ClaystoneDatabaseHelper.LAUNCHBAR_TABLE, targetIntent);
			}						
			dialog.dismiss();
		} catch (OutOfMemoryError oe) {
			Stabilizer.getInstance().memoryError(oe, null);
		} catch (Throwable e) {
			Util.logE("LaunchBar.onDialogItemReset() :: EXCEPTION:"
					+ e.toString());
		}
	}
	
	// Item dialog listener

	@Override
	public void onItemDialogAdded(Dialog dialog, int position,
			ClaystoneIntent intent) {
		// A position inside the list inserts relative to that item's node, while -1 or an
		// out-of-range position appends under parent 1. For example, with five items, position 2
		// inserts using items.get(2).getNodeId().
		try {
			ClaystoneIntent targetIntent = null;
			List<ClaystoneIntent> items = mScroller.getItems();

			int size = items.size();
			if ((position > -1) && (position < size)) {
				targetIntent = items.get(position);
			}
			if (targetIntent == null) {
				mHelper.addItem(ClaystoneDatabaseHelper.LAUNCHBAR_TABLE,
						intent, 1);
			} else {
				mHelper.insertItem(ClaystoneDatabaseHelper.LAUNCHBAR_TABLE,
						intent, targetIntent.getNodeId());
			}
			dialog.dismiss();

		} catch (OutOfMemoryError oe) {
			Stabilizer.getInstance().memoryError(oe, null);
		} catch (Throwable e) {
			Util.logE("LaunchBar.onItemDialogAdded() :: EXCEPTION:"
					+ e.toString());
		}
	}
	
	// Feed or Web Page listener
	
	@Override
	public void onFeedOrWebAdded(Dialog dialog, String title,
			String url, String userIcon, int position, boolean isFeed) {
		try {
			// An empty title or an invalid URL shows a message and leaves the dialog open; only a
			// successful add dismisses it.
			if (title != null && title.length() != 0) {
				// validate the URL..
				String validUrl = XmlUtil.getValidUrl(url, true);
				if (validUrl == null) {
					Util.showMessage(mContext,
							getResources().getString(R.string.web_error_url));
				} else {
					// These class names are the same ones prepareContextMenu compares against, so
					// a new feed later offers FEED_EDIT and a new page offers WEBPAGE_EDIT.
					String className;
					String stackId;
					if(isFeed) {
						className = "com.galtalor.apps.feeds.ShowFeedActivity";
						stackId = "FEEDS";
					}
					else {
						className = "com.galtalor.apps.web.ShowWebPageActivity";
						stackId = "CONTENT";
					}
					ClaystoneIntent intent = new ClaystoneIntent();
					intent.setTitle(title);
					intent.setClassName(className);
					// The validated URL becomes both the id and the path; the icon goes into the
					// icon id here, whereas edits store it in the extras through setUserIcon.
					intent.setId(validUrl);
					intent.setStackId(stackId);
					intent.setPath(validUrl);
					intent.setIconId(userIcon);

					ClaystoneIntent targetIntent = null;
					List<ClaystoneIntent> items = mScroller.getItems();

					int size = items.size();
					if ((position > -1) && (position < size)) {
						targetIntent = items.get(position);
					}
					// Same append-or-insert choice as onItemDialogAdded, using the position the
					// dialog was opened with.
					if (targetIntent == null) {
						mHelper.addItem(
								ClaystoneDatabaseHelper.LAUNCHBAR_TABLE,
								intent, 1);
					} else {
						mHelper.insertItem(
								ClaystoneDatabaseHelper.LAUNCHBAR_TABLE,
								intent, targetIntent.getNodeId());
					}
					dialog.dismiss();
				}

			} else {
				Util.showMessage(mContext,
						getResources().getString(R.string.hierarchy_emptyname));
			}
		} catch (OutOfMemoryError oe) {
			Stabilizer.getInstance().memoryError(oe, null);
		} catch (Throwable e) {
			Util.logE("LaunchBar.onFeedOrWebAdded() :: EXCEPTION:"
					+ e.toString());
		}
	}

	@Override
	public void onFeedOrWebEdited(Dialog dialog, String title,
			String url, String userIconName, int position) {
		try {
			// Uses the same validation as adding: an empty title or a bad URL keeps the dialog
			// open with a message.
			if (title != null && title.length() != 0) {
				// validate the URL..
				String validUrl = XmlUtil.getValidUrl(url, true);
				if (validUrl == null) {
					Util.showMessage(mContext,
							getResources().getString(R.string.web_error_url));
				} else {
					ClaystoneIntent intent = null;
					// A position of -1 changes nothing but still dismisses; otherwise the title,
					// path and user icon are changed and then persisted.
					if (position != -1) {
						intent = mScroller.getItem(position);
						intent.setTitle(title);
						intent.setPath(validUrl);
						setUserIcon(intent, userIconName);
						mHelper.updateItem(
								ClaystoneDatabaseHelper.LAUNCHBAR_TABLE, intent);
					}
					dialog.dismiss();
				}

			} else {
				Util.showMessage(mContext,
						getResources().getString(R.string.hierarchy_emptyname));
			}
		} catch (OutOfMemoryError oe) {
			Stabilizer.getInstance().memoryError(oe, null);
		} catch (Throwable e) {
			Util.logE("LaunchBar.onFeedOrWebEdited() :: EXCEPTION:"
					+ e.toString());
		}
	}

	/**
	 * Reuses the item's extras, or a new Bundle if there are none, and writes the name under
	 * "userIcon"; the change stays in memory until the caller runs updateItem.
	 */
	private void setUserIcon(ClaystoneIntent targetIntent, String userIconName) {
		Bundle extras = targetIntent.getExtras();
		if (extras == null) {
			extras = new Bundle();
		}
		extras.putString("userIcon", userIconName);
		targetIntent.putExtras(extras);
	}

	/**
	 * Only forwards to the ribbon; the bar size, item size and margins set in the constructor are
	 * not recalculated here.
	 */
	public void handleOnConfigurationChanged(Configuration newConfig) {
		mScroller.handleOnConfigurationChanged();		
	}
}
