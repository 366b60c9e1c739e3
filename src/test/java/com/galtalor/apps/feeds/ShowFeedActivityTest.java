/*
 * Tests the RSS feed panel against a local HttpServer that setUp starts on a free port and
 * tearDown stops. The server answers every path with an RSS channel of mItems stories, except
 * /empty.xml, which gets none. open builds the panel's intent and then waits for the background
 * load with waitForLoad. rows strips the list's header wrapper, and pullDown sends a drag made of
 * touch events. The tests cover rendering, reloading from the context menu and by pulling down,
 * the error messages, and featured feeds from GoogleNewsWeatherServer.
 */
package com.galtalor.apps.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.galtalor.R;
import com.galtalor.apps.entertainment.ShowEntertainmentActivityTest;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.servers.GoogleNewsWeatherServer;
import com.galtalor.testing.PanelStarter;
import com.galtalor.testing.ShadowSdkSandboxActivityAuthority;
import com.galtalor.testing.ShadowWallpaperManagerStandIn;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSdkSandboxActivityAuthority.class, ShadowWallpaperManagerStandIn.class })
public class ShowFeedActivityTest {
	private HttpServer mServer;
	// Volatile because the server's handler thread reads it while the test thread changes it
	// between loads.
	private volatile int mItems = 2;

