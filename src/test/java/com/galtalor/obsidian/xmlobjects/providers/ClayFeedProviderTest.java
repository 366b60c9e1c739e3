/*
 * Runs feed providers against a local GoogleNewsWeatherServer that is started before each test and
 * stopped after it. One test loads the news provider from the object graph and takes it through
 * filtering, a remote search and a launch. The other builds standalone ClayFeedProvider objects:
 * one over a temporary RSS file and one over an address that cannot be reached. Both tests use
 * await() to follow a provider's states, waiting while its state is one of the busy names given.
 */
package com.galtalor.obsidian.xmlobjects.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.galtalor.obsidian.ClayActivity;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.ClayParams;
import com.galtalor.obsidian.xmlobjects.Claystone;
import com.galtalor.obsidian.xmlobjects.intents.FeedItemIntent;
import com.galtalor.obsidian.xmlobjects.scene.SceneStack;
import com.galtalor.obsidian.xmlobjects.scene.SceneStacks;
import com.galtalor.servers.GoogleNewsWeatherServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Feed stacks: the news stack from the Google News stand-in, its remote search, and the local sources. */
@RunWith(RobolectricTestRunner.class)
public class ClayFeedProviderTest {
	private GoogleNewsWeatherServer mServer;
	private ClayActivity mClay;

	@Before
	public void start() throws Exception {
		mServer = new GoogleNewsWeatherServer(80).start();
		mClay = Robolectric.buildActivity(ClayActivity.class).setup().get();
	}

	@After
	public void stop() {
		mServer.stop();
	}

	private static void await(ClayProvider p, String... busy) throws Exception {
		// Runs at most 200 rounds of 50 ms, about ten seconds. On timeout it returns quietly, and
		// the next assertion on state fails instead.
		for (int i = 0; i < 200 && java.util.Arrays.asList(busy).contains(p.state()); i++) {
			Thread.sleep(50);
			// Running the main looper each round lets main-thread work queued by the load run
			// between sleeps.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static List<String> titles(List<ClayObject> items) {
		List<String> result = new ArrayList<String>();
		// Only FeedItemIntent children are counted; all others are skipped.
		for (ClayObject o : items) if (o instanceof FeedItemIntent) result.add(((FeedItemIntent) o).title());
		return result;
	}

	private ClayFeedProvider provider(String param, String value) throws Exception {
		// The provider is built outside the object graph with empty params. The test then sets its
		// one source parameter and calls loadContent() itself.
		ClayFeedProvider p = new ClayFeedProvider(mClay, new ClayParams(), new ConstructorVo(mClay, mClay.objectGraph(), mClay.scene), -1);
		p.stringParam(param, value);
		return p;
	}

	@Test
	public void newsStackLoadsFiltersSearchesAndOpensAnItem() throws Exception {
		GoogleProvider news = (GoogleProvider) mClay.objectGraph().findClayObject(mClay.objectGraph().findFirst(Claystone.class), "newsTopProvider");
		await(news, "loading");
		assertEquals("refresh", news.state());
		assertTrue(titles(news.children()).contains("City council approves new bike lanes"));
		// The load gives seven feed items, and the bike lanes story is among them.
		assertEquals(7, titles(news.children()).size());

		ClayObject root = mClay.objectGraph().findFirst(Claystone.class);
		((SceneStacks) mClay.objectGraph().findFirst(SceneStacks.class)).activeStack(
				(SceneStack) mClay.objectGraph().findClayObject(root, "newsTopStack"));
		// No title contains "zebra", which gives "filteredEmpty"; "bike" matches one item, which
		// gives "filtered".
		news.filter("zebra");
		assertEquals("filteredEmpty", news.state());
		news.filter("bike");
		assertEquals("filtered", news.state());
		assertEquals(1, titles(news.children()).size());

		// A remote search passes through "remotelySearching" and ends in "ready". Its results are
		// in filteredChildren rather than in children.
		news.remoteSearch("bike lanes");
		await(news, "remotelySearching");
		assertEquals("ready", news.state());
		assertEquals(List.of("City council approves new bike lanes"), titles(news.filteredChildren()));

		((FeedItemIntent) news.filteredChildren().get(0)).launchDefault();
		Intent view = shadowOf(mClay).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The item opens its story link with a view intent.
		assertEquals("http://news.google.com/news/story?ncl=us1", view.getDataString());
	}

	@Test
	public void localFileFeedAndUnreachableRemoteFeed() throws Exception {
		File rss = File.createTempFile("feed", ".xml");
		// The second item repeats the first item's link and is dropped, so the titles read One,
		// Two. The escaped bold tags are stripped from the first description, which leaves "Bold
		// text".
		Files.writeString(rss.toPath(), "<rss><channel><item><title>One</title><link>http://a.example/1</link>"
				+ "<description>&lt;b&gt;Bold&lt;/b&gt; text</description></item>"
				+ "<item><title>One again</title><link>http://a.example/1</link></item>"
				+ "<item><title>Two</title><link>http://a.example/2</link></item></channel></rss>");
		ClayFeedProvider local = provider("localFile", rss.getPath());
		local.loadContent();
		await(local, "loading");
		assertEquals(List.of("One", "Two"), titles(local.children()));
		assertEquals("Bold text", ((FeedItemIntent) local.children().get(0)).description().trim());

		// Nothing answers at this address, so the load ends in "error" rather than staying in
		// "loading".
		ClayFeedProvider unreachable = provider("remoteUrl", "http://127.0.0.1:1/feed.xml");
		unreachable.loadContent();
		await(unreachable, "loading");
		assertEquals("error", unreachable.state());
	}
}
