/*
 * Browses the device's videos through the MediaStore in two modes, chosen by whether the launching
 * intent carries an "id" extra. load() sets the layout and clears the shared mIntentList. It then
 * fills the list with one ClaystoneIntent per video bucket or one per video of the chosen bucket,
 * and binds it to the grid or the list view. Clicks on either view go through Launcher to
 * IntentManager. load() runs on create, after memory cleanup and when onActivityShown finds
 * mActivityResumed set, so each run rebuilds the views and the list from scratch.
 */
package com.galtalor.apps.videos;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galtalor.R;
import com.galtalor.framework.activity.BaseFolderActivity;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.main.intents.ClaystoneIntentAdapter;
import com.galtalor.framework.main.managers.IntentManager;
import com.galtalor.framework.util.Stabilizer;
import com.galtalor.framework.util.Util;
import com.galtalor.framework.view.ClaystoneGridView;

/**
 * Without a bucket id, displays the video folders (buckets) as a Grid of icons.
 * With a bucket id, displays the videos of that folder as a List.
 * Items are given a context menu and launch on click.
 */
public class ShowFolderActivity extends BaseFolderActivity {
	
	/**
	 * Read from the launching intent's extras; a null id selects the bucket grid, any other value
	 * the videos of that bucket.
	 */
	String mIntentBucketId;
	String mIntentBucketTitle;
	private ClaystoneGridView mGrid = null;
	private ListView mList = null;
	private ClaystoneIntentAdapter mAdapter = null;

	@Override
  public void onCreate(Bundle savedInstanceState) {
    try {super.onCreate(savedInstanceState);
	    Intent intent = this.getIntent();
	    Bundle bundle = intent.getExtras();
	    mIntentBucketId = bundle.getString("id");
	    mIntentBucketTitle = bundle.getString("title");
	    load();
    } catch(OutOfMemoryError oe) {
    	Stabilizer.getInstance().memoryError(oe, this);
    } catch(Throwable e) {
    	Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
    }    
  }
	
	@Override
	public void onMemoryCleanupComplete() {
    // After the base class frees memory, the whole screen is rebuilt; an OutOfMemoryError during
    // that rebuild shows the load error in the folder view instead of going to the Stabilizer.
    try {super.onMemoryCleanupComplete();
	    load();
    } catch(OutOfMemoryError e) {
    	showFolderError(getString(R.string.main_error_load), "");
    } catch(Throwable e) {
    	Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
    }
	}

	/**
	 * Drops the grid, the list's click listener and the adapter before the base class tears down;
	 * failures here are only reported, and super.onDestroy() sits outside the try so it still runs
	 * after a caught error.
	 */
	@Override
  protected void onDestroy() {
    try {
      if(mGrid != null) {
        mGrid.destroy();
        mGrid = null;
      }
      if(mList != null) {
        mList.setOnItemClickListener(null);
        mList = null;
      }      
      mAdapter = null;
    } catch(OutOfMemoryError oe) {
    	Stabilizer.getInstance().memoryError(oe, this);
		} catch(Throwable e) {
    	Stabilizer.getInstance().report(e);
    } 
    super.onDestroy();
  }
	
	@Override
	protected void onActivityShown(ClaystoneIntent intent) {
		try {super.onActivityShown(intent);
			// The flag is cleared after reloading, so a later show without a new resume keeps the
			// current views.
			if(mActivityResumed) {
				load();
				mActivityResumed = false;
			}
    } catch(OutOfMemoryError oe) {
    	Stabilizer.getInstance().memoryError(oe, this);
    } catch(Throwable e) {
    	Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
    }
	}
	
  /**
   * setContentView comes first on every load so the findViewById calls in loadBuckets and
   * loadVideos find views of the fresh layout, and the list is cleared so a reload does not append
   * to earlier entries.
   */
  private void load() {
  	if(mIntentBucketId != null) {
  		setContentView(R.layout.video_list);
  	} else {
  		setContentView(R.layout.folder);
  	}
  	mIntentList.clear();
    hideFolderError();
    if(mIntentBucketId != null) {
    	loadVideos();
  	} else {
  		loadBuckets();
  	}
    updateFrameworkUI();
  }
  
