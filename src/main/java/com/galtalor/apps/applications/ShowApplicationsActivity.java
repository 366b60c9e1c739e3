/*
 * Registers with AppsManager for package changes, then fills the grid from the database helper.
 * Each package change runs the same load again, and onDestroy unregisters. Errors during creation
 * go to the Stabilizer, with out-of-memory handled apart from other throwables.
 */
package com.galtalor.apps.applications;

import android.content.Intent;
import android.os.Bundle;

import com.galtalor.R;
import com.galtalor.framework.activity.BaseFolderActivity;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.main.intents.ClaystoneIntentAdapter;
import com.galtalor.framework.main.managers.AppsManager;
import com.galtalor.framework.util.ClaystoneDatabaseHelper;
import com.galtalor.framework.util.Stabilizer;
import com.galtalor.framework.view.ClaystoneGridView;

import java.util.ArrayList;

/**
 * The app drawer panel: a grid of the installed applications, or, for the id MY_APPLICATIONS, of
 * Claystone's own applications. A tap starts the item; the grid reloads when a package changes.
 */
public class ShowApplicationsActivity extends BaseFolderActivity implements AppsManager.AppsManagerListener
{
	public static final String MY_APPLICATIONS = "MY_APPLICATIONS";

	private ClaystoneGridView mGrid;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try
		{
			AppsManager.setListener(this);
			load();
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

	/**
	 * Rebuilds the whole screen each time: a new content view, grid and adapter. mIntentList is
	 * cleared before it is filled so a reload does not repeat items, and a null list from the
	 * helper leaves the grid empty. With no original intent the full application list is shown.
	 */
	private void load()
	{
		setContentView(R.layout.applications);
		ClaystoneDatabaseHelper helper = ClaystoneDatabaseHelper.getInstance();
		ClaystoneIntent intent = getOriginalIntent();
		ArrayList<ClaystoneIntent> items = (intent != null && MY_APPLICATIONS.equals(intent.getId()))
				? helper.getClaystoneApplications() : helper.getApplicationList();
		mIntentList.clear();
		if (items != null)
			mIntentList.addAll(items);

		mGrid = (ClaystoneGridView)findViewById(R.id.grid);
		mGrid.setAdapter(new ClaystoneIntentAdapter(this, mIntentList));
		mGrid.setOnItemClickListener(new ItemLauncher());
		registerForContextMenu(mGrid);
	}

	@Override
	public void onPackageChanged(Intent intent)
	{
		load();
	}

	@Override
	protected void onDestroy()
	{
		// Unregistered before the activity goes away, so a later package change does not reload a
		// destroyed screen.
		AppsManager.removeListener(this);
		super.onDestroy();
	}
}
