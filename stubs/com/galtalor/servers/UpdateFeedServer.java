/*
 * Stand-in for the update feed server (host vendor.example, paths /updater/app_version_check*.xml)
 * that CheckForUpdatesActivity reads. It serves an Atom feed with one entry, built from the
 * release it is given: the entry title is the version and the summary the ';'-separated features.
 * Runs on 127.0.0.1; a run points the host name at loopback through -Djdk.net.hosts.file.
 */
package com.galtalor.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class UpdateFeedServer {
	public static final String PREFIX = "/updater/app_version_check";

	private final HttpServer mServer;
	private final Map<String, String[]> mReleases = new HashMap<String, String[]>();

	/** Listens on 127.0.0.1 at the given port (80 for the URL the activity fixes). */
	public UpdateFeedServer(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", this::handle);
	}

	/**
	 * Publishes a release for one feed: channel "" (release), "_debug", "_amazon" or
	 * "_debug_amazon" as the path names them.
	 */
	public UpdateFeedServer release(String channel, String version, String features) {
		mReleases.put(PREFIX + channel + ".xml", new String[] { version, features });
		return this;
	}

	public UpdateFeedServer start() {
		mServer.start();
		return this;
	}

	public void stop() {
		mServer.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String[] release = mReleases.get(exchange.getRequestURI().getPath());
		int status = 200;
		String body;
		if (release == null) {
			status = 404;
			body = "not found";
		} else {
			body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
					+ "<feed xmlns=\"http://www.w3.org/2005/Atom\">\n"
					+ "<title>updates</title>\n"
					+ "<entry>\n<title>" + escape(release[0]) + "</title>\n"
					+ "<summary>" + escape(release[1]) + "</summary>\n</entry>\n"
					+ "</feed>\n";
			exchange.getResponseHeaders().set("Content-Type", "application/atom+xml");
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
