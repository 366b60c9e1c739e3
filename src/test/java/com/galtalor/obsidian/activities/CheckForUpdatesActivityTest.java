/*
 * Runs CheckForUpdatesActivity against a local VendorServer that is started before and stopped
 * after each test, with the release it should report set per test. The activity's result arrives
 * off the main thread, so each test waits through check() until a dialog or toast appears, then
 * asserts on it. The cases cover a newer release with its feature list and store link, a dotted
 * version compared by parts, a version that is not newer, and no release at all.
 */
package com.galtalor.obsidian.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.galtalor.R;
import com.galtalor.obsidian.ClayActivity;
import com.galtalor.servers.VendorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The update check against the update feed's stand-in server (vendor.example on loopback). */
@RunWith(RobolectricTestRunner.class)
public class CheckForUpdatesActivityTest {
	private VendorServer mServer;

	@Before
	public void start() throws Exception {
		Robolectric.buildActivity(ClayActivity.class).setup();
		mServer = new VendorServer(80).start();
	}

	@After
	public void stop() {
		mServer.stop();
	}

	/**
	 * Polls at most 200 times, 50 ms apart, about ten seconds: the test thread sleeps while the
	 * background work runs, then idles the main looper so results posted to it are delivered. It
	 * returns the activity even when the condition never held, leaving the asserts that follow to
	 * fail. The conditions rely on Robolectric clearing the latest dialog and toast between tests.
	 */
	private static CheckForUpdatesActivity check(java.util.function.BooleanSupplier done) throws Exception {
		CheckForUpdatesActivity a = Robolectric.buildActivity(CheckForUpdatesActivity.class).setup().get();
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return a;
	}

	@Test
	public void newerVersionOffersWhatsNewAndInstall() throws Exception {
		// The semicolon in the feature text separates two entries, which become the two rows
		// checked below.
		mServer.release("", "9.5", "Faster stacks;New themes");
		CheckForUpdatesActivity a = check(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("An update is available", shadowOf(dialog).getTitle().toString());

		// The neutral button opens the what's-new view; idling lets its list be filled before it
		// is read.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView features = (ListView) a.findViewById(R.id.newFeaturesList);
		assertEquals(2, features.getAdapter().getCount());
		assertEquals("New themes", features.getAdapter().getItem(1));

		a.findViewById(R.id.installButton).performClick();
		Intent store = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(a.getString(R.string.android_market_link), store.getDataString());
		assertTrue(a.isFinishing());
	}

	@Test
	public void aLaterDottedVersionOffersAnUpdate() throws Exception {
		// Installed version set to 1.9 and offered 1.10: an update is found only if the parts are
		// compared as numbers, since 1.10 is smaller both as a decimal (1.1) and as a string.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "1.9";
		mServer.release("", "1.10", "Faster stacks");
		check(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("An update is available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void sameVersionSaysNoUpdatesAndFinishes() throws Exception {
		// Offered 1.0 must not count as newer than the installed version, so a toast appears
		// instead of a dialog.
		mServer.release("", "1.0", "Nothing");
		CheckForUpdatesActivity a = check(() -> ShadowToast.getLatestToast() != null);
		assertEquals("No updates available", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
	}

	@Test
	public void missingFeedReportsAnErrorAndFinishes() throws Exception {
		// No release is set on the server, so the check fails and the activity reports an error
		// and finishes.
		CheckForUpdatesActivity a = check(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Could not check for updates", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
	}
}
