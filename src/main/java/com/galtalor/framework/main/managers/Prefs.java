/*
 * Enum singleton that copies shared preferences into static fields read elsewhere for speed,
 * display and camera settings. Creating INSTANCE requires MainActivity.getInstance() to exist: it
 * registers as a listener on that activity's default preferences and loads every value through
 * update. Any later change reloads all values. Each update ends with onSurfaceChanged, which sets
 * camera, look-at and spacing values by orientation and is public so it can be rerun on surface
 * changes. onDestroy and destroy both unregister the listener.
 */
package com.galtalor.framework.main.managers;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;

import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.gl.Desktop;
import com.galtalor.framework.util.Util;

public enum Prefs implements SharedPreferences.OnSharedPreferenceChangeListener
{
	INSTANCE;
	
	/**
	 * Smaller values mean faster motion; each FASTEST to SLOWEST pair bounds its setting, and the
	 * STANDARD value is the default when the preference is absent.
	 */
	public static final float FASTEST_STACK_SPEED   = 1.5f;
	public static final float FASTEST_PANEL_SPEED   = 1.5f;
	public static final float FASTEST_SWIPE_SPEED   = 2.0f;
	public static final float STANDARD_STACK_SPEED  = 5.0f;
	public static final float STANDARD_PANEL_SPEED  = 3.5f;
	public static final float STANDARD_SWIPE_SPEED  = 4.0f;
	public static final float SLOWEST_STACK_SPEED   = 10.0f;
	public static final float SLOWEST_PANEL_SPEED   = 6.0f;
	public static final float SLOWEST_SWIPE_SPEED   = 7.0f;
	
	// All Settings...
	
	public static Desktop.State mStartupState;
	
	public static int mMaxPanelsShownPerStack; // How many panels to show per stack.
	
	public static float mStackSpeed; // 1.5f to 10.0f
	
	public static float mPanelSpeed; // 1.5f to 6.0f
	
	public static float mSwipeSpeed; // 2.0f to 7.0f
	
	public static float mButterflyCamX;
	public static float mButterflyCamY; // Fixed at 0.9f.
	public static float mButterflyCamZ;
	
	public static float mButterflyLookAtOffsetX; // Offset from camera in each axis.
	public static float mButterflyLookAtOffsetY;
	public static float mButterflyLookAtOffsetZ;
	
	public static boolean mShowBackdrop;
	
	public static boolean mShowReflections;
	public static boolean mShowDistantPanels;
	public static float   mReflectionAlpha;
	
	public static boolean mFog;
	
	public static float mStackGutterFactor;
	public static float mStackPanelSeparation;
	
	/**
	 * Holds an ActivityInfo screen orientation constant, not the stored preference string.
	 */
	public static int mOrientation;

	public static boolean mStartupGooglePlay;
	
	/*************
	 * Construct *
	 *************/
	
