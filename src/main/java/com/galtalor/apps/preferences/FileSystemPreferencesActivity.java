/*
 * Fills the three list preferences of the file system screen with their saved values, or with a
 * fixed default entry for each when nothing is saved yet. Preferences are first loaded from XML,
 * then looked up by their string-resource keys, and only then read from the default shared
 * preferences. Any failure along the way goes to the stabilizer.
 */
package com.galtalor.apps.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import com.galtalor.R;
import com.galtalor.framework.util.Stabilizer;

/**
 * FileSystem preferences activity.
 */
public class FileSystemPreferencesActivity extends BasePreferenceActivity {

	// Variables.
	private ListPreference mSorting = null, mShowing = null, mViewing = null;
	/**
	 * Default shared preferences, obtained only after the preference views exist so each saved
	 * value can be looked up by that view's key.
	 */
	private SharedPreferences mSharedPreferences = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		try {
			super.onCreate(savedInstanceState);

			// Add preferences from XML resource.
			addPreferencesFromResource(R.xml.filesystem_preferences);

			// set title.
			setTitle(getString(R.string.filesystem_preferences_title));

			// Get save entries.
			mSorting = (ListPreference) findPreference(getString(R.string.filesystem_preferences_sorting_key));
			mShowing = (ListPreference) findPreference(getString(R.string.filesystem_preferences_showing_key));
			mViewing = (ListPreference) findPreference(getString(R.string.filesystem_preferences_viewing_key));

			// Obtain shared preferences.
			mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			// The fallback indexes are fixed: entry 2 for sorting, 3 for showing and 2 for
			// viewing, so the XML lists need at least 3, 4 and 3 entry values.
			String sortingValue = mSharedPreferences.getString(mSorting.getKey(), mSorting.getEntryValues()[2].toString());
			String showingValue = mSharedPreferences.getString(mShowing.getKey(), mShowing.getEntryValues()[3].toString());
			String viewingValue = mSharedPreferences.getString(mViewing.getKey(), mViewing.getEntryValues()[2].toString());

			// Set saved values.
			mSorting.setValue(sortingValue);
			// The saved or fallback value becomes the selected entry of each list.
			mShowing.setValue(showingValue);
			mViewing.setValue(viewingValue);

		} catch (Throwable t) {
			// Any throwable, including a missing preference or a short entry list, reaches the
			// stabilizer with 0 as its last argument.
			Stabilizer.getInstance().fatalException(t, this, 0);
		}
	}
}
