/*
 * Tests the Google Play stack that MainActivity fills at start-up. The root loader puts category
 * loader panels, filtered by SIM country, into the GOOGLE_PLAY stack and then leaves. Opening a
 * category's panel makes its loader fill that category's own stack with posters, and Play on a
 * poster opens its store link. startWithGooglePlay waits for the categories to arrive.
 */
package com.galtalor.apps.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;


import com.galtalor.R;
import com.galtalor.apps.entertainment.ShowEntertainmentActivityTest;
import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.util.BitmapUtil;
import com.galtalor.framework.util.ClaystoneDatabaseHelper;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.main.intents.ClaystoneMediaIntent;
import com.galtalor.testing.PanelStarter;
import com.galtalor.testing.ShadowSdkSandboxActivityAuthority;
import com.galtalor.testing.ShadowWallpaperManagerStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSdkSandboxActivityAuthority.class, ShadowWallpaperManagerStandIn.class })
public class LoadRootActivityTest {

	@After
	public void endMain() {
		// each start-up opens Google Play afresh
		PanelStarter.endMain();
	}

	/** Starts MainActivity, whose start-up opens the Google Play stack (open_google_play_stack), and returns its categories of the given class once its loader put them in. */
	private static ArrayList<ClaystoneIntent> startWithGooglePlay(String itemClass) throws Exception {
		PanelStarter.startMain();
		// Waits for the apps category first, since even the "zz" SIM country gets it. Settling
		// next lets the rest of the root's output arrive before the requested class is collected.
		ShowEntertainmentActivityTest.stackItems("GOOGLE_PLAY", LoadAppsActivity.class.getName(), 1);
		PanelStarter.settle();
		return ShowEntertainmentActivityTest.stackItems("GOOGLE_PLAY", itemClass, 1);
	}

	@Test
	public void rootBuildsCategoryLoadersWhoseItemsOpenTheStore() throws Exception {
		// the start-up Google Play stack shows the root's categories, without leaving the home stack
		ArrayList<ClaystoneIntent> root = startWithGooglePlay(LoadMoviesActivity.class.getName());
		// Building the Google Play stack leaves the home stack active.
		assertEquals("HOME_SCREEN", MainActivity.getInstance().getDesktop().getActiveStack().mStackId);
		assertEquals(1, root.size());
		ClaystoneIntent movies = root.get(0);
		assertEquals("MOVIES", movies.getStackId());
		assertEquals(104, movies.getType());
		assertEquals("true", movies.getExtras().getString("isStackLoader"));
		// the root's loader panel left its stack once its categories were in
		assertTrue(PanelStarter.framesUntil(() -> MainActivity.getInstance().getLocalActivityManager().getActivity(
				ClaystoneDatabaseHelper.getInstance().getGooglePlay().getActivityId()) == null));
		// With a count of 0 this returns at once. It finds no root loader panel left in the stack.
		assertEquals(0, ShowEntertainmentActivityTest.stackItems("GOOGLE_PLAY", LoadRootActivity.class.getName(), 0).size());

		// the category's panel starts its loader
		ShowEntertainmentActivityTest.startPanel(movies);
		// For a top-level class the canonical name is the same as getName, which is what
		// stackItems compares against.
		ArrayList<ClaystoneIntent> posters = ShowEntertainmentActivityTest.stackItems("MOVIES", ShowMoviePosterActivity.class.getCanonicalName(), 2);
		assertEquals(2, posters.size());
		ClaystoneMediaIntent poster = (ClaystoneMediaIntent) posters.get(0);
		assertEquals("4.5", poster.mRating);
		assertNotNull(BitmapUtil.getBitmap(MainActivity.getInstance(), new ClaystoneIntent(poster.mPoster)));
		// The poster's intentData extra is its own id, and the Play tap below opens that same id.
		assertEquals(poster.getId(), poster.getExtras().getString("intentData"));
		assertTrue(poster.getExtras().getBoolean("market"));

		// Play on the poster opens the store link
		ShowMoviePosterActivity panel = ShowEntertainmentActivityTest.startPanel(poster);
		panel.findViewById(R.id.play).performClick();
		assertEquals(poster.getId(), shadowOf(panel).getNextStartedActivity().getDataString());
	}

	@Test
	public void categoriesOutsideTheSimCountryAreLeftOut() throws Exception {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// A SIM country with no movie category leaves only the apps category.
		shadowOf(tm).setSimCountryIso("zz");
		assertEquals(1, startWithGooglePlay(LoadAppsActivity.class.getName()).size());
		assertEquals(0, ShowEntertainmentActivityTest.stackItems("GOOGLE_PLAY", LoadMoviesActivity.class.getName(), 0).size());
	}

	@Test
	public void aMissingXmlNameShowsTheLoadErrorAndCloses() throws Exception {
		startWithGooglePlay(LoadBooksActivity.class.getName());
		// System.nanoTime makes the id differ from any earlier one in the run. "no_such_file" is
		// the path the load error is expected from.
		ClaystoneIntent books = new ClaystoneIntent("books" + System.nanoTime(), "Books", "play_books", "no_such_file", LoadBooksActivity.class.getName(), "BOOKS");
		PanelStarter.open(books);
		// The condition is never true, so this just idles for the full 1.5 s.
		PanelStarter.idleUntil(() -> false, 1500);
		assertEquals(MainActivity.getInstance().getString(R.string.entertainment_load_error), ShadowToast.getTextOfLatestToast());
		// The failed load left no book posters in the BOOKS stack.
		assertEquals(0, ShowEntertainmentActivityTest.stackItems("BOOKS", ShowBookPosterActivity.class.getCanonicalName(), 0).size());
	}
}
