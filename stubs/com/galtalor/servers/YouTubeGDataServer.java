/*
 * Stand-in for the retired YouTube GData v2 API (host gdata.youtube.com) that apps.youtube reads:
 * the standard feeds /feeds/api/standardfeeds/{spotlight,top_rated,top_favorites,most_viewed,
 * most_discussed} (with time=today|this_week|this_month), the charts /feeds/api/charts/trailers/
 * {most_recent,most_popular} and the search /feeds/api/videos?q=. It answers them as Atom feeds
 * built from its own small catalogue below: each feed sorts and filters the catalogue by its rule,
 * search keeps the videos whose title, description or keywords hold every word of q, and
 * start-index / max-results page the result. Each video's thumbnail that the feeds name,
 * /vi/ID/default.jpg, is a plain PNG in a colour of its own (404 for an id not in the catalogue).
 * It listens, plain HTTP and HTTPS (the URLs the code fixes use 80 and 443), on the loopback
 * address that the run's -Djdk.net.hosts.file gives the host (127.0.0.2 in
 * src/test/resources/hosts, so that it shares port 80 with no other stand-in);
 * for HTTPS it makes a self-signed certificate for the host with the JDK's keytool and makes this
 * JVM trust it.
 */
package com.galtalor.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class YouTubeGDataServer {
	public static final String HOST = "gdata.youtube.com";
	private static final String PASSWORD = "gdatastub";

	/** One video of the catalogue. */
	public static class Video {
		final String mId, mTitle, mAuthor, mDescription, mKeywords;
		final int mSeconds, mAgeDays, mRaters, mComments;
		final long mViews, mFavorites;
		final double mRating;
		final boolean mTrailer, mSpotlight;

		Video(String id, String title, String author, String description, String keywords, int seconds, int ageDays,
				long views, long favorites, double rating, int raters, int comments, boolean trailer, boolean spotlight) {
			mId = id; mTitle = title; mAuthor = author; mDescription = description; mKeywords = keywords;
			mSeconds = seconds; mAgeDays = ageDays; mViews = views; mFavorites = favorites; mRating = rating;
			mRaters = raters; mComments = comments; mTrailer = trailer; mSpotlight = spotlight;
		}

		boolean matches(String[] words) {
			String text = (mTitle + " " + mDescription + " " + mKeywords).toLowerCase(Locale.US);
			for (String word : words) {
				if (word.length() > 0 && !text.contains(word.toLowerCase(Locale.US))) return false;
			}
			return true;
		}
	}

	/** The catalogue: age in days counts back from now, so the time windows of the feeds stay meaningful. */
	private static final Video[] CATALOGUE = {
		new Video("clay0000001", "Clay animation basics", "claystudio", "How to model and animate clay figures", "clay, animation, tutorial", 425, 0, 1200, 40, 4.6, 80, 12, false, true),
		new Video("river000002", "River valley timelapse", "skywatch", "A day over a river valley in two minutes", "timelapse, nature, river", 125, 3, 98000, 2100, 4.9, 1500, 320, false, false),
		new Video("trail000003", "The Long Road - official trailer", "northfilms", "Trailer of a road movie across the desert", "trailer, movie, road", 150, 1, 56000, 900, 4.2, 700, 450, true, false),
		new Video("trail000004", "Harbor Lights - teaser trailer", "bayside", "First teaser trailer of a harbor drama", "trailer, drama, harbor", 95, 20, 310000, 5200, 3.8, 4100, 1300, true, true),
		new Video("cook0000005", "Bread in one hour", "kitchenlab", "A quick bread recipe without a mixer", "cooking, bread, recipe", 610, 6, 22000, 1800, 4.7, 950, 210, false, false),
		new Video("robot000006", "Robot arm from scrap", "makerbench", "Building a robot arm from old printer parts", "robot, diy, electronics", 890, 45, 740000, 22000, 4.8, 12000, 3100, false, true),
		new Video("music000007", "Street piano in the rain", "cityfolk", "Someone plays the station piano during a storm", "music, piano, rain", 240, 0, 4300, 600, 4.9, 300, 95, false, false),
		new Video("trail000008", "Orbit - final trailer", "northfilms", "Final trailer of a space rescue film", "trailer, movie, space", 140, 60, 1250000, 31000, 4.5, 26000, 8800, true, false),
	};

	private final HttpServer mHttp;
	private final HttpsServer mHttps;

	/** Listens where HOST resolves (a loopback address) at the given ports (80 and 443 for the URLs the code fixes). */
	public YouTubeGDataServer(int httpPort, int httpsPort) throws Exception {
		InetAddress address = InetAddress.getByName(HOST);
		if (!address.isLoopbackAddress()) throw new IOException(HOST + " is not pointed at loopback (-Djdk.net.hosts.file)");
		mHttp = HttpServer.create(new InetSocketAddress(address, httpPort), 0);
		mHttp.createContext("/", this::handle);
		mHttps = HttpsServer.create(new InetSocketAddress(address, httpsPort), 0);
		mHttps.setHttpsConfigurator(new HttpsConfigurator(sslContext(HOST)));
		mHttps.createContext("/", this::handle);
	}

	public YouTubeGDataServer start() {
		mHttp.start();
		mHttps.start();
		return this;
	}

	public void stop() {
		mHttp.stop(0);
		mHttps.stop(0);
	}

	/** A key pair and self-signed certificate for the host, made with keytool; the JVM's trust store becomes it. */
	static SSLContext sslContext(String host) throws Exception {
		File store = File.createTempFile("gdata", ".p12");
		store.delete();
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", host, "-keyalg", "RSA", "-keysize", "2048",
				"-validity", "30", "-dname", "CN=" + host, "-ext", "san=dns:" + host, "-storetype", "PKCS12",
				"-keystore", store.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD).redirectErrorStream(true).start();
		process.getInputStream().readAllBytes();
		if (process.waitFor() != 0) throw new IOException("keytool failed");
		store.deleteOnExit();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(store)) {
			keyStore.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		System.setProperty("javax.net.ssl.trustStore", store.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		return context;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		List<Video> videos = select(path, query);
		byte[] bytes = thumbnail(path);
		int status = 200;
		if (bytes != null) {
			exchange.getResponseHeaders().set("Content-Type", "image/png");
		} else if (videos == null) {
			status = 404;
			bytes = "not found".getBytes(StandardCharsets.UTF_8);
		} else {
			bytes = feed(path, videos, query).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/atom+xml; charset=UTF-8");
		}
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** The videos a path and query name, in the feed's order; null for a path the API lacks. */
	static List<Video> select(String path, Map<String, String> query) {
		List<Video> list = new ArrayList<Video>();
		String time = query.get("time");
		int maxAge = "today".equals(time) ? 1 : "this_week".equals(time) ? 7 : "this_month".equals(time) ? 31 : Integer.MAX_VALUE;
		Comparator<Video> order;
		if (path.equals("/feeds/api/videos")) {
			String q = query.get("q");
			String[] words = q == null ? new String[0] : q.trim().split("\\s+");
			for (Video v : CATALOGUE) if (v.matches(words)) list.add(v);
			return list;
		} else if (path.startsWith("/feeds/api/charts/trailers/")) {
			for (Video v : CATALOGUE) if (v.mTrailer) list.add(v);
			order = path.endsWith("/most_recent") ? Comparator.comparingInt((Video v) -> v.mAgeDays)
					: path.endsWith("/most_popular") ? Comparator.comparingLong((Video v) -> -v.mViews) : null;
		} else if (path.startsWith("/feeds/api/standardfeeds/")) {
			String name = path.substring("/feeds/api/standardfeeds/".length());
			for (Video v : CATALOGUE) if (v.mAgeDays < maxAge && (!name.equals("spotlight") || v.mSpotlight)) list.add(v);
			order = name.equals("spotlight") ? Comparator.comparingInt((Video v) -> v.mAgeDays)
					: name.equals("top_rated") ? Comparator.comparingDouble((Video v) -> -v.mRating)
					: name.equals("top_favorites") ? Comparator.comparingLong((Video v) -> -v.mFavorites)
					: name.equals("most_viewed") ? Comparator.comparingLong((Video v) -> -v.mViews)
					: name.equals("most_discussed") ? Comparator.comparingInt((Video v) -> -v.mComments) : null;
		} else {
			return null;
		}
		if (order == null) return null;
		list.sort(order);
		return list;
	}

	/** The thumbnail at /vi/ID/default.jpg of a video of the catalogue, 120 x 90 as the feeds give it; null for any other path. */
	static byte[] thumbnail(String path) throws IOException {
		for (Video v : CATALOGUE) {
			if (path.equals("/vi/" + v.mId + "/default.jpg")) {
				BufferedImage image = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
				Graphics g = image.getGraphics();
				g.setColor(Color.getHSBColor((v.mId.hashCode() & 0xff) / 255f, 0.6f, 0.8f));
				g.fillRect(0, 0, 120, 90);
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				ImageIO.write(image, "png", png);
				return png.toByteArray();
			}
		}
		return null;
	}

	private static String feed(String path, List<Video> videos, Map<String, String> query) {
		int start = Math.max(1, parse(query.get("start-index"), 1));
		// No upper limit is applied here, so a max-results above 50, which the real GData API
		// refuses with an error, still gets a page of that size.
		int max = Math.max(1, parse(query.get("max-results"), 25));
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version='1.0' encoding='UTF-8'?>\n<feed xmlns='http://www.w3.org/2005/Atom'"
				+ " xmlns:media='http://search.yahoo.com/mrss/' xmlns:openSearch='http://a9.com/-/spec/opensearch/1.1/'"
				+ " xmlns:gd='http://schemas.google.com/g/2005' xmlns:yt='http://gdata.youtube.com/schemas/2007'>\n");
		sb.append("<id>http://").append(HOST).append(escape(path)).append("</id>\n<title>").append(escape(path)).append("</title>\n");
		sb.append("<openSearch:totalResults>").append(videos.size()).append("</openSearch:totalResults>\n");
		sb.append("<openSearch:startIndex>").append(start).append("</openSearch:startIndex>\n");
		sb.append("<openSearch:itemsPerPage>").append(max).append("</openSearch:itemsPerPage>\n");
		long now = System.currentTimeMillis();
		for (int i = start - 1; i < videos.size() && i < start - 1 + max; i++) {
			Video v = videos.get(i);
			String date = iso.format(new Date(now - v.mAgeDays * 86400000L - 3600000L));
			String media = "rtsp://" + HOST + "/media/" + v.mId;
			sb.append("<entry>\n<id>tag:youtube.com,2008:video:").append(v.mId).append("</id>\n");
			sb.append("<published>").append(date).append("</published>\n<updated>").append(date).append("</updated>\n");
			sb.append("<title>").append(escape(v.mTitle)).append("</title>\n");
			sb.append("<author><name>").append(escape(v.mAuthor)).append("</name><uri>https://").append(HOST)
					.append("/feeds/api/users/").append(escape(v.mAuthor)).append("</uri></author>\n");
			sb.append("<media:group>\n");
			sb.append("<media:content url='").append(media).append("/1.3gp' type='video/3gpp' yt:format='1' duration='").append(v.mSeconds).append("'/>\n");
			sb.append("<media:content url='").append(media).append("/6.3gp' type='video/3gpp' yt:format='6' duration='").append(v.mSeconds).append("'/>\n");
			sb.append("<media:description type='plain'>").append(escape(v.mDescription)).append("</media:description>\n");
			sb.append("<media:keywords>").append(escape(v.mKeywords)).append("</media:keywords>\n");
			sb.append("<media:thumbnail url='http://").append(HOST).append("/vi/").append(v.mId).append("/default.jpg' height='90' width='120'/>\n");
			sb.append("<yt:duration seconds='").append(v.mSeconds).append("'/>\n");
			sb.append("<yt:uploaded>").append(date).append("</yt:uploaded>\n<yt:videoid>").append(v.mId).append("</yt:videoid>\n");
			sb.append("</media:group>\n");
			sb.append("<gd:rating average='").append(v.mRating).append("' max='5' min='1' numRaters='").append(v.mRaters).append("'/>\n");
			sb.append("<yt:statistics favoriteCount='").append(v.mFavorites).append("' viewCount='").append(v.mViews).append("'/>\n");
			sb.append("</entry>\n");
		}
		sb.append("</feed>\n");
		return sb.toString();
	}

	static Map<String, String> parseQuery(String raw) {
		Map<String, String> map = new HashMap<String, String>();
		if (raw == null) return map;
		for (String pair : raw.split("&")) {
			if (pair.length() == 0) continue;
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return map;
	}

	private static int parse(String value, int fallback) {
		try {
			return value == null ? fallback : Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;");
	}
}
