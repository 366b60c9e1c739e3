/*
 * Lists device images from MediaStore in two levels. A provider with folder id -1 runs
 * PhotosLoaderTask in folder mode, which builds one child PhotoProvider per distinct image bucket,
 * sorted by name. A provider with a bucket id runs the task in photo mode, which builds
 * PhotoIntent items newest first, carrying title, media id and file path. The task queries in the
 * background and hands its list to the owning provider through IProviderLoaded, or reports a
 * failure through onProviderError. preloadProviderChildren starts limited photo loads for every
 * folder child so their contents are ready when shown.
 */
package com.galtalor.obsidian.xmlobjects.providers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.galtalor.obsidian.interfaces.IProviderLoaded;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.ClayParams;
import com.galtalor.obsidian.xmlobjects.intents.PhotoIntent;

import java.util.ArrayList;

//******************************************************************************
public class PhotoProvider extends ClayProvider
{
    //**********************************************************************
    private class PhotosLoaderTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * -1 selects folder mode; any other value is the bucket id whose photos are listed.
         */
        private int mFolderId = -1;
        /**
         * In photo mode 0 means no limit; folder mode ignores this value.
         */
        private int mLimit = -1;
        private ArrayList<ClayObject> mResults;
        private Uri mUri = null;
        private String[] mProjection = null;
        private String mSelection = null;
        private String[] mSelectionArgs = null;
        private String mSortOrder = null;
        /**
         * Must be a PhotoProvider or null, since both query methods cast it to build new objects.
         */
        private IProviderLoaded mListener = null;

        //******************************************************************
        public PhotosLoaderTask(int folderId, int limit)
        {
            mFolderId = folderId;
            mLimit = limit;
            prepareQuery();
        }

        //******************************************************************
        public void setOnMediaLoadedListener(IProviderLoaded listener)
        {
            mListener = listener;
        }

        //******************************************************************
        private void prepareQuery()
        {
            mUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

            if (mFolderId == -1)
            {
                // Folder mode gets one row per image with its bucket. A localized ascending sort
                // on bucket name puts folders in alphabetical order, and repeats are removed
                // later.
                mProjection = new String[] { MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
                mSelection = null;
                mSortOrder = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " COLLATE LOCALIZED ASC";
            }
            else
            {
                mProjection = new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.TITLE, MediaStore.Images.Media.DATA };
                // Photo mode takes only rows of the given bucket and sorts by date taken
                // descending, so a limit keeps the most recent photos.
                mSelection = MediaStore.Images.Media.BUCKET_ID + "=" + mFolderId;
                mSortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC";
            }
        }

        //******************************************************************
        @Override
        protected Void doInBackground(Void... params)
        {
            Void retVal = null;

            // If the task is cancelled before it runs, mResults stays null and no listener is
            // called.
            if (!isCancelled())
            {
                mResults = new ArrayList<ClayObject>();
                mResults.clear();

                if (mFolderId == -1)
                {
                    queryFolders();
                }
                else
                {
                    queryPhotos();
                }
            }

            return retVal;
        }

        //**************************************************************
        private void queryPhotos()
        {
            try
            {
                // managedQuery hands the cursor's lifecycle to the activity, so it is not closed
                // here.
                Cursor cursor = activity().managedQuery(mUri, mProjection, mSelection, mSelectionArgs, mSortOrder);

                if (cursor != null)
                {
                    // With limit 20 and 57 rows this logs "Photo Folder :: 7 (20/57)"; with limit
                    // 0 it logs "Photo Folder :: 7 (57)".
                    Util.logPM("Photo Folder :: " + mFolderId + " (" + ((mLimit == 0) ? "" : (String.valueOf(mLimit) + "/")) + cursor.getCount() + ")");

                    int counter = 0;

                    // A limit of 0 reads every row, while limit 20 over 57 rows reads the 20
                    // newest. The counter rises even when no intent is made.
                    while (cursor.moveToNext() && counter < ((mLimit == 0) ? cursor.getCount() : mLimit))
                    {
                        counter++;

                        int mediaId = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                        String title = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.TITLE));
                        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));

