package com.galtalor.framework.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtalor.R;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;

import org.json.JSONObject;

/*
 * View (activity) to allow users to post-to-earn for bonus themes
 * 
 */
public class FacebookPostActivity extends Activity
{

	// --------------------------------------------------------
	// Private data
	// --------------------------------------------------------
	/** Facebook access */
	public static final String DEBUG_TAG = "Facebook Test Activity";
	private Facebook mFacebook = null;
	private String mFacebookToken;
	/**
	 * Counts authorization retries for one click; postButtonOnClick resets it to 0.
	 */
	private int mAuthAttempts = 0;

	/** Views */
	private EditText mPostText = null;
	private TextView mErrorMessage = null;
	private Button mPostButton = null;
	private ImageView mProviderImage = null;
	private TextView mTitle = null;

	// -- Containers for swapping
	private LinearLayout mPostContainer = null;
	private LinearLayout mSuccessContainer = null;

	/** Preferences */
	private SharedPreferences mSharedPreferences = null;
	private String mFacebookPostKey = null;

	/** Facebook application ID */
	public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";

	/** Intent action for FacebookPostActivity */
	public static final String ACTION_FACEBOOK_POST = "com.galtalor.action.FACEBOOK_POST";

	/** Last successfully posted message */
	private String mMessage = null;

	/** Create the activity */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// -- Set the view
		setContentView(R.layout.post_for_themes);

		// -- Get the preferences and keys
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		mFacebookPostKey = this.getString(R.string.claystone_facebook_post_key);

		// -- Check to make sure the application ID has been set
		if(APP_ID == null)
		{
			com.facebook.android.Util.showAlert(this, "Warning", "Facebook Applicaton ID must be " + "specified before running this example");
		}

		// -- Create the Facebook client
		else
		{
			// APP_ID is a non-null constant, so this branch is the one that runs, and mFacebook is
			// set before the click handler can use it.
			mFacebook = new Facebook(APP_ID);
		}

		// -- Get the views
		mTitle = (TextView)findViewById(R.id.post_title);

		mProviderImage = (ImageView)findViewById(R.id.provider_image);
		if(mProviderImage != null)
		{
			mProviderImage.setImageDrawable(getResources().getDrawable(R.drawable.provider_facebook));
		}

		// -- Individual views in the post container
		mPostContainer = (LinearLayout)findViewById(R.id.post_container);
		mPostText = (EditText)findViewById(R.id.post_message);
		mPostButton = (Button)findViewById(R.id.post_button);

		// -- Success view to be shown after successfully posting
		mSuccessContainer = (LinearLayout)findViewById(R.id.success_container);
		// Stays hidden until updateStatus reports success. INVISIBLE keeps its layout space.
		mSuccessContainer.setVisibility(View.INVISIBLE);

		// -- Error message view with no text
		mErrorMessage = (TextView)findViewById(R.id.post_error_message);

