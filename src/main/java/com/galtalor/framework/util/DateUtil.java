package com.galtalor.framework.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date formatting for lists and feeds. Feed dates come as RSS (RFC 822, "Wed, 02 Oct 2002 13:00:00 GMT")
 * or Atom/GData (ISO 8601, "2003-12-13T18:30:02Z", "2003-12-13T18:30:02.250+01:00").
 */
public class DateUtil {

	// Tried in order; the first that reads the whole text wins.
	private static final String[] FEED_DATE_PATTERNS = {
		"EEE, d MMM yyyy HH:mm:ss Z",
		"EEE, d MMM yyyy HH:mm:ss z",
		"EEE, d MMM yyyy HH:mm Z",
		"EEE, d MMM yyyy HH:mm z",
		"d MMM yyyy HH:mm:ss Z",
		"d MMM yyyy HH:mm:ss z",
		"yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
		"yyyy-MM-dd'T'HH:mm:ssXXX",
		"yyyy-MM-dd'T'HH:mmXXX",
		"yyyy-MM-dd'T'HH:mm:ss",
		"yyyy-MM-dd",
	};

	public static String getFormattedDate(Date date, String pattern) {
		if (date == null || pattern == null) {
			return null;
		}
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
	}

	/**
	 * Formats a feed's date text with the pattern; null when the text is no known feed date form.
	 */
	public static String getFormattedDate(String feedDate, String pattern) {
		Date date = parseFeedDate(feedDate);
		return date == null ? null : getFormattedDate(date, pattern);
	}

	public static Date parseFeedDate(String feedDate) {
		if (feedDate == null) {
			return null;
		}
		String text = feedDate.trim();
		for (String p : FEED_DATE_PATTERNS) {
			SimpleDateFormat format = new SimpleDateFormat(p, Locale.US);
			format.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date date = format.parse(text, pos);
			if (date != null && pos.getIndex() == text.length()) {
				return date;
			}
		}
		return null;
	}
}
