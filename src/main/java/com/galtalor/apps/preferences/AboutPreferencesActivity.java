package com.galtalor.apps.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.galtalor.R;
import com.galtalor.framework.util.ShareUtil;
import com.galtalor.framework.util.Stabilizer;
import com.galtalor.framework.util.Util;

/**
 * AboutPreferencesActivity class derives from BasePreferenceActivity and is used by Preferences that load
 * the about_preferences XML file. This class is used to add the contents of the about_preferences XML
 * file to the screen. It also responds to click events for the About preferences.
 */
public class AboutPreferencesActivity extends BasePreferenceActivity {

    /**
     * Read by updateVersionDescription, so it must be assigned in onCreate before that method
     * runs.
     */
    private SharedPreferences mSharedPreferences = null;

    /**
     * Called when the activity is starting. This method is to initialize the activity.
     * The saved state/instance of the activity is retrieved from the Bundle.
     * Adds the about_preferences XML file to the screen and sets the title.
     * @param savedInstanceState The saved state of the activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.about_preferences);
            setTitle(getResources().getString(R.string.text_about) + " " + getResources().getString(R.string.text_claystone));
            // Must be set before updateVersionDescription is called below, since that method reads
            // from it.
            mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            boolean isPremium = Util.isPremium(getApplicationContext());
            
            //If premium, show the premium flag in the version description
            if(isPremium) {
            	// Called only when Util.isPremium is true. Otherwise the version summary stays as
            	// the XML defines it.
            	updateVersionDescription();
            }
        } catch (Throwable t) {
            // Any failure during setup, including a missing resource, goes to Stabilizer and does
            // not propagate.
            Stabilizer.getInstance().fatalException(t, this, 0);
        }
    }


    /**
     * Listen for click events on this preference screen. Handles the feedback, rate, share
     * and user guide preferences.
     * @param preferenceScreen The preference screen clicked
     * @param preference The actual preference clicked
     * @return boolean returns true if event was handled, false otherwise
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        boolean success = false;
        try {
            String preferenceKey = preference.getKey();

            // A preference without a key is ignored, and the method returns false.
            if(preferenceKey != null)
            {
                // compareTo returning 0 means an exact, case-sensitive match with the key
                // resource.
                if (preferenceKey.compareTo(getString(R.string.feedback_preference_key)) == 0) {
                    // The subject is part1, version and part2 joined by single spaces. For
                    // example, "A", "1.0" and "B" give "A 1.0 B".
                    ShareUtil.sendFeedback(this, 
                                           new String[] { getString(R.string.feedback_email_address) },
                                           getString(R.string.feedback_email_subject_part1) + " " + getString(R.string.app_svnversion) +  " " + getString(R.string.feedback_email_subject_part2), 
                                           getString(R.string.feedback_email_client_chooser));
                    success = true;
                } else if (preferenceKey.compareTo(getString(R.string.rate_preference_key)) == 0) {
                    ShareUtil.rateClaystone(this);
                    success = true;
                } else if (preferenceKey.compareTo(getString(R.string.share_preference_key)) == 0) {
                    ShareUtil.shareClaystone(this);
                    success = true;
                } else if (preferenceKey.compareTo(getString(R.string.user_guide_preference_key)) == 0) {
                    ShareUtil.launchUserGuide(this);
                    success = true;
                } 
            }
        } catch (Throwable t) {
            Stabilizer.getInstance().fatalException(t, this, 0);
        }
        // False for unmatched or null keys, and also when an exception was caught.
        return success;
    }


    /**
     * Method to adjust version information, appending the premium flag if the premium preference is set.
     *
     */
    private void updateVersionDescription() {
        // Defaults to false when the value was never stored. In that case the summary is the
        // version alone.
        boolean isPremium = mSharedPreferences.getBoolean(getResources().getString(R.string.premium_preferences_key), false);
        // Get the version preference
        PreferenceScreen version = (PreferenceScreen)findPreference(getResources().getString(R.string.version_preference_key));
        String versionDescription = getResources().getString(R.string.app_svnversion);
        
        // For example, a version of "2.1" and a flag of "Premium" give the summary "2.1 Premium".
        if(isPremium) {
        	versionDescription += " ";
        	versionDescription += getResources().getString(R.string.premium_flag);
        }
        
        version.setSummary(versionDescription);
    }
    
    
}
