package com.galtalor.framework.main;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.galtalor.R;
import com.galtalor.framework.activity.BaseActivity;
import com.galtalor.framework.main.gl.Desktop;
import com.galtalor.framework.main.gl.Panel;
import com.galtalor.framework.main.gl.Stack;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.main.managers.Analytics;
import com.galtalor.framework.main.managers.AppsManager;
import com.galtalor.framework.main.managers.BackTracker;
import com.galtalor.framework.main.managers.InputManager;
import com.galtalor.framework.main.managers.IntentManager;
import com.galtalor.framework.main.managers.MainSequences;
import com.galtalor.framework.main.managers.OptionsMenuManager;
import com.galtalor.framework.main.managers.Prefs;
import com.galtalor.framework.main.sequencing.BaseAction;
import com.galtalor.framework.main.sequencing.BaseSequence;
import com.galtalor.framework.main.sequencing.operations.AnimateButterflyToIntentOperation;
import com.galtalor.framework.main.sequencing.operations.InflateIntentListOperation;
import com.galtalor.framework.main.sequencing.operations.ShowStackViewOperation;
import com.galtalor.framework.main.sequencing.operations.StartActivityOperation;
import com.galtalor.framework.main.sequencing.sequences.CloseActivitySequence;
import com.galtalor.framework.main.sequencing.sequences.StartLocalActivitySequence;
import com.galtalor.framework.main.stackstate.RolodexStackState;
import com.galtalor.framework.util.AdMobUtil;
import com.galtalor.framework.util.ClaystoneDatabaseHelper;
import com.galtalor.framework.util.ClaystoneThemes;
import com.galtalor.framework.util.MemUtil;
import com.galtalor.framework.util.ShareUtil;
import com.galtalor.framework.util.Stabilizer;
import com.galtalor.framework.util.TimerUtil;
import com.galtalor.framework.util.Util;
import com.galtalor.framework.util.WallpaperUtil;
import com.galtalor.framework.view.optionsmenu.CustomOptionsMenu;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

/**
 * This is the main activity. It works just like an ActivityGroup but using a
 * virtual environment on the back. This activity is the initial point for
 * other activities and links them with intents and other functions, like user
 * prefs.
 */
public class MainActivity extends ActivityGroup implements Desktop.OnPanelSizeChangedListener
{
	public static final String WIDGET_PANELS_PREFS_NAME = "ClaystoneWidgetPanelsPreferences";
	public static final String FIRST_WIDGET_PANEL = "1";

	public static final String CATEGORY_CLAYSTONE_APP = "ClaystoneApps";

	// Application base context
	private static MainActivity mInstance = null;

	private Boolean mHaveDefaultActivitiesStarted = false;
	private Boolean mDefaultActivitiesStarting = false;

	/**
	 * The mPaused field holds true if the "pause" callback was called
	 */
	private boolean mPaused = false;

	/**
	 * The mResumeIntent field holds the intent that will be started on the
	 * next resume.
	 */
	private ClaystoneIntent mResumeIntent = null;

	/**
	 * The mDesktop field holds the desktop for this activity
	 */
	private Desktop mDesktop;

	/**
	 * That's the main layout for the current view, here is the main
	 * integration with the view system
	 */
	private MainLayout mLayout;

	private ModalTouchListener mModalTouchListener = null;

	private ArrayList<ClaystoneIntent> mHomeStartupIntents = new ArrayList<ClaystoneIntent>();
	private ArrayList<ClaystoneIntent> mHomeStartupIntentsLoaded = new ArrayList<ClaystoneIntent>();
	private int mNumHomeStartupIntentsLoaded = 0;
	private OptionsMenuManager mOptionsMenuManager;

	private boolean mCreated = false;

	public final Handler messageHandler = new Handler();

	public static final MainActivity getInstance()
	{
		return mInstance;
	}

	public boolean haveDefaultActivitiesStarted()
	{
		// This is true only after startup has finished. While a start is in progress it stays
		// false even if the started flag is set.
		return (mHaveDefaultActivitiesStarted && !mDefaultActivitiesStarting);
	}

	/**
	 * Checks if the application is being paused or not
	 * 
	 * @return true if the actual activity is paused, otherwise false
	 */
	public boolean isPaused()
	{
		return mPaused;
	}

