/*
 * Shows one movie's poster, rating and an ad banner, and starts playback from the play button.
 * onCreate copies the launching intent's extras into mIntent, which onClick uses to open either
 * the stored path or a vnd.youtube link, based on the "market" flag. When the framework hides or
 * shows the screen, the play button, rating bar and ad are hidden or shown. onDestroy recycles a
 * bitmap passed in and destroys the ad. Errors in these handlers go to Stabilizer, with
 * OutOfMemoryError handled on its own.
 */
package com.galtalor.apps.entertainment;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.galtalor.R;
import com.galtalor.framework.activity.BaseActivity;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.main.intents.ClaystoneMediaIntent;
import com.galtalor.framework.main.managers.Prefs;
import com.galtalor.framework.util.AdMobUtil;
import com.galtalor.framework.util.BitmapUtil;
import com.galtalor.framework.util.Stabilizer;
import com.galtalor.framework.util.Util;
import com.flurry.android.FlurryAgent;
import com.google.ads.Ad;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;

import java.util.HashMap;

public class ShowPosterActivity extends BaseActivity implements View.OnClickListener, AdMobUtil.OnAdListener {
	/**
	 * Tag for this screen's ad in the shared AdMobUtil; the dismiss, fail, leave and present
	 * callbacks ignore other tags.
	 */
	private static final String ADD_MOB_TAG = "showPosterActivityTag";
	
	private AdMobUtil mAdMobUtil = null;
	private AdMobUtil.AdObject mAdObject = null;
	
	private ImageView mPoster = null;
	private View mErrorPanel = null;
	private View mPlayButton = null;
	private RatingBar mRatingBar = null;
	private ViewGroup mPosterContainer = null;
	private Bitmap mBitmap = null;
	private ClaystoneMediaIntent mIntent = null;	
	/**
	 * Bundle.getBoolean gives false when "market" is absent.
	 */
	private Boolean mbMarketRental = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			this.setContentView(R.layout.poster_panel);
			
			/*
			 * Retrieve Interface elements
			 */
			mPosterContainer = (ViewGroup) this.findViewById(R.id.poster_container);
			mPoster = (ImageView) this.findViewById(R.id.poster);
			mErrorPanel = this.findViewById(R.id.panel_error);
			mPlayButton = this.findViewById(R.id.play);
			mPlayButton.setOnClickListener(this);
			
