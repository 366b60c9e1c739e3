/*
 * Queries the package manager on a background thread for activities that answer ACTION_MAIN with
 * CATEGORY_LAUNCHER and builds one ClaystoneIntent per match in the APPS stack. It then delivers
 * the list on the UI thread. The caller sets the listener before execute. A failure is logged, and
 * whatever was built by then is still delivered.
 */
package com.galtalor.apps.applications;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;

import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the installed launcher activities as ClaystoneIntents (type 102, started by package and
 * class name), sorted by title, and hands the list to the listener.
 */
public class LoadApplicationsTask extends AsyncTask<Void, Void, ArrayList<ClaystoneIntent>> {

	public interface OnApplicationsLoadedListener {
		public void onApplicationsLoaded(ArrayList<ClaystoneIntent> applist);
	}

	private final Context mContext;
	private OnApplicationsLoadedListener mListener;

	public LoadApplicationsTask(Context context) {
		mContext = context;
	}

	public void setOnApplicationsLoadedListener(OnApplicationsLoadedListener listener) {
		mListener = listener;
	}

	/**
	 * Runs on the worker thread. Any exception is logged and the list built so far is still
	 * returned, even if it is empty or unsorted, so the listener never receives null.
	 */
	@Override
	protected ArrayList<ClaystoneIntent> doInBackground(Void... params) {
		ArrayList<ClaystoneIntent> apps = new ArrayList<ClaystoneIntent>();
		try {
			PackageManager pm = mContext.getPackageManager();
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			List<ResolveInfo> infos = pm.queryIntentActivities(mainIntent, 0);
			for (ResolveInfo info : infos) {
				ActivityInfo activity = info.activityInfo;
				ClaystoneIntent app = new ClaystoneIntent();
				// String.valueOf turns the label into text, so the comparator below never meets a
				// null title.
				app.setTitle(String.valueOf(info.loadLabel(pm)));
				app.setPackageName(activity.packageName);
				app.setClassName(activity.name);
				app.setIconId(String.valueOf(info.getIconResource()));
				app.setStackId("APPS");
				app.setType(102);
				apps.add(app);
			}
			Collections.sort(apps, new Comparator<ClaystoneIntent>() {
				@Override
				public int compare(ClaystoneIntent a, ClaystoneIntent b) {
					return a.getTitle().compareToIgnoreCase(b.getTitle());
				}
			});
		} catch (Exception e) {
			Util.logE("LoadApplicationsTask.doInBackground - " + e.getMessage());
		}
		return apps;
	}

	/**
	 * Runs on the UI thread. If no listener was set by the time the task finished, the result is
	 * dropped.
	 */
	@Override
	protected void onPostExecute(ArrayList<ClaystoneIntent> apps) {
		if (mListener != null) {
			mListener.onApplicationsLoaded(apps);
		}
	}
}
