/*
 * Represents one wall post in a feed, with post id, source id and name, and a message cut to 140
 * by Util.ellipsize. launchDefault() reads the facebook_redirect_warning_key preference. When it
 * is true, it uses FeedItemIntent's own launch. Otherwise it hands the session and link() to
 * FacebookReadPostActivity through the static FacebookReadPostBridge and starts that activity.
 * Every failure in that path is caught and logged.
 */
package com.galtalor.obsidian.xmlobjects.intents;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.facebook.android.Facebook;
import com.galtalor.R;
import com.galtalor.obsidian.ClayActivity;
import com.galtalor.obsidian.activities.FacebookReadPostActivity;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.xmlobjects.ClayParams;

public class FacebookWallIntent extends FeedItemIntent
{
    public FacebookWallIntent(Context context, ClayParams params, ConstructorVo constructorVo, Integer assignedId) throws Exception
    {
        super(context, params, constructorVo, assignedId);
    }
    
    // Post ID property
    private String mPostId;
    public void postId(String id) { mPostId = id; }
    public String postId() { return mPostId; }
    
    // Source Id property
    private String mSourceId;
    public void sourceId(String id) { mSourceId = id; }
    public String sourceId() { return mSourceId; }
    
    // Source name property
    private String mSourceName;
    public void sourceName(String name) { mSourceName = name; }
    public String sourceName() { return mSourceName; }
    
    // Message Property
    private String mMessage;
    /**
     * The stored message is always the result of Util.ellipsize with a 140 limit, never the raw
     * input.
     */
    public void message(String message) {mMessage = Util.ellipsize(message, 140); }
    public String message() { return mMessage; }
    
    /**
     * Type code 14 marks wall-post entries for UI code that branches on intentType().
     */
    @Override
    public int intentType() { return 14; }
    
    /**
     * Opens the post link, asking first through FacebookReadPostActivity until the user has
     * agreed to leave once (facebook_redirect_warning_key).
     */
    @Override
    public void launchDefault()
    {
        try
        {
            // The preference defaults to false, so until it is set true, every launch goes through
            // FacebookReadPostActivity.
            if (PreferenceManager.getDefaultSharedPreferences(activity()).getBoolean(activity().getString(R.string.facebook_redirect_warning_key), false))
            {
                // The return keeps the bridge from being filled and the activity from starting.
                super.launchDefault();
                return;
            }
            FacebookReadPostBridge.setFacebook(ClayActivity.facebook());
            // The value stored as the post id is link() from the base class, not mPostId.
            FacebookReadPostBridge.setPostId(link());
            Intent intent = new Intent();
            intent.setClass(activity(), FacebookReadPostActivity.class);
            activity().startActivity(intent);
        }
        catch(Throwable t) { Util.logE("FacebookWallIntent.launchDefault :: Exception : " + t.getMessage()); }
    }
    
    @Override
    public String toString()
    {
        // Prints only intentId().
        return "FacebookWallIntent :: " + intentId() + "\n";
    }
    
    // Static bridge that hands the session and the post link to FacebookReadPostActivity; each value is cleared once read.
    public static class FacebookReadPostBridge
    {
        /**
         * Each getter returns its value and clears it, so the activity can read the session and
         * link once; a later set before any read replaces the old value.
         */
        private static Facebook facebook; public static void setFacebook(Facebook obj) { facebook = obj; }  public static Facebook getFacebook() { Facebook obj = facebook; facebook = null; return obj; }
        private static String postId; public static void setPostId(String value) { postId = value; } public static String getPostId() { String value = postId; postId = null; return value; }
    }
}
