/*
 * Stand-in for the two retired Google endpoints that the news widget (and the obsidian weather
 * and news code) reach by fixed host names, both plain HTTP on port 80:
 * - news.google.com /news: an RSS 2.0 feed from its own small story list below. ned=<country>
 *   keeps that edition's stories (an empty or unknown edition keeps all), topic=<letter> keeps
 *   that section (n nation, w world, t technology), q=<words> keeps the stories holding every
 *   word. /news/story?ncl=<id> answers the story as a small HTML page. /rss?gl=<country> (the
 *   featured news feed, over HTTPS when an HTTPS port is given) is the same feed by country.
 * - www.google.com /ig/api?weather=,,,<lat e6>,<lon e6>: the iGoogle weather XML for the place of
 *   its own list nearest to the point, with temp_f worked out from temp_c.
 * It listens on 127.0.0.1; a run points the two host names at loopback through
 * -Djdk.net.hosts.file.
 */
package com.galtalor.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class GoogleNewsWeatherServer {
	public static final String NEWS_HOST = "news.google.com";
	public static final String WEATHER_HOST = "www.google.com";

	/** {id, edition, topic, title, description, hours ago} */
	private static final String[][] STORIES = {
		{ "us1", "us", "n", "City council approves new bike lanes", "The plan adds forty miles of protected lanes downtown.", "1" },
		{ "us2", "us", "n", "Storm season starts early on the coast", "Forecasters expect more storms than last year.", "3" },
		{ "us3", "us", "t", "Startup shows a phone that folds twice", "The prototype opens into a small tablet.", "5" },
		{ "uk1", "uk", "n", "Rail strike called off after late talks", "Trains will run as normal this weekend.", "2" },
		{ "uk2", "uk", "w", "Ministers meet on fishing quotas", "Talks resume in Brussels next week.", "6" },
		{ "de1", "de", "n", "Neue Brücke über den Rhein eröffnet", "Die Brücke verbindet zwei Stadtteile.", "4" },
		{ "de2", "de", "t", "Forscher bauen leichtere Akkus", "Die Zellen wiegen ein Drittel weniger.", "8" },
	};

	/** {city, latitude, longitude, condition, temperature C, humidity %, wind} */
	private static final String[][] PLACES = {
		{ "Mountain View, CA", "37.42", "-122.08", "Sunny", "21", "40", "NW at 8 mph" },
		{ "New York, NY", "40.71", "-74.01", "Cloudy", "12", "70", "E at 12 mph" },
		{ "London", "51.51", "-0.13", "Rain", "9", "88", "SW at 15 mph" },
		{ "Berlin", "52.52", "13.40", "Fog", "4", "95", "W at 3 mph" },
		{ "Oslo", "59.91", "10.75", "Snow", "-3", "80", "N at 10 mph" },
		{ "Sydney", "-33.87", "151.21", "Partly Cloudy", "25", "55", "SE at 9 mph" },
	};

	private final HttpServer mHttp;
	private HttpsServer mHttps;

	/** Listens on 127.0.0.1 at the given port (80 for the URLs the code fixes). */
	public GoogleNewsWeatherServer(int port) throws IOException {
		mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mHttp.createContext("/", this::handle);
	}

	/** Also listens for HTTPS at httpsPort (443 for the URLs the code fixes), with a certificate for NEWS_HOST that this JVM trusts. */
	public GoogleNewsWeatherServer(int port, int httpsPort) throws Exception {
		this(port);
		mHttps = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpsPort), 0);
		mHttps.setHttpsConfigurator(new HttpsConfigurator(YouTubeGDataServer.sslContext(NEWS_HOST)));
		mHttps.createContext("/", this::handle);
	}

	public GoogleNewsWeatherServer start() {
		mHttp.start();
		if (mHttps != null) mHttps.start();
		return this;
	}

	public void stop() {
		mHttp.stop(0);
		if (mHttps != null) mHttps.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		String body = null;
		String type = "text/xml; charset=UTF-8";
		if (path.equals("/news")) {
			body = news(query);
		} else if (path.equals("/rss")) {
			query.put("ned", query.get("gl"));
			body = news(query);
		} else if (path.equals("/news/story")) {
			body = story(query.get("ncl"));
			type = "text/html; charset=UTF-8";
		} else if (path.equals("/ig/api") && query.containsKey("weather")) {
			body = weather(query.get("weather"));
		}
		int status = 200;
		if (body == null) {
			status = 404;
			body = "not found";
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static String news(Map<String, String> query) {
		String edition = lower(query.get("ned"));
		String topic = lower(query.get("topic"));
		String[] words = lower(query.get("q")).split("[\\s,+]+");
		boolean knownEdition = false;
		for (String[] story : STORIES) knownEdition |= story[1].equals(edition);

		SimpleDateFormat date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		date.setTimeZone(TimeZone.getTimeZone("GMT"));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>");
		xml.append("<title>").append(escape("Top Stories" + (knownEdition ? " - " + edition.toUpperCase(Locale.US) : ""))).append("</title>");
		xml.append("<link>http://").append(NEWS_HOST).append("/news</link>");
		for (String[] story : STORIES) {
			if (knownEdition && !story[1].equals(edition)) continue;
			if (topic.length() > 0 && !story[2].equals(topic)) continue;
			if (!holdsAll(story[3] + " " + story[4], words)) continue;
			long time = System.currentTimeMillis() - Long.parseLong(story[5]) * 3600000L;
			xml.append("<item><title>").append(escape(story[3])).append("</title>");
			xml.append("<link>http://").append(NEWS_HOST).append("/news/story?ncl=").append(story[0]).append("</link>");
			xml.append("<guid>").append(story[0]).append("</guid>");
			xml.append("<pubDate>").append(date.format(new Date(time))).append("</pubDate>");
			xml.append("<description>").append(escape(story[4])).append("</description></item>");
		}
		return xml.append("</channel></rss>").toString();
	}

	private static String story(String id) {
		for (String[] story : STORIES) {
			if (story[0].equals(id))
				return "<html><head><title>" + escape(story[3]) + "</title></head><body><h1>" + escape(story[3])
						+ "</h1><p>" + escape(story[4]) + "</p></body></html>";
		}
		return null;
	}

	/** weather=",,,lat,lon" with the coordinates in millionths of a degree. */
	private static String weather(String where) {
		String[] parts = where.split(",", -1);
		if (parts.length < 5) return null;
		double lat, lon;
		try {
			lat = Long.parseLong(parts[3].trim()) / 1e6;
			lon = Long.parseLong(parts[4].trim()) / 1e6;
		} catch (NumberFormatException e) {
			return null;
		}
		String[] best = null;
		double bestDistance = Double.MAX_VALUE;
		for (String[] place : PLACES) {
			double dLat = Double.parseDouble(place[1]) - lat;
			double dLon = Double.parseDouble(place[2]) - lon;
			double distance = dLat * dLat + dLon * dLon;
			if (distance < bestDistance) {
				bestDistance = distance;
				best = place;
			}
		}
		int celsius = Integer.parseInt(best[4]);
		long fahrenheit = Math.round(celsius * 9 / 5.0 + 32);
		String icon = best[3].toLowerCase(Locale.US).replace(' ', '_');
		return "<?xml version=\"1.0\"?><xml_api_reply version=\"1\"><weather module_id=\"0\" tab_id=\"0\" mobile_row=\"0\" mobile_zipped=\"1\" row=\"0\" section=\"0\">"
				+ "<forecast_information><city data=\"" + escape(best[0]) + "\"/><postal_code data=\"\"/>"
				+ "<latitude_e6 data=\"" + parts[3].trim() + "\"/><longitude_e6 data=\"" + parts[4].trim() + "\"/>"
				+ "<unit_system data=\"US\"/></forecast_information>"
				+ "<current_conditions><condition data=\"" + best[3] + "\"/><temp_f data=\"" + fahrenheit + "\"/>"
				+ "<temp_c data=\"" + celsius + "\"/><humidity data=\"Humidity: " + best[5] + "%\"/>"
				+ "<icon data=\"/ig/images/weather/" + icon + ".gif\"/><wind_condition data=\"Wind: " + best[6] + "\"/>"
				+ "</current_conditions></weather></xml_api_reply>";
	}

	private static boolean holdsAll(String text, String[] words) {
		String lower = text.toLowerCase(Locale.ROOT);
		for (String word : words) {
			if (word.length() > 0 && !lower.contains(word)) return false;
		}
		return true;
	}

	private static String lower(String s) {
		return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static Map<String, String> parseQuery(String raw) {
		Map<String, String> map = new HashMap<String, String>();
		if (raw == null) return map;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return map;
	}
}
