package com.galtalor.obsidian.xmlobjects.intents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.galtalor.R;
import com.galtalor.obsidian.ClayActivity;
import com.galtalor.obsidian.activities.AmazonWebActivity;
import com.galtalor.obsidian.core.ClayApks;
import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.scene.ScenePanels;
import com.galtalor.obsidian.xmlobjects.scene.SceneStack;
import com.galtalor.obsidian.xmlobjects.scene.SceneStacks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The store stack of ClayActivity: its poster, store app and thank-you panels, each brought to the middle and touched. */
@RunWith(RobolectricTestRunner.class)
public class StorePanelsTest {
	private ClayActivity mClay;
	private ClayApks mApks;

	private void frames(BooleanSupplier done) {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(done.getAsBoolean());
	}

	private ClayObject panelOf(SceneStack stack, ClayObject item) {
		for (ClayObject panel : mApks.findFirstUnder(ScenePanels.class, stack).children()) if (panel.intent() == item) return panel;
		return null;
	}

	/** Starts ClayActivity, makes the store stack active as a vertical drag does and scrolls the item to the middle. */
	private ClayObject show(String itemId) {
		mClay = Robolectric.buildActivity(ClayActivity.class).setup().get();
		mApks = mClay.objectGraph();
		SceneStacks stacks = (SceneStacks) mApks.findFirst(SceneStacks.class);
		SceneStack store = (SceneStack) mApks.findClayObject("storeStack");
		ClayObject item = mApks.findClayObject(itemId);
		float row = (stacks.children().size() - 1 - stacks.children().indexOf(store)) * stacks.scrollUnit();
		stacks.scrollLazily(row);
		frames(() -> stacks.scroll() == row && store.provider().children().contains(item));
		float middle = store.scrollMin() + store.provider().children().indexOf(item) * store.scrollUnit();
		store.scrollLazily(middle);
		frames(() -> store.scroll() == middle && panelOf(store, item) != null);
		return panelOf(store, item);
	}

	/** A tap in the middle of the scene, where the active panel stands. */
	private Intent tap() {
		float x = mClay.glSurfaceView().getWidth() / 2f, y = mClay.glSurfaceView().getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		mClay.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		mClay.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		return shadowOf(mClay).getNextStartedActivity();
	}

	/** Picks the panel's object whose touch is the method, as the renderer reports the touched object's colour. */
	private Intent touch(ClayObject node, String method) {
		for (ClayObject child : node.children()) {
			if (method.equals(child.stringParam("touch")) && child.minObject().isVisible()) {
				mClay.onPicked(child.minObject().defaultColor());
				return shadowOf(mClay).getNextStartedActivity();
			}
		}
		return null;
	}

	@Test
	public void posterOpensAmazonWebActivityOnItsLink() {
		show("storePoster");
		Intent web = tap();
		assertEquals(AmazonWebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://www.amazon.com/Instant-Video/b?node=2858778011", web.getDataString());
		AmazonWebActivity page = Robolectric.buildActivity(AmazonWebActivity.class, web).setup().get();
		assertEquals(web.getDataString(), shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void storeAppLaunchesSharesAndShowsItsReviews() {
		ClayObject panel = show("storeClaystonePremium");
		assertEquals("http://www.amazon.com/gp/mas/dl/android?asin=B00CLAY002", tap().getDataString());
		assertEquals("mailto:?subject=Claystone%20Premium&body=http://www.amazon.com/gp/mas/dl/android?p=com.galtalor.premium",
				touch(panel, "share").getDataString());
		assertEquals("http://www.amazon.com/product-reviews/B00CLAY002", touch(panel, "reviews").getDataString());
	}

	@Test
	public void thankYouItemShows() {
		ClayObject panel = show("storeThankYou");
		ClayObject description = panel.children().get(2).children().get(0);
		assertEquals("description", description.stringParam("intentField"));
		frames(() -> description.minObject().isVisible() && description.minObject().textures().size() == 1);
		assertEquals(mClay.getString(R.string.pref_thankyou_description), ((ThankYouIntent) panel.intent()).description());
	}
}
