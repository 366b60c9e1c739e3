/*
 * Runs a browser panel built on a WebView, with an autocompleting address bar, a go button that
 * also shows cancel and refresh, a forward button and a progress bar. onCreate picks the start URL
 * from the intent's "path" extra or from the home-page preference, routes each view's events to
 * this activity's listener methods, and then loads the page. The inner WebViewClient and
 * WebChromeClient report page start, finish, error and progress into shared fields such as mUrl
 * and mInProgress, which the click and text listeners then read. Typed addresses are saved to a
 * comma-separated preference through AutoCompleteSettings when a page starts without a link click.
 * Downloads are fetched by DownloadFile into the external storage "download" folder. Each callback
 * sends an OutOfMemoryError to Stabilizer.memoryError and other throwables to fatalException.
 */
package com.galtalor.apps.web;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.galtalor.R;
import com.galtalor.apps.filesystem.ShowFileSystemActivity;
import com.galtalor.apps.preferences.WebPreferencesActivity;
import com.galtalor.framework.activity.BaseActivity;
import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.gl.Desktop;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.main.managers.IntentManager;
import com.galtalor.framework.util.BitmapUtil;
import com.galtalor.framework.util.Stabilizer;
import com.galtalor.framework.util.Util;
import com.galtalor.obsidian.util.XmlUtil;
import com.galtalor.framework.util.connection.AsyncConnection;
import com.galtalor.framework.util.connection.AsyncConnectionInfo;
import com.galtalor.framework.view.ThemedButton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * The activity implements the touch, click, key, text and preference listeners itself, so each
 * callback switches on the view id to tell the address bar, go button, forward button and web view
 * apart.
 */
