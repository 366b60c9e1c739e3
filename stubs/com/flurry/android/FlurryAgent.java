// Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent): no service is reached.
// Each call is written to the Android log under the tag "FlurryAgent", nothing else.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	private FlurryAgent() {
	}

	public static void setContinueSessionMillis(long millis) {
		Log.i(TAG, "setContinueSessionMillis " + millis);
	}

	public static void setUseHttps(boolean useHttps) {
		Log.i(TAG, "setUseHttps " + useHttps);
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "onStartSession " + apiKey);
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "onEndSession");
	}

	public static void onPageView() {
		Log.i(TAG, "onPageView");
	}

	public static void onError(String errorId, String message, String errorClass) {
		Log.i(TAG, "onError " + errorId + " " + message + " " + errorClass);
	}

	public static void logEvent(String eventName) {
		logEvent(eventName, null, false);
	}

	public static void logEvent(String eventName, boolean timed) {
		logEvent(eventName, null, timed);
	}

	public static void logEvent(String eventName, Map<String, String> parameters) {
		logEvent(eventName, parameters, false);
	}

	/**
	 * A timed event only gets the word "timed" in the log; unlike Flurry, this stub keeps no
	 * duration for it.
	 */
	public static void logEvent(String eventName, Map<String, String> parameters, boolean timed) {
		Log.i(TAG, "logEvent " + eventName + (parameters != null ? " " + parameters : "") + (timed ? " timed" : ""));
	}
}
