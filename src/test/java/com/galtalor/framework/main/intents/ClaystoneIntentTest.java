/*
 * Checks ClaystoneIntent's value rules: equality and hash codes, activity ids, cloning, Java
 * serialisation, and how extras come back from the database's home-screen table. The Robolectric
 * runner supplies Bundle, View, Bitmap and SQLite.
 */
package com.galtalor.framework.main.intents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;

import com.galtalor.framework.util.ClaystoneDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ClaystoneIntentTest {

	@Test
	public void equalityFollowsClassAndIdElseIconTitleAndPackage() {
		ClaystoneIntent drawer = new ClaystoneIntent(null, "applications_apps", "apps", null, "a.Show", "HOME_SCREEN");
		// The two differ in title, icon, stack, node id and type but share a class and a null id,
		// so they must be equal and hash alike.
		ClaystoneIntent rebuilt = new ClaystoneIntent(null, "other", "x", null, "a.Show", null);
		rebuilt.setNodeId(7);
		rebuilt.setType(102);
		assertEquals(drawer, rebuilt);
		assertEquals(drawer.hashCode(), rebuilt.hashCode());
		// Once an id is set the intents differ, and the activity id becomes the class followed by
		// the id.
		rebuilt.setId("MY");
		assertNotEquals(drawer, rebuilt);
		assertEquals("a.ShowMY", rebuilt.getActivityId());
		assertEquals("null", new ClaystoneIntent().getActivityId());

		ClaystoneIntent phone = new ClaystoneIntent(null, "phone", "phone", null, null, null);
		// With no class name, equality falls back to icon, title and package.
		assertNotEquals(new ClaystoneIntent("launchbar_empty"), phone);
		assertEquals(new ClaystoneIntent("launchbar_empty"), new ClaystoneIntent("launchbar_empty"));
	}

	@Test
	public void cloneOwnsItsExtrasAndDropsTheLoadedView() {
		ClaystoneMediaIntent media = new ClaystoneMediaIntent();
		media.mActor = "actor";
		Bundle extras = new Bundle();
		extras.putString("k", "v");
		media.putExtras(extras);
		media.setView(new View(RuntimeEnvironment.getApplication()));
		media.setActivityLoaded(true);

		ClaystoneMediaIntent copy = (ClaystoneMediaIntent) media.clone();
		// The clone holds its own copy of the bundle, so changing it leaves the original's v in
		// place.
		copy.getExtras().putString("k", "changed");
		assertEquals("v", media.getExtras().getString("k"));
		assertEquals("actor", copy.mActor);
		assertNull(copy.getView());
		assertFalse(copy.isActivityLoaded());
	}

	@Test
	public void serialisesItsFieldsButNotItsExtrasOrViews() throws Exception {
		ClaystoneIntent intent = new ClaystoneIntent("id", "title", "icon", "/path", "a.Show", "CONTENT");
		intent.setLocked(true);
		intent.putExtras(new Bundle());
		intent.setView(new View(RuntimeEnvironment.getApplication()));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(intent);
		// The intent goes through Java serialisation to an in-memory byte array and back.
		ClaystoneIntent read = (ClaystoneIntent) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(intent, read);
		assertEquals("/path", read.getPath());
		assertTrue(read.isLocked());
		// Extras and the view are not serialised and read back null, while the path and the lock
		// flag survive.
		assertNull(read.getExtras());
		assertNull(read.getView());
	}

	@Test
	public void extrasSurviveTheDatabaseAndSetTheType() {
		ClaystoneDatabaseHelper helper = new ClaystoneDatabaseHelper(RuntimeEnvironment.getApplication());
		// The database must be created before it is opened.
		helper.createDatabase();
		helper.openDatabase();
		ClaystoneIntent loader = new ClaystoneIntent("L", "loader", "icon", null, "a.Loader", "CONTENT");
		Bundle extras = new Bundle();
		extras.putString("isStackLoader", "true");
		extras.putString("panelOrder", "5");
		extras.putInt("nodeId", 3);
		extras.putParcelable("bitmap", android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888));
		loader.putExtras(extras);
		helper.addItem(ClaystoneDatabaseHelper.HOMESCREEN_TABLE, loader, ClaystoneDatabaseHelper.ROOT_NODEID);

		ArrayList<ClaystoneIntent> panels = helper.loadHomeScreenPanels();
		ClaystoneIntent read = panels.get(panels.indexOf(loader));
		assertNotSame(loader, read);
		assertEquals("5", read.getExtras().getString("panelOrder"));
		// The int node id comes back as the string 3, and the bitmap extra is not stored.
		assertEquals("3", read.getExtras().getString("nodeId"));
		assertFalse(read.getExtras().containsKey("bitmap"));
		assertTrue(read.isStackLoader());
		// The stored isStackLoader extra makes the read intent a stack loader, with type 104.
		assertEquals(104, read.getType());
		// the shipped database holds the locked home-screen root panel and the locked favorites folder
		assertEquals("ROOT_HOMESCREEN", helper.getHomeScreenRoot().getId());
		assertEquals("16309", helper.findFavoritesFolder().getId());
		helper.close();
	}
}
