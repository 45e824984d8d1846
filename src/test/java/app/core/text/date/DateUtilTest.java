/*
 * Checks that DateUtil.formatDate writes UTC text with milliseconds and no zone, and that
 * DateParser reads it back to the same instant, with null giving null.
 */
package app.core.text.date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;

import org.junit.Test;

import lib.app.util.date.DateParser;

public class DateUtilTest {

	@Test
	public void datesAreKeptAsUtcTextLikeCurrentTimestampAndReadBack() {
		// The value is (24 + 3) hours, 4 minutes and 5 seconds after the epoch, which is one day
		// plus 03:04:05, so the result is the second of January at 03:04:05.000.
		assertEquals("1970-01-02T03:04:05.000", DateUtil.formatDate(new Date(((24 + 3) * 60 + 4) * 60 * 1000L + 5000L)));
		Date date = new Date(1700000000000L);
		assertEquals(date, DateParser.parse(DateUtil.formatDate(date)));
		assertNull(DateParser.parse(null));
	}
}
