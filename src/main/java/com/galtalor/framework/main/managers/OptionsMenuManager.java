/*
 * Drives the main activity's custom options menu. The MENU key toggles it, and BACK hides it only
 * while it is visible. Before each show, onPrepareCustomOptionsMenu picks which items appear from
 * the active stack, the desktop state and the topmost activity. CustomOptionsMenu calls back
 * onCreateCustomOptionsMenu to inflate the items and onCustomOptionsItemSelected when one is
 * picked; that method launches a screen, closes all panels or flags topmost activities to add
 * widgets, then logs the item to analytics. The constructor opens an analytics session that only
 * destroy ends.
 */
package com.galtalor.framework.main.managers;

import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.galtalor.R;
import com.galtalor.apps.preferences.AboutPreferencesActivity;
import com.galtalor.framework.activity.BaseActivity;
import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.MainLayout;
import com.galtalor.framework.main.gl.Desktop;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.main.sequencing.sequences.CloseActivitySequence;
import com.galtalor.framework.util.AnalyticsUtil;
import com.galtalor.framework.util.LaunchHelpers;
import com.galtalor.framework.util.Stabilizer;
import com.galtalor.framework.view.optionsmenu.CustomOptionsMenu;
import com.galtalor.framework.view.optionsmenu.CustomOptionsMenuItem;

import java.util.ArrayList;
import java.util.HashMap;

public class OptionsMenuManager implements CustomOptionsMenu.CustomOptionsMenuListener
{
	private MainActivity			mMain			= null;
	/**
	 * Assigned only in the constructor, with this manager as the menu's listener, so the null
	 * checks below pass after construction.
	 */
	private CustomOptionsMenu		mOptionsMenu	= null;
	
	/*************
	 * Construct *
	 *************/
	
	public OptionsMenuManager(MainActivity main)
	{
		mMain = main;
		
		mOptionsMenu = new CustomOptionsMenu(mMain, this);
		
		// Same session name as the event sent from onCustomOptionsItemSelected; destroy ends it.
		AnalyticsUtil.startSession(main, "Options menu");
	}
	
	/***********
	 * Methods *
	 ***********/
	
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Returns true only when the key was consumed. Only a first ACTION_DOWN with repeat count
		// 0 counts, so holding MENU does not toggle repeatedly and key-up events return false.
		// BACK while the menu is hidden also returns false and passes to the caller.
		boolean result = true;
		
		int keyCode = event.getKeyCode();
		
		if ((event.getRepeatCount() == 0) && (event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_MENU)
				&& (mOptionsMenu != null))
		{
			toggleCustomOptionsMenuVisibility();
		}
		else if ((event.getRepeatCount() == 0) && (event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)
				&& (mOptionsMenu != null) && mOptionsMenu.isVisible())
		{
			mOptionsMenu.hide();
		}
		else
		{
			result = false;
		}
		
