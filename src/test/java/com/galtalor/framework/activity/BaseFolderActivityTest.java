/*
 * Tests the folder base class through the file-system panel, opened on a temporary folder that
 * holds two subfolders. Once the grid has its 2 items and the second item's icon is loaded, menu
 * items built by item are passed straight to onContextItemSelected. They copy an entry to the app
 * clipboard, add it to the launch bar and add one to favorites, and each result is checked through
 * the database helper. No menu is shown; the position each command applies to comes only from the
 * fake item's menu info.
 */
package com.galtalor.framework.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.view.ContextMenu;
import android.widget.AdapterView;

import com.galtalor.R;
import com.galtalor.apps.filesystem.ShowFileSystemActivity;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.util.ClaystoneClipboard;
import com.galtalor.framework.util.ClaystoneDatabaseHelper;
import com.galtalor.framework.view.ClaystoneGridView;
import com.galtalor.testing.PanelStarter;
import com.galtalor.testing.ShadowSdkSandboxActivityAuthority;
import com.galtalor.testing.ShadowWallpaperManagerStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSdkSandboxActivityAuthority.class, ShadowWallpaperManagerStandIn.class})
public class BaseFolderActivityTest {
	// JUnit creates a fresh folder for each test and deletes it afterwards.
	@Rule public TemporaryFolder mTemp = new TemporaryFolder();

	// RoboMenuItem carries only the id, so the override supplies the AdapterContextMenuInfo from
	// which the activity reads the grid position. Its target view is null and its row id is 0.
	private static RoboMenuItem item(int id, final int position) {
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, 0);
			}
		};
	}

	@Test
	public void aGridLoadsItsIconsAndItsMenuCopiesAndAddsToLaunchBar() throws Exception {
		// Robolectric's package info is mutable, so the signature set here is what the app reads
		// back from the package manager.
		PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.galtalor");
		info.signatures = new Signature[] { new Signature("0a1b2c3d") };
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = mTemp.newFolder("docs");
		new File(dir, "music").mkdir();
		new File(dir, "photos").mkdir();
		PanelStarter.startMain();
		final ShowFileSystemActivity folder = PanelStarter.open(new ClaystoneIntent(dir.getAbsolutePath(), "docs", "filesystem",
				dir.getAbsolutePath(), ShowFileSystemActivity.class.getName(), "FILES"));
		final ClaystoneGridView grid = (ClaystoneGridView) folder.findViewById(R.id.grid);
		// The two subfolders are the only entries, so the grid must settle at exactly 2 items
		// within 5 s.
		assertTrue(PanelStarter.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2, 5000));
		// the icons are loaded off the list's own thread
		assertTrue(PanelStarter.idleUntil(() -> ((ClaystoneIntent) grid.getAdapter().getItem(1)).getBitmap() != null, 5000));

		ClaystoneIntent music = (ClaystoneIntent) grid.getAdapter().getItem(0);
		// Copying position 0 puts that entry in the clipboard singleton, which keeps the same
		// path.
		folder.onContextItemSelected(item(BaseFolderActivity.COPY_ITEM, 0));
		assertEquals(music.getPath(), ClaystoneClipboard.getInstance().getIntent().getPath());

		int before = ClaystoneDatabaseHelper.getInstance().loadLaunchBar().size();
		folder.onContextItemSelected(item(BaseFolderActivity.ADD_TO_LAUNCHBAR, 0));
		// The launch bar grows by one, and the new entry sits at index before, the old size.
		assertEquals(before + 1, ClaystoneDatabaseHelper.getInstance().loadLaunchBar().size());
		assertEquals(music.getPath(), ClaystoneDatabaseHelper.getInstance().loadLaunchBar().get(before).getPath());

		ClaystoneIntent favorites = ClaystoneDatabaseHelper.getInstance().findFavoritesFolder();
		assertNotNull(favorites);
		int favs = ClaystoneDatabaseHelper.getInstance().loadHierarchy(favorites.getNodeId()).size();
		// The favorites folder's children grow by one after position 1 is added.
		folder.onContextItemSelected(item(BaseFolderActivity.ADD_TO_FAVORITES, 1));
		assertEquals(favs + 1, ClaystoneDatabaseHelper.getInstance().loadHierarchy(favorites.getNodeId()).size());
	}
}
