package com.galtalor.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.galtalor.device.StandInGL;
import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.main.managers.InputManager;
import com.galtalor.framework.main.managers.IntentManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

/**
 * Starts MainActivity as HOME starts it (the GL surface played with the stand-in GL) and opens panels in it as a
 * tap does (IntentManager.startLocalActivity), playing frames until the framework settles. The device parts it needs
 * are the shadows that src/test/resources/robolectric.properties gives every test.
 */
public final class PanelStarter {
	private static final GL10 sGL = StandInGL.create();

	private PanelStarter() {
	}

	public static MainActivity startMain() {
		// a new process: no input blocker left by an earlier test's sequence (the enum outlives the test)
		ReflectionHelpers.setField(InputManager.INSTANCE, "mBlockers", new ArrayList<Object>());
		// an installed package is signed, and the theme check compares the package with itself
		PackageInfo self = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
		self.signatures = new Signature[] { new Signature("c1a7") };
		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
				.setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
		idle();
		playSurfaces(main.getWindow().getDecorView());
		settle();
		return main;
	}

	/** Ends MainActivity as the process would end with it (onDestroy resets what outlives it), so the next start is fresh. */
	public static void endMain() {
		Instrumentation instrumentation = new Instrumentation();
		MainActivity main = MainActivity.getInstance();
		instrumentation.callActivityOnPause(main);
		instrumentation.callActivityOnStop(main);
		instrumentation.callActivityOnDestroy(main);
	}

	/** Opens the intent's activity in its stack as a tap does, lets the framework settle, and returns it. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(ClaystoneIntent intent) {
		IntentManager.startLocalActivity(intent, null, true, true);
		settle();
		return (T) MainActivity.getInstance().getLocalActivityManager().getActivity(intent.getActivityId());
	}

	/** Plays frames until the framework's sequences are done. */
	public static void settle() {
		frames(2);
		framesUntil(() -> !MainActivity.getInstance().isBusy());
	}

	/** Plays desktop frames, as the GL thread would, until the condition holds (at most 300); returns whether it holds. */
	public static boolean framesUntil(BooleanSupplier condition) {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) frames(1);
		return condition.getAsBoolean();
	}

	/** Plays the given number of desktop frames, 33 ms of the main looper each. */
	public static void frames(int count) {
		for (int i = 0; i < count; i++) {
			MainActivity.getInstance().getDesktop().onDrawFrame(sGL);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the main looper and background work run until the condition holds or the time is up. */
	public static boolean idleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
		return idleUntil(condition, millis, 20);
	}

	/** As idleUntil(condition, millis), moving the looper's clock on by step milliseconds a round. */
	public static boolean idleUntil(BooleanSupplier condition, long millis, long step) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
			if (condition.getAsBoolean()) return true;
			Thread.sleep(20);
		}
		return condition.getAsBoolean();
	}

	private static void playSurfaces(View root) {
		if (root instanceof GLSurfaceView && root instanceof GLSurfaceView.Renderer) {
			GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) root;
			GL10 gl = sGL;
			renderer.onSurfaceCreated(gl, null);
			renderer.onSurfaceChanged(gl, Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1));
			for (int i = 0; i < 30; i++) {
				renderer.onDrawFrame(gl);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
			}
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) playSurfaces(group.getChildAt(i));
		}
	}
}
