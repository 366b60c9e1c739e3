/*
 * Stand-in for the vendor's server (host vendor.example) that the obsidian code reaches by fixed
 * URLs, plain HTTP on port 80:
 * - /updater/app_version_check[_debug][_amazon].xml (CheckForUpdatesActivity): an Atom feed with
 *   one entry for the release published on that channel; the entry title is the version and the
 *   summary the ';'-separated features. A channel with no release answers 404.
 * - /themes/themes.xml (the themes stack): an RSS feed of the theme packages published to it,
 *   with guid, title, link, image, packageName, version, description and xmlName per item.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VendorServer {
	public static final String UPDATES = "/updater/app_version_check";
	public static final String THEMES = "/themes/themes.xml";

	private final HttpServer mServer;
	private final Map<String, String[]> mReleases = new HashMap<String, String[]>();
	private final List<String[]> mThemes = new ArrayList<String[]>();

	/** Listens on 127.0.0.1 at the given port (80 for the URLs the code fixes). */
	public VendorServer(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", this::handle);
	}

	/** Publishes a release on a channel: "" (release), "_debug", "_amazon" or "_debug_amazon". */
	public VendorServer release(String channel, String version, String features) {
		mReleases.put(UPDATES + channel + ".xml", new String[] { version, features });
		return this;
	}

	/** Publishes a theme package. Its link and image name /themes/<packageName>[.png], which are not served. */
	public VendorServer theme(String title, String packageName, String version, String xmlName, String description) {
		mThemes.add(new String[] { title, packageName, version, xmlName, description });
		return this;
	}

	public VendorServer start() {
		mServer.start();
		return this;
	}

	public void stop() {
		mServer.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String host = "http://vendor.example";
		String body = null;
		String[] release = mReleases.get(path);
		if (release != null) {
			body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<feed xmlns=\"http://www.w3.org/2005/Atom\">\n"
					+ "<title>updates</title>\n<entry>\n<title>" + escape(release[0]) + "</title>\n"
					+ "<summary>" + escape(release[1]) + "</summary>\n</entry>\n</feed>\n";
		} else if (path.equals(THEMES)) {
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<rss version=\"2.0\"><channel><title>themes</title>");
			for (String[] t : mThemes) {
				xml.append("<item><guid>").append(escape(t[1])).append("</guid><title>").append(escape(t[0])).append("</title>")
						.append("<link>").append(host).append("/themes/").append(escape(t[1])).append("</link>")
						.append("<image>").append(host).append("/themes/").append(escape(t[1])).append(".png</image>")
						.append("<packageName>").append(escape(t[1])).append("</packageName><version>").append(escape(t[2]))
						.append("</version><xmlName>").append(escape(t[3])).append("</xmlName><description>")
						.append(escape(t[4])).append("</description></item>");
			}
			body = xml.append("</channel></rss>").toString();
		}
		int status = body == null ? 404 : 200;
		byte[] bytes = (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", body == null ? "text/plain" : "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
