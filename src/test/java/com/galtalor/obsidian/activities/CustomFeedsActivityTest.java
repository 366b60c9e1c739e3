/*
 * Tests CustomFeedsActivity through its add dialogs, the default shared preferences and a second
 * instance that reloads what was saved. fill() drives one dialog and returns it, so a dialog still
 * showing means the input was refused and a closed one means it was taken. Accepted feeds are
 * written only on Back, each under its own customFeed_ key, and a fresh activity lists them again.
 */
package com.galtalor.obsidian.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.galtalor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Custom feeds: add an RSS feed and a Google News keyword feed, refuse bad input, save on Back, remove. */
@RunWith(RobolectricTestRunner.class)
public class CustomFeedsActivityTest {
	/**
	 * layout is the view whose click opens the dialog: feedLayout for an RSS address, googleLayout
	 * for keywords. Idling lets posted work such as toasts and dismissal run before the caller
	 * checks.
	 */
	private static Dialog fill(CustomFeedsActivity a, int layout, String title, String url) {
		a.findViewById(layout).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.title)).setText(title);
		((EditText) d.findViewById(R.id.urlOrKeyword)).setText(url);
		d.findViewById(R.id.okButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return d;
	}

	/**
	 * Sorting the values makes the comparison independent of key names and map order.
	 */
	private static List<String> saved(CustomFeedsActivity a) {
		List<String> values = new ArrayList<String>();
		for (Map.Entry<String, ?> e : PreferenceManager.getDefaultSharedPreferences(a).getAll().entrySet()) {
			if (e.getKey().startsWith("customFeed_")) values.add(e.getValue().toString());
		}
		Collections.sort(values);
		return values;
	}

	@Test
	public void addsRefusesSavesAndRemoves() {
		CustomFeedsActivity a = Robolectric.buildActivity(CustomFeedsActivity.class).setup().get();
		assertTrue(fill(a, R.id.feedLayout, "", "http://127.0.0.1/feed.xml").isShowing());
		assertEquals(a.getString(R.string.custom_feed_empty_fields), ShadowToast.getTextOfLatestToast());
		assertTrue(fill(a, R.id.feedLayout, "Local", "not a url").isShowing());
		assertEquals(a.getString(R.string.custom_feed_invalid_url), ShadowToast.getTextOfLatestToast());
		assertFalse(fill(a, R.id.feedLayout, "Local", "http://127.0.0.1/feed.xml").isShowing());
		assertFalse(fill(a, R.id.googleLayout, "Mars", "mars rover").isShowing());
		// Nothing reaches the preferences before Back.
		assertTrue(saved(a).isEmpty());

		a.onBackPressed();
		// Stored as title|url|flag; for keywords the flag is true, and the words are joined by
		// commas (mars rover becomes mars,rover), placed in the news query and appended as a
		// fourth field.
		assertEquals(List.of("Local|http://127.0.0.1/feed.xml|false",
				"Mars|http://news.google.com/news?q=mars,rover&output=rss|true|mars,rover"), saved(a));
		// The result marks the list as changed with dirty set to true.
		assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("dirty", false));

		CustomFeedsActivity again = Robolectric.buildActivity(CustomFeedsActivity.class).setup().get();
		ListView list = (ListView) again.findViewById(R.id.feedList);
		assertEquals(2, list.getCount());
		// The reloaded order is not assumed; the row is found by its displayed title.
		int local = "Local".equals(title(list, 0)) ? 0 : 1;
		shadowOf(list).performItemClick(local);
		ShadowDialog.getLatestDialog().findViewById(R.id.removeButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Remove writes at once; no Back is pressed before this check.
		assertEquals(List.of("Mars|http://news.google.com/news?q=mars,rover&output=rss|true|mars,rover"), saved(again));
	}

	@Test
	public void aTitleHoldingTheSeparatorReadsBackWhole() {
		CustomFeedsActivity a = Robolectric.buildActivity(CustomFeedsActivity.class).setup().get();
		// The title contains the same | used between the stored fields; reading back must still
		// give the whole title and the URL unchanged.
		fill(a, R.id.feedLayout, "News | Local", "http://127.0.0.1/feed.xml");
		a.onBackPressed();

		ListView list = (ListView) Robolectric.buildActivity(CustomFeedsActivity.class).setup().get().findViewById(R.id.feedList);
		CustomFeedsActivity.FeedVo feed = (CustomFeedsActivity.FeedVo) list.getItemAtPosition(0);
		assertEquals("News | Local", feed.title());
		assertEquals("http://127.0.0.1/feed.xml", feed.url());
	}

	private static String title(ListView list, int row) {
		// Builds a fresh row view with no view to reuse and reads its title text.
		return ((android.widget.TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.title)).getText().toString();
	}
}
