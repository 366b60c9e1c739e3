package com.galtalor.apps.richvideos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galtalor.R;
import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.view.ClaystoneGridView;
import com.galtalor.testing.PanelStarter;
import com.galtalor.testing.ShadowSdkSandboxActivityAuthority;
import com.galtalor.testing.ShadowWallpaperManagerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSdkSandboxActivityAuthority.class, ShadowWallpaperManagerStandIn.class }, qualifiers = "w480dp-h800dp")
public class ShowRichVideosActivityTest {
	@Test
	public void categoriesMoviesSeriesAndPlay() {
		PanelStarter.startMain();
		ShowRichVideosActivity rich = PanelStarter.open(new ClaystoneIntent("rich", "Rich videos", "videos", null,
				"com.galtalor.apps.richvideos.ShowRichVideosActivity", "FEATURED_MOVIES"));
		ClaystoneGridView categories = (ClaystoneGridView) rich.findViewById(R.id.grid);
		ListView list = (ListView) rich.findViewById(R.id.richvideo_list_view);
		assertEquals(6, categories.getAdapter().getCount());
		assertEquals(7, list.getAdapter().getCount());

		// Movies: a movie page with its title
		categories.performItemClick(null, 2, 2);
		assertEquals(4, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		assertEquals(View.VISIBLE, rich.findViewById(R.id.movie_container).getVisibility());
		assertEquals("The Dark Knight", ((TextView) rich.findViewById(R.id.movie_title)).getText().toString());

		// TV: a series page with one button per season, then a season's episodes
		categories.performItemClick(null, 1, 1);
		list.performItemClick(null, 4, 4);
		assertEquals(View.VISIBLE, rich.findViewById(R.id.series_container).getVisibility());
		assertEquals("Season 1", ((TextView) rich.findViewById(R.id.season1_button)).getText().toString());
		assertEquals(View.GONE, rich.findViewById(R.id.season2_button).getVisibility());
		rich.findViewById(R.id.season1_button).performClick();
		assertEquals(10, list.getAdapter().getCount());

		// an episode without a file is refused, one with a file plays in a panel
		list.performItemClick(null, 2, 2);
		assertEquals("The selected video is not available in this demo.", ShadowToast.getTextOfLatestToast());
		list.performItemClick(null, 0, 0);
		PanelStarter.settle();
		String path = "/mnt/sdcard/Video/TV Shows/Game of Thrones.s01e01.Winter Is Coming.m4v";
		assertNotNull(MainActivity.getInstance().getLocalActivityManager().getActivity("com.galtalor.apps.videos.ShowVideoActivity" + path));
	}
}
