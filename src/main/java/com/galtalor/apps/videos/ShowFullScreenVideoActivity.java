/*
 * Plays one video full screen from the "path", "currentPosition" and "isPaused" extras. When the
 * user leaves through the full-screen button or back, it returns the current position and paused
 * state as the activity result. mWasPaused and mResumed are shared by the lifecycle methods and
 * the screen receiver. onPause records whether playback was paused and then pauses it, and
 * onResume restarts it only if it was not. The receiver pauses on screen on or off and restarts
 * after unlock only while the activity is resumed.
 */
package com.galtalor.apps.videos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.galtalor.R;
import com.galtalor.framework.activity.BaseActivity;
import com.galtalor.framework.util.Stabilizer;
import com.galtalor.framework.util.Util;
import com.galtalor.framework.view.ClaystoneVideo;

public class ShowFullScreenVideoActivity extends BaseActivity implements Stabilizer.MemoryCleanupCompleteListener {
  private ClaystoneVideo mClaystoneVideo;
	private ImageView mInfo = null;
	private Bundle mBundle = null;
	private boolean mWasPaused = false;
	private boolean mResumed = false;
	
	
	// Pauses playback when the screen goes on or off, resumes it when the user unlocks.
  private final BroadcastReceiver mPhoneUnlockReceiver = new PhoneUnlockReceiver();

	@Override
  public void onCreate(Bundle savedInstanceState) {
    try {super.onCreate(savedInstanceState);
      setContentView(R.layout.video_panel_external);
      
      IntentFilter userPresentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
      userPresentFilter.addAction(Intent.ACTION_SCREEN_OFF);
  	  userPresentFilter.addAction(Intent.ACTION_USER_PRESENT);
  	  // Paired with the unregisterReceiver call in onDestroy.
  	  registerReceiver(mPhoneUnlockReceiver, userPresentFilter);

  	  mClaystoneVideo = (ClaystoneVideo)findViewById(R.id.claystoneVideo); 
      mInfo = (ImageView)findViewById(R.id.claystone_video_infoButton);
      mInfo.setVisibility(View.GONE);
      Intent intent = this.getIntent();
      Bundle bundle = intent.getExtras();
      mBundle = bundle;
      String videoPath = bundle.getString("path");
      mClaystoneVideo.setVideoURI(Uri.parse(videoPath));
      start(bundle.getInt("currentPosition"), bundle.getBoolean("isPaused"));
      // Set from the same extra, so the onResume that follows onCreate leaves a video handed over
      // paused still paused.
      mWasPaused = bundle.getBoolean("isPaused");
      
    } catch(OutOfMemoryError oe) {
    	Stabilizer.getInstance().memoryError(oe, this);
    } catch(Throwable e) {
    	Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
    }    
	}
	
	/**
	 * v is null when called from onBackPressed; the result is set before finish() so the caller
	 * receives position and paused state.
	 */
	@Override
  public void onFullScreen(View v) {
		try {
		  if(mClaystoneVideo != null) {
		   Bundle bundle = new Bundle();
		   bundle.putInt("currentPosition",  mClaystoneVideo.getCurrentPosition());
	     bundle.putBoolean("isPaused", mClaystoneVideo.isPaused());
  		 Intent result = new Intent();
	     result.putExtras(bundle);
       setResult(RESULT_OK, result);
       mClaystoneVideo.hide();
		  }
		  finish();
		} catch(OutOfMemoryError oe) {
    	Stabilizer.getInstance().memoryError(oe, this);
    } catch(Throwable e) {
    	Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
    }
	}
	
	@Override
	public void onMemoryCleanupComplete() {
    try {super.onMemoryCleanupComplete();
      if(mClaystoneVideo != null) { 
        // Playback restarts from its current position in its current paused state.
        start(mClaystoneVideo.getCurrentPosition(), mClaystoneVideo.isPaused());
      }
    } catch(OutOfMemoryError e) {
      mClaystoneVideo.showError(getString(R.string.main_error_load));
    } catch(Throwable e) {
    	Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
    }
	}
	
