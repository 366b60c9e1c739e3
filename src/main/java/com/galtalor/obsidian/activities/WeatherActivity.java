/*
 * Lists the weather locations kept in the default shared preferences and lets the user change them
 * in memory until Back. onCreate reads the saved string into mLocations, which backs the list
 * adapter. Tapping a row opens WeatherLocationDialog on that LocationVo, and the add row opens it
 * empty; the dialog calls back to add, edit or remove. Each add or edit rebuilds the request
 * address from the city and the state or country, and onBackPressed writes the list back.
 */
package com.galtalor.obsidian.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.galtalor.R;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.view.WeatherLocationDialog;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Adds, edits and removes the weather locations through WeatherLocationDialog. On Back they are
 * saved in weather_locations as "title|state|apiLink|currentLocation" records joined by
 * weather_delimiter, the format WeatherProvider reads, and RESULT_OK returns the caller's "id".
 */
public class WeatherActivity extends ClayOptionsMenuActivity implements View.OnClickListener, WeatherLocationDialog.WeatherLocationDialogListener {

	/** Conditions and forecast of one place: state (or country), then city. */
	private static final String API_LINK = "http://api.wunderground.com/api/YOUR_API_KEY/conditions/forecast/q/%s/%s.json";

	private LinearLayout             mAddLocation           = null;
	private ListView                 mLocationList          = null;
	private ArrayAdapter<LocationVo> mAdapter               = null;
	private ArrayList<LocationVo>    mLocations             = null;
	private String                   mDelimiter             = null;
	private String                   mActivityResultCallerId= null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weather_activity);

		try {
			// Returned unchanged in the result intent on Back.
			mActivityResultCallerId = getIntent().getStringExtra("id");
			mDelimiter = getString(R.string.weather_delimiter);
			mLocations = new ArrayList<LocationVo>();

			readFromPreferences();

			mLocationList = (ListView)findViewById(R.id.locationList);
			// The adapter shares mLocations itself, so the callbacks change the list and then only
			// notify the adapter.
			mAdapter      = new ArrayAdapter<LocationVo>(this, R.layout.weather_location_list_item, mLocations);
			mLocationList.setAdapter(mAdapter);
			mLocationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					WeatherLocationDialog dialog = new WeatherLocationDialog(WeatherActivity.this, mAdapter.getItem(position));
					dialog.setWeatherLocationDialogListener(WeatherActivity.this);
					dialog.show();
				}
			});

			mAddLocation = (LinearLayout)findViewById(R.id.addLocationLayout);
			mAddLocation.setOnClickListener(this);
		}
		catch(Throwable e) {
			Util.logE("WeatherActivity.onCreate :: Exception " + e.getMessage());
		}
	}

	@Override
	public void onBackPressed() {
		// Saving and setting the result come before super.onBackPressed, which finishes the
		// activity, so the caller gets both.
		writeToPreferences();
		Intent resultIntent = new Intent();
		resultIntent.putExtra("id", mActivityResultCallerId);
		setResult(RESULT_OK, resultIntent);
		super.onBackPressed();
	}

	public void onClick(View view) {
		if (view == mAddLocation) {
			WeatherLocationDialog dialog = new WeatherLocationDialog(this, null);
			dialog.setWeatherLocationDialogListener(this);
			dialog.show();
		}
	}

	public void onWeatherLocationDialogAdded(Dialog dialog, String city, String stateOrCountry) {
		// Both parts are needed. When either is empty, the message shows and the dialog stays
		// open.
		if (TextUtils.isEmpty(city) || TextUtils.isEmpty(stateOrCountry)) {
			Util.showMessage(this, getString(R.string.weather_empty_location));
		} else {
			// New entries are never marked as the current location.
			mLocations.add(new LocationVo(city, stateOrCountry, apiLink(city, stateOrCountry), false));
			mAdapter.notifyDataSetChanged();
			dialog.dismiss();
		}
	}

	public void onWeatherLocationDialogEdited(Dialog dialog, String city, String stateOrCountry, LocationVo vo) {
		if (TextUtils.isEmpty(city) || TextUtils.isEmpty(stateOrCountry)) {
			Util.showMessage(this, getString(R.string.weather_empty_location));
		} else {
			// The LocationVo is changed in place, and its currentLocation flag is kept.
			vo.mCity = city;
			vo.mStateOrCountry = stateOrCountry;
			vo.mApiLink = apiLink(city, stateOrCountry);
			mAdapter.notifyDataSetChanged();
			dialog.dismiss();
		}
	}

	public void onWeatherLocationRemoved(Dialog dialog, LocationVo vo) {
		mLocations.remove(vo);
		mAdapter.notifyDataSetChanged();
		dialog.dismiss();
	}

	private static String apiLink(String city, String stateOrCountry) {
		// Spaces become underscores, and the state or country fills the first placeholder: city
		// "San Jose" with "CA" gives CA, then San_Jose.
		return String.format(API_LINK, stateOrCountry.replace(' ', '_'), city.replace(' ', '_'));
	}

	private void readFromPreferences() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String            data  = prefs.getString(getString(R.string.weather_locations), "");

		if (!TextUtils.isEmpty(data)) {
			// Each record ends with the delimiter, and split drops the trailing empty piece. split
			// reads the delimiter as a regular expression.
			for (String record : data.split(mDelimiter)) {
				// The -1 limit keeps empty fields, so a record with an empty part still has four
				// fields. Any other field count is skipped.
				String[] fields = record.split("\\|", -1);
				if (fields.length == 4) {
					mLocations.add(new LocationVo(fields[0], fields[1], fields[2], Util.parseBoolean(fields[3])));
				}
			}
		}
	}

	private void writeToPreferences() {
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
		String                   key  = getString(R.string.weather_locations);

		// An empty list removes the key, so the next read gets the "" default and starts empty.
		if (mLocations.size() != 0) {
			String locations = "";
			for (LocationVo vo : mLocations) {
				// Fields go in the order readFromPreferences expects: city, state or country,
				// address, flag.
				locations = locations + vo.city() + "|" + vo.stateOrCountry() + "|" + vo.apiLink() + "|" + vo.currentLocation() + mDelimiter;
			}
			edit.putString(key, locations);
		} else {
			edit.remove(key);
		}
		// commit writes synchronously, so the data is saved before the activity finishes.
		edit.commit();
	}

	public static final class LocationVo {
		private String  mCity;
		private String  mStateOrCountry;
		private String  mApiLink;
		private boolean mCurrentLocation;

		public LocationVo(String city, String stateOrCountry, String apiLink, boolean currentLocation) {
			mCity            = city;
			mStateOrCountry  = stateOrCountry;
			mApiLink         = apiLink;
			mCurrentLocation = currentLocation;
		}

		public String  city()            { return mCity; }
		public String  stateOrCountry()  { return mStateOrCountry; }
		public String  apiLink()         { return mApiLink; }
		public boolean currentLocation() { return mCurrentLocation; }

		/** The list row: "city, stateOrCountry". */
		public String toString() {
			return mCity + ", " + mStateOrCountry;
		}
	}
}