                        // Any listener other than a PhotoProvider throws here, and the catch
                        // reports that as a provider error.
                        PhotoProvider provider = (PhotoProvider) mListener;
                        if (provider != null)
                        {
                            PhotoIntent intent = new PhotoIntent(mContext, new ClayParams(), new ConstructorVo(provider.activity(), provider.apks(), provider.scene()), -1);
                            intent.title(title);
                            intent.intentId("" + mediaId);
                            intent.path(path);
                            Util.logPM("    Photo :: " + intent.title() + "(" + mFolderId + ")");

                            mResults.add(intent);
                        }
                    }
                }
            }
            catch (Throwable t)
            {
                // On failure the listener gets only the error; the return skips onProviderLoaded.
                if (mListener != null)
                    mListener.onProviderError(t.getMessage());

                return;
            }

            if (mListener != null)
            {
                mListener.onProviderLoaded(mResults);
            }
        }

        //**************************************************************
        private void queryFolders()
        {
            try
            {
                Cursor cursor = activity().managedQuery(mUri, mProjection, mSelection, mSelectionArgs, mSortOrder);

                if (cursor != null)
                {
                    while (cursor.moveToNext())
                    {
                        String title = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                        int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));

                        // Only allow non-duplicate buckets.
                        boolean bFound = false;
                        // Each row is checked by a linear scan over the folders found so far, so a
                        // bucket with many images is matched many times.
                        for (ClayObject po : mResults)
                        {
                            ClayProvider provider = (ClayProvider) po;
                            // Repeats are found by bucket id, so buckets that share a display
                            // name stay separate folders.
                            if (((PhotoProvider) provider).folderId() == id)
                            {
                                bFound = true;
                                break;
                            }
                        }
                        if (!bFound)
                        {
                            PhotoProvider parent = (PhotoProvider) mListener;
                            if (parent != null)
                            {
                                // The new folder provider stays empty until its own loadContent or
                                // the parent's preload lists its photos.
                                PhotoProvider folder = new PhotoProvider(mContext, new ClayParams(), new ConstructorVo(parent.activity(), parent.apks(), parent.scene()), -1);
                                folder.folderId(id);
                                // The folder's intent id is the bucket id in text form, so bucket
                                // 42 gives "42".
                                folder.intentId("" + id);
                                folder.title(title);
                                Util.logPM("Folder (" + folder.folderId() + ") :: " + folder.title());

                                mResults.add(folder);
                            }
                        }
                    }
                }
            }
            catch (Throwable t)
            {
                // Folder mode does not return after an error. The listener therefore gets
                // onProviderError and then onProviderLoaded with the folders gathered before the
                // failure.
                if (mListener != null)
                    mListener.onProviderError(t.getMessage());
            }

            if (mListener != null)
            {
                mListener.onProviderLoaded(mResults);
            }
        }
    }

    //***************************************************************************
    /** Member Variables */
    private int mFolderId = -1;

    //***************************************************************************
    public PhotoProvider(Context context, ClayParams params, ConstructorVo ctorVo, Integer line) throws Exception                                                   
    {
        super(context, params, ctorVo, line);
    }

    //***************************************************************************
    public int folderId()
    {
        return mFolderId;
    }

    //***************************************************************************
    public void folderId(int id)
    {
        mFolderId = id;
    }

    //***************************************************************************
    @Override
    public void loadContent()
    {
        // The base load runs before the background scan starts.
        super.loadContent();

        // The top-level provider (folder id -1) lists folders; a folder lists its photos.
        PhotosLoaderTask photoLoader = new PhotosLoaderTask(mFolderId, queryLimit());
        // The listener is set before execute so the results come back to this provider.
        photoLoader.setOnMediaLoadedListener(this);
        photoLoader.execute();
    }

    //**************************************************************************
    @Override
    protected void preloadProviderChildren()
    {
        // Create photo provider tasks for all the child providers.  This will begin the scanning for data
        // so it will be ready when the stack is shown.
        for (ClayObject po : children())
        {
            // A failure for one child, such as one that is not a PhotoProvider, is swallowed so
            // the remaining children still start loading.
            try
            {
                PhotoProvider provider = (PhotoProvider) po;
                // Children with folder id -1 have no photos to preload and are skipped.
                if (provider != null && provider.folderId() != -1)
                {
                    PhotosLoaderTask photoLoader = new PhotosLoaderTask(provider.folderId(), PRELOAD_LIMIT);
                    // Each task reports to its own folder child, so the photos land on the folder
                    // they belong to.
                    photoLoader.setOnMediaLoadedListener(provider);
                    photoLoader.execute();
                }
            }
            catch(Exception e)
            {
            }
        }
    }
}