	private Prefs()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance());
		
		// SharedPreferences holds listeners weakly, but the enum constant stays strongly
		// reachable, so registration survives.
		prefs.registerOnSharedPreferenceChangeListener(this);
		
		update(prefs);
	}
	
	/***********
	 * Methods *
	 ***********/
	
	public static void onDestroy()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance());
		// Matches destroy except for this null check.
		if (prefs != null)
		{
			prefs.unregisterOnSharedPreferenceChangeListener(Prefs.INSTANCE);
		}
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
	{
		// The changed key is ignored; every field is reloaded.
		INSTANCE.update(prefs);
	}
	
	public static void destroy()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance());
		prefs.unregisterOnSharedPreferenceChangeListener(Prefs.INSTANCE);
	}
	
	public static void onSurfaceChanged()
	{
		// Portrait values are used while the desktop does not yet exist.
		boolean isLandscape = false;
        if(MainActivity.getInstance().getDesktop() != null) {
        	isLandscape = MainActivity.getInstance().getDesktop().mLandscape;
        }
		
		if (isLandscape)
		{
			mButterflyCamX = 1.50f;
			mButterflyCamY = 0.9f;
			mButterflyCamZ = 2.50f;
			
			// The negated camera position aims the camera at the origin: (1.5, 0.9, 2.5) + (-1.5,
			// -0.9, -2.5) = (0, 0, 0).
			mButterflyLookAtOffsetX = -mButterflyCamX;
			mButterflyLookAtOffsetY = -mButterflyCamY;
			mButterflyLookAtOffsetZ = -mButterflyCamZ;
			
			mReflectionAlpha = 1.0f;
			
			mStackGutterFactor = 0.3f;
			mStackPanelSeparation = 1.0f;
		}
		else
		{
			mButterflyCamX = 0.83f;
			mButterflyCamY = 0.9f;
			mButterflyCamZ = 3.05f;
			
			// Unlike landscape, the X offset is not -0.83, so the portrait target is x = 0.83 -
			// 1.03 = -0.2, with y and z at 0.
			mButterflyLookAtOffsetX = -1.03f;
			mButterflyLookAtOffsetY = -mButterflyCamY;
			mButterflyLookAtOffsetZ = -mButterflyCamZ;
			
			// Reflection alpha, gutter factor and panel separation are the same in both
			// orientations.
			mReflectionAlpha = 1.0f;
			
			mStackGutterFactor = 0.3f;
			mStackPanelSeparation = 1.0f;
		}
	}
	
	/**
	 * Method used to update all the shared Preference Settings
	 */
	@SuppressWarnings("boxing")
	private void update(SharedPreferences prefs)
	{
		try
		{
			// Handle options that have an underlying float value
			mStackSpeed = Util.parseFloat(prefs.getString("stack_speed_pref", Float.toString(STANDARD_STACK_SPEED)));
			// Speeds are stored as strings and parsed; a missing key falls back to the standard
			// constant's string, e.g. "3.5".
			mPanelSpeed = Util.parseFloat(prefs.getString("panel_speed_pref", Float.toString(STANDARD_PANEL_SPEED)));
			mSwipeSpeed = Util.parseFloat(prefs.getString("swipe_speed_pref", Float.toString(STANDARD_SWIPE_SPEED)));
			
			// Enable/Disable Distant Panels?
			mShowDistantPanels = prefs.getBoolean("show_distant_panels", false);
			
			// Enable/Disable Reflections?
			mShowReflections = prefs.getBoolean("display_preferences_reflections_key", true);
			
			mFog = prefs.getBoolean("display_preferences_fog_key", true);
			
			// Enable/Disable Backdrop?
			mShowBackdrop = prefs.getBoolean("display_preferences_backdrop_key", false);
			
			// How many Panels to show per Stack?
			mMaxPanelsShownPerStack = prefs.getInt("display_preferences_stack_visible_panels_key", 7);
			
			// Any stored value other than exactly "landscape" gives portrait.
			mOrientation = prefs.getString("display_preferences_orientation_key", "portrait").equals("landscape") ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
					: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			
			// startup state is always Butterfly
			mStartupState = Desktop.State.BUTTERFLY;

			// startup Launch Google Play ?
			mStartupGooglePlay = prefs.getBoolean("display_preferences_google_play_key", true);
			
			// Make any updates to properties that are dependent on the updated settings
			
			onSurfaceChanged();
		}
		catch (ClassCastException e)
		{
			// A key stored with a different type than its getter expects lands here. Fields
			// assigned before the failing read keep their new values, later fields keep their old
			// ones, and onSurfaceChanged is skipped.
			Util.logE("Prefs.onSharedPreferenceChanged - ClassCastException: " + e.getMessage());
		}
		catch (OutOfMemoryError oe)
		{
			Util.logMEME("Prefs.onSharedPreferenceChanged - OutOfMemoryError - " + oe.getMessage());
		}
		
	}
}
