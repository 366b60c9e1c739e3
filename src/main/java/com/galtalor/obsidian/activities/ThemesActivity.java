package com.galtalor.obsidian.activities;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galtalor.R;
import com.galtalor.obsidian.ClayActivity;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.view.CheckableRelativeLayout;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import org.apache.commons.io.IOUtils;

/**
 * Lists installed themes. On Back with a changed selection, it saves the theme, applies that
 * package's wallpaper and restarts the app instead of returning normally.
 */
public class ThemesActivity extends ClayOptionsMenuActivity {

	public static final String THEMES_PACKAGE_NAME = "com.galtalor.themes";
	/**
	 * Stripped from package labels before display.
	 */
	private static final String THEME_PREFIX = "Claystone: ";
	
	private ListView mThemesList = null;
	private ArrayList<ThemeVo> mInstalledThemes = null;
	private ThemeVo mCurrentTheme = null;
	/**
	 * Index into mInstalledThemes. It stays 0, the default theme row, when the current theme is
	 * not in the list.
	 */
	private int mChosenThemeId;
	private boolean mIsDirty = false;

	// ||-----------------------------------------------------------------------------------------------------------------||

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.themes_activity);

		mInstalledThemes = getInstalledThemes();
		mCurrentTheme = ClayActivity.getInstance().currentTheme();
		// A current theme that is uninstalled or below the required API level is not found here,
		// so row 0 is checked.
		if (mCurrentTheme != null) {
			// we have a current theme; determine which one index we should pick from the list of all installed themes
			for (int i = 0; i < mInstalledThemes.size(); i++) {
				ThemeVo theme = mInstalledThemes.get(i);
				if (theme.equals(mCurrentTheme)) {
					mChosenThemeId = i;
					break;
				}
			}
		}
		else {
			// we don't have a theme setting; default to the original Obsidian theme at the top of the list
			mCurrentTheme = ClayActivity.getInstance().defaultTheme();
			mChosenThemeId = 0;
		}


		mThemesList = (ListView) findViewById(R.id.themesList);
		mThemesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mChosenThemeId = position;
				// Dirty only when the tapped row differs from the current theme, so tapping back
				// to the current row clears it. With no saved theme, the current theme is the
				// default.
				mIsDirty = !parent.getItemAtPosition(position).equals(mCurrentTheme);
			}
		});
		mThemesList.setAdapter(new ThemesAdapter(this, mInstalledThemes));
		// Must follow setAdapter so the row exists to be checked.
		mThemesList.setItemChecked(mChosenThemeId, true);
	}

	// ||-----------------------------------------------------------------------------------------------------------------||

	@Override
	public void onBackPressed() {
		try {
			if (mIsDirty) {
				// Saved before the wallpaper and restart so the restarted app reads the new theme.
				// Back is not forwarded here; the restart takes its place.
				writeThemeToPreferences(mInstalledThemes.get(mChosenThemeId));
				applyWallpaper(mInstalledThemes.get(mChosenThemeId));
				Util.restartApplication(this);
			}
			else {
				super.onBackPressed();
			}
		}
		catch (Throwable t) {
			Util.logE("ThemesActivity.onBackPressed() :: EXCEPTION:" + t.toString());
		}
	}

	// ||-----------------------------------------------------------------------------------------------------------------||

	/**
	 * Queries the device for the list of installed theme packages and builds a list of ThemeVo for the ListView
	 * 
	 * @return The list of installed theme packages
	 */
	private ArrayList<ThemeVo> getInstalledThemes() {
		List<ApplicationInfo> apps = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
		ArrayList<ThemeVo> themes = new ArrayList<ThemeVo>();


		// add the base theme
		themes.add(ClayActivity.getInstance().defaultTheme());
		// check base theme for any additional themes that come bundled with the obsidian apk and add them to list
		appendAdditionalThemes(themes, ClayActivity.getInstance().getPackageName());

		// A theme package must declare theme_api_level at least as high as this app's own value to
		// be listed.
		int currentLevel = Util.parseInteger(getString(R.string.theme_api_level));
		for (ApplicationInfo app : apps) {
			// Uses contains, so any package whose name includes this string is examined.
			if (app.packageName.contains(THEMES_PACKAGE_NAME)) {
				String themeApiString = getStringFromExternalResources(app.packageName, "theme_api_level");
				int themeLevel = Util.parseInteger(themeApiString);
				if (themeLevel >= currentLevel) {
					String name = app.loadLabel(getPackageManager()).toString();
					if (name.startsWith(THEME_PREFIX)) {
						name = name.substring(THEME_PREFIX.length());
					}
					// A package's main theme always uses this fixed xml name; its extras carry
					// their own.
					themes.add(new ThemeVo(name, app.packageName, "claystone"));

					// check any installed theme apks for any addition themes available and add them to list
					appendAdditionalThemes(themes, app.packageName);
				}
			}
		}
		return themes;
	}

	// ||-----------------------------------------------------------------------------------------------------------------||

	/**
	 * A helper method to construct and add ThemeVo objects to a themes list given a packageName that has a bundle of additional themes
	 * 
	 * @param themes the builder list to add new themes to
	 * @param packageName the base theme apk package name being traversed to find additional themes
	 */
	private void appendAdditionalThemes(ArrayList<ThemeVo> themes, String packageName) {
		// Expected format is "Title|xml;Title|xml". StringTokenizer skips empty tokens, so doubled
		// or trailing ";" are ignored. Fields after the second "|" are dropped, and an entry
		// missing either field is logged and skipped.
		String customListThemes = getStringFromExternalResources(packageName, "additional_themes");
		if (!TextUtils.isEmpty(customListThemes)) {
			StringTokenizer themeList = new StringTokenizer(customListThemes, ";");

			while (themeList.hasMoreTokens()) {
				StringTokenizer titleXml = new StringTokenizer(themeList.nextToken(), "|");

				String title = null, xml = null;
				if (titleXml.hasMoreTokens()) {
					title = titleXml.nextToken();
				}
				if (titleXml.hasMoreTokens()) {
					xml = titleXml.nextToken();
				}

				if (title != null && xml != null) {
					themes.add(new ThemeVo(title, packageName, xml));
				}
				else {
					Util.logE("ThemesActivity.getInstalledThemes() - found 'additional_themes' setting in '" + packageName
						+ "' but the theme format is incorrect. Expect something like 'Avenge|avenge;The Haunt|haunt;Jungle Love|canopy'");
				}
			}
		}
	}

	// ||-----------------------------------------------------------------------------------------------------------------||

	private boolean writeThemeToPreferences(ThemeVo theme) {
		boolean success = false;
		if (theme != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = prefs.edit();

			// Stored as "name|package|xml", the same three fields ThemeVo.equals compares.
			editor.putString(getString(R.string.current_theme_key), theme.name + "|" + theme.packageName + "|" + theme.xmlName);
			editor.commit();
		}
		return success;
	}

	// ||-----------------------------------------------------------------------------------------------------------------||

	private void applyWallpaper(ThemeVo theme) {
		// A missing package or no drawable named "wallpaper" leaves the current wallpaper
		// unchanged.
		Resources res = getExternalResources(theme.packageName);
		if (res != null) {
			int wallKey = res.getIdentifier("wallpaper", "drawable", theme.packageName);
			if (wallKey != 0) {
				InputStream wallIS = res.openRawResource(wallKey);
				if (wallIS != null) {
					try {
						// A failure is only logged; the theme preference is already written by
						// then.
						WallpaperManager.getInstance(getApplicationContext()).setStream(wallIS);
					}
					catch (Throwable t) {
						Util.logE(t,
							"ThemesActivity - attempting to set wallpaper - found a wallpaper drawable but WallpaperManager threw on setStream()");
					}
					finally {
						IOUtils.closeQuietly(wallIS);
					}
				}
			}
		}
	}
	
	// ||-----------------------------------------------------------------------------------------------------------------||
	
	/**
	 * A helper that allows the themes activity to easily retrieve external resources
	 * @param packageName the target application
	 * @return an external resource of the target application, or null if it cannot be retrieved
	 */
	private Resources getExternalResources(String packageName) {
		Resources resources = null;

		try {
			PackageManager pm = getPackageManager();
			// Throws for a package that is not installed; the error is logged and null returned.
			resources = pm.getResourcesForApplication(packageName);
		}
		catch (Throwable t) {
			Util.logE("ThemesActivity.getExternalResources() :: EXCEPTION:" + t.toString());
		}

		return resources;
	}
	

	// ||-----------------------------------------------------------------------------------------------------------------||

	/**
	 * A helper that allows the themes activity to easily retrieve external string values
	 * @param packageName the target application
	 * @param strname the key to lookup within the target application resources
	 * @return the value of the requested key in the targeted application's resource file
	 */
	private String getStringFromExternalResources(String packageName, String strname) {
		String result = null;
		Resources resources = getExternalResources(packageName);
		if (resources != null && !TextUtils.isEmpty(strname)) {
			try {
				int id = resources.getIdentifier(strname, "string", packageName);
				// getIdentifier returns 0 when the name is not defined in that package.
				if (id > 0) {
					result = resources.getString(id);
				}
			}
			catch (Throwable t) {
				Util.logE("ThemesActivity.getStringFromExternalResources() :: EXCEPTION:" + t.toString());
			}
		}
		
		return result;
	}

	// ||-----------------------------------------------------------------------------------------------------------------||

	/**
	 * A helper that allows the themes activity to easily retrieve external resource drawables
	 * @param packageName the target application
	 * @param imgname the key to lookup within the target application resources
	 * @return the drawable of the requested key in the targeted application's drawable resource file
	 */
	private Drawable getDrawableFromExternalResources(String packageName, String imgname) {
		Drawable result = null;
		Resources resources = getExternalResources(packageName);

		if (resources != null && !TextUtils.isEmpty(imgname)) {
			try {
				int id = resources.getIdentifier(imgname, "drawable", packageName);
				if (id > 0) {
					result = resources.getDrawable(id);
				}
			}
			catch (Throwable t) {
				Util.logE("ThemesActivity.getDrawableFromExternalResources() :: EXCEPTION:" + t.toString());
			}
		}
		
		return result;
	}

	// ||-----------------------------------------------------------------------------------------------------------------||

	/**
	 * A helper that allows the themes activity to easily retrieve external resource layouts
	 * @param packageName the target application
	 * @param layoutname the key to lookup within the target application resources
	 * @return an xml resource parser to the requested key in the targeted application's resources
	 */
	private XmlResourceParser getLayoutFromExternalResources(String packageName, String layoutname) {
		XmlResourceParser result = null;
		Resources resources = getExternalResources(packageName);

		if (resources != null && !TextUtils.isEmpty(layoutname)) {
			try {
				int id = resources.getIdentifier(layoutname, "layout", packageName);
				if (id > 0) {
					result = resources.getLayout(id);
				}
			}
			catch (Throwable t) {
				Util.logE("ThemesActivity.getLayoutFromExternalResources() :: EXCEPTION:" + t.toString());
			}
		}
		
		return result;
	}

	// ||-----------------------------------------------------------------------------------------------------------------||

	private class ThemesAdapter extends ArrayAdapter<ThemeVo> {

		public ThemesAdapter(Context context, ArrayList<ThemeVo> themes) {
			super(context, 0, themes);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ThemeVo theme = getItem(position);
			
			CheckableRelativeLayout layout = null;
			if (view == null) {
				layout = (CheckableRelativeLayout) ThemesActivity.this.getLayoutInflater().inflate(R.layout.theme_item, parent, false);
			}
			else {
				// A recycled row is reused; the title is set on every call.
				layout = (CheckableRelativeLayout) view;
			}
			
			TextView titleView = (TextView) layout.findViewById(R.id.title);
			if (titleView != null) {
				titleView.setText(theme.name);
			}
			
			return layout;
		}
	}

	// ||-----------------------------------------------------------------------------------------------------------------||

}
