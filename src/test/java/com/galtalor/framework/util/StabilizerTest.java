/*
 * Exercises stubbornRun on the Stabilizer singleton. A Runnable that throws OutOfMemoryError once
 * must run a second time and leave no cleanup in progress. A Runnable that throws another error
 * for a panel must raise the fatal-error toast and finish that panel. Before each test, the static
 * _instance field is cleared by reflection, so getInstance builds a new instance after the freshly
 * started main activity.
 */
package com.galtalor.framework.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.galtalor.R;
import com.galtalor.framework.activity.BaseActivity;
import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.testing.PanelStarter;
import com.galtalor.testing.ShadowSdkSandboxActivityAuthority;
import com.galtalor.testing.ShadowWallpaperManagerStandIn;

import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSdkSandboxActivityAuthority.class, ShadowWallpaperManagerStandIn.class})
public class StabilizerTest {
	private MainActivity mMain;

	@Before
	public void start() throws Exception {
		// a fresh process: no stabilizer bound to an earlier start
		Field instance = Stabilizer.class.getDeclaredField("_instance");
		instance.setAccessible(true);
		instance.set(null, null);
		PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.galtalor");
		info.signatures = new Signature[] { new Signature("0a1b2c3d") };
		mMain = PanelStarter.startMain();
	}

	@Test
	public void anOutOfMemoryRunIsCleanedUpAndRetriedOnce() {
		// A one-element array lets the anonymous Runnable bump a counter the test can read, since
		// captured locals must be effectively final.
		final int[] runs = {0};
		Stabilizer.getInstance().stubbornRun(new Runnable() {
			public void run() {
				// Only the first call throws, so a count of exactly 2 means one retry and no
				// further runs.
				if (++runs[0] == 1) throw new OutOfMemoryError();
			}
		});
		// Idling lets any retry queued on the main looper run before the count and the cleanup
		// flag are checked.
		PanelStarter.idle();
		assertEquals(2, runs[0]);
		assertTrue(!Stabilizer.getInstance().isCleaningUp());
	}

	@Test
	public void aFatalErrorIsShownAndClosesThePanel() {
		// a panel of its own: which panel the start made current last depends on its loaders
		Activity panel = PanelStarter.open(new ClaystoneIntent("youtube", "YouTube", "youtube", null, "com.galtalor.apps.youtube.ShowContentActivity", "CONTENT"));
		// Passing the panel ties the failure to that activity, which is the one expected to be
		// finishing afterwards.
		Stabilizer.getInstance().stubbornRun((BaseActivity) panel, new Runnable() {
			public void run() {
				throw new IllegalStateException("broken");
			}
		});
		PanelStarter.idle();
		assertEquals(mMain.getString(R.string.base_activity_fatal_exception), ShadowToast.getTextOfLatestToast());
		assertTrue(panel.isFinishing());
	}
}
