package lib.app.util.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import app.core.text.date.DateUtil;
import app.error.AppException;

/**
 * Reads the dates the database keeps (see DateUtil.formatDate); a null text is a null date.
 */
public class DateParser {

	public static Date parse(String text) {
		if (text == null) {
			return null;
		}
		// A new format on each call, because SimpleDateFormat is not thread-safe.
		SimpleDateFormat format = new SimpleDateFormat(DateUtil.SQL_DATE_PATTERN);
		// The texts are read as UTC, whatever the device's time zone.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return format.parse(text);
		} catch (ParseException e) {
			// The bad text is kept in the message to help find its source.
			throw new AppException("The text is not a valid date.\nText: " + text, e);
		}
	}
}
