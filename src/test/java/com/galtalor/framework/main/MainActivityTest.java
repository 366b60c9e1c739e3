package com.galtalor.framework.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.galtalor.R;
import com.galtalor.apps.homescreen.widgets.feeds.NewsWidget;
import com.galtalor.apps.homescreen.widgets.search.SearchWidget;
import com.galtalor.framework.activity.BaseActivity;
import com.galtalor.device.StandInGL;
import com.galtalor.framework.main.gl.Desktop;
import com.galtalor.framework.main.gl.Panel;
import com.galtalor.framework.main.gl.Stack;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.main.managers.InputManager;
import com.galtalor.framework.main.managers.IntentManager;
import com.galtalor.framework.main.managers.OptionsMenuManager;
import com.galtalor.framework.main.sequencing.BaseAction;
import com.galtalor.framework.main.sequencing.BlockingSequence;
import com.galtalor.framework.view.ClaystoneGridView;
import com.galtalor.framework.view.RibbonLayout;
import com.galtalor.framework.view.StackToolbar;
import com.galtalor.framework.view.optionsmenu.CustomOptionsMenu;
import com.galtalor.framework.main.gl.TextureCache;
import com.galtalor.framework.main.managers.Analytics;
import com.galtalor.framework.util.AdMobUtil;
import com.galtalor.framework.util.ClaystoneDatabaseHelper;
import com.galtalor.framework.util.ClaystoneThemes;
import com.galtalor.framework.util.Stabilizer;
import com.galtalor.framework.util.TimerUtil;
import com.galtalor.testing.ShadowSdkSandboxActivityAuthority;
import com.galtalor.testing.ShadowWallpaperManagerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSdkSandboxActivityAuthority.class, ShadowWallpaperManagerStandIn.class }, qualifiers = "w480dp-h800dp")
public class MainActivityTest {

	// The controller the activity was built with; stop drives the rest of its lifecycle through
	// it.
	private ActivityController<MainActivity> mController;
	private MainActivity mMain;
	private Desktop mDesktop;
	private final GL10 mGL = StandInGL.create();

	@Before
	public void start() throws InterruptedException {
		// a new process: the singletons an earlier start left behind are gone
		for (Class<?> type : new Class<?>[] { Stabilizer.class, TextureCache.class })
			ReflectionHelpers.setStaticField(type, "_instance", null);
		for (Class<?> type : new Class<?>[] { ClaystoneThemes.class, AdMobUtil.class, TimerUtil.class, Analytics.class })
			ReflectionHelpers.setStaticField(type, "mInstance", null);
		// The shadow hands back its own mutable package record, so the signatures set on it are
		// what the package manager reports for the app from then on.
		PackageInfo self = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
		self.signatures = new Signature[] { new Signature("c1a7") };
		// ACTION_MAIN with CATEGORY_HOME is how the system starts a launcher; the explicit class
		// name makes Robolectric build MainActivity from it.
		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
				.setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
		// setup runs create, start, postCreate, resume and makes the window visible, so the views
		// exist before the surface callbacks below.
		mController = Robolectric.buildActivity(MainActivity.class, home).setup();
		mMain = mController.get();
		mDesktop = mMain.getDesktop();
		// The surface is created and sized by hand; 480 by 800 pixels matches the w480dp-h800dp
		// qualifiers at the default density, which is why swipes use 240 and 400 as the screen
		// centre.
		mDesktop.onSurfaceCreated(mGL, null);
		mDesktop.onSurfaceChanged(mGL, 480, 800);
		settle();
		// start-up opens the Google Play stack (open_google_play_stack) without activating it; its loader puts the
		// categories in on a worker thread, and their add animation would make the desktop busy mid-test
		Stack googlePlay = mDesktop.getStackFromIntentClassName(ClaystoneDatabaseHelper.getInstance().getGooglePlay());
		waitFor(() -> googlePlay.size() > 1);
		settle();
	}

