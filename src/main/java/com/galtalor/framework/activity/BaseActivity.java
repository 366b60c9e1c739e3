/*
 * Provides a base Activity for panels hosted by the main activity. When content is set, it records
 * the layout, fills the title TextView from the launch extras, and queues a framework UI update
 * for the next time the looper is idle. The public setActivity* methods let outside callers fire
 * the protected onActivity* hooks that subclasses override. Most work is wrapped so that
 * OutOfMemoryError goes to the Stabilizer's memory handler, and any other throwable goes to a
 * fatal report with a string resource or to a plain report. On destroy, the recorded layout is
 * inflated again so its drawable callbacks can be detached and its view groups emptied.
 */
package com.galtalor.framework.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.os.MessageQueue;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.TextView;

import com.galtalor.R;
import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.gl.Desktop;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.util.Stabilizer;
import com.galtalor.framework.util.Util;

/**
 * Registers as a memory-cleanup listener so that, once the Stabilizer reports cleanup done,
 * content animations are skipped for the rest of this activity's life.
 */
public class BaseActivity extends Activity implements Stabilizer.MemoryCleanupCompleteListener
{
    protected boolean mLocked = false;
    /**
     * Holds the layout resource last passed to setContentView, which onDestroy inflates again; it
     * stays 0 until setContentView succeeds.
     */
    private int mRootLayoutResId;
    /**
     * Set to true by the base onActivityResume and never cleared in this class, so overriding
     * subclasses must call super to keep it.
     */
    protected Boolean mActivityResumed = false;
    /**
     * Becomes true in onMemoryCleanupComplete; animate checks it and then plays no fly-in.
     */
    protected Boolean mActivityReloaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) 
    {
        try
        {
            super.setContentView(layoutResID);
            // The layout ID is stored only after super.setContentView returned without error, so
            // onDestroy reuses a layout that already loaded.
            mRootLayoutResId = layoutResID;
            // The title lookup must come after the layout is set, because it searches the new
            // views for R.id.title.
            setTitle();
            // This call only queues the update; it runs after setContentView returns, once the
            // looper goes idle.
            updateFrameworkUI();
        }
        catch (Throwable e)
        {
            // Every failure here, including OutOfMemoryError, goes to the fatal handler; unlike
            // the other methods, this catch has no separate memory branch.
            Stabilizer.getInstance().fatalException(e, this, R.string.base_activity_fatal_exception);
        }
    }
   
    @Override
    protected void onDestroy()
    {
    	try
    	{
    		// Inflate the layout again from the original resource ID used to set the content view,
    		// then release its drawables.
    		LayoutInflater inflater = LayoutInflater.from(this);
    		if (inflater != null)
    		{
    			// Inflating with a null parent gives a detached tree. The cast needs a ViewGroup
    			// root; any other root throws, and the error goes to the report branch below.
    			ViewGroup view = (ViewGroup)inflater.inflate(mRootLayoutResId, null);
    			unbindDrawables(view);
    		}
    		// Requests a collection once the tree's callbacks and children have been released.
    		System.gc();
    		 
    	}
        catch (OutOfMemoryError oe)
        {
        	Stabilizer.getInstance().memoryError(oe, null);
        }
        catch (Throwable e)
        {
        	Stabilizer.getInstance().report(e);
        }
    	try
    	{
    		// super.onDestroy sits in its own try, so a failure in the cleanup above never stops
    		// the platform teardown.
    		super.onDestroy();
    	}
        catch (OutOfMemoryError oe)
        {
        	Stabilizer.getInstance().memoryError(oe, null);
        }
        catch (Throwable t)
        {
        	Stabilizer.getInstance().report(t);
        }
    }

    @Override
    public void onMemoryCleanupComplete()
    {
       // The flag is only read by animate, which then skips content animations.
       mActivityReloaded = true;
    }

    public void onClosePressed()
    {
    }
    
    /**
     * Creates Context menu for Claystone specific information
     * Non-folder items
     */
    public void onCreateContextMenu(ContextMenu menu, 
    								View v, 
    								ContextMenu.ContextMenuInfo menuInfo)
    {
        try
        {
            // Only sets the header; BaseFolderActivity calls this first and then adds its own
            // items.
            menu.setHeaderTitle(getResources().getString(R.string.main_actions));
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
     * Closes the activity
     */
    public void onActivityClose()
    {
    	try
    	{
    		Util.logPM("BaseActivity.onActivityClose");
    		// Logs before finishing so the close shows up in the log even if finish throws.
    		finish();
    	}
        catch (OutOfMemoryError oe)
        {
            Stabilizer.getInstance().memoryError(oe, this);
        }
        catch (Throwable e)
        {
            Stabilizer.getInstance().report(e);
        }
    }

    public void onFullScreen(View v)
    {
    	try
    	{
    		// The main activity is called first, so the isFullScreen check below reads the desktop
    		// state as it stands after that call.
    		MainActivity.getInstance().onFullScreen();
            
            // Show exit full screen button?
            View errorFullScreenButton = findViewById(R.id.error_full_screen);
            if ( errorFullScreenButton != null )
            {
                // Uses GONE rather than INVISIBLE, so the button takes no space outside full
                // screen.
                errorFullScreenButton.setVisibility(isFullScreen() ? View.VISIBLE : View.GONE);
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
    
    public boolean isLocked()
    {
    	// The lock state is read from the main activity's layout; the mLocked field is not used
    	// here.
    	return MainActivity.getInstance().getLayout().isButterflyLocked();
    }
    
    public boolean cancelGestureInterception()
    {
    	try
    	{
    		// Returns what the main activity decides; if the call throws, the error is reported
    		// and false is returned below.
    		return MainActivity.getInstance().cancelGestureInterception();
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

    /**
     * This and the other setActivity* methods only forward to the matching protected hook, so
     * outside callers can trigger behaviour that subclasses define.
     */
    public void setActivityShown(ClaystoneIntent intent)
    {
        onActivityShown(intent);
    }

    public void setActivityHidden(ClaystoneIntent intent)
    {
        onActivityHidden(intent);
    }

    public void setActivityPause(ClaystoneIntent intent)
    {
        onActivityPause(intent);
    }

    public void setActivityResume(ClaystoneIntent intent)
    {
        onActivityResume(intent);
    }

    public void setActivityOptions(ClaystoneIntent intent)
    {
        onActivityOptions(intent);
    }

    public void setAddHomeScreenWidgetSelected()
    {
        onAddHomeScreenWidgetSelected();
    }

    /**
     * Returns intent that was originally used
     * to start this activity.
     */
    public ClaystoneIntent getOriginalIntent()
    {
        // Stays null when the launching Intent has no extras, and callers such as setTitle check
        // for that.
        ClaystoneIntent claystoneIntent = null;
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null)
        {
            String id          = bundle.getString("id");
            String title       = bundle.getString("title");
            String className   = bundle.getString("className");
            String path        = bundle.getString("path");
            String stackId     = bundle.getString("stackId");
            String iconId      = bundle.getString("iconId");

            // The arguments go in constructor order (id, title, iconId, path, className, stackId),
            // which differs from the order they are read above.
            claystoneIntent = new ClaystoneIntent(id, title, iconId, path, className, stackId);
            
            // Missing keys fall back to the Bundle defaults: 0 for nodeId, false for
            // fromLaunchBar, null for the strings.
            int nodeId              = bundle.getInt("nodeId");
            claystoneIntent.setNodeId(nodeId);
            String packageName      = bundle.getString("packageName");
            claystoneIntent.setPackageName(packageName);
            Boolean fromLaunchBar   = bundle.getBoolean("fromLaunchBar");
            claystoneIntent.setFromLaunchBar(fromLaunchBar);
            
            // The whole Bundle, including the keys already read, is also copied onto the result.
            claystoneIntent.putExtras(bundle);
        }

        return claystoneIntent;
    }

    /**
     * Override me to let activity know when its panel has been shown.
     *
     * @param intent
     */
    protected void onActivityShown(ClaystoneIntent intent)
    {
    }

    /**
     * Override me to let activity know when its panel has been hidden.
     *
     * @param intent
     */
    protected void onActivityHidden(ClaystoneIntent intent)
    {
    }

    /**
     * Override me to let activity know when we have paused the application.
     *
     * @param intent
     */
    protected void onActivityPause(ClaystoneIntent intent)
    {
    }

    /**
     * Override me to let activity know when we have resumed the application.
     *
     * @param intent
     */
    protected void onActivityResume(ClaystoneIntent intent)
    {
        mActivityResumed = true;
    }

    /**
     * Override me to access app options, e.g., settings options.
     */
    protected void onActivityOptions(ClaystoneIntent intent)
    {
    	
    }

    /**
     * Override me to add a home screen widget from settings.
     */
    protected void onAddHomeScreenWidgetSelected()
    {
    	
    }
    
    /**
     * Is the claystone application in full screen mode?
     */
    protected boolean isFullScreen()
    {
        // True only for the FULL_SCREEN desktop state; every other state counts as not full
        // screen.
        return MainActivity.getInstance().getDesktopState() == Desktop.State.FULL_SCREEN;
    }
    
    protected void setTitle()
    {
        ClaystoneIntent intent = getOriginalIntent();
        String title = (intent != null) ? Util.getDisplayTitle(intent.getTitle()) : null;
        TextView headerText = (TextView) findViewById(R.id.title);
        // The header stays as the layout set it when there are no extras, no R.id.title view, or a
        // null display title.
        if ((headerText != null) && (title != null))
        {
            headerText.setText(title);
        }
    }
    
	/**
     * Performs ui updates to the new layout, primarily, but not restricted to, splitting the screen
     * when we open a second panel.
     */
    protected void updateFrameworkUI()
    {
        // Uses the calling thread's queue, so the handler runs on that same thread the next time
        // it goes idle.
        MessageQueue queue = Looper.myQueue();
        MessageQueue.IdleHandler idleHander = new MessageQueue.IdleHandler() 
        {
            @Override
            public boolean queueIdle() 
            {
            	// The extras are read when the handler fires, not when it was queued.
            	ClaystoneIntent originalIntent = getOriginalIntent();
                MainActivity.getInstance().updateFrameworkUI(originalIntent);
                // Returning false removes the handler after one run, so each setContentView
                // produces exactly one update.
                return false;
            }
        };
        queue.addIdleHandler(idleHander);
    }
    protected void animate(View v)
    {
    	Boolean bShowAnimations = false;
    	
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences( this );
        if (preference != null)
        {
        	Resources r = getResources();
        	String key = r.getString(R.string.show_content_animations_key);
        	// If the key was never stored, the default false keeps animations off.
        	bShowAnimations = preference.getBoolean(key, false);
        }

    	// Animate?
    	if ( bShowAnimations && (mActivityReloaded == false))
    	{
    		// Runs only when the preference is on and no memory cleanup has completed.
    		Desktop desktop = MainActivity.getInstance().getDesktop();
            if ( desktop.isTopActivePanel(getOriginalIntent()))    // Animate only for top panel
            {    
		    	// Loaded with the application context; if v is null, nothing starts.
		    	Animation fadeIn = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.fly_in);
		    	if ((fadeIn != null) && (v != null))
		    	{
		    		v.setAnimation(fadeIn);
		    		fadeIn.start();
		    	}
            } 
    	}
    }
	
    /**
     * Clears drawable callbacks and removes the children of every ViewGroup
     * encountered during the traversal, so the views can be garbage collected.
     * 
     * @param view
     */
    private void unbindDrawables(View view) 
    {
    	// Recursion is null-safe, so the root or any child may be null.
    	if (view != null)
    	{
    		if (view.getBackground() != null)    	
    		{
    			// Clearing the callback stops the background drawable from keeping a reference to
    			// this view.
    			view.getBackground().setCallback(null);
    		}
    		if (view instanceof ViewGroup) 
    		{
    			// Children are visited before removeAllViews, because getChildCount is re-read on
    			// every pass and would drop to zero if views were removed first.
    			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) 
    			{
    				unbindDrawables(((ViewGroup) view).getChildAt(i));
    			}
    			// AdapterViews should not automatically clear their contents
    			if (!(view instanceof AdapterView<?>))
    			{
    				((ViewGroup) view).removeAllViews();
    			}
    		}
    	}
    }
}
