/*
 * Shows either the list of photo buckets or the photos of one bucket as a grid, chosen by whether
 * the launching intent carries an "id" extra. onCreate, onMemoryCleanupComplete and
 * onActivityShown (after a resume) all call load. load clears the inherited mIntentList, fills it
 * through loadBuckets or loadPhotos, then refreshes the framework UI. Each grid cell is a
 * ClaystoneIntent pointing at this activity (for a bucket) or ShowPhotoActivity (for a photo), and
 * Launcher starts it on tap. The photo sort order is read from default shared preferences, kept
 * current by the change listener, and only applied on the next load.
 */
package com.galtalor.apps.photos;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;

import com.galtalor.R;
import com.galtalor.framework.activity.BaseActivity;
import com.galtalor.framework.activity.BaseFolderActivity;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.main.intents.ClaystoneIntentAdapter;
import com.galtalor.framework.main.managers.IntentManager;
import com.galtalor.framework.util.Stabilizer;
import com.galtalor.framework.util.Util;
import com.galtalor.framework.view.ClaystoneGridView;

/**
 * ShowFolderActivity
 *
 * <p>Gets the list of photo folders, or the photos of one folder, presents them as a grid and allows the user to interact with them.
 */
public class ShowFolderActivity extends BaseFolderActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * These strings are the stored values of the sort preference; getSortOrder turns each into a
	 * MediaStore ORDER BY clause.
	 */
	public static final String DATE_DESC = "date_desc";
	public static final String DATE_ASC = "date_asc";
    public static final String SIZE_DESC = "size_desc";
    public static final String SIZE_ASC = "size_asc";
	public static final String DEFAULT_SORT_ORDER = DATE_DESC;

    /**
     * Null selects bucket-list mode; otherwise it is the bucket whose photos are queried.
     */
    private String mIntentBucketId;
    private String mSortOrder;
	private ClaystoneIntentAdapter mAdapter = null;
	private ClaystoneGridView mGrid = null;
	protected SharedPreferences mSharedPreferences = null;

	/**
	 *  onCreate()
	 **/
	/* (non-Javadoc)
	 *
	 * @see com.galtalor.framework.activity.BaseActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		try
		{
			super.onCreate(savedInstanceState);

			Intent intent = getIntent();
			// An intent with no extras makes getExtras() return null, so this line throws and the
			// Throwable handler treats it as fatal. An extras bundle without "id" yields null and
			// so shows the bucket list.
			mIntentBucketId = intent.getExtras().getString("id");

			mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // Registered here and unregistered in onDestroy, so preference changes update
            // mSortOrder only while the activity exists.
            mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
            mSortOrder = mSharedPreferences.getString("photos_sortorder_pref", DEFAULT_SORT_ORDER);

			// The layout must be set before load, because the load methods look up R.id.grid in
			// it.
			setContentView(R.layout.folder);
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
	 *  onMemoryCleanupComplete()
	 **/
	/* (non-Javadoc)
	 *
	 * @see com.galtalor.framework.activity.BaseActivity#onMemoryCleanupComplete()
	 */
	@Override
	public void onMemoryCleanupComplete()
	{
		try
		{
			super.onMemoryCleanupComplete();
			// The grid's contents are rebuilt after the framework finishes freeing memory.
			load();
		}
		catch (OutOfMemoryError e)
		{
			//if we got here, probably can't paint the error message either.  Might as well try though
			showFolderError(getResources().getString(R.string.photo_folders_error), "");
		}
		catch (Throwable e)
		{
			Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
		}
	}

	/**
	 *  onDestroy()
	 **/
	/*
	 *  (non-Javadoc)
	 *
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy()
	{
		try
		{
			// mGrid is only assigned when a load produced items, so it can still be null here.
			if(mGrid != null)
			{
				mGrid.destroy();
				mGrid = null;
			}

            // If onCreate failed before the preferences were fetched, mSharedPreferences is null.
            // This line then throws and the error is only reported.
            mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
            mSharedPreferences = null;
            mAdapter = null;
		}
		catch (OutOfMemoryError oe)
		{
			Stabilizer.getInstance().memoryError(oe, this);
		}
		 catch(Throwable e)
		 {
	      Stabilizer.getInstance().report(e);
	     }

		// Kept outside the try so the superclass teardown runs even when the cleanup above throws.
		super.onDestroy();
	}
	/**
	 * onActivityShown()
	 *
	 * @param intent
	 */
	@Override
	protected void onActivityShown(ClaystoneIntent intent)
	{
		try
		{
			super.onActivityShown(intent);

			// mActivityResumed is an inherited flag. Clearing it after loading means repeated
			// onActivityShown calls reload once per resume, not on every show.
			if (mActivityResumed){
				load();
				mActivityResumed = false;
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

	/**
	 * onSharedPreferenceChanged
	 *
	 * @param sharedPreferences
	 * @param key
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		try
		{
            // Only the sort-order key is handled, and a null key is ignored. The new value does
            // not re-sort the grid until load runs again.
            if(key != null && key.equals(getResources().getString(R.string.photos_preferences_sortorder_key)))
            {
                mSortOrder =  sharedPreferences.getString(getResources().getString(R.string.photos_preferences_sortorder_key),DEFAULT_SORT_ORDER);
            }
		}
		catch (OutOfMemoryError oe)
		{
			Stabilizer.getInstance().memoryError(oe, this);
		}
		catch(Throwable e)
		{
			Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
		}
	}

	/**
	 * load()
	 *
	 * Shows the photos of the bucket given by the intent, or the list of buckets when none was given.
	 */
	private void load()
	{
        // Clearing first stops a reload from appending a second copy of every item.
        mIntentList.clear();

		hideFolderError();

        if (mIntentBucketId != null)
        {
            loadPhotos();
        }
        else
        {
            loadBuckets();
        }

		updateFrameworkUI();
	}

    /**
     * loadBuckets
     */
    private void loadBuckets()
    {
        // The query returns one row per image, projected to just its bucket id and name.
        final String[] IMAGE_COLUMNS = new String[]{MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        String where = null;

        try
        {
            String sortOrder = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " COLLATE LOCALIZED ASC";
            // managedQuery ties the cursor to the activity's lifecycle, which is why it is never
            // closed here.
            Cursor cursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_COLUMNS, where, null, sortOrder);

            if (cursor != null)
            {
                // On an empty cursor, moveToFirst leaves it after the last row, so the loop body
                // never runs.
                cursor.moveToFirst();
                while (!cursor.isAfterLast())
                {
                    String title = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                    // The bucket id is read as an int and stored on the item as its decimal
                    // string.
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));

                    ClaystoneIntent folderItem = new ClaystoneIntent();
                    folderItem.setClassName("com.galtalor.apps.photos.ShowFolderActivity");
                    folderItem.setStackId("PHOTOS");
					folderItem.setIconId("folder06");
					folderItem.setId( "" + id );
                    folderItem.setTitle(title);

					// Because rows repeat a bucket once per image, contains skips any item the
					// list already holds, as judged by ClaystoneIntent's equality.
					if (!mIntentList.contains(folderItem)){
				 		mIntentList.add(folderItem);
					}

                    cursor.moveToNext();
                }

            	// The adapter, click listener and context menu are set up only when at least one
            	// item exists. Otherwise mGrid keeps its previous value.
            	if(mIntentList.size() > 0)
            	{
            		mAdapter = new ClaystoneIntentAdapter(this, mIntentList);
            	    mGrid = (ClaystoneGridView) findViewById(R.id.grid);

        	        mGrid.setAdapter(mAdapter);
                    mGrid.setOnItemClickListener(new Launcher());
                    registerForContextMenu(mGrid);

            		animate(mGrid);
            	}
            }
        }
        catch (Exception e)
        {
            Util.logLN("ShowFolderActivity.loadBuckets :: EXCEPTION  :: Exception");
        }

        // No buckets found, or an exception before any was added, shows the empty-folders message
        // instead of a grid.
        if(mIntentList.size() == 0)
        {
            showFolderError(getResources().getString(R.string.photo_error_no_folders), "");
        }
    }

    /**
     * loadPhotos
     */
    private void loadPhotos()
    {
        final String[] IMAGE_COLUMNS = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.TITLE, MediaStore.Images.Media.DATA };

        // The bucket id is bound through the "?" placeholder from selectionArgs rather than
        // concatenated into the clause.
        String where = MediaStore.Images.Media.BUCKET_ID + "=?";

        // This is null for an unrecognised preference value, in which case the provider's default
        // order applies.
        String sortOrder = getSortOrder();

        try
        {
            Cursor cursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_COLUMNS, where, new String[]{mIntentBucketId}, sortOrder);

            if (cursor != null)
            {
                // getColumnIndexOrThrow throws if _ID is missing; that exception is caught and
                // logged below.
                int idColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                int count = cursor.getCount();

                // Positions run from 0 to count-1. Each position is visited with moveToPosition,
                // so the cursor's prior position does not matter.
                for (int location = 0; location < count; location++)
                {
                    cursor.moveToPosition(location);

                    int id  = cursor.getInt(idColumnIndex);
                    String title = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.TITLE));
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));

                    Bundle extras = new Bundle();
                    // The row index, bucket and sort clause of this exact query travel with the
                    // item. For example, the third photo carries cursorPosition "2" together with
                    // the same bucketId and sortOrder strings.
                    extras.putString("cursorPosition", "" + location);
                    extras.putString("bucketId", mIntentBucketId);
                    extras.putString("sortOrder", sortOrder);

                    ClaystoneIntent photoItem = new ClaystoneIntent();
                    photoItem.setClassName("com.galtalor.apps.photos.ShowPhotoActivity");
                    photoItem.setStackId("PHOTOS");
                    // Unlike a bucket item, a photo uses its media id as the icon id and its file
                    // path as both id and path.
                    photoItem.setIconId("" + id);
                    photoItem.setId(path);
                    photoItem.setTitle(title);

					photoItem.setPath(path);
					photoItem.putExtras(extras);

                    // Photos are added without a duplicate check, one item per cursor row.
                    mIntentList.add(photoItem);
                }

            	if(mIntentList.size() > 0)
            	{
            		mAdapter = new ClaystoneIntentAdapter(this, mIntentList);
            		mGrid = (ClaystoneGridView) findViewById(R.id.grid);

        	        mGrid.setAdapter(mAdapter);
                    mGrid.setOnItemClickListener(new Launcher());
                    registerForContextMenu(mGrid);
            	}
            }
        }
        catch (Exception e)
        {
            Util.logLN("ShowFolderActivity.loadPhotos :: EXCEPTION  :: Exception");
        }

        if(mIntentList.size() == 0)
        {
            showFolderError(getResources().getString(R.string.photo_error_no_photos_title), "");
        }
    }


    /**
     * Maps the sort order preference to a MediaStore sort clause, or null if unknown.
     */
    private String getSortOrder()
    {
		// For example, "size_asc" yields the SIZE column followed by " ASC", and "date_desc"
		// yields DATE_TAKEN followed by " DESC". Any other value leaves order null.
		String order = null;
        if(mSortOrder.compareTo(DATE_ASC) == 0){
        	order = MediaStore.Images.Media.DATE_TAKEN + " ASC";
        }
        else if(mSortOrder.compareTo(DATE_DESC) == 0){
        	order = MediaStore.Images.Media.DATE_TAKEN + " DESC";
        }
        else if(mSortOrder.compareTo(SIZE_ASC) == 0){
        	order = MediaStore.Images.Media.SIZE + " ASC";
        }
        else if(mSortOrder.compareTo(SIZE_DESC) == 0){
        	order = MediaStore.Images.Media.SIZE + " DESC";
        }

		return order;

    }

    /**
	 * Very simple listener that assumes it is a bunch of intents that can be launched directly
	 */
	private class Launcher implements AdapterView.OnItemClickListener
	{
		/**
		 * Every adapter item is a ClaystoneIntent, so the clicked one is cast and started directly
		 * through IntentManager. For error handling, the grid's context is cast to BaseActivity.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id)
		{
			try
			{
				ClaystoneIntent photoItem = (ClaystoneIntent) parent.getItemAtPosition(position);
				IntentManager.startLocalActivity( photoItem, v );
			}
			catch(java.lang.OutOfMemoryError oe)
			{
				Stabilizer.getInstance().memoryError(oe, (BaseActivity) parent.getContext());
			}
			catch (Exception e)
			{
				Stabilizer.getInstance().fatalException(e, (BaseActivity) parent.getContext(), R.string.base_activity_fatal_exception);
			}

		} //onItemClick

	} //Launcher

}
