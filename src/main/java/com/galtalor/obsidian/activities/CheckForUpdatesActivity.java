/*
 * Checks a remote XML feed for a newer release and offers to open the right app store. onCreate
 * picks the feed URL from the debug flag and the store in BuildInfoVo, reads the installed version
 * name, and starts UpdateFeedLoaderTask on a thread pool. The task downloads the feed, and XmlUtil
 * hands parsed entries to onFeedItem. onFeedItem stores the entry's title as the new version and
 * its description as the feature list, then shows an error, a "no updates" message or a
 * three-button dialog. The version and feature fields are written by the loader task and later
 * read by the dialog on the UI thread.
 */
package com.galtalor.obsidian.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galtalor.R;
import com.galtalor.obsidian.ClayActivity;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.util.XmlUtil;
import com.galtalor.obsidian.xmlobjects.vos.BuildInfoVo;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class CheckForUpdatesActivity extends ClayOptionsMenuActivity
{
    /**
     * Base URLs only; onCreate may add a store suffix and always adds ".xml".
     */
    public static final String UPDATE_URL_RELEASE = "http://vendor.example/updater/app_version_check";
    public static final String UPDATE_URL_DEBUG = "http://vendor.example/updater/app_version_check_debug";

    /**
     * Read in onCreate to build the release URL and again in installMarketUpdates to pick the
     * store link.
     */
    private BuildInfoVo mBuildInfoVo;
    private String mUpdateUrl;
    /**
     * Installed version name; compared in onFeedItem and shown in the "what's new" description.
     */
    private String mCurrentVersionName;
    private String mNewVersionName;
    /**
     * Semicolon-separated feature list from the feed entry's description, split by
     * populateFeaturesList.
     */
    private String mNewFeatures;
    private ListView mFeaturesListView;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            // The first BuildInfoVo in the shared object graph of the running ClayActivity.
            mBuildInfoVo = (BuildInfoVo)ClayActivity.getInstance().objectGraph().findFirst(BuildInfoVo.class);
            
            // Debug builds use the debug feed whatever the store. Release builds with appStore() 0
            // get "..._amazon", and any other store gets the plain base.
            if (Util.debuggable())
            {
                mUpdateUrl = UPDATE_URL_DEBUG;
            }
            else
            {
                // app store 0 is the Amazon store
                mUpdateUrl = UPDATE_URL_RELEASE +  (mBuildInfoVo.appStore() == 0 ? "_amazon" : "");
            }
            
            mUpdateUrl += ".xml";
            
            // first obtain the current version of app
            mCurrentVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            
            // The network work runs off the UI thread. Results come back only through the task's
            // callbacks.
            UpdateFeedLoaderTask loader = new UpdateFeedLoaderTask();
            Util.executeOnThreadPool(loader);
            
        }
        catch (Throwable e)
        {
            // Every failure, including a failed package lookup, is only logged. Nothing calls
            // finish here, so the activity stays open with no feed requested.
            Util.logE("CheckForUpdatesActivity.onCreate :: Exception " + e.getMessage());
        }
    }

    /**
     * Only appStore() 1 opens the Google link; every other value, 0 included, opens the Amazon
     * link. The link is opened by whatever app handles ACTION_VIEW for it.
     */
    private void installMarketUpdates()
    {
        // app store 1 is the Google store
        boolean installFromGoogle = mBuildInfoVo.appStore() == 1;
        String googleStoreUrl = this.getString(R.string.android_market_link);
        String amazonStoreUrl = this.getString(R.string.amazon_appstore_link);
        String url = installFromGoogle ? googleStoreUrl : amazonStoreUrl;
        
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);        
    }
    
    /**
     * Called from the loader task, which may be off the UI thread, so the message and finish are
     * posted through runOnUiThread.
     */
    private void showError()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Util.showMessage(CheckForUpdatesActivity.this, CheckForUpdatesActivity.this.getString(R.string.updates_error));
                finish();
            }
        });
    }
    
    /**
     * Same posting pattern as showError. Used when the feed version is not strictly greater than
     * the installed one.
     */
    private void noUpdates()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Util.showMessage(CheckForUpdatesActivity.this, CheckForUpdatesActivity.this.getString(R.string.no_updates_available));
                finish();
            }
        });
    }
    
    /**
     * Posts a dialog with three choices: install now, show what's new in this activity, or cancel
     * and close.
     */
    private void updatesAvailable()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder alertbox = new AlertDialog.Builder(CheckForUpdatesActivity.this);
                alertbox.setIcon(getResources().getDrawable(R.drawable.claystone_logo));
                alertbox.setTitle(CheckForUpdatesActivity.this.getString(R.string.updates_available_title));

                // add a positive button to the alert box and assign a click listener
                alertbox.setPositiveButton(CheckForUpdatesActivity.this.getString(R.string.updates_install_now), new DialogInterface.OnClickListener()
                {
                    // click listener on the positive button
                    public void onClick(DialogInterface dialog, int which)
                    {
                        try
                        {
                            installMarketUpdates();
                            dialog.cancel();
                        }
                        catch (Throwable e)
                        {
                            Util.logE("AvailableUpdateActivity :: Exception : " + e.getMessage());
                        }
                        
                        // Runs even when installMarketUpdates throws, so the activity always
                        // closes after this button.
                        finish();
                    }
                });
                
                // add a neutral button to the alert box and assign a click listener
                alertbox.setNeutralButton(CheckForUpdatesActivity.this.getString(R.string.updates_whats_new), new DialogInterface.OnClickListener()
                {
                    // click listener on the neutral button
                    public void onClick(DialogInterface dialog, int which)
                    {
                        try
                        {
                            // This activity is reused for the details. The dialog is dismissed and
                            // the content view is swapped rather than a new activity being
                            // started.
                            dialog.cancel();
                            
                            final String description;
                            final TextView descriptionTextView;
                            final Button installButton;
                            final Button cancelButton;

                            CheckForUpdatesActivity.this.setContentView(R.layout.update_available_activity);

                            descriptionTextView = (TextView)findViewById(R.id.subtitle);
                            installButton = (Button)findViewById(R.id.installButton);
                            cancelButton = (Button)findViewById(R.id.cancelInstallButton);
                            mFeaturesListView = (ListView)findViewById(R.id.newFeaturesList);
                            
                            // The format string gets the installed version first and the feed
                            // version second.
                            description = String.format(CheckForUpdatesActivity.this.getString(R.string.updates_available_whatsnew_description), mCurrentVersionName, mNewVersionName);
                            descriptionTextView.setText(description);
                            
                            // Must follow the findViewById on mFeaturesListView above, because
                            // populateFeaturesList sets its adapter.
                            populateFeaturesList();
                            
                            installButton.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    installMarketUpdates();
                                    finish();
                                }
                            });
                            
                            cancelButton.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    finish();
                                }
                            });
                        }
                        catch (Throwable e)
                        {
                            Util.logE("AvailableUpdateActivity :: Exception : " + e.getMessage());
                        }
                    }
                });
                
                // add a negative button to the alert box and assign a click listener
                alertbox.setNegativeButton(CheckForUpdatesActivity.this.getString(R.string.main_cancel), new DialogInterface.OnClickListener()
                {
                    // click listener on the negative button
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // dismiss the dialog box and close
                        dialog.cancel();
                        finish();
                    }
                });

                alertbox.show();
            }
        });
    }
    
    /**
     * A null feature text gives an empty list. For example, "Faster sync;New theme" becomes two
     * rows, and String.split drops trailing empty pieces, so "a;b;" also gives two rows.
     */
    private void populateFeaturesList()
    {
        String[] features = mNewFeatures == null ? new String[0] : mNewFeatures.split(";");
        List<String> featuresList = Arrays.asList(features);
        
        mFeaturesListView.setAdapter(new ArrayAdapter<String>(this, R.layout.update_available_item, featuresList));
    }
    
    /**
     * Compares dotted versions part by part as numbers. A missing or unreadable part counts as 0,
     * so "1.0" equals "1".
     */
    private static int compareVersions(String first, String second)
    {
        // A null version becomes no parts, so every position compares as 0 and null equals "0".
        String[] firstParts = first == null ? new String[0] : first.split("\\.");
        String[] secondParts = second == null ? new String[0] : second.split("\\.");
        // Loops to the longer part count, padding the shorter side with 0. For "1.10" against
        // "1.9", part 0 is 1 = 1, then part 1 is 10 > 9, so the result is positive.
        for (int i = 0; i < Math.max(firstParts.length, secondParts.length); i++)
        {
            int firstPart = i < firstParts.length ? Util.parseInteger(firstParts[i].trim()) : 0;
            int secondPart = i < secondParts.length ? Util.parseInteger(secondParts[i].trim()) : 0;
            if (firstPart != secondPart)
            {
                return Integer.compare(firstPart, secondPart);
            }
        }
        return 0;
    }
    
    /**
     * Downloads and parses the feed in doInBackground, and receives results as the XmlUtil
     * listener.
     */
    protected class UpdateFeedLoaderTask extends AsyncTask<Void, Void, Void> implements XmlUtil.OnFeedItemListener
    {
        private XmlUtil mXmlUtil = null;

        public UpdateFeedLoaderTask()
        {
            // The listener is registered here, before execution, so callbacks raised while getFeed
            // parses reach this task.
            mXmlUtil = new XmlUtil();
            mXmlUtil.setOnFeedItemListener(this);
        }

        @Override
        protected Void doInBackground(Void... unused)
        {
            InputStream is;

            // Cancellation is checked before the request and again after the response, so a
            // cancelled task skips the download or the parse.
            if (isCancelled() == false)
            {
                DefaultHttpClient client = null;
                try
                {
                    HttpGet httpGet = new HttpGet(mUpdateUrl);
                    client = new DefaultHttpClient();
                    HttpResponse response = client.execute(httpGet);

                    if (isCancelled() == false)
                    {
                        HttpEntity entity = response.getEntity();

                        // A missing body is only logged. No message is shown and the activity
                        // stays open.
                        if (entity == null)
                        {
                            Util.log("Returned remote data is null");
                        }
                        else
                        {
                            is = entity.getContent();
                            try
                            {
                                // Parses with "feed" as the root tag and "entry" as the item tag.
                                // Parsed items arrive through onFeedItem.
                                mXmlUtil.getFeed(is, "feed", "entry", null);
                            }
                            finally
                            {
                                // The stream is closed even when parsing throws.
                                is.close();
                            }
                        }

                    }
                }
                catch (Throwable e)
                {
                    // Network failures are logged and reported as a feed error.
                    Util.logE("UpdateFeedLoaderTask.doInBackground:  " + e.getMessage());
                    // This runs on the background thread, which is why onFeedError goes through
                    // showError's UI-thread post.
                    onFeedError();
                }
                finally
                {
                    // The connection manager is shut down on every path, whether the request
                    // succeeded, failed or was cancelled.
                    if (client != null)
                    {
                        client.getConnectionManager().shutdown();
                    }
                }
            }

            return null;
        }

        /**
         * Cleans the description by removing HTML tags, then empty lines, then non-ASCII text. The
         * title is only converted to ASCII and becomes the candidate version name.
         */
        @Override
        public void onFeedItem(XmlUtil xmlUtilInstance, Bundle bundle)
        {
            String description = null;
            String title = null;

            String rawDescription = bundle.getString(XmlUtil.FeedItemData.descriptions.getName());

            if (!TextUtils.isEmpty(rawDescription))
            {
                description = mXmlUtil.removeHtmlTagsFromString(rawDescription, "");
                description = mXmlUtil.removeEmptyLinesFromString(description);
                description = mXmlUtil.convertAnyToAscii(description);
            }

            title = bundle.getString(XmlUtil.FeedItemData.titles.getName());
            title = mXmlUtil.convertAnyToAscii(title);
            
            try
            {
                try
                {
                    mNewVersionName = title; 
                }
                catch (Throwable e)
                {
                    mNewVersionName = "0.0";
                }
                
                try
                {
                    mNewFeatures = description;
                }
                catch (Throwable e)
                {
                    mNewFeatures = "";
                }
                
                // Versions compare part by part as numbers, so "1.10" is above "1.9".
                // Only a strictly greater version offers an update; an equal version reports none.
                if (compareVersions(mNewVersionName, mCurrentVersionName) > 0)
                {
                    updatesAvailable();
                }
                else
                {
                    noUpdates();
                }
                
            }
            catch (Exception e)
            {
                // An exception from the comparison or the UI posting shows the error message and
                // closes the activity.
                Util.logE("UpdateFeedLoaderTask.onFeedItem:  " + e.getMessage());
                showError();
            }            
        }

        /**
         * Marks the task cancelled, then reports the error and finishes the activity.
         */
        @Override
        public void onFeedError()
        {
            cancel(true);
            showError();
        }

    }
}
