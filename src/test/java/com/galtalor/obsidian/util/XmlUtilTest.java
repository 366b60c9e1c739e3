/*
 * Feeds XML strings through XmlUtil.getFeed and collects the Bundle that each feed item produces
 * through the listener. It checks which fields RSS and Atom items fill, that one GeoRSS position
 * fills both coordinate keys, and how getValidUrl handles an address without a scheme.
 */
package com.galtalor.obsidian.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XmlUtilTest {

	/**
	 * The listener adds each bundle in callback order. getFeed is given the tag the items sit
	 * under ("channel" for RSS, "feed" for Atom) and null for its last two arguments.
	 */
	private static List<Bundle> read(String xml, String tag) {
		final List<Bundle> items = new ArrayList<Bundle>();
		XmlUtil util = new XmlUtil();
		util.setOnFeedItemListener(new XmlUtil.OnFeedItemListener() {
			@Override
			public void onFeedItem(XmlUtil xmlUtil, Bundle bundle) {
				items.add(bundle);
			}
		});
		util.getFeed(new ByteArrayInputStream(xml.getBytes()), tag, null, null);
		return items;
	}

	@Test
	public void readsRssItemsAndAtomEntriesByTheirFeedPaths() {
		List<Bundle> rss = read("<rss><channel><title>c</title><item><title>One</title><link>http://a.example/1</link>"
				+ "<pubDate>Wed, 02 Oct 2002 13:00:00 GMT</pubDate>"
				+ "<media:content xmlns:media=\"http://search.yahoo.com/mrss/\" url=\"http://a.example/1.png\"/></item>"
				+ "<item><title>Two</title></item></channel></rss>", "channel");
		// An item with missing fields still counts: "Two" has only a title.
		assertEquals(2, rss.size());
		assertEquals("One", rss.get(0).getString(XmlUtil.FeedItemData.titles.getName()));
		assertEquals("http://a.example/1", rss.get(0).getString(XmlUtil.FeedItemData.links.getName()));
		// The date string is kept exactly as written, not reformatted.
		assertEquals("Wed, 02 Oct 2002 13:00:00 GMT", rss.get(0).getString(XmlUtil.FeedItemData.dates.getName()));
		// The thumbnail comes from the url attribute of media:content in RSS, and of
		// media:thumbnail in Atom.
		assertEquals("http://a.example/1.png", rss.get(0).getString(XmlUtil.FeedItemData.thumbnails.getName()));
		assertEquals("Two", rss.get(1).getString(XmlUtil.FeedItemData.titles.getName()));

		List<Bundle> atom = read("<feed xmlns=\"http://www.w3.org/2005/Atom\"><entry><title>A</title>"
				+ "<link href=\"http://b.example/a\"/><updated>2003-12-13T18:30:02Z</updated>"
				+ "<media:thumbnail xmlns:media=\"http://search.yahoo.com/mrss/\" url=\"http://b.example/a.png\"/>"
				+ "<author><name>Ann</name></author></entry></feed>", "feed");
		assertEquals(1, atom.size());
		assertEquals("A", atom.get(0).getString(XmlUtil.FeedItemData.titles.getName()));
		assertEquals("2003-12-13T18:30:02Z", atom.get(0).getString(XmlUtil.FeedItemData.dates.getName()));
		// The author is read from the name element nested inside author.
		assertEquals("Ann", atom.get(0).getString(XmlUtil.FeedItemData.authors.getName()));
		// An Atom link comes from the href attribute, since the link element has no text.
		assertEquals("http://b.example/a", atom.get(0).getString(XmlUtil.FeedItemData.links.getName()));
		assertEquals("http://b.example/a.png", atom.get(0).getString(XmlUtil.FeedItemData.thumbnails.getName()));
	}

	@Test
	public void bothCoordinatesAreReadFromOneGeoPosition() {
		List<Bundle> items = read("<rss><channel><item><title>Here</title>"
				+ "<georss:where xmlns:georss=\"http://www.georss.org/georss\"><gml:Point xmlns:gml=\"http://www.opengis.net/gml\">"
				+ "<gml:pos>45.256 -71.92</gml:pos></gml:Point></georss:where></item></channel></rss>", "channel");
		// Both keys hold the whole "latitude longitude" text, not split into its two numbers.
		assertEquals("45.256 -71.92", items.get(0).getString(XmlUtil.FeedItemData.latitude.getName()));
		assertEquals("45.256 -71.92", items.get(0).getString(XmlUtil.FeedItemData.longitude.getName()));
	}

	@Test
	public void getValidUrlCorrectsAMissingSchemeAndRefusesTheRest() {
		assertEquals("http://www.example.com/feed.xml", XmlUtil.getValidUrl("http://www.example.com/feed.xml", false));
		assertEquals("http://www.example.com", XmlUtil.getValidUrl("www.example.com", true));
		assertNull(XmlUtil.getValidUrl("www.example.com", false));
		assertNull(XmlUtil.getValidUrl("not a url", true));
	}
}
