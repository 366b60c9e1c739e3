package com.galtalor.apps.preferences;

import android.os.Bundle;

import com.galtalor.R;
import com.galtalor.framework.util.Stabilizer;

/**
 * YouTubePreferencesActivity is responsible for managing the YouTube-specific settings.
 */

public class YouTubePreferencesActivity extends BasePreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Any throwable from setup, including a failure loading the preference XML, goes to
        // Stabilizer with this activity.
        try {
            // Forward to parent
            super.onCreate(savedInstanceState);

            // Load the preferences.
            addPreferencesFromResource(R.xml.youtube_preferences);

            // Set the title.
            setTitle(getResources().getString(R.string.youtube_name));
        }
        catch(Throwable t) {
            Stabilizer.getInstance().fatalException(t, this, 0);
        }
    }
}
