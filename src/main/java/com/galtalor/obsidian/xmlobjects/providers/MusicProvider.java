/*
 * Lists music from the device MediaStore in two levels. A provider with album id -1 runs
 * MusicLoaderTask in album mode, which builds one child MusicProvider per distinct album title. A
 * provider with a real album id runs the task in track mode, which builds MusicIntent items
 * carrying title, media id and file path. The task queries in the background and hands its list to
 * the owning provider through IProviderLoaded, or reports a failure through onProviderError.
 * preloadProviderChildren starts limited track loads for every album child ahead of display, and
 * albumArt decodes an album's cover from the media album-art content URI.
 */
package com.galtalor.obsidian.xmlobjects.providers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.galtalor.obsidian.interfaces.IProviderLoaded;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.ClayParams;
import com.galtalor.obsidian.xmlobjects.intents.MusicIntent;

import java.io.InputStream;
import java.util.ArrayList;

//******************************************************************************
public class MusicProvider extends ClayProvider
{

    //**********************************************************************
    private class MusicLoaderTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * -1 selects album mode; any other value is the album id whose tracks are listed.
         */
        private int mFolderId = -1;
        /**
         * In track mode 0 means no limit; album mode ignores this value.
         */
        private int mLimit = -1;
        private ArrayList<ClayObject> mResults;
        private Uri mUri = null;
        private String[] mProjection = null;
        private String mSelection = null;
        private String[] mSelectionArgs = null;
        private String mSortOrder = null;
        /**
         * This must be a MusicProvider or null, because both query methods cast it to get the
         * activity, apks and scene for the objects they create.
         */
        private IProviderLoaded mListener = null;

