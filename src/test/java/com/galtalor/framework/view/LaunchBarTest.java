/*
 * Tests the LaunchBar on a started MainActivity: its context menu, its add dialogs, the listing of
 * installed apps, launching, and the paging of its RibbonLayout. Stored items are read through
 * ClaystoneDatabaseHelper.loadLaunchBar and compared with the ribbon's children and items, so each
 * action is checked both in the table and on screen. Menu actions are driven by a long click on a
 * cell or on the ribbon, then a RoboMenuItem passed to contextItemSelected, then idling the main
 * looper.
 */
package com.galtalor.framework.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;

import com.galtalor.R;
import com.galtalor.framework.dialog.AddApplicationDialog;
import com.galtalor.framework.dialog.AddItemDialog;
import com.galtalor.framework.dialog.EditLaunchBarItemDialog;
import com.galtalor.framework.dialog.FeedOrWebDialog;
import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.gl.Stack;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.util.ClaystoneDatabaseHelper;
import com.galtalor.testing.PanelStarter;
import com.galtalor.testing.ShadowSdkSandboxActivityAuthority;
import com.galtalor.testing.ShadowWallpaperManagerStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSdkSandboxActivityAuthority.class, ShadowWallpaperManagerStandIn.class})
public class LaunchBarTest {
	// LaunchBar's context menu ids
	private static final int ITEM_REMOVE = 0, ITEM_EDIT = 1, ITEM_ADD = 2, APPLICATION_ADD = 3, FEED_ADD = 5, WEBPAGE_ADD = 7;

	private MainActivity mMain;
	private LaunchBar mBar;
	private RibbonLayout mRibbon;

	/** The device signs the launcher's own package, which its own theme check compares with itself. */
	@Before
	public void start() {
		PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.galtalor");
		// A fixed signature goes on the launcher package before startMain.
		info.signatures = new Signature[] { new Signature("0a1b2c3d") };
		mMain = PanelStarter.startMain();
		mBar = (LaunchBar) mMain.findViewById(R.id.launchbar);
		mRibbon = (RibbonLayout) mBar.findViewById(R.id.scrollView);
	}

	// Each call asks the database helper again, so a count taken before an action and one taken
	// after compare two separate reads.
	private static ArrayList<ClaystoneIntent> stored() {
		return ClaystoneDatabaseHelper.getInstance().loadLaunchBar();
	}

	// A negative index long-clicks the ribbon itself rather than a cell, which the add actions
	// use. Idling afterwards lets dialogs open and database writes finish before the caller looks.
	private void menu(int index, int itemId) {
		if (index >= 0) mRibbon.getChildAt(index).performLongClick();
		else mRibbon.performLongClick();
		mBar.contextItemSelected(new RoboMenuItem(itemId));
		PanelStarter.idle();
	}

	// A refused submit leaves the dialog showing, so the same dialog can be filled and submitted
	// again.
	private static void submit(Dialog dialog, String title, String url) {
		((EditText) dialog.findViewById(R.id.title)).setText(title);
		((EditText) dialog.findViewById(R.id.url)).setText(url);
		dialog.findViewById(R.id.ok).performClick();
		PanelStarter.idle();
	}

	@Test
	public void contextMenuAddsEditsAndRemovesItemsInTheTable() {
		int count = stored().size();
		assertTrue(count > 0);
		// the ribbon shows the stored items and an empty cell
		assertEquals(count + 1, mRibbon.getChildCount());

		menu(-1, WEBPAGE_ADD);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof FeedOrWebDialog);
		// An empty title is refused first, then a URL that does not parse. Neither adds a row, and
		// the dialog stays open until the third attempt succeeds and closes it.
		submit(dialog, "", "www.example.com");
		assertEquals(mMain.getString(R.string.hierarchy_emptyname), ShadowToast.getTextOfLatestToast());
		submit(dialog, "News", "not a url");
		assertEquals(mMain.getString(R.string.web_error_url), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		assertEquals(count, stored().size());
		submit(dialog, "News", "www.example.com");
		assertFalse(dialog.isShowing());
		assertEquals(count + 1, stored().size());
		ClaystoneIntent added = stored().get(count);
		assertEquals("http://www.example.com", added.getPath());
		assertEquals("com.galtalor.apps.web.ShowWebPageActivity", added.getClassName());
		// getItems includes the empty cell, hence the minus one: with count 5, the ribbon holds 7
		// items after the add.
		assertEquals(count + 1, mRibbon.getItems().size() - 1);

		menu(0, ITEM_EDIT);
		dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof EditLaunchBarItemDialog);
		((Gallery) dialog.findViewById(R.id.icon_gallery)).setSelection(1);
		dialog.findViewById(R.id.edititem_ok).performClick();
		String icon = mMain.getResources().getStringArray(R.array.edit_item_icons)[1];
		assertEquals(icon, stored().get(0).getUserIcon());

