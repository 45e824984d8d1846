package app.report.util.time;

import java.text.DateFormat;
import java.util.Date;

/**
 * The current time, and dates shown in the current locale.
 */
public class TimeUtil {

	public static Date now() {
		return new Date();
	}

	public static Date datGetTimestamp() {
		return new Date();
	}

	/**
	 * Date and time, both in the locale's short form.
	 */
	public static String format(Date date) {
		// The default locale and time zone are read at every call, so the text follows the device
		// settings.
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date);
	}

	public static String formatDateTime(Date date) {
		return format(date);
	}
}
