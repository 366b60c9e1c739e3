/*
 * Settings screen that inflates the performance preferences XML after BasePreferenceActivity's own
 * setup and titles itself with a tips-widget string; any failure during creation goes to
 * Stabilizer.
 */
package com.galtalor.apps.preferences;

import android.os.Bundle;

import com.galtalor.R;
import com.galtalor.framework.util.Stabilizer;

public class PerformancePreferencesActivity extends BasePreferenceActivity {
	
	public PerformancePreferencesActivity(){
		super();
	}
	
	// Called when the activity is first created
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
		    addPreferencesFromResource(R.xml.performance_preferences);
			setTitle(getResources().getString(R.string.tips_widget_tip1_title));
		} catch (Throwable t) {
			Stabilizer.getInstance().fatalException(t, this, 0);
		}
	}
}
