/*
 * Round-trips a shared stack. ShareUtil.shareStack writes a one-item stack holding a web page
 * intent into a .clay file and starts a chooser. The test takes the file's Uri out of that chooser
 * and builds a view intent for it with the application/clay type. It checks that the package
 * manager resolves this intent to GetSharedStackDataActivity, which, once started and settled, is
 * finishing and leaves the page open as a panel in the running main activity. External storage is
 * marked mounted before sharing.
 */
package com.galtalor.apps.sharestack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.util.ShareUtil;
import com.galtalor.testing.PanelStarter;
import com.galtalor.testing.ShadowSdkSandboxActivityAuthority;
import com.galtalor.testing.ShadowWallpaperManagerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSdkSandboxActivityAuthority.class, ShadowWallpaperManagerStandIn.class }, qualifiers = "w480dp-h800dp")
public class GetSharedStackDataActivityTest {
	@Test
	public void aSharedClayFileOpensItsItemsInTheRunningDesktop() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity main = PanelStarter.startMain();
		ArrayList<ClaystoneIntent> stack = new ArrayList<ClaystoneIntent>();
		stack.add(new ClaystoneIntent("shared-page", "Shared page", "web02", "http://example.test/shared.html", "com.galtalor.apps.web.ShowWebPageActivity", "CONTENT"));
		ShareUtil.shareStack(main, stack);
		// The chooser is the next activity started on the application, taken from the shadow.
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The chooser wraps the real share intent in EXTRA_INTENT, and the file Uri is carried in
		// that inner intent's EXTRA_STREAM.
		Uri clay = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(clay.getPath().endsWith(".clay"));

		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(clay, "application/clay");
		// Resolving through the package manager checks the declared intent filter, not just the
		// class.
		assertEquals(GetSharedStackDataActivity.class.getName(),
				RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
		GetSharedStackDataActivity get = Robolectric.buildActivity(GetSharedStackDataActivity.class, view).setup().get();
		PanelStarter.settle();
		assertTrue(get.isFinishing());
		// The panel's id is the class name followed by the intent id shared-page.
		assertNotNull(main.getLocalActivityManager().getActivity("com.galtalor.apps.web.ShowWebPageActivityshared-page"));
	}
}
