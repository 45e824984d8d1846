package sqlite.util;

/**
 * Small helpers that turn bytes into text for SQL.
 */
public class SqlUtils {
    public static String appName = "SQLiteStudioRemote";

    protected static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

    /**
     * Two uppercase hex digits per byte; for example the byte -81 masks to 175 and gives "AF".
     */
    public static String toHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j*2] = hexDigits[v >>> 4];
            hexChars[j*2 + 1] = hexDigits[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Turns a wildcard pattern into an anchored regex: "*" becomes ".*", "?" becomes "." and "."
     * and "\" are escaped. For example "a*.db" becomes "^a.*\.db$".
     */
    public static String toLikePattern(String text) {
        String result = "^";
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '*' :
                    result += '.';
                    result += "*";
                    break;
                case '?' :
                    result += '.';
                    break;
                case '.' :
                    result += "\\.";
                    break;
                case '\\' :
                    result += "\\\\";
                    break;
                default :
                    result += c;
                    break;
            }
        }
        result += '$';
        return result;
    }

    /**
     * Wraps the hex in X'...' as a blob literal, so the bytes 1 and 255 give X'01FF'.
     */
    public static String toBlobLiteral(byte[] value) {
        return "X'" + toHex(value) + "'";
    }
}
