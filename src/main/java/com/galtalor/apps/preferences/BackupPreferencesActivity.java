package com.galtalor.apps.preferences;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.galtalor.R;
import com.galtalor.framework.util.ClaystoneDatabaseHelper;
import com.galtalor.framework.util.Stabilizer;
import com.galtalor.framework.util.Util;

/**
 * BackupPreferencesActivity class derives from BasePreferenceActivity and is used by Preferences that load
 * the backup_preferences XML file. This class is used to add the contents of the backup_preferences XML
 * file to the screen.
 * It also responds to click events for the Backup preferences.
 */
public class BackupPreferencesActivity extends BasePreferenceActivity {
    /**
     * Called when the activity is starting. This method is to initialize the activity.
     * The saved state/instance of the activity is retrieved from the Bundle.
     * Adds the backup_preferences XML file to the screen and sets the title.
     * @param savedInstanceState The saved state of the activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.backup_preferences);
            setTitle(getResources().getString(R.string.backup_preference_title));
        } catch (Throwable t) {
            Stabilizer.getInstance().fatalException(t, this, 0);
        }
    }



    /**
     * Listener for click events on preferences. Starts a backup or a restore
     * depending on the title of the clicked preference.
     * @param preferenceScreen The preference screen clicked
     * @param preference The actual preference clicked
     * @return boolean returns true if event handled, false otherwise
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        boolean success = false;

        try {
            // Clicks are matched by displayed title, not by key, so the XML titles must equal the
            // backup and restore title strings exactly. A title that is not a String ends in the
            // catch block.
            String preferenceTitle = (String)preference.getTitle();
            if(preferenceTitle != null)
            {
                if (preferenceTitle.compareTo(getResources().getString(R.string.backup_configuration_title)) == 0) {
                    backup();
                    success = true;
                } else if (preferenceTitle.compareTo(getResources().getString(R.string.restore_configuration_title)) == 0) {
                    restore();
                    success = true;
                }
            }

        } catch (Throwable t) {
            Stabilizer.getInstance().fatalException(t, this, 0);
        }

        // True as soon as backup or restore was started, even while its confirmation dialog is
        // still open.
        return success;

    }


    /** Method to perform the backup. If a backup already exists, the user is asked
      * to confirm overwriting it first.
      */
    private void backup() {
        try {
            // Backup and restore use the same folder and file names, so a restore reads what a
            // backup wrote.
            final ClaystoneDatabaseHelper helper = ClaystoneDatabaseHelper.getInstance();
            final String folderName = getResources().getString(R.string.text_claystone);
            final String fileName = getResources().getString(R.string.backup_configuration_file);

            // When a backup already exists, nothing is written until the user answers Yes.
            // Answering No leaves the old file untouched.
            if (helper.doesBackupExist(folderName, fileName)) {
                AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
                alertbox.setMessage(getResources().getString(R.string.backup_overwrite_warning));
                // set a positive/yes button and create a listener
                alertbox.setPositiveButton(getResources().getString(R.string.filesystemdialog_button_yes), new DialogInterface.OnClickListener() {

                    // do something when the button is clicked
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Runs from the dialog after backup() has already returned.
                        helper.backupDatabase(folderName, fileName);
                        return;
                    }
                });

                // set a negative/no button and create a listener
                alertbox.setNegativeButton(getResources().getString(R.string.text_no), new DialogInterface.OnClickListener() {                  
                    // do something when the button is clicked
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Dismisses the dialog without writing anything.
                        arg0.cancel();
                    }
                });
                
                alertbox.show();
            } else {
                // When no backup exists yet, it is written immediately without asking.
                helper.backupDatabase(folderName, fileName);
            }

        } catch (Throwable t) {
            Stabilizer.getInstance().fatalException(t, this, 0);
        }


    }

    /** Method to restore the database from backup. The method restarts Claystone
      * if the restore is successful.
      */
    private void restore() {
        try {
            final ClaystoneDatabaseHelper helper = ClaystoneDatabaseHelper.getInstance();
            final String folderName = getResources().getString(R.string.text_claystone);
            final String fileName = getResources().getString(R.string.backup_configuration_file);

            // When there is no backup file, only a message is shown and nothing is restored.
            if(!helper.doesBackupExist(folderName, fileName)) {
                Util.showMessage(getApplicationContext(), getResources().getString(R.string.restore_file_notfound));
            } else {
                AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
                alertbox.setMessage(getResources().getString(R.string.restore_configuration_warning));
                alertbox.setPositiveButton(getResources().getString(R.string.filesystemdialog_button_yes), new DialogInterface.OnClickListener() {

                    // do something when the button is clicked
                    public void onClick(DialogInterface dialog, int which) {
                        // Restarts only when restoreDatabase reports success. On false, the
                        // activity stays open as it is.
                        if(helper.restoreDatabase(folderName, fileName)) {
                            Util.restartClaystone(BackupPreferencesActivity.this);
                        }
                        return;
                    }
                });

                // set a negative/no button and create a listener
                alertbox.setNegativeButton(getResources().getString(R.string.text_no), new DialogInterface.OnClickListener() {

                    // do something when the button is clicked
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Dismisses the dialog, and the database is left unchanged.
                        arg0.cancel();
                    }
                });
                
                alertbox.show();

            }
                
        } catch (Throwable t) {
            Stabilizer.getInstance().fatalException(t, this, 0);
        }


    }



}
