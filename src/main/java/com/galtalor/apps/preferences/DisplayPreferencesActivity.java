package com.galtalor.apps.preferences;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.galtalor.R;
import com.galtalor.framework.util.Stabilizer;
import com.galtalor.framework.util.Util;

/**
 * DisplayPreferencesActivity class derives from BasePreferenceActivity and is used by Preferences that load
 * the display_preferences XML file. This class is used to add the contents of the display_preferences XML
 * file to the screen. It also responds to click events for the display preferences.
 */
public class DisplayPreferencesActivity extends BasePreferenceActivity implements 
EditButterflyStackPanelsDialog.EditButterflyStackPanelsDialogListener {

    private SharedPreferences mSharedPreferences = null;
    /**
     * The orientation list, whose changes go through prefChangeListener.
     */
    private ListPreference mListPreference = null;
    /**
     * Cached count, shown in the summary and given to the edit dialog as its starting value.
     */
    private int mCurrentPanelsCount;
    /**
     * The orientation in effect when the screen opened. New choices are compared against this
     * value.
     */
    private String mOrientationPreference = null;

    /**
     * Called when the activity is starting. This method is to initialize the activity.
     * The saved state/instance of the activity is retrieved from the Bundle.
     * Adds the display_preferences XML file to the screen and reads the current values.
     * @param savedInstanceState The saved state of the activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.display_preferences);
            setTitle(getString(R.string.display_preferences_title));

            mListPreference = (ListPreference)findPreference(getString(R.string.display_preferences_orientation_key));
            mListPreference.setOnPreferenceChangeListener(prefChangeListener);
            mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

            // Defaults to 7 when no count has been stored.
            mCurrentPanelsCount = (mSharedPreferences.getInt("display_preferences_stack_visible_panels_key", 7));
            // Defaults to "portrait" when no orientation has been stored.
            mOrientationPreference = (mSharedPreferences.getString("display_preferences_orientation_key", "portrait"));

            String visibleChildren = getString(R.string.display_preferences_stack_visible_panels_key);
            // Get the visible stack panels preference
            PreferenceScreen stackDepth = (PreferenceScreen)findPreference(visibleChildren);
            // For example, a summary text of "Visible panels" and a count of 7 give "Visible
            // panels 7".
            stackDepth.setSummary(getString(R.string.display_preferences_stack_visible_panels_summary) + " " + mCurrentPanelsCount);

        } catch (Throwable t) {
            Stabilizer.getInstance().fatalException(t, this, 0);
        }
    }

    /**
     * Implemenation of the preference changed event when the user changes the orientation.
     * The user is asked whether to restart the Claystone application.
     */
    Preference.OnPreferenceChangeListener prefChangeListener = new Preference.OnPreferenceChangeListener() {

        public boolean onPreferenceChange(Preference pf, Object newValue) {

            String newPrefValue = (String)newValue;
            // Returning true lets the ListPreference save the new value. Choosing the opening
            // value again also returns true, so it is saved, but no dialog appears.
            if(newPrefValue.compareTo(mOrientationPreference) != 0) {
                // The dialog is shown without waiting for an answer, so the value is saved whether
                // the user then says Yes or No.
                changeOrientation();
                return true;
            }

            return true;

        }
    };


    /**
     * Listen for click events on this preference screen. There is only one preference being listened
     * to on this panel: the number of visible stack panels. This preference when clicked on opens the
     * dialog for editing the number of visible stack panels.
     * @param preferenceScreen The preference screen clicked
     * @param preference The actual preference clicked
     * @return boolean always false
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        String preferenceKey = null;

        try {
            preferenceKey = preference.getKey();

            if(preferenceKey != null)
            {
                if (preferenceKey.compareTo(getString(R.string.display_preferences_stack_visible_panels_key)) == 0) {

                    // The allowed range comes from string resources parsed with Util.parseInteger.
                    int min = Util.parseInteger(getResources().getString(R.string.display_preferences_stack_visible_panels_min));
                    int max = Util.parseInteger(getResources().getString(R.string.display_preferences_stack_visible_panels_max));
                    // The dialog starts at the cached count and is limited to min through max.
                    EditButterflyStackPanelsDialog editButterflyStackPanelsDialog = new EditButterflyStackPanelsDialog(this, mCurrentPanelsCount, min, max);
                    editButterflyStackPanelsDialog.setEditButterflyStackPanelsDialogListener(this);
                    editButterflyStackPanelsDialog.show();

                } 
            }
        } catch (Throwable t) {
            Stabilizer.getInstance().fatalException(t, this, 0);
        }
        // Always false, so default click handling still runs for every preference.
        return false;
    }

    /** Method to display a dialog asking the user if he wants to restart. If the 
     *  response is yes, then restart Claystone. The method is used to change orientation
     *  of the Claystone Application.
     */
    private void changeOrientation() {
        // Ask the user if he wants to restart Claystone
        try {
            AlertDialog.Builder alertbox = new AlertDialog.Builder(this);

            alertbox.setMessage(getResources().getString(R.string.display_preference_restart_warning));
            // set a positive/yes button and create a listener
            alertbox.setPositiveButton(getResources().getString(R.string.filesystemdialog_button_yes), new DialogInterface.OnClickListener() {
                // do something when the button is clicked
                public void onClick(DialogInterface arg0, int arg1) {
                    // The restart happens only on Yes, after the new orientation was already
                    // saved.
                    Util.restartClaystone(DisplayPreferencesActivity.this);
                }
            });

            // set a negative/no button and create a listener
            alertbox.setNegativeButton(getResources().getString(R.string.text_no), new DialogInterface.OnClickListener() {
                // do something when the button is clicked
                public void onClick(DialogInterface arg0, int arg1) {
                    // The new orientation stays saved, but Claystone is not restarted.
                    arg0.cancel();
                }
            });


            // display box
            alertbox.show();
        } catch (Throwable t) {
            Stabilizer.getInstance().fatalException(t, this, 0);
        }

    }

    /**
     * Event notification if the number of visible panels in the stack has been edited.
     */
    @Override
    public void onStackPanelsEdited(Dialog dialog, int currentPanelsCount) {
        try {
            // The cache is updated first, so the summary and the next dialog both use the new
            // count.
            mCurrentPanelsCount = currentPanelsCount;

            SharedPreferences.Editor editor = mSharedPreferences.edit();
            String visiblePanelsKey = (getResources().getString(R.string.display_preferences_stack_visible_panels_key));
            editor.putInt(visiblePanelsKey, mCurrentPanelsCount);
            // commit writes synchronously before the summary is refreshed.
            editor.commit();

            String visibleChildren = getString(R.string.display_preferences_stack_visible_panels_key);
            // Get the visible stack panels preference
            PreferenceScreen stackDepth = (PreferenceScreen)findPreference(visibleChildren);
            stackDepth.setSummary(getString(R.string.display_preferences_stack_visible_panels_summary) + " " + mCurrentPanelsCount);
            // The dialog is dismissed only after the value is stored and shown. A failure earlier
            // in this method leaves it open.
            dialog.dismiss();
        } catch (Throwable t) {
            Stabilizer.getInstance().fatalException(t, this, 0);
        }

    }
}
