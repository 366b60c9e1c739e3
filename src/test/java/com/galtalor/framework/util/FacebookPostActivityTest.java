/*
 * Drives FacebookPostActivity under Robolectric, first with an empty post and then with a real
 * one. The empty post must show the empty-message error and leave the bonus preference unset. The
 * real post has no session, so it first raises a sign-in dialog. The test confirms that dialog,
 * then waits for the preference under claystone_facebook_post_key to turn true and for the success
 * container to show.
 */
package com.galtalor.framework.util;

import static com.galtalor.testing.PanelStarter.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galtalor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FacebookPostActivityTest {

	@Test
	public void refusesAnEmptyPostThenPostsAfterSignInAndRecordsTheBonus() throws Exception {
		FacebookPostActivity activity = Robolectric.buildActivity(FacebookPostActivity.class).setup().get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		String key = activity.getString(R.string.claystone_facebook_post_key);
		TextView error = (TextView) activity.findViewById(R.id.post_error_message);

		// With the message field still empty the click must fail at once, so the bonus preference
		// stays false.
		activity.findViewById(R.id.post_button).performClick();
		assertEquals(activity.getString(R.string.post_for_themes_error_empty_message), error.getText().toString());
		assertFalse(prefs.getBoolean(key, false));

		((EditText) activity.findViewById(R.id.post_message)).setText("Trying the launcher");
		activity.findViewById(R.id.post_button).performClick();
		// no session yet: the sign-in dialog of the Facebook stand-in asks first, once the request has answered
		assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 3000));
		// idleUntil only returned true once a dialog existed, so this reference is not null.
		AlertDialog signIn = ShadowAlertDialog.getLatestAlertDialog();
		signIn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The post finishes asynchronously, so the preference is polled for up to 3000 ms rather
		// than read once.
		assertTrue(idleUntil(() -> prefs.getBoolean(key, false), 3000));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.success_container).getVisibility());
	}
}