		return result;
	}
	
	@Override
	public boolean onCreateCustomOptionsMenu(CustomOptionsMenu menu)
	{
		// Both failure paths return false: OutOfMemoryError is handed to Stabilizer, while any
		// other Throwable is dropped without a report.
		try
		{
			menu.inflate(R.menu.custom_options_menu, menu);
			
			return (true);
		}
		catch (OutOfMemoryError oome)
		{
			Stabilizer.getInstance().memoryError(oome);
		}
		catch (Throwable t)
		{
		}
		
		return (false);
	}
	
	@Override
	public void onCustomOptionsItemSelected(CustomOptionsMenuItem item)
	{
		try
		{
			// Stays empty for an item ID not listed below, which suppresses the analytics event.
			String idName = "";
			
			switch (item.getItemId())
			{
			case R.id.main_options_menu_wallpaper:
			{
				LaunchHelpers.launchWallpaper();
				
				idName = "main_options_menu_wallpaper";
			}
			break;
			
			case R.id.main_options_menu_about:
			{
				Intent preferences = new Intent(mMain.getApplicationContext(), AboutPreferencesActivity.class);
				
				mMain.startActivity(preferences);
				
				idName = "main_options_menu_about";
			}
			break;
			
			case R.id.main_options_menu_settings:
			{
				LaunchHelpers.launchSettings();
				
				idName = "main_options_menu_settings";
			}
			break;
			
			case R.id.main_options_menu_preferences:
			{
				LaunchHelpers.launchPreferences();
				
				idName = "main_options_menu_preferences";
			}
			break;
			
			case R.id.main_options_menu_close_all_panels:
			{
				closeAllPanels();
				
				idName = "main_options_menu_close_all_panels";
			}
			break;
			
			case R.id.main_options_menu_homescreen_add_widgets:
			{
				addHomeScreenWidgets();
				
				idName = "main_options_menu_homescreen_add_widgets";
			}
			break;
			
			}
			
			// Example: choosing settings sends "Options menu" with the map {item:
			// "main_options_menu_settings"}.
			if (TextUtils.isEmpty(idName) == false)
			{
				HashMap<String, String> arguments = new HashMap<String, String>();
				arguments.put("item", idName);
				AnalyticsUtil.trackEvent(mMain, "Options menu", arguments);
			}
		}
		catch (OutOfMemoryError oome)
		{
			Stabilizer.getInstance().memoryError(oome);
		}
		catch (Throwable t)
		{
			Stabilizer.getInstance().report(t);
		}
	}
	
	/******
	 * Getter Methods *
	 ******/
	
	public CustomOptionsMenu getOptionsMenu()
	{
		return (mOptionsMenu);
	}
	
	public void destroy()
	{
		AnalyticsUtil.endSession(mMain);
	}
	
	/****************
	 * Options Menu *
	 ****************/
	
	
	private void toggleCustomOptionsMenuVisibility()
	{
		if (mOptionsMenu != null)
		{
			if (mOptionsMenu.isVisible())
			{
				mOptionsMenu.hide();
			}
			else
			{
				// Prepared only when about to be shown, so visibility matches the desktop at the
				// moment of opening; the menu is hidden here, so the prepare method's own
				// visibility check passes.
				onPrepareCustomOptionsMenu();
				
				mOptionsMenu.show(mMain.findViewById(R.id.main));
			}
		}
	}
	
	private void onPrepareCustomOptionsMenu()
	{
		if ((mOptionsMenu != null) && (mOptionsMenu.isVisible() == false))
		{
			try
			{
				// Three outcomes for the three toggled items. On the home screen in butterfly
				// state only About shows. On the home screen otherwise the result depends on the
				// topmost activity. On any other stack About and Close all panels show. Wallpaper,
				// settings and preferences items are never changed here.
				String stackId = mMain.getDesktop().getActiveStack().mStackId;
				boolean isButterfly = MainActivity.getInstance().getDesktop().getState() == Desktop.State.BUTTERFLY;
				if (stackId.compareTo("HOME_SCREEN") == 0)
				{
					if (isButterfly)
					{
						mOptionsMenu.findItem(R.id.main_options_menu_close_all_panels).setVisible(false);
						mOptionsMenu.findItem(R.id.main_options_menu_homescreen_add_widgets).setVisible(false);
						mOptionsMenu.findItem(R.id.main_options_menu_about).setVisible(true);
					}
					else
					{
						// Only the first topmost activity is checked; an empty list throws here,
						// which is reported and leaves the previous visibility in place.
						String name = mMain.getDesktop().getTopMostActivities().get(0).getClassName();
						if (name.compareTo("com.galtalor.apps.applications.ShowApplicationsActivity") == 0)
						{
							mOptionsMenu.findItem(R.id.main_options_menu_homescreen_add_widgets).setVisible(false);
							mOptionsMenu.findItem(R.id.main_options_menu_close_all_panels).setVisible(false);
							mOptionsMenu.findItem(R.id.main_options_menu_about).setVisible(true);
						}
						else
						{
							mOptionsMenu.findItem(R.id.main_options_menu_about).setVisible(false);
							mOptionsMenu.findItem(R.id.main_options_menu_close_all_panels).setVisible(false);
							mOptionsMenu.findItem(R.id.main_options_menu_homescreen_add_widgets).setVisible(true);
						}
					}
					
				}
				else
				{
					mOptionsMenu.findItem(R.id.main_options_menu_homescreen_add_widgets).setVisible(false);
					mOptionsMenu.findItem(R.id.main_options_menu_about).setVisible(true);
					mOptionsMenu.findItem(R.id.main_options_menu_close_all_panels).setVisible(true);
				}
			}
			catch (OutOfMemoryError oome)
			{
				Stabilizer.getInstance().memoryError(oome);
			}
			catch (Throwable t)
			{
				Stabilizer.getInstance().report(t);
			}
		}
	}
	
	/*****************************
	 * Custom Options Menu Items *
	 *****************************/
	
	private void closeAllPanels()
	{
		final MainLayout mainLayout = mMain.getLayout();
		
		// Runs at once, while the rest is posted to the message handler and runs after the current
		// event has been handled.
		mainLayout.hideStackToolbar();
		
		mMain.messageHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Butterfly lock is released before the panels are closed.
				if (mainLayout.isButterflyLocked())
				{
					mainLayout.uncheckButterflyButton();
				}
				
				// Each returned intent gets its own CloseActivitySequence, run synchronously in
				// list order; a null list means nothing is closed.
				ArrayList<ClaystoneIntent> intentList = mMain.getDesktop().closeAllPanels();
				
				if (intentList != null)
				{
					int count = intentList.size();
					
					for (int i = 0; i < count; ++i)
					{
						CloseActivitySequence closeSequence = new CloseActivitySequence();
						
						closeSequence.set(intentList.get(i));
						
						closeSequence.run();
					}
				}
			}
		});
	}
	
	/**
	 * Flags every topmost activity the local activity manager still resolves, skipping IDs that
	 * return null; the cast requires each to be a BaseActivity.
	 */
	private void addHomeScreenWidgets()
	{
		ArrayList<ClaystoneIntent> topMostActivities = mMain.getDesktop().getTopMostActivities();
		
		int size = topMostActivities.size();
		
		for (int i = 0; i < size; ++i)
		{
			ClaystoneIntent claystoneIntent = topMostActivities.get(i);
			
			String activityId = claystoneIntent.getActivityId();
			
			BaseActivity baseActivity = (BaseActivity) mMain.getLocalActivityManager().getActivity(activityId);
			
			if (baseActivity != null)
			{
				baseActivity.setAddHomeScreenWidgetSelected();
			}
		}
	}
	
}
