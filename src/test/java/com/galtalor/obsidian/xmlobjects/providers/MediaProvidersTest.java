/*
 * Tests that the photo, video and music providers group MediaStore rows into child stacks, from
 * rows held in a small content provider registered under the MediaStore authority. Each test fills
 * the static tables, registers the provider and builds the host activity. It then polls the main
 * looper and checks the results: the provider tree flattened into strings by stack, the titles a
 * scene stack shows, or the images an item loads. Because the tables are static, every test clears
 * them before adding its own rows.
 */
package com.galtalor.obsidian.xmlobjects.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.galtalor.obsidian.ClayActivity;
import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.Claystone;
import com.galtalor.obsidian.xmlobjects.intents.ClayIntent;
import com.galtalor.obsidian.xmlobjects.intents.MusicIntent;
import com.galtalor.obsidian.xmlobjects.intents.PhotoIntent;
import com.galtalor.obsidian.xmlobjects.intents.VideoIntent;
import com.galtalor.obsidian.xmlobjects.scene.SceneImage;
import com.galtalor.obsidian.xmlobjects.scene.ScenePanels;
import com.galtalor.obsidian.xmlobjects.scene.SceneStack;

import com.galtalor.testing.PanelStarter;
import com.galtalor.testing.ProviderChildren;
import com.galtalor.testing.ClayScene;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaStore;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Photos, videos and music: buckets or albums from MediaStore become child stacks holding their items. */
@RunWith(RobolectricTestRunner.class)
public class MediaProvidersTest {
	/** A media store over a few rows per table; selections of the form column=number are applied. */
	public static class Media extends ContentProvider {
		/**
		 * Table name to rows in insertion order; shared by all tests and never cleared by the
		 * provider itself.
		 */
		static final Map<String, List<Map<String, Object>>> TABLES = new LinkedHashMap<String, List<Map<String, Object>>>();

		/**
		 * Pairs alternate column name and value, so the argument count must be even; an odd count
		 * fails on the last pairs[i + 1].
		 */
		static void row(String table, Object... pairs) {
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			for (int i = 0; i < pairs.length; i += 2) row.put((String) pairs[i], pairs[i + 1]);
			TABLES.computeIfAbsent(table, t -> new ArrayList<Map<String, Object>>()).add(row);
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// The table is the second path segment, so a MediaStore uri such as
			// external/images/media reads the "images" rows. A table with no rows gives null here
			// and the next line fails.
			List<Map<String, Object>> rows = TABLES.get(uri.getPathSegments().get(1));
			// Without a projection the columns are the first row's keys.
			String[] columns = projection != null ? projection : rows.get(0).keySet().toArray(new String[0]);
			MatrixCursor c = new MatrixCursor(columns);
			for (Map<String, Object> row : rows) {
				boolean keep = true;
				// Only clauses written as a word, "=" and digits filter. For "bucket_id=10" only
				// the three Camera rows stay. Clauses with placeholders or other operators never
				// match, and args and sort are ignored.
				Matcher m = Pattern.compile("(\\w+)\\s*=\\s*(\\d+)").matcher(selection == null ? "" : selection);
				while (m.find()) keep &= String.valueOf(row.get(m.group(1))).equals(m.group(2));
				if (!keep) continue;
				Object[] values = new Object[columns.length];
				// Columns missing from a row come out as null.
				for (int i = 0; i < columns.length; i++) values[i] = row.get(columns[i]);
				c.addRow(values);
			}
			return c;
		}
	}

	/**
	 * Renders each child provider as "title:[items]", recursing into it, and each photo, video or
	 * music intent as its title; other children are skipped. For example, the Camera bucket with
	 * two loaded photos becomes "Camera:[Beach, Dunes]".
	 */
	private static List<String> stack(ClayProvider p) {
		List<String> result = new ArrayList<String>();
		for (ClayObject o : p.children()) {
			if (o instanceof ClayProvider) result.add(((ClayProvider) o).title() + ":" + stack((ClayProvider) o));
			else if (o instanceof PhotoIntent || o instanceof VideoIntent || o instanceof MusicIntent) result.add(((ClayIntent) o).title());
		}
		return result;
	}

	/** Two photo buckets (Camera with three photos, Screens with one), a video bucket and a music album. */
	private static void media() {
		Media.TABLES.clear();
		Media.row("images", "_id", 1, "bucket_id", 10, "bucket_display_name", "Camera", "title", "Beach", "_data", "/sdcard/DCIM/beach.jpg");
		Media.row("images", "_id", 2, "bucket_id", 10, "bucket_display_name", "Camera", "title", "Dunes", "_data", "/sdcard/DCIM/dunes.jpg");
		Media.row("images", "_id", 3, "bucket_id", 10, "bucket_display_name", "Camera", "title", "Pier", "_data", "/sdcard/DCIM/pier.jpg");
		Media.row("images", "_id", 4, "bucket_id", 20, "bucket_display_name", "Screens", "title", "Home", "_data", "/sdcard/Screens/home.png");
		Media.row("video", "_id", 5, "bucket_id", 30, "bucket_display_name", "Clips", "title", "Surf", "_data", "/sdcard/Clips/surf.mp4");
		Media.row("audio", "_id", 6, "album_id", 40, "artist", "Tide", "album", "Shore", "title", "Waves", "_data", "/sdcard/Music/waves.mp3", "is_music", 1);
		// Registering after the rows are in place means the first query sees them all.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
	}

