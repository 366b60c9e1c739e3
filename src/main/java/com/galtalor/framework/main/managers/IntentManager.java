package com.galtalor.framework.main.managers;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;

import com.galtalor.R;
import com.galtalor.framework.activity.BaseActivity;
import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.MainLayout;
import com.galtalor.framework.main.gl.Desktop;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.main.sequencing.operations.InflateIntentListOperation;
import com.galtalor.framework.main.sequencing.sequences.StartLocalActivitySequence;
import com.galtalor.framework.util.ClaystoneDatabaseHelper;
import com.galtalor.framework.util.ContactUtil;
import com.galtalor.framework.util.ShareUtil;
import com.galtalor.framework.util.Stabilizer;
import com.galtalor.framework.util.Util;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Manages all ClaystoneIntents created, started.
 *
 */
public enum IntentManager {

	/*
	 * Singleton
	 */
	INSTANCE;

    //-----------------------------------------------------------------------------------
    // Members
    //-----------------------------------------------------------------------------------

	/**
	 * Maps activity class names to their display names.
	 */
	private HashMap<String, String> mActivityNames;

    /**
     * Data structure to hold all ClaystoneIntent created within the program for future use.
     */
    private ArrayList<ClaystoneIntent> mActivityList;

    /**
     * The current butterfly intent.
     */
    private ClaystoneIntent mButterflyIntent;

   	/*
	 * Singleton constructor.  Creates all data structures to support this manager.
	 *
	 */
	IntentManager() {
        // An enum constant is built once per process. Later rebuilds after onDestroy happen only
        // through onResume.
        initialize();
	}

    //-----------------------------------------------------------------------------------
    // Lifecycle
    //-----------------------------------------------------------------------------------

    /**
     * Creates the activity list and fills the activity names.
     *
     */
    private void initialize() {

        mActivityList = new ArrayList<ClaystoneIntent>();
        mActivityNames = new HashMap<String, String>();

        /*
         * Fills ActivityName collection.
         */
        mActivityNames.put("com.galtalor.apps.applications.ShowApplicationsActivity", "Applications");
        mActivityNames.put("com.galtalor.apps.applications.ShowRecentActivity", "Recent Applications");
        mActivityNames.put("com.galtalor.apps.applications.ShowRunningActivity", "Running Applications");
        mActivityNames.put("com.galtalor.apps.contacts.ShowContactActivity", "Contact");
        mActivityNames.put("com.galtalor.apps.contacts.ShowGroupActivity", "Contact Group");
        mActivityNames.put("com.galtalor.apps.feeds.ShowFeedActivity", "Feed");
        mActivityNames.put("com.galtalor.apps.filesystem.ShowFileSystemActivity", "File System");
        mActivityNames.put("com.galtalor.apps.hierarchy.ShowHierarchyActivity", "Hierarchy");
        mActivityNames.put("com.galtalor.apps.photos.ShowPhotoActivity", "Photo");
        mActivityNames.put("com.galtalor.apps.photos.ShowFolderActivity", "Photo Folder");
        mActivityNames.put("com.galtalor.apps.videos.ShowVideoActivity", "Video");
        mActivityNames.put("com.galtalor.apps.videos.ShowFolderActivity", "Video Folder");
        mActivityNames.put("com.galtalor.apps.youtube.ShowContentActivity", "YouTube Content");
        mActivityNames.put("com.galtalor.apps.youtube.ShowFeedActivity", "YouTube Feed");
        
        // Home Screen Widget
        mActivityNames.put("com.galtalor.apps.homescreen.ShowHomeScreenActivity", "Widgets");
        
        mActivityNames.put("com.galtalor.apps.web.ShowWebPageActivity", "Webpage");
        mActivityNames.put("com.galtalor.apps.sharestack.GetSharedStackDataActivity", "Get Shared Stack");
    }

    //-----------------------------------------------------------------------------------
    // Statics
    //-----------------------------------------------------------------------------------

    /**
     * Starts a new local activity within the framework.
     * 
     * @param intent the active ClaystoneIntent for the clicked tile icon
     * @param iconView the clicked icon within the tile
     */
    public static synchronized void startLocalActivity(final ClaystoneIntent intent, final View iconView) {

        // A tap on an icon defaults to force false and activate true, so it is dropped while the
        // framework is busy.
        startLocalActivity(intent, iconView, false, true);
    }

