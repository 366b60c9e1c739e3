package com.galtalor.framework.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.galtalor.R;
import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.util.ClaystoneDatabaseHelper;
import com.galtalor.testing.PanelStarter;
import com.galtalor.testing.ShadowSdkSandboxActivityAuthority;
import com.galtalor.testing.ShadowWallpaperManagerStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSdkSandboxActivityAuthority.class, ShadowWallpaperManagerStandIn.class})
public class LaunchBarTest {

	/** The device signs the launcher's own package, which its own theme check compares with itself. */
	@Before
	public void signPackage() {
		PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.galtalor");
		info.signatures = new Signature[] { new Signature("0a1b2c3d") };
	}

	@Test
	public void removesAnItemFromTheBarAndTheTable() {
		com.galtalor.framework.util.Util.debuggable = true;
		MainActivity main = PanelStarter.startMain();
		LaunchBar bar = (LaunchBar) main.findViewById(R.id.launchbar);
		RibbonLayout ribbon = (RibbonLayout) bar.findViewById(R.id.scrollView);
		ArrayList<ClaystoneIntent> stored = ClaystoneDatabaseHelper.getInstance().loadLaunchBar();
		System.out.println("stored=" + stored.size() + " ribbon=" + ribbon.getItems().size() + " children=" + ribbon.getChildCount());
		assertTrue(stored.size() > 0);
		ClaystoneIntent first = ribbon.getItem(0);
		ribbon.getChildAt(0).performLongClick();
		bar.contextItemSelected(new RoboMenuItem(0));
		PanelStarter.idle();
		assertEquals(stored.size() - 1, ClaystoneDatabaseHelper.getInstance().loadLaunchBar().size());
		assertFalse(ribbon.getItems().contains(first));
	}
}
