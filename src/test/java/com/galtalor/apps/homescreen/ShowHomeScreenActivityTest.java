/*
 * Runs the home screen panel inside the main activity and checks its item handling: placing
 * Claystone and app widgets through the picker, dragging, copy, cut and paste, resizing, regions,
 * editing, and closing the panel. Most steps choose a target cell by a touch at that cell's centre
 * and then long-click the workspace, and the panel places or moves items according to that last
 * touch. Results are checked in two places: on the view side through CellLayout children and their
 * tags, and on the storage side through the database helper's home screen rows. The panel is
 * always laid out at 400 x 400, so each cell is 100 px and pixel coordinates map to cells by
 * division.
 */
package com.galtalor.apps.homescreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.View.MeasureSpec;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.galtalor.R;
import com.galtalor.apps.homescreen.widgets.search.SearchWidget;
import com.galtalor.apps.homescreen.widgets.tips.ClaystoneTipsWidget;
import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.util.ClaystoneClipboard;
import com.galtalor.framework.util.ClaystoneDatabaseHelper;
import com.galtalor.framework.util.TimerUtil;
import com.galtalor.testing.PanelStarter;
import com.galtalor.testing.ShadowSdkSandboxActivityAuthority;
import com.galtalor.testing.ShadowWallpaperManagerStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetHost;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;

