package com.galtalor.apps.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.galtalor.framework.util.AnalyticsUtil;
import com.galtalor.framework.util.Stabilizer;
import com.galtalor.framework.util.Util;

import java.util.HashMap;

/**
 * BasePreferenceActivity class derives from PreferenceActivity and provides several methods common across all 
 * Preference Activities.
 */
public class BasePreferenceActivity extends PreferenceActivity {
    /**
     * Intent extra whose string value is the key of a preference to click once the XML is loaded.
     */
    public static final String CLICK_PREFERENCE = "clickPreference";

    /**
     * Called when the activity is starting. This method is to initialize the activity.
     * The saved state/instance of the activity is retrieved from the Bundle.
     * Starts the analytics session.
     * @param savedInstanceState The saved state of the activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // The matching endSession call is made in onDestroy.
            AnalyticsUtil.startSession(this, "Preferences");
        } catch (Throwable t) {
            Stabilizer.getInstance().fatalException(t, this, 0);
        }
    }

    /**
     * This method is overridden to simulate a preference click. 
     * If the launching intent names a preference key in its extras and that
     * preference implements the PreferenceClickHandler
     * interface, then cast the preference and call the onClickPreference method
     * @param preferencesResId
     */    
    @Override
    public void addPreferencesFromResource(int preferencesResId) {
        // Preferences must be added before the lookup, or findPreference cannot find the requested
        // key.
        super.addPreferencesFromResource(preferencesResId);
        try {
            Intent intent = getIntent();
            Bundle b = intent.getExtras();
            if (b != null) {
                String key = b.getString(CLICK_PREFERENCE);
                // A null or empty value means no simulated click.
                if (key != null && key.length() > 0) {
                    // A missing key yields null and does nothing. A preference that does not
                    // implement the interface fails the cast, and only a log line is written.
                    PreferenceClickHandler pref = (PreferenceClickHandler) getPreferenceScreen().findPreference(key);
                    if (pref != null) {
                        pref.onClickPreference();
                    }
                }
            }
        } catch (Exception e) {
            Util.logPM("BasePreferenceActivity.addPreferencesFromResource - Preference does not implement interface.");
        }
    }


    /**
     * Called when activity is finished. This method is used to clean up resources that the activity
     * has allocated. If the activity is for some reason killed by the system before this method is called,
     * then none of the code in this method will get executed.
     * Ends the analytics session.
     */
    @Override
    protected void onDestroy() {
        // End the analytics session
        try {
            // Each step has its own try block, so a failure while ending analytics still lets
            // super.onDestroy run.
            AnalyticsUtil.endSession(this);
        } catch (OutOfMemoryError oe) {
            // Out-of-memory errors are routed apart from other throwables.
            Stabilizer.getInstance().memoryError(oe, null);
        } catch (Throwable t) {
            Stabilizer.getInstance().report(t);
        }

        try {
            super.onDestroy();
        } catch (OutOfMemoryError oe) {
            Stabilizer.getInstance().memoryError(oe, null);
        } catch (Throwable t) {
            Stabilizer.getInstance().report(t);
        }
    }

    /**
     * Tracks a "Preferences" analytics event whose one argument is name = value.
     */
    protected void trackEvent(String name, String value) {
        HashMap<String, String> arguments = new HashMap<String, String>();
        arguments.put(name, value);
        AnalyticsUtil.trackEvent(this, "Preferences", arguments);
    }

    /**
     * Interface implemented by preferences that can be clicked programmatically
     * when the Preference Activity is launched.
     */
    public interface PreferenceClickHandler {
        void onClickPreference();
    }
    
}
