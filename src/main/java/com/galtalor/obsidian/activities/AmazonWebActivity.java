/*
 * Hosts a small web browser around one WebView, opening the URL carried in the launching intent's
 * data. The activity itself handles clicks, touches, keys and text changes. Two inner clients
 * write load progress, page starts and load errors into the shared fields mUrl and mInProgress.
 * update() then copies those into the address bar and the forward button. Typed addresses are kept
 * as a comma-separated autocomplete list in default shared preferences; the list is rewritten when
 * a page starts and reloaded when the address bar is touched.
 */
package com.galtalor.obsidian.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.galtalor.R;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.util.XmlUtil;

public class AmazonWebActivity extends Activity 
implements View.OnClickListener, 
View.OnTouchListener,
View.OnKeyListener,
TextWatcher
{
	/**
	 * Holds flags for which control started the current navigation, and reads and writes the
	 * autocomplete list. Of the flags, only urlClicked is read, in onPageStarted, where a true
	 * value skips the write.
	 */
	private class AutoCompleteSettings
	{
		public boolean				urlClicked;
		public boolean				goButtonClicked;
		public boolean				backClicked;
		public boolean				forwardClicked;
		public boolean				enterKeyClicked;

		public AutoCompleteSettings()
		{
			urlClicked		= false;
			goButtonClicked	= false;
			backClicked 	= false;
			forwardClicked 	= false;
			enterKeyClicked = false;
		}

		private void read() 
		{
			// The stored value is one comma-separated string; each piece becomes one dropdown
			// suggestion in the address bar.
			String[] keywords = mSharedPreferences.getString(KEY_AUTOCOMPLETE, "").split(",");
			mAddressBar.setAdapter(new ArrayAdapter<String>(
					AmazonWebActivity.this, 
					android.R.layout.simple_dropdown_item_1line,  
					keywords ));
		}

		private void write() 
		{
			String autocomplete = mSharedPreferences.getString(KEY_AUTOCOMPLETE, "");
			final String[] autocompleteArray = autocomplete.split(",");
			final int length = autocompleteArray.length;
			final String keyword = mAddressBar.getText().toString();

			// Empty address bar text leaves the stored list untouched.
			if (TextUtils.isEmpty(keyword)) return;
			
			boolean keywordExists = false;
			// Exact, case-sensitive match; a keyword already in the list is neither added again
			// nor moved.
			for (int i = 0; i < length; i++) 
			{
				if (autocompleteArray[i].equals(keyword))
				{
					keywordExists = true;
					break;
				}
			}

			if (!keywordExists)
			{
				String newAutocompleteString = "";
				// Room left: append the keyword; otherwise put it first and drop the last entry
				if (autocompleteArray.length < NUMBER_OF_AUTOCOMPLETE_ITEMS) 
				{
					// With fewer pieces than the limit, e.g. stored "a,b" and keyword "c", the
					// result is "a,b,c". The comma is skipped when nothing is stored yet, so the
					// first entry is just the keyword.
					newAutocompleteString = autocomplete;
					if (!TextUtils.isEmpty(autocomplete)) 
						newAutocompleteString += ",";
					newAutocompleteString += keyword;
				}
				else 
				{
					// With nine stored entries "a,...,i" and keyword "x", the last comma sits
					// before "i", so the result is "x,a,...,h" and the count stays at nine.
					int lastComma = autocomplete.lastIndexOf(",");
					if (lastComma > -1) 
						newAutocompleteString = keyword + "," + autocomplete.substring(0, lastComma);
					else
						newAutocompleteString = keyword + "," + autocomplete;
				}

				// commit() writes synchronously; its success flag is not checked.
				SharedPreferences.Editor editor = mSharedPreferences.edit();
				editor.putString(KEY_AUTOCOMPLETE, newAutocompleteString);
				editor.commit();				
			}
		}

		/**
		 * Clears every navigation flag; called from onCreate and on each touch-up of the address
		 * bar, before read().
		 */
		private void reset() 
		{
			urlClicked		= false;
			goButtonClicked	= false;
			backClicked 	= false;
			forwardClicked 	= false;
			enterKeyClicked = false;
		}
	}

	/**
	 * Drives the progress bar and the go button's icon from load progress, and shows the WebView's
	 * fullscreen custom view over the window's decor view.
	 */
	private class ClaystoneWebChromeClient extends WebChromeClient
	{
		@Override
		public void onProgressChanged(WebView view, int newProgress) 
		{
			try
			{
				// Any value below 100 counts as loading; mInProgress then makes the next go click
				// call stopLoading() instead of loading the typed text.
				if (newProgress < 100)
				{
					mInProgress = true;
					mProgressBar.setProgress(newProgress);

					// set cancel button
					mGo.setImageDrawable(getResources().getDrawable(R.drawable.obs_browser_go_cancel));
				}
				else
				{
					// At 100 the bar returns to zero and the icon becomes refresh; a go click then
					// loads the address bar text again.
					mInProgress = false;
					mProgressBar.setProgress(0);

					// set refresh button
					mGo.setImageDrawable(getResources().getDrawable(R.drawable.obs_browser_go_refresh));
				}
			}
			catch(Throwable ex)
			{
				Util.logE("AmazonActivity.ClaystoneWebVChromeClient.onProgressChanged() :: EXCEPTION:" + ex.toString());
			}
		}

		/**
		 * 
		 * CALLED WHEN THE USER WANTS TO MAXIMIZE THE WEBVIEW ON FULL SCREEN MODE
		 * 
		 */
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback)
		{
			// Only FrameLayout views are shown. The view is added to the decor view at full size,
			// so it covers the browser layout until onHideCustomView removes it.
			if (view instanceof FrameLayout) 
			{     //this should be a sub class of FrameLayout
				mCustomView = view;
				mWindowContainer.addView(	mCustomView, 
											new FrameLayout.LayoutParams(	FrameLayout.LayoutParams.FILL_PARENT, 
											FrameLayout.LayoutParams.FILL_PARENT, 
											Gravity.CENTER));
				mWindowContainer.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * 
		 * CALLED WHEN THE USER WANTS TO MINIMIZE THE WEBVIEW IN FROM FULL SCREEN MODE
		 * 
		 */
		@Override
		public void onHideCustomView() 
		{
			// Removes the fullscreen view only if one was shown, then requests landscape
			// orientation.
			if (mCustomView != null) 
			{
				mWindowContainer.removeView(mCustomView);
				mCustomView = null;           

				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}    
	}

	/**
	 * Reacts to resource loads, page starts and load errors. It hands matching video links to an
	 * external app and keeps the address bar and forward button in step with the page.
	 */
	private class ClaystoneWebViewClient extends WebViewClient
	{
		@Override
		public void onLoadResource(WebView view, String url) 
		{
			if (TextUtils.isEmpty(url)) return;
			
			try
			{
				// When a resource URL holds both substrings, its docid query parameter is sent in
				// an ACTION_VIEW intent with the vnd.youtube scheme, and the current page is
				// reloaded.
				if (url.contains("s.youtube.") && url.contains("docid="))
				{
					Uri uri = Uri.parse(url);
					final String docid = uri.getQueryParameter("docid");
					if (!TextUtils.isEmpty(docid))
					{
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + docid));
						// If no app handles the scheme, startActivity throws; the catch below logs
						// it and the reload is skipped.
						startActivity(intent);
						mWebView.reload();
					}
				}
			}
			catch (Throwable ex)
			{
				Util.logE("AmazonActivity.ClaystoneWebViewClient.onLoadResource() :: EXCEPTION:" + ex.toString());
			}			
		}

		// When a page starts loading
		@Override
		public void onPageStarted (WebView view, String url, Bitmap favicon)
		{					
			try
			{			
				// The write must come before update(), because update() replaces the typed address
				// bar text with the URL being loaded.
				if (enableAutoComplete && !mAutoCompleteSettings.urlClicked)
				{
					// add the typed text to autocomplete
					mAutoCompleteSettings.write();
				}
				mUrl = url;			
				super.onPageStarted(view, mUrl, favicon);
				update();
			}
			catch(Throwable ex)
			{
				Util.logE("AmazonActivity.ClaystoneWebViewClient.onPageStarted() :: EXCEPTION:" + ex.toString());
			}
		}

		@Override
		public void onReceivedError( WebView view, int errorCode, String description, String failingUrl )
		{
			try
			{
				// On an error the failing URL is put in the address bar, so it can be edited and
				// tried again.
				mUrl = failingUrl;
				super.onReceivedError(view, errorCode, description, failingUrl);	
				update();
			}
			catch(Throwable ex)
			{
				Util.logE("AmazonActivity.ClaystoneWebViewClient.onReceivedError() :: EXCEPTION:" + ex.toString());
			}
		}
	}

	public static final String BROWSER_MODE_KEY 	= "BROWSER_MODE_KEY";
	public static final int		BROWSER_MODE_MOBILE	= 0;
	public static final int		BROWSER_MODE_DESKTOP = 1;

	private static final int	MENU_OPEN						= 12;
	private static final int	MENU_COPY						= 13;
	
	/**
	 * Values stored in mLastClicked; onTouch compares it only with CLICK_ADDRESSBAR.
	 */
	private static final int	CLICK_WEBVIEW					= 101;
	private static final int	CLICK_FORWARD					= 103;
	private static final int	CLICK_ADDRESSBAR				= 104;
	private static final int	CLICK_GO						= 105;

	/**
	 * Preference key for the comma-separated autocomplete list.
	 */
	private static String		KEY_AUTOCOMPLETE 				= "keyAutoComplete";

	/**
	 * Upper bound on stored autocomplete entries; once it is reached, a new keyword pushes out the
	 * last entry.
	 */
	private static int			NUMBER_OF_AUTOCOMPLETE_ITEMS	= 9;
	/**
	 * Gates both reading suggestions on touch and writing them on page start.
	 */
	private static boolean		enableAutoComplete				= true;

	/**
	 * The control clicked most recently, set in onClick; onTouch uses it to decide whether to
	 * select the address text.
	 */
	private int							mLastClicked;
	private AutoCompleteSettings		mAutoCompleteSettings;

	protected WebView 					mWebView 		= null;	
	protected ViewGroup					mWindowContainer = null;
	/**
	 * Fullscreen view from onShowCustomView; it is non-null only while attached to
	 * mWindowContainer.
	 */
	protected View						mCustomView		= null;

	private ViewGroup					mLayoutContainer= null;
	private ProgressBar					mProgressBar	= null;
	private AutoCompleteTextView		mAddressBar 	= null;
	private ImageView					mGo 			= null;
	private ImageView					mForward 		= null;

	/**
	 * True while progress is below 100; decides whether the go button stops loading or starts a
	 * load.
	 */
	private boolean						mInProgress 	= false;
	/**
	 * URL from the intent or the latest page start or error; afterTextChanged compares the address
	 * bar text with it to choose the refresh or go icon.
	 */
	private String						mUrl 			= null;
	private SharedPreferences			mSharedPreferences = null;

	@Override
	public void onBackPressed()
	{
		// Back walks the WebView history first and closes the activity only when there is no
		// history left.
		if (mWebView != null && mWebView.canGoBack())
		{
			mWebView.goBack();
		}
		else
		{
			finish();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		try 
		{	
			if (v == mWebView)
			{
				int nodeType = mWebView.getHitTestResult().getType();

				// The hit test type decides the menu: edit fields and unknown spots get no open or
				// copy items.
				if (nodeType != WebView.HitTestResult.EDIT_TEXT_TYPE && nodeType != WebView.HitTestResult.UNKNOWN_TYPE)
				{
					menu.add(0, MENU_OPEN, 0, getString(R.string.amazon_web_activity_open));
					menu.add(0, MENU_COPY, 0, getString(R.string.amazon_web_activity_copy));
				}
				super.onCreateContextMenu(menu, v, menuInfo);
			}
		} 
		catch (Throwable e) 
		{
			Util.logE("AmazonActivity.onCreateContextMenu() :: EXCEPTION:" + e.toString());
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		try 
		{
			switch (item.getItemId()) 
			{
			case MENU_OPEN:
				// getExtra() of the latest hit test supplies the URL that is opened here or copied
				// below.
				mWebView.loadUrl(mWebView.getHitTestResult().getExtra());
				return true;

			case MENU_COPY:
				ClipboardManager clipboardManager = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                clipboardManager.setText(mWebView.getHitTestResult().getExtra());
				return true;
			}
		} 
		catch (Throwable e) 
		{
			Util.logE("AmazonActivity.onContextItemSelected() :: EXCEPTION:" + e.toString());
		}

		// Unhandled ids, and any exception above, fall through to the default handling.
		return super.onContextItemSelected(item);
	}
	
	
	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
		try 
		{
			if (v == mAddressBar) 
			{
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					if (enableAutoComplete)
					{
						mAutoCompleteSettings.reset();
						// On touch-up the suggestions are reloaded from preferences, so entries
						// saved by earlier page starts appear.
						mAutoCompleteSettings.read();
					}

					// onTouch runs before onClick sets mLastClicked. The first tap therefore
					// selects the whole trimmed text, and the following tap places the cursor
					// instead of selecting again.
					if (mLastClicked != CLICK_ADDRESSBAR)
					{
						mAddressBar.setSelection(0, mAddressBar.getText().toString().trim().length());
					}
				}
			} 
			else if (v == mWebView) 
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN
						|| event.getAction() == MotionEvent.ACTION_UP) 
				{
					// Touching the page pulls focus to the WebView, so key input goes to the page
					// rather than the address bar.
					if (!v.hasFocus()) 
					{
						v.requestFocus();
					}
				}
			}
		} 
		catch (Throwable e) 
		{
			Util.logE("AmazonActivity.onTouch() :: EXCEPTION:" + e.toString());
		}

		// Returning false lets each view still handle the touch itself, including the click and
		// text editing.
		return false;
	}

	@Override
	public void onClick(View view)
	{
		try
		{
			switch (view.getId())
			{

			case R.id.addressBar: //ADDRESS BAR
				mLastClicked = CLICK_ADDRESSBAR;
				break;

			case R.id.go:  //Go button				
				mLastClicked = CLICK_GO;
				mAutoCompleteSettings.goButtonClicked = true;

				// While loading the button cancels. Otherwise it loads the trimmed text, turned
				// into a URL or a search by getValidUrl; empty text does nothing.
				if(mInProgress)
					mWebView.stopLoading();
				else
				{
					String url = mAddressBar.getText().toString().trim();
					if (url.length() != 0) 					
						mWebView.loadUrl(getValidUrl(url));
				}
				break;

			case R.id.forward://Forward button
				mAutoCompleteSettings.forwardClicked = true;			
				mLastClicked = CLICK_FORWARD;				
				// The forward button's enabled state is refreshed by update() when the next page
				// starts.
				mWebView.goForward();		
				break;			

			case R.id.webview: //WEBVIEW
				mLastClicked = CLICK_WEBVIEW;
				break;
			}
		}
		catch(Throwable ex)
		{
			Util.logE("AmazonActivity.onClick() :: EXCEPTION:" + ex.toString());
		}
	}	

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) 
	{
		try
		{
			switch(v.getId())
			{
			case R.id.addressBar: //ADDRESS BAR				 
				// Only the key-down of Enter is handled, so each press loads once.
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) 
				{					
					// Load the page after clicking enter
					String url = mAddressBar.getText().toString().trim();
					if (url.length() != 0) 
					{						
						mAutoCompleteSettings.enterKeyClicked = true;
						mGo.setImageDrawable(getResources().getDrawable(R.drawable.obs_browser_go_cancel));
						removeKeyboard(AmazonWebActivity.this, mAddressBar);
						try
						{
							mWebView.loadUrl(getValidUrl(url));	
						}
						catch(Throwable ex)
						{
							Util.logE("AmazonActivity.onKey() :: EXCEPTION:" + ex.toString());
						}
						// The break leads to return false, so the Enter event still reaches the
						// view after the load starts.
						break;
					}
					// Enter on an empty bar is consumed and does nothing.
					return true;
				}
				break;		
			}
		}
		catch(Throwable ex)
		{
			Util.logE("AmazonActivity.onKey() :: EXCEPTION:" + ex.toString());
		}

		return false;
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before,int count) 
	{

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,int after) 
	{

	}

	@Override
	public void afterTextChanged(Editable s) 
	{
		try
		{
			String url = s.toString();
			// Text equal to the current URL means the button refreshes; any edit switches it to
			// go. update() sets the text to mUrl, so it also lands here.
			if (url.equals(mUrl))			
				// so refresh page
				mGo.setImageDrawable(getResources().getDrawable(R.drawable.obs_browser_go_refresh));			
			else
				// set go button
				mGo.setImageDrawable(getResources().getDrawable(R.drawable.obs_browser_go_go));	
		}
		catch(Throwable ex)
		{
			Util.logE("AmazonActivity.afterTextChanged() :: EXCEPTION:" + ex.toString());
		}
	}

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{	
		try
		{
			super.onCreate(savedInstanceState);
			mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(AmazonWebActivity.this);
			// The page to open comes from the intent's data URI.
			String parameter = getIntent().getData().toString();

			if (!TextUtils.isEmpty(parameter))
			{
				setContentView(R.layout.obs_browser_full_screen);
				mAutoCompleteSettings = new AutoCompleteSettings();
				mAutoCompleteSettings.reset();
				
				// The decor view hosts fullscreen custom views from the chrome client.
				mWindowContainer = (ViewGroup)getWindow().getDecorView();

				mUrl = parameter;
				// Progress bar
				mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
				mProgressBar.setProgress(0);

				// Edit text for website url
				mAddressBar = (AutoCompleteTextView) findViewById(R.id.addressBar);
				// Go to next site only after enter is clicked
				mAddressBar.setText(mUrl);
				mAddressBar.setOnClickListener(this);
				mAddressBar.setOnKeyListener(this);
				mAddressBar.setOnTouchListener(this);
				mAddressBar.addTextChangedListener(this);
				mAddressBar.setOnCreateContextMenuListener(this);
				
				// Button to set/cancel
				mGo = (ImageView) findViewById(R.id.go);
				mGo.setOnClickListener(this);
				// set cancel button
				mGo.setImageDrawable(getResources().getDrawable(R.drawable.obs_browser_go_cancel));

				// Button to click forward
				mForward = (ImageView) findViewById(R.id.forward);
				mForward.setOnClickListener(this);
				
				// This shall contain WebView (helps with the maximize feature of WebView)
				mLayoutContainer = (ViewGroup)getWindow().getDecorView().findViewById(R.id.webpanel);

				// main content
				mWebView = (WebView) findViewById(R.id.webview);
				mWebView.getSettings().setBuiltInZoomControls(false);
				mWebView.getSettings().setJavaScriptEnabled(true);
				mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
				mWebView.getSettings().setDomStorageEnabled(true);
				mWebView.getSettings().setPluginsEnabled(true);
				mWebView.getSettings().setUserAgent(BROWSER_MODE_DESKTOP);
				// A cached copy is used whenever one exists, even if stale; the network is used
				// only when nothing is cached.
				mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
				mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
				mWebView.requestFocus(View.FOCUS_DOWN);
				mWebView.setOnTouchListener(this);
				mWebView.setOnClickListener(this);
				mWebView.setOnCreateContextMenuListener(this);
				// Both clients are inner classes and write directly into this activity's fields.
				mWebView.setWebChromeClient(new ClaystoneWebChromeClient());				
				mWebView.setWebViewClient(new ClaystoneWebViewClient());
				// Sets the starting zoom to 100 percent.
				mWebView.setInitialScale(100);
				mWebView.loadUrl(mUrl);
			}
		}
		catch(Throwable ex)
		{
			Util.logE("AmazonActivity.onCreate() :: EXCEPTION:" + ex.toString());
		}
	}

	@Override
	protected void onDestroy() 
	{
		try 
		{
			// Clears history, form data and the cache including disk files, stops loading,
			// detaches the WebView from its panel and destroys it. super.onDestroy() still runs if
			// any step throws.
			mWebView.clearHistory();
			mWebView.clearFormData();
			mWebView.clearCache(true);
			mWebView.stopLoading();
			mLayoutContainer.removeView(mWebView);
			mWebView.destroy();
		} 
		catch (Throwable ex) 
		{
			Util.logE("AmazonActivity.onDestroy() :: EXCEPTION:" + ex.toString());
		}
		super.onDestroy();
	}

	/**
	 * Called on each page start and load error. Enables forward only when history allows it, shows
	 * mUrl and hides the keyboard; the setText call also triggers afterTextChanged.
	 */
	private void update()
	{
		if (mWebView.canGoForward())
		{
			mForward.setEnabled(true);
		}
		else
		{
			mForward.setEnabled(false);
		}
		
		mAddressBar.setText(mUrl);
		removeKeyboard(this, mAddressBar);
	}
	
	private String getValidUrl(String url)
	{
		// XmlUtil.getValidUrl returns null for text it does not accept as a URL. The text is then
		// URI-encoded into a web search query, e.g. "red shoes" becomes q=red%20shoes.
		String validUrl = XmlUtil.getValidUrl(url, true);
		if (validUrl == null)
		{
			// not a url, so search for the text instead
			validUrl = "http://www.google.com/search?q=" + Uri.encode(url);
		}
		
		return validUrl;
	}
	
	private void removeKeyboard(Context context, View forWhichView)
	{
		// Drops focus from the view, then hides the soft keyboard for that view's window.
		forWhichView.clearFocus();
		InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(forWhichView.getWindowToken(), 0);		
	}
}
