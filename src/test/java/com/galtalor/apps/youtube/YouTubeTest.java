/*
 * Tests the YouTube panels against YouTubeGDataServer, which is started on ports 80 and 443 before
 * each test and stopped after it. With a page size of 3 set in preferences, the content panel
 * lists 12 feeds. Opening one feed loads its first page plus a trailing row, and clicking that row
 * appends the next page. The test also checks one parsed video's intent, extras and thumbnail. It
 * ends with an empty search, which is refused, and a keyword search that opens as the top panel of
 * the active stack. Every load is asynchronous, so each list check waits through idleUntil for up
 * to 10 s.
 */
package com.galtalor.apps.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.galtalor.R;
import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.servers.YouTubeGDataServer;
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
import org.robolectric.shadows.ShadowToast;

/** Runs against the GData stand-in on gdata.youtube.com (pointed at loopback by src/test/resources/hosts), over https. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSdkSandboxActivityAuthority.class, ShadowWallpaperManagerStandIn.class }, qualifiers = "w480dp-h800dp")
public class YouTubeTest {
	private YouTubeGDataServer mServer;

	@Before
	public void setUp() throws Exception {
		// Both ports are used so that http and https URLs on the host reach this server.
		mServer = new YouTubeGDataServer(80, 443).start();
		PanelStarter.startMain();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	// Returns null while the list view has no adapter yet, which the waits check before counting
	// rows.
	private static ListAdapter list(android.app.Activity activity, int id) {
		return ((ListView) activity.findViewById(id)).getAdapter();
	}

	@Test
	public void feedsPageWithMoreResultsAndSearchFiltersByKeyword() throws Exception {
		// The page size is stored as a string. With 3, the first page shows 3 videos plus the
		// trailing row at position 3, which makes 4 rows.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("youtube_max_results_pref", "3").commit();
		ShowContentActivity content = PanelStarter.open(new ClaystoneIntent("youtube", "YouTube", "youtube", null, "com.galtalor.apps.youtube.ShowContentActivity", "CONTENT"));
		ListAdapter feeds = list(content, R.id.youtube_feed_list_view);
		assertEquals(12, feeds.getCount());
		ClaystoneIntent favorites = (ClaystoneIntent) feeds.getItem(3);
		assertEquals("youtube_top_favorites", favorites.getTitle());
		assertTrue(favorites.getPath().startsWith("https:"));

		final ShowFeedActivity feed = PanelStarter.open(favorites);
		assertTrue(PanelStarter.idleUntil(() -> list(feed, R.id.video_list_view) != null && list(feed, R.id.video_list_view).getCount() == 4, 10000));
		ClaystoneIntent best = (ClaystoneIntent) list(feed, R.id.video_list_view).getItem(0);
		assertEquals("Orbit - final trailer", best.getTitle());
		// A feed video opens in the shared local video player, with its rtsp stream as the path.
		assertEquals("com.galtalor.apps.videos.ShowVideoActivity", best.getClassName());
		assertEquals("rtsp://gdata.youtube.com/media/trail000008/1.3gp", best.getPath());
		Bundle extras = best.getExtras();
		assertEquals("2:20", extras.getString("duration"));
		assertEquals("northfilms", extras.getString("author"));
		// The extras hold the view count as text, not as a number.
		assertEquals("1250000", extras.getString("viewCount"));
		assertEquals("true", extras.getString("youtube"));

		ListView videos = (ListView) feed.findViewById(R.id.video_list_view);
		// a row shows its video's thumbnail from the feed (120 x 90), not the placeholder
		ImageView thumbnail = (ImageView) videos.getAdapter().getView(0, null, videos).findViewById(R.id.youtube_video_thumbnail);
		assertEquals(120, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
		assertEquals(90, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getHeight());
		// Position 3 is the trailing row. Clicking it loads the next 3 videos, so the count grows
		// from 4 to 3 + 3 + 1 = 7.
		videos.performItemClick(null, 3, 3);
		// the new page's videos come in behind the "Loading..." row, which goes once the page is in
		assertTrue(PanelStarter.idleUntil(() -> list(feed, R.id.video_list_view).getCount() == 7
				&& ((ClaystoneIntent) list(feed, R.id.video_list_view).getItem(3)).getTitle() != null, 10000));
		assertEquals("River valley timelapse", ((ClaystoneIntent) list(feed, R.id.video_list_view).getItem(3)).getTitle());

		// an empty keyword is refused; a search keeps the videos that match every word
		EditText keyword = (EditText) content.findViewById(R.id.youtube_search_keyword);
		keyword.setText("");
		content.findViewById(R.id.youtube_search_button).performClick();
		assertEquals(content.getString(R.string.youtube_empty_keyword), ShadowToast.getTextOfLatestToast());

		keyword.setText("trailer movie");
		content.findViewById(R.id.youtube_search_button).performClick();
		PanelStarter.settle();
		// The search opens a new panel on top of the active stack, titled with the keyword. Its
		// activity id then finds the feed activity behind it.
		ClaystoneIntent searched = MainActivity.getInstance().getDesktop().getActiveStack().getTopPanel().mIntent;
		assertEquals("trailer movie", searched.getTitle());
		final ShowFeedActivity search = (ShowFeedActivity) MainActivity.getInstance().getLocalActivityManager().getActivity(searched.getActivityId());
		// Only 3 videos match both words, trailer and movie.
		assertTrue(PanelStarter.idleUntil(() -> list(search, R.id.video_list_view) != null && list(search, R.id.video_list_view).getCount() == 3, 10000));
		assertEquals("The Long Road - official trailer", ((ClaystoneIntent) list(search, R.id.video_list_view).getItem(0)).getTitle());
	}
}
