/*
 * Lets the user edit and post a short status message through OAuth-signed HTTP requests, asking
 * TwitterAuthorizationActivity for new credentials when the stored ones fail to verify. A button
 * click checks the text and verifies credentials on a worker thread. It then either calls
 * sendMessage or starts the authorization activity; a success result from that activity, in
 * onActivityResult, also calls sendMessage. sendMessage signs and posts on another thread. On
 * success it swaps the post view for the success view and stores true under the post preference
 * key. The error text view shows errors and, while typing, the character count; errors are also
 * logged as analytics events.
 */
package com.galtalor.framework.util;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtalor.R;
import com.flurry.android.FlurryAgent;
import com.galtalor.obsidian.util.XmlUtil;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class TwitterPostActivity extends Activity implements View.OnClickListener, TextWatcher {
	/**
	 * Preference key read from resources; true under it records a successful post, written by
	 * sendMessage and kept by onActivityResult.
	 */
	private String mPreferenceKey = null;
	private ViewGroup mSuccessContainer = null;
	private ViewGroup mPostContainer = null;
	private TextView mPostMessageText = null;
	private Button mButton = null;
	private TextView mErrorText = null;
	private TextView mTitle = null;
	private ImageView mProviderImage = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
		    super.onCreate(savedInstanceState);
			// All views below come from this layout, and only mProviderImage is checked for null.
			setContentView(R.layout.post_for_themes);
			
			mPreferenceKey = getString(R.string.claystone_twitter_post_key);
			mSuccessContainer = (ViewGroup)findViewById(R.id.success_container);
			mPostContainer = (ViewGroup)findViewById(R.id.post_container);
			mTitle = (TextView)findViewById(R.id.post_title);
			
			mProviderImage = (ImageView) findViewById(R.id.provider_image);
			if (mProviderImage != null) {
				mProviderImage.setImageDrawable(getResources().getDrawable(R.drawable.provider_twitter));
			}
			
			mPostMessageText = (TextView)findViewById(R.id.post_message);
			// The listener is added after the default text is set, so the prefilled message shows
			// no count until the user edits it.
			mPostMessageText.setText(getString(R.string.tweet_for_themes_default_message));
			mPostMessageText.addTextChangedListener(this);
			
			mButton = (Button)findViewById(R.id.post_button);
			mButton.setOnClickListener(this);
			
			mErrorText = (TextView)findViewById(R.id.post_error_message);
			mErrorText.setText("");
			
			// Shows the offline message if there is no connection at start.
			update();
			
		} catch (Exception e) {
			showError(getString(R.string.post_for_themes_generic_error), "TwitterPostActivity.onCreate() :: EXCEPTION:" + e.toString());
			Util.logE("TwitterPostActivity.onCreate() :: EXCEPTION:" + e.toString());
		}
	}
	
	@Override
	public void onClick(View view) {
		// Checks run in order: too long, then empty, then the button check. For example, 141
		// characters after trimming shows the 140-symbol error, and "   " trims to empty and shows
		// the empty-message error.
		final String message = mPostMessageText.getText().toString().trim();
		
		// The limit is checked on the trimmed text, which is also the text sendMessage posts.
		if (message.length() > 140) {
			showError(getString(R.string.post_for_theme_twitter_error_140_symbols),"TwitterPostActivity.onClick() :: message length can't exceed 140 symbols");
			Util.logE("TwitterPostActivity.onClick() :: message length can't exceed 140 symbols");
			
		} else if (TextUtils.isEmpty(message)) {
			showError(getString(R.string.post_for_themes_error_empty_message),"TwitterPostActivity.onClick() :: Sending an empty message is not allowed");
			Util.logE("TwitterPostActivity.onClick() :: Sending an empty message is not allowed");
			
		} else if (view == mButton) {
			// verifyCredentials makes a network request, so it runs on its own thread and the answer
			// is handled on the UI thread. On failure, sending continues in onActivityResult after
			// authorization.
			new Thread() {
				@Override
				public void run() {
					// A false result opens authorization with request code ACTIVITY_SELF, the code
					// onActivityResult matches.
					final boolean verified = TwitterAuthorizationActivity.verifyCredentials(TwitterPostActivity.this);
					runOnUiThread(new Runnable() {
						public void run() {
							if (verified) {
								sendMessage();
								update();
							} else {
								startActivityForResult(new Intent(TwitterPostActivity.this, TwitterAuthorizationActivity.class), TwitterAuthorizationActivity.ACTIVITY_SELF);
							}
						}
					});
				}
			}.start();
		}
	}
	
	public void update() {
		// Only reports when offline and never clears an earlier error, so a check while online
		// leaves the error text unchanged.
		if (!Util.isOnline(this)) {			
			showError(getString(R.string.main_error_internet_down),getString(R.string.main_error_internet_down));
		} 
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}
	@Override
	public void afterTextChanged(Editable s) {
		if (s != null && !TextUtils.isEmpty(s.toString())) {
			// The error text doubles as a counter, so typing "Hello" shows "5"; emptying the field
			// skips the update and leaves the last count shown.
			mErrorText.setText(new StringBuilder().append(mPostMessageText.getText().toString().length()).toString());
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		update();
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the authorization request code is handled; result codes other than success and
		// error change nothing.
		if (requestCode == TwitterAuthorizationActivity.ACTIVITY_SELF) {
			if (resultCode == TwitterAuthorizationActivity.ACTIVITY_RESULT_SUCCESS) {
				// Clears any shown error, then posts the text currently in the field.
				hideError();
				sendMessage();
				update();
			} else if (resultCode == TwitterAuthorizationActivity.ACTIVITY_RESULT_ERROR) {
				update();
				showError(getString(R.string.post_for_themes_generic_error),"TwitterPostActivity.onActivityResult () :: TwitterAuthorizationActivity exited with ACTIVITY_RESULT_ERROR");
				final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
				final SharedPreferences.Editor editor = settings.edit();
				// Records the failure under the post key unless a success is already stored there;
				// sendMessage stores true under the same key on success.
				if (!settings.getBoolean(mPreferenceKey, false)) {
					editor.putBoolean(mPreferenceKey, false);
				}
				editor.commit();
			}
		}
	}
	
	private void sendMessage() {
		// The button stays disabled until the worker thread ends on any path, so a second click
		// cannot start a parallel post.
		mButton.setEnabled(false);
		// The text is read here on the UI thread; the request goes over the network on its own
		// thread, and the views are updated back on the UI thread.
		final String status = mPostMessageText.getText().toString().trim();
		
		new Thread() {
			@Override
			public void run() {
				DefaultHttpClient client = null;
				try {
					// credentials[1] is read without a length check; with no stored secret the
					// lookup throws and the catch block shows the generic error.
					final String[] credentials = TwitterAuthorizationActivity.readCredentials(TwitterPostActivity.this);		
					final String oauthToken = credentials[0];
					final String oauthSecret = credentials[1];
						
					final String composite_secret = TwitterAuthorizationActivity.OAUTH_CONSUMER_SECRET + "&" + oauthSecret;
					
					final long timestamp = OauthObject.createTimestamp();
					final String nonce = OauthObject.createNonce(timestamp);
					// The status is encoded once and used both in the signed base string and in
					// the request URL, so the signature covers exactly the parameters sent.
					final String encoded_message = XmlUtil.encodeURIComponent(status,"()!"); 
					final String parameters = "include_entities=true&trim_user=true&status=" + encoded_message;
			
					// Signed with consumer secret, '&', token secret, the same key form as
					// verifyCredentials.
					final String baseString = OauthObject.createBaseString(
							TwitterAuthorizationActivity.OAUTH_CONSUMER_KEY,
							"POST",
							"https://api.twitter.com/1/statuses/update.xml",
							parameters,
							null,
							oauthToken,
							null,
							timestamp,
							nonce,
							"HMAC-SHA1",
							"1.0");
					
					final String header = OauthObject.createHttpHeader(
							TwitterAuthorizationActivity.OAUTH_CONSUMER_KEY,
							null,
							null,
							oauthToken,
							null,
							timestamp,
							nonce,
							URLEncoder.encode(OauthObject.createSignature(composite_secret, baseString)),
							"HMAC-SHA1", "1.0");
					
					// Parameters travel in the query string of the POST rather than a body,
					// matching the parameters passed to createBaseString.
					final HttpPost connection = new HttpPost("https://api.twitter.com/1/statuses/update.xml?" + parameters);
					connection.setHeader("Authorization", header);
					client = new DefaultHttpClient();
					final HttpResponse response = client.execute(connection);
					
					if (null == response) {
						Util.logE("TwitterPostActivity.sendMessage() :: [response] is null");
						runOnUiThread(new Runnable() {
							public void run() {
								showError(getString(R.string.post_for_themes_generic_error), "TwitterPostActivity.sendMessage() :: [response] is null");
								// This path returns before the final re-enable below, so it
								// re-enables the button itself; the finally block still shuts down
								// the client.
								mButton.setEnabled(true);
							}
						});
						return;
					}
					
					final HttpEntity entity = response.getEntity();
					String responseString = null;
					
					if (null != entity) { 
						responseString = XmlUtil.readInputStream(entity.getContent(), "UTF-8");
					}
					
					final int ret = response.getStatusLine().getStatusCode();
							
					// Only HTTP 200 counts as posted; other statuses show the generic error, while
					// the logged message keeps the status and body.
					if (ret == HttpStatus.SC_OK) {
						runOnUiThread(new Runnable() {
							public void run() {
								mTitle.setText(getString(R.string.post_success_title));
								mSuccessContainer.setVisibility(View.VISIBLE);
								mPostContainer.setVisibility(View.INVISIBLE);
								
								final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(TwitterPostActivity.this);
								final SharedPreferences.Editor editor = settings.edit();
								// Marks the post as done; onActivityResult never overwrites this
								// true with false.
								editor.putBoolean(mPreferenceKey, true);
								editor.commit();
								
								Map<String, String> flurryMap = new HashMap<String, String>();
								flurryMap.put("Twitter", "Success");
								FlurryAgent.logEvent("Bonus Themes", flurryMap, true);
							}
						});
					} else {					
						final String error = "TwitterPostActivity.sendMessage() :: Error returned :: status=" + ret + ":: " + responseString;
						runOnUiThread(new Runnable() {
							public void run() {
								showError(getString(R.string.post_for_themes_generic_error), error);
							}
						});
						Util.logE(error);
					}
				} catch (Exception exception) {
					runOnUiThread(new Runnable() {
						public void run() {
							showError(getString(R.string.post_for_themes_generic_error), "TwitterPostActivity.sendMessage() :: EXCEPTION:" + exception.toString());
						}
					});
					Util.logE("TwitterPostActivity.sendMessage() :: EXCEPTION:" + exception.toString());
				} finally {
					// client stays null if an exception comes before it is created, and the
					// shutdown is then skipped.
					if (client != null) { client.getConnectionManager().shutdown(); }
				}
				
				runOnUiThread(new Runnable() {
					public void run() {
						// Reached after success, server error and exception alike.
						mButton.setEnabled(true);
					}
				});
			}
		}.start();
	}

	/**
	 * message goes to the screen, and the second argument goes only to the analytics event.
	 */
	private void showError(final String message, final String flurry) {
		mErrorText.setText(message);
		
		Map<String, String> flurryMap = new HashMap<String, String>();
		flurryMap.put("Twitter", "Error :: " + flurry);		
		FlurryAgent.logEvent("Bonus Themes", flurryMap, true);
	}
	
	private void hideError() {
		mErrorText.setText("");
	}
}
