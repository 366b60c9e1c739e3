/*
 * Exercises the photo browser against a fake media store installed before the main activity
 * starts. Helpers write real JPEG files into the cache directory, optionally tagged with an EXIF
 * orientation, and register them as media rows with a bucket id, bucket name and taken time. The
 * single test runs in order: messages for no buckets and an empty bucket, bucket grouping after a
 * reload, newest-first and ascending sort orders, EXIF rotation and the info panel, a full-screen
 * swipe to the next photo, and panning with zoom on. Native graphics mode lets bitmaps be
 * compressed and decoded with real sizes.
 */
package com.galtalor.apps.photos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.galtalor.R;
import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.gl.Desktop;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.view.ClaystoneGridView;
import com.galtalor.framework.view.ThemedButton;
import com.galtalor.testing.FakeMediaStore;
import com.galtalor.testing.PanelStarter;
import com.galtalor.testing.ShadowSdkSandboxActivityAuthority;
import com.galtalor.testing.ShadowWallpaperManagerStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { ShadowSdkSandboxActivityAuthority.class, ShadowWallpaperManagerStandIn.class }, qualifiers = "w480dp-h800dp")
public class PhotosTest {
	// Installed per test in setUp; photo() adds rows to it.
	private FakeMediaStore mMedia;

	@Before
	public void setUp() {
		// Installed before startMain, so anything the main activity reads from the media store
		// comes from these rows.
		mMedia = FakeMediaStore.install();
		PanelStarter.startMain();
	}

	// As the test's first opens show, a null id opens the list of buckets and a bucket id opens
	// that bucket's photos.
	private static ClaystoneIntent folder(String id, String title) {
		return new ClaystoneIntent(id, title, "folder06", null, "com.galtalor.apps.photos.ShowFolderActivity", "PHOTOS");
	}

