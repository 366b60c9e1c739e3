package com.galtalor.apps.preferences;

import android.os.Bundle;

import com.galtalor.R;
import com.galtalor.framework.util.Stabilizer;

/**
 * AppPreferencesActivity class derives from BasePreferenceActivity and is used by Preferences that load
 * the app_preferences XML file. This class is used to add the contents of the app_preferences XML
 * file to the screen.
 */
public class AppPreferencesActivity extends BasePreferenceActivity {
    /**
     * Called when the activity is starting. This method is to initialize the activity.
     * The saved state/instance of the activity is retrieved from the Bundle.
     * Adds the app_preferences XML file to the screen and sets the title.
     * @param savedInstanceState The saved state of the activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // Must run first, because the base class starts the analytics session there.
            super.onCreate(savedInstanceState);
            // Goes through the base override, so the launching intent can simulate a click on an
            // entry of this XML.
            addPreferencesFromResource(R.xml.app_preferences);
            setTitle(getResources().getString(R.string.app_preferences_title));
        } catch (Throwable t) {
            Stabilizer.getInstance().fatalException(t, this, 0);
        }
    }
}
