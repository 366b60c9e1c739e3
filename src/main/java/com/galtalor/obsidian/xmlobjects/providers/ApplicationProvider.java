/*
 * Lists launcher activities as ApplicationIntent children, with IndexIntent letter headers between
 * them when enabled. loadContent, refreshContent, a quick-launch result and a package added or
 * removed each call doLoad, which starts an AppsLoaderTask on the thread pool. The task queries
 * and filters off the main thread, then hands its list to onProviderLoaded, which clears the old
 * children before adding the new ones. The task reads appType, the default SharedPreferences and
 * the activity through the parent provider when it runs, so a changed choice shows on the next
 * load.
 */
package com.galtalor.obsidian.xmlobjects.providers;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.galtalor.R;
import com.galtalor.obsidian.activities.QuickLaunchActivity;
import com.galtalor.obsidian.core.Attrs;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.ClayParams;
import com.galtalor.obsidian.xmlobjects.intents.ApplicationIntent;
import com.galtalor.obsidian.xmlobjects.intents.IndexIntent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Installed applications by appType: 0 the launcher activities of all packages, 1 those of
 * user-installed packages, 2 those of the recent tasks, most recent first. For the first two, the
 * apps chosen in QuickLaunchActivity restrict the list, and letters (IndexIntent) go between the
 * apps while quickLaunchIndices is on. Claystone's own packages are left out, as in
 * QuickLaunchActivity.
 */
public class ApplicationProvider extends ClayProvider {

	public ApplicationProvider(Context context, ClayParams params, ConstructorVo ctorVo, Integer line) throws Exception {
		super(context, params, ctorVo, line);
	}

	/**
	 * Compared below with recentApps and myApps; any other value takes the all-apps path, with no
	 * system-app filter.
	 */
	public int appType() {
		return intParam(Attrs.param.appType);
	}

	@Override
	public void loadContent() {
		super.loadContent();
		doLoad();
	}

	@Override
	public void refreshContent() {
		super.refreshContent();
		doLoad();
	}

	@Override
	public Boolean refreshable() {
		// Always true; each refresh runs a full reload through doLoad.
		return new Boolean(true);
	}

	/**
	 * The recent tasks keep their own order: they take no choice and no letters.
	 */
	@Override
	public Boolean customizable() {
		// For the recent type this gives null rather than Boolean false; every other type gives
		// true.
		return appType() != Attrs.appType.recentApps ? new Boolean(true) : null;
	}

	/**
	 * Opens the quick-launch choice; its result reloads the stack.
	 */
	@Override
	public void touch() {
		try {
			Intent i = new Intent();
			i.setClass(activity(), QuickLaunchActivity.class);
			// The provider's id goes along as the "id" extra; the result comes back under request
			// code 16309.
			i.putExtra("id", id());
			activity().startActivityForResult(i, 16309);
		} catch (Throwable t) {
			// A failure to start the activity is only logged, so the touch has no visible effect.
			Util.logE("ApplicationProvider.touch :: Exception : " + t.getMessage());
		}
	}

	@Override
	public void activityForResult(Intent data) {
		// The data is not read: the load takes the chosen apps from the default preferences.
		doLoad();
	}

	@Override
	public void onApplicationChanged(Context context, Intent intent, String packageName) {
		super.onApplicationChanged(context, intent, packageName);
		// Only additions and removals reload; other package broadcasts reach only the superclass.
		if (TextUtils.equals(intent.getAction(), Intent.ACTION_PACKAGE_ADDED) || TextUtils.equals(intent.getAction(), Intent.ACTION_PACKAGE_REMOVED)) {
			doLoad();
		}
	}

	/**
	 * Each load lists all the apps of the type, so it replaces what the stack held; loads that
	 * overlap (a package replaced is removed, then added) end one after the other.
	 */
	@Override
	public synchronized void onProviderLoaded(ArrayList<ClayObject> results) {
		// Without this clear, each reload would append a second copy of every app to the stack.
		clearChildren();
		super.onProviderLoaded(results);
	}

	private void doLoad() {
		// A new task each time, since an AsyncTask can run only once.
		AppsLoaderTask task = new AppsLoaderTask();
		task.setOnProviderListener(this);
		Util.executeOnThreadPool(task);
	}

