/*
 * Tests the local video panels against FakeMediaStore. Before each test it is installed and the
 * main desktop is started. The folder panel first shows its no-folders error. After a video row is
 * added and onMemoryCleanupComplete reloads it, the panel lists the row's bucket; opening that
 * bucket lists its videos as intents carrying the file path and string extras. Opening a video
 * gives a player with an info panel and a full-screen launch. A second test starts the full-screen
 * player on its own and checks that it returns the position it was given.
 */
package com.galtalor.apps.videos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galtalor.R;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.view.ClaystoneGridView;
import com.galtalor.testing.FakeMediaStore;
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

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSdkSandboxActivityAuthority.class, ShadowWallpaperManagerStandIn.class }, qualifiers = "w480dp-h800dp")
public class VideosTest {
	// Rows added here are what the folder and video panels read on their next load.
	private FakeMediaStore mMedia;

	@Before
	public void setUp() {
		mMedia = FakeMediaStore.install();
		PanelStarter.startMain();
	}

	private static ClaystoneIntent folder(String id, String title) {
		// Every folder panel uses the same class and VIDEOS kind. A null id gives the top level
		// that lists buckets.
		return new ClaystoneIntent(id, title, "videos", null, "com.galtalor.apps.videos.ShowFolderActivity", "VIDEOS");
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void bucketsThenVideosThenPlayingWithInfoAndFullScreen() {
		ShowFolderActivity none = PanelStarter.open(folder(null, "Videos"));
		assertEquals(none.getString(R.string.video_error_no_folders), text(none, R.id.folder_error_message));

		// Columns are given as name and value pairs. The duration is in milliseconds and appears
		// formatted in the extras.
		mMedia.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "title", "Beach", "_data", "/sdcard/DCIM/beach.mp4", "bucket_id", "3",
				"bucket_display_name", "Trips", "duration", 125000, "artist", "Ana", "description", "Waves");
		// the media store changed: the folder reloads as after a memory cleanup
		ShowFolderActivity buckets = none;
		// The same activity is kept, and its reload picks up the new row without opening another
		// panel.
		buckets.onMemoryCleanupComplete();
		ClaystoneIntent trips = (ClaystoneIntent) ((ClaystoneGridView) buckets.findViewById(R.id.grid)).getAdapter().getItem(0);
		assertEquals("Trips", trips.getTitle());

		ShowFolderActivity videos = PanelStarter.open(trips);
		ClaystoneIntent beach = (ClaystoneIntent) ((ListView) videos.findViewById(R.id.video_list_view)).getAdapter().getItem(0);
		assertEquals("/sdcard/DCIM/beach.mp4", beach.getPath());
		// 125000 ms is 125 s, which is 2 min 5 s, shown as minutes and seconds without zero
		// padding: 2:5.
		assertEquals("2:5", beach.getExtras().getString("duration"));
		// Extras hold strings, so a local file's youtube flag is the text false.
		assertEquals("false", beach.getExtras().getString("youtube"));

		ShowVideoActivity video = PanelStarter.open(beach);
		video.findViewById(R.id.claystone_video_infoButton).performClick();
		assertEquals(View.VISIBLE, video.findViewById(R.id.content_info_panel).getVisibility());
		assertEquals("Beach", text(video, R.id.info_title));

		// Called directly with no view, the player starts the full-screen activity and passes the
		// file path under path.
		video.onFullScreen(null);
		Intent full = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ShowFullScreenVideoActivity.class.getName(), full.getComponent().getClassName());
		assertEquals("/sdcard/DCIM/beach.mp4", full.getStringExtra("path"));
	}

	@Test
	public void theFullScreenPlayerReturnsItsPosition() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowFullScreenVideoActivity.class)
				.putExtra("path", "/sdcard/DCIM/beach.mp4").putExtra("currentPosition", 5000);
		ShowFullScreenVideoActivity full = Robolectric.buildActivity(ShowFullScreenVideoActivity.class, intent).setup().get();
		// In the full-screen activity, the same handler finishes it and sets the position as the
		// result under the same key. The -1 default would show that the key is missing.
		full.onFullScreen(null);
		assertTrue(full.isFinishing());
		Intent result = shadowOf(full).getResultIntent();
		assertEquals(5000, result.getIntExtra("currentPosition", -1));
	}
}