	/** A JPEG of w x h pixels, with an EXIF orientation when one is given. */
	private static String jpeg(String name, int w, int h, String orientation) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The bitmap is blank; only its width and height matter to the checks, and JPEG
			// quality 90 keeps those.
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		if (orientation != null) {
			// The tag is written after compression and saved in place, so the file's pixels stay w
			// by h and only the tag says how to turn them.
			ExifInterface exif = new ExifInterface(file.getPath());
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
			exif.saveAttributes();
		}
		return file.getPath();
	}

	private void photo(String title, String path, String bucketId, String bucket, long taken) {
		// Column names and values alternate; datetaken drives the sort checks below.
		mMedia.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "title", title, "_data", path, "bucket_id", bucketId,
				"bucket_display_name", bucket, "datetaken", taken);
	}

	private static Bitmap shown(ShowPhotoActivity photo) {
		// Reads the bitmap the image view shows now; the cast fails if the drawable is not a
		// BitmapDrawable.
		return ((BitmapDrawable) ((ImageView) photo.findViewById(R.id.imagepanel_image)).getDrawable()).getBitmap();
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void bucketsPhotosExifRotationInfoSwipeZoomAndSortOrder() throws Exception {
		// Before any rows exist the bucket list shows the no-folders message; bucket 5 then has no
		// rows, so it shows the no-photos message.
		ShowFolderActivity none = PanelStarter.open(folder(null, "Photos"));
		assertEquals(none.getString(R.string.photo_error_no_folders), text(none, R.id.folder_error_message));
		ShowFolderActivity empty = PanelStarter.open(folder("5", "Empty"));
		assertEquals(empty.getString(R.string.photo_error_no_photos_title), text(empty, R.id.folder_error_message));

		// Bucket 7 gets photos taken at 1000 and 2000, bucket 9 at 3000 and 500, so newest first
		// in bucket 7 is new (2000) and oldest first in bucket 9 is early (500).
		photo("old", jpeg("old.jpg", 30, 10, null), "7", "Camera", 1000);
		photo("new", jpeg("new.jpg", 40, 20, "6"), "7", "Camera", 2000);
		photo("shot", jpeg("shot.jpg", 8, 8, null), "9", "Screens", 3000);
		photo("early", jpeg("early.jpg", 8, 8, null), "9", "Screens", 500);
		// the media store changed: the folder reloads as after a memory cleanup
		ShowFolderActivity buckets = none;
		// The first activity is reused and reloaded, so the rows added since it opened must
		// appear.
		buckets.onMemoryCleanupComplete();
		ListAdapter grid = ((ClaystoneGridView) buckets.findViewById(R.id.grid)).getAdapter();
		// Four rows in two bucket ids give two grid entries, one per bucket.
		assertEquals(2, grid.getCount());
		ClaystoneIntent camera = (ClaystoneIntent) grid.getItem(0);
		assertEquals("Camera", camera.getTitle());

		// newest first by default
		ShowFolderActivity photos = PanelStarter.open(camera);
		ListAdapter list = ((ClaystoneGridView) photos.findViewById(R.id.grid)).getAdapter();
		assertEquals("new", ((ClaystoneIntent) list.getItem(0)).getTitle());

		// the sort preference is read under the key its settings screen writes
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(RuntimeEnvironment.getApplication().getString(R.string.photos_preferences_sortorder_key), "date_asc").commit();
		ShowFolderActivity ascending = PanelStarter.open(folder("9", "Screens"));
		assertEquals("early", ((ClaystoneIntent) ((ClaystoneGridView) ascending.findViewById(R.id.grid)).getAdapter().getItem(0)).getTitle());

		// EXIF orientation 6 turns the 40x20 photo upright
		ShowPhotoActivity photo = PanelStarter.open((ClaystoneIntent) list.getItem(0));
		// After a quarter turn the 40x20 file shows as 20x40, so height exceeds width.
		assertTrue(shown(photo).getHeight() > shown(photo).getWidth());
		photo.findViewById(R.id.imagepanel_infoButton).performClick();
		assertEquals("new", text(photo, R.id.info_title));
		assertEquals("Album: Camera", text(photo, R.id.info_album));

		// full screen: a right-to-left swipe moves to the next photo of the bucket
		View image = photo.findViewById(R.id.imagepanel_image);
		// Tries onFullScreen at most twice, settling after each, and stops as soon as the desktop
		// reports full screen; the assert below catches the case where both tries fail.
		for (int i = 0; i < 2 && MainActivity.getInstance().getDesktopState() != Desktop.State.FULL_SCREEN; i++) {
			photo.onFullScreen(image);
			PanelStarter.settle();
		}
		assertEquals(Desktop.State.FULL_SCREEN, MainActivity.getInstance().getDesktopState());
		long t = SystemClock.uptimeMillis();
		// A 250 px right-to-left drag from x 300 through 180 to 50 within 40 ms is the swipe; the
		// next photo in newest-first order is old, 30x10, so width then exceeds height.
		image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 180, 100, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 50, 100, 0));
		PanelStarter.idle();
		assertTrue(shown(photo).getWidth() > shown(photo).getHeight());

		// zoom on: a drag pans the photo instead of swiping
		ThemedButton zoom = (ThemedButton) photo.findViewById(R.id.imagepanel_zoomButton);
		zoom.setChecked(true);
		zoom.performClick();
		float[] before = new float[9], after = new float[9];
		((ImageView) image).getImageMatrix().getValues(before);
		t = SystemClock.uptimeMillis();
		image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		// A 50 px drag to the right with no ACTION_UP; the translation must grow by 50 within
		// 0.01, so the pan follows the finger one to one.
		image.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150, 100, 0));
		((ImageView) image).getImageMatrix().getValues(after);
		assertEquals(50f, after[Matrix.MTRANS_X] - before[Matrix.MTRANS_X], 0.01f);
		// The same wide photo is still shown, so the drag did not count as a swipe.
		assertTrue(shown(photo).getWidth() > shown(photo).getHeight());
	}
}
