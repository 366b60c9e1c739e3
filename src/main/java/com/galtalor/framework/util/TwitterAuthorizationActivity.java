/*
 * Runs a three-step OAuth flow in a WebView and stores the resulting access token and secret in
 * default shared preferences. Static helpers read, write, clear and check those stored
 * credentials. onCreate builds the views and installs a WebViewClient. It then pulls a request
 * token on a worker thread and loads the authorize page with it. When the page redirects to the
 * callback URL, onPageStarted passes the token and verifier to the OauthObject and exchanges them
 * for an access token on another worker thread, then writes the credentials and finishes with a
 * result code.
 */
package com.galtalor.framework.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.galtalor.obsidian.util.XmlUtil;

import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 
 * Handles credentials acquisition.
 * 
 *  <uses-permission android:name="android.permission.INTERNET" />
 *
 */
public class TwitterAuthorizationActivity extends Activity {
	
	/**
	 * The consumer key identifies every signed request here, and the consumer secret is always the
	 * part before '&' in each signing key.
	 */
	public static final String OAUTH_CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	public static final String OAUTH_CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
		
	public static final String URL_REQUEST = "https://api.twitter.com/oauth/request_token";
	public static final String URL_AUTHORIZE = "https://api.twitter.com/oauth/authorize";
	public static final String URL_ACCESS = "https://api.twitter.com/oauth/access_token";
	/**
	 * Passed as the callback to pullRequestTokenAndSecret; onPageStarted watches for page URLs
	 * starting with mOauthObject.request.callback to catch the redirect after the user approves.
	 */
	public static final String URL_CALLBACK = "http://localhost";
	
	/**
	 * ACTIVITY_SELF is the request code callers pass to startActivityForResult; the other two are
	 * the result codes this activity sets on itself, or on its parent when it runs embedded.
	 */
	public static final int ACTIVITY_SELF = 100;
	public static final int ACTIVITY_RESULT_SUCCESS = 101;
	public static final int ACTIVITY_RESULT_ERROR = 102;
	
	/**
	 * Preference key under which the access token and secret are stored together as one
	 * "token:secret" string.
	 */
	public static final String CREDENTIALS_KEY = "twitterCredentialsKey";
	
	/**
	 * Set once a callback URL with an oauth_token has been seen and never reset, so a second start
	 * of the same redirect cannot launch a second access-token exchange.
	 */
	private boolean mCallbackInProgress = false;
	
	private FrameLayout mContainer = null;
	private WebView mWebView = null;
	private ProgressBar mProgressBar = null;
	private OauthObject mOauthObject = null;
	
	
	/**
	 * Splits the stored "token:secret" value back into its parts, with index 0 the token and index
	 * 1 the secret; callers treat fewer than two parts as no credentials.
	 */
	public static String[] readCredentials(final Activity activity) {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		return settings.getString(CREDENTIALS_KEY, "").split(":");
	}
	
	/**
	 * Joins token and secret with ':' in the form readCredentials splits; commit writes
	 * synchronously before returning.
	 */
	public static void writeCredentials(final Activity activity, final String token, final String secret) {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		final SharedPreferences.Editor editor = settings.edit();
		editor.putString(CREDENTIALS_KEY, token + ":" + secret);
	    editor.commit();
	}
	
	public static void clearCredentials(final Activity activity) {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		final SharedPreferences.Editor editor = settings.edit();
		editor.remove(CREDENTIALS_KEY);
	    editor.commit();
	}
	
