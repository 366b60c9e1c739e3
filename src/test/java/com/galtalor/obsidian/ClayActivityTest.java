/*
 * Starts ClayActivity under Robolectric and checks the scene graph that ClayApks builds. It covers
 * stacks filled by providers through panel templates, scrolling and stack changes from drags, taps
 * that open contacts, flow nodes that follow preferences, excluded stacks and merged templates,
 * state kept across recreate, and renderer settings applied on frames. A contacts ContentProvider
 * registered before each test serves three rows, and start waits until the contacts stack's
 * provider holds all three. Helpers find objects by id or type in the object graph and gather the
 * texture ids of visible min3d objects.
 */
package com.galtalor.obsidian;

import static com.galtalor.testing.ClayScene.activate;
import static com.galtalor.testing.ClayScene.await;
import static com.galtalor.testing.ClayScene.frames;
import static com.galtalor.testing.ClayScene.tapCenter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.TextView;

import com.galtalor.R;
import com.galtalor.obsidian.core.ClayApks;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.intents.ContactIntent;
import com.galtalor.obsidian.xmlobjects.intents.PreferenceIntent;
import com.galtalor.obsidian.xmlobjects.intents.ProviderStateIntent;
import com.galtalor.obsidian.xmlobjects.providers.ClayProvider;
import com.galtalor.obsidian.xmlobjects.flow.IfNotNull;
import com.galtalor.obsidian.xmlobjects.scene.SceneCamera;
import com.galtalor.obsidian.xmlobjects.scene.ScenePanel;
import com.galtalor.obsidian.xmlobjects.scene.ScenePanels;
import com.galtalor.obsidian.xmlobjects.scene.SceneRoot;
import com.galtalor.obsidian.xmlobjects.scene.SceneStack;
import com.galtalor.obsidian.xmlobjects.scene.SceneStacks;
import com.galtalor.obsidian.xmlobjects.templates.PanelTemplate;
import com.galtalor.testing.FakeMediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import min3d.Shared;
import min3d.core.Object3d;
import min3d.core.Object3dContainer;

/**
 * ClayActivity as Robolectric starts it: the min3d stand-in runs the frames (initScene/updateScene) on the main
 * looper, and a contacts provider serves three contacts.
 */
@RunWith(RobolectricTestRunner.class)
public class ClayActivityTest {
	/**
	 * Kept as a field so tests can pause, resume and recreate the same activity, after which
	 * mActivity and mApks must be read again.
	 */
	private ActivityController<ClayActivity> mController;
	private ClayActivity mActivity;
	private ClayApks mApks;

