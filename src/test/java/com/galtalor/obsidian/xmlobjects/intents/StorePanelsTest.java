/*
 * Brings single items of the store stack to the middle of the ClayActivity scene and acts on their
 * panels as a user would. show() first scrolls the stack list until the store stack is active and
 * its provider holds the item. It then scrolls the store stack to the item and returns the panel
 * bound to it. tap() touches the middle of the scene and touch() picks a named object of a panel;
 * both return the next activity started. The fields are set by show(), so every test calls it
 * before tap() or touch().
 */
package com.galtalor.obsidian.xmlobjects.intents;

import static com.galtalor.testing.ClayScene.await;
import static com.galtalor.testing.ClayScene.pick;
import static com.galtalor.testing.ClayScene.tapCenter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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

/** The store stack of ClayActivity: its poster, store app and thank-you panels, each brought to the middle and touched. */
@RunWith(RobolectricTestRunner.class)
public class StorePanelsTest {
	private ClayActivity mClay;
	private ClayApks mApks;

	private ClayObject panelOf(SceneStack stack, ClayObject item) {
		// Matches by identity, so only a panel bound to this very intent object counts. Null means
		// the stack has no panel for the item yet.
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
		// The stacks are counted from the end. With five stacks and the store stack at index 1,
		// the target is (5 - 1 - 1) * scrollUnit, which is three units.
		float row = (stacks.children().size() - 1 - stacks.children().indexOf(store)) * stacks.scrollUnit();
		stacks.scrollLazily(row);
		// Waits for two things: the scroll must settle exactly on the row, and the lazily filled
		// provider must contain the item.
		await(() -> stacks.scroll() == row && store.provider().children().contains(item));
		// An item at index 2 sits at scrollMin plus two scroll units.
		float middle = store.scrollMin() + store.provider().children().indexOf(item) * store.scrollUnit();
		store.scrollLazily(middle);
		await(() -> store.scroll() == middle && panelOf(store, item) != null);
		return panelOf(store, item);
	}

	/** A tap in the middle of the scene, where the active panel stands. */
	private Intent tap() {
		tapCenter(mClay);
		return shadowOf(mClay).getNextStartedActivity();
	}

	/** Picks the panel's object whose touch is the method, as the renderer reports the touched object's colour. */
	private Intent touch(ClayObject node, String method) {
		pick(mClay, node, method);
		return shadowOf(mClay).getNextStartedActivity();
	}

	@Test
	public void posterOpensAmazonWebActivityOnItsLink() {
		show("storePoster");
		Intent web = tap();
		assertEquals(AmazonWebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://www.amazon.com/Instant-Video/b?node=2858778011", web.getDataString());
		// Opens the web activity with the started intent, to check that its web view loads that
		// same link.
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
		await(() -> description.minObject().isVisible() && description.minObject().textures().size() == 1);
		assertEquals(mClay.getString(R.string.pref_thankyou_description), ((ThankYouIntent) panel.intent()).description());
	}
}