	@After
	public void stop() {
		// MainActivity.onDestroy resets the singletons that outlive it (the process would end here)
		mController.pause().stop().destroy();
	}

	/** Plays frames until the desktop's animations and sequences are done. */
	/** Plays frames until the framework's sequences are done, giving the threads they wait on time to run. */
	private void settle() {
		// Two frames are drawn even if the desktop already reports idle, so work posted by the
		// last step gets started. The loop is capped at 300 rounds of 33 ms looper time and a 10
		// ms sleep; if the desktop is still busy after that, it returns quietly and the test's own
		// assertions report it.
		frames(2);
		for (int i = 0; i < 300 && mMain.isBusy(); i++) {
			frames(1);
			// The interrupt flag is set again so the interruption is not lost.
			try { Thread.sleep(10); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
		}
	}

	/** Opens the options menu with the MENU key and taps its item that shows the string. */
	private void tapOptionsMenuItem(int stringId) {
		// A key goes through the activity as a down and an up, like a real press.
		mMain.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		mMain.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		// Five frames give the popup time to show before its fields are read.
		frames(5);
		OptionsMenuManager manager = ReflectionHelpers.getField(mMain, "mOptionsMenuManager");
		PopupWindow popup = ReflectionHelpers.getField(manager.getOptionsMenu(), "mPopupWindow");
		ArrayList<View> labels = new ArrayList<View>();
		// Text matching finds every label containing the string, not only equal ones, and the
		// first is taken; with no match, get(0) throws. The click goes to the label's parent, the
		// row that holds it.
		popup.getContentView().findViewsWithText(labels, mMain.getString(stringId), View.FIND_VIEWS_WITH_TEXT);
		((View) labels.get(0).getParent()).performClick();
	}

	// One frame is a desktop draw followed by 33 ms of main-looper time, about thirty frames a
	// second, so animations timed on the looper move on in step with the drawing.
	private void frames(int count) {
		for (int i = 0; i < count; i++) {
			mDesktop.onDrawFrame(mGL);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
		}
	}

	@Test
	public void startsTheDesktopAndTheHomePanels() {
		// Start-up builds fifteen stacks.
		assertEquals(15, mDesktop.mStacks.size());
		int items = 0;
		// Ribbon items with no title are skipped, so only the five titled launch-bar entries are
		// counted.
		for (ClaystoneIntent item : ((RibbonLayout) mMain.findViewById(R.id.scrollView)).getItems()) if (item.getTitle() != null) items++;
		assertEquals(5, items);
		assertTrue(mMain.haveDefaultActivitiesStarted());
		assertEquals(View.GONE, mMain.findViewById(R.id.preloader).getVisibility());
		assertEquals(3, mDesktop.getHomeStack().getPanels().size());
		// A local activity's id is its class name followed by the intent's id, as
		// ClaystoneIntentTest checks with a.ShowMY, so this is the home screen's root panel.
		assertNotNull(mMain.getLocalActivityManager().getActivity("com.galtalor.apps.homescreen.ShowHomeScreenActivityROOT_HOMESCREEN"));
	}

	@Test
	public void launchBarItemOpensInTheStackItsClassPicks() {
		RibbonLayout ribbon = (RibbonLayout) mMain.findViewById(R.id.scrollView);
		ClaystoneIntent contacts = null;
		// The last item with the contacts class is kept; if none is found, contacts stays null and
		// the next lines throw.
		for (ClaystoneIntent item : ribbon.getItems())
			if ("com.galtalor.apps.contacts.ShowGroupActivity".equals(item.getClassName())) contacts = item;
		// The panel's stack is not given here: the desktop picks it from the class name, which is
		// why CONTACTS becomes active.
		IntentManager.startLocalActivity(contacts, null);
		settle();
		assertNotNull(mMain.getLocalActivityManager().getActivity(contacts.getActivityId()));
		assertEquals(1, mDesktop.getStackFromIntentClassName(contacts).getPanels().size());
		assertEquals("CONTACTS", mDesktop.getActiveStack().mStackId);
	}

	@Test
	public void butterflyButtonAndBackMoveBetweenStates() {
		assertEquals(Desktop.State.BUTTERFLY, mDesktop.getState());
		assertEquals("HOME_SCREEN", mDesktop.getActiveStack().mStackId);
		View button = mMain.findViewById(R.id.butterfly_themed_button);
		button.performClick();
		settle();
		assertEquals(Desktop.State.FULL_STACK, mDesktop.getState());
		// back with one place in the history shows the home key's panel again, still in full stack
		mMain.onBackPressed();
		settle();
		assertEquals(Desktop.State.FULL_STACK, mDesktop.getState());
		// An ACTION_MAIN intent sent to the running home activity is what a home-key press
		// delivers, and it brings the desktop back to butterfly.
		mMain.onNewIntent(new Intent(Intent.ACTION_MAIN));
		settle();
		assertEquals(Desktop.State.BUTTERFLY, mDesktop.getState());
		// a finger's tap on the button (down, then up, as the window hands it on) clicks it too
		int[] at = new int[2];
		// Window coordinates are used because dispatchTouchEvent receives events in window space;
		// aiming at the button's centre keeps the tap inside it.
		button.getLocationInWindow(at);
		long down = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			// Both events share one down time and event time, a tap of zero length, with no
			// pointer movement between them.
			MotionEvent event = MotionEvent.obtain(down, down, action, at[0] + button.getWidth() / 2f, at[1] + button.getHeight() / 2f, 0);
			mMain.dispatchTouchEvent(event);
			event.recycle();
		}
		settle();
		assertEquals("a tap on the butterfly button", Desktop.State.FULL_STACK, mDesktop.getState());
	}