    /**
     * Starts a new local activity within the framework.
     * 
     * @param intent the active ClaystoneIntent to pass to the activity
     * @param force force the behavior in case the framework is busy running ui events
     */
    public static synchronized void startLocalActivity(final ClaystoneIntent intent, final boolean force) {

        // Without an icon, no lock animation can play, and the intent is always launched with
        // activate true.
        startLocalActivity(intent, null, force, true);
    }

    /**
     * Starts a new local activity within the framework.
     * 
     * @param intent the active ClaystoneIntent to pass to the activity
     * @param force force the behavior in case the framework is busy running ui events
     */
    public static synchronized void startLocalActivity(final ClaystoneIntent intent, final boolean force, final boolean activate) {

        // A null iconView means a butterfly lock does not block this launch.
        startLocalActivity(intent, null, force, activate);
    }

    /**
     * Starts a new local activity within the framework.  This method checks whether the
     * framework is currently busy and ignores the event if so.
     *
     * @param intent the active ClaystoneIntent to pass to the activity
     * @param iconView the clicked icon that we will use to create thumbnail for animation
     * @param force force the behavior in case the framework is busy running ui events
     */
    public static synchronized void startLocalActivity(final ClaystoneIntent intent, final View iconView, final boolean force, final boolean activate) {

        try {

            MainActivity main = MainActivity.getInstance();
            MainLayout layout = main.getLayout();

            // A butterfly lock bypasses the busy check. Otherwise, while the framework reports
            // busy, the request is dropped unless force is set.
            if (!layout.isButterflyLocked() && (main.isBusy() && !force)) {
                
                Util.logSEQE("IntentManager.startLocalActivity(" + intent.getTitle() + ", " + iconView + ") :: framework is busy, ignoring.");

                /*
                 * Intercept - If we are already busy then ignore this button press, sorry.
                 */
                return;
            }

            // When locked, a tap on an icon only plays the lock animation. A locked call with a
            // null iconView still falls through and launches.
            if (iconView != null && layout.isButterflyLocked()) {

                layout.showLockAnimation(intent, iconView);
                return;

            } else if (intent != null) {

                /*
                 * Reset the Butterfly toggle button on the action bar to 'unselected'
                 * when the activity is launched from the launch bar.
                 */
                if (intent.getFromLaunchBar()) {
                    MainActivity.getInstance().getLayout().uncheckButterflyButton();
                }

                /*
                 * Launch the local activity.
                 */
                MainSequences.mStartLocalActivity = new StartLocalActivitySequence();
                MainSequences.mStartLocalActivity.set(intent, activate);
                MainSequences.mStartLocalActivity.run();
            }

        } catch (OutOfMemoryError oome) {

            Stabilizer.getInstance().memoryError(oome);

        } catch (Throwable t) {

            Stabilizer.getInstance().report(t);
        }
    }

