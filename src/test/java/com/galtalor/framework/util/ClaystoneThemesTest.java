/*
 * Tests ClaystoneThemes, which loads the theme chosen in preferences, falls back to the built-in
 * theme when that package is missing, and serves a theme's strings and drawables by name. The
 * package manager shadow is given signatures, a theme activity and per-package resources.
 * endProcess clears the static theme manager after each test so no theme outlives it.
 */
package com.galtalor.framework.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;

import com.galtalor.R;
import com.galtalor.framework.main.MainActivity;
import com.galtalor.testing.PanelStarter;
import com.galtalor.testing.ShadowSdkSandboxActivityAuthority;
import com.galtalor.testing.ShadowWallpaperManagerStandIn;
import com.galtalor.testing.ThemePackageResources;

import org.junit.After;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Map;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSdkSandboxActivityAuthority.class, ShadowWallpaperManagerStandIn.class})
public class ClaystoneThemesTest {
	/** The process ends with the test: no theme manager, and so no theme package's resources, outlive it. */
	@After
	public void endProcess() throws Exception {
		Field instance = ClaystoneThemes.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@Test
	public void appliesThePreferredThemeServesItsArtByNameAndSetsItsWallpaper() throws Exception {
		// a fresh process: no theme manager from an earlier start
		Field instance = ClaystoneThemes.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		// The static instance is cleared by reflection, since the class holds it in a private
		// field.
		instance.set(null, null);
		PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.galtalor");
		info.signatures = new Signature[] { new Signature("0a1b2c3d") };
		String key = RuntimeEnvironment.getApplication().getString(R.string.main_preferences_themes_key);
		// a theme package that is not installed
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(key, "com.galtalor.themes.blue.Theme").commit();
		// The wallpaper shadow counts the bytes streamed to it; zero here means any later count
		// comes from this start.
		ShadowWallpaperManagerStandIn.streamBytes = 0;

		MainActivity main = PanelStarter.startMain();
		ClaystoneThemes themes = ClaystoneThemes.getInstance();
		// The preferred theme package is not installed, so updating falls back to the built-in
		// theme at MainActivity's path and writes that path back to the preference.
		themes.updateTheme();
		ClaystoneThemes.ThemeClass theme = themes.getTheme();
		assertEquals("com.galtalor.framework.main.MainActivity", theme.getActivityPath());
		assertEquals("com.galtalor.framework.main.MainActivity",
				PreferenceManager.getDefaultSharedPreferences(main).getString(key, null));
		assertEquals(R.style.Theme_Default, theme.getFrameworkThemeId());
		assertEquals(main.getString(R.string.theme_name), theme.getTitle());
		assertNotNull(theme.getDrawable("contacts"));
		assertNotNull(theme.getBitmap("launchbar_phone"));
		// Art the theme lacks comes back null.
		assertNull(theme.getDrawable("no_such_art"));
		// A positive byte count shows the theme's wallpaper was streamed to the wallpaper manager.
		assertTrue(ShadowWallpaperManagerStandIn.streamBytes > 0);
	}

	@Test
	public void anInstalledThemePackageServesItsStringsAndArtByName() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		// the theme package is installed, signed as the launcher is, with its .Theme activity
		Signature[] signed = { new Signature("c1a7") };
		pm.getInternalMutablePackageInfo(app.getPackageName()).signatures = signed;
		String blue = "com.galtalor.themes.blue";
		ComponentName activity = new ComponentName(blue, blue + ".Theme");
		pm.addActivityIfNotPresent(activity);
		pm.addIntentFilterForActivity(activity, new IntentFilter(Intent.ACTION_MAIN));
		// The theme package gets the same signature as the launcher.
		pm.getInternalMutablePackageInfo(blue).signatures = signed;
		// the device serves an installed package's resources from its apk; the shadow keeps them per package
		ShadowPackageManager.resources.put(blue, ThemePackageResources.of(app.getResources(), blue,
				Map.of("theme_name", "Claystone: Blueberry", "framework_theme", "Theme.Blue"),
				Map.<String, Drawable>of("contacts", new ColorDrawable(0xff3060c0))));

		ClaystoneThemes themes = ClaystoneThemes.getInstance(app);
		// Two themes are listed: the built-in one first and the blue package second.
		assertEquals(2, themes.getInstalledThemes().size());
		ClaystoneThemes.ThemeClass theme = themes.getInstalledThemes().get(1);
		assertEquals(blue + ".Theme", theme.getActivityPath());
		// The title drops the text up to and including the colon and space, so Claystone:
		// Blueberry becomes Blueberry.
		assertEquals("Blueberry", theme.getTitle());
		// The package's framework_theme string, Theme.Blue, is resolved to the launcher's own
		// style of that name.
		assertEquals(R.style.Theme_Blue, theme.getFrameworkThemeId());
		assertEquals(0xff3060c0, ((ColorDrawable) theme.getDrawable("contacts")).getColor());
		// Art the package lacks is null, even though the built-in theme has launchbar_phone.
		assertNull(theme.getDrawable("launchbar_phone"));
	}
}
