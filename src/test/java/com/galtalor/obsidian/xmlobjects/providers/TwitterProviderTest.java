/*
 * Tests the Twitter provider against a local API server: authorization, the timeline, a refused
 * signature and an empty timeline. The login panel opens an authorization screen, and a test
 * helper approves it. The stored "token:secret" credentials then drive the timeline loads,
 * including after a restart. The provider's state moves between login and refresh depending on
 * whether the credentials work.
 */
package com.galtalor.obsidian.xmlobjects.providers;

import static com.galtalor.testing.PanelStarter.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;

import com.galtalor.R;
import com.galtalor.obsidian.ClayActivity;
import com.galtalor.obsidian.xmlobjects.intents.TwitterIntent;
import com.galtalor.servers.TwitterApiServer;
import com.galtalor.testing.ProviderChildren;
import com.galtalor.testing.TwitterSignIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TwitterProviderTest {
	private TwitterApiServer mServer;

	@Before
	public void startServer() throws Exception {
		// The ages 7200 and 300 show as "2h" and "5m" below, so they are read as seconds before
		// now.
		mServer = TwitterApiServer.start();
		mServer.addUser("ann", "Ann Lee", "Writes things");
		mServer.addUser("bo", "Bo Ng", "");
		mServer.addTweet("ann", "Good morning", 7200);
		mServer.addTweet("bo", "Hello from Bo", 300);
	}

	@After
	public void stopServer() {
		mServer.stop();
	}

	@Test
	public void authorizationStoresTheCredentialsAndTheTimelineLoads() throws Exception {
		ClayActivity clay = Robolectric.buildActivity(ClayActivity.class).setup().get();
		TwitterProvider twitter = (TwitterProvider) clay.objectGraph().findClayObject("twitterProvider");
		// Without stored credentials the provider settles in the login state.
		assertTrue(idleUntil(() -> "login".equals(twitter.state()), 3000, 50));

		authorize(clay, twitter);
		String credentials = PreferenceManager.getDefaultSharedPreferences(clay).getString(clay.getString(R.string.twitter_credentials_key), "");
		// Credentials are stored as token and secret joined by ":".
		assertEquals(2, credentials.split(":").length);

		assertTrue(idleUntil(() -> tweets(twitter).size() == 2, 5000, 50));
		// Bo's tweet is newer (300 against 7200), so it comes first.
		TwitterIntent newest = tweets(twitter).get(0);
		assertEquals("Hello from Bo", newest.tweet());
		assertEquals("Bo Ng", newest.name());
		assertEquals("@bo", newest.screenName());
		assertEquals("5m", newest.date());
		assertEquals("2h", tweets(twitter).get(1).date());

		// The stored credentials load the timeline at the next start.
		ClayActivity next = Robolectric.buildActivity(ClayActivity.class).setup().get();
		TwitterProvider restarted = (TwitterProvider) next.objectGraph().findClayObject("twitterProvider");
		assertTrue(idleUntil(() -> tweets(restarted).size() == 2, 5000, 50));
	}

	@Test
	public void aWronglySignedRequestIsRefusedAndTheStackAsksToLogInAgain() throws Exception {
		ClayActivity clay = Robolectric.buildActivity(ClayActivity.class).setup().get();
		TwitterProvider twitter = (TwitterProvider) clay.objectGraph().findClayObject("twitterProvider");
		authorize(clay, twitter);
		assertTrue(idleUntil(() -> tweets(twitter).size() == 2, 5000, 50));

		String key = clay.getString(R.string.twitter_credentials_key);
		String token = PreferenceManager.getDefaultSharedPreferences(clay).getString(key, "").split(":")[0];
		// Clearing the children lets the poll below see that the reload came back empty.
		twitter.clearChildren();
		// Keeps the token but replaces the secret, so the server refuses the signed request. The
		// provider then returns to login and deletes the stored key.
		PreferenceManager.getDefaultSharedPreferences(clay).edit().putString(key, token + ":notTheSecret").commit();
		assertTrue(idleUntil(() -> "login".equals(twitter.state()), 5000, 50));
		assertTrue(tweets(twitter).isEmpty());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(clay).contains(key));
	}

	@Test
	public void anEmptyTimelineKeepsTheCredentials() throws Exception {
		// A fresh server with a user but no tweets.
		mServer.stop();
		mServer = TwitterApiServer.start();
		mServer.addUser("ann", "Ann Lee", "Writes things");
		ClayActivity clay = Robolectric.buildActivity(ClayActivity.class).setup().get();
		TwitterProvider twitter = (TwitterProvider) clay.objectGraph().findClayObject("twitterProvider");
		authorize(clay, twitter);
		// An empty timeline leaves the provider in refresh, not login, and the credentials stay
		// stored.
		assertTrue(idleUntil(() -> "refresh".equals(twitter.state()), 5000, 50));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(clay).contains(clay.getString(R.string.twitter_credentials_key)));
	}

	/** The login panel opens the authorization screen; the test plays the user's browser approving it. */
	private void authorize(ClayActivity clay, TwitterProvider twitter) throws Exception {
		twitter.login();
		// The intent started by login() is handed to the approval helper, whose activity must
		// finish.
		assertTrue(TwitterSignIn.approve(shadowOf(clay).getNextStartedActivity()).isFinishing());
	}

	private static List<TwitterIntent> tweets(ClayProvider provider) {
		return ProviderChildren.of(provider, TwitterIntent.class);
	}
}
