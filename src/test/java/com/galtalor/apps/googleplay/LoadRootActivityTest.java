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
import com.galtalor.framework.activity.BaseLoaderActivity;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.main.intents.ClaystoneMediaIntent;
import com.galtalor.testing.PanelStarter;
import com.galtalor.testing.ShadowSdkSandboxActivityAuthority;
import com.galtalor.testing.ShadowWallpaperManagerStandIn;

import org.junit.Before;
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

	@Before
	public void startMain() {
		PanelStarter.startMain();
	}

	private static <T extends BaseLoaderActivity> ArrayList<ClaystoneIntent> load(Class<T> type, String path) throws Exception {
		return ShowEntertainmentActivityTest.loadedItems((BaseLoaderActivity) PanelStarter.open(
				new ClaystoneIntent(type.getName() + path, "google_play", "play_stack", path, type.getName(), "GOOGLE_PLAY")));
	}

	@Test
	public void rootBuildsCategoryLoadersWhoseItemsOpenTheStore() throws Exception {
		ArrayList<ClaystoneIntent> root = load(LoadRootActivity.class, "google_play.xml");
		assertEquals(4, root.size());
		ClaystoneIntent movies = root.get(1);
		assertEquals(LoadMoviesActivity.class.getName(), movies.getClassName());
		assertEquals("MOVIES", movies.getStackId());
		assertEquals(104, movies.getType());
		assertEquals("true", movies.getExtras().getString("isStackLoader"));

		ArrayList<ClaystoneIntent> posters = load(LoadMoviesActivity.class, movies.getPath());
		assertEquals(2, posters.size());
		ClaystoneMediaIntent poster = (ClaystoneMediaIntent) posters.get(0);
		assertEquals(ShowMoviePosterActivity.class.getCanonicalName(), poster.getClassName());
		assertEquals("4.5", poster.mRating);
		assertNotNull(poster.getBitmap());
		assertEquals(poster.getId(), poster.getExtras().getString("intentData"));
		assertTrue(poster.getExtras().getBoolean("market"));

		// Play on the poster opens the store link
		ShowMoviePosterActivity panel = PanelStarter.open(poster);
		panel.findViewById(R.id.play).performClick();
		assertEquals(poster.getId(), shadowOf(panel).getNextStartedActivity().getDataString());
	}

	@Test
	public void categoriesOutsideTheSimCountryAreLeftOut() throws Exception {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimCountryIso("zz");
		ArrayList<ClaystoneIntent> root = load(LoadRootActivity.class, "google_play.xml");
		assertEquals(1, root.size());
		assertEquals(LoadAppsActivity.class.getName(), root.get(0).getClassName());
	}

	@Test
	public void aMissingXmlNameShowsTheLoadErrorAndCloses() throws Exception {
		LoadBooksActivity loader = PanelStarter.open(new ClaystoneIntent("books", "Books", "play_books", "no_such_file", LoadBooksActivity.class.getName(), "BOOKS"));
		ShowEntertainmentActivityTest.loadedItems(loader);
		assertEquals(loader.getString(R.string.entertainment_load_error), ShadowToast.getTextOfLatestToast());
		assertTrue(loader.isFinishing());
	}
}
