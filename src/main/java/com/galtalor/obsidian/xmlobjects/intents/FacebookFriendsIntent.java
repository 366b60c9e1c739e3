/*
 * Represents one friend in a feed. It keeps its own id and its first and last names in fields set
 * after construction. post() passes the current session from ClayActivity.facebook() and this
 * friend's id to FacebookPostActivity through the static FacebookPostBridge, then starts that
 * activity. The bridge values must be set before startActivity so the new activity can read them
 * when it starts.
 */
package com.galtalor.obsidian.xmlobjects.intents;

import android.content.Context;
import android.content.Intent;

import com.galtalor.obsidian.ClayActivity;
import com.galtalor.obsidian.activities.FacebookPostActivity;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.xmlobjects.ClayParams;
import com.facebook.android.Facebook;

public class FacebookFriendsIntent extends FeedItemIntent
{
    public FacebookFriendsIntent(Context context, ClayParams params, ConstructorVo constructorVo, Integer assignedId) throws Exception
    {
        super(context, params, constructorVo, assignedId);
    }
    
    private String mId;    
    @Override
    public void id(String value) { mId = value; }
    @Override
    public String id() { return mId; }
    
    // First Name property
    private String mFirstName;
    public void firstName(String value) { mFirstName = value; }
    public String firstName() { return mFirstName; }
    
    // Last Name property
    private String mLastName;
    public void lastName(String value) { mLastName = value; }
    public String lastName() { return mLastName; }
    
    /**
     * Type code 15 marks friend entries for UI code that branches on intentType().
     */
    @Override
    public int intentType() { return 15; }
    
    /**
     * Posts to a Facebook wall
     */
    public void post()
    {
        try
        {
            Intent facebookIntent = new Intent();
            facebookIntent.setClass(activity(), FacebookPostActivity.class);
            // These statics carry the values that a plain Intent extra does not carry here: the
            // session object and the friend id.
            FacebookPostBridge.setFacebook(ClayActivity.facebook());
            FacebookPostBridge.setId(this.id());
            activity().startActivity(facebookIntent); 
        }
        catch(Throwable t) { Util.logE("FacebookFriendsIntent.post :: Exception : " + t.getMessage()); }
    }
    
    @Override
    public String toString()
    {
        // Prints intentId(), not the overridden id().
        return "FacebookFriendsIntent :: " + intentId() + "\n";
    }
    
    // Static bridge that hands data to the post activity; each value is cleared once read.
    public static class FacebookPostBridge
    {
        /**
         * Each getter returns the stored value and clears it, so a second read returns null, and a
         * new set before any read replaces the old value.
         */
        private static Facebook facebook; public static void setFacebook(Facebook obj) { facebook = obj; }  public static Facebook getFacebook() { Facebook obj = facebook; facebook = null; return obj; }
        private static String id; public static void setId(String value) { id = value; } public static String getId() { String value = id; id = null; return value; }
    }
}