	/**
	 * Signs a GET to the verify_credentials endpoint with the stored token and returns true only
	 * when the server answers HTTP 200. It blocks on the network, so callers such as
	 * TwitterPostActivity run it off the UI thread.
	 */
	public static boolean verifyCredentials(final Activity activity) {
		final String[] credentials = readCredentials(activity);
		if (null == credentials || credentials.length <= 1) { return false; }
		
		final String oauthToken = credentials[0];
		final String oauthSecret = credentials[1];
		
		// HMAC-SHA1 signing key built as consumer secret, '&', token secret; for consumer secret
		// "cs" and token secret "ts" it is "cs&ts".
		final String composite_secret = OAUTH_CONSUMER_SECRET + "&" + oauthSecret;
				
		final long timestamp = OauthObject.createTimestamp();
		final String nonce = OauthObject.createNonce(timestamp);
		final String baseString = OauthObject.createBaseString(
				OAUTH_CONSUMER_KEY,
				"GET",
				"https://api.twitter.com/1/account/verify_credentials.xml",
				null, 
				null, 
				oauthToken, 
				null, 
				timestamp, 
				nonce,
				"HMAC-SHA1", 
				"1.0");
		// The header carries the same timestamp and nonce that went into the base string, so the
		// signature matches the one the server computes from the header.
		final String header = OauthObject.createHttpHeader(
				OAUTH_CONSUMER_KEY, 
				null, 
				null, 
				oauthToken,
				null, 
				timestamp, 
				nonce, 
				URLEncoder.encode(OauthObject.createSignature(composite_secret, baseString)),
				"HMAC-SHA1", 
				"1.0");
		
		final DefaultHttpClient client = new DefaultHttpClient();
		try {
			final HttpGet connection = new HttpGet("https://api.twitter.com/1/account/verify_credentials.xml");
			connection.setHeader("Authorization", header);
			final HttpResponse response = client.execute(connection);
			
			// A null response is logged and treated as unverified; the finally block still shuts
			// down the client.
			if (null == response) {
				Util.logE("TwitterAuthorizationActivity.verifyCredentials() :: [response] is null");
				return false;
			}
			
			
			final HttpEntity entity = response.getEntity();
			
			String responseString = null;
			
			if (null != entity) { 
				responseString = XmlUtil.readInputStream(entity.getContent(), "UTF-8");
			}
			
			final int status = response.getStatusLine().getStatusCode();
			
			if (status == HttpStatus.SC_OK) {
				//check for name
				if (!TextUtils.isEmpty(responseString) && responseString.contains("<name>") && responseString.contains("</name>")) {
					// The name is read only for the debug log. "<name>" is six characters, so for
					// "<name>Ann</name>" start is 6, finish is 9 and the logged name is "Ann".
					int start = responseString.indexOf("<name>") + 6;
					int finish = responseString.indexOf("</name>");
					Util.logDG("User with name=" + responseString.substring(start, finish));
				}
				// Any 200 counts as verified, whether or not a name was found.
				return true; //credentials verified				
			} else {
				Util.logE("TwitterAuthorizationActivity.verifyCredentials() :: Error returned :: status=" + status + ":: " + responseString);
			}
			
		} catch (Exception exception) {
			Util.logE("TwitterAuthorizationActivity.verifyCredentials() :: EXCEPTION:" + exception.toString());
		} finally {
			// Runs on every path, including the early returns, so the connection manager is
			// released once per call.
			client.getConnectionManager().shutdown();
		}
		return false;
	}
	
	@Override
	public void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		// The OauthObject holds the request token and then the access token across both worker
		// threads and the WebViewClient callbacks.
		mOauthObject = new OauthObject(TwitterAuthorizationActivity.OAUTH_CONSUMER_KEY, TwitterAuthorizationActivity.OAUTH_CONSUMER_SECRET);
		final FrameLayout.LayoutParams fillLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		fillLayout.gravity = Gravity.CENTER;
		
		//hidden edit text placed in the container ahead of the web view
		EditText focusMyView = new EditText(this);
		focusMyView.setVisibility(View.GONE);
		
		mProgressBar = new ProgressBar(this);
		mProgressBar.setLayoutParams(fillLayout);
		mProgressBar.getLayoutParams().width = FrameLayout.LayoutParams.WRAP_CONTENT;
		mProgressBar.getLayoutParams().height = FrameLayout.LayoutParams.WRAP_CONTENT;
		// The progress bar is centered and shown while the web view stays invisible;
		// onPageFinished and onReceivedError swap them.
		mProgressBar.setIndeterminate(true);
		mProgressBar.setVisibility(View.VISIBLE);

		mWebView = new WebView(this);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setLayoutParams(fillLayout);
		mWebView.setVisibility(View.INVISIBLE);

		mContainer = new FrameLayout(this);
		mContainer.addView(focusMyView);
		mContainer.addView(mWebView);
		// Added last, so the progress bar draws above the web view in the FrameLayout.
		mContainer.addView(mProgressBar);

		setContentView(mContainer);

		mWebView.requestFocus();
		mWebView.setSelected(true);
			
