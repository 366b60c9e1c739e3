/*
 * Checks that feeds saved through CustomFeedsActivity become scene stacks when ClayActivity
 * starts. One is a plain RSS feed served by a local HttpServer, the other a keyword search
 * answered by GoogleNewsWeatherServer. add fills and confirms one feed dialog, and loaded waits
 * for a provider to leave "loading" before it collects its item titles. Both servers start before
 * each test and stop after it.
 */
package com.galtalor.obsidian.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import com.galtalor.R;
import com.galtalor.obsidian.ClayActivity;
import com.galtalor.obsidian.activities.CustomFeedsActivity;
import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.intents.FeedItemIntent;
import com.galtalor.obsidian.xmlobjects.providers.ClayProvider;
import com.galtalor.obsidian.xmlobjects.providers.CustomFeedProvider;
import com.galtalor.obsidian.xmlobjects.providers.GoogleProvider;
import com.galtalor.obsidian.xmlobjects.scene.ScenePanels;
import com.galtalor.obsidian.xmlobjects.scene.SceneStack;
import com.galtalor.obsidian.xmlobjects.scene.SceneStacks;
import com.galtalor.servers.GoogleNewsWeatherServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Feeds saved in CustomFeedsActivity become stacks with their providers when ClayActivity builds its scene. */
@RunWith(RobolectricTestRunner.class)
public class CustomFeedStacksTest {
	/**
	 * The feed has two items, so the Space provider must yield both titles in document order.
	 */
	private static final String RSS = "<rss><channel><item><title>Rover lands</title><link>http://a.example/1</link></item>"
			+ "<item><title>Probe launches</title><link>http://a.example/2</link></item></channel></rss>";
	private GoogleNewsWeatherServer mNews;
	private HttpServer mFeed;

	@Before
	public void serve() throws Exception {
		mNews = new GoogleNewsWeatherServer(80).start();
		// the activity takes no port in a feed url, so the feed gets a loopback address of its own
		mFeed = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.3"), 80), 0);
		// Every request to /feed.xml gets status 200 and the RSS bytes, with their exact byte
		// length sent as the content length.
		mFeed.createContext("/feed.xml", e -> {
			byte[] body = RSS.getBytes(StandardCharsets.UTF_8);
			e.sendResponseHeaders(200, body.length);
			e.getResponseBody().write(body);
			e.close();
		});
		mFeed.start();
	}

	@After
	public void stop() {
		mNews.stop();
		// stop(0) closes the feed server without waiting for exchanges that are still open.
		mFeed.stop(0);
	}

	/**
	 * The layout chooses which kind of feed the dialog creates: feedLayout for a URL, googleLayout
	 * for keywords. Both dialogs use the same title and urlOrKeyword fields.
	 */
	private static void add(CustomFeedsActivity a, int layout, String title, String urlOrKeywords) {
		a.findViewById(layout).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.title)).setText(title);
		((EditText) d.findViewById(R.id.urlOrKeyword)).setText(urlOrKeywords);
		d.findViewById(R.id.okButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> loaded(ClayProvider p) throws Exception {
		// Polls at most 200 times, 50 ms apart (about 10 s), idling the main looper each round so
		// results the provider posts get applied. It stops early once the state leaves "loading",
		// and returns whatever is there even if it never does.
		for (int i = 0; i < 200 && "loading".equals(p.state()); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		List<String> titles = new ArrayList<String>();
		// Only FeedItemIntent children count, and their titles keep the child order.
		for (ClayObject o : p.children()) if (o instanceof FeedItemIntent) titles.add(((FeedItemIntent) o).title());
		return titles;
	}

	@Test
	public void savedFeedsBecomeStacksThatLoadTheirFeeds() throws Exception {
		CustomFeedsActivity feeds = Robolectric.buildActivity(CustomFeedsActivity.class).setup().get();
		add(feeds, R.id.feedLayout, "Space", "http://127.0.0.3/feed.xml");
		add(feeds, R.id.googleLayout, "Bikes", "bike lanes");
		// The back press comes before ClayActivity is built, and ClayActivity builds its stacks
		// from what the feeds screen left behind.
		feeds.onBackPressed();

		ClayActivity clay = Robolectric.buildActivity(ClayActivity.class).setup().get();
		ClayApks apks = clay.objectGraph();
		List<ClayObject> stacks = ((SceneStacks) apks.findFirst(SceneStacks.class)).children();
		String prefix = clay.getString(R.string.stackPrefix);
		// The last stack must not be a feed stack, so feed stacks do not sit at the end of the
		// stack list.
		assertFalse(stacks.get(stacks.size() - 1).id().startsWith(prefix));
		Map<String, ClayProvider> byTitle = new HashMap<String, ClayProvider>();
		for (ClayObject o : stacks) {
			// Stacks whose id starts with stackPrefix are the ones made from saved feeds. Each
			// must have a ScenePanels under it, and each is keyed here by its provider's title.
			if (o.id().startsWith(prefix)) {
				assertNotNull(apks.findFirstUnder(ScenePanels.class, o));
				byTitle.put(((SceneStack) o).provider().title(), ((SceneStack) o).provider());
			}
		}
		assertEquals(Set.of("Space", "Bikes"), byTitle.keySet());
		// A feed URL gives a CustomFeedProvider, and keywords give a GoogleProvider.
		assertEquals(CustomFeedProvider.class, byTitle.get("Space").getClass());
		assertEquals(GoogleProvider.class, byTitle.get("Bikes").getClass());
		assertEquals(List.of("Rover lands", "Probe launches"), loaded(byTitle.get("Space")));
		// The keywords "bike lanes" yield a single headline from the news server.
		assertEquals(List.of("City council approves new bike lanes"), loaded(byTitle.get("Bikes")));
	}
}
