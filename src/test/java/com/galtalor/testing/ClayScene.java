package com.galtalor.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.galtalor.obsidian.ClayActivity;
import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.intents.ClayIntent;
import com.galtalor.obsidian.xmlobjects.scene.SceneDrawable;
import com.galtalor.obsidian.xmlobjects.scene.ScenePanels;
import com.galtalor.obsidian.xmlobjects.scene.SceneStack;
import com.galtalor.obsidian.xmlobjects.scene.SceneStacks;

import org.robolectric.Robolectric;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import min3d.Shared;
import min3d.core.Object3d;
import min3d.core.Object3dContainer;
import min3d.core.Renderer;

/**
 * ClayActivity's scene as a person uses it: started as the launcher starts it, a stack made active as a vertical
 * drag ends, and a tap on a scene object where the renderer shows it (the middle of its triangles through the
 * renderer stand-in's own projection, or a pick of its colour as the renderer reports it), the frames and background
 * loads running meanwhile.
 */
public final class ClayScene {
	private ClayScene() {
	}

	public static ClayActivity start() {
		return Robolectric.buildActivity(ClayActivity.class).setup().get();
	}

	/** Lets frames and background loads run until the condition holds (at most 10 s of frames). */
	public static void await(BooleanSupplier done) {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			frames(100);
			try { Thread.sleep(30); } catch (InterruptedException e) { }
		}
		assertTrue(done.getAsBoolean());
	}

	public static void frames(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	public static SceneStack stack(ClayActivity activity, String id) {
		return (SceneStack) activity.objectGraph().findClayObject(id);
	}

	/** Makes a stack active as a vertical drag ends there, and waits for its first panels. */
	public static SceneStack activate(ClayActivity activity, String id) {
		SceneStacks stacks = (SceneStacks) activity.objectGraph().findFirst(SceneStacks.class);
		SceneStack stack = stack(activity, id);
		stacks.scrollLazily((stacks.children().size() - 1 - stacks.children().indexOf(stack)) * stacks.scrollUnit());
		await(() -> stacks.activeStack() == stack && stacks.scroll() % stacks.scrollUnit() == 0
				&& activity.objectGraph().findFirstUnder(ScenePanels.class, stack).children().size() > 0);
		return stack;
	}

	public static void tap(ClayActivity activity, Object3d target) throws Exception {
		ArrayList<Object3d> chain = new ArrayList<Object3d>();
		if (!path(activity.scene, target, chain)) throw new AssertionError("not in the scene: " + target);
		Method toScreen = Renderer.class.getDeclaredMethod("toScreen", ArrayList.class, float.class, float.class, float.class);
		toScreen.setAccessible(true);
		float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
		for (short[] f : target.faces()) {
			for (short i : f) {
				float[] s = (float[]) toScreen.invoke(Shared.renderer(), chain, target.vertices().get(i, 0), target.vertices().get(i, 1), target.vertices().get(i, 2));
				minX = Math.min(minX, s[0]); maxX = Math.max(maxX, s[0]);
				minY = Math.min(minY, s[1]); maxY = Math.max(maxY, s[1]);
			}
		}
		float x = (minX + maxX) / 2, y = (minY + maxY) / 2;
		// a tap soon after another would be a double tap, which picks nothing
		frames(ViewConfiguration.getDoubleTapTimeout() + 100);
		long t = SystemClock.uptimeMillis();
		activity.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		frames(200);
	}

	/** Taps the middle of the scene, where the active stack's front panel is. */
	public static void tapCenter(ClayActivity activity) {
		float x = activity.glSurfaceView().getWidth() / 2f, y = activity.glSurfaceView().getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		activity.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		frames(200);
	}

	/** The titles of the intents that the stack shows a panel for, in the provider's order. */
	public static List<String> shown(ClayActivity activity, String stackId) {
		SceneStack stack = stack(activity, stackId);
		ClayObject panels = activity.objectGraph().findFirstUnder(ScenePanels.class, stack);
		List<String> titles = new ArrayList<String>();
		for (ClayObject intent : stack.provider().children()) {
			if (panel(panels, intent) != null) titles.add(((ClayIntent) intent).title());
		}
		return titles;
	}

	/** The stack's panel of the intent titled so, or null. */
	public static ClayObject panel(ClayActivity activity, String stackId, String title) {
		SceneStack stack = stack(activity, stackId);
		for (ClayObject intent : stack.provider().children()) {
			if (title.equals(((ClayIntent) intent).title())) return panel(activity.objectGraph().findFirstUnder(ScenePanels.class, stack), intent);
		}
		return null;
	}

	private static ClayObject panel(ClayObject panels, ClayObject intent) {
		for (ClayObject p : panels.children()) if (p.intent() == intent) return p;
		return null;
	}

	/** The shown primitive under o whose touch is the given one, or null. */
	public static ClayObject target(ClayObject o, String touch) {
		for (ClayObject c : o.children()) {
			if (touch.equals(c.stringParam("touch")) && c.minObject() != null && c.minObject().isVisible()) return c;
			ClayObject found = target(c, touch);
			if (found != null) return found;
		}
		return null;
	}

	/** Picks the panel's shown primitive of that touch: the renderer reports its colour as picked. */
	public static void pick(ClayActivity activity, ClayObject panel, String touch) {
		activity.onPicked(target(panel, touch).minObject().defaultColor());
	}

	/** Taps the drawable under node that shows the resource drawableId. */
	public static void tapDrawable(ClayActivity activity, ClayObject node, int drawableId) throws Exception {
		ClayObject found = drawable(node, drawableId);
		if (found == null) throw new AssertionError("no drawable " + drawableId + " under " + node.id());
		tap(activity, found.minObject());
	}

	private static ClayObject drawable(ClayObject node, int drawableId) {
		if (node instanceof SceneDrawable && node.referenceParam("textureId") == drawableId) return node;
		for (ClayObject child : node.children()) {
			ClayObject found = drawable(child, drawableId);
			if (found != null) return found;
		}
		return null;
	}

	/** Fills chain with the objects from o down to target (target last); false when target is not under o. */
	private static boolean path(Object3d o, Object3d target, ArrayList<Object3d> chain) {
		if (!o.isVisible()) return false;
		chain.add(o);
		if (o == target) return true;
		if (o instanceof Object3dContainer) {
			Object3dContainer c = (Object3dContainer) o;
			for (int i = 0; i < c.numChildren(); i++) if (path(c.getChildAt(i), target, chain)) return true;
		}
		chain.remove(chain.size() - 1);
		return false;
	}
}
