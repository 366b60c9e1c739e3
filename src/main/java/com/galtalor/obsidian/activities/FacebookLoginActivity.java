/*
 * Runs one Facebook sign-in or sign-out, then closes. The session object, the calling activity and
 * the permissions come from FacebookProvider.FacebookLoginBridge; with no session object the
 * activity ends at once. A valid session is logged out in the background; otherwise the SDK
 * authorize flow starts with request code 0. Outcomes go through FacebookSessionEvents to
 * SessionListener, which saves or clears the token in the "facebook-session" preferences and
 * finishes.
 */
package com.galtalor.obsidian.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.galtalor.obsidian.xmlobjects.providers.FacebookProvider;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class FacebookLoginActivity extends Activity
{
	/**
	 * Request code handed to authorize(); onActivityResult forwards only results that carry 0.
	 */
	public int mActivityCode;
	
	private Facebook mFacebook = null;
	private Handler mHandler = new Handler();
	/**
	 * Registered with FacebookSessionEvents in onCreate for both auth and logout events.
	 */
	private SessionListener mSessionListener = new SessionListener();
	private Activity mActivity = null;
	private Context mContext = null;
	private String[] mPermissions = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        mFacebook = FacebookProvider.FacebookLoginBridge.getFacebook();
        if (mFacebook == null)
        {
        	finish();
        	return;
        }
        
        mActivity = FacebookProvider.FacebookLoginBridge.getActivity();
        mPermissions = FacebookProvider.FacebookLoginBridge.getPermissions();
        // Logout and the saved preferences use the bridge's activity as context, not this
        // activity.
        mContext = (Context)mActivity;
        mActivityCode = 0;
        
        // setup our event listeners
        FacebookSessionEvents.addAuthListener(mSessionListener);
        FacebookSessionEvents.addLogoutListener(mSessionListener);
        
        // if the user is already logged in, then logout
        if (mFacebook.isSessionValid()) 
        {
            FacebookSessionEvents.onLogoutBegin();
            AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(mFacebook);
            // Logout runs off the UI thread; LogoutRequestListener posts its result back through
            // mHandler.
            asyncRunner.logout(mContext, new LogoutRequestListener());
        }
        // not validly logged in, so authorize it
        else
        {
        	mFacebook.authorize(this, mPermissions, mActivityCode, new LoginDialogListener());
        }
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		switch(requestCode)
		{
	    	case 0: // request code passed to authorize()
	    		// authorizeCallback lets the SDK complete a login that returned through this
	    		// activity's result.
	    		mFacebook.authorizeCallback(requestCode, resultCode, data);
	    		break;
		}
	}
    
    /**
     * Stores the token and its expiry time; returns commit()'s success flag.
     */
    public static boolean save(Facebook session, Context context) 
    {
        SharedPreferences.Editor editor = context.getSharedPreferences("facebook-session", Context.MODE_PRIVATE).edit();
        editor.putString("access_token", session.getAccessToken());
        editor.putLong("expires_in", session.getAccessExpires());
        return editor.commit();
    }

    /**
     * Removes every key in the "facebook-session" preferences file.
     */
    public static void clear(Facebook session, Context context) 
    {
        SharedPreferences.Editor editor = context.getSharedPreferences("facebook-session", Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.commit();
    }
    
    /**
     * A successful auth saves the session and the end of a logout clears it. Those two and an auth
     * failure each close the activity.
     */
    private class SessionListener implements FacebookSessionEvents.AuthListener, FacebookSessionEvents.LogoutListener 
    {
    	public void onAuthSucceed() 
    	{
            FacebookLoginActivity.save(mFacebook, mContext);
            finish();
        }

        public void onAuthFail(String error) 
        {
            finish();
        }

        public void onLogoutBegin() 
        {
        }

        public void onLogoutFinish() 
        {
            FacebookLoginActivity.clear(mFacebook, mContext);
            finish();
        }
    }
    
    private final class LoginDialogListener implements Facebook.DialogListener 
    {
        public void onComplete(Bundle values) 
        {
            // Reports success or errors to FacebookSessionEvents before closing; a cancel closes
            // without reporting.
            FacebookSessionEvents.onLoginSuccess();
            finish();
        }

        public void onFacebookError(FacebookError error) 
        {
            FacebookSessionEvents.onLoginError(error.getMessage());
            finish();
        }

        public void onError(DialogError error) 
        {
            FacebookSessionEvents.onLoginError(error.getMessage());
            finish();
        }

        public void onCancel() 
        {
            finish();
        }
    }
    
    private class LogoutRequestListener implements AsyncFacebookRunner.RequestListener 
    {
        public void onComplete(String response, final Object state) 
        {
            // report the logout on the UI thread
            mHandler.post(new Runnable() 
            {
                @Override
                public void run() 
                {
                	FacebookSessionEvents.onLogoutFinish();
                    finish();
                }
            });
        }
        
        @Override
        public void onFacebookError(FacebookError e, final Object state) 
        {
        	// Logout failures close the activity without a logout event, so the saved session is
        	// left unchanged.
        	finish();
        }

		@Override
		public void onFileNotFoundException(FileNotFoundException e, Object state) 
		{
			finish();			
		}

		@Override
		public void onIOException(IOException e, Object state) 
		{
			finish();
		}

		@Override
		public void onMalformedURLException(MalformedURLException e, Object state) 
		{
			finish();
		}
    }
    
    
}