	/** Contacts with ids 1..3, the rows ContactProvider reads. */
	public static class Contacts extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		/**
		 * Returns the three fixed rows only for the Contacts content URI. Any other URI gets an
		 * empty cursor with the same columns, and projection, selection and sort order are
		 * ignored. STARRED is 1 only for the row with id 2.
		 */
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.STARRED });
			if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
				c.addRow(new Object[] { "1", "Ann", 0 });
				c.addRow(new Object[] { "2", "Bob", 1 });
				c.addRow(new Object[] { "3", "Cy", 0 });
			}
			return c;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void contacts() {
		// Registering under ContactsContract.AUTHORITY routes the activity's contacts queries to
		// this provider.
		Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
	}

	/**
	 * Builds and sets up the activity, restoring from saved when one is given. It then waits for
	 * the contacts stack to load all three contacts, so each test begins from a loaded scene.
	 */
	private void start(Bundle saved) {
		mController = Robolectric.buildActivity(ClayActivity.class);
		mController = saved == null ? mController.setup() : mController.setup(saved);
		mActivity = mController.get();
		// The object graph is read from the activity each time it starts, since recreate replaces
		// it.
		mApks = mActivity.objectGraph();
		await(() -> stack("contactsStack").provider().children().size() == 3);
	}

	private SceneStacks stacks() {
		return (SceneStacks) mApks.findFirst(SceneStacks.class);
	}

	private SceneStack stack(String id) {
		return (SceneStack) mApks.findClayObject(id);
	}

	private List<ScenePanel> panels(String stackId) {
		List<ScenePanel> out = new ArrayList<ScenePanel>();
		// Panels hang under the stack's ScenePanels node, not directly under the stack. Each child
		// is cast to ScenePanel, so any other child type there would throw.
		for (ClayObject o : mApks.findFirstUnder(ScenePanels.class, stack(stackId)).children()) out.add((ScenePanel) o);
		return out;
	}

	private ScenePanel panelOf(String stackId, Object intent) {
		// Matches by identity, so the panel must hold that very intent object, not an equal one.
		// It returns null when no panel shows the intent.
		for (ScenePanel p : panels(stackId)) if (p.intent() == intent) return p;
		return null;
	}

	/**
	 * Sends a down, four evenly spaced moves 500 ms apart and an up at 2500 ms. A drag from x 200
	 * to 100 moves through 175, 150, 125 and 100.
	 */
	private void drag(float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		mActivity.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 4; i++)
			mActivity.onTouchEvent(MotionEvent.obtain(t, t + i * 500, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4, 0));
		mActivity.onTouchEvent(MotionEvent.obtain(t, t + 2500, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	/** Texture ids of the visible objects under o. */
	private static List<String> visibleTextures(Object3d o, List<String> out) {
		// An invisible object hides its whole subtree, so recursion stops there. Otherwise its own
		// texture ids come before those of its children, depth first.
		if (!o.isVisible()) return out;
		for (int i = 0; i < o.textures().size(); i++) out.add(o.textures().get(i).textureId);
		if (o instanceof Object3dContainer)
			for (int i = 0; i < ((Object3dContainer) o).numChildren(); i++) visibleTextures(((Object3dContainer) o).getChildAt(i), out);
		return out;
	}

	/**
	 * getDeclaredField looks only at the renderer's own class, so a field declared on a superclass
	 * would not be found.
	 */
	private static Object rendererField(String name) throws Exception {
		Field f = Shared.renderer().getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(Shared.renderer());
	}

	@Test
	public void sceneBuildsStacksOfPanelsFromProvidersThroughTheTemplates() {
		start(null);
		activate(mActivity, "contactsStack");
		// the scene holds the root container, the contacts stack's panels hang under its scroll parent in min3d
		assertEquals(1, mActivity.scene.numChildren());
		// The first row the provider returns is the first panel of the contacts stack.
		ScenePanel ann = panels("contactsStack").get(0);
		assertTrue(ann.intent() instanceof ContactIntent);
		assertEquals("Ann", ann.intent().title());
		Object3dContainer scrollParent = mApks.findFirstUnder(ScenePanels.class, stack("contactsStack")).minObject();
		assertTrue(scrollParent.getChildIndexOf(ann.minObject()) >= 0);
		// Each panel gets one child per child of panel template 2.
		assertEquals(mApks.panelTemplate(2).children().size(), ann.children().size());
		// a node's rotate params rotate it and leave its scale alone (the ground plane under the stacks)
		ClayObject ground = mApks.findFirstUnder(IfNotNull.class, mApks.findFirst(SceneRoot.class)).children().get(0);
		// A rotate of -90 on x leaves the scale at 1, so rotation and scale are set independently.
		assertEquals(-90f, ground.minObject().rotation().x, 0);
		assertEquals(1f, ground.minObject().scale().x, 0);
		// the photo stack has nothing: its provider shows the state tile
		assertTrue(stack("photosStack").provider().children().get(0) instanceof ProviderStateIntent);
		assertEquals(11, ((ProviderStateIntent) stack("photosStack").provider().children().get(0)).intentType());
	}

	@Test
	public void horizontalDragScrollsTheActiveStackAndVerticalDragChangesIt() {
		start(null);
		activate(mActivity, "contactsStack");
		SceneStack contacts = stack("contactsStack");
		// The stack starts scrolled to -80; a leftward drag of 100 px must bring it to 0.
		assertEquals(-80f, contacts.scroll(), 0);
		drag(200, 200, 100, 200);
		await(() -> contacts.scroll() == 0f);

		SceneStacks stacks = stacks();
		float from = stacks.scroll();
		int index = stacks.children().indexOf(contacts);
		// A downward drag of a quarter of the display height moves the stacks by one scrollUnit
		// and makes the stack at index - 1 active. The camera's y then equals the stacks' scroll.
		float quarter = mActivity.getWindowManager().getDefaultDisplay().getHeight() / 4f;
		drag(100, 100, 100, 100 + quarter);
		await(() -> stacks.scroll() == from + stacks.scrollUnit());
		assertEquals(stacks.children().get(index - 1), stacks.activeStack());
		assertEquals(stacks.scroll(), ((SceneCamera) mApks.findFirst(SceneCamera.class)).position().y, 0);
	}

	@Test
	public void tapOpensTheTouchedContact() {
		start(null);
		activate(mActivity, "contactsStack");
		// The centre shows the first contact, so the view intent points at contact id 1.
		tapCenter(mActivity);
		Intent started = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "1"), started.getData());
	}

	@Test
	public void flowNodesShowTheToggleThatMatchesThePreference() {
		start(null);
		activate(mActivity, "prefsStack");
		PreferenceIntent ground = (PreferenceIntent) mApks.findClayObject("prefShowGround");
		// Texture ids take the form "bitmap" followed by the drawable's resource id, which is how
		// the on and off toggles are told apart.
		String on = "bitmap" + R.drawable.obs_preference_toggle_on, off = "bitmap" + R.drawable.obs_preference_toggle_off;
		// The panel for this preference may not exist yet, so the await checks for it before
		// reading its textures.
		await(() -> panelOf("prefsStack", ground) != null && visibleTextures(panelOf("prefsStack", ground).minObject(), new ArrayList<String>()).contains(on));
		assertFalse(visibleTextures(panelOf("prefsStack", ground).minObject(), new ArrayList<String>()).contains(off));

		// After toggle the visible texture must switch from on to off, with the on texture no
		// longer visible.
		ground.toggle();
		await(() -> visibleTextures(panelOf("prefsStack", ground).minObject(), new ArrayList<String>()).contains(off));
		assertFalse(visibleTextures(panelOf("prefsStack", ground).minObject(), new ArrayList<String>()).contains(on));
	}

	@Test
	public void excludedStackIsLeftOutAndRefOverridesMergesTheTemplate() {
		// The key is excludePrefix plus the stack id, written before start so the stack is left
		// out while the graph is built.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(RuntimeEnvironment.getApplication().getString(R.string.excludePrefix) + "photosStack", true).commit();
		start(null);
		assertNull(stack("photosStack"));
		boolean listed = false;
		// The excluded stack is still listed among excludedChildren, though the lookup by id finds
		// nothing.
		for (ClayObject o : mApks.excludedChildren()) listed |= o instanceof SceneStack && "photosStack".equals(o.id());
		assertTrue(listed);

		// Template 3 carries the id photoPanel, three children, and "image" as the intentField of
		// its second child.
		PanelTemplate photo = mApks.panelTemplate(3);
		assertEquals("photoPanel", photo.id());
		assertEquals(3, photo.children().size());
		assertEquals("image", photo.children().get(1).stringParam("intentField"));
	}

	@Test
	public void recreateReturnsEachStackToItsPanelWithItsOwnIntents() {
		// Two image buckets give the photos stack two providers instead of the state tile.
		FakeMediaStore media = FakeMediaStore.install();
		media.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "bucket_id", 10, "bucket_display_name", "Camera", "title", "Beach");
		media.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "bucket_id", 20, "bucket_display_name", "Screens", "title", "Home");
		start(null);
		// Each stack is scrolled to 0 before recreate, so a scroll of 0 afterwards shows it was
		// restored rather than set back to a start value such as -80.
		for (String id : new String[] { "prefsStack", "photosStack", "contactsStack" }) {
			activate(mActivity, id);
			drag(200, 200, 100, 200);
			await(() -> stack(id).scroll() == 0f);
		}
		// recreate builds a new activity and object graph, so the fields are read again and the
		// contacts load is awaited once more.
		mController.recreate();
		mActivity = mController.get();
		mApks = mActivity.objectGraph();
		await(() -> stack("contactsStack").provider().children().size() == 3 && stack("photosStack").provider().children().size() == 2);
		assertEquals(stack("contactsStack"), stacks().activeStack());
		for (String id : new String[] { "prefsStack", "photosStack", "contactsStack" }) {
			// Waits for each stack to reach 0 and for a panel showing its second provider child.
			// Every panel must then show an intent from its own stack's provider.
			await(() -> stack(id).scroll() == 0f && panelOf(id, stack(id).provider().children().get(1)) != null);
			for (ScenePanel p : panels(id)) assertTrue(id, stack(id).provider().children().contains(p.intent()));
		}
		assertEquals("Screens", ((ClayProvider) stack("photosStack").provider().children().get(1)).title());
		// the preference panel in front is the reflections toggle, and a tap flips it
		activate(mActivity, "prefsStack");
		tapCenter(mActivity);
		// The read defaults to true, so the false seen here must have been written by the tap.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(mActivity).getBoolean("showReflections", true));
	}

	@Test
	public void preferencesApplyEachFrameAndDebugOverlayShowsFps() throws Exception {
		start(null);
		// Before any change, reflections are on and translucency is off.
		assertEquals(true, rendererField("mReflectionsEnabled"));
		assertEquals(false, rendererField("mTranslucentEnabled"));
		PreferenceManager.getDefaultSharedPreferences(mActivity).edit().putBoolean("showGround", false).putBoolean("showWallpaper", true).commit();
		// After renderOnce and frames(100), turning showGround off must turn reflections off, and
		// turning showWallpaper on must turn translucency on.
		mActivity.renderOnce(this);
		frames(100);
		assertEquals(false, rendererField("mReflectionsEnabled"));
		assertEquals(true, rendererField("mTranslucentEnabled"));

		Util.showDebug(true);
		// The overlay is read after a pause, a resume and frames(1100). Its text must start with
		// "Fps: " and contain "Memory: ".
		mController.pause().resume();
		frames(1100);
		String text = ((TextView) mActivity.findViewById(R.id.debugLog)).getText().toString();
		assertTrue(text, text.startsWith("Fps: ") && text.contains("Memory: "));
	}
}
