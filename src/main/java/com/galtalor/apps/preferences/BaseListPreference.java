package com.galtalor.apps.preferences;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * Basic ListPreference. Used to simulate a click on a list preference
 * when requested by the launching intent.
 */
public class BaseListPreference extends ListPreference implements BasePreferenceActivity.PreferenceClickHandler {

    /**
     * Constructor used when the preference is inflated from XML.
     */
    public BaseListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseListPreference(Context context) {
        super(context);
    }

    /**
     * Opens the list's selection dialog as if the user had tapped the entry.
     */
    public void onClickPreference() {
        onClick();
    }
}
