package app.core.text;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Locale;

/**
 * String helpers the application calls under several names. A null string counts as empty.
 */
public class StringUtil {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNullOrEmpty(String s) {
		return isEmpty(s);
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	public static boolean hasText(String s) {
		return !isEmpty(s);
	}

	public static boolean hasValue(String s) {
		return !isEmpty(s);
	}

	public static boolean hasContent(String s) {
		return !isEmpty(s);
	}

	/**
	 * The empty key stands for the default language entry, which follows the device.
	 */
	public static boolean isVariableKey(String key) {
		return isEmpty(key);
	}

	public static boolean isBlank(String s) {
		// Unlike isEmpty, white space alone counts as blank: "  " is blank but not empty.
		return s == null || s.trim().length() == 0;
	}

	public static String defaultIfEmpty(String s, String defaultValue) {
		return isEmpty(s) ? defaultValue : s;
	}

	public static boolean isEqual(String a, String b) {
		// Two nulls are equal, and a null never equals a non-null.
		return a == null ? b == null : a.equals(b);
	}

	public static boolean isSame(String a, String b) {
		return isEqual(a, b);
	}

	public static boolean matches(String a, String b) {
		return isEqual(a, b);
	}

	public static boolean isDifferent(String a, String b) {
		return !isEqual(a, b);
	}

	public static boolean differs(String a, String b) {
		return !isEqual(a, b);
	}

	/**
	 * Lower case without accents, for comparing search texts: "Café" gives "cafe".
	 */
	public static String normalize(String s) {
		if (s == null) {
			return "";
		}
		String decomposed = Normalizer.normalize(s, Normalizer.Form.NFD);
		// NFD splits an accented letter into its base letter and combining marks, and \p{M}
		// removes the marks. Locale.ROOT keeps lowercasing independent of the device language.
		return decomposed.replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
	}

	public static String strNormalize(String s) {
		return normalize(s);
	}

	public static String removeLastCharacters(String s, int count) {
		// count must lie between 0 and the length: removeLastCharacters("file.txt", 4) gives
		// "file".
		return s.substring(0, s.length() - count);
	}

	public static String strRemoveLastCharacters(String s, int count) {
		return removeLastCharacters(s, count);
	}

	public static String repeat(String s, int times) {
		StringBuilder result = new StringBuilder();
		// A times of zero or less gives an empty text.
		for (int i = 0; i < times; i++) {
			result.append(s);
		}
		return result.toString();
	}

	/**
	 * Replaces every occurrence of search in text.
	 */
	public static String replace(String search, String replacement, String text) {
		// The argument order differs from replaceAll here: search comes first and text last.
		return text.replace(search, replacement);
	}

	/**
	 * Replaces every occurrence of search in text, taken literally.
	 */
	public static String replaceAll(String text, String search, String replacement) {
		// Unlike String.replaceAll, search is not read as a regular expression.
		return text.replace(search, replacement);
	}

	/**
	 * Cuts the text into pieces of at most size characters, in order.
	 */
	public static ArrayList<String> split(String text, int size) {
		ArrayList<String> pieces = new ArrayList<String>();
		// size must be above zero. An empty text gives an empty list, and split("abcde", 2) gives
		// "ab", "cd", "e".
		for (int start = 0; start < text.length(); start += size) {
			pieces.add(text.substring(start, Math.min(text.length(), start + size)));
		}
		return pieces;
	}

	public static String strFirstLetterCapitalization(String s) {
		if (isEmpty(s)) {
			return s;
		}
		// Only the first character changes, upper-cased in the device locale. The rest is kept as
		// it is.
		return s.substring(0, 1).toUpperCase() + s.substring(1);
	}

	/**
	 * Like String.substring, with the bounds kept inside the text, so a short or null text gives
	 * what it has: substring("a", 0, 2) is "a".
	 */
	public static String substring(String s, int start, int end) {
		if (s == null) {
			return "";
		}
		int from = Math.min(Math.max(start, 0), s.length());
		// An end before start gives an empty text rather than an exception.
		int to = Math.min(Math.max(end, from), s.length());
		return s.substring(from, to);
	}

	public static String substringFrom(String s, int start) {
		// Unlike substring above, start is not kept inside the text: it must lie in 0..length.
		return s.substring(start);
	}

}