  private void loadBuckets() {
    String[] projection = {MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.BUCKET_DISPLAY_NAME};
    String selection = null;
    // COLLATE LOCALIZED orders bucket names by the device locale's rules rather than by raw
    // character codes.
    String sortOrder = MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " COLLATE LOCALIZED ASC";
    // managedQuery leaves the cursor's lifecycle to the activity, so it is not closed here.
    Cursor cursor = managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection, null, sortOrder);
    if(cursor != null && cursor.moveToFirst()) {
    	do {
	  		String name = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME));
	  		int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_ID));
	  		String iconId = "filesystem_directory";
	  		String title = name;
	  		// One row per video, so each bucket is added only once.
	  		ClaystoneIntent intent = new ClaystoneIntent();
	  		intent.setClassName("com.galtalor.apps.videos.ShowFolderActivity");
	  		intent.setStackId("VIDEOS");
	  		intent.setIconId(iconId);
	  		intent.setId(""+id);
	  		intent.setTitle(title);
	  		if(!mIntentList.contains(intent)) {
          mIntentList.add(intent);
        }
    	} while(cursor.moveToNext());
    }
    
    // No videos and a failed query both leave the list empty and show the no-folders message
    // instead of the grid.
    if(mIntentList.size() == 0) {
      showFolderError(getResources().getString(R.string.video_error_no_folders), "");
    } else {
      mGrid = (ClaystoneGridView)findViewById(R.id.grid);
			if(mAdapter != null) {
        mAdapter = null;
      }
      mAdapter = new ClaystoneIntentAdapter(this, mIntentList);
      mGrid.setAdapter(mAdapter); 
      mGrid.setOnItemClickListener(new Launcher());
      registerForContextMenu(mGrid); 
      animate(mGrid);
    }
  }
  
  private void loadVideos() {
    // A null projection returns every column, which the TITLE, DATA, DURATION and other reads
    // below rely on.
    String[] projection = null;
    // The bucket id is bound through the ? placeholder rather than pasted into the selection text.
    String selection = MediaStore.Video.Media.BUCKET_ID+"=?";
    String[] selectionArgs = {mIntentBucketId};
    String sortOrder = MediaStore.Video.Media.DEFAULT_SORT_ORDER + " COLLATE LOCALIZED ASC";
    Cursor cursor = managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sortOrder);
    if(cursor != null) {
    	int dataIdx = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
      for(int i = 0 ; i < cursor.getCount() ; i++) {
        cursor.moveToPosition(i);
        int id = cursor.getInt(dataIdx);
        
        String title = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.TITLE));
        String data = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
        // DURATION is in milliseconds; integer division by 1000 gives whole seconds, and the next
        // lines split that into minutes and remaining seconds, e.g. 125500 ms gives 125 s, then
        // "2" and "5", so the text becomes "2:5" with seconds not zero-padded.
        String duration = String.valueOf(Util.parseInteger(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DURATION)))/1000);
        String minute = String.valueOf(Util.parseInteger(duration)/60);
        String second = String.valueOf(Util.parseInteger(duration)%60);
        duration = minute+":"+second;
        String author = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.ARTIST));
        String album = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.ALBUM));
        String description = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DESCRIPTION));
        String dateTaken = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN));

        Bundle bundle = new Bundle();
        bundle.putString("youtube", "false");
        bundle.putString("duration", duration);
        bundle.putString("author", author);
        bundle.putString("album", album);
        bundle.putString("description", description);
        bundle.putString("dateTaken", dateTaken);
        bundle.putString("mediaId", ""+id);
       
	  		ClaystoneIntent intent = new ClaystoneIntent();
	  		intent.setClassName("com.galtalor.apps.videos.ShowVideoActivity");
	  		intent.setStackId("VIDEOS");
	  		// Each video entry uses its media id as icon id and its DATA file path as both id and
	  		// path, with the details above attached as extras.
	  		intent.setIconId(""+id);
	  		intent.setId(data);
	  		intent.setTitle(title);
	  		intent.setPath(data);
        intent.putExtras(bundle);
	  		mIntentList.add(intent);
	    }
	  }
    mList = (ListView)findViewById(R.id.video_list_view);
    // A missing list view is handled like an empty bucket and shows the no-videos message.
    if(mIntentList == null || mIntentList.size() == 0 || mList == null) {
      showFolderError(getResources().getString(R.string.video_error_no_videos_title), "");
    } else {
		  mList.setAdapter(new VideoListAdapter(this, R.layout.video_list_item, mIntentList));
			mList.setOnItemClickListener(new Launcher());
			registerForContextMenu(mList);
		}
	}
  
  private class Launcher implements AdapterView.OnItemClickListener {
    public Launcher() {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
      try {
        // The cast relies on each adapter returning the ClaystoneIntent entries of mIntentList it
        // was built from.
        ClaystoneIntent intent = (ClaystoneIntent)parent.getItemAtPosition(position);
        IntentManager.startLocalActivity(intent, v);
      } catch(OutOfMemoryError oe) {
      	Stabilizer.getInstance().memoryError(oe, ShowFolderActivity.this);
  		} catch(Throwable e) {
      	Stabilizer.getInstance().fatalException(e, ShowFolderActivity.this, R.string.base_activity_fatal_exception);
      } 
   }
  }
 }
