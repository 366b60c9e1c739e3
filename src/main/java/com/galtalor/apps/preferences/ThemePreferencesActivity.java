package com.galtalor.apps.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.galtalor.R;
import com.galtalor.framework.util.LaunchHelpers;
import com.galtalor.framework.util.Stabilizer;

/**
 * ThemePreferencesActivity is responsible for launching the Gallery of
 * Claystone themes.
 */

public class ThemePreferencesActivity extends BasePreferenceActivity {

    /**
     * Intent extra key. When it is true, onCreate opens the theme dialog straight onto the bonus
     * themes.
     */
    public static final String SHOW_BONUS_THEMES = "showBonusThemes";

    // Reference to the ThemePreference.
    private ThemePreference mThemePreference = null;

    @Override public void onCreate(Bundle savedInstanceState) {
        try {
            // Forward to parent.
            super.onCreate(savedInstanceState);

            // Load the preferences.
            addPreferencesFromResource(R.xml.theme_preferences);

            // Load the values.
            setTitle(getString(R.string.text_themes));

            // Access the ThemePreference.
            String key = getString(R.string.main_preferences_themes_key);
            mThemePreference = (ThemePreference)getPreferenceScreen().findPreference(key);

            Intent intent = getIntent();
            Bundle bundle = intent.getExtras();
            
            // Stays false when the intent has no extras or lacks the key.
            Boolean bShowBonusThemes = false;
            
            if(bundle != null) {
                bShowBonusThemes = bundle.getBoolean(SHOW_BONUS_THEMES);
            }
            
            // Get the themePreferences:
            mThemePreference = (ThemePreference)getPreferenceScreen().findPreference(key);
            
            // Null when the screen's XML has no preference with this key. The bonus request is
            // then ignored.
            if(mThemePreference != null) {
                if(bShowBonusThemes) {
                    // Let the ThemePreference show the bonus themes.
                    mThemePreference.showBonusThemes();
                }
            }
        }
        catch(Throwable t) {
            Stabilizer.getInstance().fatalException(t, this, 0);
        }
    }

    /**
    * Launches the entry in the preference tree that was clicked.
    * 
    * @param preferenceScreen - the preference screen
    * @param preference - the preference
    * @return a boolean indicating if the presentation of the preference was handled
    */
    @Override public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // True only for the wallpaper entry, which consumes the click. Every other entry gets the
        // default handling.
        boolean result = false;
        
        try {
            // Get the key.
            String key = preference.getKey();

            // See if the user clicked on Wallpaper.
            if (key != null) {
                if (key.compareTo(getString(R.string.wallpaper_preferences_key)) == 0) {
                    LaunchHelpers.launchWallpaper();
                    result = true;
                }
            }
        }
        catch(Throwable t) {
            Stabilizer.getInstance().fatalException(t, this, 0);
        }

        return result;
    }
}
