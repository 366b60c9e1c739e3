/*
 * Checks the themes screen end to end under Robolectric. A fake theme package is installed into
 * the shadow package manager, with resources that declare a matching theme API level and one extra
 * theme. Touching the themes provider then opens the screen, whose list is checked. Last, an item
 * click and a back press store the choice and start ClayActivity again.
 */
package com.galtalor.obsidian.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.galtalor.R;
import com.galtalor.obsidian.ClayActivity;
import com.galtalor.obsidian.xmlobjects.Claystone;
import com.galtalor.obsidian.xmlobjects.providers.ThemeProvider;
import com.galtalor.testing.ThemePackageResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Map;

/** The themes screen lists installed theme packages beside the default theme; choosing one saves it and restarts. */
@RunWith(RobolectricTestRunner.class)
public class ThemesActivityTest {
	@Test
	public void listsInstalledThemePackagesAndSavesTheChoice() {
		ClayActivity clay = Robolectric.buildActivity(ClayActivity.class).setup().get();
		PackageInfo neon = new PackageInfo();
		neon.packageName = "com.galtalor.themes.neon";
		neon.applicationInfo = new ApplicationInfo();
		neon.applicationInfo.packageName = neon.packageName;
		neon.applicationInfo.nonLocalizedLabel = "Claystone: Neon";
		// Both the shadow package entry and its resources in ShadowPackageManager.resources are
		// set before the provider is touched and the screen is built, so the list can find the
		// package when it is filled.
		shadowOf(clay.getPackageManager()).installPackage(neon);
		// The package copies the app's own theme_api_level string, so its level matches. Its
		// "additional_themes" value "Night|night" is a label and a theme name joined by a pipe,
		// and it yields the third list entry.
		ShadowPackageManager.resources.put(neon.packageName, ThemePackageResources.of(clay.getResources(), neon.packageName,
				Map.of("theme_api_level", clay.getString(R.string.theme_api_level), "additional_themes", "Night|night"), Map.of()));

		((ThemeProvider) clay.objectGraph().findClayObject(clay.objectGraph().findFirst(Claystone.class), "themesProvider")).touch();
		// The screen is built from the intent that ClayActivity started when the provider was
		// touched, so it gets that intent's extras.
		ThemesActivity a = Robolectric.buildActivity(ThemesActivity.class, shadowOf(clay).getNextStartedActivity()).setup().get();
		ListView list = (ListView) a.findViewById(R.id.themesList);
		// There are three entries. The default theme comes first, then one for each theme the
		// package offers: its main theme, whose label "Claystone: Neon" is listed as "Neon" with
		// name "claystone", and the extra "Night".
		assertEquals(3, list.getAdapter().getCount());
		assertEquals(clay.defaultTheme(), list.getAdapter().getItem(0));
		assertEquals(new ThemeVo("Neon", "com.galtalor.themes.neon", "claystone"), list.getAdapter().getItem(1));
		assertEquals(new ThemeVo("Night", "com.galtalor.themes.neon", "night"), list.getAdapter().getItem(2));

		shadowOf(list).performItemClick(1);
		a.onBackPressed();
		// After the click and the back press, the current theme preference holds the label,
		// package and theme name joined by pipes, in the same order as the ThemeVo constructor
		// arguments.
		assertEquals("Neon|com.galtalor.themes.neon|claystone",
				PreferenceManager.getDefaultSharedPreferences(clay).getString(clay.getString(R.string.current_theme_key), null));
		// Only the class name of the next started activity is checked, not its flags or extras.
		Intent restart = shadowOf(a).getNextStartedActivity();
		assertEquals(ClayActivity.class.getName(), restart.getComponent().getClassName());
	}
}
