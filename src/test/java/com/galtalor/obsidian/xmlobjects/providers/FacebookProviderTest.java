/*
 * Tests the Facebook providers from login to logout, with the platform's responses read from JSON
 * files in a temporary folder. The multiquery file supplies the friend names (query1) and the wall
 * posts (query2), and the query file supplies the friends list. Each step launches an activity or
 * dialog, and the helpers take the next started intent, build that activity and press the newest
 * dialog's button. The wall and friends providers share one session, so logging in once fills both
 * and logging out clears it for both.
 */
package com.galtalor.obsidian.xmlobjects.providers;

import static com.galtalor.testing.PanelStarter.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.facebook.android.Facebook;
import com.galtalor.obsidian.ClayActivity;
import com.galtalor.obsidian.activities.FacebookLoginActivity;
import com.galtalor.obsidian.activities.FacebookPostActivity;
import com.galtalor.obsidian.activities.FacebookReadPostActivity;
import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.intents.FacebookFriendsIntent;
import com.galtalor.obsidian.xmlobjects.intents.FacebookWallIntent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FacebookProviderTest {
	/**
	 * Holds the response files; its root becomes the Facebook data directory below.
	 */
	@Rule
	public TemporaryFolder mData = new TemporaryFolder();

	@Test
	public void loginLoadsWallAndFriendsThenLogoutClearsTheSession() throws Exception {
		// source_id 7 matches uid 7 in query1, so post 7_1 gets sourceName "Ann Lee". The second
		// post has message "null" and only a description, yet it still counts as a wall post.
		write("fql.multiquery.json", "[{\"name\":\"query1\",\"fql_result_set\":[{\"uid\":\"7\",\"name\":\"Ann Lee\",\"pic_square\":\"\"}]},"
				+ "{\"name\":\"query2\",\"fql_result_set\":[{\"post_id\":\"7_1\",\"source_id\":\"7\",\"message\":\"Hello wall\",\"description\":\"\","
				+ "\"permalink\":\"http://www.facebook.com/7/posts/1\"},{\"post_id\":\"7_2\",\"source_id\":\"7\",\"message\":\"null\","
				+ "\"description\":\"Shared a link\",\"permalink\":\"http://www.facebook.com/7/posts/2\"}]}]");
		write("fql.query.json", "[{\"uid\":\"9\",\"pic_square\":\"\",\"first_name\":\"Bo\",\"last_name\":\"Ng\",\"profile_url\":\"http://www.facebook.com/bo\"}]");
		// Set before the activity is built, so the folder is in place when the providers start.
		System.setProperty(Facebook.DATA_DIR_PROPERTY, mData.getRoot().getPath());

		ClayActivity clay = Robolectric.buildActivity(ClayActivity.class).setup().get();
		// The condition is never true, so this only idles for the whole 500 timeout in steps of
		// 50.
		idleUntil(() -> false, 500, 50);
		FacebookProvider wall = (FacebookProvider) clay.objectGraph().findClayObject("facebookWallProvider");
		FacebookProvider friends = (FacebookProvider) clay.objectGraph().findClayObject("facebookFriendsProvider");
		assertEquals("login", wall.state());
		assertEquals("login", friends.state());

		// Log in through the stand-in's own dialog.
		wall.login();
		// The login screen must be the next activity started from the host, or start fails its
		// assertion.
		Activity login = start(clay, FacebookLoginActivity.class);
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(login.isFinishing());
		// A positive click stores the access token in the private "facebook-session" preferences.
		assertTrue(clay.getSharedPreferences("facebook-session", Context.MODE_PRIVATE).contains("access_token"));

		// Both providers load after login, so the test polls until each has at least one child of
		// its intent type.
		assertTrue(idleUntil(() -> first(wall, FacebookWallIntent.class) != null && first(friends, FacebookFriendsIntent.class) != null, 5000, 50));
		FacebookWallIntent post = first(wall, FacebookWallIntent.class);
		assertEquals("Hello wall", post.message());
		assertEquals("Ann Lee", post.sourceName());
		assertEquals("http://m.facebook.com/7/posts/1", post.link());
		// Both query2 rows become posts, including the one whose message is the text "null".
		assertEquals(2, count(wall, FacebookWallIntent.class));
		FacebookFriendsIntent friend = first(friends, FacebookFriendsIntent.class);
		assertEquals("Bo", friend.firstName());
		assertEquals("http://m.facebook.com/bo", friend.link());

		// A friend's post button opens the feed dialog addressed to that friend.
		friend.post();
		start(clay, FacebookPostActivity.class);
		click(DialogInterface.BUTTON_POSITIVE);

		// A wall post asks before leaving for the website, and yes opens the link.
		post.launchDefault();
		Activity read = start(clay, FacebookReadPostActivity.class);
		click(DialogInterface.BUTTON_POSITIVE);
		// Confirming the dialog starts a view intent from the read activity, carrying the post's
		// mobile link.
		Intent view = shadowOf(read).getNextStartedActivity();
		assertEquals("http://m.facebook.com/7/posts/1", view.getDataString());

		// Logging in again while the session is valid logs out.
		wall.login();
		start(clay, FacebookLoginActivity.class);
		// Logout runs asynchronously, so the test polls until the token key is gone.
		assertTrue(idleUntil(() -> !clay.getSharedPreferences("facebook-session", Context.MODE_PRIVATE).contains("access_token"), 5000, 50));
		assertFalse(ClayActivity.facebook().isSessionValid());
	}

	private void write(String name, String json) throws Exception {
		// Writes the JSON as UTF-8 under the folder root.
		Files.write(new File(mData.getRoot(), name).toPath(), json.getBytes("UTF-8"));
	}

	private static Activity start(Activity from, Class<? extends Activity> expected) {
		// Takes the intent the launching activity started last, checks its target class and builds
		// that activity through setup.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	private static void click(int button) {
		// The newest dialog is the one the last started activity showed.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		// Idling the main looper lets the work that the click posts run before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
		// Resetting means the next click cannot hit this dialog again if no new one opens.
		ShadowAlertDialog.reset();
	}

	/**
	 * Returns null when no child has the type, which the polling conditions use as "not loaded
	 * yet".
	 */
	private static <T> T first(ClayProvider provider, Class<T> type) {
		for (ClayObject o : provider.children()) {
			if (type.isInstance(o)) return type.cast(o);
		}
		return null;
	}

	private static int count(ClayProvider provider, Class<?> type) {
		int n = 0;
		for (ClayObject o : provider.children()) {
			if (type.isInstance(o)) n++;
		}
		return n;
	}
}
