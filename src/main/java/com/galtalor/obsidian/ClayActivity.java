/*
 * Hosts the 3D scene. onCreate builds a ClayApks object graph from a ConstructorVo, which shares
 * the activity, the graph and the renderer's scene, and loads plugins through it. It also
 * registers a package-change receiver that passes each change to every ClayProvider under the
 * Providers node. The renderer then calls initScene and updateScene, which forward
 * InitSceneMessage and UpdateSceneMessage through the graph once it reports loaded. Components
 * turn continuous rendering on and off with startRendering, stopRendering and renderOnce, whose
 * list changes run on the GL thread.
 */
package com.galtalor.obsidian;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtalor.R;
import com.galtalor.obsidian.activities.ThemeVo;
import com.galtalor.obsidian.core.ClayApk;
import com.galtalor.obsidian.core.ClayApks;
import com.galtalor.obsidian.core.GestureDispatcher;
import com.galtalor.obsidian.messages.InitSceneMessage;
import com.galtalor.obsidian.messages.UpdateSceneMessage;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.util.FlurryObject;
import com.galtalor.obsidian.util.Installation;
import com.galtalor.obsidian.util.MemUtil;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.view.KeyboardAwareLinearLayout;
import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.providers.ClayProvider;
import com.galtalor.obsidian.xmlobjects.providers.Providers;
import com.galtalor.obsidian.xmlobjects.providers.WeatherProvider;
import com.facebook.android.Facebook;

import java.util.concurrent.CopyOnWriteArrayList;

import min3d.Shared;
import min3d.core.RendererActivity;
import min3d.vos.Color4;

public class ClayActivity extends RendererActivity
{
	public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";

	public static final int FACEBOOK_AUTHORIZE_ACTIVITY_RESULT_CODE = 0;
	private static Facebook mFacebook;

	public static long FLAG_SHARED_FOR_THEME = 0;
	public static long FLAG_CLAYSTONE_PRO = 1;
	/**
	 * Flags are bit masks: FLAG_CLAYSTONE_PRO is bit 0 (1) and FLAG_PORTRAIT is bit 1 (2); mFlags
	 * starts as 2, so flagPortrait() returns true.
	 */
	public static long FLAG_PORTRAIT = (1 << 1);

	/**
	 * Set in onCreate and read through getInstance(); it stays null until the first onCreate has
	 * run.
	 */
	private static ClayActivity mInstance = null;

	private ClayApks mApks;
	private GestureDispatcher mGestureDispatcher;
	private GestureDetector mGestureDetector;
	/**
	 * Objects that want continuous rendering. Copy-on-write lists let the debug loop iterate them
	 * on the UI thread while the GL thread edits them.
	 */
	private CopyOnWriteArrayList<Object> mRenderRequesters;
	/**
	 * Objects that asked for a single frame; updateScene clears this list after each
	 * UpdateSceneMessage.
	 */
	private CopyOnWriteArrayList<Object> mRenderOnceRequesters;

	protected Handler mHandler;
	private long mFlags = FLAG_PORTRAIT;
	private TextView mLogger;
	private boolean mSceneInitialized = false;
	private boolean mPaused = false;

	private FlurryObject mFlurry = null;
	private Bundle mSavedInstanceState;

	private boolean mProvidersLoaded = false;

	/**
	 * Debug overlay loop: each message rewrites the log text and posts the next one a second
	 * later. Returning early when paused or when debug display is off ends the loop until
	 * startDebug posts again from onResume.
	 */
	private Handler mClayHandler = new Handler()
	{
		@Override
		public void handleMessage(Message m)
		{
			if (!Util.showDebug() || mPaused)
			{
				return;
			}

			// Display Fps information on the screen.
			String output = "Fps: " + String.format("%.1f", Shared.renderer().fps());

			// lowFps() is -1 until a value has been measured, and that case is shown as
			// "Calculating".
			output += "\nLow: " + ((Shared.renderer().lowFps() == -1) ? "Calculating" : String.format("%.1f", Shared.renderer().lowFps()));

			output += "\nMemory: " + String.format("%.2f mb", MemUtil.getAllocatedMemory());
			output += "\nAvail: " + String.format("%.2f mb", MemUtil.getAvailableMemory());

			// Lists each current continuous-render requester under "Heating up".
			output += renderContinuously() ? "\nHeating up" : "\nCooling down";
			for (Object requester : mRenderRequesters)
			{
				output += "\n  " + Util.beautify(requester);
			}
			mLogger.setText(output);

			sendMessageDelayed(obtainMessage(1), 1000L);
		}
	};

