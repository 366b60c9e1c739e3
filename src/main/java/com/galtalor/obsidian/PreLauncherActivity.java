/*
 * Entry screen that decides whether to show ClayActivity or a third-party home app, whose package
 * and class it keeps in default shared preferences. onCreate starts ClayActivity when a launcher
 * is stored and otherwise opens LauncherPickerDialog. The dialog lists the other home activities,
 * saves the tapped one through setLauncher, and on dismiss calls onLauncherPickerClose to start
 * one of the two. Later home presses arrive as ACTION_MAIN intents in onNewIntent, where
 * mHomeButtonOption chooses between toggling by the previous task and toggling by double tap.
 */
package com.galtalor.obsidian;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galtalor.R;
import com.galtalor.obsidian.util.Util;

import java.util.ArrayList;
import java.util.List;

public class PreLauncherActivity extends Activity
{
	/**
	 * Compared with the class name of the top activity in the second running task, so it must
	 * match ClayActivity's full class name.
	 */
	private static final String CLAYACTIVITY_CLASS = "com.galtalor.obsidian.ClayActivity";
	private static final String PRELAUNCHER_ACTIVITY_CLASS = "com.galtalor.obsidian.PreLauncherActivity";

	/**
	 * Empty strings stand for "not chosen"; launcherChosen requires both to be non-empty.
	 */
	private String mLauncherPackage;
	private String mLauncherClass;
	private SharedPreferences mPreferences = null;
	/**
	 * True while no tap is pending; doubleTapHandler sets it false for the 500 ms window after a
	 * first tap.
	 */
	private boolean mFirstTap = true;
	private Handler mHandler;
	/**
	 * Kept so that a second tap can cancel the pending single-tap action.
	 */
	private Runnable mSingleTapTask;

	// How to handle home button clicks:
	// 0=Launch claystone, return to third party launcher on second click
	// 1=Launch third party launcher, return to claystone on second click
	// 2=Double tap
	private int mHomeButtonOption = 2;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Check if application is debuggable or not.
		Util.debuggable(Util.manifestDebuggable(this));

		super.onCreate(savedInstanceState);

		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		// get third party launcher parameters from preferences and
		// store them in member variables, if they exist
		mLauncherPackage = mPreferences.getString(getString(R.string.launcherPackageName), "");
		mLauncherClass = mPreferences.getString(getString(R.string.launcherClassName), "");

		mHandler = new Handler();