	@Test
	public void swipesInButterflyMoveBetweenPanelsAndBetweenStacks() {
		Stack home = mDesktop.getHomeStack();
		// The swipe's sign depends only on whether the top index is zero, picking a side that has
		// a neighbour; the assertion checks just that the index changed.
		int top = home.mTopPanelIndex;
		swipe(240, 400, top > 0 ? -150 : 150, 0);
		settle();
		assertTrue(top != home.mTopPanelIndex);
		// A 500-pixel downward drag starting in the upper half switches stacks rather than panels.
		swipe(240, 200, 0, 500);
		settle();
		assertEquals("GOOGLE_PLAY", mDesktop.getActiveStack().mStackId);
	}

	@Test
	public void flickInFullStackMovesToTheNextPanel() throws InterruptedException {
		mMain.findViewById(R.id.butterfly_themed_button).performClick();
		settle();
		Stack home = mDesktop.getHomeStack();
		int top = home.mTopPanelIndex;
		// The expected index is one down from the top, or one up when the top is 0: with top 2,
		// next is 1; with top 0, next is 1.
		int next = top > 0 ? top - 1 : top + 1;
		// The flick starts at the vertical middle of the panel view so it lands on the panel and
		// not on the launch bar.
		swipe(240, home.getPanelViewTop() + home.getPanelViewHeight() / 2, top > 0 ? -100 : 100, 0);
		// the rolodex moves once the top view's texture has replaced it (SyncAndHideViewSequence)
		waitFor(() -> home.mTopPanelIndex == next);
		// waitFor returns quietly when it gives up, so this assertion is what reports a flick that
		// never moved the rolodex.
		assertEquals(next, home.mTopPanelIndex);
	}

