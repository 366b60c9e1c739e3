/*
 * Tests the entertainment loaders and poster panels. It also provides two helpers that other test
 * classes use: stackItems polls a desktop stack until a loader has put enough panels of one class
 * into it, and startPanel starts one of those panels as the framework would. The featured-movies
 * test follows the whole path: loader, then stack panels, then the poster panel, then its play
 * intent. The second test starts a poster with an empty intent.
 */
package com.galtalor.apps.entertainment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.galtalor.R;
import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.gl.Panel;
import com.galtalor.framework.main.gl.Stack;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.main.intents.ClaystoneMediaIntent;
import com.galtalor.framework.main.sequencing.operations.StartActivityOperation;
import com.galtalor.framework.util.BitmapUtil;
import com.galtalor.testing.PanelStarter;
import com.galtalor.testing.ShadowSdkSandboxActivityAuthority;
import com.galtalor.testing.ShadowWallpaperManagerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSdkSandboxActivityAuthority.class, ShadowWallpaperManagerStandIn.class })
public class ShowEntertainmentActivityTest {

	/** Waits until the stack holds count panels of the item class (a loader's output) and returns their intents. */
	public static ArrayList<ClaystoneIntent> stackItems(String stackId, final String itemClass, final int count) throws InterruptedException {
		// A stack with this id must already be on the desktop. When several match, the last one
		// wins.
		Stack stack = null;
		for (Stack s : MainActivity.getInstance().getDesktop().mStacks) {
			if (s.mStackId.equals(stackId)) stack = s;
		}
		final Stack found = stack;
		final ArrayList<ClaystoneIntent> items = new ArrayList<ClaystoneIntent>();
		PanelStarter.idleUntil(() -> {
			// Cleared on every poll, so the returned list holds only the last pass and no panel
			// appears twice.
			items.clear();
			for (Panel panel : new ArrayList<Panel>(found.getPanels())) { // the loader adds panels from its own thread
				if (itemClass.equals(panel.mIntent.getClassName())) items.add(panel.mIntent);
			}
			// Uses at least count, not exactly. With a count of 0 the first pass ends the wait,
			// which lets callers assert that none are present.
			return items.size() >= count;
		}, 15000);
		return items;
	}

	/** Starts the panel of an intent that a loader put in its stack, as StartActivityOperation does when the panel is shown. */
	@SuppressWarnings("unchecked")
	public static <T extends android.app.Activity> T startPanel(ClaystoneIntent intent) {
		// Runs the same operation the framework uses to start a panel, with the intent's class
		// name as the activity to start.
		new StartActivityOperation().set(intent, intent.getClassName()).run();
		PanelStarter.settle();
		// The activity is looked up by the intent's activity id once things have settled. The cast
		// is unchecked, so a wrong T fails at the caller's assignment.
		return (T) MainActivity.getInstance().getLocalActivityManager().getActivity(intent.getActivityId());
	}

	@Test
	public void featuredMoviesBecomePostersThatPlayTheirVideo() throws Exception {
		PanelStarter.startMain();
		PanelStarter.open(new ClaystoneIntent("featured", "entertainment_featured_movies", "featured_movies",
				"http://gdata.youtube.com/feeds/api/users/movies/uploads", ShowEntertainmentActivity.class.getName(), "FEATURED_MOVIES"));
		ArrayList<ClaystoneIntent> items = stackItems("FEATURED_MOVIES", ShowPosterActivity.class.getName(), 3);
		assertEquals(3, items.size());
		ClaystoneMediaIntent first = (ClaystoneMediaIntent) items.get(0);
		assertEquals("Big Buck Bunny", first.getTitle());
		assertEquals("4.5", first.mRating);
		assertEquals("Sacha Goedegebure", first.mDirector);
		assertEquals("9:56", first.getExtras().getString("duration"));
		for (ClaystoneIntent item : items) {
			// Each poster path from the loader must resolve to a bitmap.
			assertNotNull(BitmapUtil.getBitmap(MainActivity.getInstance(), new ClaystoneIntent(((ClaystoneMediaIntent) item).mPoster)));
		}

		ShowPosterActivity poster = startPanel(first);
		// The rating string "4.5" appears as 4.5 on the RatingBar, within 0.01.
		assertEquals(4.5f, ((RatingBar) poster.findViewById(R.id.rating)).getRating(), 0.01f);
		poster.findViewById(R.id.play).performClick();
		Intent play = shadowOf(poster).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("vnd.youtube:aqz-KE-bpKQ", play.getDataString());
	}

	@Test
	public void aPosterWithoutExtrasShowsItsLoadError() {
		PanelStarter.startMain();
		// Built directly with Robolectric instead of through PanelStarter, and given an intent
		// with no extras.
		ShowPosterActivity poster = Robolectric.buildActivity(ShowPosterActivity.class, new Intent()).setup().get();
		assertEquals(View.VISIBLE, poster.findViewById(R.id.panel_error).getVisibility());
		assertEquals(poster.getString(R.string.poster_load_error), ((TextView) poster.findViewById(R.id.error_text)).getText().toString());
	}
}