	@Test
	public void bucketsAndAlbumsBecomeChildStacks() throws Exception {
		media();

		ClayActivity clay = Robolectric.buildActivity(ClayActivity.class).setup().get();
		// About a second of real time, idling after each sleep, so the background loads can post
		// their results.
		for (int i = 0; i < 40; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		ClayObject root = clay.objectGraph().findFirst(Claystone.class);
		// Camera has three photos but lists only two while closed; Pier appears only once the
		// bucket is opened.
		assertEquals(List.of("Camera:[Beach, Dunes]", "Screens:[Home]"),
				stack((ClayProvider) clay.objectGraph().findClayObject(root, "photosProvider")));
		assertEquals(List.of("Clips:[Surf]"), stack((ClayProvider) clay.objectGraph().findClayObject(root, "videosProvider")));
		assertEquals(List.of("Shore:[Waves]"), stack((ClayProvider) clay.objectGraph().findClayObject(root, "musicProvider")));
	}

	/**
	 * Buckets 10 and 11 share the name Camera, and buckets 30 and 31 share Clips, so grouping goes
	 * by bucket id rather than by display name.
	 */
	@Test
	public void bucketsThatShareANameStaySeparateFoldersEachWithItsOwnItems() throws Exception {
		// two Camera buckets and two Clips buckets, one of each on the phone and one on the card
		Media.TABLES.clear();
		Media.row("images", "_id", 1, "bucket_id", 10, "bucket_display_name", "Camera", "title", "Beach", "_data", "/sdcard/DCIM/beach.jpg");
		Media.row("images", "_id", 2, "bucket_id", 11, "bucket_display_name", "Camera", "title", "Shell", "_data", "/storage/card/DCIM/shell.jpg");
		Media.row("video", "_id", 5, "bucket_id", 30, "bucket_display_name", "Clips", "title", "Surf", "_data", "/sdcard/Clips/surf.mp4");
		Media.row("video", "_id", 7, "bucket_id", 31, "bucket_display_name", "Clips", "title", "Swell", "_data", "/storage/card/Clips/swell.mp4");
		Media.row("audio", "_id", 6, "album_id", 40, "artist", "Tide", "album", "Shore", "title", "Waves", "_data", "/sdcard/Music/waves.mp3", "is_music", 1);
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);

		ClayActivity clay = Robolectric.buildActivity(ClayActivity.class).setup().get();
		ClayScene.activate(clay, "photosStack");
		ClayProvider videos = (ClayProvider) clay.objectGraph().findClayObject("videosProvider");
		// Only waits; the assertions below do the checking.
		PanelStarter.idleUntil(() -> ClayScene.shown(clay, "photosStack").equals(List.of("Camera", "Camera")) && stack(videos).size() == 2, 5000, 100);
		assertEquals(List.of("Camera", "Camera"), ClayScene.shown(clay, "photosStack"));
		assertEquals(List.of("Camera:[Beach]", "Camera:[Shell]"), stack((ClayProvider) clay.objectGraph().findClayObject("photosProvider")));
		assertEquals(List.of("Clips:[Surf]", "Clips:[Swell]"), stack(videos));
	}