		// The item is captured before removal, since index 0 afterwards refers to a different
		// item.
		ClaystoneIntent first = mRibbon.getItem(0);
		menu(0, ITEM_REMOVE);
		assertEquals(count, stored().size());
		assertFalse(mRibbon.getItems().contains(first));
	}

	@Test
	public void theAddDialogsAddACoreItemAndACustomFeed() {
		int count = stored().size();
		menu(-1, ITEM_ADD);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof AddItemDialog);
		ListView list = (ListView) dialog.findViewById(R.id.itemList);
		// The adapter's first entry is kept so the new row can be matched to it by class name.
		ClaystoneIntent first = (ClaystoneIntent) list.getAdapter().getItem(0);
		// performItemClick needs a view, and getView with a null convertView builds a fresh one.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		PanelStarter.idle();
		assertEquals(count + 1, stored().size());
		assertEquals(first.getClassName(), stored().get(count).getClassName());

		menu(-1, FEED_ADD);
		list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.itemList);
		// the first entry is the custom feed, which asks for its address
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Dialog custom = ShadowDialog.getLatestDialog();
		assertTrue(custom instanceof FeedOrWebDialog);
		submit(custom, "Tech", "www.example.com/rss.xml");
		// The core item added above is still stored, so the feed lands in row count + 1.
		assertEquals(count + 2, stored().size());
		assertEquals("com.galtalor.apps.feeds.ShowFeedActivity", stored().get(count + 1).getClassName());
		assertEquals("http://www.example.com/rss.xml", stored().get(count + 1).getPath());
	}

	@Test
	public void theAddApplicationDialogAddsAnInstalledApp() throws Exception {
		// an app is installed, and the device tells the launcher so
		ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.NotesActivity");
		// The shadow package manager gets an activity with a MAIN/LAUNCHER filter, so queries for
		// launchable apps find it.
		ShadowPackageManager pm = shadowOf(mMain.getPackageManager());
		pm.addActivityIfNotPresent(notes).nonLocalizedLabel = "Notes";
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(notes, launcher);
		// The launcher learns about the package from this broadcast and updates its application
		// list asynchronously, hence polling for up to 5000 ms.
		mMain.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.notes")));
		assertTrue(PanelStarter.idleUntil(() -> ClaystoneDatabaseHelper.getInstance().getApplicationList().stream()
				.anyMatch(app -> "com.example.notes".equals(app.getPackageName())), 5000));

		int count = stored().size();
		menu(-1, APPLICATION_ADD);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof AddApplicationDialog);
		ListView list = (ListView) dialog.findViewById(R.id.itemList);
		// Searches the offered apps for the added package; finding it runs the checks and returns,
		// while leaving the loop fails the test.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ClaystoneIntent app = (ClaystoneIntent) list.getAdapter().getItem(i);
			if (!"com.example.notes".equals(app.getPackageName())) continue;
			assertEquals("Notes", app.getTitle());
			list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			PanelStarter.idle();
			assertFalse(dialog.isShowing());
			assertEquals(count + 1, stored().size());
			ClaystoneIntent added = stored().get(count);
			assertEquals("com.example.notes", added.getPackageName());
			assertEquals("com.example.notes.NotesActivity", added.getClassName());
			// Ribbon items can be null, such as the empty cell, so each one is null-checked before
			// its class name is compared.
			assertTrue(mRibbon.getItems().stream().anyMatch(item -> item != null && added.getClassName().equals(item.getClassName())));
			return;
		}
		throw new AssertionError("the installed app is not offered");
	}

	@Test
	public void itemsLaunchAndTheRibbonPagesByFling() throws InterruptedException {
		// the cells take their size from the panel once it is known, before the bar first shows
		assertTrue(mRibbon.getColumnWidth() > 0);
		// start-up opens the Google Play stack, whose loader fills it from a worker thread: it is in before the flings below
		// move the clock without frames (InputManager drops a blocker held 2 s of that clock)
		Stack googlePlay = mMain.getDesktop().getStackFromIntentClassName(ClaystoneDatabaseHelper.getInstance().getGooglePlay());
		// framesUntil is nested in idleUntil, so both rendered frames and looper time advance
		// until that stack holds more than one panel and the main activity is no longer busy.
		assertTrue(PanelStarter.idleUntil(() -> PanelStarter.framesUntil(() -> googlePlay.size() > 1 && !mMain.isBusy()), 10000));
		// Six web pages push the ribbon past ten children, so it spans several pages.
		for (int i = 0; i < 6; i++) {
			ClaystoneIntent page = new ClaystoneIntent("web02");
			page.setTitle("Page " + i);
			page.setClassName("com.galtalor.apps.web.ShowWebPageActivity");
			page.setPath("http://www.example.com/" + i);
			page.setStackId("CONTENT");
			mBar.addIntent(page);
		}
		PanelStarter.idle();
		assertTrue(mRibbon.getChildCount() > 10);
		// the bar shows in the full stack, its items side by side
		mMain.findViewById(R.id.butterfly_themed_button).performClick();
		// settle lets the layout finish before the left offsets are measured; neighbouring cells
		// must lie exactly one column width apart.
		PanelStarter.settle();
		assertEquals(mRibbon.getColumnWidth(), mRibbon.getChildAt(1).getLeft() - mRibbon.getChildAt(0).getLeft());

		// the last add opened the third page and showed it: a fling back shows the second
		mRibbon.onFling(FlingGesture.FLING_RIGHT);
		// Two seconds of looper time let the scroll animation run out, and computeScroll then
		// applies its end position.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		mRibbon.computeScroll();
		// From the third page, one right fling stops at five column widths and a second one at 0,
		// so a page here spans five columns.
		assertEquals(mRibbon.getColumnWidth() * 5, mRibbon.getScrollX());
		mRibbon.onFling(FlingGesture.FLING_RIGHT);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		mRibbon.computeScroll();
		assertEquals(0, mRibbon.getScrollX());

		// The first cell holding a web page is clicked; an activity registered under that item's
		// id shows the panel started.
		for (int i = 0; i < mRibbon.getChildCount(); i++) {
			ClaystoneIntent item = mRibbon.getItem(i);
			if ("com.galtalor.apps.web.ShowWebPageActivity".equals(item.getClassName())) {
				PanelStarter.settle();
				mRibbon.getChildAt(i).performClick();
				// the panel starts over frames and threads that take real time
				assertTrue(PanelStarter.idleUntil(() -> PanelStarter.framesUntil(() -> mMain.getLocalActivityManager().getActivity(item.getActivityId()) != null), 10000));
				return;
			}
		}
		throw new AssertionError("no web page in the bar");
	}
}
