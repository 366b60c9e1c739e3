package com.galtalor.framework.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.preference.PreferenceManager;

import com.galtalor.R;
import com.galtalor.framework.main.MainActivity;
import com.galtalor.testing.PanelStarter;
import com.galtalor.testing.ShadowSdkSandboxActivityAuthority;
import com.galtalor.testing.ShadowWallpaperManagerStandIn;

import org.junit.Test;

import java.lang.reflect.Field;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSdkSandboxActivityAuthority.class, ShadowWallpaperManagerStandIn.class})
public class ClaystoneThemesTest {

	@Test
	public void appliesThePreferredThemeServesItsArtByNameAndSetsItsWallpaper() throws Exception {
		// a fresh process: no theme manager from an earlier start
		Field instance = ClaystoneThemes.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.galtalor");
		info.signatures = new Signature[] { new Signature("0a1b2c3d") };
		String key = RuntimeEnvironment.getApplication().getString(R.string.main_preferences_themes_key);
		// a theme package that is not installed
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(key, "com.galtalor.themes.blue.Theme").commit();
		ShadowWallpaperManagerStandIn.streamBytes = 0;

		MainActivity main = PanelStarter.startMain();
		ClaystoneThemes themes = ClaystoneThemes.getInstance();
		themes.updateTheme();
		ClaystoneThemes.ThemeClass theme = themes.getTheme();
		assertEquals("com.galtalor.framework.main.MainActivity", theme.getActivityPath());
		assertEquals("com.galtalor.framework.main.MainActivity",
				PreferenceManager.getDefaultSharedPreferences(main).getString(key, null));
		assertEquals(R.style.Theme_Default, theme.getFrameworkThemeId());
		assertEquals(main.getString(R.string.theme_name), theme.getTitle());
		assertNotNull(theme.getDrawable("contacts"));
		assertNotNull(theme.getBitmap("launchbar_phone"));
		assertNull(theme.getDrawable("no_such_art"));
		assertTrue(ShadowWallpaperManagerStandIn.streamBytes > 0);
	}
}