	@Test
	public void aTapOpensABucketOrAnAlbumWithItsItemsAndASecondTapClosesIt() throws Exception {
		media();
		ClayActivity clay = Robolectric.buildActivity(ClayActivity.class).setup().get();
		ClayScene.activate(clay, "photosStack");
		// Activating the stack shows one panel per bucket, in row order.
		assertTrue(PanelStarter.idleUntil(() -> ClayScene.shown(clay, "photosStack").equals(List.of("Camera", "Screens")), 5000, 100));

		// Picking expandOrCollapse on the bucket panel opens it.
		ClayScene.pick(clay, ClayScene.panel(clay, "photosStack", "Camera"), "expandOrCollapse");
		// the opened bucket loads all its photos, past the two preloaded ones
		assertTrue(PanelStarter.idleUntil(() -> ClayScene.shown(clay, "photosStack").equals(List.of("Camera", "Beach", "Dunes", "Pier")), 3000, 100));
		// Once opened, the bucket's items also appear as siblings right after it, ahead of the
		// next bucket.
		assertEquals(List.of("Camera:[Beach, Dunes, Pier]", "Beach", "Dunes", "Pier", "Screens:[Home]"), stack((ClayProvider) clay.objectGraph().findClayObject("photosProvider")));
		// Item panels get ids starting with photoPanel@, so they are photo panels rather than
		// folder panels.
		assertTrue(ClayScene.panel(clay, "photosStack", "Beach").id().startsWith("photoPanel@"));
		// The same pick on an open bucket closes it and removes the item panels.
		ClayScene.pick(clay, ClayScene.panel(clay, "photosStack", "Camera"), "expandOrCollapse");
		assertTrue(PanelStarter.idleUntil(() -> ClayScene.shown(clay, "photosStack").equals(List.of("Camera", "Screens")), 3000, 100));

		ClayScene.activate(clay, "musicStack");
		ClayScene.pick(clay, ClayScene.panel(clay, "musicStack", "Shore"), "expandOrCollapse");
		assertTrue(PanelStarter.idleUntil(() -> ClayScene.shown(clay, "musicStack").equals(List.of("Shore", "Waves")), 3000, 100));
		// Album items use music panels.
		assertTrue(ClayScene.panel(clay, "musicStack", "Waves").id().startsWith("musicPanel@"));
	}

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	/**
	 * Finds the named provider under the root Claystone and returns its first child stack; it
	 * fails if the provider has none.
	 */
	private static ClayProvider firstChildStack(ClayActivity clay, String id) {
		ClayProvider p = (ClayProvider) clay.objectGraph().findClayObject(clay.objectGraph().findFirst(Claystone.class), id);
		return ProviderChildren.of(p, ClayProvider.class).get(0);
	}

	@Test
	public void itemsShowTheirPicturesAndAlbumsTheirArt() throws Exception {
		File png = mFolder.newFile("beach.png");
		// A real 4 by 3 PNG, so a width of 4 later shows the image was decoded from the file and
		// not from the 2 by 2 thumbnail stub.
		javax.imageio.ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
		Media.TABLES.clear();
		Media.row("images", "_id", 1, "bucket_id", 10, "bucket_display_name", "Camera", "title", "Beach", "_data", png.getPath());
		Media.row("video", "_id", 5, "bucket_id", 30, "bucket_display_name", "Clips", "title", "Surf", "_data", "/sdcard/Clips/surf.mp4");
		Media.row("audio", "_id", 6, "album_id", 40, "artist", "Tide", "album", "Shore", "title", "Waves", "_data", "/sdcard/Music/waves.mp3", "is_music", 1);
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		// the device's thumbnails, and its album art for album 40
		ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
		// The album art uri ends in 40, matching the audio row's album_id. Each read opens a new
		// stream on the PNG.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(Uri.parse("content://media/external/audio/albumart/40"), () -> {
			try {
				return new FileInputStream(png);
			} catch (java.io.FileNotFoundException e) {
				throw new AssertionError(e);
			}
		});
		ClayActivity clay = Robolectric.buildActivity(ClayActivity.class).setup().get();
		for (int i = 0; i < 40; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}

		PhotoIntent beach = ProviderChildren.of(firstChildStack(clay, "photosProvider"), PhotoIntent.class).get(0);
		VideoIntent surf = ProviderChildren.of(firstChildStack(clay, "videosProvider"), VideoIntent.class).get(0);
		// a panel asks for its image; the first ask starts the load
		beach.image();
		beach.thumbnail();
		surf.image();
		// Up to 100 rounds of 25 ms while any of the three images is still null; each call both
		// checks and, on the first call, starts the load.
		for (int i = 0; i < 100 && (beach.image() == null || beach.thumbnail() == null || surf.image() == null); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(4, beach.image().getWidth());
		assertNotNull(beach.thumbnail());
		assertNotNull(surf.image());
		// an album's folder panel shows its album art
		SceneStack music = (SceneStack) clay.objectGraph().findClayObject("musicStack");
		// idleFor also advances the looper clock, which lets delayed posts run; the loop stops
		// once the count is positive.
		for (int i = 0; i < 400 && albumArtTextures(clay, music) <= 0; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		}
		assertEquals(1, albumArtTextures(clay, music));
	}

	/** Textures of the albumArt image on the stack's first panel, -1 while there is none. */
	private static int albumArtTextures(ClayActivity clay, SceneStack stack) {
		// Returns -1 when there are no panels yet or no albumArt image with a loaded object on the
		// first panel.
		ClayObject panels = clay.objectGraph().findFirstUnder(ScenePanels.class, stack);
		if (panels == null || panels.children().isEmpty()) return -1;
		for (ClayObject o : panels.children().get(0).children()) {
			// Matches the first panel's SceneImage whose intentField is albumArt, and only once
			// its object has loaded.
			if (o instanceof SceneImage && "albumArt".equals(o.stringParam("intentField")) && o.minObject() != null) return o.minObject().textures().size();
		}
		return -1;
	}
}
