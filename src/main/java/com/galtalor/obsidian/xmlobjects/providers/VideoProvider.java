/*
 * Lists device videos from the MediaStore at two levels. A provider whose folder id is -1 queries
 * external video storage on a background task and gets back one new VideoProvider per distinct
 * bucket, each carrying that bucket's id and name. A provider with a folder id gets VideoIntent
 * objects for the videos in that bucket, capped by a limit. Each query runs in a VideosLoaderTask,
 * which reports to the provider set as its listener through onProviderLoaded or onProviderError.
 * preloadProviderChildren starts a capped task for every folder child, with each child as its own
 * listener.
 */
package com.galtalor.obsidian.xmlobjects.providers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore.Video;
import android.text.TextUtils;

import com.galtalor.obsidian.interfaces.IProviderLoaded;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.ClayParams;
import com.galtalor.obsidian.xmlobjects.intents.VideoIntent;

import java.util.ArrayList;

/**
 * VideoProvider is a ClayProvider used to retrieve videos. 
 * <p>
 * Defined on a scene as &lt;videoProvider&gt;.
 * If this provider has child videoProviders, each child represents a folder of videos.
 */
public class VideoProvider extends ClayProvider
{
	/**
	 * -1 marks the top-level provider, whose task lists buckets; any other value is a MediaStore
	 * bucket id whose videos are listed. queryFolders sets it on each bucket provider it creates.
	 */
	private int		mFolderId		= -1;

	/**
	 * Gets the id of a folder.
	 * 
	 * @return The folder id, or -1 if this provider is not a folder.
	 */
	public int folderId() { return mFolderId; }

	public void folderId( int v ) { mFolderId = v; }

	public VideoProvider( Context context, ClayParams params, ConstructorVo cVo, Integer childIndex ) throws Exception
	{
		super( context, params, cVo, childIndex );
	}

	public void loadContent()
	{
		super.loadContent();

		// Folder id -1 makes the task list distinct bucket folders instead of videos; a folder lists
		// its videos. The limit is passed on, but queryFolders never reads it.
		VideosLoaderTask mediaLoader = new VideosLoaderTask( mFolderId, queryLimit() );
		// This provider receives onProviderLoaded or onProviderError from the task; execute
		// returns at once and the results arrive later.
		mediaLoader.setOnMediaLoadedListener( this );
		mediaLoader.execute();

	}

	@Override
	protected void preloadProviderChildren()
	{
		for( ClayObject po : children() )
		{
			try
			{
				// A child that is not a VideoProvider throws ClassCastException here, which the
				// empty catch swallows, so such children are skipped; a child with id -1 is
				// skipped by the test below.
				VideoProvider vp = (VideoProvider) po;
				if( vp != null && vp.folderId() != -1 )
				{
					// Preloading uses PRELOAD_LIMIT rather than the child's own queryLimit, and
					// the child is the listener, so the videos land on that folder.
					VideosLoaderTask mediaLoader = new VideosLoaderTask( vp.folderId(), PRELOAD_LIMIT );
					mediaLoader.setOnMediaLoadedListener( vp );
					mediaLoader.execute();
				}
			}
			catch( Exception err )
			{
			}
		}
	}

	private class VideosLoaderTask extends AsyncTask<Void, Void, Void>
	{
		private int						mFolderId	= -1;
		private int						mLimit		= -1;
		private Uri						mUri		= null;
		private String[]				mProjection	= null;

		private String					mSelection	= null;
		private String[]				mSelectionArgs	= null;
		private String					mSortOrder	= null;
		private IProviderLoaded			mListener	= null;
		private ArrayList<ClayObject>	mResults;

		public VideosLoaderTask( int folderId, int limit )
		{
			mFolderId = folderId;
			mLimit = limit;
			prepareQuery();
		}

		public void setOnMediaLoadedListener( IProviderLoaded listener )
		{
			mListener = listener;
		}

		/**
		 * Both modes query external video storage. Folder mode fetches only bucket id and name and
		 * sorts by name; video mode fetches every column, filters on the bucket id written into
		 * the selection string, and sorts by title; both use localized collation.
		 */
		private void prepareQuery()
		{
			mUri = Video.Media.EXTERNAL_CONTENT_URI;

			if( mFolderId == -1 )
			{
				mProjection = new String[] { Video.VideoColumns.BUCKET_ID, Video.VideoColumns.BUCKET_DISPLAY_NAME };
				mSelection = null;
				mSortOrder = Video.VideoColumns.BUCKET_DISPLAY_NAME + " COLLATE LOCALIZED ASC";
			}
			else
			{
				mProjection = null;
				mSelection = Video.VideoColumns.BUCKET_ID + "=" + mFolderId;
				mSortOrder = Video.VideoColumns.TITLE + " COLLATE LOCALIZED ASC";
			}
		}

