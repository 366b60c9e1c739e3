package com.galtalor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galtalor.device.StandInGL;
import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.gl.Panel;
import com.galtalor.framework.main.gl.Stack;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.util.ClaystoneThemes;
import com.galtalor.testing.ShadowSdkSandboxActivityAuthority;
import com.galtalor.testing.ShadowWallpaperManagerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

/**
 * The start command (see README): starts a launcher the way Android does. It resolves the activity that the manifest
 * gives for MAIN with the category -Dcategory (HOME by default, or LAUNCHER), takes the one named by -Dstart, drives
 * it through its lifecycle, follows the activities it starts in this package, plays the device parts Robolectric
 * lacks (its package signed, another launcher installed, the GL surface, ActivityGroup children, the wallpaper service); -Dtap=TEXT taps the row of the shown
 * dialog's list that shows TEXT, as a person would. It writes target/start-NAME.png (the
 * window and its dialog), target/start-NAME.txt (the view tree, an ActivityGroup's panels' trees whatever their visibility) and
 * target/start-NAME-panel-N.png (each panel drawn from its view). Not part of the default test run.
 */
@RunWith(org.robolectric.RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { ShadowSdkSandboxActivityAuthority.class, ShadowWallpaperManagerStandIn.class }, qualifiers = "w480dp-h800dp")
public class LauncherStart {
	private static final int FRAMES = 30;

