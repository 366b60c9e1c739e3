/*
 * Loads the app's display and animation settings from the default shared preferences into public
 * static fields that other code reads directly. getInstance lazily creates the single instance.
 * Its constructor registers the instance as a change listener and loads every value once, and each
 * later change reloads them all through update. destroy unregisters the listener. The camera and
 * spacing values are not read from preferences; update derives them from the vertical-layout flag.
 */
package com.galtalor.framework.main;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galtalor.framework.util.Util;

public class Prefs implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static Prefs _instance = null;

    /**
     * Creates the instance on first call, so MainActivity.getInstance() must already return an
     * activity, because the constructor reads preferences through it.
     */
    public static Prefs getInstance() {
        if ( _instance == null ) {
            _instance = new Prefs();
        }
        return _instance;
    }

    /**
     * These fields are set by update; the initializers here only hold until the constructor's
     * first load.
     */
    public static boolean mShowBackdrop = false;
    public static boolean mFog;
    public static boolean mShowDistantPanels = false;
    public static int mMaxPanelsShownPerStack;
    public static float mReflectionAlpha;
    public static boolean mShowReflections;
    public static boolean mVertifly = false;

    /**
     * update always overwrites these, picking one of two fixed sets according to mVertifly.
     */
    public static float mButterflyCamX = 0;
    public static float mButterflyCamY = 0;
    public static float mButterflyCamZ = 0;
    public static float mButterflyLookAtOffsetX = 0;
    public static float mButterflyLookAtOffsetY = 0;
    public static float mButterflyLookAtOffsetZ = 0;
    public static float mStackPanelSeparation = 0;
    public static float mStackGutterFactor = 0;

    /**
     * In each family the value named fastest is the smallest and slowest the largest, e.g. stack
     * 1.5 < 5.0 < 10.0, so a lower number is labelled faster. Only the standard values are used
     * here, as defaults.
     */
    public static final float STANDARD_STACK_SPEED = 5.0f;
    public static final float FASTEST_STACK_SPEED = 1.5f;
    public static final float SLOWEST_STACK_SPEED = 10.0f;

    public static final float STANDARD_PANEL_SPEED = 3.5f;
    public static final float FASTEST_PANEL_SPEED = 1.5f;
    public static final float SLOWEST_PANEL_SPEED = 6.0f;

    public static final float STANDARD_SWIPE_SPEED = 4.0f;
    public static final float FASTEST_SWIPE_SPEED = 2.0f;
    public static final float SLOWEST_SWIPE_SPEED = 7.0f;

    public static float mPanelSpeed;
    public static float mStackSpeed;
    public static float mSwipeSpeed;

    private Prefs() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( MainActivity.getInstance() );
        // Registering before the first update means any change after this point reaches
        // onSharedPreferenceChanged.
        prefs.registerOnSharedPreferenceChangeListener( this );
        update( prefs );
    }

    // ### public methods

    public void onSharedPreferenceChanged( SharedPreferences aPrefs, String aKey ) {
        // Every field is reloaded, whichever key changed.
        update( aPrefs );
    }

    public void destroy() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( MainActivity.getInstance() );
        prefs.unregisterOnSharedPreferenceChangeListener( this );
    }

    // ### private methods

    private void update( SharedPreferences aPrefs ) {
        // A ClassCastException from a getter whose key holds another type stops the load there:
        // fields assigned before it keep their new values, and later ones keep their previous
        // values.
        try {
            // Speeds are stored as strings, so the default is the standard constant written as
            // text, e.g. "5.0", which Util.parseFloat then reads back.
            mStackSpeed = Util.parseFloat( aPrefs.getString( "stack_speed_pref", Float.toString( STANDARD_STACK_SPEED ) ) );
            mPanelSpeed = Util.parseFloat( aPrefs.getString( "panel_speed_pref", Float.toString( STANDARD_PANEL_SPEED ) ) );
            mSwipeSpeed = Util.parseFloat( aPrefs.getString( "swipe_speed_pref", Float.toString( STANDARD_SWIPE_SPEED ) ) );

            mShowDistantPanels = aPrefs.getBoolean( "show_distant_panels", false );

            mShowReflections = aPrefs.getBoolean( "display_preferences_reflections_key", true );
            mFog = aPrefs.getBoolean( "display_preferences_fog_key", true );
            mShowBackdrop = aPrefs.getBoolean( "display_preferences_backdrop_key", false );
            mMaxPanelsShownPerStack = aPrefs.getInt( "display_preferences_stack_visible_panels_key", 7 );

            mVertifly = aPrefs.getBoolean( "display_preferences_vertical_layout_key", true );
            // In the butterfly layout each look-at offset negates its camera coordinate, so camera
            // plus offset is 0 on all three axes.
            if ( !mVertifly ) {
                // butterfly layout
                mButterflyCamX = 0.9f;
                mButterflyCamY = 0.9f;
                mButterflyCamZ = 2.6f;
                mButterflyLookAtOffsetX = -mButterflyCamX;
                mButterflyLookAtOffsetY = -mButterflyCamY;
                mButterflyLookAtOffsetZ = -mButterflyCamZ;
            } else {
                // vertifly layout
                mButterflyCamX = 0.83f;
                mButterflyCamY = 0.9f;
                mButterflyCamZ = 3.05f;
                // Here X does not mirror the camera: 0.83 + -1.03 gives -0.2, while Y and Z still
                // cancel to 0.
                mButterflyLookAtOffsetX = -1.03f;
                mButterflyLookAtOffsetY = -mButterflyCamY;
                mButterflyLookAtOffsetZ = -mButterflyCamZ;
            }
            mReflectionAlpha = 1.0f;

            mStackGutterFactor = 0.3f;
            // The butterfly layout spaces panels twice as far apart as the vertical layout (2.0
            // versus 1.0).
            if ( !mVertifly ) {
                mStackPanelSeparation = 2.0f;
            } else {
                mStackPanelSeparation = 1.0f;
            }
        }
        catch ( ClassCastException e ) {
            Util.logE( "Prefs.onSharedPreferenceChanged - ClassCastException: " + e.getMessage() );
        }
        catch ( java.lang.OutOfMemoryError oe ) {
            Util.logMEME( "Prefs.onSharedPreferenceChanged - OutOfMemoryError - " + oe.getMessage() );
        }
    }
}
