/*
 * Tests the loader base class through LoadMoviesActivity, opened with the feed URL as both its id
 * and its path. Before each test, a loopback HTTP server serves the app's movies XML resource at
 * /movies.xml and the main desktop starts. After each test, the server is stopped if it is still
 * set. loadedItems waits for the loader to finish and then reads its private item list by
 * reflection. One test expects the two movies parsed from the feed; the other stops the server
 * first and expects an empty list, an error toast and the loader finishing.
 */
package com.galtalor.framework.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.galtalor.R;
import com.galtalor.apps.googleplay.LoadMoviesActivity;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.testing.PanelStarter;
import com.galtalor.testing.ShadowSdkSandboxActivityAuthority;
import com.galtalor.testing.ShadowWallpaperManagerStandIn;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSdkSandboxActivityAuthority.class, ShadowWallpaperManagerStandIn.class})
public class BaseLoaderActivityTest {
	private HttpServer mServer;
	// The scheme, loopback host and chosen port, with no trailing slash, so paths are appended
	// with a leading slash.
	private String mBase;

	@Before
	public void start() throws Exception {
		PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.galtalor");
		info.signatures = new Signature[] { new Signature("0a1b2c3d") };
		// the store feed the movies loader reads, served from loopback
		final byte[] feed = Files.readAllBytes(Paths.get("src/main/res/xml/google_play_movies.xml"));
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/movies.xml", exchange -> {
			exchange.sendResponseHeaders(200, feed.length);
			// Closing the response body through try-with-resources completes the exchange.
			try (OutputStream out = exchange.getResponseBody()) { out.write(feed); }
		});
		mServer.start();
		mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
		PanelStarter.startMain();
	}

	@After
	public void stop() {
		if (mServer != null) mServer.stop(0);
	}

	/** Lets the loader run until it closes, then gives the items it inflated. */
	@SuppressWarnings("unchecked")
	private static ArrayList<ClaystoneIntent> loadedItems(BaseLoaderActivity loader) throws Exception {
		// Up to 100 rounds of 50 ms, about 5 s in all. The sleep gives the background load real
		// time, and idleFor runs whatever it has posted to the main looper since. The loop stops
		// early once the loader is finishing.
		for (int i = 0; i < 100 && !loader.isFinishing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		// Reading the field by name means that renaming mIntentList in BaseLoaderActivity breaks
		// this helper.
		Field field = BaseLoaderActivity.class.getDeclaredField("mIntentList");
		field.setAccessible(true);
		return (ArrayList<ClaystoneIntent>) field.get(loader);
	}

	private BaseLoaderActivity open(String url) {
		return PanelStarter.open(new ClaystoneIntent(url, "google_play", "play_stack", url, LoadMoviesActivity.class.getName(), "MOVIES"));
	}

	@Test
	public void aLoaderReadsItsFeedFromAUrlAndInflatesTheItems() throws Exception {
		BaseLoaderActivity loader = open(mBase + "/movies.xml");
		ArrayList<ClaystoneIntent> items = loadedItems(loader);
		// The served resource yields 2 movies, in feed order.
		assertEquals(2, items.size());
		assertEquals("Big Buck Bunny", items.get(0).getTitle());
		assertTrue(loader.isFinishing());
	}

	@Test
	public void aFeedThatFailsShowsItsErrorAndTheLoaderCloses() throws Exception {
		// the host is down
		mServer.stop(0);
		// Clearing the field stops the @After method from stopping the server a second time.
		mServer = null;
		BaseLoaderActivity loader = open(mBase + "/movies.xml");
		// A refused connection leaves the list empty rather than null, so its size is 0.
		assertEquals(0, loadedItems(loader).size());
		// The failure is reported with the entertainment_load_error string as a toast.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.entertainment_load_error), ShadowToast.getTextOfLatestToast());
		assertTrue(loader.isFinishing());
	}
}
