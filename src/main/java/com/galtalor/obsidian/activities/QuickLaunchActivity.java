/*
 * Lets the user choose which launcher apps belong in the quick launch list and whether letters are
 * shown. A background AppLoaderTask fills mAppList with launcher activities. On the UI thread it
 * then sets the adapter and calls readFromPreferences to restore the checks. Taps, the letters
 * toggle and confirmed select all/none set mIsDirty. On back, writeToPreferences saves the checked
 * rows, and the caller's id is returned as the result.
 */
package com.galtalor.obsidian.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtalor.R;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.view.InertCheckBox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

public class QuickLaunchActivity extends ClayOptionsMenuActivity implements View.OnClickListener {

	/**
	 * Taken from the launching intent's "id" extra and echoed back unchanged in the result; it
	 * stays null when the intent has no extras.
	 */
	private String mActivityResultCallerId;

	private ListView mListView;
	/**
	 * Stays null until the loader's onPostExecute runs, so writeToPreferences treats it as the
	 * sign that the list is populated.
	 */
	private AppAdapter mAdapter = null;
	private InertCheckBox mShowLettersCheck;
	private RelativeLayout mLettersButton;
	private Button mAllButton;
	private Button mNoneButton;

	/**
	 * Separator between stored app records, read from a string resource; when reading, it is
	 * passed to String.split, so it is treated as a regular expression.
	 */
	private String mDelimiter;

	/**
	 * Filled by loadApplications and then handed to the adapter itself, so an index here is also
	 * the ListView position used for checks.
	 */
	private ArrayList<AppVo> mAppList = null;
	/**
	 * Only when this is true does a back press write anything to preferences.
	 */
	private boolean mIsDirty = false;

	// ||-----------------------------------------------------------------------------------------------------------------||

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// All setup is in one try block, so a failure is logged and every view after the failing
		// step stays unset.
		try {
			setContentView(R.layout.quicklaunch_activity);

			Intent intent = getIntent();
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				mActivityResultCallerId = bundle.getString("id");
			}

			mDelimiter = getString(R.string.quicklaunch_delimiter);

			mAppList = new ArrayList<AppVo>();

			AppLoaderTask loader = new AppLoaderTask();
			Util.executeOnThreadPool(loader);

