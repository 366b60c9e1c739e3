package com.galtalor.apps.preferences;

import android.content.Context;
import android.preference.Preference;

/**
 * A preference row that shows an icon (set with setIcon) beside its title. It stores no value.
 */
public class IconPreference extends Preference {

    public IconPreference(Context context) {
        super(context);
        setPersistent(false);
    }
}
