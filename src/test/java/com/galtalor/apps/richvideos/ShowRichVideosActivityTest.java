/*
 * Robolectric tests that open the rich-videos panel on the desktop started by PanelStarter and
 * drive it through its own views. The first test walks from the category grid to the list, then to
 * a movie page, a series page and a season's episodes, and finally checks that an episode with no
 * file raises a toast while one with a file opens a player panel. The second test draws the window
 * into a PNG under target and checks that the six category tiles sit in one row inside the grid,
 * each with an icon and a title. It then taps each tile with real touch events. Both tests call
 * startMain before open.
 */
package com.galtalor.apps.richvideos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The 480 by 800 dp qualifier fixes the screen size that the layout checks in the second test
 * measure against.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSdkSandboxActivityAuthority.class, ShadowWallpaperManagerStandIn.class }, qualifiers = "w480dp-h800dp")
public class ShowRichVideosActivityTest {
	@Test
	public void categoriesMoviesSeriesAndPlay() {
		PanelStarter.startMain();
		// Opening on FEATURED_MOVIES fills the grid with 6 categories and the list with 7 entries
		// before any click.
		ShowRichVideosActivity rich = PanelStarter.open(new ClaystoneIntent("rich", "Rich videos", "videos", null,
				"com.galtalor.apps.richvideos.ShowRichVideosActivity", "FEATURED_MOVIES"));
		ClaystoneGridView categories = (ClaystoneGridView) rich.findViewById(R.id.grid);
		ListView list = (ListView) rich.findViewById(R.id.richvideo_list_view);
		assertEquals(6, categories.getAdapter().getCount());
		assertEquals(7, list.getAdapter().getCount());

		// Movies: a movie page with its title
		categories.performItemClick(null, 2, 2);
		assertEquals(4, list.getAdapter().getCount());
		// Picking the first movie shows the movie container and puts the movie's title in
		// movie_title.
		list.performItemClick(null, 0, 0);
		assertEquals(View.VISIBLE, rich.findViewById(R.id.movie_container).getVisibility());
		assertEquals("The Dark Knight", ((TextView) rich.findViewById(R.id.movie_title)).getText().toString());

		// TV: a series page with one button per season, then a season's episodes
		categories.performItemClick(null, 1, 1);
		list.performItemClick(null, 4, 4);
		assertEquals(View.VISIBLE, rich.findViewById(R.id.series_container).getVisibility());
		assertEquals("Season 1", ((TextView) rich.findViewById(R.id.season1_button)).getText().toString());
		assertEquals(View.GONE, rich.findViewById(R.id.season2_button).getVisibility());
		// Clicking the season button reuses the list view for that season's 10 episodes.
		rich.findViewById(R.id.season1_button).performClick();
		assertEquals(10, list.getAdapter().getCount());

		// an episode without a file is refused, one with a file plays in a panel
		list.performItemClick(null, 2, 2);
		assertEquals("The selected video is not available in this demo.", ShadowToast.getTextOfLatestToast());
		// The first episode has a file, so it plays in a panel instead of raising a toast.
		list.performItemClick(null, 0, 0);
		PanelStarter.settle();
		String path = "/mnt/sdcard/Video/TV Shows/Game of Thrones.s01e01.Winter Is Coming.m4v";
		// The player's local activity id is the player class name followed directly by the
		// episode's file path, with no separator.
		assertNotNull(MainActivity.getInstance().getLocalActivityManager().getActivity("com.galtalor.apps.videos.ShowVideoActivity" + path));
	}

	// Native graphics mode makes Robolectric really measure, lay out and draw. Without it, tile
	// bounds and icon sizes would not be real, and the screenshot would have no pixels to write.
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theSixCategoriesShowSideBySideWithIconsAndTitlesAndATapOpensEach() throws Exception {
		PanelStarter.startMain();
		ShowRichVideosActivity rich = PanelStarter.open(new ClaystoneIntent("rich", "Rich videos", "videos", null,
				"com.galtalor.apps.richvideos.ShowRichVideosActivity", "FEATURED_MOVIES"));
		View root = rich.getWindow().getDecorView();
		// No assertion reads this PNG; it only records what the window drew.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream(new File("target", "rich-videos-categories.png"))) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ClaystoneGridView categories = (ClaystoneGridView) rich.findViewById(R.id.grid);
		TextView title = (TextView) rich.findViewById(R.id.title);
		// Only the first three categories have lists, so the title check uses titles[i] only when
		// i is below 3.
		String[] titles = { "Featured", "TV", "Movies" };
		assertEquals(View.VISIBLE, rich.findViewById(R.id.categories_container).getVisibility());
		assertEquals(6, categories.getChildCount());
		for (int i = 0; i < 6; i++) {
			View tile = categories.getChildAt(i);
			ImageView icon = (ImageView) tile.findViewById(R.id.icon_image);
			// Every tile must share the first tile's top and start at or to the right of the
			// previous tile's right edge, so the six tiles form one row with no overlap.
			assertTrue("side by side", tile.getTop() == categories.getChildAt(0).getTop() && (i == 0 || tile.getLeft() >= categories.getChildAt(i - 1).getRight()));
			assertTrue("inside the grid", tile.getRight() <= categories.getWidth() && tile.getBottom() <= categories.getHeight());
			assertTrue("icon shown", icon.getDrawable() != null && icon.getWidth() > 0 && icon.getHeight() > 0);
			assertTrue("title shown", ((TextView) tile.findViewById(R.id.icon_text)).getWidth() > 0);
		}
		// a tap on each, last first: the three with a list show it, the others say they are not in the demo
		for (int i = 5; i >= 0; i--) {
			// The reset makes the toast check read this tap's toast rather than one left by an
			// earlier tile.
			ShadowToast.reset();
			View tile = categories.getChildAt(i);
			// Tile bounds are relative to the grid, and the grid receives the event, so the tile's
			// centre in grid coordinates is where the tap lands.
			tap(categories, tile.getLeft() + tile.getWidth() / 2, tile.getTop() + tile.getHeight() / 2);
			if (i < 3) assertEquals(titles[i], title.getText().toString());
			else assertEquals("The selected category is not yet available in this demo", ShadowToast.getTextOfLatestToast());
		}
	}

	// Sends a down and an up at the same point and the same instant straight to the view, so there
	// is no movement that could turn into a scroll. It then runs enough frames for the press to be
	// shown and the click to follow.
	private static void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
			view.dispatchTouchEvent(event);
			// Each event obtained from the pool is recycled once it has been dispatched.
			event.recycle();
		}
		// the grid shows the press before it clicks
		PanelStarter.frames(1 + ViewConfiguration.getPressedStateDuration() / 33);
	}
}
