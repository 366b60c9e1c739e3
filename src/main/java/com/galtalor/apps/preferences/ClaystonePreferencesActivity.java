package com.galtalor.apps.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.TextUtils;

import com.galtalor.R;
import com.galtalor.framework.util.ShareUtil;
import com.galtalor.framework.util.Stabilizer;
import com.galtalor.framework.util.Util;

/**
 * ClaystonePreferencesActivity class derives from BasePreferenceActivity and is used by Preferences that load
 * the preferences XML file. This class is used to add the contents of the preferences XML
 * file to the screen. It also responds to click events for the premium preference.
 */
public class ClaystonePreferencesActivity extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
    /**
     * Shared-preference key. When it is stored as true, this open activity finishes itself.
     */
    public static final String DESTROY_KEY = "destroyKey";

    private SharedPreferences mSharedPreferences = null;
    /**
     * Stays null if the XML lacks the main key. In that case the premium entry is never added or
     * removed.
     */
    private PreferenceScreen mMainPreferenceScreen = null;
    /**
     * Non-null only while the premium entry is on the main screen.
     */
    private IconPreference mPremiumPreference = null;


    
    /**
     * Called when the activity is starting. This method is to initialize the activity.
     * The saved state/instance of the activity is retrieved from the Bundle.
     * Adds the preferences XML file to the screen and adds or removes the premium preference.
     * @param savedInstanceState The saved state of the activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            // Must come before findPreference below, which searches the loaded XML.
            addPreferencesFromResource(R.xml.preferences);
            
            // Get access to the shared preferences to be able to read the values
            mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

            // Register to be notified of preference changes
            PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

            String mainPreferencesKey = getResources().getString(R.string.main_preferences_key);
            mMainPreferenceScreen = (PreferenceScreen)findPreference(mainPreferencesKey);
            // Premium users lose the upgrade entry, and other users get it added.
            boolean isPremium = Util.isPremium(getApplicationContext());
            //If premium, remove Premium option in Preferences
            if(isPremium)
            {
                removePremiumPreference();
            }
            else
            {
                addPremiumPreference();
            }
        } catch (Throwable t) {
            Stabilizer.getInstance().fatalException(t, this, 0);
        }
    }


    private void addPremiumPreference()
    {
        // The null check on mPremiumPreference keeps the entry from being added twice.
        if(mMainPreferenceScreen != null & mPremiumPreference == null)
        {
            mPremiumPreference = new IconPreference(this); 
            mPremiumPreference.setKey(getResources().getString(R.string.premium_preferences_key));
            mPremiumPreference.setTitle(getResources().getString(R.string.premium_preferences_title));
            mPremiumPreference.setIcon(getResources().getDrawable(R.drawable.preferences_premium));
            mMainPreferenceScreen.addPreference(mPremiumPreference);
            // An order of -1 sorts before entries added in sequence from XML, which are numbered
            // from 0 upward, so it is listed first.
            mPremiumPreference.setOrder(-1);
        }
    }
    
    private void removePremiumPreference()
    {
        if(mMainPreferenceScreen != null)
        {
            if(mPremiumPreference != null)
            {
                mMainPreferenceScreen.removePreference(mPremiumPreference);
            }
            // Cleared even when it was already null, so a later add builds a fresh entry.
            mPremiumPreference = null;
        }
    }
    /**
     * Called when activity is finished. This method is used to clean up resources that the activity
     * has allocated. If the activity is for some reason killed by the system before this method is called,
     * then none of the code in this method will get executed.
     * Unregisters the preference change listener.
     */
    @Override
    public void onDestroy() {

        try {
            // Pairs with the registration in onCreate. Without it, the store would keep a
            // reference to the finished activity.
            PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        } catch (Throwable t) {
            Stabilizer.getInstance().fatalException(t, this, 0);
        }
        // Runs outside the try block, so the base class still ends the analytics session.
        super.onDestroy();

    }

    /**
     * Listen for click events on this preference screen. Handles the premium preference.
     * @param preferenceScreen The preference screen clicked
     * @param preference The actual preference clicked
     * @return boolean returns true if event was handled, false otherwise
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        boolean success = false;
        try {
            String preferenceKey = preference.getKey();
            if(preferenceKey != null)
            {
                if (preferenceKey.compareTo(getString(R.string.premium_preferences_key)) == 0) {
                    ShareUtil.getClaystonePremium(this);
                    success = true;
                }
            }
        } catch (Throwable t) {
            Stabilizer.getInstance().fatalException(t, this, 0);
        }
        return success;
    }


    /**
     * Listener is notified when the users changes values in the saved preferences.
     * @param sharedPreferences The shared preferences that changed
     * @param key The key that was changed.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        try {
            // Only DESTROY_KEY is handled, and every other change is ignored.
            if (key != null && TextUtils.equals(key, DESTROY_KEY)) {
                    // Reads through the cached default store, which is the same store that was
                    // registered in onCreate.
                    boolean restart = mSharedPreferences.getBoolean(DESTROY_KEY, false);
                    if (restart) {
                        // Writing false for the key does not close the screen.
                        this.finish();
                    }
                }
            } catch (Throwable t) {
                Stabilizer.getInstance().fatalException(t, this, 0);
            }
        }
}
