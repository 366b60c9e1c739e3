/*
 * Keeps a list of weather locations read from shared preferences, plus a once-a-minute clock that
 * updates them. Loading goes through doLoad. Unless the base class restores the children from
 * saved instance state, LocationsLoaderTask parses the stored string on a pool thread, hands the
 * WeatherIntent list to onProviderLoaded, and then starts the clock. Each clock tick pushes the
 * current time into every WeatherIntent child, and after about sixty ticks it calls
 * refreshContent, which refreshes each child and resets the shared minute counter. Touching the
 * panel opens WeatherActivity; its result clears the children and loads them again, and stopClock
 * cancels the pending tick.
 */
package com.galtalor.obsidian.xmlobjects.providers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.galtalor.R;
import com.galtalor.obsidian.activities.WeatherActivity;
import com.galtalor.obsidian.messages.LoadCompleteMessage;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.ClayParams;
import com.galtalor.obsidian.xmlobjects.intents.WeatherIntent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

public class WeatherProvider	extends ClayProvider {
	/**
	 * Created once by initClock and kept between loads; each tick resets it to the current time.
	 */
	Calendar			mCalendar       = null;
	/**
	 * The ticker and its handler are rebuilt on every initClock call, and stopClock cancels
	 * through these same two fields, so both stay null until the first load finishes.
	 */
	private Runnable	mTicker         = null;
	private Handler		mHandler        = null;
	//Used to determine next time refresh can fire
	private int 		mMinuteCounter  = 0;
	
	//-------------------------------------------------------
    /**
     * @param context
     * @param clayParams
     * @throws Exception
     */
    public WeatherProvider(Context context, ClayParams clayParams, ConstructorVo constructorVo, Integer line) throws Exception {
        super(context, clayParams, constructorVo, line); 
    }
		
	//-------------------------------------------------------
	//-------------------------------------------------------
	@Override
	public void loadContent() {
		super.loadContent();
		// Runs after the base loadContent; doLoad either restores the children from instance state
		// or starts LocationsLoaderTask.
		doLoad();
 	}
	
	//-------------------------------------------------------
	@Override
	public void refreshContent() {
		super.refreshContent();
		try {
			// Only WeatherIntent children are refreshed; any other child type is passed over.
			int						len		= children().size();
			ClayObject				child	= null;
			WeatherIntent weatherIntent   = null;

			for (int i = 0; i < len; i++) {
				child = children().get(i);

				if (child instanceof WeatherIntent) {
					weatherIntent = (WeatherIntent) child;
					weatherIntent.refresh();
				}
			}

			Runnable r = new Runnable() {
				@Override
				public void run() {
					state("refreshed");
				}
			};

			// The "refreshed" state is set 1500 ms later on the activity's handler, not at once.
			activity().handler().postDelayed(r, 1500L);

			// Any successful refresh, manual or from the clock, restarts the sixty-tick wait.
			mMinuteCounter = 0;
		} catch (Throwable t) {
			// A failure here, including one in a child's refresh, is only logged, and the minute
			// counter is then left as it was.
			Util.logE("WeatherProvider.refreshContent :: Exception " + t.getMessage());
		}
	}

	//-------------------------------------------------------
	/**
	 * This is hit when a provider panel is touched. Provider type specific panels will be loaded here
	 */
	@Override
	public void touch() {
		try {
			Intent i = new Intent();
			i.setClass(activity(), WeatherActivity.class);
			i.putExtra("id", id());
			// Passes this provider's id as the "id" extra; the result comes back through
			// activityForResult, which reloads.
			activity().startActivityForResult(i, 16309);
		} catch (Throwable t) {
 			Util.logE("WebsiteProvider.touch :: Exception : " + t.getMessage());
		}
	}
	
	//-------------------------------------------------------
	/**
	 * @see ClayProvider#activityForResult()
	 */
	@Override
	public void activityForResult(Intent data) {
		// Clearing first makes the reload start from an empty child list.
		clearChildren();
		doLoad();
 	}

	//-------------------------------------------------------
	/**
	 * @see Providers#touchState()
	 */
	@Override
	public void touchState() {
		// The base touch state is applied only while there are no locations.
		if (children().size() == 0) {
			super.touchState();
		}
	}

	//-------------------------------------------------------
	/**
	 * @see Providers#touchTitle()
	 */
	@Override
	public String touchTitle() {
		return activity().getResources().getString(R.string.weather_title);
	}
		
	//-------------------------------------------------------
	/**
	 * @see ClayProvider#refreshable()
	 */
	@Override
	public Boolean refreshable() {
		return new Boolean(true);
	}
	
	/**
	 * @see ClayProvider#customizable()
	 */
	@Override
	public Boolean customizable() {
		return new Boolean(true);
	}
	
	//-------------------------------------------------------
	@Override
	public void refreshedState() {
		state("touch");
	}
	
	// With nothing stored yet the stack offers its screen, as after a refresh.
	@Override
	public void emptyState() {
		state("touch");
	}
	
	//-------------------------------------------------------
	/**
	 * This is hit when locations have finished loading from preferences.
	 * 
	 * @see ClayProvider#onProviderLoaded(ArrayList)
	 */
	@Override
	public void onProviderLoaded(ArrayList<ClayObject> results) {
		super.onProviderLoaded(results);
		
		SharedPreferences 	settings	= PreferenceManager.getDefaultSharedPreferences(activity());

		// With no locations key ever stored, loaded(false) is called after the base class has
		// taken the empty result list.
		if (!settings.contains(activity().getString(R.string.weather_locations))) {
			loaded(false);
		}
	}
	
