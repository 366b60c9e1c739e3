/*
 * Records crashes and memory trouble and tries to recover from them. A lazily created singleton
 * captures the main activity, its desktop and the default shared preferences once, at
 * construction. memoryError stores a lowered heap threshold (85% of current usage) in preferences,
 * and memoryUpdated later compares usage with that threshold to decide whether to start
 * cleanupMemory. Cleanup runs on the UI thread: it picks loaded panels farthest from their stack's
 * top, unloads them in one sequence, and then notifies the activity and listener through
 * onCleanupComplete. fatalException and report pass throwables to ACRA and message the user, and
 * stubbornRun retries a runnable once after a cleanup when it runs out of memory.
 */
package com.galtalor.framework.util;

import android.app.Activity;
import android.app.Notification;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galtalor.R;
import com.galtalor.framework.activity.BaseActivity;
import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.gl.Desktop;
import com.galtalor.framework.main.gl.Panel;
import com.galtalor.framework.main.gl.Stack;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.main.sequencing.BaseAction;
import com.galtalor.framework.main.sequencing.BaseSequence;
import com.galtalor.framework.main.sequencing.sequences.UnloadActivitySequence;

import java.util.ArrayList;

import org.acra.ErrorReporter;

public class Stabilizer
{
	/**
	 * Preference key for the threshold, stored as a string and parsed back by getMaxThreshold.
	 */
	private static String PREFS_MAX_THRESHOLD  = "maxThreshold";
	/**
	 * Fraction of the usage at an out-of-memory error that is kept as the threshold. For example,
	 * usage 40 gives a threshold of 34, in the units returned by MemUtil.getAllocatedMemory.
	 */
	private static double THRESHOLD_FACTOR = 0.85;
	private static Stabilizer _instance = null;
	
