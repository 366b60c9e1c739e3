package com.galtalor.obsidian.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date texts for panels.
 */
public class DateUtil {

	/**
	 * The age of a tweet as Twitter shows it: "12s", "5m" or "3h" within a day, else the day, e.g.
	 * "16 Dec".
	 */
	public static String getTwitterTime(Date date) {
		long seconds = (System.currentTimeMillis() - date.getTime()) / 1000;

		if (seconds < 60) {
			return Math.max(seconds, 0) + "s";
		} else if (seconds < 3600) {
			return (seconds / 60) + "m";
		} else if (seconds < 86400) {
			return (seconds / 3600) + "h";
		}
		return new SimpleDateFormat("d MMM", Locale.getDefault()).format(date);
	}
}