	//---------------------------------------------------
	private void doLoad() {
		// When children come back from saved state, no task runs, so initClock is not started from
		// here.
		if (!loadFromInstanceState()) {
			LocationsLoaderTask	task	= new LocationsLoaderTask();
			task.setOnProviderListener(this);
			Util.executeOnThreadPool(task);
		}
	}
	
	//---------------------------------------------------
	/**
	 * Load locations from preferences
	 */
	private class LocationsLoaderTask extends ClayProviderTask {
		//-------------------------------------------------------
		public LocationsLoaderTask() {
			super();
		}
		
		//-------------------------------------------------------
		@Override
		protected Void doInBackground(Void... params) {
			// A cancelled task leaves mResults untouched and calls neither listener method.
			if (!isCancelled()) {
				mResults = new ArrayList<ClayObject>();
				mResults.clear();
				loadLocations();
			}
			return null;
		}
		
		//-------------------------------------------------------
		@Override
		protected void onPostExecute(Void results) {
			super.onPostExecute(results);
			// The clock starts after every finished load, even one that reported an error, once
			// the base onPostExecute has run.
			initClock();
		}

		//-------------------------------------------------------
		private void loadLocations() {
			WeatherIntent	location	= null;
			try {
				// The listener is the provider set in doLoad; without one the method returns
				// before either callback.
				WeatherProvider			parent		= (WeatherProvider) this.mListener;
				
				if (parent == null) {
 					return;
				}
				
				SharedPreferences 		pref		= PreferenceManager.getDefaultSharedPreferences(parent.activity());
				// A missing key reads as an empty string, which yields no locations.
				String 					data		= pref.getString(parent.activity().getString(R.string.weather_locations), "");
				
				if (!TextUtils.isEmpty(data)) {
					String delim = parent.activity().getString(R.string.weather_delimiter);
					// String.split treats the delimiter resource as a regular expression.
					String[] parts = data.split(delim);
					
					//Format is title|state|apiLink|currentLocation
					for (int i = 0; i < parts.length; i++) {
	 						// The -1 limit keeps trailing empty fields, so "title|state||false"
	 						// still yields four entries, with an empty apiLink.
	 						String[] fields = parts[i].split("\\|", -1);
						
						// Each record needs all four fields, for example
						// "title|state|apiLink|true". A shorter record makes the field lookup throw, and
						// the catch below then reports an error and drops every location.
						if (!TextUtils.isEmpty(parts[i])) {
							location	= new WeatherIntent(mContext, new ClayParams(), 
										new ConstructorVo(parent.activity(), parent.objectGraph(), parent.scene()), 
										-1);
							location.title(fields[0]);
							location.state(fields[1]);
							location.apiLink(fields[2]);
							boolean currLoc = Util.parseBoolean(fields[3]);
							location.currentLocation(currLoc);
							// The apiLink doubles as the intent id, so two records with the same
							// link get the same id.
							location.intentId(location.apiLink());
							// Each location receives a load-complete message, with ignoreFlow set,
							// before it is added to the results.
							location.dispatchMessage(new LoadCompleteMessage().ignoreFlow(true));
							mResults.add(location);
							location = null;
						}
					}
				}
			}
			catch (Throwable t) {
				// On error, onProviderLoaded is skipped, but onPostExecute still starts the clock
				// over the current children.
				if (mListener != null) {
					mListener.onProviderError(t.getMessage());
				} 
				return;
			}

			if (mListener != null) {
				mListener.onProviderLoaded(mResults);
			}
		}
	}
		
	//---------------------------------------------------
	public void initClock() {
		try {
			if (mCalendar == null) {
				mCalendar	= Calendar.getInstance();
			}

			mHandler = new Handler();
			mTicker = new Runnable() {
				public void run() {
					try {
						mCalendar.setTimeInMillis(System.currentTimeMillis());
						Date			cDate				= mCalendar.getTime();

						int				len					= children().size();
						ClayObject		child				= null;
						WeatherIntent   weatherIntent		= null;
						for (int i = 0; i < len; i++) {
							child = children().get(i);

							if (child instanceof WeatherIntent) {
								weatherIntent = (WeatherIntent) child;
								weatherIntent.refreshClock(cDate);
							}
						}

						// The counter rises once per tick, so refresh fires on the tick where it
						// reads 60. The counter is then reset to 0 and incremented to 1, roughly
						// an hour after the last reset.
						if (mMinuteCounter > 59) {
							refreshContent();
                            mMinuteCounter = 0;
						}

                        mMinuteCounter++;

                        // Get the system time,
						// set up a new post to occur at next time interval.
                        mHandler.removeCallbacks(mTicker);
                        // Removing first leaves one pending tick, and the delay runs to the next
                        // whole minute. For example, at 12.345 s past the minute, getTime() %
                        // 60000 is 12345, so the next tick is posted 47655 ms later.
                        mHandler.postDelayed(mTicker, 60000 - (cDate.getTime() % 60000));
					} catch (Throwable t) {
						Util.logE("WeatherProvider.initClock Runnable:: Exception : " + t.getMessage());
					}
				}
			};
			
			// The first tick runs at once on the UI thread, so the clocks update immediately and
			// later ticks align to minute boundaries.
			activity().runOnUiThread(mTicker);
		}
	    catch (Throwable t) {
			Util.logE("WeatherProvider.initClock :: Exception : " + t.getMessage());
		}
	}
	
	//---------------------------------------------------
	/**
	 * Removes the pending tick; the activity calls this when it is destroyed.
	 */
	public void stopClock() {
		// Before initClock has run there is no ticker to cancel.
		if (mHandler != null) {
			mHandler.removeCallbacks(mTicker);
		}
	}
}