	@Test
	public void start() throws Exception {
		String name = System.getProperty("start", "com.galtalor.obsidian.PreLauncherActivity");
		String category = "LAUNCHER".equalsIgnoreCase(System.getProperty("category")) ? Intent.CATEGORY_LAUNCHER : Intent.CATEGORY_HOME;
		installOtherLauncher();
		// an installed package is signed on a device; Robolectric's own package is not
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
				RuntimeEnvironment.getApplication().getPackageName()).signatures = new Signature[] { new Signature("c1a7") };

		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(category);
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		ActivityInfo chosen = null;
		for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
			if (info.activityInfo.name.equals(name)) chosen = info.activityInfo;
		}
		if (chosen == null) throw new IllegalStateException("the manifest gives no " + category + " activity " + name);
		intent.setComponent(new ComponentName(chosen.packageName, chosen.name));

		Activity activity = run(intent);
		String tap = System.getProperty("tap");
		if (tap != null) tapInDialog(tap);
		for (int i = 0; i < 5; i++) {
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next == null || next.getComponent() == null || !next.getComponent().getPackageName().equals(chosen.packageName)) {
				if (next != null) System.out.println("START: started outside the package: " + next);
				break;
			}
			System.out.println("START: follows " + next.getComponent().getClassName());
			activity = run(next);
		}
		write(activity);
	}

	/** A device has a launcher of its own besides this one. */
	private static void installOtherLauncher() {
		ComponentName other = new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");
		ActivityInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(other);
		info.nonLocalizedLabel = "Launcher3";
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_HOME);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(other, filter);
	}

	private static Activity run(Intent intent) throws ClassNotFoundException {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		Activity activity = controller.get();
		playSurfaces(activity.getWindow().getDecorView());
		return activity;
	}

	/** Taps the row of the showing dialog's list whose text is the given one, as a person would. */
	private static void tapInDialog(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = dialog == null ? null : findList(dialog.getWindow().getDecorView());
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			if (showsText(list.getChildAt(i), text)) {
				System.out.println("START: taps \"" + text + "\"");
				shadowOf(list).performItemClick(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new IllegalStateException("no dialog row shows " + text);
	}

	private static ListView findList(View view) {
		if (view instanceof ListView) return (ListView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView list = findList(((ViewGroup) view).getChildAt(i));
			if (list != null) return list;
		}
		return null;
	}

	private static boolean showsText(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (showsText(((ViewGroup) view).getChildAt(i), text)) return true;
		}
		return false;
	}

	/** A GLSurfaceView gets no surface here: the device's callbacks are played with a stand-in GL. */
	private static void playSurfaces(View root) {
		if (root instanceof GLSurfaceView && root instanceof GLSurfaceView.Renderer) {
			GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) root;
			GL10 gl = StandInGL.create();
			renderer.onSurfaceCreated(gl, null);
			renderer.onSurfaceChanged(gl, Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1));
			for (int i = 0; i < FRAMES; i++) {
				renderer.onDrawFrame(gl);
				shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(33));
			}
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) playSurfaces(group.getChildAt(i));
		}
	}

	private static void write(Activity activity) throws IOException {
		String simple = activity.getClass().getSimpleName();
		File dir = new File(System.getProperty("start.out", "target"));
		dir.mkdirs();
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.DKGRAY);
		decor.draw(canvas);
		StringBuilder tree = new StringBuilder(activity.getClass().getName()).append('\n');
		dump(decor, "  ", tree, false);
		if (activity instanceof ActivityGroup) {
			// the panels' activities are drawn by GL from their views, which stay out of sight in this window (GONE in
			// butterfly): their view trees follow, and each view is drawn to a PNG as the desktop draws its texture
			Map<String, ?> records = ReflectionHelpers.getField(((ActivityGroup) activity).getLocalActivityManager(), "mActivities");
			int n = 0;
			for (Map.Entry<String, ?> record : records.entrySet()) {
				Activity child = ReflectionHelpers.getField(record.getValue(), "activity");
				if (child == null) continue;
				File png = new File(dir, "start-" + simple + "-panel-" + (++n) + ".png");
				writePanel(activity, child.getWindow().getDecorView(), png);
				tree.append("panel ").append(record.getKey()).append(' ').append(child.getClass().getName()).append(' ').append(png.getName()).append('\n');
				dump(child.getWindow().getDecorView(), "  ", tree, true);
			}
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View dialogDecor = dialog.getWindow().getDecorView();
			canvas.save();
			canvas.translate((bitmap.getWidth() - dialogDecor.getWidth()) / 2f, (bitmap.getHeight() - dialogDecor.getHeight()) / 2f);
			dialogDecor.draw(canvas);
			canvas.restore();
			tree.append("dialog ").append(dialog.getClass().getName()).append('\n');
			dump(dialogDecor, "  ", tree, false);
		}
		try (FileOutputStream out = new FileOutputStream(new File(dir, "start-" + simple + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		try (FileWriter out = new FileWriter(new File(dir, "start-" + simple + ".txt"))) {
			out.write(tree.toString());
		}
		System.out.println("START: wrote " + new File(dir, "start-" + simple + ".png") + "\n" + tree);
	}

	/** Draws a panel's view, whatever its visibility, as the desktop draws it into the panel's texture: on the theme's panel background. */
	private static void writePanel(Activity activity, View view, File png) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.DKGRAY);
		for (Stack stack : activity instanceof MainActivity ? ((MainActivity) activity).getDesktop().mStacks : new ArrayList<Stack>()) {
			for (Panel panel : stack.getPanels()) {
				if (panel.mView != view) continue;
				String texture = ReflectionHelpers.callInstanceMethod(panel, "getPanelTextureFromIntent", ClassParameter.from(ClaystoneIntent.class, panel.mIntent));
				Drawable background = ClaystoneThemes.getInstance().getTheme().getDrawable(texture);
				if (background == null) continue;
				background.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
				background.draw(canvas);
			}
		}
		view.draw(canvas);
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Gone views are left out unless gone is true (a panel's tree), where they are marked. */
	private static void dump(View view, String indent, StringBuilder out, boolean gone) {
		if (view.getVisibility() == View.GONE && !gone) return;
		out.append(indent).append(view.getClass().getSimpleName());
		if (view.getId() > 0) {
			try {
				out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
			} catch (RuntimeException e) {
				out.append(" #").append(view.getId());
			}
		}
		if (view.getVisibility() == View.INVISIBLE) out.append(" (invisible)");
		if (view.getVisibility() == View.GONE) out.append(" (gone)");
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(" \"").append(((TextView) view).getText()).append('"');
		out.append('\n');
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) dump(group.getChildAt(i), indent + "  ", out, gone);
		}
	}
}