    /**
     * Starts a new activity outside of this framework.
     *
     * @param intent the ClaystoneIntent of the activity to start
     */
    public static void startExternalActivity(ClaystoneIntent intent) {

        MainActivity main = MainActivity.getInstance();

        try {

            Intent externalIntent = new Intent(Intent.ACTION_MAIN);
            // The external activity is started in its own task, outside the framework's local
            // activities.
            externalIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            String intentTitle = null; // title of the chooser
            String intentChooser = null; // true or false for calling createChooser(...) or not - showing intent chooser

            /**
             * If we have a valid packageName and className then this is a well known activity.
             * If we have a action and other values then this is an implicit intent and the device
             * user will decide what activity to launch from those available.
             */
            if (intent.getPackageName() != null && intent.getClassName() != null) {

                // An explicit package and class take precedence over any implicit extras. With
                // neither, a bare ACTION_MAIN intent is started.
                externalIntent.setComponent(new ComponentName(intent.getPackageName(), intent.getClassName()));

            } else if (intent.isImplicitIntent()) {

                Bundle extras = intent.getExtras();
                
                String intentAction = extras.getString("intentAction");
                String intentType = extras.getString("intentType");
                String intentData = extras.getString("intentData");
                String intentExtraSubject = extras.getString(Intent.EXTRA_SUBJECT);
                String intentExtraText = extras.getString(Intent.EXTRA_TEXT);
                String intentExtraEmail = extras.getString(Intent.EXTRA_EMAIL);
                intentTitle = extras.getString("intentTitle");
                intentChooser = extras.getString("intentChooser");

                if (!TextUtils.isEmpty(intentAction)) {
                    externalIntent.setAction(intentAction);
                }

                if (!TextUtils.isEmpty(intentType)) {
                    externalIntent.setType(intentType);
                }

                if (!TextUtils.isEmpty(intentData)) {
                    externalIntent.setDataAndType(Uri.parse(intentData), externalIntent.getType());
                }

                if (!TextUtils.isEmpty(intentExtraSubject)) {
                    externalIntent.putExtra(Intent.EXTRA_SUBJECT, intentExtraSubject);
                }

                if (!TextUtils.isEmpty(intentExtraText)) {
                    externalIntent.putExtra(Intent.EXTRA_TEXT, intentExtraText);
                }

                if (!TextUtils.isEmpty(intentExtraEmail)) {
                    // EXTRA_EMAIL expects a String array, so the single stored address is wrapped
                    // in one.
                    externalIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { intentExtraEmail });
                }
            }

            // The chooser is shown only when "intentChooser" parses as true. A null or empty value
            // starts the intent directly, which is always the case for explicit intents.
            if (TextUtils.isEmpty(intentChooser) || !Util.parseBoolean (intentChooser)) {
                
                main.startActivity(externalIntent);
 
            } else {
            
                // An empty title is passed when none was stored.
                main.startActivity(Intent.createChooser(externalIntent, TextUtils.isEmpty(intentTitle) ? "" : intentTitle));
            }

        } catch (OutOfMemoryError oome) {

            Stabilizer.getInstance().memoryError(oome);

            /*
             * Failed to launch the external activity, let the user know and gracefully exit.
             */
            Util.showMessage(main, main.getResources().getString(R.string.main_error_external_application));

        } catch (android.content.ActivityNotFoundException anfe) {

            /*
             * Failed to launch the external activity, let the user know and gracefully exit.
             */
            Util.showMessage(main, main.getResources().getString(R.string.main_error_external_application));

        } catch (Throwable t) {

            Stabilizer.getInstance().report(t);

            /*
             * Failed to launch the external activity, let the user know and gracefully exit.
             */
            Util.showMessage(main, main.getResources().getString(R.string.main_error_external_application));
        }
    }

    /**
     * Adds selected ClaystoneIntent to the Favorites database.
     *
     * @param intent ClaystoneIntent to add to the Favorites database
     */
    public static void addToFavorites(ClaystoneIntent intent) {

        /*
         * Store a clone of the ClaystoneIntent rather than the original instance.
         */
    	ClaystoneIntent clone = (ClaystoneIntent) intent.clone();
    	
        /*
         * Add the given ClaystoneIntent to Favorites database.
         */
        ClaystoneDatabaseHelper.getInstance().addToFavorites(clone);
    }

    /**
     * Launches an external file on proper launching application.
     * 
     * @param intent passed intent from where the file is housed, usually a ClaystoneIntent
     */
    public static void launchExternalFile(ClaystoneIntent intent) {

        MainActivity main = MainActivity.getInstance();

        try {

            /*
             * Launch the file.
             */
            File file = new File(intent.getPath());

            // A missing file is silently ignored, and no message is shown.
            if (file.exists()) {

                Intent externalIntent = new Intent("android.intent.action.VIEW", Uri.fromFile(file));
                
                main.startActivity(externalIntent);
            }
            
        } catch (OutOfMemoryError oome) {

            Stabilizer.getInstance().memoryError(oome);

        } catch (android.content.ActivityNotFoundException anfe) {

            /*
             * It is possible that the device does not have the proper application needed
             * to open the file.
             */
            Util.showMessage(main, main.getResources().getString(R.string.main_error_external_file));

        } catch (Throwable t) {

            Stabilizer.getInstance().report(t);

            /*
             * Failed to launch the external activity, let the user know and gracefully exit.
             */
            Util.showMessage(main, main.getResources().getString(R.string.main_error_external_application));
        }
    }

    /**
     * Loads a shared stack from a shared Uri
     * 
     * @param uri the 'shared' Uri
     */
    public static void loadSharedStack(Uri uri) {
        
        if (uri != null) {

            ArrayList<ClaystoneIntent> intentList = ShareUtil.loadStack(MainActivity.getInstance(), uri);
            
            /*
             * Iterate all the shared ClaystoneIntents once decoded into valid internal
             * ClaystoneIntents.
             */
            for (ClaystoneIntent currentIntent : intentList) {
                
                /*
                 * Start each ClaystoneIntent stored and shared via this shared stack in a
                 * serial order.
                 */
                startLocalActivity(currentIntent, null);
            }
        }
    }

    /**
     * Returns the name of the current activity.
     * 
     * @param intent the intent which contains the class name of the current activity
     */
    public static String getActivityName(ClaystoneIntent intent) {

    	String name = null;

        // This returns null for a class name without a display entry, or after onDestroy has
        // released the map.
        if (INSTANCE.mActivityNames != null && intent.getClassName() != null) {
        	
        	name = INSTANCE.mActivityNames.get(intent.getClassName());
        }

    	return name;
    }
    
    /**
     * Refreshes a given stack with a list of ClaystoneIntents.
     *
     * @param stackLoaderIntent the ClaystoneIntent that loads the stack
     * @param intentList the list of ClaystoneIntents used to create a new stack of Tiles
     */
    public static synchronized void inflateIntentList(BaseActivity baseActivity, final ClaystoneIntent stackLoaderIntent, final ArrayList<ClaystoneIntent> intentList) {

        Stabilizer.getInstance().stubbornRun(baseActivity, new Runnable() {

            public void run() {

                // The target stack is looked up by the class name of the loader intent. Running
                // through stubbornRun ties the work to the given activity.
                new InflateIntentListOperation().set(MainActivity.getInstance().getDesktop().getStackFromIntentClassName(stackLoaderIntent), intentList).run();
            }
        });
    }

    /**
     * Returns the corresponding instance of the ClaystoneIntent for the LocalActivity started.
     * 
     * @param act the current local activity
     */
    public static ClaystoneIntent getClaystoneIntent(Activity act) {

        ClaystoneIntent ci = null;

        Intent intent = act.getIntent();
        Bundle bundle = intent.getExtras();

        String activityId = bundle.getString("className");
        String id = bundle.getString("id");

        // String.valueOf turns a missing className into the text "null", so this key is never
        // null. For example, className "a.B" with id "7" gives "a.B7", and with no id just "a.B".
        activityId = (new StringBuilder(String.valueOf(activityId)).append((id != null) ? id : "").toString());

        int count = INSTANCE.mActivityList.size();

        // The first matching entry wins. The result stays null when nothing in the list matches.
        for (int i = 0; i < count; i++) {

            if (activityId != null && activityId.compareTo(INSTANCE.mActivityList.get(i).getActivityId()) == 0) {

                ci = INSTANCE.mActivityList.get(i);
                break;
            }
        }

        return ci;
    }

    /*
     * Return the default home screen activity to start.
     * 
     */
    public static ClaystoneIntent getHomeKeyIntent() {

        MainActivity main = MainActivity.getInstance();

        /*
         * Get the preference pointed to by the key in the xml.
         */
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // When the user never chose a home screen, the default value from resources is used as the
        // activityId.
        String activityId = prefs.getString(main.getString(R.string.home_key_preferences_key), main.getString(R.string.home_key_preferences_default_value));

        ClaystoneIntent homeScreenRootIntent = null;
        ClaystoneDatabaseHelper database = ClaystoneDatabaseHelper.getInstance();

        ArrayList<ClaystoneIntent> homeScreenPanels = database.loadHomeScreenPanels();

        /*
         * Loop through all the possible home screens and find the correct ActivityId, if it has already been set
         * by the user once.
         */
        for (ClaystoneIntent panel : homeScreenPanels) {

            // Panels that are null or have no activityId are skipped.
            if (panel != null && panel.getActivityId() != null && activityId.compareTo(panel.getActivityId()) == 0) {

                homeScreenRootIntent = panel;
                break;
            }
        }

        /*
         * No ActivityId was found or the home.key was reset - set it to the root tile.
         */
        if (homeScreenRootIntent == null)
            homeScreenRootIntent = database.getHomeScreenRoot();

        return homeScreenRootIntent;
    }

	/**
	 * Returns the butterfly intent.
	 *
	 * @return the current butterfly intent
	 */
	public static ClaystoneIntent getButterflyIntent() {

		return INSTANCE.mButterflyIntent;
	}
	
	/**
	 * Sets the Butterfly Intent that is the current one to be displayed.
	 */
	public static synchronized void setButterflyIntent(ClaystoneIntent intent) {
		
		// Setting the field is synchronized, but getButterflyIntent reads it without a lock.
		INSTANCE.mButterflyIntent = intent;
	}
	
	/**
	 * Adds ClaystoneIntent to collection.
	 * 
	 * @param intent the ClaystoneIntent to add
	 */
	public static void add(ClaystoneIntent intent) {
		
        // Every change to the list locks on the list object itself. onResume and onPause iterate
        // under the same lock, so another thread adding here waits for them to finish.
        synchronized (INSTANCE.mActivityList) {
        	
    		INSTANCE.mActivityList.add(intent);
            Util.logDD("IntentManager.add(" + intent.getActivityId() + ") in Stack: " + intent.getStackId());
        }
	}

	/**
	 * Adds a list of ClaystoneIntents to collection.
	 * 
	 * @param intentList the ArrayList of ClaystoneIntents to add
	 */
	public static void add(ArrayList<ClaystoneIntent> intentList) {
		
        synchronized (INSTANCE.mActivityList) {

            for (ClaystoneIntent intent : intentList) {

                INSTANCE.mActivityList.add(intent);
                Util.logDD("IntentManager.add(" + intent.getActivityId() + ") in Stack: " + intent.getStackId());
            }
        }
    }

	/**
	 * Removes ClaystoneIntent from collection.
	 * 
	 * @param intent the ClaystoneIntent to remove
	 */
	public static void remove(ClaystoneIntent intent) {

        synchronized (INSTANCE.mActivityList) {

            // Removal goes by equals and drops only the first equal entry.
            INSTANCE.mActivityList.remove(intent);
        }
	}

	/**
	 * Removes ClaystoneIntent by activityId from collection.
	 * 
	 * @param activityId the activityId of the ClaystoneIntent to remove
	 */
	public static void remove(String activityId) {

		if (activityId != null) {

	        synchronized (INSTANCE.mActivityList) {
	        	
	   			int count = INSTANCE.mActivityList.size();

	   			for (int i = 0; i < count; i++) {
	        		
	   				// Only the first entry with this activityId is removed. Breaking right after
	   				// removal keeps the cached count from running past the shortened list.
	   				if (activityId.compareTo(INSTANCE.mActivityList.get(i).getActivityId()) == 0) {
	        	
	   					INSTANCE.mActivityList.remove(i);
	   					break;
	   				}
	   			}
	        }
		}
	}

	/**
	 * Returns whether the collection contains the given ClaystoneIntent.
	 * 
	 * @param intent the ClaystoneIntent to look for
	 */
	public static boolean contains(ClaystoneIntent intent) {
		
        synchronized (INSTANCE.mActivityList) {

            // Membership is decided by equals, not by identity.
            return INSTANCE.mActivityList.contains(intent);
        }
	}
	
    /**
     * This will load an intent to viewing associated with the native Android framework.
     */
    public static void loadNativeIntent(Uri data, Intent intent) {
        
        if (data != null && intent != null) {
        
            try {
                
                MainActivity main = MainActivity.getInstance();
                
                Util.logPM("loadNativeIntent: " + data.toString());

                ClaystoneIntent ci = new ClaystoneIntent();
                String path = URLDecoder.decode(data.toString(), "UTF-8").replace("file://", "");
                
                ci.setPath(path);
                ci.setStackId("CONTENT");
                ci.setId(path);
            
                // Checks run in a fixed order: an http scheme first, then an image or video
                // mimetype, then a path containing "contacts". The first hit decides the activity.
                String type = intent.getType();
                String scheme = intent.getScheme();
                
                /*
                 * If we are able to match scheme or mimetype then construct a
                 * valid ClaystoneIntent.
                 */
                if (scheme != null && scheme.compareTo("http") == 0) {
                    
                    ci.setClassName("com.galtalor.apps.web.ShowWebPageActivity");
                    ci.setTitle(main.getResources().getString(R.string.web_title));
                    
                } else if (type != null && type.contains("image/")) {
                    
                    ci.setClassName("com.galtalor.apps.photos.ShowPhotoActivity");
                    ci.setTitle(path);
                    
                } else if (type != null && type.contains("video/")) {
                    
                	ci.setClassName("com.galtalor.apps.videos.ShowVideoActivity");
                	ci.setTitle(path);
                	
                } else if (path != null && path.contains("contacts")) {
                	
                	String id = ContactUtil.getContactIdFromUri(main, data);
                	
                	if (id == null) {
                		
                		// A contact Uri that yields no id launches nothing.
                		return;
                	}
                	
                	ci.setClassName("com.galtalor.apps.contacts.ShowContactActivity");
                	ci.setId(id);
                	ci.setTitle("");
                	
                } else {
                        
                    /*
                     * Unsupported content, nothing to load.
                     */
                    return;
                }
                
                // While paused, the intent is handed over to start on resume instead of launching
                // now, and the desktop is switched to the full stack state.
                if (main.isPaused()) {
                    
                    main.getDesktop().setState(Desktop.State.FULL_STACK);
                    main.setResumeIntent(ci);
                    
                } else {

                    startLocalActivity(ci, null);
                }
                
            } catch (OutOfMemoryError oome) {

                Stabilizer.getInstance().memoryError(oome);

            } catch (Throwable t) {

                Stabilizer.getInstance().report(t);
            }
        }
    }
	
    /**
     * Wake up all the LocalActivities currently in the LocalActivityManager foreground.
     */
    public static void onResume() {

        // onDestroy leaves the list null, so resuming after a destroy rebuilds both the list and
        // the name map.
        if (INSTANCE.mActivityList == null)
            INSTANCE.initialize();

        // Waking the local activities is deferred by 500 ms on the main handler, not done inside
        // the resume call itself.
        MainActivity.getInstance().messageHandler.postDelayed(new Runnable() {

            public void run() {

                 try {

                     // A local activity that starts another one from setActivityResume adds to
                     // this list while it is being iterated on the same thread. The lock is
                     // reentrant, so the add proceeds and the iteration throws, which is caught
                     // below.
                     synchronized (INSTANCE.mActivityList) {

                         LocalActivityManager lam = MainActivity.getInstance().getLocalActivityManager();

                         for (ClaystoneIntent intent : INSTANCE.mActivityList) {

                             BaseActivity currentActivity = (BaseActivity) lam.getActivity(intent.getActivityId());

                             if (currentActivity != null)
                                currentActivity.setActivityResume(intent);
                        }
                     }

                 } catch (Throwable t) {

                    /*
                     * A LocalActivity may try to start another local activity in its
                     * onResume while the list is being iterated.
                     *
                     * FIX: the LocalActivity should post a runnable to itself and start the
                     * activity then.
                     */
                     Util.logE("MainActivity.onResume - Throwable thrown from mActivityList while calling onResume on - it is attempting to start another local activity in it's onResume. FIX: the LocalActivity should post a runnable to itself and start the activity then.");

                 }

                 // Redraw the desktop after resuming
                MainActivity.getInstance().getDesktop().requestRender();
            }
        }, 500);
    }
    
    /**
     * Pause all the LocalActivities currently in the LocalActivityManager foreground.
     */
    public static void onPause() {
    
        // After onDestroy the list is null, and pausing does nothing.
        if (INSTANCE.mActivityList != null) {
        
            LocalActivityManager lam = MainActivity.getInstance().getLocalActivityManager();

            synchronized (INSTANCE.mActivityList) {

                for (ClaystoneIntent intent : INSTANCE.mActivityList) {

                    BaseActivity currentActivity = (BaseActivity) lam.getActivity(intent.getActivityId());

                    if (currentActivity != null)
                        currentActivity.setActivityPause(intent);
                }
            }
        }
    }
    
    /**
     * Releases the activity list and the activity names.
     */
    public static void onDestroy() {
        
        if (INSTANCE.mActivityList != null) {
            
            /*
             * Clear the activity list.
             */
            INSTANCE.mActivityList.clear();
            // Until onResume rebuilds the list, add, remove and contains must not run, because
            // synchronizing on a null list throws.
            INSTANCE.mActivityList = null;
        }

        if (INSTANCE.mActivityNames != null) {
            
            /*
             * Clear the activity names data structure.
             */
            INSTANCE.mActivityNames.clear();
            // getActivityName returns null from here on, until initialize runs again.
            INSTANCE.mActivityNames = null;
        }
    }
}
