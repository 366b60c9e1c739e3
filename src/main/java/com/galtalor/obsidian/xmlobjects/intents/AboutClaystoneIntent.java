/*
 * Backs the about page: version() builds a version label from string resources, and rate(),
 * share() and feedback() each start an activity through activity() using an implicit intent.
 * rate() and share() read the "appStore" param to choose between two sets of store strings. Each
 * action catches its own exceptions and only logs them, so a device with no matching app gets a
 * log line rather than a crash. The constructor copies the object id into intentId once the base
 * class has finished building the object.
 */
package com.galtalor.obsidian.xmlobjects.intents;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.galtalor.R;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.util.ImageLoaderTask;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.xmlobjects.ClayParams;

/**
 * The AboutClaystoneIntent provides Intent-like behavior for the ClayUI "about"
 * page.
 */
public class AboutClaystoneIntent extends ClayIntent
{
    // Calls super and uses the object id as the intent id.
    public AboutClaystoneIntent(Context context, ClayParams params, ConstructorVo constructorVo, Integer assignedId) throws Exception
    {
        super(context, params, constructorVo, assignedId);
        // The base constructor never sets intentId, so copying id() here gives this intent one
        // that code keyed on intentId can use.
        intentId(id());
    }
    
    @Override
    public int intentType() { return 16; }
    
    @Override
    public ImageLoaderTask.ImageType imageType() { return ImageLoaderTask.ImageType.none; }
    
    /**
     *  Returns formatted version name.
     */
    public String version()
    {
        // Joins the version title and the app_svnversion resource with a single space between
        // them.
        String version = mContext.getResources().getString(R.string.version_title) + " " +
                mContext.getResources().getString(R.string.app_svnversion);
        return version;
    }
    
    /**
     * Called to open an Intent to rate this app.  appStore 1 uses the Android market link, anything else the Amazon app store link.
     */
    public void rate()
    {
        try
        {
            String url;
           
            // Only the value 1 selects the Android market rate link; every other value, including
            // 0, falls to the Amazon link.
            switch(intParam("appStore"))
            {
                case 1:
                    url = mContext.getString(R.string.android_market_rate_link);
                    break;
                default:
                    url = mContext.getString(R.string.amazon_appstore_link);
                    break;
            }
            
            // An ACTION_VIEW intent on the URL lets the system pick a browser or store app; if no
            // app can handle it, startActivity throws and the catch below logs the failure.
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            activity().startActivity(i);
        }
        catch (Exception e) { Util.logE("AboutClaystoneIntent.rate :: Exception " + e.getMessage()); }
    }
    
    /**
     * Shares a link to download this app.
     */
    public void share()
    {
        try
        {
            String url = "";
            String subject = mContext.getString(R.string.share_email_subject);
            String title = mContext.getString(R.string.share_email_client_chooser);
            
            // Uses the same appStore switch as rate(), so the shared download text always matches
            // the store chosen for rating.
            switch(intParam("appStore"))
            {
                case 1:
                    url = mContext.getString(R.string.share_email_body);
                    break;
                default:
                    url = mContext.getString(R.string.share_email_body_amazon);
                    break;
            }
            
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, url);
            
            // Wrapping the intent in createChooser shows a picker titled by
            // share_email_client_chooser, even when the user has set a default app.
            activity().startActivity(Intent.createChooser(sharingIntent, title));
        }
        catch(Throwable t) { Util.logE("AboutClaystoneIntent.share :: Exception : " + t.getMessage()); }
    }
    
    /**
     * Opens an email chooser for sending feedback, including version and device info.
     */
    public void feedback()
    {
        try
        {
            String fbEmailAddress = mContext.getString(R.string.feedback_email_address);

            // The subject places the app_svnversion value between two resource parts, with a space
            // before it, so feedback can be matched to a build.
            String emailSubject = mContext.getString(R.string.feedback_email_subject_part1) +
                    " " + mContext.getString(R.string.app_svnversion) +
                    mContext.getString(R.string.feedback_email_subject_part2);

            // The two leading newlines leave blank space above the device line where the user
            // types the message; the line reads manufacturer, model and Android release.
            String emailText = "\n\n" + mContext.getString(R.string.feedback_model_title) +
                    Build.MANUFACTURER + " " + Build.MODEL +
                    " - Android " + Build.VERSION.RELEASE;

            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("plain/text");
            // EXTRA_EMAIL expects a String array, so the single feedback address is wrapped in
            // one.
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {fbEmailAddress});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailText);
            activity().startActivity(Intent.createChooser(emailIntent, mContext.getString(R.string.feedback_email_client_chooser)));
        }
        catch (Exception e) { Util.logE("AboutClaystoneIntent.feedback :: Exception " + e.getMessage()); }
    }
}