	/**
	 * Sets the intent that will be started on the next resume
	 * 
	 * @param intent the intent that will be started on resume
	 */
	public void setResumeIntent(ClaystoneIntent intent)
	{
		mResumeIntent = intent;
	}

	public MainLayout getLayout()
	{
		return mLayout;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Assume not created
		mCreated = false;

		try
		{

			// Set the application base context for future uses
			mInstance = this;

			// Determine if we are a debuggable application or not
			try
			{
				// A missing package is ignored, and Util.debuggable keeps its previous value.
				PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
				if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
				{
					Util.debuggable = true;
				}
			}
			catch (PackageManager.NameNotFoundException e)
			{
			}

			Util.logDD("**************************** LAUNCH *****************************");
			MemUtil.logHeap();

			if (Util.debuggable)
			{
				BaseSequence.mLogging = true;
			}

			// Instantiate all managers
			Prefs prefSingleton = Prefs.INSTANCE;
			IntentManager intentManagerSingleton = IntentManager.INSTANCE;
			BackTracker backTrackerSingleton = BackTracker.INSTANCE;
			MainSequences mainSequencesSingleton = MainSequences.INSTANCE;
			AppsManager appsManager = AppsManager.INSTANCE;
			appsManager.initialize();

			// Prepare and setup the theme. The theme has to be set before we
			// set
			// content view or root views will not use the theme
			ClaystoneThemes themes = ClaystoneThemes.getInstance();
			themes.updateTheme();
			int theme = ClaystoneThemes.getInstance().getTheme().getFrameworkThemeId();
			setTheme(theme);

			setContentView(R.layout.framework_main);

			// Initialize the sequences
			MainSequences.init();

			// Instantiate the mDesktop
			mDesktop = (Desktop) findViewById(R.id.desktop);

			// Load the DB to the cache
			ClaystoneDatabaseHelper db = new ClaystoneDatabaseHelper(this);
			db.createDatabase();
			db.openDatabase();

			// Finally setup the main layout
			mLayout = (MainLayout) findViewById(R.id.main);
			mLayout.onCreate(this);

			// Changing the requested orientation here can itself trigger a configuration change.
			setRequestedOrientation(Prefs.mOrientation);

			mDesktop.setOnPanelSizeChangedListener(this);
			mDesktop.requestRender();

			// Load flurry analytics, etc...
			Analytics.getInstance();

			// Instantiate and load the Ad Mob Util
			AdMobUtil.getInstance();

			// Instantiate the current option menu manger
			mOptionsMenuManager = new OptionsMenuManager(this);

			// mCreated is set last, so it is true only if every step above completed without
			// throwing.
			mCreated = true;
		}
		catch (Throwable e)
		{
			Util.logE(e, "MainActivity.create()");
		}

		// Any Throwable in setup leaves mCreated false. The failure is then handled here instead
		// of propagating out of onCreate.
		if (!mCreated)
		{
			handleNotCreated();
		}
	}

	@Override
	protected void onResume()
	{
		try
		{
			super.onResume();
			// An activity that failed to create reports the failure again on each resume, and
			// nothing below runs.
			if (!mCreated)
			{
				handleNotCreated();
			}
			else
			{
				// Resume mDesktop surface
				mDesktop.onResume();

				IntentManager.onResume();

				// Resume after paused
				if (mResumeIntent != null)
				{
					// The resume intent is used only once and cleared after it starts.
					IntentManager.startLocalActivity(mResumeIntent, null);
					mResumeIntent = null;
				}

				mPaused = false;
			}
		}
		catch (OutOfMemoryError oome)
		{
			Stabilizer.getInstance().memoryError(oome);
		}
		catch (Throwable e)
		{
			Stabilizer.getInstance().report(e);
		}
	}

	@Override
	protected void onPause()
	{
		try
		{
			// IntentManager is paused before the framework pause and before the desktop surface.
			IntentManager.onPause();

			super.onPause();

			// Pause mDesktop surface
			if (mDesktop != null)
			{
				mDesktop.onPause();
			}

			mPaused = true;
		}
		catch (OutOfMemoryError oome)
		{
			Stabilizer.getInstance().memoryError(oome);
		}
		catch (Throwable e)
		{
			Stabilizer.getInstance().report(e);
		}
	}

