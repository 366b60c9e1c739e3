/*
 * Lists every home-screen app except this one, lets the user pick one, and saves its package and
 * class names in the default shared preferences. onCreate loads the list and binds it to the
 * adapter. It then either checks the saved launcher's row or flags the system's current default so
 * its row gets a label. A row click saves the choice through processSelection, may start
 * ClayActivity, and finishes. Back is refused until a choice is made or a saved one still matches
 * a listed app.
 */
package com.galtalor.obsidian.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galtalor.R;
import com.galtalor.obsidian.util.Installation;
import com.galtalor.obsidian.util.Util;

import java.util.ArrayList;
import java.util.List;

public class ChooseLauncherActivity extends ClayOptionsMenuActivity
{

    /**
     * Started by explicit class name in processSelection when the launchClaystone extra was true.
     */
    private static final String CLAYACTIVITY_CLASS = "com.galtalor.obsidian.ClayActivity";
    /**
     * False unless the starting intent carries the "launchClaystone" extra set to true.
     */
    private boolean mLaunchClaystone;
    private ListView mListView;
    /**
     * Set after a row click so onBackPressed no longer blocks leaving.
     */
    private boolean mProcessed;
    private ArrayList<LauncherVo> mLaunchers;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.choose_launcher_activity);

        try
        {
            final Bundle extras;

            extras = getIntent().getExtras();

            if (extras != null)
            {
                mLaunchClaystone = extras.getBoolean("launchClaystone");
            }

            // Must run before the adapter and getLauncherPreference, which both read mLaunchers.
            loadLaunchers();
            mListView = (ListView)findViewById(R.id.list);
            mListView.setItemsCanFocus(false);

            mListView.setAdapter(new LauncherAdapter(this, mLaunchers));

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id)
                {
                    // The choice is saved, and ClayActivity possibly started, before this activity
                    // finishes.
                    processSelection(position);
                    mProcessed = true;
                    ChooseLauncherActivity.this.finish();
                }

            });

            // A saved launcher wins. Only when none matches is the system default flagged, which
            // getView shows as a label rather than a checked row.
            int launcherIndex = getLauncherPreference();

            if (launcherIndex != -1)
            {
                mListView.setItemChecked(launcherIndex, true);
            }
            else
            {
                ResolveInfo launcher = Installation.findDefaultLauncher(this);

                if (launcher != null)
                {
                    for (int i = 0; i < mLaunchers.size(); i++)
                    {
                        // Both package and class must match, since one package can offer several
                        // home activities.
                        if (TextUtils.equals(mLaunchers.get(i).packageName, launcher.activityInfo.packageName)
                                && TextUtils.equals(mLaunchers.get(i).className, launcher.activityInfo.name))
                        {
                            mLaunchers.get(i).userDefault = true;
                        }
                    }
                }
            }

        }
        catch (Throwable e)
        {
            Util.logE("ChooseLauncherActivity.onCreate :: Exception " + e.getMessage());
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back shows a warning instead of leaving while nothing was picked this session and no
        // saved launcher matches the list.
        if (!mProcessed && getLauncherPreference() == -1)
        {
            Toast.makeText(this, getString(R.string.choose_launcher_warning), Toast.LENGTH_SHORT).show();
        }
        else
        {
            super.onBackPressed();
        }
    }

    private void loadLaunchers()
    {
        try
        {
            // Created before the query, so even when the query fails the later code sees an empty
            // list rather than null.
            mLaunchers = new ArrayList<ChooseLauncherActivity.LauncherVo>();

            // use an intent with HOME to get a list of all home apps
            final Intent homeIntent = new Intent(Intent.ACTION_MAIN, null);
            // Querying activities for ACTION_MAIN with CATEGORY_HOME returns every installed
            // home-screen app.
            homeIntent.addCategory(Intent.CATEGORY_HOME);

            // now get all activity's that listen to the HOME intent
            final List<ResolveInfo> homeApplications = getPackageManager().queryIntentActivities(homeIntent, 0);

            // we can now get the packagenames for each home app
            for (ResolveInfo info : homeApplications)
            {
                // skip this app itself
                if (!TextUtils.equals(info.activityInfo.packageName, getPackageName()))
                {
                    // Each entry stores its label and icon from the package manager.
                    mLaunchers.add(new LauncherVo(info.activityInfo.packageName, info.activityInfo.name, info
                            .loadLabel(getPackageManager()).toString(), info.loadIcon(getPackageManager()), false));
                }
            }

        }
        catch (Throwable e)
        {
            // On failure the list keeps whatever entries were added before the error.
            Util.logE("ChooseLauncherActivity.loadLaunchers :: Exception " + e.getMessage());
        }

    }

    /**
     * Position -1 skips saving. commit writes synchronously, so the values are stored before the
     * activity finishes.
     */
    private void processSelection(int position)
    {
        if (position != -1)
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            LauncherVo launcher = mLaunchers.get(position);

            if (launcher != null)
            {
                final SharedPreferences.Editor editor = preferences.edit();
                editor.putString(getString(R.string.launcherPackageName), launcher.packageName);
                editor.putString(getString(R.string.launcherClassName), launcher.className);
                editor.commit();
            }
        }

        // ClayActivity starts whether or not a selection was saved, as long as the extra asked for
        // it.
        if (mLaunchClaystone)
        {
            Intent intent = new Intent();
            intent.setClassName(getPackageName(), CLAYACTIVITY_CLASS);
            startActivity(intent);
        }
    }

    /**
     * Returns the index of the saved launcher, matched by package and class name. Returns -1 when either
     * key is empty or the saved class is no longer listed.
     */
    private int getLauncherPreference()
    {
        SharedPreferences preferences;
        String launcherPackage;
        String launcherClass;
        int result = -1;

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        launcherPackage = preferences.getString(getString(R.string.launcherPackageName), "");
        launcherClass = preferences.getString(getString(R.string.launcherClassName), "");

        if (TextUtils.isEmpty(launcherPackage) == false && TextUtils.isEmpty(launcherClass) == false)
        {
            // The first matching row wins.
            for (int i = 0; i < mLaunchers.size(); i++)
            {
                if (TextUtils.equals(mLaunchers.get(i).packageName, launcherPackage)
                        && TextUtils.equals(mLaunchers.get(i).className, launcherClass))
                {
                    result = i;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Passes resource id 0 to ArrayAdapter because getView inflates its own row layout.
     */
    private class LauncherAdapter extends ArrayAdapter<LauncherVo>
    {
        protected ArrayList<LauncherVo> mData;

        public LauncherAdapter(Context context, ArrayList<LauncherVo> objects)
        {
            super(context, 0, objects);
            mData = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;
            LayoutInflater inflater = (LayoutInflater)ChooseLauncherActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LauncherVo launcher;
            ImageView image;
            TextView title;

            // first check to see if a view was passed to us
            if (view == null)
            {
                // if one wasn't passed, then inflate it
                view = inflater.inflate(R.layout.choose_launcher_item, null);
            }

            launcher = mData.get(position);
            image = (ImageView)view.findViewById(R.id.image);
            title = (TextView)view.findViewById(R.id.title);

            if (launcher != null)
            {
                if (image != null)
                {
                    image.setImageDrawable(launcher.icon);
                }

                // Only the current default gets the suffix. Other titles still end with a trailing
                // space from the concatenation.
                String userDefaultStr = "";
                
                if (launcher.userDefault)
                {
                    userDefaultStr = getResources().getString(R.string.choose_launcher_activity_current_launcher);
                }

                if (title != null)
                {
                    title.setText(launcher.title + " " + userDefaultStr);
                }
            }

            return view;
        }
    }

    /**
     * Holds one home app's identity and display data. userDefault is set only in onCreate for the
     * system default's row.
     */
    private final class LauncherVo
    {
        public String packageName;
        public String className;
        public String title;
        public Drawable icon;
        public boolean userDefault;
        
        public LauncherVo(String packageName, String className, String title, Drawable icon, boolean userDefault)
        {
            this.packageName = packageName;
            this.className = className;
            this.title = title;
            this.icon = icon;
            this.userDefault = userDefault;
        }
    };
}
