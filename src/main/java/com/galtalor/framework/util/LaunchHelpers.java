package com.galtalor.framework.util;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.galtalor.R;
import com.galtalor.apps.preferences.ClaystonePreferencesActivity;
import com.galtalor.apps.preferences.ThemePreferencesActivity;
import com.galtalor.framework.main.MainActivity;

/**
 * Static utility functions to launch Intents
 * 
 */
public class LaunchHelpers
{
	/**
	 * Identifies the wallpaper chooser's result when it returns to MainActivity.
	 */
	private static final int REQUEST_PICK_WALLPAPER = 10;

	/**
	 * MainActivity Singleton
	 * 
	 * @return MainActivity The single instance of MainActivity
	 */
	private static MainActivity main()
	{
		// Every helper calls methods on this instance, so a MainActivity instance must exist
		// before any launch.
		return MainActivity.getInstance();
	}

	/**
	 * Executes an Intent launch to open the wallpaper selector activity
	 */
	public static void launchWallpaper()
	{
		Intent wallpaper = new Intent(Intent.ACTION_SET_WALLPAPER);
		Intent chooser = Intent.createChooser(wallpaper, main().getText(R.string.main_options_menu_choose_wallpaper));

		main().startActivityForResult(chooser, REQUEST_PICK_WALLPAPER);
	}

	/**
	 * Executes an Intent launch to open the theme selector activity with a bundle showing bonus themes
	 */
	public static void launchThemePreference()
	{
		Intent themePreferencesIntent = new Intent(main(), ThemePreferencesActivity.class);

		// -- Put in the bundle to show bonus themes
		Bundle bonusBundle = new Bundle();
		// ThemePreferencesActivity has to read this exact key for bonus themes to be shown.
		bonusBundle.putBoolean("showBonusThemes", true);
		themePreferencesIntent.putExtras(bonusBundle);

		// -- Launch activity
		main().startActivity(themePreferencesIntent);
	}

	/**
	 * Executes an Intent launch to open the android settings
	 */
	public static void launchSettings()
	{
		Intent i = new Intent(Settings.ACTION_SETTINGS);
		// NEW_TASK opens Settings in its own task, and RESET_TASK_IF_NEEDED brings that task to
		// its starting state when it is reused.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		main().startActivity(i);
	}
	
	public static void launchPreferences()
	{
		Intent i = new Intent(main().getApplicationContext(), ClaystonePreferencesActivity.class);
		main().startActivity(i);
	}
}
