/*
 * Manages the app's banner ads through one lazily created instance that keys each banner by a
 * string tag in a map. Each banner is an AdObject that pairs an AdView with a claystone ImageView
 * inside a FrameLayout. The three add overloads either build those views or find existing ones,
 * then validate them. When no AdRequest is given, they fill one in with the last known location,
 * and they register the result under its tag. AdObjects registered with the shared TimerUtil
 * receive one-second ticks that drive failed-load retries and the alternation between banner and
 * image. Bulk show, hide and destroy calls fan out over the map. Premium package install events
 * hide or show every ad and store a premium flag in default shared preferences.
 */
package com.galtalor.framework.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galtalor.R;
import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.managers.AppsManager;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class AdMobUtil implements AppsManager.AppsManagerListener{
	private static final String APPLICATION_KEY = "YOUR_ADMOB_PUBLISHER_ID";
	/**
	 * Number of onOneSecond ticks to wait after a failed load before loadAd is called again with
	 * the same request.
	 */
	public static final int RETRY_TIME = 10;
	
	/**
	 * With these two values the claystone image replaces the banner at tick 20 of a cycle, and the
	 * banner returns at tick 35 (20 + 15), when the cycle restarts.
	 */
	public static final int CLAYSTONE_AD_INVISIBLE_TIME = 20;
	public static final int CLAYSTONE_AD_VISIBLE_TIME = 15;
	
	
	/**
	 * One registered banner slot. It is an inner class, so its constructor and destroy use the
	 * enclosing singleton's mTimerUtil to subscribe to and unsubscribe from ticks.
	 */
	public class AdObject implements AdListener, TimerUtil.OnOneSecondListener, View.OnClickListener{
		public final String tag;
		public final Activity activity;
		public final ViewGroup viewGroup;
		public final FrameLayout container;
		public final AdView adView;
		public final ImageView claystoneAd;
		public final OnAdListener onAdListener;
		public final AdRequest adRequest;
		/**
		 * Set by onFailedToReceiveAd and cleared when the retry fires. It is boxed and stays null
		 * if constructor validation fails, which is also the case in which the object never
		 * subscribes to ticks.
		 */
		private Boolean mAdFailed;
		/**
		 * Seconds counted since the last failed load, used only while mAdFailed is true.
		 */
		private int mCount;
		/**
		 * Position in the 35-second banner/claystone cycle; 0 means a new cycle.
		 */
		private int mClaystoneAdCount;
		/**
		 * True while hidden, which freezes mClaystoneAdCount where it stands.
		 */
		private boolean mSkipClaystoneAdCount = false;
		
		/**
		 * Fields are always assigned, but listener wiring and timer registration happen only if
		 * every check passes. The checks run in order, and only the first failing one is logged.
		 * The views must already be direct children of container.
		 */
		private AdObject(String tag, Activity activity, ViewGroup viewGroup, FrameLayout container, ImageView claystoneAd, AdView adView, OnAdListener onAdListener, AdRequest adRequest) {
			this.tag = tag;
			this.activity = activity;
			this.viewGroup = viewGroup;
			this.container=container;
			this.adView = adView;
			this.claystoneAd = claystoneAd;
			this.onAdListener = onAdListener;
			this.adRequest = adRequest;
			
			if (TextUtils.isEmpty(tag)) {
				Util.logE("AdMobUtil.AdObject constructor :: [tag] can't be null or empty");
			}
			else if (activity == null) {
				Util.logE("AdMobUtil.AdObject constructor :: [activity] can't be null");
			}
			else if (viewGroup == null) {
				Util.logE("AdMobUtil.AdObject constructor :: [viewGroup] can't be null");
			}
			else if (claystoneAd == null) {
				Util.logE("AdMobUtil.AdObject constructor :: [claystoneAd] can't be null");
			}
			else if (claystoneAd.getParent() == null || claystoneAd.getParent() != container){
				Util.logE("AdMobUtil.AdObject constructor :: [claystoneAd] parent must be [container]");
			}
			else if (adView == null) {
				Util.logE("AdMobUtil.AdObject constructor :: [adView] can't be null");
			}
			else if (adView.getParent() == null || adView.getParent() != container){
				Util.logE("AdMobUtil.AdObject constructor :: [adView] parent must be [container]");
			}
			else if (adRequest == null) {
				Util.logE("AdMobUtil.AdObject constructor :: [adRequest] can't be null");
			}
			else{
				// The tag is stored on the AdView so that the two add overloads that take existing
				// views can use it as the map key.
				this.adView.setTag(tag);
				// The banner starts hidden. It becomes visible only when onOneSecond reaches the
				// end of the first cycle (tick 35).
				this.adView.setVisibility(View.GONE);
				this.adView.setAdListener(this);
				claystoneAd.setOnClickListener(this);
	
				mAdFailed = false;
				mCount = 0;
				mClaystoneAdCount = 0;
				// Registration comes last so that no tick can arrive before the listeners and
				// counters are set up.
				mTimerUtil.addEventListener(AdObject.this);
			}
		}
		
		/**
		 * Unsubscribes from the timer first so that no later tick touches the views being torn
		 * down. A failure to remove the container from its parent is ignored. The object is not
		 * removed from the singleton's map here.
		 */
		public void destroy() {
			mTimerUtil.removeEventListener(AdObject.this);
			mCount = 0;
			mClaystoneAdCount = 0;
			if (container != null) {
				if (viewGroup != null) {
					try{
						viewGroup.removeView(container);
					}catch(Exception e){}
				}
				if (adView != null) {
					adView.stopLoading();
					adView.setAdListener(null);
					adView.destroy();
				}
				if (claystoneAd != null) {
					claystoneAd.setOnClickListener(null);
					claystoneAd.destroyDrawingCache();
				}
			}
		}
		
		/**
		 * Restarts loading by stopping any load in progress before calling loadAd again. Clearing
		 * the skip flag resumes the cycle from the count it had when hidden, because
		 * mClaystoneAdCount is not reset here.
		 */
		public void show() {
			if (container != null) {
				container.setVisibility(View.VISIBLE);
				if (adView != null) {
					try{
						adView.stopLoading();
					}catch(Exception e){}
					adView.loadAd(adRequest);
				}
				if (claystoneAd != null) {
					mSkipClaystoneAdCount = false;
				}
			}
		}
		
		/**
		 * Stops loading and freezes the cycle. Failed-load retries in onOneSecond still run while
		 * hidden.
		 */
		public void hide() {
			if (container != null) {
				container.setVisibility(View.GONE);
				if (adView != null) {
					try{
						adView.stopLoading();
					}catch(Exception e){}
				}
				if (claystoneAd != null) {
					mSkipClaystoneAdCount = true;
				}
			}
		}
		
		
		///////////////////////
		// AdListener callbacks
		///////////////////////
		@Override
		public void onDismissScreen(Ad ad) {
			if (onAdListener != null) {
				onAdListener.onDismissScreen(tag, AdObject.this, ad);
			}
		}
		
		@Override
		public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
			// Starts the retry countdown from zero, even if an earlier countdown was already
			// running.
			mAdFailed = true;
			mCount = 0;
			if (onAdListener != null) {
				onAdListener.onFailedToReceiveAd(tag, AdObject.this, ad, errorCode);
			}
		}
		
		@Override
		public void onLeaveApplication(Ad ad) {
			if (onAdListener != null) {
				onAdListener.onLeaveApplication(tag, AdObject.this, ad);
			}
		}
		
		@Override
		public void onPresentScreen(Ad ad) {
			if (onAdListener != null) {
				onAdListener.onPresentScreen(tag, AdObject.this, ad);
			}
		}
		
		@Override
		public void onReceiveAd(Ad ad) {
			if (onAdListener != null) {
				onAdListener.onReceiveAd(tag, AdObject.this, ad);
			}
		}
		/////////////////////////////
		// END AdListener callbacks
		/////////////////////////////
		
		
		
		@Override
		public void onOneSecond(long millisUntilFinishedLong) {
			// Example: after a failure, ticks raise mCount 1, 2, … 10. The log prints "retry in" 9
			// down to 0. At 10 the counter and flag reset and the same adRequest is reloaded.
			if (mAdFailed) {
				mCount++;
				Util.logDG("onTick:ad retry in:" + (RETRY_TIME - mCount));
				if (mCount >= RETRY_TIME) {
					mCount = 0;
					mAdFailed = false;
					if (adView != null && adRequest != null) {
						adView.loadAd(adRequest);
					}
				}
			}
			
			if (claystoneAd != null) {
				// Counting happens only while not hidden. For example, if hide is called at tick
				// 12, the next show continues counting from 13.
				if (!mSkipClaystoneAdCount) {
					mClaystoneAdCount++;
					// Both case labels are compile-time constants (20 and 35). Every other count
					// falls to default and changes nothing.
					switch (mClaystoneAdCount) {
					case CLAYSTONE_AD_INVISIBLE_TIME:
						adView.setVisibility(View.GONE);
						claystoneAd.setVisibility(View.VISIBLE);
						break;
						
					case CLAYSTONE_AD_VISIBLE_TIME + CLAYSTONE_AD_INVISIBLE_TIME:
						adView.setVisibility(View.VISIBLE);
						claystoneAd.setVisibility(View.GONE);
						// Resetting to 0 makes the next tick count 1, so each cycle lasts exactly
						// 35 ticks.
						mClaystoneAdCount = 0;
						break;
	
					default:
						break;
					}
				}
			}
		}

		@Override
		public void onClick(View view) {			
			if (view == claystoneAd) {
				// Uses MainActivity's instance rather than this object's activity field.
				ShareUtil.getClaystonePremium(MainActivity.getInstance());
			}
		}
	}
	
	
	
	// singleton stuff
	private static AdMobUtil mInstance = null;
	/**
	 * Creates the instance on the first call. Every later call returns that same object.
	 */
	public static AdMobUtil getInstance() {
		if (mInstance == null) {
			mInstance = new AdMobUtil();
		}
		return mInstance;
	}
	/**
	 * Relies on MainActivity.getInstance() being non-null, because both isPremium and the
	 * preferences write use it. Registering with AppsManager routes package install and remove
	 * events to onPackageChanged.
	 */
	private AdMobUtil() {
		mTimerUtil = new TimerUtil();
		mItems = new HashMap<String, AdObject>();
		
		// store whether the premium package is installed
		MainActivity context = MainActivity.getInstance();
		boolean isClaystonePremiumInstalled = isPremium();
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(context.getString(R.string.premium_preferences_key), isClaystonePremiumInstalled);
		editor.commit();
		
		AppsManager.setListener(this);
	}
	
	
	// private vars
	private TimerUtil mTimerUtil = null;
	/**
	 * Maps tag to AdObject. Putting an existing tag replaces the entry without destroying the
	 * earlier AdObject.
	 */
	private HashMap<String, AdObject> mItems = null;
	
	
	
	/**
	 * Requires a view layout invoking this function
	 * @param tag - a unique (globally for this app) identifying string tag
	 * @param activity - the activity that will hold the banner ad (e.g the "this" keyword 
	 * when called from an Activity subclass method)
	 * @param viewGroup - the parent view-group that will hold the banner ad
	 * @param position - the position in the parent view-group for the new banner ad
	 * @param onAdListener - an optional ad-listener that will receive callbacks for 
	 * ad events
	 * @param adSize - the size of the banner - if null, the default 320x50 size will 
	 * be used
	 * @param adRequest - the request for the ad - if null, the default general request 
	 * will be performed
	 * @return an AdObject instance if the operation completed successfully, null otherwise
	 */
	public AdObject add(String tag, Activity activity, ViewGroup viewGroup, int position, OnAdListener onAdListener, AdSize adSize, AdRequest adRequest) {
		// Builds a new AdView, claystone image and FrameLayout, inserts the container into
		// viewGroup, and registers it. It returns null only when an argument check fails.
		AdObject adObject = null;
		if (TextUtils.isEmpty(tag)) {
			Util.logE("AdMobutil.add(tag...) :: [tag] can't be null");
		}
		else if (activity == null) {
			Util.logE("AdMobutil.add(tag...) :: [activity] can't be null");
		}
		else if (viewGroup == null) {
			Util.logE("AdMobutil.add(tag...) :: [viewGroup] can't be null");
		}
		else {			
			// The default request carries the last known network location, or the last GPS
			// location if there is none. The location may remain null.
			if (adRequest == null) {
				Location location = null;
				LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
			    if (locationManager != null) {
			    	location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			    	if (location == null) {
			    		location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			    	}
			    }
 	        	adRequest = new AdRequest();
				adRequest.setLocation(location);
			}
			if (adSize == null) {
				adSize = AdSize.BANNER;
			}
			
			AdView adView = new AdView(activity, adSize, APPLICATION_KEY);
			
			// The image starts hidden and appears only at tick 20 of the cycle. It reuses the
			// banner's layout params when the AdView has any.
			ImageView claystoneAd = new ImageView(activity);
			claystoneAd.setVisibility(View.GONE);
			claystoneAd.setImageResource(R.drawable.ad_claystone);
			if (adView.getLayoutParams() != null) {
				claystoneAd.setLayoutParams(adView.getLayoutParams());
			}
			
			FrameLayout container = new FrameLayout(activity);
			container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// The AdView is added before the image, so the image is drawn on top when both are
			// visible.
			container.addView(adView);
			container.addView(claystoneAd);
			
			// A position of -1 or less, or one past the current children, appends. Example: with 5
			// children, position 5 appends and position 2 inserts at index 2.
			if (position <= -1 || position >= viewGroup.getChildCount()) {
				viewGroup.addView(container);
			}
			else {
				viewGroup.addView(container, position);
			}
			
			adObject = new AdObject(tag, activity, viewGroup, container, claystoneAd, adView, onAdListener, adRequest);
			mItems.put(tag, adObject);
		}
		return adObject;
	}
	
	
	/**
	 * @param activity - the activity that will hold the banner ad (e.g the "this" keyword 
	 * when called from an Activity subclass method)
	 * @param container - the FrameLayout instance holding the AdView and ImageView given as parameters
	 * @param claystoneAd - the claystone ad that shows everytime the admob ad can't be shown
	 * @param adView - the admob AdView instance
	 * @param onAdListener - an optional ad-listener that will receive callbacks for 
	 * ad events
	 * @param adRequest - the request for the ad - if null, the default general request 
	 * will be performed
	 * @return an AdObject instance if the operation completed successfully, null otherwise
	 */
	public AdObject add(Activity activity, FrameLayout container, ImageView claystoneAd, AdView adView, OnAdListener onAdListener, AdRequest adRequest) {
		// Registers views already placed by the caller. The key is the AdView's tag, which must be
		// a non-empty String. The parent of container becomes the viewGroup that destroy later
		// removes it from.
		AdObject adObject = null;
		if (activity == null) {
			Util.logE("AdMobutil.add(acitivity...) :: [activity] can't be null");
		}
		else if (container == null) {
			Util.logE("AdMobutil.add(acitivity...) :: [container] can't be null");
		}
		else if (claystoneAd == null) {
			Util.logE("AdMobutil.add(acitivity...) :: [claystoneAd] can't be null");
		}
		else if (claystoneAd.getParent() == null || claystoneAd.getParent() != container){
			Util.logE("AdMobutil.add(acitivity...) :: [claystoneAd] parent must be [container]");
		}
		else if (adView == null) {
			Util.logE("AdMobutil.add(acitivity...) :: [adView] can't be null");
		}
		else if (adView.getParent() == null || adView.getParent() != container){
			Util.logE("AdMobutil.add(acitivity...) :: [adView] parent must be [container]");
		}
		else if (adView.getTag() == null) {
			Util.logE("AdMobutil.add(acitivity...) :: [adView.getTag()] can't be null");
		}
		else if (!(adView.getTag() instanceof String)){
			Util.logE("AdMobutil.add(acitivity...) :: [adView.getTag()] type can be String only");
		}
		else if (TextUtils.isEmpty(adView.getTag() + "")) {
			Util.logE("AdMobutil.add(acitivity...) :: [adView.getTag()] can't be an empty string");
		}
		else {	
			// A failed cast of the container's parent is swallowed, leaving null so that the next
			// check logs and returns null.
			ViewGroup viewGroup = null;
			try{
				viewGroup = (ViewGroup)container.getParent();;
			}catch (Exception e) {};
			
			if (viewGroup == null) {
				Util.logE("AdMobutil.add(acitivity...) :: [adView.getParent()] can't be null");
			}
			else{					
				if (adRequest == null) {
					Location location = null;
					LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
				    if (locationManager != null) {
				    	location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				    	if (location == null) {
				    		location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				    	}
				    }
	 	        	adRequest = new AdRequest();
					adRequest.setLocation(location);
				}
				
				// The tag is read from adView here, so the AdObject constructor sets the same tag
				// back onto the view.
				adObject = new AdObject(adView.getTag() + "", activity, viewGroup, container, claystoneAd, adView, onAdListener, adRequest);
				mItems.put(adView.getTag() + "", adObject);
			}
		}
		return adObject;
	}
	
	
	/**
	 * @param activity - the activity that will hold the banner ad (e.g the "this" keyword 
	 * when called from an Activity subclass method)
	 * @param containerId - the id of the (already inserted) FrameLayout instance holding the AdView and ImageView given as parameters
	 * @param claystoneAdId - the id of the (already inserted) claystone ad that shows everytime the admob ad can't be shown
	 * @param adViewId - the id of the (already inserted) admob AdView instance
	 * @param onAdListener - an optional ad-listener that will receive callbacks for ad events
	 * @param adRequest - the request for the ad - if null, the default general request will be performed
	 * @return an AdObject instance if the operation completed successfully, null otherwise
	 */
	public AdObject add(Activity activity, int containerId, int claystoneAdId, int adViewId, OnAdListener onAdListener, AdRequest adRequest) {
		// Same as the view-based overload, but it first resolves the three views by id in the
		// activity's current layout. Negative ids are logged and rejected before each lookup.
		AdObject adObject = null;
		
		if (activity == null) {
			Util.logE("AdMobutil.add(containerId...) :: [activity] can't be null");
		}
		else if (containerId < 0) {
			Util.logE("AdMobutil.add(containerId...) :: [containerId] can't be negative");
		}
		else {
			// findViewById returns null when the id is not in the activity's layout, which is
			// reported below.
			FrameLayout container = (FrameLayout)activity.findViewById(containerId);
			if (container == null) {
				Util.logE("AdMobutil.add(containerId...) :: Provided [containerId]=" + containerId + " does not point to a valid FrameLayout instance");
			}
			else if (claystoneAdId < 0) {
				Util.logE("AdMobutil.add(containerId...) :: [claystoneAdId] can't be negative");
			}
			else{
				ImageView claystoneAd = (ImageView)activity.findViewById(claystoneAdId);
				if (claystoneAd == null) {
					Util.logE("AdMobutil.add(containerId...) :: Provided [claystoneAdId]=" + claystoneAdId + " does not point to a valid ImageView instance");
				}
				else if (claystoneAd.getParent() == null || claystoneAd.getParent() != container){
					Util.logE("AdMobutil.add(containerId...) :: [claystoneAd] parent must be [container]");
				}
				else if (adViewId < 0) {
					Util.logE("AdMobutil.add(containerId...) :: [adViewId] can't be negative");
				}
				else{
					AdView adView = (AdView)activity.findViewById(adViewId);
					if (adView == null) {
						Util.logE("AdMobutil.add(containerId...) :: Provided [adViewId]=" + adViewId + " does not point to a valid AdView instance");
					}
					else if (adView.getParent() == null || adView.getParent() != container){
						Util.logE("AdMobutil.add(containerId...) :: [adView] parent must be [container]");
					}
					else if (adView.getTag() == null) {
						Util.logE("AdMobutil.add(adViewId...) :: [adView.getTag()] can't be null");
					}
					else if (!(adView.getTag() instanceof String)){
						Util.logE("AdMobutil.add(adViewId...) :: [adView.getTag()] type can be String only");
					}
					else if (TextUtils.isEmpty(adView.getTag() + "")) {
						Util.logE("AdMobutil.add(adViewId...) :: [adView.getTag()] can't be an empty string");
					}
					else {	
						ViewGroup viewGroup = null;
						try{
							viewGroup = (ViewGroup)container.getParent();;
						}catch (Exception e) {};
						
						if (viewGroup == null) {
							Util.logE("AdMobutil.add(adViewId...) :: [adView.getParent()] can't be null");
						}
						else{					
							// The same default request as in the other add overloads: network
							// location first, then GPS, possibly null.
							if (adRequest == null) {
								Location location = null;
								LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
							    if (locationManager != null) {
							    	location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
							    	if (location == null) {
							    		location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
							    	}
							    }
				 	        	adRequest = new AdRequest();
								adRequest.setLocation(location);
							}
							
							adObject = new AdObject(adView.getTag() + "", activity, viewGroup, container, claystoneAd, adView, onAdListener, adRequest);
							mItems.put(adView.getTag() + "", adObject);
						}
					}
				}
			}
		}
		
		return adObject;
	}
	
	
	/**
	 * Removes the views and listeners and then drops the entry. An empty map returns silently
	 * without logging the tag.
	 */
	public void destroy(String tag){
		if (mItems != null && mItems.size() > 0) {	
			if (TextUtils.isEmpty(tag)) {
				Util.logE("AdMobutil.removeAndDestroy() :: [tag] can't be null");
			}
			else if (!mItems.containsKey(tag)) {
	        	Util.logE("AdMobutil.removeAndDestroy() :: [tag] does not exist as key in [mItems]");
	        }
			else{
				AdObject adObject = mItems.get(tag);
				adObject.destroy();
				mItems.remove(tag);
			}
		}
	}
	
	
	/**
	 * Tears down every AdObject and then empties the map. Clearing after the loop avoids changing
	 * the map while iterating its key set.
	 */
	public void destroy(){
		if (mItems != null && mItems.size() > 0) {
			AdObject adObject = null;
			for (String key : mItems.keySet()) {
				adObject = mItems.get(key);
				if (adObject != null) {
					adObject.destroy();
				}
			}
			mItems.clear();
    	}
	}


	/**
	 * Hides the ad and forgets the tag, but the AdObject stays subscribed to the timer and its
	 * container stays in the layout, because destroy is not called.
	 */
	public void hideAndRemove(String tag) {
		if (mItems != null && mItems.size() > 0) {	
			if (TextUtils.isEmpty(tag)) {
				Util.logE("AdMobutil.removeAndHide() :: [tag] can't be null");
			}
			else if (!mItems.containsKey(tag)) {
	        	Util.logE("AdMobutil.removeAndHide() :: [tag] does not exist as key in [mItems]");
	        }
			else{
				AdObject adObject = mItems.get(tag);
				adObject.hide();
				mItems.remove(tag);
			}
		}
	}
	
	
	/**
	 * Hides every AdObject and then empties the map. As with the single-tag version, nothing is
	 * unsubscribed from the timer.
	 */
	public void hideAndRemove() {
		if (mItems != null && mItems.size() > 0) {
			AdObject adObject = null;
			for (String key : mItems.keySet()) {
				adObject = mItems.get(key);
				if (adObject != null) {
					adObject.hide();
				}
			}
			mItems.clear();
    	}
	}
	
	
	/**
	 * Calls show, and so a fresh loadAd, on every registered AdObject. onPackageChanged uses this
	 * when the premium package is removed.
	 */
	public void show() {
		if (mItems != null && mItems.size() > 0) {
			AdObject adObject = null;
			for (String key : mItems.keySet()) {
				adObject = mItems.get(key);
				if (adObject != null) {
					adObject.show();
				}
			}
    	}
	}
	
	
	/**
	 * Hides every registered AdObject but keeps them in the map, so a later show can bring them
	 * back.
	 */
	public void hide() {
		if (mItems != null && mItems.size() > 0) {
			AdObject adObject = null;
			for (String key : mItems.keySet()) {
				adObject = mItems.get(key);
				if (adObject != null) {
					adObject.hide();
				}
			}
    	}
	}
	

	/**
	 * Returns the live map, so changes made by the caller affect every method here.
	 */
	public HashMap<String, AdObject> getItems() {
		return mItems;
	}


	/**
	 * Linear scan over the map. It returns the first AdObject whose activity equals the argument.
	 * When several share an activity, which one is returned depends on HashMap iteration order.
	 */
	public AdObject getAdObject(Activity activity){
		AdObject adObject = null;
		if (mItems == null || mItems.isEmpty()) {
			Util.logE("AdMobUtil.getAdObject(Activity) :: [mItems] is null or emty");
		}
		else if (activity != null){
			Set<String> keys = mItems.keySet();
			Iterator<String> i = keys.iterator();
			String key;
			while(i.hasNext()){
				key = (String)i.next();
				if (activity.equals(mItems.get(key).activity)) {
					adObject = mItems.get(key);
					break;
				}
			}
		}
		else {
			Util.logE("AdMobUtil.getAdObject(Activity) :: [activity] is null");
		}
		
		return adObject;
	}


	/**
	 * Same scan as the Activity version, matching on the viewGroup the container was placed in.
	 */
	public AdObject getAdObject(ViewGroup viewGroup){
		AdObject adObject = null;
		if (mItems == null || mItems.isEmpty()) {
			Util.logE("AdMobUtil.getAdObject(ViewGroup) :: [mItems] is null or emty");
		}
		else if (viewGroup != null){
			Set<String> keys = mItems.keySet();
			Iterator<String> i = keys.iterator();
			String key;
			while(i.hasNext()){
				key = (String)i.next();
				if (viewGroup.equals(mItems.get(key).viewGroup)) {
					adObject = mItems.get(key);
					break;
				}
			}
		}
		else {
			Util.logE("AdMobUtil.getAdObject(ViewGroup) :: [viewGroup] is null");
		}
		
		return adObject;
	}
	
	/**
	 * Same scan, matching on the AdView itself.
	 */
	public AdObject getAdObject(AdView adView){
		AdObject adObject = null;
		if (mItems == null || mItems.isEmpty()) {
			Util.logE("AdMobUtil.getAdObject(AdView) :: [mItems] is null or emty");
		}
		else if (adView != null){
			Set<String> keys = mItems.keySet();
			Iterator<String> i = keys.iterator();
			String key;
			while(i.hasNext()){
				key = (String)i.next();
				if (adView.equals(mItems.get(key).adView)) {
					adObject = mItems.get(key);
					break;
				}
			}
		}
		else {
			Util.logE("AdMobUtil.getAdObject(AdView) :: [adView] is null");
		}
		
		return adObject;
	}
	
	
	// proper AdListener events interface
	public interface OnAdListener extends EventListener{
		/**
		 * Each callback passes along the tag and the AdObject, so one listener can serve several
		 * banners.
		 */
		void onDismissScreen(String tag, AdObject adObject, Ad ad);
		void onFailedToReceiveAd(String tag, AdObject adObject, Ad ad, AdRequest.ErrorCode errorCode);
		void onLeaveApplication(String tag, AdObject adObject, Ad ad);
		void onPresentScreen(String tag, AdObject adObject, Ad ad);
		void onReceiveAd(String tag, AdObject adObject, Ad ad);
	};


	/**
	 * Acts only on the premium package, and only while MainActivity has an instance. PACKAGE_ADDED
	 * hides all ads. Any other action shows them and reloads every banner. Either way the flag is
	 * saved under the same preferences key the constructor writes.
	 */
	@Override
	public void onPackageChanged(Intent intent) {
		if (intent != null) {
			MainActivity mainActivity = MainActivity.getInstance();
			
			// Strips the "package:" prefix of the intent data to get the bare package name.
			String packageName = intent.getDataString().replace("package:", "");
			if (mainActivity != null && TextUtils.equals(packageName, "com.galtalor.premium")) {
				
				boolean isClaystonePremiumInstalled = false;
				
				if (TextUtils.equals(intent.getAction(), "android.intent.action.PACKAGE_ADDED")) {		
					// premium version is installed
					isClaystonePremiumInstalled = true;
					
					// hide ads
					hide();
				}
				else {
					// premium version is uninstalled
					isClaystonePremiumInstalled = false;
					
					// show ads
					show();
				}
				
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mainActivity);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putBoolean(mainActivity.getString(R.string.premium_preferences_key), isClaystonePremiumInstalled);
				editor.commit();
			}
		}
	}
	
	
	
	/**
	 * Lists every activity that handles ACTION_MAIN and reports true as soon as one belongs to the
	 * premium package. It returns false if there is none.
	 */
	private boolean isPremium(){
		boolean result = false;
		
		MainActivity context = MainActivity.getInstance();
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		
		final List applicationResolveInfos = context.getPackageManager().queryIntentActivities(mainIntent, 0);

        for (Iterator iterator = applicationResolveInfos.iterator(); iterator.hasNext(); )
        {
        	ResolveInfo applicationResolveInfo = (ResolveInfo) iterator.next();
        	if(TextUtils.equals(applicationResolveInfo.activityInfo.applicationInfo.packageName, "com.galtalor.premium")){
        		result = true;
        		break;
        	}
        }
		
		return result;
	}

}