	/**
	 * Guard set when a cleanup starts and cleared by onCleanupComplete or by an exception, so
	 * cleanup requests that overlap are dropped rather than queued.
	 */
	boolean mCleaningUpMemory;
	MainActivity mMain;
	Desktop mDesktop;
	SharedPreferences mPrefs;
	
	
	private Stabilizer()
	{
		try {
			// These fields are captured only once. If MainActivity.getInstance() is null at that
			// moment, mMain, mDesktop and mPrefs stay null for the life of the singleton: cleanups
			// never run and thresholds read as 0.
			mMain = MainActivity.getInstance();
			if (mMain != null) {
				mDesktop = mMain.getDesktop();
				mPrefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance());
			}
			mCleaningUpMemory = false;
		} catch (Throwable t) {Util.logE(t, "Stabilizer constructor failed");}
	}
	
	
	/**
	 * Creates the instance on the first call and returns null only if that construction throws.
	 */
	public static final Stabilizer getInstance()
	{
		try {
			if (_instance == null)
			{
				_instance = new Stabilizer();
			}
			return _instance;
		} catch (Throwable t) {Util.logE(t, "Stabilizer.getInstance() failed");}
		
		return null;
	}
	
	
	/**
	 * Callback run when a cleanup finishes, whether or not any panel was unloaded.
	 */
	public interface MemoryCleanupCompleteListener
	{
		void onMemoryCleanupComplete();
	}
	
	
	public void memoryError(OutOfMemoryError e) {memoryError(e, null, null);}
	public void memoryError(OutOfMemoryError e, BaseActivity activity) {memoryError(e, activity, null);}
	public void memoryError(OutOfMemoryError e, MemoryCleanupCompleteListener listener) {memoryError(e, null, listener);}
	/**
	 * Called when an activity runs in to a known OutOfMemoryError. It records a lower memory threshold
	 * and forces a memory cleanup which unloads up to three stale panels (the ones farthest from their
	 * stack's top panel) and then calls the activity's and the listener's onMemoryCleanupComplete()
	 * method when it's all finished.
	 *
	 * @param e
	 * @param activity
	 * @param listener
	 */
	private void  memoryError(OutOfMemoryError e, BaseActivity activity, MemoryCleanupCompleteListener listener)
	{
		try {
			Util.logE(e, "Stabilizer.memoryError reported");
			
			// If no threshold is stored yet or the new one is lower, store the new one.
			Double currentThreshold = getMemoryUsage() * THRESHOLD_FACTOR;
			Util.logMEM("Stabilizer.memoryError(" + Util.extractClassName(activity) + ") :: current = " + Math.floor(getMemoryUsage()) + ", currentThreshold(75%) = " + Math.floor(currentThreshold) + ", maxThreshold = " + Math.floor(getMaxThreshold()));
			// A stored 0 means no threshold yet; otherwise only a lower value replaces the stored
			// one, so the threshold only moves down. Example: stored 34 and usage 30 give 25.5,
			// which replaces 34.
			if (getMaxThreshold() == 0 || currentThreshold < getMaxThreshold()) setMaxThreshold(currentThreshold);
			
			// Clean up memory!
			cleanupMemory(activity, listener);
		} catch (Throwable t) {Util.logE(t, "Stabilizer.memoryError() failed");}
	}
	
	
	
	public void fatalException(Throwable t) {fatalException(t, (Activity)null, 0);};
	public void fatalException(Throwable t, Activity activity) {fatalException(t, activity, 0);};
	public void fatalException(Throwable t, int userMessageId) {fatalException(t, (Activity)null, userMessageId);};
	/**
	 * Works in this order: log, report to ACRA, show the message, leave full screen, then finish
	 * the activity. The finish has its own try so the activity still closes when the steps before
	 * it throw.
	 */
	public void fatalException(Throwable t, Activity activity, int userMessageId)
	{
		try {
			Util.logE(t, "Stabilizer.fatalException - activity = " + activity);
    	
	    	// Fall back to the generic message if none was given.
	    	if (userMessageId == 0)
	    	{
	    		userMessageId = R.string.base_activity_fatal_exception;
	    	}
	    	
	    	// Report this to ACRA
	    	report(t);
	    	
	    	// Message the user and decide what to do next.
	    	if (mMain != null)
	    	{
	    		Util.showMessage(mMain, mMain.getResources().getString(userMessageId), 1);
	    		
    			// Skipped when no desktop was captured at construction.
    			if (mDesktop != null && mMain.getDesktopState() == Desktop.State.FULL_SCREEN)
	    		{
    				mMain.onFullScreen();
	    		}
	    	}
		} catch (Throwable t2) {
			Util.logE(t2, "Stabilizer.fatalException failed");
			report(t2);
		}

    	// Close the activity
		if (activity != null) {
			try {
	    		activity.finish();
			} catch (Throwable t2) {
				Util.logE(t2, "Stabilizer.fatalException failed - during the second try/catch");
				report(t2);
			}
		}
	}
	
	
	/**
	 * Logs the throwable and hands it to ACRA's ErrorReporter; a failure while reporting is only
	 * logged, so callers never receive an exception from here.
	 */
	public void report(Throwable t)
	{
		try {
			Util.logE(t, "Stabilizer.report() : ");
			ErrorReporter.getInstance().handleException(t);
		} catch (Throwable t2) {Util.logE(t2, "Stabilizer.report() - reported this throwable");}
	}
	
	
	/**
	 * Starts a cleanup only when a threshold above 0 is stored and current usage exceeds it; in
	 * every other case it just logs. Exceptions are swallowed.
	 */
	public void memoryUpdated(BaseActivity activity)
	{
		try {
			Double threshold = getMaxThreshold();
			if (threshold > 0)
			{
				if (getMemoryUsage() > threshold)
				{
					Util.logMEM("Stabilizer.memoryUpdated(" + Util.extractClassName(activity) + ") - current = " + Math.floor(getMemoryUsage()) + ", max = " + Math.floor(threshold) + ". CLEANING UP");
					cleanupMemory(activity);
				}
				else
				{
					Util.logMEM("Stabilizer.memoryUpdated(" + Util.extractClassName(activity) + ") - current = " + Math.floor(getMemoryUsage()) + ", max = " + Math.floor(threshold));
				}
			}
			else
			{
				Util.logMEM("Stabilizer.memoryUpdated(" + Util.extractClassName(activity) + ") - current = " + Math.floor(getMemoryUsage()) + ", max = " + Math.floor(threshold));
			}
		} catch (Throwable t) {}
	}
	
	
	public Double getMemoryUsage() {return MemUtil.getAllocatedMemory();}
	/**
	 * Returns 0.0 when there are no preferences, when the key is absent, or when parsing throws.
	 */
	public Double getMaxThreshold()
	{
		Double threshold = 0.0;
		try {
			threshold = Util.parseDouble(mPrefs == null ? "0" : mPrefs.getString(PREFS_MAX_THRESHOLD, "0"));
		} catch (Throwable t) {}
		return threshold;
	}
	
	public boolean isCleaningUp() {return mCleaningUpMemory;}
	
	
	
	public void stubbornRun(Runnable runnable) {stubbornRun(null, runnable, 0);}
	public void stubbornRun(BaseActivity activity, Runnable runnable) {stubbornRun(activity, runnable, 0);}
	public void stubbornRun(Runnable runnable, int msgId) {stubbornRun(null, runnable, msgId);}
	/**
	 * On OutOfMemoryError it requests a cleanup and runs the runnable once more from the
	 * completion callback, passing a second failure to fatalException with msgId. Any other
	 * throwable goes to fatalException without msgId. If a cleanup is already running, or mMain is
	 * null, the callback never fires and the runnable is not retried.
	 */
	public void stubbornRun(final BaseActivity activity, final Runnable runnable, final int msgId)
	{
		try
		{
			runnable.run();
		}
		catch (OutOfMemoryError e1)
		{
			cleanupMemory(
				new Stabilizer.MemoryCleanupCompleteListener()
				{
					@Override
					public void onMemoryCleanupComplete()
					{
						try
						{
							runnable.run();
						}
						catch (Throwable t)
						{
							Stabilizer.this.fatalException(t, activity, msgId);
						}
					}
				}
			);
		}
		catch (Throwable t)									
		{
			fatalException(t, activity);			
		}
	}
	
	
	
	public boolean cleanupMemory() {return cleanupMemory((BaseActivity)null, (MemoryCleanupCompleteListener)null);}
	public boolean cleanupMemory(BaseActivity activity) {return cleanupMemory(activity, (MemoryCleanupCompleteListener)null);}
	public boolean cleanupMemory(MemoryCleanupCompleteListener listener) {return cleanupMemory((BaseActivity)null, listener);}
	/**
	 * Called by a particular activity when memory is getting stale. On the UI thread it looks at the
	 * loaded panels, unloads the stale ones and then calls the activity's and the listener's
	 * onMemoryCleanupComplete() method.
	 *
	 * @param activity
	 * @param listener
     * @return always false
	 */
	public boolean cleanupMemory(final BaseActivity activity, final MemoryCleanupCompleteListener listener)
	{
		// The work is posted and happens later, so the returned value says nothing about the
		// outcome. When mMain is null nothing is posted and no callback fires.
		if (mMain != null) {
			mMain.runOnUiThread(
				new Runnable()
				{
					public void run()
					{
						try
						{
							// While a cleanup is running, this request is dropped and its activity
							// and listener are not called.
							if (!mCleaningUpMemory)
							{
								mCleaningUpMemory = true;
								showCleanupNotification("Cleaning up heap");
								Util.logMEM("Stabilizer :: cleaning up heap");
						
								ArrayList<ClaystoneIntent> staleIntents = getStaleIntents(activity);
				
								// With nothing left to unload, it completes at once so the guard
								// is released and callers are not left waiting.
								if (staleIntents.size() == 0)
								{
									Util.logE("Claystone Stabilizer.cleanUpMemory() - all activities unloaded and memory still failing. Restart is required.");
									Stabilizer.getInstance().onCleanupComplete(activity, listener);
									return;
								}
				
								// Each stale intent gets its own unload sequence inside one parent
								// sequence, so a single completion handler fires after all of
								// them.
								BaseSequence unloadStaleSequence = new BaseSequence();
								for (int i = 0; i < staleIntents.size(); i++)
								{
									UnloadActivitySequence unloadActivitySequence = new UnloadActivitySequence();
									unloadActivitySequence.set(staleIntents.get(i));
									unloadStaleSequence.add(unloadActivitySequence);
					
									// Set the panel's texture to low res.
									ClaystoneIntent intent = staleIntents.get(i);
									intent.getTitle();
									// getStaleIntents returns an empty list when mDesktop is null,
									// so this loop is reached only when a desktop exists.
									Panel panel = mDesktop.getPanel(intent);
									if (panel != null) panel.setUseLowResTexture(true);
								}
				
								unloadStaleSequence.setCompleteHandler(
									new BaseAction.IActionCompleteHandler()
									{
										@Override
										public void onActionComplete(BaseAction action, com.galtalor.framework.main.sequencing.BaseAction.Result result)
										{
											switch (result)
											{
												case SUCCEEDED: Util.logMEM("Stabilizer.cleanUpMemory() - unloadStaleSequence - complete"); break;
												case FAILED: Util.logMEM("Stabilizer.cleanUpMemory() - unloadStaleSequence - failed"); break;
												case INTERRUPTED: Util.logMEM("Stabilizer.cleanUpMemory() - unloadStaleSequence - interrupted"); break;
												default: break;
											}
											// Called for every result, including failure and
											// interruption, so the guard is released once the
											// sequence reports.
											Stabilizer.getInstance().onCleanupComplete(activity, listener);
										}
									}
								);
				
									unloadStaleSequence.run();
									return;
									
								}
								
							}
							catch (Throwable t)
							{
								Util.logDD("Stabilizer.cleanupMemory() - Exception caught: " + t.toString());
								// Clearing the guard here lets a later request try again after a
								// failure partway through.
								mCleaningUpMemory = false;
							}
						}
					}
				);
			}
		return false;
	}
	
	
	
	private void setMaxThreshold(Double threshold)
	{
		if (mPrefs != null)
		{
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putString(PREFS_MAX_THRESHOLD, threshold.toString());
			// commit writes synchronously, so the new threshold is on disk before memoryError goes
			// on to clean up.
			editor.commit();
		}
	}
	
	
	/**
	 * Makes up to three passes. Each pass scans every panel of every stack and keeps the loaded
	 * intent farthest from its stack's top index, skipping intents already chosen and the ignored
	 * activity's intent. Example: top index 4 with loaded panels at 0 and 3 picks 0 (distance 4),
	 * then 3 (distance 1). A top panel (distance 0) is never picked, and on ties the first one
	 * found wins.
	 */
	private ArrayList<ClaystoneIntent> getStaleIntents(BaseActivity ignoreActivity)
	{
		ArrayList<ClaystoneIntent> staleIntents = new ArrayList<ClaystoneIntent>();
		ClaystoneIntent ignoreIntent = null;
		if (ignoreActivity != null) ignoreIntent = ignoreActivity.getOriginalIntent();
		
		if (mDesktop != null)
		{
			for (int x = 0; x < 3; x++)
			{
				int farthestDistance = 0;
				ClaystoneIntent farthestIntent = null;
				for (Stack stack : mDesktop.mStacks)
				{
					ArrayList<Panel> panels = stack.getPanels();
					for (int i = 0; i < panels.size(); i++)
					{
						ClaystoneIntent intent = panels.get(i).mIntent;
						if (intent.isActivityLoaded() && !staleIntents.contains(intent) && !intent.equals(ignoreIntent))
						{
							int distance = Math.abs(i - stack.mTopPanelIndex);
							if (distance > farthestDistance) {farthestDistance = distance; farthestIntent = intent;}
						}
					}
				}
				
				if (farthestIntent != null) staleIntents.add(farthestIntent);
			}
		}
		
		return staleIntents;
	}
	
	
	private final void onCleanupComplete(BaseActivity activity, MemoryCleanupCompleteListener listener)
	{
		try {
			// The guard is cleared before the callbacks, so a callback may start another cleanup.
			// Callback exceptions are swallowed, and the listener is skipped if the activity's
			// callback throws.
			mCleaningUpMemory = false;
			if (activity != null) activity.onMemoryCleanupComplete();
			if (listener != null) listener.onMemoryCleanupComplete();
		} catch (Throwable t) {}
	}
	
	
	private void showCleanupNotification(String ticker)
	{
		// Shown only when the debug_memory_notification boolean resource is true, and always
		// posted under the fixed id 1701.
		if (MainActivity.getInstance().getResources().getBoolean(R.bool.debug_memory_notification))
		{
			NotificationBuilder builder = new NotificationBuilder(MainActivity.getInstance());
			builder.setAutoCancel(true);
			builder.setDefaults(Notification.DEFAULT_LIGHTS);
			builder.setTicker(ticker);
			builder.setSmallIcon(R.drawable.preferences_about);
			builder.setContentTitle("Debug :: Claystone");
			builder.setContentText(ticker);
			
			Util.showNotification(MainActivity.getInstance(), 1701, builder.getNotification());
		}
	}
}
