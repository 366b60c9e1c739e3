package com.galtalor.apps.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;

import com.galtalor.R;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.testing.PanelStarter;
import com.galtalor.testing.ShadowSdkSandboxActivityAuthority;
import com.galtalor.testing.ShadowWallpaperManagerStandIn;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSdkSandboxActivityAuthority.class, ShadowWallpaperManagerStandIn.class }, qualifiers = "w480dp-h800dp")
public class ShowWebPageActivityTest {
	private static ShowWebPageActivity open(String id, String path) {
		return PanelStarter.open(new ClaystoneIntent(id, "Web", "web02", path, "com.galtalor.apps.web.ShowWebPageActivity", "CONTENT"));
	}

	private static String loaded(ShowWebPageActivity web) {
		return shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
	}

	@Test
	public void loadsItsPathOrTheHomePageSearchesAWordIgnoresAnEmptyAddressAndDownloads() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PanelStarter.startMain();
		ShowWebPageActivity home = open("home", null);
		assertEquals(home.getString(R.string.web_link_default), loaded(home));

		ShowWebPageActivity web = open("page", "http://example.test/page.html");
		assertEquals("http://example.test/page.html", loaded(web));
		AutoCompleteTextView bar = (AutoCompleteTextView) web.findViewById(R.id.addressBar);
		bar.setText("claystone");
		web.findViewById(R.id.go).performClick();
		assertEquals("http://www.google.com/search?q=claystone", loaded(web));
		bar.setText("   ");
		web.findViewById(R.id.go).performClick();
		assertEquals("http://www.google.com/search?q=claystone", loaded(web));

		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/files/notes.txt", exchange -> {
			byte[] body = "clay notes".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			web.onDownloadStart("http://localhost:" + server.getAddress().getPort() + "/files/notes.txt", null, null, "text/plain", 10);
			File file = new File(Environment.getExternalStorageDirectory(), "download/notes.txt");
			assertTrue(PanelStarter.idleUntil(() -> file.length() == 10, 10000));
			assertEquals("clay notes", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		} finally {
			server.stop(0);
		}
	}
}
