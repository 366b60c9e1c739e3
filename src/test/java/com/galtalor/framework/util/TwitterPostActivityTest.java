/*
 * Tests the input checks and the posting path of TwitterPostActivity. The first test shows that
 * blank text and a 141-character text each set an error message and start no activity. The second
 * starts a local TwitterApiServer with one user and posts. It plays the OAuth approval through
 * TwitterSignIn and hands the authorization result back to the posting activity. It then waits for
 * the bonus preference, the tweet recorded on the server and the visible success container.
 */
package com.galtalor.framework.util;

import static com.galtalor.testing.PanelStarter.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.galtalor.R;
import com.galtalor.servers.TwitterApiServer;
import com.galtalor.testing.TwitterSignIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TwitterPostActivityTest {

	@Test
	public void refusesAnEmptyTweetAndOneOver140Characters() {
		TwitterPostActivity activity = Robolectric.buildActivity(TwitterPostActivity.class).setup().get();
		TextView message = (TextView) activity.findViewById(R.id.post_message);
		TextView error = (TextView) activity.findViewById(R.id.post_error_message);

		// Whitespace alone gets the same error as an empty field.
		message.setText("   ");
		activity.findViewById(R.id.post_button).performClick();
		assertEquals(activity.getString(R.string.post_for_themes_error_empty_message), error.getText().toString());

		// new char[141] is all '\0'; replacing it with 'x' gives a 141-character string, one past
		// the 140 limit.
		message.setText(new String(new char[141]).replace('\0', 'x'));
		activity.findViewById(R.id.post_button).performClick();
		assertEquals(activity.getString(R.string.post_for_theme_twitter_error_140_symbols), error.getText().toString());
		// nothing was sent and no sign-in started
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void tweetsAfterTheOAuthSignInAndRecordsTheBonus() throws Exception {
		TwitterApiServer server = TwitterApiServer.start();
		try {
			// The server knows a single user, whose tweets are read back at the end.
			server.addUser("ann", "Ann Lee", "");
			TwitterPostActivity activity = Robolectric.buildActivity(TwitterPostActivity.class).setup().get();
			((TextView) activity.findViewById(R.id.post_message)).setText("Trying the launcher");
			activity.findViewById(R.id.post_button).performClick();

			// not signed in (checked on its own thread): the authorization screen opens; the test plays the user's browser approving it
			assertTrue(idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 5000));
			// This consumes the intent peeked above, and the same intent then serves as the
			// request when the result is delivered.
			Intent login = shadowOf(activity).getNextStartedActivity();
			TwitterAuthorizationActivity auth = TwitterSignIn.approve(login);
			assertTrue(auth.isFinishing());
			// The result code of the authorization activity is delivered to the posting activity
			// as if it had returned. The tweet must then be sent without another click.
			shadowOf(activity).receiveResult(login, shadowOf(auth).getResultCode(), null);

			// the tweet is sent on its own thread
			assertTrue(idleUntil(() -> PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(activity.getString(R.string.claystone_twitter_post_key), false), 5000));
			assertEquals(Arrays.asList("Trying the launcher"), server.tweetsOf("ann"));
			assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(activity.getString(R.string.claystone_twitter_post_key), false));
			assertEquals(View.VISIBLE, activity.findViewById(R.id.success_container).getVisibility());
		} finally {
			// stop runs in finally, so a failed assertion does not leave the server running for
			// later tests.
			server.stop();
		}
	}
}
