/*
 * Exercises website bookmarks. A stub browser ContentProvider supplies one bookmark to import, and
 * WebsitesActivity checks, corrects, edits and removes entries. After the screen's result,
 * websitesProvider builds WebsiteIntent children that open a view intent. The other tests seed or
 * round-trip the websites preference, to check that a title without an address is skipped and that
 * titles holding "|" and ";;" survive storage. fill drives the bookmark dialog, and sites lists
 * the provider's WebsiteIntent children.
 */
package com.galtalor.obsidian.activities;

import static com.galtalor.testing.PanelStarter.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.galtalor.R;
import com.galtalor.obsidian.ClayActivity;
import com.galtalor.obsidian.xmlobjects.intents.WebsiteIntent;
import com.galtalor.obsidian.xmlobjects.providers.ClayProvider;
import com.galtalor.testing.ProviderChildren;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebsitesActivityTest {
	/** The browser's bookmarks, as its content provider answers. */
	public static class Browser extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] {"Docs", "http://docs.example.org/index.html"});
			return cursor;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void bookmarksAreEditedImportedAndShownAsWebsitePanels() throws Exception {
		// The stub is registered under authority "browser" before ClayActivity and the screen are
		// built, so the import button reaches it.
		Robolectric.setupContentProvider(Browser.class, "browser");
		ClayActivity clay = Robolectric.buildActivity(ClayActivity.class).setup().get();
		ClayProvider websites = (ClayProvider) clay.objectGraph().findClayObject("websitesProvider");
		assertTrue(idleUntil(() -> "touch".equals(websites.state()), 3000, 50));

		websites.touch();
		Intent request = shadowOf(clay).getNextStartedActivityForResult().intent;
		Activity screen = Robolectric.buildActivity(WebsitesActivity.class, request).setup().get();
		ListView list = screen.findViewById(R.id.websiteList);

		screen.findViewById(R.id.addBookmarkLayout).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		fill(dialog, "", "http://www.example.com/");
		assertEquals(screen.getString(R.string.website_empty_fields), ShadowToast.getTextOfLatestToast());
		fill(dialog, "Example", "http://no");
		assertEquals(screen.getString(R.string.website_invalid_url), ShadowToast.getTextOfLatestToast());
		// an address typed without a scheme is stored corrected, when added and when edited
		fill(dialog, "Example", "www.example.com/");
		assertEquals("http://www.example.com/", ((WebsitesActivity.WebsiteVo) list.getItemAtPosition(0)).url());

		// Editing row 0 to "moon.example.org" stores it with a scheme, which the launch intent at
		// the end confirms. Import then adds the Docs bookmark, and a new "Gone" row at position 2
		// is removed again, which leaves two rows.
		list.performItemClick(null, 0, 0);
		fill(ShadowDialog.getLatestDialog(), "Example site", "moon.example.org");
		screen.findViewById(R.id.importBookmarksLayout).performClick();
		screen.findViewById(R.id.addBookmarkLayout).performClick();
		fill(ShadowDialog.getLatestDialog(), "Gone", "http://gone.example.com/");
		list.performItemClick(null, 2, 2);
		ShadowDialog.getLatestDialog().findViewById(R.id.removeButton).performClick();
		assertEquals(2, list.getCount());

		screen.onBackPressed();
		// The screen's result code and intent are passed on as they are, whatever they hold.
		shadowOf(clay).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		// The edited "Example site" comes first and the imported Docs bookmark second.
		assertTrue(idleUntil(() -> sites(websites).size() == 2, 3000, 50));
		assertEquals("Example site", sites(websites).get(0).title());
		assertEquals("http://docs.example.org/index.html", sites(websites).get(1).link());

		// launchDefault starts ACTION_VIEW with the stored link as its data.
		sites(websites).get(0).launchDefault();
		Intent view = shadowOf(clay).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://moon.example.org", view.getDataString());
	}

	@Test
	public void aStoredTitleWithoutAnAddressIsSkippedAndTheOtherSitesStillShow() throws Exception {
		// Entries are separated by ";;" and fields by "|". The second entry, "Lone title", has no
		// address field.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(RuntimeEnvironment.getApplication().getString(R.string.websites_key),
						"Example|http://www.example.com/;;Lone title").commit();
		ClayActivity clay = Robolectric.buildActivity(ClayActivity.class).setup().get();
		ClayProvider websites = (ClayProvider) clay.objectGraph().findClayObject("websitesProvider");
		// The wait ends on either an error state or a first site, and its result is not asserted;
		// the checks below decide the test. They show that the lone title is skipped while Example
		// still loads.
		idleUntil(() -> "error".equals(websites.state()) || sites(websites).size() > 0, 3000, 50);

		assertEquals(1, sites(websites).size());
		assertEquals("Example", sites(websites).get(0).title());
		assertEquals("http://www.example.com/", sites(websites).get(0).link());
	}

	@Test
	public void aTitleHoldingTheSeparatorsReadsBackWhole() throws Exception {
		// The screen is opened without ClayActivity, with only an "id" extra that names the
		// provider.
		Intent request = new Intent().putExtra("id", "websitesProvider");
		Activity screen = Robolectric.buildActivity(WebsitesActivity.class, request).setup().get();
		screen.findViewById(R.id.addBookmarkLayout).performClick();
		// The title contains both separators, so storing it must not split it into extra fields or
		// entries.
		fill(ShadowDialog.getLatestDialog(), "News | Sport;;", "http://www.example.com/");
		screen.onBackPressed();

		// A second WebsitesActivity reads the stored list back. After that, ClayActivity loads the
		// provider from the same preference.
		ListView list = Robolectric.buildActivity(WebsitesActivity.class, request).setup().get().findViewById(R.id.websiteList);
		assertEquals("News | Sport;;", ((WebsitesActivity.WebsiteVo) list.getItemAtPosition(0)).title());
		ClayActivity clay = Robolectric.buildActivity(ClayActivity.class).setup().get();
		ClayProvider websites = (ClayProvider) clay.objectGraph().findClayObject("websitesProvider");
		idleUntil(() -> sites(websites).size() > 0, 3000, 50);
		assertEquals("News | Sport;;", sites(websites).get(0).title());
		assertEquals("http://www.example.com/", sites(websites).get(0).link());
	}

	/**
	 * Sets the title and url fields, presses okButton, then idles the main looper so the dialog's
	 * work is done before any toast or list check.
	 */
	private static void fill(Dialog dialog, String title, String url) {
		((EditText) dialog.findViewById(R.id.title)).setText(title);
		((EditText) dialog.findViewById(R.id.url)).setText(url);
		dialog.findViewById(R.id.okButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Keeps only the provider's WebsiteIntent children, typed as WebsiteIntent.
	 */
	private static List<WebsiteIntent> sites(ClayProvider provider) {
		return ProviderChildren.of(provider, WebsiteIntent.class);
	}
}
