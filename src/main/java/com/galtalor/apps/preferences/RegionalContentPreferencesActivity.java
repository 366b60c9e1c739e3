/*
 * Builds the regional-content settings screen from an XML screen plus controls added in code: a
 * region list, an auto-detect check box and, in debuggable builds, an extra edit check box.
 * Auto-detect depends on the SIM country code from Util. If the box is checked but no code is
 * available, the box is turned off both at startup and when clicked. setSummary shows the region
 * in effect, preferring the SIM code when auto-detect is on and otherwise the stored list value or
 * the default region. The list must exist before setSummary or setDependency runs, which fixes the
 * order of steps in onCreate.
 */
package com.galtalor.apps.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.galtalor.R;
import com.galtalor.framework.util.Stabilizer;
import com.galtalor.framework.util.Util;

/**
 * Registers itself as change listener only on the region list, so onPreferenceChange receives that
 * preference alone.
 */
public class RegionalContentPreferencesActivity extends BasePreferenceActivity implements Preference.OnPreferenceChangeListener {
	//-------------------------------------------------------------------------
	// PRIVATE ATTRIBUTES
	//-------------------------------------------------------------------------
	private CheckBoxPreference mAutoDetectRegionCheckBox;
	
	/**
	 * Created in addRegionList rather than in the XML and null until then; setSummary,
	 * onPreferenceChange and the dependency step all dereference it.
	 */
	private ListPreference		mListPreference;
	
	/**
	 * Default shared preferences, assigned in onCreate before checkSIM and setSummary use it.
	 */
	private SharedPreferences mSharedPreferences = null;
	
	//-------------------------------------------------------------------------
	// PUBLIC METHODS
	//-------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any failure during setup, such as a missing preference or a failed cast, goes to
		// Stabilizer instead of propagating out of onCreate.
		try {
			super.onCreate(savedInstanceState);
			
			addPreferencesFromResource(R.xml.regional_content_preferences);
			
			setTitle(getResources().getString(R.string.regional_content_preferences_title));
			
			// Prepare shared preferences
			mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			
			// Prepare auto-detect check box
			String autodetect = getResources().getString(R.string.autodetect_region_key);
			// Looked up before checkSIM and addRegionList, because both read its checked state.
			mAutoDetectRegionCheckBox = (CheckBoxPreference)findPreference(autodetect);
			
			// Prepare region list
			checkSIM();
			// Runs after checkSIM so that the summary it sets reflects the corrected auto-detect
			// state.
			addRegionList();
			
			// Debug edit option
			addDebugEditCheck();
			
			// Placed last because it needs the list that addRegionList created and attached to the
			// screen; it ties the list's enabled state to the auto-detect box.
			mListPreference.setDependency(mAutoDetectRegionCheckBox.getKey());
		} catch (Throwable t) {
			Stabilizer.getInstance().fatalException(t, this, 0);
		}
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		try {
			String prefKey = preference.getKey();
			if (prefKey != null) {
				String key = getString(R.string.autodetect_region_key);
				if (prefKey.compareTo(key) == 0) {
					// The box has already toggled when this runs, so checked means the user has
					// just turned auto-detect on.
					if (((CheckBoxPreference)preference).isChecked() == true) {
						String currentCSC = Util.getSimCountryCode(this);
						if ((currentCSC == null) || (currentCSC.length() == 0)) {
							Util.showMessage(this, getString(R.string.autodetect_region_error));
							// Reverts the toggle because there is no SIM country to detect from.
							mAutoDetectRegionCheckBox.setChecked(false);
						}
					}
					// Runs in both states so the summary switches between the SIM region and the
					// stored choice.
					setSummary();
				}
			}
		} catch (Throwable t) {
			Stabilizer.getInstance().fatalException(t, this, 0);
		}
		