	@Override
	protected void onDestroy()
	{
		try
		{
			if (getLocalActivityManager() != null)
			{
				getLocalActivityManager().removeAllActivities();
			}

			// Emit session end call
			FlurryAgent.onEndSession(this);

			ClaystoneDatabaseHelper db = ClaystoneDatabaseHelper.getInstance();
			if (db != null)
			{
				db.close();
			}

			// Destroy singletons if they were used
			Analytics.getInstance().destroy();
			TimerUtil.getInstance().destroy();
			AdMobUtil.getInstance().destroy();

			IntentManager.onDestroy();
			MainSequences.onDestroy();
			Prefs.onDestroy();
			BackTracker.onDestroy();
			AppsManager.INSTANCE.onDestroy();

			// Finally call destroy on the mDesktop to make sure all resources
			// are cleaned up
			if (mDesktop != null)
			{
				mDesktop.onDestroy();
			}

			super.onDestroy();

			// The process is killed after cleanup, so static state such as mInstance and the
			// manager singletons does not carry into the next launch.
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		catch (OutOfMemoryError oome)
		{
			Stabilizer.getInstance().memoryError(oome);
		}
		catch (Throwable e)
		{
			Stabilizer.getInstance().report(e);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		try
		{
			// The custom options menu sees key events first. If it throws, the event still falls
			// through to the default dispatch.
			if (mOptionsMenuManager.dispatchKeyEvent(event))
			{
				return true;
			}
		}
		catch (OutOfMemoryError oome)
		{
			Stabilizer.getInstance().memoryError(oome);
		}
		catch (Throwable e)
		{
			Stabilizer.getInstance().report(e);
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		try
		{
			if (mLayout != null)
			{
				mLayout.onCreateContextMenu(menu, v, menuInfo);
			}
		}
		catch (OutOfMemoryError oome)
		{
			Stabilizer.getInstance().memoryError(oome);
		}
		catch (Throwable e)
		{
			Stabilizer.getInstance().report(e);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		try
		{
			if (mLayout != null)
			{
				return mLayout.onContextItemSelected(item);
			}
		}
		catch (OutOfMemoryError oome)
		{
			Stabilizer.getInstance().memoryError(oome);
		}
		catch (Throwable e)
		{
			Stabilizer.getInstance().report(e);
		}

		// The context menu item is reported as handled when there is no layout or when an error
		// occurred.
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		try
		{
			super.onConfigurationChanged(newConfig);

			// Configuration changes that arrive while paused are not applied here.
			if (!mPaused)
			{
				WallpaperManager wpm = WallpaperManager.getInstance(getInstance());
				wpm.suggestDesiredDimensions(
						WallpaperUtil.getDesiredWidth(),
						WallpaperUtil.getDesiredHeight());

				// Handle the framework stuff
				if (mLayout != null)
				{
					mLayout.updateButterflyButton();
				}
				if (mDesktop != null)
				{
					mDesktop.handleOnConfigurationChanged(newConfig);
				}
				if (mLayout != null)
				{
					mLayout.handleOnConfigurationChanged(newConfig);
				}

				// The options menu has to be recreated to handle the change in
				// orientation.
				if (mOptionsMenuManager != null)
				{
					CustomOptionsMenu om = mOptionsMenuManager.getOptionsMenu();
					// The old menu is hidden before being replaced, because the new manager builds
					// a fresh menu for the new orientation.
					om.hide();

					mOptionsMenuManager = new OptionsMenuManager(this);

				}
			}
		}
		catch (OutOfMemoryError oome)
		{
			Stabilizer.getInstance().memoryError(oome);
		}
		catch (Throwable e)
		{
			Stabilizer.getInstance().report(e);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_SEARCH:
				try
				{
					startSearch(null, false, null, true);
				}
				catch (OutOfMemoryError oome)
				{
					Stabilizer.getInstance().memoryError(oome);
				}
				catch (Throwable e)
				{
					Stabilizer.getInstance().report(e);
				}

				// The search key always returns false, even after starting a search.
				return false;
			default:
				try
				{
					return super.onKeyUp(keyCode, event);
				}
				catch (OutOfMemoryError oome)
				{
					Stabilizer.getInstance().memoryError(oome);
				}
				catch (Throwable e)
				{
					Stabilizer.getInstance().report(e);
				}

				return false;
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		try
		{
			// An intent with data is loaded as a native intent. One without data is treated as a
			// home key press while already running.
			Uri data = intent.getData();
			if (data != null)
			{
				IntentManager.loadNativeIntent(data, intent);
			}
			else
			{
				handleHomeAction(true);
			}

		}
		catch (OutOfMemoryError oome)
		{
			Stabilizer.getInstance().memoryError(oome);
		}
		catch (Throwable e)
		{
			Stabilizer.getInstance().report(e);
		}
	}

	@Override
	public void onBackPressed()
	{
		try
		{
			// Back presses are dropped while input is blocked or the desktop is animating.
			if (!isBusy())
			{
				// If this is the butterfly and we have the button control panel
				// open, close that instead of going back
				if (mDesktop.getState() != Desktop.State.BUTTERFLY
						|| !mLayout.hideStackSortControls())
				{

					ClaystoneIntent newIntent = BackTracker.back();
					if (newIntent == null)
					{
						// When the back history is empty, this falls back to the home key intent.
						// If that is null too, nothing happens.
						newIntent = IntentManager.getHomeKeyIntent();
					}

					if (newIntent != null)
					{
						if (mDesktop.getState() == Desktop.State.BUTTERFLY)
						{
							// mBack is a shared sequence, so it is cleared before reuse to drop
							// earlier operations.
							MainSequences.mBack.clear();
							MainSequences.mBack
									.add(new AnimateButterflyToIntentOperation().set(newIntent));
							MainSequences.mBack
									.setCompleteHandler(new BaseAction.IActionCompleteHandler()
									{
										@Override
										public void onActionComplete(BaseAction action,
												final BaseAction.Result result)
										{
											messageHandler.post(new Runnable()
											{
												@Override
												public void run()
												{
													if (result == BaseAction.Result.SUCCEEDED)
													{
														// Set the mDesktop state
														mDesktop
																.setState(Desktop.State.FULL_STACK);
													}
												}
											});
										}
									});

							MainSequences.mBack.run();
						}
						else
						{
							mLayout.uncheckButterflyButton();
							// FULL_SCREEN is dropped back to FULL_STACK before the back activity
							// starts.
							if (mDesktop.getState() == Desktop.State.FULL_SCREEN)
							{
								mDesktop.setState(Desktop.State.FULL_STACK);
							}

							MainSequences.mBack.clear();
							MainSequences.mBack.add(new StartLocalActivitySequence().set(newIntent));
							MainSequences.mBack.run();
						}
					}
				}
			}
		}
		catch (OutOfMemoryError oome)
		{
			Stabilizer.getInstance().memoryError(oome);
		}
		catch (Throwable e)
		{
			Stabilizer.getInstance().report(e);
		}
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event)
	{
		try
		{
			// Allow the long press to exit the application from the emulator
			// only in debug mode
			if (Util.debuggable && keyCode == KeyEvent.KEYCODE_BACK)
			{
				// Long-pressing back finishes the activity only in debuggable builds. Otherwise it
				// returns false.
				finish();
				return true;
			}
		}
		catch (OutOfMemoryError oome)
		{
			Stabilizer.getInstance().memoryError(oome);
		}
		catch (Throwable e)
		{
			Stabilizer.getInstance().report(e);
		}

		return false;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * This has to be overriden so we can call our finishFromChild on non
	 * BaseActivities
	 */
	@Override
	public void finishFromChild(Activity child)
	{
		// A child that maps to no ClaystoneIntent reaches the overload as null and is only logged.
		finishFromChild(IntentManager.getClaystoneIntent(child));
	}

	@Override
	public void onLowMemory()
	{
		try
		{
			super.onLowMemory();

			Util.logMEM("MainActivity.onLowMemory");

			Stabilizer.getInstance().cleanupMemory();
		}
		catch (OutOfMemoryError oome)
		{
			Stabilizer.getInstance().memoryError(oome);
		}
		catch (Throwable e)
		{
			Stabilizer.getInstance().report(e);
		}
	}

	@Override
	public void onPanelSizeChanged(int width, int height)
	{
		// Every panel size change posts this check. Only the first one, before startup has
		// finished, starts the default activities.
		messageHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// the launch bar's cells are sized from the panel, unknown when it was built
					if (mLayout != null)
					{
						mLayout.handleOnConfigurationChanged(getResources().getConfiguration());
					}
					if (!haveDefaultActivitiesStarted())
					{
						startDefaultActivities();
					}
				}
				catch (OutOfMemoryError oome)
				{
					Stabilizer.getInstance().memoryError(oome);
				}
				catch (Throwable e)
				{
					Stabilizer.getInstance().report(e);
				}
			}
		});
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (!mCreated)
		{
			handleNotCreated();
		}

		// Returning false means the system options menu is never shown. Menus go through
		// OptionsMenuManager in dispatchKeyEvent.
		return false;
	}

	/**
	 * Removes the child activity from the activity stack. After this method is
	 * called, the activity is removed from the memory and cannot be resumed.
	 * 
	 * @param intent the intent of the activity that will be removed
	 * @see Activity#finishFromChild
	 */
	public void finishFromChild(ClaystoneIntent intent)
	{
		// The following call is similar to the activity group so the default
		// behavior to kill virtual activities will be unchanged - so we are not
		// officially calling "finish" method from our virtual activities.
		// Check how the SDK ActivityGroup works.

		try
		{
			if (intent == null)
			{
				Util.logPM("ERROR :: MainActivity.finishFromChild - Unable to find activity");
				return;
			}

			Util.logPM("MainActivity.finishFromChild : " + intent.getActivityId());

			// Create the close sequence
			CloseActivitySequence sequence = new CloseActivitySequence();
			sequence.set(intent).run();
		}
		catch (OutOfMemoryError oome)
		{
			Stabilizer.getInstance().memoryError(oome);
		}
		catch (Throwable e)
		{
			Stabilizer.getInstance().report(e);
		}
	}

	/**
	 * Updates the panel texture for the loaded intent and tracks the loading
	 * of the home startup intents.
	 * 
	 * @param newIntent the intent that was loaded
	 */
	public void updateFrameworkUI(ClaystoneIntent newIntent)
	{
		try
		{
			// In FULL_SCREEN the panel texture is not updated, but the startup count below is
			// still tracked.
			if (mDesktop.getState() != Desktop.State.FULL_SCREEN)
			{
				mDesktop.updatePanelTexture(newIntent);
			}

			if (!mHaveDefaultActivitiesStarted)
			{
				// Each startup intent counts only once. A repeated load of the same intent is
				// ignored through mHomeStartupIntentsLoaded.
				if (mHomeStartupIntents.contains(newIntent) && !mHomeStartupIntentsLoaded.contains(newIntent))
				{
					mNumHomeStartupIntentsLoaded++;
					mHomeStartupIntentsLoaded.add(newIntent);
				}

				// The >= test also passes when mHomeStartupIntents is empty. Outside the BUTTERFLY
				// startup path the list is never filled, so the first call here takes this branch
				// at 0 >= 0. With three startup intents, the third distinct load makes the count 3
				// and completes startup.
				if (mNumHomeStartupIntentsLoaded >= mHomeStartupIntents.size())
				{
					mHaveDefaultActivitiesStarted = true;
					mDefaultActivitiesStarting = false;

					mLayout.hidePreloader();

					// Add all of the home stack activities to the actual stack.
					InflateIntentListOperation inflate = new InflateIntentListOperation();
					// The home stack is inflated only once, after every startup intent has
					// reported in.
					inflate.set(mDesktop.getHomeStack(), mHomeStartupIntents).run();
				}
			}
		}
		catch (OutOfMemoryError oome)
		{
			Stabilizer.getInstance().memoryError(oome);
		}
		catch (Throwable e)
		{
			Stabilizer.getInstance().report(e);
		}
	}

	public int getStackSize(ClaystoneIntent intent)
	{
		int size = 0;

		// The size is 0 before creation finishes or when the lookup throws.
		if (mCreated)
		{
			try
			{
				Stack stack = mDesktop.getStackFromIntentClassName(intent);
				size = stack.size();
			}
			catch (OutOfMemoryError oome)
			{
				Stabilizer.getInstance().memoryError(oome);
			}
			catch (Throwable e)
			{
				Stabilizer.getInstance().report(e);
			}
		}

		return size;
	}

	public int getPanelWidth()
	{
		if (!mCreated)
		{
			// Returns -1 until onCreate completes, and getPanelHeight does the same.
			return -1;
		}

		return mDesktop.getActiveStackPanelWidth();
	}

	public int getPanelHeight()
	{
		if (!mCreated)
		{
			return -1;
		}

		return mDesktop.getActiveStackPanelHeight();
	}

	public Desktop.State getDesktopState()
	{
		if (!mCreated)
		{
			// Returns null until onCreate completes.
			return null;
		}

		return mDesktop.getState();
	}

	public void searchMarket(String query)
	{
		try
		{
			Intent i = new Intent();
			i.setData(Uri.parse("market://search?q=" + Uri.encode(query)));
			startActivity(i);
		}
		catch (OutOfMemoryError oome)
		{
			Stabilizer.getInstance().memoryError(oome);
		}
		catch (Throwable e)
		{
			// If the market URI cannot be opened, the user gets a message after the error is
			// reported.
			Stabilizer.getInstance().report(e);

			// If we can't load the market show the user a message
			Util.showMessage(this,
					getResources().getString(R.string.main_error_external_application));
		}
	}

	public boolean cancelGestureInterception()
	{
		return mDesktop.cancelGestureInterception();
	}

	public void onFullScreen()
	{
		try
		{
			if (mDesktop.getState() == Desktop.State.FULL_STACK)
			{
				mDesktop.setState(Desktop.State.FULL_SCREEN);
				mLayout.hideFullStackControls();
			}
			else
			{
				mDesktop.setState(Desktop.State.FULL_STACK);
				mLayout.showFullStackControls();
			}
		}
		catch (OutOfMemoryError oome)
		{
			Stabilizer.getInstance().memoryError(oome);
		}
		catch (Throwable e)
		{
			Stabilizer.getInstance().report(e);
		}
	}

	public void showPanelView(final Panel panel)
	{
		messageHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				String activityId = panel.mIntent.getActivityId();
				BaseActivity ba = (BaseActivity) getLocalActivityManager().getActivity(activityId);
				// Visibility is checked again when the runnable runs, because the panel may have
				// changed between post and run.
				if (ba != null && panel.mViewVisibility == View.VISIBLE)
				{
					ba.setActivityShown(panel.mIntent);
				}
			}
		});
	}

	public void hidePanelView(final Panel panel)
	{
		messageHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				String activityId = panel.mIntent.getActivityId();
				BaseActivity ba = (BaseActivity) getLocalActivityManager().getActivity(activityId);
				// The activity is hidden only if the panel is still not visible when the runnable
				// runs.
				if (ba != null && panel.mViewVisibility != View.VISIBLE)
				{
					ba.setActivityHidden(panel.mIntent);
				}
			}
		});

		// The render request happens right away, before the posted hide runs.
		mDesktop.requestRender();
	}

	public Desktop getDesktop()
	{
		return mDesktop;
	}

	public int getCurrentThemeAPILevel()
	{
		// This information is read from the string resources
		String apiLevelString = getResources().getString(R.string.theme_api_level);
		return Util.parseInteger(apiLevelString);
	}

	public void shareStack()
	{
		Stack stack = mDesktop.getActiveStack();
		if (stack != null)
		{
			ArrayList<Panel> panels = stack.getPanels();
			if (panels != null)
			{
				ArrayList<ClaystoneIntent> intents = new ArrayList<ClaystoneIntent>();
				for (Panel panel : panels)
				{
					ClaystoneIntent intent = panel.mIntent;
					if (intent != null)
					{
						intents.add(intent);
					}
				}

				ShareUtil.shareStack(this, intents);
			}
		}
	}

	public void handleNotCreated()
	{
		Stabilizer.getInstance().fatalException(new Exception(), null,
				R.string.main_activity_fatal_exception);

		// mInstance is assigned first in onCreate, so this message shows only if that assignment
		// was not reached.
		if ((getInstance() == null))
		{
			Util.showMessage(this,
					getResources().getString(R.string.main_activity_fatal_exception),
					Toast.LENGTH_LONG);
		}

		// This clears any preferred-activity defaults recorded for this package.
		getPackageManager().clearPackagePreferredActivities(getPackageName());
	}

	public boolean isBusy()
	{
		boolean blocked = InputManager.isBlocked();
		boolean animating = mDesktop.isAnimating();

		// The non-short-circuit | evaluates both conditions every time.
		return blocked | animating;
	}

	/**
	 * This will set the current modal control view that has to receive a touch
	 * event on the MainActivity
	 * 
	 * @param listener
	 * @return True if the listener assigment was successful. False if a
	 *         listener is already registered.
	 */
	public boolean setModalTouchListener(ModalTouchListener listener)
	{
		boolean ok = false;

		// Only one modal touch listener may be registered. A second one is rejected until
		// removeModalTouchListener is called.
		if (mModalTouchListener != null)
		{
			Util.logE("MainActivity.setModalTouchListener(" + listener
					+ ") :: there is already a listener registered! Ignoring the new listener.");
		}
		else
		{
			mModalTouchListener = listener;
			ok = true;
		}

		return ok;
	}

	public void removeModalTouchListener()
	{
		mModalTouchListener = null;
	}

	public ModalTouchListener getModalTouchListener()
	{
		return mModalTouchListener;
	}

	private void handleHomeAction(boolean wasRunning)
	{
		try
		{
			// Home presses are ignored before startup finishes and while busy.
			if (haveDefaultActivitiesStarted() && !isBusy())
			{
				// Uncheck the butterfly button ONLY if we are not blocked.
				mLayout.uncheckButterflyButton();
				mLayout.hideStackSortControls();

				ClaystoneIntent homeIntent = IntentManager.getHomeKeyIntent();
				// Home acts as a toggle. From BUTTERFLY it animates to the home intent and ends in
				// FULL_STACK. From any other state it goes straight to BUTTERFLY.
				if (mDesktop.getState() == Desktop.State.BUTTERFLY)
				{
					BaseSequence seq = new BaseSequence();
					seq.add(new AnimateButterflyToIntentOperation().set(homeIntent));
					seq.setCompleteHandler(new BaseAction.IActionCompleteHandler()
					{
						@Override
						public void onActionComplete(BaseAction action, final BaseAction.Result result)
						{
							if (result == BaseAction.Result.SUCCEEDED)
							{
								messageHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										mDesktop.setState(Desktop.State.FULL_STACK);
									}
								});
							}
						}
					});
					seq.run();
				}
				else
				{
					mDesktop.setState(Desktop.State.BUTTERFLY);
				}
			}
		}
		catch (OutOfMemoryError oome)
		{
			Stabilizer.getInstance().memoryError(oome);
		}
		catch (Throwable e)
		{
			Stabilizer.getInstance().report(e);
		}
	}

	/**
	 * Starts the home screen activities for the configured startup state.
	 */
	private void startDefaultActivities()
	{
		// Both flags are checked because onPanelSizeChanged can post this more than once;
		// mDefaultActivitiesStarting blocks a second start while the first is still running.
		if (!haveDefaultActivitiesStarted() && !mDefaultActivitiesStarting)
		{
			mDefaultActivitiesStarting = true;

			// Set the min and max really high on the home screen camera stack
			// so it can slide horizontally
			mDesktop.mCamera.setMaxEyeX(Prefs.mButterflyCamX);
			mDesktop.mCamera.setMinEyeX(0);

			// Instantiate the db helper
			final ClaystoneDatabaseHelper helper = ClaystoneDatabaseHelper.getInstance();
			BaseSequence startupSequence = new BaseSequence();

			ArrayList<ClaystoneIntent> homeScreenIntents = helper.loadHomeScreenPanels();

			// Just a safe guard in case the home screen list is broken
			if (homeScreenIntents != null)
			{
				// Add the appdrawer name in there in case things broke!
				ClaystoneIntent appDrawer = helper.getAppDrawerIntent();
				if (!homeScreenIntents.contains(appDrawer))
				{
					// Both fallbacks go in at index 0, so the last one added comes first. For
					// example, [A, B] missing both becomes [appDrawer, A, B] and then
					// [myAppDrawer, appDrawer, A, B].
					homeScreenIntents.add(0, appDrawer);
					// The missing entry is also written back to the home screen table, so the next
					// launch finds it already there.
					helper.addItem(ClaystoneDatabaseHelper.HOMESCREEN_TABLE, appDrawer, ClaystoneDatabaseHelper.ROOT_NODEID);
				}

				// Add the my app drawer name in there in case things broke
				ClaystoneIntent myAppDrawer = helper.getMyAppDrawerIntent();
				if (!homeScreenIntents.contains(myAppDrawer))
				{
					homeScreenIntents.add(0, myAppDrawer);
					helper.addItem(ClaystoneDatabaseHelper.HOMESCREEN_TABLE, myAppDrawer, ClaystoneDatabaseHelper.ROOT_NODEID);
				}
			}
			else
			{
				homeScreenIntents = new ArrayList<ClaystoneIntent>();
			}

			if (Prefs.mStartupState == Desktop.State.BUTTERFLY)
			{
				// Add each of the intents to the stack
				for (ClaystoneIntent intent : homeScreenIntents)
				{
					// The whole list is recorded before any activity starts, so updateFrameworkUI
					// compares its count against the final size and cannot finish early.
					mHomeStartupIntents.add(intent);
				}

				for (ClaystoneIntent intent : homeScreenIntents)
				{
					BaseSequence.log("MainActivity.startDefaultActivities() - Starting Activity: "
							+ intent.getActivityId());

					StartActivityOperation startAction = new StartActivityOperation();
					startAction.set(intent, intent.getClassName()).run();

					// getView is read right after run(), so the view attached to the intent is
					// whatever the operation holds at that moment.
					intent.setView(startAction.getView());
				}

				// Register to see if we need to open the google play stack
				if (Prefs.mStartupGooglePlay && getResources().getBoolean(R.bool.open_google_play_stack))
				{
					// The Google Play stack opens 500 ms later through the message handler, after
					// this startup pass has returned.
					MainActivity.getInstance().messageHandler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							ClaystoneIntent googlePlayIntent = helper.getGooglePlay();
							mDesktop.layoutStacks(mDesktop.getStackFromIntentClassName(googlePlayIntent));
							IntentManager.startLocalActivity(googlePlayIntent, true, false);
						}
					}, 500);
				}
			}
			else
			{
				for (ClaystoneIntent intent : homeScreenIntents)
				{
					StartLocalActivitySequence homeScreenSequence = new StartLocalActivitySequence();
					homeScreenSequence.set(intent);
					startupSequence.add(homeScreenSequence);
				}

				startupSequence.setCompleteHandler(new BaseAction.IActionCompleteHandler()
				{
					@Override
					public void onActionComplete(BaseAction action, BaseAction.Result result)
					{
						switch (result)
						{
							case SUCCEEDED:
								Util.logSEQ("MainActivity.onActionComplete(" + action
										+ ") - STARTUP SEQUENCE (Default Activities) COMPLETE");
								break;
							case FAILED:
								Util.logSEQE("MainActivity.onActionFailed(" + action
										+ ") - during startup sequencing");
								break;
							case INTERRUPTED:
								Util.logSEQE("MainActivity.onActionInterrupted(" + action
										+ ") - during startup sequencing");
								break;
						}

						// The completion work is posted to messageHandler, so stack and desktop
						// changes run on the thread that owns that handler, not inside the
						// sequence callback. It runs for every result, so a failed or interrupted
						// startup still clears mDefaultActivitiesStarting.
						MainActivity.getInstance().messageHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								ClaystoneIntent myselfIntent = IntentManager.getHomeKeyIntent();;
								Stack stack = mDesktop.getActiveStack();
								// A value of -1 means no home key intent or no matching panel, and
								// then no panel is highlighted.
								int selectedPanelIndex = -1;
								if(myselfIntent != null)
								{
									selectedPanelIndex = stack.find(myselfIntent.getActivityId());
								}

								// Set the panel view that has to be highlited
								// and
								// updated the current index
								if (selectedPanelIndex >= 0)
								{
									Panel panel = stack.getPanels().get(selectedPanelIndex);
									// This cast requires the stack's FULL_STACK state handler to
									// be a RolodexStackState.
									RolodexStackState state = (RolodexStackState) stack
											.getStateHandler(Stack.State.FULL_STACK);
									state.onPanelAdded(panel, true, false);
								}

								mHaveDefaultActivitiesStarted = true;
								mDefaultActivitiesStarting = false;

								if (Prefs.mStartupState == Desktop.State.FULL_STACK)
								{
									ShowStackViewOperation action = new ShowStackViewOperation();
									action.set(stack).run();
								}
							}
						});
					}
				});

				startupSequence.run();
			}

			// Refresh the launch bar if we won some background space - THIS IS
			// HERE DO NOT PUT THIS CALL BELOW!
			mDesktop.refreshLaunchBar();
		}
	}

	public interface ModalTouchListener
	{
		public boolean onModalTouchEvent(MotionEvent event);
	}

}
