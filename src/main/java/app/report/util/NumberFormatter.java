package app.report.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Formats numbers with a DecimalFormat pattern and the separators of the current locale.
 */
public class NumberFormatter {

	public static String format(Double value, String pattern) {
		// The pattern's "." and "," become the locale's separators: "0.00" formats 1.5 as "1,50"
		// in a German locale.
		return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.getDefault())).format(value);
	}

	/**
	 * Whether the text reads as a number ("12", "-3.5").
	 */
	public static boolean isNumeric(String text) {
		try {
			// Double.parseDouble also accepts "NaN", "Infinity" and "1e3", so these count as
			// numeric. A null text throws.
			Double.parseDouble(text.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
