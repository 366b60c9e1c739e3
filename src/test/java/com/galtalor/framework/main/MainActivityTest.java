package com.galtalor.framework.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;

import com.galtalor.R;
import com.galtalor.device.StandInGL;
import com.galtalor.framework.main.gl.Desktop;
import com.galtalor.framework.util.Util;
import com.galtalor.testing.ShadowSdkSandboxActivityAuthority;
import com.galtalor.testing.ShadowWallpaperManagerStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSdkSandboxActivityAuthority.class, ShadowWallpaperManagerStandIn.class }, qualifiers = "w480dp-h800dp")
public class MainActivityTest {

	private MainActivity mMain;
	private Desktop mDesktop;
	private final GL10 mGL = StandInGL.create();

	@Before
	public void start() {
		ShadowLog.stream = System.out;
		Util.debuggable = true;
		PackageInfo self = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
		self.signatures = new Signature[] { new Signature("c1a7") };
		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
				.setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, home).setup();
		mMain = controller.get();
		mDesktop = mMain.getDesktop();
		mDesktop.onSurfaceCreated(mGL, null);
		mDesktop.onSurfaceChanged(mGL, 480, 800);
		frames(30);
	}

	private void frames(int count) {
		for (int i = 0; i < count; i++) {
			mDesktop.onDrawFrame(mGL);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
		}
	}

	@Test
	public void startsTheDesktopAndTheHomePanels() {
		assertNotNull(mDesktop);
		assertEquals(15, mDesktop.mStacks.size());
		assertTrue(mMain.haveDefaultActivitiesStarted());
		assertEquals(View.GONE, mMain.findViewById(R.id.preloader).getVisibility());
	}
}
