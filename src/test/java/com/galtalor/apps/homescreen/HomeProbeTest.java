package com.galtalor.apps.homescreen;

import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.galtalor.device.StandInGL;
import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.main.managers.IntentManager;
import com.galtalor.framework.util.ClaystoneDatabaseHelper;
import com.galtalor.testing.ShadowSdkSandboxActivityAuthority;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class, qualifiers = "w480dp-h800dp")
public class HomeProbeTest {
	static void play(View root) {
		if (root instanceof GLSurfaceView && root instanceof GLSurfaceView.Renderer) {
			GLSurfaceView.Renderer r = (GLSurfaceView.Renderer) root;
			GL10 gl = StandInGL.create();
			r.onSurfaceCreated(gl, null);
			r.onSurfaceChanged(gl, Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1));
			for (int i = 0; i < 20; i++) { r.onDrawFrame(gl); shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(33)); }
		}
		if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) play(((ViewGroup) root).getChildAt(i));
	}

	@Test
	public void probe() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		play(main.getWindow().getDecorView());
		ClaystoneIntent home = IntentManager.getHomeKeyIntent();
		System.out.println("PROBE home " + home + " root " + ClaystoneDatabaseHelper.getInstance().getHomeScreenRoot());
		Object a = main.getLocalActivityManager().getActivity(home.getActivityId());
		System.out.println("PROBE activity " + a);
		if (a == null) {
			IntentManager.startLocalActivity(home, null);
			shadowOf(Looper.getMainLooper()).idle();
			play(main.getWindow().getDecorView());
			a = main.getLocalActivityManager().getActivity(home.getActivityId());
			System.out.println("PROBE activity2 " + a);
		}
		if (a != null) {
			View d = ((android.app.Activity) a).getWindow().getDecorView();
			System.out.println("PROBE size " + d.getWidth() + "x" + d.getHeight() + " inTouch " + d.isInTouchMode());
		}
	}
}