	private class AppsLoaderTask extends ClayProviderTask {
		@Override
		protected Void doInBackground(Void... params) {
			// A task cancelled before it starts reports nothing, not even an error, so the stack
			// keeps its children.
			if (isCancelled()) {
				return null;
			}
			mResults = new ArrayList<ClayObject>();
			try {
				ApplicationProvider parent = (ApplicationProvider) mListener;
				PackageManager pm = parent.activity().getPackageManager();
				Intent main = new Intent(Intent.ACTION_MAIN, null);
				main.addCategory(Intent.CATEGORY_LAUNCHER);
				List<ResolveInfo> apps = pm.queryIntentActivities(main, 0);
				// Sorted by display name before filtering, so the plain list and the letter groups
				// come out in name order; the recent path reorders later.
				Collections.sort(apps, new ResolveInfo.DisplayNameComparator(pm));

				boolean letters = false;
				Set<String> chosen = null;
				if (parent.appType() == Attrs.appType.recentApps) {
					apps = recent(parent, apps);
				} else {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(parent.activity());
					// Letter headers are on when the setting was never saved.
					letters = prefs.getBoolean(parent.activity().getString(R.string.quickLaunchIndices), true);
					String key = parent.activity().getString(R.string.quicklaunch_applist_key);
					// Nothing saved yet: every app shows. Saved entries are "pkg|class|title|iconId".
					if (prefs.contains(key)) {
						chosen = new HashSet<String>();
						// Only the package and class of each saved entry are kept, joined with "|"
						// as the match key used below; an entry with fewer than two parts is
						// dropped.
						for (String entry : prefs.getString(key, "").split(parent.activity().getString(R.string.quicklaunch_delimiter))) {
							String[] parts = entry.split("\\|");
							if (parts.length > 1) {
								chosen.add(parts[0] + "|" + parts[1]);
							}
						}
					}
				}

				String lastLetter = null;
				ConstructorVo ctorVo = parent.ctorVo();
				for (ResolveInfo info : apps) {
					String pkg = info.activityInfo.packageName;
					// An app counts as user-installed when its FLAG_SYSTEM bit is clear.
					boolean userApp = (info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
					// The recent path leaves chosen null and is not myApps, so there only the
					// package-name rule can skip an activity.
					if (pkg.contains("com.galtalor")
							|| (parent.appType() == Attrs.appType.myApps && !userApp)
							|| (chosen != null && !chosen.contains(pkg + "|" + info.activityInfo.name))) {
						continue;
					}
					String title = info.loadLabel(pm).toString();
					// Empty titles get no header. A header is added only when the upper-cased
					// first character differs from the last header's: titles Alpha, apple, Beta
					// give A before Alpha and B before Beta, and a digit or symbol first becomes
					// #.
					if (letters && title.length() > 0) {
						char c = Character.toUpperCase(title.charAt(0));
						String letter = Character.isLetter(c) ? String.valueOf(c) : "#";
						if (!letter.equals(lastLetter)) {
							IndexIntent index = new IndexIntent(mContext, new ClayParams(), ctorVo, -1);
							index.index(letter);
							mResults.add(index);
							lastLetter = letter;
						}
					}
					ApplicationIntent app = new ApplicationIntent(mContext, new ClayParams(), ctorVo, -1);
					app.title(title);
					app.packageName(pkg);
					app.className(info.activityInfo.name);
					// Package and class together, so two launcher activities of one package stay
					// distinct.
					app.intentId(pkg + "/" + info.activityInfo.name);
					app.iconId(String.valueOf(info.activityInfo.getIconResource()));
					app.userApp(userApp);
					mResults.add(app);
				}
			} catch (Throwable t) {
				// On any failure the partial list is dropped and only the error is reported.
				if (mListener != null) {
					mListener.onProviderError(t.getMessage());
				}
				return null;
			}
			if (mListener != null) {
				// Delivered from the background thread itself, not in onPostExecute, so
				// overlapping loads can reach onProviderLoaded at the same moment.
				mListener.onProviderLoaded(mResults);
			}
			return null;
		}

		/**
		 * The launcher activity of each recent task's package, most recent first, each package once.
		 */
		private List<ResolveInfo> recent(ApplicationProvider parent, List<ResolveInfo> apps) {
			// The first activity of each package in name order wins, so a package with several
			// launcher activities appears once.
			LinkedHashMap<String, ResolveInfo> byPackage = new LinkedHashMap<String, ResolveInfo>();
			for (ResolveInfo info : apps) {
				if (!byPackage.containsKey(info.activityInfo.packageName)) {
					byPackage.put(info.activityInfo.packageName, info);
				}
			}
			ActivityManager am = (ActivityManager) parent.activity().getSystemService(Context.ACTIVITY_SERVICE);
			// A queryLimit of 0 or less means no limit.
			int max = parent.queryLimit() > 0 ? parent.queryLimit() : Integer.MAX_VALUE;
			List<ResolveInfo> result = new ArrayList<ResolveInfo>();
			for (ActivityManager.RecentTaskInfo task : am.getRecentTasks(max, ActivityManager.RECENT_IGNORE_UNAVAILABLE)) {
				if (task.baseIntent != null && task.baseIntent.getComponent() != null) {
					// remove rather than get, so a package seen in several recent tasks is added
					// only at its first, most recent task; a package with no launcher activity, or
					// one already taken, gives null and is skipped.
					ResolveInfo info = byPackage.remove(task.baseIntent.getComponent().getPackageName());
					if (info != null) {
						result.add(info);
					}
				}
			}
			return result;
		}
	}
}