		/**
		 * Runs on the AsyncTask worker thread, so the listener callbacks made by queryFolders and
		 * queryVideos also run on that thread. A task cancelled before it starts creates no list
		 * and calls no listener.
		 */
		protected Void doInBackground( Void... unused )
		{
			if( !isCancelled() )
			{
				mResults = new ArrayList<ClayObject>();
				mResults.clear();
				if( mFolderId == -1 )
				{
					queryFolders();
				}
				else
				{
					queryVideos();
				}
			}
			return (null);
		}

		private void queryVideos()
		{
			int count = 0;
			try
			{
				Cursor cursor = activity().managedQuery( mUri, mProjection, mSelection, mSelectionArgs, mSortOrder );

				if( cursor != null )
				{
					Util.logPM( "Video Folder :: " + mFolderId + " (" + ( mLimit == 0 ? "" : mLimit + "/"  ) + cursor.getCount() + ")" );

					// A limit of 0 means no cap, because the bound becomes the row count. For
					// example, a limit of 5 over 12 rows yields 5 intents, and a limit of 0 yields
					// all 12.
					while( cursor.moveToNext() && count < ( mLimit == 0 ? cursor.getCount() : mLimit ) )
					{
						count++;
						int videoId = cursor.getInt( cursor.getColumnIndexOrThrow( Video.Media._ID ) );
						String videoName = cursor.getString( cursor.getColumnIndex( Video.Media.TITLE ) );
						String videoPath = cursor.getString( cursor.getColumnIndex( Video.Media.DATA ) );

						// The listener must be a VideoProvider, since its activity, apks and scene
						// are reused to build each VideoIntent. A listener of another type throws,
						// and the catch below reports that as a provider error.
						VideoProvider vpl = (VideoProvider) mListener;
						if( vpl != null )
						{
							VideoIntent intent = new VideoIntent( mContext, new ClayParams(), new ConstructorVo( vpl.activity(), vpl.apks(), vpl.scene() ), -1 );
							intent.title( videoName );
							// The MediaStore _ID becomes the intent id as a string, and the DATA
							// column, the file path, becomes the intent path.
							intent.intentId( "" + videoId );
							intent.path( videoPath );
							Util.logPM( "    Video :: " + intent.title() + "(" + mFolderId + ")" );
							mResults.add( intent );
						}
					}
				}
			}
			catch( Throwable err )
			{
				if( mListener != null )
				{
					mListener.onProviderError( err.getMessage() );

					// On failure the error is reported, and this return means onProviderLoaded is
					// not called, unlike in queryFolders.
					return;
				}
			}
			if( mListener != null )
			{
				mListener.onProviderLoaded( mResults );
			}

		}

		private void queryFolders()
		{
			String videoTitle = "";
			int folderId = -1;
			try
			{
				Cursor cursor = activity().managedQuery( mUri, mProjection, mSelection, mSelectionArgs, mSortOrder );

				if( cursor != null )
				{
					// Each row is one video, so a bucket with many videos appears many times. The
					// scan below over mResults keeps the first row for each bucket id, at the cost
					// of one pass over the folders found so far for every video.
					while( cursor.moveToNext() )
					{
						videoTitle = cursor.getString( cursor.getColumnIndex( Video.VideoColumns.BUCKET_DISPLAY_NAME ) );
						folderId = cursor.getInt( cursor.getColumnIndex( Video.VideoColumns.BUCKET_ID ) );
						boolean bFound = false;
						// Folders are merged by bucket id. Two buckets with the same name stay
						// separate folders.
						for( ClayObject cp : mResults )
						{
							VideoProvider bpl = (VideoProvider) cp;
							if( bpl.folderId() == folderId )
							{
								bFound = true;
								break;
							}
						}
						if( !bFound )
						{
							VideoProvider vpl = (VideoProvider) mListener;
							if( vpl != null )
							{
								// Each new bucket provider shares the listener's activity, apks
								// and scene. It has its folder id set before it is added, and it
								// takes the bucket display name as its title.
								VideoProvider bp = new VideoProvider( mContext, new ClayParams(), new ConstructorVo( vpl.activity(), vpl.apks(), vpl.scene() ), -1 );
								bp.folderId( folderId );
								bp.title( videoTitle );
								Util.logPM( "Video Folder (" + bp.folderId() + ") :: " + bp.title() );
								mResults.add( bp );
							}
						}
					}
				}
			}
			catch( Throwable err )
			{
				if( mListener != null )
				{
					mListener.onProviderError( err.getMessage() );
				}
			}
			// After an error, onProviderLoaded still runs with whatever folders were collected
			// before the failure, so the listener can receive both calls.
			if( mListener != null )
			{
				mListener.onProviderLoaded( mResults );
			}
		}

	}

}
