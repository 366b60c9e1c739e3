/*
 * Exercises AmazonWebActivity through Robolectric's WebView shadow, which records loads instead of
 * fetching pages. The first test follows a URL from the launch intent into the WebView, sends
 * address-bar text through the Enter key, fakes the page-start callback to see what the activity
 * stores and shows, and checks Back against the WebView's history. The second sets a fake hit-test
 * result to drive the long-press menu and its two actions.
 */
package com.galtalor.obsidian.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.ClipboardManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;

import com.galtalor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** The in-app browser: loads its page, searches for words that are no URL, keeps typed history, goes back. */
@RunWith(RobolectricTestRunner.class)
public class AmazonWebActivityTest {
	@Test
	public void loadsSearchesRemembersAndGoesBack() {
		// The URL arrives as the intent's data and is loaded unchanged on setup.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/start.html"));
		AmazonWebActivity a = Robolectric.buildActivity(AmazonWebActivity.class, intent).setup().get();
		WebView web = (WebView) a.findViewById(R.id.webview);
		ShadowWebView shadow = shadowOf(web);
		assertEquals("http://127.0.0.1/start.html", shadow.getLastLoadedUrl());

		AutoCompleteTextView bar = (AutoCompleteTextView) a.findViewById(R.id.addressBar);
		bar.setText("clay stone");
		bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// Text that is not a URL becomes a Google search; the space in clay stone is sent as %20,
		// not as +.
		assertEquals("http://www.google.com/search?q=clay%20stone", shadow.getLastLoadedUrl());

		// The shadow never fires page callbacks itself, so the test calls onPageStarted with the
		// search URL to trigger the history save and the address-bar update.
		shadow.getWebViewClient().onPageStarted(web, "http://www.google.com/search?q=clay%20stone", null);
		// The typed words, not the resulting URL, are kept under keyAutoComplete.
		assertEquals("clay stone", PreferenceManager.getDefaultSharedPreferences(a).getString("keyAutoComplete", null));
		assertEquals("http://www.google.com/search?q=clay%20stone", bar.getText().toString());

		// With history available, Back steps the WebView back once and leaves the activity open;
		// with none, Back finishes it.
		shadow.setCanGoBack(true);
		a.onBackPressed();
		assertEquals(1, shadow.getGoBackInvocations());
		assertFalse(a.isFinishing());
		shadow.setCanGoBack(false);
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void longPressOnALinkOpensOrCopiesIt() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/start.html"));
		AmazonWebActivity a = Robolectric.buildActivity(AmazonWebActivity.class, intent).setup().get();
		WebView web = (WebView) a.findViewById(R.id.webview);
		// An anchor hit result is what the context menu reads to find the link under the press.
		shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://127.0.0.1/next.html"));
		// the WebView's long press ends in the view's own context menu, as on a device
		assertTrue(web.showContextMenu());
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, menu.getListView().getAdapter().getCount());
		assertEquals(a.getString(R.string.amazon_web_activity_open), ((MenuItem) menu.getListView().getAdapter().getItem(0)).getTitle());
		assertEquals(a.getString(R.string.amazon_web_activity_copy), ((MenuItem) menu.getListView().getAdapter().getItem(1)).getTitle());
		// Item 1 is Copy; the link lands in the legacy text clipboard.
		shadowOf(menu).clickOnItem(1);
		assertEquals("http://127.0.0.1/next.html", ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

		assertTrue(web.showContextMenu());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Open loads the link into this same WebView.
		assertEquals("http://127.0.0.1/next.html", shadowOf(web).getLastLoadedUrl());

		// With no link under the press, no menu is offered and showContextMenu reports false.
		shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
		assertFalse(web.showContextMenu());
	}
}