			/*
			 * Retrieve data from calling intent
			 */
			Intent intent = getIntent();
			Bundle bundle = intent.getExtras();
			// Without extras only the error panel shows; mIntent, mRatingBar and mAdObject stay
			// null, which the null checks in onClick, onActivityShown and onActivityHidden handle.
			if (bundle == null) {
				TextView textView = (TextView) this.findViewById(R.id.error_text);
				textView.setText(this.getResources().getString(R.string.poster_load_error));
				mErrorPanel.setVisibility(View.VISIBLE);
			}
			else {
				mbMarketRental = bundle.getBoolean("market");
				mIntent = new ClaystoneMediaIntent();
				mIntent.mActor = bundle.getString("actor");
				mIntent.mDirector = bundle.getString("director");
				mIntent.mProducer = bundle.getString("producer");
				mIntent.mWriter= bundle.getString("writer");
				mIntent.mReleased = bundle.getString("released");
				mIntent.mRated = bundle.getString("rated");
				mIntent.mDescription = bundle.getString("description");
				mIntent.mRuntime = bundle.getString("runtime");
				mIntent.mRating = bundle.getString("rating");
				mIntent.mVotes = bundle.getString("votes");
				mIntent.mReleased = bundle.getString("released");
				mIntent.mVotes = bundle.getString("votes");
				mIntent.mSeasons = bundle.getString("seasons");
				mIntent.mPoster = bundle.getString("poster");
				mIntent.setPath(bundle.getString("path"));
				String id = bundle.getString("id");
				// Keeps the text after the last colon, for example "a:b:xyz" gives "xyz"; with no
				// colon, lastIndexOf gives -1, so the whole id is kept. A missing "id" throws here
				// and reaches the fatal handler below.
				id = id.substring(id.lastIndexOf(":")+1);
				mIntent.setId(id);
				
				
				mRatingBar = (RatingBar) this.findViewById(R.id.rating);
				// Hides the rating bar when no rating was passed; otherwise the string is parsed
				// to a float.
				if (mIntent.mRating == null) {
					mRatingBar.setVisibility(View.GONE);
				}
				else {
					mRatingBar.setRating(Util.parseFloat(mIntent.mRating));
				}
				
				// Only a bitmap passed in is kept in mBitmap, and onDestroy recycles it; a poster
				// loaded below is not stored in mBitmap.
				mBitmap = (Bitmap) bundle.getParcelable("bitmap");
				if (mPoster!= null) {
					if (mBitmap != null) {
						mPoster.setImageBitmap(mBitmap);
					}
					else {
						Bitmap bm = BitmapUtil.getBitmap(this, new ClaystoneIntent(mIntent.mPoster));
						// FIT_CENTER is applied only when Prefs.mOrientation is landscape. Otherwise the
						// layout's scale type stays.
						if (Prefs.mOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
							mPoster.setScaleType(ImageView.ScaleType.FIT_CENTER);
						}
						mPoster.setImageBitmap(bm);
					}
				}
				
				/*
				 * Load Ads
				 */
				mAdMobUtil = AdMobUtil.getInstance();
				// Registers a banner inside the poster container; the cast below needs that
				// container's layout params to be FrameLayout.LayoutParams to pin it
				// bottom-centre.
				mAdObject = mAdMobUtil.add(ADD_MOB_TAG, this, mPosterContainer, -1, this, AdSize.BANNER, null);
				((FrameLayout.LayoutParams) mAdObject.container.getLayoutParams()).gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
				mAdObject.adView.setBackgroundColor(Color.WHITE);
				mAdObject.adView.setBackgroundDrawable(null);
				mAdObject.adView.setBackgroundResource(0);
				// Premium users get the ad object created but never shown.
				if (!Util.isPremium(this)) {
					mAdObject.show();
				}
			
				updateFrameworkUI();
			}
		}
		catch (OutOfMemoryError e) {
			Stabilizer.getInstance().memoryError(e, this);
		}
		catch (Throwable t) {
			Stabilizer.getInstance().fatalException(t, this, R.string.base_activity_fatal_exception);
		}
	}
	
	@Override
	public void onMemoryCleanupComplete() {
	}
	
	@Override
	public void onClick(View v) {
		Intent intent;
		try {
			HashMap<String, String> parameters;
			if (v == mPlayButton) {
				if (mIntent != null && mIntent.getId() != null) {
					/*
					 * Play the movie
					 */
					Util.logPM("ShowPosterActivity :: Play : "+ mIntent.getId());
					// Market rentals get an intent with data but no action, set from the passed
					// "path"; others view "vnd.youtube:" plus the trimmed id.
					if (mbMarketRental) {
						intent = new Intent();
						intent.setData(Uri.parse(mIntent.getPath()));
					}
					else {
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + mIntent.getId()));
					}
					startActivity(intent);
					
					parameters = new HashMap<String, String>();
					parameters.put("Play Movie", mIntent.getId());
					// Uses the same "Entertainment" event name as the feed screen, with the played
					// id as parameter.
					FlurryAgent.logEvent("Entertainment", parameters, true);
				}
			}
		}
		catch (OutOfMemoryError e) {
			Stabilizer.getInstance().memoryError(e, this);
		}
		catch (Throwable t) {
			Stabilizer.getInstance().fatalException(t, this, R.string.base_activity_fatal_exception);
		}
	}

	@Override
	public void onDismissScreen(String tag, AdMobUtil.AdObject adObject, Ad ad) {
		if (TextUtils.equals(tag, ADD_MOB_TAG)) {
			Util.logDG("onDismissScreen()");
		}
	}

	@Override
	public void onFailedToReceiveAd(String tag, AdMobUtil.AdObject adObject, Ad ad, AdRequest.ErrorCode errorCode) {
		if (TextUtils.equals(tag, ADD_MOB_TAG)) {
			// Hides the banner on failure; onReceiveAd makes it visible again.
			adObject.adView.setVisibility(View.GONE);
			Util.logDG("onFailedToReceiveAd() :: " + errorCode);
		}		
	}

	@Override
	public void onLeaveApplication(String tag, AdMobUtil.AdObject adObject, Ad ad) {
		if (TextUtils.equals(tag, ADD_MOB_TAG)) {
			Util.logDG("onLeaveApplication()");
		}		
	}

	@Override
	public void onPresentScreen(String tag, AdMobUtil.AdObject adObject, Ad ad) {
		if (TextUtils.equals(tag, ADD_MOB_TAG)) {
			Util.logDG("onPresentScreen()");
		}		
	}

	@Override
	public void onReceiveAd(String tag, AdMobUtil.AdObject adObject, Ad ad) {
		// Unlike the other ad callbacks, this one runs for any tag.
		if (adObject.adView.getVisibility() == View.GONE) {
			adObject.adView.setVisibility(View.VISIBLE);
		}
		Util.logDG("onReceiveAd():"+tag);						
	}
	
	@Override
	protected void onDestroy() {
		try {
			if (mBitmap!= null) {
				mBitmap.recycle();
			}
			
			// A failure here is only reported, and super.onDestroy still runs after the try.
			mAdMobUtil.destroy(ADD_MOB_TAG);
		}
		catch (OutOfMemoryError e) {
			Stabilizer.getInstance().memoryError(e, this);
		}
		catch (Throwable t) {
			Stabilizer.getInstance().report(t);
		}
		super.onDestroy();
	}
		
	@Override
	protected void onActivityShown(ClaystoneIntent intent) {
		try {
			super.onActivityShown(intent);
			if (mPlayButton != null) {
				mPlayButton.setVisibility(View.VISIBLE);
			}
			if (mRatingBar != null) {
				mRatingBar.setVisibility(View.VISIBLE);
			}
			// The premium check is repeated, so premium users never see the ad when the screen
			// returns.
			if ((mAdObject != null) && (!Util.isPremium(this))) {
				mAdObject.show();
			}
			updateFrameworkUI();
		}
		catch (OutOfMemoryError e) {
			Stabilizer.getInstance().memoryError(e, this);
		}
		catch (Throwable t) {
			Stabilizer.getInstance().fatalException(t, this, R.string.base_activity_fatal_exception);
		}
	}
	
	@Override
	protected void onActivityHidden(ClaystoneIntent intent) {
		try {
			super.onActivityHidden(intent);
			if (mPlayButton != null) {
				// INVISIBLE keeps the views' layout space, so the screen doesn't shift when they
				// come back.
				mPlayButton.setVisibility(View.INVISIBLE);
			}
			if (mRatingBar != null) {
				mRatingBar.setVisibility(View.INVISIBLE);
			}
			if (mAdObject != null) {
				mAdObject.hide();
			}
			updateFrameworkUI();
		}
		catch (OutOfMemoryError e) {
			Stabilizer.getInstance().memoryError(e, this);
		}
		catch (Throwable t) {
			Stabilizer.getInstance().fatalException(t, this, R.string.base_activity_fatal_exception);
		}
	}
}
