/*
 * Both host names are answered on one loopback socket and told apart by the Host header with any
 * port cut off, so a missing header or an unknown host gets a bare 404. addPlace and handle are
 * synchronized on the server, so places can be added while it runs. A conditions request matches
 * state and city case-insensitively after turning underscores into spaces, and the last matching
 * place wins.
 */
package com.galtalor.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replacement for the Weather Underground hosts that the code names (http://autocomplete.wunderground.com/aq
 * and http://api.wunderground.com/api/KEY/conditions/forecast/q/STATE/CITY.json), served on loopback port 80
 * for runs that point both names at 127.0.0.1. It answers from its own places: the city search filters them
 * by the typed prefix, and the conditions of a place are computed from its stored readings (Fahrenheit from
 * Celsius). An unknown place gets the service's error object.
 */
public final class WeatherApiServer {
	private static final class Place {
		final String city, state, timeZone, weather, icon;
		final double tempC, lowC, highC;

		Place(String city, String state, String timeZone, String weather, String icon, double tempC, double lowC, double highC) {
			this.city = city;
			this.state = state;
			this.timeZone = timeZone;
			this.weather = weather;
			this.icon = icon;
			this.tempC = tempC;
			this.lowC = lowC;
			this.highC = highC;
		}
	}

	private final HttpServer mServer;
	private final List<Place> mPlaces = new ArrayList<Place>();

	private WeatherApiServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		mServer.createContext("/", this::handle);
	}

	public static WeatherApiServer start() throws IOException {
		WeatherApiServer server = new WeatherApiServer();
		server.mServer.start();
		return server;
	}

	public void stop() {
		mServer.stop(0);
	}

	/** Stores a place with its current reading (icon is the service's icon name, e.g. "rain"). */
	public synchronized void addPlace(String city, String state, String timeZone, String weather, String icon, double tempC, double lowC, double highC) {
		mPlaces.add(new Place(city, state, timeZone, weather, icon, tempC, lowC, highC));
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":.*", "");
			String path = ex.getRequestURI().getPath();
			if (host.equals("autocomplete.wunderground.com") && path.equals("/aq")) {
				String raw = ex.getRequestURI().getRawQuery();
				String typed = raw == null ? "" : URLDecoder.decode(raw.replaceFirst("^query=", ""), "UTF-8").toLowerCase(Locale.US);
				JSONArray results = new JSONArray();
				for (Place p : mPlaces) {
					if ((p.city + ", " + p.state).toLowerCase(Locale.US).startsWith(typed)) {
						// Each result carries only name, type and tz, where the real autocomplete
						// service also gives fields such as zmw, c, l and ll.
						results.put(new JSONObject().put("name", p.city + ", " + p.state).put("type", "city").put("tz", p.timeZone));
					}
				}
				reply(ex, 200, new JSONObject().put("RESULTS", results).toString());
			} else if (host.equals("api.wunderground.com") && path.matches("/api/[^/]+/conditions/forecast/q/[^/]+/[^/]+\\.json")) {
				String[] parts = path.split("/");
				String state = parts[parts.length - 2].replace('_', ' ');
				String city = parts[parts.length - 1].replaceFirst("\\.json$", "").replace('_', ' ');
				Place place = null;
				for (Place p : mPlaces) {
					if (p.city.equalsIgnoreCase(city) && p.state.equalsIgnoreCase(state)) {
						place = p;
					}
				}
				if (place == null) {
					reply(ex, 200, new JSONObject().put("response", new JSONObject().put("error",
							new JSONObject().put("type", "querynotfound").put("description", "No cities match your search query"))).toString());
					return;
				}
				JSONObject observation = new JSONObject().put("weather", place.weather).put("icon", place.icon)
						.put("local_tz_long", place.timeZone).put("temp_c", place.tempC).put("temp_f", fahrenheit(place.tempC))
						.put("forecast_url", "http://www.wunderground.com/" + place.state.replace(' ', '_') + "/" + place.city.replace(' ', '_') + ".html");
				JSONObject day = new JSONObject()
						.put("high", new JSONObject().put("celsius", String.valueOf(Math.round(place.highC))).put("fahrenheit", String.valueOf(Math.round(fahrenheit(place.highC)))))
						.put("low", new JSONObject().put("celsius", String.valueOf(Math.round(place.lowC))).put("fahrenheit", String.valueOf(Math.round(fahrenheit(place.lowC)))));
				reply(ex, 200, new JSONObject().put("current_observation", observation)
						.put("forecast", new JSONObject().put("simpleforecast", new JSONObject().put("forecastday", new JSONArray().put(day)))).toString());
			} else {
				ex.sendResponseHeaders(404, -1);
				ex.close();
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private static double fahrenheit(double celsius) {
		return Math.round((celsius * 9 / 5 + 32) * 10) / 10.0;
	}

	private static void reply(HttpExchange ex, int status, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