        //******************************************************************
        public MusicLoaderTask(int folderId, int limit)
        {
            mFolderId = folderId;
            mLimit = limit;
            // The query is fixed at construction from the folder id, so one task serves one mode
            // only.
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
            mUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

            if (mFolderId == -1)
            {
                // Album mode reads the audio table with no selection, so every track row yields
                // its album; repeat albums are dropped later by title.
                mProjection = new String[] { MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM };
            }
            else
            {
                mProjection = new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA };
                // Track mode keeps only rows of the given album whose IS_MUSIC flag is non-zero,
                // so other audio is left out. For folder 12 the selection is "album_id=12 and
                // is_music != 0".
                mSelection = MediaStore.Audio.Media.ALBUM_ID + "=" + mFolderId + " and " + MediaStore.Audio.Media.IS_MUSIC + " != 0";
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
                    queryAlbums();
                }
                else
                {
                    queryMusic();
                }
            }

            return retVal;
        }

        //**************************************************************
        private void queryMusic()
        {
            try
            {
                // managedQuery hands the cursor's lifecycle to the activity, so it is not closed
                // here.
                Cursor cursor = activity().managedQuery(mUri, mProjection, mSelection, mSelectionArgs, mSortOrder);

                if (cursor != null)
                {
                    // With limit 20 and 57 rows this logs "Album :: 12 (20/57)"; with limit 0 it
                    // logs "Album :: 12 (57)".
                    Util.logPM("Album :: " + mFolderId + " (" + ((mLimit == 0) ? "" : (String.valueOf(mLimit) + "/")) + cursor.getCount() + ")");

                    int counter = 0;

                    // A limit of 0 reads every row, while limit 20 over 57 rows reads 20. The
                    // counter rises even when no intent is made, so the limit counts rows, not
                    // results.
                    while (cursor.moveToNext() && counter < ((mLimit == 0) ? cursor.getCount() : mLimit))
                    {
                        counter++;

                        int mediaId = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                        String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));

                        // Any listener other than a MusicProvider throws here, and the catch below
                        // reports that as a provider error.
                        MusicProvider provider = (MusicProvider) mListener;
                        if (provider != null)
                        {
                            MusicIntent intent = new MusicIntent(mContext, new ClayParams(), new ConstructorVo(provider.activity(), provider.apks(), provider.scene()), -1);
                            intent.title(title);
                            intent.intentId("" + mediaId);
                            intent.path(path);
                            Util.logPM("    Song :: " + intent.title() + "(" + mFolderId + ")");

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
        private void queryAlbums()
        {
            try
            {
                Cursor cursor = activity().managedQuery(mUri, mProjection, mSelection, mSelectionArgs, mSortOrder);

                if (cursor != null)
                {
                    while (cursor.moveToNext())
                    {
                        int albumId = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                        String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                        String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));

                        // Only allow albums with non-duplicate titles.
                        boolean bFound = false;
                        // Repeats are found by a linear scan on title. Albums by different artists
                        // with the same title therefore collapse into the first one read.
                        for (ClayObject po : mResults)
                        {
                            ClayProvider provider = (ClayProvider) po;
                            if (TextUtils.equals(title, provider.title()))
                            {
                                bFound = true;
                                break;
                            }
                        }
                        if (!bFound)
                        {
                            MusicProvider parent = (MusicProvider) mListener;
                            if (parent != null)
                            {
                                // The new album provider stays empty until its own loadContent or
                                // the parent's preload lists its tracks.
                                MusicProvider provider = new MusicProvider(mContext, new ClayParams(), new ConstructorVo(parent.activity(), parent.apks(), parent.scene()), -1);
                                provider.albumId(albumId);
                                provider.title(title);
                                provider.artist(artist);
                                Util.logPM("Album (" + provider.albumId() + ") :: " + provider.title());

                                mResults.add(provider);
                            }
                        }
                    }
                }
            }
            catch (Throwable t)
            {
                // Album mode does not return after an error. The listener therefore gets
                // onProviderError and then onProviderLoaded with the albums gathered before the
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

    /** Member Variables */
    private int mAlbumId = -1;
    private String mArtist;

    //**********************************************************************
    public MusicProvider(Context context, ClayParams params, ConstructorVo ctorVo, Integer line) throws Exception                                                   
    {
        super(context, params, ctorVo, line);
    }

    //**********************************************************************
    public int albumId()
    {
        return mAlbumId;
    }

    //**********************************************************************
    public void albumId(int albumId)
    {
        mAlbumId = albumId;
    }

    //**********************************************************************
    public String artist()
    {
        return mArtist;
    }

    //**********************************************************************
    public void artist(String artist)
    {
        mArtist = artist;
    }

    //**********************************************************************
    public Bitmap albumArt()
    {
        Bitmap artwork = null;
        // Only a provider with an album id has art; one with -1 returns null.
        if (mAlbumId != -1)
        {
            try
            {
                Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
                Uri uri = ContentUris.withAppendedId(albumArtUri, mAlbumId);

                ContentResolver res = mContext.getContentResolver();
                InputStream in = res.openInputStream(uri);

                try
                {
                    // decodeStream returns null for data it can't decode; failing to open the URI
                    // throws, which is logged below and leaves the result null.
                    artwork = BitmapFactory.decodeStream(in);
                }
                finally
                {
                    // Closing in finally releases the stream even when decoding throws.
                    if (in != null)
                        in.close();
                }
            }
            catch (Throwable t)
            {
                Util.logE("MusicProvider :: getAlbumArt : " + t.getMessage());
            }
        }

        return artwork;
    }

    //**********************************************************************
    @Override
    public void loadContent()
    {
        // The base load runs before the background scan starts.
        super.loadContent();

        // The top-level provider (album id -1) scans in album mode with the configured query limit;
        // an album lists its tracks.
        MusicLoaderTask musicLoader = new MusicLoaderTask(mAlbumId, queryLimit());
        // The listener is set before execute so the results come back to this provider.
        musicLoader.setOnMediaLoadedListener(this);
        musicLoader.execute();
    }

    //**************************************************************************
    @Override
    protected void preloadProviderChildren()
    {
        // Create music provider tasks for all the child providers.  This will begin the scanning for data
        // so it will be ready when the stack is shown.
        for (ClayObject po : children())
        {
            // A failure for one child, such as one that is not a MusicProvider, is swallowed so
            // the remaining children still start loading.
            try
            {
                MusicProvider provider = (MusicProvider) po;
                // Children with album id -1 have no tracks to preload and are skipped.
                if (provider != null && provider.albumId() != -1)
                {
                    MusicLoaderTask musicLoader = new MusicLoaderTask(provider.albumId(), PRELOAD_LIMIT);
                    // Each task reports to its own album child rather than to this provider, so
                    // the tracks land on the album they belong to.
                    musicLoader.setOnMediaLoadedListener(provider);
                    musicLoader.execute();
                }
            }
            catch(Exception e)
            {
            }
        }
    }
}
