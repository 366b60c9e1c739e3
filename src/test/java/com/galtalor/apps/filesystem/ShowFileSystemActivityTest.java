/*
 * Tests the file browser panel on real folders made by a TemporaryFolder rule. Each test sets
 * external storage to mounted or removed, opens the panel on a folder, lets the directory worker
 * finish with idle, and reads titles from the grid's adapter. The checks cover the sort order,
 * file types and open intents, copy and paste between two open panels, rename, folder creation,
 * delete, and the unmounted-storage message.
 */
package com.galtalor.apps.filesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListAdapter;

import com.galtalor.R;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.view.ClaystoneGridView;
import com.galtalor.testing.PanelStarter;
import com.galtalor.testing.ShadowSdkSandboxActivityAuthority;
import com.galtalor.testing.ShadowWallpaperManagerStandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSdkSandboxActivityAuthority.class, ShadowWallpaperManagerStandIn.class })
public class ShowFileSystemActivityTest {
	// Ids of the context menu items that these tests select to copy and paste.
	private static final int COPY = 102, PASTE = 103;
	// The rule makes fresh folders for each test and removes them afterwards.
	@Rule public TemporaryFolder mTemp = new TemporaryFolder();

	@Before
	public void startMain() {
		// Set before startMain so the storage state is in place before any panel opens.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PanelStarter.startMain();
	}

	private static ShowFileSystemActivity open(File dir) throws Exception {
		ShowFileSystemActivity activity = PanelStarter.open(new ClaystoneIntent(dir.getAbsolutePath(), dir.getName(), "filesystem_directory",
				dir.getAbsolutePath(), ShowFileSystemActivity.class.getName(), "FILES"));
		idle();
		return activity;
	}

	/** Lets the directory worker thread finish and its messages run. */
	private static void idle() throws InterruptedException {
		// A fixed wait of 10 rounds of 30 ms, idling the main looper after each.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(30);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static ArrayList<String> titles(ShowFileSystemActivity activity) {
		ArrayList<String> titles = new ArrayList<String>();
		ListAdapter adapter = ((ClaystoneGridView) activity.findViewById(R.id.grid)).getAdapter();
		// With no adapter the list is empty rather than failing.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) titles.add(((ClaystoneIntent) adapter.getItem(i)).getTitle());
		return titles;
	}

	private static void write(File file) throws Exception {
		FileWriter out = new FileWriter(file);
		// Four characters, so each file is 4 bytes, which the size extra shows as "4 B".
		out.write("text");
		out.close();
	}

	@Test
	public void browsesFoldersFirstAndOpensFilesByType() throws Exception {
		File dir = mTemp.newFolder("docs");
		write(new File(dir, "b.txt"));
		write(new File(dir, "a.mp4"));
		new File(dir, "zeta").mkdir();
		ShowFileSystemActivity activity = open(dir);
		// Folders come before files, so "zeta" leads even though "a.mp4" sorts earlier by name.
		assertEquals("[zeta, a.mp4, b.txt]", titles(activity).toString());
		ClaystoneGridView grid = (ClaystoneGridView) activity.findViewById(R.id.grid);
		ClaystoneIntent video = (ClaystoneIntent) grid.getAdapter().getItem(1);
		assertEquals("com.galtalor.apps.videos.ShowVideoActivity", video.getClassName());
		assertEquals(101, video.getType());
		assertEquals("4 B", video.getExtras().getString("size"));

		// a known type without an app of its own goes to ACTION_VIEW
		activity.onItemClick(grid, null, 2, 2);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
	}

	@Test
	public void copiesPastesRenamesAndRefusesExistingNames() throws Exception {
		File from = mTemp.newFolder("from");
		File to = mTemp.newFolder("to");
		write(new File(from, "note.txt"));
		ShowFileSystemActivity source = open(from);
		ShowFileSystemActivity target = open(to);

		ClaystoneGridView grid = (ClaystoneGridView) source.findViewById(R.id.grid);
		// A long click at position 0 picks note.txt for the context menu that follows.
		source.onItemLongClick(grid, null, 0, 0);
		source.onContextItemSelected(new RoboMenuItem(COPY));
		// Pasting in the second panel copies the file and leaves the original in place.
		target.onContextItemSelected(new RoboMenuItem(PASTE));
		idle();
		assertTrue(new File(to, "note.txt").exists());
		assertTrue(new File(from, "note.txt").exists());
		assertEquals("[note.txt]", titles(target).toString());

		// Renaming a file to its own name reports failure.
		assertFalse(target.renameFile(new File(to, "note.txt"), "note.txt"));
		assertTrue(target.renameFile(new File(to, "note.txt"), "memo.txt"));
		idle();
		assertEquals("[memo.txt]", titles(target).toString());

		assertTrue(target.createDirectory("sub"));
		// A second folder with the same name is refused, and a toast shows the already-exists
		// text.
		assertFalse(target.createDirectory("sub"));
		assertEquals(target.getString(R.string.text_already_exists), ShadowToast.getTextOfLatestToast());
		assertTrue(target.deleteFile(new File(to, "memo.txt")));
		idle();
		assertEquals("[sub]", titles(target).toString());
	}

	@Test
	public void unmountedStorageShowsItsMessage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ShowFileSystemActivity activity = open(mTemp.newFolder("gone"));
		// With storage removed, opening a folder shows the no-write-access toast.
		assertEquals(activity.getString(R.string.main_error_no_write_access), ShadowToast.getTextOfLatestToast());
	}
}