public class ShowWebPageActivity extends BaseActivity
implements View.OnClickListener, View.OnTouchListener, View.OnKeyListener, 
SharedPreferences.OnSharedPreferenceChangeListener, DownloadListener, TextWatcher
{
    
    /**
     * Context-menu group and item ids. With Menu.NONE equal to 0, the items come out as 10, 11, 12
     * and 13, and MENU_ADD_TO_FAVORITES_LONG_CLICK is MENU_OPEN + 2 = 14, so all five item ids are
     * distinct.
     */
    private final static int MENU_GROUP_ENABLED = -11;
    private final static int MENU_ADD_TO_FAVORITES = Menu.NONE + 10;
    private final static int MENU_BROWSER_PREFERENCES = Menu.NONE + 11;
    private final static int MENU_GROUP_DISABLED = -12;
    private final static int MENU_OPEN = Menu.NONE + 12;
    private final static int MENU_COPY = Menu.NONE + 13;
    private final static int MENU_ADD_TO_FAVORITES_LONG_CLICK = MENU_OPEN + 2;
    /**
     * Preference key for the autocomplete history, stored as one comma-separated string.
     */
    private static String KEY_AUTOCOMPLETE = "keyAutoComplete";
	/**
	 * A static initializer has no Context, so this key is read from resources on the first
	 * onCreate.
	 */
	private static String KEY_PAGE_IN_NEW_PANEL = null;
	/**
	 * Upper bound on how many entries write() keeps in the stored history.
	 */
	private static int NUMBER_OF_AUTOCOMPLETE_ITEMS = 9;
	/**
	 * Gates both loading suggestions on an address-bar tap and recording history on page start.
	 */
	private static boolean enableAutoComplete = true;
    
	/**
	 * Values for mLastClicked, which records the view that got the latest click; onTouch checks
	 * for CLICK_ADDRESSBAR to decide whether to select the whole address.
	 */
	private final static int CLICK_WEBVIEW = 101;
	private final static int CLICK_FORWARD = 103;
	private final static int CLICK_ADDRESSBAR = 104;
	private final static int CLICK_GO = 105;
    
	private ViewGroup mRootContainer = null;
    private ProgressBar mProgressBar = null;
    private AutoCompleteTextView mAddressBar = null;
    private ImageView mGo = null;
    private ThemedButton mForward = null;
    /**
     * True while the chrome client reports progress below 100. While it is true, the go button
     * stops the load instead of starting one.
     */
    private boolean mInProgress = false;
    
    /**
     * URL of the page most recently started or failed, kept current by the WebViewClient.
     * afterTextChanged compares the bar text with it, and onMemoryCleanupComplete reloads it.
     */
    private String mUrl = null;
    private WebView mWebView = null;
	private SharedPreferences mSharedPreferences = null;
	/**
	 * Copy of the page-in-new-panel preference, kept current by onSharedPreferenceChanged.
	 * shouldOverrideUrlLoading reads it to decide whether links open in a new panel.
	 */
	private Boolean mPageInNewPanel = false;
	private int mLastClicked = 0;
	/**
	 * Holds the navigation flags and the history read/write logic used by the touch, click, key
	 * and page-start callbacks.
	 */
	private AutoCompleteSettings mAutoCompleteSettings;
	
    
    public void onCreate(Bundle savedInstanceState)
    {
    	try
		{
    		super.onCreate(savedInstanceState);

			// Read only once; later activities reuse the cached static key.
			if (KEY_PAGE_IN_NEW_PANEL == null)
			{
				KEY_PAGE_IN_NEW_PANEL = getString(R.string.web_preferences_page_in_new_panel_key);
			}
			
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			// Paired with the unregister call in onDestroy; without this registration
			// onSharedPreferenceChanged is never called.
			sp.registerOnSharedPreferenceChangeListener(this);

 		    mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
 		    
		    // A non-empty "path" extra is loaded as given. Only the home-page fallback is passed
		    // through getValidUrl, so a bare word stored as the home page becomes a search URL.
		    String url = getIntent().getExtras().getString("path");
		    
			if (url == null || url.length() == 0)
			{
				String prefHomePageKey = getString(R.string.web_preferences_home_page_key);
				String defaultHomePage = getString(R.string.web_link_default);
				url = mSharedPreferences.getString(prefHomePageKey, defaultHomePage);				
				url = getValidUrl(url);
	    	}

			if (url != null)
			{
				setContentView(R.layout.web_panel);
				
				mAutoCompleteSettings = new AutoCompleteSettings();
				// Clears every navigation flag so the first onPageStarted records the start
				// address in the history.
				mAutoCompleteSettings.reset();
				
				mPageInNewPanel = mSharedPreferences.getBoolean(KEY_PAGE_IN_NEW_PANEL, false);
	    		mUrl = url;
	    		
	    		mProgressBar = (ProgressBar)findViewById(R.id.progressBar);
	    		mProgressBar.setProgress(0);
	    		
	    		mAddressBar = (AutoCompleteTextView)findViewById(R.id.addressBar);
	    		mAddressBar.setText(mUrl);
	    		mAddressBar.setOnClickListener(this);
	    		mAddressBar.setOnKeyListener(this);
	    		mAddressBar.setOnTouchListener(this);
	    		mAddressBar.addTextChangedListener(this);
		    	mAddressBar.setOnCreateContextMenuListener(this);
				
	    		mGo = (ImageView)findViewById(R.id.go);
	    		mGo.setOnClickListener(this);
	    		// The go button starts on the cancel image because a load begins at the end of
	    		// this method.
	    		mGo.setImageBitmap(BitmapUtil.getBitmap(this, new ClaystoneIntent("web_toolbar_go_cancel")));
	    		
	    		mForward = (ThemedButton)findViewById(R.id.forward);
	    		mForward.setOnClickListener(this);
			    
			    // The root container is kept so onDestroy can remove the WebView from it before
			    // destroying it.
			    mRootContainer = (ViewGroup)getWindow().getDecorView().findViewById(R.id.webpanel);
			    
			    mWebView = (WebView)findViewById(R.id.webview);
			    // Zoom controls start off; onFullScreen turns them on only in the full-screen
			    // desktop state.
			    mWebView.getSettings().setBuiltInZoomControls(false);
			    mWebView.getSettings().setUseWideViewPort(true);
			    mWebView.getSettings().setJavaScriptEnabled(true);
			    // Cached resources are used whenever a copy exists, even an expired one, and the
			    // network is used only otherwise.
			    mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		        mWebView.requestFocus(View.FOCUS_DOWN);
		        mWebView.setOnTouchListener(this);
		        mWebView.setOnClickListener(this);
		        mWebView.setDownloadListener(this);
		        mWebView.setOnCreateContextMenuListener(this);

			    
		        // Both clients are set before loadUrl, so the first page's start, progress and
		        // finish events reach them.
		        mWebView.setWebChromeClient(new ClaystoneWebChromeClient());
		        mWebView.setWebViewClient(new ClaystoneWebViewClient());

		        mWebView.loadUrl(mUrl);
			}
		}
		catch (OutOfMemoryError oe)
		{
			Stabilizer.getInstance().memoryError(oe, this);
		}
        catch (Throwable e)
        {
          	Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
        }   	
	}
    
    public void onBackPressed()
    {
    	try
		{
    		// Back first walks the WebView's own history; only when none is left does the host
    		// MainActivity handle it.
    		if (mWebView != null && mWebView.canGoBack())
    		{
    	    	mWebView.goBack();
    	    }
    	    else
    	    {
    	    	MainActivity.getInstance().onBackPressed();
    	    }
		}
		catch (OutOfMemoryError oe)
		{
			Stabilizer.getInstance().memoryError(oe, this);
		}
        catch (Throwable e)
        {
      		Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
        }
    }
    
    public void onFullScreen(View v)
    {
    	try
		{
    		super.onFullScreen(v);
    		
    		// FULL_SCREEN turns zoom controls on and FULL_STACK turns them off; any other desktop
    		// state leaves the setting as it was.
    		switch(MainActivity.getInstance().getDesktopState())
    		{
    			case FULL_SCREEN:
    				mWebView.getSettings().setBuiltInZoomControls(true);
    				break;
    			case FULL_STACK:
    				mWebView.getSettings().setBuiltInZoomControls(false);
    				break;
    		}
		}
		catch (OutOfMemoryError oe)
		{
			Stabilizer.getInstance().memoryError(oe, this);
		}
        catch (Throwable e)
        {
        	Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
        }
    }
    
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
    	try
    	{
    		switch(view.getId())
    		{
    			// A long press on the address bar offers "add to favorites" for the current page
    			// and a shortcut to the browser preferences.
    			case R.id.addressBar:
    			{
    				super.onCreateContextMenu(menu, view, menuInfo);
    				menu.add(MENU_GROUP_ENABLED, MENU_ADD_TO_FAVORITES, Menu.NONE, getString(R.string.text_add_favorites));
    				menu.add(MENU_GROUP_ENABLED, MENU_BROWSER_PREFERENCES, Menu.NONE, getString(R.string.web_preferences_title));
    				menu.setGroupEnabled(MENU_GROUP_ENABLED, true);
    				menu.setGroupEnabled(MENU_GROUP_DISABLED, false);
    				break;
    			}
    			case R.id.webview:
    			{
    				WebView.HitTestResult result = mWebView.getHitTestResult();

    				int type = result.getType();

    				// Link items are added only when the press hit something other than an edit
    				// field or an unrecognised area; for example, a press on plain page background
    				// returns UNKNOWN_TYPE and gets no extra items.
    				if (type != WebView.HitTestResult.EDIT_TEXT_TYPE && type != WebView.HitTestResult.UNKNOWN_TYPE)
    				{
    					menu.add(Menu.NONE, MENU_OPEN, Menu.NONE, getString(R.string.web_menu_open)); 					
    					menu.add(Menu.NONE, MENU_COPY, Menu.NONE, getString(R.string.text_copy));
    					menu.add(Menu.NONE, MENU_ADD_TO_FAVORITES_LONG_CLICK, Menu.NONE, getString(R.string.text_add_favorites));
    				}
    				super.onCreateContextMenu(menu, view, menuInfo);
    				break;
    			}

    		}
    	}
    	catch (OutOfMemoryError oe)
    	{
    		Stabilizer.getInstance().memoryError(oe, this);
    	}
    	catch (Throwable e)
    	{
    		Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
    	}
    }
    
    /**
     * Handled ids return true. Unknown ids, and any id whose handler threw, fall through to the
     * superclass result at the end.
     */
    public boolean onContextItemSelected(MenuItem item)
    {
    	try
		{
    		switch (item.getItemId())
			{
    			case MENU_BROWSER_PREFERENCES:
				{
					Intent intent = new Intent(this, WebPreferencesActivity.class);
	   			   	startActivity(intent);
	   			   	return true;
				}
    			case MENU_ADD_TO_FAVORITES:
				{
					ClaystoneIntent claystoneIntent = new ClaystoneIntent();
					claystoneIntent.setClassName("com.galtalor.apps.web.ShowWebPageActivity");
					claystoneIntent.setStackId("WEB_BROWSERS");
					// The favorite stores the current page's URL as both id and path, with the
					// page title as its label.
					claystoneIntent.setId(mWebView.getUrl());
					claystoneIntent.setPath(mWebView.getUrl());
					claystoneIntent.setTitle(mWebView.getTitle());
					claystoneIntent.setIconId("web02");
					IntentManager.addToFavorites(claystoneIntent);

    				return true;
				}
    			case MENU_OPEN:
				{
					try
					{
						// getExtra() gives the URL or image source of the element that was
						// long-pressed, because the hit test still describes that press.
						mWebView.loadUrl(mWebView.getHitTestResult().getExtra());
	    			}
					catch (OutOfMemoryError oe)
					{
						Stabilizer.getInstance().memoryError(oe, this);
					}
    		        catch (Throwable e)
    		        {
    		          	Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
    		        }
    		        return true;
				}
    			case MENU_COPY:
				{
					ClipboardManager sdk = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					// Puts the pressed link's URL on the clipboard as text.
					sdk.setText(mWebView.getHitTestResult().getExtra());
					return true;
				}
    			case MENU_ADD_TO_FAVORITES_LONG_CLICK:
				{
					ClaystoneIntent claystoneIntent = new ClaystoneIntent();
					claystoneIntent.setClassName("com.galtalor.apps.web.ShowWebPageActivity");
					claystoneIntent.setStackId("WEB_BROWSERS");
					// Unlike the address-bar entry, this one has no page title available, so the
					// link URL serves as id, path and title.
					claystoneIntent.setId(mWebView.getHitTestResult().getExtra());
					claystoneIntent.setPath(mWebView.getHitTestResult().getExtra());
					claystoneIntent.setTitle(mWebView.getHitTestResult().getExtra());
					claystoneIntent.setIconId("web02");
					IntentManager.addToFavorites(claystoneIntent);
    				return true;
				}
			}
		}
		catch (OutOfMemoryError oe)
		{
			Stabilizer.getInstance().memoryError(oe, this);
		}
        catch (Throwable e)
        {
        	Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
        }
    	
    	return super.onContextItemSelected(item);
    }
    
    public boolean onTouch(View view, MotionEvent event)
    {
    	try
		{
    		switch(view.getId())
    		{
    			
				case R.id.addressBar:
				{
					// On finger lift, suggestions are reloaded from the stored history. The whole
					// address is selected unless the previous click was already on the address
					// bar, so the first tap selects everything and later taps place the cursor.
					if (event.getAction() == MotionEvent.ACTION_UP)
			    	{
				    	if(enableAutoComplete)
				    	{
				    		mAutoCompleteSettings.reset();
				    		mAutoCompleteSettings.read();
				    	}
				    	if (mLastClicked != CLICK_ADDRESSBAR)
				    		mAddressBar.setSelection(0, mAddressBar.getText().toString().trim().length());
					}
					break;
				}
				case R.id.webview:
				{
					if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP)
					{
						// The web view takes focus on touch, so key input goes to the page's form
						// fields rather than staying in the address bar.
						if (view.hasFocus() == false)
							view.requestFocus();
					}
					break;
				}

    		}
		}
		catch (OutOfMemoryError oe)
		{
			Stabilizer.getInstance().memoryError(oe, this);
		}
        catch (Throwable e)
        {
        	Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
        }
        // Returning false lets each view still handle the touch normally after these side effects.
        return false;
    }

	public void onClick(View view)
    {
    	try
		{
    		switch(view.getId())
    		{
    			case R.id.forward:
    			{
    		    	mAutoCompleteSettings.forwardClicked = true;
    		    	mLastClicked = CLICK_FORWARD;
    				mWebView.goForward();
    				break;
    			}
    	    	case R.id.go:
    		    {
    		    	mLastClicked = CLICK_GO;
    		    	// The go button acts as stop while mInProgress is set. Otherwise it loads the
    		    	// trimmed text, and an empty bar does nothing.
    		    	mAutoCompleteSettings.goButtonClicked = true;
    		    	
    				if (mInProgress)
    				{
    		    		mWebView.stopLoading();
    				}
    				else
    				{
						String url = mAddressBar.getText().toString().trim();
				    	
	    				if (url.length() != 0)
	    					mWebView.loadUrl(getValidUrl(url));
    				}
    				break;
    		    }
    	    	case R.id.addressBar:
    		    {
    	    		mLastClicked = CLICK_ADDRESSBAR;
    	    		break;
    		    }
	    		case R.id.webview:
			    {
	    			mLastClicked = CLICK_WEBVIEW;
	    			break;
			    }
    		}
		}
		catch (OutOfMemoryError oe)
		{
			Stabilizer.getInstance().memoryError(oe, this);
		}
        catch (Throwable e)
        {
        	Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
        }
	}
    
    public boolean onKey(View view, int keyCode, KeyEvent event)
	{
    	try
		{
    		switch(view.getId())
	    	{
	    		case R.id.addressBar:
	    		{
	    			// Only the key-down half of Enter is handled, so one press loads once.
	    			if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)
	  		   		{
	  		    		String url = mAddressBar.getText().toString().trim();
	  		      	    if (url.length() != 0)
	  		      	    {		
	  		    	    	mAutoCompleteSettings.enterKeyClicked = true;
	  		      	    	
	  		      	    	/**
	  		      	    	 * Set our go button to cancel for feedback that the load is commencing.
	  		      	    	 */
	  		      	    	mGo.setImageBitmap(BitmapUtil.getBitmap(this, new ClaystoneIntent("web_toolbar_go_cancel")));
		  		      	    // The keyboard is hidden before the load starts so it does not cover
		  		      	    // the page.
		  		      	    Util.removeKeyboard(this, mAddressBar);

	 		      	    	try
	 		      	    	{
	 		      	    		mWebView.loadUrl(getValidUrl(url));
	 		      	    	}
	 		      			catch (OutOfMemoryError oe)
	 		      			{
	 		      				Stabilizer.getInstance().memoryError(oe, this);
	 		      			}
	 		      	        catch (Throwable e)
	 		      	        {
	 		      	        	Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
	 		      	        }
	 		      	        // This break leaves the switch and reaches the final return false, so
	 		      	        // a non-blank Enter is not consumed. A blank address returns true and
	 		      	        // swallows the key.
	 		      	        break;
	  		      	    }
	  		      	    return true;
	  		   		}
	  		    	break;
	  		   }
	    	}
		}
		catch (OutOfMemoryError oe)
		{
			Stabilizer.getInstance().memoryError(oe, this);
		}
        catch (Throwable e)
        {
        	Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
        }
        return false;
	}
    
	public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }
    
    /**
     * update() writes mUrl into the bar on each page start, so this callback also fires then and
     * shows refresh, until the next progress report below 100 switches it to cancel.
     */
    public void afterTextChanged(Editable s)
    {
    	try
		{
    		/**
    		 * If the current address/search does not equal the current loaded url then show go instead of refresh.
    		 */
    		if (s.toString().equals(mUrl))
    		{
    			mGo.setImageBitmap(BitmapUtil.getBitmap(this, new ClaystoneIntent("web_toolbar_go_refresh")));
    		}
    		else
    		{
    			mGo.setImageBitmap(BitmapUtil.getBitmap(this, new ClaystoneIntent("web_toolbar_go_go")));
    		}
		}
		catch (OutOfMemoryError oe)
		{
			Stabilizer.getInstance().memoryError(oe, this);
		}
        catch (Throwable e)
        {
        	Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
        }
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    	
    }
    
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		try
		{
			// Only the page-in-new-panel key is acted on. It is read through mSharedPreferences,
			// the same default preferences this listener was registered on.
			if (TextUtils.equals(key, KEY_PAGE_IN_NEW_PANEL))
			{
				mPageInNewPanel = mSharedPreferences.getBoolean(KEY_PAGE_IN_NEW_PANEL, false);
			}	
		}
		catch (OutOfMemoryError oe)
		{
			Stabilizer.getInstance().memoryError(oe, this);
		}
        catch (Throwable e)
        {
        	Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
        }
	}
	
    
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
	{
		try
		{
			// A storage state of MEDIA_MOUNTED_READ_ONLY passes the first check but fails
			// canWrite, so it ends at the no-write-access message.
			String state = Environment.getExternalStorageState();
			File downloadDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/download");

			if (state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
			{	
				if (downloadDirectory.exists() == false)
					downloadDirectory.mkdirs();
				
				if (downloadDirectory.canWrite())
				{
					DownloadFile downloadTask = new DownloadFile();
					// The file name is guessed from the URL, the Content-Disposition header and
					// the MIME type, and the file goes straight into the download folder.
					String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
					File outputFile = new File(downloadDirectory, fileName);
					downloadTask.mFile = outputFile;
					// The task sends a GET for the URL on a background thread. The start message
					// appears at once, and onPostExecute reports completion or error.
					downloadTask.execute(new AsyncConnectionInfo(url, AsyncConnection.Methods.get, null, null, null, null));
					Util.showMessage(this, getString(R.string.web_download_start));
				}
				else
				{
					Util.showMessage(this, getString(R.string.main_error_no_write_access));
				}
			}
			else
			{
				Util.showMessage(this, getString(R.string.main_error_no_write_access));
			}
		}
		catch (OutOfMemoryError oe)
		{
			Stabilizer.getInstance().memoryError(oe, this);
		}
        catch (Throwable e)
        {
        	Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
        }
	}

	/**
	 * After the base class frees memory, the page at mUrl is reloaded. If that reload itself runs
	 * out of memory, a small inline error page is shown instead.
	 */
	public void onMemoryCleanupComplete()
	{
		try
		{
			super.onMemoryCleanupComplete();
			mWebView.loadUrl(mUrl);
		}
		catch (OutOfMemoryError e1)
		{
			/**
			 * We hit OutOfMemoryError trying to load the original URL.  Load a default page with error message.
			 */
			String errorHtmlPage = "<html><head></head><body><h3>" + getString(R.string.main_error_load) + "</h3></body></html>";
		    // The MIME type comes from the html entry of the file-system extension table.
		    mWebView.loadData(errorHtmlPage, ShowFileSystemActivity.Extensions.html.getMime(), "UTF-8");
		}
		catch (Throwable e)
		{
			Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
		}		
	}

	protected void onDestroy()
	{
		try
		{
			// Unregistering first stops preference callbacks from reaching an activity that is
			// being torn down.
			PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		    mWebView.clearHistory();
		    mWebView.clearFormData();
		    // Passing true also deletes the disk cache files, not only the in-memory cache.
		    mWebView.clearCache(true);
		    mWebView.stopLoading();
		    // The WebView is detached from its parent before destroy(), since a destroyed WebView
		    // must not remain in the view hierarchy.
		    mRootContainer.removeView(mWebView);
		    mWebView.destroy();
		}
		catch (OutOfMemoryError oe)
		{
			Stabilizer.getInstance().memoryError(oe, this);
		}
        catch (Throwable e)
        {
        	Stabilizer.getInstance().report(e);
        }
        // super.onDestroy() sits outside the try, so it still runs after any caught failure above.
        super.onDestroy();
		
	}
    
    /**
     * Flags that record how the current navigation started, plus history read and write.
     * onPageStarted checks urlClicked so that link navigations are not saved as typed entries.
     */
    private class AutoCompleteSettings
    {
    	public boolean urlClicked = false;
    	public boolean goButtonClicked = false;
    	public boolean backClicked = false;
    	public boolean forwardClicked = false;
    	public boolean enterKeyClicked = false;
    	
    	private void read()
    	{
    		String mKeywordsString = mSharedPreferences.getString(KEY_AUTOCOMPLETE, "");

			// Empty entries are not filtered out. The adapter gets the stored entries in their
			// saved order.
			String[] keywords = mKeywordsString.split(",");
			mAddressBar.setAdapter(new ArrayAdapter<String>(ShowWebPageActivity.this, android.R.layout.simple_dropdown_item_1line, keywords));
    	}
    	
    	/**
    	 * Saves the address-bar text, not mUrl, so the history holds what was typed. An exact
    	 * duplicate is skipped, and blank text writes nothing.
    	 */
    	private void write()
    	{
			String mKeywordsString = mSharedPreferences.getString(KEY_AUTOCOMPLETE, "");
			// When nothing is stored, split returns a single empty element, so length is 1 and the
			// first keyword is appended with no separator, giving just "x".
			String[] keywords = mKeywordsString.split(",");
			int length = keywords.length;
			String keyword = mAddressBar.getText().toString();
			if (!TextUtils.isEmpty(keyword))
			{
				boolean hasKeyword = false;
				for (int i = 0 ; i < length ; i++)
				{
					if (keywords[i].equals(keyword))
					{
						hasKeyword = true;
						break;
					}
				}
				if (!hasKeyword)
				{
					String updatedString = mKeywordsString;
					// The stored list is capped at NUMBER_OF_AUTOCOMPLETE_ITEMS (nine) entries.
					// Below nine the keyword is appended; otherwise it goes first and the last
					// entry is dropped. With "a,b,c,d,e,f,g,h,i" stored and "x" typed, the result
					// is "x,a,b,c,d,e,f,g,h", still nine.
					if (keywords.length < NUMBER_OF_AUTOCOMPLETE_ITEMS)
					{
						String separator = (!TextUtils.isEmpty(mKeywordsString)) ? "," : "";
						updatedString = mKeywordsString + separator + keyword;
					}
					else
					{
						// Cutting the string at its last comma drops the oldest entry before the
						// new keyword is put in front.
						int lastComma = updatedString.lastIndexOf(",");
						if( lastComma > -1 )
							updatedString = keyword + "," + updatedString.substring( 0, lastComma );
						else
							updatedString = keyword + "," + updatedString;
					}
					SharedPreferences.Editor sharedPreferencesEditor = mSharedPreferences.edit();
					sharedPreferencesEditor.putString(KEY_AUTOCOMPLETE, updatedString);
					// commit() writes the preference synchronously, so a read() on the next
					// address-bar tap sees the new entry.
					sharedPreferencesEditor.commit();
				}
			}
    	}
    	
    	private void reset()
    	{
    		urlClicked = false;
    		goButtonClicked = false;
    		backClicked = false;
    		forwardClicked = false;
    		enterKeyClicked = false;
    	}
    }
    
    private class ClaystoneWebViewClient extends WebViewClient
    {
        /**
         * Checks each resource the page requests for a YouTube mobile URL carrying a docid query
         * parameter. The id is handed to any app that handles the vnd.youtube scheme, and the page
         * is then reloaded.
         */
        public void onLoadResource(WebView view, String url)
        {
        	if (!TextUtils.isEmpty(url))
        	{
        		try
        		{
        			if (url.contains("s.youtube.") && url.contains("docid="))
        			{
        				Uri uri = Uri.parse(url);
        				String videoId = uri.getQueryParameter("docid");
        				if (!TextUtils.isEmpty(videoId))
        				{
        					/**
        					 * Hand the video over to the YouTube app.
        					 */
        			        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
        			        startActivity(myIntent);
        			        mWebView.reload();
        				}
        			}
        		}
	    		catch (OutOfMemoryError oe)
	    		{
	    			Stabilizer.getInstance().memoryError(oe, ShowWebPageActivity.this);
	    		}
	            catch (Throwable e)
	            {
	            	Stabilizer.getInstance().fatalException(e, ShowWebPageActivity.this, R.string.base_activity_fatal_exception);
	            }
        	}
        }
        
    	public boolean shouldOverrideUrlLoading(WebView view, String url)
    	{
    		boolean isShouldOverrideHandled = false;
    		try
    		{
        		// Set before the panel decision, so any link navigation skips history recording;
        		// the flag stays set until an address-bar tap calls reset().
        		mAutoCompleteSettings.urlClicked = true;

        		// A link is diverted to a new panel only outside the full-screen desktop state,
        		// and only when this panel is locked or the new-panel preference is on while this
        		// panel is not full screen.
        		if (MainActivity.getInstance().getDesktopState() != Desktop.State.FULL_SCREEN &&
    				(isLocked() || (mPageInNewPanel && !isFullScreen())))
    			{
        			// Hit-test types above 0 are known page elements. Type 0 (UNKNOWN_TYPE) is
        			// diverted only when the URL differs from mUrl, so reloading the current page
        			// stays in this panel.
        			if (view.getHitTestResult().getType() > 0 || 
        					(view.getHitTestResult().getType() == 0 && !url.equals(mUrl)))
        			{
    					ClaystoneIntent claystoneIntent = new ClaystoneIntent();
    					claystoneIntent.setClassName("com.galtalor.apps.web.ShowWebPageActivity");
    					if(isLocked() == false)
    						;
    					claystoneIntent.setStackId("WEB_BROWSERS");
    					claystoneIntent.setId(url);
    					claystoneIntent.setPath(url);
    					claystoneIntent.setTitle(getResources().getString(R.string.web_title));
    					IntentManager.startLocalActivity(claystoneIntent, null);
    			    	// Returning true stops this WebView from loading the URL itself; false
    			    	// lets it navigate in place.
    			    	isShouldOverrideHandled = true;
        			}
    			}
    		}
    		catch (OutOfMemoryError oe)
    		{
    			Stabilizer.getInstance().memoryError(oe, ShowWebPageActivity.this);
    		}
            catch (Throwable e)
            {
            	Stabilizer.getInstance().fatalException(e, ShowWebPageActivity.this, R.string.base_activity_fatal_exception);
            }
	    	return isShouldOverrideHandled;
    	}
    	
    	public void onPageStarted(WebView view, String url, Bitmap favicon)
    	{
			try
			{
				// History is written before mUrl and the bar are updated, because write() reads
				// the bar text, which still holds what the user typed.
				if( enableAutoComplete )
					if( mAutoCompleteSettings.urlClicked == false )
						mAutoCompleteSettings.write();
				mUrl = url;
				super.onPageStarted(view, mUrl, favicon);
				update();
			}
	    	catch (OutOfMemoryError oe)
	    	{
	    		Stabilizer.getInstance().memoryError(oe, ShowWebPageActivity.this);
	    	}
	        catch (Throwable e)
	        {
	        	Stabilizer.getInstance().fatalException(e, ShowWebPageActivity.this, R.string.base_activity_fatal_exception);
	        }
    	}
    	
    	public void onPageFinished(WebView view, String url)
    	{
    		try
    		{
    	    	// The superclass receives mUrl rather than the url argument; afterwards the
    	    	// framework UI is refreshed for the finished page.
    	    	super.onPageFinished(view, mUrl);
    	    	updateFrameworkUI();
    		}
        	catch (OutOfMemoryError oe)
        	{
        		Stabilizer.getInstance().memoryError(oe, ShowWebPageActivity.this);
        	}
            catch (Throwable e)
            {
            	Stabilizer.getInstance().fatalException(e, ShowWebPageActivity.this, R.string.base_activity_fatal_exception);
            }
    	}
    	
    	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    	{
    		try
			{
        		// The failing URL becomes mUrl, so update() shows it in the address bar and
        		// onMemoryCleanupComplete would retry it.
        		mUrl = failingUrl;
		    	super.onReceivedError(view, errorCode, description, failingUrl);
		    	update();
		    	updateFrameworkUI();
			}
	    	catch (OutOfMemoryError oe)
	    	{
	    		Stabilizer.getInstance().memoryError(oe, ShowWebPageActivity.this);
	    	}
	        catch (Throwable e)
	        {
	          	Stabilizer.getInstance().fatalException(e, ShowWebPageActivity.this, R.string.base_activity_fatal_exception);
	        }
    	}

    }

    private class ClaystoneWebChromeClient extends WebChromeClient
    {
        /**
         * Timestamp taken when this client is created in onCreate; the debug log measures elapsed
         * time from it.
         */
        private final long time = System.currentTimeMillis();
        
    	public void onProgressChanged(WebView wv, int progress)
    	{
    		try
			{
             	// For example, progress 40 sets mInProgress, fills the bar to 40 and shows cancel.
             	// Progress 100 clears mInProgress, empties the bar back to 0 and shows refresh.
             	if (progress < 100)
    	        {
    	        	mInProgress = true;
    	        	mProgressBar.setProgress(progress);
    	        	
    		    	/**
    		    	 * Set our go button to cancel for feedback that the load is commencing.
    		    	 */
    	        	mGo.setImageBitmap(BitmapUtil.getBitmap(wv.getContext(), new ClaystoneIntent("web_toolbar_go_cancel")));
    	        }
        		else
        		{
        			if (Util.debuggable)
        				Util.logDG("time to load page:" + (System.currentTimeMillis() - time));
        			
        			mInProgress = false;
        			mProgressBar.setProgress(0);
        			
        	    	/**
        	    	 * Set our go button to refresh for feedback that the load is complete.
        	    	 */
        			mGo.setImageBitmap(BitmapUtil.getBitmap(wv.getContext(), new ClaystoneIntent("web_toolbar_go_refresh")));
        		}
			}
	    	catch (OutOfMemoryError oe)
	    	{
	    		Stabilizer.getInstance().memoryError(oe, ShowWebPageActivity.this);
	    	}
	        catch (Throwable e)
	        {
	        	Stabilizer.getInstance().fatalException(e, ShowWebPageActivity.this, R.string.base_activity_fatal_exception);
	        }
        }
    }
    
    /**
     * Enables the forward button only when there is forward history, then shows mUrl in the
     * address bar.
     */
    private void update()
    {
    	if (mWebView.canGoForward())
    		mForward.setEnabled(true);
    	else
    		mForward.setEnabled(false);

    	mAddressBar.setText(mUrl);
    	
    	/**
    	 * Hide the keyboard, otherwise it stays up after the user clicks a link.
    	 */
    	Util.removeKeyboard(this, mAddressBar);
    }
    
    /**
     * XmlUtil decides whether the text is a usable URL. When it returns null, the text becomes a
     * Google search query; for example, "red apples" becomes q=red%20apples, since Uri.encode
     * turns the space into %20.
     */
    private String getValidUrl(String url)
    {
    	String validUrl = XmlUtil.getValidUrl(url, true);
    	if (validUrl == null)
    		validUrl =  "http://www.google.com/search?q=" + Uri.encode(url);
    	return validUrl;
    }
    
    private class DownloadFile extends AsyncConnection
    {
        /**
         * Target file, set by onDownloadStart before execute() runs.
         */
        private File mFile = null;
        
        /**
         * Reads the whole response body into memory and only then writes it to mFile. The result
         * is {status, file} on success, or {status, message, exception} on failure.
         */
        protected Object[] processResult(HttpResponse response)
        {
            Object[] result = null;
            HttpEntity entity = response.getEntity();
            if (entity != null)
            {
				InputStream is = null;
				FileOutputStream out = null;
				try
				{
	                long length = entity.getContentLength();
	                is = entity.getContent();

	                ByteArrayOutputStream baos = new ByteArrayOutputStream();
	                int count = 0;
	                int total = 0;
	                byte[] byteArray = new byte[1024];

	                if(length > 0)
	                {
	                	while ((count = is.read(byteArray)) != -1)
	                	{
	                		total += count;
	    	                // The multiplication is done in long so large files cannot overflow
	    	                // int. For example, 512 of 2048 bytes gives 25. When the length is
	    	                // unknown (0 or below), no progress is published.
	    	                int progress = (int)((total * 100L) / length);
	    	                publishProgress(progress);
	    	                baos.write(byteArray, 0, count);
	                	}
	                }
	                else
	                {
	                	while ((count = is.read(byteArray)) != -1)
	                	{
	                		baos.write(byteArray, 0, count);
	                	}	                	
	                }
	                out = new FileOutputStream(mFile);
	                baos.writeTo(out);
	                result = new Object[2];
	                result[0] = AsyncConnection.Status.result;
	                result[1] = mFile;
				}
				catch (Exception e)
				{
	                result = new Object[3];
	                result[0] = AsyncConnection.Status.error;
	                result[1] = "Error: ShowWebPageActivity.XmlPullConnection.processResult() :: EXCEPTION:"+e.toString();
	                result[2] = e;
				}
				finally
				{
					// Each stream is closed in its own try, so a failure closing the output still
					// lets the input close.
					try
					{
						if (out != null)
							out.close();
					}
					catch (Exception e)
					{
					}
					try
					{
						if (is != null)
							is.close();
					}
					catch (Exception e)
					{
					}
				}
            }
            else
            {
                result = new Object[3];
                result[0] = AsyncConnection.Status.error;
                result[1] = "ShowWebPageActivity.DownloadFile.processResult() :: Returned remote data is null";
            }
            
        	return result;
        }

        protected void onPostExecute(Object[] result)
        {
			try
			{
	    		// result[0] always holds an AsyncConnection.Status. Statuses without a case here
	    		// are ignored, except error, which tells the user.
	    		AsyncConnection.Status status = (AsyncConnection.Status)result[0];
	    		switch(status)
	    		{
	    			case result:
	    			{
						// On success, index 1 holds the File that processResult wrote.
						File outputFile = (File)result[1];
						if(outputFile.exists())
							Util.showMessage(ShowWebPageActivity.this, getString(R.string.web_download_complete));
						else
						{
							boolean dirsCreated = outputFile.mkdirs();
							if (dirsCreated == false)
								Util.logDG("Error: ShowWebPageActivity.DownloadFile.onPostExecute() :: Can't create file and directories");
							else
								Util.showMessage(ShowWebPageActivity.this, getString(R.string.web_download_complete));
						}
						break;
	    			}
	    			case memoryError:
	    			{
	    				Stabilizer.getInstance().memoryError((OutOfMemoryError)result[2], ShowWebPageActivity.this);	
	    				break;
	    			}
	    			case error:
	    			{
	    				// An error status shows the generic load-failure message rather than the
	    				// detailed text kept in result[1].
	    				Util.showMessage(ShowWebPageActivity.this, getString(R.string.main_error_load));
	    				break;
	    			}
	    		}
			}
			catch (OutOfMemoryError oe)
			{
				Stabilizer.getInstance().memoryError(oe, ShowWebPageActivity.this);
			}
	        catch (Throwable e)
	        {
	        	Stabilizer.getInstance().fatalException(e, ShowWebPageActivity.this, R.string.base_activity_fatal_exception);
	        }
        }
    }
}
