/*
 * Opens the Facebook feed dialog to post to the user id taken from
 * FacebookFriendsIntent.FacebookPostBridge, and closes when the dialog reports back. The bridge's
 * session must be valid for the dialog to open, and the dialog itself is shown through
 * ClayActivity.facebook().
 */
package com.galtalor.obsidian.activities;

import android.app.Activity;
import android.os.Bundle;

import com.galtalor.obsidian.ClayActivity;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.xmlobjects.intents.FacebookFriendsIntent;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

public class FacebookPostActivity extends Activity 
{
	private Facebook mFacebook = null;
	private String mId;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        mFacebook = FacebookFriendsIntent.FacebookPostBridge.getFacebook();
        mId = FacebookFriendsIntent.FacebookPostBridge.getId();
        
        if (mFacebook != null && mFacebook.isSessionValid())
        {
            Bundle params = new Bundle();
            // The feed dialog's "to" parameter names whose wall receives the post.
            params.putString("to", String.valueOf(mId));
            ClayActivity.facebook().dialog(	FacebookPostActivity.this, 
            		"feed", 
            		params, 
            		new PostDialogListener());
        }
    }
    
    public class PostDialogListener implements Facebook.DialogListener
    {
        public void onComplete(Bundle values) 
        {
        	// A post_id in the result means a post was made and the activity closes; without one,
        	// only a log line is written.
        	final String postId = values.getString("post_id");
            if (postId != null) 
            {
                Util.logLN(" message posted on the wall.");	
                FacebookPostActivity.this.finish();
            } 
            else 
            {
                Util.logLN("No message posted on the wall.");
            }
        }

        /**
         * Errors and a cancel each close the activity.
         */
        public void onFacebookError(FacebookError e) 
        {
            FacebookPostActivity.this.finish();
        }

        public void onError(DialogError e) 
        {
            FacebookPostActivity.this.finish();
        }

        public void onCancel() 
        {
            FacebookPostActivity.this.finish();
        }
    }
}