	/**
	 * Lazily creates an empty bundle, so callers and onSaveInstanceState never get null. It holds
	 * the state restored in onCreate or onRestoreInstanceState and is written back out whole on
	 * save.
	 */
	public Bundle savedInstanceState()
	{
		if (mSavedInstanceState == null)
		{
			mSavedInstanceState = new Bundle();
		}

		return mSavedInstanceState;
	}

	public FlurryObject flurry()
	{
		return mFlurry;
	}

	public ClayApks objectGraph()
	{
		return mApks;
	}

	private final BroadcastReceiver mPackageReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Package broadcasts carry a "package:" URI, so the scheme-specific part handed to
			// each provider is the name of the changed package.
			ClayObject providers = mApks.findFirst(Providers.class);
			for (ClayObject o : providers.children())
			{
				if (o instanceof ClayProvider)
					((ClayProvider) o).onApplicationChanged(context, intent, intent.getData().getSchemeSpecificPart());
			}
		}
	};

	/**
	 * The theme chosen in preferences (current_theme_key "name|package|xml"), or null when none is.
	 */
	public ThemeVo currentTheme()
	{
		String value = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.current_theme_key), null);
		if (TextUtils.isEmpty(value))
			return null;
		// Example: "Night|a.b|dark" gives ThemeVo("Night", "a.b", "dark"), while "Night" alone
		// falls back to this app's package and "claystone".
		String[] parts = value.split("\\|");
		return new ThemeVo(parts[0], parts.length > 1 ? parts[1] : getPackageName(), parts.length > 2 ? parts[2] : "claystone");
	}

	/**
	 * The theme this package brings: its own claystone.xml.
	 */
	public ThemeVo defaultTheme()
	{
		return new ThemeVo(getString(R.string.app_name), getPackageName(), "claystone");
	}

	public void providersLoaded(boolean b)
	{
		mProvidersLoaded = b;
	}

	public boolean providersLoaded()
	{
		return mProvidersLoaded;
	}

	public static final ClayActivity getInstance()
	{
		return mInstance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Check if application is debuggable or not.
		Util.debuggable(Util.manifestDebuggable(this));

		Util.log("******************************************** ObsidianActivity.onCreate() *********************************************************");

		super.onCreate(savedInstanceState);

		// Published before any object is built, so constructors reached from here can already use
		// getInstance().
		mInstance = this;

		if (savedInstanceState != null)
		{
			Util.log("ClayActivity.onCreate :: Restoring saved instance state");
			mSavedInstanceState = savedInstanceState;
		}

		mHandler = new Handler();

		// Create our objects
		if (mApks == null)
		{
			if (FACEBOOK_APP_ID != null)
			{
				mFacebook = new Facebook(FACEBOOK_APP_ID);
			}

			mApks = new ClayApks(this);

			ConstructorVo ctorVo = new ConstructorVo(this, mApks, this.scene);

			// Create Apks (Chain of Responsibility)
			ctorVo.apks().add(new ClayApk(this, "com.galtalor"));

			// Touch events reach the GestureDispatcher through the GestureDetector; onTouchEvent
			// and onPicked also route into it.
			mGestureDispatcher = new GestureDispatcher(ctorVo);
			mGestureDetector = new GestureDetector(mGestureDispatcher);
			mRenderRequesters = new CopyOnWriteArrayList<Object>();
			mRenderOnceRequesters = new CopyOnWriteArrayList<Object>();

			// Create Plugins (Decorator) through ClayApks.
			ctorVo.apks().load(ctorVo);

			// Packages added or removed reach every provider (theme packages change the themes stack).
			IntentFilter packages = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
			packages.addAction(Intent.ACTION_PACKAGE_REMOVED);
			packages.addDataScheme("package");
			// Paired with unregisterReceiver in onDestroy.
			registerReceiver(mPackageReceiver, packages);

			mFlurry = new FlurryObject();
			mFlurry.open(this);

			// Track "Install" Event on first run
			if (Installation.isFirstRun(ClayActivity.getInstance()))
			{
				Util.log("ClayActivity.OnCreate - Track Install on first run");
				flurry().log(getString(R.string.flurry_installs), null);
				flurry().pageView();
			}
		}
	}

	@Override
	public void onBackPressed()
	{
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event)
	{
		try
		{
			// Long-press back finishes the activity only in debuggable builds; otherwise returning
			// false leaves the key to the system.
			if (Util.debuggable())
			{
				if (keyCode == KeyEvent.KEYCODE_BACK)
				{
					finish();
					return true;
				}
			}
		}
		catch (Throwable t)
		{

		}

		return false;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// The weather clock reposts itself every minute; it ends with the scene.
		WeatherProvider weather = (WeatherProvider) mApks.findFirst(WeatherProvider.class);
		if (weather != null)
			weather.stopClock();

		unregisterReceiver(mPackageReceiver);
		mFlurry.close();
		mFlurry = null;

		// Force to kill the application while on debug mode.
		if (Util.debuggable())
		{
			// In debuggable builds this ends the whole process, so the next launch starts from a
			// fresh state.
			Process.killProcess(Process.myPid());
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Makes the debug overlay loop stop at its next message.
		mPaused = true;

		// On the pause of the activity, cancel the search view.
		try
		{
			KeyboardAwareLinearLayout searchLayout = (KeyboardAwareLinearLayout)findViewById(R.id.search_bar);

			// Acts only while the soft keyboard is up: the search bar is hidden and the keyboard
			// closed, so it is not left open over the next screen.
			if (searchLayout != null && searchLayout.isKeyboardVisible())
			{
				searchLayout.setVisibility(View.INVISIBLE);
				AutoCompleteTextView searchInput = (AutoCompleteTextView)findViewById(R.id.search_src_text);

				if (searchInput != null)
				{
					InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
				}
			}
		}
		catch (Throwable t)
		{
			Util.logE("ClayActivity.onPause :: Exception : " + t.getMessage());
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Make sure we have an valid access token
		if (mFacebook != null && mFacebook.isSessionValid())
		{
			// Extends the token only for a session that is still valid.
			mFacebook.extendAccessTokenIfNeeded(this, null);
		}

		mPaused = false;
		// Restarts the debug overlay loop that onPause halted.
		startDebug();
	}

	/**
	 * Screens that a provider starts for a result (request 16309) return the provider's id in "id".
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes, non-OK results and missing data are left to the base class. The
		// "id" extra is looked up in the object graph and must resolve to a ClayProvider.
		if (requestCode == 16309 && resultCode == RESULT_OK && data != null)
		{
			Object provider = objectGraph().findClayObject(data.getStringExtra("id"));
			if (provider instanceof ClayProvider)
			{
				((ClayProvider) provider).activityForResult(data);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		Util.log("ClayActivity.onRestoreInstanceState :: Restoring saved instance state");
		super.onRestoreInstanceState(savedInstanceState);

		mSavedInstanceState = savedInstanceState;
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		Util.log("ClayActivity.onSaveInstanceState :: Saving instance state");
		// Copies the shared bundle into the outgoing one before the base class adds its view
		// state.
		savedInstanceState.putAll(savedInstanceState());
		super.onSaveInstanceState(savedInstanceState);
	}

	public void startRendering(final Object requester)
	{
		// Runs on the GL thread, so list changes and the render-mode switch are ordered with
		// frames; adding the same requester twice is ignored.
		glSurfaceView().queueEvent(new Runnable()
		{
			@Override
			public void run()
			{
				if (!mRenderRequesters.contains(requester))
				{
					mRenderRequesters.add(requester);
				}
				renderContinuously(true);
			}
		});
	}

	public void stopRendering(final Object requester)
	{
		glSurfaceView().queueEvent(new Runnable()
		{
			@Override
			public void run()
			{
				if (mRenderRequesters.contains(requester))
				{
					mRenderRequesters.remove(requester);
				}

				// Example: A calls startRendering, B calls renderOnce, then A stops. The one-shot
				// list is not empty, so rendering continues; the next updateScene clears it and,
				// with no continuous requesters left, switches rendering off.
				if (mRenderRequesters.size() == 0
					&& mRenderOnceRequesters.size() == 0)
				{
					renderContinuously(false);
				}
			}
		});
	}

	public void renderOnce(final Object requester)
	{
		// Rendering stays continuous until the next updateScene, which empties the one-shot list
		// and turns it off again if no continuous requester remains.
		glSurfaceView().queueEvent(new Runnable()
		{
			@Override
			public void run()
			{
				if (!mRenderOnceRequesters.contains(requester))
				{
					mRenderOnceRequesters.add(requester);
				}
				renderContinuously(true);
			}
		});
	}

	@Override
	protected void glSurfaceViewConfig()
	{
		// Uses 8 bits each for red, green, blue and alpha, with no depth or stencil buffer; the
		// translucent holder format keeps the alpha channel of each frame.
		_glSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 0, 0);
		_glSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
	}

	@Override
	public void initScene()
	{
		// Does nothing until the graph reports loaded; scene.reset() clears the scene before every
		// InitSceneMessage.
		if (mApks.loaded())
		{
			scene.reset();
			mApks.dispatchMessage(new InitSceneMessage());
			mSceneInitialized = true;
		}
	}

	@Override
	public void updateScene()
	{
		if (mApks.loaded())
		{
			// Initialization is deferred to the first frame after the graph has loaded, because
			// initScene skips while it has not.
			if (!mSceneInitialized)
			{
				initScene();
			}

			mApks.dispatchMessage(new UpdateSceneMessage());

			// A frame has now been drawn, so the one-shot requests are fulfilled.
			mRenderOnceRequesters.clear();
			if (mRenderRequesters.size() == 0)
			{
				renderContinuously(false);
			}
		}
	}

	@Override
	public void onPicked(Color4 color)
	{
		mGestureDispatcher.onPicked(color);
	}

	@Override
	protected void onCreateSetContentView()
	{
		setContentView(R.layout.main);

		RelativeLayout sceneHolder = (RelativeLayout)this.findViewById(R.id.sceneHolder);
		sceneHolder.addView(_glSurfaceView);
		mLogger = (TextView)this.findViewById(R.id.debugLog);

		// Debug display is switched off here, so the log view starts hidden and startDebug posts
		// nothing.
		Util.showDebug(false);

		// Hide the debug log unless debug display is on.
		if (!Util.showDebug())
		{
			mLogger.setVisibility(View.GONE);
		}
	}

	public long flags()
	{
		return mFlags;
	}

	public boolean flagPortrait()
	{
		return (mFlags & FLAG_PORTRAIT) != 0;
	}

	public Handler handler()
	{
		return mHandler;
	}

	public boolean paused()
	{
		return mPaused;
	}

	public static Facebook facebook()
	{
		return mFacebook;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// The detector gets every event first. An ACTION_UP it did not consume goes to the
		// dispatcher, and any other unconsumed event returns false.
		if (mGestureDetector.onTouchEvent(event))
		{
			// Consumed by the gesture detector.
			return true;
		}
		else if (event.getAction() == MotionEvent.ACTION_UP)
		{
			return mGestureDispatcher.onActionUp(event);
		}

		return false;
	}

	private void startDebug()
	{
		if (Util.showDebug())
		{
			// The first tick comes a second after resume; logFps(true) turns on the renderer's fps
			// logging that the overlay reads.
			mClayHandler.sendMessageDelayed(mHandler.obtainMessage(1), 1000L);
			Shared.renderer().logFps(true);
		}
	}
}
