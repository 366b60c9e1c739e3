/*
 * Keeps the database's list of installed apps current and tells listeners when it changes.
 * initialize registers a receiver for package broadcasts and starts a first load through
 * LoadApplicationsTask. Each add or remove broadcast is saved and starts another load. When a load
 * finishes, onApplicationsLoaded writes the list to ClaystoneDatabaseHelper and passes the saved
 * broadcast to every registered listener. onDestroy unregisters the receiver.
 */
package com.galtalor.framework.main.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.galtalor.apps.applications.LoadApplicationsTask;
import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.util.ClaystoneDatabaseHelper;
import com.galtalor.framework.util.Stabilizer;
import com.galtalor.framework.util.Util;

import java.util.ArrayList;

public enum AppsManager implements LoadApplicationsTask.OnApplicationsLoadedListener {
	
	INSTANCE;
	
	public interface AppsManagerListener {
		public void onPackageChanged(Intent intent);
	}
	
	private ArrayList<AppsManagerListener> mListenerList;
	private BroadcastReceiver mApplicationsReceiver;
	private Intent mReceivedIntent = null;  // saving this because it is used later in the method, onApplicationsLoaded which is probably executing in a different thread
	
	public void initialize() {
		IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		packageFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		// Package broadcasts carry a package: URI as their data, so the filter must name that
		// scheme or it matches none of them.
		packageFilter.addDataScheme("package");
		mApplicationsReceiver = new ApplicationsIntentReceiver();
		MainActivity.getInstance().registerReceiver(mApplicationsReceiver, packageFilter);
		
		// setListener and removeListener need initialize to have run first, since the list is null
		// until here; it is created before the first load so the load callback can iterate it.
		mListenerList = new ArrayList<AppsManager.AppsManagerListener>();
		loadApplications();
	}
	
	public void onDestroy() {
		if (mApplicationsReceiver != null) {
			MainActivity.getInstance().unregisterReceiver(mApplicationsReceiver);
			mApplicationsReceiver = null;
		}
	}
	
	private void loadApplications() {
		LoadApplicationsTask loadApplicationsTask = new LoadApplicationsTask(MainActivity.getInstance());
		loadApplicationsTask.setOnApplicationsLoadedListener(this);
		loadApplicationsTask.execute();
	}
	
	@Override
	public void onApplicationsLoaded(ArrayList<ClaystoneIntent> applist) {
		try {
			ClaystoneDatabaseHelper claystoneDatabaseHelper = ClaystoneDatabaseHelper.getInstance();
			claystoneDatabaseHelper.setApplicationList(applist);
			Util.logPM("AppsManager.onApplicationsLoaded : AppList set in Database");
			
			// mReceivedIntent is the last package broadcast, or null on the initial load
			for (AppsManagerListener listener : mListenerList) {
				// Each listener runs in its own try, so one that throws is reported and the rest
				// are still notified.
				try {
					listener.onPackageChanged(mReceivedIntent);
				} catch (Throwable t) {
					Stabilizer.getInstance().report(t);
				}
			}
		} catch (OutOfMemoryError e) {  
	        Stabilizer.getInstance().memoryError(e);
	    } catch (Throwable t) {
			Stabilizer.getInstance().report(t);
		}
	}

	private class ApplicationsIntentReceiver extends BroadcastReceiver {

		@Override
		public void onReceive (Context context, Intent intent) {
			try {
				ClaystoneIntent ai = new ClaystoneIntent();
				
				String packageName = intent.getDataString();
				if (packageName != null) {
					// Strips the URI scheme, e.g. "package:com.example.app" becomes
					// "com.example.app".
					packageName = packageName.replace("package:", "");
					ai.setPackageName(packageName);
					ai.setType(102);
	
					// ACTION_PACKAGE_CHANGED passes the filter, but only added and removed
					// broadcasts reach this branch and trigger a reload.
					if (TextUtils.equals(intent.getAction(), Intent.ACTION_PACKAGE_REMOVED) ||
							TextUtils.equals(intent.getAction(), Intent.ACTION_PACKAGE_ADDED)) { // uninstall, install or package data cleared
						Util.logPM("AppsManager.ApplicationsIntentReceiver - " + intent.getAction() + " : " + packageName);
						Util.logDD("AppsManager.ApplicationsIntentReceiver - " + intent.getAction() + " : " + packageName);
						// A copy of the broadcast is kept for onApplicationsLoaded, which runs
						// later when the load task completes.
						mReceivedIntent = (Intent) intent.clone();
						Util.logDD("AppsManager.ApplicationsIntentReceiver - " + intent.getAction() + " : " + packageName + " - mReceivedIntent = " + mReceivedIntent);
						loadApplications();
						
						// EXTRA_DATA_REMOVED is true for a full uninstall and false when removal
						// is part of an update, so shortcuts are deleted only on a real uninstall.
						if (TextUtils.equals(intent.getAction(), Intent.ACTION_PACKAGE_REMOVED) &&
								intent.getBooleanExtra(Intent.EXTRA_DATA_REMOVED, false) == true) { // Uninstall and package data cleared
							ClaystoneDatabaseHelper claystoneDatabaseHelper = ClaystoneDatabaseHelper.getInstance();
							claystoneDatabaseHelper.removeShortcuts(ai);
						}
					}
				}
			} catch (OutOfMemoryError e) {
				Stabilizer.getInstance().memoryError(e);
			} catch (Throwable t) {
				Stabilizer.getInstance().report(t);
			}
		}
	}
	
	/**
	 * Null is ignored; adding the same listener twice means it is notified twice.
	 */
	public static void setListener(AppsManagerListener listener) {
		if (listener != null) {
			INSTANCE.mListenerList.add(listener);
		}
	}
	
	/**
	 * Removes only the first matching entry.
	 */
	public static void removeListener(AppsManagerListener listener) {
		if (listener != null) {
			INSTANCE.mListenerList.remove(listener);
		}
	}
}
