/*
 * Checks ShareUtil against a running MainActivity. Each helper must start an activity whose intent
 * carries the expected action, text, market link or mail address. A stack shared as a file must
 * load back the same panels. Setup signs the launcher package and reports external storage as
 * mounted before PanelStarter starts the main activity, and teardown ends it, so each test sees a
 * freshly started main screen.
 */
package com.galtalor.framework.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;

import com.galtalor.R;
import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.gl.Panel;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.testing.PanelStarter;
import com.galtalor.testing.ShadowSdkSandboxActivityAuthority;
import com.galtalor.testing.ShadowWallpaperManagerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSdkSandboxActivityAuthority.class, ShadowWallpaperManagerStandIn.class})
public class ShareUtilTest {
	private MainActivity mMain;

	@Before
	public void start() {
		PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.galtalor");
		// The package gets a fixed signature before startMain, so start-up sees a signed package.
		info.signatures = new Signature[] { new Signature("0a1b2c3d") };
		// Storage is reported as mounted before start-up; the stack test later reads its shared
		// file back through a plain file path.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		mMain = PanelStarter.startMain();
	}

	// Pops the next activity the main activity started. When that is a chooser, it returns the
	// intent wrapped in EXTRA_INTENT, so assertions see the same intent whether or not a helper
	// wrapped it. Each call consumes one started activity, so the calls must follow the helpers in
	// the same order.
	private Intent started() {
		Intent chooser = shadowOf((Activity) mMain).getNextStartedActivity();
		return Intent.ACTION_CHOOSER.equals(chooser.getAction()) ? (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT) : chooser;
	}

	@After
	public void endMain() {
		PanelStarter.endMain();
	}

	@Test
	public void shareRatePremiumAndFeedbackStartTheirIntents() {
		ShareUtil.shareClaystone(mMain);
		Intent share = started();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(mMain.getString(R.string.share_email_body), share.getStringExtra(Intent.EXTRA_TEXT));

		ShareUtil.rateClaystone(mMain);
		assertEquals(Uri.parse(mMain.getString(R.string.claystone_android_market_rate_link)), started().getData());
		ShareUtil.getClaystonePremium(mMain);
		assertEquals(Uri.parse(mMain.getString(R.string.claystone_android_market_premium_link)), started().getData());

		// All three optional arguments are null here, and the mail must still be addressed to the
		// feedback_email_address resource.
		ShareUtil.sendFeedback(mMain, null, null, null);
		Intent mail = started();
		assertEquals(mMain.getString(R.string.feedback_email_address), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void aSharedStackFileLoadsBackItsPanels() {
		ArrayList<String> shared = new ArrayList<String>();
		// These activity ids are what must survive the round trip. The stack must not be empty, or
		// the comparison below would prove nothing.
		for (Panel panel : mMain.getDesktop().getActiveStack().getPanels()) shared.add(panel.mIntent.getActivityId());
		assertTrue(shared.size() > 0);

		mMain.shareStack();
		Intent send = started();
		// The shared intent carries the custom MIME type and a stream URI whose file name ends in
		// .clay.
		assertEquals("application/clay", send.getType());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(new File(uri.getPath()).getName().endsWith(".clay"));

		ArrayList<String> loaded = new ArrayList<String>();
		// Only size and containment are compared, so the loaded panels may come back in a
		// different order.
		for (ClaystoneIntent intent : ShareUtil.loadStack(mMain, uri)) loaded.add(intent.getActivityId());
		assertEquals(shared.size(), loaded.size());
		assertTrue(loaded.containsAll(shared));
	}
}