/** The home screen panel as MainActivity hosts it: adding, moving, resizing and removing items. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSdkSandboxActivityAuthority.class, ShadowWallpaperManagerStandIn.class, ShowHomeScreenActivityTest.ShadowHost.class }, qualifiers = "w480dp-h800dp")
public class ShowHomeScreenActivityTest {
	/** Robolectric's host, plus a record of the ids given back. */
	@Implements(AppWidgetHost.class)
	public static class ShadowHost extends ShadowAppWidgetHost {
		static final ArrayList<Integer> sDeleted = new ArrayList<Integer>();

		/**
		 * Only records the id, so the test can tell which widget ids the panel gave back.
		 */
		@Implementation
		protected void deleteAppWidgetId(int id) {
			sDeleted.add(id);
		}
	}

	private static final int CELL = 100; // the panel is laid out at 400 x 400: 4 x 4 cells
	private MainActivity mMain;
	private ShowHomeScreenActivity mHome;
	private DragLayer mDragLayer;
	private CellLayout mCells;

	@Before
	public void openHomePanel() {
		// Runs before the main activity starts, so the signature is already present when the app
		// compares it.
		signApp();
		// a new process has no widget host yet; Robolectric keeps the last test's statics
		ReflectionHelpers.setStaticField(WidgetHost.class, "singleton", null);
		// Clears the ids recorded by previous tests.
		ShadowHost.sDeleted.clear();
		mMain = PanelStarter.startMain();
		ClaystoneIntent root = ClaystoneDatabaseHelper.getInstance().getHomeScreenRoot();
		// The home root panel may already be running inside the main activity; it is opened
		// through PanelStarter only when it is not.
		mHome = (ShowHomeScreenActivity) mMain.getLocalActivityManager().getActivity(root.getActivityId());
		if (mHome == null)
			mHome = PanelStarter.open(root);
		mDragLayer = (DragLayer) mHome.findViewById(R.id.drag_layer);
		mCells = (CellLayout) mHome.findViewById(R.id.cell);
		// Without this layout the cells have no size, and neither touches nor childAt could map to
		// cells.
		layOut();
	}

	@Test
	public void aLongPressedEmptyCellTakesTheAddedWidgetsAndAFullPanelOpensANewOne() {
		// The touch at the centre of cell (0,2) becomes the cell that the following long click and
		// widget add use.
		press(0, 2);
		assertTrue(mHome.onLongClick(mCells));
		ContextMenuBuilder menu = menu();
		assertNull("paste needs a clipboard item", find(menu, R.string.hierarchy_paste));
		mHome.onContextItemSelected(find(menu, R.string.widgets_add));
		Intent pick = shadowOf((Activity) mMain).getNextStartedActivityForResult().intent;
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_PICK, pick.getAction());
		// The picker intent carries three custom entries besides any installed app widgets.
		assertEquals(3, pick.getParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_INFO).size());
		int id = pick.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);

		// The "claystone_widget" extra selects one of the app's own widgets; it is placed at the
		// pressed cell (0,2), and its stored span of 4 is the full row width.
		shadowOf((Activity) mMain).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra("claystone_widget", "search"));
		View search = childAt(0, 2);
		assertTrue(search instanceof SearchWidget);
		assertEquals("2", stored(search).getExtras().getString("y"));
		assertEquals("4", stored(search).getExtras().getString("spanX"));

		// three more rows of widgets fill the panel; the next one goes onto a new panel
		for (int i = 0; i < 3; i++)
			pickClaystoneWidget("tips");
		int panels = ClaystoneDatabaseHelper.getInstance().loadHomeScreenPanels().size();
		// No space is left, so a toast is shown and a new panel is created; it is recognisable by
		// its "isNewPanel" extra, and the widget is stored there.
		pickClaystoneWidget("news");
		assertEquals(mHome.getString(R.string.widgets_out_of_space), ShadowToast.getTextOfLatestToast());
		ArrayList<ClaystoneIntent> all = ClaystoneDatabaseHelper.getInstance().loadHomeScreenPanels();
		assertEquals(panels + 1, all.size());
		ClaystoneIntent newPanel = null;
		for (ClaystoneIntent panel : all)
			if (panel.getExtras() != null && "true".equals(panel.getExtras().getString("isNewPanel"))) newPanel = panel;
		ArrayList<ClaystoneIntent> moved = ClaystoneDatabaseHelper.getInstance().loadHomeScreenContents(newPanel.getNodeId());
		assertEquals("FeedWidget", moved.get(0).getClassName());
	}

	@Test
	public void anAppWidgetFromThePickerIsHostedAndACancelledPickFreesItsId() {
		AppWidgetManager manager = AppWidgetManager.getInstance(mHome.getApplicationContext());
		AppWidgetProviderInfo clock = new AppWidgetProviderInfo();
		clock.provider = new ComponentName("com.example.clock", "com.example.clock.ClockProvider");
		// 190 px wide needs two 100 px cells and 90 px high needs one, which is why a horizontal
		// span of 2 is asserted below.
		clock.minWidth = 2 * CELL - 10;
		clock.minHeight = CELL - 10;
		clock.providerInfo = new ActivityInfo();
		clock.providerInfo.applicationInfo = new ApplicationInfo();
		clock.providerInfo.packageName = clock.providerInfo.applicationInfo.packageName = "com.example.clock";
		shadowOf(manager).addInstalledProvider(clock);
		Intent pick = pick();
		int id = pick.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		// The id is bound to the provider before the result comes back, as the picker would have
		// done.
		shadowOf(manager).bindAppWidgetId(id, clock.provider);
		// Sets (1,1) as the cell where the widget will be placed.
		press(1, 1);
		mHome.onLongClick(mCells);
		// There is no "claystone_widget" extra, so the result is handled as an app widget id.
		shadowOf((Activity) mMain).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		// The test resumes the panel and runs queued main-looper work before looking for the
		// hosted view.
		mHome.onActivityResume(mHome.getCurrentIntent());
		idle();
		View hosted = childAt(1, 1);
		assertTrue(hosted instanceof AppWidgetHostView);
		assertEquals("" + id, stored(hosted).getId());
		assertEquals(2, ((CellLayout.LayoutParams) hosted.getLayoutParams()).cellHSpan);

		pick = pick();
		int cancelled = pick.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		// A cancelled pick must give its id back, and the shadow host records that.
		shadowOf((Activity) mMain).receiveResult(pick, Activity.RESULT_CANCELED, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, cancelled));
		assertTrue(ShadowHost.sDeleted.contains(cancelled));
	}

	@Test
	public void anItemMovesByDragAndTheBarCopiesCutsAndDeletes() {
		// The null icon and position -1 put the item in the first free cell, which is (0,0).
		mHome.onFeedOrWebAdded(new Dialog(mHome), "Example", "http://example.org/", null, -1, false);
		View item = childAt(0, 0);
		ClaystoneIntent intent = stored(item);
		ArrayList<ClaystoneIntent> actions = new ArrayList<ClaystoneIntent>();
		mHome.onCreateContextBar(actions, intent);
		assertEquals("" + ShowHomeScreenActivity.ACTION_DELETE, actions.get(0).getId());
		assertEquals("" + ShowHomeScreenActivity.ACTION_EDIT_WEB_PAGE, actions.get(1).getId());

		// long press, drag to cell (3,2), lift
		drag(0, 0, 350, 250);
		// The drop point (350,250) divides by 100 to cell (3,2), and the stored x and y follow the
		// move.
		assertNull(childAt(0, 0));
		assertEquals("Example", stored(childAt(3, 2)).getTitle());
		ClaystoneIntent saved = row(intent);
		assertEquals("3", saved.getExtras().getString("x"));
		assertEquals("2", saved.getExtras().getString("y"));

		item = childAt(3, 2);
		mHome.onContextBarItemSelected(bar(item), ShowHomeScreenActivity.ACTION_COPY_ITEM, intent);
		assertEquals(intent, ClaystoneClipboard.getInstance().getIntent());
		// No cell is pressed beforehand, and the copy appears at (0,0), the cell the item was
		// dragged from.
		mHome.onContextItemSelected(find(menu(), R.string.hierarchy_paste));
		assertNotNull(childAt(0, 0));

		mHome.onContextBarItemSelected(bar(item), ShowHomeScreenActivity.ACTION_DELETE, stored(item));
		// Deletion completes only after queued main-looper work runs.
		idle();
		assertNull(childAt(3, 2));
	}

	@Test
	public void aLongPressReleasedInPlaceLeavesTheItemAndTheNextLongPressOpensTheCellMenu() {
		mHome.onFeedOrWebAdded(new Dialog(mHome), "Example", "http://example.org/", null, -1, false);
		ClaystoneIntent intent = stored(childAt(0, 0));
		// the finger put the window in touch mode
		ReflectionHelpers.setField(ReflectionHelpers.getField(mDragLayer, "mAttachInfo"), "mInTouchMode", true);
		longPress(0, 0);
		// A long press on an item starts a drag in the drag layer.
		assertTrue(ReflectionHelpers.<Boolean>getField(mDragLayer, "mDragging"));
		lift(0, 0);
		// a tap on another cell, then a long press on an empty one
		press(2, 1);
		lift(2, 1);
		longPress(1, 2);
		// Releasing the long press on the same cell leaves the item where it was, both in storage
		// and on screen.
		assertEquals("0", row(intent).getExtras().getString("x"));
		assertEquals("0", row(intent).getExtras().getString("y"));
		assertNotNull(childAt(0, 0));
		// The long press on an empty cell opens a dialog whose first entry is the widget add
		// action.
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(menu.isShowing());
		assertEquals(mHome.getString(R.string.widgets_add), menu.getListView().getItemAtPosition(0).toString());
	}

	@Test
	public void aCutItemIsPastedIntoTheCellPressed() {
		mHome.onFeedOrWebAdded(new Dialog(mHome), "Example", "http://example.org/", null, -1, false);
		View item = childAt(0, 0);
		mHome.onContextBarItemSelected(bar(item), ShowHomeScreenActivity.ACTION_CUT_ITEM, stored(item));
		idle();
		assertNull(childAt(0, 0));
		// Cutting removes the stored row as well as the view.
		assertNull(row(stored(item)));
		press(2, 1);
		assertTrue(mHome.onLongClick(mCells));
		mHome.onContextItemSelected(find(menu(), R.string.hierarchy_paste));
		ClaystoneIntent pasted = stored(childAt(2, 1));
		assertEquals("Example", pasted.getTitle());
		assertEquals("2", row(pasted).getExtras().getString("x"));
		assertEquals("1", row(pasted).getExtras().getString("y"));
		// Pasting a cut item empties the clipboard.
		assertNull(ClaystoneClipboard.getInstance().getIntent());
	}

	@Test
	public void setRegionStoresTheCountryChosen() {
		// The regional-content preference must be on, or the set-region action is not added to the
		// bar.
		PreferenceManager.getDefaultSharedPreferences(mHome).edit().putBoolean(mHome.getString(R.string.edit_regional_content_preferences_key), true).commit();
		mHome.onFeedOrWebAdded(new Dialog(mHome), "Example", "http://example.org/", null, -1, false);
		View item = childAt(0, 0);
		ArrayList<ClaystoneIntent> actions = new ArrayList<ClaystoneIntent>();
		mHome.onCreateContextBar(actions, stored(item));
		assertEquals("" + ShowHomeScreenActivity.ACTION_SET_REGION, actions.get(actions.size() - 1).getId());
		mHome.onContextBarItemSelected(bar(item), ShowHomeScreenActivity.ACTION_SET_REGION, stored(item));
		Dialog dialog = ShadowDialog.getLatestDialog();
		((ListView) dialog.findViewById(R.id.singleChoiceListView)).setItemChecked(1, true);
		dialog.findViewById(R.id.ok_btn).performClick();
		// The second list entry maps to the second entry of regional_country_codes, which is
		// stored as the item's country.
		assertEquals(mHome.getResources().getStringArray(R.array.regional_country_codes)[1], row(stored(item)).getCountry());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void anEditedWebPageIsSavedAndATapOpensIt() {
		mHome.onFeedOrWebAdded(new Dialog(mHome), "Example", "http://example.org/", null, -1, false);
		ClaystoneIntent intent = stored(childAt(0, 0));
		mHome.onContextBarItemSelected(bar(childAt(0, 0)), ShowHomeScreenActivity.ACTION_EDIT_WEB_PAGE, intent);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// An empty name is refused with a toast, and the dialog stays in use for the next try.
		mHome.onFeedOrWebEdited(dialog, "", "http://example.org/", null, -1);
		assertEquals(mHome.getString(R.string.hierarchy_emptyname), ShadowToast.getTextOfLatestToast());
		mHome.onFeedOrWebEdited(dialog, "Renamed", "http://example.org/", null, -1);
		assertEquals("Renamed", row(intent).getTitle());

		View item = childAt(0, 0);
		// The click happens only after the main activity reports it is not busy.
		PanelStarter.framesUntil(() -> !mMain.isBusy());
		item.performClick();
		ClaystoneIntent opened = stored(item);
		// The tapped item's activity shows up in the main activity's local activity manager within
		// a bounded number of frames.
		assertTrue(PanelStarter.framesUntil(() -> mMain.getLocalActivityManager().getActivity(opened.getActivityId()) != null));
	}

	@Test
	public void aDropOnAnOccupiedCellLandsOnTheNearestFreeOne() {
		mHome.onFeedOrWebAdded(new Dialog(mHome), "One", "http://example.org/1", null, -1, false);
		mHome.onFeedOrWebAdded(new Dialog(mHome), "Two", "http://example.org/2", null, -1, false);
		View two = childAt(1, 0);
		// the finger lifts on the upper part of cell (0,0), held by "One": the lower neighbour is nearest
		drag(1, 0, 50, 80);
		assertEquals("Two", stored(childAt(0, 1)).getTitle());
		assertEquals("1", row(stored(two)).getExtras().getString("y"));
	}

	@Test
	public void aResizeSnapsToCellsAndStopsAtAnotherItem() {
		pickClaystoneWidget("search"); // row 0
		press(0, 2);
		mHome.onLongClick(mCells);
		pickClaystoneWidget("tips"); // row 2
		View search = childAt(0, 0);
		mHome.onContextBarItemSelected(bar(search), ShowHomeScreenActivity.ACTION_RESIZE_WIDGET, stored(search));
		// The resize action adds the handler as the drag layer's last child.
		ResizeViewHandler handler = (ResizeViewHandler) mDragLayer.getChildAt(mDragLayer.getChildCount() - 1);
		// The new handler needs a layout pass before it receives touches.
		layOut();
		// the bottom edge pulled down one cell: two rows high
		touch(handler, MotionEvent.ACTION_DOWN, 200, CELL);
		// The edge moves 120 px, from 100 to 220, which snaps to one extra cell and gives two
		// rows.
		touch(handler, MotionEvent.ACTION_MOVE, 200, 2 * CELL + 20);
		assertEquals(2, ((CellLayout.LayoutParams) search.getLayoutParams()).cellVSpan);
		// another cell down reaches the tips widget: refused
		touch(handler, MotionEvent.ACTION_MOVE, 200, 3 * CELL + 10);
		assertEquals(2, ((CellLayout.LayoutParams) search.getLayoutParams()).cellVSpan);
		touch(handler, MotionEvent.ACTION_UP, 200, 3 * CELL + 10);
		// a tap outside ends the resize and saves it
		touch(handler, MotionEvent.ACTION_DOWN, 200, 390);
		assertEquals(-1, mDragLayer.indexOfChild(handler));
		// The span is written to storage only when the resize ends.
		assertEquals("2", row(stored(search)).getExtras().getString("spanY"));
	}

	@Test
	public void closingThePanelAsksFirstAndRemovesIt() {
		ClaystoneIntent panel = mHome.getCurrentIntent();
		mHome.onActivityClose();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Confirming the dialog removes the panel, and queued work must run before finishing and
		// removal show.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(mHome.isFinishing());
		for (ClaystoneIntent left : ClaystoneDatabaseHelper.getInstance().loadHomeScreenPanels())
			assertFalse(left.getNodeId() == panel.getNodeId());
	}

	@Test
	public void closingThePanelShutsDownEachOfItsWidgets() {
		pickClaystoneWidget("search"); // row 0, found first
		press(0, 2);
		mHome.onLongClick(mCells);
		pickClaystoneWidget("tips"); // row 2
		ClaystoneTipsWidget tips = (ClaystoneTipsWidget) childAt(0, 2);
		// The tips widget registers with the shared timer while it is on the panel.
		assertTrue(TimerUtil.getInstance().hasOnTimerListener(tips));
		mHome.onActivityClose();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits until the panel is destroyed, which is when its widgets are shut down and the tips
		// listener is removed.
		assertTrue(PanelStarter.framesUntil(() -> mHome.isDestroyed()));
		assertFalse(TimerUtil.getInstance().hasOnTimerListener(tips));
	}

	// ---- helpers ----

	/** An installed app carries its signature, which the theme check compares. */
	static void signApp() {
		// This is the package info held by Robolectric's package manager, so the signature set
		// here is seen by later lookups in the same test.
		PackageInfo self = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
		self.signatures = new Signature[] { new Signature("c1a7") };
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Measures and lays out the decor view at exactly 400 x 400; items added after the last pass
	// have no cell position on screen until this runs again.
	private void layOut() {
		View root = mHome.getWindow().getDecorView();
		root.measure(MeasureSpec.makeMeasureSpec(4 * CELL, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(4 * CELL, MeasureSpec.EXACTLY));
		root.layout(0, 0, 4 * CELL, 4 * CELL);
	}

	/** Add widgets in the panel's menu: the widget picker it starts. */
	private Intent pick() {
		mHome.onContextItemSelected(find(menu(), R.string.widgets_add));
		// The picker is started for a result from the main activity, not from the panel.
		return shadowOf((Activity) mMain).getNextStartedActivityForResult().intent;
	}

	private void pickClaystoneWidget(String name) {
		Intent pick = pick();
		// Returns the same widget id the picker was given, plus the Claystone widget name; the
		// widget goes to the last pressed cell or to the first free one.
		shadowOf((Activity) mMain).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, pick.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)).putExtra("claystone_widget", name));
		layOut();
	}

	private ContextMenuBuilder menu() {
		ContextMenuBuilder menu = new ContextMenuBuilder(mHome);
		// Builds the workspace's context menu with null menu info, so its entries depend on panel
		// state such as the clipboard.
		mHome.onCreateContextMenu(menu, mHome.getWorkspace(), null);
		return menu;
	}

	private MenuItem find(ContextMenuBuilder menu, int title) {
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(mHome.getString(title))) return menu.getItem(i);
		return null;
	}

	private View childAt(int x, int y) {
		// Lays out first, then matches only a child's top-left cell, so a cell covered by a span
		// but not its origin gives null.
		layOut();
		for (int i = 0; i < mCells.getChildCount(); i++) {
			View child = mCells.getChildAt(i);
			CellLayout.LayoutParams lp = (CellLayout.LayoutParams) child.getLayoutParams();
			if (lp.cellX == x && lp.cellY == y) return child;
		}
		return null;
	}

	private static ClaystoneIntent stored(View item) {
		return ((HomeScreenItemInfo) item.getTag()).intent;
	}

	private ClaystoneIntent row(ClaystoneIntent intent) {
		for (ClaystoneIntent row : ClaystoneDatabaseHelper.getInstance().loadHomeScreenContents(mHome.getCurrentIntent().getNodeId()))
			if (row.getNodeId() == intent.getNodeId()) return row;
		return null;
	}

	private static com.galtalor.framework.view.contextpopupbar.ContextPopupBar bar(View item) {
		return new com.galtalor.framework.view.contextpopupbar.ContextPopupBar(item, stored(item));
	}

	/** A touch on the drag layer at the centre of a cell, as the finger lands. */
	private void press(int cellX, int cellY) {
		// Cell (x,y) has its centre at x × 100 + 50 and y × 100 + 50.
		touch(mDragLayer, MotionEvent.ACTION_DOWN, cellX * CELL + CELL / 2, cellY * CELL + CELL / 2);
	}

	/** A finger held on a cell until the view's long press fires. */
	private void longPress(int cellX, int cellY) {
		press(cellX, cellY);
		// Waiting twice the long-press timeout lets the delayed long-press callback fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * ViewConfiguration.getLongPressTimeout()));
	}

	/** The finger leaves the centre of a cell, and a moment passes. */
	private void lift(int cellX, int cellY) {
		touch(mDragLayer, MotionEvent.ACTION_UP, cellX * CELL + CELL / 2, cellY * CELL + CELL / 2);
		// The one-second wait lets delayed work after the release run before the next touch.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private void drag(int fromX, int fromY, int toPixelX, int toPixelY) {
		View item = childAt(fromX, fromY);
		press(fromX, fromY);
		// the finger put the window in touch mode
		ReflectionHelpers.setField(ReflectionHelpers.getField(item, "mAttachInfo"), "mInTouchMode", true);
		// The long click is called directly instead of waiting for the timeout, and it must report
		// that it consumed the press.
		assertTrue(mHome.onLongClick(item));
		touch(mDragLayer, MotionEvent.ACTION_MOVE, toPixelX, toPixelY);
		touch(mDragLayer, MotionEvent.ACTION_UP, toPixelX, toPixelY);
		idle();
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		// The event is recycled once dispatched, since MotionEvent.obtain takes it from a pool.
		event.recycle();
	}
}
