/*
 * Drives weather locations against a local WeatherApiServer seeded with Paris and Lyon.
 * ClayActivity's weatherProvider opens WeatherActivity for a result, where locations are added,
 * edited and removed. Handing that result back makes the provider load WeatherIntent children
 * filled from the server's data. The other tests seed the locations preference directly, to check
 * an unknown city and that the hourly refresh ends once the activity is destroyed. openAdd and
 * confirm drive the location dialog, and first picks the provider's first WeatherIntent child.
 */
package com.galtalor.obsidian.activities;

import static com.galtalor.testing.PanelStarter.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.galtalor.R;
import com.galtalor.obsidian.ClayActivity;
import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.intents.WeatherIntent;
import com.galtalor.obsidian.xmlobjects.providers.ClayProvider;
import com.galtalor.servers.WeatherApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WeatherActivityTest {
	/**
	 * A new server is started before each test and stopped after it, so each test sees only the
	 * two seeded places plus any it adds itself.
	 */
	private WeatherApiServer mServer;

	@Before
	public void startServer() throws Exception {
		mServer = WeatherApiServer.start();
		// After the place name, country and time zone come the description, a condition key, then
		// the current, low and high temperatures. The Lyon checks below show this: 20 reads as
		// "20°", and 11 and 24 as "11°  24°".
		mServer.addPlace("Paris", "France", "Europe/Paris", "Light Rain", "rain", 12.4, 8, 15);
		mServer.addPlace("Lyon", "France", "Europe/Paris", "Clear", "clear", 20, 11, 24);
	}

	@After
	public void stopServer() {
		mServer.stop();
	}

	@Test
	public void locationsAreAddedEditedRemovedAndShownWithTheirWeather() throws Exception {
		ClayActivity clay = Robolectric.buildActivity(ClayActivity.class).setup().get();
		ClayProvider weather = (ClayProvider) clay.objectGraph().findClayObject("weatherProvider");
		// The provider has to reach state "touch" before touch() is called. idleUntil returns
		// whether its condition came true, and assertTrue checks that result.
		assertTrue(idleUntil(() -> "touch".equals(weather.state()), 3000, 50));

		weather.touch();
		// touch() starts WeatherActivity for a result. This same request intent is later passed
		// back to ClayActivity with receiveResult.
		Intent request = shadowOf(clay).getNextStartedActivityForResult().intent;
		Activity screen = Robolectric.buildActivity(WeatherActivity.class, request).setup().get();
		ListView list = screen.findViewById(R.id.locationList);

		// The city field completes from the service's cities.
		Dialog dialog = openAdd(screen);
		AutoCompleteTextView city = dialog.findViewById(R.id.autocomplete);
		ListAdapter suggestions = city.getAdapter();
		((android.widget.Filterable) suggestions).getFilter().filter("par");
		// The suggestions are polled for rather than read at once. "par" matches only Paris among
		// the seeded places, so exactly one suggestion is expected.
		assertTrue(idleUntil(() -> suggestions.getCount() == 1, 3000, 50));
		assertEquals("Paris, France", suggestions.getItem(0));
		confirm(dialog, "Paris, France");
		// An empty location is refused and the dialog stays.
		dialog = openAdd(screen);
		// " , " has only blank city and country parts, so it is refused with a toast and the
		// dialog stays open. It has to be dismissed by hand before the next add.
		confirm(dialog, " , ");
		assertEquals(screen.getString(R.string.weather_empty_location), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		dialog.dismiss();
		// Nice is not one of the server's places, yet it is still added, which gives two rows:
		// Paris and Nice.
		confirm(openAdd(screen), "Nice, France");
		assertEquals(2, list.getCount());

		// Edit the first, remove the second.
		list.performItemClick(null, 0, 0);
		confirm(ShadowDialog.getLatestDialog(), "Lyon, France");
		list.performItemClick(null, 1, 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.removeButton).performClick();
		assertEquals(1, list.getCount());
		assertEquals("Lyon, France", list.getItemAtPosition(0).toString());

		screen.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// The result code and intent are passed to ClayActivity by hand with receiveResult; only
		// after this does the provider show the edited locations.
		shadowOf(clay).receiveResult(request, Activity.RESULT_OK, shadowOf(screen).getResultIntent());

		// The check waits until the first child shows Lyon's current 20 with an image, because
		// that data arrives from the server after the result.
		assertTrue(idleUntil(() -> first(weather) != null && "20°".equals(first(weather).temperature()) && first(weather).image() != null, 5000, 50));
		WeatherIntent lyon = first(weather);
		assertEquals("Lyon", lyon.title());
		assertEquals("Clear", lyon.description());
		// The low and high temperatures are joined with two spaces.
		assertEquals("11°  24°", lyon.lowHighTemperature());
		assertNotNull(lyon.image());
		assertNotNull(lyon.datetime());

		// Fahrenheit by preference.
		PreferenceManager.getDefaultSharedPreferences(clay).edit().putBoolean(clay.getString(R.string.weather_temperature_celcius), false).commit();
		// With the celsius key set to false, refresh() reloads in Fahrenheit: 20 × 9/5 + 32 = 68,
		// shown as "68°".
		lyon.refresh();
		assertTrue(idleUntil(() -> "68°".equals(lyon.temperature()), 5000, 50));

		// The clock refreshes every location about once an hour.
		mServer.addPlace("Lyon", "France", "Europe/Paris", "Snow", "snow", -2, -5, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
		assertTrue(idleUntil(() -> "Snow".equals(lyon.description()), 5000, 50));
	}

	@Test
	public void aStoredLocationTheServiceDoesNotKnowShowsAnError() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// One stored location, with its fields separated by pipes and the entry ended by ";;". The
		// server was never given Atlantis, so fetching it fails.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.weather_locations),
				"Atlantis|Sea|http://api.wunderground.com/api/K/conditions/forecast/q/Sea/Atlantis.json|false;;").commit();
		ClayActivity clay = Robolectric.buildActivity(ClayActivity.class).setup().get();
		ClayProvider weather = (ClayProvider) clay.objectGraph().findClayObject("weatherProvider");
		assertTrue(idleUntil(() -> first(weather) != null && "Location error".equals(first(weather).description()), 5000, 50));
		assertEquals("Atlantis", first(weather).title());
		assertEquals("Sea", first(weather).state());
		// An unknown location keeps its stored title and state, and shows placeholder dashes, a
		// space and a degree sign as its temperature.
		assertEquals("-- \u00B0", first(weather).temperature());
	}

	@Test
	public void theClockStopsWhenTheSceneIsDestroyed() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.weather_locations),
				"Lyon|France|http://api.wunderground.com/api/K/conditions/forecast/q/France/Lyon.json|false;;").commit();
		ActivityController<ClayActivity> controller = Robolectric.buildActivity(ClayActivity.class).setup();
		ClayProvider weather = (ClayProvider) controller.get().objectGraph().findClayObject("weatherProvider");
		assertTrue(idleUntil(() -> first(weather) != null && "Clear".equals(first(weather).description()), 5000, 50));

		// After pause, stop and destroy, the same 61-minute idle must not bring in "Snow".
		// assertFalse expects idleUntil to give up without the condition coming true.
		controller.pause().stop().destroy();
		mServer.addPlace("Lyon", "France", "Europe/Paris", "Snow", "snow", -2, -5, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
		assertFalse(idleUntil(() -> "Snow".equals(first(weather).description()), 2000, 50));
	}

	/**
	 * Clicking addLocationLayout opens the add dialog, and ShadowDialog.getLatestDialog returns
	 * the most recently shown dialog.
	 */
	private static Dialog openAdd(Activity screen) {
		screen.findViewById(R.id.addLocationLayout).performClick();
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Types the text into the autocomplete field, presses okButton, then idles the main looper so
	 * that work posted by the click finishes before the caller asserts.
	 */
	private static void confirm(Dialog dialog, String text) {
		AutoCompleteTextView city = dialog.findViewById(R.id.autocomplete);
		city.setText(text);
		dialog.findViewById(R.id.okButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the first WeatherIntent among the provider's children, or null while none is loaded.
	 * The polling conditions check for null before they read any field.
	 */
	private static WeatherIntent first(ClayProvider provider) {
		for (ClayObject o : provider.children()) {
			if (o instanceof WeatherIntent) return (WeatherIntent) o;
		}
		return null;
	}
}
