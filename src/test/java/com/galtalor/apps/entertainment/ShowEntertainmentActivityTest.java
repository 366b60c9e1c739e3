package com.galtalor.apps.entertainment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.galtalor.R;
import com.galtalor.framework.activity.BaseLoaderActivity;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.main.intents.ClaystoneMediaIntent;
import com.galtalor.testing.PanelStarter;
import com.galtalor.testing.ShadowSdkSandboxActivityAuthority;
import com.galtalor.testing.ShadowWallpaperManagerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSdkSandboxActivityAuthority.class, ShadowWallpaperManagerStandIn.class })
public class ShowEntertainmentActivityTest {

	/** Lets the loader's connection and bitmap worker threads finish, running the main looper meanwhile. */
	@SuppressWarnings("unchecked")
	public static ArrayList<ClaystoneIntent> loadedItems(BaseLoaderActivity loader) throws Exception {
		for (int i = 0; i < 100 && !loader.isFinishing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
		}
		Field field = BaseLoaderActivity.class.getDeclaredField("mIntentList");
		field.setAccessible(true);
		return (ArrayList<ClaystoneIntent>) field.get(loader);
	}

	@Test
	public void featuredMoviesBecomePostersThatPlayTheirVideo() throws Exception {
		PanelStarter.startMain();
		ShowEntertainmentActivity loader = PanelStarter.open(new ClaystoneIntent("featured", "entertainment_featured_movies", "featured_movies",
				"http://gdata.youtube.com/feeds/api/users/movies/uploads", ShowEntertainmentActivity.class.getName(), "FEATURED_MOVIES"));
		ArrayList<ClaystoneIntent> items = loadedItems(loader);
		assertTrue(loader.isFinishing());
		assertEquals(3, items.size());
		ClaystoneMediaIntent first = (ClaystoneMediaIntent) items.get(0);
		assertEquals(ShowPosterActivity.class.getName(), first.getClassName());
		assertEquals("FEATURED_MOVIES", first.getStackId());
		assertEquals("Big Buck Bunny", first.getTitle());
		assertEquals("featured_movie_big_buck_bunny", first.mPoster);
		assertNotNull(first.getBitmap());
		assertEquals("4.5", first.mRating);
		assertEquals("Sacha Goedegebure", first.mDirector);
		assertEquals("9:56", first.getExtras().getString("duration"));

		ShowPosterActivity poster = PanelStarter.open(first);
		assertEquals(4.5f, ((RatingBar) poster.findViewById(R.id.rating)).getRating(), 0.01f);
		poster.findViewById(R.id.play).performClick();
		Intent play = shadowOf(poster).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("vnd.youtube:aqz-KE-bpKQ", play.getDataString());
	}

	@Test
	public void aPosterWithoutExtrasShowsItsLoadError() {
		PanelStarter.startMain();
		ShowPosterActivity poster = Robolectric.buildActivity(ShowPosterActivity.class, new Intent()).setup().get();
		assertEquals(View.VISIBLE, poster.findViewById(R.id.panel_error).getVisibility());
		assertEquals(poster.getString(R.string.poster_load_error), ((TextView) poster.findViewById(R.id.error_text)).getText().toString());
	}
}