	@Test
	public void fullScreenFromAPanelAndHomeBackToButterfly() {
		mMain.findViewById(R.id.butterfly_themed_button).performClick();
		settle();
		Stack home = mDesktop.getHomeStack();
		BaseActivity panel = (BaseActivity) mMain.getLocalActivityManager().getActivity(home.getTopPanel().mIntent.getActivityId());
		// Full screen is asked for by the panel activity itself, as its own button would do.
		panel.onFullScreen(null);
		settle();
		assertEquals(Desktop.State.FULL_SCREEN, mDesktop.getState());
		assertEquals(Stack.State.FULL_SCREEN, home.getState());
		assertEquals(View.GONE, mMain.findViewById(R.id.launchbar).getVisibility());
		// The panel's bottom at 800, the full screen height, shows the hidden launch bar no longer
		// takes any room.
		assertEquals(800, home.getTopPanel().mView.getBottom());
		mMain.onNewIntent(new Intent(Intent.ACTION_MAIN));
		settle();
		assertEquals(Desktop.State.BUTTERFLY, mDesktop.getState());
		assertEquals(Stack.State.BUTTERFLY, home.getState());
	}

	@Test
	public void backLeavesFullScreenForTheFullStack() {
		// the launch bar's RibbonLayout sets its children's layout params in every layout pass, which asks for one more
		// frame each time; an unpaused Robolectric choreographer runs each frame at once, so idling would never end
		ShadowChoreographer.setPaused(true);
		mMain.findViewById(R.id.butterfly_themed_button).performClick();
		settle();
		Stack home = mDesktop.getHomeStack();
		((BaseActivity) mMain.getLocalActivityManager().getActivity(home.getTopPanel().mIntent.getActivityId())).onFullScreen(null);
		settle();
		mMain.onBackPressed();
		settle();
		assertEquals(Desktop.State.FULL_STACK, mDesktop.getState());
		assertEquals(Stack.State.FULL_STACK, home.getState());
		assertEquals(View.VISIBLE, mMain.findViewById(R.id.launchbar).getVisibility());
	}

