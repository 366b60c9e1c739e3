package com.galtalor.apps.preferences;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.galtalor.R;
import com.galtalor.framework.util.AnalyticsUtil;
import com.galtalor.framework.util.Stabilizer;
import com.galtalor.framework.util.Util;
import com.galtalor.obsidian.util.XmlUtil;

import java.util.HashMap;

/**
 * WebPreferencesActivity is responsible for managing the Web Client settings, such
 * as whether sites are opened in the same panel or a new one, and the home page.
 */

public class WebPreferencesActivity extends BasePreferenceActivity implements Preference.OnPreferenceChangeListener, EditWebBrowserHomePageDialog.EditWebBrowserHomePageDialogListener {

    // Reference to the CheckboxPreference.
    private CheckBoxPreference mPageInNewPanel = null;

    // The page in new panel key.
    private String mPageInNewPanelKey = null;

    // Reference to the shared preferences.
    private SharedPreferences mSharedPreferences = null;

    /**
     * Mirrors the stored home page. It seeds the edit dialog and the summary, and only changes
     * once a URL is accepted.
     */
    private String mHomePage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try{
            // Forward to parent.
            super.onCreate(savedInstanceState);

            // Load the preferences.
            addPreferencesFromResource(R.xml.web_preferences);

            // Load the values.
            setTitle(getString(R.string.web_preferences_title));

            // Access the page in new panel preference.
            mPageInNewPanelKey = getString(R.string.web_preferences_page_in_new_panel_key);
            mPageInNewPanel = (CheckBoxPreference)findPreference(mPageInNewPanelKey);
            // Only the page-in-new-panel checkbox reports changes to onPreferenceChange.
            mPageInNewPanel.setOnPreferenceChangeListener(this);

            // Get access to the shared preferences.
            mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

            String prefHomePageKey = getString(R.string.web_preferences_home_page_key);
            String defaultHomePage = getString( R.string.web_link_default);

            // The default link is shown until the user saves a home page.
            mHomePage = mSharedPreferences.getString(prefHomePageKey, defaultHomePage);

            PreferenceScreen homePagePref = (PreferenceScreen)findPreference(prefHomePageKey);
            // The row shows the current URL as its summary, because it is a screen entry rather
            // than a value-holding preference.
            homePagePref.setSummary(mHomePage);
        }
        catch(Throwable t) {
            Stabilizer.getInstance().fatalException(t, this, 0);
        }
    }

    /**
     * Indicates that a preference has changed.
     * 
     * @param  preference the preference
     * @param  newValue the new value of the preference
     * @return a boolean reflecting whether we handled the change
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Always returns true, so the checkbox change is kept even if the analytics call throws.
        try {
            // Determine which preference caused the change.
            if (preference.getKey().equals(mPageInNewPanelKey)) {
                // Retrieve the title of the preference.
                String title = Util.getDefaultString(this, "web_preferences_page_in_new_panel_title");

                // Retrieve the new value of the preference.
                String name = "New pages in same panel";
                // A CheckBoxPreference passes a Boolean, so "true" means checked, meaning separate
                // panels.
                if (newValue.toString().equals("true")) {
                    name = "New pages in separate panels";
                }

                // Reflect the change in the analytics.
                HashMap<String, String> arguments = new HashMap<String, String>();
                // The event is keyed by the preference title, with the chosen mode as its value.
                arguments.put(title, name);
                AnalyticsUtil.trackEvent(this, "Preferences", arguments);
            }
        }
        catch(Throwable t) {
            Stabilizer.getInstance().fatalException(t, this, 0);
        }

        return true;
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        boolean result = false;
        
        try {
            String key = preference.getKey();
            // See if it's our widget.
            if (key != null) {
                // Returning true stops the home page row from being opened as a sub-screen. The
                // edit dialog is shown instead.
                if (key.compareTo(getString(R.string.web_preferences_home_page_key)) == 0) {
                    setHomePage();
                    result = true;
                }
            }
        }
        catch(Throwable t) {
            Stabilizer.getInstance().fatalException(t, this, 0);
        }

        return result;
    }



    private void setHomePage() {
        EditWebBrowserHomePageDialog editHomePageDialog = new EditWebBrowserHomePageDialog( this, mHomePage);
        editHomePageDialog.setEditWebBrowserHomePageDialogListener(this);
        editHomePageDialog.show();
    }

    @Override
    public void onSetHomePage(Dialog dialog, String homePage) {
        try {
            // Validate that we have a URL; the dialog stays open on invalid input.
            String newHomePage = homePage;

            // Returning here skips the dismiss at the end, so the dialog stays open for the user
            // to correct the entry.
            if (newHomePage == null || newHomePage.length() == 0) {
            	Util.showMessage(this, getResources().getString(R.string.web_preferences_home_page_empty));
            	return;
            }
            // A null result from getValidUrl means the text is rejected as a URL, which also keeps
            // the dialog open.
            if (XmlUtil.getValidUrl(newHomePage, true) == null) {
                Util.showMessage(this, getResources().getString(R.string.web_error_url));
                return;
            }
            else {
                // Store the home page.
                mHomePage = homePage;

                // Update the preference.
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                String key = getResources().getString(R.string.web_preferences_home_page_key);
                editor.putString(key, homePage);
                // commit() writes synchronously, before the summary is updated.
                editor.commit();

                String prefHomePageKey = getString(R.string.web_preferences_home_page_key);

                PreferenceScreen homePagePref = (PreferenceScreen)findPreference(prefHomePageKey);
                homePagePref.setSummary(mHomePage);
            }
        }
        catch(Throwable t) {
            // After a caught exception, execution continues and the dialog is still dismissed.
            Stabilizer.getInstance().fatalException(t, this, 0);
        }
        
        // Dismiss the dialog.
        dialog.dismiss();
    }
}
