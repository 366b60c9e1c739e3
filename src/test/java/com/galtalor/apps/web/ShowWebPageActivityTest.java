/*
 * Tests the web panel, opened through PanelStarter, and ends the main desktop after each test. The
 * first test checks the URL the WebView loads for a null path, a given path, a typed word and a
 * blank address, then downloads a file from a loopback HTTP server into external storage. The
 * other two open context menus, on a link in the page and on the address bar, and pick items by
 * title through choose. They check the clipboard, page loads, new favorites rows and the browser
 * preferences launch. favorites reads the folder again on every call, so a count taken before an
 * action can be compared with one taken after.
 */
package com.galtalor.apps.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.ClipboardManager;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.galtalor.R;
import com.galtalor.apps.preferences.WebPreferencesActivity;
import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.util.ClaystoneDatabaseHelper;
import com.galtalor.testing.PanelStarter;
import com.galtalor.testing.ShadowSdkSandboxActivityAuthority;
import com.galtalor.testing.ShadowWallpaperManagerStandIn;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.ArrayList;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSdkSandboxActivityAuthority.class, ShadowWallpaperManagerStandIn.class }, qualifiers = "w480dp-h800dp")
public class ShowWebPageActivityTest {
	@After
	public void endMain() {
		PanelStarter.endMain();
	}

	private static ShowWebPageActivity open(String id, String path) {
		return PanelStarter.open(new ClaystoneIntent(id, "Web", "web02", path, "com.galtalor.apps.web.ShowWebPageActivity", "CONTENT"));
	}

	private static String loaded(ShowWebPageActivity web) {
		// Reads the URL that the shadow WebView last received; every page assertion compares
		// against it.
		return shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
	}

	@Test
	public void loadsItsPathOrTheHomePageSearchesAWordIgnoresAnEmptyAddressAndDownloads() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PanelStarter.startMain();
		ShowWebPageActivity home = open("home", null);
		// With no path, the panel loads the app's default link string.
		assertEquals(home.getString(R.string.web_link_default), loaded(home));

		ShowWebPageActivity web = open("page", "http://example.test/page.html");
		assertEquals("http://example.test/page.html", loaded(web));
		AutoCompleteTextView bar = (AutoCompleteTextView) web.findViewById(R.id.addressBar);
		bar.setText("claystone");
		web.findViewById(R.id.go).performClick();
		// A word with no scheme becomes a search URL with the word as the q parameter.
		assertEquals("http://www.google.com/search?q=claystone", loaded(web));
		bar.setText("   ");
		web.findViewById(R.id.go).performClick();
		// Whitespace-only input loads nothing, so the last load is still the earlier search.
		assertEquals("http://www.google.com/search?q=claystone", loaded(web));

		// Port 0 lets the system pick a free loopback port, which is read back to build the
		// download URL.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/files/notes.txt", exchange -> {
			byte[] body = "clay notes".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			// The length 10 matches the 10 bytes of clay notes. The file is saved under download
			// with the URL's last segment as its name.
			web.onDownloadStart("http://localhost:" + server.getAddress().getPort() + "/files/notes.txt", null, null, "text/plain", 10);
			File file = new File(Environment.getExternalStorageDirectory(), "download/notes.txt");
			// The download completes asynchronously, so the test idles for up to 10 s until the
			// file holds all 10 bytes.
			assertTrue(PanelStarter.idleUntil(() -> file.length() == 10, 10000));
			assertEquals("clay notes", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}

	/** Opens the view's context menu as a long press does (the WebView's engine ends its press there) and picks the titled item. */
	private static void choose(View view, String title) {
		// Kept so that a newly shown menu dialog can be told apart from one left by an earlier
		// call.
		Dialog before = ShadowDialog.getLatestDialog();
		assertTrue(view.showContextMenu());
		PanelStarter.idle();
		Dialog menu = ShadowDialog.getLatestDialog();
		// The context menu appears as an AlertDialog whose list rows are MenuItem objects, matched
		// by title.
		assertTrue(menu != before && menu instanceof AlertDialog);
		ListView list = ((AlertDialog) menu).getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (title.equals(String.valueOf(((MenuItem) list.getAdapter().getItem(i)).getTitle()))) {
				// Passing the row's view and position runs the menu's click handling just as a tap
				// on that row would.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				PanelStarter.idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	private static ArrayList<ClaystoneIntent> favorites() {
		// Returns the children of the favorites node. The tests find a newly added favorite at the
		// index equal to the old count.
		ClaystoneDatabaseHelper helper = ClaystoneDatabaseHelper.getInstance();
		return helper.loadHierarchy(helper.findFavoritesFolder().getNodeId());
	}

	@Test
	public void theLinkMenuOpensCopiesAndKeepsALinkAndATextFieldGetsNoLinkMenu() {
		PanelStarter.startMain();
		ShowWebPageActivity web = open("page", "http://example.test/page.html");
		WebView view = (WebView) web.findViewById(R.id.webview);
		String link = "http://example.test/link.html";
		// The hit test result makes the menu treat the press as one on an anchor whose URL is
		// link.
		shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, link));

		choose(view, web.getString(R.string.text_copy));
		assertEquals(link, ((ClipboardManager) web.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		choose(view, web.getString(R.string.web_menu_open));
		assertEquals(link, loaded(web));
		int favs = favorites().size();
		choose(view, web.getString(R.string.text_add_favorites));
		assertEquals(favs + 1, favorites().size());
		// The new favorite is the last child, at index favs, and it keeps the link as its path.
		assertEquals(link, favorites().get(favs).getPath());
		assertEquals("com.galtalor.apps.web.ShowWebPageActivity", favorites().get(favs).getClassName());

		shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.EDIT_TEXT_TYPE, null));
		Dialog before = ShadowDialog.getLatestDialog();
		view.showContextMenu();
		// A text field gets no menu, so the latest dialog is still the one from before the press.
		assertTrue(ShadowDialog.getLatestDialog() == before);
	}

	@Test
	public void theAddressBarMenuAddsThePageToFavoritesAndOpensTheBrowserPreferences() {
		MainActivity main = PanelStarter.startMain();
		ShowWebPageActivity web = open("page", "http://example.test/page.html");
		View bar = web.findViewById(R.id.addressBar);
		int favs = favorites().size();
		// The address bar's menu adds the page currently loaded, not a link.
		choose(bar, web.getString(R.string.text_add_favorites));
		assertEquals(favs + 1, favorites().size());
		assertEquals("http://example.test/page.html", favorites().get(favs).getPath());

		choose(bar, web.getString(R.string.web_preferences_title));
		// The preferences activity is started from the main activity, so it is read from that
		// activity's shadow rather than the panel's.
		Intent started = shadowOf((Activity) main).getNextStartedActivity();
		assertEquals(WebPreferencesActivity.class.getName(), started.getComponent().getClassName());
	}
}