	/** A finger put down at (x, y), moved by (dx, dy) in a few steps and lifted, as the window hands it on. */
	private void swipe(float x, float y, float dx, float dy) {
		// One down time is shared by all six events, so they form a single gesture.
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i <= 5; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Steps 0 to 4 move a quarter of the distance each and step 5 lifts at the end point,
			// because min(i, 4) stops at 4. For example, with x 240 and dx -150, the events fall
			// at 240, 202.5, 165, 127.5, 90 and 90.
			MotionEvent event = MotionEvent.obtain(down, down, action, x + dx * Math.min(i, 4) / 4, y + dy * Math.min(i, 4) / 4, 0);
			mMain.dispatchTouchEvent(event);
			event.recycle();
		}
	}

	@Test
	public void longPressShowsTheStackToolbarWhoseButtonsReorderThePanels() {
		// The long press goes straight to the desktop view, bypassing touch timing.
		mDesktop.performLongClick();
		settle();
		StackToolbar toolbar = (StackToolbar) mMain.findViewById(R.id.stack_toolbar);
		assertEquals(View.VISIBLE, toolbar.getVisibility());
		assertTrue(toolbar.areSortingControlsVisible());
		Stack home = mDesktop.getHomeStack();
		int top = home.mTopPanelIndex;
		// A top panel at index 1 or more can move farther, to top - 1; at index 0 only closer
		// works, to index 1. The assertion looks for the same intent at that new index.
		boolean farther = top >= 1;
		ClaystoneIntent moved = home.getPanels().get(top).mIntent;
		mMain.findViewById(farther ? R.id.stack_toolbar_move_farther_button : R.id.stack_toolbar_move_closer_button).performClick();
		settle();
		assertEquals(moved, home.getPanels().get(farther ? top - 1 : top + 1).mIntent);
	}

	@Test
	public void menuKeyShowsTheOptionsMenu() {
		mMain.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		mMain.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		frames(5);
		OptionsMenuManager manager = ReflectionHelpers.getField(mMain, "mOptionsMenuManager");
		CustomOptionsMenu menu = manager.getOptionsMenu();
		assertTrue(menu.isVisible());
		// on the home stack in butterfly: about, not close-all nor add-widgets
		assertTrue(menu.findItem(R.id.main_options_menu_about).isVisible());
		assertEquals(mMain.getString(R.string.main_options_menu_about), menu.findItem(R.id.main_options_menu_about).getTitle());
		assertFalse(menu.findItem(R.id.main_options_menu_close_all_panels).isVisible());
		assertFalse(menu.findItem(R.id.main_options_menu_homescreen_add_widgets).isVisible());
	}

	@Test
	public void addWidgetsFromTheHomeScreenPanelsMenuOpensTheWidgetPicker() {
		// the butterfly button takes a press only while the desktop is idle: press until the home panel shows in full stack
		for (int i = 0; i < 5 && mDesktop.getHomeStack().getTopMostIntent() == null; i++) {
			if (mDesktop.getState() == Desktop.State.BUTTERFLY) mMain.findViewById(R.id.butterfly_themed_button).performClick();
			settle();
		}
		// The first top-most activity is the home-screen panel shown in full stack, the one whose
		// menu offers add widgets.
		ClaystoneIntent home = mDesktop.getTopMostActivities().get(0);
		assertEquals("com.galtalor.apps.homescreen.ShowHomeScreenActivity", home.getClassName());
		ViewGroup cells = (ViewGroup) mMain.getLocalActivityManager().getActivity(home.getActivityId()).findViewById(R.id.cell);
		// The cell count before adding is the base the new widgets are counted from.
		int items = cells.getChildCount();
		// the picker's answer comes to MainActivity, which hands it to the panel that asked: News, then Search, each shows
		Intent pick = openWidgetPicker();
		// receiveResult finds the request code the picker was started with and hands the answer to
		// MainActivity's onActivityResult.
		shadowOf((Activity) mMain).receiveResult(pick, Activity.RESULT_OK, picked(pick, R.string.newswidget_title));
		assertTrue(cells.getChildAt(items) instanceof NewsWidget);
		pick = openWidgetPicker();
		shadowOf((Activity) mMain).receiveResult(pick, Activity.RESULT_OK, picked(pick, R.string.search_widget_title));
		assertTrue(cells.getChildAt(items + 1) instanceof SearchWidget);
		// a cancelled picker adds nothing
		pick = openWidgetPicker();
		// A cancelled answer still carries the widget id it was given.
		shadowOf((Activity) mMain).receiveResult(pick, Activity.RESULT_CANCELED, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, pick.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)));
		// Only the two picked widgets were added.
		assertEquals(items + 2, cells.getChildCount());
	}

	/** Add widgets in the options menu, then the panel's add entry: the widget picker it starts. */
	private Intent openWidgetPicker() {
		tapOptionsMenuItem(R.string.main_options_menu_homescreen_add_widgets);
		settle();
		// the panel's menu opens (with Paste first while something is cut), and its add entry starts the widget picker
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		int add = 0;
		while (!mMain.getString(R.string.widgets_add).equals(((MenuItem) list.getAdapter().getItem(add)).getTitle().toString())) add++;
		// The item is clicked with no row view; position and id are both the index.
		list.performItemClick(null, add, add);
		// The shadow records activities started for a result; this takes the latest one, which
		// must be the system widget picker.
		Intent pick = shadowOf((Activity) mMain).getNextStartedActivityForResult().intent;
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_PICK, pick.getAction());
		return pick;
	}

	/** The system picker's answer when its entry with the title is chosen: the id it was given and that entry's extras. */
	private Intent picked(Intent pick, int title) {
		// The pick intent carries parallel lists, custom provider infos and custom extras, so the
		// extras at an entry's index belong to that entry.
		ArrayList<AppWidgetProviderInfo> entries = pick.getParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_INFO);
		int i = 0;
		while (!mMain.getString(title).equals(entries.get(i).label)) i++;
		Bundle extras = pick.<Bundle>getParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_EXTRAS).get(i);
		// The answer repeats the widget id the picker was given, or -1 if it had none, with the
		// chosen entry's extras added.
		return new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, pick.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)).putExtras(extras);
	}

	@Test
	public void analyticsReachFlurryAndPromoBadgeShowsUntilAPost() {
		boolean installs = false;
		// Any one FlurryAgent log line saying logEvent Installs is enough.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) installs |= item.msg.equals("logEvent Installs");
		assertTrue(installs);
		assertNotNull(mDesktop.getHomeStack().getPromoBadge());
		// commit writes the preference at once, and within one settle the home stack drops its
		// promo badge without a restart.
		PreferenceManager.getDefaultSharedPreferences(mMain).edit()
				.putBoolean(mMain.getString(R.string.claystone_facebook_post_key), true).commit();
		settle();
		assertNull(mDesktop.getHomeStack().getPromoBadge());
	}

	@Test
	public void drawerListsTheInstalledAppsLaunchesOneAndReloadsWhenOneGoes() throws Exception {
		// installApp only broadcasts; the drawer reloads on its own thread, so the test waits for
		// the new title to appear.
		installApp();
		waitFor(() -> position("Notes") >= 0);
		int notes = position("Notes");
		drawerGrid().performItemClick(null, notes, notes);
		// The launch is recorded by the shadow; its component must be the one the package manager
		// was given.
		assertEquals(NOTES, shadowOf((Activity) mMain).getNextStartedActivity().getComponent());

		// The package is removed from the package manager before the broadcast, so the reload no
		// longer finds it.
		shadowOf(mMain.getPackageManager()).removePackage(NOTES.getPackageName());
		mMain.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + NOTES.getPackageName())));
		waitFor(() -> position("Notes") < 0);
		assertEquals(-1, position("Notes"));
	}

	/** The app list loads on a background thread (LoadApplicationsTask): waits for it in real time. */
	private void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// Up to 500 rounds of one frame and a 20 ms sleep, about ten seconds of real time; if the
		// condition never holds it returns quietly.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			frames(1);
			Thread.sleep(20);
		}
	}

	private ClaystoneGridView drawerGrid() {
		Activity drawer = mMain.getLocalActivityManager().getActivity("com.galtalor.apps.applications.ShowApplicationsActivity");
		return (ClaystoneGridView) drawer.findViewById(R.id.grid);
	}

	private int position(String title) {
		ClaystoneGridView grid = drawerGrid();
		// Items are matched on exact title; -1 means the grid has no such item.
		for (int i = 0; i < grid.getCount(); i++) if (title.equals(((ClaystoneIntent) grid.getItemAtPosition(i)).getTitle())) return i;
		return -1;
	}

	private static final ComponentName NOTES = new ComponentName("org.example.notes", "org.example.notes.Notes");

	private void installApp() throws Exception {
		// nonLocalizedLabel is the label the package manager reports for the activity, the title
		// the drawer shows.
		ActivityInfo info = shadowOf(mMain.getPackageManager()).addActivityIfNotPresent(NOTES);
		info.nonLocalizedLabel = "Notes";
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		// MAIN with LAUNCHER is the filter an app list query for launchable activities matches.
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(mMain.getPackageManager()).addIntentFilterForActivity(NOTES, filter);
		// Package broadcasts carry the package name in a package: URI, as the system sends them.
		mMain.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + NOTES.getPackageName())));
	}

	@Test
	public void viewIntentWithAnImageOpensAPhotoPanel() {
		// An image file viewed from outside arrives as a new intent to the running activity.
		mMain.onNewIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///sdcard/beach.jpg"), "image/jpeg"));
		settle();
		// The photo panel's activity id is the class name followed by the file's path.
		assertNotNull(mMain.getLocalActivityManager().getActivity("com.galtalor.apps.photos.ShowPhotoActivity/sdcard/beach.jpg"));
		assertEquals("PHOTOS", mDesktop.getActiveStack().mStackId);
	}

	@Test
	public void theStackToolbarsCloseRemovesThePanel() {
		// The constructor's arguments are id, title, icon, path, class name and stack; with a null
		// id, the activity id is the class name alone.
		ClaystoneIntent contacts = new ClaystoneIntent(null, "contacts_name", "contacts", null, "com.galtalor.apps.contacts.ShowGroupActivity", "CONTACTS");
		IntentManager.startLocalActivity(contacts, null);
		settle();
		mDesktop.performLongClick();
		settle();
		mMain.findViewById(R.id.stack_toolbar_close_button).performClick();
		settle();
		assertNull(mMain.getLocalActivityManager().getActivity(contacts.getActivityId()));
		// The panel is gone from both the local activity manager and its stack.
		assertEquals(0, mDesktop.getStackFromIntentClassName(contacts).getPanels().size());
	}

	@Test
	public void closeAllFromTheOptionsMenuClosesTheActiveStacksPanels() {
		ClaystoneIntent contacts = new ClaystoneIntent(null, "contacts_name", "contacts", null, "com.galtalor.apps.contacts.ShowGroupActivity", "CONTACTS");
		IntentManager.startLocalActivity(contacts, null);
		settle();
		tapOptionsMenuItem(R.string.main_options_menu_close_all_panels);
		settle();
		assertNull(mMain.getLocalActivityManager().getActivity(contacts.getActivityId()));
		assertEquals(0, mDesktop.getStackFromIntentClassName(contacts).size());
		// With the contacts stack emptied, the Google Play stack becomes active, while the home
		// stack keeps its three panels.
		assertEquals("GOOGLE_PLAY", mDesktop.getActiveStack().mStackId);
		assertEquals(3, mDesktop.getHomeStack().size());
	}

	@Test
	public void lowMemoryUnloadsStalePanelsThatReloadWhenShown() {
		mMain.onLowMemory();
		settle();
		ClaystoneIntent unloaded = null;
		// The last panel reporting an unloaded activity is kept; at least one must have been
		// dropped.
		for (Panel panel : mDesktop.getHomeStack().getPanels()) if (!panel.mIntent.isActivityLoaded()) unloaded = panel.mIntent;
		assertNotNull(unloaded);
		assertNull(mMain.getLocalActivityManager().getActivity(unloaded.getActivityId()));
		mMain.findViewById(R.id.butterfly_themed_button).performClick();
		settle();
		// Starting the same intent again loads its activity back.
		IntentManager.startLocalActivity(unloaded, null);
		settle();
		assertTrue(unloaded.isActivityLoaded());
		assertNotNull(mMain.getLocalActivityManager().getActivity(unloaded.getActivityId()));
	}

	@Test
	public void theStackIsChosenByClassName() {
		ClaystoneIntent intent = new ClaystoneIntent();
		// Each pair is a class name and the stack it must land in; any unknown class falls to
		// CONTENT.
		String[][] cases = { { "com.galtalor.apps.applications.ShowApplicationsActivity", "HOME_SCREEN" },
				{ "com.galtalor.apps.videos.ShowFolderActivity", "VIDEOS" }, { "com.galtalor.apps.googleplay.LoadMusicActivity", "MUSIC" },
				{ "com.galtalor.apps.applications.ShowRecentActivity", "CONTENT" }, { "org.example.Unknown", "CONTENT" } };
		for (String[] c : cases) {
			intent.setClassName(c[0]);
			// The class name is the assertion's message, so a failure names the case.
			assertEquals(c[0], c[1], mDesktop.getStackFromIntentClassName(intent).mStackId);
		}
	}

	@Test
	public void aCanceledBlockingSequenceGivesInputBack() {
		BlockingSequence sequence = new BlockingSequence();
		// an action that is still running when the sequence is canceled
		sequence.add(new BaseAction());
		// Running the sequence blocks input until it ends.
		sequence.run();
		assertTrue(InputManager.isBlocked());
		sequence.cancel();
		// Cancelling while the action still runs must release the block, or the launcher would
		// ignore input for good.
		assertFalse(InputManager.isBlocked());
	}
}
