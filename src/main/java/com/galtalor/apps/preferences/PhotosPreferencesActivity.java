/*
 * Settings screen that inflates the photos preferences XML after BasePreferenceActivity's own
 * setup and titles itself with the photos name; failures during creation go to Stabilizer.
 */
package com.galtalor.apps.preferences;

import android.os.Bundle;

import com.galtalor.R;
import com.galtalor.framework.util.Stabilizer;

public class PhotosPreferencesActivity extends BasePreferenceActivity {
	
	public PhotosPreferencesActivity(){
		super();
	}
	
	// Called when the activity is first created
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
		    addPreferencesFromResource(R.xml.photos_preferences);
			setTitle(getResources().getString(R.string.photos_name));
		} catch (Throwable t) {
			Stabilizer.getInstance().fatalException(t, this, 0);
		}
	}
}
