/*
 * Wraps a VideoView in a layout with top and bottom control bars, timeline and volume seek bars,
 * play and mute buttons, and an error panel with a reload button. show() creates the VideoView
 * lazily, while hide() saves its position into mLastPlayingTime, marks it paused and removes it,
 * so the next show() restores that position without autoplaying. While playing, a Handler-driven
 * UpdateTimer refreshes the timeline and time labels about once a second and fades the bars out
 * after a period with no touch. mLastTouchTime also serves as the bar-visible flag, where zero
 * means hidden. The views bound in onFinishInflate must exist before show() or any other public
 * method runs.
 */
package com.galtalor.framework.view;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.galtalor.R;
import com.galtalor.framework.activity.BaseActivity;
import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.util.Stabilizer;
import com.galtalor.framework.util.Util;

public class ClaystoneVideo extends RelativeLayout implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
	/**
	 * Milliseconds the bars stay up after the last touch; it is only checked on UpdateTimer ticks,
	 * so hiding actually happens between 7 and 8 seconds.
	 */
	private static final int CONTROL_BAR_VISIBILITY_DURATION = 7000;
	private static final int TIMELINE_UPDATE_INTERVAL = 1000;
	private VideoView mVideoView = null;
	private View mMediaControlBarBottom = null;
	private View mMediaControlBarTop = null;
	private SeekBar mTimelineBar = null;
	private SeekBar mVolumeBar = null;
	private ThemedButton mPlayControlButton = null;
	private ThemedButton mMuteButton = null;
	private TextView mDurationTextView = null;
	private TextView mCurrentPositionTextView = null;
	private View mErrorPanel = null;
	private ImageView mReloadButton = null;
	private Uri mVideoURI = null;
	/**
	 * Last progress reported by the timeline bar in milliseconds; it is the seek target when a
	 * drag ends.
	 */
	private int mCurrentTime = 0;
	/**
	 * Position in milliseconds restored by show() and onPrepared(); hide() writes it.
	 */
	private int mLastPlayingTime = 0;
	/**
	 * elapsedRealtime of the last bar show or top-bar touch; zero marks the bars as hidden and
	 * turns off the auto-hide check.
	 */
	private long mLastTouchTime;
	/**
	 * Stream volume saved when muting and restored on unmute; it is zero until the first mute.
	 */
	private int mMuteVolume;
	private int mCurrentVolume;
	private int mMaxVolume;
	private Handler mHandler = null;
	private AudioManager mAudioManager;
	Context mContext = null;
	/**
	 * The user's intended play state, kept separate from VideoView.isPlaying().
	 */
	private boolean mPaused = false;
	RelativeLayout mPlaceHolder;
	private UpdateTimer mUpdateTimer;

	public ClaystoneVideo(Context context) {
		super(context);
		mContext = context;
	}
	
	public ClaystoneVideo(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		final LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaches the layout's children to this view, so the lookups in onFinishInflate can find
		// them.
		inflater.inflate(R.layout.claystone_video, this);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mPlaceHolder = (RelativeLayout)findViewById(R.id.claystone_video_placeholder);
		mMediaControlBarBottom = findViewById(R.id.claystone_video_mediaControlBarBotom);
		mMediaControlBarTop = findViewById(R.id.claystone_video_mediaControlBarTop);
		mMediaControlBarTop.setOnTouchListener(onControlBarTopTouch);
		mTimelineBar = (SeekBar)findViewById(R.id.claystone_video_timelineBar);
		mVolumeBar = (SeekBar)findViewById(R.id.claystone_video_volumeBar);
		mPlayControlButton = (ThemedButton)findViewById(R.id.claystone_video_mediaControlButton);
		mMuteButton = (ThemedButton)findViewById(R.id.claystone_video_volumeControlButton);
		mErrorPanel = findViewById(R.id.panel_error);
		TextView errorText = (TextView)mErrorPanel.findViewById(R.id.error_text);
		errorText.setText(getResources().getString(R.string.video_error_loading));		
		mReloadButton =(ImageView)findViewById(R.id.error_refresh_button);
		mReloadButton.setOnClickListener(reloadOnClick);
		mErrorPanel.setVisibility(INVISIBLE);
		mDurationTextView = (TextView)findViewById(R.id.claystone_video_duration);
		mCurrentPositionTextView = (TextView)findViewById(R.id.claystone_video_currentPosition);
		mLastTouchTime = 0;
		mPlayControlButton.setOnClickListener(onPlayControlButtonClick);
		mMuteButton.setOnClickListener(onVolumeControlButtonClick);
		mTimelineBar.setOnSeekBarChangeListener(onTimelineBarSeek);
		mAudioManager = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
		// The volume is read once here, so the volume bar set in onPrepared shows the level from
		// inflation time.
		mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);		
		mCurrentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);		
		// The Handler is bound to the creating thread's looper, so every timer tick and seek-bar
		// callback runs on that one thread.
		mHandler = new Handler();
		mUpdateTimer = new UpdateTimer();
	}

	public void show() {
		mErrorPanel.setVisibility(INVISIBLE);
		setVisibility(VISIBLE);
		if(mVideoView == null)
			createVideoView();
		// createVideoView swallows exceptions, so mVideoView can still be null here.
		if(mVideoView != null) {
			mCurrentPositionTextView.setText(getFormattedTime(mLastPlayingTime));
			// Restores the saved position, e.g. hide() at 65000 ms makes the label read "1:05".
			mVideoView.seekTo(mLastPlayingTime);
	
	        // After hide() mPaused is true, so a re-shown video stays paused until start() or the
	        // play button.
	        if(mPaused) {
	        	mVideoView.pause();
	        	mPlayControlButton.setChecked(false);
	        }
	        else {
	        	mVideoView.start();
	        	mPlayControlButton.setChecked(true);
	    		// Removing before posting keeps a single timer chain running rather than stacking
	    		// several.
	    		mHandler.removeCallbacks(mUpdateTimer);
	            mHandler.postDelayed(mUpdateTimer, TIMELINE_UPDATE_INTERVAL);
	        }
			mVideoView.setVisibility(VISIBLE);
		}
	}

	public void hide() {
		setVisibility(INVISIBLE);
		if(mVideoView != null) {
			// Read before stopPlayback, which ends the player and loses the position.
			mLastPlayingTime = mVideoView.getCurrentPosition();
			mVideoView.stopPlayback();
			mHandler.removeCallbacks(mUpdateTimer);
			mVideoView.setVisibility(GONE);
			mPaused = true;
			// The view is rebuilt on the next show(); until then most public methods do nothing.
			destroyVideoView();
		}
	}

	public void setVideoURI(Uri uri) {
		mVideoURI = uri;
		// With no view yet, createVideoView applies the stored URI later.
		if(mVideoView != null)
			mVideoView.setVideoURI(mVideoURI);
	}	
	
	public void pause() {
		if(mVideoView != null) {
			mVideoView.pause();
			mPaused = true;
			mPlayControlButton.setChecked(false);
		}
	}

	/**
	 * Returns FALSE when no view exists, even though nothing is playing.
	 */
	public Boolean isPaused() {
		Boolean ret = Boolean.FALSE;
		if(mVideoView != null)
			ret = mVideoView.isPlaying() ? Boolean.FALSE : Boolean.TRUE;
		return ret;
	}
	
	public int getCurrentPosition() {
		int ret = 0;
		if(mVideoView != null)
			ret = mVideoView.getCurrentPosition();
		return ret;
	}
	
	public void start() {
		if(mVideoView != null) {
			mVideoView.start();
			mPaused = false;
			mPlayControlButton.setChecked(true);
			mHandler.removeCallbacks(mUpdateTimer);
            mHandler.postDelayed(mUpdateTimer, TIMELINE_UPDATE_INTERVAL);
	    	showMediaControlBar();		
		}
	}	
	
	public void setLastPlayingTime(int value) {
		mLastPlayingTime = value;
	}
	
	/**
	 * Called once the player is prepared; only then is the duration known for the timeline bar's
	 * range.
	 */
	public void onPrepared(MediaPlayer mp) {
		try {
			if(mVideoView != null) {
		        mTimelineBar.setProgress(mLastPlayingTime);
		        mTimelineBar.setMax(mVideoView.getDuration());
				mVolumeBar.setMax(mMaxVolume);				
				mVolumeBar.setProgress(mCurrentVolume);

				mVideoView.seekTo(mLastPlayingTime);
				showMediaControlBar();
			}
		}
		catch (OutOfMemoryError oe) {
			// The cast requires the context to be a BaseActivity.
			Stabilizer.getInstance().memoryError(oe, (BaseActivity)mContext);
		}
		catch (Throwable e) {
			Stabilizer.getInstance().fatalException(e, (BaseActivity)mContext, R.string.base_activity_fatal_exception);
		}
	}

	public void onCompletion(MediaPlayer mp) {
		try {
			// Reloading the URI lets playback restart from zero; the state below is reset to a
			// paused, zeroed timeline.
			mVideoView.setVideoURI( mVideoURI );
			mVideoView.seekTo(0);
			mLastPlayingTime = 0;
			mCurrentTime = 0;
			mPaused = true;
			mTimelineBar.setProgress(0);
			mCurrentPositionTextView.setText(getFormattedTime(mCurrentTime));
			mPlayControlButton.setChecked(false);
			// With the timer stopped, the bars shown below don't auto-hide until a surface touch
			// hides them.
			mHandler.removeCallbacks(mUpdateTimer);
			mLastTouchTime = 0;
	    	showMediaControlBar();
		}
		catch (OutOfMemoryError oe) {
			Stabilizer.getInstance().memoryError(oe, (BaseActivity)mContext);
		}
		catch (Throwable e) {
			Stabilizer.getInstance().fatalException(e, (BaseActivity)mContext, R.string.base_activity_fatal_exception);
		}
	}

	public void showMediaControlBar() {
		// A nonzero timestamp marks the bars visible for onSurfaceTouch and restarts the auto-hide
		// countdown.
		mLastTouchTime = SystemClock.elapsedRealtime();
		Animation myFadeInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fade_in);
		mMediaControlBarTop.startAnimation(myFadeInAnimation);
		mMediaControlBarBottom.startAnimation(myFadeInAnimation);
		mMediaControlBarTop.requestFocus();
		mMediaControlBarTop.setVisibility(View.VISIBLE);
		mMediaControlBarBottom.requestFocus();        
		mMediaControlBarBottom.setVisibility(View.VISIBLE);
	}

	public void showError( String message) {
		TextView errorText = (TextView)mErrorPanel.findViewById(R.id.error_text);
		errorText.setText(message);
		mErrorPanel.setVisibility(VISIBLE);
		mVideoView.setVisibility(INVISIBLE);
		// Hides the bars and zeroes mLastTouchTime so no auto-hide check runs over the error
		// panel.
		clearMediaControlBar();
	}

	private void createVideoView() {
		try {
			// Reuses the placeholder's layout params so the VideoView takes its slot.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mPlaceHolder.getLayoutParams();		
			mVideoView = new VideoView(mContext);
			mVideoView.setZOrderMediaOverlay(true);	
			mVideoView.setOnPreparedListener(this);
			mVideoView.setOnTouchListener(onSurfaceTouch);
			mVideoView.setOnErrorListener(errorListener);
			mVideoView.setOnCompletionListener(this);
			// Index 0 draws the video below the control bars and the error panel.
			addView(mVideoView, 0, params);
			mPlaceHolder.setVisibility(GONE);
			mVideoView.setVideoURI(mVideoURI);
		}	
		catch(Exception e) {
			Util.logE("ClaystoneVideoView.createVideoView() :: EXCEPTION:" + e.toString());
		}	
	}

	private void destroyVideoView() {
		if(mVideoView != null) {
			removeView(mVideoView);
			mVideoView = null;
		}
        final RelativeLayout placeHolder = (RelativeLayout)findViewById(R.id.claystone_video_placeholder);
        // Set to INVISIBLE here, unlike GONE in createVideoView, so it keeps its layout space
        // while no video exists.
        placeHolder.setVisibility(INVISIBLE);
	}

	private void clearMediaControlBar() {
		// Zero marks the bars hidden, so the next surface touch shows them again.
		mLastTouchTime = 0;
		Animation myFadeOutAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fade_out);
		mMediaControlBarTop.startAnimation(myFadeOutAnimation);
		mMediaControlBarBottom.startAnimation(myFadeOutAnimation);
		mMediaControlBarTop.setVisibility(View.GONE);        
		mMediaControlBarBottom.setVisibility(View.GONE);
	}

	private String getFormattedTime(int duration) {
		// Minutes are unpadded and never roll into hours, e.g. 65000 gives "1:05" and 3725000
		// gives "62:05".
		String currentPositionMin = String.valueOf((duration/1000)/60);
		String currentPositionSec = String.valueOf((duration/1000)%60);
		if(Util.parseInteger(currentPositionSec) < 10)
			currentPositionSec = "0" + currentPositionSec;
		return String.valueOf(currentPositionMin) + ":" + currentPositionSec;
	}

	private class UpdateTimer implements Runnable { 
	    public void run() {  	
		    // E.g. with bars shown at 10000 ms, a tick at 17500 (7500 elapsed) hides them, while a
		    // tick at 16900 does not.
		    if((mLastTouchTime > 0) && (SystemClock.elapsedRealtime() - mLastTouchTime > CONTROL_BAR_VISIBILITY_DURATION))
		    	clearMediaControlBar();
		    if(mVideoView != null) {
		    	mTimelineBar.setProgress(mVideoView.getCurrentPosition());
		        mCurrentPositionTextView.setText(getFormattedTime(mVideoView.getCurrentPosition()));
		        mDurationTextView.setText(getFormattedTime(mVideoView.getDuration()));
		        // The tick reposts only while a view exists, so destroying it in hide() ends the
		        // chain.
		        mHandler.postDelayed(mUpdateTimer, TIMELINE_UPDATE_INTERVAL);
		    }
	    }
	}

	private final View.OnClickListener reloadOnClick = new View.OnClickListener() {
		public void onClick(View arg0) {
			// Reruns show(), which hides the error panel and rebuilds the view if needed.
			ClaystoneVideo.this.show();
		}
	};
	
	private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		public boolean onError(MediaPlayer mp, int what, int extra) {
			showError(getResources().getString(R.string.video_error_loading));
			// Returning true reports the error as handled by this listener.
			return true;
		}
	};
	
	private final OnTouchListener onSurfaceTouch = new OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if(mVideoView != null) {
				// Toggles the bars using mLastTouchTime as the visibility flag; returning false
				// lets the touch propagate.
				if(mLastTouchTime > 0)
					clearMediaControlBar();
				else
					showMediaControlBar();
			}	
			return false;
		}
	};

	private final OnTouchListener onControlBarTopTouch = new OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			// A touch on the top bar restarts the auto-hide countdown.
			mLastTouchTime = SystemClock.elapsedRealtime();
			mTimelineBar.requestFocus();
			return false;
		}
	};
	
	private final SeekBar.OnSeekBarChangeListener onTimelineBarSeek = new SeekBar.OnSeekBarChangeListener() {
		public void onStopTrackingTouch(SeekBar seekBar) {
			// The seek applies only when MainActivity's cancelGestureInterception() returns true.
			if ((mVideoView != null) && (MainActivity.getInstance().cancelGestureInterception())) {
				// mCurrentTime holds the drop position from onProgressChanged, so the seek lands
				// where the thumb was released.
				mVideoView.seekTo(mCurrentTime);
				mCurrentPositionTextView.setText(getFormattedTime(mCurrentTime));
	    		mHandler.removeCallbacks(mUpdateTimer);
	    		mHandler.postDelayed(mUpdateTimer, TIMELINE_UPDATE_INTERVAL);
			}
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
			if(MainActivity.getInstance().cancelGestureInterception()) {
				mTimelineBar.requestFocus();
				// Stops the timer during a drag so its ticks don't move the thumb under the
				// finger.
				mHandler.removeCallbacks(mUpdateTimer);
			}
		}
		
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Also fires for non-user changes such as timer ticks, so mCurrentTime tracks playback
			// too.
			mCurrentTime = progress;
		}
	};

	private final View.OnClickListener onPlayControlButtonClick = new View.OnClickListener() {
		public void onClick(View arg0) {
			if (mVideoView != null) {
				// mPaused, not the button's checked state, decides the toggle; the timer runs only
				// while playing.
				if (!mPaused) {
					mPaused = true;
					mVideoView.pause();
		    		mHandler.removeCallbacks(mUpdateTimer);
				}
				else {
					mPaused = false;
					mVideoView.start();
		    		mHandler.removeCallbacks(mUpdateTimer);
		            mHandler.postDelayed(mUpdateTimer, TIMELINE_UPDATE_INTERVAL);
				}
			}
		}
	};

	private final View.OnClickListener onVolumeControlButtonClick = new View.OnClickListener() {
		public void onClick(View arg0) {
			if(mVideoView != null) {
				// Unchecked restores the saved level and checked mutes; flag 0 shows no system
				// volume UI.
				if(!mMuteButton.getChecked()) {
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mMuteVolume, 0);
				}
				else {
					// remember the current volume so it can be restored on unmute
					mMuteVolume  = mAudioManager.getStreamVolume( AudioManager.STREAM_MUSIC);
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
				}
			}
		}
	};
}
