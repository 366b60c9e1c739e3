/*
 * Measures named intervals: start records the uptime clock for a tag, and stop logs the elapsed
 * milliseconds and drops the tag.
 */
package com.galtalor.obsidian.util;

import android.os.SystemClock;

import java.util.concurrent.ConcurrentHashMap;

public class TimingUtil {

	private static ConcurrentHashMap<String,Long>mTimers = new ConcurrentHashMap<String, Long>();

	public static void start(String tag) {
		mTimers.put(tag, SystemClock.uptimeMillis());
	}

	public static void stop(String tag) {
		// A stop with no matching start, or a second stop, logs nothing.
		if(mTimers.containsKey(tag) == true){
			Util.log("Timing("+tag+") : Elapsed: "+(SystemClock.uptimeMillis() - mTimers.remove(tag))+" ms");
		}
	}
}
