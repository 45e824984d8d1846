package app.core.text.date;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Writes dates the way the database keeps them: "yyyy-MM-dd'T'HH:mm:ss.SSS" in UTC, the form the
 * local schema's defaults give (STRFTIME('%Y-%m-%dT%H:%M:%f', CURRENT_TIMESTAMP)), so dates written
 * here and by the database compare as text.
 */
public class DateUtil {
	public static final String SQL_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS";

	public static String formatDate(Date value) {
		// A new format is made at every call, because SimpleDateFormat is not thread-safe.
		SimpleDateFormat format = new SimpleDateFormat(SQL_DATE_PATTERN);
		// SQLite gives CURRENT_TIMESTAMP in UTC, so the text written here compares with it.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(value);
	}
}