		// -- 'Post' button click listener
		mPostButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				postButtonOnClick();
			}
		});

	}

	/**
	 * Default method for handling activity results generically
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch(requestCode)
		{
			// -- Activity results for Facebook (32665)
			case 32665:
				// Passing the result on lets the SDK finish authorize() and call the
				// DialogListener set up in fbAuthAndPost.
				mFacebook.authorizeCallback(requestCode, resultCode, data);
				break;

			// -- Generic/Default activity results
			default:
				break;
		}
	}

	/**
	 * Authorize and then post to Facebook
	 * 
	 * @param message The message to be posted to the Facebook wall
	 */
	private void fbAuthAndPost(final String message)
	{
		if(mFacebook != null)
		{
			mPostContainer.setVisibility(View.VISIBLE);
			mFacebook.authorize(this, new String[] { "publish_stream" }, new Facebook.DialogListener()
			{
				public void onComplete(Bundle values)
				{
					// The token is saved before posting, so a later click can try it directly
					// through updateStatus.
					saveFBToken(mFacebook.getAccessToken(), mFacebook.getAccessExpires());
					FacebookPostActivity.this.updateStatus(mFacebook.getAccessToken(), message);
				}

				@Override
				public void onFacebookError(FacebookError e)
				{
					Util.logLN("FacebookPostActivity  :  onFacebookError  : " + e.toString());
					showErrorMessage(e.toString());
				}

				@Override
				public void onError(DialogError e)
				{
					Util.logLN("FacebookPostActivity  :  DialogError  : " + e.getMessage());
					showErrorMessage(e.getMessage());
				}

				@Override
				public void onCancel()
				{
					// Cancelling shows no error and leaves the post form as it is.
					Util.logLN("FacebookPostActivity  :  onCancel");
				}
			});
		}
	}

	/**
	 * Save issued token in shared preferences
	 * 
	 * @param token authorization token issued by facebook to be save in shared preferences
	 * @param expires token expiry time
	 */
	private void saveFBToken(String token, long expires)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.edit().putString("FacebookToken", token).commit();
	}

	/**
	 * Updates the shared preferences for bonus themes, this helper method makes the code a little clearer
	 * 
	 * @param update Update the preferences
	 */
	private void updatePreferences(Boolean update)
	{
		Util.logLN("FacebookPostActivity  :  updatePreferences");

		// -- Set the preference
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		// Setting this key to true is what marks the bonus themes as earned.
		editor.putBoolean(mFacebookPostKey, update);
		editor.commit();
	}

	// ---------------------------------------------------
	// Event handlers
	// ---------------------------------------------------
	/**
	 * Invoked if the post button is clicked, namely check to see if something has been entered and if not show an error message
	 */
	private void postButtonOnClick()
	{

		// -- Hide the error and check to see if valid text has been entered
		hideErrorMessage();

		// -- Dismiss the virtual keyboard
		InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		if(inputMethodManager != null)
		{
			inputMethodManager.hideSoftInputFromWindow(mPostContainer.getWindowToken(), 0);
		}

		// -- Get the post text
		String postText = mPostText.getText().toString();

		// -- Check if the post message is lenght > 0 and not a duplicate
		if(postText.length() == 0)
		{
			// -- Get the error message
			String errorMessage = getResources().getString(R.string.post_for_themes_error_empty_message);
			showErrorMessage(errorMessage);
			Util.logLN("FacebookPostActivity  : Empty message");
		}

		// -- Post unless it duplicates the last posted message
		else if((mMessage == null) || (postText.compareTo(mMessage) != 0))
		{
			// -- post message
			mAuthAttempts = 0;

			// Get the token from Preferences
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			// An empty string is used when no token has been saved.
			mFacebookToken = settings.getString("FacebookToken", "");

			// A valid session goes through authorize first and posts from onComplete. Otherwise
			// the stored token is tried directly, and updateStatus falls back to authorize once.
			if(mFacebook.isSessionValid())
			{
				fbAuthAndPost(postText);
			}
			else
			{
				updateStatus(mFacebookToken, postText);
			}

		}
		else
		{
			// -- Duplicate message, only logged
			Util.logLN("FacebookPostActivity  : Duplicate message");
		}

	}

	/**
	 * Post a message to the Facebook wall
	 * 
	 * @param accessToken token valid to post to the facebook wall
	 * @param message The message to be posted to the Facebook wall
	 * 
	 */
	public void updateStatus(final String accessToken, final String message)
	{
		// The request goes over the network, so it runs on its own thread and the views are updated
		// back on the UI thread.
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					Bundle parameters = new Bundle();
					parameters.putString("message", message);
					parameters.putString("access_token", accessToken);
					// An answer carrying an error means nothing was posted.
					final boolean failed = new JSONObject(mFacebook.request("me/feed", parameters, "POST")).has("error");

					runOnUiThread(new Runnable()
					{
						public void run()
						{
							// -- If this succeeds, update the preferences and present a success
							if(mFacebook.isSessionValid() == false)
							{
								// Sequence for one click: invalid session, attempts becomes 1, authorize,
								// onComplete, updateStatus; if the session is still invalid, the generic error is
								// shown and tracked.
								if(mAuthAttempts == 0)
								{
									// signals to try again
									Util.logLN("FacebookPostActivity  : RETRY");
									++mAuthAttempts;

									fbAuthAndPost(message);
								}
								else
								{
									Util.logLN("FacebookPostActivity  : OAuthException");
									if(mAuthAttempts > 0)
									{
										displayGenericErrorMessage();
									}
								}
							}

							else if(failed)
							{
								displayGenericErrorMessage();
							}

							else
							{
								// Remembered so the duplicate check in postButtonOnClick can compare against it.
								mMessage = message;
								mTitle.setText(FacebookPostActivity.this.getString(R.string.post_success_title));
								mPostContainer.setVisibility(View.INVISIBLE);
								mSuccessContainer.setVisibility(View.VISIBLE);
								updatePreferences(true);

								// -- Track the successful Facebook post
								HashMap<String, String> flurryParam = new HashMap<String, String>();
								flurryParam.put("Facebook", "Success");

								FlurryAgent.logEvent("Bonus Themes", flurryParam, true);

							}
						}
					});

				}
				catch(Exception e)
				{
					Util.logLN("FacebookPostActivity  :  Exception  : " + e.toString());
					// Unlike displayGenericErrorMessage, this path sends no Flurry error event.
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							showGenericErrorMessage();
						}
					});
				}
			}
		}.start();
	}

	// --------------------------------------------------------
	// Private helper methods
	// --------------------------------------------------------
	/**
	 * Displays the generic error message when a message could not be posted to Facebook
	 */
	private void displayGenericErrorMessage()
	{
		// -- Get the error message
		String errorMessage = getResources().getString(R.string.post_for_themes_generic_error);
		showErrorMessage(errorMessage);

		// -- Track the Facebook error
		HashMap<String, String> flurryParam = new HashMap<String, String>();
		flurryParam.put("Facebook", "Error");

		FlurryAgent.logEvent("Bonus Themes", flurryParam, true);
	}

	/**
	 * Helper method for showing an error message with the specified error message
	 * 
	 * @param error error message to be presented
	 */
	private void showErrorMessage(String error)
	{
		mErrorMessage.setText(error);
		mErrorMessage.setVisibility(View.VISIBLE);
	}

	/**
	 * Helper method for showing an generic error message
	 */
	private void showGenericErrorMessage()
	{
		// -- Show error message
		String errorMessage = getResources().getString(R.string.post_for_themes_generic_error);
		showErrorMessage(errorMessage);
	}

	/**
	 * Helper method for hiding an error message
	 */
	private void hideErrorMessage()
	{
		// Clears the text as well, so a hidden view keeps no stale message.
		mErrorMessage.setText("");
		mErrorMessage.setVisibility(View.INVISIBLE);
	}
}
