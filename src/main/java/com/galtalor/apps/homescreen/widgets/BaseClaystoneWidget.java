/*
 * A RelativeLayout base for home-screen widgets that holds a HomeScreenItemInfo and listens for
 * changes to the default shared preferences. It registers that listener in the constructor and
 * removes it only in destroy(), so destroy() must be called when a widget is discarded. Child
 * views that use this widget as their long-click listener pass long presses up to the widget
 * itself.
 */
package com.galtalor.apps.homescreen.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.galtalor.apps.homescreen.HomeScreenItemInfo;

public class BaseClaystoneWidget extends RelativeLayout implements View.OnLongClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener {
    protected HomeScreenItemInfo mWidgetItemInfo = null;
    protected SharedPreferences mSharedPreferences = null;

    public BaseClaystoneWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The listener stays registered from here until destroy() unregisters it.
        mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    public void destroy() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    public HomeScreenItemInfo getWidgetItemInfo() {
        return mWidgetItemInfo;
    }

    public void setWidgetItemInfo( HomeScreenItemInfo info) {
        mWidgetItemInfo = info;
    }
    
    /**
     * Propagate long click events from inside the widget to the main container,
     * which handles the actual long click.
     */
    public boolean onLongClick(View v) {
        // performLongClick runs this widget's own long-click listener, so a long press on any
        // child is handled as a long press on the whole widget.
        return performLongClick();
    }


    /**
     * Empty by default; subclasses override it to react to the preference keys they care about.
     */
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {}
}
