/*
 * Drives the hierarchy panel through a full round of edits in the content tree: adding folders,
 * feeds and web pages, rejecting bad input, cutting and pasting between folders, removing a
 * folder, and choosing a view type. Each panel is opened from a ClaystoneIntent through
 * PanelStarter, and results are read back from the grid's adapter or from the database helper. The
 * single test is one long sequence: later steps act on the folders and items that earlier steps
 * created, so the steps cannot be reordered or split apart without rebuilding that state.
 */
package com.galtalor.apps.hierarchy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.Gallery;

import com.galtalor.R;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.main.intents.ClaystoneIntentAdapter;
import com.galtalor.framework.util.ClaystoneDatabaseHelper;
import com.galtalor.framework.view.ClaystoneGridView;
import com.galtalor.testing.PanelStarter;
import com.galtalor.testing.ShadowSdkSandboxActivityAuthority;
import com.galtalor.testing.ShadowWallpaperManagerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSdkSandboxActivityAuthority.class, ShadowWallpaperManagerStandIn.class })
public class ShowHierarchyActivityTest {
	// Menu item ids passed straight to onContextItemSelected without building a menu first, so
	// these numbers are the only link between each step and the action it triggers.
	private static final int FOLDER_REMOVE = 2, FOLDER_EDIT = 3, ITEM_PASTE = 6, ITEM_CUT = 7, VIEW_OPTIONS = 15;

	private static ShowHierarchyActivity open(String title, String path, int nodeId) {
		// The intent's id is the node id as a string, which is the same rule the test later
		// asserts for newly added folders.
		ClaystoneIntent intent = new ClaystoneIntent("" + nodeId, title, "folder06", path, ShowHierarchyActivity.class.getName(), "CONTENT");
		intent.setNodeId(nodeId);
		return PanelStarter.open(intent);
	}

	private static ArrayList<ClaystoneIntent> items(ShowHierarchyActivity activity) {
		// Reads the list the grid adapter currently shows, not the database, so it reflects only
		// what this activity instance has loaded or changed.
		return ((ClaystoneIntentAdapter) ((ClaystoneGridView) activity.findViewById(R.id.grid)).getAdapter()).getData();
	}

	private static ArrayList<String> titles(ShowHierarchyActivity activity) {
		ArrayList<String> titles = new ArrayList<String>();
		for (ClaystoneIntent intent : items(activity)) titles.add(intent.getTitle());
		return titles;
	}

	// Builds a fake context-menu item whose menu info carries an adapter position; a negative
	// position gives null menu info, which the test uses for paste and view options, where no item
	// is targeted.
	private static RoboMenuItem menu(int id, final int position) {
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return position < 0 ? null : new AdapterView.AdapterContextMenuInfo(null, position, 0);
			}
		};
	}

	@Test
	public void insertsCutsPastesAndRemovesInTheContentTree() {
		PanelStarter.startMain();
		ShowHierarchyActivity root = open("Content", ShowHierarchyActivity.CONTENT_ROOT, 0);
		int before = items(root).size();
		// Position -1 appends, so with N items before, the new folder is at index N and the count
		// becomes N + 1.
		root.onFolderAdded(new Dialog(root), "Mine", "folder06", -1);
		assertEquals(before + 1, items(root).size());
		ClaystoneIntent mine = items(root).get(before);
		assertEquals("Mine", mine.getTitle());
		assertEquals("" + mine.getNodeId(), mine.getId());

		// editing only the icon, title kept, stores the new icon (the content root is node 1)
		root.onContextItemSelected(menu(FOLDER_EDIT, before));
		// The title field is left untouched, so only the gallery selection changes before OK is
		// pressed.
		Dialog edit = ShadowDialog.getLatestDialog();
		((Gallery) edit.findViewById(R.id.icon_gallery)).setSelection(2);
		edit.findViewById(R.id.addfolder_ok).performClick();
		// Checked in the database rather than the adapter, so this proves the edit was stored and
		// not only shown.
		assertEquals("content_root", ClaystoneDatabaseHelper.getInstance().loadHierarchy(1).get(before).getIconId());

		ShowHierarchyActivity folder = open("Mine", mine.getPath(), mine.getNodeId());
		folder.onFeedOrWebAdded(new Dialog(folder), "News", "http://news.example/rss.xml", "rss02", -1, true);
		folder.onFeedOrWebAdded(new Dialog(folder), "Site", "site.example", "web02", -1, false);
		// a folder inserted at the first item's position goes in front of it
		folder.onFolderAdded(new Dialog(folder), "Sub", "folder06", 0);
		// Inserting "Sub" at position 0 shifts the earlier [News, Site] one place down, giving
		// [Sub, News, Site].
		assertEquals("[Sub, News, Site]", titles(folder).toString());
		// The trailing true on the feed add gives the feed activity class, and the false on the
		// web add does not.
		assertEquals("com.galtalor.apps.feeds.ShowFeedActivity", items(folder).get(1).getClassName());
		assertEquals("http://site.example", items(folder).get(2).getPath());

		folder.onFeedOrWebAdded(new Dialog(folder), "Again", "http://news.example/rss.xml", "rss02", -1, true);
		// A second feed with an existing URL is refused with a toast.
		assertEquals(folder.getString(R.string.text_already_exists), ShadowToast.getTextOfLatestToast());
		folder.onFeedOrWebAdded(new Dialog(folder), "Bad", "not a url", "rss02", -1, true);
		assertEquals(folder.getString(R.string.web_error_url), ShadowToast.getTextOfLatestToast());
		folder.onFolderAdded(new Dialog(folder), "", "folder06", -1);
		assertEquals(folder.getString(R.string.hierarchy_emptyname), ShadowToast.getTextOfLatestToast());
		// None of the three refused adds changed the list, so it still holds three items.
		assertEquals(3, items(folder).size());

		// cut "Site" here, paste it into "Sub"
		folder.onContextItemSelected(menu(ITEM_CUT, 2));
		// The cut item leaves the list at once, before any paste.
		assertEquals("[Sub, News]", titles(folder).toString());
		ClaystoneIntent sub = items(folder).get(0);
		ShowHierarchyActivity subFolder = open("Sub", sub.getPath(), sub.getNodeId());
		// Paste with no position puts the clipboard item into "Sub", which is opened as its own
		// activity.
		subFolder.onContextItemSelected(menu(ITEM_PASTE, -1));
		assertEquals("[Site]", titles(subFolder).toString());

		// a folder that is not empty is removed only after confirmation
		folder.onContextItemSelected(menu(FOLDER_REMOVE, 0));
		// Removing a non-empty folder shows a warning dialog instead of removing it right away.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(folder.getString(R.string.hierarchy_removefolder_warning), shadowOf(confirm).getMessage().toString());
		assertEquals("[Sub, News]", titles(folder).toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The removal runs only after work queued on the main looper has been processed, so the
		// looper is idled before checking.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[News]", titles(folder).toString());
		// Reopening "Mine" reloads the folder, showing the removal persisted beyond the open
		// activity.
		assertEquals("[News]", titles(open("Mine", mine.getPath(), mine.getNodeId())).toString());

		// the text-only view is kept with the folder
		folder.onContextItemSelected(menu(VIEW_OPTIONS, -1));
		// Picks entry 2 in the view-options list.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ((ClaystoneGridView) folder.findViewById(R.id.grid)).getNumColumns());
		// The chosen view type is saved in the parent's entry for this folder as the extra
		// "viewType", readable from the root's item.
		assertEquals("2", items(root).get(before).getExtras().getString("viewType"));
	}
}