			mListView = (ListView) findViewById(R.id.appList);
			mListView.setItemsCanFocus(false);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
					// The tap only marks the screen as changed; the checked state is read back
					// from mListView when saving.
					mIsDirty = true;
				}
			});

			mLettersButton = (RelativeLayout) findViewById(R.id.lettersLayout);
			mLettersButton.setOnClickListener(this);

			mAllButton = (Button) findViewById(R.id.selectAll);
			mAllButton.setOnClickListener(this);

			mNoneButton = (Button) findViewById(R.id.selectNone);
			mNoneButton.setOnClickListener(this);

			mShowLettersCheck = (InertCheckBox) findViewById(R.id.showLettersCheck);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// Defaults to checked when the preference has never been written.
			mShowLettersCheck.setChecked(prefs.getBoolean(getString(R.string.quickLaunchIndices), true));
		}
		catch (Throwable t) {
			Util.logE("QuickLaunchActivity.onCreate :: Exception " + t.getMessage());
		}
	}

	// ||-----------------------------------------------------------------------------------------------------------------||

	@Override
	public void onClick(View v) {
		try {
			if (v == mLettersButton) {
				// The whole row acts as the toggle, flipping the InertCheckBox inside it.
				mShowLettersCheck.setChecked(!mShowLettersCheck.isChecked());
				mIsDirty = true;
			}
			else if (v == mAllButton || v == mNoneButton) {
				processSelectAllNone(v);
			}
		}
		catch (Throwable t) {
			Util.logE("QuickLaunchActivity.onClick :: Exception " + t.getMessage());
		}
	}

	// ||-----------------------------------------------------------------------------------------------------------------||

	@Override
	public void onBackPressed() {
		// An unchanged screen skips the write, but the result is still RESULT_OK.
		if (mIsDirty) {
			writeToPreferences();
		}

		Bundle b = new Bundle();
		b.putString("id", mActivityResultCallerId);

		Intent intent = new Intent();
		intent.putExtras(b);
		setResult(RESULT_OK, intent);
		super.onBackPressed();
	}

	// ||-----------------------------------------------------------------------------------------------------------------||

	/**
	 * Reads from the shared preferences the users currently set QuickLaunch packages and updates the listview to check them
	 */
	private void readFromPreferences() {

		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

			String key = getString(R.string.quicklaunch_applist_key);
			// A missing key means nothing was ever saved, so every loaded app starts checked.
			if (!prefs.contains(key)) {
				for (int i = 0; i < mAppList.size(); i++) {
					mListView.setItemChecked(i, true);
				}
				return;
			}

			String raw = prefs.getString(key, "");
			// Each record becomes an AppVo that is matched only by package and class name, so a
			// changed title or icon still finds its row; saved apps that are no longer installed
			// are not in mAppList and are skipped.
			String[] apps = raw.split(mDelimiter);
			for (int i = 0; i < apps.length; i++) {
				AppVo vo = new AppVo(apps[i]);
				if (mAppList.contains(vo)) {
					int syncIndex = mAppList.indexOf(vo);
					mListView.setItemChecked(syncIndex, true);
				}
			}
		}
		catch (Throwable t) {
			Util.logE("QuickLaunchActivity.readFromPreferences() :: Exception:" + t.toString());
		}
	}

	// ||-----------------------------------------------------------------------------------------------------------------||

	/**
	 * Writes the current listview checked quick launch packages to SharedPreferences
	 */
	private void writeToPreferences() {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = prefs.edit();
			// Each checked app appends "package|class|title|iconId" followed by the delimiter.
			// With nothing checked, an empty string is stored; the key then exists, so the next
			// read does not fall back to all checked.
			String value = "";

			// Until the loader has finished there is no adapter, so the saved app list is kept.
			for (int i = 0; mAdapter != null && i < mAppList.size(); i++) {
				if (mListView.isItemChecked(i)) {
					AppVo vo = mAppList.get(i);
					value += vo.packageName + "|" + vo.className + "|" + vo.title + "|" + vo.iconId + mDelimiter;
				}
			}

			// The letters setting is saved even if the loader has not finished.
			editor.putBoolean(getString(R.string.quickLaunchIndices), mShowLettersCheck.isChecked());
			if (mAdapter != null) {
				editor.putString(getString(R.string.quicklaunch_applist_key), value);
			}
			editor.commit();
		}
		catch (Throwable t) {
			Util.logE("QuickLaunchActivity.writeToPreferences() :: Exception:" + t.toString());
		}
	}

	// ||-----------------------------------------------------------------------------------------------------------------||

	/**
	 * Used to handle selecting all or none of the application
	 * 
	 * @param v The view that invoked this method
	 */
	private void processSelectAllNone(View v) {
		// Any view other than the All button means none.
		final boolean checkAll = v == mAllButton;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alertbox = new AlertDialog.Builder(QuickLaunchActivity.this);
				alertbox.setTitle(checkAll ? getString(R.string.customize_quicklaunch_all) : getString(R.string.customize_quicklaunch_none));
				alertbox.setMessage(getString(R.string.customize_quicklaunch_warning));

				alertbox.setPositiveButton(getString(R.string.main_yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						for (int i = 0; i < mAppList.size(); i++) {
							mListView.setItemChecked(i, checkAll);
						}
						// The letters checkbox follows the same all-or-none choice as the app
						// rows.
						mShowLettersCheck.setChecked(checkAll);
						mIsDirty = true;
						dialog.cancel();
					}
				});
				alertbox.setNegativeButton(getResources().getString(R.string.main_no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				alertbox.show();
			}
		});
	}

	// ||-----------------------------------------------------------------------------------------------------------------||

	private class AppLoaderTask extends AsyncTask<Void, Void, Void> {
		public AppLoaderTask() {
			super();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Skips the package query entirely if the task was cancelled before it started.
			if (!isCancelled()) {
				loadApplications(); // sets mAppList.
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs on the UI thread after the list is complete. readFromPreferences must come
			// after setAdapter, because the positions it checks exist only once the adapter is
			// attached.
			mAdapter = new AppAdapter(QuickLaunchActivity.this, mAppList); // uses mAppList;
			mListView.setAdapter(mAdapter);
			readFromPreferences();
		}

		// ||-----------------------------------------------------------------------------------------------------------------||

		/**
		 * queries for all installed apps on the launcher and populates the mAppList
		 */
		private void loadApplications() {
			try {
				PackageManager packageManager = getPackageManager();
				if (packageManager != null) {
					Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
					mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					List<ResolveInfo> apps = packageManager.queryIntentActivities(mainIntent, 0);
					if (apps != null) {
						// Sorting by display label makes the list, and so the saved record order,
						// alphabetical.
						Collections.sort(apps, new ResolveInfo.DisplayNameComparator(packageManager));

						for (int i = 0, count = apps.size(); i < count && !isCancelled(); i++) {
							ResolveInfo info = apps.get(i);
							String packageName = info.activityInfo.applicationInfo.packageName;
							// filter out claystone apps from launcher
							if (packageName != null && packageName.contains("com.galtalor")) {
								continue;
							}

							// iconId is the icon's resource id within that app's package, and it
							// is what gets persisted; the Drawable is loaded now for display only.
							mAppList.add(new AppVo(info.activityInfo.packageName, info.activityInfo.name, info.loadLabel(getPackageManager())
								.toString(), info.activityInfo.applicationInfo.icon, info.loadIcon(getPackageManager())));
						}
					}
				}
			}
			catch (Throwable t) {
				/* ignore */
			}
		}
	}

	// ||-----------------------------------------------------------------------------------------------------------------||

	private final class AppVo {
		/**
		 * Package and class name identify the entry; title and iconId are only carried into the
		 * saved record.
		 */
		public String packageName, className, title;
		public int iconId;
		public Drawable icon;

		public AppVo(String p, String c, String t, int r, Drawable d) {
			packageName = p;
			className = c;
			title = t;
			iconId = r;
			icon = d;
		}

		/** @param string is in pkg|class|title|int pattern */
		public AppVo(String string) {
			// StringTokenizer skips empty tokens, so "p||t|5" gives className "t" and title "5". A
			// missing token throws and is swallowed, which leaves that field and all later ones
			// null or 0.
			try {
				StringTokenizer st = new StringTokenizer(string, "|");
				packageName = st.nextToken();
				className = st.nextToken();
				title = st.nextToken();
				String s = st.nextToken();
				iconId = Util.parseInteger(s);
			}
			catch (Throwable t) {
				/* do nothing; end of iteration */
			}
		}

		@Override
		public boolean equals(Object o) {
			// Only package and class name are compared, which is what contains and indexOf in
			// readFromPreferences rely on.
			AppVo other = (AppVo) o;
			return (o != null && TextUtils.equals(other.packageName, packageName) && TextUtils.equals(other.className, className));
		}
	}

	// ||-----------------------------------------------------------------------------------------------------------------||

	private class AppAdapter extends ArrayAdapter<AppVo> {

		protected ArrayList<AppVo> mData;

		public AppAdapter(Context c, ArrayList<AppVo> data) {
			// Passing mAppList itself means the adapter shows whatever the loader added; the
			// resource id of 0 is never used because getView builds each row.
			super(c, 0, data);
			mData = data;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Rows are reused when the ListView offers one, so each field is reset every time
			// below.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.quicklaunch_item, null);
			}

			AppVo app = mData.get(position);

			ImageView image = (ImageView) convertView.findViewById(R.id.image);
			TextView title = (TextView) convertView.findViewById(R.id.title);
			if (app != null) {
				if (image != null) {
					image.setImageDrawable(app.icon);
				}
				if (title != null) {
					title.setText(app.title);
				}
			}
			return convertView;
		}
	}

	// ||-----------------------------------------------------------------------------------------------------------------||

}
