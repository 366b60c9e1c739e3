package com.galtalor.apps.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.galtalor.R;
import com.galtalor.framework.util.AnalyticsUtil;
import com.galtalor.framework.util.Stabilizer;
import com.galtalor.framework.util.Util;

import java.util.HashMap;

/**
 * Represents General Settings Preferences.
 */
public class GeneralSettingsPreferencesActivity extends BasePreferenceActivity implements Preference.OnPreferenceChangeListener {

	// Variables.
	private CheckBoxPreference mAutoDetectRegionCheckBox = null;
	private ListPreference mListPreference = null;
	private SharedPreferences mSharedPreferences = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		try {
			super.onCreate(savedInstanceState);

			// Add preferences from XML resource.
			addPreferencesFromResource(R.xml.general_settings_preferences);

			// Set title.
			setTitle(getResources().getString(R.string.general_settings_preferences_title));

			// Obtain saved preferences.
			mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

			// The checkbox must be looked up before checkSIM and addRegionList, both of which read
			// it.
			String autodetect = getResources().getString(R.string.autodetect_region_key);
			mAutoDetectRegionCheckBox = (CheckBoxPreference) findPreference(autodetect);

			// Set Apps Settings Header Text.
			String title = "Claystone " + getString(R.string.applications_apps) + " " + getString(R.string.main_settings_name);
			PreferenceCategory appsSettingsHeader = (PreferenceCategory) findPreference("claystone_apps_settings_key");
			appsSettingsHeader.setTitle(title);

			// Check SIM and update.
			checkSIM();

			// Update region list.
			addRegionList();

			// Add dependency.
			mListPreference.setDependency(mAutoDetectRegionCheckBox.getKey());

		} catch (Throwable t) {
			Stabilizer.getInstance().fatalException(t, this, 0);
		}
	}

	/**
	 * Preference click handler (to update region summary).
	 */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {

		try {
			String prefKey = preference.getKey();
			if ((prefKey != null) && (prefKey.compareTo(getString(R.string.autodetect_region_key)) == 0)) {

				// Auto-detect region checkbox is checked?
				if (((CheckBoxPreference) preference).isChecked()) {

					// Should not allow check to be checked if country code is
					// not available.
					String country = Util.getSimCountryCode(this);
					if ((country == null) || (country.length() == 0)) {

						// No country code.
						// Notify user.
						Util.showMessage(this, getString(R.string.autodetect_region_error));

						// Uncheck the checkbox.
						mAutoDetectRegionCheckBox.setChecked(false);
					}
				}

				// Update summary for control.
				setSummary();

			}
		} catch (Throwable t) {
			Stabilizer.getInstance().fatalException(t, this, 0);
		}

		// Do not consume.
		return false;
	}

	/**
	 * Event handler to handle action on a selected item (to update region
	 * summary).
	 * 
	 * @param preference
	 *            Preference.
	 * @param newValue
	 *            New value.
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Returning true lets the list store the new value. Any other key, or an exception before
		// the end, returns false and the change is rejected.
		boolean consumed = false;

		String prefKey = preference.getKey();
		if (prefKey != null) {

			try {
				// Content region preferences.
				if (prefKey.compareTo(getString(R.string.regional_content_preferences_key)) == 0) {

					// Update summary.
					String currentRegion = Util.getCountryName(this, (String) newValue);
					mListPreference.setSummary(getString(R.string.content_select_region_description) + ": " + currentRegion);

					// Track event in analytics.
					String title = Util.getDefaultString(this, "content_select_region_title");
					HashMap<String, String> arguments = new HashMap<String, String>();
					// The event is keyed by the region title with the chosen country name as its
					// value.
					arguments.put(title, currentRegion);
					AnalyticsUtil.trackEvent(this, "Preferences", arguments);
					consumed = true;
				}
			} catch (Throwable t) {
				Stabilizer.getInstance().fatalException(t, this, 0);
			}
		}

		return consumed;
	}

	/**
	 * Check SIM region.
	 */
	private void checkSIM() {

		// Get shared preferences editor.
		SharedPreferences.Editor editor = mSharedPreferences.edit();

		// auto-detect region checked?
		if (mAutoDetectRegionCheckBox.isChecked()) {

			// Should not allow check to be checked if country code is not
			// available.
			String country = Util.getSimCountryCode(this);
			if ((country == null) || (country.length() == 0)) {

				// No country code.
				// Unclick the checkbox.
				String autoDetect = getString(R.string.autodetect_region_key);
				mAutoDetectRegionCheckBox.setChecked(false);
				editor.putBoolean(autoDetect, mAutoDetectRegionCheckBox.isChecked());
				editor.commit();
			}
		}
	}

	/**
	 * Add region selection list.
	 */
	private void addRegionList() {

		// Get region codes from resources.
		String[] regionsArray = getResources().getStringArray(R.array.regional_country_codes);

		// Set list preference callback.
		mListPreference = (ListPreference) findPreference("regional_content_preferences_key");
		mListPreference.setOnPreferenceChangeListener(this);

		// Set countries.
		String[] countryNames = new String[regionsArray.length];
		// Names stay at the same index as their codes so entries and entry values line up. A null
		// or empty code leaves a null name at that index.
		for (int i = 0; i < regionsArray.length; i++) {
			String countryCode = regionsArray[i];
			if ((countryCode != null) && (countryCode.length() > 0)) {
				countryNames[i] = Util.getCountryName(this, countryCode);
			}
		}
		mListPreference.setEntries(countryNames);

		// Local overrides.
		mListPreference.setTitle(getString(R.string.content_select_region_title));
		mListPreference.setKey(getString(R.string.regional_content_preferences_key));
		mListPreference.setEntryValues(regionsArray);
		mListPreference.setDefaultValue(getString(R.string.content_default_region));

		// Update summary.
		setSummary();
	}

	/**
	 * Update region summary.
	 */
	private void setSummary() {

		// If auto-detect region checkbox is checked and country code is set, use
		// that.
		String countryCode = Util.getSimCountryCode(this);
		// The SIM country is used only when auto-detect is checked and the SIM code is non-empty.
		// Otherwise the saved region is used, falling back to the default region resource.
		if ((countryCode == null) || (countryCode.length() == 0) || !mAutoDetectRegionCheckBox.isChecked()) {
			countryCode = mSharedPreferences.getString(getString(R.string.regional_content_preferences_key), getString(R.string.content_default_region));
		}

		// Update summary for list.
		String currentRegion = Util.getCountryName(this, countryCode);
		mListPreference.setSummary(getString(R.string.content_select_region_description) + ": " + currentRegion);
	}
}
