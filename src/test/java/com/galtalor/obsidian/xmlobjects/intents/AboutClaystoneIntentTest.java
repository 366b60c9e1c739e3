/*
 * Drives the about panel's three actions on a started ClayActivity and reads back the activity
 * that each one starts. The rate action starts a view intent on the rate link. Share and feedback
 * each start an outer intent, and the intent being checked sits in its EXTRA_INTENT.
 * getNextStartedActivity takes the oldest start not yet read, so each action is followed by its
 * own read, in this order.
 */
package com.galtalor.obsidian.xmlobjects.intents;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.galtalor.R;
import com.galtalor.obsidian.ClayActivity;
import com.galtalor.obsidian.xmlobjects.Claystone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The about panel rates, shares and sends feedback. */
@RunWith(RobolectricTestRunner.class)
public class AboutClaystoneIntentTest {
	@Test
	public void ratesSharesAndSendsFeedback() {
		ClayActivity clay = Robolectric.buildActivity(ClayActivity.class).setup().get();
		// Runs the work queued on the main looper during setup before the panel is looked up in
		// the object graph.
		shadowOf(Looper.getMainLooper()).idle();
		AboutClaystoneIntent about = (AboutClaystoneIntent) clay.objectGraph().findClayObject(
				clay.objectGraph().findFirst(Claystone.class), "aboutClaystone");

		about.rate();
		Intent rate = shadowOf(clay).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals(clay.getString(R.string.android_market_rate_link), rate.getDataString());

		about.share();
		Intent share = shadowOf(clay).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(clay.getString(R.string.share_email_body), share.getStringExtra(Intent.EXTRA_TEXT));

		about.feedback();
		Intent mail = shadowOf(clay).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(clay.getString(R.string.feedback_email_address), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}
}