	@Override
  public void onBackPressed() {
		// Back leaves full screen as the full-screen button does, so the caller gets the position.
		onFullScreen(null);
	}
	
	@Override
  protected void onDestroy() {
		
		try {
		  unregisterReceiver(mPhoneUnlockReceiver);
		  
		  // Too late to reach the caller: finish() has already sent the result. onFullScreen and
		  // onBackPressed set it before the activity finishes.
		  Bundle bundle = new Bundle();
		  bundle.putInt("currentPosition",  mClaystoneVideo.getCurrentPosition());
		  bundle.putBoolean("isPaused", mClaystoneVideo.isPaused());
		  Intent result = new Intent();
		  result.putExtras(bundle);
		  setResult(RESULT_OK, result);
			if(mClaystoneVideo != null) {
				mClaystoneVideo.hide();
			}
    } catch(OutOfMemoryError oe) {
    	Stabilizer.getInstance().memoryError(oe, this);
    } catch(Throwable e) {
    	Stabilizer.getInstance().report(e);
    } 
    super.onDestroy();
  }
	
	@Override
  protected void onResume() {
    try {super.onResume();
      // mResumed is true only between onResume and onPause; the receiver checks it so an unlock
      // while the activity is in the background does not start playback.
      mResumed = true;
 			if(mClaystoneVideo != null && !mWasPaused) {
 				// Playback starts on resume unless it was paused when the screen was left.
 				mClaystoneVideo.start();
       }
    } catch(OutOfMemoryError oe) {
    	Stabilizer.getInstance().memoryError(oe, this);
    } catch(Throwable e) {
    	Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
    }
		
  }
  
  @Override
  protected void onPause() {
    try {
    	super.onPause();
    	mResumed = false;
 			if(mClaystoneVideo != null) {
 				// Captured before pause() so it records the state playback was in when the screen
 				// was left.
 				mWasPaused = mClaystoneVideo.isPaused();
 				mClaystoneVideo.pause();
       }
		} catch(OutOfMemoryError oe) {
    	Stabilizer.getInstance().memoryError(oe, this);
    } catch(Throwable e) {
    	Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
    }    
	}
	
	/**
	 * Sets the resume position and shows the view before choosing between pause and start.
	 */
	private void start(int lastPlayingTime, boolean isPaused) {		
		mClaystoneVideo.setLastPlayingTime(lastPlayingTime);
		mClaystoneVideo.show();
		if(isPaused) {
		  mClaystoneVideo.pause();
		} else {
		  mClaystoneVideo.start();
		}
	}
	
	private class PhoneUnlockReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
		  try {
        Util.logPM("ShowFullScreenActivity Receiver:: "+intent.getAction());

    		// compareTo == 0 is plain string equality; screen on and screen off both pause, and
    		// only ACTION_USER_PRESENT, sent once the user unlocks, can restart playback.
    		if(intent.getAction().compareTo(Intent.ACTION_SCREEN_OFF) == 0 ||
    				intent.getAction().compareTo(Intent.ACTION_SCREEN_ON) == 0) {
    			if(mClaystoneVideo != null) {
  					mClaystoneVideo.pause();
  				}
    		} else if(intent.getAction().compareTo(Intent.ACTION_USER_PRESENT) == 0) {
    			// If playback was paused when onPause ran, mWasPaused is true and the video stays
    			// paused after unlock; if the activity is not resumed yet, mResumed is false and
    			// onResume decides instead.
    			if(mClaystoneVideo != null && mResumed && !mWasPaused) {
  					mClaystoneVideo.start();
  				}
    		}
    		
			} catch(OutOfMemoryError oe) {
    		Stabilizer.getInstance().memoryError(oe, ShowFullScreenVideoActivity.this);
      } catch(Throwable e) {
    		Stabilizer.getInstance().fatalException(e, ShowFullScreenVideoActivity.this, R.string.base_activity_fatal_exception);
      }
    }
  }
}