		// Installed before the request-token thread starts, so the authorize page load that thread
		// triggers already goes through these callbacks.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Only pages under the callback URL are acted on; every other page, such as the
				// authorize form, loads normally.
				if (!TextUtils.isEmpty(url) && url.startsWith(mOauthObject.request.callback)) {
					if (!mCallbackInProgress) {
						mWebView.setVisibility(View.INVISIBLE);
						
						final Uri uri = Uri.parse(url);
						final String query =  uri.getQuery();
						
						// A callback carrying oauth_token means the user approved; any other
						// callback goes to the else branch.
						if (!TextUtils.isEmpty(query) && uri.getQueryParameter("oauth_token") != null) {
							mCallbackInProgress = true;
							
							// Stores the authorized token and verifier, which the access-token
							// exchange below signs with.
							mOauthObject.setAuthorizeTokenAndVerifier(url, uri.getQueryParameter("oauth_token"), uri.getQueryParameter("oauth_verifier"));
							
							// The exchange goes over the network, so it runs on its own thread and the
							// result is set on the UI thread.
							new Thread() {
								@Override
								public void run() {
									// The signing key is now consumer secret, '&', request token
									// secret. The returned string is used only as an error message
									// when no access token results.
									final String access = mOauthObject.pullAccessTokenAndSecret(
										"POST",
										URL_ACCESS,
										null, 
										"HMAC-SHA1", 
										"1.0",
										mOauthObject.consumerSecret + "&" + mOauthObject.request.secret);
									
									runOnUiThread(new Runnable() {
										public void run() {
											// Success needs both an access token and a secret.
											// With neither those nor an error message, the
											// activity finishes without setting a result code.
											if (null != mOauthObject.access && !TextUtils.isEmpty(mOauthObject.access.token) && !TextUtils.isEmpty(mOauthObject.access.secret)) {
								
												//write credentials
												writeCredentials(TwitterAuthorizationActivity.this, mOauthObject.access.token, mOauthObject.access.secret);
								
												// getParent() is non-null when this activity runs
												// embedded in another one; the result code is then
												// set on that parent instead.
												if (getParent() == null) {
													setResult(ACTIVITY_RESULT_SUCCESS);
												} else { 
													getParent().setResult(ACTIVITY_RESULT_SUCCESS);
												}
											} else if (!TextUtils.isEmpty(access)) {
												Util.logE("TwitterAuthorizationActivity.onCreate().mWebView.onPageStarted() :: " + access);
												if (getParent() == null) { 
													setResult(ACTIVITY_RESULT_ERROR);
												} else {
													getParent().setResult(ACTIVITY_RESULT_ERROR);
												}
											}
											// Finishes after success and failure alike, closing
											// the web view and returning to the caller.
											finish();
										}
									});
								}
							}.start();
						} else {
							// Without an oauth_token the flow ends here, and an "error=" in the
							// callback URL also drops any stored credentials; no result code is
							// set on this path.
							if (url.indexOf("error=") != -1) { clearCredentials(TwitterAuthorizationActivity.this); }
							finish();
						}
					}
				}
			}
			
			@Override
			public void onPageFinished (WebView view, String url) {
				// The check makes the swap happen once, on the first page that finishes or fails;
				// later pages leave the views as they are.
				if (mProgressBar.getVisibility() != View.GONE) {
					mProgressBar.setVisibility(View.GONE);
					mWebView.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
				// A load error reveals the web view the same way, so the error page replaces the
				// spinner.
				if (mProgressBar.getVisibility() != View.GONE) {
					mProgressBar.setVisibility(View.GONE);
					mWebView.setVisibility(View.VISIBLE);
				}
			}
		});

		// The request token is pulled over the network on its own thread, and the page is loaded on the
		// UI thread. No token secret exists yet, so the signing key is the consumer secret followed by a
		// bare '&'.
		new Thread() {
			@Override
			public void run() {
				// err is only used for the log when no request token came back.
				final String err = mOauthObject.pullRequestTokenAndSecret(
					"POST",
					URL_REQUEST,
					null, 
					URL_CALLBACK, 
					"HMAC-SHA1", 
					"1.0", 
					mOauthObject.consumerSecret +"&");
				
				runOnUiThread(new Runnable() {
					public void run() {
						if (null != mOauthObject.request && !TextUtils.isEmpty(mOauthObject.request.token)) {
							// The request token goes in the query string of the authorize page;
							// the user's answer comes back through onPageStarted.
							mWebView.loadUrl(URL_AUTHORIZE + "?oauth_token=" + mOauthObject.request.token);
						} else {
							// Without a request token, stored credentials are removed and the
							// activity ends with ACTIVITY_RESULT_ERROR.
							clearCredentials(TwitterAuthorizationActivity.this);
							Util.logE("TwitterAuthorizationActivity.onCreate() :: " + err);
							if (getParent() == null) { 
								setResult(ACTIVITY_RESULT_ERROR);
							} else {
								getParent().setResult(ACTIVITY_RESULT_ERROR);
							}
							finish();
						}
					}
				});
			}
		}.start();
		
	}
	
	@Override
	protected void onDestroy() {
		// History, form data and cache are cleared first, then the view is detached from the
		// container before destroy(), so no destroyed view stays in the layout.
		mWebView.clearHistory();
		mWebView.clearFormData();
		mWebView.clearCache(true);
		mWebView.stopLoading();
		
		mContainer.removeView(mWebView);
		mWebView.destroy();
		
		super.onDestroy();
	}
}
