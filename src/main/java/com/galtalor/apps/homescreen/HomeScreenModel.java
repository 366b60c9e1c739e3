/*
 * Keeps the home screen's in-memory list of placed items and relays changes from the shared
 * database helper to the home screen activity. The constructor registers the model as the helper's
 * listener, and destroy unregisters it. Add, update and delete events are forwarded only for the
 * home screen table. Static helpers write changes through the same helper. Loading a node's
 * contents stamps each returned intent with its parent node id, and the item list also drives grid
 * occupancy checks.
 */
package com.galtalor.apps.homescreen;

import android.os.Bundle;

import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.util.ClaystoneDatabaseHelper;
import com.galtalor.framework.util.Stabilizer;

import java.util.ArrayList;

public class HomeScreenModel implements ClaystoneDatabaseHelper.DatabaseListener
{
	/**
	 * This field is static and is set by each constructor, so the static database methods below
	 * work only after a model has been created.
	 */
	static ClaystoneDatabaseHelper mHelper;
	private ArrayList<HomeScreenItemInfo> mDesktopItems = new ArrayList<HomeScreenItemInfo>();
	private ShowHomeScreenActivity mHomeScreen = null;
	public final static String PARENT_NODE_KEY = "parentNodeId";
	/**
	 * Holds the node passed to the latest loadHomeScreenContents call, or -1 before any call.
	 */
	private int mCurrentNodeId = -1;

	public HomeScreenModel(ShowHomeScreenActivity homeScreen)
	{
		mHelper = ClaystoneDatabaseHelper.getInstance();
		mHelper.setListener(this);
		mHomeScreen = homeScreen;
	}

	public void destroy()
	{
		mHelper.removeListener(this);
	}

	@Override
	public void onItemAdded(String listName, ClaystoneIntent intent, int parentNodeId)
	{
		// Events for other tables, or events with no intent, are ignored.
		if ((listName.compareTo(ClaystoneDatabaseHelper.HOMESCREEN_TABLE) == 0) && (intent != null))
		{
			mHomeScreen.onItemAddedToDatabase(intent, parentNodeId);
		}
	}

	@Override
	public void onItemInserted(String listName, ClaystoneIntent intent, int rightNodeId)
	{
		if ((listName.compareTo(ClaystoneDatabaseHelper.HOMESCREEN_TABLE) == 0))
		{

		}
	}

	@Override
	public void onItemDeleted(String listName, ClaystoneIntent intent)
	{
		if ((listName.compareTo(ClaystoneDatabaseHelper.HOMESCREEN_TABLE) == 0) && (intent != null))
		{
			HomeScreenItemInfo desktopItem = findDesktopItemByIntent(intent);
			// A deletion reaches the activity only for an item this model tracks and whose node
			// the activity still holds.
			if ((desktopItem != null) && (mHomeScreen.containsNode(intent.getNodeId())))
			{
				mHomeScreen.onItemDeletedFromDatabase(intent);
			}
		}
	}

	@Override
	public void onItemUpdated(String listName, ClaystoneIntent intent)
	{
		if ((listName.compareTo(ClaystoneDatabaseHelper.HOMESCREEN_TABLE) == 0) && (intent != null))
		{
			HomeScreenItemInfo desktopItem = findDesktopItemByIntent(intent);
			if ((desktopItem != null) && (mHomeScreen.containsNode(intent.getNodeId())))
			{
				mHomeScreen.onItemUpdatedInDatabase(intent);
			}
		}
	}

	static void addItemToDatabase(String listName, ClaystoneIntent info, int parentNodeId)
	{
		Bundle bundle = info.getExtras();
		if (bundle == null)
		{
			bundle = new Bundle();
		}

		// The parent id is stored as a string, so 7 becomes "7", and it is attached before the
		// helper adds the item.
		bundle.putString(HomeScreenModel.PARENT_NODE_KEY, "" + parentNodeId);
		info.putExtras(bundle);
		mHelper.addItem(listName, info, parentNodeId);
	}

	static void updateItemInDatabase(String listName, ClaystoneIntent info)
	{
		mHelper.updateItem(listName, info);
	}

	static void deleteItemFromDatabase(String listName, ClaystoneIntent info)
	{
		mHelper.deleteItem(listName, info);
	}

	public ArrayList<ClaystoneIntent> loadHomeScreenPanels()
	{
		return mHelper.loadHomeScreenPanels();
	}

	public ArrayList<ClaystoneIntent> loadHomeScreenContents(int nodeID)
	{

		try
		{
			// Set before loading, so the value changes even if the load then fails.
			mCurrentNodeId = nodeID;
			ArrayList<ClaystoneIntent> array = mHelper.loadHomeScreenContents(nodeID);

			for (ClaystoneIntent intent : array)
			{
				Bundle bundle = intent.getExtras();
				if (bundle == null)
				{
					bundle = new Bundle();
				}
				bundle.putString(HomeScreenModel.PARENT_NODE_KEY, "" + mCurrentNodeId);
				intent.putExtras(bundle);
			}

			return array;
		}
		catch (OutOfMemoryError oe)
		{
			// Memory errors go to the Stabilizer's memory handler, and any other failure is
			// reported. In either case the method returns null, so callers must handle a null
			// result.
			Stabilizer.getInstance().memoryError(oe, mHomeScreen);
		}
		catch (Throwable e)
		{
			Stabilizer.getInstance().report(e);
		}

		return null;
	}

	public ArrayList<HomeScreenItemInfo> getDesktopItems()
	{
		// Returns the live list, so any change a caller makes also changes the model.
		return mDesktopItems;
	}

	/**
	 * Marks every cell covered by a desktop item as occupied in the given grid.
	 * 
	 * @param occupied
	 *            the grid to fill in
	 */
	public void findAllOccupiedCells(boolean[][] occupied, int countX, int countY)
	{
		ArrayList<HomeScreenItemInfo> desktopItems = mDesktopItems;
		if (desktopItems != null)
		{
			int count = desktopItems.size();
			for (int i = 0; i < count; i++)
			{
				HomeScreenItemInfo item = desktopItems.get(i);

				addOccupiedCells(occupied, item);
			}
		}
	}

	public void addDesktopItem(HomeScreenItemInfo info)
	{
		mDesktopItems.add(info);
	}

	public void removeDesktopItem(HomeScreenItemInfo info)
	{
		mDesktopItems.remove(info);
	}

	public void removeAllDesktopItems()
	{
		mDesktopItems.clear();
	}

	public HomeScreenItemInfo findDesktopItemByIntent(ClaystoneIntent intent)
	{
		ArrayList<HomeScreenItemInfo> desktopItems = mDesktopItems;
		if (desktopItems != null)
		{
			for (HomeScreenItemInfo item : desktopItems)
			{
				ClaystoneIntent itemIntent = item.intent;
				// Returns the first tracked item whose intent is equal to the given one under
				// ClaystoneIntent.equals.
				boolean intentFound = itemIntent.equals(intent);
				if (intentFound)
				{
					return item;
				}
			}
		}

		return null;
	}

	private void addOccupiedCells(boolean[][] occupied, HomeScreenItemInfo item)
	{
		// The grid is indexed [x][y]. An item at cellX 1, cellY 0 with span 2 by 1 marks [1][0]
		// and [2][0]. The array must be large enough to cover cellX+spanX by cellY+spanY.
		for (int xx = item.cellX; xx < item.cellX + item.spanX; xx++)
		{
			for (int yy = item.cellY; yy < item.cellY + item.spanY; yy++)
			{
				occupied[xx][yy] = true;
			}
		}
	}
}
