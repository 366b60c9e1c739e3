/*
 * Starts a Flurry analytics session the first time the singleton is requested and logs an install
 * event when the app runs for the first time. It also sends the A/B report once at creation, then
 * again every 24 hourly ticks from the shared TimerUtil, until destroy detaches it from that
 * timer.
 */
package com.galtalor.framework.main.managers;

import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.util.Installation;
import com.galtalor.framework.util.TimerUtil;
import com.galtalor.framework.util.Util;
import com.flurry.android.FlurryAgent;

public class Analytics implements TimerUtil.OnOneHourListener {
	// Event names
	public static final String INSTALLS = "Installs";

	/**
	 * Number of onOneHour ticks between A/B reports.
	 */
	private static int TIME_TO_UPDATE = 24; // is measured in hours
	private TimerUtil mTimerUtil = null;
	private int mTickCount;

	private static Analytics mInstance = null;

	public static Analytics getInstance() {
		if (mInstance == null){
			mInstance = new Analytics();
		}
		return mInstance;
	}

	private Analytics() {
		FlurryAgent.setContinueSessionMillis(500);
		FlurryAgent.onStartSession(MainActivity.getInstance(), "YOUR_FLURRY_API_KEY");
		// Only on first run, so the install event is logged once per installation.
		if (Installation.isFirstRun(MainActivity.getInstance())) {
			Util.logPM("MainActivity.OnCreate - Track Install on first run: mTracker(Installs)");
			FlurryAgent.onPageView();
			FlurryAgent.logEvent(Analytics.INSTALLS);
		}

		mTimerUtil = TimerUtil.getInstance();
		mTimerUtil.addEventListener(this);
		
		Installation.reportAB(MainActivity.getInstance());
	}
	
	public void destroy() {
		mTimerUtil.removeEventListener(this);
	}
	
	@Override // OnOneHourListener
	public void onOneHour(long count) {
		mTickCount++;
		// The count argument is ignored and ticks are counted locally, so the 24th call after
		// creation or after the last report sends a report and resets the counter to 0.
		if (mTickCount >= TIME_TO_UPDATE) {
			mTickCount = 0;
			Installation.reportAB(MainActivity.getInstance());
		}
	}
}
