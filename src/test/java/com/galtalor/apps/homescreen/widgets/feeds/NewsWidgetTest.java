/*
 * Checks the news widget end to end under Robolectric. start() runs a local server that answers
 * the widget's feed and weather requests, gives the app package one signature, grants both
 * location permissions with a last known network fix, then starts the main activity. The first
 * test waits for the first headline and the weather text, changes the temperature preference,
 * advances the looper past one rotation, and follows the icon and title taps to what they start.
 * The second test removes the active network and expects the error panel. stop() shuts the server
 * after each test, so each test gets its own.
 */
package com.galtalor.apps.homescreen.widgets.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.galtalor.R;
import com.galtalor.apps.homescreen.ClaystoneWidgets;
import com.galtalor.apps.preferences.NewsWidgetPreferencesActivity;
import com.galtalor.framework.main.MainActivity;
import com.galtalor.servers.GoogleNewsWeatherServer;
import com.galtalor.framework.util.TimerUtil;
import com.galtalor.testing.PanelStarter;
import com.galtalor.testing.ShadowSdkSandboxActivityAuthority;
import com.galtalor.testing.ShadowWallpaperManagerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The news widget against the stand-in news and weather servers on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSdkSandboxActivityAuthority.class, ShadowWallpaperManagerStandIn.class }, qualifiers = "w480dp-h800dp")
public class NewsWidgetTest {
	// Created and started in start() and stopped in stop(); the widget's headlines and degrees
	// come from this server.
	private GoogleNewsWeatherServer mServer;
	private MainActivity mMain;

	@Before
	public void start() throws Exception {
		// Started before anything creates the widget, so the widget's first requests find the
		// server already answering.
		mServer = new GoogleNewsWeatherServer(80).start();
		Context app = RuntimeEnvironment.getApplication();
		PackageInfo self = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		// Written into the package manager's mutable record, so any lookup of this package's
		// signatures during startMain sees this single entry.
		self.signatures = new Signature[] { new Signature("c1a7") };
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// The network provider is enabled with a fixed last known location, so a weather lookup
		// that asks for the device position gets coordinates without a live provider.
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location london = new Location(LocationManager.NETWORK_PROVIDER);
		london.setLatitude(51.5074);
		london.setLongitude(-0.1278);
		shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, london);
		// Kept for preference edits, string lookups and the isBusy checks below.
		mMain = PanelStarter.startMain();
		// the shared one-second timer starts with its first user; Robolectric drops the last test's timer messages
		ReflectionHelpers.setStaticField(TimerUtil.class, "mInstance", null);
	}

	@After
	public void stop() {
		mServer.stop();
	}

	@Test
	public void showsTheFeedAndTheWeatherAndOpensTheEntryAndThePreferences() throws Exception {
		final View widget = ClaystoneWidgets.Widgets.news.createView();
		final TextView title = (TextView) widget.findViewById(R.id.newsItemTitle);
		final TextView weather = (TextView) widget.findViewById(R.id.weatherText);
		// assertTrue fails the test if idleUntil reports the title still empty within its 20000
		// limit, instead of reading an empty headline.
		assertTrue(PanelStarter.idleUntil(() -> title.getText().length() > 0, 20000));
		assertEquals("City council approves new bike lanes", title.getText().toString());
		// The expected text has one leading space before the number and ends with the degree sign
		// U+00B0.
		assertEquals(" 9\u00B0", weather.getText().toString());

		PreferenceManager.getDefaultSharedPreferences(mMain).edit()
				.putString(mMain.getString(R.string.newswidget_preferences_temperature_key), "1").commit();
		// Read right after commit() with no looper idling, so the new degrees must already be
		// shown when the write returns.
		assertEquals(" 48\u00B0", weather.getText().toString());
		// the entries rotate every ten seconds
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		// Eleven seconds passes one ten-second rotation but not a second one at twenty, so exactly
		// the next entry is expected.
		assertEquals("Storm season starts early on the coast", title.getText().toString());

		// Drains activities started earlier, so the next getNextStartedActivity call returns only
		// what the icon tap starts.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
		widget.findViewById(R.id.newsItemIcon).performClick();
		assertEquals(NewsWidgetPreferencesActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		// the tap opens the entry's feed panel (behaviour 1, the default) once the desktop is still
		PanelStarter.framesUntil(() -> !mMain.isBusy());
		title.performClick();
		// The feed panel is looked up by the activity class name with this feed URL appended, the
		// id the title tap is expected to register.
		String feed = "http://news.google.com/news?ned=&topic=n&output=rss";
		assertTrue(PanelStarter.framesUntil(() -> mMain.getLocalActivityManager().getActivity("com.galtalor.apps.feeds.ShowFeedActivity" + feed) != null));
	}

	@Test
	public void offlineShowsItsMessage() {
		ConnectivityManager connectivity = (ConnectivityManager) mMain.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing the active network info makes the device look offline to anything that asks the
		// connectivity service.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		View widget = ClaystoneWidgets.Widgets.news.createView();
		PanelStarter.idle();
		assertEquals(View.VISIBLE, widget.findViewById(R.id.panel_error).getVisibility());
		String text = ((TextView) widget.findViewById(R.id.error_text)).getText().toString();
		// endsWith allows any prefix before the network-down message; passing the text as the
		// assertion message shows the full text if it fails.
		assertTrue(text, text.endsWith(mMain.getString(R.string.main_error_network_down)));
	}
}
