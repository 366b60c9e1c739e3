/*
 * Tests the theme provider against a local vendor server that serves two themes, one of which is
 * already installed on the device. The provider lists the feed, and the test checks how it tracks
 * installs by broadcast, opens the download page, applies a theme and opens the theme chooser.
 * Applying stores the theme in default preferences and restarts the host activity.
 */
package com.galtalor.obsidian.xmlobjects.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.galtalor.R;
import com.galtalor.obsidian.ClayActivity;
import com.galtalor.obsidian.activities.ThemeVo;
import com.galtalor.obsidian.activities.ThemesActivity;
import com.galtalor.obsidian.xmlobjects.Claystone;
import com.galtalor.obsidian.xmlobjects.intents.ThemeIntent;
import com.galtalor.servers.VendorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Themes: the stack lists the vendor's theme feed, a panel downloads or applies, the screen chooses. */
@RunWith(RobolectricTestRunner.class)
public class ThemeProviderTest {
	/**
	 * Started before and stopped after each test, so every run gets a fresh feed.
	 */
	private VendorServer mServer;

	@Before
	public void start() throws Exception {
		// The fourth argument becomes the theme's xmlName, as the glass assertion shows.
		mServer = new VendorServer(80).theme("Dark", "com.galtalor.themes.dark", "2", "claystone", "Dark panels")
				.theme("Glass", "com.galtalor.themes.glass", "1", "glass", "Glass panels").start();
		PackageInfo glass = new PackageInfo();
		glass.packageName = "com.galtalor.themes.glass";
		// Installing Glass before the activity is built makes its panel report installed while
		// Dark does not.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(glass);
	}

	@After
	public void stop() {
		mServer.stop();
	}

	@Test
	public void listsDownloadsAppliesAndChooses() throws Exception {
		ClayActivity clay = Robolectric.buildActivity(ClayActivity.class).setup().get();
		ThemeProvider themes = (ThemeProvider) clay.objectGraph().findClayObject(clay.objectGraph().findFirst(Claystone.class), "themesProvider");
		// Polls up to 200 times 50 ms while the feed is still loading.
		for (int i = 0; i < 200 && "loading".equals(themes.state()); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Children follow the feed order: Dark first, then Glass.
		ThemeIntent dark = (ThemeIntent) themes.children().get(0);
		ThemeIntent glass = (ThemeIntent) themes.children().get(1);
		assertEquals("Dark", dark.title());
		assertNull(dark.installed());
		assertNotNull(glass.installed());
		assertEquals("glass", glass.xmlName());

		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.galtalor.themes.dark";
		shadowOf(clay.getPackageManager()).installPackage(installed);
		// The package-added broadcast alone updates Dark's installed state, without reloading the
		// feed.
		clay.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, android.net.Uri.parse("package:com.galtalor.themes.dark")));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(dark.installed());

		dark.download();
		// The download page is the vendor's themes url with the package name appended.
		assertEquals("http://vendor.example/themes/com.galtalor.themes.dark", shadowOf(clay).getNextStartedActivity().getDataString());

		glass.applyTheme();
		// The stored value joins title, package and xmlName with "|".
		assertEquals("Glass|com.galtalor.themes.glass|glass",
				PreferenceManager.getDefaultSharedPreferences(clay).getString(clay.getString(R.string.current_theme_key), null));
		assertEquals(new ThemeVo("Glass", "com.galtalor.themes.glass", "glass"), clay.currentTheme());
		assertEquals(clay.getString(R.string.restart_warning), ShadowToast.getTextOfLatestToast());
		// Applying shows the restart warning, finishes the activity and starts a new ClayActivity.
		assertTrue(clay.isFinishing());
		assertEquals(ClayActivity.class.getName(), shadowOf(clay).getNextStartedActivity().getComponent().getClassName());

		themes.touch();
		Intent screen = shadowOf(clay).getNextStartedActivity();
		assertEquals(ThemesActivity.class.getName(), screen.getComponent().getClassName());
		ThemesActivity a = Robolectric.buildActivity(ThemesActivity.class, screen).setup().get();
		ListView list = (ListView) a.findViewById(R.id.themesList);
		// Clicking the first row and going back leaves the default theme as the current one.
		shadowOf(list).performItemClick(0);
		a.onBackPressed();
		assertEquals(clay.defaultTheme(), clay.currentTheme());
	}
}