	@Before
	public void setUp() throws Exception {
		PanelStarter.startMain();
		// Port 0 lets the system choose a free port, and url reads the chosen port back.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", exchange -> {
			StringBuilder rss = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>News</title>");
			int items = exchange.getRequestURI().getPath().equals("/empty.xml") ? 0 : mItems;
			for (int i = 1; i <= items; i++) {
				// The description holds escaped markup, so a parser sees "<p>Text 1</p>". Every
				// story has the same pubDate.
				rss.append("<item><title>Story ").append(i).append("</title><link>http://news.example/").append(i)
						.append("</link><description>&lt;p&gt;Text ").append(i).append("&lt;/p&gt;</description>")
						.append("<pubDate>Tue, 10 Jun 2003 12:00:00 GMT</pubDate></item>");
			}
			byte[] body = rss.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8);
			// The length given is the exact byte count of the UTF-8 body.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		mServer.start();
	}

	@After
	public void tearDown() {
		mServer.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
	}

	private static <T extends ShowFeedActivity> T open(Class<T> type, String path, boolean countryCode) throws Exception {
		// The feed URL serves as both the intent's id and its path.
		ClaystoneIntent intent = new ClaystoneIntent(path, "News", "rss02", path, type.getName(), "FEEDS");
		Bundle extras = new Bundle();
		// useCountryCode is added only when asked for, with the string "true" as its value.
		if (countryCode) extras.putString("useCountryCode", "true");
		intent.putExtras(extras);
		T activity = PanelStarter.open(intent);
		waitForLoad();
		return activity;
	}

	private static void waitForLoad() throws InterruptedException {
		// A fixed wait of 30 rounds of 50 ms, about 1.5 s, idling the main looper each round so
		// results posted from the loader thread get handled.
		for (int i = 0; i < 30; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The feed rows, without the list's pull-down header. */
	private static ListAdapter rows(FeedListView list) {
		ListAdapter adapter = list.getAdapter();
		// When the list has a header view its adapter is a HeaderViewListAdapter. Unwrapping it
		// makes counts and positions cover feed rows only.
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	/** Drags the list down by the given distance with a finger and lifts it. */
	private static void pullDown(FeedListView list, int distance) {
		long start = SystemClock.uptimeMillis();
		int x = list.getWidth() / 2, y = 10;
		list.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
		// Moves in 10 px steps, one millisecond per pixel. For a distance of 30 the moves land at
		// y 20, 30 and 40, and the lift is at y 40.
		for (int moved = 10; moved <= distance; moved += 10) {
			list.dispatchTouchEvent(MotionEvent.obtain(start, start + moved, MotionEvent.ACTION_MOVE, x, y + moved, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(start, start + distance + 10, MotionEvent.ACTION_UP, x, y + distance, 0));
	}

	private static String error(ShowFeedActivity activity) {
		// Checks that the error panel is visible before reading its text.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.panel_error).getVisibility());
		return ((TextView) activity.findViewById(R.id.error_text)).getText().toString();
	}

	@Test
	public void showsTheFeedAndReloadsFromMenuAndPullDown() throws Exception {
		ShowFeedActivity activity = open(ShowFeedActivity.class, url("/rss.xml"), false);
		FeedListView list = (FeedListView) activity.findViewById(R.id.list_view);
		ListAdapter adapter = rows(list);
		assertEquals(2, adapter.getCount());
		ClaystoneIntent story = (ClaystoneIntent) adapter.getItem(0);
		assertEquals("Story 1", story.getTitle());
		assertEquals("com.galtalor.apps.web.ShowWebPageActivity", story.getClassName());
		assertEquals("http://news.example/1", story.getPath());
		View row = adapter.getView(0, null, list);
		assertEquals("Text 1", ((TextView) row.findViewById(R.id.description)).getText().toString().trim());
		// The pubDate "Tue, 10 Jun 2003 12:00:00 GMT" is expected as "Jun 10, 2003".
		assertEquals("Jun 10, 2003", ((TextView) row.findViewById(R.id.dateTime)).getText().toString().trim());

		// a list longer than the panel, so its pull-down header starts out of sight
		mItems = 30;
		activity.onContextItemSelected(new RoboMenuItem(-300));
		waitForLoad();
		assertEquals(30, rows(list).getCount());
		// The next refresh would drop the count from 30 to 1, which shows whether a pull actually
		// refreshed.
		mItems = 1;
		// a pull that shows only part of the header does not refresh, and the header hides again
		pullDown(list, 30);
		waitForLoad();
		assertEquals(30, rows(list).getCount());
		// A first visible position of 1 means the header at position 0 has scrolled back out of
		// sight.
		assertEquals(1, list.getFirstVisiblePosition());
		pullDown(list, 400);
		waitForLoad();
		assertEquals(1, rows(list).getCount());
	}

	@Test
	public void blankPathEmptyFeedAndNetworkErrorShowTheirMessages() throws Exception {
		// A blank path leaves the panel with no list view at all.
		assertNull(open(ShowFeedActivity.class, " ", false).findViewById(R.id.list_view));
		ShowFeedActivity empty = open(ShowFeedActivity.class, url("/empty.xml"), false);
		assertEquals(empty.getString(R.string.main_error_parse), error(empty));
		String down = url("/rss.xml");
		// The server stops before the panel opens, so the load fails. Any non-empty message
		// passes.
		mServer.stop(0);
		ShowFeedActivity offline = open(ShowFeedActivity.class, down, false);
		assertTrue(error(offline).length() > 0);
		assertEquals(View.GONE, offline.findViewById(R.id.list_view).getVisibility());
	}

	@Test
	public void featuredFeedsFillTheirStackAndTheFirstListsItsHttpsFeedForTheSimCountry() throws Exception {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// The SIM country is set before the featured feeds load.
		shadowOf(tm).setSimCountryIso("uk");
		// Stopped in finally so ports 80 and 443 are freed even when an assertion fails.
		GoogleNewsWeatherServer news = new GoogleNewsWeatherServer(80, 443).start();
		try {
			PanelStarter.open(new ClaystoneIntent("featured_feeds", "entertainment_featured_feeds", "featured_feeds", null,
					LoadFeaturedFeedsActivity.class.getName(), "FEATURED_FEEDS"));
			ArrayList<ClaystoneIntent> items = ShowEntertainmentActivityTest.stackItems("FEATURED_FEEDS", ShowFeaturedFeedActivity.class.getName(), 3);
			assertEquals(3, items.size());
			// The stored path still holds its "%s" placeholder for the country.
			assertEquals("https://news.google.com/rss?gl=%s", items.get(0).getPath());

			ShowFeaturedFeedActivity featured = ShowEntertainmentActivityTest.startPanel(items.get(0));
			FeedListView list = (FeedListView) featured.findViewById(R.id.list_view);
			// Waits up to 10 s for the adapter to exist and hold the two stories.
			assertTrue(PanelStarter.idleUntil(() -> list.getAdapter() != null && rows(list).getCount() == 2, 10000));
			assertEquals("Rail strike called off after late talks", ((ClaystoneIntent) rows(list).getItem(0)).getTitle());
		} finally {
			news.stop();
		}
	}
}
