/*
 * Static wrappers over the Flurry analytics agent. Each checks its arguments and logs a failed
 * check through Util.logE instead of calling Flurry. Any exception thrown by Flurry is caught and
 * logged, so callers never see it. startSession and endSession bracket a session for an activity.
 * trackEvent records a named event. The constants hold the event names.
 */
package com.galtalor.framework.util;

import android.app.Activity;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

public class AnalyticsUtil {

	public static void startSession(Activity activity, String key) {
		if (activity == null) {
			Util.logE("AnalyticsUtil.startSession() :: [activity] can't be null");
		}
		else if (TextUtils.isEmpty(key)) {
			Util.logE("AnalyticsUtil.startSession() :: [key] can't be null or empty");
		}
		else{
			try{
				// Sets the session continuation window to 500 ms before starting the session.
				FlurryAgent.setContinueSessionMillis(500);
				FlurryAgent.onStartSession(activity, key);
			}catch (Exception e) {Util.logE("AnalyticsUtil.startSession() :: Exception:" + e.toString());}
		}
    }

	
	public static void endSession(Activity activity) {
		if (activity == null) {
			Util.logE("AnalyticsUtil.endSession() :: [activity] can't be null");
		}
		else{
			try{
				FlurryAgent.onEndSession(activity);
			}catch (Exception e) {Util.logE("AnalyticsUtil.endSession() :: Exception:" + e.toString());}
		}
    }
	
	
	public static void trackEvent(Activity activity, String eventName, HashMap<String, String> arguments){
		if (activity == null) {
			Util.logE("AnalyticsUtil.trackEvent() :: [activity] can't be null");
		}
		else if (TextUtils.isEmpty(eventName)) {
			Util.logE("AnalyticsUtil.startSession() :: [eventName] can't be null or empty");
		}
		else{
			try{
				if (arguments != null) {
					// The third argument true logs the event as timed. The parameter map is passed
					// only when the caller supplied one.
					FlurryAgent.logEvent(eventName, arguments, true);
				}
				else {
					FlurryAgent.logEvent(eventName, true);
				}
			}catch (Exception e) {Util.logE("AnalyticsUtil.trackEvent() :: Exception:" + e.toString());}
		}
	}
	
	
	//////////////////////////////////////////
	// event names
	//////////////////////////////////////////
	public static final String OPTIONS_MENU = "Options menu";
	public static final String SUCCESS = "Success";
	public static final String ERROR = "Error";
	public static final String FACEBOOK = "Facebook";
	public static final String TWITTER = "Twitter";
	public static final String PREFERENCES = "Preferences";
	public static final String BONUS_THEMES = "Bonus Themes";
}