		// Check if the launcher has been selected or not.
		if (!this.launcherChosen())
		{
			LauncherPickerDialog pickDialog = new LauncherPickerDialog(this, false);
			pickDialog.show();
		}
		else
		{
			launchClaystone();
		}
	}

	public void onLauncherPickerClose(boolean bLaunchAfter)
	{
		// Starts the third-party launcher only when one is stored and the dialog was opened to
		// launch it. Otherwise, including when the dialog closes without a choice, ClayActivity
		// starts.
		if (launcherChosen() && bLaunchAfter)
		{
			// called after the dialog closes to launch the
			// third party launcher, if it was selected
			this.launchLauncher();
		}
		else
		{
			launchClaystone();
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		try
		{
			// This is how it can tell if launched by HOME button or not
			if (Intent.ACTION_MAIN.equals(intent.getAction()))
			{
				switch (mHomeButtonOption)
				{
					case 0:
					{
						// Option 0: ClayActivity comes up unless it or this activity already heads
						// the previous task, in which case the third-party launcher starts.
						if (!isClaystoneMostRecent())
						{
							launchClaystone();
						}
						else
						{
							launchLauncher();
						}
						break;
					}

					case 1:
					{
						// Option 1 is the mirror: the third-party launcher first, and ClayActivity
						// when the launcher already heads the previous task.
						if (!isLauncherMostRecent())
						{
							launchLauncher();
						}
						else
						{
							launchClaystone();
						}
						break;
					}

					case 2:
					{
						doubleTapHandler();
						break;
					}

					default:
						break;
				}
			}
		}
		catch (Throwable t)
		{
			Util.logE("PreLauncherActivity.onNewIntent :: " + t.getMessage());
		}
	}

	public void launchClaystone()
	{
		try
		{
			Intent intent = new Intent();
			// Starts ClayActivity by its explicit class name within this package; failures are
			// logged, not thrown.
			intent.setClassName(getPackageName(), CLAYACTIVITY_CLASS);
			startActivity(intent);
		}
		catch (Throwable t)
		{
			Util.logE("PreLauncherActivity.launchClaystone : Exception " + t.getMessage());
		}
	}

	private boolean isClaystoneMostRecent()
	{
		try
		{
			ActivityManager am = (ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE);
			// Asks for two tasks, where index 1 is the task behind the current one. With fewer
			// than two tasks, get(1) throws and the method returns false.
			List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(2);
			ActivityManager.RunningTaskInfo rt = taskInfo.get(1);
			String topActivityClassName = rt.topActivity.getClassName();
			Util.logPM("PreLauncherActivity.isClaystoneMostRecent : Second running task: " + topActivityClassName);

			// Return true if the most recent activity is either of ClayActivity or the PreLauncherActivity.
			return TextUtils.equals(topActivityClassName, CLAYACTIVITY_CLASS)
				|| TextUtils.equals(topActivityClassName, PRELAUNCHER_ACTIVITY_CLASS);
		}
		catch (Throwable t)
		{
			Util.logE("PreLauncherActivity.isClaystoneMostRecent :: Exception " + t.getMessage());
		}

		return false;
	}

	private boolean isLauncherMostRecent()
	{
		try
		{
			ActivityManager am = (ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(2);
			ActivityManager.RunningTaskInfo rt = taskInfo.get(1);
			String topActivityClassName = rt.topActivity.getClassName();
			Util.logPM("PreLauncherActivity.isLauncherMostRecent : Second running task: " + topActivityClassName);

			// Rereads the stored launcher from preferences and requires both the package and the
			// class of that task's top activity to match.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// Both the package and the class name are compared.
			String packageName = prefs.getString(getString(R.string.launcherPackageName), "");
			String className = prefs.getString(getString(R.string.launcherClassName), "");

			// Return true if the most recent task is the launcher stored in the preferences.
			if (TextUtils.equals(rt.topActivity.getPackageName(), packageName)
				&& TextUtils.equals(topActivityClassName, className))
			{
				return true;
			}
		}
		catch (Throwable t)
		{
			Util.logE("PreLauncherActivity.isLauncherMostRecent :: Exception " + t.getMessage());
		}

		return false;
	}

	private void doubleTapHandler()
	{
		Runnable singleTapTask = new Runnable()
		{
			@Override
			public void run()
			{
				// Reset first, so the next home press starts a new tap window even if launching
				// fails.
				mFirstTap = true;

				try
				{
					if (isClaystoneMostRecent())
					{
						launchLauncher();
					}
					else
					{
						launchClaystone();
					}
				}
				catch (Throwable t)
				{
					Util.logE("PreLauncherActivity.doubleTapHandler :: Exception " + t.getMessage());
				}
			}
		};

		// Example: a tap at 0 ms posts the single-tap task and clears mFirstTap, and a second tap
		// at 300 ms cancels it and starts the third-party launcher. With no second tap, the task
		// runs at 500 ms and toggles: it starts the third-party launcher if ClayActivity heads the
		// previous task, and ClayActivity otherwise.
		if (mFirstTap)
		{
			mSingleTapTask = singleTapTask;
			mHandler.postDelayed(singleTapTask, 500); // wait for at most half a second for a second tap
			mFirstTap = false;
		}
		else
		{
			// the second tap registered within 500 ms, launch 3rd party launcher
			Util.logPM("PreLauncherActivity.doubleTapHandler: DOUBLE-TAP registered, launching 3rd party launcher if chosen.");
			mHandler.removeCallbacks(mSingleTapTask);
			mFirstTap = true;
			launchLauncher();
		}
	}

	public boolean launcherChosen()
	{
		// Both package and class are needed for the explicit intent in launchLauncher.
		return (!(TextUtils.isEmpty(mLauncherPackage) || TextUtils.isEmpty(mLauncherClass)));
	}

	private void setLauncher(LauncherVO launcher)
	{
		SharedPreferences.Editor editor = mPreferences.edit();

		mLauncherPackage = launcher.packageName;
		mLauncherClass = launcher.className;

		editor.putString(getString(R.string.launcherPackageName), mLauncherPackage);
		editor.putString(getString(R.string.launcherClassName), mLauncherClass);
		// commit() writes synchronously, so isLauncherMostRecent, which rereads preferences, sees
		// the new choice at once.
		editor.commit();
	}

	public void launchLauncher()
	{
		// start the third party activity if a selection has been made in the chooser dialog,
		// otherwise launch the chooser dialog
		if (launcherChosen())
		{
			Intent intent = new Intent();
			intent.setClassName(mLauncherPackage, mLauncherClass);
			startActivity(intent);
		}
		else
		{
			LauncherPickerDialog pickDialog = new LauncherPickerDialog(this, true);
			pickDialog.show();
		}
	}

	private final class LauncherVO
	{
		public final String packageName;
		public final String className;
		public final String title;
		public final Drawable icon;

		public LauncherVO(String packageName, String className, String title, Drawable icon)
		{
			this.packageName = packageName;
			this.className = className;
			this.title = title;
			this.icon = icon;
		}
	}

	private class LauncherAdapter extends ArrayAdapter<LauncherVO>
	{
		protected ArrayList<LauncherVO> mData;

		public LauncherAdapter(Context context, ArrayList<LauncherVO> data)
		{
			// Resource id 0 is passed because getView inflates its own row layout; mData is the
			// same list the base adapter holds.
			super(context, 0, data);
			mData = data;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			LayoutInflater inflater = (LayoutInflater)PreLauncherActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Recycled rows are reused, and only their icon and title are rewritten.
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.prelauncher_dialog_item, null);
			}

			LauncherVO launcher = mData.get(position);

			ImageView image = (ImageView)convertView.findViewById(R.id.image);
			TextView title = (TextView)convertView.findViewById(R.id.title);

			if (launcher != null)
			{
				if (image != null)
				{
					image.setImageDrawable(launcher.icon);
				}

				if (title != null)
				{
					title.setText(launcher.title);
				}
			}

			return convertView;
		}
	}

	private class LauncherPickerDialog extends Dialog
	{
		private final PreLauncherActivity mContext;
		private boolean mLaunchAfter;

		public LauncherPickerDialog(PreLauncherActivity context, boolean bLaunchAfter)
		{
			super(context);

			this.mContext = context;
			this.mLaunchAfter = bLaunchAfter;
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);

			setContentView(R.layout.prelauncher_dialog);

			try
			{
				final ArrayList<LauncherVO> launchers = new ArrayList<LauncherVO>();
				LauncherVO launcher;
				Intent homeIntent = new Intent(Intent.ACTION_MAIN, null);
				homeIntent.addCategory(Intent.CATEGORY_HOME);
				// Collects every activity answering the HOME category; those in this package are
				// skipped so the app cannot pick itself.
				List<ResolveInfo> homeApplications = mContext.getPackageManager().queryIntentActivities(homeIntent, 0);

				for (ResolveInfo info : homeApplications)
				{
					if (!TextUtils.equals(info.activityInfo.packageName, mContext.getPackageName()))
					{
						launcher = new LauncherVO(info.activityInfo.packageName,
												  info.activityInfo.name,
												  info.loadLabel(mContext.getPackageManager()).toString(),
												  info.loadIcon(mContext.getPackageManager()));
						launchers.add(launcher);
					}
				}

				ListView list = (ListView)findViewById(R.id.list);
				list.setAdapter(new LauncherAdapter(mContext, launchers));

				list.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						LauncherVO launcher = launchers.get(position);
						// Saving before dismiss means the dismiss callback already sees the new
						// launcher.
						PreLauncherActivity.this.setLauncher(launcher);

						LauncherPickerDialog.this.dismiss();
					}
				});

			}
			catch (Throwable t)
			{

			}
		}

		/**
		 * Every close goes through here, including a tap on a row. A close without a choice leaves
		 * launcherChosen false, so onLauncherPickerClose starts ClayActivity.
		 */
		@Override
		public void dismiss()
		{
			// passing cancelled at dismiss as the launcherChosen() method
			// will check if a launcher has been set previously if cancelled
			this.mContext.onLauncherPickerClose(mLaunchAfter);
			super.dismiss();
		}
	}
}