		return false;
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean result = false;
		String prefKey = preference.getKey();
		if (prefKey != null) {
			try {
				// Content region
				String key = getString(R.string.regional_content_preferences_key);
				// Only the region list registers this listener, so any other key leaves result
				// false and the change is rejected.
				if (prefKey.compareTo(key) == 0) {
					// newValue is the chosen entry value, a code from regional_country_codes,
					// shown here as its country name.
					String currentRegion = Util.getCountryName(this, (String)newValue);
					mListPreference.setSummary(new StringBuilder(getString(R.string.content_select_region_description)).append(": ").append(currentRegion).toString());
					String title = getString(R.string.content_select_region_title);
					trackEvent(title, currentRegion);
					// True lets the list store the new code; if anything above throws, result
					// stays false and the value is not saved.
					result = true;
				}
			} catch (Throwable t) {
				Stabilizer.getInstance().fatalException(t, this, 0);
			}
		}
		
		return result;
	}
	
	//-------------------------------------------------------------------------
	// PRIVATE METHODS
	//-------------------------------------------------------------------------
	private void checkSIM() {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		// Corrects a stored true when no SIM country code is available now, and persists the
		// unchecked state so the stored value matches the box.
		if (mAutoDetectRegionCheckBox.isChecked() == true) {
			String currentCSC = Util.getSimCountryCode(this);
			if ((currentCSC == null) || (currentCSC.length() == 0)) {
				String autoDetect = getString(R.string.autodetect_region_key);
				mAutoDetectRegionCheckBox.setChecked(false);
				editor.putBoolean(autoDetect, mAutoDetectRegionCheckBox.isChecked());
				editor.commit();
			}
		}
	}
	
	private void addRegionList() {
		PreferenceScreen prefScreen = (PreferenceScreen)findPreference("regional_content_preference_screen");
		
		// Get region codes
		String[] regionsArray = getResources().getStringArray(R.array.regional_country_codes);
		
		// Create property
		mListPreference = new ListPreference(this);
		mListPreference.setOnPreferenceChangeListener(this);
		
		// Get country names for the region codes
		String[] countryNames = new String[regionsArray.length];
		int len = regionsArray.length;
		// Names stay index-aligned with the codes: a null or empty code leaves a null name at the
		// same index, e.g. codes {"US", ""} give {name for US, null}.
		for (int i=0; i<len; i++) {
			String countryCode = regionsArray[i];
			if ((countryCode != null) && (countryCode.length() > 0)) {
				countryNames[i] = Util.getCountryName(this, countryCode);
			}
		}
		
		// Initialize property
		mListPreference.setEntries(countryNames);
		mListPreference.setTitle(getString(R.string.content_select_region_title));
		// The list persists its value under this key, which setSummary and onPreferenceChange read
		// back.
		mListPreference.setKey(getString(R.string.regional_content_preferences_key));
		mListPreference.setEntryValues(regionsArray);
		// Called before the list is attached to the screen; it needs only mListPreference assigned
		// and the preferences loaded.
		setSummary();
		mListPreference.setDefaultValue(getString(R.string.content_default_region));
		
		prefScreen.addPreference(mListPreference);
	}
	
	private void addDebugEditCheck() {
		PreferenceScreen prefScreen = (PreferenceScreen)findPreference("regional_content_preference_screen");
		if (Util.debuggable == true) {
			CheckBoxPreference checkBoxPreference = new CheckBoxPreference(this);
			String key = getString(R.string.edit_regional_content_preferences_key);
			String title = getString(R.string.edit_regional_content_preferences_title);
			checkBoxPreference.setKey(key);
			checkBoxPreference.setTitle(title);
			// Reset to unchecked each time the screen is built.
			checkBoxPreference.setChecked(false);
			prefScreen.addPreference(checkBoxPreference);
		}
	}
	
	private void setSummary() {
		String regionCode = Util.getSimCountryCode(this);
		// The SIM code is used only when auto-detect is checked and the code is non-empty. For
		// example, a checked box with SIM code "FR" shows the name for FR. An unchecked box shows
		// the stored list value, or content_default_region if none was saved.
		if ((regionCode == null) || (regionCode.length() == 0) || (mAutoDetectRegionCheckBox.isChecked() == false)) {
			regionCode = mSharedPreferences.getString(getString(R.string.regional_content_preferences_key), getString(R.string.content_default_region));
		}
		String currentRegion = Util.getCountryName(this, regionCode);
		mListPreference.setSummary(new StringBuilder(getString(R.string.content_select_region_description)).append(": ").append(currentRegion).toString());
	}
}
