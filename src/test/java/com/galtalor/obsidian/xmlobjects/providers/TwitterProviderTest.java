package com.galtalor.obsidian.xmlobjects.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.galtalor.R;
import com.galtalor.framework.util.TwitterAuthorizationActivity;
import com.galtalor.obsidian.ClayActivity;
import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.intents.TwitterIntent;
import com.galtalor.servers.TwitterApiServer;
import com.galtalor.testing.ApacheHttpTestRunner;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.ConscryptMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(ApacheHttpTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TwitterProviderTest {
	private TwitterApiServer mServer;

	@Before
	public void startServer() throws Exception {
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
		assertTrue(idleUntil(() -> "login".equals(twitter.state()), 3000));

		authorize(clay, twitter);
		String credentials = PreferenceManager.getDefaultSharedPreferences(clay).getString(clay.getString(R.string.twitter_credentials_key), "");
		assertEquals(2, credentials.split(":").length);

		assertTrue(idleUntil(() -> tweets(twitter).size() == 2, 5000));
		TwitterIntent newest = tweets(twitter).get(0);
		assertEquals("Hello from Bo", newest.tweet());
		assertEquals("Bo Ng", newest.name());
		assertEquals("@bo", newest.screenName());
		assertEquals("5m", newest.date());
		assertEquals("2h", tweets(twitter).get(1).date());

		// The stored credentials load the timeline at the next start.
		ClayActivity next = Robolectric.buildActivity(ClayActivity.class).setup().get();
		TwitterProvider restarted = (TwitterProvider) next.objectGraph().findClayObject("twitterProvider");
		assertTrue(idleUntil(() -> tweets(restarted).size() == 2, 5000));
	}

	@Test
	public void aWronglySignedRequestIsRefusedAndTheStackAsksToLogInAgain() throws Exception {
		ClayActivity clay = Robolectric.buildActivity(ClayActivity.class).setup().get();
		TwitterProvider twitter = (TwitterProvider) clay.objectGraph().findClayObject("twitterProvider");
		authorize(clay, twitter);
		assertTrue(idleUntil(() -> tweets(twitter).size() == 2, 5000));

		String key = clay.getString(R.string.twitter_credentials_key);
		String token = PreferenceManager.getDefaultSharedPreferences(clay).getString(key, "").split(":")[0];
		twitter.clearChildren();
		PreferenceManager.getDefaultSharedPreferences(clay).edit().putString(key, token + ":notTheSecret").commit();
		assertTrue(idleUntil(() -> "login".equals(twitter.state()), 5000));
		assertTrue(tweets(twitter).isEmpty());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(clay).contains(key));
	}

	/** The login panel opens the authorization screen; the test plays the user's browser approving it. */
	private void authorize(ClayActivity clay, TwitterProvider twitter) throws Exception {
		twitter.login();
		Intent intent = shadowOf(clay).getNextStartedActivity();
		TwitterAuthorizationActivity auth = Robolectric.buildActivity(TwitterAuthorizationActivity.class, intent).setup().get();
		WebView web = find((ViewGroup) auth.findViewById(android.R.id.content));
		HttpGet approve = new HttpGet(shadowOf(web).getLastLoadedUrl());
		approve.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, false);
		String callback = new DefaultHttpClient().execute(approve).getFirstHeader("Location").getValue();
		shadowOf(web).getWebViewClient().onPageStarted(web, callback, null);
		assertTrue(auth.isFinishing());
	}

	private static WebView find(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof WebView) return (WebView) child;
			if (child instanceof ViewGroup && find((ViewGroup) child) != null) return find((ViewGroup) child);
		}
		return null;
	}

	private static List<TwitterIntent> tweets(ClayProvider provider) {
		List<TwitterIntent> tweets = new ArrayList<TwitterIntent>();
		for (ClayObject o : provider.children()) {
			if (o instanceof TwitterIntent) tweets.add((TwitterIntent) o);
		}
		return tweets;
	}

	private static boolean idleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) return true;
			Thread.sleep(20);
		}
		return condition.getAsBoolean();
	}
}
