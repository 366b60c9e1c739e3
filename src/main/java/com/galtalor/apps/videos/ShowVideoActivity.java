/*
 * Plays one video, given by the "path" extra, in an embedded player, and can swap the player for
 * an info panel that shows the video's metadata. onCreate picks the YouTube or plain layout from
 * the "youtube" extra, sets a thumbnail placeholder and points the player at the path. The
 * framework's shown and resume callbacks then call delayShow, which reveals the player half a
 * second later unless the activity has been hidden or the screen is off or locked by then. A
 * broadcast receiver turns screen and unlock events into mIsScreenOffOrLocked. mCurrentState
 * records which screen to rebuild after onMemoryCleanupComplete. Full-screen playback runs in
 * ShowFullScreenVideoActivity, and the position it returns is handed back to the embedded player.
 */
package com.galtalor.apps.videos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtalor.R;
import com.galtalor.framework.activity.BaseActivity;
import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.util.BitmapUtil;
import com.galtalor.framework.util.DateUtil;
import com.galtalor.framework.util.Stabilizer;
import com.galtalor.framework.util.Util;
import com.galtalor.framework.view.ClaystoneVideo;

public class ShowVideoActivity extends BaseActivity
	implements android.view.View.OnClickListener
{
	/**
	 * The STATE_ values are stored in mCurrentState so onMemoryCleanupComplete can rebuild the
	 * screen the user was on; STATE_UNKNOWN means there is nothing to redo.
	 */
	private static final int STATE_POPULATE_VIDEO_INFO_SCREEN = 0;
	private static final int STATE_POPULATE_YOUTUBE_INFO_SCREEN = 1;
	private static final int STATE_FULL_SCREEN = 2;
	private static final int STATE_UNKNOWN = -1;
	/**
	 * Request code that onActivityResult matches to recognise results from the full-screen
	 * activity started in onFullScreen.
	 */
	private static final int EXTERNAL_VIDEO_ACTIVITY = 4077;	
	ClaystoneVideo mClaystoneVideo;
	ImageView mIcon = null;
	private ImageView mInfoButton = null, mInfoCloseButton = null;
	private RelativeLayout mVideoPanel, mVideoPanelInfo;
	private boolean isFirstPanel = true;
	/**
	 * Set by onActivityHidden and cleared by onActivityShown; delayShow checks it both when
	 * scheduling and when its delayed task runs, so a hide inside the 500 ms window stops the
	 * player from appearing.
	 */
	private boolean mActivityHidden = false;
	private int mCurrentState;
	private final BroadcastReceiver mPhoneUnlockReceiver = new PhoneUnlockIntentReceiver();
	/**
	 * Stays true from a screen-on or screen-off broadcast until user-present arrives; while true,
	 * the shown and resume callbacks skip delayShow and any pending delayed show returns early.
	 */
	private Boolean mIsScreenOffOrLocked = false;
	/**
	 * While true, the receiver ignores all screen events because the full-screen activity owns
	 * playback; it is cleared only when an OK result with extras comes back.
	 */
	private Boolean mIsFullScreen = false;
	String mPath;
	/**
	 * Compared against the exact string "true"; any other value or a missing extra selects the
	 * plain video layout and the plain info screen.
	 */
	private String mIsYouTube;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);
			mCurrentState = STATE_UNKNOWN;
			
	        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
	        filter.addAction(Intent.ACTION_SCREEN_OFF);
	        filter.addAction(Intent.ACTION_USER_PRESENT);
	        // The receiver stays registered for the whole life of the activity and is unregistered
	        // in onDestroy.
	        registerReceiver(mPhoneUnlockReceiver, filter);
			
			Intent intent = getIntent();
			Bundle extras = intent.getExtras();
			
			// The path is parsed as the player's URI and is also passed on to the full-screen
			// activity.
			mPath = extras.getString("path");
			mIsYouTube = extras.getString("youtube");
	        
			if(mIsYouTube != null && mIsYouTube.equals("true"))
			{
				setContentView(R.layout.youtube_video_panel_main);
			}
			else
			{
				setContentView(R.layout.video_panel_main);
			}
	        
			mVideoPanel = (RelativeLayout) findViewById(R.id.videopanel);

			if (mVideoPanel != null)
			{
				mIcon = (ImageView) mVideoPanel.findViewById(R.id.icon); 
				mClaystoneVideo = (ClaystoneVideo) mVideoPanel.findViewById(R.id.videopanel_claystonevideo);
				
				if(mClaystoneVideo != null)
				{
					// Thumbnails and metadata come from the framework's original ClaystoneIntent,
					// not from getIntent.
					ClaystoneIntent uiIntent = super.getOriginalIntent();
					Bundle videoExtras = uiIntent.getExtras();

					// Thumbnail fallback order: the media store bitmap for the intent, then a
					// "bitmap" parcelable in the extras, then the generic icon for the "videos"
					// intent.
					Bitmap bitmap = BitmapUtil.getMediaStoreBitmap(this, uiIntent);

					if(bitmap != null) 
					{
						mIcon.setImageBitmap(bitmap);
					} 
					else if(videoExtras != null && videoExtras.getParcelable("bitmap") != null)
					{
						mIcon.setImageBitmap((Bitmap)videoExtras.getParcelable("bitmap"));
					} 
					else
					{
						mIcon.setImageBitmap(BitmapUtil.getBitmap(this, new ClaystoneIntent("videos")));
					}
					
					updateFrameworkUI();
					
					// This only sets the source; the player is made visible later by delayShow.
					mClaystoneVideo.setVideoURI(Uri.parse(mPath));
				}
				mInfoButton = (ImageView) mClaystoneVideo.findViewById(R.id.claystone_video_infoButton);
				mInfoButton.setOnClickListener(this);				
			}

			mVideoPanelInfo = (RelativeLayout) findViewById(R.id.content_info_panel);
			// The info panel starts hidden, and onClick toggles it against mVideoPanel.
			mVideoPanelInfo.setVisibility(View.GONE);
			mInfoCloseButton = (ImageView) mVideoPanelInfo.findViewById(R.id.info_closeButton);
			mInfoCloseButton.setOnClickListener(this);
			
		} 
		catch (OutOfMemoryError oe)
		{
				// Memory errors go to the stabilizer's memory handler; the Throwable clause must
				// stay after this one, because OutOfMemoryError is itself a Throwable.
				Stabilizer.getInstance().memoryError(oe, this);
		}
		catch (Throwable t) 
		{
			Stabilizer.getInstance().fatalException(t, this, R.string.base_activity_fatal_exception);
		}
	}
	
	@Override
	public void onMemoryCleanupComplete()
	{
		try 
		{
			super.onMemoryCleanupComplete();

			// Rebuilds whatever screen mCurrentState recorded. For example, after the info button
			// is tapped on a YouTube video the state is 1, so populateYoutubeInfoScreen runs
			// again.
			switch(mCurrentState)
			{
			case STATE_POPULATE_VIDEO_INFO_SCREEN:
				populateVideoInfoScreen();
				break;
			case STATE_POPULATE_YOUTUBE_INFO_SCREEN:
				populateYoutubeInfoScreen();
				break;
			case STATE_FULL_SCREEN:
				// Passes a null view because onFullScreen never reads its argument.
				onFullScreen(null);
				break;	
			default:
				//leave as is
				break;
			}
			
		} 
		catch (OutOfMemoryError oe)
		{
			// Unlike the other handlers, this one shows a memory error inside the player instead
			// of passing it to the stabilizer.
			mClaystoneVideo.showError(getString(R.string.main_error_load));
		}
		catch (Throwable t) 
		{
			Stabilizer.getInstance().fatalException(t, this, R.string.base_activity_fatal_exception);
		}
	}
	
	@Override
	protected void onDestroy()
	{
		try
		{
	        unregisterReceiver(mPhoneUnlockReceiver);

			if(mClaystoneVideo != null)
				mClaystoneVideo.hide();
			
	        mIcon = null;
	        mVideoPanel = null;
	        mVideoPanelInfo = null;
			mInfoButton = null;
			mInfoCloseButton = null;
		} 
		catch (OutOfMemoryError oe)
		{
			Stabilizer.getInstance().memoryError(oe, this);
		}
		catch (Throwable t) 
		{
			// Failures during teardown are only reported, not treated as fatal, so the super call
			// below still runs.
			Stabilizer.getInstance().report(t);
		}	
        
		super.onDestroy();  
	}
	
    @Override
	public void onFullScreen(View view)
    {
		try
		{
		    Intent i = new Intent(this, ShowFullScreenVideoActivity.class);
		    Bundle bundle = new Bundle();
		    bundle.putString("path", mPath);
		    // The position and pause state let the full-screen activity pick up where the embedded
		    // player is.
		    bundle.putInt("currentPosition", mClaystoneVideo.getCurrentPosition());
		    bundle.putBoolean("isPaused", mClaystoneVideo.isPaused());
		    i.putExtras(bundle);
		    
		    mClaystoneVideo.hide();
		    
		    startActivityForResult(i, EXTERNAL_VIDEO_ACTIVITY);
		    
		    // Set after the launch; from now on the receiver ignores screen events until
		    // onActivityResult clears the flag.
		    mIsFullScreen = true;
		} 
		catch (OutOfMemoryError oe)
		{
			Stabilizer.getInstance().memoryError(oe, this);
		}
		catch (Throwable t) 
		{
			Stabilizer.getInstance().fatalException(t, this, R.string.base_activity_fatal_exception);
		}
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only RESULT_OK with non-null extras clears mIsFullScreen and restores the position; any
		// other result leaves the flag true.
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
			case EXTERNAL_VIDEO_ACTIVITY:
				try
				{
					Bundle bundle = data.getExtras();
					
					if (bundle != null) 
					{
						mIsFullScreen = false;

						// The position reported by the full-screen activity becomes the player's
						// last playing time; a missing key yields 0 from Bundle.getInt.
						mClaystoneVideo.setLastPlayingTime(bundle.getInt("currentPosition"));
					}
				} 
				catch (OutOfMemoryError oe)
				{
					Stabilizer.getInstance().memoryError(oe, this);
				}
				catch (Throwable t) 
				{
					Stabilizer.getInstance().fatalException(t, this, R.string.base_activity_fatal_exception);
				}
				break;
			}
		}
	}
    
	@Override
	protected void onActivityShown(ClaystoneIntent uiIntent)
	{	
		try 
		{
			super.onActivityShown(uiIntent);
		
			// Resets the state so that a later memory cleanup does not rebuild an info screen or
			// relaunch full screen.
			mCurrentState = STATE_UNKNOWN;
			mActivityHidden = false;
			
			if(mClaystoneVideo != null && !mIsScreenOffOrLocked)
			{
				// The icon is hidden at once, while the player appears only after delayShow's
				// delay.
				mIcon.setVisibility(View.INVISIBLE);
				
				delayShow();
			}
		} 
		catch (OutOfMemoryError oe)
		{
			Stabilizer.getInstance().memoryError(oe, this);
		}
		catch (Throwable t) 
		{
			Stabilizer.getInstance().fatalException(t, this, R.string.base_activity_fatal_exception);
		}
	}
	
	@Override
	protected void onActivityResume(ClaystoneIntent uiIntent)
	{
		try
		{
			mCurrentState = STATE_UNKNOWN;
			
			// Skipped while the screen is off or locked; in that case the receiver calls delayShow
			// itself on user-present.
			if(!mIsScreenOffOrLocked)
				delayShow();
		}
		catch (OutOfMemoryError oe)
		{
			Stabilizer.getInstance().memoryError(oe, this);
		}	
		catch (Throwable t) 
		{
			Stabilizer.getInstance().fatalException(t, this, R.string.base_activity_fatal_exception);
		}
	}
	
	@Override
	protected void onActivityHidden(ClaystoneIntent uiIntent)
	{
		try 
		{
			super.onActivityHidden(uiIntent);

			// Set before hiding, so any delayShow task still pending sees the flag and returns.
			mActivityHidden = true;
			
			if(mClaystoneVideo != null)
			{
				// The thumbnail takes the player's place while the activity is hidden.
				mIcon.setVisibility(View.VISIBLE);
				
				mClaystoneVideo.hide();
				
				updateFrameworkUI();
			}
		} 
		catch (OutOfMemoryError oe)
		{
			Stabilizer.getInstance().memoryError(oe, this);
		}
		catch (Throwable t) 
		{
			Stabilizer.getInstance().fatalException(t, this, R.string.base_activity_fatal_exception);
		}
	}
	
	@Override
	protected void onActivityPause(ClaystoneIntent uiIntent)
	{	
		try 
		{
			super.onActivityPause(uiIntent);
			
			if(mClaystoneVideo != null)
				mClaystoneVideo.hide();			
		} 
		catch (OutOfMemoryError oe)
		{
			Stabilizer.getInstance().memoryError(oe, this);
		}
		catch (Throwable t) 
		{
			Stabilizer.getInstance().fatalException(t, this, R.string.base_activity_fatal_exception);
		}
	}
	
	@Override
	public void onBackPressed() 
	{
		// Back navigation is handed to the main activity singleton rather than finishing this
		// activity.
		MainActivity mainActivity = MainActivity.getInstance();
		mainActivity.onBackPressed();
	}

	public void onClick(View v)
	{
		try
		{
			// Compares by reference against the two buttons found in onCreate.
			if(v == mInfoButton)
			{
				mVideoPanel.setVisibility(View.GONE);
				mVideoPanelInfo.setVisibility(View.VISIBLE);
				
				if(mClaystoneVideo != null)
				{
					mClaystoneVideo.hide();
					mClaystoneVideo.setVisibility(View.INVISIBLE);
				}
				
				if(mIsYouTube != null && mIsYouTube.equals("true"))
				{
					populateYoutubeInfoScreen();
					// The state is set after populating, so a memory cleanup repopulates the same
					// kind of info screen.
					mCurrentState = STATE_POPULATE_YOUTUBE_INFO_SCREEN;
				}
				else
				{
					populateVideoInfoScreen();
					mCurrentState = STATE_POPULATE_VIDEO_INFO_SCREEN;
				}
			}
			else if(v == mInfoCloseButton)
			{
				if(mClaystoneVideo != null)
				{
					mClaystoneVideo.show();
					// Closing the info panel restarts playback as well as showing the player
					// again.
					mClaystoneVideo.start();
					mClaystoneVideo.setVisibility(View.VISIBLE);
				}
					
				mVideoPanel.setVisibility(View.VISIBLE);
				mVideoPanelInfo.setVisibility(View.GONE);

				mCurrentState = STATE_UNKNOWN;
			}
			
			isFirstPanel = !isFirstPanel ? true:false; 
		} 
		catch (OutOfMemoryError oe)
		{
			Stabilizer.getInstance().memoryError(oe, this);
		}	
		catch (Throwable t) 
		{
			Stabilizer.getInstance().fatalException(t, this, R.string.base_activity_fatal_exception);
		}
	}
	
	private void populateVideoInfoScreen()
	{
		// Reads everything from the original intent's extras, which must be non-null.
		ClaystoneIntent originIntent = super.getOriginalIntent();

		String name = originIntent.getTitle();
		Bundle extras = originIntent.getExtras();		
		String ID = extras.getString("mediaId");
		String author = extras.getString("author");
		String album = extras.getString("album");
		String dateTaken = extras.getString("dateTaken");
		String duration = extras.getString("duration");
		String description = extras.getString("description");
		
		//thumbnail
		ImageView imageView = (ImageView) mVideoPanelInfo.findViewById(R.id.info_thumbnail);
		imageView.setWillNotCacheDrawing(true);

		if (imageView != null)
		{
			Bitmap bitmap = null;

			try
			{
				// A null mediaId becomes the text "null" before parsing; any exception from the
				// lookup is logged and leaves bitmap null, which selects the generic icon.
				bitmap = MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(), Util.parseLong(String.valueOf(ID)), MediaStore.Video.Thumbnails.MICRO_KIND, null);
			}
			catch (Exception e)
			{
				Util.logE("ShowVideoActivity.populateVideoInfoScreen() :: EXCEPTION:" + e.getMessage());
			}

			if (bitmap != null)
				imageView.setImageBitmap(bitmap);
			else
				imageView.setImageBitmap(BitmapUtil.getBitmap(this, new ClaystoneIntent("videos")));				
		}
		
		//title
		TextView textView = (TextView) mVideoPanelInfo.findViewById(R.id.info_title);
		
		if(name != null)
			textView.setText(name);
		else
			textView.setText(getResources().getString(R.string.video_title_not_available_label));
		
		//author
		textView = (TextView) mVideoPanelInfo.findViewById(R.id.info_author);
		
		// There is no else branch here, so a missing author leaves whatever text the view already
		// held, unlike the YouTube screen.
		if(author != null)
			textView.setText(getResources().getString(R.string.video_by_author_prefix) + " " + author);

		//duration
		textView = (TextView) mVideoPanelInfo.findViewById(R.id.info_duration);
		
		if(duration != null)
			textView.setText(getResources().getString(R.string.video_duration_label) + " " + duration);
		else
			textView.setText(getResources().getString(R.string.text_na));
		
		//date
		textView = (TextView) mVideoPanelInfo.findViewById(R.id.info_date);
		Long timeInMilli = Util.parseLong(dateTaken);
		// DateFormat.format reads the parsed dateTaken as milliseconds since the epoch and renders
		// it with the feeds date pattern.
		textView.setText(getResources().getString(R.string.text_date_taken) + " " + DateFormat.format(getResources().getString(R.string.feeds_date_format), timeInMilli));

		//album
		textView = (TextView) mVideoPanelInfo.findViewById(R.id.info_album);
		
		// The album row is always filled, using the not-available text when the extra is absent.
		if(album != null)
			textView.setText(getResources().getString(R.string.text_album) + " " + album);
		else
			textView.setText(getResources().getString(R.string.text_album) + " " + getResources().getString(R.string.text_na));
		
		//description
		textView = (TextView) mVideoPanelInfo.findViewById(R.id.info_description);
		
		if(description != null)
			textView.setText(getResources().getString(R.string.text_description) + " " + description);
		else
			textView.setText(getResources().getString(R.string.text_na));		
	}
	
	

	//youtube video info
	private void populateYoutubeInfoScreen()
	{
		// Fills the same info views as the plain screen, but the thumbnail comes from the
		// "thumbnail" extra through BitmapUtil.getImageBitmap, and the date from the "date" extra
		// through DateUtil.
		ClaystoneIntent originIntent = super.getOriginalIntent();
		
		String name = originIntent.getTitle();
		Bundle extras = originIntent.getExtras();
		
		String author = extras.getString("author");
		String date = extras.getString("date");
		String duration = extras.getString("duration");
		String description = extras.getString("description");
		String thumbnail = extras.getString("thumbnail");
	
		
		//thumbnail
		ImageView imageView = (ImageView) mVideoPanelInfo.findViewById(R.id.info_thumbnail);
		imageView.setWillNotCacheDrawing(true);

		if (imageView != null)
		{
			Bitmap bitmap = BitmapUtil.getImageBitmap(thumbnail);

			if (bitmap != null)
				imageView.setImageBitmap(bitmap);
			else
				imageView.setImageBitmap(BitmapUtil.getBitmap(this, new ClaystoneIntent("videos")));				
		}
		
		//title
		TextView textView = (TextView) mVideoPanelInfo.findViewById(R.id.info_title);
		
		if(name != null)
			textView.setText(name);
		else
			textView.setText(getResources().getString(R.string.video_title_not_available_label));
		
		//author
		textView = (TextView) mVideoPanelInfo.findViewById(R.id.info_author);
		
		if(author != null)
			textView.setText(getResources().getString(R.string.video_by_author_prefix) + " " + author);
		else
			textView.setText(getResources().getString(R.string.video_by_unknown_author));

		//duration
		textView = (TextView) mVideoPanelInfo.findViewById(R.id.info_duration);
		
		if(duration != null)
			textView.setText(getResources().getString(R.string.video_duration_label) + " " + duration);
		else
			textView.setText(getResources().getString(R.string.text_na));
		
		//date
		textView = (TextView) mVideoPanelInfo.findViewById(R.id.info_date);
		textView.setText(getResources().getString(R.string.video_published_label) + " " + DateUtil.getFormattedDate(date, getResources().getString(R.string.feeds_date_format)));

		//album
		textView = (TextView) mVideoPanelInfo.findViewById(R.id.info_album);
		// Entries of this kind have no album, so the row is hidden; nothing here makes it visible
		// again.
		textView.setVisibility(View.GONE); 
		
		//description
		textView = (TextView) mVideoPanelInfo.findViewById(R.id.info_description);
		
		if(description != null)
			textView.setText(getResources().getString(R.string.text_description) + " " + description);
		else
			textView.setText(getResources().getString(R.string.text_na));		
	}
	
	private void delayShow()
	{
		mCurrentState = STATE_UNKNOWN;
		
		// Nothing is scheduled when there is no player or the activity is already hidden.
		if(mClaystoneVideo != null && !mActivityHidden)
		{
	        // A Handler created this way posts to the calling thread's looper, and the lifecycle
	        // callbacks and receiver that call delayShow run on the main thread.
	        Handler handler = new Handler();
	        
			Runnable r = new Runnable()
			{
	            public void run() 
	            {
					mCurrentState = STATE_UNKNOWN;
					
					try
					{
						// Checked again at run time, because the activity may be hidden or the
						// screen locked during the 500 ms wait.
						if(mActivityHidden || mIsScreenOffOrLocked)
							return;
						
						if(mIcon != null)
							mIcon.setVisibility(View.INVISIBLE);
						
						mClaystoneVideo.show();
					} 
					catch (OutOfMemoryError oe)
					{
						Stabilizer.getInstance().memoryError(oe, ShowVideoActivity.this);
					}					
					catch (Throwable t) 
					{
						Stabilizer.getInstance().fatalException(t, ShowVideoActivity.this, R.string.base_activity_fatal_exception);
					}
	           }
	        };
	        
	        // Delay in milliseconds before the player is shown.
	        long start = 500;
	        
	        handler.postDelayed(r, start);
		}
	}
	
	private class PhoneUnlockIntentReceiver extends BroadcastReceiver
	{   
	    @Override
		public void onReceive(Context context, Intent intent)
	    {
	    	try
	    	{
				// During full-screen playback, events change no flags and trigger no delayShow.
				if(!mIsFullScreen)
				{
			    	Util.logPM("ShowVideoActivity Receiver:: " + intent.getAction());
			    	
			    	// A compareTo result of 0 means the action string equals the constant.
			    	if (intent.getAction().compareTo(Intent.ACTION_SCREEN_ON) == 0)
			    	{
			    		// Screen-on still counts as locked; only ACTION_USER_PRESENT, which
			    		// follows an unlock, clears the flag and shows the player.
			    		mIsScreenOffOrLocked = true;
			        }
			        else if (intent.getAction().compareTo(Intent.ACTION_SCREEN_OFF) == 0)
			        {
			        	mIsScreenOffOrLocked = true;
			        }
			        else if (intent.getAction().compareTo(Intent.ACTION_USER_PRESENT) == 0)
			        {
			        	mIsScreenOffOrLocked = false;
			        	delayShow();
			        }
				}
	    	} 
	    	catch (OutOfMemoryError oe)
	    	{
	    		Stabilizer.getInstance().memoryError(oe, ShowVideoActivity.this);
	    	}
	    	catch (Throwable t) 
	    	{
	    		Stabilizer.getInstance().fatalException(t, ShowVideoActivity.this, R.string.base_activity_fatal_exception);
	    	}
	    }
	}
}
