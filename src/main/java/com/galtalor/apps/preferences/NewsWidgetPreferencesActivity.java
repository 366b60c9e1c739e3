/*
 * Shows and edits the news widget's settings: item-click behavior, news and weather update
 * choices, temperature type, default feed, and a read-only location summary. onCreate inflates the
 * preference XML, finds each preference by its string-resource key, copies stored values into the
 * list preferences, then fills the feed list from the database and sets the location summary. Only
 * the feed list has a change listener; when it fires, the selected feed's icon id is written to
 * the default shared preferences under a separate key. Each of these steps runs inside a catch
 * that passes failures to Stabilizer.
 */
package com.galtalor.apps.preferences;

import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.galtalor.R;
import com.galtalor.apps.homescreen.widgets.feeds.NewsWidget;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.util.ClaystoneDatabaseHelper;
import com.galtalor.framework.util.Stabilizer;
import com.galtalor.framework.util.Util;

import java.util.ArrayList;
import java.util.List;

public class NewsWidgetPreferencesActivity extends PreferenceActivity
	implements Preference.OnPreferenceChangeListener {
		
	private ListPreference mNewsItemClickBehaviors;
	private ListPreference mNewsUpdates;
	private ListPreference mWeatherUpdates;
	private ListPreference mTemperatureTypes;
	/**
	 * Feed chooser; updateFeeds fills its entries, entry values and intents as parallel lists.
	 */
	private IconListPreference mFeeds;
	private Preference mLocation;
	private SharedPreferences mPreferences;
	private String mNewsItemClickBehaviorKey;
	/**
	 * Keys come from string resources in onCreate and must match the keys in the preference XML,
	 * or findPreference returns null.
	 */
	private String mNewsUpdateKey, mWeatherUpdateKey, mTemperatureTypesKey;
	private String mLocationKey;
	private String mFeedsKey;
	private String mDefaultFeedIconKey;
	private Geocoder mGeoCoder;
	/**
	 * First reverse-geocoded address from the last updateLocation call.
	 */
	private Address mAddress;
    
	/**
	 * Every field starts null; the other methods rely on onCreate having filled them first.
	 */
	public NewsWidgetPreferencesActivity() {
		super();
		
		mNewsItemClickBehaviors = null;
		mNewsUpdates = null;
		mWeatherUpdates = null;
        mTemperatureTypes = null;
        mFeeds = null;
        mLocation = null;
        
        mPreferences = null;
		mNewsItemClickBehaviorKey = null;
		mNewsUpdateKey = null;
		mWeatherUpdateKey = null;
		mTemperatureTypesKey = null;
		mLocationKey = null;
		mFeedsKey = null;
		mDefaultFeedIconKey = null;
		mGeoCoder = null;
		mAddress = null;
	}
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
		    addPreferencesFromResource(R.xml.newswidget_preferences);
			setTitle(getResources().getString(R.string.newswidget_title));
			
			// Stored values are read from the default shared preferences.
			mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			
			mNewsItemClickBehaviorKey = getString(R.string.newswidget_preferences_news_item_click_behavior_key);
			mNewsUpdateKey = getString(R.string.newswidget_preferences_news_update_key);
			mWeatherUpdateKey = getString(R.string.newswidget_preferences_weather_update_key);
			mTemperatureTypesKey = getString(R.string.newswidget_preferences_temperature_key);
			mLocationKey = getString(R.string.newswidget_preferences_localtion_key);
			mFeedsKey = getString(R.string.newswidget_preferences_feeds_key);
			mDefaultFeedIconKey = getString(R.string.newswidget_preferences_default_feed_icon_key);
			
			mNewsItemClickBehaviors = (ListPreference)findPreference(mNewsItemClickBehaviorKey);
			mNewsUpdates = (ListPreference)findPreference(mNewsUpdateKey);
			mWeatherUpdates = (ListPreference)findPreference(mWeatherUpdateKey);
			mTemperatureTypes = (ListPreference)findPreference(mTemperatureTypesKey);
			mLocation = findPreference(mLocationKey);
			mFeeds = (IconListPreference)findPreference(mFeedsKey);
			
			// Only the feed list gets this activity as its change listener.
			mFeeds.setOnPreferenceChangeListener(this);
			
			mGeoCoder = new Geocoder(this);

			//set values
			int newsItemClickBehavior = Util.parseInteger(mPreferences.getString(mNewsItemClickBehaviorKey, "1"));
			// A negative parsed click behavior falls back to 1, which is also the default when
			// nothing is stored.
			if (newsItemClickBehavior < 0) {
				newsItemClickBehavior = 1;
			}
			// Update intervals default to -1 and get no range check, so any stored number,
			// negative ones included, goes straight into its list.
			int newsUpdate = Util.parseInteger(mPreferences.getString(mNewsUpdateKey, "-1"));
			int weatherUpdate = Util.parseInteger(mPreferences.getString(mWeatherUpdateKey, "-1"));
			int temeratureType = Util.parseInteger(mPreferences.getString(mTemperatureTypesKey, "0"));
			// Temperature type is clamped the same way, with 0 as both the default and the
			// fallback.
			if (temeratureType < 0 ) {
				temeratureType = 0;
			}
			
			// ListPreference values are strings, so each int is turned back into text by appending
			// an empty string.
			mNewsItemClickBehaviors.setValue(newsItemClickBehavior + "");
			mNewsUpdates.setValue(newsUpdate + "");
			mWeatherUpdates.setValue(weatherUpdate + "");
			mTemperatureTypes.setValue(temeratureType + "");
			// Feeds and location come last because they need mPreferences, mFeeds, mLocation and
			// mGeoCoder, which are set above.
			updateFeeds();
			updateLocation();

		} catch (Throwable t) {
			Stabilizer.getInstance().fatalException(t, this, 0);
		}
    }
	
	/**
	 * Stores the icon id of the intent that mFeeds reports as selected under the default-feed-icon
	 * key, and commit writes it at once. It always returns true, so the new value is accepted even
	 * when no intent is selected or an error went to Stabilizer.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		try {
			Util.logPM("preference.getKey() : " + preference.getKey());
			if (preference.getKey().equals(mFeedsKey)) {
				ClaystoneIntent selectedIntent = mFeeds.getSelectedIntent();
				if (selectedIntent != null) {
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
					editor.putString(mDefaultFeedIconKey, selectedIntent.getIconId());
					Util.logDG(selectedIntent.getIconId());
					editor.commit();
				}
			}
		} catch (Throwable t) {
			Stabilizer.getInstance().fatalException(t, this, 0);
		}
		return true;
	}
	
	private void updateFeeds() {
		// Fallback selection when no feed is stored: a news RSS address whose ned parameter is the
		// SIM country code.
		String countryDefaultFeedUrl = String.format("http://news.google.com/news?ned=%s&topic=n&output=rss", Util.getSimCountryCode(this));
		
		// populate feeds list
		ArrayList<ClaystoneIntent> feedIntents = ClaystoneDatabaseHelper.getInstance().getAllFeeds();
		final int numFeeds = feedIntents.size();
		String[] feedTitles = new String[numFeeds];
		String[] feedUrls = new String[numFeeds];
		// Index i of feedTitles, feedUrls and feedIntents describes the same feed, and the three
		// setters below depend on that alignment.
		for (int i = 0 ; i < numFeeds ; i++){
			ClaystoneIntent feedIntent = feedIntents.get(i);
			String feedTitle = Util.getDisplayTitle(feedIntent.getTitle());
			String feedUrl = feedIntent.getPath();
			feedTitles[i] = feedTitle;
			if (!TextUtils.isEmpty(feedUrl)) {
				// For feeds flagged useCountryCode, the stored path is a format pattern, and its
				// %s is replaced by the SIM country code.
				if (feedIntent.useCountryCode()){
					feedUrl = String.format(feedUrl, Util.getSimCountryCode(this));
				}
			} else {
				// A feed with no path still gets an entry, with an empty value, so the arrays stay
				// aligned.
				feedUrl = "";
				Util.logE("NewsWidgetPreferencesActivity.updateFeeds() :: ClaystoneIntent for feed with title:"+ feedTitle +" does not have a valid url. Check database entries.");
			}
			feedUrls[i] = feedUrl;
		}
		mFeeds.setEntries(feedTitles);
		mFeeds.setEntryValues(feedUrls);
		mFeeds.setIntents(feedIntents);
		// Selects the stored feed URL, or the country default when none is stored.
		mFeeds.setValue(mPreferences.getString(mFeedsKey, countryDefaultFeedUrl));
	}
	
	/**
	 * Reverse-geocodes NewsWidget's auto location into at most one address, but only when that
	 * location exists and location services are on; otherwise the unknown-location text stays.
	 * Example: locality Paris and country France give "Paris, France"; a blank locality gives just
	 * the country; if both are blank, the unknown text stays.
	 */
	private void updateLocation() {
		try{
			String location = getResources().getString(R.string.newswidget_location_unknown);
			Location autoLocation = NewsWidget.getAutoLocation();
			if (autoLocation != null && Util.isLocationServiceOn(this)) {
				// getFromLocation can throw IOException when the geocoder cannot answer; the catch
				// then hands the exception to Stabilizer and the summary is not set.
				List<Address> addresses = mGeoCoder.getFromLocation(autoLocation.getLatitude(), autoLocation.getLongitude(), 1);
				if (addresses != null && addresses.size() > 0)
				{
					mAddress = addresses.get(0);
					String city = mAddress.getLocality();
					String country = mAddress.getCountryName();
					
					if (!TextUtils.isEmpty(city)){
						location = city;
					}
					if (!TextUtils.isEmpty(country)){
						// When a city is present, the country is appended after a comma.
						if (!TextUtils.isEmpty(city)){
							location += ", " + country;
						} else {
							location = country;
						}
					}
				}
			}
			mLocation.setSummary(location);
		} catch (Throwable t) {
			Stabilizer.getInstance().fatalException(t, this, 0);
		}
	}
}
