/*
 * Checks that DateUtil.getFormattedDate rewrites RSS-style and Atom-style feed timestamps into a
 * given pattern, and that it returns null for text it cannot parse and for null. The default time
 * zone is pinned to UTC and the locale to US, so the expected strings do not depend on the
 * machine, and both are restored afterwards.
 */
package com.galtalor.framework.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Locale;
import java.util.TimeZone;

public class DateUtilTest {

	@Test
	public void formatsRssAndAtomFeedDatesAndRefusesOthers() {
		TimeZone zone = TimeZone.getDefault();
		Locale locale = Locale.getDefault();
		// Both defaults are swapped before any assertion and put back in the finally block,
		// because other tests in the same JVM read them.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		Locale.setDefault(Locale.US);
		try {
			assertEquals("Oct 02, 2002 13:00", DateUtil.getFormattedDate("Wed, 02 Oct 2002 13:00:00 GMT", "MMM dd, yyyy HH:mm"));
			// The offset +0200 moves 15:00 back to 13:00 UTC, so this matches the GMT case above
			// even with a one-digit day.
			assertEquals("Oct 02, 2002 13:00", DateUtil.getFormattedDate("Wed, 2 Oct 2002 15:00:00 +0200", "MMM dd, yyyy HH:mm"));
			// The +01:00 offset shifts 18:30 to 17:30 UTC. The pattern drops the seconds and the
			// fraction.
			assertEquals("Dec 13, 2003 17:30", DateUtil.getFormattedDate("2003-12-13T18:30:02.250+01:00", "MMM dd, yyyy HH:mm"));
			assertEquals("Dec 13, 2003 18:30", DateUtil.getFormattedDate("2003-12-13T18:30:02Z", "MMM dd, yyyy HH:mm"));
			assertNull(DateUtil.getFormattedDate("yesterday", "MMM dd, yyyy"));
			assertNull(DateUtil.getFormattedDate((String) null, "MMM dd, yyyy"));
		} finally {
			TimeZone.setDefault(zone);
			Locale.setDefault(locale);
		}
	}
}
